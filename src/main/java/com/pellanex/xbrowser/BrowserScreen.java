/*
 * Hosts one of three sub-screens at a time and routes input, menus and commands to it. The three
 * are the tabbed home screen, a rebuilt page screen and a rebuilt list screen. Screens are
 * switched through showPageScreen, navigate and showListScreen, each of which calls releaseCurrent
 * before making another screen current. Key presses reach the current screen first; unhandled left
 * soft key presses build a menu whose later choices come back through commandAction2.
 * commandAction2 also handles address entry from the status bar and the send choice of the SMS
 * form. The background weather load reports back through onComplete, which refreshes the page
 * screen if one exists.
 */
package com.pellanex.xbrowser;

import javax.microedition.rms.RecordStore;

import unnamed.ComponentPanel;
import unnamed.CommandListener2;
import unnamed.TextField;
import unnamed.TextItem;
import unnamed.ItemListener;
import unnamed.Widget;
import unnamed.BookmarkDialog;
import unnamed.Platform;
import unnamed.InfoPopup;
import unnamed.LoadProgressHandler;
import unnamed.IconCommandScreen;
import unnamed.WeatherLoader;
import unnamed.HelpScreen;
import unnamed.ClockWidget;
import unnamed.UrlValidator;
import unnamed.SmsSender;
import unnamed.BrowserSettings;

public class BrowserScreen extends ComponentPanel implements ItemListener, CommandListener2 {
    /**
     * Created once in the constructor and never cleared by releaseCurrent, so tab state survives
     * screen switches.
     */
    public BrowserScreen2 homeScreen;
    public HomePage pageScreen;
    public HomeScreen2 listScreen;
    /**
     * The sub-screen that receives keys and show events. It is null before the first onHide and
     * briefly during a switch.
     */
    private AbstractScreen currentScreen;
    /**
     * Set when the right soft key dismisses the SMS form, so the event the form then sends does
     * not trigger a send.
     */
    private boolean dialogCancelled = false;
    private BookmarkDialog smsForm;
    private TextField numberField;
    private TextField extraField;

    public BrowserScreen() {
        super(30);
        super.setVisible(false);
        this.homeScreen = new BrowserScreen2(this);
    }

    /**
     * Does nothing if the page screen is already current. Otherwise it disposes the current screen
     * and builds a fresh HomePage in mode i; -1 is passed from onHide and from the home entry, and
     * MODE_SHORTCUTS when leaving the list screen.
     */
    public void showPageScreen(int i) {
        if (this.currentScreen != null && this.currentScreen == this.pageScreen) {
            return;
        }
        try {
            releaseCurrent();
            this.pageScreen = new HomePage(this);
            this.currentScreen = this.pageScreen;
            this.pageScreen.setActive(true);
            this.pageScreen.setMode(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the kept home screen current without rebuilding it. When z is true the tab list is
     * shown. Otherwise a non-empty str opens in the current tab with i, and null or "" just
     * returns to the tabs, as navigate(false, null, 0) does for menu entry 13.
     */
    public void navigate(boolean z, String str, int i) {
        try {
            if (this.currentScreen != this.homeScreen) {
                releaseCurrent();
                this.currentScreen = this.homeScreen;
                this.currentScreen.setActive(true);
            }
            // Runs on every call, even when the home screen was already current.
            this.homeScreen.syncTabIcons();
            if (z) {
                this.homeScreen.showTabList(true);
            } else if (str != null && str.length() > 0) {
                this.homeScreen.openInTab(this.homeScreen.getCurrentTab(), str, null, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showListScreen() {
        try {
            if (this.currentScreen != null && this.currentScreen == this.listScreen) {
                return;
            }
            // Must be read before releaseCurrent nulls currentScreen: 12 when coming from the home
            // tabs, 5 from any other screen.
            int i = this.currentScreen == this.homeScreen ? 12 : 5;
            releaseCurrent();
            this.listScreen = new HomeScreen2(this, i);
            this.currentScreen = this.listScreen;
            this.currentScreen.setActive(true);
            this.currentScreen.onShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCurrentItem(LoadProgressHandler loadProgressHandler) {
        // True only while this panel is on the display, the home screen is current and the
        // handler is its current tab.
        return isCurrent() && this.currentScreen == this.homeScreen && this.homeScreen.getCurrentTab() == loadProgressHandler;
    }

    public BrowserScreen2 getHomeScreen() {
        return this.homeScreen;
    }

    /**
     * With z true, it shows the status bar with str, swaps menu entry 6 for entry 2 and shows the
     * navigation bar if it is idle. With z false it swaps the entries back and hides both bars.
     */
    public void setLoading(boolean z, String str) {
        if (z) {
            BrowserUi.statusBar.setInputText(str);
            if (BrowserUi.statusBar.isIdle()) {
                BrowserUi.statusBar.attachTo(this, false, false);
            }
            BrowserUi.statusBar.switchMode(true, true);
            BrowserUi.statusBar.resizeContent(20, 10);
            if (BrowserUi.tabBar != null) {
                // The first two arguments appear in the opposite order here and in the false
                // branch, so the same two entries trade places between loading and idle.
                BrowserUi.tabBar.replaceItem(6, 2, "819\u505c\u6b62", BrowserUi.menuIcons[2]);
            }
            if (BrowserUi.navigationBar.isIdle()) {
                BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
                return;
            }
            return;
        }
        if (BrowserUi.tabBar != null) {
            BrowserUi.tabBar.replaceItem(2, 6, "Обновить", BrowserUi.menuIcons[6]);
        }
        // The second argument is true only when str has text.
        BrowserUi.statusBar.switchMode(false, str != null && str.length() > 0);
        BrowserUi.navigationBar.finishHiding();
        BrowserUi.statusBar.finishHiding();
    }

    /**
     * Sets the background and status bar handler. On the first call it creates the page screen and
     * starts the weather check; on later calls it deactivates the current screen. The panel
     * becomes visible only at the end.
     */
    @Override // unnamed.ComponentPanel
    public void onHide() {
        try {
            if (this.currentScreen == this.homeScreen) {
                // The scroll setting is copied into the static TextItem field only while the tab
                // screen is current.
                TextItem.underlineAlign = BrowserSettings.scrollMode;
            }
            setBackground(BrowserUi.backgroundImage, 4098);
            BrowserUi.statusBar.setEventHandler(this);
            if (this.currentScreen == null) {
                // The page screen is built before the weather load starts, so a quick reply finds
                // it to update.
                showPageScreen(-1);
                RecordStore recordStore = null;
                try {
                    // With createIfNecessary false this throws when the store does not exist,
                    // which is what routes control into the catch.
                    recordStore = RecordStore.openRecordStore("X_WEATHER_DATA", false);
                } catch (Exception e) {
                    // No stored weather data yet: load it in the background
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                        Object obj = null;
                    }
                    WeatherLoader weatherLoader = new WeatherLoader("020", this);
                    new Thread(weatherLoader).start();
                }
            } else {
                this.currentScreen.setActive(false);
                if (this.currentScreen == this.homeScreen) {
                    this.homeScreen.syncTabIcons();
                }
            }
            super.setVisible(true);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The tab bar is created lazily, so it may still be null here.
     */
    @Override // unnamed.ComponentPanel
    public void onDestroy() {
        if (BrowserUi.tabBar != null) {
            BrowserUi.tabBar.setActive(false);
        }
        HelpScreen.close();
    }

    /**
     * Failed weather loads are ignored; the page screen keeps what it shows.
     */
    @Override // unnamed.ItemListener
    public void onError(WeatherLoader weatherLoader, String str) {
    }

    @Override // unnamed.ItemListener
    public void onComplete(WeatherLoader weatherLoader) {
        // The field is read once, so the null check and the call use the same reference.
        HomePage page = this.pageScreen;
        if (page != null) {
            page.updateStatus();
        }
    }

    /**
     * If the SMS form is shown, the right soft key cancels it. Otherwise the current screen gets
     * the key first through handleKeyHeld. An unhandled left soft key opens a menu, and other
     * unhandled keys may start the refresh timer. While no screen is current, keys other than the
     * cancel key are dropped.
     */
    @Override // unnamed.ComponentPanel
    public void onKeyPressed(int i) {
        if (this.smsForm != null && this.smsForm.isShown() && i == Platform.softKeyRight) {
            this.dialogCancelled = true;
            this.smsForm.finishHiding();
        } else if (this.currentScreen != null && !this.currentScreen.handleKeyHeld(i)) {
            Platform.mapKey(i);
            if (i == Platform.softKeyLeft) {
                // In display mode 1, one of three menu ids is chosen by which screen is current,
                // and that screen's selection is passed along.
                if (BrowserSettings.displayMode == 1) {
                    try {
                        if (this.currentScreen == this.pageScreen) {
                            BrowserUi.buildMainMenu(BrowserUi.MENU_MAIN, this.currentScreen.getSelection(), this.pageScreen);
                        } else if (this.currentScreen == this.homeScreen) {
                            BrowserUi.buildMainMenu(BrowserUi.MENU_WINDOW, this.currentScreen.getSelection(), this.homeScreen);
                        } else if (this.currentScreen == this.listScreen) {
                            BrowserUi.buildMainMenu(BrowserUi.MENU_FILE, this.currentScreen.getSelection(), this.listScreen);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (BrowserSettings.displayMode == 0) {
                    if (BrowserUi.tabBar == null) {
                        BrowserUi.showHistoryScreen();
                    }
                    BrowserUi.tabBar.setEventHandler((CommandListener2) this);
                    if (BrowserUi.tabBar.getItemCount() == 0) {
                        // The page and list screens share one entry list. The page version starts
                        // with 13 and 11, the list version starts with 6 and 5, and the list
                        // version appends 13 at the end.
                        if (this.currentScreen == this.pageScreen || this.currentScreen == this.listScreen) {
                            if (this.currentScreen == this.pageScreen) {
                                BrowserUi.tabBar.addItem(13, "Адрес...", BrowserUi.menuIcons[13]);
                                BrowserUi.tabBar.addItem(11, "Сервис", BrowserUi.menuIcons[11]);
                            } else {
                                BrowserUi.tabBar.addItem(6, "Обновить", BrowserUi.menuIcons[6]);
                                BrowserUi.tabBar.addItem(5, "Домашняя станица", BrowserUi.menuIcons[5]);
                            }
                            BrowserUi.tabBar.addItem(1, "Закладки", BrowserUi.menuIcons[1]);
                            BrowserUi.tabBar.addItem(4, "История", BrowserUi.menuIcons[4]);
                            BrowserUi.tabBar.addItem(10, "Загрузчик", BrowserUi.menuIcons[10]);
                            BrowserUi.tabBar.addItem(8, "Фоновое окно", BrowserUi.menuIcons[8]);
                            BrowserUi.tabBar.addEntryTo(8, 102, "Открыть", BrowserUi.subMenuIcons[2]);
                            BrowserUi.tabBar.addEntryTo(8, 103, "Новое окно", BrowserUi.subMenuIcons[3]);
                            BrowserUi.tabBar.addItem(12, "Перейти на стр.", BrowserUi.menuIcons[12]);
                            BrowserUi.tabBar.addItem(15, "Отправить СМС", BrowserUi.menuIcons[15]);
                            BrowserUi.tabBar.addItem(14, "Помощь", BrowserUi.menuIcons[14]);
                            BrowserUi.tabBar.addItem(7, "Настройки", BrowserUi.menuIcons[7]);
                            BrowserUi.tabBar.addItem(9, "Выход", BrowserUi.menuIcons[9]);
                            if (this.currentScreen == this.listScreen) {
                                BrowserUi.tabBar.addItem(13, "Адрес...", BrowserUi.menuIcons[13]);
                            }
                            // The pending index is the first entry added: 13 for the page screen,
                            // 6 for the list screen.
                            BrowserUi.tabBar.setPendingIndex(this.currentScreen == this.pageScreen ? 13 : 6);
                        } else if (this.currentScreen == this.homeScreen) {
                            BrowserUi.tabBar.addItem(13, "Адрес...", BrowserUi.menuIcons[13]);
                            BrowserUi.tabBar.addItem(0, "Назад", BrowserUi.menuIcons[0]);
                            // Uses the same entries 2 and 6 that setLoading swaps, picked here by
                            // the status bar state.
                            if (BrowserUi.statusBar.applyAnchor()) {
                                BrowserUi.tabBar.addItem(2, "819\u505c\u6b62", BrowserUi.menuIcons[2]);
                            } else {
                                BrowserUi.tabBar.addItem(6, "Обновить", BrowserUi.menuIcons[6]);
                            }
                            BrowserUi.tabBar.addItem(3, "Вперед", BrowserUi.menuIcons[3]);
                            // The clock entry is left out when initialDefaultIndex is 3; in that
                            // mode commandAction2 can only hide a running clock.
                            if (3 != BrowserSettings.initialDefaultIndex) {
                                BrowserUi.tabBar.addItem(25, "Показать время", BrowserUi.clockIcon);
                            }
                            BrowserUi.tabBar.addItem(5, "Домашняя станица", BrowserUi.menuIcons[5]);
                            BrowserUi.tabBar.addItem(11, "Сервис", BrowserUi.menuIcons[11]);
                            BrowserUi.tabBar.addItem(1, "Закладки", BrowserUi.menuIcons[1]);
                            BrowserUi.tabBar.addEntryTo(1, 100, "822Доб. закладку", BrowserUi.subMenuIcons[0]);
                            BrowserUi.tabBar.addEntryTo(1, 101, "Открыть", BrowserUi.subMenuIcons[1]);
                            BrowserUi.tabBar.addItem(4, "История", BrowserUi.menuIcons[4]);
                            BrowserUi.tabBar.addItem(10, "Загрузчик", BrowserUi.menuIcons[10]);
                            BrowserUi.tabBar.addItem(8, "Фоновое окно", BrowserUi.menuIcons[8]);
                            BrowserUi.tabBar.addEntryTo(8, 102, "Открыть", BrowserUi.subMenuIcons[2]);
                            BrowserUi.tabBar.addEntryTo(8, 103, "Новое окно", BrowserUi.subMenuIcons[3]);
                            BrowserUi.tabBar.addItem(15, "Отправить СМС", BrowserUi.menuIcons[15]);
                            BrowserUi.tabBar.addItem(14, "Помощь", BrowserUi.menuIcons[14]);
                            BrowserUi.tabBar.addItem(7, "Настройки", BrowserUi.menuIcons[7]);
                            BrowserUi.tabBar.addItem(9, "Выход", BrowserUi.menuIcons[9]);
                            BrowserUi.tabBar.setPendingIndex(13);
                        }
                    }
                    try {
                        // Entered only when the bar is idle, so a bar already on screen is not
                        // entered again.
                        if (BrowserUi.tabBar.isIdle()) {
                            BrowserUi.tabBar.enter(this);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else if (BrowserUtils.isHashCode(i)) {
                BrowserUtils.setListener(this);
                BrowserUtils.setRefreshTimer(true);
            }
        }
    }

    /**
     * Passes the key to the current screen; the result is not used, and a null screen is skipped.
     */
    @Override // unnamed.ComponentPanel
    public void onKeyUp(int i) {
        if (this.currentScreen == null || !this.currentScreen.handleKeyReleased(i)) {
        }
    }

    /**
     * Same forwarding as onKeyUp, for key-down events.
     */
    @Override // unnamed.ComponentPanel
    public void onKeyDown(int i) {
        if (this.currentScreen == null || !this.currentScreen.handleKeyAction(i)) {
        }
    }

    /**
     * A running refresh timer is stopped first. Event 36865 from any widget opens the address
     * menu. The remaining events are then dispatched by source widget: status bar, tab bar or SMS
     * form.
     */
    @Override // unnamed.CommandListener2
    public void commandAction2(Widget widget, int i, Object obj, int i2) {
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }
        if (36865 == i) {
            BrowserUi.showMenu(BrowserUi.addressMenu, 8193);
            return;
        }
        if (widget == BrowserUi.statusBar) {
            if (i == 259) {
                String trim = BrowserUi.statusBar.getInputText().trim();
                String lowerCase = trim.toLowerCase();
                if (!lowerCase.startsWith("http://") && !lowerCase.startsWith("https://")) {
                    if (lowerCase.lastIndexOf(46) != -1) {
                        trim = new StringBuffer().append("http://").append(trim).toString();
                    } else {
                        trim = new StringBuffer().append("").append(BrowserUtils.encodeUrl(trim, "utf-8")).toString();
                    }
                }
                if (UrlValidator.isValidHttpUrl(trim)) {
                    navigate(false, trim, 0);
                    return;
                } else {
                    // An invalid address is shown in brackets in a popup, and the status bar
                    // leaves input mode.
                    InfoPopup.show(new StringBuffer().append("[").append(trim).append("] Не явл. адресом").toString());
                    BrowserUi.statusBar.switchMode(false, false);
                    return;
                }
            }
            return;
        }
        if (widget == BrowserUi.tabBar) {
            // i2 is the id of the chosen entry, and the current screen may take it first through
            // handleKeyPressed.
            if (i == 259 && !this.currentScreen.handleKeyPressed(i2)) {
                if (i2 == 13) {
                    navigate(false, null, 0);
                    // Entry 13 returns to the tabs and closes the status bar input with empty
                    // text.
                    BrowserUi.statusBar.finish(false, "");
                    return;
                }
                if (i2 == 7) {
                    XBrowser.self.showSettingScreen(true);
                    return;
                }
                // Home opens the shortcut mode when chosen from the list screen and the default
                // mode from anywhere else.
                if (i2 == 5) {
                    if (this.currentScreen == this.listScreen) {
                        showPageScreen(HomePage.MODE_SHORTCUTS);
                        return;
                    } else {
                        showPageScreen(-1);
                        return;
                    }
                }
                if (i2 == 11) {
                    showListScreen();
                    return;
                }
                if (i2 == 12) {
                    navigate(false, null, 0);
                    return;
                }
                if (i2 == 4) {
                    XBrowser.self.showHistoryScreen();
                    return;
                }
                // Ids 1 and 101 both fall through to the bookmark screen after this block.
                if (i2 != 1 && i2 != 101) {
                    if (i2 == 10) {
                        XBrowser.self.showDownloadScreen();
                        return;
                    }
                    if (i2 == 9) {
                        BrowserUi.showExitDialog();
                        return;
                    }
                    // Id 103 does the same as goHome: it opens a blank tab, then shows the tabs.
                    if (i2 == 103) {
                        this.homeScreen.openBlankTab();
                        navigate(false, null, 0);
                        return;
                    }
                    if (i2 == 102) {
                        navigate(true, "", 0);
                        return;
                    }
                    if (i2 == 14) {
                        HelpScreen.show(this, 1, 0);
                        return;
                    }
                    if (i2 == 15) {
                        showSmsDialog();
                        return;
                    }
                    // Id 25 toggles the clock. In mode 3 it can only hide a running clock; in
                    // other modes it shows the clock if it is stopped and refreshes it if it is
                    // running.
                    if (i2 == 25) {
                        if (3 == BrowserSettings.initialDefaultIndex) {
                            if (ClockWidget.isRunning2()) {
                                ClockWidget.hide();
                                return;
                            }
                            return;
                        }
                        if (!ClockWidget.isRunning2()) {
                            int i3 = 0;
                            int i4 = 0;
                            int i5 = 0;
                            int i6 = 0;
                            // clampLayout runs before any layout setting is read.
                            BrowserSettings.clampLayout();
                            // These four defaults stay in effect for mode 0; modes 1 and 2 replace
                            // all four with grid values.
                            int i7 = BrowserSettings.initialMargin;
                            int i8 = BrowserSettings.initialOffsetX;
                            int i9 = BrowserSettings.initialLineSpacing;
                            int i10 = BrowserSettings.initialMarginTop;
                            if (0 == BrowserSettings.initialDefaultIndex) {
                                // Centred: with a 240 px panel and a 200 px dialog, x = (240 -
                                // 200) / 2 = 20.
                                i3 = (getWidth() - BrowserSettings.initialDialogWidth) / 2;
                                i4 = (getHeight() - BrowserSettings.initialDialogHeight) / 2;
                                i5 = BrowserSettings.initialDialogWidth;
                                i6 = BrowserSettings.initialDialogHeight;
                            } else if (1 == BrowserSettings.initialDefaultIndex) {
                                // Bottom-right with a 4 px inset: with a 240 px panel and a 60 px
                                // button, x = 240 - 60 - 4 = 176.
                                i3 = (getWidth() - BrowserSettings.initialButtonWidth) - 4;
                                i4 = (getHeight() - BrowserSettings.initialButtonHeight) - 4;
                                i5 = BrowserSettings.initialButtonWidth;
                                i6 = BrowserSettings.initialButtonHeight;
                                i7 = BrowserSettings.initialGridCols;
                                i8 = BrowserSettings.initialGridScale;
                                i9 = BrowserSettings.initialGridScale;
                                i10 = BrowserSettings.initialGridStep;
                            } else if (2 == BrowserSettings.initialDefaultIndex) {
                                // Flush with the right edge, 4 px above the bottom.
                                i3 = getWidth() - BrowserSettings.initialItemWidth;
                                i4 = (getHeight() - BrowserSettings.initialItemHeight) - 4;
                                i5 = BrowserSettings.initialItemWidth;
                                i6 = BrowserSettings.initialItemHeight;
                                i7 = BrowserSettings.initialGridInset;
                                i8 = BrowserSettings.initialGridDepth;
                                i9 = BrowserSettings.initialGridBorder;
                                i10 = BrowserSettings.initialGridCorner;
                            }
                            ClockWidget.show(i3, i4, i5, i6, this, BrowserSettings.initialDefaultIndex, BrowserSettings.initialTimeoutMs, BrowserSettings.initialFocusIndex, BrowserSettings.initialSelectedIndex, i7, i8, i9, i10, BrowserSettings.initialBackground);
                            return;
                        }
                        ClockWidget.refresh();
                        return;
                    }
                    return;
                }
                XBrowser.self.showBookmarkScreen();
                return;
            }
            return;
        }
        // The form sends 258 when it closes. Only selection 1 sends, using item 8193 as the number
        // and item 3 as the text, on a new thread so the UI is not blocked.
        if (widget == this.smsForm && i == 258 && !this.dialogCancelled) {
            if (this.smsForm.getSelectedIndex() == 1) {
                SmsSender smsSender = new SmsSender(this.smsForm.getItem(8193).getText(), this.smsForm.getItem(3).getText());
                new Thread(smsSender).start();
                return;
            }
            return;
        }
    }

    /**
     * A new form is built on each call at 9/10 of the panel width. The number field sits to the
     * right of its label, and the multi-line field sits below both. The cancel flag is reset last
     * so an earlier cancel cannot block this form.
     */
    public void showSmsDialog() {
        this.smsForm = new BookmarkDialog(getWidth() * 9 / 10, 200, "СМС", BrowserUi.cell1x8, null, false, 8, 16777215);
        this.smsForm.setEventHandler(this);
        this.smsForm.setBackgroundColor(0);
        this.smsForm.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50, 40, "Номер");
        this.numberField = this.smsForm.getItem(8193);
        // Leaves 70 px for the label and margins: a 216 px form gives a 146 px field.
        this.numberField.setSize(this.smsForm.getWidth() - 70, this.numberField.getHeight());
        this.numberField.x = 60;
        this.numberField.y = BrowserUi.cell1x8.lineHeight() + 10;
        styleField(this.numberField, false);
        this.smsForm.addTextField(3, 60, 100, true, "");
        this.extraField = this.smsForm.getItem(3);
        // Starts at x 4 and is 60 px wider than the number field, so it runs from the label's left
        // edge to about the number field's right edge.
        this.extraField.setSize(this.numberField.getWidth() + 60, 100);
        this.extraField.x = 4;
        // Placed 8 px below the number field.
        this.extraField.y = this.numberField.y + this.numberField.getHeight() + 8;
        styleField(this.extraField, true);
        // The target position centres the form in the panel.
        this.smsForm.startShowEffect(4098, new int[]{(getWidth() - this.smsForm.getWidth()) / 2, (getHeight() - this.smsForm.getHeight()) / 2, 4131});
        this.smsForm.attachTo(this, false, false);
        this.dialogCancelled = false;
    }

    /**
     * Applies the shared colour set; only the message field (z true) also gets selection lines.
     */
    private void styleField(TextField textField, boolean z) {
        textField.setClearButtonColors(15921906, 10526880);
        textField.scrollToCursor(16777215);
        textField.setClearIconColor(10526880);
        textField.setBackgroundColors(2105376, 4210752);
        textField.setTextColor(16777215);
        textField.setDropdownColors(BrowserUi.themeIndex, 0);
        if (z) {
            textField.setSelectionLines(true, 3158064, 3158064);
        }
    }

    /**
     * The home screen also gets onShow when it is not current, so its tabs stay updated.
     */
    public void onShow() {
        if (this.currentScreen != null) {
            this.currentScreen.onShow();
        }
        if (this.currentScreen != this.homeScreen && this.homeScreen != null) {
            this.homeScreen.onShow();
        }
    }

    public void goHome() {
        this.homeScreen.openBlankTab();
        navigate(false, null, 0);
    }

    /**
     * The disposed page or list reference is nulled so the next show rebuilds that screen.
     * homeScreen is kept, and a garbage collection is then requested.
     */
    private void releaseCurrent() {
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.dispose();
        if (this.currentScreen == this.pageScreen) {
            this.pageScreen = null;
        } else if (this.currentScreen == this.listScreen) {
            this.listScreen = null;
        }
        this.currentScreen = null;
        System.gc();
    }
}
