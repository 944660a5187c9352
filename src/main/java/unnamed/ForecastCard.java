/*
 * Draws a card showing a city name from the source screen's list, two text lines, a max/min
 * temperature line and an optional icon. Data enters only through the static applyForecast, which
 * stores the values that paint reads on its next call. Until then paint shows "--" for both text
 * lines and 0℃/0℃. The card's height is fixed at construction from the three fonts' line heights,
 * which are the same steps paint moves down by.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.HomeScreen2;

class ForecastCard extends Widget {
   private int selectedIndex;
   private String detail;
   private String summary;
   private int maxTemp;
   private int minTemp;
   private BitmapImage icon;
   private WeatherScreen config;
   private final WeatherScreen source;

   private void setForecast(BitmapImage icon, String summary, int maxTemp, int minTemp, String detail) {
      this.icon = icon;
      this.summary = summary;
      this.maxTemp = maxTemp;
      this.minTemp = minTemp;
      this.detail = detail;
   }

   private ForecastCard(WeatherScreen source, WeatherScreen config) {
      super(1, 0, 0, 0, 0);
      this.source = source;
      this.config = config;
      this.selectedIndex = -1;
      // Width leaves 20 pixels of margin against the config screen's width. Height adds one large
      // line, two small lines and one temperature line, plus 14 pixels of padding.
      this.setSize(config.getWidth() - 20, BrowserUi.cell0x16.lineHeight() + 6 + BrowserUi.cell0x8.lineHeight() * 2 + 2 + 6 + BrowserUi.cell0x0.lineHeight());
   }

   protected boolean update() {
      return false;
   }

   protected void paint(GraphicsContext g) {
      int gap = 6;
      if (this.icon != null) {
         if (DisplayManager.isLandscape()) {
            // The icon is placed 60 pixels from the right edge and 48 from the bottom; in portrait
            // it moves 10 more pixels to the left.
            this.icon.draw(g, this.width - 60, this.height - 48, 3);
         } else {
            this.icon.draw(g, this.width - 60 - 10, this.height - 48, 3);
         }
      }

      g.setColor(WeatherScreen.modeOf(this.config) == 1 ? HomeScreen2.whiteColor : HomeScreen2.normalColor);
      int dx = 8;
      int dy = 0;
      // The city name is the source screen's list entry at that screen's selected index; its width
      // places the optional image drawn after it.
      int locationTextWidth = BrowserUi.cell0x16.stringWidth((String)WeatherScreen.cityNamesOf(this.source).get(WeatherScreen.selectedIndexOf(this.source)));
      BrowserUi.cell0x16.drawString2(g, (String)WeatherScreen.cityNamesOf(this.source).get(WeatherScreen.selectedIndexOf(this.source)), dx, dy, 20);
      if (WeatherScreen.modeOf(this.source) == 1) {
         // In mode 1 an extra image is drawn 6 pixels right of the name, at half the name's line
         // height plus 2.
         HomeScreen2.backgroundImage.draw(g, dx + locationTextWidth + gap, dy + BrowserUi.cell0x16.lineHeight() / 2 + 2, 6);
      }

      // Each line moves dy down by its font's line height plus a gap: 4 after the name, 2 after
      // each small line.
      dy += BrowserUi.cell0x16.lineHeight() + 4;
      BrowserUi.cell0x8.drawString2(g, this.detail != null ? this.detail : "--", dx, dy, 20);
      dy += BrowserUi.cell0x8.lineHeight() + 2;
      BrowserUi.cell0x8.drawString2(g, this.summary != null ? this.summary : "--", dx, dy, 20);
      dy += BrowserUi.cell0x8.lineHeight() + 2;
      // The temperature line reads max℃/min℃, e.g. 25℃/18℃ for max 25 and min 18.
      StringBuffer sb = new StringBuffer();
      sb.append(this.maxTemp);
      sb.append('℃');
      sb.append('/');
      sb.append(this.minTemp);
      sb.append('℃');
      BrowserUi.cell0x0.drawString2(g, sb.toString(), dx, dy, 20);
   }

   ForecastCard(WeatherScreen source, WeatherScreen config, Callback callback) {
      this(source, config);
   }

   /**
    * Static route to the private setter; the card shows the new values on its next paint.
    */
   static void applyForecast(ForecastCard card, BitmapImage icon, String summary, int maxTemp, int minTemp, String detail) {
      card.setForecast(icon, summary, maxTemp, minTemp, detail);
   }
}
