package unnamed;

public class FrameAnimation extends Widget {
   private int currentFrame;
   private long lastFrameTime;
   private BitmapImage[] frames;
   private int[] frameDurations;
   private int frameCount;

   protected void paint(GraphicsContext g) {
      this.frames[this.currentFrame].draw(g, 0, 0, 20);
   }

   /**
    * Advances one frame once the current frame's duration in ms has passed, wrapping to frame 0.
    * Returns true only when the frame changed.
    */
   protected boolean update() {
      long now = System.currentTimeMillis();
      if(now - this.lastFrameTime >= (long)this.frameDurations[this.currentFrame]) {
         this.lastFrameTime = now;
         this.currentFrame = (this.currentFrame + 1) % this.frameCount;
         return true;
      } else {
         return false;
      }
   }
}
