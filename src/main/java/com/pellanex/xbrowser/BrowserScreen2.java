/*
 * Runs a tabbed browsing screen that holds up to eight LoadProgressHandler tabs, each owning a
 * FormScreen page, with one tab current at a time. currentIndex, currentTab and currentPage are
 * set together: by the constructor, by selectTabInternal, and by closeTab when it clears them
 * before choosing again. Input goes one of two ways. While pageMenu is enabled, a thumbnail tab
 * list with tabStrip under it takes the keys; otherwise they go to the current page and the
 * numbered actions in commandAction2. setActive puts the widgets on the host and dispose takes
 * them off and unhooks this screen from the shared BrowserUi menus.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.Checkable;
import unnamed.CommandListener2;
import unnamed.IconCommandScreen;
import unnamed.ClockWidget;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.FileDialog;
import unnamed.FormScreen;
import unnamed.HelpScreen;
import unnamed.ImageBlock;
import unnamed.ImageStrip;
import unnamed.InfoPopup;
import unnamed.ListContainer;
import unnamed.LoadProgressHandler;
import unnamed.ObjectList;
import unnamed.ConfirmPopup;
import unnamed.Widget;
import unnamed.BookmarkDialog;
import unnamed.Platform;
import unnamed.ToolbarRegistry;
import unnamed.SiteRecord;
import unnamed.TextField;
import unnamed.TextItem;

/**
 * Acts as the event handler for the shared tab, context and address menus, the tab list, and its
 * own dialogs. commandAction2 tells these sources apart by identity and event code.
 */
public class BrowserScreen2 extends AbstractScreen implements CommandListener2 {

    /**
     * Page view of currentTab. It is null only inside closeTab, between clearing the current tab
     * and selecting the next one.
     */
    private FormScreen currentPage;
    /**
     * Thumbnail list of tabs. Its enabled flag is the "tab list is open" state that the key
     * handlers and many actions test first.
     */
    private ListContainer pageMenu;
    /**
     * Indicator under the tab list. Its item count and selection follow pageMenu.
     */
    private ImageStrip tabStrip;
    /**
     * Pending delete confirmation from action 36. It is cleared after its 258 event and whenever
     * the tab list closes.
     */
    private ConfirmPopup dialog;
    /**
     * Popup shown on each non-silent tab switch while the list is closed. It is dropped when it
     * reports event 258 or when the screen is disposed.
     */
    private ProgressPopup tabSwitcher;
    private PageIndicator pageIndicator;
    private BrowserDialog messageBox = null;
    /**
     * The tab that status-bar updates, loading and history actions apply to. Its loadState keeps a
     * mode in bits 0xFF00 and a progress value in bits 0xFF.
     */
    private LoadProgressHandler currentTab;
    /**
     * LoadProgressHandler entries in tab order. addTab caps the list at eight and closeTab never
     * empties it.
     */
    private ObjectList tabs;
    /**
     * Position of currentTab in tabs. -1 is used as a "no current tab" marker so that
     * selectTabInternal will accept any index.
     */
    private int currentIndex;
    private final int baseLargeRatio = 70;
    private final int secondLargeRatio = 70;
    /**
     * Top of pageMenu in portrait; in landscape the literal 60 is used instead.
     */
    private final int smallBarHeight = 52;
    private final int smallRatio = 67;
    private final int barHeight = 60;
    private final int footerRatio = 70;
    /**
     * Number-and-message dialog shared by showNumberDialog and showSmsDialog. Each call replaces
     * the previous instance.
     */
    private BookmarkDialog inputDialog;
    private TextField numberField;
    private TextField messageLabel;
    /**
     * Set when the right soft key dismisses inputDialog, so the 258 event raised by hiding it does
     * not send a message. Every new dialog resets it.
     */
    private boolean dialogClosing = false;

    /**
     * Creates the first tab, makes it current at index 0, and sizes the tab list and strip for the
     * present orientation. No page goes on the host until setActive.
     */
    public BrowserScreen2(BrowserScreen screen) {
        super(screen);
        currentTab = new LoadProgressHandler(screen, this);
        currentPage = currentTab.getPageView();
        tabs = new ObjectList();
        tabs.add(currentTab);
        currentIndex = 0;
        try {
            boolean landscape = DisplayManager.isLandscape();
            // Example in portrait at 240x320: the top is 52 and the height is 320*67/100+20 =
            // 214+20 = 234. In landscape the top is 60 and 70 percent of the height is used.
            pageMenu = new ListContainer(0,
                    landscape ? 60 : smallBarHeight,
                    screen.getWidth(),
                    screen.getHeight() * (landscape ? 70 : 67) / 100 + 20, true, false, 2);
            // The side margin centres thumbnails that are 70 or 67 percent of the page width. For
            // example, list and page both 240 wide in portrait give 240*67/100 = 160, so the
            // margin is (240-160)/2 = 40.
            int margin = (pageMenu.getWidth() - currentPage.getWidth() * (landscape ? 70 : 67) / 100) / 2;
            if (landscape) {
                // The computed margin goes into all four side slots; only the first argument
                // differs by orientation. onShow repeats this same layout.
                pageMenu.setPadding(26, margin, margin, margin, margin);
            } else {
                pageMenu.setPadding(36, margin, margin, margin, margin);
            }
            // The list starts disabled, which means the screen opens on the page rather than on
            // the tab list.
            pageMenu.setEnabled(false);

            tabStrip = new ImageStrip(0, true, 1, BrowserUi.indicatorIcon, true);
            if (landscape) {
                // The strip sits 4 pixels above the bottom edge in landscape and 2 in portrait,
                // the same offsets onShow uses.
                tabStrip.y = screen.getHeight() - tabStrip.getHeight() - 4;
            } else {
                tabStrip.y = screen.getHeight() - tabStrip.getHeight() - 2;
            }
        } catch (Exception exc) {
            // Any layout exception is printed and construction carries on.
            exc.printStackTrace();
        }
    }

    /**
     * Hides the host while it reapplies the shared static TextItem styling from BrowserSettings,
     * then shows the host again. With visible true it first adds the tab list, the strip and every
     * tab's page to the host; dispose removes the same set.
     */
    void setActive(boolean visible) {
        host.setVisible(false);
        // These TextItem fields are static, so the colours picked from the fullScreen setting
        // apply to every text item, not only those on this screen.
        TextItem.selectionColor = unnamed.BrowserSettings.fullScreen ? 0x264875 : 0x5F7BD5;
        TextItem.selectedTextColor = unnamed.BrowserSettings.fullScreen ? 0x4488E3 : 0xFFFFFF;
        TextItem.shadowStyle = 1;
        TextItem.underlineEnabled = true;
        TextItem.highlighted = true;
        TextItem.underlineAlign = unnamed.BrowserSettings.scrollMode;
        if (visible) {
            // Both are disabled on entry, so the screen always reopens with the tab list closed.
            pageMenu.setEnabled(false);
            tabStrip.setEnabled(false);
            host.addComponent(pageMenu);
            host.addComponent(tabStrip);
            // Pages of background tabs are added too. addTab disabled them, so only the current
            // page takes input.
            for (int i = 0; i < tabs.size(); ++i) {
                FormScreen form = ((LoadProgressHandler) tabs.get(i)).getPageView();
                host.addComponent((Widget) form);
            }
        }
        // The background style is applied to every tab even when visible is false, so a colour
        // change reaches tabs that are not shown.
        for (int i = 0; i < tabs.size(); ++i) {
            ((LoadProgressHandler) tabs.get(i)).getPageView().setBackgroundStyle(unnamed.BrowserSettings.currentColor, false);
        }
        // Mode 3 of initialDefaultIndex keeps the clock hidden, the same rule action 37 follows.
        if (3 == unnamed.BrowserSettings.initialDefaultIndex && ClockWidget.isRunning2()) {
            ClockWidget.hide();
        }
        // Must run while the host is hidden, because it rebuilds the status bar and menus that are
        // drawn once the host is shown.
        updateCommands();
        host.setVisible(true);
        // Shows help tip 32, the same tip that showTabList and switchTab show.
        HelpScreen.show(host, 1, 32, 3);
    }

    /**
     * Reverses setActive. It takes the list, strip and all tab pages off the host and drops the
     * delete dialog and the tab popup. It also clears this screen as handler of the three shared
     * menus so their later events do not reach a disposed screen, then hides those menus, the
     * status bar and the clock.
     */
    void dispose() {
        HelpScreen.HelpScreen_applyAnchor();
        host.setVisible(false);
        host.removeComponent(pageMenu);
        host.removeComponent(tabStrip);
        for (int i = 0; i < tabs.size(); ++i) {
            FormScreen form = ((LoadProgressHandler) tabs.get(i)).getPageView();
            host.removeComponent(form);
        }
        dialog = null;
        if (tabSwitcher != null) {
            tabSwitcher.finishHiding();
        }
        tabSwitcher = null;
        BrowserUi.tabMenu.setEventHandler((CommandListener2) null);
        BrowserUi.contextMenu.setEventHandler((CommandListener2) null);
        BrowserUi.addressMenu.setEventHandler((CommandListener2) null);
        BrowserUi.tabMenu.finishHiding();
        BrowserUi.contextMenu.finishHiding();
        BrowserUi.addressMenu.finishHiding();
        BrowserUi.statusBar.finishHiding();
        ClockWidget.hide();
    }

    /**
     * Refreshes the shared status bar from the current tab and rebuilds the address and tab menus
     * from scratch. The bar's look is chosen by the mode bits of loadState.
     */
    void updateCommands() {
        BrowserUi.statusBar.setTitle(currentPage.getTitle());
        BrowserUi.statusBar.setInputText(currentTab.getCurrentUrl());
        // Mode bits 0 mean nothing is loading, and the bar shows title and address. Otherwise it
        // shows progress. For example, loadState 0x0132 has mode 0x0100 = 256, so the content is
        // resized to (20, 10) with alpha value 0x32 = 50; 0x0250 has mode 0x0200, so it gets (3,
        // 100).
        if ((0xFF00 & currentTab.loadState) == 0) {
            BrowserUi.statusBar.switchMode(false, pageMenu.isEnabled());
            // A page with no content keeps the bar attached so the address stays visible. A page
            // with content hides the bar unless the tab list is open.
            if (currentPage.getContentHeight() <= 0) {
                if (!pageMenu.isEnabled()) {
                    BrowserUi.statusBar.setComposing(false);
                }
                if (BrowserUi.statusBar.isIdle()) {
                    BrowserUi.statusBar.attachTo(host, false, false);
                }
            } else if (!BrowserUi.statusBar.isComposing()) {
                BrowserUi.statusBar.setComposing(true);
                if (!pageMenu.isEnabled()) {
                    BrowserUi.statusBar.finishHiding();
                }
            }
            BrowserUi.navigationBar.finishHiding();
        } else {
            BrowserUi.statusBar.switchMode(true, true);
            BrowserUi.statusBar.setAlphaValue(0xFF & currentTab.loadState);
            if ((0xFF00 & currentTab.loadState) == 256) {
                BrowserUi.statusBar.resizeContent(20, 10);
            } else {
                BrowserUi.statusBar.resizeContent(3, 100);
            }
            BrowserUi.navigationBar.showWithIcons(host, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
        }
        if (BrowserUi.tabBar != null) {
            BrowserUi.tabBar.applyAnchor();
        }
        if (BrowserUi.mainMenu != null) {
            BrowserUi.mainMenu.finishHiding();
        }

        // Clears the address menu, refills it through BrowserUtils.showPoundMenu and routes its
        // events here.
        BrowserUi.addressMenu.applyAnchor();
        BrowserUtils.showPoundMenu(262143);
        BrowserUi.addressMenu.setEventHandler(this);
        // The tab menu is cleared before items are added, so repeated calls do not stack entries.
        // Items with id -1 and empty text are disabled separators. Items 40, 46 and 28 carry
        // contextMenu as their submenu, which commandAction2 fills on event 0x4002.
        BrowserUi.tabMenu.applyAnchor();
        ToolbarRegistry registry = ToolbarRegistry.getInstance();
        // With a registry each item gets its shortcut code from it. Without one, only items 21 and
        // 27 get fixed codes and the rest get -1.
        if (null != registry) {
            int code23 = registry.getButtonCode(23);
            BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], code23, null, true);
            int code21 = registry.getButtonCode(21);
            BrowserUi.tabMenu.addItem(21, BrowserUi.menuLabelTexts[21], code21, null, true);
            BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
            int code24 = registry.getButtonCode(24);
            BrowserUi.tabMenu.addItem(24, BrowserUi.menuLabelTexts[24], code24, null, true);
            int code25 = registry.getButtonCode(25);
            BrowserUi.tabMenu.addItem(25, BrowserUi.menuLabelTexts[25], code25, null, true);
            int code26 = registry.getButtonCode(26);
            BrowserUi.tabMenu.addItem(26, BrowserUi.menuLabelTexts[26], code26, null, true);
            BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
            int code27 = registry.getButtonCode(27);
            BrowserUi.tabMenu.addItem(27, BrowserUi.menuLabelTexts[27], code27, null, true);
            BrowserUi.tabMenu.addItem(40, BrowserUi.menuLabelTexts[40], -1, BrowserUi.contextMenu, true);
            BrowserUi.tabMenu.addItem(46, BrowserUi.menuLabelTexts[46], -1, BrowserUi.contextMenu, true);
            BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], -1, BrowserUi.contextMenu, true);
        } else {
            BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], -1, null, true);
            BrowserUi.tabMenu.addItem(21, BrowserUi.menuLabelTexts[21], 2293814, null, true);
            BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
            BrowserUi.tabMenu.addItem(24, BrowserUi.menuLabelTexts[24], -1, null, true);
            BrowserUi.tabMenu.addItem(25, BrowserUi.menuLabelTexts[25], -1, null, true);
            BrowserUi.tabMenu.addItem(26, BrowserUi.menuLabelTexts[26], -1, null, true);
            BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
            BrowserUi.tabMenu.addItem(27, BrowserUi.menuLabelTexts[27], 2293812, null, true);
            BrowserUi.tabMenu.addItem(40, BrowserUi.menuLabelTexts[40], -1, BrowserUi.contextMenu, true);
            BrowserUi.tabMenu.addItem(46, BrowserUi.menuLabelTexts[46], -1, BrowserUi.contextMenu, true);
            BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], -1, BrowserUi.contextMenu, true);
        }
        // Both menus report to commandAction2, which handles submenu opening and the numbered
        // actions.
        BrowserUi.tabMenu.setEventHandler(this);
        BrowserUi.contextMenu.setEventHandler(this);
    }

    /**
     * Handles pressed keys in the key numbering used here: key 2 stops loading; keys 0, 3 and 6
     * move through history; 103 opens a tab; 102 opens the tab list; 100 shares the page. For
     * example, key 3 gives scrollPage(1), key 6 scrollPage(0) and key 0 scrollPage(-1). Any other
     * key returns false.
     */
    boolean handleKeyPressed(int key) {
        boolean handled = false;
        if (key == 2) {
            // Puts tab-bar item 6 back in slot 2 before stopping, the same swap as reloadPage and
            // a non-silent selectTabInternal on an idle tab.
            BrowserUi.tabBar.replaceItem(2, 6, BrowserUi.menuGroupLabels[6][0], BrowserUi.menuIcons[6]);
            if (BrowserUi.statusBar.applyAnchor()) {
                BrowserUi.statusBar.switchMode(false, false);
            }
            BrowserUi.navigationBar.finishHiding();
            BrowserUi.statusBar.finishHiding();
            currentTab.stopLoading();
            handled = true;
        } else if (key != 3 && key != 0 && key != 6) {
            if (key == 103) {
                if (currentPage.isEnabled()) {
                    // addTab(false) adds a hidden, disabled page. At eight tabs it returns null
                    // and only the limit popup appears.
                    if (addTab(false) != null) {
                        // The new tab is always last. setComposing(false) then matches what action
                        // 18 gets through updateSession false.
                        selectTab(tabs.size() - 1, true, false);
                        BrowserUi.statusBar.setComposing(false);
                    } else {
                        InfoPopup.show("Макс. 8 шт");
                    }
                }
                handled = true;
            } else if (key == 102) {
                if (!pageMenu.isEnabled()) {
                    // Opening the list is skipped if it is already open.
                    showTabList(true);
                }
                handled = true;
            } else if (key == 100) {
                currentTab.shareCurrentPage();
                handled = true;
            }
        } else {
            scrollPage(key == 6 ? 0 : key == 3 ? 1 : -1);
            handled = true;
        }
        return handled;
    }

    /**
     * Handles held keys in a fixed order: a running clock takes any key, then the right soft key
     * closes an open input dialog, then an open tab list takes every key, then the page, and only
     * then the shortcuts. Moving a check later would let an earlier consumer miss the key.
     */
    boolean handleKeyHeld(int key) {
        if (ClockWidget.isRunning2()) {
            // The delay is reset before the clock is hidden, and the key does nothing else.
            DisplayManager.setDelay(-1);
            ClockWidget.hide();
            return true;
        }
        if (inputDialog != null && !inputDialog.isIdle()
                && key == Platform.softKeyRight) {
            // dialogClosing is set before finishHiding, so the 258 event raised by hiding is
            // skipped in commandAction2 and no message is sent.
            dialogClosing = true;
            inputDialog.finishHiding();
            return true;
        }
        // While the tab list is open it takes every held key. Translated codes 2 and 5 move the
        // selection, 8 opens the selected tab, the right soft key closes the list (the status bar
        // goes back from the preview to the current tab and closes unless it loads), and shortcut
        // 36 asks to delete a tab.
        if (pageMenu.isEnabled()) {
            int code = BrowserUtils.translateKey(key);
            if (code != 2 && code != 5) {
                if (code == 8) {
                    int index = pageMenu.getSelectedIndex();
                    showTabList(false);
                    selectTab(index, true, false);
                } else if (key == Platform.softKeyRight) {
                    showTabList(false);
                    BrowserUi.statusBar.setTitle(currentPage.getTitle());
                    BrowserUi.statusBar.setInputText(currentTab.getCurrentUrl());
                    if (!currentTab.isLoading()) {
                        BrowserUi.statusBar.finishHiding();
                    }
                } else if (BrowserUtils.isShortcutActive(key, 36)) {
                    // Goes through commandAction2 as an address-menu event 259, so deleting by
                    // shortcut follows the same path as the menu: action 36 asks for confirmation
                    // while the list is open.
                    this.commandAction2(BrowserUi.addressMenu, 259, null, 36);
                }
            } else {
                // Codes 2 and 5 move the list selection, passing true only for 5. pageMenu then
                // reports event 261, which updates the preview in commandAction2.
                pageMenu.moveSelection(code == 5);
            }
            return true;
        }
        // When the page accepts the key through isLoaded, it owns the key. Any running refresh
        // timer is stopped so the pound menu timer does not fire afterwards.
        if (currentPage.isLoaded(key)) {
            if (BrowserUtils.isTimerRunning()) {
                BrowserUtils.setRefreshTimer(false);
            }
            return true;
        }
        boolean handled = false;
        // With the list closed, the right soft key stops a load in progress. If nothing is loading
        // it steps back one history entry, and if no previous entry exists it shows the shortcut
        // home page.
        if (key == Platform.softKeyRight) {
            if (pageMenu.isEnabled()) {
                showTabList(false);
            } else if (currentTab.isLoading()) {
                if (null != BrowserUi.tabBar) {
                    BrowserUi.tabBar.replaceItem(2, 6, BrowserUi.menuGroupLabels[6][0], BrowserUi.menuIcons[6]);
                }
                BrowserUi.statusBar.switchMode(false, false);
                BrowserUi.navigationBar.finishHiding();
                BrowserUi.statusBar.finishHiding();
                currentTab.stopLoading();
            } else if (!scrollPage(-1)) {
                this.host.showPageScreen(HomePage.MODE_SHORTCUTS);
            }
            handled = true;
        } else if (!BrowserUtils.isHashCode(key) || BrowserUtils.isHashCode(DisplayManager.getKeyCode())) {
            if (BrowserUtils.isShortcutActive(key, 22)) {
                this.commandAction2(BrowserUi.addressMenu, 259, null, 22);
                handled = true;
            } else if (BrowserUtils.isShortcutActive(key, 2) || BrowserUtils.isShortcutActive(key, 3)) {
                // Shortcut 2 goes two steps back (-2) and shortcut 3 one step (-1) through
                // gotoPage, the same as in handleKeyReleased.
                currentTab.gotoPage(BrowserUtils.isShortcutActive(key, 2) ? -2 : -1);
                handled = true;
            } else if (BrowserUtils.isShortcutActive(key, 28)) {
                // Shortcut 28 runs action 51, the SMS of the focused link, not action 28.
                this.commandAction2(BrowserUi.addressMenu, 259, null, 51);
                handled = true;
            } else {
                // Any other key is looked up in the registry, with 35 as the prefix when the last
                // key code is a hash. An id of -1 matches no action in commandAction2, so nothing
                // happens and false is returned.
                int id = ToolbarRegistry.getInstance().findCommandId(BrowserUtils.isHashCode(DisplayManager.getKeyCode()) ? 35 : -1, BrowserUtils.toShortcutCode(key));
                this.commandAction2(BrowserUi.addressMenu, 259, null, id);
                handled = -1 != id;
            }
        } else {
            // Opens the pound menu and starts the refresh timer. The next held key or command
            // stops the timer again.
            BrowserUtils.showPoundMenu(262143);
            BrowserUi.addressMenu.setEventHandler(this);
            BrowserUtils.setListener(this);
            BrowserUtils.setRefreshTimer(true);
            handled = true;
        }
        return handled;
    }

    /**
     * Handles released keys. While the list is open it consumes every key but acts only on codes 2
     * and 5. Otherwise the page gets the key through isFailed, then an input-locked page still
     * gets back/forward shortcuts, and raw key 51 opens the tab list.
     */
    boolean handleKeyReleased(int key) {
        if (pageMenu.isEnabled()) {
            int code = BrowserUtils.translateKey(key);
            if (code == 2 || code == 5) {
                pageMenu.moveSelection(code == 5);
            }
            return true;
        }
        if (currentPage.isFailed(key)) {
            return true;
        }
        // An input-locked page still lets back/forward shortcuts through to history, using the
        // same -2/-1 offsets as handleKeyHeld.
        if (currentPage.isInputLocked() && (BrowserUtils.isShortcutActive(key, 2) || BrowserUtils.isShortcutActive(key, 3))) {
            currentTab.gotoPage(BrowserUtils.isShortcutActive(key, 2) ? -2 : -1);
            return true;
        }
        if (key == 51) {
            showTabList(true);
            return true;
        }
        return false;
    }

    /**
     * The current page decides alone; the screen adds no handling of its own.
     */
    boolean handleKeyAction(int key) {
        return currentPage.isPending(key);
    }

    /**
     * Dispatches in order: stop any refresh timer; open the address menu on event 36865; finish a
     * save from FileDialog; handle the list and dialogs this screen owns; run numbered actions on
     * event 259 from the four shared menus; otherwise update icons and fill submenus for other
     * events from those menus.
     */
    public void commandAction2(Widget source, int event, Object data, int action) {
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }
        if (36865 == event) {
            BrowserUi.showMenu(BrowserUi.addressMenu, 8193);
        } else if (null != source && source == FileDialog.getInstance()) {
            // Event 4010 from the file dialog finishes a save. Result 0x8001 equals the 32769 that
            // action 25 passes to FileDialog.open, and it leads to BrowserUtils.addBookmark. Any
            // other result is ignored.
            if (event == 4010) {
                FileDialog fDialog = FileDialog.getInstance();
                if (fDialog.getResult() == 0x8001) {
                    BrowserUtils.addBookmark(fDialog);
                }
            }
        } else if (source != BrowserUi.tabMenu && source != BrowserUi.contextMenu
                && source != BrowserUi.addressMenu && source != BrowserUi.mainMenu) {
            if (source == pageMenu) {
                // A selection change in the open list previews the selected tab: title and label
                // go to the status bar and the strip follows. The current tab does not change
                // until code 8 in handleKeyHeld. Null title or label shows as empty text.
                if (event == 261 && action == -1) {
                    int index = pageMenu.getSelectedIndex();
                    FormScreen page = ((LoadProgressHandler) tabs.get(index)).getPageView();
                    String url = page.getTitle();
                    if (url == null) {
                        url = "";
                    }
                    BrowserUi.statusBar.setTitle(url);
                    String label = page.getLabel();
                    if (label == null || label.length() < 0) {
                        label = "";
                    }
                    BrowserUi.statusBar.setInputText(label);
                    BrowserUi.statusBar.setComposing(true);
                    if (BrowserUi.statusBar.isIdle()) {
                        BrowserUi.statusBar.attachTo(host, false, false);
                    }
                    tabStrip.setSelectedIndex(index);
                }
            } else if (source == dialog && event == 258) {
                // Result 1 is the value paired with the first button label in the
                // ConfirmPopup.create call of action 36; any other result only drops the dialog.
                int result = dialog.applyAnchor();
                if (result == 1) {
                    int index = pageMenu.getSelectedIndex();
                    // The thumbnail is removed first, so newIndex is whatever the list selects
                    // after the removal. closeTab(index, false) then removes the tab without
                    // choosing a successor. selectTab(newIndex, false, true) keeps the new page
                    // disabled while the list is open and leaves the status bar unchanged.
                    ThumbnailPanel tabPanel = (ThumbnailPanel) pageMenu.getComponent(index);
                    pageMenu.removeComponent(tabPanel);
                    int newIndex = pageMenu.getSelectedIndex();
                    tabStrip.setItemCount(pageMenu.getComponentCount());
                    tabStrip.setSelectedIndex(pageMenu.getSelectedIndex());
                    closeTab(index, false);
                    // As in closeTab: cleared so that selectTab does not return early when the
                    // new selection has the index the current tab had.
                    currentIndex = -1;
                    selectTab(newIndex, false, true);
                }
                // The dialog reference is cleared whatever button was chosen, so the next 258 from
                // another source cannot match it.
                dialog = null;
            } else if (source == messageBox && event == 258) {
                messageBox = null;
            } else if (source == tabSwitcher && event == 258) {
                tabSwitcher = null;
            } else if (source == inputDialog && event == 258 && !dialogClosing) {
                // Only selected index 1 sends. Field 0x2001 holds the number and field 3 the text,
                // the ids used by showNumberDialog and showSmsDialog.
                if (inputDialog.getSelectedIndex() == 1) {
                    TextField numberInput = inputDialog.getItem(0x2001);
                    String number = numberInput.getText();
                    TextField message = inputDialog.getItem(3);
                    String text = message.getText();
                    unnamed.SmsSender sender = new unnamed.SmsSender(number, text);
                    (new Thread(sender)).start();
                }
            }
        } else if (event == 259) {
            // Actions 0 to 4 act as navigation keys: 0 gives key 1, 1 gives 6, 2 gives 2, 3 gives
            // 5 and 4 gives 8. The page gets the key first. If it does not take it, or the list is
            // open, the key is replayed through handleKeyHeld.
            switch (action) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                 {
                    int key = 1;
                    if (1 == action) {
                        key = 6;
                    } else if (2 == action) {
                        key = 2;
                    } else if (3 == action) {
                        key = 5;
                    } else if (4 == action) {
                        key = 8;
                    }
                    boolean handled = false;
                    if (!pageMenu.isEnabled() && null != currentPage) {
                        // On an input-locked page, actions 2 and 3 become history steps of -2 and
                        // -1 instead of keys, as in handleKeyReleased.
                        if (currentPage.isInputLocked() && (2 == action || 3 == action)) {
                            currentTab.gotoPage(2 == action ? -2 : -1);
                            handled = true;
                        } else {
                            handled = currentPage.isLoaded(key);
                        }
                    }
                    if (!handled) {
                        handleKeyHeld(key);
                    }
                    break;
                }

                default:
                 {
                    switch (action) {
                        case 5:
                            BrowserUi.showExitDialog();
                            break;
                        case 6:
                            HelpScreen.show(host, 1, 0);
                            break;
                        case 7:
                            showSmsDialog("", "");
                            break;
                        case 8:
                            BrowserUi.statusBar.finish(false, "");
                            break;
                        case 11:
                            host.showPageScreen(-1);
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
                            XBrowser.self.showHistoryScreen();
                            break;
                        case 16:
                            XBrowser.self.showDownloadScreen();
                            break;
                        case 17:
                            XBrowser.self.showSettingScreen(true);
                            break;
                        case 18:
                            // Same as key 103, but updateSession false makes selectTabInternal
                            // pass false to setComposing, so the separate call used there is not
                            // needed.
                            if (currentPage.isEnabled()) {
                                if (addTab(false) != null) {
                                    selectTabInternal(tabs.size() - 1, true, false, false);
                                } else {
                                    InfoPopup.show("Макс. 8 шт");
                                }
                            }
                            break;
                        case 19:
                        case 1005:
                            // Cycles forward and wraps around. For example, with 3 tabs and
                            // currentIndex 2, next is (2+1)%3 = 0. A single tab does nothing.
                            int tabCount = tabs.size();
                            if (tabCount > 1) {
                                int next = (currentIndex + 1) % tabCount;
                                selectTabInternal(next, true, false, true);
                            }
                            break;
                        case 20:
                            if (!pageMenu.isEnabled()) {
                                showTabList(true);
                            }
                            break;
                        case 21:
                            // closeTab ignores the call when only one tab is left, so the last tab
                            // cannot be closed this way.
                            closeTab(currentIndex, true);
                            break;
                        case 22:
                            // Rebuilds the tab menu for the focused item and opens it, only when
                            // the page is enabled and the menu is idle. Link items need
                            // VIEW_NORMAL or VIEW_FULL from getSelection, and saving an image
                            // needs VIEW_FULL, which getSelection returns for an ImageBlock.
                            if (currentPage.isEnabled() && BrowserUi.tabMenu.isIdle()) {
                                int selection = getSelection();
                                BrowserUi.contextMenu.applyAnchor();
                                BrowserUi.tabMenu.applyAnchor();
                                ToolbarRegistry registry = ToolbarRegistry.getInstance();
                                if (registry != null) {
                                    int code23 = registry.getButtonCode(23);
                                    BrowserUi.tabMenu.addItem(23, "Откр. в фон окне", code23, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    int code21 = registry.getButtonCode(21);
                                    BrowserUi.tabMenu.addItem(21, "Закрыть окно", code21, null, true);
                                    BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
                                    int code24 = registry.getButtonCode(24);
                                    BrowserUi.tabMenu.addItem(24, "Открыть ссылку", code24, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    int code25 = registry.getButtonCode(25);
                                    BrowserUi.tabMenu.addItem(25, "Сохр. файл", code25, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    int code26 = registry.getButtonCode(26);
                                    BrowserUi.tabMenu.addItem(26, "Сохр. изображ.", code26, null, (selection == BrowserUi.VIEW_FULL));
                                    BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
                                    int code27 = registry.getButtonCode(27);
                                    BrowserUi.tabMenu.addItem(27, "Доб. закладку", code27, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    BrowserUi.tabMenu.addItem(40, "Навигация", -1, BrowserUi.contextMenu, true);
                                    BrowserUi.tabMenu.addItem(46, "Размер шрифта", -1, BrowserUi.contextMenu, true);
                                    // With a registry, the SMS entry is enabled when the page has
                                    // a label. Without one, it is enabled when getSelection is not
                                    // VIEW_NONE.
                                    if (currentPage.getLabel() != null) {
                                        BrowserUi.tabMenu.addItem(28, "СМС", -1, BrowserUi.contextMenu, true);
                                    } else {
                                        BrowserUi.tabMenu.addItem(28, "СМС", -1, BrowserUi.contextMenu, false);
                                    }
                                } else {
                                    BrowserUi.tabMenu.addItem(23, "Откр. в фон окне", -1, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    BrowserUi.tabMenu.addItem(21, "Закрыть окно", 2293814, null, true);
                                    BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
                                    BrowserUi.tabMenu.addItem(24, "Открыть ссылку", -1, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    BrowserUi.tabMenu.addItem(25, "Сохр. файл", -1, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    BrowserUi.tabMenu.addItem(26, "Сохр. изображ.", -1, null, (selection == BrowserUi.VIEW_FULL));
                                    BrowserUi.tabMenu.addItem(-1, "", -1, null, false);
                                    BrowserUi.tabMenu.addItem(27, "Доб. закладку", 2293812, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                                    BrowserUi.tabMenu.addItem(40, "Навигация", -1, BrowserUi.contextMenu, true);
                                    BrowserUi.tabMenu.addItem(46, "Размер шрифта", -1, BrowserUi.contextMenu, true);
                                    BrowserUi.tabMenu.addItem(28, "СМС", -1, BrowserUi.contextMenu, (selection != BrowserUi.VIEW_NONE));
                                }
                                BrowserUi.tabMenu.setEventHandler(this);
                                BrowserUi.contextMenu.setEventHandler(this);
                                BrowserUi.showMenu(BrowserUi.tabMenu, 8194);
                            }
                            break;
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 28:
                        case 51:
                            // Link actions work on the focused Checkable's label. A focus that is
                            // missing or not Checkable does nothing.
                            Widget focused = currentPage.getFocusedItem();
                            if (focused != null && focused instanceof Checkable) {
                                String base = ((Checkable) focused).getLabel();
                                String rawUrl = base;
                                String basePath = currentPage.getBasePath();
                                String baseUrl;
                                int pathSep = basePath.lastIndexOf('/');
                                if (pathSep >= "http://".length() && pathSep < basePath.length() - 1) {
                                    baseUrl = basePath.substring(0, pathSep + 1);
                                } else {
                                    baseUrl = basePath;
                                }
                                String pageUrl = currentPage.getLabel();
                                System.out.println("page url = " + pageUrl);
                                // Action 26 works only when the focus is an ImageBlock. Any
                                // exception from the cast or the save ends in a popup.
                                if (action == 26) {
                                    try {
                                        ImageBlock imageBlock = (ImageBlock) focused;
                                        currentTab.saveImage(imageBlock);
                                    } catch (Exception e) {
                                        InfoPopup.show("4 - Сохр. файл");
                                    }
                                } else if (!base.equals("||imagedownloadable||") && !base.equals("") || action == 50) {
                                    String target;
                                    // Root-relative and dot-relative links resolve against the
                                    // full basePath, and fragments are appended to the page label.
                                    // Any other link resolves against the directory computed
                                    // above.
                                    if (base.startsWith("/") || base.startsWith("./") || base.startsWith("../")) {
                                        target = BrowserUtils.resolveUrl(base, basePath);
                                    } else if (base.startsWith("#")) {
                                        target = pageUrl + base;
                                    } else {
                                        target = BrowserUtils.resolveUrl(base, baseUrl);
                                    }

                                    // A target that is not URL-like is dropped without a message.
                                    if (BrowserUtils.isUrlLike(target)) {
                                        LoadProgressHandler newTab;
                                        switch (action) {
                                            // Action 23 opens the link in a background tab:
                                            // addTab(false) keeps the new page hidden and the
                                            // current tab unchanged, and the page label is passed
                                            // as the previous URL.
                                            case 23:
                                                newTab = addTab(false);
                                                if (newTab != null) {
                                                    openInTab(newTab, target,
                                                            pageUrl, 0);
                                                } else {
                                                    InfoPopup.show("Макс. 8 шт");
                                                }
                                                break;

                                            case 25:
                                                // With no profile, or a profile offset of 0, the
                                                // download is queued at once. A null result reads
                                                // status[0] to tell "already exists" from a plain
                                                // error. Otherwise a save dialog opens with the
                                                // download directory and file name, and its values
                                                // carry the target and any non-empty page URL.
                                                if (null == unnamed.BrowserSettings.profile || 0 == unnamed.BrowserSettings.profile.offset) {
                                                    boolean[] status = new boolean[1];
                                                    if (null == DownloadManager.getInstance().addDownload(status, target, pageUrl, "", true, true)) {
                                                        if (status[0]) {
                                                            InfoPopup.show("Уже существует");
                                                        } else {
                                                            InfoPopup.show("Ошибка");
                                                        }
                                                    } else {
                                                        InfoPopup.show("Добавл.");
                                                    }
                                                } else {
                                                    String name = BrowserUtils.extractFileName(target);
                                                    ObjectList values = new ObjectList();
                                                    values.add(target);
                                                    if (null != pageUrl && pageUrl.length() > 0) {
                                                        values.add(pageUrl);
                                                    }
                                                    FileDialog.open("Сохр файл",
                                                            this, false, false,
                                                            true,
                                                            false, true,
                                                            (DownloadManager.getInstance().getDirectory() != null)
                                                            ? DownloadManager.getInstance().getDirectory() : "",
                                                            name != null
                                                            ? name : "",
                                                            "", 32769, values);
                                                }
                                                break;

                                            case 24:
                                                if (rawUrl != null && rawUrl.length() > 0) {
                                                    // Action 24 shows the resolved target for 5000 ms.
                                                    InfoPopup.showTimed(target, 5000);
                                                } else {
                                                    InfoPopup.show("5 - Сохр. изображ.");
                                                }
                                                break;

                                            case 51:
                                            case 28:
                                                // The SMS text starts with the focused text item's
                                                // text, or a fixed name for images or other items,
                                                // followed by the target.
                                                String contactName = "Ссылка";
                                                if (focused != null && focused instanceof unnamed.TextItem) {
                                                    unnamed.TextItem textItem = (unnamed.TextItem) focused;
                                                    contactName = textItem.getText();
                                                } else if (focused != null && focused instanceof ImageBlock) {
                                                    contactName = "Изобр. Ссылка";
                                                }
                                                showNumberDialog(contactName, target, "СМС");
                                                break;
                                        }
                                    }
                                } else {
                                    InfoPopup.show("5 - Сохр. изображ.");
                                }
                            }
                            break;

                        case 27:
                            currentTab.shareCurrentPage();
                            break;

                        case 29:
                        case 30: {
                            // Action 29 scrolls to the top with item 0; action 30 passes
                            // Integer.MAX_VALUE as the item.
                            currentPage.scrollToItem(action == 29 ? 0:
                                Integer.MAX_VALUE, Integer.MAX_VALUE);
                            break;
                        }
                        case 31:
                        case 32:
                             {
                            // Action 31 steps forward and 32 steps back in history; action 33
                            // below reloads the current entry through offset 0.
                            scrollPage(action == 32 ? -1 : 1);
                            break;
                        }
                        case 33:
                             {
                            scrollPage(0);
                            break;
                        }
                        case 34:
                            currentTab.compactImageList();
                            break;

                        case 35:
                            // Type 2 makes showMessage use the page-info layout rather than the
                            // error layout used for types 0 and 1.
                            showMessage(2, currentPage.getTitle(), currentPage.getLabel(), currentPage.getUrl());
                            break;

                        case 36:
                            // Inside the list, deleting asks for confirmation only when more than
                            // one thumbnail is left. Outside the list, the current tab closes at
                            // once, which still keeps the last tab.
                            if (pageMenu.isEnabled()) {
                                if (pageMenu.getComponentCount() > 1) {
                                    dialog = ConfirmPopup.create("", 1, "Удалить", 2, "Отмена", 2, this, null, false, 108, 36);
                                }
                            } else {
                                closeTab(currentIndex, true);
                            }
                            break;

                        case 37:
                            // Mode 3 only hides the clock. Other modes show it when stopped and
                            // refresh it when running.
                            if (3 == unnamed.BrowserSettings.initialDefaultIndex) {
                                if (ClockWidget.isRunning2()) {
                                    ClockWidget.hide();
                                }
                            } else if (!ClockWidget.isRunning2()) {
                                int x = 0;
                                int y = 0;
                                int width = 0;
                                int height = 0;
                                unnamed.BrowserSettings.clampLayout();
                                int lenCol = unnamed.BrowserSettings.initialMargin;
                                int widCol = unnamed.BrowserSettings.initialOffsetX;
                                int lenRow = unnamed.BrowserSettings.initialLineSpacing;
                                int widRow = unnamed.BrowserSettings.initialMarginTop;
                                if (0 == unnamed.BrowserSettings.initialDefaultIndex) {
                                    // Mode 0 centres the clock. For example, a 240x320 host with a
                                    // 200x100 dialog gives x = 20 and y = 110. Modes 1 and 2 pin
                                    // it to the bottom right and take their grid values from other
                                    // settings.
                                    x = (host.getWidth() - unnamed.BrowserSettings.initialDialogWidth) / 2;
                                    y = (host.getHeight() - unnamed.BrowserSettings.initialDialogHeight) / 2;
                                    width = unnamed.BrowserSettings.initialDialogWidth;
                                    height = unnamed.BrowserSettings.initialDialogHeight;
                                } else if (1 == unnamed.BrowserSettings.initialDefaultIndex) {
                                    x = host.getWidth() - unnamed.BrowserSettings.initialButtonWidth - 4;
                                    y = host.getHeight() - unnamed.BrowserSettings.initialButtonHeight - 4;
                                    width = unnamed.BrowserSettings.initialButtonWidth;
                                    height = unnamed.BrowserSettings.initialButtonHeight;
                                    lenCol = unnamed.BrowserSettings.initialGridCols;
                                    widCol = unnamed.BrowserSettings.initialGridScale;
                                    lenRow = unnamed.BrowserSettings.initialGridScale;
                                    widRow = unnamed.BrowserSettings.initialGridStep;
                                } else if (2 == unnamed.BrowserSettings.initialDefaultIndex) {
                                    x = host.getWidth() - unnamed.BrowserSettings.initialItemWidth;
                                    y = host.getHeight() - unnamed.BrowserSettings.initialItemHeight - 4;
                                    width = unnamed.BrowserSettings.initialItemWidth;
                                    height = unnamed.BrowserSettings.initialItemHeight;
                                    lenCol = unnamed.BrowserSettings.initialGridInset;
                                    widCol = unnamed.BrowserSettings.initialGridDepth;
                                    lenRow = unnamed.BrowserSettings.initialGridBorder;
                                    widRow = unnamed.BrowserSettings.initialGridCorner;
                                }
                                ClockWidget.show(x, y, width, height, this,
                                        unnamed.BrowserSettings.initialDefaultIndex,
                                        unnamed.BrowserSettings.initialTimeoutMs,
                                        unnamed.BrowserSettings.initialFocusIndex,
                                        unnamed.BrowserSettings.initialSelectedIndex,
                                        lenCol, widCol, lenRow, widRow,
                                        unnamed.BrowserSettings.initialBackground);
                            } else {
                                ClockWidget.refresh();
                            }
                            break;

                        case 38:
                            System.out.println("Unimplemented!");
                            break;

                        case 47:
                        case 48:
                        case 49:
                             {
                            // Maps 47, 48 and 49 to homeMode 0, 1 and 2, then reloads the current
                            // history entry through switchTab(0, true) so the change shows. The
                            // submenu for 46 disables the entry of the mode already active.
                            unnamed.BrowserSettings.homeMode = action == 47 ? 0
                                    : (action == 48 ? 1 : 2);
                            switchTab(0, true);
                            break;
                        }
                        case 50:
                             {
                            // Sends the current entry's address: the URL, or the alias when the
                            // URL is null or empty. The host name, or empty text, comes first.
                            SiteRecord tab = currentTab.getCurrentEntry();
                            if (null != tab) {
                                String contactName = tab.getHostName() == null ? "" : tab.getHostName();
                                showNumberDialog(
                                        contactName,
                                        tab.getUrl() == null || tab.getUrl().length() == 0 ? tab.getAlias() : tab.getUrl(),
                                        "СМС");
                            }
                            break;
                        }
                        case 1006:
                            // reloadPage stops the current load and resets the bars; it does not
                            // start a new load.
                            this.reloadPage();
                            break;
                    }
                    break;
                }
            }
        } else {
            // Events from the shared menus other than 259. 0x101 switches the navigation icons to
            // select/close. 0x4001 restores menu/close while loading and hides the bar otherwise.
            // 0x4002 from the tab menu fills contextMenu as the submenu of item 40, 46 or 28.
            if (event == 0x101 && source != BrowserUi.contextMenu) {
                BrowserUi.navigationBar.showWithIcons(host, IconCommandScreen.selectIcon, IconCommandScreen.closeIcon);
            } else if (event == 0x4001 && source != BrowserUi.contextMenu) {
                if (currentTab.isLoading()) {
                    BrowserUi.navigationBar.showWithIcons(host, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
                } else {
                    BrowserUi.navigationBar.finishHiding();
                }
            } else if (event == 0x4002 && source == BrowserUi.tabMenu && data == BrowserUi.contextMenu) {
                int selection = getSelection();
                BrowserUi.contextMenu.applyAnchor();
                if (action == 40) {
                    ToolbarRegistry registry = ToolbarRegistry.getInstance();
                    if (registry != null) {
                        int code34 = registry.getButtonCode(34);
                        // Image reload and the top/bottom entries are enabled only when the page
                        // has a label.
                        if (currentPage.getLabel() != null) {
                            BrowserUi.contextMenu.addItem(34, "Перезагр. изображ.", code34, null, true);
                        } else {
                            BrowserUi.contextMenu.addItem(34, "Перезагр. изображ.", code34, null, false);
                        }
                        int code33 = registry.getButtonCode(33);
                        BrowserUi.contextMenu.addItem(33, "Обновить", code33, null, true);
                        int code32 = registry.getButtonCode(32);
                        BrowserUi.contextMenu.addItem(32, "Назад", code32, null, true);
                        int code31 = registry.getButtonCode(31);
                        BrowserUi.contextMenu.addItem(31, "Вперед", code31, null, true);
                        int code29 = registry.getButtonCode(29);
                        if (currentPage.getLabel() != null) {
                            BrowserUi.contextMenu.addItem(29, "В начало страницы", code29, null, true);
                            int code30 = registry.getButtonCode(30);
                            BrowserUi.contextMenu.addItem(30, "В конец стр.", code30, null, true);
                        } else {
                            BrowserUi.contextMenu.addItem(29, "В начало страницы", code29, null, false);
                            int code30 = registry.getButtonCode(30);
                            BrowserUi.contextMenu.addItem(30, "В конец стр.", code30, null, false);
                        }
                        int code35 = registry.getButtonCode(35);
                        BrowserUi.contextMenu.addItem(35, "Свойства страницы", code35, null, true);
                    } else {
                        // Without a registry, only refresh, back and forward get fixed shortcut
                        // codes, and every entry is enabled.
                        BrowserUi.contextMenu.addItem(34, BrowserUi.menuLabelTexts[34], -1, null, true);
                        BrowserUi.contextMenu.addItem(33, BrowserUi.menuLabelTexts[33], 42, null, true);
                        BrowserUi.contextMenu.addItem(32, BrowserUi.menuLabelTexts[32], 55, null, true);
                        BrowserUi.contextMenu.addItem(31, BrowserUi.menuLabelTexts[31], 57, null, true);
                        BrowserUi.contextMenu.addItem(29, BrowserUi.menuLabelTexts[29], -1, null, true);
                        BrowserUi.contextMenu.addItem(30, BrowserUi.menuLabelTexts[30], -1, null, true);
                        BrowserUi.contextMenu.addItem(35, BrowserUi.menuLabelTexts[35], -1, null, true);
                    }
                } else if (action == 46) {
                    BrowserUi.contextMenu.addItem(47, BrowserUi.menuLabelTexts[47], -1, null, unnamed.BrowserSettings.homeMode != 0);
                    BrowserUi.contextMenu.addItem(48, BrowserUi.menuLabelTexts[48], -1, null, unnamed.BrowserSettings.homeMode != 1);
                    BrowserUi.contextMenu.addItem(49, BrowserUi.menuLabelTexts[49], -1, null, unnamed.BrowserSettings.homeMode != 2);
                } else if (action == 28) {
                    BrowserUi.contextMenu.addItem(50, "Адрес страницы", -1, null, true);
                    BrowserUi.contextMenu.addItem(51, "Текущ ссылку", -1, null, (selection == BrowserUi.VIEW_NORMAL || selection == BrowserUi.VIEW_FULL));
                }
                BrowserUi.contextMenu.setEventHandler(this);
            }
        }
    }

    LoadProgressHandler getCurrentTab() {
        return currentTab;
    }

    /**
     * Stops any earlier load on that tab and runs the garbage collector before the new request, so
     * the old page's memory can be freed first.
     */
    void openInTab(LoadProgressHandler tab, String targetUrl, String prevUrl, int savePrevUrl) {
        tab.stopLoading();
        System.gc();
        tab.openUrl(targetUrl, prevUrl, savePrevUrl, false, false, true);
    }

    void openNewTab(String targetUrl, String label, int metaFlags) {
        // addTab(true) leaves the new page off the host; syncTabIcons adds pages the host lacks.
        // selectTab makes the tab current silently before the URL is opened.
        LoadProgressHandler tab = addTab(true);
        if (tab != null) {
            selectTab(tabs.size() - 1, true, true);
            openInTab(tab, targetUrl, label, 0);
        } else {
            InfoPopup.show("Макс. 8 шт");
        }
    }

    void openBlankTab() {
        if (addTab(true) != null) {
            // When memory is short, a popup appears and the current tab's load is stopped. The new
            // tab stays in the list but is not selected.
            if (!BrowserUtils.hasFreeMemory()) {
                InfoPopup.show("Не хватает памяти. Уменьш. кол. окон!");
                currentTab.stopLoading();
            } else {
                // A blank tab gets an empty title and address and the bar in normal mode.
                selectTab(tabs.size() - 1, true, true);
                BrowserUi.statusBar.setTitle("");
                BrowserUi.statusBar.setInputText("");
                BrowserUi.statusBar.switchMode(false, false);
            }
        } else {
            InfoPopup.show("Макс. 8 шт");
        }
    }

    /** The corner counter, "current/count", built again for the current index and tab count. */
    private void rebuildPageIndicator() {
        if (pageIndicator != null) {
            pageIndicator.finishHiding();
        }
        // The old indicator is hidden first, so only one counter is shown at a time.
        pageIndicator = new PageIndicator(this, currentIndex, tabs.size(), null);
        PageIndicator.refreshPage(pageIndicator);
    }

    /**
     * Showing the list builds one thumbnail per tab from page snapshots, in tab order, and
     * disables the current page so keys reach the list. Hiding removes the thumbnails, re-enables
     * the current page, drops any pending delete dialog and rebuilds the corner counter. A call
     * that matches the current state changes nothing but the tip.
     */
    void showTabList(boolean show) {
        // Only a real change acts. Opening an open list or closing a closed one skips straight to
        // tip 32.
        if (!show || pageMenu.isEnabled()) {
            if (!show && pageMenu.isEnabled()) {
                pageMenu.setEventHandler((CommandListener2) null);
                // Thumbnails are removed one by one before removeAll, leaving the list empty for
                // the next opening.
                while (pageMenu.getComponentCount() > 0) {
                    ThumbnailPanel draw = (ThumbnailPanel) pageMenu.getComponent(0);
                    pageMenu.removeComponent(draw);
                }
                pageMenu.removeAll();
                pageMenu.setEnabled(false);
                tabStrip.setEnabled(false);
                // The status bar is switched back on for input; opening the list switched it off.
                BrowserUi.statusBar.setEnabled3(true);
                dialog = null;
                System.gc();
                // The current page takes input again after the list closes.
                currentPage.setEnabled(true);
                rebuildPageIndicator();
            }
        } else {
            currentPage.setEnabled(false);
            for (int j = 0; j < tabs.size(); ++j) {
                LoadProgressHandler handler = (LoadProgressHandler) tabs.get(j);
                // Each thumbnail is a fresh snapshot, so it shows the page as it is when the list
                // opens.
                BitmapImage bmp = handler.getPageView().createSnapshot();
                ThumbnailPanel result = new ThumbnailPanel(this, bmp);
                pageMenu.addComponent(result);
            }
            // The list and strip start on the current tab, and the strip is centred for the new
            // item count.
            pageMenu.setSelectedIndex(currentIndex);
            tabStrip.setItemCount(tabs.size());
            tabStrip.setSelectedIndex(currentIndex);
            tabStrip.x = (host.getWidth() - tabStrip.getWidth()) / 2;
            pageMenu.setEnabled(true);
            tabStrip.setEnabled(true);
            pageMenu.setEventHandler(this);
            System.gc();
            BrowserUi.statusBar.setComposing(true);
            BrowserUi.statusBar.setEnabled3(false);
            if (BrowserUi.statusBar.isIdle()) {
                BrowserUi.statusBar.attachTo(host, false, false);
            }
            // Opening shows tip 34 and then, like every call, tip 32.
            HelpScreen.show(host, 1, 34, 3);
        }
        HelpScreen.show(host, 1, 32, 3);
    }

    /**
     * Adds each tab page that the host does not yet hold, such as pages of tabs made by
     * addTab(true). Pages already present are skipped, so repeat calls add nothing.
     */
    void syncTabIcons() {
        for (int j = 0; j < tabs.size(); ++j) {
            LoadProgressHandler handler = (LoadProgressHandler) tabs.get(j);
            FormScreen page = handler.getPageView();
            if (host.indexOf2(page) == -1) {
                host.addComponent((Widget) page);
            }
        }
    }

    /**
     * Builds a new box, 210x230 in landscape or 280x180 in portrait, and shows it only if it is
     * idle. It is centred 20 pixels below the middle, and the status bar is hidden while it is up.
     */
    public void showMessage(int type, String title, String message, String subMessage) {
        if (DisplayManager.isLandscape()) {
            messageBox = new BrowserDialog(this, 210, 230, null);
        } else {
            messageBox = new BrowserDialog(this, 280, 180, null);
        }
        if (messageBox.isIdle()) {
            if (type == 0 || type == 1) {
                BrowserDialog.showErrorIn(messageBox, type, title, message);
            } else {
                BrowserDialog.showPageInfoIn(messageBox, title, message, subMessage);
            }
            messageBox.startShowEffect(4098, new int[]{(host.getWidth() - messageBox.getWidth()) / 2, (host.getHeight() - messageBox.getHeight()) / 2 + 20, 4132});
            messageBox.attachTo(host, false, false);
            BrowserUi.statusBar.finishHiding();
        }
    }

    private void showNumberDialog(final String contactName, final String contactNumber, final String dialogTitle) {
        inputDialog = new BookmarkDialog(DisplayManager.getWidth() * 9 / 10, 200, dialogTitle, BrowserUi.cell1x8, null, false, 8, 0xFFFFFF);
        inputDialog.setEventHandler(this);
        inputDialog.setBackgroundColor(0);
        inputDialog.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");
        numberField = inputDialog.getItem(0x2001);
        numberField.setSize(inputDialog.getWidth() - 70, numberField.getHeight());
        numberField.x = 60;
        numberField.y = BrowserUi.cell1x8.lineHeight() + 10;
        applyDialogStyle(numberField, false);
        StringBuffer buffer = new StringBuffer();
        buffer.append("");
        buffer.append(contactName);
        buffer.append(contactNumber);
        buffer.append("");
        final String text = buffer.toString();
        // Item 3 is the field that commandAction2 reads as the message text.
        inputDialog.addTextField(3, 60, 100, true, text);
        messageLabel = inputDialog.getItem(3);
        messageLabel.setSize(numberField.getWidth() + 60, 100);
        messageLabel.x = 4;
        messageLabel.y = numberField.y + numberField.getHeight() + 8;
        applyDialogStyle(messageLabel, true);
        inputDialog.startShowEffect(4098, new int[]{(DisplayManager.getWidth() - inputDialog.getWidth()) / 2, (DisplayManager.getHeight() - inputDialog.getHeight()) / 2, 4131});
        inputDialog.attachTo(host, false, false);
        // Reset after the dialog is attached, so only a right-soft-key close from now on
        // suppresses sending.
        dialogClosing = false;

    }

    /**
     * Same layout as showNumberDialog but always titled for SMS. Action 7 passes two empty
     * strings, so the message starts empty.
     */
    private void showSmsDialog(final String contactName, final String contactNumber) {
        inputDialog = new BookmarkDialog(DisplayManager.getWidth() * 9 / 10, 200, "СМС", BrowserUi.cell1x8, null, false, 8, 0xFFFFFF);
        inputDialog.setEventHandler(this);
        inputDialog.setBackgroundColor(0);
        inputDialog.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");
        numberField = inputDialog.getItem(0x2001);
        numberField.setSize(inputDialog.getWidth() - 70, numberField.getHeight());
        numberField.x = 60;
        numberField.y = BrowserUi.cell1x8.lineHeight() + 10;
        applyDialogStyle(numberField, false);
        StringBuffer buffer = new StringBuffer();
        buffer.append(contactName);
        buffer.append(contactNumber);
        final String text = buffer.toString();
        inputDialog.addTextField(3, 60, 100, true, text);
        messageLabel = inputDialog.getItem(3);
        messageLabel.setSize(numberField.getWidth() + 60, 100);
        messageLabel.x = 4;
        messageLabel.y = numberField.y + numberField.getHeight() + 8;
        applyDialogStyle(messageLabel, true);
        inputDialog.startShowEffect(4098, new int[]{(DisplayManager.getWidth() - inputDialog.getWidth()) / 2, (DisplayManager.getHeight() - inputDialog.getHeight()) / 2, 4131});
        inputDialog.attachTo(host, false, false);
        dialogClosing = false;
    }

    /**
     * Gives a dialog text field the dark colour set. Multi-line fields also get selection lines.
     */
    public static void applyDialogStyle(final TextField t, final boolean isMultiLine) {
        t.setClearButtonColors(0xF2F2F2, 0xA0A0A0);
        t.scrollToCursor(0xFFFFFF);
        t.setClearIconColor(0xA0A0A0);
        t.setBackgroundColors(0x202020, 0x404040);
        t.setTextColor(0xFFffff);
        t.setDropdownColors(BrowserUi.themeIndex, 0);
        if (isMultiLine) {
           t.setSelectionLines(true, 0x303030, 0x303030);
        }
    }

    /**
     * Moves through the current tab's history rather than between tabs. An entry is peeked with
     * true and fetched with false, and only an entry with an alias is loaded. An entry with a
     * locale is resubmitted as a form; any other is opened as a URL. Offset 0 reloads, negative
     * goes back, positive goes forward.
     */
    public boolean switchTab(int offset, boolean isForward) {
        SiteRecord entry = currentTab.getHistoryEntry(offset, true);
        if (entry != null && entry.alias != null) {
            currentTab.stopLoading();
            System.gc();
            SiteRecord record = currentTab.getHistoryEntry(offset, false);
            if (record.locale == null) {
                // The fourth argument is true for any nonzero offset or when the caller passes
                // isForward.
                currentTab.openUrl(record.getAlias(),
                        record.getUrl(),
                        record.getType(), isForward || offset != 0, false, true);
            } else {
                currentTab.submitForm(record.getAlias(),
                        record.getQuery(),
                        record.getCategory(),
                        record.getLocale(),
                        record.getType(), isForward || offset != 0, false);
            }
            // The host name replaces the status-bar title only when the entry has one.
            if (record.hostName != null) {
                BrowserUi.statusBar.setTitle(record.hostName);
            }
            HelpScreen.show(host, 1, 32, 3);
            // The return value tells scrollPage callers whether the step happened; false lets
            // handleKeyHeld fall back to the home page.
            return record.alias != null;
        }

        return false;
    }

    /**
     * Relayouts for the current host size: it closes the list, resizes every page, reloads the
     * current entry, and places the list, the strip and any visible corner counter again with the
     * constructor's percentages and offsets.
     */
    public void onShow() {
        showTabList(false);

        boolean landscape = DisplayManager.isLandscape();
        if (tabs != null) {
            for (int i = 0; i < tabs.size(); ++i) {
                ((LoadProgressHandler) tabs.get(i)).getPageView().setSize(host.getWidth(), host.getHeight());
            }
            if (currentTab != null) {
                // switchTab(0, true) reloads the current history entry so the page is laid out at
                // the new size.
                this.switchTab(0, true);
            }
        }

        if (pageMenu != null) {
            pageMenu.setSize(host.getWidth(), host.getHeight() * (landscape ? 70 : 67) / 100 + 20);
            pageMenu.y = landscape ? 60 : smallBarHeight;

            int margin = (pageMenu.getWidth() - currentPage.getWidth() * (landscape ? 70 : 67) / 100) / 2;

            if (landscape) {
                pageMenu.setPadding(26, margin, margin, margin, margin);
            } else {
                pageMenu.setPadding(36, margin, margin, margin, margin);
            }
        }

        if (tabStrip != null) {
            tabStrip.x = (host.getWidth() - tabStrip.getWidth()) / 2;
            if (landscape) {
                tabStrip.y = host.getHeight() - tabStrip.getHeight() - 4;
            } else {
                tabStrip.y = host.getHeight() - tabStrip.getHeight() - 2;
            }
        }

        if (pageIndicator != null && !pageIndicator.isIdle()) {
            // Only a visible counter is moved, to the bottom-right corner.
            pageIndicator.x = host.getWidth() - pageIndicator.getWidth();
            pageIndicator.y = host.getHeight() - pageIndicator.getHeight();
        }
    }

    /**
     * Classifies the focus for menu enabling. A missing, disabled or empty page, or a label that
     * is not URL-like, gives VIEW_NONE. A TextItem gives VIEW_NORMAL and an ImageBlock gives
     * VIEW_FULL. Any other focus keeps SUBTYPE_MAX, and an exception prints and returns the value
     * set so far.
     */
    public int getSelection() {
        int result = BrowserUi.SUBTYPE_MAX;
        try {
            if (currentPage == null || !currentPage.isEnabled()
                    || currentPage.getContentHeight() <= 0
                    || !BrowserUtils.isUrlLike(currentPage.getLabel())) {
                result = BrowserUi.VIEW_NONE;
            } else {
                Widget item = currentPage.getFocusedItem();
                Checkable checkable = (Checkable) item;
                if (item != null && checkable != null) {
                    if (item instanceof unnamed.TextItem) {
                        result = BrowserUi.VIEW_NORMAL;
                    } else if (item instanceof ImageBlock) {
                        ImageBlock imageBlock = (ImageBlock) item;
                        if (imageBlock != null) {
                            result = BrowserUi.VIEW_FULL;
                        } else {
                            result = BrowserUi.VIEW_COMPACT;
                        }
                    }
                }
            }
        } catch (Exception t) {
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Steps through history by the given offset without the forward flag.
     */
    public boolean scrollPage(int direction) {
        return switchTab(direction, false);
    }

    /**
     * Returns null once eight tabs exist, so a ninth is refused. Hidden tabs get a disabled page
     * put on the host right away; visible ones are left for the caller. The corner counter is
     * rebuilt for the new count either way.
     */
    private LoadProgressHandler addTab(boolean visible) {
        if (tabs.size() >= 8) {
            return null;
        }
        LoadProgressHandler newTab = new LoadProgressHandler(host, this);
        tabs.add(newTab);
        if (!visible) {
            FormScreen page = newTab.getPageView();
            page.setEnabled(false);
            host.addComponent((Widget) page);
        }
        rebuildPageIndicator();
        return newTab;
    }

    /**
     * Refuses to close the last tab or an out-of-range index. Otherwise it removes the tab, stops
     * its load, takes its page off the host and resets the form. With refresh set and the current
     * tab closed, it picks the tab at the same index, or the new last one. For example, closing
     * index 2 of 3 selects 1, and closing index 0 selects the new index 0.
     */
    private void closeTab(int index, boolean refresh) {
        if (tabs.size() < 2 || index < 0 || index >= tabs.size()) {
            return;
        }
        LoadProgressHandler handler = (LoadProgressHandler) tabs.get(index);
        FormScreen page = handler.getPageView();
        tabs.removeAt(index);
        handler.stopLoading();
        if (host.indexOf2(page) != -1) {
            host.removeComponent(page);
        }
        page.resetForm();
        if (refresh && index == currentIndex) {
            currentTab = null;
            currentPage = null;
            // -1 lets selectTabInternal accept the index just freed, which would otherwise equal
            // the old currentIndex and return early.
            currentIndex = -1;
            // The new page stays disabled while the list is open, so the list keeps input.
            selectTab(Math.min(index, tabs.size() - 1), !pageMenu.isEnabled(), false);
        }
        System.gc();
    }

    private void selectTab(int index, boolean visible, boolean silent) {
        selectTabInternal(index, visible, silent, true);
    }

    /**
     * Does nothing for the index already current or an out-of-range index. It disables the old
     * page and saves the status bar's progress into the old tab's loadState, then switches. Unless
     * silent, it repaints the bar, tab bar and navigation bar from the new tab's loadState and
     * history entry. With the list closed it then shows the switch popup and rebuilds the counter.
     */
    private void selectTabInternal(int index, boolean visible, boolean silent, boolean updateSession) {
        if (index == currentIndex || index < 0 || index >= tabs.size()) {
            return;
        }
        if (currentPage != null) {
            currentPage.setEnabled(false);
        }
        if (currentTab != null) {
            // The mode bits are kept and the bar's progress becomes the low byte; a false
            // applyAnchor clears the state. For example, mode 0x0100 with progress 73 is stored as
            // 0x0100 | 73.
            currentTab.loadState = BrowserUi.statusBar.applyAnchor()
                    ? (currentTab.loadState & 0xff00)
                    | BrowserUi.statusBar.getProgress() : 0;
        }
        currentIndex = index;
        currentTab = (LoadProgressHandler) tabs.get(currentIndex);
        currentPage = currentTab.getPageView();
        if (visible) {
            currentPage.setEnabled(true);
        }
        try {
            if (!silent) {
                // The same mode test as updateCommands: idle tabs get slot 2 back as item 6 and no
                // navigation bar, while loading tabs get item 2 in slot 6 and the menu/close
                // icons.
                if ((0xff00 & currentTab.loadState) == 0) {
                    BrowserUi.statusBar.switchMode(false, true);
                    if (BrowserUi.tabBar != null) {
                        BrowserUi.tabBar.replaceItem(2, 6, BrowserUi.menuGroupLabels[6][0], BrowserUi.menuIcons[6]);
                    }
                    BrowserUi.navigationBar.finishHiding();
                } else {
                    BrowserUi.statusBar.switchMode(true, true);
                    BrowserUi.statusBar.setAlphaValue(0xff & currentTab.loadState);
                    if ((0xff00 & currentTab.loadState) == 256) {
                        BrowserUi.statusBar.resizeContent(20, 10);
                    } else {
                        BrowserUi.statusBar.resizeContent(3, 100);
                    }
                    if (BrowserUi.tabBar != null) {
                        BrowserUi.tabBar.replaceItem(6, 2, BrowserUi.menuGroupLabels[2][0], BrowserUi.menuIcons[2]);
                    }
                    BrowserUi.navigationBar.showWithIcons(host, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
                }
                String hostname = null;
                String url = null;
                SiteRecord entry = currentTab.getCurrentEntry();
                if (entry != null) {
                    hostname = entry.getHostName();
                    if (entry.getUrl() != null) {
                        // An empty URL falls back to the alias, and a null URL uses the alias
                        // directly.
                        url = entry.getUrl().length() == 0 ? entry.getAlias() : entry.getUrl();
                    } else {
                        url = entry.getAlias();
                    }
                }
                BrowserUi.statusBar.setTitle(hostname);
                BrowserUi.statusBar.setInputText(url);
                // updateSession is passed straight through. Only action 18 passes false, which
                // ends composing on the newly opened tab.
                BrowserUi.statusBar.setComposing(updateSession);
                if (BrowserUi.statusBar.isIdle()) {
                    BrowserUi.statusBar.attachTo(host, false, false);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // True only while the tab list is closed. Inside the list the thumbnails and strip already
        // show the position, so no popup or counter is built.
        if (pageMenu == null || !pageMenu.isEnabled() && pageMenu != null) {
            if (!silent) {
                if (tabSwitcher != null) {
                    tabSwitcher.finishHiding();
                }
                tabSwitcher = new ProgressPopup(this, currentIndex, tabs.size(), this, null);
                ProgressPopup.anchor(tabSwitcher);
            }
            rebuildPageIndicator();
        }
        // A visible history panel has its timer cleared and is closed whenever the tab changes.
        if (!BrowserUi.historyPanel.isIdle()) {
            BrowserUi.historyPanel.setTimed(false, 0L);
            BrowserUi.historyPanel.finishHiding();
        }
        if (!silent) {
            HelpScreen.show(host, 1, 33, 3);
        }
    }

    /**
     * Stops the current tab's load and resets the bars. Tab-bar slot 2 becomes item 6 with a fixed
     * label, and the status bar returns to normal mode and is hidden.
     */
    public void reloadPage() {
        if (BrowserUi.tabBar != null) {
            BrowserUi.tabBar.replaceItem(2, 6, "Обновить", BrowserUi.menuIcons[6]);
        }
        BrowserUi.statusBar.switchMode(false, false);
        BrowserUi.navigationBar.finishHiding();
        BrowserUi.statusBar.finishHiding();
        currentTab.stopLoading();
    }

}
