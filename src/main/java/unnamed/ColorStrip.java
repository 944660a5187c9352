/*
 * Fills the widget with one colour, or draws a single top line when height is 1 or less; update
 * never requests a repaint.
 */
package unnamed;

public class ColorStrip extends Widget {
   private int color;

   public ColorStrip(int width, int height, int color) {
      super(0, 0, 0, width, height);
      this.color = color;
   }

   protected void paint(GraphicsContext g) {
      g.setColor(this.color);
      if (super.height <= 1) {
         g.drawLine(0, 0, super.width - 1, 0);
      } else {
         g.fillRect(0, 0, super.width, super.height);
      }

   }

   protected boolean update() {
      return false;
   }
}
