/*
 * Shows a framed, tiled-background panel whose FormScreen lists one group's pages from
 * UpdateManager.navLinkList, each followed by its dimmed history entries. HomeScreen picks the
 * group through invokeLoadTab, which rebuilds the list only when the tab changes. Key events go to
 * the list. The right soft key hides the panel, except while the top address field is being
 * edited. Both hiding and needsReload restore the shared TextItem highlight settings.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.DayForecast;
import unnamed.ImageTransform;
import unnamed.PageInfo;
import unnamed.TextItem;
import unnamed.Widget;
import unnamed.GraphicsContext;
import unnamed.Platform;
import unnamed.AbstractAnimatedWidget;
import unnamed.UpdateManager;
import unnamed.GraphicsUtil;
import unnamed.FormScreen;

class ItemListScreen extends AbstractAnimatedWidget {

    BitmapImage background;

    private final HomePage app;

    private FormScreen list;
    /**
     * Tab ids 0, 1 and 2 map to groups 0, 1 and 2 in loadTab.
     */
    private int firstTabId;
    private int secondTabId;
    private int thirdTabId;
    /**
     * -1 means no tab is loaded yet, so the first loadTab call always fills the list.
     */
    private int currentTab;

    ItemListScreen(HomePage app, int width, int height) {
        super(1, 0, 0, width, height);
        this.app = app;
        this.background = ImageTransform.createFilledImage(10, 10, 0x0, 0x64);
        this.firstTabId = 0;
        this.secondTabId = 1;
        this.thirdTabId = 2;
        this.currentTab = -1;
        list = new FormScreen(0, 0, width, height);
        list.setBackgroundStyle(0xFFFFFFFF, false);
        list.lineGap = 4;
        list.setNavigationMode(2);
        addComponent((Widget) list);
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        // Guards against calls made before the list exists.
        if (list != null) {
            list.setSize(w, h);
            int tabId = currentTab;
            // Clearing currentTab forces loadTab to rebuild at the new size. When no tab was
            // loaded, tabId is also -1, so loadTab returns without filling.
            currentTab = -1;
            loadTab(tabId, "");
        }
    }

    private void loadTab(int tabId, String query) {
        // A repeat request for the tab already shown keeps the list and its scroll state.
        if (currentTab == tabId) {
            return;
        }
        // The list is cleared before the data check, so a group without entries leaves an empty
        // list, but the tab is still recorded as current.
        list.resetForm();
        currentTab = tabId;

        int color = 0xFFFFFF;
        int color2 = 0xE0E0E0;

        // Fill the current tab
        int firstItemPadding = 8;
        int margin = 3;
        // Any id other than the first and second falls to group 2, so tabId 5 reads group 2.
        int col = tabId == firstTabId ? 0 : (tabId == secondTabId ? 1 : 2);
        if (UpdateManager.navLinkList != null && UpdateManager.navLinkList.cities != null && (UpdateManager.navLinkList.cities[col].header.count > 0)) {
            final DayForecast fc = UpdateManager.navLinkList.cities[col].header;
            for (int i = 0; i < fc.count; ++i) {
                PageInfo pi = fc.days[i];
                // Headers are white; each one after the first gets 8 pixels of spacing.
                list.appendStringItem(pi.title, BrowserUi.cell0x8, color, 16,
                        i == 0 ? 0 : firstItemPadding, pi.url);
                for (int j = 0; j < pi.visitCount; ++j) {
                    // Sub-entries are drawn dimmed; the first one sits closer to its header
                    int itemPadding = (j == 0) ? 4 : margin;

                    list.appendStringItem(pi.historyTitles[j], BrowserUi.cell0x8, color2, 32,
                            itemPadding, pi.historyUrls[j]);
                }

            }
        }
    }

    public boolean isLoaded(int keyCode) {
        // While the address bar is being edited, leave these keys to it
        if (app.getMode() == HomePage.MODE_TOP && AddressBar.getUrlField(app.getTopPanel()).isActive()
                && (keyCode == Platform.softKeyRight || keyCode == '5' || keyCode == '2'
                || keyCode == '4' || keyCode == '6' || keyCode == '8')) {
            return false;
        }

        if (keyCode == Platform.softKeyRight) {
            // The right soft key always hides the panel when the guard above does not apply.
            finishHiding();
            return true;
        }

        if (list != null) {
            return list.isLoaded(keyCode);
        }
        return false;
    }

    public boolean isFailed(int keyCode) {
        if (list != null) {
            return list.isFailed(keyCode);
        }
        return false;
    }

    public boolean isPending(int keyCode) {
        if (list != null) {
            return list.isPending(keyCode);
        }
        return false;
    }

    /**
     * Reapplies the static highlight settings before returning false.
     */
    protected boolean needsReload() {
        TextItem.selectionColor = 0xFFFFFF;
        TextItem.selectedTextColor = 0;
        TextItem.drawUnderline = true;
        return false;
    }

    protected void onHide() {
        TextItem.selectionColor = 0xFFFFFF;
        TextItem.selectedTextColor = 0;
        TextItem.drawUnderline = true;
    }

    protected void paintBase(GraphicsContext g) {
    }

    protected void layoutContent() {
    }

    protected void onShow() {
    }

    protected boolean update() {
        return false;
    }

    protected void paint(GraphicsContext g) {
        if (list == null) {
            return;
        }

        // Tiles the small filled image over the whole panel, then draws the frame border over it.
        GraphicsUtil.tileImage(g, 0, 0, width, height, background);
        BrowserUtils.drawFrame(g, 0, 0, width, height, false, BrowserUi.labelBorderFrames, 0x64);

        paintChild(g, list);
    }

    static int getFirstTabId(ItemListScreen screen) {
        return screen.firstTabId;
    }

    static void invokeLoadTab(ItemListScreen screen, int tabId, String query) {
        screen.loadTab(tabId, query);
    }

    static FormScreen getList(ItemListScreen screen) {
        return screen.list;
    }

}
