/*
 * Holds one shared sound manager, created in the static block as a MediaSoundManager, and a cache
 * of up to 25 loaded sounds kept as [Integer id, decoded object] pairs. play stops the current
 * sound, loads the requested one and starts it through the protected hooks decode, onStart, onStop
 * and isPlaying. Those hooks do nothing here and are filled in by the subclass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Player;

public class SoundManager {
   /**
    * The static block that creates instance comes after this initialiser, so the constructor reads
    * 100 here and volume starts at 100.
    */
   private static int maxVolume = 100;
   private static final SoundManager instance;
   private int volume;
   protected boolean wavSupported;
   protected int playingId;
   protected int loopCount;
   private int state;
   private boolean enabled;
   private Vector sounds;
   public static final SoundManager getInstance() {
      return instance;
   }

   public final void activate() {
      this.state = 1;
   }

   public final void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
   }

   public final int getVolumePercent() {
      // With volume at maxVolume this gives 100; integer division rounds down.
      return this.volume * 100 / maxVolume;
   }

   public void load(int id) {
      if (this.indexOf(id) != -1) {
         return;
      }

      if (this.playingId == id) {
         return;
      }

      byte[] data = ByteReader.readChunk(id);
      Object[] entry = new Object[]{new Integer(id), this.decode(data)};
      // keeps at most 25 loaded sounds, dropping and closing the oldest
      if (this.sounds.size() == 25) {
         // Entries are appended, so index 0 holds the earliest load; using a sound never reorders
         // the cache.
         Object oldest = ((Object[])this.sounds.elementAt(0))[1];
         if (oldest != null) {
            ((Player)oldest).close();
         }
         this.sounds.removeElementAt(0);
      }

      this.sounds.addElement(entry);
   }

   public final void play(int id) {
      if (this.enabled) {
         // Once activate has set state 1, a play request is ignored while a sound plays. Before
         // that, every request stops the current sound and starts the new one.
         if (!this.isPlaying() || this.state != 1) {
            this.onStop(this.playingId);
            this.load(id);
            this.onStart(id);
         }

      }
   }

   public final void stop() {
      if (this.playingId == -1) {
         return;
      } else {
         this.onStop(this.playingId);
      }
   }

   public void vibrate(int duration) {
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!enabled) {
         this.stop();
      }

   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   protected SoundManager() {
      this.volume = maxVolume;
      this.wavSupported = false;
      this.playingId = -1;
      this.loopCount = 1;
      this.state = 0;
      this.enabled = true;
      this.sounds = new Vector();
   }

   protected Object decode(byte[] data) {
      return null;
   }

   private int indexOf(int id) {
      int size = this.sounds.size();

      for(int i = 0; i < size; ++i) {
         if (((Integer)((Object[])this.sounds.elementAt(i))[0]).intValue() == id) {
            return i;
         }
      }

      return -1;
   }

   protected boolean isPlaying() {
      return false;
   }

   protected void onStart(int id) {
   }

   protected final Object getSound(int id) {
      int index;
      if ((index = this.indexOf(id)) == -1) {
         return null;
      } else {
         return ((Object[])this.sounds.elementAt(index))[1];
      }
   }

   static {
      instance = new MediaSoundManager();
   }

   protected void onStop(int id) {
   }
}
