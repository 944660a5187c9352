/*
 * Bottom-anchored confirmation popup with a wrapped message, two labelled buttons and an optional
 * checkbox line. The static factory create builds it, fills the message area, optionally adds the
 * checkbox row, starts the show effect and attaches it to the screen. Key input arrives through
 * isLoaded, which moves focus between the checkbox row (selectedButton -1) and the two button ids,
 * toggles the box or closes the popup; applyAnchor then reports the chosen id, and paint draws
 * from the same focus state.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.XBrowser;

public class ConfirmPopup extends AbstractAnimatedWidget {
   private ScrollingText closeButton;
   private ScrollingText messageLabel;
   /**
    * Top, middle and bottom strips cut from one image by the static block, which runs before the
    * constructor reads frame 0's width.
    */
   private static final BitmapImage[] backgroundFrames = new BitmapImage[3];
   private static final BitmapImage buttonIcon = BitmapImage.loadFromPath("/theme/qpopup_button.png");
   private static final BitmapImage dimmedButtonIcon = (new BitmapImage(buttonIcon)).setAlpha(110).render();
   private TextMeasurer textFont;
   private int firstButtonId;
   private int secondButtonId;
   private static String firstButtonText;
   private static String secondButtonText;
   /**
    * Focused button id, or -1 while focus is on the checkbox row; this is also the value
    * applyAnchor returns.
    */
   private int selectedButton;
   private boolean checked;
   int popupType;

   /**
    * The message area starts at x 14, y 21, and is 36 pixels narrower and 68 pixels shorter than
    * the popup.
    */
   private ConfirmPopup(int height) {
      super(1, 0, 0, 0, 0, true);
      this.textFont = BrowserUi.cell0x8;
      this.setTimed(false, 0);
      this.setSize(backgroundFrames[0].getSourceWidth(), height);
      this.closeButton = new ScrollingText(2, 14, 21, backgroundFrames[0].getSourceWidth() - 18 - 18, height - 68, false, null, null, null, this.textFont, 1, 2, 0, 0, 0);
      this.closeButton.setPaintColor(16777215);
      this.closeButton.setStartDelay(30);
      this.addComponent(this.closeButton);
      this.selectedButton = -1;
      this.checked = false;
   }

   public int getPopupType() {
      return this.popupType;
   }

   public static ConfirmPopup create(String message, int firstButtonId, String firstButtonText, int secondButtonId, String secondButtonText, int selectedButton, CommandListener2 handler, String checkboxText, boolean checked, int height, int popupType) {
      ConfirmPopup popup = new ConfirmPopup(height);
      popup.setEventHandler(handler);
      ObjectList lines = TextUtils.wrapText(popup.textFont, message, popup.closeButton.getWidth(), -1);
      popup.closeButton.setListModel(lines);
      popup.firstButtonId = firstButtonId;
      popup.secondButtonId = secondButtonId;
      ConfirmPopup.firstButtonText = firstButtonText;
      ConfirmPopup.secondButtonText = secondButtonText;
      popup.selectedButton = selectedButton;
      // An optional checkbox line is added below the message
      if (checkboxText != null && !checkboxText.equals("")) {
         popup.checked = checked;
         // The label width is capped at the popup width minus 39, leaving room for the checkbox
         // icon drawn 10 pixels to its left.
         int maxWidth = popup.getWidth() - 32 - 7;
         int textWidth = popup.textFont.stringWidth(checkboxText);
         popup.messageLabel = new ScrollingText(1, 0, popup.closeButton.y + popup.closeButton.getHeight() + 2, Math.min(maxWidth, textWidth), popup.textFont.lineHeight(), true, checkboxText, null, null, popup.textFont, 0, 2, 0, 0, 0);
         popup.messageLabel.x = (popup.getWidth() - popup.messageLabel.getWidth()) / 2;
         popup.messageLabel.setPaintColor(10263708);
         popup.messageLabel.setStartDelay(30);
         popup.addComponent(popup.messageLabel);
         // The overridden setSize recentres the popup after it grows, so its bottom stays 10
         // pixels above the screen edge.
         popup.setSize(popup.getWidth(), popup.getHeight() + popup.textFont.lineHeight() + 16);
         popup.setBorder(2, 16711680);
      }

      popup.startShowEffect(4097, null);
      popup.x = (DisplayManager.getWidth() - popup.width) / 2;
      popup.y = DisplayManager.getHeight() - popup.height - 10;
      popup.attachTo(DisplayManager.getScreen(), false, false);
      popup.popupType = popupType;
      return popup;
   }

   public int applyAnchor() {
      return this.selectedButton;
   }

   public boolean isChecked() {
      return this.checked;
   }

   protected boolean needsReload() {
      return true;
   }

   /**
    * Every resize recentres horizontally; a 300-high display and a 120-high popup give y 170.
    */
   public void setSize(int width, int height) {
      super.setSize(width, height);
      this.x = (DisplayManager.getWidth() - this.width) / 2;
      this.y = DisplayManager.getHeight() - this.height - 10;
   }

   /**
    * Returns true for every key; raw soft keys are checked before the translated action code.
    */
   public boolean isLoaded(int keyCode) {
      int action = BrowserUtils.translateKey(keyCode);
      // Right soft key closes with selectedButton -1, whatever had focus.
      if (keyCode == Platform.softKeyRight) {
         this.selectedButton = -1;
         this.finishHiding();
      } else if (keyCode == Platform.softKeyLeft) {
         this.selectedButton = this.firstButtonId;
         // Popup type 9 leaves through gotoByeScreen instead of closing the popup.
         if (this.popupType == 9) {
            XBrowser.self.gotoByeScreen();
         } else {
            this.finishHiding();
         }
      } else if (action == 8) {
         // Action 8 on the checkbox row toggles the box and keeps the popup open; on a button it
         // closes, except the first button of type 9.
         if (this.selectedButton == -1) {
            this.checked = !this.checked;
         } else if (this.selectedButton == this.firstButtonId && this.popupType == 9) {
            XBrowser.self.gotoByeScreen();
         } else {
            this.finishHiding();
         }
      } else if (action == 2 || action == 5) {
         // Actions 2 and 5 pick a button only while a button already has focus, so they never
         // leave the checkbox row.
         if (this.selectedButton != -1) {
            this.selectedButton = action == 2 ? this.firstButtonId : this.secondButtonId;
         }
      } else if ((action == 1 || action == 6) && this.messageLabel != null) {
         // Moves the focus between the checkbox line and the buttons
         if (this.selectedButton == -1 && action == 6) {
            this.selectedButton = this.firstButtonId;
            // The label takes the dimmed button text colour when it loses focus and the focused
            // button text colour when it gains it.
            this.messageLabel.setPaintColor(10263708);
         } else if (this.selectedButton != -1 && action == 1) {
            this.selectedButton = -1;
            this.messageLabel.setPaintColor(16777215);
         }
      }

      return true;
   }

   public boolean isFailed(int keyCode) {
      return true;
   }

   public boolean isPending(int keyCode) {
      return true;
   }

   protected void paint(GraphicsContext g) {
      BrowserUtils.drawBar(g, 0, 0, this.height, backgroundFrames, false);
      this.paintChild(g, this.closeButton);
      if (this.messageLabel != null) {
         this.paintChild(g, this.messageLabel);
         int labelHeight = this.messageLabel.getHeight();
         // While focus is on the buttons an unchecked box uses checkOffTiled instead of checkOff.
         BitmapImage checkIcon = this.selectedButton == -1 ? (this.checked ? BrowserUi.checkOn : BrowserUi.checkOff) : (this.checked ? BrowserUi.checkOn : BrowserUi.checkOffTiled);
         checkIcon.draw(g, this.messageLabel.x - 10, this.messageLabel.y + this.messageLabel.getHeight() / 2, 3);
      }

      int iconWidth = buttonIcon.getSourceWidth();
      int iconHeight = buttonIcon.getSourceHeight();
      // A button is drawn bright only while it holds focus; on the checkbox row both buttons are
      // dimmed.
      BitmapImage buttonImage = this.selectedButton != -1 && this.selectedButton == this.firstButtonId ? buttonIcon : dimmedButtonIcon;
      buttonImage.draw(g, 26, this.height - 22, 36);
      g.setColor(this.selectedButton != -1 && this.selectedButton == this.firstButtonId ? 16777215 : 10263708);
      this.textFont.drawString2(g, firstButtonText, 26 + iconWidth / 2, this.height - 22 - iconHeight / 2, 3);
      buttonImage = this.selectedButton != -1 && this.selectedButton == this.secondButtonId ? buttonIcon : dimmedButtonIcon;
      buttonImage.draw(g, this.width - 26, this.height - 22, 40);
      g.setColor(this.selectedButton != -1 && this.selectedButton == this.secondButtonId ? 16777215 : 10263708);
      this.textFont.drawString2(g, secondButtonText, this.width - 26 - iconWidth / 2, this.height - 22 - iconHeight / 2, 3);
   }

   protected void paintBase(GraphicsContext g) {
   }

   protected void onShow() {
   }

   static {
      // The background image holds three stacked parts: top, middle and bottom
      BitmapImage background = BitmapImage.loadFromPath("/theme/qpopup_bg.png");
      // Integer division: a 90-pixel-high image gives strips at y 0, 30 and 60; any remainder rows
      // are dropped.
      int partHeight = background.getSourceHeight() / 3;
      backgroundFrames[0] = BitmapImage.crop(background, 0, 0, background.getSourceWidth(), partHeight, 0);
      backgroundFrames[1] = BitmapImage.crop(background, 0, partHeight, background.getSourceWidth(), partHeight, 0);
      backgroundFrames[2] = BitmapImage.crop(background, 0, partHeight + partHeight, background.getSourceWidth(), partHeight, 0);
      background = null;
   }

   protected void layoutContent() {
   }

   protected void onHide() {
   }
}
