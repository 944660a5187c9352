/*
 * Shows the browsing history as a horizontally scrolling list of visit times, the newest first,
 * with host, URL and date labels for the selected entry and a scroll bar under it. The constructor
 * loads the history records and builds the widgets, onHide lays them out and fills the menus, and
 * onShow fits them to the current size. Keys and menu picks go through commandAction2, which
 * either acts at once (delete, bookmark, SMS, new tab) or stores a pendingCommand and calls
 * refreshScreen. When the progress bar reports event 258, that stored command picks the next
 * screen. The list and entries hold the same records in opposite order.
 */
package com.pellanex.xbrowser;

import java.util.Calendar;
import java.util.Date;

import unnamed.BitmapImage;
import unnamed.BookmarkDialog;
import unnamed.ComponentPanel;
import unnamed.CommandListener2;
import unnamed.ConfirmPopup;
import unnamed.DisplayManager;
import unnamed.HelpScreen;
import unnamed.ImageTransform;
import unnamed.InputBox;
import unnamed.ListContainer;
import unnamed.ObjectList;
import unnamed.Platform;
import unnamed.ScrollBar;
import unnamed.SiteRecord;
import unnamed.SmsSender;
import unnamed.TextField;
import unnamed.ToolbarRegistry;
import unnamed.Widget;
import unnamed.IconCommandScreen;
import unnamed.BrowserSettings;

public class HistoryScreen extends ComponentPanel implements CommandListener2 {
   /**
    * Loaded only when there is at least one history entry; the reflected thumbnail is made from
    * it.
    */
   private BitmapImage historyIcon = null;
   private BitmapImage dateIcon = BitmapImage.loadFromPath("/history_bookmark/date.png");
   private BitmapImage thumbnail = null;
   private ListContainer list;
   /**
    * Label that sits over the scroll bar thumb and shows the selected entry's month and day.
    */
   private TitleLabel dateText;
   private InputBox dateLabel;
   private InputBox urlLabel;
   private ScrollBar scrollBar;
   /**
    * History records in record-store order; list item i shows entry size-1-i, so the two must
    * always change together.
    */
   private ObjectList entries;
   /**
    * Set while a delete confirmation is open; its popup type (36 or 42) records which delete was
    * asked for.
    */
   private ConfirmPopup confirmDialog;
   private String pendingUrl;
   /**
    * Record type passed with pendingUrl when the default branch of the progress-bar switch opens a
    * page.
    */
   private int pendingIndex;
   /**
    * Set after a confirmed delete so that onDestroy saves the settings.
    */
   private boolean activate = false;
   /**
    * Screen code that the progress-bar switch in commandAction2 acts on; -1 falls to its default
    * branch, which opens pendingUrl.
    */
   private int pendingCommand = -1;
   private BookmarkDialog smsDialog;
   private TextField numberField;
   private TextField messageField;
   private boolean exiting = false;

   public HistoryScreen() {
      super(30);
      super.setVisible(false);
      this.entries = new ObjectList();

      // Records flagged with bit 2 make up the browsing history
      for(int recordIndex = 0; recordIndex != -1; ++recordIndex) {
         SiteRecord record = SiteRecord.getRecord(recordIndex);
         if (record == null) {
            break;
         }

         // Only records whose flags include bit 2 are history; other records are skipped.
         if ((record.getFlags() & 2) == 2) {
            this.entries.add(record);
         }
      }

      this.pendingCommand = -1;
      this.pendingIndex = 0;
      // The list starts at 90/320 of the screen height, so a 320-pixel screen gives a top of 90.
      // onShow uses 102/320 instead.
      int listTop = 90 * this.getHeight() / 320;
      // List top at 90/320 of the height; width 240 and height 320 give a 240x230 list starting at
      // y 90.
      this.list = new ListContainer(0, listTop, this.getWidth(), this.getHeight() - listTop, true, false, 16);
      this.list.setEventHandler(this);
      // Centres a 128-pixel item area; a 240-pixel list gives padding (240-128)/2 = 56 on each
      // side.
      int padding = (this.list.getWidth() - 128) / 2;
      this.list.setPadding(50, padding, padding, padding, padding);
      Calendar calendar = Calendar.getInstance();

      // Walks entries backwards, so the last record, the newest, becomes list item 0.
      for(int index = this.entries.size() - 1; index >= 0; --index) {
         SiteRecord entry = (SiteRecord)this.entries.get(index);
         calendar.setTime(new Date(entry.getCreated()));
         // Each item's caption is built from the record's creation hour and minute.
         SplashScreen2 item = new SplashScreen2(this, (BitmapImage)null, "" + calendar.get(Calendar.HOUR_OF_DAY) + " час." + calendar.get(Calendar.MINUTE) + " мин.");
         this.list.addComponent((Widget)item);
      }

      if (this.list.getComponentCount() > 0) {
         this.historyIcon = BitmapImage.loadFromPath("/history_bookmark/icon_history.png.xmg");
      }

      if (this.historyIcon != null) {
         this.thumbnail = ImageTransform.createReflection(this.historyIcon, 60, 80);
      }

      this.dateLabel = new InputBox("", BrowserUi.cell0x8, this.getWidth() - 30);
      this.urlLabel = new InputBox("", BrowserUi.cell0x8, this.getWidth() - 30);
      this.scrollBar = new ScrollBar(10, 0, this.getWidth() - 20, 7, true, BrowserUi.scrollbarTop, BrowserUi.scrollbarBottom, BrowserUi.scrollbarMiddle);
      // When the content fits, range and thumb both equal the bar width, so the thumb fills the
      // bar. Otherwise the range is the overflow and the thumb is scaled: bar 220, list 240,
      // content 960 gives range 720 and thumb 220*240/960 = 55.
      if (this.list.getContentSize() <= this.list.getWidth()) {
         this.scrollBar.setRange(this.scrollBar.getWidth(), this.scrollBar.getWidth(), 0);
      } else {
         this.scrollBar.setRange(this.list.getContentSize() - this.list.getWidth(), this.scrollBar.getWidth() * this.list.getWidth() / this.list.getContentSize(), 0);
      }

      this.dateText = new TitleLabel(this, this, null);
   }

   public void onHide() {
      // Builds the visible layout here rather than in the constructor; the widgets are added only
      // when there are entries, so an empty history shows just the background and menus.
      this.setBackground(BrowserUi.backgroundImage, 4098);
      if (this.list.getComponentCount() > 0) {
         this.addComponent(this.list);
         this.dateLabel.x = (this.getWidth() - this.dateLabel.getWidth()) / 2;
         this.dateLabel.y = BrowserUi.progressBar.getHeight() + 6;
         // Stacks from the bottom up: the scroll bar sits 12 pixels above the bottom edge, the
         // date text 5 pixels above the bar, and the URL label 6 pixels above the date text.
         this.scrollBar.y = this.getHeight() - 12;
         this.dateText.y = this.scrollBar.y - this.dateText.getHeight() - 5;
         this.urlLabel.y = this.dateText.y - this.urlLabel.getHeight() - 6;
         this.addComponent(this.dateLabel);
         // Centred using dateLabel's width; both labels were created with width getWidth()-30.
         this.urlLabel.x = (this.getWidth() - this.dateLabel.getWidth()) / 2;
         this.addComponent(this.urlLabel);
         this.dateText.x = 19;
         this.addComponent(this.dateText);
         this.addComponent(this.scrollBar);
         // Selecting item 0 makes the list send event 261 with commandId -1, which fills the
         // labels from the newest record.
         this.list.setSelectedIndex(0);
      }

      BrowserUi.progressBar.setLabel("История");
      BrowserUi.progressBar.enterRow(this, false);
      BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
      BrowserUi.addressMenu.applyAnchor();
      BrowserUtils.showPoundMenu(32966);
      BrowserUi.addressMenu.setEventHandler(this);
      BrowserUi.tabMenu.applyAnchor();
      // With a toolbar registry each tab-menu entry shows its assigned button code; without one
      // every code is -1.
      ToolbarRegistry registry = ToolbarRegistry.getInstance();
      if (null != registry) {
         int buttonCode = registry.getButtonCode(23);
         BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], buttonCode, null, true);
         buttonCode = registry.getButtonCode(36);
         BrowserUi.tabMenu.addItem(36, BrowserUi.menuLabelTexts[36], buttonCode, null, true);
         BrowserUi.tabMenu.addItem(42, "Удалить все", -1, null, true);
         buttonCode = registry.getButtonCode(27);
         BrowserUi.tabMenu.addItem(27, BrowserUi.menuLabelTexts[27], buttonCode, null, true);
         buttonCode = registry.getButtonCode(28);
         BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], buttonCode, null, true);
      } else {
         BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], -1, null, true);
         BrowserUi.tabMenu.addItem(36, "Удалить", -1, null, true);
         BrowserUi.tabMenu.addItem(42, "Удалить все", -1, null, true);
         BrowserUi.tabMenu.addItem(27, BrowserUi.menuLabelTexts[27], -1, null, true);
         BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], -1, null, true);
      }

      BrowserUi.tabMenu.setEventHandler((CommandListener2)this);
      super.setVisible(true);
      HelpScreen.show(this, 2, 268435456);
      // The last argument is 1 when the list has items and 0 when it is empty.
      HelpScreen.show(this, 6, 0, this.list != null && this.list.getComponentCount() >= 1 ? 1 : 0);
   }

   public void onDestroy() {
      // Detaches this screen from the shared menus so they don't call back into it after it is
      // gone.
      BrowserUi.tabMenu.setEventHandler((CommandListener2)null);
      BrowserUi.addressMenu.setEventHandler((CommandListener2)null);
      if (null != BrowserUi.tabBar) {
         BrowserUi.tabBar.setEventHandler((CommandListener2)null);
         BrowserUi.tabBar.applyAnchor();
      }

      // Drops the widget and image references so they can be collected.
      this.list = null;
      this.dateLabel = null;
      this.urlLabel = null;
      this.scrollBar = null;
      this.dateText = null;
      this.confirmDialog = null;
      this.historyIcon = null;
      this.dateIcon = null;
      this.thumbnail = null;
      // activate is set only after a confirmed delete, so settings are saved only when history
      // changed.
      if (this.activate) {
         BrowserSettings.saveSettings();
      }

      XBrowser.self.CleanupPrevScreen();
   }

   public void onKeyPressed(int keyCode) {
      int action = BrowserUtils.translateKey(keyCode);
      // Right soft key leaves the screen. pendingCommand -1 sends the progress-bar callback to its
      // default branch, which opens pendingUrl.
      if (keyCode == Platform.softKeyRight) {
         this.exiting = true;
         this.pendingCommand = -1;
         this.refreshScreen();
      } else if (keyCode == Platform.softKeyLeft) {
         // Display mode 1 uses the shared main menu; mode 0 uses the tab bar, which is filled once
         // and then reused.
         if (BrowserSettings.displayMode == 1) {
            BrowserUi.buildMainMenu(BrowserUi.MENU_HISTORY, this.list.getComponentCount() > 0 ? BrowserUi.VIEW_WIDE : BrowserUi.VIEW_NONE, (CommandListener2)this);
         } else if (BrowserSettings.displayMode == 0) {
            if (null == BrowserUi.tabBar) {
               BrowserUi.showHistoryScreen();
            }

            // Clears the handler before applyAnchor so that call cannot reach a previous listener,
            // then reattaches this screen.
            BrowserUi.tabBar.setEventHandler((CommandListener2)null);
            BrowserUi.tabBar.applyAnchor();
            BrowserUi.tabBar.setEventHandler((CommandListener2)this);
            if (BrowserUi.tabBar.getItemCount() == 0) {
               BrowserUi.tabBar.addItem(5, "Домашняя страница", BrowserUi.menuIcons[5]);
               BrowserUi.tabBar.addItem(11, "Сервис", BrowserUi.menuIcons[11]);
               BrowserUi.tabBar.addItem(1, "Закладки", BrowserUi.menuIcons[1]);
               BrowserUi.tabBar.addItem(10, "Загрузчик", BrowserUi.menuIcons[10]);
               BrowserUi.tabBar.addItem(8, "Фоновое окно", BrowserUi.menuIcons[8]);
               BrowserUi.tabBar.addEntryTo(8, 102, "Открыть", BrowserUi.subMenuIcons[2]);
               BrowserUi.tabBar.addEntryTo(8, 103, "Новое окно", BrowserUi.subMenuIcons[3]);
               BrowserUi.tabBar.addItem(12, "Перейти на стр.", BrowserUi.menuIcons[12]);
               BrowserUi.tabBar.addItem(15, "Отправить СМС", BrowserUi.menuIcons[15]);
               BrowserUi.tabBar.addItem(14, "Помощь", BrowserUi.menuIcons[14]);
               BrowserUi.tabBar.addItem(7, "Настройки", BrowserUi.menuIcons[7]);
               BrowserUi.tabBar.addItem(9, "Выход", BrowserUi.menuIcons[9]);
               BrowserUi.tabBar.addItem(13, "Адрес...", BrowserUi.menuIcons[13]);
            }

            // Enters the tab bar only when it is idle, so a repeated press while it is animating
            // does nothing.
            if (BrowserUi.tabBar.isIdle()) {
               BrowserUi.tabBar.enter(this);
            }
         }
      } else {
         int commandId;
         // Action 8 opens the selected entry. Its URL and type are stored and refreshScreen hides
         // the screen, then the progress-bar callback opens the page.
         if (action == 8) {
            if (this.entries.size() > 0) {
               // Mirrors the list index into entries: with 5 items and item 0 selected this reads
               // entries[4], the newest record.
               SiteRecord record = (SiteRecord)this.entries.get(this.list.getComponentCount() - 1 - this.list.getSelectedIndex());
               this.pendingUrl = record.getUrl();
               this.pendingIndex = record.getType();
               this.refreshScreen();
            }
         } else if (action != 2 && action != 5) {
            // Opens the pound menu only when the menu key is newly pressed, not while
            // DisplayManager still reports the menu key as held.
            if (BrowserUtils.isMenuKey(keyCode) && !BrowserUtils.isMenuKey(DisplayManager.getKeyCode())) {
               BrowserUtils.showPoundMenu(this.list.getComponentCount() > 0 ? 32966 : 0);
               BrowserUi.addressMenu.setEventHandler(this);
               BrowserUtils.setListener(this);
               BrowserUtils.setRefreshTimer(true);
            } else if (BrowserUtils.isShortcutActive(keyCode, 22)) {
               this.commandAction2((Widget)BrowserUi.addressMenu, 259, (Object)null, 22);
            } else {
               // Any other key is looked up as a toolbar shortcut, in the menu-key table (35) if
               // the menu key is held, and run as a menu command.
               commandId = ToolbarRegistry.getInstance().findCommandId(BrowserUtils.isMenuKey(DisplayManager.getKeyCode()) ? 35 : -1, BrowserUtils.toShortcutCode(keyCode));
               this.commandAction2((Widget)BrowserUi.addressMenu, 259, (Object)null, commandId);
            }
         } else {
            // Actions 2 and 5 move the selection, with 5 passing true; onKeyUp moves it again for
            // the same actions.
            this.list.moveSelection(action == 5);
         }
      }

   }

   public void onKeyUp(int keyCode) {
      int action = BrowserUtils.translateKey(keyCode);
      if (action == 2 || action == 5) {
         this.list.moveSelection(action == 5);
      }

   }

   public void commandAction2(Widget source, int event, Object data, int commandId) {
      // Any command stops the menu refresh timer started by the pound-menu key path.
      if (BrowserUtils.isTimerRunning()) {
         BrowserUtils.setRefreshTimer(false);
      }

      if (36865 == event) {
         BrowserUi.showMenu(BrowserUi.addressMenu, 8193);
      } else if (source == this.list) {
         if (event == 261) {
            // List event 261: a non-negative commandId is the new thumb position, and -1 means the
            // selection changed.
            this.scrollBar.resetAnimation();
            if (commandId >= 0) {
               this.scrollBar.updateThumb(commandId);
               // Centres dateText over the thumb: bar x 10, offset 40, length 50 and text width 30
               // give x = 10+40+25-15 = 60.
               this.dateText.x = this.scrollBar.x + this.scrollBar.getThumbOffset() + this.scrollBar.getThumbLength() / 2 - this.dateText.getWidth() / 2;
            }

            if (commandId == -1) {
               // Refreshes the labels from the selected record, using the same mirrored index as
               // everywhere else.
               SiteRecord record = (SiteRecord)this.entries.get(this.list.getComponentCount() - 1 - this.list.getSelectedIndex());
               this.dateLabel.setText(record.getHostName());
               this.dateLabel.x = (this.getWidth() - this.dateLabel.getWidth()) / 2;
               this.urlLabel.setText(record.getUrl());
               this.urlLabel.x = (this.getWidth() - this.urlLabel.getWidth()) / 2;
               Calendar calendar = Calendar.getInstance();
               calendar.setTime(new Date(record.getCreated()));
               // Calendar.MONTH counts from 0, so 1 is added.
               TitleLabel.applyText(this.dateText, "" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " ");
            }
         } else if (event == 260) {
            this.scrollBar.setAnimating(true);
         } else if (event == 16385) {
            // List event 16385 recomputes the range as in the constructor, but keeps the list's
            // current scroll position.
            if (this.list.getContentSize() <= this.list.getWidth()) {
               this.scrollBar.setRange(this.scrollBar.getWidth(), this.scrollBar.getWidth(), 0);
            } else {
               this.scrollBar.setRange(this.list.getContentSize() - this.list.getWidth(), this.scrollBar.getWidth() * this.list.getWidth() / this.list.getContentSize(), this.list.getScrollPosition());
            }
         }
      } else if (source == this.confirmDialog && event == 258) {
         // applyAnchor() == 1 is the "Удалить" button. Cancel falls through, and confirmDialog is
         // still cleared below.
         if (this.confirmDialog.applyAnchor() == 1) {
            if (this.confirmDialog.getPopupType() == 36) {
               int selected = this.list.getSelectedIndex();
               int entryIndex = this.list.getComponentCount() - selected - 1;
               // Clears flag bit 2 on the record, then removes it from entries and from the list
               // at mirrored positions so the two stay aligned.
               SiteRecord.releaseRecord((SiteRecord)this.entries.get(entryIndex), 2);
               this.entries.removeAt(entryIndex);
               SplashScreen2 item = (SplashScreen2)this.list.getItems().get(selected);
               this.list.removeComponent(item);
            } else if (this.confirmDialog.getPopupType() == 42) {
               for(int recordIndex = 0; recordIndex != -1; ++recordIndex) {
                  SiteRecord record = SiteRecord.getRecord(recordIndex);
                  if (record == null) {
                     break;
                  }

                  // A released record shifts the following ones down, so the same index is read again
                  if (SiteRecord.releaseRecord(record, 2)) {
                     --recordIndex;
                  }
               }

               this.entries.clear();
               // The list's handler is detached during the mass removal so each removal doesn't
               // trigger selection callbacks; it is restored afterwards.
               CommandListener2 previousListener = this.list.getEventHandler();
               this.list.setEventHandler((CommandListener2)null);

               while(this.list.getComponentCount() > 0) {
                  SplashScreen2 item = (SplashScreen2)this.list.getComponent(0);
                  this.list.removeComponent(item);
               }

               this.list.removeAll();
               this.list.setEventHandler(previousListener);
            }

            // With no entries left, the labels and scroll bar are disabled rather than removed.
            if (this.entries.size() == 0) {
               this.dateLabel.setEnabled(false);
               this.urlLabel.setEnabled(false);
               this.scrollBar.setEnabled(false);
            }

            this.activate = true;
         }

         this.confirmDialog = null;
      } else if (source == BrowserUi.progressBar && event == 258) {
         // The handler is cleared before dispatching, so the exit animation set up by
         // refreshScreen acts only once.
         BrowserUi.progressBar.setEventHandler((CommandListener2)null);
         switch(this.pendingCommand) {
         case 8:
            XBrowser.self.gotoBrowserScreen(-3, "", 0);
            BrowserUi.statusBar.finish(false, "");
            break;
         case 11:
            XBrowser.self.gotoBrowserScreen(1, "", 0);
            break;
         case 12:
            XBrowser.self.showSearchScreen();
            break;
         case 13:
            XBrowser.self.gotoBrowserScreen(2, "", 0);
            break;
         case 14:
            XBrowser.self.showBookmarkScreen();
            break;
         case 15:
            break;
         case 16:
            XBrowser.self.showDownloadScreen();
            break;
         case 17:
            XBrowser.self.showSettingScreen(true);
            break;
         case 18:
            XBrowser.self.gotoBrowserScreen(-2, "", 0);
            break;
         case 19:
            XBrowser.self.gotoBrowserScreen(3, "", 0);
            break;
         case 20:
            XBrowser.self.gotoBrowserScreen(4, "", 0);
            break;
         default:
            XBrowser.self.gotoBrowserScreen(0, this.pendingUrl, this.pendingIndex);
            break;
         }
      } else if (source == BrowserUi.tabBar && event == 259) {
         // Maps tab-bar item ids to the screen codes that the progress-bar switch handles; for
         // example "Закладки" (1) becomes 14, which calls showBookmarkScreen.
         switch(commandId) {
         case 1:
            this.pendingCommand = 14;
            this.refreshScreen();
            break;
         case 5:
            this.pendingCommand = 11;
            this.refreshScreen();
            break;
         case 7:
            this.pendingCommand = 17;
            this.refreshScreen();
            break;
         case 9:
            BrowserUi.showExitDialog();
            break;
         case 10:
            this.pendingCommand = 16;
            this.refreshScreen();
            break;
         case 11:
            this.pendingCommand = 13;
            this.refreshScreen();
            break;
         case 12:
            this.pendingCommand = 19;
            this.refreshScreen();
            break;
         case 13:
            this.pendingCommand = 8;
            this.refreshScreen();
            break;
         case 14:
            HelpScreen.show(this, 1, 0);
            break;
         case 15:
            this.showEmptySmsDialog();
            break;
         case 18:
            // Tab item 18 is forwarded as menu command 36, the single-entry delete.
            this.commandAction2((Widget)BrowserUi.addressMenu, 259, (Object)null, 36);
            break;
         case 102:
            this.pendingCommand = 20;
            this.refreshScreen();
            break;
         case 103:
            this.pendingCommand = 18;
            this.refreshScreen();
            break;
         default:
            break;
         }
      } else if (source != BrowserUi.addressMenu && source != BrowserUi.tabMenu && source != BrowserUi.mainMenu) {
         // Only button index 1 of the SMS dialog sends. Number (item 8193) and message (item 3)
         // are read at that moment and sent on a new thread, so the UI thread does not wait for
         // it.
         if (source == this.smsDialog && event == 258 && this.smsDialog.getSelectedIndex() == 1) {
            SmsSender sender = new SmsSender(this.smsDialog.getItem(8193).getText(), this.smsDialog.getItem(3).getText());
            new Thread(sender).start();
         }
      } else if (event == 259) {
         switch(commandId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            // Commands 0 to 4 become the key codes 1, 6, 2, 5 and 8, which are replayed through
            // onKeyPressed as if pressed.
            int key = 1;
            if (1 == commandId) {
               key = 6;
            } else if (2 == commandId) {
               key = 2;
            } else if (3 == commandId) {
               key = 5;
            } else if (4 == commandId) {
               key = 8;
            }

            this.onKeyPressed(key);
            break;
         case 5:
            BrowserUi.showExitDialog();
            break;
         case 6:
            HelpScreen.show(this, 1, 0);
            break;
         case 7:
            this.showEmptySmsDialog();
            break;
         case 8:
            // Command 8, like 11 to 20 below, is kept as pendingCommand, so the menu command id
            // doubles as the screen code in the progress-bar switch.
            this.pendingCommand = commandId;
            this.refreshScreen();
            break;
         case 9:
         case 10:
         case 15:
         case 21:
         case 24:
         case 25:
         case 26:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         default:
            break;
         case 11:
         case 12:
         case 13:
         case 14:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
            this.pendingCommand = commandId;
            this.refreshScreen();
            break;
         case 22:
            // The tab menu opens only when there are entries to act on.
            if (this.list != null && this.list.getComponentCount() > 0) {
               BrowserUi.tabMenu.setEventHandler(this);
               BrowserUi.showMenu(BrowserUi.tabMenu, 8194);
            }
            break;
         case 23:
            if (this.entries.size() > 0) {
               SiteRecord record = (SiteRecord)this.entries.get(this.list.getComponentCount() - 1 - this.list.getSelectedIndex());
               String url = record.getUrl();
               int type = record.getType();
               // Only URL-like strings are opened in a new tab; anything else is ignored.
               if (BrowserUtils.isUrlLike(url)) {
                  XBrowser.self.getBrowserScreen().getHomeScreen().openNewTab(url, null, type);
               }
            }
            break;
         case 27:
            if (this.entries.size() > 0) {
               SiteRecord record = (SiteRecord)this.entries.get(this.list.getComponentCount() - 1 - this.list.getSelectedIndex());
               if (record != null) {
                  String url = record.getUrl();
                  BrowserUi.showAddBookmarkForm(record.getHostName(), url, this);
               }
            }
            break;
         case 28:
            if (this.entries.size() > 0) {
               SiteRecord record = (SiteRecord)this.entries.get(this.list.getComponentCount() - 1 - this.list.getSelectedIndex());
               if (record != null) {
                  String url = record.getUrl();
                  this.showSmsDialog(record.getHostName(), url);
               }
            }
            break;
         case 36:
         case 42:
            if (this.entries.size() > 0) {
               // commandId is passed as the popup type, which the confirmation branch reads back
               // to choose single or full delete.
               this.confirmDialog = ConfirmPopup.create(commandId == 36 ? "" : "", 1, "Удалить", 2, "Отмена", 2, this, (String)null, false, 108, commandId);
            }
            break;
         }
      } else if (event == 257) {
         // Event 257 shows the select icon on the left soft key; event 16385 restores the menu
         // icon.
         BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.selectIcon, IconCommandScreen.closeIcon);
      } else if (event == 16385) {
         BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
      }

   }

   public void onShow() {
      int listTop;
      int padding;
      // A confirmation still on screen is closed without a callback, so no delete happens across a
      // resize.
      if (this.confirmDialog != null && !this.confirmDialog.isIdle()) {
         this.confirmDialog.setEventHandler((CommandListener2)null);
         this.confirmDialog.finishHiding();
         this.confirmDialog = null;
      }

      // Uses 102/320 of the height, so a 320-pixel screen puts the list at 102, below the
      // constructor's 90.
      listTop = 102 * this.getHeight() / 320;
      if (this.list != null) {
         this.list.setSize(this.getWidth(), this.getHeight() - listTop);
         this.list.y = listTop;
         padding = (this.list.getWidth() - 128) / 2;
         // Content size is read before the padding is reset and used for the range below.
         int contentSize = this.list.getContentSize();
         this.list.setPadding(50, padding, padding, padding, padding);
         if (this.list.getComponentCount() > 0) {
            this.dateLabel.setWidth(this.getWidth() - 30);
            this.dateLabel.x = (this.getWidth() - this.dateLabel.getWidth()) / 2;
            this.scrollBar.setSize(this.getWidth() - 20, this.scrollBar.getHeight());
            this.scrollBar.y = this.getHeight() - 12;
            if (contentSize <= this.list.getWidth()) {
               this.scrollBar.setRange(this.scrollBar.getWidth(), this.scrollBar.getWidth(), 0);
            } else {
               // Keeps the current thumb offset as the position, so the thumb does not jump on
               // resize.
               this.scrollBar.setRange(contentSize - this.list.getWidth(), this.scrollBar.getWidth() * this.list.getWidth() / contentSize, this.scrollBar.getThumbOffset());
            }

            this.dateText.y = this.scrollBar.y - this.dateText.getHeight() - 5;
            this.urlLabel.y = this.dateText.y - this.urlLabel.getHeight() - 6;
            this.urlLabel.setWidth(this.getWidth() - 30);
            this.urlLabel.x = (this.getWidth() - this.urlLabel.getWidth()) / 2;
         }
      }

   }

   private void refreshScreen() {
      // Hides the screen and clears all widgets, list items included, so the progress-bar exit
      // animation can end in a 258 event handled by commandAction2.
      this.setVisible(false);
      BrowserUi.navigationBar.finishHiding();
      this.removeAll();
      this.list.removeAll();
      // Makes this screen the receiver of the progress bar's completion event; commandAction2
      // reads pendingCommand from it.
      BrowserUi.progressBar.setEventHandler(this);
      BrowserUi.progressBar.exitRow(true);
      HelpScreen.HelpScreen_applyAnchor();
   }

   private void showSmsDialog(String title, String url) {
      // Dialog width is 9/10 of the display; 240 gives 216, a 146-pixel number field at x 60 and a
      // 206-pixel message field at x 4.
      this.smsDialog = new BookmarkDialog(DisplayManager.getWidth() * 9 / 10, 200, "\u0421\u041c\u0421", BrowserUi.cell1x8, (String)null, false, 8, 16777215);
      this.smsDialog.setEventHandler(this);
      this.smsDialog.setBackgroundColor(0);
      this.smsDialog.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");
      this.numberField = this.smsDialog.getItem(8193);
      this.numberField.setSize(this.smsDialog.getWidth() - 70, this.numberField.getHeight());
      this.numberField.x = 60;
      this.numberField.y = BrowserUi.cell1x8.lineHeight() + 10;
      this.styleField(this.numberField, false);
      // The pre-filled message is the entry's title followed by its URL.
      StringBuffer buffer = new StringBuffer();
      buffer.append("");
      buffer.append(title);
      buffer.append(url);
      buffer.append("");
      String message = buffer.toString();
      this.smsDialog.addTextField(3, 60, 100, true, message);
      this.messageField = this.smsDialog.getItem(3);
      this.messageField.setSize(this.numberField.getWidth() + 60, 100);
      this.messageField.x = 4;
      this.messageField.y = this.numberField.y + this.numberField.getHeight() + 8;
      this.styleField(this.messageField, true);
      // Centres the dialog on the display with the show effect; showEmptySmsDialog centres it on
      // this screen instead.
      this.smsDialog.startShowEffect(4098, new int[]{(DisplayManager.getWidth() - this.smsDialog.getWidth()) / 2, (DisplayManager.getHeight() - this.smsDialog.getHeight()) / 2, 4131});
      this.smsDialog.attachTo(this, false, false);
   }

   public void showEmptySmsDialog() {
      // Same dialog as showSmsDialog but sized and centred on this screen, with an empty message.
      this.smsDialog = new BookmarkDialog(this.getWidth() * 9 / 10, 200, "СМС", BrowserUi.cell1x8, (String)null, false, 8, 16777215);
      this.smsDialog.setEventHandler(this);
      this.smsDialog.setBackgroundColor(0);
      this.smsDialog.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");
      this.numberField = this.smsDialog.getItem(8193);
      this.numberField.setSize(this.smsDialog.getWidth() - 70, this.numberField.getHeight());
      this.numberField.x = 60;
      this.numberField.y = BrowserUi.cell1x8.lineHeight() + 10;
      this.styleField(this.numberField, false);
      this.smsDialog.addTextField(3, 60, 100, true, "");
      this.messageField = this.smsDialog.getItem(3);
      this.messageField.setSize(this.numberField.getWidth() + 60, 100);
      this.messageField.x = 4;
      this.messageField.y = this.numberField.y + this.numberField.getHeight() + 8;
      this.styleField(this.messageField, true);
      this.smsDialog.startShowEffect(4098, new int[]{(this.getWidth() - this.smsDialog.getWidth()) / 2, (this.getHeight() - this.smsDialog.getHeight()) / 2, 4131});
      this.smsDialog.attachTo(this, false, false);
      this.exiting = false;
   }

   private void styleField(TextField field, boolean multiline) {
      field.setClearButtonColors(15921906, 10526880);
      field.scrollToCursor(16777215);
      field.setClearIconColor(10526880);
      field.setBackgroundColors(2105376, 4210752);
      field.setTextColor(16777215);
      field.setDropdownColors(BrowserUi.themeIndex, 0);
      // Only the multi-line message field gets selection lines.
      if (multiline) {
         field.setSelectionLines(true, 3158064, 3158064);
      }

   }

   /**
    * Static accessors let code that holds this screen read its images.
    */
   static BitmapImage getHistoryIcon(HistoryScreen screen) {
      return screen.historyIcon;
   }

   static BitmapImage getThumbnail(HistoryScreen screen) {
      return screen.thumbnail;
   }

   static BitmapImage getDateIcon(HistoryScreen screen) {
      return screen.dateIcon;
   }
}
