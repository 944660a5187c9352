/*
 * Runs a title bar that slides down from above the screen, holding an address TextField, a
 * SuggestPopup list, a progress bar and a status icon; its constructor also builds a static pinyin
 * candidate list and loads input tables. Keys go to the base widget first; if it declines and
 * enabled3 is set, isLoaded, isPending and isFailed route them to the field or list, or hide the
 * panel. Typing (event 513 from the field) saves the text, fills suggestions and schedules a
 * delayed 513 to this panel, whose onProgress copies the chosen address into the field. update
 * steps the icon frames and progress that paint draws.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import java.io.DataInputStream;

public class PinyinPanel extends AbstractAnimatedWidget implements ProgressListener, CommandListener2 {
   private TextField addressField;
   private SuggestPopup addressField2;
   /**
    * Static, so each new panel replaces the list shared by all instances; the constructor also
    * registers it with TextEditor for predictive input.
    */
   private static ScrollingSelectList candidatePanel;
   private String title;
   private TextMeasurer font;
   private TextMeasurer inputFont;
   private int frameIndex;
   private int frameTick;
   /**
    * Frame count of the status icon strip; frames are square, so a strip six heights wide gives 6,
    * and 1 means a still icon.
    */
   private int frameCount;
   private BitmapImage statusIcon;
   /**
    * Percent from 0 to 100 of the bar width that is drawn filled.
    */
   private int progress;
   private int progressTick;
   /**
    * Updates per one-percent step of progress; 0 stops the climb, and the climb halts at
    * progressMax.
    */
   private int progressStep;
   private int progressMax;
   private boolean composing;
   /**
    * When false, the three key handlers stop after the base widget's handling and return false.
    */
   private boolean enabled3;
   private boolean locked;
   /**
    * Set by finish, and cleared each time a key handler gets past the base widget and the enabled3
    * check.
    */
   private boolean handled;

   public PinyinPanel(TextMeasurer font, TextMeasurer inputFont) {
      super(1, 0, 0, 0, 0, true);
      this.title = "GO\u6d4f\u89c8\u5668";
      this.enabled3 = true;
      this.font = font;
      this.inputFont = inputFont;
      this.locked = false;
      // Height comes from the title background image; this runs before the fields below exist,
      // which is why setSize checks them for null.
      this.setSize(DisplayManager.getWidth(), BrowserUi.activeTitleBg.getSourceHeight());
      this.x = 0;
      // Starts fully above the screen so the show transition set in needsReload brings it down to
      // 0.
      super.y = -super.height;
      // The field starts with the stored user name and is 36 pixels narrower than the panel.
      this.addressField = new TextField(1, super.width - 36, 24, BrowserSettings.getUserName(), inputFont, 255, 0, false, 0);
      this.addressField.x = 13;
      this.addressField.y = 22;
      this.addressField.setEventHandler(this);
      this.addressField.setBackgroundHidden(true);
      this.addressField.setClearButtonColors(15921906, 10526880);
      this.addressField.setClearIconColor(10526880);
      BitmapImage background = BitmapImage.loadFromPath("/ime_pinyin/imebg.png");
      // The list is centred horizontally by the width of its background image.
      candidatePanel = new ScrollingSelectList((DisplayManager.getWidth() - background.getSourceWidth()) / 2, 24, background.getSourceWidth(), background.getSourceHeight(), 210, BrowserUi.cell1x8, BrowserUi.cell0x16, 5000268, 0, 17, 11, 8, 16, 39, 9, 16, 12, 6, BitmapImage.loadFromPath("/ime_pinyin/tinydigit.png"));
      candidatePanel.y = 130;
      candidatePanel.setBackgroundImage(background);
      TextEditor.setPredictiveInput(candidatePanel);
      DataInputStream stream = new DataInputStream(candidatePanel.getClass().getResourceAsStream("/ime_pinyin/pinyin.dat"));
      // The node table is always loaded; a failure while closing the stream is ignored.
      T9Input.loadNodeTable(stream);

      try {
         stream.close();
      } catch (Exception ignored) {
      }

      stream = null;
      // The word table is loaded only when Platform.detectPlatform returns none of 4101, 4102 and
      // 4103.
      if (Platform.detectPlatform() != 4101 && Platform.detectPlatform() != 4102 && Platform.detectPlatform() != 4103) {
         stream = new DataInputStream(candidatePanel.getClass().getResourceAsStream("/ime_pinyin/cizu.dat"));
         T9Input.loadWordTable(stream);

         try {
            stream.close();
         } catch (Exception ignored) {
         }

         stream = null;
      }

      // Suggestions sit 9 pixels in from each side and start disabled.
      this.addressField2 = new SuggestPopup(9, 48, super.width - 9 - 9);
      this.addressField2.setEventHandler(this);
      this.addressField2.setEnabled(false);
      this.addComponent(this.addressField2);
      this.addComponent(this.addressField);
      this.statusIcon = BrowserUi.searchIcon;
      this.frameIndex = 0;
      this.frameCount = 1;
      this.progress = 0;
   }

   public void setTitle(String text) {
      if (text == null) {
         text = "";
      }

      // The title is shortened to fit width minus 16 with ".." as the mark; null is treated as
      // empty.
      this.title = TextUtils.ellipsize(this.font, text, super.width - 16, "..");
   }

   public boolean isHandled() {
      return this.handled;
   }

   public void setAlphaValue(int value) {
      // Clamps to 0..100, so 150 stores 100 and -5 stores 0.
      this.progress = Math.min(100, Math.max(0, value));
   }

   /**
    * Sets up the progress climb: step updates per percent toward target, and no climb when
    * progress already reaches target. A step of 0 resets progress to 0, a target of 100 or more
    * jumps to 75 first, and a negative target fills the bar at once. With progress 30,
    * resizeContent(4, 100) gives 75 and then one percent every 4 updates until 100.
    */
   public void resizeContent(int step, int target) {
      this.progressTick = 0;
      this.progressStep = this.progress >= target ? 0 : step;
      this.progressMax = target;
      this.progressTick = 0;
      if (step == 0) {
         this.progress = 0;
      } else if (target >= 100) {
         this.progress = 75;
      } else if (target < 0) {
         this.progress = this.progressMax = 100;
      }

   }

   public int getProgress() {
      return this.progress;
   }

   public void setInputText(String text) {
      this.addressField.setPlaceholderShown(true);
      // An active field is switched off around setText and back on afterwards; an inactive field
      // stays inactive.
      boolean wasActive = this.addressField.isActive();
      if (wasActive) {
         this.addressField.setActive(false);
      }

      this.addressField.setText(text);
      if (wasActive) {
         this.addressField.setActive(true);
      }

   }

   public void setEnabled3(boolean enabled) {
      this.enabled3 = enabled;
   }

   /**
    * Busy mode hides suggestions, stops editing and animates the hourglass icon, entering
    * composing when asked. Idle mode shows the still search icon, resets progress through
    * resizeContent and restarts editing unless composing. Progress is 0 after either mode.
    */
   public void switchMode(boolean busy, boolean composing) {
      if (busy) {
         this.addressField2.hideList();
         this.addressField.setActive(false);
         this.statusIcon = BrowserUi.hourglassIcon;
         this.frameIndex = this.frameTick = 0;
         // One frame per icon height, so a 96 by 16 strip gives 6 frames.
         this.frameCount = this.statusIcon.getSourceWidth() / this.statusIcon.getSourceHeight();
         if (composing) {
            this.setComposing(true);
         }
      } else {
         this.statusIcon = BrowserUi.searchIcon;
         this.frameIndex = 0;
         this.frameCount = 1;
         this.resizeContent(0, this.progressMax);
         this.composing = composing;
         // Both tests read the same value here, so editing restarts only when composing is false.
         if (!this.composing || !composing) {
            this.addressField.setEditing(true, true, false);
         }
      }

      this.progress = 0;
   }

   public boolean applyAnchor() {
      // True exactly while the hourglass icon set by the busy branch of switchMode is shown; the
      // other methods use it as the busy test.
      return this.statusIcon == BrowserUi.hourglassIcon;
   }

   /**
    * Entering composing deactivates the field; leaving it restarts editing unless busy.
    */
   public void setComposing(boolean composing) {
      this.composing = composing;
      if (this.composing) {
         this.addressField.setActive(false);
      } else if (!this.applyAnchor()) {
         this.addressField.setEditing(true, true, false);
      }

   }

   public String getInputText() {
      return this.addressField.getText();
   }

   /**
    * Ends composing and clears progressMax when the field is active. When reset is set it also
    * clears the title and sets the text. It attaches the panel to the screen when idle, then
    * re-enables key handling and marks the panel handled.
    */
   public void finish(boolean reset, String text) {
      this.setComposing(false);
      if (this.addressField.isActive()) {
         this.progressMax = 0;
      }

      if (reset) {
         this.setTitle("");
         this.setInputText(text);
      }

      if (this.isIdle()) {
         this.attachTo(DisplayManager.getScreen(), false, false);
      }

      this.enabled3 = true;
      this.handled = true;
   }

   public void setSize(int width, int height) {
      super.setSize(width, height);
      // An active field is deactivated before it is resized to width minus 40.
      if (this.addressField != null) {
         if (this.addressField.isActive()) {
            this.addressField.setActive(false);
         }

         this.addressField.setSize(width - 40, this.addressField.getHeight());
      }

      if (this.addressField2 != null) {
         this.addressField2.setSize(width - 9 - 9, this.addressField2.getHeight());
      }

   }

   protected boolean needsReload() {
      this.addressField.setDropdownColors(BrowserUi.themeIndex, 16777215);
      this.setTimed(false, 0L);
      // The show transition is a CurveMotion from the current y to 0.
      super.setShowTransitions(new CurveMotion(1, 2, 0, super.y, 0, 0, 5, 0.0F, (float)(-super.y) * 0.25F), (TimedAnimation)null, (CurveMotion)null, 0, (TimedAnimation)null);
      // When not busy, progressMax is cleared, so the next climb step in update sets progress to
      // 0.
      if (!this.applyAnchor()) {
         this.progressMax = 0;
      }

      return false;
   }

   protected void onShow() {
      this.addressField.setEventHandler(this);
      if (!this.applyAnchor() && !this.composing) {
         this.addressField.setEditing(true, true, false);
      }

   }

   protected void layoutContent() {
      // A pending delayed 513 is cancelled, composing ends, and field and list are disabled before
      // the hide transition moves y to -height.
      EventScheduler.cancel(this, 513);
      this.setComposing(false);
      this.addressField.setActive(false);
      this.addressField2.setEnabled(false);
      this.handled = false;
      super.setHideTransitions(new CurveMotion(1, 2, 0, super.y, 0, -super.height, 5, 0.0F, (float)(-super.height - super.y) * 0.25F), (TimedAnimation)null, (CurveMotion)null, 0, (TimedAnimation)null);
   }

   protected boolean update() {
      boolean changed = false;
      // The icon advances one frame every 3 updates and wraps, so 6 frames cycle in 18 updates.
      if (this.frameCount > 1 && ++this.frameTick >= 3) {
         this.frameTick = 0;
         ++this.frameIndex;
         if (this.frameIndex >= this.frameCount) {
            this.frameIndex = 0;
         }

         changed = true;
      }

      if (this.progressStep > 0 && ++this.progressTick >= this.progressStep) {
         // Progress rises by one per progressStep updates but never goes above progressMax.
         this.progress = Math.min(this.progress + 1, this.progressMax);
         this.progressTick = 0;
         changed = true;
      }

      return changed;
   }

   protected void paint(GraphicsContext g) {
      GraphicsUtil.tileImage(g, 0, 0, super.width, super.height, BrowserUi.activeTitleBg);
      BrowserUtils.drawBar(g, 9, 21, super.width - 9 - 9, BrowserUi.progressBgFrames, true);
      // The active bar is drawn at full width but clipped to the progress share of the track; at
      // panel width 240 and progress 50 that is (240-18)*50/100 = 111 pixels. The old clip is
      // restored so later drawing is not cut.
      if (this.progress > 0) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int barWidth = (super.width - 9 - 9) * this.progress / 100;
         g.clipRect(9, 21, barWidth, BrowserUi.activeTitleBg.getSourceHeight());
         BrowserUtils.drawBar(g, 9, 21, super.width - 9 - 9, BrowserUi.progressFramesActive, true);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      if (this.frameCount > 1) {
         int frameSize = this.statusIcon.getSourceHeight();
         // Frame i is the square at x = i * height in the strip, drawn at (width - 22, 34) with
         // anchor 3.
         this.statusIcon.drawRegion2(g, this.frameIndex * frameSize, 0, frameSize, frameSize, 0, super.width - 22, 34, 3);
      } else {
         this.statusIcon.draw(g, super.width - 22, 34, 3);
      }

      if (this.title != null) {
         g.setColor(16777215);
         this.font.drawString2(g, this.title, super.width / 2, 12, 3);
      }

      if (this.addressField.isEnabled()) {
         this.addressField.paintAt(g, this.addressField.x, this.addressField.y);
      }

      if (this.addressField2.isEnabled()) {
         this.addressField2.paintAt(g, this.addressField2.x, this.addressField2.y);
      }

   }

   protected void onHide() {
   }

   public boolean isLoaded(int keyCode) {
      // Any pending delayed suggestion event is dropped as soon as a key arrives.
      EventScheduler.cancel(this, 513);
      boolean consumed = super.isLoaded(keyCode);
      if (consumed) {
         return true;
      } else if (!this.enabled3) {
         return false;
      } else {
         this.handled = false;
         int action = Platform.mapKey(keyCode);
         BrowserUtils.translateKey(keyCode);
         // The panel hides when the action is 1, 2, 5 or 6 and either progressMax is 100 or the
         // panel is composing while not busy; all other keys take the branch below.
         if ((this.applyAnchor() || !this.composing) && this.progressMax != 100 || action != 6 && action != 1 && action != 2 && action != 5) {
            // When not composing, action 1 with no suggestion list, or the menu key on an empty
            // field, hides the panel.
            if (!this.composing && action == 1 && !this.addressField2.isEnabled()) {
               this.finishHiding();
               return true;
            } else if (!this.composing && keyCode == BrowserUtils.menuKey && (this.addressField.getText() == null || this.addressField.getText().length() == 0)) {
               this.finishHiding();
               return true;
            } else {
               if (this.addressField.isActive()) {
                  // With text present, actions 2 and 5 are consumed and action 8 stays unconsumed
                  // so the submit below sees it. Other keys go to the field, except the menu key,
                  // which is swallowed.
                  if (this.addressField.getText2().length() > 0) {
                     if (action == 2 || action == 5 || action == 8) {
                        this.addressField.setPlaceholderShown(false);
                        consumed = action == 2 || action == 5;
                     } else {
                        this.addressField.setPlaceholderShown(true);
                        if (keyCode != BrowserUtils.menuKey) {
                           consumed = this.addressField.isLoaded(keyCode);
                        } else {
                           consumed = true;
                        }
                     }
                  } else {
                     // Rotates the 2/4/6/8 direction keys when not in landscape.
                     if (!DisplayManager.isLandscape()) {
                        if (keyCode == 50) {
                           keyCode = 54;
                        } else if (keyCode == 52) {
                           keyCode = 50;
                        } else if (keyCode == 54) {
                           keyCode = 56;
                        } else if (keyCode == 56) {
                           keyCode = 52;
                        }
                     }

                     consumed = this.addressField.isLoaded(keyCode);
                  }

                  // Submitting non-empty text switches to busy composing and sends event 259 with
                  // the text; the key is consumed even when the text is empty.
                  if (action == 8 && !consumed) {
                     String text = this.addressField.getText();
                     if (text != null && text.length() > 0) {
                        this.switchMode(true, true);
                        if (super.eventHandler != null) {
                           super.eventHandler.commandAction2(this, 259, text, 0);
                        }
                     }

                     consumed = true;
                  }

                  // Action 1 closes the list; when setListOpen(false) returns false it hides the
                  // list and puts the stored user name back in the field. Action 6 opens the
                  // enabled list or shows it.
                  if (!consumed && (action == 1 || action == 6)) {
                     if (action == 1) {
                        if (this.addressField2.isEnabled() && !this.addressField2.setListOpen(false)) {
                           this.addressField2.hideList();
                           this.addressField.setTextWithPrefix(BrowserSettings.getUserName());
                        }
                     } else if (action == 6) {
                        if (this.addressField2.isEnabled()) {
                           this.addressField2.setListOpen(true);
                        } else {
                           this.addressField2.showList();
                        }
                     }

                     consumed = true;
                  }
               }

               // The right soft key closes a shown list. When not busy it hides the panel if
               // composing or if the field is active; otherwise it returns false so the key passes
               // on.
               if (!consumed && keyCode == Platform.softKeyRight) {
                  if (this.addressField2.isEnabled()) {
                     this.addressField2.hideList();
                     return true;
                  } else if (!this.applyAnchor()) {
                     if (!this.composing && !this.addressField.isActive()) {
                        return false;
                     } else {
                        this.finishHiding();
                        return true;
                     }
                  } else {
                     return false;
                  }
               } else {
                  return consumed;
               }
            }
         } else {
            this.finishHiding();
            return true;
         }
      }
   }

   /**
    * While the field is enabled and active, each key is rotated, passed to the field's isPending
    * and reported as consumed; otherwise the method returns false.
    */
   public boolean isPending(int keyCode) {
      boolean consumed = super.isPending(keyCode);
      if (consumed) {
         return true;
      } else if (!this.enabled3) {
         return false;
      } else {
         this.handled = false;
         if (this.addressField.isEnabled() && this.addressField.isActive()) {
            // Rotates the 2/4/6/8 direction keys when not in landscape.
            if (!DisplayManager.isLandscape()) {
               if (keyCode == 50) {
                  keyCode = 54;
               } else if (keyCode == 52) {
                  keyCode = 50;
               } else if (keyCode == 54) {
                  keyCode = 56;
               } else if (keyCode == 56) {
                  keyCode = 52;
               }
            }

            this.addressField.isPending(keyCode);
            consumed = true;
         }

         return consumed;
      }
   }

   public boolean isFailed(int keyCode) {
      boolean consumed = super.isFailed(keyCode);
      if (consumed) {
         return true;
      } else if (!this.enabled3) {
         return false;
      } else {
         this.handled = false;
         int action = Platform.mapKey(keyCode);
         if (this.addressField.isEnabled() && this.addressField.isActive()) {
            // The menu key empties the field and fires event 513 at this panel as if typed, which
            // refreshes the suggestions.
            if (keyCode == BrowserUtils.menuKey) {
               this.addressField.setActive(false);
               this.addressField.setText("");
               this.addressField.setActive(true);
               this.commandAction2(this.addressField, 513, (Object)null, 0);
               consumed = true;
            } else {
               // Rotates the 2/4/6/8 direction keys when not in landscape.
               if (!DisplayManager.isLandscape()) {
                  if (keyCode == 50) {
                     keyCode = 54;
                  } else if (keyCode == 52) {
                     keyCode = 50;
                  } else if (keyCode == 54) {
                     keyCode = 56;
                  } else if (keyCode == 56) {
                     keyCode = 52;
                  }
               }

               // Other keys go to the field's isLoaded after rotation and count as consumed
               // whatever it returns.
               this.addressField.isLoaded(keyCode);
               consumed = true;
            }
         }

         // Unconsumed actions 1 and 6 close or open an enabled list; with no list they hide the
         // panel.
         if (!consumed && (action == 1 || action == 6)) {
            if (this.addressField2.isEnabled()) {
               this.addressField2.setListOpen(action == 6);
            } else if (action == 1 || action == 6) {
               this.finishHiding();
            }

            consumed = true;
         }

         return consumed;
      }
   }

   /**
    * Handles event 513 addressed to this panel; an empty selection leaves the field untouched.
    */
   public void onProgress(ProgressListener source, int eventId) {
      if (source == this && eventId == 513) {
         String url = this.addressField2.getSelectedUrl();
         if (!url.equals("")) {
            // Drops the scheme and a trailing slash before showing the address.
            if (url.startsWith("http://")) {
               url = url.substring(7);
            } else if (url.startsWith("https://")) {
               url = url.substring(8);
            }

            if (url.endsWith("/")) {
               url = url.substring(0, url.length() - 1);
            }

            this.addressField.setTextWithPrefix(url);
            url = null;
         }
      }

   }

   protected void paintBase(GraphicsContext g) {
   }

   public void setLocked(boolean locked) {
      this.locked = locked;
   }

   /**
    * Handles events from the two child widgets; other sources are ignored.
    */
   public void commandAction2(Widget source, int eventId, Object data, int keyCode) {
      if (source == this.addressField) {
         // On event 513 the text is saved as the user name and used for suggestions. A non-empty
         // list is shown and, unless the key was the menu key, event 513 is rescheduled to this
         // panel after 1000 ms, replacing any earlier one. The candidate list is hidden either
         // way.
         if (eventId == 513) {
            this.progressMax = 0;
            BrowserSettings.setUserName(this.addressField.getText());
            this.addressField.insertString(this.addressField.getText());
            this.addressField2.suggest(this.addressField.getText());
            if (!this.addressField2.isEmpty()) {
               this.addressField2.showList();
               if (keyCode != BrowserUtils.menuKey) {
                  EventScheduler.cancel(this, eventId);
                  EventScheduler.schedule(1, eventId, 1000L, true, this);
               }
            }

            candidatePanel.finishHiding();
         } else if (eventId == 515) {
            this.addressField2.hideList();
         }
      } else if (source == this.addressField2 && eventId == 261) {
         String url = this.addressField2.getCurrentUrl();
         if (url == null) {
            url = "";
         } else if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
         }

         this.addressField.setText2(url);
      }

   }

   public boolean isComposing() {
      return this.composing;
   }
}
