/*
 * Plays cached sounds through MMAPI Players, supplying the hooks that SoundManager calls. decode
 * builds a Player from raw bytes, load realizes it, onStart rewinds, starts and sets its volume,
 * and onStop stops and deallocates it. playingId, shared with the base class, records the sound
 * started last and returns to -1 once that sound is stopped.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaSoundManager extends SoundManager {
   /**
    * wavSupported is set if any supported type is exactly "audio/x-wav"; decode uses it to choose
    * that name over "audio/wav".
    */
   MediaSoundManager() {
      String[] contentTypes = Manager.getSupportedContentTypes(null);
      for(int i = 0; i < contentTypes.length; ++i) {
         if (contentTypes[i].equals("audio/x-wav")) {
            this.wavSupported = true;
            return;
         }
      }

   }

   protected final Object decode(byte[] data) {
      String contentType = null;
      // The first byte picks the content type: 35 gives AMR, 77 MIDI and 82 WAV, and any other
      // value returns null. data must hold at least one byte, because data[0] is read first.
      switch(data[0]) {
      case 35:
         contentType = "audio/amr";
         break;
      case 77:
         contentType = "audio/midi";
         break;
      case 82:
         if (this.wavSupported) {
            contentType = "audio/x-wav";
         } else {
            contentType = "audio/wav";
         }
      }

      if (contentType == null) {
         return null;
      } else {
         Player player = null;

         try {
            ByteArrayInputStream stream;
            // If createPlayer throws, the null player is returned.
            player = Manager.createPlayer(stream = new ByteArrayInputStream(data), contentType);
            stream.close();
         } catch (Exception e) {
         }

         return player;
      }
   }

   public final void load(int id) {
      super.load(id);

      // A failed realize, or an id whose sound decoded to null, is ignored.
      try {
         ((Player)this.getSound(id)).realize();
      } catch (Exception e) {
      }
   }

   protected final void onStart(int id) {
      Object sound;
      if ((sound = this.getSound(id)) == null) {
         return;
      } else {
         // Loop count and rewind share one try, so a failure in either still lets start run.
         try {
            ((Player)sound).setLoopCount(this.loopCount);
            ((Player)sound).setMediaTime(0L);
         } catch (Exception e) {
         }

         try {
            ((Player)sound).start();
            // playingId is set once start succeeds; a device without a volume control keeps its
            // own level.
            this.playingId = id;
            ((VolumeControl)((Player)sound).getControl("VolumeControl")).setLevel(this.getVolumePercent());
         } catch (Exception e) {
         }

      }
   }

   protected final void onStop(int id) {
      if (this.playingId == -1) {
         return;
      }

      Player player;
      if ((player = (Player)this.getSound(id)) == null) {
         // An evicted sound was closed when it left the cache: nothing plays.
         this.playingId = -1;
         return;
      }

      try {
         // stop() leaves a Player PREFETCHED, so a player just stopped is also deallocated by the
         // next check.
         if (player.getState() == Player.STARTED) {
            player.stop();
         }

         if (player.getState() == Player.PREFETCHED) {
            player.deallocate();
         }
      } catch (Exception e) {
         // On an exception, playingId stays set.
         return;
      }

      this.playingId = -1;
   }

   public final void vibrate(int duration) {
      Display.getDisplay(Engine.midlet).vibrate(duration);
   }

   protected final boolean isPlaying() {
      // A playing id evicted from the cache is not playing: its Player was closed.
      Object sound;
      return this.playingId != -1 && (sound = this.getSound(this.playingId)) != null
            && ((Player)sound).getState() == Player.STARTED;
   }
}
