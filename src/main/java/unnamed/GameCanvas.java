/*
 * Collects MIDP key and pointer callbacks into bit masks and a 512-slot event ring buffer, then
 * turns them into per-frame input state and screen events in update. Callbacks OR bits into
 * pressedKeys, releasedKeys and repeatedKeys and enqueue timestamped events. update folds those
 * bits into keyState, justPressedKeys, changedKeys and lastReleasedKeys, clears the gathered bits,
 * then drains the queue into the Screen's key and pointer handlers. The static is* methods report
 * the state as of the last update. initialize must run before paint draws anything, because paint
 * needs both the screen and the renderer that it creates.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   /**
    * Set by the constructor; resetInput reaches the queue through it, so a canvas must have been
    * built before resetInput is called.
    */
   private static GameCanvas instance = null;
   private Canvas2 renderer;
   public Screen screen;
   /**
    * These three parallel arrays form one 512-slot ring buffer of events. They hold the type (1
    * key press, 2 key release, 5 pointer press, 6 pointer release, 7 pointer drag), the key code
    * or packed point, and the time in ms since start. writeIndex is the next free slot and
    * readIndex the next unread one; the buffer is empty when they are equal.
    */
   private int[] eventTypes = new int[512];
   private int[] eventKeys = new int[512];
   private long[] eventTimes = new long[512];
   private int writeIndex;
   private int readIndex;
   /**
    * All of these are bit masks from keyToMask. keyState, justPressedKeys, changedKeys and
    * lastReleasedKeys are the per-frame results built by update; pressedKeys, repeatedKeys and
    * releasedKeys gather callback bits between updates.
    */
   private static int keyState;
   private static int justPressedKeys;
   private static int changedKeys;
   private static int lastReleasedKeys;
   private static int pressedKeys;
   private static int repeatedKeys;
   private static int releasedKeys;
   /**
    * While this is above zero, every key and pointer callback is ignored; update counts it down by
    * one per call.
    */
   private static int inputLock;
   private boolean started;

   public static long elapsedTime() {
      return System.currentTimeMillis() - SDKMIDlet.instance.startTime;
   }

   /**
    * Report the engine's screen size rather than the Canvas's own.
    */
   public final int getWidth() {
      return GameEngine.screenWidth;
   }

   public final int getHeight() {
      return GameEngine.screenHeight;
   }

   public GameCanvas() {
      this.writeIndex = 0;
      this.readIndex = 0;
      this.started = false;
      instance = this;
   }

   public final void update() {
      if (inputLock > 0) {
         --inputLock;
      }

      int previousKeys = keyState;
      // Releases are cleared before presses are added, so a key pressed and released between two
      // updates still shows as down for one update. With bit 16 in both sets, keyState gets 16,
      // and releasedKeys keeps 16 so the next update clears it.
      keyState &= ~releasedKeys;
      keyState |= pressedKeys;
      // justPressedKeys holds the keys that went down this frame.
      justPressedKeys = keyState & ~previousKeys;
      // Keys that went down now, plus held keys that the platform auto-repeated.
      changedKeys = justPressedKeys | keyState & repeatedKeys;
      lastReleasedKeys = releasedKeys;
      // Only releases of keys also pressed in this interval carry over to the next update; the
      // rest have now been applied.
      releasedKeys &= pressedKeys;
      pressedKeys = 0;
      repeatedKeys = 0;
      // Events of types 2 and 7 are consumed here with no screen call; the screen handlers run
      // after the key state above has been updated.
      while(this.writeIndex != this.readIndex) {
         int type = this.eventTypes[this.readIndex];
         int key = this.eventTypes[this.readIndex] != 3 && this.eventTypes[this.readIndex] != 4 ? keyToMask(this.eventKeys[this.readIndex]) : this.eventKeys[this.readIndex];
         // pointer events pack x in the high and y in the low 16 bits
         int packed = this.eventKeys[this.readIndex];
         ++this.readIndex;
         if (this.readIndex == 512) {
            this.readIndex = 0;
         }

         if (type == 1) {
            this.screen.onKeyPress(key);
         }

         if (type == 5) {
            this.screen.onPointerPressed(packed >> 16, packed & 0xffff);
         }

         if (type == 6) {
            this.screen.onPointerReleased(packed >> 16, packed & 0xffff);
         }
      }

   }

   /**
    * Maps a platform key code to a single bit; unknown codes give 0 and so never change key state.
    * Digit keys take consecutive bits upward from 128, so KEY_NUM3 gives 128 << 3 = 1024.
    */
   private static int keyToMask(int keyCode) {
      if (keyCode == -1024) {
         return 67108864;
      } else if (keyCode == -1024) {
         return 134217728;
      } else if (keyCode == -1024) {
         return 268435456;
      } else if (keyCode == -1024) {
         return 536870912;
      } else if (keyCode == -1024) {
         return 1073741824;
      } else if (keyCode == -1024) {
         return Integer.MIN_VALUE;
      } else if (keyCode == -1) {
         return 1;
      } else if (keyCode == -2) {
         return 2;
      } else if (keyCode == -3) {
         return 4;
      } else if (keyCode == -4) {
         return 8;
      } else if (keyCode == -5) {
         return 16;
      } else if (keyCode == -6) {
         return 32;
      } else if (keyCode == -11) {
         return 8388608;
      } else if (keyCode == -7) {
         return 64;
      } else if (keyCode == -13) {
         return 2097152;
      } else if (keyCode == -14) {
         return 4194304;
      } else if (keyCode == -8) {
         return 524288;
      } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 128 << keyCode - KEY_NUM0;
      } else if (keyCode == KEY_STAR) {
         return 131072;
      } else if (keyCode == KEY_POUND) {
         return 262144;
      } else {
         return 0;
      }
   }

   /**
    * Inverse of keyToMask for the single-bit masks listed. Any other mask, including a combination
    * of bits, gives key code 0, which keyToMask maps back to no bit.
    */
   private static int maskToKey(int mask) {
      if (mask == 1) {
         return -1;
      } else if (mask == 2) {
         return -2;
      } else if (mask == 4) {
         return -3;
      } else if (mask == 8) {
         return -4;
      } else if (mask == 32) {
         return -6;
      } else if (mask == 64) {
         return -7;
      } else if (mask == 8388608) {
         return -11;
      } else if (mask == 524288) {
         return -8;
      } else if (mask == 2097152) {
         return -13;
      } else if (mask == 4194304) {
         return -14;
      } else if (mask == 131072) {
         return KEY_STAR;
      } else if (mask == 262144) {
         return KEY_POUND;
      } else if (mask == 128) {
         return KEY_NUM0;
      } else if (mask == 256) {
         return KEY_NUM1;
      } else if (mask == 512) {
         return KEY_NUM2;
      } else if (mask == 1024) {
         return KEY_NUM3;
      } else if (mask == 2048) {
         return KEY_NUM4;
      } else if (mask == 4096) {
         return KEY_NUM5;
      } else if (mask == 8192) {
         return KEY_NUM6;
      } else if (mask == 16384) {
         return KEY_NUM7;
      } else if (mask == 32768) {
         return KEY_NUM8;
      } else {
         return mask == 65536 ? KEY_NUM9 : 0;
      }
   }

   public static boolean isKeyDown(int mask) {
      return (keyState & mask) != 0;
   }

   public static boolean isKeyPressed(int mask) {
      return (justPressedKeys & mask) != 0;
   }

   public static boolean isKeyChanged(int mask) {
      return (changedKeys & mask) != 0;
   }

   /**
    * 4112 is 16 | 4096, the bits keyToMask gives key code -5 and KEY_NUM5; true if either was
    * released as of the last update.
    */
   public static boolean isActionReleased() {
      return (lastReleasedKeys & 4112) != 0;
   }

   /**
    * Clears all key state, discards queued events by moving writeIndex onto readIndex, and sets
    * the input lock back to zero.
    */
   public static void resetInput() {
      inputLock = 0;
      keyState = 0;
      justPressedKeys = 0;
      changedKeys = 0;
      lastReleasedKeys = 0;
      pressedKeys = 0;
      repeatedKeys = 0;
      releasedKeys = 0;
      instance.writeIndex = instance.readIndex;
   }

   /**
    * Feeds a mask back through the real key callbacks, so it is queued and recorded like a device
    * key and is ignored in the same way while inputLock is set.
    */
   public final void simulatePress(int mask) {
      this.keyPressed(maskToKey(mask));
   }

   public final void simulateRelease(int mask) {
      this.keyReleased(maskToKey(mask));
   }

   protected final void keyPressed(int keyCode) {
      if (inputLock <= 0) {
         // Timestamps use the same base as elapsedTime.
         this.enqueue(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
         pressedKeys |= keyToMask(keyCode);
      }
   }

   protected final void keyReleased(int keyCode) {
      if (inputLock <= 0) {
         releasedKeys |= keyToMask(keyCode);
         this.enqueue(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
      }
   }

   protected final void keyRepeated(int keyCode) {
      if (inputLock <= 0) {
         repeatedKeys |= keyToMask(keyCode);
      }
   }

   private void enqueue(int type, int key, long time) {
      this.eventTypes[this.writeIndex] = type;
      this.eventKeys[this.writeIndex] = key;
      this.eventTimes[this.writeIndex] = time;
      ++this.writeIndex;
      if (this.writeIndex == 512) {
         this.writeIndex = 0;
      }

      // queue full: drop the oldest event
      if (this.writeIndex == this.readIndex) {
         ++this.readIndex;
         if (this.readIndex == 512) {
            this.readIndex = 0;
         }
      }

   }

   protected final void pointerReleased(int x, int y) {
      if (inputLock <= 0) {
         // x goes to the high 16 bits and y is masked to the low 16: (10, 20) gives 10 << 16 | 20
         // = 655380, which update splits back into 10 and 20.
         this.enqueue(6, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
      }
   }

   protected final void pointerPressed(int x, int y) {
      if (inputLock <= 0) {
         this.enqueue(5, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
      }
   }

   protected final void pointerDragged(int x, int y) {
      if (inputLock <= 0) {
         this.enqueue(7, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
      }
   }

   protected final void paint(Graphics graphics) {
      if (this.screen != null && this.renderer != null) {
         // Nothing is drawn until initialize has set both screen and renderer, nor while the
         // MIDlet is paused.
         if (SDKMIDlet.instance.paused) {
            return;
         }

         // renderer.draw(graphics) runs before the engine and the screen render into the renderer;
         // any exception from those two is swallowed, so paint still returns normally.
         this.renderer.draw(graphics);

         try {
            Engine.render(this.renderer);
            this.screen.draw(this.renderer);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Runs once, because the started flag makes later calls return at once. The screen is a
    * GameEngine given this canvas, and it is initialised before full-screen mode is set and the
    * renderer is created.
    */
   public final void initialize() {
      if (this.started) {
         return;
      } else {
         this.screen = new GameEngine(this);
         this.screen.init();
         this.setFullScreenMode(true);
         this.renderer = Engine.createRenderer();
         this.started = true;
      }
   }

   /**
    * Visibility changes are passed on to the MIDlet.
    */
   protected final void hideNotify() {
      SDKMIDlet.instance.onHide();
   }

   protected final void showNotify() {
      SDKMIDlet.instance.onShow();
   }
}
