/*
 * Shows one scrolling text label centered on a bar whose width is the text width plus 8 pixels of
 * padding per side, capped at maxWidth. setText resizes both the label and the box and re-centers
 * the label, so the size always follows the latest text. The height comes from the first menu
 * frame's source height.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class InputBox extends GroupComponent {
   private int maxWidth;
   private ScrollingText label;
   private String text;

   public InputBox(String text, TextMeasurer font, int maxWidth) {
      super(1, 0, 0, 0, 0);
      this.maxWidth = maxWidth;
      this.label = new ScrollingText(1, 0, 0, 0, 0, true, text, null, null, font, 1, 2, 0, 0, 0);
      this.label.setPaintColor(16777215);
      this.label.setStartDelay(50);
      this.setText(text);
      this.addComponent(this.label);
   }

   public void setText(String text) {
      this.text = text;
      TextMeasurer font = this.label.getFont();
      this.label.setText(text);
      // Text wider than maxWidth - 16 gets a label of exactly that width, for example 84 pixels
      // for maxWidth 100, and the box takes maxWidth; shorter text sizes both to fit.
      if(font.stringWidth(text) > this.maxWidth - 8 - 8) {
         this.label.setSize(this.maxWidth - 8 - 8, font.lineHeight());
         this.setSize(this.maxWidth, BrowserUi.menuFrames[0].getSourceHeight());
      } else {
         this.label.setSize(font.stringWidth(text), font.lineHeight());
         this.setSize(this.label.getWidth() + 8 + 8, BrowserUi.menuFrames[0].getSourceHeight());
      }

      this.label.x = (this.width - this.label.getWidth()) / 2;
      this.label.y = (this.height - this.label.getHeight()) / 2 + 1;
   }

   /**
    * Reapplies the current text, or an empty string if none was set, so the new cap takes effect
    * at once.
    */
   public void setWidth(int width) {
      this.maxWidth = width;
      String current;
      if(this.text == null) {
         current = "";
      } else {
         current = this.text;
      }

      this.setText(current);
   }

   protected void paint(GraphicsContext g) {
      BrowserUtils.drawBar(g, 0, 1, this.width, BrowserUi.menuFrames, true);
      this.label.paintAt(g, this.label.x, this.label.y);
   }
}
