/*
 * Shows a centred, timed text popup over the current screen. showTimed reloads the background
 * image for the current orientation, builds a popup sized to that image with an inset scrolling
 * text panel, wraps the message to the panel width, records the popup in a shared static list,
 * centres it and attaches it to the screen. Each popup is its own event handler, so on command 258
 * it removes itself from that list. dismissFor pulls popups off the front of the list for one
 * panel, or for all panels when given null. The list and background image are static and shared by
 * every popup.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;

public class InfoPopup extends AbstractAnimatedWidget implements CommandListener2 {

   private ScrollingText contentPanel;
   private TextMeasurer font = BrowserUi.cell0x8;
   private static ObjectList popupStack;
   private static BitmapImage backgroundImage2;


   private InfoPopup(BitmapImage background, int duration) {
      super(1, 0, 0, 0, 0, false);
      this.setClipping(false);
      this.setBackgroundImage(background);
      this.setSize(background.getSourceWidth(), background.getSourceHeight());
      this.setTimed(true, (long)duration);
      // The text panel is inset 11 pixels on every side of the background, so a 200x120 image
      // gives a 178x98 text area.
      this.contentPanel = new ScrollingText(2, 11, 11, background.getSourceWidth() - 11 - 11, background.getSourceHeight() - 11 - 11, false, (String)null, (String[])null, (ObjectList)null, this.font, 1, 2, 0, 0, 0);
      // 16777215 is 0xFFFFFF, white text.
      this.contentPanel.setPaintColor(16777215);
      this.contentPanel.setStartDelay(30);
      this.addComponent(this.contentPanel);
   }

   public static void show(String message) {
      showTimed(message, 4000);
   }

   public static void showTimed(String message, int duration) {
      if(popupStack == null) {
         popupStack = new ObjectList();
      }

      // Both branches reload, so each popup picks up an orientation change made since the previous
      // one.
      if(backgroundImage2 == null) {
         loadBackground();
      } else {
         backgroundImage2 = null;
         loadBackground();
      }

      InfoPopup popup = new InfoPopup(backgroundImage2, duration);
      popupStack.add(popup);
      popup.setEventHandler(popup);
      // Wrapping against the panel width keeps every line inside the inset area.
      ObjectList lines = TextUtils.wrapText(popup.font, message, popup.contentPanel.getWidth(), -1);
      popup.contentPanel.setListModel(lines);
      // Centring: on a 240-wide screen a 200-wide popup gets x = 120 - 100 = 20.
      popup.x = DisplayManager.getWidth() / 2 - popup.getWidth() / 2;
      popup.y = DisplayManager.getHeight() / 2 - popup.getHeight() / 2;
      popup.attachTo(DisplayManager.getScreen(), false, false);
   }

   public static void dismissFor(ComponentPanel panel, boolean releaseBackground) {
      if(popupStack != null) {
         // count is taken once, so the loop runs at most that many times, and each pass looks only
         // at the current head of the list.
         for(int count = popupStack.size(), i = 0; popupStack.size() > 0 && i < count; ++i) {
            InfoPopup popup = (InfoPopup)popupStack.get(0);
            if(popup.container == panel || panel == null) {
               popupStack.removeAt(0);
               popup.setTimed(false, 0L);
               // Only a popup whose container equals the panel gets the hide effect; with a null
               // panel the rest are just dropped from the list with their timers stopped.
               if(popup.container == panel) {
                  popup.setEventHandler((CommandListener2)null);
                  popup.startHideEffect(4113, (int[])null);
                  popup.finishHiding();
               }

               popup = null;
            }
         }

         if(panel == null) {
            popupStack = null;
         }
      }

      // Dropping the cached image is harmless for later popups because showTimed always reloads
      // it.
      if(releaseBackground) {
         backgroundImage2 = null;
      }

   }

   public static void clear() {
   }

   /**
    * The text panel is enabled only by onShow, so it stays inactive while loading and laying out.
    */
   protected boolean needsReload() {
      this.contentPanel.setEnabled(false);
      return false;
   }

   protected void onShow() {
      this.contentPanel.setEnabled(true);
   }

   protected void layoutContent() {
      this.contentPanel.setEnabled(false);
   }

   protected void onHide() {
   }

   protected void paintBase(GraphicsContext graphics) {
      this.paintChildren(graphics);
   }

   public static void loadBackground() {
      backgroundImage2 = null;
      // The image path depends on DisplayManager.isLandscape().
      if(DisplayManager.isLandscape()) {
         backgroundImage2 = BitmapImage.loadFromPath("/theme/infopopup_bg_p.png");
      } else {
         backgroundImage2 = BitmapImage.loadFromPath("/theme/infopopup_bg_l.png");
      }

   }

   public void commandAction2(Widget source, int command, Object data, int arg) {
      // Removing itself on 258 keeps a later dismissFor from handling a popup that is already
      // gone.
      if(source == this && command == 258) {
         popupStack.remove(this);
         Object released = null;
      }

   }
}
