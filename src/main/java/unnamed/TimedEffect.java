/*
 * Animation base for overlay effects; reset clears the active flag, and Widget drops an effect
 * once isActive returns false.
 */
package unnamed;

public abstract class TimedEffect extends Animation {
   private boolean active;

   protected TimedEffect(int period) {
      super(period);
   }

   public void reset() {
      super.reset();
      this.active = false;
   }

   public final boolean isActive() {
      return this.active;
   }

   public abstract void paintFrame(GraphicsContext g, int x, int y);
}
