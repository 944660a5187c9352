/*
 * List item marker that adds itself to its owner's queue when constructed and takes its number
 * from its position in that queue. Dimensions.getWidth(owner) selects the style: three styles
 * build a text label, the others size and paint a shape, in the colour from
 * Dimensions.getDepth(owner).
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;

public class ListMarker extends Widget {
   private static final BitmapImage bulletIcon = null;
   private static final String[] romanNumerals = new String[]{"i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "x"};
   private static final TextMeasurer font = BrowserUi.cell0x8;
   private Dimensions owner;
   private String label;

   public ListMarker(Dimensions owner) {
      super(0, 0, 0, 0, 0);
      this.owner = owner;
      // The size is read before adding, so the first marker gets index 0; with getHeight 1 the
      // third marker reads "3.".
      int index = Dimensions.getQueue(owner).size();
      Dimensions.getQueue(owner).add(this);
      if (Dimensions.getWidth(owner) == 4) {
         this.label = Integer.toString(Dimensions.getHeight(owner) + index) + ".";
      } else if (Dimensions.getWidth(owner) == 5) {
         this.label = "" + new Character((char)(Dimensions.getHeight(owner) + index)) + ".";
      } else if (Dimensions.getWidth(owner) == 6) {
         // Roman labels cycle every ten: with a start of 1, index 0 gives "i." and index 10 wraps
         // back to "i.".
         this.label = romanNumerals[(Dimensions.getHeight(owner) + index - 1) % romanNumerals.length] + ".";
      }

      if (this.label != null) {
         this.setSize(font.stringWidth(this.label), font.lineHeight());
      } else if (Dimensions.getWidth(owner) == 0) {
         this.setSize(0, 0);
      } else if (Dimensions.getWidth(owner) == 1 && bulletIcon != null) {
         this.setSize(bulletIcon.getSourceWidth(), bulletIcon.getSourceHeight() + 3);
      } else {
         this.setSize(6, 9);
      }

   }

   protected void paint(GraphicsContext g) {
      g.setColor(Dimensions.getDepth(this.owner));
      if (this.label != null) {
         font.drawString2(g, this.label, 0, 0, 20);
      } else if (Dimensions.getWidth(this.owner) == 1) {
         if (bulletIcon != null) {
            bulletIcon.draw(g, 0, 3, 20);
         } else {
            g.fillArc(0, 3, this.width, this.height - 3, 0, 360);
         }
      } else if (Dimensions.getWidth(this.owner) == 2) {
         g.drawArc(0, 3, this.width, this.height - 3, 0, 360);
      } else if (Dimensions.getWidth(this.owner) == 3) {
         g.fillRect(0, 3, this.width, this.height - 3);
      }

   }

   protected boolean update() {
      return false;
   }
}
