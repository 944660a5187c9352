/*
 * Fetches a queued page in the background only to fill the page cache. openUrl creates a buffered
 * SiteRecord and starts a PageLoader2 thread; onStream drains the reply and calls cachePage, and
 * onText just ends the fetch. The loader field ties callbacks to the current fetch, so a callback
 * from any other PageLoader2 is ignored. Each handled callback cancels its fetcher and clears the
 * field.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.BrowserScreen2;

import java.io.DataInputStream;

/**
 * Prefetch tab without screens (LoadProgressHandler.loadQueued makes it with null screens): it
 * loads the page its parent queued as the "next page" through the conversion server and writes
 * the reply into the page cache (page_&lt;hash&gt;_cache), so a later click on that link loads
 * from the store. Nothing is parsed or shown.
 */
public class PageLoader extends LoadProgressHandler {
    // the tab whose page queued the link
    private final LoadProgressHandler parent;

    public PageLoader(BrowserScreen browserScreen, BrowserScreen2 tabScreen, LoadProgressHandler parent) {
        super(browserScreen, tabScreen);
        this.parent = parent;
    }

    /**
     * Same activation gate and cache key as the parent's openUrl; a page already in the cache is
     * not fetched again.
     */
    public void openUrl(String url, String referrer, int type, boolean addToHistory, boolean unused, boolean externalAllowed) {
        // With no user set up, or with settings changed, it returns before any fetch, and
        // currentUrl and the cache are left untouched.
        if (!BrowserSettings.hasUser || BrowserSettings.settingsChanged) {
            return;
        }
        this.currentUrl = url;
        SiteRecord entry = findOrAddEntry(url, null, null, null, type);
        entry.setBuffered(true);
        // cachePage skips entries without url; a parsed page would set it from its header.
        entry.url = url;
        // The loader is recorded before its thread starts, so the first callback's identity check
        // already matches it.
        this.loader = new PageLoader2(url, referrer, type, this, entry, true);
        (new Thread(this.loader)).start();
    }

    /**
     * Reads the reply to its end, so the fetcher's tap holds all of it, then stores the tap.
     */
    public void onStream(PageLoader2 sourceLoader, DataInputStream stream, int contentType) {
        if (sourceLoader != this.loader) {
            return;
        }
        try {
            // A reply served from the cache is not stored again, and a null stream skips storing;
            // both still reach the finally block.
            if (stream != null && !sourceLoader.isFromCache()) {
                byte[] chunk = new byte[1024];
                while (stream.read(chunk) != -1) {
                }
                cachePage(getCurrentEntry(), sourceLoader.isGzipped(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a read or store error, so a failed fetch never leaves a loader
            // behind.
            sourceLoader.cancel();
            this.loader = null;
        }
    }

    public void onText(PageLoader2 sourceLoader, String text) {
        if (sourceLoader != this.loader) {
            return;
        }
        // A text reply is not cached; it only ends the fetch.
        sourceLoader.cancel();
        this.loader = null;
    }
}
