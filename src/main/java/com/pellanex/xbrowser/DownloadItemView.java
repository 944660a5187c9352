/*
 * Renders one row of a download list and drives its start and pause actions. Each row is sized to
 * the owner screen's dimmed background. It reads its figures from the attached thumbnail object
 * (percent, state, speed, byte counts) or, when there is none, from the ItemInfo's own kind,
 * timestamp and size fields, and turns them into cached strings and icons that paint draws. The
 * constructor and update set the fields, call updateFileInfo for the name and type icon, then call
 * refresh for progress, status and state icon; start and pause call the DownloadManager and
 * refresh again. Package code reaches the private members through the static helpers at the
 * bottom.
 */
package com.pellanex.xbrowser;

import unnamed.Attachable;
import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.GraphicsContext;
import unnamed.GroupComponent;
import unnamed.InfoPopup;
import unnamed.ItemInfo;
import unnamed.TextUtils;

class DownloadItemView extends GroupComponent implements Attachable
{
    /**
     * Current item, replaced by update; its summary text supplies both the displayed name and the
     * extension that picks the type icon.
     */
    private ItemInfo download;
    
    /**
     * Display cache rebuilt by updateFileInfo and refresh; paint only reads these fields, so a
     * change to the download shows only after one of those methods runs.
     */
    private String fileName;
    private String progress;
    private int percent;
    private String status;
    private BitmapImage icon;
    private BitmapImage stateIcon;
    
    /**
     * Toggled by attach and detach; in paint it selects the bright background and text color 0
     * instead of the dimmed background and 0xFFFFFF.
     */
    private boolean highlighted;
    /**
     * Set on the first positive speed so the name and icon are reloaded once per update cycle, not
     * on every refresh.
     */
    private boolean sizeKnown;
    /**
     * Last state copied from the thumbnail, or 2 when the item has no thumbnail; isFinished reads
     * it.
     */
    private int state;

    private final DownloadScreen owner;
    
    DownloadItemView(DownloadScreen owner, ItemInfo download)
    {
        // The row takes the dimmed background bitmap's size, and paint's fixed offsets are laid
        // out inside that area.
        super(1, 0, 0,
                DownloadScreen.getDimmedBackground(owner).getSourceWidth(),
                DownloadScreen.getDimmedBackground(owner).getSourceHeight());
        
        this.owner = owner;
        this.highlighted = false;
        this.sizeKnown = false;
        // download must be assigned before updateFileInfo runs, because that method reads
        // download.summary directly for the extension.
        this.download = download;
        updateFileInfo(download.summary);
        refresh();
    }

    public void update(ItemInfo download, boolean highlighted)
    {
        // A null item or summary returns early and leaves the row showing what it showed before.
        if (null == download || null == download.summary) {
            return;
        }
        
        this.download = download;
        // Every cached value is cleared so nothing from the previous item survives; sizeKnown is
        // reset so the name is reloaded once the new item starts receiving data.
        this.percent = 0;
        this.state = 0;
        this.icon = null;
        this.stateIcon = null;
        this.highlighted = highlighted;
        this.sizeKnown = false;
        this.fileName = null;
        this.status = null;
        this.progress = null;
        
        updateFileInfo(download.summary);
        refresh();
    }
    
    private boolean refresh()
    {
        boolean finished = false;
        
        // Without a thumbnail, the item's kind field is used as the percentage.
        percent = download.thumbnail == null ? download.kind : download.thumbnail.getPercent();

        // The stored timestamp and size act as total and downloaded bytes until a thumbnail
        // supplies live values.
        long totalSize = download.timestamp;
        long downloaded = download.size;
        if (download.thumbnail != null) {
            state = download.thumbnail.getState();

            long rate = download.thumbnail.getSpeed();
            totalSize = download.thumbnail.getTotalLength();
            downloaded = download.thumbnail.getDownloadedBytes();
            
            // reload the file info once data starts to arrive
            if (!sizeKnown && rate > 0) {
                updateFileInfo(download.summary);
                sizeKnown = true;
            }
            
            // State 0 shows the speed in kilobytes per second; for example, a speed of 3072 gives
            // 3072/1024.0 = 3.0, passed to formatFloatFor with argument 2. States 1 and 2 get
            // fixed labels, and any other value gets the error label.
            switch (download.thumbnail.getState()) {
                case 0:
                    status = DownloadScreen.formatFloatFor(owner, rate / 1024.0f, 2) + "кБ/с";
                    break;
                    
                case 1:
                    status = "Запрос";
                    break;
                    
                case 2:
                    status = "Пауза";
                    break;
                    
                default:
                    status = "Ошибка";
                    break;
            }
        } else {
            // Items without a thumbnail are given state 2, the value that selects the pause label
            // and icon for a thumbnail, and this also makes isFinished true for them.
            state = 2;
            status = "В очер.";
        }
        
        // A positive total at 100 percent shows only the total and marks the row finished; below
        // 100 the text is downloaded/total, both formatted by formatSizeFor; a zero or negative
        // total shows placeholder dashes.
        if (totalSize > 0) {
            if (percent >= 100) {
                progress = DownloadScreen.formatSizeFor(owner, totalSize);
                finished = true;
            } else {
                progress = DownloadScreen.formatSizeFor(owner, downloaded) + "/"
                        + DownloadScreen.formatSizeFor(owner, totalSize);
            }
        } else {
            progress = "--/--";
        }
        
        // Completion takes precedence over state, so an item at 100 percent shows the delete icon
        // whatever its state; an item with no thumbnail shows the pause icon.
        if (percent >= 100) {
            stateIcon = DownloadScreen.getDeleteIcon(owner);
        } else if (download.thumbnail == null) {
            stateIcon = DownloadScreen.getPauseIcon(owner);
        } else {
            switch (download.thumbnail.getState()) {
                case 0:
                    stateIcon = DownloadScreen.getStartIcon(owner);
                    break;
                    
                case 1:
                    stateIcon = DownloadScreen.getPendingIcon(owner);
                    break;
                    
                case 2:
                    stateIcon = DownloadScreen.getPauseIcon(owner);
                    break;
                    
                default:
                    stateIcon = DownloadScreen.getFailIcon(owner);
                    break;
            }
        }
        
        invalidate();
        
        // True only when the total is positive and percent has reached 100; an item at 100 percent
        // with an unknown size returns false.
        return finished;
    }
    /**
     * Tests the cached state rather than percent, so it can disagree with refresh's return value;
     * state is only as current as the last refresh, start or pause.
     */
    private boolean isFinished()
    {
        return 2 == state
                || 3 == state;
    }
    /**
     * Resumes the task matched by title if there is one; otherwise adds a new download from title,
     * url and summary, and shows a failure popup when addDownload returns null.
     */
    private void start()
    {
        int oldTask = DownloadManager.getInstance().indexOfTask(download.title);
        if (oldTask >= 0) {
            DownloadManager.getInstance().resume(oldTask);
            if (null != download.thumbnail) {
                state = download.thumbnail.getState();
            } else {
                state = 2;
            }
            status = "Начало";
        } else {
            boolean[] added = new boolean[1];
            if (null == DownloadManager.getInstance().addDownload(added, download.title,
                    download.url, download.summary, true, false)) {
                InfoPopup.show("Загр. не удалось");
            } else {
                status = "Начало";
            }
        }
        
        // refresh recomputes state, status and icons from the download, and it runs on both the
        // success and the failure path.
        refresh();
    }
    /**
     * Pauses the task matched by title when one exists; otherwise only the status text is set
     * before refresh.
     */
    private void pause()
    {
        int oldTask = DownloadManager.getInstance().indexOfTask(download.title);
        if (oldTask >= 0) {
            DownloadManager.getInstance().pause(oldTask);
            if (null != download.thumbnail) {
                state = download.thumbnail.getState();
            } else {
                state = 2;
            }
        }
        status = "Пауза";
        
        refresh();
    }

    /**
     * The argument is cut to the part after its last slash (the whole string when there is no
     * slash) and ellipsized to the background width less 60; the 36 matches the x where paint
     * starts the name.
     */
    private void updateFileInfo(String url) {
        // get the file name
        int slash = url.lastIndexOf('/');
        url = url.substring(slash + 1);

        fileName = TextUtils.ellipsize(BrowserUi.cell1x0, url,
                DownloadScreen.getDimmedBackground(owner).getSourceWidth() - 36 - 24, "..");

        // The extension comes from download.summary rather than the argument: the text after the
        // last dot, lowercased. For example, 'dir/Clip.AVI' gives 'avi' and the video icon; a name
        // with no dot uses the whole lowercased name as ext.
        String lowName = download.summary.toLowerCase();
        String ext = lowName.substring(lowName.lastIndexOf('.') + 1);

        // get the icon
        if (ext.equals("mpg") || ext.equals("rmvb") || ext.equals("avi") || ext.equals("mov") || ext.equals("3gp")) {
            icon = DownloadScreen.getVideoIcon(owner);
        } else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("mid") || ext.equals("wma")) {
            icon = DownloadScreen.getMusicIcon(owner);
        } else if (ext.equals("jpeg") || ext.equals("jpg") || ext.equals("bmp") || ext.equals("png") || ext.equals("gif")) {
            icon = DownloadScreen.getPicIcon(owner);
        } else if (ext.equals("exe") || ext.equals("app") || ext.equals("sis") || ext.equals("sisx") || ext.equals("jar")) {
            icon = DownloadScreen.getAppIcon(owner);
        } else {
            icon = DownloadScreen.getOtherIcon(owner);
        }
    }

    protected void paint(GraphicsContext screen) {
        boolean landscape = DisplayManager.isLandscape();

        // draw the background
        if (highlighted) {
            DownloadScreen.getBackgroundImage(owner).draw(screen, 0, 0, 20);
        } else {
            DownloadScreen.getDimmedBackground(owner).draw(screen, 0, 0, 20);
        }

        // draw the progress bar
        if (percent > 0) {
            // The bar is a left-hand slice of the progress bitmap in proportion to percent; for
            // example, a 200-pixel image at 45 percent draws 200*45/100 = 90 pixels, with integer
            // division truncating.
            DownloadScreen.getProgressImage(owner).drawRegion2(screen, 0, 0,
                    DownloadScreen.getProgressImage(owner).getSourceWidth() * percent / 100,
                    DownloadScreen.getProgressImage(owner).getSourceHeight(),
                    0, DownloadScreen.getProgressX(owner), DownloadScreen.getProgressY(owner), 20);
        }
        
        screen.setColor(highlighted ? 0 : 0xFFFFFF);

        if (fileName != null) {
            BrowserUi.cell1x0.drawString2(screen, fileName, 36, 6, 20);
        }
        
        if (progress != null) {
            BrowserUi.cell0x8.drawString2(screen, progress, 8, height - 7, 36);
        }

        // At 100 percent a fixed completion label at width/2 replaces the status; otherwise the
        // status is drawn at an x that differs between landscape and portrait.
        if (percent >= 100) {
            BrowserUi.cell0x8.drawString2(screen, "Заверш.", width / 2, height - 7, 33);
        } else if (status != null) {
            BrowserUi.cell0x8.drawString2(screen, status, (landscape) ? 150 : 180, height - 7, 33);
        }
        
        BrowserUi.cell0x8.drawString2(screen, Integer.toString(percent) + "%", width - 8, height - 7, 40);

        if (icon != null) {
            icon.draw(screen, 14, 16, 3);
        }
        if (stateIcon != null) {
            // The state icon's x also switches between landscape and portrait.
            stateIcon.draw(screen, (landscape) ? 216 : 296, 12, 3);
        }
    }

    /**
     * attach and detach only flip the highlight flag and do not call invalidate.
     */
    public void detach() {
        highlighted = false;
    }
    public void attach() {
        highlighted = true;
    }
    public void show() {
    }
    public void hide() {
    }

    // accessors used by the owning screen
    static boolean checkFinished(DownloadItemView view) {
        // Reports the state-based test, while refreshView returns refresh's percent-and-size test.
        return view.isFinished();
    }

    static void startDownload(DownloadItemView view) {
        view.start();
    }

    static void pauseDownload(DownloadItemView view) {
        view.pause();
    }

    static ItemInfo getDownload(DownloadItemView view) {
        return view.download;
    }

    static boolean refreshView(DownloadItemView view) {
        // Besides returning the finished flag, this recomputes every display field.
        return view.refresh();
    }

    static String getProgressText(DownloadItemView view) {
        return view.progress;
    }

    static String getStatusText(DownloadItemView view) {
        return view.status;
    }

    /**
     * The marker argument is ignored; construction is the same as in the two-argument form.
     */
    DownloadItemView(DownloadScreen owner, ItemInfo download, AccessMarker marker) {
        this(owner, download);
    }
}
