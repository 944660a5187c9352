/*
 * Shows the browser home panel: a row of three tab icons above a FormScreen of links. The selected
 * tab chooses which group of UpdateManager.navLinkList.cities fills the menu. Key events go either
 * to the tab row or to the menu, depending on listFocused. Menu events arrive in commandAction2,
 * which opens web links or the shared ItemListScreen panel. Orientation decides which background
 * images and icon offsets are used, and every resize rebuilds the menu to match.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.CommandListener2;
import unnamed.DisplayManager;
import unnamed.ColorFilter;
import unnamed.TextItem;
import unnamed.Widget;
import unnamed.GraphicsContext;
import unnamed.GroupComponent;
import unnamed.ItemGroup;
import unnamed.UpdateManager;
import unnamed.FormScreen;
import unnamed.FlagQuery;

class HomeScreen extends GroupComponent implements CommandListener2, FlagQuery {

    /**
     * Index [tab][variant]: 0 is the loaded image, 1 is the scaled-down unselected image, 2 is the
     * filtered selected image shown while the tab row has focus.
     */
    BitmapImage[][] icons;
    BitmapImage background;
    BitmapImage sideImage;
    BitmapImage middleImage;
    BitmapImage currentIcon;

    private final HomePage app;

    private FormScreen menu;
    private boolean active;
    private boolean listFocused;
    private int selected;
    private String moreLabel;

    /**
     * Icon positions, reassigned on every paint from the orientation; the initial values match the
     * landscape set.
     */
    int leftOffset;
    int rightOffset;
    int selectedY;
    int normalY;

    HomeScreen(HomePage app) {
        super(1, 0, 0, 0, 0);
        this.app = app;

        // Initialize layout offsets
        this.leftOffset = 44;
        this.rightOffset = 47;
        this.selectedY = 22;
        this.normalY = 23;

        // Loads the orientation's images and takes the size from them. It must run before the menu
        // is built, because the menu geometry below reads sideImage and background. The menu is
        // still null here, so the re-layout branch is skipped.
        setSize(0, 0);
        icons = new BitmapImage[3][3];

        // Load the three icon images.
        icons[0][0] = BitmapImage.loadFromPath("/homepage/lbl_sjkz.png");
        icons[1][0] = BitmapImage.loadFromPath("/homepage/lbl_hlwkz.png");
        icons[2][0] = BitmapImage.loadFromPath("/homepage/lbl_fldq.png");

        // Percentage for the unselected icons. For example, a 70 pixel wide icon becomes 70*86/100
        // = 60 pixels.
        final int dim = 86;
        // One filter instance serves all three icons: set() takes the source and get() returns the
        // filtered image.
        ColorFilter cf = new ColorFilter(1, 0, 80);
        for (int i = 0; i < 3; i++) {
            // Scaled-down variant for tabs that are not selected
            icons[i][1] = new BitmapImage(icons[i][0])
                    .setSize(
                            icons[i][0].getSourceWidth() * dim / 100,
                            icons[i][0].getSourceHeight() * dim / 100)
                    .setFilter(2)
                    .render();
            // Filtered variant for the selected tab while the tab row has focus
            cf.set(icons[i][0]);
            icons[i][2] = cf.get();
        }
        // The filter reference is dropped before the collector is requested, once all variants
        // exist.
        cf = null;
        System.gc();

        // Create the menu FormScreen
        if (DisplayManager.isLandscape()) {
            menu = null;
            // The menu starts 12 pixels in from each side and overlaps the side image by 6 pixels.
            // Its height is the background height plus 4. Portrait uses 8 and 8 with lineGap 2.
            // setSize repeats these same figures.
            menu = new FormScreen(12, sideImage.getSourceHeight() - 6, width - 12 - 12, background.getSourceHeight() + 4, false);
            menu.lineGap = 4;
        } else {
            menu = null;
            menu = new FormScreen(12, sideImage.getSourceHeight() - 8, width - 12 - 12, background.getSourceHeight() + 8, false);
            menu.lineGap = 2;
        }
        menu.setEventHandler(this);
        menu.setBackgroundStyle(0xFFFFFFFF, false);
        menu.setNavigationMode(2);
        // Caps the menu 8 pixels short of its own height.
        menu.limitHeight(menu.getHeight() - 8);
        addComponent((Widget) menu);

        active = false;
        listFocused = false;
        selected = 0;
        moreLabel = "\u0415\u0449\u0435 >>";

        // Fills the menu for tab 0, since selected was just reset.
        rebuildMenu();
    }

    /**
     * Passes the current listFocused, not the focusList argument, and does not reset scrolling.
     */
    void activate(boolean active, boolean focusList) {
        setActive(active, listFocused, false);
    }

    /**
     * The TextItem highlight settings are static and shared with ItemListScreen, so they are set
     * again on each activation. Deactivating always clears tab-row focus.
     */
    void setActive(boolean active, boolean focusList, boolean reset) {
        this.active = active;
        if (active) {
            this.listFocused = focusList;
            TextItem.selectionColor = 0xFFFFFF;
            TextItem.selectedTextColor = 0;
            TextItem.drawUnderline = true;
            TextItem.shadowStyle = 2;
            menu.restoreFocus(focusList);
            if (reset) {
                // The reset flag scrolls the menu with the extreme int values as arguments.
                menu.scrollToItem(Integer.MAX_VALUE, Integer.MIN_VALUE);
            }
        } else {
            listFocused = false;
            menu.restoreFocus(true);
        }
    }

    /**
     * Ignores w and h. Width is the side image width, and height is the side image height plus the
     * background height. Images are reloaded on each call so that an orientation change takes
     * effect.
     */
    public void setSize(int w, int h) {
        boolean landscape = DisplayManager.isLandscape();
        background = null;
        sideImage = null;
        middleImage = null;
        if (landscape) {
            background = BitmapImage.loadFromPath("/homepage/site_bg.png");
            sideImage = BitmapImage.loadFromPath("/homepage/site_side.png");
            middleImage = BitmapImage.loadFromPath("/homepage/site_middle.png");
        } else {
            background = BitmapImage.loadFromPath("/homepage/site_bg_320.png");
            sideImage = BitmapImage.loadFromPath("/homepage/site_side_320.png");
            middleImage = BitmapImage.loadFromPath("/homepage/site_middle_320.png");
        }
        super.setSize(sideImage.getSourceWidth(), sideImage.getSourceHeight() + background.getSourceHeight());

        // Re-layout menu
        if (menu != null) {
            if (landscape) {
                menu.setSize(width - 12 - 12, background.getSourceHeight() + 4);
                menu.x = 12;
                menu.y = sideImage.getSourceHeight() - 6;
                menu.lineGap = 4;
            } else {
                menu.setSize(width - 12 - 12, background.getSourceHeight() + 8);
                menu.x = 12;
                menu.y = sideImage.getSourceHeight() - 8;
                menu.lineGap = 2;
            }
            menu.limitHeight(menu.getHeight() - 8);
            // The menu size may have changed, so its spacer and "more" item positions are
            // recomputed.
            rebuildMenu();
        }
    }

    protected void paint(GraphicsContext g) {
        // The header image depends on the tab: tab 0 uses the side image, tab 1 the middle image,
        // and tab 2 draws the side image through drawWithAlpha with mode 2.
        if (selected == 0) {
            sideImage.draw(g, 0, 0, 20);
        } else if (selected == 1) {
            middleImage.draw(g, 0, 0, 20);
        } else {
            sideImage.drawWithAlpha(g, 0, 0, 2, 20);
        }

        background.draw(g, 0, sideImage.getSourceHeight(), 20);

        boolean landscape = DisplayManager.isLandscape();

        if (landscape) {
            leftOffset = 44;
            rightOffset = 47;
            selectedY = 22;
            normalY = 23;
        } else {
            leftOffset = 54;
            rightOffset = 62;
            selectedY = 20;
            normalY = 22;
        }

        // The selected tab uses variant 2 while the row has focus and variant 0 otherwise; the
        // others always use variant 1.
        for (int i = 0; i < 3; i++) {
            if (listFocused) {
                currentIcon = (i == selected) ? icons[i][2] : icons[i][1];
            } else {
                currentIcon = (i == selected) ? icons[i][0] : icons[i][1];
            }

            // Tab 1 is centred. Tab 0 sits at leftOffset when selected and at rightOffset when
            // not, and tab 2 mirrors this from the right edge. In portrait, a selected tab 0 is at
            // x 54, y 20, and an unselected one at x 62, y 22.
            currentIcon.draw(g, i == 1 ? width / 2 :
                            i == 0 ? (i == selected ? leftOffset : rightOffset) :
                            (i == selected ? width - leftOffset : width - rightOffset), i == selected ? selectedY : normalY,
                    3);
        }

        currentIcon = null;

        // Menu drawn
        paintChild(g, menu);
    }

    /**
     * When the menu has focus, its result is returned directly. In the tab row, keys 5 and 2 move
     * right and left: at tab 2, key 5 gives 3, which is clamped back to 2, so no rebuild happens.
     * Keys not listed return false.
     */
    public boolean isLoaded(int keyCode) {
        boolean handled = false;
        if (listFocused) {
            final int action = BrowserUtils.translateKey(keyCode);
            switch (action) {
                case 5: // fall through
                case 2:
                    int oldSelected = selected; //记录旧item
                    selected += (action == 5) ? 1 : -1; //选中新item
                    selected = Math.min(2, Math.max(0, selected));  //确保selected在0-2中
                    if (selected != oldSelected) {
                        rebuildMenu(); //改变菜单内容
                    }
                    handled = true;

                    break;
                case 6:
                    // Move focus from the tab row into the menu
                    listFocused = false;
                    // If the menu does not take focus itself, the same key is forwarded so the
                    // menu can move into its first item.
                    if (!menu.restoreFocus(false)) {
                        menu.isLoaded(keyCode);
                    }
                    handled = true;
                    break;
                case 8:
                    int col = selected;
                    // Loads the panel for tab firstTabId plus the selected index. The show effect
                    // centres it horizontally, 10 pixels above the screen bottom, before it is
                    // attached to the browser.
                    ItemListScreen.invokeLoadTab(app.getUrlPanel(), ItemListScreen.getFirstTabId(app.getUrlPanel()) + col, null);
                    app.getUrlPanel().startShowEffect(4098,
                            new int[]{(DisplayManager.getWidth() - app.getUrlPanel().getWidth()) / 2,
                                    DisplayManager.getHeight() - app.getUrlPanel().getHeight() - 10,
                                    4132});
                    app.getUrlPanel().attachTo(app.browser, false, false);
                    handled = true;
                    break;
            }
        } else {
            return menu.isLoaded(keyCode);
        }

        return handled;
    }

    /**
     * In the tab row a repeat acts like a fresh press, so holding a key keeps moving between tabs.
     */
    public boolean isFailed(int keyCode) {
        if (listFocused) {
            return isLoaded(keyCode);
        } else {
            return menu.isFailed(keyCode);
        }
    }

    /**
     * Releases are consumed only by the menu; the tab row leaves them unhandled.
     */
    public boolean isPending(int keyCode) {
        if (!listFocused) {
            return menu.isPending(keyCode);
        }
        return false;
    }

    /**
     * Any menu event stops a running refresh timer first.
     */
    public void commandAction2(Widget component, int event, Object data, int intValue) {
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }
        if (component == menu) {
            if (event == 16388) {
                if (intValue < 0) {
                    // Focus left the menu upwards: give it back to the tab row
                    listFocused = true;
                    menu.restoreFocus(true);
                } else {
                    // A non-negative intValue means focus left the menu in the other direction, so
                    // the app switches to its shortcuts view.
                    app.setMode(HomePage.MODE_SHORTCUTS);
                }
            } else if (event == 259) {
                // Item data decides the action. Web URLs are opened, with mode 2 for tab 0 and 1
                // otherwise. "even more" opens the panel on the current tab with no query. A
                // bracketed string is passed as the query. Other strings do nothing.
                String url = (String) data;
                // Handle menu item click
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    app.browser.navigate(false, url, selected == 0 ? 2 : 1);
                } else if (url.equals("even more")) {
                    ItemListScreen.invokeLoadTab(app.getUrlPanel(), ItemListScreen.getFirstTabId(app.getUrlPanel()) + selected, null);
                    app.getUrlPanel().startShowEffect(4098,
                            new int[]{(DisplayManager.getWidth() - app.getUrlPanel().getWidth()) / 2,
                                    DisplayManager.getHeight() - app.getUrlPanel().getHeight() - 10,
                                    4132});
                    app.getUrlPanel().attachTo(app.browser, false, false);
                } else if (url.startsWith("[") && url.endsWith("]")) {
                    ItemListScreen.invokeLoadTab(app.getUrlPanel(), ItemListScreen.getFirstTabId(app.getUrlPanel()) + selected, url);
                    app.getUrlPanel().startShowEffect(4098,
                            new int[]{(DisplayManager.getWidth() - app.getUrlPanel().getWidth()) / 2,
                                    DisplayManager.getHeight() - app.getUrlPanel().getHeight() - 10,
                                    4132});
                    app.getUrlPanel().attachTo(app.browser, false, false);
                }
            }
        }
    }

    /**
     * Entries are added only when navigation data exists and the selected group's selectedIndex is
     * above zero. selectedIndex serves as the number of entries taken, and null titles or values
     * become empty strings. While the entries are added, the height limit reserves room for the
     * "more" label plus 8 pixels on each side.
     */
    private void rebuildMenu() {
        menu.resetForm();
        // Fill the current group
        int color = 0xFFFFFF;
        int newTabHeaderHeight = 8 + BrowserUi.cell0x8.stringWidth(moreLabel) + 8;

        int firstItemSpacing = 4;

        if (UpdateManager.navLinkList != null && UpdateManager.navLinkList.cities != null && UpdateManager.navLinkList.cities[selected].selectedIndex > 0) {
            int usableHeight = menu.getHeight() - 8;
            menu.setHeightLimit(usableHeight, newTabHeaderHeight);

            ItemGroup ig = UpdateManager.navLinkList.cities[selected];
            for (int i = 0; i < ig.selectedIndex; ++i) {
                String title = ig.names[i], value = ig.values[i];
                menu.appendStringItem((title == null ? "" : title), BrowserUi.cell0x8, color, 32, i == 0 ? 0 : firstItemSpacing, value == null ? "" : value);
            }
        }


        // The limit is lifted so the trailing items always fit. The empty spacer pushes the label
        // to the bottom: with menu height 100, line height 12 and content 50, the spacer gets
        // 100-8-12-50 = 30.
        menu.limitHeight(-1);
        menu.appendStringItem("", BrowserUi.cell0x8, color, 16, menu.getHeight() - 8 - BrowserUi.cell0x8.lineHeight() - menu.getContentHeight(), null);
        // Places the label its own width plus 16 pixels from the right edge, in the argument where
        // entries pass their spacing.
        int xCoo = menu.getWidth() - 8 - BrowserUi.cell0x8.stringWidth(moreLabel) - 8;
        menu.appendStringItem(moreLabel, BrowserUi.cell0x8, color, 32, xCoo, "even more");

        // Restore last visible element
        menu.restoreFocus(true);
    }

    static FormScreen getMenu(HomeScreen screen) {
        return screen.menu;
    }

    static int getSelected(HomeScreen screen) {
        return screen.selected;
    }

}
