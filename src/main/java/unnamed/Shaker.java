/*
 * Shakes a point around a fixed start by adding the amplitude on even elapsed values and
 * subtracting it on odd ones.
 */
package unnamed;

public class Shaker extends TimedAnimation {

   private int amplitudeX;
   private int amplitudeY;

   public Shaker(int kind, int x, int y, int duration, int amplitudeX, int amplitudeY) {
      // Start and end are the same point, so the shake has no net movement.
      super(kind, x, y, x, y, duration);
      this.amplitudeX = amplitudeX;
      this.amplitudeY = amplitudeY;
   }

   protected boolean update() {
      this.currentX = this.startX + (this.elapsed % 2 == 0?this.amplitudeX:-this.amplitudeX);
      this.currentY = this.startY + (this.elapsed % 2 == 0?this.amplitudeY:-this.amplitudeY);
      return true;
   }

   protected void onTick(int tick) {
   }
}
