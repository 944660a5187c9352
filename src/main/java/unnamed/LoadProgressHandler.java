/*
 * Drives navigation for one browser page view: it opens URLs and submits forms, keeps a
 * back/forward history of SiteRecord entries with a current index, and starts a loader on its own
 * thread for each request. Requests that openUrl or submitForm route to PageLoader2 report back
 * through onStream and onText, with WmlPageParser events arriving in handle; the other requests
 * use WmlPageLoader, which reports through onMessage. Callbacks compare the sender with the
 * loader, parser or task field and ignore any that are no longer current. Parsed pages can be
 * written to a record store, images are fetched by ImageLoader threads or one ImagePackLoader, and
 * byte counts feed a progress panel. Listeners registered through setListener are cleared by
 * resetState at the start of each load and fired when parsing ends, at once or after a timer
 * delay.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.BrowserScreen2;
import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.XBrowser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Timer;

/**
 * Implements four callback interfaces, so this one object receives page view events, command
 * actions, loader messages and parser events, and routes each by event code.
 */
public class LoadProgressHandler implements EventHandler, CommandListener2, MessageListener, ParseListener {
    /**
     * Fired once by handle at parse end (event 2) when the page did not come from cache, then
     * cleared.
     */
    protected LinkRequest mainListener;
    /**
     * Only stored by setListener and cleared by resetState in this class.
     */
    protected LinkRequest subListener;
    /**
     * Fired at parse end, either immediately when refreshDelay is 0 or by the timer that
     * scheduleRefresh starts; cancelRefresh can also fire it early.
     */
    protected LinkRequest fallbackListener;
    /**
     * Set true by resetState and false when setListener stores a type 2 listener; cancelRefresh
     * fires the fallback only while this is false.
     */
    protected boolean listenerPending = false;
    /**
     * Running sum of the deltas passed to updateProgress since the last reset.
     */
    private int progressDelta = 0;
    /**
     * Highest value seen of progressDelta plus cachedBytes; it only grows until updateProgress(-1)
     * adds it to HttpFetcher.totalBytesRead and zeroes it.
     */
    private int progressTotal = 0;
    /**
     * Refresh delay in tenths of a second: -1 after resetState, otherwise the value mapped by
     * setDelay; scheduleRefresh multiplies it by 100 to get milliseconds.
     */
    protected int refreshDelay;
    protected FormScreen pageView;
    /**
     * Back/forward list of SiteRecord entries; findOrAddEntry drops every entry after historyIndex
     * before it appends, so the list never holds a forward branch beside a new page.
     */
    public ObjectList history = new ObjectList();
    /**
     * Index of the current entry in history; getCurrentEntry treats an out-of-range value as no
     * entry.
     */
    public int historyIndex;
    /**
     * Loader for the PageLoader2 path; onStream, onText and handle act only while the caller is
     * this exact instance.
     */
    public PageLoader2 loader;
    /**
     * Parser of the page being read; handle ignores events from any other parser instance.
     */
    public WmlPageParser parser;
    public ObjectList images;
    /**
     * Loader for the WmlPageLoader path, whose progress arrives through onMessage; cleared when
     * that load finishes or stopLoading aborts it.
     */
    public WmlPageLoader requestTask;
    /**
     * Base path reported by the parser at the page-header event; saveImage builds image URLs from
     * it, and cancelTasks clears it.
     */
    public String pageBaseUrl;
    public BrowserScreen browserScreen;
    public BrowserScreen2 tabScreen;
    public String currentUrl;
    public String referrer;
    /**
     * Set to 256 when a load starts, 512 once the page header is known, and 0 when the load ends
     * or is stopped.
     */
    public int loadState;
    public boolean notWwwUrl;
    /**
     * Recomputed by each call to isExternalHost and passed to the ImageLoader that onStream
     * creates.
     */
    public boolean externalAllowed;
    public String imageHost;
    /**
     * Set once loadQueued has started the queued link; handlePageEvent then opens that same link
     * with addToHistory true.
     */
    boolean queuedLoaded;
    /**
     * Link waiting for loadQueued; queueLink keeps the first one unless called with adding true.
     */
    String queuedUrl;
    int queuedMode;
    PageLoader frameLoader;
    TextItem queuedRequest;
    /**
     * Added to progressDelta when updateProgress computes the total; updateProgress(-1) resets it
     * to zero.
     */
    int cachedBytes;
    /**
     * Single loader used instead of one thread per image when the first ImageLoader reports
     * isLocal; cancelTasks resets and drops it.
     */
    ImagePackLoader imageLoader;

    /**
     * Creates a full-screen FormScreen filled with the current background colour and registers
     * this object as its event handler, so events from the page view come back to this class.
     */
    public LoadProgressHandler(BrowserScreen browserScreen, BrowserScreen2 tabScreen) {
        this.browserScreen = browserScreen;
        this.tabScreen = tabScreen;
        this.pageView = new FormScreen(0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
        this.pageView.setBackgroundStyle(BrowserSettings.currentColor, false);
        this.pageView.setEventHandler(this);
        this.queuedLoaded = false;
        this.queuedUrl = null;
        this.frameLoader = null;
        this.queuedRequest = null;
        this.notWwwUrl = false;
        this.externalAllowed = false;
        this.cachedBytes = 0;
        this.progressDelta = 0;
        this.imageLoader = null;
        // Image host starts as the configured server host; saveImage falls back to an empty host
        // if this is null.
        this.imageHost = BrowserSettings.serverHost;
    }


    public LoadProgressHandler self() {
        return this;
    }


    public FormScreen getPageView() {
        return this.pageView;
    }


    /**
     * Entry point for loading a URL. After the activation and settings checks, it normalises the
     * URL, applies rewriteUrl and placeholder expansion, handles javascript: and mailto: links,
     * records a history entry, and then starts a PageLoader2 or WmlPageLoader thread. Every
     * exception is printed and swallowed, so a failed call leaves no thread running and shows no
     * error.
     */
    public void openUrl(String url, String referrer, int type, boolean addToHistory, boolean unused, boolean externalAllowed) {
        try {
            // Without an activated user no navigation happens; the message goes to the tab screen
            // whether or not this tab is shown.
            if (!BrowserSettings.hasUser) {
                this.tabScreen.showMessage(1, null, "Ошибка Активации. Пожалуйста, перезапустите программу попытка активировать снова.", null);
                return;
            }
            // When settings have changed, every load is refused; the notice appears only when this
            // tab is the current one.
            if (BrowserSettings.settingsChanged) {
                if (this.browserScreen.isCurrentItem(this)) {
                    this.tabScreen.showMessage(1, null, "Эта версия частного бета-версии мы приняли приглашение сумму в полном объеме. 3G Gateway, обращайтесь в службу клиенту понять, как подать заявку на новое приглашение, а также о браузере GO-дата информацию.", null);
                }
                return;
            }
            String loweredUrl = url.toLowerCase();
            if (loweredUrl.startsWith("http://")) {
                loweredUrl = loweredUrl.substring(7);
            }
            if (loweredUrl.indexOf("/") == -1) {
                url = url + "/";
            }
            if (!BrowserUtils.isUrlLike(url)) {
                return;
            }
            // rewriteUrl returns its argument when nothing matches, so the URL changes only for
            // the fixed address it maps.
            String rewrite = rewriteUrl(url);
            if (null != rewrite) {
                url = rewrite;
            }
            url = expandPlaceholders(url);
            // Captures the previous page URL before currentUrl changes; it is handed to the loader
            // as the parent of the new request.
            String parentUrl = this.referrer;
            // Text after the last slash. A javascript: call there is resolved by getNextChapterUrl
            // against the referrer argument; if it cannot be resolved, the current history entry
            // is reopened instead.
            String lastSegment = url.substring(url.lastIndexOf('/') + 1);
            String resolvedUrl = null;
            if (lastSegment.startsWith("javascript:")) {
                resolvedUrl = getNextChapterUrl(referrer, lastSegment.substring("javascript:".length()));
                if (resolvedUrl == null) {
                    // navigateHistory(0, true) reloads the current entry, which leaves the page
                    // view showing that entry rather than nothing.
                    navigateHistory(0, true);
                    return;
                }
                url = resolvedUrl;
            }
            if (lastSegment.startsWith("mailto:")) {
                navigateHistory(0, true);
                return;
            }
            if (resolvedUrl != null) {
                this.currentUrl = resolvedUrl;
            } else {
                this.currentUrl = url;
            }
            if (this.browserScreen.isCurrentItem(this)) {
                this.browserScreen.setLoading(true, this.currentUrl);
            }
            // A load counts as started before any thread exists, so isLoading and the status bar
            // agree from here on.
            this.loadState = 256;
            SiteRecord currentEntry = null;
            // Reuses the current entry when it has the same alias, ignoring case; otherwise the
            // forward entries are dropped and a new one is appended as current.
            currentEntry = findOrAddEntry(url, null, null, null, type);
            currentEntry.setBuffered(true);
            // A null url keeps cachePage from storing this entry until a header event or message
            // fills the url from the page label.
            if (!addToHistory) {
                currentEntry.url = null;
            }
            this.notWwwUrl = true;
            if (this.currentUrl.indexOf("http://www.") == 0 || this.currentUrl.indexOf("https://www.") == 0) {
                this.notWwwUrl = false;
            }
            this.queuedLoaded = false;
            this.queuedUrl = null;
            this.frameLoader = null;
            this.queuedRequest = null;
            // Clears the listeners and refresh delay left over from the previous page, so they
            // cannot fire for this one.
            resetState();
            String parentLabel = externalAllowed ? this.pageView.getUrl() : "";
            // Type 1, www addresses, and hosts accepted by isExternalHost use PageLoader2; the
            // rest use WmlPageLoader after the image tasks are cancelled. Because ||
            // short-circuits, isExternalHost (and with it externalAllowed) is evaluated only when
            // the earlier tests are false.
            if (type == 1 || this.currentUrl.startsWith("http://www.") || this.currentUrl.startsWith("https://www.") || isExternalHost(this.currentUrl)) {
                this.loader = new PageLoader2(this.currentUrl, parentUrl, type, this, currentEntry, addToHistory);
                (new Thread(this.loader)).start();
            } else {
                cancelTasks(true);
                System.gc();
                this.requestTask = new WmlPageLoader(this.currentUrl, "get", null, parentUrl, this, this.pageView, this, currentEntry, addToHistory);
                (new Thread(this.requestTask)).start();
            }
            // Flushes the previous page's byte total into the global counter and zeroes this tab's
            // progress counters.
            updateProgress(-1);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    /**
     * Submits form data. Parameters from handlePageEvent: extra carries the method text compared
     * with "get", baseUrl carries the charset handed to encodeUrl, and method is stored as the
     * entry type. navigateHistory replays a stored form by passing back the entry's alias, query,
     * category, locale and type in this order.
     */
    public void submitForm(String targetUrl, String baseUrl, String extra, String formData, int method, boolean save, boolean isExternal) {
        if (!BrowserSettings.hasUser) {
            this.tabScreen.showMessage(1, null, "Ошибка Активации. Пожалуйста, перезапустите программу попытка активировать снова.", null);
            return;
        }
        if (BrowserSettings.settingsChanged) {
            if (this.browserScreen.isCurrentItem(this)) {
                this.tabScreen.showMessage(1, null, "Эта версия частного бета-версии мы приняли приглашение сумму в полном объеме. 3G Gateway, обращайтесь в службу клиенту понять, как подать заявку на новое приглашение, а также о браузере GO-дата информацию.", null);
            }
            return;
        }
        String loweredUrl = targetUrl.toLowerCase();
        if (loweredUrl.startsWith("http://")) {
            loweredUrl = loweredUrl.substring(7);
        }
        if (loweredUrl.indexOf("/") == -1) {
            targetUrl = targetUrl + "/";
        }
        // Nothing is sent when the target is not URL-like or when there is no form data.
        if (!BrowserUtils.isUrlLike(targetUrl) || formData == null || formData.length() == 0) {
            return;
        }
        if (this.pageView != null) {
            this.pageView.setWrapAround(true);
        }
        targetUrl = expandPlaceholders(targetUrl);
        formData = expandPlaceholders(formData);
        SiteRecord currentEntry = null;
        // The entry is keyed by target URL plus form data stored as locale, so resubmitting the
        // same form reuses the current history entry.
        currentEntry = findOrAddEntry(targetUrl, formData, extra, baseUrl, method);
        currentEntry.setBuffered(true);
        if (!save) {
            currentEntry.url = null;
        }
        String parentUrl = null;
        // The previous page is sent as parent only for submissions flagged external.
        if (isExternal) {
            parentUrl = this.referrer;
        }
        cancelTasks(true);
        System.gc();
        // Same routing test as openUrl, except that type 1 is not checked; isExternalHost here
        // still reads notWwwUrl from the last openUrl call.
        if (!targetUrl.startsWith("http://www.") && !targetUrl.startsWith("https://www.") && !isExternalHost(targetUrl)) {

            // Splits on '&' and re-encodes each key and value. "q=hi&x" gives items "q=hi" and
            // "x", encoded as "q=hi&x=". Empty items are dropped, a pair without '=' gets an empty
            // value, and the final '&' is removed.
            if (formData != null) {
                String concated = formData + "&";
                int cursor = 0;
                int nextIndex = concated.indexOf('&', cursor);
                String encoded = "";
                while (nextIndex != -1) {
                    String item = concated.substring(cursor, nextIndex);
                    int equalIndex = item.indexOf('=');
                    String key = equalIndex == -1 ? (item.length() > 0 ? item : null) : item.substring(0, equalIndex);
                    String value = equalIndex == -1 ? null : item.substring(equalIndex + 1);
                    if (key != null) {
                        key = BrowserUtils.encodeUrl(key, baseUrl);
                    }
                    if (value != null) {
                        value = BrowserUtils.encodeUrl(value, baseUrl);
                    } else {
                        value = "";
                    }
                    if (key != null) {
                        encoded = encoded + key + "=" + value + "&";
                    }
                    cursor = nextIndex + 1;
                    nextIndex = concated.indexOf('&', cursor);
                }
                formData = encoded.substring(0, encoded.length() - 1);
            }
            byte[] payload = null;
            // A get method appends the data to the URL, joining with '&' when a query already
            // exists; any other method sends the data as the request body bytes.
            if (extra.equalsIgnoreCase("get")) {
                targetUrl = targetUrl + (targetUrl.indexOf("?") >= 0 ? "&" : "?") + formData;
            } else {
                if (formData != null) {
                    payload = formData.getBytes();
                }
            }
            this.requestTask = new WmlPageLoader(targetUrl, extra, payload, parentUrl, this, this.pageView, this, currentEntry, save);
            (new Thread(this.requestTask)).start();
        } else {
            if (extra == null || extra.length() == 0 || extra.equalsIgnoreCase("get")) {
                int queryIndex = targetUrl.indexOf("?");
                if (queryIndex > 0) {
                    if (formData != null && targetUrl.length() > queryIndex + 1) {
                        formData = targetUrl.substring(queryIndex + 1) + "&" + formData;
                    } else {
                        formData = targetUrl.substring(queryIndex + 1);
                    }
                    targetUrl = targetUrl.substring(0, queryIndex);
                }
            }

            if (formData != null) {
                String concated = formData + "&";
                int cursor = 0;
                int nextIndex = concated.indexOf('&', cursor);
                String encoded = "";
                while (nextIndex != -1) {
                    String item = concated.substring(cursor, nextIndex);
                    int equalIndex = item.indexOf('=');
                    String key = equalIndex == -1 ? (item.length() > 0 ? item : null) : item.substring(0, equalIndex);
                    String value = equalIndex == -1 ? null : item.substring(equalIndex + 1);
                    if (key != null) {
                        key = BrowserUtils.encodeUrl(key, baseUrl);
                    }
                    if (value != null) {
                        value = BrowserUtils.encodeUrl(value, baseUrl);
                    } else {
                        value = "";
                    }
                    if (key != null) {
                        encoded = encoded + key + "=" + value + "&";
                    }
                    cursor = nextIndex + 1;
                    nextIndex = concated.indexOf('&', cursor);
                }
                formData = encoded.substring(0, encoded.length() - 1);
            }

            // currentUrl comes from the loader, so the loading indicator below shows whatever URL
            // PageLoader2 reports.
            this.loader = new PageLoader2(targetUrl, baseUrl, extra, formData, parentUrl, method, this, currentEntry);
            this.currentUrl = this.loader.getUrl();
            (new Thread(this.loader)).start();
        }
        if (this.browserScreen.isCurrentItem(this)) {
            this.browserScreen.setLoading(true, this.currentUrl);
        }
        this.loadState = 256;
        // Listeners and the queued link are cleared after the loader thread has started, not
        // before as in openUrl.
        resetState();
        this.queuedLoaded = false;
        this.queuedUrl = null;
        this.frameLoader = null;
        this.queuedRequest = null;
    }


    /**
     * Records a link for loadQueued to preload. While one is queued, further calls are ignored
     * unless adding is true. The URL is resolved against the page's base path, and anything that
     * is not URL-like is dropped.
     */
    public void queueLink(String url, int mode, boolean adding, TextItem source) {
        if (this.queuedUrl != null && !adding) {
            return;
        }
        url = BrowserUtils.resolveUrl(url, this.pageView.getBasePath());
        if (!BrowserUtils.isUrlLike(url)) {
            return;
        }
        this.queuedUrl = null;
        this.queuedUrl = url;
        this.queuedMode = mode;
        this.queuedRequest = source;
    }


    /**
     * Opens the queued link through a separate PageLoader that has this object as its last
     * constructor argument, using the page label as referrer and addToHistory true. onStream and
     * onMessage call it after a page finishes, but only when fontStyle is above zero.
     */
    void loadQueued() {
        if (this.queuedUrl == null) {
            return;
        }
        this.frameLoader = null;
        this.frameLoader = new PageLoader(null, null, this);
        String url = expandPlaceholders(this.queuedUrl);
        String referrer = this.pageView.getUrl();
        // queuedUrl stays set after this, so handlePageEvent can match the link the user later
        // opens against it.
        this.frameLoader.openUrl(url, this.pageView.getLabel(), this.queuedMode, true, true, true);
        this.queuedLoaded = true;
    }

    /**
     * Replaces each $name or $(name) in the text with the current value of the matching form field
     * from the page view. A bare name ends at the next '&' or at the end of the text; a
     * parenthesised name ends at ')'. Expansion stops at the first name the page does not know,
     * leaving that '$' and any later ones as they are.
     */
    String expandPlaceholders(String url) {
        int searchIndex = url.indexOf("$");
        while (searchIndex >= 0) {
            ChoiceRow choiceItem;
            OptionMenu2 optionMenu;
            OptionItem selectedOption;
            String replacement = null;
            String placeholderContent = url.substring(searchIndex + 1, url.length());
            int parenthesisStart = placeholderContent.indexOf("(");
            int parenthesisEnd = placeholderContent.indexOf(")");
            int startOffset = 0;
            int endOffset;
            // For "$(name)x", placeholderContent is "(name)x", the name is taken from index 1 to
            // the ')' at 5, and the text after it starts two characters past the name's end.
            if (parenthesisStart == 0) {
                startOffset = 1;
                endOffset = parenthesisEnd;
                if (parenthesisEnd == -1) {
                    endOffset = placeholderContent.length();
                }
            } else {
                // For "q=$name&p=1", endOffset is 4 (the '&'), so the name is "name" and the
                // remainder kept after the replacement is "&p=1".
                endOffset = placeholderContent.indexOf("&");
                if (endOffset == -1) {
                    endOffset = placeholderContent.length();
                }
            }
            String parameterName = placeholderContent.substring(startOffset, endOffset);
            NamedValue namedValue = this.pageView.findParameter(parameterName);
            if (namedValue == null) {
                break;
            }
            Object value = namedValue.value;
            // Each field type supplies its value differently; a field of any other type yields
            // null, and the placeholder is then removed.
            if (null != value && value instanceof ChoiceRow) {
                choiceItem = (ChoiceRow) value;
                replacement = choiceItem.movePrevious();
            } else if (null != value && value instanceof OptionMenu2) {
                optionMenu = (OptionMenu2) value;
                replacement = optionMenu.getSelectedValue();
            } else if (null != value && value instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) value;
                replacement = imageItem.getFittedText();
            } else if (null != value && value instanceof OptionItem) {
                selectedOption = (OptionItem) value;
                replacement = selectedOption.getValue();
            } else if (null != value && value instanceof RadioItem) {
                RadioItem radioItem = (RadioItem) value;
                replacement = radioItem.getLabel2();
            } else if (null != value && value instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) value;
                replacement = imageItem.getFittedText();
            }

            String beforeText = searchIndex == 0 ? "" : url.substring(0, searchIndex);
            String afterText = "";
            if (startOffset > 0) {
                afterText = searchIndex + endOffset + 2 >= url.length() ? "" : url.substring(searchIndex + endOffset + 2);
            } else {
                afterText = searchIndex + endOffset + 1 >= url.length() ? "" : url.substring(searchIndex + endOffset + 1);
            }
            // An empty or null value removes the placeholder entirely rather than leaving "$name"
            // in the URL.
            if (replacement != null && replacement.length() > 0) {
                url = beforeText + replacement + afterText;
            } else {
                url = beforeText + afterText;
            }
            // The search restarts from the beginning of the rewritten text, so every expanded
            // placeholder is found again from index 0.
            searchIndex = url.indexOf("$");
        }
        return url;
    }


    public String getCurrentUrl() {
        return this.currentUrl;
    }


    /**
     * Returns false for any URL containing one of four fixed host names. For any other URL it
     * returns true when the last openUrl target was a www address or image display is enabled, and
     * stores that result in externalAllowed as a side effect.
     */
    public boolean isExternalHost(String url) {
        if (url.indexOf("3g.qq.com") != -1 || url.indexOf("z.qq.com") != -1 || url.indexOf("mail.qq.com") != -1 || url.indexOf("wap.qq.com") != -1) {
            return false;
        }
        this.externalAllowed = (!this.notWwwUrl || BrowserSettings.showImages);
        return this.externalAllowed;
    }


    /**
     * Rebuilds the image task list. It does nothing when there are no images or when the first
     * loader reports isEmpty. Each ImageLoader is replaced by a new one built from it, the old one
     * is restarted, and then either one ImagePackLoader thread or one thread per image is started,
     * chosen by whether the first loader isLocal.
     */
    public void compactImageList() {
        if (this.images == null || this.images.size() == 0 || ((ImageLoader) this.images.get(0)).isEmpty()) {
            return;
        }
        ObjectList newImages = new ObjectList();
        for (int i = 0; i < this.images.size(); i++) {
            newImages.add(this.images.get(i));
        }
        this.images = newImages;
        for (int i = 0; i < this.images.size(); i++) {
            ImageLoader image = (ImageLoader) this.images.get(i);
            ImageLoader newImage = new ImageLoader(image);
            this.images.set(newImage, i);
            image.restart();
            image = null;
        }
        if (this.images != null && this.images.size() > 0 && ((ImageLoader) this.images.get(0)).isLocal()) {
            this.imageLoader = null;
            this.imageLoader = new ImagePackLoader(self(), this.images);
            (new Thread(this.imageLoader)).start();
        } else if (this.images != null) {
            for (int i = 0; i < this.images.size(); i++) {
                ImageLoader image = (ImageLoader) this.images.get(i);
                (new Thread(image)).start();
            }
        }
        System.gc();
    }


    /**
     * Stops parser, loader, image tasks and request task, keeping the image list
     * (cancelTasks(false)). For a buffered entry it saves scroll and focus positions, so the page
     * can be restored to the same place when onStream or onMessage later calls scrollToItem.
     */
    public void stopLoading() {
        if (this.parser != null) {
            this.parser.stop();
            this.parser = null;
        }
        if (this.loader != null) {
            this.loader.cancel();
            this.loader = null;
        }
        cancelTasks(false);
        if (this.requestTask != null) {
            this.requestTask.abort();
            this.requestTask = null;
        }
        this.loadState = 0;
        if (this.pageView != null) {
            this.pageView.setWrapAround(false);
        }
        SiteRecord currentEntry = getCurrentEntry();
        if (currentEntry != null && currentEntry.buffered) {
            currentEntry.pageIndex = this.pageView.getScrollPosition();
            currentEntry.matchIndex = this.pageView.getFocusIndex();
        }
        System.gc();
        // Adds the byte total to the global counter before updateProgress(-1) flushes and zeroes
        // the tab counters.
        HttpFetcher.totalBytesRead += this.progressTotal;
        updateProgress(-1);
    }


    /**
     * A tab counts as loading while any page task exists or any image is still pending.
     */
    public boolean isLoading() {
        return (this.loader != null || this.parser != null || this.requestTask != null || hasPendingImages());
    }


    /**
     * Steps one entry forward for a positive delta or back for a negative one, whatever its size;
     * a delta of 0 returns the current entry. With peek true the index stays put. Example: size 3
     * at index 2, delta +1 gives null; delta -1 gives entry 1 and moves the index to 1 unless
     * peeking.
     */
    public SiteRecord getHistoryEntry(int delta, boolean peek) {
        if (this.history.size() == 0) {
            return null;
        }
        if (delta > 0) {
            if (this.historyIndex < this.history.size() - 1) {
                int nextIndex = this.historyIndex + 1;
                SiteRecord siteRecord = (SiteRecord) this.history.get(nextIndex);
                if (!peek) {
                    this.historyIndex = nextIndex;
                }
                return siteRecord;
            }
            return null;
        }
        if (delta < 0) {
            if (this.historyIndex > 0) {
                int prevIndex = this.historyIndex - 1;
                SiteRecord siteRecord = (SiteRecord) this.history.get(prevIndex);
                if (!peek) {
                    this.historyIndex = prevIndex;
                }
                return siteRecord;
            }
            return null;
        }
        return (SiteRecord) this.history.get(this.historyIndex);
    }


    /**
     * Switches pages within a paginated entry, using cacheSize as the index of the page shown. An
     * action of -2 goes back one page, -1 goes forward one, and 0 or above jumps to that page,
     * clamped to the list. With 5 cached pages at index 4, action -1 does nothing and action 9
     * gives 4, which also returns because it is already shown.
     */
    public void gotoPage(int action) {
        SiteRecord currentEntry = getCurrentEntry();
        if (!BrowserSettings.showToolbar || currentEntry == null || currentEntry.cache == null) {
            return;
        }
        int targetPage = -1;
        if (action == -2 && currentEntry.cacheSize > 0) {
            targetPage = currentEntry.cacheSize - 1;
        } else if (action == -1 && currentEntry.cacheSize < currentEntry.cache.size() - 1) {
            targetPage = currentEntry.cacheSize + 1;
        } else if (action >= 0) {
            targetPage = Math.min(currentEntry.cache.size() - 1, Math.max(0, action));
        }
        if (targetPage == -1 || targetPage == currentEntry.cacheSize) {
            return;
        }
        if (this.browserScreen.isCurrentItem(this)) {
            this.browserScreen.setLoading(true, this.currentUrl);
        }
        this.loadState = 256;
        // Scroll and focus are reset to -1 so the new page does not restore the old page's
        // position.
        currentEntry.matchIndex = -1;
        currentEntry.pageIndex = -1;
        currentEntry.cacheSize = targetPage;
        // Reloads through PageLoader2 using the entry's alias; onStream hands the parser cacheSize
        // as the page to start from.
        this.loader = new PageLoader2(currentEntry.alias, null, currentEntry.type, this, currentEntry, true);
        (new Thread(this.loader)).start();
        resetState();
    }


    /**
     * Opens the bookmark form for the current entry, using the alias when the entry has no url or
     * an empty one.
     */
    public void shareCurrentPage() {
        SiteRecord currentEntry = getCurrentEntry();
        if (currentEntry != null) {
            BrowserUi.showAddBookmarkForm(currentEntry.getHostName(), (currentEntry.getUrl() == null || currentEntry.getUrl().length() == 0) ? currentEntry.getAlias() : currentEntry.getUrl(), this.browserScreen);
        }
    }


    /**
     * Starts a download of the image item the user selected. When the parser gave a base path, the
     * URL is built from imageHost, that path and the item id; otherwise the first image loader
     * that knows the id supplies it. flag[0] is set by DownloadManager and marks a file that
     * already exists.
     */
    public boolean saveImage(ImageBlock selectedItem) {
        boolean success = false;
        String fileName = null;
        boolean[] flag = new boolean[1];
        flag[0] = false;
        if (null != selectedItem) {
            if (null != this.pageBaseUrl && this.pageBaseUrl.length() > 0) {
                String imageUrl = "http://" + ((this.imageHost != null) ? this.imageHost : "") + this.pageBaseUrl + "image/" + selectedItem.getId() + selectedItem.getExtension();
                // With a profile whose offset is non-zero, the user picks a file name in a save
                // dialog; without one, the download is added directly.
                if (null != BrowserSettings.profile && 0 != BrowserSettings.profile.offset) {
                    fileName = DownloadManager.getInstance().validateUrl(flag, imageUrl, (this.referrer != null) ? this.referrer : "", true);

                    if (null != fileName) {
                        ObjectList urlList = new ObjectList();
                        urlList.add(imageUrl);
                        if (null != this.referrer && this.referrer.length() > 0) {
                            urlList.add(this.referrer);
                        }

                        FileDialog.open("Сохр. файл", this, false, false, true, false, true, (DownloadManager.getInstance().getDirectory() != null) ? DownloadManager.getInstance().getDirectory() : "", (fileName != null) ? fileName : "", "", 32769, urlList);

                        success = true;
                    }
                } else if (null == DownloadManager.getInstance().addDownload(flag, imageUrl, (this.referrer != null) ? this.referrer : "", "", true, true)) {
                    success = false;
                } else {
                    success = true;
                }
            } else if (null != this.images) {
                // The first loader that returns a URL for the id ends the loop on every branch.
                for (int i = 0; i < this.images.size(); i++) {
                    String downloadBaseUrl = ((ImageLoader) this.images.get(i)).getUrl(selectedItem.getId());
                    if (null != downloadBaseUrl) {
                        if (null != BrowserSettings.profile && 0 != BrowserSettings.profile.offset) {
                            fileName = DownloadManager.getInstance().validateUrl(flag, downloadBaseUrl, "", true);
                            if (null != fileName) {
                                ObjectList urlList = new ObjectList();
                                urlList.add(downloadBaseUrl);
                                if (null != this.referrer && this.referrer.length() > 0) {
                                    urlList.add(this.referrer);
                                }

                                FileDialog.open("Сохр. файл", this, false, false, true, false, true, (DownloadManager.getInstance().getDirectory() != null) ? DownloadManager.getInstance().getDirectory() : "", (fileName != null) ? fileName : "", "", 32769, urlList);

                                success = true;
                            }
                        } else if (null == DownloadManager.getInstance().addDownload(flag, downloadBaseUrl, "", "", true, true)) {
                            success = false;
                            break;
                        } else {
                            success = true;
                            break;
                        }
                        break;
                    }
                }
            }
        }

        // A result popup appears for direct downloads, and on the dialog path only when no dialog
        // was opened; an opened dialog reports for itself.
        if (null == BrowserSettings.profile || 0 == BrowserSettings.profile.offset || (null != BrowserSettings.profile && 0 != BrowserSettings.profile.offset && !success)) {
            if (success) {
                InfoPopup.show("Добавлен");
            } else if (flag[0]) {
                InfoPopup.show("Уже существует");
            } else {
                InfoPopup.show("Ошибка загрузки");
            }
        }
        return success;
    }


    /**
     * Any command first stops a running refresh timer. Page view events go to handlePageEvent, and
     * a file dialog closing with event 4010 and the same result code this class passes to
     * FileDialog.open adds a bookmark from that dialog.
     */
    public void commandAction2(Widget component, int eventCode, Object payload, int data) {
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }
        if (component == this.pageView) {
            handlePageEvent(this.pageView, eventCode, payload, data);
        } else if (null != component && component == FileDialog.getInstance() && eventCode == 4010) {
            FileDialog dialog = FileDialog.getInstance();
            if (dialog.getResult() == 32769) {
                BrowserUtils.addBookmark(dialog);
            }
        }
    }


    /**
     * Receives the PageLoader2 response. A null stream means the URL is handed to the download
     * manager; otherwise the page is parsed in this thread, cached, and its images are started.
     * The finally block always cancels the sender and, when it is still current, clears the
     * parser, loader and loading indicator.
     */
    public void onStream(PageLoader2 sourceLoader, DataInputStream stream, int contentType) {
        SiteRecord currentEntry;
        if (sourceLoader != this.loader) {
            return;
        }

        // Kept before history is rolled back, because the rollback changes currentUrl; it is both
        // the download URL and the URL shown when the loading indicator is cleared.
        String archiveUrl = this.currentUrl;
        try {
            if (contentType == 2002 || this.pageView == null) {
            } else {
                this.pageView.resetForm();
            }
            // No page stream arrived, so the history entry added for this request is removed and
            // the URL is treated as a file download instead.
            if (stream == null) {

                if (this.parser != null) {
                    this.parser.stop();
                    this.parser = null;
                }
                cancelTasks(true);
                System.gc();
                // Rollback only happens when an earlier entry exists; it drops the last entry,
                // which is the one this request appended.
                if (this.historyIndex >= 1) {
                    this.history.removeAt(this.history.size() - 1);
                    this.historyIndex = this.history.size() - 1;
                    this.currentUrl = ((SiteRecord) this.history.get(this.historyIndex)).getUrl();
                }
                boolean[] flag = new boolean[1];
                flag[0] = false;
                if (null != BrowserSettings.profile && 0 != BrowserSettings.profile.offset) {
                    String fileName = null;
                    fileName = DownloadManager.getInstance().validateUrl(flag, archiveUrl, this.currentUrl, true);
                    if (null != fileName) {
                        ObjectList urlList = new ObjectList();
                        urlList.add(archiveUrl);
                        if (null != this.referrer && this.referrer.length() > 0) {
                            urlList.add(this.referrer);
                        }

                        FileDialog.open("Сохр. файл", this, false, false, true, false, true, (DownloadManager.getInstance().getDirectory() != null) ? DownloadManager.getInstance().getDirectory() : "", (fileName != null) ? fileName : "", "", 32769, urlList);
                    } else {
                        System.out.println("fname is null!");
                        if (flag[0]) {
                            InfoPopup.show("Уже существует");
                        } else {
                            InfoPopup.show("Ошибка загрузки");
                        }
                    }
                } else {
                    // Direct download; the status bar always shows the restored page URL, but the
                    // popup only appears when this tab is current.
                    ItemInfo addedItem = DownloadManager.getInstance().addDownload(flag, archiveUrl, this.currentUrl, "", true, true);
                    BrowserUi.statusBar.resizeContent(0, 100);
                    BrowserUi.statusBar.setInputText(this.currentUrl);
                    if (this.browserScreen.isCurrentItem(this)) {
                        if (null == addedItem) {
                            if (flag[0]) {
                                InfoPopup.show("Уже существует");
                            } else {
                                InfoPopup.show("Ошибка загрузки");
                            }
                        } else {
                            InfoPopup.show("Добавлен");
                        }
                    }
                }

            } else {
                if (this.pageView != null) {
                    this.pageView.resetForm();
                }
                if (this.parser != null) {
                    this.parser.stop();
                    this.parser = null;
                }
                cancelTasks(true);
                resetState();
                System.gc();
                currentEntry = getCurrentEntry();
                // Marks the entry so stopLoading will save its positions and cachePage will store
                // it.
                currentEntry.buffered = true;
                // Key of the form "<alias hash>" or "<alias hash>_<locale hash>", shared by the
                // image loader and parser; they receive it as the cache source only when the page
                // came from cache.
                String cachePath = "" + currentEntry.alias.hashCode() + ((currentEntry.locale != null) ? ("_" + currentEntry.locale.hashCode()) : "");
                boolean isCached = sourceLoader.isFromCache();
                // A fresh download clears the entry's stored pages; a cached load keeps them.
                if (!isCached) {
                    currentEntry.clearCache();
                }

                // At toolbarMode 3 or above no image list is created here.
                if (BrowserSettings.toolbarMode < 3) {
                    this.images = new ObjectList();
                    ImageLoader image = new ImageLoader(isCached ? cachePath : null, cachePath, this, this.externalAllowed);
                    image.setReferer(sourceLoader.getReferer());
                    this.images.add(image);
                }
                if (!isCached) {
                    updateProgress(200);
                }
                this.parser = null;
                // With the toolbar shown, the parser starts at the page index saved in cacheSize;
                // otherwise it starts at page 0.
                WmlPageParser pageParser = new WmlPageParser(stream, this, this.pageView, this.images, isCached ? cachePath : null, cachePath, this, BrowserSettings.showToolbar, BrowserSettings.showToolbar ? currentEntry.cacheSize : 0);
                pageParser.resetCounter();
                this.parser = pageParser;
                // Parsing runs to completion here, and parser events reach handle during this
                // call.
                pageParser.parseDocument();
                if (this.browserScreen != null && this.browserScreen.isCurrentItem(this)) {
                    BrowserUi.statusBar.resizeContent(0, 100);
                }
                this.loadState = 0;
                if (!isCached) {
                    updateProgress(this.parser.getProgress());
                }
                // A stopped parser means the load was abandoned, so image tasks are cancelled and
                // nothing is cached.
                if (this.parser.isStopped()) {
                    cancelTasks(false);
                } else {
                    if (!this.loader.isFromCache()) {
                        cachePage(currentEntry, this.loader.isGzipped(), false);
                    }
                    if (BrowserSettings.showToolbar && this.loader != null && currentEntry.cache == null) {
                        // cacheSize is saved and restored around clearCache so that the page index
                        // the parser started from survives.
                        int savedCacheSize = currentEntry.cacheSize;
                        currentEntry.clearCache();
                        currentEntry.cache = this.parser.getPageList();
                        currentEntry.cacheSize = savedCacheSize;
                    }
                    // Image loaders already started are skipped, so none of them is started twice.
                    if (this.images != null && this.images.size() > 0 && ((ImageLoader) this.images.get(0)).isLocal()) {
                        this.imageLoader = null;
                        this.imageLoader = new ImagePackLoader(self(), this.images);
                        (new Thread(this.imageLoader)).start();
                    } else {
                        ImageLoader image;
                        int i;

                        System.out.println("image load task");
                        if (this.images != null) {
                            for (i = 0; i < this.images.size(); i++) {
                                image = (ImageLoader) this.images.get(i);
                                if (!image.isStarted()) {
                                    (new Thread(image)).start();
                                }
                            }
                        }
                    }
                    if (this.browserScreen != null && this.browserScreen.isCurrentItem(this)) {
                        BrowserUi.statusBar.resizeContent(0, 100);
                    }
                    try {
                        if (BrowserSettings.fontStyle > 0 && this.queuedUrl != null) {
                            loadQueued();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Restores the scroll and focus that stopLoading saved, or applies the -1 values that
            // gotoPage set.
            currentEntry = getCurrentEntry();
            if (currentEntry != null) {
                this.pageView.scrollToItem(currentEntry.pageIndex, currentEntry.matchIndex);
            }
        } catch (Exception e) {
            cancelTasks(false);
            if (this.browserScreen.isCurrentItem(this)) {
                String info = "";
                // The reload prompt is shown only when the load was not cancelled and the parser
                // did not finish.
                if (!sourceLoader.isCancelled() && !this.parser.isComplete()) {
                    this.tabScreen.showMessage(0, this.currentUrl, "Нажмите \"Обновить\"" + info, null);
                }
            }
            // a failed load ends the loading indicator without a URL
            archiveUrl = null;
        } finally {
            // The loader is cancelled even when it is no longer current, so a stale PageLoader2
            // does not keep running.
            sourceLoader.cancel();

            if (sourceLoader == this.loader) {
                if (this.parser != null) {
                    this.parser.stop();
                    this.parser = null;
                }

                if (this.browserScreen.isCurrentItem(this)) {
                    this.browserScreen.setLoading(false, archiveUrl);
                }
                this.loader = null;
            }
        }
    }


    /**
     * A text reply from the current loader ends the load and shows the current URL, with no
     * message text, on the tab screen.
     */
    public void onText(PageLoader2 sourceLoader, String text) {
        if (sourceLoader != this.loader) {
            return;
        }

        this.loader.cancel();
        this.loader = null;
        this.loadState = 0;
        if (this.browserScreen.isCurrentItem(this)) {
            this.tabScreen.showMessage(0, (this.currentUrl == null) ? "" : this.currentUrl, null, null);
            this.browserScreen.setLoading(false, null);
        }
    }


    /**
     * Parser events for the PageLoader2 path. Event 1 is the page header, event 2 the end of
     * parsing, event 3 a request for the buffer size, and event 6 stops the load and shows a
     * low-memory message. Events are ignored when there is no loader or when they come from a
     * parser that is no longer current.
     */
    public void handle(WmlPageParser sourceParser, int eventType, Object data) {
        if (this.loader == null) {
        } else if (this.parser != sourceParser) {

        } else if (eventType == 1) {
            SiteRecord siteRecord = getCurrentEntry();

            // Title, label and style are written to the entry and the global history only when the
            // entry has no pagination cache, so paging within a page does not add history.
            if (siteRecord != null && (!BrowserSettings.showToolbar || siteRecord.cache == null)) {
                siteRecord.hostName = this.pageView.getTitle();
                siteRecord.url = this.pageView.getLabel();
                siteRecord.icon = this.pageView.getStyle();

                SiteRecord.addHistory(siteRecord.hostName, siteRecord.url, siteRecord.icon, siteRecord.alias, siteRecord.locale, siteRecord.category, siteRecord.query, siteRecord.type);
                BrowserSettings.saveSettings();
            }

            this.pageBaseUrl = sourceParser.getBasePath();

            if (this.browserScreen.isCurrentItem(this)) {
                BrowserUi.statusBar.setTitle(siteRecord.getHostName());
                BrowserUi.statusBar.setInputText(siteRecord.getUrl());
                BrowserUi.statusBar.resizeContent(3, this.loader.isFromCache() ? -1 : 100);
            }

            this.referrer = siteRecord.getUrl();
            // Once the header is known, this page's URL becomes the referrer for the next request.
            this.loadState = 512;
        } else if (eventType == 2) {
            if (this.browserScreen.isCurrentItem(this)) {
                BrowserUi.statusBar.resizeContent(0, 100);
            }
            this.loadState = 0;
            boolean resetDelay = false;
            boolean fromCache = (this.loader != null) ? this.loader.isFromCache() : false;
            if (this.mainListener != null && !fromCache) {
                // A page that rendered no content is dropped from history and the index moves to
                // the last entry.
                if (this.pageView != null && this.pageView.getContentHeight() <= 0) {
                    SiteRecord siteRecord = (SiteRecord) this.history.get(this.historyIndex);

                    this.history.removeAt(this.historyIndex);
                    this.historyIndex = this.history.size() - 1;
                    siteRecord = null;
                    resetDelay = true;
                }

                this.mainListener.perform(null, 0);
                this.mainListener = null;
            }
            if (this.fallbackListener != null && !fromCache) {
                // resetDelay stops the empty page from being removed twice when both listeners
                // exist.
                if (!resetDelay && this.pageView != null && this.pageView.getContentHeight() <= 0) {
                    SiteRecord siteRecord = (SiteRecord) this.history.get(this.historyIndex);

                    this.history.removeAt(this.historyIndex);
                    siteRecord = null;
                    this.historyIndex = this.history.size() - 1;
                }

                // With refreshDelay -1 (left by resetState) the fallback is neither scheduled nor
                // fired here and waits for cancelRefresh.
                if (this.refreshDelay > 0) {
                    scheduleRefresh();
                } else if (this.refreshDelay == 0) {
                    this.fallbackListener.perform(null, 0);
                    this.fallbackListener = null;
                }
            }
        } else if (eventType == 3) {
            SiteRecord siteRecord = getCurrentEntry();
            if (siteRecord != null && siteRecord.buffer != null && data != null) {
                // data is an int array used as an out parameter; element 0 receives the entry's
                // buffer size.
                int[] counter = (int[]) data;
                counter[0] = siteRecord.buffer.size();
            }
        } else if (eventType == 6) {
            stopLoading();
            Runtime.getRuntime().gc();
            BrowserUi.statusBar.switchMode(false, false);
            InfoPopup.show("Не хватает памяти, уменьшите кол. окон для того, чтобы продолжить чтение");
        }
    }


    /**
     * WmlPageLoader progress messages. Each branch that leaves the page drops the last history
     * entry first, so a redirect or error does not leave the failed URL in history.
     */
    public void onMessage(WmlPageLoader task, int messageType, Object message) {
        // A new page is starting: the form is cleared and a fresh image list is shared with the
        // task so it can fill it.
        if (messageType == 16) {
            this.pageView.resetForm();
            this.images = new ObjectList();
            task.setCache(this.images);
        } else if (messageType == 1) {
            SiteRecord siteRecord = getCurrentEntry();
            if (siteRecord != null) {
                siteRecord.hostName = this.pageView.getTitle();
                siteRecord.url = this.pageView.getLabel();
                siteRecord.icon = this.pageView.getStyle();

                SiteRecord.addHistory(siteRecord.hostName, siteRecord.url, siteRecord.icon, siteRecord.alias, siteRecord.locale, siteRecord.category, siteRecord.query, siteRecord.type);

                this.referrer = siteRecord.getUrl();

                BrowserSettings.saveSettings();
            }
            if (this.browserScreen.isCurrentItem(this)) {
                BrowserUi.statusBar.setTitle(this.pageView.getTitle());
                BrowserUi.statusBar.setInputText(this.pageView.getLabel());
                BrowserUi.statusBar.resizeContent(1, 100);
            }
            this.loadState = 512;
        } else if (messageType == 2) {
            SiteRecord siteRecord = getCurrentEntry();

            if (!task.isFromCache()) {
                cachePage(siteRecord, task.isGzipped(), true);
            }
            if (siteRecord != null) {
                this.pageView.scrollToItem(siteRecord.pageIndex, siteRecord.matchIndex);
            }
            if (this.images != null && this.images.size() > 0) {
                for (int i = 0; i < this.images.size(); i++) {
                    (new Thread((ImageLoader) this.images.get(i))).start();
                }
            }
            try {
                if (BrowserSettings.fontStyle > 0 && this.queuedUrl != null) {
                    loadQueued();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.browserScreen.isCurrentItem(this)) {
                BrowserUi.statusBar.resizeContent(0, 100);
                this.browserScreen.setLoading(false, this.requestTask.getUrl());
            }
            this.loadState = 0;
            this.requestTask = null;
        } else if (messageType == 3) {
            stopLoading();
            if (this.browserScreen.isCurrentItem(this)) {
                this.tabScreen.showMessage(0, this.currentUrl, (String) message, null);
                this.browserScreen.setLoading(false, null);
            }
        } else if (messageType == 17) {
            // This reopens the given URL as type 1 while keeping the current history entry.
            stopLoading();
            openUrl((String) message, null, 1, true, true, true);
        } else if (messageType == 4) {
            stopLoading();
            if (this.history.size() > 0) {
                this.history.removeAt(this.history.size() - 1);
                this.historyIndex = this.history.size() - 1;
            }
            openUrl((String) message, null, 1, true, true, true);
        } else if (messageType == 6) {
            if (this.history.size() > 0) {
                this.history.removeAt(this.history.size() - 1);
                this.historyIndex = this.history.size() - 1;
            }
            this.tabScreen.scrollPage(-1);
        } else if (messageType == 7) {
            if (this.history.size() > 0) {
                this.history.removeAt(this.history.size() - 1);
                this.historyIndex = this.history.size() - 1;
            }
            this.tabScreen.scrollPage(0);
        } else if (messageType == 5) {
            stopLoading();
            String url = (String) message;
            if (this.history.size() > 0) {
                this.history.removeAt(this.history.size() - 1);
                this.historyIndex = this.history.size() - 1;
            }
            // Replaces the last entry and opens the URL as type 2, using the same entry reuse
            // rules as any other openUrl call.
            openUrl(url, null, 2, true, false, true);
        } else if (messageType == 8) {
            stopLoading();
            if (this.history.size() > 0) {
                this.history.removeAt(this.history.size() - 1);
                this.historyIndex = this.history.size() - 1;
            }

            // The message is passed on as a form node and submitted as an activated form.
            handlePageEvent(this.pageView, 16387, message, 1);
        }
    }


    /**
     * A negative delta flushes the tab total into HttpFetcher.totalBytesRead, zeroes the counters,
     * and shows the panel for 3000 ms. Any other delta is added to the running sum, and the total
     * only rises: with a total of 500, a sum of 700 and cachedBytes 0, the total becomes 700; a
     * later updateProgress(0) leaves it at 700.
     */
    public void updateProgress(int delta) {
        if (delta < 0) {
            HttpFetcher.totalBytesRead += this.progressTotal;

            this.cachedBytes = 0;
            this.progressDelta = 0;
            this.progressTotal = 0;
            if (this.browserScreen != null && this.browserScreen.isCurrentItem(this) && !BrowserUi.historyPanel.isShown()) {
                BrowserUi.historyPanel.setTimed(true, 3000L);
            }
        } else {
            this.progressDelta += delta;
            if (this.imageLoader != null) {
            }

            // A sum that has become negative, for example through int overflow, leaves the total
            // unchanged.
            if (this.progressDelta < 0 || this.cachedBytes < 0 || this.progressDelta + this.cachedBytes - this.progressTotal <= 0) {
            } else {
                this.progressTotal = this.progressDelta + this.cachedBytes;
            }
            // The panel shows bytes only when scrollPos is 0 and this tab is current, but it is
            // re-timed in every case.
            if (BrowserSettings.scrollPos == 0 && this.browserScreen != null && this.browserScreen.isCurrentItem(this)) {
                if (BrowserUi.historyPanel.isShown()) {
                    BrowserUi.historyPanel.onProgress(this.browserScreen, 1, "", this.progressTotal, 0L);
                } else {
                    BrowserUi.historyPanel.setSizeBytes(this.progressTotal);
                }
            }
            BrowserUi.historyPanel.setTimed(true, 3000L);
        }
    }


    /**
     * Returns the current entry when its alias matches, ignoring case, and the locale is null or
     * also matches; a null locale matches any stored locale. Otherwise the forward entries are
     * dropped and a new entry appended: with [A, B, C] at index 0, opening D leaves [A, D] at
     * index 1.
     */
    public SiteRecord findOrAddEntry(String alias, String locale, String category, String query, int type) {
        if (this.history.size() > 0) {
            SiteRecord siteRecord = (SiteRecord) this.history.get(this.historyIndex);
            if (siteRecord.alias.equalsIgnoreCase(alias)) {
                if (locale == null) {
                    return siteRecord;
                }
                if (locale.equalsIgnoreCase(siteRecord.locale)) {
                    return siteRecord;
                }
            }
        }
        SiteRecord newRecord = new SiteRecord(0, 0L, null, null, null, alias, locale, category, query, type);
        for (int i = this.history.size() - 1; i > this.historyIndex; i--) {
            this.history.removeAt(i);
        }
        this.history.add(newRecord);
        this.historyIndex = this.history.size() - 1;
        return newRecord;
    }


    /**
     * Returns null for an empty history or an index outside it instead of throwing.
     */
    public SiteRecord getCurrentEntry() {
        if (this.history.size() == 0 || this.historyIndex < 0 || this.historyIndex >= this.history.size()) {
            return null;
        }
        return (SiteRecord) this.history.get(this.historyIndex);
    }


    /**
     * Resolves previous and next chapter calls for URLs under one fixed site prefix, using the
     * digits between the last comma and the last dot. "…,1234.html" (gap 5) gives "…,12341.html"
     * for next and null for previous. "…,12345.html" (gap 6) gives "…,12346.html" or
     * "…,12344.html". A last digit of 1 going back is dropped, a non-number yields null, and any
     * other call or gap returns null.
     */
    protected String getNextChapterUrl(String baseUrl, String action) {
        if (baseUrl == null || !baseUrl.startsWith("http://html.hjsm.tom.com/html/")) {
            return null;
        }
        String url = null;
        if (action.equals("fnPrevChapter()") || action.equals("fnNextChapter()")) {
            int dotIndex = baseUrl.lastIndexOf('.');
            int commaIndex = baseUrl.lastIndexOf(',', dotIndex - 1);
            if (dotIndex - commaIndex == 5) {
                if (action.equals("fnNextChapter()")) {
                    url = baseUrl.substring(0, dotIndex) + "1" + baseUrl.substring(dotIndex);
                }

            } else if (dotIndex - commaIndex == 6) {
                try {
                    int chapterNum = Integer.parseInt(baseUrl.substring(dotIndex - 1, dotIndex));
                    if (action.equals("fnNextChapter()")) {
                        chapterNum++;
                    } else {
                        chapterNum--;
                    }
                    url = baseUrl.substring(0, dotIndex - 1) + ((chapterNum > 0) ? Integer.toString(chapterNum) : "") + baseUrl.substring(dotIndex);
                } catch (Exception exception) {
                }
            }
        }
        return url;
    }


    /**
     * Handles page view events. Event 259 follows a focused link, 16386 resumes a paused parser,
     * 16387 submits a form node, and 16389 opens a link resolved against the base path.
     */
    protected void handlePageEvent(FormScreen panel, int eventType, Object contextObj, int doubleClick) {
        if (eventType == 259) {
            String linkUrl = (String) contextObj;
            String label = panel.getBasePath();
            // This marker text means the focused item is an image to download, not a link.
            if (linkUrl.equals("||imagedownloadable||")) {
                saveImage((ImageBlock) panel.getFocusedItem());
            } else if (linkUrl.startsWith("wtai://")) {
                int semicolonIndex = linkUrl.lastIndexOf(';');
                String mobileNo = linkUrl.substring(semicolonIndex + 1);
                try {
                    XBrowser.self.platformRequest("tel:" + mobileNo);
                } catch (Exception exception) {
                }
            } else {
                if (linkUrl.startsWith("mailto:")) {
                    navigateHistory(0, true);
                    return;
                }
                if (linkUrl.startsWith("#@[pagination")) {
                    if (linkUrl.equals("#@[pagination-prev]@#")) {
                        gotoPage(-2);
                    } else if (linkUrl.equals("#@[pagination-next]@#")) {
                        gotoPage(-1);
                    }
                } else if (BrowserUtils.isUrlLike(linkUrl) || BrowserUtils.isUrlLike(label)) {
                    stopLoading();
                    int lastSlashIndex = label.lastIndexOf('/');
                    String dirPath;
                    if (lastSlashIndex >= "http://".length() && lastSlashIndex < label.length() - 1) {
                        dirPath = label.substring(0, lastSlashIndex + 1);
                    } else {
                        dirPath = label;
                    }
                    String pageUrl = panel.getLabel();
                    // Root-relative and dot-relative links resolve against the full base path,
                    // fragments are appended to the page label, and everything else resolves
                    // against the directory.
                    if (linkUrl.startsWith("/") || linkUrl.startsWith("./") || linkUrl.startsWith("../")) {
                        linkUrl = BrowserUtils.resolveUrl(linkUrl, label);
                    } else if (linkUrl.startsWith("#")) {
                        linkUrl = pageUrl + linkUrl;
                    } else {
                        linkUrl = BrowserUtils.resolveUrl(linkUrl, dirPath);
                    }
                    // addToHistory is true only when this is the queued link that loadQueued has
                    // already started.
                    openUrl(linkUrl, panel.getLabel(), 0, (this.queuedLoaded && this.queuedUrl != null && this.queuedUrl.equals(linkUrl)), false, true);
                    return;
                }
            }
        } else if (eventType == 16386) {
            if (this.parser != null) {
                this.parser.resume();
            }
        } else if (eventType == 16387) {
            // Forms are submitted only when doubleClick is 1; other values do nothing.
            if (doubleClick == 1) {
                stopLoading();
                Node node = (Node) contextObj;
                String actionUrl = node.name;
                String method = node.prefix;
                // The pagination form reads the target page from its first child, which must be an
                // option menu; any other type leaves the target at page 0.
                if (method.equals("#@[pagination-goto]@#")) {
                    NamedValue namedValue = (NamedValue) node.children.get(0);
                    int gotoPage = 0;
                    if (namedValue.value instanceof OptionMenu2) {
                        OptionMenu2 optionMenu = (OptionMenu2) namedValue.value;
                        gotoPage = Integer.parseInt(optionMenu.getSelectedValue());
                    }
                    gotoPage(gotoPage);
                } else if (method.equalsIgnoreCase("prev")) {
                    this.tabScreen.scrollPage(-1);
                } else if (method.equalsIgnoreCase("refresh")) {
                    this.tabScreen.scrollPage(0);
                } else {
                    // Charset for encoding, taken from the panel and defaulting to gb2312.
                    String accept_charset = (panel.getUrl() == null) ? "gb2312" : panel.getUrl();
                    String formData = "";
                    boolean radioChecked = false;
                    String lastRadioButtonName = null;
                    // Builds "key=value&" for each child: checkboxes as 1 or 0, menus and choice
                    // rows by their value, radio groups once per name, strings unless the key is
                    // wrapped in "##(" and ")##", and an image item only when it is the node's own
                    // value.
                    for (int i = 0; i < node.children.size(); i++) {
                        NamedValue namedValue = (NamedValue) node.children.get(i);
                        namedValue.value.getClass().getName();
                        if (namedValue.value instanceof OptionItem) {
                            OptionItem checkBox = (OptionItem) namedValue.value;
                            formData = formData + namedValue.key + "=" + (checkBox.isChecked() ? "1" : "0") + "&";
                            continue;
                        }
                        if (namedValue.value instanceof OptionMenu2) {
                            OptionMenu2 optionMenu = (OptionMenu2) namedValue.value;
                            formData = formData + namedValue.key + "=" + optionMenu.getSelectedValue() + "&";
                            continue;
                        }
                        if (namedValue.value instanceof ChoiceRow) {
                            ChoiceRow choiceRow = (ChoiceRow) namedValue.value;
                            formData = formData + namedValue.key + "=" + choiceRow.movePrevious() + "&";
                            continue;
                        }
                        if (namedValue.value instanceof ItemGroup2) {
                            // only the first entry of a radio group contributes its selected value
                            if (lastRadioButtonName == null || !namedValue.key.equals(lastRadioButtonName)) {
                                radioChecked = true;
                                lastRadioButtonName = namedValue.key;
                            }
                            ItemGroup2 radioButton = (ItemGroup2) namedValue.value;
                            if (radioChecked) {
                                RadioItem optionGroup = radioButton.findSelected();

                                formData = formData + namedValue.key + "=" + optionGroup.getLabel2() + "&";
                                radioChecked = false;
                            }
                            continue;
                        }
                        if (namedValue.value instanceof String) {
                            if (namedValue.key != null && (!namedValue.key.startsWith("##(") || !namedValue.key.endsWith(")##"))) {
                                formData = formData + namedValue.key + "=" + (String) namedValue.value + "&";
                            }
                            continue;
                        }
                        if (namedValue.value instanceof ImageItem) {
                            if (namedValue == node.value) {
                                ImageItem imageItem = (ImageItem) namedValue.value;
                                formData = formData + namedValue.key + "=" + imageItem.getFittedText() + "&";
                            }
                        }
                    }

                    // The trailing '&' is removed before submitting; with no fields the action URL
                    // is opened as a plain link, without adding to history.
                    if (formData.length() > 0) {
                        submitForm(actionUrl, accept_charset, method, formData.substring(0, formData.length() - 1), 0, false, node.flagged);
                    } else if (BrowserUtils.isUrlLike(actionUrl)) {
                        openUrl(actionUrl, "", 0, false, false, true);
                    }
                }
            }
        } else if (eventType == 16389) {
            String linkUrl = (String) contextObj;
            String label = panel.getBasePath();
            if (linkUrl == null || linkUrl.length() == 0) {
                return;
            }
            if (linkUrl.startsWith("wtai://")) {
                int semicolonIndex = linkUrl.lastIndexOf(';');
                String mobileNo = linkUrl.substring(semicolonIndex + 1);
                try {
                    XBrowser.self.platformRequest("tel:" + mobileNo);
                } catch (Exception exception) {
                }
            } else if (BrowserUtils.isUrlLike(linkUrl) || BrowserUtils.isUrlLike(label)) {
                stopLoading();
                openUrl(BrowserUtils.resolveUrl(linkUrl, label), panel.getLabel(), 0, false, false, true);
            }
        }
    }


    /**
     * Resets the pack loader and restarts every image loader; with removeImages true the list is
     * also emptied and dropped. When there is no image list, the method returns before pageBaseUrl
     * is cleared.
     */
    protected void cancelTasks(boolean removeImages) {
        if (this.imageLoader != null) {
            this.imageLoader.reset();
            this.imageLoader = null;
        }
        if (this.images == null) {
            return;
        }
        for (int i = 0; i < this.images.size(); i++) {
            ((ImageLoader) this.images.get(i)).restart();
        }
        if (removeImages) {
            this.images.clear();
            this.images = null;
        }
        this.pageBaseUrl = null;
        System.gc();
    }


    /**
     * While a pack loader exists only its busy state counts and the list is not examined;
     * otherwise any image that is neither empty nor stopped counts as pending.
     */
    private boolean hasPendingImages() {
        ImageLoader img;
        if (this.imageLoader != null) {
            if (this.imageLoader.isBusy()) {
                return true;
            }
        } else if (this.images != null) {
            for (int i = 0; i < this.images.size(); i++) {
                img = (ImageLoader) this.images.get(i);
                img.isEmpty();
                img.isStopped();
                if (!img.isEmpty() && !img.isStopped()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the entry's buffered page in a record store as a gzip flag byte, a new-cache flag
     * byte, then (for new caches only) a URL length byte and the URL bytes, then the page data. It
     * is skipped when there is no buffer, url or alias; after a successful write the entry is no
     * longer marked buffered.
     */
    protected void cachePage(SiteRecord currentEntry, boolean gzipped, boolean newCache) {
        if (currentEntry.buffer == null) {
            return;
        }
        if (currentEntry.url == null || currentEntry.alias == null) {
            return;
        }

        try {
            ByteArrayOutputStream output = null;
            output = new ByteArrayOutputStream();
            OutputStream stream = output;
            stream.write(gzipped ? 1 : 0);
            stream.write(newCache ? 1 : 0);
            if (newCache) {
                stream.write((currentEntry.url == null) ? 0 : currentEntry.url.getBytes().length);
                if (currentEntry.url != null) {
                    stream.write(currentEntry.url.getBytes());
                }
            }

            byte[] data = currentEntry.buffer.toByteArray();
            if (newCache) {
                updateProgress(0);
            }
            stream.write(data);
            stream.flush();
            stream.close();
            stream = null;

            // The record name is "page_<hash>_cache", hashing the alias alone or the alias joined
            // with the locale.
            int siteHash = currentEntry.alias.hashCode();
            if (currentEntry.locale != null) {
                siteHash = (currentEntry.alias + currentEntry.locale).hashCode();
            }
            BrowserUtils.writeRecordStore("page_" + siteHash + "_cache", output.toByteArray(), true);
            output = null;
            currentEntry.setBuffered(false);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Goes back one entry, passing true for the flag that navigateHistory hands on as
     * addToHistory.
     */
    public void goBack() {
        navigateHistory(-1, true);
    }


    /**
     * Reopens the current entry with addToHistory false, so openUrl reuses the entry and nulls its
     * url.
     */
    public void reload() {
        navigateHistory(0, false);
    }


    /**
     * Peeks first so that an invalid move or an empty alias returns before the current load is
     * stopped. After that the index is moved, and because the target is then current, openUrl or
     * submitForm reuses it instead of truncating the forward history. Entries with a locale are
     * resubmitted as forms.
     */
    public void navigateHistory(int delta, boolean peek) {
        SiteRecord currentEntry = getHistoryEntry(delta, true);

        if (currentEntry == null || currentEntry.getAlias().length() == 0) {
            return;
        }

        stopLoading();
        currentEntry = getHistoryEntry(delta, false);
        if (currentEntry.getLocale() == null || currentEntry.getLocale().length() == 0) {
            openUrl(currentEntry.getAlias(), currentEntry.getUrl(), currentEntry.getType(), (peek || delta != 0), false, true);
        } else {
            submitForm(currentEntry.getAlias(), currentEntry.getQuery(), currentEntry.getCategory(), currentEntry.getLocale(), currentEntry.getType(), (peek || delta != 0), false);
        }
    }


    /**
     * Follows a link from outside the page view: wtai links are dialled, mailto reloads the
     * current entry, and URL-like links resolved against the base path open as type 2.
     */
    public void openLink(String linkUrl, boolean addToHistory) {
        if (linkUrl.length() <= 0) {
            return;
        }
        String label = this.pageView.getBasePath();
        if (linkUrl.indexOf("wtai://") == 0) {
            int semicolonIndex = linkUrl.lastIndexOf(';');
            String mobileNo = linkUrl.substring(semicolonIndex + 1);
            try {
                XBrowser.self.platformRequest("tel:" + mobileNo);
            } catch (Exception exception) {
            }
        } else if (linkUrl.indexOf("mailto:") == 0) {
            navigateHistory(0, true);
        } else if (BrowserUtils.isUrlLike(linkUrl) || BrowserUtils.isUrlLike(label)) {
            stopLoading();
            openUrl(BrowserUtils.resolveUrl(linkUrl, this.pageView.getBasePath()), this.pageView.getLabel(), 2, addToHistory, false, true);
        }
    }


    /**
     * Stores a listener by type and returns false for any unknown type; storing type 2 also allows
     * cancelRefresh to fire it.
     */
    public boolean setListener(int type, LinkRequest listener) {
        switch (type) {
            case 0:
                this.mainListener = listener;
                break;
            case 1:
                this.subListener = listener;
                break;
            case 2:
                this.fallbackListener = listener;
                this.listenerPending = false;
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Called before each load so that listeners and the delay from the last page cannot fire for
     * the new one.
     */
    public void resetState() {
        this.mainListener = null;
        this.subListener = null;
        this.fallbackListener = null;
        this.listenerPending = true;
        this.refreshDelay = -1;
    }


    /**
     * Each call starts a new Timer; a refreshDelay of 80 fires RefreshTask2 after 8000 ms.
     */
    public void scheduleRefresh() {
        (new Timer()).schedule(new RefreshTask2(this, this), (this.refreshDelay * 100));
    }


    /**
     * Fires the fallback listener at once if one is stored and not pending, then forgets it.
     */
    public void cancelRefresh() {
        if (null != this.fallbackListener && !this.listenerPending) {
            this.fallbackListener.perform(null, 0);
            this.fallbackListener = null;
        }
    }


    /**
     * Maps a requested delay: below 20 it is doubled (10 becomes 20), from 20 to 199 it gains 50
     * (30 becomes 80), above 1000 it is capped at 1000, and otherwise it is kept. A negative value
     * stays negative (-5 becomes -10), so handle neither schedules nor fires the fallback.
     */
    public void setDelay(int delay) {
        if (delay < 20) {
            this.refreshDelay = delay + delay;
        } else if (delay < 200) {
            this.refreshDelay = delay + 50;
        } else if (delay > 1000) {
            this.refreshDelay = 1000;
        } else {
            this.refreshDelay = delay;
        }
    }


    protected String rewriteUrl(String url) {
        String rewriteUrl = url;
        String checkUrl = url.toLowerCase();
        if (checkUrl.startsWith("http://")) {
            checkUrl = checkUrl.substring(7);
        }
        if (checkUrl.equals("wap.baidu.com/")) {
            rewriteUrl = "http://wap.baidu.com/?from=PARTNER_ID";
        }

        return rewriteUrl;
    }
}
