/*
 * Builds a carousel home screen over a host browser screen: six items sit in a horizontally
 * scrolling ListContainer, with an ImageStrip indicator below it. The constructor cuts a frame
 * texture into three strips, derives colours and creates the items. setActive backs up TextItem's
 * static text styles, installs its own and attaches the container and strip to the host; dispose
 * restores those backups and detaches everything, so the two calls come in pairs. Key handlers
 * move or activate the selection, commandAction2 routes events from panels, dialogs, menus and the
 * container, and onShow re-lays out the items for the current orientation.
 */
package com.pellanex.xbrowser;

import unnamed.CommandListener2;
import unnamed.DisplayManager;
import unnamed.BookmarkDialog;
import unnamed.ColorFilter;
import unnamed.DownloadManager;
import unnamed.FileDialog;
import unnamed.FinanceWidget;
import unnamed.FlagQuery;
import unnamed.FormScreen;
import unnamed.HelpScreen;
import unnamed.IconCommandScreen;
import unnamed.ImageStrip;
import unnamed.InfoPopup;
import unnamed.ListContainer;
import unnamed.ObjectList;
import unnamed.PopularPanel;
import unnamed.PopupMenu2;
import unnamed.SplashScreen;
import unnamed.TextField;
import unnamed.TextItem;
import unnamed.ToolbarRegistry;
import unnamed.UpdateScreen;
import unnamed.BaseView;
import unnamed.Widget;
import unnamed.Platform;
import unnamed.WeatherScreen;
import unnamed.HoroscopeWidget;
import unnamed.NewsScreen;
import unnamed.BrowserSettings;
import unnamed.SmsSender;

/**
 * Registers itself as event handler on four of its panels, the container, its dialogs and the
 * shared address and tab menus; commandAction2 tells these sources apart by comparing the widget
 * it receives.
 */
public class HomeScreen2 extends AbstractScreen implements CommandListener2{

    public static int whiteColor = 0xFFFFFF;
    /**
     * Both are blends of the opaque theme colour with white, at level 60 and 80, computed in the
     * constructor; selectedColor uses the higher level.
     */
    public static int normalColor, selectedColor;
    /**
     * Holds three equal-height horizontal strips of the frame texture, top, middle and bottom. It
     * is static and shared, set to null by dispose and rebuilt by the constructor and onShow.
     */
    public static unnamed.BitmapImage[] frameImages;
    /**
     * Output of a white ColorFilter applied to BrowserUi.searchIcon; it is created in the
     * constructor and released in dispose.
     */
    public static unnamed.BitmapImage backgroundImage;
    private ListContainer menuContainer;
    private ImageStrip bottomBar;
    private BookmarkDialog dialog;
    private TextField numberField;
    private TextField secondField;
    /**
     * Disabled input box as wide as the frame; it is created in the constructor and set to null in
     * dispose.
     */
    public static unnamed.InputBox titleLabel;
    /**
     * Read by handleKeyHeld, which opens the info dialog only while this is null; commandAction2
     * drops it on action 258, and dispose hides it and drops it.
     */
    private unnamed.AdWidgetPage memoryWarning = null;
    /**
     * SplashScreen created by showInfoDialog; set back to null when it reports action 258 or when
     * dispose hides it.
     */
    private SplashScreen progressDialog = null;
    /**
     * Panels built with the orientation's frame height. Their index in the container comes from
     * the constructor's add order (newTabItem 0, exitItem 1, favoritesItem 2, historyItem 3,
     * settingsItem 4), not from field order.
     */
    private WeatherScreen newTabItem;
    private HoroscopeWidget historyItem;
    private FinanceWidget favoritesItem;
    private UpdateScreen settingsItem;
    private NewsScreen exitItem;
    /**
     * Selection restored into the container each time setActive runs.
     */
    private int focusIndex = 0;
    /**
     * Copy of the constructor's focusItem argument. In handleKeyHeld the right soft key navigates
     * when it is 0xc and shows the page screen with HomePage.BACK_ACTION when it is 5.
     */
    private int menuType;
    /**
     * Backups of TextItem statics, so dispose can put back the text style that setActive
     * overrides.
     */
    public static int savedBgColor, savedFgColor;
    /**
     * savedFlagB, savedFlagC and savedFlagD mirror TextItem.drawUnderline, underlineEnabled and
     * highlighted.
     */
    public static boolean savedFlagA, savedFlagB, savedFlagC, savedFlagD;

    /**
     * The frame texture must load, since frameWidth below is read from frameImages[0]. Panel and
     * container creation sits in a try block, so an exception there is printed and leaves
     * menuContainer and bottomBar null.
     */
    public HomeScreen2(BrowserScreen browser, int focusItem) {
        super(browser);
        unnamed.BitmapImage frameTexture;
        // Orientation picks which of the two frame textures is loaded; onShow repeats the same
        // choice.
        if (DisplayManager.isLandscape()) {
            frameTexture = unnamed.BitmapImage.loadFromPath("/widget/frame_p.png");
        } else {
            frameTexture = unnamed.BitmapImage.loadFromPath("/widget/frame_l.png");
        }
        if (frameTexture != null) {
            frameImages = new unnamed.BitmapImage[3];
            // Each strip is a third of the texture height, rounded down. A 301-pixel texture gives
            // partHeight 100, with strips starting at y 0, 100 and 200 and the last row unused.
            int partHeight = frameTexture.getSourceHeight() / 3;
            frameImages[0] = unnamed.BitmapImage.crop(frameTexture, 0, 0, frameTexture.getSourceWidth(), partHeight, 0);
            frameImages[1] = unnamed.BitmapImage.crop(frameTexture, 0, partHeight, frameTexture.getSourceWidth(), partHeight, 0);
            frameImages[2] = unnamed.BitmapImage.crop(frameTexture, 0, partHeight + partHeight, frameTexture.getSourceWidth(), partHeight, 0);
        }

        //Create background
        ColorFilter filter = new ColorFilter(1, 0xFFFFFF, 100);
        // The filter's output replaces the shared backgroundImage on every construction.
        filter.set(BrowserUi.searchIcon);
        backgroundImage = filter.get();

        // OR-ing 0xFF000000 gives BrowserUi.themeIndex a full alpha byte before it is blended with
        // white.
        normalColor = ColorFilter.blendColor(1, 0xFF000000 | BrowserUi.themeIndex, 0xFFFFFF, 60);
        selectedColor = ColorFilter.blendColor(1, 0xFF000000 | BrowserUi.themeIndex, 0xFFFFFF, 80);

        //Now save stuff!
        savedBgColor = TextItem.selectionColor;
        // setActive takes this snapshot again before it changes TextItem, so dispose restores the
        // later one.
        savedFgColor = TextItem.selectedTextColor;
        savedFlagA = true;
        savedFlagB = TextItem.drawUnderline;
        savedFlagC = TextItem.underlineEnabled;
        // frameWidth sizes the title label and the container's side padding, and in onShow it also
        // sizes the items.
        int frameWidth = frameImages[0].getSourceWidth();
        int frameHeight;
        // Item height is fixed per orientation: 296 in landscape and 220 otherwise.
        if (DisplayManager.isLandscape()) {
            frameHeight = 296;
        } else {
            frameHeight = 220;
        }
        titleLabel = new unnamed.InputBox("", BrowserUi.cell0x8, frameWidth);
        titleLabel.setEnabled(false);
        this.menuType = focusItem;
        try {
            newTabItem = new WeatherScreen(frameHeight);
            historyItem = new HoroscopeWidget(frameHeight);
            // Registering this routes the panel's events into commandAction2.
            historyItem.setEventHandler(this);
            favoritesItem = new FinanceWidget(frameHeight);
            favoritesItem.setEventHandler(this);
            settingsItem = new UpdateScreen(frameHeight);
            settingsItem.setEventHandler(this);
            exitItem = new NewsScreen(frameHeight);
            exitItem.setEventHandler(this);

            // Sixth item in the container, at index 5. handleKeyPressed and commandAction2 treat
            // it apart from the five panels before it by opening the info dialog.
            PopularPanel adItem = new PopularPanel(frameWidth, frameHeight, "/ad.png");

            // count must match the number of addComponent calls, because it sets how many cells
            // the indicator strip gets; here it ends at 6.
            int count = 0;
            // Centres the frame vertically, then raises it 14 pixels and adds 20 pixels of height.
            // A host height of 640 with frameHeight 220 gives y 196 and height 240.
            menuContainer = new ListContainer(0, ((browser.getHeight() - frameHeight) / 2) - 14, browser.getWidth(), frameHeight + 20, true, false, 2);
            menuContainer.setEventHandler(this);
            // The four side insets are equal, (hostWidth − frameWidth) / 2, so the frame is
            // centred horizontally: width 360 and frame 300 give 30 each.
            menuContainer.setPadding(30, (browser.getWidth() - frameWidth) / 2, (browser.getWidth() - frameWidth) / 2, (browser.getWidth() - frameWidth) / 2, (browser.getWidth() - frameWidth) / 2);
            menuContainer.setSmoothScroll(true);
            // Add order fixes the indices that handleKeyPressed, the tab menu in commandAction2
            // and the pvStats counters rely on; reordering these calls changes what each index
            // does.
            menuContainer.addComponent(newTabItem);
            ++count;
            menuContainer.addComponent(exitItem);
            ++count;
            menuContainer.addComponent(favoritesItem);
            ++count;
            menuContainer.addComponent(historyItem);
            ++count;
            menuContainer.addComponent(settingsItem);
            ++count;
            menuContainer.addComponent(adItem);
            ++count;

            // The strip gets one cell per container item, and commandAction2 keeps its selection
            // equal to the container's.
            bottomBar = new ImageStrip(count, true, 2, BrowserUi.indicatorIcon, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Hides the host, backs up TextItem's style statics and installs white selection with black
     * selected text, shadow style 2 and underlines. With enable true it also positions the strip
     * and attaches it and the container to the host. Both branches then run setupUi, before the
     * host is shown again with focusIndex selected.
     */
    void setActive(boolean enable) {
        // The host stays hidden until the new components and styles are in place, and is shown
        // again just before the help screen calls.
        this.host.setVisible(false);
        //Backup
        savedBgColor = TextItem.selectionColor;
        savedFgColor = TextItem.selectedTextColor;
        savedFlagB = TextItem.drawUnderline;
        savedFlagC = TextItem.underlineEnabled;
        savedFlagD = TextItem.highlighted;
        //Now set new stuff!
        TextItem.selectionColor = 0xFFFFFF;
        TextItem.selectedTextColor = 0x000000;
        TextItem.shadowStyle = 2;
        TextItem.drawUnderline = true;
        TextItem.underlineEnabled = true;
        TextItem.highlighted = false;
        if (enable) {
            // Centres the strip horizontally and keeps it 2 pixels above the bottom edge; a host
            // 360 wide with a 60-pixel strip gives x 150.
            this.bottomBar.x = (this.host.getWidth() - bottomBar.getWidth()) / 2;
            this.bottomBar.y = host.getHeight() - this.bottomBar.getHeight() - 2;
            // The strip is added to the host before the container.
            this.host.addComponent(bottomBar);
            this.host.addComponent(menuContainer);
            this.setupUi();
        } else {
            this.setupUi();
        }
        // Selection is set after setupUi, once the container is attached.
        this.menuContainer.setSelectedIndex(this.focusIndex);
        this.host.setVisible(true);
        HelpScreen.show(this.host, 2, 67108864);
        HelpScreen.show(this.host, 2, 54, 2);
    }

    /**
     * Reverses setActive and the constructor. It refreshes each BaseView item, restores the
     * TextItem statics saved by setActive, releases the static images and label, hides open
     * dialogs, detaches and empties the container, and unhooks the address menu. After it returns,
     * menuContainer and bottomBar are null, so the key handlers, commandAction2 and getSelection
     * must not run on this instance again.
     */
    void dispose() {
        HelpScreen.HelpScreen_applyAnchor();
        //Restore color stuff!
        this.host.setListener((FlagQuery) null);
        host.setVisible(false);
        // Each BaseView in the container is refreshed before the container is emptied further
        // down.
        for (int i = 0; i < menuContainer.getComponentCount(); i++) {
            Widget item = menuContainer.getComponent(i);
            if (item instanceof BaseView) {
                BaseView panel = (BaseView) item;
                panel.refresh();
            }
        }
        this.newTabItem = null;
        this.historyItem = null;


        TextItem.selectionColor = savedBgColor;
        TextItem.selectedTextColor = savedFgColor;
        TextItem.drawUnderline = savedFlagB;
        TextItem.underlineEnabled = savedFlagC;
        TextItem.highlighted = savedFlagD;

        // These static fields are shared by the class. onShow rebuilds frameImages, but
        // backgroundImage and titleLabel are created only by the constructor.
        HomeScreen2.frameImages = null;
        HomeScreen2.backgroundImage = null;
        HomeScreen2.titleLabel = null;
        BrowserUi.navigationBar.finishHiding();
        if (this.host.getListener() == this) {
            this.host.setListener((FlagQuery) null);
        }
        // Both dialogs are hidden before their references are dropped, so neither stays on the
        // host after the screen goes away.
        if (this.memoryWarning != null) {
            this.memoryWarning.finishHiding();
            this.memoryWarning = null;
        }
        if (this.progressDialog != null) {
            this.progressDialog.finishHiding();
            this.progressDialog = null;
        }
        // Components are removed from the host before removeAll empties the container and the
        // references are dropped.
        this.host.removeComponent(this.bottomBar);
        this.host.removeComponent(this.menuContainer);
        this.menuContainer.removeAll();
        this.menuContainer = null;
        this.bottomBar = null;
        this.dialog = null;
        this.numberField = null;
        this.secondField = null;
        // Undoes setupUi's registration, so address menu commands stop reaching commandAction2.
        BrowserUi.addressMenu.setEventHandler((CommandListener2) null);
        BrowserUi.addressMenu.releaseBackground();

        BrowserUi.statusBar.releaseBackground();
        HelpScreen.close();
    }

    /**
     * Sets the navigation bar to the menu and close icons and re-anchors the tab bar and main menu
     * when they exist. It hides the address menu and registers this as its handler, then puts the
     * status bar through switchMode(false, false), clears its title and hides it. Called from both
     * branches of setActive.
     */
    void setupUi() {
        BrowserUi.navigationBar.showWithIcons(this.host, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
        // tabBar and mainMenu may be null, so each is anchored only when present.
        if (BrowserUi.tabBar != null) {
            BrowserUi.tabBar.applyAnchor();
        }
        if (BrowserUi.mainMenu != null) {
            BrowserUi.mainMenu.applyAnchor();
        }

        BrowserUi.addressMenu.finishHiding();
        BrowserUtils.showPoundMenu(4318);
        // With this registered, address menu commands with action 259 reach the actionId switch in
        // commandAction2.
        BrowserUi.addressMenu.setEventHandler(this);

        BrowserUi.statusBar.switchMode(false, false);
        BrowserUi.statusBar.setTitle("GO\u6d4f\u89c8\u5668");

        BrowserUi.statusBar.setTitle("");
        BrowserUi.statusBar.finishHiding();
    }

    /**
     * Checks two key codes independently: 13 switches to the browser screen through
     * gotoBrowserScreen(-3, "", 0), and 6 activates the selected item. Returns true if either
     * matched. Case 33 in commandAction2 calls this with 6 to reuse the activation.
     */
    boolean handleKeyPressed(int keyCode) {
        boolean handled = false;

        if (keyCode == 13) {
            XBrowser.self.gotoBrowserScreen(-3, "", 0);
            handled = true;
        }

        if (keyCode == 6) {
            //Activate item!!
            int i = menuContainer.getSelectedIndex();
            Widget w = menuContainer.getComponent(i);
            // Indices 0 to 4 are the five panels and get layoutContent; index 5 is the ad item and
            // opens the info dialog instead. Other indices do nothing but are still reported as
            // handled.
            if ((i >= 0 && i < 5)) {
                if (w instanceof BaseView) {
                    ((BaseView) w).layoutContent();
                }
            } else if (i == 5) {
                showInfoDialog();
            }


            handled = true;
        }
        return handled;
    }

    /**
     * Opens a SplashScreen over the host with this as its handler, so its later action 258 clears
     * progressDialog, then bumps two usage counters. An exception is printed, which can leave the
     * dialog shown with the counters unchanged.
     */
    void showInfoDialog() {
        try {
            this.progressDialog = new SplashScreen();
            this.progressDialog.setEventHandler(this);
            this.progressDialog.attachTo(this.host, false, false);
            // the counter lives in bits 8-15 and saturates at 255
            int next = ((BrowserSettings.cacheSize / 256) + 1);
            int count = Math.max(0, Math.min(next, 255));
            // The mask clears bits 8 to 15 and the shifted count fills them. For example, 0x0312
            // becomes 0x0412, keeping the low byte 0x12; a stored 255 gives next 256, which the
            // clamp above turns back into 255.
            BrowserSettings.cacheSize = (BrowserSettings.cacheSize & ~0xFF00) | (count << 8);
            if (BrowserSettings.pvStats != null) {
                // Capped at 100000: a value of 100000 stays 100000, and anything that would be
                // below zero becomes 0.
                BrowserSettings.pvStats.uploadCount = Math.max(0, Math.min(BrowserSettings.pvStats.uploadCount + 1, 100000));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks run in order. An open bookmark dialog takes the right soft key to close itself;
     * otherwise the right soft key acts on menuType, actions 2 and 5 move the selection, action 8
     * may open the info dialog, and other known keys are looked up as toolbar shortcuts. Returns
     * true when the key was consumed, and false when memory is too low for the info dialog.
     */
    boolean handleKeyHeld(int keyCode) {
        boolean handled = false;
        // While the dialog exists and reports not idle, the right soft key only calls finishHiding
        // on it and returns.
        if (this.dialog != null && !this.dialog.isIdle() && keyCode == Platform.softKeyRight) {
            this.dialog.finishHiding();
            handled = true;
            return handled;
        }
        int action = BrowserUtils.translateKey(keyCode);
        // The right soft key is reported as handled even when menuType is neither 0xc nor 5 and
        // nothing happens.
        if (keyCode == Platform.softKeyRight) {
            if (this.menuType == 0xc) {
                this.host.navigate(false, (String) null, 0);

            } else if (this.menuType == 5) {
                this.host.showPageScreen(HomePage.BACK_ACTION);
            }
            handled = true;
        } else if (action != 2 && action != 5) {
            if (action == 8) {
                // Only the last two container items, indices 4 and 5 with six items, trigger this,
                // and only while memoryWarning is null; action 8 on other items is still reported
                // as handled.
                if ((this.menuContainer.getSelectedIndex() == (this.menuContainer.getComponentCount() - 1) ||
                        this.menuContainer.getSelectedIndex() == (this.menuContainer.getComponentCount() - 2)) && this.memoryWarning == null) {
                    // The collector runs before hasFreeMemory so the check counts memory it can
                    // reclaim. When memory is still short, a popup is shown and false is returned.
                    Runtime.getRuntime().gc();
                    if (BrowserUtils.hasFreeMemory()) {
                        showInfoDialog();
                    } else {
                        InfoPopup.show("\u041D\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043F\u0430\u043C\u044F\u0442\u0438");
                        return false;
                    }
                }
                handled = true;
            } else if (BrowserUtils.isKnownKey(keyCode)) { // shortcut key
                int i = ToolbarRegistry.getInstance().findCommandId(
                        BrowserUtils.isHashCode(DisplayManager.getKeyCode())
                                ? 35 : -1, BrowserUtils.toShortcutCode(keyCode));
                if (-1 != i) {
                    commandAction2(BrowserUi.addressMenu, 259, (Object) null, i);
                    handled = true;
                }
            }
        } else {
            // moveSelection receives true for action 5 and false for action 2.
            menuContainer.moveSelection(action == 5);
            handled = true;
        }





        return handled;
    }

    /**
     * Releasing a key with action 2 or 5 moves the selection just as handleKeyHeld does.
     */
    boolean handleKeyReleased(int keyCode) {
        boolean handled = false;
        int action = BrowserUtils.translateKey(keyCode);
        if (action == 2 || action == 5) {
            menuContainer.moveSelection(action == 5);
            handled = true;
        }
        return handled;
    }

    /**
     * No action type is handled; the result is false for every input.
     */
    boolean handleKeyAction(final int type) {
        boolean handled = false;
        return handled;
    }

    /**
     * Routes each event by its source. A BaseView source with action 259 navigates to param and
     * counts a download. Other sources are matched against memoryWarning, progressDialog, the
     * FileDialog singleton, the bookmark dialog, the shared menus and the container, in that
     * order. Every call first stops a running refresh timer.
     */
    public void commandAction2(Widget widget, int action, Object param, int actionId) {
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }


        if (!(widget instanceof BaseView)) {
            if (widget != this.menuContainer) {
                if (widget == this.memoryWarning) {
                    if (action == 258) {
                        this.memoryWarning = null;
                        System.gc();
                    } else if (action == 259) {
                        this.host.navigate(false, (String) param, 0);

                    }
                } else if (widget == this.progressDialog) {
                    if (action == 258) {
                        this.progressDialog = null;
                        Runtime.getRuntime().gc();
                    } else if (action == 259) {
                        this.host.navigate(false, (String) param, 0);
                    }
                } else if (null != widget && widget == FileDialog.getInstance()) {
                    if (action == 4010) {
                        FileDialog fileDialog = FileDialog.getInstance();
                        if (fileDialog.getResult() == 32769) {
                            BrowserUtils.addBookmark(fileDialog);
                        }
                    }
                } else if (widget != BrowserUi.addressMenu && widget != BrowserUi.tabMenu && widget != BrowserUi.mainMenu) {
                    if (widget == this.dialog) {
                        if (action == 258) {
                            if (this.dialog.getSelectedIndex() == 1) {
                                SmsSender sender = new SmsSender(this.dialog.getItem(8193).getText(), this.dialog.getItem(3).getText());
                                // The sender runs on its own thread, so commandAction2 returns
                                // without waiting for it.
                                Thread t = new Thread(sender);
                                t.start();
                            }
                        }
                    }
                } else if (action == 259) {
                    int index = this.menuContainer.getSelectedIndex();
                    Widget component = this.menuContainer.getComponent(index);
                    // view is null when the selected component is not a BaseView, and the cases
                    // below then skip their view-dependent work.
                    BaseView view = component instanceof BaseView ? (BaseView) component : null;
                    ToolbarRegistry registry = ToolbarRegistry.getInstance();


                    switch (actionId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        // Ids 0 to 4 map to key codes 1, 6, 2, 5 and 8. Each code goes to
                        // handleKeyHeld only when the selected view reports isLoaded false for it;
                        // for example, id 3 gives keyCode 5, which handleKeyHeld translates
                        // through BrowserUtils.translateKey.
                        case 4: {
                            int keyCode = -1;
                            if (0 == actionId) {
                                keyCode = 1;
                            } else if (1 == actionId) {
                                keyCode = 6;
                            } else if (2 == actionId) {
                                keyCode = 2;
                            } else if (3 == actionId) {
                                keyCode = 5;
                            } else {
                                keyCode = 8;
                            }

                            if (null != view && !view.isLoaded(keyCode)) {
                                this.handleKeyHeld(keyCode);
                            }
                            break;
                        }
                        // Ids with no case here, such as 9, 10, 13 and 21, leave the switch
                        // without effect.
                        case 5:
                            BrowserUi.showExitDialog();
                            break;
                        case 6:
                            HelpScreen.show(this.host, 1, 0);
                            break;
                        case 7:
                            BrowserUtils.showInputDialog("", "", this);
                            break;
                        case 8:
                            this.host.navigate(false, "", 0);
                            BrowserUi.statusBar.finish(false, "");
                            break;
                        // Cases 11 to 20 hand off to other screens or to host navigation. Case 18
                        // first opens a blank tab through host.homeScreen, and 19 and 20 differ
                        // only in navigate's first argument.
                        case 11:
                            this.host.showPageScreen(HomePage.BACK_ACTION);
                            break;
                        case 12:
                            XBrowser.self.showSearchScreen();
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
                            this.host.homeScreen.openBlankTab();
                            this.host.navigate(false, "", 0);
                            break;
                        case 19:
                            this.host.navigate(false, "", 0);
                            break;
                        case 20:
                            this.host.navigate(true, "", 0);
                            break;
                        // Rebuilds the shared tab menu for the selected item. Its handler is
                        // removed while the menu is hidden and filled, then set back to this
                        // before showMenu with 8194. The ad item (index 5 or more) gets only entry
                        // 33 with its own label; a panel gets entry 33 and, when its title is
                        // non-empty, entries 23, 24, 25, 27 and 28. Shortcut codes come from
                        // ToolbarRegistry, or -1 when no registry exists.
                        case 22:
                            BrowserUi.tabMenu.setEventHandler((CommandListener2) null);
                            BrowserUi.tabMenu.finishHiding();
                            if (null != view) {
                                if (index >= 5) {
                                    if (null != registry) {
                                        int buttonCode = registry.getButtonCode(33);
                                        BrowserUi.tabMenu.addItem(33, "\u0418\u0433\u0440\u0430\u0442\u044C", buttonCode, (PopupMenu2) null, true);
                                    } else {
                                        BrowserUi.tabMenu.addItem(33, "\u0418\u0433\u0440\u0430\u0442\u044C", -1, (PopupMenu2) null, true);
                                    }
                                } else {
                                    if (null != registry) {
                                        int buttonCode = registry.getButtonCode(33);
                                        System.out.println("Star Key: " + buttonCode);
                                        BrowserUi.tabMenu.addItem(33, BrowserUi.menuLabelTexts[33], buttonCode, (PopupMenu2) null, true);
                                    } else {
                                        BrowserUi.tabMenu.addItem(33, BrowserUi.menuLabelTexts[33], -1, (PopupMenu2) null, true);
                                    }
                                    // The link entries act on the view's title, so a null or empty
                                    // title leaves only entry 33.
                                    String strText = view.getTitle();
                                    if (strText != null && strText.length() > 0) {
                                        if (null != registry) {
                                            int buttonCode = registry.getButtonCode(23);
                                            BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], buttonCode, (PopupMenu2) null, true);
                                            buttonCode = registry.getButtonCode(24);
                                            BrowserUi.tabMenu.addItem(24, BrowserUi.menuLabelTexts[24], buttonCode, (PopupMenu2) null, true);
                                            buttonCode = registry.getButtonCode(25);
                                            BrowserUi.tabMenu.addItem(25, BrowserUi.menuLabelTexts[25], buttonCode, (PopupMenu2) null, true);
                                            buttonCode = registry.getButtonCode(27);
                                            BrowserUi.tabMenu.addItem(27, BrowserUi.menuLabelTexts[27], buttonCode, (PopupMenu2) null, true);
                                            buttonCode = registry.getButtonCode(28);
                                            BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], buttonCode, (PopupMenu2) null, true);
                                        } else {
                                            BrowserUi.tabMenu.addItem(23, BrowserUi.menuLabelTexts[23], -1, (PopupMenu2) null, true);
                                            BrowserUi.tabMenu.addItem(24, BrowserUi.menuLabelTexts[24], -1, (PopupMenu2) null, true);
                                            BrowserUi.tabMenu.addItem(25, BrowserUi.menuLabelTexts[25], -1, (PopupMenu2) null, true);
                                            BrowserUi.tabMenu.addItem(27, BrowserUi.menuLabelTexts[27], -1, (PopupMenu2) null, true);
                                            BrowserUi.tabMenu.addItem(28, BrowserUi.menuLabelTexts[28], -1, (PopupMenu2) null, true);
                                        }
                                    }
                                }
                            }

                            BrowserUi.tabMenu.setEventHandler(this);
                            BrowserUi.showMenu(BrowserUi.tabMenu, 8194);
                            break;
                        // These entries use the view's title as a link, and only when isUrlLike
                        // accepts it. Entry 23 opens it in a new tab, 24 shows it in a timed popup
                        // with 5000, 28 opens showEditDialog with the subtitle and link, and 27
                        // opens the add-bookmark form.
                        case 23:
                        case 24:
                        case 27:
                        case 28:
                            if (null != view) {
                                String strLink1 = view.getTitle();
                                if (BrowserUtils.isUrlLike(strLink1)) {
                                    if (23 == actionId) {
                                        this.host.homeScreen.openNewTab(strLink1, "", 0);

                                    } else if (24 == actionId) {
                                        InfoPopup.showTimed(strLink1, 5000);
                                    } else if (28 == actionId) {
                                        this.showEditDialog(view.getSubtitle(), strLink1, "\u0421\u041c\u0421");
                                    } else if (27 == actionId) {
                                        BrowserUi.showAddBookmarkForm(view.getSubtitle(), strLink1, this.host);
                                    } else if (25 == actionId) {
                                        if (null != BrowserSettings.profile && 0 != BrowserSettings.profile.offset) {
                                            String strFileName = BrowserUtils.extractFileName(strLink1);
                                            if (null != strFileName) {
                                                ObjectList links = new ObjectList();
                                                links.add(strLink1);
                                                FileDialog.open("\u0421\u043E\u0445\u0440. \u0444\u0430\u0439\u043B", this, false, false, true, false, true, DownloadManager.getInstance().getDirectory() != null ? DownloadManager.getInstance().getDirectory() : "", strFileName != null ? strFileName : "", "", 32769, links);
                                            }
                                        } else {
                                            boolean[] existFlag = new boolean[1];
                                            if (null == DownloadManager.getInstance().addDownload(existFlag, strLink1, "", "", true, true)) {
                                                if (existFlag[0]) {
                                                    InfoPopup.show("\u0423\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442");
                                                } else {
                                                    InfoPopup.show("\u041E\u0448\u0438\u0431\u043A\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043A\u0438");
                                                }
                                            } else {
                                                InfoPopup.show("\u0414\u043E\u0431\u0430\u0432\u043B\u0435\u043D");
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Ids 25 and 26 need the view's focus owner form with a focused item. The
                        // view title is resolved against the form's base path and must look like a
                        // URL. For 25, a non-zero profile offset opens a save dialog, otherwise
                        // the link is queued at once with the form label as its name; 26 only
                        // prints a message.
                        case 25:
                        case 26:
                            if (null != view) {
                                FormScreen form = view.getFocusOwner();
                                if (null != form && null != form.getFocusedItem()) {
                                    String itemText = view.getTitle();
                                    String formUrl = form.getBasePath();
                                    String itemName = form.getLabel();
                                    String resolvedUrl = BrowserUtils.resolveUrl(itemText, formUrl);
                                    if (BrowserUtils.isUrlLike(resolvedUrl)) {
                                        if (25 == actionId) {
                                            // A non-null profile with a non-zero offset chooses
                                            // the save dialog; a null profile or zero offset
                                            // queues the download directly.
                                            if (null != BrowserSettings.profile && 0 != BrowserSettings.profile.offset) {
                                                String fileName = BrowserUtils.extractFileName(resolvedUrl);
                                                // When extractFileName returns null, no dialog opens
                                                // and nothing is reported.
                                                if (null != fileName) {
                                                    ObjectList links = new ObjectList();
                                                    links.add(resolvedUrl);
                                                    FileDialog.open("\u0421\u043E\u0445\u0440. \u0444\u0430\u0439\u043B", this, false, false, true, false, true, DownloadManager.getInstance().getDirectory() != null ? DownloadManager.getInstance().getDirectory() : "", fileName != null ? fileName : "", "", 32769, links);
                                                }
                                            } else {
                                                // The one-element array is an out parameter. When
                                                // addDownload returns null, existFlag[0] tells an
                                                // existing entry apart from a failure, and each of
                                                // the three outcomes shows its own popup.
                                                boolean[] existFlag = new boolean[1];
                                                if (null == DownloadManager.getInstance().addDownload(existFlag, resolvedUrl, itemName, "", true, true)) {
                                                    if (existFlag[0]) {
                                                        InfoPopup.show("\u0423\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442");
                                                    } else {
                                                        InfoPopup.show("\u041E\u0448\u0438\u0431\u043A\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043A\u0438");
                                                    }
                                                } else {
                                                    InfoPopup.show("\u0414\u043E\u0431\u0430\u0432\u043B\u0435\u043D");
                                                }
                                            }
                                        } else if (26 == actionId) {
                                            System.out.println("Unimplemented!");
                                        }
                                    }
                                }
                            }
                            break;
                        // Entry 33, which case 22 adds whenever the view exists, activates a panel
                        // through handleKeyPressed(6) for indices below 5 and opens the info
                        // dialog for the ad item.
                        case 33:
                            if (this.menuContainer.getSelectedIndex() < 5) {
                                this.handleKeyPressed(6);
                            } else {
                                showInfoDialog();
                            }
                            break;
                    }
                } else if (action == 257) {
                    BrowserUi.navigationBar.showWithIcons(this.host, IconCommandScreen.selectIcon, IconCommandScreen.closeIcon);
                } else if (action == 16385) {
                    BrowserUi.navigationBar.showWithIcons(this.host, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
                }
            } else if (action == 261 && actionId == -1) {
                this.bottomBar.setSelectedIndex(this.menuContainer.getSelectedIndex());
                if (BrowserSettings.pvStats != null) {
                    int selected = this.menuContainer.getSelectedIndex();
                    if (selected == 0) {
                        BrowserSettings.pvStats.sessionCount = Math.max(0, Math.min(BrowserSettings.pvStats.sessionCount + 1, 100000));
                    } else if (selected == 1) {
                        BrowserSettings.pvStats.errorCount = Math.max(0, Math.min(BrowserSettings.pvStats.errorCount + 1, 100000));
                    } else if (selected == 2) {
                        BrowserSettings.pvStats.bytesSent = Math.max(0, Math.min(BrowserSettings.pvStats.bytesSent + 1, 100000));
                    } else if (selected == 3) {
                        BrowserSettings.pvStats.timeSpent = Math.max(0, Math.min(BrowserSettings.pvStats.timeSpent + 1, 100000));
                    } else if (selected == 4) {
                        BrowserSettings.pvStats.scrollCount = Math.max(0, Math.min(BrowserSettings.pvStats.scrollCount + 1, 100000));
                    } else {
                        BrowserSettings.pvStats.linkCount = Math.max(0, Math.min(BrowserSettings.pvStats.linkCount + 1, 100000));
                    }
                }
            }
        } else if (action == 259) {
            // param is cast to String, so a BaseView sending action 259 must pass its target as a
            // String. downloadCount is capped at 100000 like the other counters.
            this.host.navigate(false, (String) param, 0);
            if (BrowserSettings.pvStats != null) {
                BrowserSettings.pvStats.downloadCount = Math.max(0, Math.min(BrowserSettings.pvStats.downloadCount + 1, 100000));
            }
        }
    }

    /**
     * Rebuilds the three frame strips for the current orientation, then re-lays out the carousel
     * around the selected item. Every item is resized to frameWidth by h2, and the others are
     * placed at a stride of frameWidth + 30 to either side, leaving the selected item's x as it
     * is. The container and strip are skipped when null, as after dispose.
     */
    public void onShow() {
        // The old strips are dropped before the new texture loads.
        if (this.frameImages != null) {
            for (int i = 0; i < 3; i++) {
                this.frameImages[i] = null;
            }
            this.frameImages = null;
        }
        unnamed.BitmapImage b = null;
        if (DisplayManager.isLandscape()) {
            b = unnamed.BitmapImage.loadFromPath("/widget/frame_p.png");
        } else {
            b = unnamed.BitmapImage.loadFromPath("/widget/frame_l.png");
        }
        if (b != null) {
            frameImages = new unnamed.BitmapImage[3];
            int partHeight = b.getSourceHeight() / 3;
            frameImages[0] = unnamed.BitmapImage.crop(b, 0, 0, b.getSourceWidth(), partHeight, 0);
            frameImages[1] = unnamed.BitmapImage.crop(b, 0, partHeight, b.getSourceWidth(), partHeight, 0);
            frameImages[2] = unnamed.BitmapImage.crop(b, 0, partHeight + partHeight, b.getSourceWidth(), partHeight, 0);
            b = null;
        }
        // The texture must have loaded by this point, since frameWidth is read from the first
        // strip.
        int frameWidth = this.frameImages[0].getSourceWidth();
        int h2;
        if (DisplayManager.isLandscape()) {
            h2 = 290;
        } else {
            h2 = 220;
        }


        if (this.menuContainer != null) {
            // Same centring as the constructor but raised 12 pixels: a host height of 640 with h2
            // 220 gives y 198 and height 240.
            this.menuContainer.y = ((this.host.getHeight() - h2) / 2) - 12;
            this.menuContainer.setSize(this.host.getWidth(), h2 + 20);
            this.menuContainer.setPadding(30, (this.host.getWidth() - frameWidth) / 2, (this.host.getWidth() - frameWidth) / 2, (this.host.getWidth() - frameWidth) / 2, (this.host.getWidth() - frameWidth) / 2);
            int currentItem = this.menuContainer.getSelectedIndex();
            Widget item = this.menuContainer.getComponent(currentItem);
            for (int k = 0; k < this.menuContainer.getComponentCount(); k++) {
                Widget subItem = this.menuContainer.getComponent(k);
                subItem.setSize(frameWidth, h2);
                if (k < currentItem) { //We are behind the selected item!
                    // For example, frameWidth 300 with item 2 selected at x 30 puts item 0 at 30 −
                    // 2 × 330 = −630 and item 4 at 30 + 2 × 330 = 690.
                    subItem.x = (item.x) - ((currentItem - k) * (frameWidth + 30));

                } else if (k > currentItem) {
                    subItem.x = (item.x) + ((k - currentItem) * (frameWidth + 30));
                }
            }

        }
        if (this.bottomBar != null) {
            this.bottomBar.x = (this.host.getWidth() - bottomBar.getWidth()) / 2;
            // The strip sits 4 pixels above the bottom here, against 2 in setActive.
            this.bottomBar.y = host.getHeight() - this.bottomBar.getHeight() - 4;

        }
    }

    /**
     * Reports BrowserUi.VIEW_NORMAL when the selected item is a BaseView with a non-empty title,
     * and BrowserUi.VIEW_NONE otherwise.
     */
    public int getSelection() {
        Widget w = this.menuContainer.getComponent(this.menuContainer.getSelectedIndex());
        int ret = BrowserUi.VIEW_NONE;
        if (w instanceof BaseView) {
            BaseView widget = (BaseView) w;
            if (widget != null) {
                String str = widget.getTitle();
                if (str != null && str.length() > 0) {
                    ret = BrowserUi.VIEW_NORMAL;
                }
            }
        }


        return ret;

    }

    /**
     * Builds the bookmark dialog used for sending: a label, number field item 8193, and message
     * item 3 prefilled with command followed by url. It then centres the dialog with a show effect
     * and attaches it to the host. Its action 258 with selected index 1 is handled in
     * commandAction2, which reads these same two items.
     */
    private void showEditDialog(String command, String url, String caption) {
        // Dialog width is nine tenths of the display, multiplied before the integer division: a
        // 240-pixel display gives 216.
        this.dialog = new BookmarkDialog(DisplayManager.getWidth() * 9 / 10, 200, caption, BrowserUi.cell1x8, null, false, 8, 0xFFFFFF);
        this.dialog.setEventHandler(this);
        this.dialog.setBackgroundColor(0);
        this.dialog.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");
        this.numberField = this.dialog.getItem(8193);
        // The number field sits at x 60, right of the label on the same row, and is 70 pixels
        // narrower than the dialog.
        this.numberField.setSize(this.dialog.getWidth() - 70, this.numberField.getHeight());
        this.numberField.x = 60;
        this.numberField.y = BrowserUi.cell1x8.lineHeight() + 10;
        this.styleField(this.numberField, false);

        StringBuffer buffer = new StringBuffer();
        buffer.append("");
        buffer.append(command);
        buffer.append(url);
        buffer.append("");
        // The message text is command immediately followed by url.
        String text = buffer.toString();

        this.dialog.addTextField(3, 60, 100, true, text);
        this.secondField = this.dialog.getItem(3);
        // The message field starts at x 4, is 60 pixels wider than the number field and 100 high,
        // and sits 8 pixels below it.
        this.secondField.setSize(this.numberField.getWidth() + 60, 100);
        this.secondField.x = 4;
        this.secondField.y = this.numberField.y + this.numberField.getHeight() + 8;
        this.styleField(this.secondField, true);
        // The target position given to the show effect centres the dialog on the display.
        this.dialog.startShowEffect(4098, new int[]{((DisplayManager.getWidth() - this.dialog.getWidth()) / 2), ((DisplayManager.getHeight() - this.dialog.getHeight()) / 2), 4131});
        this.dialog.attachTo(this.host, false, false);

    }

    /**
     * Applies a dark scheme with white text to a field; text true also sets selection line
     * colours, which the message field uses.
     */
    private void styleField(TextField field, boolean text) {
        field.setClearButtonColors(0xf2f2f2, 0xa0a0a0);
        field.scrollToCursor(0xFFFFFF);
        field.setClearIconColor(0xa0a0a0);
        field.setBackgroundColors(0x202020, 0x404040);
        field.setTextColor(0xFFFFFF);
        field.setDropdownColors(BrowserUi.themeIndex, 0x000000);
        if (text) {
            field.setSelectionLines(true, 0x303030, 0x303030);
        }
    }
}
