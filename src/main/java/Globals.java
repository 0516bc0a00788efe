/*
 * Runs a MIDlet's frame loop by putting run back on the display's serial queue after each pass.
 * The first pass loads resources, and each later pass keeps a running average of frame times. It
 * counts down the platform timeout, processes input, calls the subclass's update, and dispatches
 * state and repaints. pauseApp stops the re-queueing, and startApp queues a resume pass that sets
 * state 1 again. A frame gap over 2000 ms is handled like a pause followed by a resume. Subclasses
 * supply drawing, input, state changes and score text through the abstract methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class Globals extends MIDlet implements Runnable {
   private long lastTimeMillis;
   private int frameIndex;
   /**
    * This ring holds the last eight raw elapsed times. accumulator holds the sum of the same
    * values, each capped at 500.
    */
   private int[] frameTimes;
   private int accumulator;
   private boolean started;
   private boolean initialized;
   protected boolean destroyed;
   private boolean destroyForced;
   private boolean paused;
   private boolean resumePending;
   static Globals instance;
   /**
    * openUrl sets this so that the long gap around a platform request is not treated as a stall.
    */
   static boolean requestingPlatform;
   static boolean skipFrame;
   static Sound sound = new Sound();
   private boolean suspended;


   protected Globals() {
      instance = this;
      Platform.init(this);
   }

   public void run() {
      try {
         if(!this.initialized) {
            this.frameTimes = new int[8];
            this.resetFrameTimes();
            Platform.loadResources();
            this.setState(2);
            this.initialized = true;
         }

         if(this.resumePending) {
            this.setState(1);
            Platform.dispatchState(1);
            this.paused = false;
            this.resumePending = false;
            Platform.repaint();
         }

         if(!this.paused && !this.destroyed) {
            // running average over the last eight frame times, each capped at 500 ms
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - this.lastTimeMillis);
            this.lastTimeMillis = now;
            // The oldest capped value is swapped for the new one. For example, from eight 40s (sum
            // 320), an elapsed time of 1000 gives 320 - 40 + 500 = 780, an average of 780 >> 3 =
            // 97.
            this.accumulator -= Math.min(this.frameTimes[this.frameIndex], 500);
            this.accumulator += Math.min(elapsed, 500);
            this.frameTimes[this.frameIndex] = elapsed;
            this.frameIndex = this.frameIndex + 1 & 7;
            int averageFrameTime = this.accumulator >> 3;
            // This uses the raw, uncapped time just stored.
            if(!requestingPlatform && this.getLastFrameTime() > 2000) {
               Platform.resetInput();
               Platform.stopSounds();
               this.setState(0);
               Platform.dispatchState(0);
               this.setState(1);
               Platform.dispatchState(1);
            }

            requestingPlatform = false;
            if(!skipFrame) {
               Timeout timeout = Platform.getTimeout();
               int frameTime = this.getLastFrameTime();
               // A limit of 0 turns the timeout off.
               if(timeout.running && timeout.limit != 0) {
                  timeout.elapsed += frameTime;
                  if(timeout.elapsed > timeout.limit) {
                     timeout.state = 1;
                     timeout.running = false;
                     instance.setState(5);
                  }
               }
            }

            // skipFrame only keeps one frame out of the timeout count.
            skipFrame = false;
            Platform.processInput();
            // While suspended, update is skipped, but the state still dispatches and the
            // screen repaints.
            if(!this.suspended) {
               this.update(averageFrameTime);
            }

            Platform.dispatchState(2);
            Platform.repaint();
         }

         Thread.yield();
      } catch (Exception e) {
         // errors in a frame are ignored so that the loop keeps running
      } finally {
         if(!this.destroyed && !this.paused) {
            // Putting run back on the queue keeps the loop going. While paused or destroyed, it
            // stops.
            Display.getDisplay(this).callSerially(this);
         }
      }

      // A non-forced destroy, such as one from openUrl, is completed here.
      if(this.destroyed && !this.destroyForced) {
         Platform.stopSounds();
         Platform.shutdown();
         this.setState(3);
         this.notifyDestroyed();
      }
   }

   protected void destroyApp(boolean unconditional) {
      Platform.stopSounds();
      Platform.shutdown();
      // With unconditional false, run finishes the shutdown and calls notifyDestroyed.
      this.destroyForced = unconditional;
      this.destroyed = true;
      if(unconditional) {
         this.setState(3);
      }
   }

   protected void pauseApp() {
      if(!this.paused) {
         Platform.resetInput();
         Platform.stopSounds();
         this.setState(0);
         Platform.dispatchState(0);
         this.paused = true;
      }
   }

   protected void startApp() {
      if(this.started && this.paused) {
         // The clock is reset so the paused gap does not count as one long frame.
         this.lastTimeMillis = System.currentTimeMillis();
         this.resumePending = true;
         if(this.paused) {
            Display.getDisplay(this).callSerially(this);
            return;
         }
      } else if(!this.started) {
         Platform.showCanvas(true);
         Display.getDisplay(this).callSerially(this);
         this.started = true;
      }

   }

   public abstract void paint(Graphics graphics);

   public abstract void update(int frameTime);

   public abstract void onKey(int keyCode, int type);

   public abstract void onPointer(int x, int y, int type);

   public abstract void setState(int state);

   public abstract String[][] getScoreTitles();

   public abstract String formatScore(int id);

   protected final void resetFrameTimes() {
      this.lastTimeMillis = System.currentTimeMillis();
      this.frameIndex = 0;

      for(int index = 0; index < 8; ++index) {
         // Each slot is seeded with 40 ms, so the accumulator starts at 8 x 40 = 320 to match.
         this.frameTimes[index] = 40;
      }

      this.accumulator = 320;
   }

   public final int getLastFrameTime() {
      int index;
      // frameIndex already points past the last written slot, so 0 wraps back to 7.
      if((index = this.frameIndex - 1) < 0) {
         index = 7;
      }

      return this.frameTimes[index];
   }

   public static boolean openUrl(String url) {
      boolean success = true;

      try {
         requestingPlatform = true;
         // If the platform needs the app to exit for the request, it is destroyed without force.
         // Only an exception returns false.
         if(instance.platformRequest(url)) {
            instance.destroyApp(false);
         }
      } catch (Exception e) {
         success = false;
      }

      return success;
   }

   public final void setSuspended(boolean suspended) {
      // While suspended, run skips update. Input and sounds are reset on every change.
      this.suspended = suspended;
      Platform.resetInput();
      Platform.stopSounds();
   }
}
