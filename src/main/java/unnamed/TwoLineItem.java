/*
 * Draws one suggestion row for SuggestPopup: an icon at the left, a title line and a url line,
 * bookmark and history markers at the right, and a two-line separator under every row but the
 * list's last. setText stores the raw strings and precomputes truncated display copies for the
 * current width; setSize redoes that only when the width changes. attach and detach switch the
 * text color.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;

class TwoLineItem extends Widget implements Attachable {
   private String title;
   private String url;
   private int textColor;
   // bit 1: bookmark icon, bit 2: history icon
   private int flags;
   private String displayTitle;
   private String displayUrl;
   private BitmapImage icon;
   private final SuggestPopup popup;

   private TwoLineItem(SuggestPopup popup, int width, int height, String title, String url, BitmapImage icon, int flags) {
      super(1, 0, 0, width, height);
      this.popup = popup;
      this.icon = icon;
      this.flags = flags;
      this.setText(title, url);
   }

   public void setSize(int width, int height) {
      // Compared before super.setSize changes width; a change of height alone keeps the existing
      // display strings.
      boolean resized = this.width != width;
      super.setSize(width, height);
      if(resized) {
         this.setText(this.title, this.url);
      }
   }

   public void setText(String title, String url) {
      this.title = null;
      this.url = null;
      this.displayTitle = null;
      this.displayUrl = null;
      this.title = title;
      this.url = url;
      if(title != null && title.length() != 0) {
         // The title leaves room for the 20-pixel indent plus 65 pixels at the right, so width 240
         // gives 155 pixels, while the url loses only the indent, 220 pixels. Null or empty text
         // becomes an empty display string.
         this.displayTitle = TextUtils.ellipsize(BrowserUi.cell0x8, title, this.width - 65 - 20, "..");
      } else {
         this.displayTitle = "";
      }

      if(url != null && url.length() != 0) {
         this.displayUrl = TextUtils.ellipsize(BrowserUi.cell0x8, url, this.width - 20, "..");
      } else {
         this.displayUrl = "";
      }

   }

   protected boolean update() {
      return false;
   }

   protected void paint(GraphicsContext g) {
      if(this.icon != null) {
         this.icon.draw(g, 9, this.height >> 1, 3);
      }

      g.setColor(this.textColor);
      // After both lines, lineY marks the separator row; a second color is drawn one row above it.
      int lineY = 2;
      BrowserUi.cell0x8.drawString2(g, this.displayTitle == null?"":this.displayTitle, 20, lineY, 20);
      lineY += BrowserUi.cell0x8.lineHeight() + 1;
      BrowserUi.cell0x8.drawString2(g, this.displayUrl == null?"":this.displayUrl, 20, lineY, 20);
      lineY += BrowserUi.cell0x8.lineHeight() + 3;
      if((this.flags & 1) != 0) {
         // The bookmark marker sits 16 pixels from the right edge and the history marker 20 pixels
         // further left, so both can show at once.
         BrowserUi.bookmarkIcon.draw(g, this.width - 16, 2, 20);
      }

      if((this.flags & 2) != 0) {
         BrowserUi.historyIcon.draw(g, this.width - 20 - 16, 2, 20);
      }

      // separator below every item except the last one
      if(SuggestPopup.getList(this.popup).indexOf(this) < SuggestPopup.getList(this.popup).getComponentCount() - 1) {
         g.setColor(13421772);
         g.drawLine(0, lineY, this.width - 1, lineY);
         g.setColor(15658734);
         g.drawLine(0, lineY - 1, this.width - 1, lineY - 1);
      }

   }

   public void attach() {
      this.textColor = 0;
   }

   public void detach() {
      this.textColor = 13421772;
   }

   public void show() {
   }

   public void hide() {
   }

   static String getUrl(TwoLineItem item) {
      return item.url;
   }

   /**
    * Package-visible entry point; the marker is ignored.
    */
   TwoLineItem(SuggestPopup popup, int width, int height, String title, String url, BitmapImage icon, int flags, AccessMarker marker) {
      this(popup, width, height, title, url, icon, flags);
   }
}
