/*
 * Draws a cached copy of a bitmap centred in the component and animates it with one CurveMotion
 * child at a time. fadeAlpha replaces that child. Each update reads the motion's current X as a
 * mode and its Y as a value, and applies alpha, rotation, size or a combined zoom. Once the motion
 * finishes it is dropped, and FINISHED_EVENT goes to the event handler with the last mode.
 */
package unnamed;

public class FadingImage extends GroupComponent implements ItemObserver {
   protected BitmapImage image;
   /**
    * Sixteen holders, each made with this component, are created up front.
    */
   protected ContextHolder[] cells = new ContextHolder[16];
   /**
    * Percent from 0 to 100; the image gets the 0 to 255 equivalent.
    */
   private int alpha;
   private int baseY;
   private float startScale;
   private CurveMotion animation;
   public static int FINISHED_EVENT = 16385;
   public static int STATE_IDLE = 0;
   public static int STATE_FADE_IN = 1;
   public static int STATE_FADE_OUT = 0;
   public static int STATE_HOLD = 0;
   public static int STATE_PULSE = 1;
   public static int STATE_SLIDE = 2;
   public static int STATE_SHAKE = 3;
   public static int STATE_ZOOM = 4;

   public FadingImage(int x, int y, BitmapImage bitmap) {
      super(1, x, y, 0, 0);
      for(int index = 0; index < 16; ++index) {
         this.cells[index] = new ContextHolder(this);
      }

      this.alpha = 100;
      this.setImage(bitmap);
      this.x = x;
      this.y = y;
   }

   public void setImage(BitmapImage bitmap) {
      // A null bitmap leaves no image, which turns the other methods into no-ops.
      this.image = null;
      if (bitmap != null) {
         this.image = new BitmapImage(bitmap);
         this.image.setCached(true);
         this.setSize(bitmap.getSourceWidth(), bitmap.getSourceHeight());
         // Forcing 100 first makes setAlpha see a change, so the new copy takes the old
         // transparency; an old 50 gives image alpha 127.
         int previousAlpha = this.alpha;
         this.alpha = 100;
         this.setAlpha(previousAlpha);
      }

   }

   public void setSize(int width, int height) {
      super.setSize(width, height);
      if (this.image != null) {
         // The image is re-rendered at the new size with filter 2.
         this.image.setSize(width, height).setFilter(2).render();
      }

   }

   public void fadeAlpha(boolean curveFlag, int target, int duration, int delay) {
      if (this.image != null) {
         int start = this.alpha;
         // The running motion is removed before a new one replaces it.
         this.removeChild(this.animation);
         // A non-positive duration is derived from the distance to travel.
         this.animation = new CurveMotion(1, 0, curveFlag ? 1 : 2, start, curveFlag ? 1 : 2, target, duration <= 0 ? Math.abs(target - start) / 5 : duration, 0.0F, 0.0F);
         // With start 100, target 0 and duration 0 the length becomes 100/5 = 20; curveFlag passes
         // 1 rather than 2 for both curve arguments.
         this.animation.start2(2, delay);
         this.addChild(this.animation);
      }

   }

   public void setAlpha(int percent) {
      if (this.image != null) {
         if (this.alpha != percent) {
            this.alpha = percent;
            this.image.setAlpha(255 * percent / 100);
         }

      }
   }

   protected void paint(GraphicsContext g) {
      if (this.image != null) {
         this.image.draw(g, super.width / 2, super.height / 2, 3);
      }

   }

   protected boolean update() {
      boolean changed = false;
      if (this.animation != null) {
         // The mode is read before the finish check so the finish event can carry it.
         int state = this.animation.getCurrentX();
         if (this.animation.isFinished()) {
            this.removeChild(this.animation);
            this.animation = null;
            if (super.eventHandler != null) {
               super.eventHandler.commandAction2(this, FINISHED_EVENT, (Object)null, state);
            }
         } else if (state == 1 || state == 2) {
            this.setAlpha(this.animation.getCurrentY());
         } else if (state != 3 && state != 4) {
            int value;
            if (state == 5) {
               value = this.animation.getCurrentY();
               this.image.setRotation(value);
            } else if (state == 6) {
               value = this.animation.getCurrentX();
               int second = this.animation.getCurrentY();
               this.image.setSize(value, second);
            }
         } else {
            // Modes 3 and 4 zoom: with baseY 40, startScale 0.5 and progress 50, rotation is 40 -
            // 20 = 20, scale is 0.75 and alpha is 127; progress of 0 or less changes nothing.
            int progress = this.animation.getCurrentY();
            if (progress > 0) {
               int offset = this.baseY - this.baseY * progress / 100;
               float scale = this.startScale + (1.0F - this.startScale) * (float)progress / 100.0F;
               this.image.setRotation(offset).setSize(RandomUtil.roundToInt((float)this.image.getSourceWidth() * scale), RandomUtil.roundToInt((float)this.image.getSourceHeight() * scale)).setAlpha(255 * progress / 100);
            }
         }

         changed = true;
      }

      return changed;
   }

   /**
    * The observer callbacks do nothing.
    */
   public void onRemoved(Animation anim) {
   }

   public void onChanged(Animation anim) {
   }

   public void onAdded(Animation anim) {
   }
}
