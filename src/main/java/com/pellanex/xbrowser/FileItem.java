/*
 * Draws one row of the download list for an ItemInfo entry: the file name after its last slash, a
 * size label, a type icon picked from the extension, and an arrow icon. attach and detach flip a
 * focus flag that swaps the background image and the text colour. The row's size and the name
 * budget both come from the owner's dimmed background image.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.TextUtils;
import unnamed.Attachable;
import unnamed.GraphicsContext;
import unnamed.GroupComponent;
import unnamed.ItemInfo;
import unnamed.BitmapImage;

// 下载/文件项
class FileItem extends GroupComponent implements Attachable {
    // 文件名
    private String shortName;
    // 文件大小
    private String sizeLabel;
    // 文件图标
    private BitmapImage icon;
    // 箭头图标
    private BitmapImage arrowIcon;
    // 聚焦状态
    private boolean focused;
    // 显示条目
    private ItemInfo entry;

    // 拥有者
    private final DownloadScreen owner;

    // 创建
    private FileItem(DownloadScreen owner, ItemInfo entry) {
        super(1, 0, 0, DownloadScreen.getDimmedBackground(owner).getSourceWidth(), DownloadScreen.getDimmedBackground(owner).getSourceHeight());
        this.owner = owner;
        this.focused = false;
        this.entry = entry;
        this.arrowIcon = DownloadScreen.getStartIcon(owner);
        // Runs after entry is stored, because setPath reads entry.summary again for the extension.
        setPath(entry.summary);
        // The size text is built by the owner from entry.timestamp.
        this.sizeLabel = DownloadScreen.formatSizeFor(owner, entry.timestamp);
    }

    // 设置文件名并按扩展名选择图标
    private void setPath(String path) {
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        // The name budget is the background width minus 60 pixels, which keeps the name clear of
        // the icon column on its left.
        this.shortName = TextUtils.ellipsize(BrowserUi.cell1x0, fileName, DownloadScreen.getDimmedBackground(owner).getSourceWidth() - 36 - 24, "..");
        // The extension is read from the lower-cased entry.summary, so "/dl/Song.MP3" gives "mp3"
        // and the music icon. With no dot, lastIndexOf returns -1 and the whole path is compared,
        // which normally falls through to the generic icon.
        path = entry.summary.toLowerCase();
        String extension = path.substring(path.lastIndexOf('.') + 1);
        if (extension.equals("mpg") || extension.equals("rmvb") || extension.equals("avi") || extension.equals("mov") || extension.equals("3gp")) {
            this.icon = DownloadScreen.getVideoIcon(owner);
        } else if (extension.equals("mp3") || extension.equals("wav") || extension.equals("mid") || extension.equals("wma")) {
            this.icon = DownloadScreen.getMusicIcon(owner);
        } else if (extension.equals("jpeg") || extension.equals("jpg") || extension.equals("bmp") || extension.equals("png") || extension.equals("gif")) {
            this.icon = DownloadScreen.getPicIcon(owner);
        } else if (extension.equals("exe") || extension.equals("app") || extension.equals("sis") || extension.equals("sisx") || extension.equals("jar")) {
            this.icon = DownloadScreen.getAppIcon(owner);
        } else {
            this.icon = DownloadScreen.getOtherIcon(owner);
        }
    }

    // 绘制文件信息
    @Override
    protected void paint(GraphicsContext g) {
        boolean isLandscape = DisplayManager.isLandscape();
        if (this.focused) {
            DownloadScreen.getBackgroundImage(this.owner).draw(g, 0, 0, 20);
        } else {
            DownloadScreen.getDimmedBackground(this.owner).draw(g, 0, 0, 20);
        }
        // Focused rows use the full background with colour 0 text. Other rows use the dimmed image
        // and a different fixed colour.
        g.setColor(this.focused ? 0 : 16777215);
        if (this.shortName != null) {
            BrowserUi.cell1x0.drawString2(g, this.shortName, 36, 6, 20);
        }
        if (this.sizeLabel != null) {
            BrowserUi.cell0x8.drawString2(g, this.sizeLabel, this.width - 8, this.height - 7, 40);
        }
        if (this.icon != null) {
            this.icon.draw(g, 14, 16, 3);
        }
        if (this.arrowIcon != null) {
            // The arrow's x position is fixed per orientation, 216 in landscape and 296 in
            // portrait, rather than taken from the row width.
            this.arrowIcon.draw(g, isLandscape ? 216 : 296, 12, 3);
        }
    }

    // 获得焦点
    public void attach() {
        // Focus only changes what paint draws next; nothing is redrawn here.
        this.focused = true;
    }

    // 失去焦点
    public void detach() {
        this.focused = false;
    }

    public void show() {
    }

    public void hide() {
    }

    FileItem(DownloadScreen owner, ItemInfo entry, AccessMarker marker) {
        this(owner, entry);
    }

    /**
     * Returns the stored icon so a caller can assign it and use it in one expression.
     */
    static BitmapImage setArrowIcon(FileItem item, BitmapImage arrowIcon) {
        item.arrowIcon = arrowIcon;
        return arrowIcon;
    }

    static BitmapImage getIcon(FileItem item) {
        return item.icon;
    }

    static BitmapImage getArrowIcon(FileItem item) {
        return item.arrowIcon;
    }

    static ItemInfo getEntry(FileItem item) {
        return item.entry;
    }

    static String getSizeLabel(FileItem item) {
        return item.sizeLabel;
    }
}
