/*
 * Cycles through images, showing each for its own duration in milliseconds: update moves to the
 * next frame once the current frame's duration has elapsed, wrapping to frame 0, and paint draws
 * the current frame at the widget origin.
 */
package unnamed;

public class FrameAnimation extends Widget {
   private int currentFrame;
   private long lastFrameTime;
   private BitmapImage[] frames;
   private int[] frameDurations;
   private int frameCount;

   public FrameAnimation(int x, int y, BitmapImage[] frames, int[] frameDurations) {
      // The widget size comes from the first frame, so frames must be non-empty here.
      super(1, x, y, frames[0].getWidth(), frames[0].getHeight());
      this.frames = frames;
      this.frameDurations = frameDurations;
      this.frameCount = frames.length;
      this.lastFrameTime = System.currentTimeMillis();
   }

   /** ImageBlock paints a child only once it has frames. */
   public boolean isReady() {
      return this.frameCount > 0;
   }

   protected void paint(GraphicsContext g) {
      this.frames[this.currentFrame].draw(g, 0, 0, 20);
   }

   protected boolean update() {
      long now = System.currentTimeMillis();
      // Timing is measured from the last switch, so a late update delays the following frames
      // rather than skipping any.
      if(now - this.lastFrameTime >= (long)this.frameDurations[this.currentFrame]) {
         this.lastFrameTime = now;
         this.currentFrame = (this.currentFrame + 1) % this.frameCount;
         return true;
      } else {
         return false;
      }
   }
}
