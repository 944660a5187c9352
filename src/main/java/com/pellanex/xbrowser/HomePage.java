/*
 * Builds the home screen's parts and routes input among them by a focus mode. The constructor
 * creates the parts and lays them out, setActive puts them on the host and restores the focus,
 * dispose takes them off and drops the focus, and onShow lays them out again. Each key handler
 * first gives the key to the part named by mode. Only a key that part leaves is used to move the
 * focus, start editing or run a bound shortcut, and a shortcut ends in commandAction2 like a pick
 * from the menus.
 */
package com.pellanex.xbrowser;

import unnamed.CommandListener2;
import unnamed.DisplayManager;
import unnamed.HelpScreen;
import unnamed.IconCommandScreen;
import unnamed.InputBox;
import unnamed.ListContainer;
import unnamed.ToolbarRegistry;
import unnamed.Widget;

/**
 * The home page: clock and weather on top, the address bar, the hot-keyword bar, the site
 * directory and a row of five shortcut icons with their hint label. The mode says which part has
 * the focus; keys go to that part, and up and down move the focus between the parts.
 */
class HomePage extends AbstractScreen implements CommandListener2 {

    /**
     * Modes follow the parts from top to bottom, so adding or subtracting one moves the focus one
     * part down or up; -1 and -2 are extra values that only setMode and setActive read.
     */
    static final int MODE_TOP = 0;
    static final int MODE_KEYWORDS = 1;
    static final int MODE_SITES = 2;
    static final int MODE_SHORTCUTS = 3;
    /** Mode asked for when a screen goes back to the home page. */
    static final int BACK_ACTION = MODE_SHORTCUTS;

    /**
     * Both fields hold the BrowserScreen given to the constructor.
     */
    final BrowserScreen browser;
    final BrowserScreen navigator;

    private final ClockWeatherBar clockBar;
    private final AddressBar topPanel;
    private final HistoryBar keywordBar;
    private final HomeScreen sitePanel;
    /**
     * The list of further sites; its picks reach commandAction2 with the widget returned by
     * ItemListScreen.getList as the source.
     */
    private final ItemListScreen urlPanel;
    private final ListContainer shortcutBar;
    private final InputBox hintLabel;
    /**
     * -2 means no part holds the focus; it is the value before the first setActive and again after
     * dispose.
     */
    private int mode = -2;

    HomePage(BrowserScreen browser) {
        super(browser);
        this.browser = browser;
        this.navigator = browser;
        clockBar = new ClockWeatherBar(this, null);
        topPanel = new AddressBar(this, null);
        keywordBar = new HistoryBar(this, null);
        sitePanel = new HomeScreen(this);
        // Sized again in layout by the same rule: 20 pixels narrower than the screen and two
        // thirds of its height.
        urlPanel = new ItemListScreen(this, browser.getWidth() - 20, browser.getHeight() * 2 / 3);
        ItemListScreen.getList(urlPanel).setEventHandler(this);
        hintLabel = new InputBox("", BrowserUi.cell0x8, browser.getWidth());
        hintLabel.setEnabled(false);
        // The icons of Service, Bookmarks, History, Downloader and Settings, in the order
        // IntroAnimation picks their hint texts.
        int[] icons = {11, 1, 4, 10, 7};
        // The bar is high enough for an icon zoomed to 140%; layout() spreads the icons.
        shortcutBar = new ListContainer(0, 0, browser.getWidth(), BrowserUi.menuIcons[icons[0]].getSourceHeight() * 14 / 10, true, false, 2);
        for (int i = 0; i < icons.length; i++) {
            shortcutBar.addComponent(new IntroAnimation(this, BrowserUi.menuIcons[icons[i]], null));
        }
        // layout reads shortcuts[0] and every other part, so it can only run once all of them
        // exist.
        layout();
    }

    /**
     * Places every part for the host's current size, from the top down; the shortcut bar sits
     * at the bottom with the hint label right above it.
     */
    private void layout() {
        // Each part's y follows from the one above: with a 30-pixel clock bar the address bar
        // starts at 32, and the keyword bar starts 4 pixels below the address bar's bottom.
        int w = host.getWidth();
        clockBar.setSize(w, ClockWeatherBar.clockHeight());
        clockBar.x = 0;
        clockBar.y = 0;
        topPanel.setSize(w - 10, topPanel.getHeight());
        topPanel.x = 5;
        topPanel.y = clockBar.y + clockBar.getHeight() + 2;
        keywordBar.setSize(w, keywordBar.getHeight());
        keywordBar.x = 0;
        keywordBar.y = topPanel.y + topPanel.getHeight() + 4;
        // The directory is centred by whatever width it reports after setSize(0, 0).
        sitePanel.setSize(0, 0);
        sitePanel.x = (w - sitePanel.getWidth()) / 2;
        sitePanel.y = keywordBar.y + keywordBar.getHeight() + 4;
        // The icons are added again with equal gaps for the width now; the one selected stays so.
        Widget[] shortcuts = new Widget[shortcutBar.getComponentCount()];
        for (int i = 0; i < shortcuts.length; i++) {
            shortcuts[i] = shortcutBar.getComponent(i);
        }
        int selected = shortcutBar.getSelectedIndex();
        shortcutBar.removeAll();
        shortcutBar.setSize(w, shortcutBar.getHeight());
        // Equal gaps at both ends and between the icons, taking every icon to be as wide as the
        // first: width 240 with five 32-pixel icons gives (240 - 160) / 6 = 13.
        int gap = (w - shortcuts.length * shortcuts[0].getWidth()) / (shortcuts.length + 1);
        shortcutBar.setPadding(gap, gap, gap, gap, gap);
        for (int i = 0; i < shortcuts.length; i++) {
            shortcutBar.addComponent(shortcuts[i]);
        }
        shortcutBar.x = 0;
        // The bar ends 2 pixels above the bottom, and the hint label's bottom edge meets the bar's
        // top.
        shortcutBar.y = host.getHeight() - shortcutBar.getHeight() - 2;
        hintLabel.setWidth(w);
        hintLabel.y = shortcutBar.y - hintLabel.getHeight();
        urlPanel.setSize(w - 20, host.getHeight() * 2 / 3);
        if (selected >= 0) {
            shortcutBar.setSelectedIndex(selected);
            // Outside shortcut mode the restored icon is detached again, which is the same state
            // setMode leaves it in when the focus moves away.
            if (mode != MODE_SHORTCUTS) {
                ((IntroAnimation) shortcutBar.getComponent(selected)).detach();
            }
        }
    }

    /**
     * With attach false only the bars and the focus are refreshed for parts already on the host.
     * The host stays hidden while parts are added and the focus is restored.
     */
    void setActive(boolean attach) {
        host.setVisible(false);
        if (attach) {
            host.addComponent(clockBar);
            host.addComponent(topPanel);
            host.addComponent(keywordBar);
            host.addComponent(sitePanel);
            host.addComponent(shortcutBar);
            host.addComponent(hintLabel);
        }
        BrowserUi.navigationBar.showWithIcons(host, IconCommandScreen.menuIcon, null);
        BrowserUi.statusBar.finishHiding();
        // Emptied so that the left soft key builds the menus for this screen.
        if (BrowserUi.tabBar != null) {
            BrowserUi.tabBar.applyAnchor();
        }
        if (BrowserUi.mainMenu != null) {
            BrowserUi.mainMenu.applyAnchor();
        }
        BrowserUi.addressMenu.finishHiding();
        // The # menu lists the global shortcuts; its picks come back to commandAction2.
        BrowserUtils.showPoundMenu(0);
        // From here on the address menu reports picks to this page, until dispose clears the
        // handler.
        BrowserUi.addressMenu.setEventHandler(this);
        // -2 (the first show, or a show after dispose) becomes -1, so setMode puts the focus on
        // the site directory; any other mode is entered again as it was.
        setMode(mode == -2 ? -1 : mode);
        host.setVisible(true);
    }

    /** Takes every part off the host again. */
    void dispose() {
        HelpScreen.close();
        host.setVisible(false);
        // Runs before the parts come off, so the focused part is unfocused while it is still on
        // the host; mode is -2 afterwards.
        setMode(-2);
        urlPanel.finishHiding();
        host.removeComponent(clockBar);
        host.removeComponent(topPanel);
        host.removeComponent(keywordBar);
        host.removeComponent(sitePanel);
        host.removeComponent(shortcutBar);
        host.removeComponent(hintLabel);
        // Undoes the handler that setActive set.
        BrowserUi.addressMenu.setEventHandler((CommandListener2) null);
        BrowserUi.navigationBar.finishHiding();
    }

    /** Re-lays out the parts after the display size changed. */
    void onShow() {
        layout();
    }

    /**
     * Moves the focus to a part. Mode -1, the default, focuses the site directory's tab row; -2
     * only takes the focus away from the part that has it.
     */
    void setMode(int newMode) {
        // The old mode is left first and the new one entered after; for -2 only the leaving half
        // does anything, since no entering branch matches it.
        if (newMode == -1) {
            newMode = MODE_SITES;
        }
        if (mode == MODE_TOP) {
            AddressBar.applyEditing(topPanel, false);
        } else if (mode == MODE_KEYWORDS) {
            HistoryBar.setFocus(keywordBar, false);
        } else if (mode == MODE_SITES) {
            sitePanel.setActive(false, false, false);
        } else if (mode == MODE_SHORTCUTS && shortcutBar.getSelectedIndex() >= 0) {
            ((IntroAnimation) shortcutBar.getComponent(shortcutBar.getSelectedIndex())).detach();
        }
        mode = newMode;
        if (mode == MODE_TOP) {
            AddressBar.applyEditing(topPanel, true);
        } else if (mode == MODE_KEYWORDS) {
            HistoryBar.setFocus(keywordBar, true);
        } else if (mode == MODE_SITES) {
            sitePanel.setActive(true, true, false);
        } else if (mode == MODE_SHORTCUTS) {
            // With no icon selected the first one is selected; otherwise the kept selection is
            // attached again.
            if (shortcutBar.getSelectedIndex() < 0) {
                shortcutBar.setSelectedIndex(0);
            } else {
                ((IntroAnimation) shortcutBar.getComponent(shortcutBar.getSelectedIndex())).attach();
            }
        }
    }

    int getMode() {
        return mode;
    }

    /** The weather record has been stored: the clock bar reads it again. */
    void updateStatus() {
        ClockWeatherBar.reloadWeather(clockBar);
    }

    ItemListScreen getUrlPanel() {
        return urlPanel;
    }

    AddressBar getTopPanel() {
        return topPanel;
    }

    static InputBox getHintLabel(HomePage page) {
        return page.hintLabel;
    }

    static ListContainer getShortcutBar(HomePage page) {
        return page.shortcutBar;
    }

    int getSelection() {
        return BrowserUi.VIEW_NONE;
    }

    /** Menu commands are left to the host. */
    boolean handleKeyPressed(int command) {
        return false;
    }

    /** A key press goes to the focused part; the keys it leaves move the focus. */
    boolean handleKeyHeld(int key) {
        // Mode -2 also reaches handleShortcutKey through the else branch; if the key is left
        // there, action 6 computes -2 + 1 = -1, which setMode turns into the site directory.
        boolean handled;
        if (mode == MODE_TOP) {
            handled = topPanel.isLoaded(key);
        } else if (mode == MODE_KEYWORDS) {
            handled = keywordBar.isLoaded(key);
        } else if (mode == MODE_SITES) {
            handled = sitePanel.isLoaded(key);
        } else {
            handled = handleShortcutKey(key);
        }
        if (handled) {
            return true;
        }
        int action = BrowserUtils.translateKey(key);
        // Action 1 goes one part up and action 6 one part down; at the top or bottom part these
        // actions fall through, e.g. action 6 in shortcut mode goes on to the shortcut lookup.
        if (action == 1 && mode > MODE_TOP) {
            setMode(mode - 1);
            return true;
        }
        if (action == 6 && mode < MODE_SHORTCUTS) {
            setMode(mode + 1);
            return true;
        }
        // FIRE on the address bar starts editing it.
        if (action == 8 && mode == MODE_TOP) {
            AddressBar.applyEditing(topPanel, true);
            return true;
        }
        // A key bound in the shortcut list (after # when # was the key before) runs its command
        // as if picked from the # menu.
        if (BrowserUtils.isKnownKey(key)) {
            // 35 is passed as the prefix only when DisplayManager's last key code is #; otherwise
            // -1 is passed for no prefix.
            int id = ToolbarRegistry.getInstance().findCommandId(
                    BrowserUtils.isHashCode(DisplayManager.getKeyCode()) ? 35 : -1, BrowserUtils.toShortcutCode(key));
            if (id != -1) {
                // Passing the address menu as the widget with action 259 takes the id past
                // commandAction2's list check and into its switch.
                commandAction2(BrowserUi.addressMenu, 259, null, id);
                return true;
            }
        }
        return false;
    }

    /** Left and right move between the icons; FIRE opens the screen of the selected one. */
    private boolean handleShortcutKey(int key) {
        // Action 5 moves the selection forward and action 2 back. Index order is the icons array
        // order from the constructor; with nothing selected (-1), FIRE is still reported as
        // handled but opens nothing.
        int action = BrowserUtils.translateKey(key);
        if (action == 2 || action == 5) {
            shortcutBar.moveSelection(action == 5);
            return true;
        }
        if (action != 8) {
            return false;
        }
        int index = shortcutBar.getSelectedIndex();
        if (index == 0) {
            browser.showListScreen();
        } else if (index == 1) {
            XBrowser.self.showBookmarkScreen();
        } else if (index == 2) {
            XBrowser.self.showHistoryScreen();
        } else if (index == 3) {
            XBrowser.self.showDownloadScreen();
        } else if (index == 4) {
            XBrowser.self.showSettingScreen(true);
        }
        return true;
    }

    /**
     * Released keys go only to the three focusable parts; in shortcut mode, and in mode -2, the
     * result is false.
     */
    boolean handleKeyReleased(int key) {
        if (mode == MODE_TOP) {
            return topPanel.isFailed(key);
        } else if (mode == MODE_KEYWORDS) {
            return keywordBar.isFailed(key);
        } else if (mode == MODE_SITES) {
            return sitePanel.isFailed(key);
        }
        return false;
    }

    /**
     * Same routing as handleKeyReleased, but through the parts' isPending.
     */
    boolean handleKeyAction(int key) {
        if (mode == MODE_TOP) {
            return topPanel.isPending(key);
        } else if (mode == MODE_KEYWORDS) {
            return keywordBar.isPending(key);
        } else if (mode == MODE_SITES) {
            return sitePanel.isPending(key);
        }
        return false;
    }

    /** Commands of the main menu, by the ids MenuCommandListener passes on. */
    public void commandAction2(Widget widget, int action, Object data, int id) {
        // Any command, even one ignored below, turns a running refresh timer off.
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }
        if (action != 259) {
            return;
        }
        // A site picked from the "more" list opens as the directory's own links do.
        if (widget == ItemListScreen.getList(urlPanel)) {
            urlPanel.finishHiding();
            // data is taken as the site's URL string; the last argument to navigate is 2 when the
            // directory's selected tab is 0, and 1 otherwise.
            browser.navigate(false, (String) data, HomeScreen.getSelected(sitePanel) == 0 ? 2 : 1);
            return;
        }
        switch (id) {
            case 5:
                BrowserUi.showExitDialog();
                break;
            case 6:
                HelpScreen.show(host, 1, 0);
                break;
            case 7:
                host.showSmsDialog();
                break;
            case 8:
                // Cases 8 and 19 call navigate the same way; case 8 also finishes the status bar
                // with an empty text.
                host.navigate(false, null, 0);
                BrowserUi.statusBar.finish(false, "");
                break;
            case 12:
                XBrowser.self.showSearchScreen();
                break;
            case 13:
                host.showListScreen();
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
                host.goHome();
                break;
            case 19:
                host.navigate(false, null, 0);
                break;
            case 20:
                host.navigate(true, "", 0);
                break;
            default:
                break;
        }
    }
}
