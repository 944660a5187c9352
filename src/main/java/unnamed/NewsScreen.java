/*
 * Shows a news panel on the home screen: a header with an icon, a title and a refresh label, above
 * a scrolling FormScreen filled from the stored NewsStore. The view has two focus states, 0 for
 * the header and 1 for the list, switched by keys and by the form's commands. It also updates the
 * shared HomeScreen2 title label with the last update time. Refreshing starts a NewsLoader thread
 * and sets animFrame to 0, which drives the hourglass in update() and paint(); onItemSelected()
 * and onIconSelected() end the animation, onIconSelected() places the picture it receives, and
 * onCancel() rebuilds the list.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.HomeScreen2;

public class NewsScreen extends BaseView implements SelectionListener, CommandListener2 {

    private ImageBlock newsItem;
    private NewsLoader loader;
    /**
     * 0 while the header refresh label has focus, 1 while the list has focus; the constructor
     * starts in 1.
     */
    private int state;
    /**
     * -1 when no load is shown; otherwise the current hourglass frame, 0 to 11, advanced by
     * update().
     */
    private int animFrame;
    /**
     * Text stamped by the last rebuild that found news; while null, a fallback text is shown in
     * the title label.
     */
    private String lastUpdated;

    public NewsScreen(int height) {
        super(height);
        // Width comes from the first frame image.
        setSize(HomeScreen2.frameImages[0].getSourceWidth(), height);
        contentPane = BitmapImage.loadFromPath("/widget/icon/icon_news.png");
        int padding = 20;
        if (DisplayManager.isLandscape()) {
            // The form starts 40 pixels below the top and leaves 15 at the bottom; landscape uses
            // a 10-pixel side margin, portrait 15.
            focusOwner = new FormScreen(padding / 2, 40, width - padding / 2 * 2, height - 40 - 15, true);
        } else {
            focusOwner = new FormScreen(15, 40, width - 15 * 2, height - 40 - 15, true);
        }
        focusOwner.lineGap = 4;
        focusOwner.setEventHandler(this);
        focusOwner.setBackgroundStyle(-1, false);
        addComponent((Widget) focusOwner);
        HomeScreen2.titleLabel.setEnabled(false);
        addComponent(HomeScreen2.titleLabel);
        // Starts with list focus and no animation, and stays hidden until show() is called.
        this.state = 1;
        this.animFrame = -1;
        this.newsItem = null;
        this.lastUpdated = null;
        setEnabled(false);
    }

    public FormScreen getFocusOwner() {
        return focusOwner;
    }

    /**
     * Starts a refresh: animFrame 0 shows the hourglass, and the NewsLoader runs on its own
     * thread, reporting back to this view through the callbacks below. The page-view image counter
     * is incremented, clamped to 0 to 100000, only when pvStats exists.
     */
    public void layoutContent() {
        this.animFrame = 0;
        this.loader = new NewsLoader(this);
        new Thread(this.loader).start();
        if (BrowserSettings.pvStats != null) {
            BrowserSettings.pvStats.imageCount = Math.max(0, Math.min(BrowserSettings.pvStats.imageCount + 1, 100000));
        }
    }

    /**
     * After this, neither the container nor the loader started by layoutContent() has a listener
     * set.
     */
    public void refresh() {
        if (this.container != null) {
            this.container.setListener((FlagQuery) null);
        }
        if (this.loader != null) {
            this.loader.setListener(null);
        }
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The null check lets setSize run before a form exists, as the constructor calls it before
        // creating one; with a form, the constructor's margins are applied again and the list is
        // rebuilt.
        if (focusOwner != null) {
            if (DisplayManager.isLandscape()) {
                focusOwner.setSize(width - 20, height - 40 - 15);
                focusOwner.x = 10;
            } else {
                focusOwner.setSize(width - 15 * 2, height - 40 - 15);
                focusOwner.x = 15;
            }

            rebuildContent();
        }
    }

    /**
     * Handles a key and reports whether it was consumed. For actions 1 and 6, only action 6 moves
     * focus from the header into the list, while in the list both go to the form; the title label
     * is then enabled only in header state and placed 22 pixels from the right edge. Action 8
     * starts a refresh from the header or from an empty list, and otherwise goes to the form.
     */
    public boolean isLoaded(int keyCode) {
        boolean handled = false;
        int action = BrowserUtils.translateKey(keyCode);
        if (action == 1 || action == 6) {
            if (this.state == 0) {
                if (action == 6) {
                    this.state = 1;
                    focusOwner.restoreFocus(false);
                }
            } else if (this.state == 1) {
                focusOwner.isLoaded(keyCode);
            }
            HomeScreen2.titleLabel.setEnabled(this.state == 0);
            if (this.lastUpdated != null) {
                HomeScreen2.titleLabel.setText(this.lastUpdated);
            } else {
                HomeScreen2.titleLabel.setText("Не обновлялось");
            }
            HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
            HomeScreen2.titleLabel.y = 32;
            handled = true;
        } else if (action == 8) {
            if (this.state == 0 || (this.state == 1 && focusOwner.getContentHeight() == 0)) {
                layoutContent();
                handled = true;
            } else if (this.state == 1) {
                handled = focusOwner.isLoaded(keyCode);
            }
        } else if (keyCode == Platform.softKeyRight && this.animFrame >= 0) {
            this.animFrame = -1;
            handled = true;
        }
        return handled;
    }

    /**
     * Same focus handling as isLoaded() for actions 1 and 6, but forwarding to the form's
     * isFailed() and leaving the title label untouched; other keys are not consumed.
     */
    public boolean isFailed(int keyCode) {
        boolean handled = false;
        int action = BrowserUtils.translateKey(keyCode);
        if (action == 1 || action == 6) {
            if (this.state == 0) {
                if (action == 6) {
                    this.state = 1;
                    focusOwner.restoreFocus(false);
                }
            } else if (this.state == 1) {
                focusOwner.isFailed(keyCode);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Forwards actions 1 and 6 to the form only in list state.
     */
    public boolean isPending(int keyCode) {
        boolean handled = false;
        int action = BrowserUtils.translateKey(keyCode);
        if (action == 1 || action == 6) {
            if (this.state == 1) {
                focusOwner.isPending(keyCode);
            }
            handled = true;
        }
        return true;
    }

    /**
     * Builds the list on the first show, or whenever the form is empty, before making the view
     * visible.
     */
    public void show() {
        if (focusOwner.getContentHeight() <= 0) {
            rebuildContent();
        }
        setEnabled(true);
    }

    public void hide() {
        HomeScreen2.titleLabel.setEnabled(false);
    }

    /**
     * In list state the title and subtitle come from the focused form item; in header state both
     * are empty.
     */
    public String getTitle() {
        if (this.state == 1) {
            return focusOwner.getFocusedItemText();
        }
        return "";
    }

    public String getSubtitle() {
        if (this.state == 1) {
            return focusOwner.getFocusedItemDescription();
        }
        return "";
    }

    /**
     * Event 16388 with a negative position moves focus from the list up to the header and enables
     * the title label; event 259 is passed on to this view's own handler, with this view as the
     * source.
     */
    public void commandAction2(Widget source, int event, Object args, int position) {
        if (source == focusOwner) {
            if (event == 16388) {
                if (position < 0) {
                    this.state = 0;
                    focusOwner.restoreFocus(true);
                    HomeScreen2.titleLabel.setEnabled(true);
                }
            } else if (event == 259 && this.eventHandler != null) {
                this.eventHandler.commandAction2(this, 259, args, position);
            }
        }
    }

    /**
     * Loader callback that stops the hourglass and the placeholder item and drops the loader
     * reference, then repaints without rebuilding the list.
     */
    public void onItemSelected(NewsLoader sender, String title) {
        this.animFrame = -1;
        if (this.newsItem != null) {
            this.newsItem.onStop();
        }
        this.loader = null;
        invalidate();
    }

    /**
     * Loader callback that rebuilds the list from stored data; animFrame is left as it is, so
     * rebuildContent() still adds the placeholder if the hourglass is running.
     */
    public void onCancel(NewsLoader sender) {
        rebuildContent();
        invalidate();
    }

    /**
     * Fits the icon inside the form, less 10 pixels each way, keeping its aspect ratio, and shows
     * it in the placeholder item if there is one. Example: a 200x100 icon with a 100x80 limit
     * gives 200*80 > 100*100, so it becomes 100 wide and 100*100/200 = 50 high.
     */
    public void onIconSelected(NewsLoader sender, BitmapImage icon) {
        if (icon != null) {
            int width = icon.getSourceWidth();
            int height = icon.getSourceHeight();
            int maxWidth = focusOwner.getWidth() - 10;
            int maxHeight = focusOwner.getHeight() - 10;
            if (width > maxWidth || height > maxHeight) {
                if (width * maxHeight > maxWidth * height) {
                    height = (maxWidth * height) / width;
                    width = maxWidth;
                } else {
                    width = (width * maxHeight) / height;
                    height = maxHeight;
                }
                icon = icon.setSize(width, height).setFilter(2).render();
            }

            if (this.newsItem != null) {
                this.newsItem.setImage(icon, false);
            }
        }
        this.animFrame = -1;
        this.loader = null;
        invalidate();
    }

    /**
     * Advances the hourglass frame, wrapping 11 back to 0, and returns true only while loading.
     */
    protected boolean update() {
        boolean handled = false;
        if (this.animFrame >= 0) {
            this.animFrame = (this.animFrame + 1) % 12;
            handled = true;
        }
        return handled;
    }

    protected void paint(GraphicsContext g) {

        BrowserUtils.drawBar(g, 0, 0, this.height, HomeScreen2.frameImages, false);
        final int yTitle = 21;
        g.setColor(0xffffff);
        contentPane.draw(g, 16, yTitle, Graphics.LEFT | Graphics.VCENTER);
        BrowserUi.cell0x8.drawString2(g, "Новости", 40, yTitle, Graphics.LEFT | Graphics.VCENTER);

        final String strRefresh = "Обновить";
        final int strRefreshWidth= BrowserUi.cell0x8.stringWidth(strRefresh);
        if (this.animFrame >= 0) {
            BitmapImage tiledImage = BrowserUi.hourglassTiled;
            // Frames are square tiles as wide as the image is high, laid side by side, so frame 3
            // of a 16-pixel-high strip starts at x 48. The frame is centred where the
            // right-aligned refresh label would be.
            tiledImage.drawRegion2(g, this.animFrame * tiledImage.getSourceHeight(), 0, tiledImage.getSourceHeight(), tiledImage.getSourceHeight(), 0, (width - 16)-strRefreshWidth/2, yTitle,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // The refresh label is white while the header has focus.
            g.setColor(this.state == 0 ? HomeScreen2.whiteColor : HomeScreen2.normalColor);
            BrowserUi.cell0x8.drawString2(g, strRefresh, width - 16, yTitle,
                    Graphics.RIGHT | Graphics.VCENTER);
        }
        if (focusOwner.getContentHeight() <= 0) {
            g.setColor(this.state == 1 ? HomeScreen2.whiteColor : HomeScreen2.normalColor);
            BrowserUi.cell0x0.drawString2(g, "", width / 2, focusOwner.y + focusOwner.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

    	{
    		// These statics are shared by all TextItem instances and are set before the children
    		// paint.
    		TextItem.selectionColor = 0xffffff;
    		TextItem.selectedTextColor = 0x0;
    		TextItem.drawUnderline = true;
    	}
        paintChildren(g);
    }

    /**
     * Clears the form and, when NewsStore.load() returns a headline, refills it with a stories
     * section, a photo section, the source name, a categories section and a navigation section.
     * Nothing is appended when the store or its headline is missing, and the title label is
     * repositioned either way.
     */
    private void rebuildContent() {
        this.newsItem = null;

        this.focusOwner.resetForm();
        if (this.lastUpdated != null) {
            HomeScreen2.titleLabel.setText(this.lastUpdated);
        } else {
            HomeScreen2.titleLabel.setText("Не обновлялось");
        }

        NewsStore store = NewsStore.load();
        if (store != null && store.headline != null) {
            this.focusOwner.appendStringItem("Последние новости",
                    BrowserUi.cell0x16,
                    HomeScreen2.selectedColor,
                    16,
                    0,
                    null);
            for (int i = 0; i < store.stories.size; i++) {
                String text = store.stories.titles[i];
                String href = store.stories.urls[i];
                if (text != null) {
                    this.focusOwner.appendStringItem(text,
                            BrowserUi.cell0x8,
                            0xffffff,
                            16,
                            6,
                            href);
                }
            }
            this.focusOwner.appendStringItem("Новости Фото",
                    BrowserUi.cell0x16,
                    HomeScreen2.selectedColor,
                    16,
                    10,
                    null);

            // While loading, a placeholder field is added and kept in newsItem so onIconSelected()
            // can put the picture into it; otherwise the stored picture, or the fail image when
            // none is stored, is added directly.
            if (this.animFrame != -1) {
                this.newsItem = this.focusOwner.appendTextField(null,
                        0,
                        0,
                        0,
                        16,
                        6,
                        0xf0f0f0,
                        store.language);
                this.newsItem.setEventHandler(this.focusOwner);
                this.newsItem.onTick();
                this.newsItem.setAutoRefresh(false);
            } else {
                BitmapImage newsImage = NewsStore.loadPicture();
                if (newsImage == null) {
                    this.focusOwner.appendImage(ImageBlock.failImage,
                            16,
                            6,
                            0xf0f0f0,
                            store.language);
                } else {
                    int width = newsImage.getSourceWidth();
                    int height = newsImage.getSourceHeight();
                    int maxWidth = focusOwner.getWidth() - 10;
                    int maxHeight = focusOwner.getHeight() - 10;
                    // Same aspect-preserving fit as onIconSelected(): a 300x300 picture with a
                    // 150x120 limit gives 300*120 < 150*300, so it becomes 120x120.
                    if (width > maxWidth || height > maxHeight) {
                        if (width * maxHeight > maxWidth * height) {
                            height = (maxWidth * height) / width;
                            width = maxWidth;
                        } else {
                            width = (width * maxHeight) / height;
                            height = maxHeight;
                        }
                        newsImage = newsImage.setSize(width, height).setFilter(2).render();
                    }
                    this.focusOwner.appendImage(newsImage,
                            16,
                            6,
                            0xf0f0f0,
                            store.language);
                }
            }
            if (store.sourceName != null) {
                this.focusOwner.appendStringItem(store.sourceName,
                        BrowserUi.cell0x8, 0xffffff,
                        16, 4, store.language);
            }
            this.focusOwner.appendStringItem("Новости Chael",
                    BrowserUi.cell0x16,
                    HomeScreen2.selectedColor,
                    16,
                    10,
                    null);
            for (int i = 0; i < store.categories.count; i++) {
                String text = store.categories.keys[i];
                String href = store.categories.values[i];
                if (text != null) {
                    this.focusOwner.appendStringItem(text,
                            BrowserUi.cell0x8,
                            0xffffff,
                            16,
                            6,
                            href);
                }
            }
            this.focusOwner.appendStringItem("Навигация",
                    BrowserUi.cell0x16,
                    HomeScreen2.selectedColor,
                    16,
                    10,
                    null);
            // The loop bound is the tags object's type field; the first navigation entry gets 16
            // for that argument and the others 32.
            for (int i = 0; i < store.tags.type; i++) {
                String text = store.tags.labels[i];
                String href = store.tags.values[i];
                if (text != null) {
                    this.focusOwner.appendStringItem(text,
                            BrowserUi.cell0x8,
                            0xffffff,
                            i == 0 ? 16 : 32,
                            6,
                            href);
                }
            }
            Calendar t = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so 1 is added; the stamp is set only after a rebuild
            // that found news.
            this.lastUpdated = "Посл. обнов:" + t.get(Calendar.YEAR) + "Год" +
                    (t.get(Calendar.MONTH) + 1) + "Месяцы" +
                    t.get(Calendar.DAY_OF_MONTH) + "День";
            HomeScreen2.titleLabel.setText(this.lastUpdated);
        }
        HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
        HomeScreen2.titleLabel.y = 32;

        invalidate();
    }
}
