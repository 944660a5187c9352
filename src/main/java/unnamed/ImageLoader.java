package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import com.pellanex.xbrowser.BrowserUtils;

public class ImageLoader implements Runnable {

    /**
     * MenuEntry items whose id, label (the URL) and icon are used. The first entry decides the
     * version, the mode and the base URL in run(), and an id of -1 marks a single-package root.
     */
    public ObjectList pages;
    /**
     * Overlay views. Records and images reach a view only when its getId() equals the record id.
     */
    public ObjectList listeners;
    /**
     * Cleared by addPage. Every loop here checks it and ends early, and readRecord sets it once
     * the last view in the list has been matched.
     */
    private boolean stopped;
    public boolean singlePage;
    public boolean started;
    public boolean local;
    /**
     * Suffix of the record store name. It is taken from the number in the package file name, or
     * from the first entry's id in direct mode.
     */
    public int version;
    private boolean direct = false;
    /**
     * Highest package number probed. It starts at 5, grows while the last candidate keeps being
     * read, and shrinks to the number of a package whose reset flag is set.
     */
    private int pageCount;
    /**
     * cacheName names the store that is read back and storeName the one written; each falls back
     * to the other when unset.
     */
    public String cacheName;
    public String storeName;
    /**
     * Images are saved only while this is true; the first failed save turns it false, so later
     * saves are skipped.
     */
    public boolean ready;
    /**
     * Makes the next saveRecord delete and recreate the store. Every save, append and reset clears
     * it, so only one save after it is set can rebuild the store.
     */
    public boolean recreate;
    private String referer;
    private LoadProgressHandler config;
    public boolean autoLoad;
    private boolean storeOpen = false;
    /**
     * Set once resetStore has written a header record; restoreFromStore then requires record 1 to
     * hold 1 before reading any images.
     */
    private boolean headerWritten = false;
    // Images of this run already saved, so that a package read again after a broken connection
    // adds no second record for them.
    private Hashtable savedIds = new Hashtable();
    private int imageType = 1;
    /**
     * Marker for an unknown image type code in readRecord, whose bytes are then read and dropped.
     */
    private static final String DUMMY_MIME = "dummy";

    /**
     * Starts stopped, with five package slots and version 1. Local mode holds when
     * config.notWwwUrl is false or external access is allowed.
     */
    public ImageLoader(String cacheName, String storeName, LoadProgressHandler config, boolean autoLoad) {
        this.cacheName = cacheName;
        this.storeName = storeName;
        this.pages = new ObjectList();
        this.listeners = new ObjectList();
        this.config = config;
        this.singlePage = false;
        this.stopped = true;
        this.started = false;
        this.pageCount = 5;
        this.version = 1;
        this.autoLoad = true;
        this.local = !config.notWwwUrl || config.externalAllowed;
        this.recreate = false;
        this.ready = true;
    }

    /**
     * Copies state from parent and shares its page and listener lists, so additions made through
     * either loader are seen by both. cacheName is not copied and starts null.
     */
    public ImageLoader(ImageLoader parent) {
        this.storeName = parent.storeName;
        this.config = parent.config;
        this.pages = parent.pages;
        this.listeners = parent.listeners;
        this.direct = parent.direct;
        this.singlePage = parent.singlePage;
        this.version = parent.version;
        this.pageCount = parent.pageCount;
        this.referer = parent.referer;
        this.local = parent.local;
        // A copy that has pages to load is ready to run; an empty one stays stopped.
        if (pages.size() > 0)
            this.stopped = false;
        else
            this.stopped = true;
        this.started = false;
        this.ready = parent.ready;
    }

    /**
     * Negative ids, such as the -1 root of a single package, are stored as pages but register no
     * view.
     */
    public void addPage(int id, String url, Overlay view) {
        pages.add(new MenuEntry(id, url, null));
        if ((id >= 0) && (view != null))
            this.listeners.add(view);
        stopped = false;
    }

    public boolean isEmpty() {
        return (pages.size() == 0);
    }

    public boolean isStarted() {
        return started;
    }
    
    public boolean isLocal() {
        return local;
    }

    /**
     * Lets run() execute again by clearing started, and calls onStop on every view.
     */
    public void restart() {
        this.stopped = true;
        this.started = false;
        refreshListeners(-1);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getReferer() {
        return this.referer;
    }

    /**
     * Linear search that returns the URL of the first entry with this id, or null.
     */
    public String getUrl(int id) {
        for (int i = 0; i < pages.size(); i++) {
            MenuEntry entry = (MenuEntry) pages.get(i);
            if (entry != null && entry.id == id)
                return entry.label;
        }
        return null;
    }
    
    /**
     * Does something only in local mode: ticks the views and falls back to cacheName as the store
     * to write.
     */
    public void finishLocal() {
        if (local) {
            for (int i = 0; i < listeners.size(); i++) {
                Overlay view = (Overlay) listeners.get(i);
                view.onTick();
            }
            if (storeName == null)
                storeName = cacheName;
        }
    }

    public void run() {
        if (local) {
            for (int i = 0; i < listeners.size(); i++) {
                Overlay view = (Overlay) listeners.get(i);
                view.onTick();
            }
            return;
        }
        // A second call returns at once while started is true; restart() resets it.
        if (started || pages.size() == 0)
            return;
        started = true;
        // 1初始化
        // 判断是否为互联网地址
        MenuEntry entry = (MenuEntry) pages.get(0);
        String subUrl = entry.label;
        // A URL on the image host means packages; anything else is fetched entry by entry.
        if (!subUrl.startsWith("http://" + config.imageHost))
            this.direct = true;
        if (direct)
            this.version = entry.id;
        else {
            // The version is the number before the first dot of the file name, so ".../12.pkg"
            // gives 12. A name without a leading number, or without a dot, gives 1.
            String filename = subUrl.substring(subUrl.lastIndexOf('/') + 1);
            try {
                this.version = Integer.parseInt(
                    filename.substring(0, filename.indexOf('.')));
            } catch (Exception e) {
                this.version = 1;
            }
        }
        // 假如可以从缓存读版本
        if (cacheName != null) {
            // 尝试从缓存恢复
            if (restoreFromStore()) {
                // 成功从缓存恢复
                stopped = true;
                return;
            }
        }
        // Reaching here means cacheName is null or the store could not be opened, so saving is
        // allowed and the first save starts a fresh store.
        this.ready = true;
        // 下次保存时重建存储空间
        this.recreate = true;

        if (!direct) {
            // 包下载
            if (storeName == null)
                storeName = cacheName;
            this.singlePage = false;
            // A first entry with id -1 means a single package whose parts are named URL.1, URL.2
            // and so on. Otherwise the parts are 1.pkg, 2.pkg and so on, in the same directory as
            // the first URL.
            if (entry.id == -1)
                this.singlePage = true;
            if (!singlePage)
               subUrl = subUrl.substring(0, subUrl.lastIndexOf('/') + 1);
            ObjectList wgps = new ObjectList();
            // Candidates are pairs of package number and URL. With the base ".../a/" the first one
            // is {1, ".../a/1.pkg"}.
            for (int i = 1; i <= pageCount; i++) {
                // 构造打包图片网址
                String absUrl;
                if (singlePage)
                    absUrl = subUrl + "." + i;
                else
                    absUrl = subUrl + i + ".pkg";
                wgps.add(new Object[] {new Integer(i), absUrl});
            }
            int i = 0;
            while (!stopped && wgps.size() > 0) {
                // Failed probes stay in the list. When a pass reaches the end, it waits two
                // seconds and starts again from the first, so unreachable packages are retried
                // until stopped is set.
                if (i >= wgps.size()) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                    i = 0;
                }
                // 尝试第i个包
                int errorType = -1;
                // A result of -1 means the package could not be opened or read, 0 that it carried
                // a nonzero reset flag, and 1 a normal read. Both 0 and 1 remove the candidate.
                errorType = probeVersion((String) ((Object[]) wgps.get(i))[1]);
                if (errorType >= 0) {
                    // 获取成功或无此文件，将请求包删除
                    Object[] action = (Object[]) wgps.get(i);
                    wgps.removeAt(i);
                    // A flagged package becomes the last one. With candidates 4 and 5 left and
                    // package 3 flagged, pageCount becomes 3 and candidates 4 and 5 are dropped.
                    if (errorType == 0) {
                        // 记录最大张号
                        pageCount = ((Integer) action[0]).intValue();
                        for (int j = 0; j < wgps.size(); j++) {
                            action = (Object[]) wgps.get(j);
                            if (((Integer) action[0]).intValue() > pageCount) {
                                wgps.removeAt(j);
                                j--;
                            }
                        }
                    }
                    // 扫描下一页
                    else if (i >= wgps.size()) {
                        // When the package just read was the last candidate, the next number is
                        // added. So after the first five are all read, package 6 is probed, then
                        // 7, one at a time.
                        pageCount += 1;
                        String absUrl;
                        if (singlePage)
                            absUrl = subUrl + "." + pageCount;
                        else
                            absUrl = subUrl + pageCount + ".pkg";
                        wgps.add(new Object[] {new Integer(pageCount), absUrl});
                    }
                }
                else
                    // 网络错误，扫描下一页
                    i++;
            }
            if (!stopped)
                refreshListeners(-1);
            if (!ready && storeName != null) {
            }
        }
        else {
            // 直接下载
            ObjectList temp = new ObjectList();
            // The first pass over all pages collects failures in temp. Each retry pass removes its
            // successes, and only the fifth retry, called with tryAgain false, reports the
            // remaining failures to their views through onStop.
            loadPages(pages, temp, true);
            if (temp.size() > 0) {
                int j = 0;
                while (!stopped && temp.size() > 0 && j < 5) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                    loadPages(temp, null, (++j < 5));
                }
            }
        }
        stopped = true;
        // Plays a completion cue only when config reports no load in progress. The sound path is
        // passed only in connectionMode 2, and the second argument is 1 only in mode 1.
        if (config != null && !config.isLoading())
            BrowserUtils.playSound(BrowserSettings.connectionMode == 2 ? "/page/complete.mp3" : null,
                BrowserSettings.connectionMode == 1 ? 1 : 0);
    }

    /**
     * Fetches url and decodes it with BitmapImage.load. In direct mode the MIME type comes from
     * the response content-type or, when that is absent, from the extension of the URL the fetcher
     * reports last, so ".../x.gif" gives "image/gif". Cookies are saved and the stream is closed
     * after decoding.
     */
    private BitmapImage loadImage(String url, String mime, ByteArrayOutputStream imageBytes) throws IOException {
        HttpFetcher browser = null;
        Object[] result = new Object[1];
        String[] p = null;
        if (direct)
            p = new String[2];
        InputStream stream = openStream(url, p, result, imageBytes);
        if (direct) {
            url = p[0];
            if ((mime = p[1]) == null)
                mime = "image/" + url.substring(url.lastIndexOf('.') + 1);
        }
        BitmapImage file = null;
        if (stream != null) {
            file = BitmapImage.load(stream, mime, true);
        }
        if (result[0] != null) {
            browser = (HttpFetcher) result[0];
            try {
                browser.saveCookiesAsync();
            } catch (Exception e) {
            }
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return file;
    }

    private InputStream openStream(String url, String[] info, Object[] result, ByteArrayOutputStream imageBytes) throws IOException {
        InputStream stream;
        // 准备HTTP连接
        HttpFetcher browser = null;
        url = "http://" +
            BrowserUtils.encodeUrlKeepReserved(url.substring(7), "utf-8");
        browser = new HttpFetcher();
        KeyValue[] extraHeaders = null;
        // The referer set through setReferer, if any, is the only extra header.
        if (this.referer != null) {
            KeyValue refererPair = new KeyValue("Referer", this.referer);
            extraHeaders = new KeyValue[] { refererPair };
        }
        stream = browser.openStream(url, "GET", extraHeaders, null, null, imageBytes);
        // A null stream becomes an IOException after cookies are saved, so this method returns
        // only non-null streams.
        if (stream == null) {
            browser.saveCookiesAsync();
            throw new IOException(url + "not exist");
        }
        if (info != null) {
            info[0] = browser.getLastUrl();
            info[1] = browser.getResponseHeader("content-type");
        }
        // The fetcher goes back to the caller through result[0], so the caller can save cookies
        // after the stream is consumed.
        result[0] = browser;
        return stream;
    }

    /**
     * Fits the image inside the screen less a 10-pixel margin, stores it as the icon of the first
     * page with this id, then draws it on each matching view unless stopped.
     */
    public void deliverImage(BitmapImage file, int id, boolean notifyListeners) {
        int width = DisplayManager.getWidth() - 10;
        if ((file != null) && (file.getSourceWidth() > width))
            file = file.setSize(width, width * file.getSourceHeight() / file.getSourceWidth()).setFilter(2).render();
        int height = DisplayManager.getHeight() - 10;
        // Worked example on a 240x320 screen, with limits of 230x310: a 460x1000 image is first
        // scaled to 230x500 by width, then, still too tall and taller than wide, to 142x310 by
        // height.
        if ((file != null) && (file.getSourceWidth() > width || file.getSourceHeight() > height)) {
            if (file.getSourceWidth() >= file.getSourceHeight())
                file = file.setSize(
                    width, width * file.getSourceHeight() / file.getSourceWidth()).setFilter(2).render();
            else
                file = file.setSize(
                    height * file.getSourceWidth() / file.getSourceHeight(), height).setFilter(2).render();
        }
        // 图片存入当前菜单
        for (int i = 0; i < this.pages.size(); i++) {
            MenuEntry entry = (MenuEntry) this.pages.get(i);
            if (entry.id == id) {
                entry.icon = file;
                break;
            }
        }
        // stopped is checked before each view, so a stop ends delivery partway through the list.
        for (int i = 0; i < listeners.size(); i++) {
            if (stopped)
                return;

            Overlay view = (Overlay) listeners.get(i);
            if (view.getId() == id) {
                view.drawImage(file, notifyListeners);
            }
        }
    }

    /**
     * An id of -1 stops every view; any other id stops only the views whose getId() matches.
     */
    public void refreshListeners(int id) {
        for (int i = 0; i < listeners.size(); i++) {
            Overlay view = (Overlay) listeners.get(i);
            if (id == -1 || view.getId() == id)
                view.onStop();
        }
    }

    /**
     * Returns the first page only when it is the -1 single-package root, and null otherwise.
     */
    public MenuEntry getRootEntry() {
        if (this.pages != null && this.pages.size() > 0) {
            MenuEntry entry = (MenuEntry) this.pages.get(0);
            if (entry != null && entry.id == -1)
                return entry;
        }
        return null;
    }

    /**
     * Returns -1 when the package could not be opened, 0 when its reset flag is nonzero, and 1
     * otherwise. A read error after a successful open also gives -1; other parse errors still
     * yield 0 or 1. A toolbarMode other
     * than 0-2 opens nothing and gives -1.
     */
    private int probeVersion(String url) {
        // 检测服务器端版本号是否刷新
        InputStream stream = null;
        // result receives the fetcher from openStream, so cookies are saved in the finally block
        // even when reading fails.
        Object[] result = new Object[1];
        boolean error = false;
        boolean readFailed = false;

        try {
            // The toolbar mode picks the variant: mode 1 appends ".l" to the URL and mode 2
            // appends ".s".
            if (BrowserSettings.toolbarMode == 0) {
                stream = openStream(url, null, result, null);
            }
            else if (BrowserSettings.toolbarMode == 1) {
                stream = openStream(url + ".l", null, result, null);
            }
            else if (BrowserSettings.toolbarMode == 2) {
                stream = openStream(url + ".s", null, result, null);
            }

            if (stream != null) {
                DataInputStream dStream = new DataInputStream(stream);

                // 读取项数
                int count = WmlPageParser.readReversedInt(dStream);
                // 读取刷新标记
                byte reset = dStream.readByte();
                // A nonzero flag only changes the result to 0; the records that follow are still
                // read.
                if (reset != 0)
                    error = true;

                // Each record is parsed with server set to true, which saves it and notifies
                // matching views. A stop ends the loop and leaves the rest unread.
                for (int i = 0; i < count; i++) {
                    // 载入每一项
                    readRecord(dStream, true, count);
                    // 已停止则结束扫描
                    if (stopped) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Only an IOException marks the read as failed; any other Throwable is swallowed, and
            // the result then depends on the flag alone.
            readFailed = true;
        } catch (Throwable e) {
        } finally {
            // 刷新本地cookie
            if (result[0] != null) {
                HttpFetcher browser = (HttpFetcher) result[0];
                try {
                    browser.saveCookiesAsync();
                } catch (Exception ex) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        // 无法打开时返回-1
        if (stream == null || readFailed)
            return -1;
        return error ? 0 : 1;
    }

    /**
     * Loads every entry in temp, skipping index 0 (the root) in single-package mode. A first pass
     * passes a tried list that receives each failed entry. A retry pass passes null and removes
     * each success from temp, so only failures remain.
     */
    private void loadPages(ObjectList temp, ObjectList tried, boolean tryAgain) {
        for (int i = (singlePage ? 1 : 0); i < temp.size(); i++) {
            if (stopped)
                return;

            ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            MenuEntry entry = (MenuEntry) temp.get(i);
            int id = entry.id;
            String url = entry.label;
            // The MIME type comes from the extension, so "a.gif" gives "image/gif". The type code
            // below follows it: png 1, jpg 2, gif 3, xmg 4, and any other extension 1.
            String mime = "image/" + url.substring(url.lastIndexOf('.') + 1);
            BitmapImage pFile = null;

            try {
                if (url.startsWith("res://")) {
                    Thread.sleep(4000);
                    pFile = BitmapImage.load(getClass().
                        getResourceAsStream(url.substring(6)), mime, true);
                }
                else if (url.startsWith("file://")) {
                }
                else if (url.startsWith("http://")) {
                    // The bytes saved below are whatever the fetcher wrote into imageBytes while
                    // the image was decoded.
                    pFile = loadImage(url, mime, imageBytes);
                    imageBytes.toByteArray();
                }
                else
                    continue;

                if (!stopped) {
                    int type = 1;
                    if (mime.equalsIgnoreCase("image/png"))
                        type = 1;
                    else if (mime.equalsIgnoreCase("image/jpg"))
                        type = 2;
                    else if (mime.equalsIgnoreCase("image/gif"))
                        type = 3;
                    else if (mime.equalsIgnoreCase("image/xmg"))
                        type = 4;

                    // 保存到缓存，失败后不再保存
                    if (this.ready)
                        this.ready = this.saveRecord(id, type, imageBytes.toByteArray());
                    // 显示图片
                    deliverImage(pFile, id, true);
                    // Removing the entry here is what shrinks the retry list that run() keeps
                    // passing back in.
                    if (tried == null) {
                        // 不要第2次请求，该项请求在此结束
                        temp.removeAt(i);
                        i--;
                    }
                }
                else
                    return;
            } catch (Exception e) {
                // A failure is reported to the view only on the final attempt; on the first pass
                // the entry is queued for retry instead.
                if (!tryAgain)
                    refreshListeners(id);
                if (tried != null)
                    // 移入第1次错误图片链表，请求第2次
                    tried.add(entry);
            }
        }
    }

    /**
     * Parses one record laid out as id, type code, byte length and image bytes. From a package
     * (server true) the ints use the reversed-int reader and the image is saved once per id; from
     * the store they are plain big-endian ints. Matching views receive a computed record number
     * with cacheName, version and type, not the bytes.
     */
    private boolean readRecord(DataInputStream in, boolean server, int numRecords) throws IOException {
        boolean updated = false;
        int limit = 0;
        // 读取图片ID
        int fixedId = server ? WmlPageParser.readReversedInt(in) : in.readInt();
        // 读取图像类型
        int imageType = server ? WmlPageParser.readReversedInt(in) : in.readInt();

        byte[] image = null;

        // Type codes 1 to 4 map to png, jpg, gif and xmg. Any other code keeps the marker, and its
        // bytes are read and dropped so the stream stays aligned on the next record.
        String mime = DUMMY_MIME;

        // 将图片类型转成MIME
        if (imageType == 1)
            mime = "image/png";
        else if (imageType == 2)
            mime = "image/jpg";
        else if (imageType == 3)
            mime = "image/gif";
        else if (imageType == 4)
            mime = "image/xmg";

        int size = server ? WmlPageParser.readReversedInt(in) : in.readInt();

        if (mime.equals(DUMMY_MIME)) {
            updated = false;
            if (size > 0)
                readBytes(in, size);
        }
        else if (size > 0 && mime != null) {
            image = readBytes(in, size);
            // A pack's image is kept where its listeners read it: saved in order into the fresh
            // store (record fixedId + 1, after the header in local mode), which this loader then
            // reads as its cache.
            if (server) {
                // A failed save turns ready false, and no further records are saved by this
                // loader.
                if (this.ready && savedIds.put(new Integer(fixedId), Boolean.TRUE) == null)
                    this.ready = this.saveRecord(fixedId, imageType, image);
                // The store just written becomes the one read back when no cache name was given.
                if (cacheName == null)
                    cacheName = storeName;
            }

            // 尝试附着到listener->owner
            for (int i = 0; i < listeners.size(); i++) {
                Overlay view = (Overlay) listeners.get(i);
                if ((fixedId == view.getId())) {
                    if ((limit == 0) || (limit == -1)) {
                        int errorId = fixedId;
                        if (version > 1) {
                            int dif = 1;
                            if (dif == 1) {
                                for (int j = 1; j < version; j++)
                                    dif += getRecordCount(cacheName, j);
                            }
                            // Worked example: version 3 with earlier stores holding 4 and 6 image
                            // records gives dif = 1 + 4 + 6 = 11, so fixedId 20 becomes 20 - 11 +
                            // 3 = 12. Version 1 gives fixedId + 1, or fixedId + 2 in a pack's
                            // store, whose record 1 is its header.
                            errorId = fixedId - dif + 1 * version;
                        }
                        else if (version == 1)
                            errorId = fixedId + (local ? 2 : 1);
                        // The view gets the computed record number, the store name, the version
                        // and the type code, so it must fetch the image from the store itself.
                        view.showMessage(errorId, cacheName, version, imageType);
                        // Matching the last view in the list sets stopped, which ends the record
                        // loops in probeVersion and restoreFromStore.
                        if (i == listeners.size() - 1) {
                            stopped = true;
                        }
                    }
                    else {
                        this.imageType = limit;
                        view.showMessage(limit, storeName, version, imageType);
                    }
                }
            }
        }
        else if (size == 0) {
            updated = false;
        }
        return updated;
    }

    /**
     * Reads exactly size bytes in chunks of at most 4096. A 10000-byte image takes at least three
     * reads of 4096, 4096 and 1808 bytes. An early end of the stream throws EOFException instead
     * of returning short data.
     */
    private static byte[] readBytes(DataInputStream in, int size) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[Math.min(size, 4096)];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0)
                throw new EOFException();
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Counts the image records in "image_<cacheName>_<version>", subtracting one for the header
     * record. A missing or unreadable store counts as 0.
     */
    private int getRecordCount(String cacheName, int version) {
        int count = 0;
        String store = "image_" + cacheName + "_" + version;
        RecordStore pageStore = null;
        try {
            pageStore = RecordStore.openRecordStore(store, false /* not create */);
            count = pageStore.getNumRecords() - 1;
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Handles an image reported from outside. A limit of 0 or -1 clears ready, which stops saving,
     * and any other limit sets it. For each matching view, a limit of 0 or -1 passes the record
     * number shifted back by the earlier versions' image counts; any other limit is passed as the
     * number itself, with storeName.
     */
    public void receiveData(int limit, boolean complete, int fixedId, int imageType, byte[] image) {
        if ((limit == 0) || (limit == -1))
            ready = false;
        else
            ready = true;

        for (int i = 0; i < listeners.size(); i++) {
            if (stopped)
                return;

            Overlay view = (Overlay) listeners.get(i);
            if ((fixedId == view.getId())) {
                if ((limit == 0) || (limit == -1)) {
                    int errorId = fixedId;
                    if (version > 1) {
                        int offset = 0;
                        if (offset == 0) {
                            for (int j = 1; j < version; j++) {
                                offset += getRecordCount(cacheName, j);
                            }
                        }
                        // Example: version 3 with earlier counts of 4 and 6 gives an offset of 10,
                        // so fixedId 20 becomes 10. Unlike readRecord, no version term is added.
                        errorId = fixedId - offset;
                    }
                    view.showMessage(errorId, cacheName, version, imageType);
                    System.out.println("local image_" + cacheName + "_" + version + "_cache" + "  " + fixedId);
                    // As in readRecord, matching the last view sets stopped, and the check at the
                    // top of the loop then ends it.
                    if (i == listeners.size() - 1) {
                        stopped = true;
                    }
                }
                else {
                    this.imageType = limit;
                    view.showMessage(limit, storeName, version, imageType);
                }
            }
        }
    }

    /**
     * Assembles the first four bytes big-endian as unsigned values, matching what
     * DataOutputStream.writeInt stores, so {0, 0, 1, 2} gives 1*256 + 2 = 258. It needs at least
     * four bytes.
     */
    public static int bytesToInt(byte[] src) {
        int r = 0;
        for (int i = 0; i < 3; i++) {
            if (src[i] >= 0)
                r += src[i];
            else
                r += (256 + src[i]);
            r *= 256;
        }
        if (src[3] >= 0)
            r += src[3];
        else
            r += (256 + src[3]);
        return r;
    }

    /**
     * Replays every image record of "image_<cacheName>_<version>" into the views. In local mode
     * record 1 is a header: any value other than 1 returns false with no images read, while 1
     * starts reading at record 2 and returns true. Outside local mode all records are read and
     * false is returned. Errors end reading silently.
     */
    public boolean loadFromStore() {
        if (this.cacheName == null)
            return false;

        byte[] data;
        String name = "image_" + cacheName + "_" + version;
        RecordStore store = null;
        boolean completed = false;
        int startIndex = 0;
        int i;
        try {
            storeOpen = true;
            store = RecordStore.openRecordStore(name, false /* not create */);
            int total = store.getNumRecords();
            startIndex = 1;
            if (local && total >= 1) {
                data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int flag = dis.readInt();
                if (flag != 1) {
                    return false;
                }
                if (flag == 1) {
                    completed = true;
                    startIndex = 2;
                }
            }
            for (i = startIndex; i <= total; i++) {
                data = store.getRecord(i);
                readRecord(new DataInputStream(new ByteArrayInputStream(data)), 
                    false, total);
            }
        } catch (Throwable e) {
        } finally {
            storeOpen = false;
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            // Views get onStop when a replay completed or the loader was stopped; this also runs
            // after the early return on a bad header.
            if (stopped || completed)
                refreshListeners(-1);
        }
        return completed;
    }

    /**
     * Starts a fresh store for storeName: the old one is deleted, a new one is created, and a
     * header record holding 0 (incomplete) is added as its first record. markComplete later sets
     * that header to 1.
     */
    public void resetStore() {
        if (this.storeName == null)
            return;

        this.recreate = true;

        String name = "image_" + storeName + "_" + version;
        RecordStore store = null;
        try {
            if (this.recreate) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception ex) {
                }
                try {
                    store = RecordStore.openRecordStore(name, true);
                } catch (Exception re) {
                }
            }
            else {
                try {
                    store = RecordStore.openRecordStore(name, false);
                } catch (Exception re) {
                }
            }

            // 标记记录不完整
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(0);
            byte[] data = bos.toByteArray();
            // If creation failed, store is null and this call throws; the exception is printed and
            // headerWritten stays false.
            store.addRecord(data, 0, data.length);
            data = null;
            headerWritten = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    // 至少要关闭缓存
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            // Cleared so that the saves that follow append to this store instead of deleting it
            // together with its header.
            this.recreate = false;
        }
    }

    /**
     * Overwrites record 1 with the value 1, marking a store begun by resetStore as complete.
     * Errors, including a missing store, are ignored.
     */
    public void markComplete() {
        if (this.storeName == null)
            return;

        String name = "image_" + storeName + "_" + version;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);

            // 标记记录完整
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(1);
            byte[] data = bos.toByteArray();
            // Record 1 is the header because resetStore added it first to a newly created store,
            // and RMS numbers the first record of a new store 1.
            store.setRecord(1, data, 0, data.length);
            data = null;
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    // 至少要关闭缓存
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Replays the store for run(). The result is true whenever the store opened, even if its
     * header says incomplete or a record failed to parse, so run() then stops. It is false only
     * when cacheName is null or opening failed.
     */
    public boolean restoreFromStore() {
        if (this.cacheName == null)
            return false;

        byte[] data;
        String name = "image_" + cacheName + "_" + version;
        RecordStore store = null;
        try {
            storeOpen = true;
            store = RecordStore.openRecordStore(name, false /* not create */);
            int total = store.getNumRecords();
            int startIndex = 1;
            // The header is checked only after this loader wrote one with resetStore; a value
            // other than 1 returns at once with no images read.
            if (headerWritten) {
                data = store.getRecord(1);
                if (bytesToInt(data) == 1)
                    startIndex = 2;
                else
                    return (store != null);
            }
            // Reading ends once readRecord has matched the last view and set stopped.
            for (int i = startIndex; i <= total; i++) {
                data = store.getRecord(i);
                readRecord(new DataInputStream(new ByteArrayInputStream(data)), 
                    false, total);
                // 已停止则结束读取
                if (stopped)
                    break;
            }
        } catch (Throwable e) {
        } finally {
            storeOpen = false;
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
            // Views are told to stop only when the store opened and the replay did not end through
            // a stop.
            if (store != null && !stopped)
                refreshListeners(-1);
        }
        return (store != null);
    }

    /**
     * Adds one record to "image_<storeName>_<version>": big-endian id, type code, length and
     * bytes, with length 0 for a null image. With recreate set, the store is deleted and created
     * first; otherwise it must already exist or false is returned. On success the record size is
     * reported to config for progress.
     */
    public boolean saveRecord(int fixedId, int imageType, byte[] image) {
        if (this.storeName == null)
            return false;

        String name = "image_" + storeName + "_" + version;
        RecordStore store = null;
        try {
            if (this.recreate) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception ex) {
                }
                try {
                    store = RecordStore.openRecordStore(name, true /* create */);
                } catch (Exception re) {
                }
            }
            else {
                try {
                    store = RecordStore.openRecordStore(name, false /* not create */);
                } catch (Exception re) {
                    return false;
                }
            }

            // 将对象写入记录
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(fixedId);
            out.writeInt(imageType);
            if (image == null) {
                out.writeInt(0);
            }
            else {
                out.writeInt(image.length);
                out.write(image, 0, image.length);
            }
            byte[] data = bos.toByteArray();
            store.addRecord(data, 0, data.length);

            // 更新下载量
            this.config.updateProgress(data.length);

            return true;
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    // 至少要关闭缓存
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            // Cleared even on failure, so only the first save after recreate is set can rebuild
            // the store.
            this.recreate = false;
        }
        return false;
    }

    /**
     * Uses the same record layout as saveRecord but never creates the store and does not report
     * progress. It returns the id the new record received, or -1 when storeName is null, the store
     * cannot be opened or writing fails.
     */
    public int appendRecord(int fixedId, int imageType, byte[] image) {
        if (this.storeName == null)
            return -1;

        String name = "image_" + storeName + "_" + version;
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(name, false /* not create */);
            } catch (Exception re) {
                return -1;
            }
            // Read before addRecord, because adding the record advances it.
            int nextId = store.getNextRecordID();

            // 将对象写入记录
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(fixedId);
            out.writeInt(imageType);
            if (image == null) {
                out.writeInt(0);
            }
            else {
                out.writeInt(image.length);
                out.write(image, 0, image.length);
            }
            byte[] data = bos.toByteArray();
            bos.close();
            out.close();
            image = null;
            bos = null;
            out = null;
            if (store != null)
                store.addRecord(data, 0, data.length);
            data = null;
            return nextId;
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    // 至少要关闭缓存
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            this.recreate = false;
        }
        return -1;
    }
}
