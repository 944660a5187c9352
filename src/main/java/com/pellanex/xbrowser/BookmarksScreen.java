/*
 * Builds and runs the bookmarks screen. The constructor collects every site record with bit 0 of
 * its flags set, sorts them by first character into a scrolling list, and lays that list out next
 * to an a–z letter strip and a scrollbar. Keys, menu picks, list events and dialog results all
 * arrive at commandAction2, which tells them apart by source widget and intent code. Leaving the
 * screen takes two steps: a command stores its target in pendingCommand and calls showForm, and
 * the progress bar's later intent 258 uses that code to choose the next screen. Add, edit, delete,
 * SMS and file import/export each open a dialog whose fields and result are shared with the
 * handlers, and any change sets modified so onDestroy saves settings.
 */
package com.pellanex.xbrowser;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;

import unnamed.BitmapImage;
import unnamed.BookmarkDialog;
import unnamed.BrowserSettings;
import unnamed.ColorFilter;
import unnamed.CommandListener2;
import unnamed.ComponentPanel;
import unnamed.ConfirmPopup;
import unnamed.DisplayManager;
import unnamed.FileDialog;
import unnamed.GroupComponent;
import unnamed.HelpScreen;
import unnamed.IconCommandScreen;
import unnamed.ImageTransform;
import unnamed.InfoPopup;
import unnamed.ListContainer;
import unnamed.ObjectList;
import unnamed.Platform;
import unnamed.ScrollBar;
import unnamed.SiteRecord;
import unnamed.SmsSender;
import unnamed.TextField;
import unnamed.ToolbarRegistry;
import unnamed.UrlValidator;
import unnamed.Widget;

/**
 * Registers itself with setEventHandler(this) on its list, menus, forms and dialogs, so all of
 * their callbacks go to commandAction2.
 */
public class BookmarksScreen extends ComponentPanel implements CommandListener2 {
    /**
     * Right-hand strip holding 26 LetterButton components for 'a' to 'z'; its selected index
     * follows the first letter of the selected bookmark.
     */
    private ListContainer alphabetList;
    /**
     * Holds one BookmarkItem per bookmark, and every selection-based action reads it by index. It
     * is nulled in onDestroy, so no method that uses it may run after that.
     */
    private ListContainer bookmarkList;
    /**
     * Static, so each new screen replaces the icon that every screen and imported or added item
     * points to.
     */
    public static BitmapImage defaultIcon;

    private BookmarkDialog addForm;
    private BookmarkDialog editForm;
    /**
     * Non-null while a delete confirmation is open; onKeyPressed ignores all keys except the right
     * soft key while it or either form exists.
     */
    private ConfirmPopup confirmDialog;
    /**
     * Unlike the other dialogs, this is never reset to null after its result is handled.
     */
    private BookmarkDialog smsForm;

    /**
     * Group drawn behind the letter strip: black fill with a white border, width 20.
     */
    private GroupComponent listScrollBar;
    /**
     * Thumb size and range are set from bookmarkList's content and viewport heights, in the
     * constructor and on intent 16385.
     */
    private ScrollBar scrollBar;

    private BitmapImage[] menuIcons;
    private BitmapImage alphabetIcon;
    private int bgColor = 0xffffff;
    /**
     * Result of ColorFilter.blendColor from the constructor; exposed only through getFont.
     */
    private int font;
    /**
     * Filled image as wide as the display minus 22, which matches the item width onShow sets, and
     * as tall as two text lines plus 12.
     */
    private BitmapImage placeholderIcon = null;

    /**
     * The four fields are shared by the most recently built form and the handler that reads it.
     * Building another form of the same kind overwrites them, so the handler always reads the
     * latest fields.
     */
    private TextField nameField;
    private TextField addressField;
    private TextField phoneField;
    private TextField messageField;

    /**
     * Target code for the next screen, read when the progress bar reports intent 258. -1 selects
     * the default branch, which opens currentUrl at currentPageIndex.
     */
    private int pendingCommand = -1;
    /**
     * Set from the selected bookmark when FIRE is pressed, just before showForm starts the exit.
     */
    private String currentUrl;
    private int currentPageIndex = 0;

    /**
     * Raised by the right soft key before any open form is hidden, so the form's result handler
     * skips its save. Each show*Form method clears it again.
     */
    private boolean busy = false;
    /**
     * Set by add, edit, delete and import; onDestroy saves settings only when it is true.
     */
    private boolean modified = false;

    /**
     * Previous key code and press count for multi-tap letter entry; a different key resets the
     * count to 0.
     */
    private int lastKey = -1;
    private int keyPressCount = 0;

    /**
     * Builds every component but attaches none of them; onHide adds them to the panel and makes
     * the screen visible.
     */
    public BookmarksScreen() {
        super(30);
        super.setVisible(false);
        
        final int ICON_ADD       = 0;
        final int ICON_IMPORT    = 1;
        final int ICON_EXPORT    = 2;

        menuIcons = new BitmapImage[3];
        
        defaultIcon = BitmapImage.loadFromPath("/history_bookmark/default.png");
        menuIcons[ICON_ADD]    = BitmapImage.loadFromPath("/icon/menu/item_add.png");
        menuIcons[ICON_IMPORT] = BitmapImage.loadFromPath("/icon/menu/import.png");
        menuIcons[ICON_EXPORT] = BitmapImage.loadFromPath("/icon/menu/export.png");
        
        alphabetIcon = BitmapImage.loadFromPath("/history_bookmark/alphabet.png");

        bgColor = 0xffffff;
        // Forces the alpha byte to 0xff over the theme value. The result is blended toward white
        // at level 40 with mode 1.
        int color = 0xff000000 | BrowserUi.themeIndex;
        int mode = 1;
        short level = 40;
        font = ColorFilter.blendColor(mode, color, bgColor, level);

        // collect the sites flagged as bookmarks
        ObjectList sites = new ObjectList();
        
        int index = 0;
        SiteRecord site;
        // Walks record indices from 0 until getRecord returns null, so records after the first
        // missing index are never seen.
        while ((site = SiteRecord.getRecord(index++)) != null) {
            int flags = site.getFlags();
            // Only records whose lowest flag bit is set are listed; all other records are skipped.
            if ((flags & 1) == 1) {
                sites.add(site);
            }
        }

        int scrollBarWidth = 20;

        pendingCommand = -1;
        currentPageIndex = 0;

        // Leaves 20 pixels on the right for the letter strip and scrollbar. The height is 10
        // pixels more than the panel's.
        bookmarkList = new ListContainer(0, 0, getWidth() - scrollBarWidth, getHeight()+10, false, true, 4);
        bookmarkList.setEventHandler(this);
        // Top and bottom padding come from the progress bar height minus 6, so the first and last
        // rows clear that bar.
        bookmarkList.setPadding(0, BrowserUi.progressBar.getHeight() - 6, 2, BrowserUi.progressBar.getHeight() - 6, 2);

        ObjectList items = new ObjectList();
        BookmarkItem item = null;
        for (int i = 0; i < sites.size(); i++) {
            SiteRecord site2 = (SiteRecord)sites.get(i);
            // Host name is the title and URL is the subtitle. The SiteRecord is kept so
            // getSelectedBookmark can map the selection back to the record.
            item = new BookmarkItem(this, defaultIcon, site2.getHostName(), site2.getUrl(), site2, null);
            items.add(item);
        }

        if (placeholderIcon == null) {
            placeholderIcon = ImageTransform.createFilledImage(DisplayManager.getWidth() - 22, BrowserUi.cell0x0.lineHeight() + BrowserUi.cell0x8.lineHeight() + 12, 0xffffff, 30);
        }

        // Must run after bookmarkList exists, because it adds the sorted items straight into it.
        addSortedItems(items);

        this.listScrollBar = new GroupComponent(0, getWidth() - scrollBarWidth, -1, scrollBarWidth, getHeight()+2);
        this.listScrollBar.setBackgroundColor(0);
        this.listScrollBar.setBorder(1, 0xffffff);

        // Shares x = width − 20 with listScrollBar so the letters are drawn over that dark strip.
        alphabetList = new ListContainer(getWidth() - scrollBarWidth, 0, scrollBarWidth, getHeight(), false, false, 1);
        alphabetList.setPadding(1, BrowserUi.progressBar.getHeight() - 2, 25, BrowserUi.progressBar.getHeight() - 2, 25);

        // Creates 26 buttons, one per letter: (char)('a' + i) gives 'a' for i = 0 up to 'z' for i
        // = 25.
        for (int i = 0; i < 26; i++) {
            LetterButton letter = new LetterButton(this, (char)('a' + i), null);
            alphabetList.addComponent(letter);
        }

        // Placed 10 pixels left of the letter strip, 7 wide, and starts just below the progress
        // bar.
        this.scrollBar = new ScrollBar(alphabetList.x - 10, BrowserUi.progressBar.getHeight() - 6, 7, getHeight() - BrowserUi.progressBar.getHeight() + 4, false, BrowserUi.scrollbarTop, BrowserUi.scrollbarBottom, BrowserUi.scrollbarMiddle);
        int contentHeight = bookmarkList.getContentSize();
        int viewportHeight = bookmarkList.getHeight();

        // If everything fits, the thumb fills the bar. Otherwise the range is content − viewport
        // and the thumb is bar × viewport / content. Example: content 1000, viewport 250, bar 200
        // gives range 750 and a 50-pixel thumb.
        if (contentHeight <= viewportHeight) {
            scrollBar.setRange(scrollBar.getHeight(), scrollBar.getHeight(), 0);
        } else {
            scrollBar.setRange(contentHeight - viewportHeight, scrollBar.getHeight() * bookmarkList.getHeight() / bookmarkList.getContentSize(), 0);
        }

        // Asks the VM to collect garbage once the temporary lists built during construction are no
        // longer referenced.
        System.gc();
    }

    /**
     * Attaches the list, strip, group and scrollbar, selects the first bookmark, then sets the
     * title, soft-key icons and tab menu before making the panel visible.
     */
    public void onHide() {
        setBackground(BrowserUi.backgroundImage, 4098);

        if (bookmarkList.getComponentCount() >= 0) {
            addComponent(bookmarkList);
            addComponent(listScrollBar);
            addComponent(alphabetList);
            addComponent(scrollBar);

            // An empty list has no index 0, so selection is skipped and getSelectedBookmark
            // returns null afterwards.
            if (bookmarkList.getComponentCount() != 0) {
                bookmarkList.setSelectedIndex(0);
            }
        }

        BrowserUi.progressBar.setLabel("Закладки");
        BrowserUi.progressBar.enterRow(this, false);
        BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
        BrowserUi.addressMenu.applyAnchor();
        BrowserUtils.showPoundMenu(0x8086);
        BrowserUi.addressMenu.setEventHandler(this);
        BrowserUi.tabMenu.applyAnchor();

        ToolbarRegistry registry = ToolbarRegistry.getInstance();

        // With a registry, items 23, 36 and 28 carry their registered button codes and item 42
        // (delete all) is added. Without one, every item gets −1 and item 42 is left out.
        if (null != registry) {
            int code23 = registry.getButtonCode(23);
            BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], code23, null, true);
            BrowserUi.tabMenu.addItem(41, BrowserUi.menuLabelTexts[41], -1,     null, true);
            int code36 = registry.getButtonCode(36);
            BrowserUi.tabMenu.addItem(36, BrowserUi.menuLabelTexts[36], code36, null, true);
            BrowserUi.tabMenu.addItem(42, "Удалить все",                -1,     null, true);
            int code28 = registry.getButtonCode(28);
            BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], code28, null, true);
        } else {
            BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], -1, null, true);
            BrowserUi.tabMenu.addItem(41, BrowserUi.menuLabelTexts[41], -1, null, true);
            BrowserUi.tabMenu.addItem(36, BrowserUi.menuLabelTexts[36], -1, null, true);
            BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], -1, null, true);
        }

        super.setVisible(true);

        // The second help call gets 1 only when at least one bookmark is listed, and 0 for an
        // empty list.
        HelpScreen.show(this, 2, 0x20000000);
        boolean show = false;
        if (null != bookmarkList && bookmarkList.getComponentCount() >= 1) {
            show = true;
        }

        HelpScreen.show(this, 4, 0, show ? 1 : 0);
    }

    /**
     * Detaches this screen from the shared menus and tab bar and drops its dialogs and lists, so
     * later callbacks from those widgets no longer reach it.
     */
    public void onDestroy() {
        BrowserUi.tabMenu.setEventHandler(null);
        BrowserUi.addressMenu.setEventHandler(null);
        confirmDialog = null;
        addForm = null;
        editForm = null;
        bookmarkList = null;
        alphabetList = null;

        if (null != BrowserUi.tabBar) {
            BrowserUi.tabBar.setEventHandler(null);
            BrowserUi.tabBar.applyAnchor();
        }

        // Settings are written only if a bookmark was added, edited, deleted or imported during
        // this screen's life.
        if (modified) {
            BrowserSettings.saveSettings();
        }

        XBrowser.self.CleanupPrevScreen();
        HelpScreen.close();
    }

    /**
     * Keys are handled in a fixed priority: the right soft key first, then a gate that blocks
     * everything while a dialog is open, then the left soft key, directions, hash and shortcut
     * keys. Any remaining key goes to multi-tap letter jumping.
     */
    public void onKeyPressed(int keyCode) {
        int translatedKey = BrowserUtils.translateKey(keyCode);

        // Closes whichever form is still showing. If neither form is active, it starts leaving the
        // screen with pendingCommand −1, which later opens currentUrl.
        if (keyCode == Platform.softKeyRight) {
            this.busy = true;
            if (null != addForm && !addForm.isIdle()) {
                addForm.finishHiding();
            } else if (null != editForm && !editForm.isIdle()) {
                editForm.finishHiding();
            } else {
                pendingCommand = -1;
                showForm();
            }
            return;
        }

        // Stops input from reaching the list while any dialog or the file dialog is open.
        if (this.confirmDialog != null || addForm != null || editForm != null || FileDialog.getInstance() != null) {
            return;
        }

        if (keyCode == Platform.softKeyLeft) {
            // Mode 1 builds the shared main menu, passing VIEW_WIDE only when bookmarks exist.
            // Mode 0 uses the tab bar, and any other mode does nothing.
            if (BrowserSettings.displayMode == 1) {
                int viewMode = bookmarkList.getComponentCount() > 0 ? BrowserUi.VIEW_WIDE : BrowserUi.VIEW_NONE;
                BrowserUi.buildMainMenu(BrowserUi.MENU_BOOKMARKS, viewMode, this);
            } else if (BrowserSettings.displayMode == 0) {
                try {
                    // If the tab bar doesn't exist yet, showHistoryScreen is called first. The
                    // lines after it dereference tabBar, and any exception is caught below.
                    if (BrowserUi.tabBar == null) {
                        BrowserUi.showHistoryScreen();
                    }

                    BrowserUi.tabBar.setEventHandler(null);
                    BrowserUi.tabBar.applyAnchor();
                    BrowserUi.tabBar.setEventHandler(this);

                    // The tab bar is filled only while it has no items, so it is built once and
                    // then reused on later presses. Command codes such as 17 (add) and 18 (delete)
                    // are handled in the tabBar branch of commandAction2.
                    if (BrowserUi.tabBar.getItemCount() == 0) {
                        BrowserUi.tabBar.addItem(17, "Добавить",          menuIcons[0]);
                        BrowserUi.tabBar.addItem(16, "Изменить",          BrowserUi.menuIcons[13]);
                        BrowserUi.tabBar.addItem(18, "Удалить",           BrowserUi.menuIcons[2]);
                        BrowserUi.tabBar.addItem(20, "Импорт",            menuIcons[1]);
                        BrowserUi.tabBar.addItem(19, "Экспорт",           menuIcons[2]);
                        BrowserUi.tabBar.addItem(13, "Адрес...",          BrowserUi.menuIcons[13]);
                        BrowserUi.tabBar.addItem(5,  "Домашняя страница", BrowserUi.menuIcons[5]);
                        BrowserUi.tabBar.addItem(11, "Сервис",            BrowserUi.menuIcons[11]);
                        BrowserUi.tabBar.addItem(4,  "История",           BrowserUi.menuIcons[4]);
                        BrowserUi.tabBar.addItem(10, "Загрузчик",         BrowserUi.menuIcons[10]);
                        BrowserUi.tabBar.addItem(8,  "Фоновое окно",      BrowserUi.menuIcons[8]);
                        BrowserUi.tabBar.addEntryTo(8, 102, "Открыть",       BrowserUi.subMenuIcons[2]);
                        BrowserUi.tabBar.addEntryTo(8, 103, "Новое окно",    BrowserUi.subMenuIcons[3]);
                        BrowserUi.tabBar.addItem(12, "Перейти на стр.",   BrowserUi.menuIcons[12]);
                        BrowserUi.tabBar.addItem(15, "Отправить СМС",     BrowserUi.menuIcons[15]);
                        BrowserUi.tabBar.addItem(14, "Помощь",            BrowserUi.menuIcons[14]);
                        BrowserUi.tabBar.addItem(7,  "Настройки",         BrowserUi.menuIcons[7]);
                        BrowserUi.tabBar.addItem(9,  "Выход",             BrowserUi.menuIcons[9]);
                        BrowserUi.tabBar.setPendingIndex(17);
                    }

                    // Enters the tab bar only when it is idle, so a press during its animation is
                    // ignored.
                    if (BrowserUi.tabBar.isIdle()) {
                        BrowserUi.tabBar.enter(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // FIRE opens the selected bookmark. It records the URL and type, then exits through
        // showForm with the default pendingCommand.
        if (translatedKey == Canvas.FIRE) {
            SiteRecord site = getSelectedBookmark();
            if (site != null) {
                currentUrl = site.getUrl();
                currentPageIndex = site.getType();
                pendingCommand = -1;
                showForm();
            }
        } else if (translatedKey == Canvas.UP || translatedKey == Canvas.DOWN) {
            if (bookmarkList.getComponentCount() > 0) {
                bookmarkList.moveSelection(translatedKey == Canvas.DOWN);
            }
        } else if (translatedKey == Canvas.LEFT || translatedKey == Canvas.RIGHT) {
            if (bookmarkList.getComponentCount() > 0) {
                BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(0);
                // Page size is the number of rows that fit, minus one, based on the first item's
                // height plus 1. Example: list height 300 and item height 49 give 300 / 50 − 1 = 5
                // rows.
                int pageStep = bookmarkList.getHeight() / (item.getHeight() + 1) - 1;
                int selectedIndex = bookmarkList.getSelectedIndex();
                // Clamped to 0..count−1. Example: with 10 items, pressing RIGHT at index 7 with
                // step 5 gives 12, which becomes 9; pressing LEFT at index 2 gives −3, which
                // becomes 0.
                int newIndex = Math.max(0, Math.min(bookmarkList.getComponentCount() - 1, selectedIndex + pageStep * (translatedKey == Canvas.LEFT ? -1 : 1)));
                bookmarkList.setSelectedIndex(newIndex);
            }
        } else if (BrowserUtils.isHashCode(keyCode) && !BrowserUtils.isHashCode(DisplayManager.getKeyCode())) {
            int color = bookmarkList.getComponentCount() > 0 ? 0x8086 : 0;
            BrowserUtils.showPoundMenu(color);
            BrowserUi.addressMenu.setEventHandler(this);
            BrowserUtils.setListener(this);
            BrowserUtils.setRefreshTimer(true);
        } else if (BrowserUtils.isShortcutActive(keyCode, 22)) {
            commandAction2(BrowserUi.addressMenu, 259, null, 22);
        } else if (BrowserUtils.isHashCode(DisplayManager.getKeyCode()) || BrowserUtils.isMenuKey(keyCode) || BrowserUtils.isStarKey(keyCode) || BrowserUtils.isHashKey(keyCode)) {
            int hashValue = BrowserUtils.isHashCode(DisplayManager.getKeyCode()) ? 0x23 : -1;
            int shortcutCode = BrowserUtils.toShortcutCode(keyCode);
            ToolbarRegistry registry = ToolbarRegistry.getInstance();
            int commandId = registry.findCommandId(hashValue, shortcutCode);
            commandAction2(BrowserUi.addressMenu, 259, null, commandId);
        } else {
            // multi-tap: repeated presses of a digit key cycle through its letters
            int mappedChar = 0;
            // Repeated presses of the same key advance the count, and a new key starts again at
            // the key's first letter.
            if (keyCode != this.lastKey) {
                this.lastKey = keyCode;
                keyPressCount = 0;
            } else {
                // Keys 55 and 57 cycle through four letters and the others through three. Example:
                // pressing 50 four times gives counts 0, 1, 2, 0, which map to 'a', 'b', 'c', 'a'.
                keyPressCount = (keyPressCount + 1) % (keyCode != 55 && keyCode != 57 ? 3 : 4);
            }

            // Key codes 50 to 57 map to runs of lowercase letters (97 is 'a' through 122 is 'z').
            // Any other key leaves mappedChar at 0.
            if (keyCode == 50) {
                mappedChar = keyPressCount == 0 ? 97 : (keyPressCount == 1 ? 98 : 99);
            } else if (keyCode == 51) {
                mappedChar = keyPressCount == 0 ? 100 : (keyPressCount == 1 ? 101 : 102);
            } else if (keyCode == 52) {
                mappedChar = keyPressCount == 0 ? 103 : (keyPressCount == 1 ? 104 : 105);
            } else if (keyCode == 53) {
                mappedChar = keyPressCount == 0 ? 106 : (keyPressCount == 1 ? 107 : 108);
            } else if (keyCode == 54) {
                mappedChar = keyPressCount == 0 ? 109 : (keyPressCount == 1 ? 110 : 111);
            } else if (keyCode == 55) {
                mappedChar = keyPressCount == 0 ? 112 : (keyPressCount == 1 ? 113 : (keyPressCount == 2 ? 114 : 115));
            } else if (keyCode == 56) {
                mappedChar = keyPressCount == 0 ? 116 : (keyPressCount == 1 ? 117 : 118);
            } else if (keyCode == 57) {
                mappedChar = keyPressCount == 0 ? 119 : (keyPressCount == 1 ? 120 : (keyPressCount == 2 ? 121 : 122));
            }

            // Jumps to the first bookmark whose first character equals the mapped letter; with no
            // match the selection is left as it is.
            selectByLetter((char)mappedChar);
        }
    }

    /**
     * Releasing a direction key runs the same handling as pressing it; releases of other keys are
     * ignored.
     */
    public void onKeyUp(int keyCode) {
        int translatedKey = BrowserUtils.translateKey(keyCode);
        if (translatedKey == Canvas.UP || translatedKey == Canvas.DOWN || translatedKey == Canvas.LEFT || translatedKey == Canvas.RIGHT) {
            onKeyPressed(keyCode);
        }
    }

    public void onKeyDown(int keyCode) {
    }

    /**
     * Dispatches on the source widget first and the intent code second. The codes seen here are
     * 258 for a dialog or bar finishing, 259 for a command, 257 and 16385 for menu state changes,
     * 260 and 261 for list scrolling, and 4010 for the file dialog.
     */
    public void commandAction2(Widget source, int intent, Object data, int commandCode) {
        // Any callback stops the refresh timer that the hash-key branch of onKeyPressed started.
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }

        // Checked before the source tests, so intent 36865 from any widget opens the address menu.
        if (36865 == intent) {
            BrowserUi.showMenu(BrowserUi.addressMenu, 8193);
            return;
        }

        // Second half of leaving the screen: the bar's finish event turns the stored
        // pendingCommand into a screen change. The handler is detached first so this runs only
        // once per exit.
        if (source == BrowserUi.progressBar && intent == 258) {
            BrowserUi.progressBar.setEventHandler(null);
            switch (pendingCommand) {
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
                    break;
                case 15:
                    XBrowser.self.showHistoryScreen();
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
                // Covers −1 and any unlisted code: opens currentUrl in the browser with the stored
                // page index.
                default:
                    XBrowser.self.gotoBrowserScreen(0, currentUrl, currentPageIndex);
                    break;
            }
        } else if (source == confirmDialog && intent == 258) {
            // Deletion runs only when applyAnchor returns 1. The popup type is the command code
            // passed to ConfirmPopup.create: 36 deletes one bookmark and 42 deletes all of them.
            if (confirmDialog.applyAnchor() == 1) {
                if (confirmDialog.getPopupType() == 36) {
                    SiteRecord site = getSelectedBookmark();
                    if (site != null) {
                        // The list item is removed whatever releaseRecord returns.
                        SiteRecord.releaseRecord(site, 1);
                        BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(bookmarkList.getSelectedIndex());
                        bookmarkList.removeComponent(item);
                        modified = true;
                    }
                } else if (confirmDialog.getPopupType() == 42) {
                    SiteRecord site;
                    int index = 0;
                    // Tries to release every stored record from index 0, bookmarks or not, and
                    // then clears the whole list.
                    while ((site = SiteRecord.getRecord(index++)) != null) {
                        if (SiteRecord.releaseRecord(site, 1)) {
                            // After a successful release the index steps back and the same slot is
                            // read again, so records that shift down into it are still checked.
                            index--;
                        }
                    }
                    if (bookmarkList.getComponentCount() > 0) {
                        bookmarkList.removeAll();
                    }
                    modified = true;
                }
            }
            confirmDialog = null;
        } else if (source == BrowserUi.tabBar && intent == 259) {
            switch (commandCode) {
                case 4:
                    pendingCommand = 15;
                    showForm();
                    break;
                case 5:
                    pendingCommand = 11;
                    showForm();
                    break;
                case 7:
                    pendingCommand = 17;
                    showForm();
                    break;
                case 9:
                    BrowserUi.showExitDialog();
                    break;
                case 10:
                    pendingCommand = 16;
                    showForm();
                    break;
                case 11:
                    pendingCommand = 13;
                    showForm();
                    break;
                case 12:
                    pendingCommand = 19;
                    showForm();
                    break;
                case 13:
                    pendingCommand = 8;
                    showForm();
                    break;
                case 14:
                    HelpScreen.show(this, 1, 0);
                    break;
                case 15:
                    showNewSmsDialog();
                    break;
                case 16:
                    showEditForm();
                    break;
                case 17:
                    showAddForm();
                    break;
                // Re-enters commandAction2 as address-menu command 36, so deleting from the tab
                // bar uses the same confirmation path.
                case 18:
                    commandAction2(BrowserUi.addressMenu, 259, null, 36);
                    break;
                case 19:
                    // Makes sure storageRoot is set before it is given to the dialog as the
                    // starting folder.
                    if (BrowserSettings.storageRoot == null) {
                        BrowserSettings.initStoragePath();
                    }
                    FileDialog.open("Экспорт", this, true, false, true, false, true,
                            BrowserSettings.storageRoot, "bookmark.export.j2me", "", 0, null);
                    break;
                case 20:
                    if (BrowserSettings.storageRoot == null) {
                        BrowserSettings.initStoragePath();
                    }
                    FileDialog.open("Импорт", this, false, false, true, false, true,
                            BrowserSettings.storageRoot, "bookmark.export.j2me", "", 0, null);
                    break;
                case 102:
                    pendingCommand = 20;
                    showForm();
                    break;
                case 103:
                    pendingCommand = 18;
                    showForm();
                    break;
                // All three import entries end in importBookmarks, which reads the same binary
                // layout whatever file name the dialog started with.
                case 513:
                    FileDialog.open("Импорт", this, false, false, true, false, true,
                            BrowserSettings.storageRoot, "bookmark.export.s60", "", 513, null);
                    break;
                case 514:
                    if (checkAccess(514, "")) {
                        InfoPopup.show("Ok");
                    } else {
                        InfoPopup.show("Ошибк.");
                    }
                    break;
                case 515:
                    FileDialog.open("Импорт", this, false, false, true, false, true,
                            BrowserSettings.storageRoot, "UCWEBFavorites.txt", "", 515, null);
                    break;
                default:
                    break;
            }
        } else if (source == addForm && intent == 258) {
            if (!this.busy && addForm.getSelectedIndex() == 1) {
                String url = addressField != null ? addressField.getText() : "";
                if (nameField != null && nameField.getText().length() >= 1) {
                    if (addressField != null && UrlValidator.isValidHttpUrl(url)) {
                        SiteRecord site = SiteRecord.addSearchEngine(nameField.getText(), addressField.getText(), defaultIcon, "", "", "", "", 0);
                        if (site != null) {
                            BookmarkItem item = new BookmarkItem(this, defaultIcon, site.getHostName(), site.getUrl(), site, null);
                            // In an empty list the item becomes index 0 and is selected. Otherwise
                            // it goes in at the selected index, before the current selection, and
                            // the list is not re-sorted.
                            if (bookmarkList.getComponentCount() < 1) {
                                bookmarkList.addComponent(item);
                                bookmarkList.setSelectedIndex(0);
                            } else {
                                bookmarkList.insertComponent(item, bookmarkList.getSelectedIndex());
                            }
                            this.modified = true;
                        }
                    } else {
                        InfoPopup.show("Нет\nадреса");
                    }
                } else {
                    InfoPopup.show("Нет\nназвания");
                }
            }
            // Cleared whatever the outcome, which reopens the key gate in onKeyPressed.
            addForm = null;
        } else if (source == editForm && intent == 258) {
            if (!this.busy && editForm.getSelectedIndex() == 1) {
                String url = addressField != null ? addressField.getText() : "";
                if (nameField != null && nameField.getText().length() >= 1) {
                    if (addressField != null && UrlValidator.isValidHttpUrl(url)) {
                        SiteRecord site = getSelectedBookmark();
                        if (site != null) {
                            site.setHostName(nameField.getText());
                            site.setUrl(addressField.getText());
                            BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(bookmarkList.getSelectedIndex());
                            BookmarkItem.setTitleAndUrl(item, site.getHostName(), site.getUrl(), site);
                            this.modified = true;
                        }
                    } else {
                        InfoPopup.show("Нет\nадреса");
                    }
                } else {
                    InfoPopup.show("Нет\nназвания");
                }
            }
            editForm = null;
        } else if (source == bookmarkList) {
            // Intent 261 resets the thumb animation. A non-negative code is the new thumb
            // position, and −1 means the selection changed, so the letter strip follows the
            // selected item.
            if (intent == 261) {
                scrollBar.resetAnimation();
                if (commandCode >= 0) {
                    scrollBar.updateThumb(commandCode);
                }

                if (commandCode == -1) {
                    BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(bookmarkList.getSelectedIndex());
                    // First character minus 97, clamped to 0..25. Example: 'c' (99) selects index
                    // 2, and a leading digit '1' (49) gives −48, which clamps to 0.
                    alphabetList.setSelectedIndex(Math.max(0, Math.min(25, BookmarkItem.getFirstChar(item) - 97)));
                }
            } else if (intent == 260) {
                scrollBar.setAnimating(true);
            } else if (intent == 16385) {
                // Recomputes the range and thumb with the same formula as the constructor,
                // starting from the list's current scroll position.
                scrollBar.setRange(bookmarkList.getContentSize() - bookmarkList.getHeight(), scrollBar.getHeight() * bookmarkList.getHeight() / bookmarkList.getContentSize(), bookmarkList.getScrollPosition());
            }
        } else if (source == BrowserUi.addressMenu || source == BrowserUi.tabMenu || source == BrowserUi.mainMenu || source == BrowserUi.subMenu) {
            if (intent == 259) {
                switch (commandCode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        // map the menu entry to a navigation key
                        int keyCode = 1;
                        if (1 == commandCode) {
                            keyCode = 6;
                        } else if (2 == commandCode) {
                            keyCode = 2;
                        } else if (3 == commandCode) {
                            keyCode = 5;
                        } else if (4 == commandCode) {
                            keyCode = 8;
                        }
                        onKeyPressed(keyCode);
                        break;
                    }

                    case 5:
                        BrowserUi.showExitDialog();
                        break;

                    case 6:
                        HelpScreen.show(this, 1, 0);
                        break;

                    case 7:
                        showNewSmsDialog();
                        break;

                    case 8:
                        pendingCommand = commandCode;
                        showForm();
                        break;

                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        // These codes go straight into pendingCommand, and their cases in the
                        // progress-bar switch pick the next screen.
                        pendingCommand = commandCode;
                        showForm();
                        break;

                    case 22:
                        // The bookmark context menu opens only when something is selected.
                        if (null != getSelectedBookmark()) {
                            BrowserUi.tabMenu.setEventHandler(this);
                            BrowserUi.showMenu(BrowserUi.tabMenu, 8194);
                        }
                        break;

                    case 23: {
                        SiteRecord site = getSelectedBookmark();
                        if (site != null) {
                            String url = site.getUrl();
                            int type = site.getType();
                            // Opens the bookmark in a new tab only if its URL passes isUrlLike;
                            // otherwise nothing happens.
                            if (BrowserUtils.isUrlLike(url)) {
                                XBrowser.self.getBrowserScreen().getHomeScreen().openNewTab(url, null, type);
                            }
                        }
                        break;
                    }

                    case 27:
                        showAddForm();
                        break;

                    case 28: {
                        SiteRecord site = getSelectedBookmark();
                        if (site != null) {
                            String url = site.getUrl();
                            String label = site.getHostName();
                            showSmsDialog(label, url);
                        }
                        break;
                    }

                    case 36:
                    case 42:
                        // The confirmation appears only when bookmarks exist. The command code is
                        // passed as the popup type, which the confirm branch reads back to choose
                        // single or full deletion.
                        if (bookmarkList.getComponentCount() > 0) {
                            confirmDialog = ConfirmPopup.create(commandCode == 36 ? "" : "",
                                                                 1, "Удалить", 2, "Отмена", 2, this, null, false, 108,
                                                                 commandCode);
                        }
                        break;

                    case 41:
                        showEditForm();
                        break;

                    case 1011:
                        if (BrowserSettings.storageRoot == null) {
                            BrowserSettings.initStoragePath();
                        }
                        FileDialog.open("Экспорт", this, true, false, true, false, true,
                                BrowserSettings.storageRoot, "bookmark.export.j2me", "", 1011, null);
                        break;

                    case 1012:
                        if (BrowserSettings.storageRoot == null) {
                            BrowserSettings.initStoragePath();
                        }
                        FileDialog.open("Импорт", this, false, false, true, false, true,
                                BrowserSettings.storageRoot, "bookmark.export.j2me", "", 0, null);
                        break;

                    default:
                        break;
                }
            } else if (intent == 257) {
                BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.selectIcon, IconCommandScreen.closeIcon);
            } else if (intent == 16385) {
                BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
            }
        } else if (source == smsForm && intent == 258) {
            // Sends only when index 1 is selected and busy is not set. The phone text comes from
            // item 8193 and the message from item 3, the same ids the SMS builders fill.
            if (!this.busy && smsForm.getSelectedIndex() == 1) {
                SmsSender sender = new SmsSender(smsForm.getItem(8193).getText(),
                        smsForm.getItem(3).getText());
                // Sending runs on its own thread, so this callback returns without waiting for it.
                new Thread(sender).start();
            }
        } else if (null != source && source == FileDialog.getInstance() && intent == 4010) {
            FileDialog fileDialog = FileDialog.getInstance();
            String absolutePath = fileDialog.getFullPath();
            System.out.println("path = " + absolutePath);

            boolean success;
            if (fileDialog.isSaveMode()) {
                success = exportBookmarks(absolutePath);
                if (success) {
                    InfoPopup.show("Ok");
                } else {
                    InfoPopup.show("Ошибк.");
                }
            } else {
                success = importBookmarks(fileDialog.getResult(), absolutePath);
                if (success) {
                    InfoPopup.show("Ok");
                } else {
                    InfoPopup.show("Ошибк.");
                }
            }
        }
    }

    /**
     * Closes any form or confirmation still animating and drops its handler so no late result
     * arrives. It then resizes the list, rows, strip, group and scrollbar to the panel's current
     * size.
     */
    public void onShow() {
        try {
            if (addForm != null && !addForm.isIdle()) {
                addForm.setEventHandler(null);
                addForm.finishHiding();
                addForm = null;
            }

            if (editForm != null && !editForm.isIdle()) {
                editForm.setEventHandler(null);
                editForm.finishHiding();
                editForm = null;
            }

            if (confirmDialog != null && !confirmDialog.isIdle()) {
                confirmDialog.setEventHandler(null);
                confirmDialog.finishHiding();
                confirmDialog = null;
            }

            int scrollBarWidth = 20;
            if (bookmarkList != null) {
                bookmarkList.setSize(getWidth() - scrollBarWidth, getHeight());
                for (int i = 0; i < bookmarkList.getComponentCount(); i++) {
                    BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(i);
                    // Rows are sized to panel width minus 22, the same margin used for
                    // placeholderIcon.
                    item.setSize(getWidth() - 22, item.getHeight());
                }
            }

            if (alphabetList != null) {
                alphabetList.setSize(scrollBarWidth, getHeight());
                alphabetList.x = getWidth() - scrollBarWidth;
            }

            if (listScrollBar != null) {
                listScrollBar.setSize(scrollBarWidth, getHeight() + 2);
                listScrollBar.x = getWidth() - scrollBarWidth;
            }

            if (scrollBar != null) {
                scrollBar.setSize(scrollBar.getWidth(), getHeight() - BrowserUi.progressBar.getHeight() + 4);
                // Must run after alphabetList.x has been updated above, because the scrollbar sits
                // 10 pixels left of it.
                scrollBar.x = alphabetList.x - 10;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the screen, removes all components and makes this the progress bar's handler.
     * exitRow(true) then leads to the intent-258 callback that uses pendingCommand.
     */
    private void showForm() {
        setVisible(false);
        BrowserUi.navigationBar.finishHiding();
        removeAll();
        BrowserUi.progressBar.setEventHandler(this);
        BrowserUi.progressBar.exitRow(true);
        HelpScreen.HelpScreen_applyAnchor();
    }

    /**
     * Writes the listed bookmarks in list order and returns false if writing fails. A failure
     * while opening leaves the stream null, so the first write throws and also returns false.
     */
    private boolean exportBookmarks(String filePath) {
        boolean success = true;
        FileConnection fileConnection = null;
        DataOutputStream outputStream = null;

        if (BrowserSettings.storageRoot == null) {
            BrowserSettings.initStoragePath();
        }

        try {
            // Mode 3 is Connector.READ_WRITE, and the file is created if it doesn't exist.
            fileConnection = (FileConnection)Connector.open(filePath, 3);
            if (!fileConnection.exists()) {
                fileConnection.create();
            }
            outputStream = fileConnection.openDataOutputStream();
        } catch (Exception e) {
        }

        try {
            // Layout: an int count, then six writeUTF strings per bookmark (host name, URL, alias,
            // locale, category, query) and an int type. importBookmarks reads fields in exactly
            // this order.
            outputStream.writeInt(bookmarkList.getComponentCount());
            for (int i = 0; i < bookmarkList.getComponentCount(); i++) {
                BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(i);
                SiteRecord site = BookmarkItem.getCallback(item);
                // Null fields are written as empty strings because writeUTF cannot take null.
                outputStream.writeUTF(site.hostName == null ? "" : site.hostName);
                outputStream.writeUTF(site.url == null ? "" : site.url);
                outputStream.writeUTF(site.alias == null ? "" : site.alias);
                outputStream.writeUTF(site.locale == null ? "" : site.locale);
                outputStream.writeUTF(site.category == null ? "" : site.category);
                outputStream.writeUTF(site.query == null ? "" : site.query);
                outputStream.writeInt(site.type);
            }
        } catch (Exception e) {
            success = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (Exception e) {
                }
            }
        }

        return success;
    }

    /**
     * Reads the layout written by exportBookmarks and adds each record as a new site. A missing
     * file leaves the stream null, so readInt throws and the method returns false.
     */
    private boolean importBookmarks(int fileType, String filePath) {
        boolean success = true;
        FileConnection fileConnection = null;
        DataInputStream inputStream = null;

        if (BrowserSettings.storageRoot == null) {
            BrowserSettings.initStoragePath();
        }

        try {
            fileConnection = (FileConnection)Connector.open(filePath, 3);
            if (fileConnection.exists()) {
                inputStream = fileConnection.openDataInputStream();
            }
        } catch (Exception e) {
        }

        try {
            int count = inputStream.readInt();
            for (int i = 0; i < count; i++) {
                String name = inputStream.readUTF();
                String url = inputStream.readUTF();
                String alias = inputStream.readUTF();
                String locale = inputStream.readUTF();
                String category = inputStream.readUTF();
                String query = inputStream.readUTF();
                int type = inputStream.readInt();
                // The record is created without an icon, but its list row still uses defaultIcon.
                SiteRecord site = SiteRecord.addSearchEngine(name, url, null, alias, locale, category, query, type);
                if (site != null) {
                    BookmarkItem item = new BookmarkItem(this, defaultIcon, site.getHostName(), site.getUrl(), site, null);
                    // Imported rows are added at the end without sorting. Rows added before a read
                    // error stay in the list and still set modified.
                    bookmarkList.addComponent(item);
                    modified = true;
                }
            }

            // Selection returns to the top after an import that leaves the list non-empty.
            if (bookmarkList.getComponentCount() > 0) {
                bookmarkList.setSelectedIndex(0);
            }
        } catch (Exception e) {
            success = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (Exception e) {
                }
            }
        }

        return success;
    }

    /**
     * Form width is 90% of the panel and height is 170. Example: a panel 240 wide gives a form 216
     * wide, a name field 156 wide at x 50, and a centering offset of 12.
     */
    private void showAddForm() {
        int width = getWidth() * 9 / 10;
        int height = 170;

        addForm = new BookmarkDialog(width, height, "Добав.", BrowserUi.cell1x8, null, false, 8, 0xffffff);
        addForm.setEventHandler(this);
        addForm.setBackgroundColor(0);
        addForm.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 40, 40, "Назв.");
        addForm.addLabel(1, 4, BrowserUi.cell1x8.lineHeight() * 2 + 25, 40, 40, "Адр.");

        int fieldWidth = 50;

        nameField = addForm.getItem(8193);
        nameField.setSize(addForm.getWidth() - 60, nameField.getHeight());
        nameField.x = fieldWidth;
        nameField.y = BrowserUi.cell1x8.lineHeight() + 10;
        styleField(nameField, false);

        addForm.addTextField(3, 100, 100, true, "http://");

        addressField = addForm.getItem(3);
        addressField.setSize(nameField.getWidth(), 60);
        addressField.x = fieldWidth;
        // The address field sits 8 pixels below the name field and is 60 pixels tall.
        addressField.y = nameField.y + nameField.getHeight() + 8;
        styleField(addressField, true);

        // The target position centers the form on the panel: (panel size − form size) / 2 on each
        // axis.
        addForm.startShowEffect(4098, new int[]{(getWidth() - addForm.getWidth()) / 2, (getHeight() - addForm.getHeight()) / 2, 4131});
        addForm.attachTo(this, false, false);
        this.busy = false;
    }

    /**
     * Does nothing when no bookmark is selected. Otherwise it builds the same layout as the add
     * form, prefilled with the record's host name and URL.
     */
    private void showEditForm() {
        SiteRecord site = getSelectedBookmark();
        if (site != null) {
            int width = getWidth() * 9 / 10;
            int height = 170;
            editForm = new BookmarkDialog(width, height, "Измен.", BrowserUi.cell1x8, site.getHostName(), false, 8, 0xffffff);
            editForm.setBackgroundColor(0);
            editForm.setEventHandler(this);
            editForm.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 40, 40, "Назв.");
            editForm.addLabel(1, 4, BrowserUi.cell1x8.lineHeight() * 2 + 25, 40, 40, "Адр.");

            int fieldWidth = 50;

            nameField = editForm.getItem(8193);
            nameField.setSize(editForm.getWidth() - 60, nameField.getHeight());
            nameField.x = fieldWidth;
            nameField.y = BrowserUi.cell1x8.lineHeight() + 10;
            styleField(nameField, false);

            editForm.addTextField(3, 100, 100, true, site.getUrl());

            addressField = editForm.getItem(3);
            addressField.setSize(nameField.getWidth(), 60);
            addressField.x = fieldWidth;
            addressField.y = nameField.y + nameField.getHeight() + 8;
            styleField(addressField, true);

            editForm.startShowEffect(4098, new int[]{(getWidth() - editForm.getWidth()) / 2, (getHeight() - editForm.getHeight()) / 2, 4131});
            editForm.attachTo(this, false, false);
            this.busy = false;
        }
    }

    /**
     * Prefills the message with the given label followed by the URL. Unlike showNewSmsDialog, this
     * form is sized and centered on the full display, not this panel.
     */
    public void showSmsDialog(String name, String url) {
        int width = DisplayManager.getWidth() * 9 / 10;
        int height = 200;
        smsForm = new BookmarkDialog(width, height, "СМС", BrowserUi.cell1x8, null, false, 8, 0xffffff);
        smsForm.setEventHandler(this);
        smsForm.setBackgroundColor(0);
        smsForm.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");

        int labelWidth = 70;

        phoneField = smsForm.getItem(8193);
        phoneField.setSize(smsForm.getWidth() - labelWidth, phoneField.getHeight());
        phoneField.x = 60;
        phoneField.y = BrowserUi.cell1x8.lineHeight() + 10;
        styleField(phoneField, false);

        StringBuffer sb = new StringBuffer();
        sb.append("");
        sb.append(name);
        sb.append(url);
        sb.append("");
        String message = sb.toString();

        smsForm.addTextField(3, 60, 100, true, message);

        messageField = smsForm.getItem(3);
        // The message box is 60 pixels wider than the phone field because it starts at x 4 instead
        // of 60.
        messageField.setSize(phoneField.getWidth() + 60, 100);
        messageField.x = 4;
        messageField.y = phoneField.y + phoneField.getHeight() + 8;
        styleField(messageField, true);

        smsForm.startShowEffect(4098, new int[]{(DisplayManager.getWidth() - smsForm.getWidth()) / 2, (DisplayManager.getHeight() - smsForm.getHeight()) / 2, 4131});
        smsForm.attachTo(this, false, false);
        this.busy = false;
    }

    /**
     * Builds the same SMS form as showSmsDialog but with an empty message, sized and centered on
     * this panel.
     */
    public void showNewSmsDialog() {
        int width = getWidth() * 9 / 10;
        int height = 200;
        smsForm = new BookmarkDialog(width, height, "СМС", BrowserUi.cell1x8, null, false, 8, 0xffffff);
        smsForm.setEventHandler(this);
        smsForm.setBackgroundColor(0);

        smsForm.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");

        int labelWidth = 70;

        phoneField = smsForm.getItem(8193);
        phoneField.setSize(smsForm.getWidth() - labelWidth, phoneField.getHeight());
        phoneField.x = 60;
        phoneField.y = BrowserUi.cell1x8.lineHeight() + 10;
        styleField(phoneField, false);

        smsForm.addTextField(3, 60, 100, true, "");

        messageField = smsForm.getItem(3);
        messageField.setSize(phoneField.getWidth() + 60, 100);
        messageField.x = 4;
        messageField.y = phoneField.y + phoneField.getHeight() + 8;
        styleField(messageField, true);

        smsForm.startShowEffect(4098, new int[]{(getWidth() - smsForm.getWidth()) / 2, (getHeight() - smsForm.getHeight()) / 2, 4131});
        smsForm.attachTo(this, false, false);
        this.busy = false;
    }

    /**
     * Gives each form field the same dark color scheme; multiline fields also get selection lines.
     */
    private void styleField(TextField field, boolean multiline) {
        field.setClearButtonColors(0xf2f2f2, 0xa0a0a0);
        field.scrollToCursor(0xffffff);
        field.setClearIconColor(0xa0a0a0);
        field.setBackgroundColors(0x202020, 0x404040);
        field.setTextColor(0xffffff);
        field.setDropdownColors(BrowserUi.themeIndex, 0);
        if (multiline) {
            field.setSelectionLines(true, 0x303030, 0x303030);
        }
    }

    /**
     * Maps the selected row back to its SiteRecord. Returns null when the list is null or empty,
     * and every caller checks for that.
     */
    private SiteRecord getSelectedBookmark() {
        SiteRecord site = null;
        if (bookmarkList != null && bookmarkList.getComponentCount() != 0) {
            int index = bookmarkList.getSelectedIndex();
            BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(index);
            site = BookmarkItem.getCallback(item);
            return site;
        }
        return site;
    }

    // sorts the items by their first character, then adds them to the list
    private void addSortedItems(ObjectList items) {
        // After pass i, slot i holds the smallest first character among positions i to the end.
        // Equal keys are not kept in their original order.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BookmarkItem current = (BookmarkItem)items.get(i);
                for (int j = i + 1; j < items.size(); j++) {
                    BookmarkItem next = (BookmarkItem)items.get(j);
                    if (BookmarkItem.getFirstChar(next) < BookmarkItem.getFirstChar(current)) {
                        // set takes the value first and the index second, so these two calls swap
                        // the pair, and current then tracks the new minimum.
                        items.set(next, i);
                        items.set(current, j);
                        current = next;
                    }
                }
            }

            // Only the constructor calls this; later additions are inserted or appended without
            // sorting.
            for (int i = 0; i < items.size(); i++) {
                bookmarkList.addComponent((BookmarkItem)items.get(i));
            }
        }
    }

    /**
     * The letter is lowercased and the list is scanned from the top. Since the constructor sorted
     * rows by first character, the first match is normally the first bookmark for that letter.
     */
    private void selectByLetter(char letter) {
        if (bookmarkList.getComponentCount() == 0) return;

        for (int i = 0; i < bookmarkList.getComponentCount(); i++) {
            BookmarkItem item = (BookmarkItem)bookmarkList.getComponent(i);
            char lower = Character.toLowerCase(letter);

            if (BookmarkItem.getFirstChar(item) == lower) {
                bookmarkList.setSelectedIndex(i);
                return;
            }
        }
    }

    boolean checkAccess(int eventId, String filePath) {
        return true;
    }

    /**
     * Static accessors that read private state from the screen passed in; a null argument throws
     * NullPointerException.
     */
    static BitmapImage getPlaceholderIcon(BookmarksScreen screen) {
        return screen.placeholderIcon;
    }

    static int getFont(BookmarksScreen screen) {
        return screen.font;
    }

    static int getBgColor(BookmarksScreen screen) {
        return screen.bgColor;
    }

    static BitmapImage getAlphabetIcon(BookmarksScreen screen) {
        return screen.alphabetIcon;
    }
}
