/*
 * Loads one WML page and turns it into text, link, form and image items on a FormScreen, reporting
 * progress and navigation to a MessageListener through integer message codes. run() first tries a
 * record-store cache entry keyed by the site's alias and locale. If there is none,
 * openConnection() fetches over HTTP and sends non-WML content types elsewhere. parse() then
 * drives a KXmlParser pull loop that hands start tags, end tags and text to startTag(), endTag()
 * and addText(). These share a stack of style entries, the layout values indent, lineHeight,
 * startBlock and hasBlock, and buffers for link, anchor and select content that are flushed when
 * the closing tag arrives. After a network load, a card's onenterforward target or its timer can
 * start the next navigation.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.XBrowser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import org.kxml2.io.KXmlParser;

/**
 * Background worker that loads one WML page, either from the page cache or over HTTP, and renders it
 * onto a {@link FormScreen}. Content types that are not WML are handed to the download manager or to the
 * platform.
 */
public class WmlPageLoader implements Runnable {
    /**
     * Progress counter, advanced by 8 for every parsed token.
     */
    private int elementCount;

    /**
     * True once this page load has been aborted.
     */
    private boolean loadAborted;

    /**
     * Pauses the parse loop while set.
     */
    private boolean executionPaused;

    /**
     * HTTP connection for the active page transfer.
     */
    private HttpFetcher connection;

    /**
     * Stream the page is parsed from.
     */
    private InputStream inputStream;

    /**
     * Pull parser for the WML markup.
     */
    private KXmlParser parser;

    /**
     * URL of the document.
     */
    private String targetUrl;

    /**
     * Directory URL used to resolve relative references.
     */
    private String fileName;

    /**
     * Root URL (scheme and host) used to resolve absolute paths.
     */
    private String scheme;

    /**
     * HTTP request method, "GET" or "POST".
     */
    private String requestMethod;

    /**
     * Request body sent with the page request.
     */
    private byte[] postBody;

    /**
     * Referer sent with the page request.
     */
    private String httpReferer;

    /**
     * Screen the page is rendered onto.
     */
    private FormScreen writer;

    /**
     * Progress callback used to show the download indicator.
     */
    private LoadProgressHandler agentSupport;

    /**
     * Receives the image loaders created for the page.
     */
    private ObjectList imageLoaders;

    /**
     * Receives progress, title and navigation messages identified by integer codes. abort() sets
     * it to null, so every guarded message after an abort is dropped.
     */
    private MessageListener listener;

    /**
     * Style stack: each startTag() pushes one entry and each endTag() pops one.
     */
    private Stack styleStack;

    /**
     * True when block displays should remove their top spacing.
     */
    private boolean startBlock;

    /**
     * Set by block breaks (br, tr, table, p, and the end of do) and cleared by the next text.
     * While it is set, a further break adds one full line height of the enclosing style to the
     * spacing instead of only a fixed gap.
     */
    private boolean hasBlock;

    /**
     * True once a card has already been rendered from the current document.
     */
    private boolean cardRendered;

    /**
     * True when parsing should stop after the first card is consumed.
     */
    private boolean stopCard;

    /**
     * Spacing before the next rendered item; only applied while lineHeight is 16.
     */
    private int indent;

    /**
     * Layout mode for the next rendered item (16 or 32).
     */
    private int lineHeight;

    /**
     * Font currently being used for new items.
     */
    private TextMeasurer currentFont;

    /**
     * True while inside an <anchor>, <do> or <onevent> block.
     */
    private boolean inAnchor;

    /**
     * Target URL or navigation token associated with the current anchor.
     */
    private String url;

    /**
     * Text items collected inside the current anchor.
     */
    private Vector anchorItems;

    /**
     * True while inside an <a> block.
     */
    private boolean inLink;

    /**
     * Target URL of the current <a> element.
     */
    private String linkUrl;

    /**
     * Text items collected inside the current <a> element.
     */
    private Vector linkItems;

    /**
     * True while inside a <go> element.
     */
    private boolean inGo;

    /**
     * Name attribute of the select field currently being parsed.
     */
    private String selectName;

    /**
     * Options collected for the current select field.
     */
    private Vector selectOptions;

    /**
     * Value attribute of the option being parsed. It is stored with the option's text in a
     * TextEntry and reset to "" at </option>.
     */
    private String optionValue;

    /**
     * onpick of the option being parsed. It is reset to "" at </option>.
     */
    private String optionOnPick;

    /**
     * Number of images placed on the page so far.
     */
    private int imageCount;

    /**
     * Target of the card's ontimer attribute.
     */
    private String timerUrl;

    /**
     * Label of the current <do> element.
     */
    private String doLabel;

    /**
     * Event type currently bound inside an onevent.
     */
    private String onEventType;

    /**
     * Target of the card's onenterforward attribute.
     */
    private String enterForwardUrl;

    /**
     * Timer value of the card, in tenths of a second.
     */
    private int timerDelay;

    /**
     * Site record that owns this page and its cache entry.
     */
    private SiteRecord siteRecord;

    /**
     * True when the content encoding is gzip-compressed.
     */
    private boolean gzipped;

    /**
     * True when the page was loaded from the cache.
     */
    private boolean fromCache;

    /**
     * When true, run() looks for a stored page in the record store before it opens any connection.
     */
    private boolean usePageCache;

    public String getUrl() {
        return targetUrl;
    }

    public boolean isGzipped() {
        return gzipped;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    /**
     * Registers the list that receives the ImageLoaders created for img tags. parse() clears it
     * before parsing, and while it is null no image loaders are created.
     */
    public void setCache(ObjectList loaders) {
        imageLoaders = loaders;
    }

    /**
     * Creates a loader for one page request.
     */
    public WmlPageLoader(String pageUrl, String method, byte[] postBody, String httpReferer, LoadProgressHandler loadProgressHandler, FormScreen formScreen, MessageListener messageListener,
                         SiteRecord siteRecord, boolean usePageCache) {
        elementCount = 0;
        loadAborted = false;
        executionPaused = false;
        connection = null;
        inputStream = null;
        parser = null;
        targetUrl = "";
        fileName = "";
        scheme = "";
        requestMethod = "GET";
        writer = null;
        agentSupport = null;
        imageLoaders = null;
        listener = null;
        styleStack = new Stack();
        startBlock = true;
        hasBlock = false;
        cardRendered = false;
        stopCard = false;
        indent = 4;
        lineHeight = 32;
        currentFont = getFont(0, 8);
        inAnchor = false;
        url = "";
        anchorItems = new Vector();
        inLink = false;
        linkUrl = "";
        linkItems = new Vector();
        inGo = false;
        selectName = "";
        selectOptions = new Vector();
        optionValue = "";
        optionOnPick = "";
        imageCount = 0;
        timerUrl = null;
        doLabel = null;
        onEventType = null;
        enterForwardUrl = null;
        timerDelay = 0;
        this.siteRecord = null;
        gzipped = false;
        fromCache = false;
        targetUrl = pageUrl;
        writer = formScreen;
        listener = messageListener;
        agentSupport = loadProgressHandler;
        // Only a case-insensitive "POST" keeps POST. For example, "post" becomes "POST", while
        // "PUT" or "head" become "GET".
        requestMethod = method.equalsIgnoreCase("POST") ? "POST" : "GET";
        this.postBody = postBody;
        this.httpReferer = httpReferer;
        // One parser per loader; parse() attaches it to whichever stream run() ended up with.
        parser = new KXmlParser();
        this.siteRecord = siteRecord;
        this.usePageCache = usePageCache;
        fileName = getBaseUrl(targetUrl);
        scheme = getRootUrl(targetUrl);
        elementCount = 0;
    }

    public void run() {
        try {
            if (usePageCache) {
                byte[] urlBytes = null;
                // The record name has the form "page_" + alias hash, then "_" + locale hash when a
                // locale is set, then "_cache". Pages of the same alias but a different locale
                // therefore use separate entries.
                byte[] cached = BrowserUtils.readRecordStore((new StringBuffer()).append("page_").append(siteRecord.alias.hashCode()).append(siteRecord.locale != null ? (new StringBuffer()).append("_").append(siteRecord.locale.hashCode()).toString() : "").append("_cache").toString(), false);
                ByteArrayInputStream byteStream = null;
                if (cached != null) {
                    byteStream = new ByteArrayInputStream(cached);
                }
                DataInputStream dataStream = null;
                if (byteStream != null) {
                    dataStream = new DataInputStream(byteStream);
                }
                if (dataStream != null && byteStream != null) {
                    // Cache entry layout: compression flag, format version (must be 1), URL length, URL, body.
                    int compressed = dataStream.read();
                    // A version byte other than 1 does not fall back to the network: the listener
                    // gets message 17 with the URL and the load is aborted.
                    if (dataStream.read() != 1) {
                        if (listener != null) {
                            listener.onMessage(this, 17, targetUrl);
                        }
                        dataStream.close();
                        abort();
                        return;
                    }
                    // The URL length is a single byte, so at most 255 bytes are stored. A length
                    // of 0, or -1 at end of stream, keeps the requested URL and its derived base
                    // and root.
                    int urlLength = dataStream.read();
                    if (urlLength > 0) {
                        urlBytes = new byte[urlLength];
                        dataStream.readFully(urlBytes);
                        targetUrl = new String(urlBytes);
                        fileName = getBaseUrl(targetUrl);
                        scheme = getRootUrl(targetUrl);
                    }
                    // A nonzero first byte means the remaining body is gzip data and is unpacked
                    // while it is parsed.
                    if (compressed != 0) {
                        inputStream = new java.util.zip.GZIPInputStream(dataStream);
                    } else {
                        inputStream = dataStream;
                    }
                    // fromCache suppresses the network progress updates and the onenterforward or
                    // timer navigation after parsing, and selects the cache-reading side of image
                    // loading in startTag.
                    fromCache = true;
                }
            }
        } catch (Exception exception) {
            // Any error while reading the cache entry is only printed. If no stream was assigned
            // by then, the network path below runs instead.
            exception.printStackTrace();
        }
        // Without a usable cache stream the page is fetched. A failed or refused fetch aborts this
        // loader, which also clears the site record's buffered flag.
        if (null == inputStream) {
            if (!openConnection()) {
                abort();
                return;
            }
        }
        if (null == inputStream) {
            abort();
            return;
        }
        // Message 16 is sent once a stream exists, before any progress update.
        if (listener != null) {
            listener.onMessage(this, 16, null);
        }
        try {
            if (!fromCache && agentSupport != null) {
                // -1 is sent before parsing, but only for network loads.
                agentSupport.updateProgress(-1);
            }
            agentSupport.updateProgress(200);
            // Blocks until the document ends, the load is aborted, a second card starts or an
            // error stops the loop.
            parse();
            if (!fromCache && agentSupport != null) {
                // elementCount has grown by 8 per parsed token, so the final progress value is
                // eight times the token count.
                agentSupport.updateProgress(elementCount);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Only network loads trigger follow-up navigation, and onenterforward takes precedence
        // over the timer. timerDelay is in tenths of a second and is scheduled as delay × 100 ms.
        // For example, <timer value="50"/> becomes 100 in startTag and fires after 10,000 ms.
        if (!fromCache) {
            if (enterForwardUrl != null) {
                navigate(enterForwardUrl, "get");
            } else if (timerDelay > 0) {
                (new Timer()).schedule(new TimerAction(this, this), timerDelay * 100);
            }
        }
    }

    /**
     * Stops the fetch, clears the site record's buffered flag and releases the streams.
     */
    public void abort() {
        // The parse loop checks this flag before each token, so parsing stops at the next token
        // boundary. The navigation helpers also check it before sending anything.
        loadAborted = true;
        listener = null;
        if (siteRecord != null) {
            siteRecord.setBuffered(false);
        }
        if (inputStream != null)
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception exception) {
            }
        if (connection != null)
            try {
                // Cookies from the connection are saved before the reference is dropped.
                connection.saveCookiesAsync();
                connection = null;
            } catch (Exception exception) {
            }
    }

    public void fireTimer() {
        // A card-level ontimer URL is used once and then cleared. Without one, the key
        // "##(ontimer)##" is dispatched; endTag registers that key for an <onevent type="ontimer">
        // block.
        if (timerUrl != null && timerUrl.length() > 0) {
            navigate(timerUrl, "get");
            timerUrl = null;
        } else {
            dispatchVariable("##(ontimer)##");
        }
    }

    /**
     * Routes browser-controlled pseudo URLs (`prev` and `refresh`) and ordinary page navigation through
     * the loading screen listener.
     */
    public void navigate(String s, String method) {
        // The pseudo targets "prev" and "refresh" are matched case-insensitively before anything
        // else, so they never reach message 5 as ordinary URLs.
        if (s.equalsIgnoreCase("prev")) {
            navigatePrevious();
        } else if (s.equalsIgnoreCase("refresh")) {
            refreshPage();
        } else if (!loadAborted && listener != null) {
            listener.onMessage(this, 5, s);
        }
    }

    public void dispatchVariable(String s) {
        // The screen maps the key to the link node registered for it. Message 8 is sent only when
        // such a node exists, for example for "##(onenterforward)##" after endTag has added it.
        Node node = writer.findLinkForItem(s);
        if (!loadAborted && listener != null && node != null) {
            listener.onMessage(this, 8, node);
        }
    }

    public void navigatePrevious() {
        if (!loadAborted && listener != null) {
            listener.onMessage(this, 6, null);
        }
    }

    public void refreshPage() {
        if (!loadAborted && listener != null) {
            listener.onMessage(this, 7, null);
        }
    }

    /**
     * Opens the HTTP connection, records the final URL, parses response headers and routes unsupported
     * content types to the download manager or the platform.
     */
    public boolean openConnection() {
        try {
            // A new fetcher is created for each call. abort() and parse() save its cookies and
            // drop it.
            connection = new HttpFetcher();
            KeyValue[] headers = null;
            // The only extra request header is Referer, and only when a referer was supplied.
            if (httpReferer != null) {
                KeyValue referer = new KeyValue("Referer", httpReferer);
                headers = new KeyValue[]{referer};
            }
            // The counter is raised by one and kept within 0 to 100000. At 100000 it stays at
            // 100000.
            BrowserSettings.bookmarkCount = Math.max(0, Math.min(BrowserSettings.bookmarkCount + 1, 100000));
            // The stream is opened with the method and body from the constructor and the site
            // record's buffer.
            inputStream = connection.openStream(targetUrl, requestMethod, headers, null, postBody, siteRecord.buffer);
            if (inputStream == null) {
                if (!loadAborted && listener != null) {
                    listener.onMessage(this, 3, "can not open url");
                }
                return false;
            }
            // After redirects the final URL replaces the requested one, so relative links and
            // image sources resolve against the page actually served.
            targetUrl = connection.getLastUrl();
            fileName = getBaseUrl(targetUrl);
            scheme = getRootUrl(targetUrl);
            String contentType = connection.getResponseHeader("Content-Type");
            // Only WML and JAD content types continue past this check. A missing Content-Type also
            // falls into the branch below and is offered for download.
            if (!loadAborted && (contentType == null || contentType.toLowerCase().indexOf("vnd.wap.wml") < 0 && contentType.toLowerCase().indexOf("vnd.sun.j2me.app-descriptor") < 0)) {
                // Other textual types go back to the listener with message 4 and the final URL.
                // "wap" and "xml" are matched on the lowercased value, while "text" is matched as
                // written. For example, "text/html" takes this path and "image/png" goes to the
                // download manager.
                if (listener != null && contentType != null && (contentType.toLowerCase().indexOf("wap") >= 0 || contentType.indexOf("text") >= 0 || contentType.toLowerCase().indexOf("xml") >= 0)) {
                    listener.onMessage(this, 4, connection.getLastUrl());
                    return false;
                }
                // One-element array used as an out-parameter: addDownload sets it when the
                // download already exists.
                boolean[] alreadyExists = new boolean[1];
                // A null result means nothing was added, and the popup then depends on whether the
                // entry already existed. A non-null result shows the added message.
                if (null == DownloadManager.getInstance().addDownload(alreadyExists, targetUrl, httpReferer, null, true, true)) {
                    if (alreadyExists[0]) {
                        InfoPopup.show("\u0423\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442");
                    } else {
                        InfoPopup.show("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438");
                    }
                } else {
                    InfoPopup.show("\u0414\u043e\u0431\u0430\u0432\u043b.");
                }
                if (listener != null) {
                    listener.onMessage(this, 2, null);
                }
                return false;
            }
            if (contentType.toLowerCase().indexOf("vnd.sun.j2me.app-descriptor") >= 0) {
                // A JAD descriptor is handed to the platform by URL, and the listener gets message
                // 9. The page itself is not parsed.
                XBrowser.self.platformRequest(connection.getLastUrl());
                listener.onMessage(this, 9, "download jad file");
                return false;
            }
            // Content-Encoding is preferred, and X_Enc is read only when it is absent.
            String encoding = connection.getResponseHeader("Content-Encoding");
            if (encoding == null) {
                encoding = connection.getResponseHeader("X_Enc");
            }
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                // This only records the flag; the stream returned by openStream is parsed as it
                // is.
                gzipped = true;
            }
            return true;
        } catch (Exception exception) {
            // Any exception during the fetch becomes message 3, unless the load was already
            // aborted.
            if (listener != null && !loadAborted) {
                listener.onMessage(this, 3, null);
            }
            return false;
        }
    }

    /**
     * Parses the WML document and creates the text, link and form items on the target screen.
     */
    public void parse() {
        // Both flags are cleared at the start, so an earlier abort() does not stop this parse.
        loadAborted = false;
        executionPaused = false;
        if (imageLoaders != null) {
            imageLoaders.clear();
        }
        // The stack starts with only the root entry, so peek() has an entry for text outside any
        // element. The root label matches no tag in addText, so such text is dropped.
        styleStack.removeAllElements();
        HistoryEntry rootState = createRootState();
        styleStack.push(rootState);
        // The first item uses block layout with a spacing of 4.
        lineHeight = 16;
        indent = 4;
        currentFont = getFont(rootState.count, rootState.level);
        try {
            try {
                // A null encoding lets the parser detect the document encoding itself.
                parser.setInput(inputStream, null);
            } catch (org.xmlpull.v1.XmlPullParserException setupError) {
                setupError.printStackTrace();
                return;
            }
            // Message 0 marks the start of parsing.
            listener.onMessage(this, 0, "begin parse");
            int eventType = parser.getEventType();
            boolean firstToken = true;
            // Event types are the XmlPullParser constants: 1 is END_DOCUMENT, 2 START_TAG, 3
            // END_TAG and 4 TEXT. Any other value, such as -1 from the error path, falls through
            // to advancing the parser.
            while (!loadAborted && eventType != 1) {
                // The loop spins with yields while paused; nothing is parsed until the flag
                // clears.
                while (executionPaused) {
                    Thread.yield();
                }
                try {
                    if (eventType == 2) {
                        startTag();
                    } else if (eventType == 3) {
                        endTag();
                    } else if (eventType == 4) {
                        // stopCard is set when a second card starts, but it is only checked at
                        // text events, so parsing ends at the first text after that card tag. The
                        // finally block still releases the stream and connection, but message 2 is
                        // not sent.
                        if (stopCard) {
                            return;
                        }
                        String text = parser.getText();
                        boolean lastWasSpace = false;
                        if (text != null && text.length() > 0) {
                            // Drop line breaks and byte order marks and collapse runs of spaces.
                            StringBuffer buffer = new StringBuffer();
                            char[] chars = text.toCharArray();
                            for (int k = 0; k < chars.length; k++) {
                                if (chars[k] == '\r' || chars[k] == '\n' || chars[k] == '\uFEFF') {
                                    continue;
                                }
                                // A space is kept only when the previous kept character was not a
                                // space, and skipped line breaks do not change that state. For
                                // example, "a␣␣\n␣b" becomes "a␣b".
                                if (chars[k] != ' ' || chars[k] == ' ' && !lastWasSpace) {
                                    buffer.append(chars[k]);
                                }
                                if (chars[k] == ' ') {
                                    lastWasSpace = true;
                                } else {
                                    lastWasSpace = false;
                                }
                            }

                            String trimmed = buffer.toString().trim();
                            if (trimmed != null && trimmed.length() > 0) {
                                addText(trimmed);
                            }
                        }
                    }
                    try {
                        // Every successful step adds 8 to the progress counter that run() reports.
                        eventType = parser.next();
                        elementCount += 8;
                    } catch (org.xmlpull.v1.XmlPullParserException parseError) {
                        if (!firstToken) {
                            // After the first token, a parse error is rethrown as a plain
                            // Exception, so the catch below decides between appending a space,
                            // showing an error line, or stopping.
                            throw new Exception(parseError.getMessage());
                        }
                        // A parse error on the first token is retried up to three times.
                        for (int attempt = 0; attempt < 3; attempt++) {
                            try {
                                eventType = parser.next();
                                elementCount += 8;
                                break;
                            } catch (org.xmlpull.v1.XmlPullParserException retryError) {
                            } catch (Exception retryError) {
                                break;
                            }
                        }
                        // firstToken stays true after a retry, so a later parse error also gets
                        // the retry path.
                        continue;
                    }
                    firstToken = false;
                } catch (Exception error) {
                    error.printStackTrace();
                    // The message text is the only thing inspected here; the exception type is
                    // checked only for InterruptedIOException below.
                    String message = error.getMessage();
                    // An error whose message contains "&nbsp;" past index 0 is treated as an
                    // unresolved entity. A single space is appended, and eventType becomes -1,
                    // which matches no branch, so the next pass only advances the parser.
                    if (message != null && message.indexOf("&nbsp;") > 0) {
                        writer.appendStringItem(" ", currentFont, 0, lineHeight, lineHeight != 16 ? 4 : indent, null);
                        eventType = -1;
                        continue;
                    }
                    // An interrupted read ends parsing silently. Any other error appends one fixed
                    // error line in the current font and stops the loop.
                    if (!(error instanceof InterruptedIOException)) {
                        writer.appendStringItem("\u041e\u0448\u0438\u0431\u043a\u0430 \u0444\u043e\u0440\u043c\u0430\u0442\u0430 \u0441\u0442\u0440.", currentFont, 0, lineHeight, lineHeight != 16 ? 4 : indent, null);
                    }
                    break;
                }
            }
            // Message 2 reports completion, but only when the loop ended without an abort and no
            // early return happened.
            if (!loadAborted && listener != null) {
                listener.onMessage(this, 2, null);
            }
            inputStream.close();
            inputStream = null;
        } catch (Exception error) {
            // An error outside the token loop, such as a failure to close the stream, becomes
            // message 3 unless the load was aborted.
            error.printStackTrace();
            if (listener != null && !loadAborted) {
                listener.onMessage(this, 3, null);
            }
        } finally {
            // Runs on every exit, including the early return for a second card, and releases the
            // stream and saves cookies at most once because both are nulled.
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception closeError) {
                }
            }
            if (connection != null) {
                try {
                    connection.saveCookiesAsync();
                    connection = null;
                } catch (Exception closeError) {
                }
            }
        }
    }

    /**
     * Processes start tags such as <wml>, <card>, <a>, <go>, <img> and creates the visible link
     * descriptors used during rendering.
     */
    private void startTag() {
        // A fresh entry is created for every start tag and named after it. addText and endTag
        // later identify the context by this label.
        HistoryEntry state = new HistoryEntry(this, null);
        String s = parser.getName();
        state.label = s;
        // Attribute names are lowercased and values are kept as written. Attributes with a null
        // value are skipped, and for duplicate names the later value wins.
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < parser.getAttributeCount(); i++)
            if (parser.getAttributeValue(i) != null) {
                hashtable.put(parser.getAttributeName(i).toLowerCase(), parser.getAttributeValue(i));

            }

        if (s.equalsIgnoreCase("wml")) {
            // The start of a document or card suppresses the larger top gap for the first block.
            startBlock = true;
        } else if (s.equalsIgnoreCase("head") || s.equalsIgnoreCase("access") || s.equalsIgnoreCase("meta") || s.equalsIgnoreCase("template")) {

        } else if (s.equalsIgnoreCase("card")) {
            startBlock = true;
            // A second card returns before the push, so the stack stays as it was and stopCard
            // ends parsing at the next text event.
            if (cardRendered) {
                stopCard = true;
                return;
            }
            cardRendered = true;
            if (hashtable.containsKey("title")) {
                // The card title becomes screen metadata, with the page URL and root, and is sent
                // to the listener as message 1.
                String title = hashtable.get("title").toString();
                if (writer != null) {
                    writer.setMetadata(title, targetUrl, scheme, "utf-8", null);
                }
                if (!loadAborted && listener != null) {
                    listener.onMessage(this, 1, title);
                }
            }
            // Only the first ontimer target is kept. It is resolved like any other link.
            if (hashtable.containsKey("ontimer") && timerUrl == null) {
                timerUrl = resolveLink(hashtable.get("ontimer").toString());
            }

            if (hashtable.containsKey("onenterbackward")) {
                // onenterbackward is not handled
            }
            if (hashtable.containsKey("onenterforward")) {
                enterForwardUrl = resolveLink(hashtable.get("onenterforward").toString());
            }
        } else if (s.equalsIgnoreCase("table")) {
            if (hashtable.containsKey("title")) {
                // The title is drawn with bold style bits in row 8 of the font table (getFont(1,
                // 0), table index 9), with spacing 4 at a block start and 12 otherwise.
                writer.appendStringItem(hashtable.get("title").toString(), getFont(1, 0), 0, 16, startBlock ? 4 : 12, null);
                if (hasBlock) {
                    // A pending break adds the top style's line height to the next spacing. For
                    // example, with a line height of 14 the next item gets 18; without a pending
                    // break it gets 4.
                    indent = getFont(((HistoryEntry) styleStack.peek()).count, ((HistoryEntry) styleStack.peek()).level).lineHeight() + 4;

                } else {
                    indent = 4;

                }
                hasBlock = true;
            } else {
                // At a block start the gap is 4. Otherwise it is 12, plus one line height of the
                // top style when a break is already pending.
                if (startBlock) {
                    indent = 4;
                } else {
                    if (hasBlock) {
                        indent = getFont(((HistoryEntry) styleStack.peek()).count, ((HistoryEntry) styleStack.peek()).level).lineHeight() + 12;

                    } else {
                        indent = 12;

                    }
                    hasBlock = true;

                }
            }

            // A lineHeight of 16 makes the next item use indent as its spacing; every item-adding
            // call passes 4 when lineHeight is 32.
            lineHeight = 16;
        } else if (s.equalsIgnoreCase("tr")) {
            // tr and br use the smaller row gap: 4, or the top style's line height plus 4 after
            // another break.
            if (hasBlock) {
                indent = getFont(((HistoryEntry) styleStack.peek()).count, ((HistoryEntry) styleStack.peek()).level).lineHeight() + 4;

            } else {
                indent = 4;

            }
            hasBlock = true;
            lineHeight = 16;
        } else if (s.equalsIgnoreCase("td")) {

        } else if (s.equalsIgnoreCase("br")) {
            if (hasBlock) {
                indent = getFont(((HistoryEntry) styleStack.peek()).count, ((HistoryEntry) styleStack.peek()).level).lineHeight() + 4;

            } else {
                indent = 4;

            }
            hasBlock = true;
            lineHeight = 16;
        } else if (s.equalsIgnoreCase("p")) {
            // Paragraphs follow the same spacing rule as a table without a title.
            if (startBlock) {
                indent = 4;
            } else {
                if (hasBlock) {
                    indent = getFont(((HistoryEntry) styleStack.peek()).count, ((HistoryEntry) styleStack.peek()).level).lineHeight() + 12;

                } else {
                    indent = 12;

                }
                hasBlock = true;

            }

            lineHeight = 16;
        } else if (s.equalsIgnoreCase("b")) {
            // Style bits select the column within a font-table row: 1 for b and strong, 2 for em
            // and i, 4 for u. getFont adds the combined bits to the row base.
            state.count |= 1;

        } else if (s.equalsIgnoreCase("big")) {
            // getFont compares the whole size value with 16 and 0. A size of 0x10 selects row 0,
            // and a size of 8 from small falls into the third row at 16 + style.
            state.level |= 0x10;

        } else if (s.equalsIgnoreCase("em")) {
            state.count |= 2;

        } else if (s.equalsIgnoreCase("i")) {
            state.count |= 2;
        } else if (s.equalsIgnoreCase("small")) {
            state.level |= 8;
        } else if (s.equalsIgnoreCase("strong")) {
            state.count |= 1;
        } else if (s.equalsIgnoreCase("u")) {
            state.count |= 4;
        } else if (s.equalsIgnoreCase("fieldset")) {

        } else if (s.equalsIgnoreCase("input")) {
            // Defaults apply when attributes are missing. -1 for maxLength and size means the
            // value was not given.
            String name = "null";
            String type = "text";
            String value = "";
            int maxLength = -1;
            int size = -1;
            if (hashtable.containsKey("name")) {
                name = hashtable.get("name").toString();
            }
            if (hashtable.containsKey("value")) {
                value = hashtable.get("value").toString();
            }
            if (hashtable.containsKey("type")) {
                type = hashtable.get("type").toString();
            }
            if (hashtable.containsKey("maxlength")) {
                // A non-numeric maxlength or size throws NumberFormatException. The parse loop
                // then appends its error line and stops.
                maxLength = Integer.parseInt(hashtable.get("maxlength").toString());
            }
            if (hashtable.containsKey("size")) {
                size = Integer.parseInt(hashtable.get("size").toString());
            }
            // Hidden inputs, and any type other than text or password, add nothing to the screen.
            if (!type.equalsIgnoreCase("hidden")) {
                if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password")) {
                    TextMeasurer font = currentFont;
                    int width;
                    if (size > 0) {
                        // Each character is measured as one full-width glyph, plus the frame width.
                        width = size * font.charWidth('\u554a') + (BrowserUi.inputFrames != null ? BrowserUi.inputFrames[0].getWidth() * 2 : 12);
                    } else {
                        // Without a positive size, the screen's default input width is used.
                        width = writer.getDefaultInputWidth();

                    }
                    ChoiceRow inputItem = writer.appendDateField(name, value, font, width, 1, maxLength, type.equalsIgnoreCase("password") ? 65536 : 0,
                            lineHeight, lineHeight != 16 ? 4 : indent, null);
                    // The field is registered under its name in the screen's link parameters.
                    writer.addLinkParameter(name, inputItem);
                    // After any placed item, spacing returns to 4. Outside links, lineHeight also
                    // returns to 32.
                    resetLayout();
                }
            }
        } else if (s.equalsIgnoreCase("optgroup")) {

        } else if (s.equalsIgnoreCase("option")) {
            // Value and onpick are held until the option's text arrives and are cleared again at
            // </option>.
            if (hashtable.containsKey("value")) {
                optionValue = hashtable.get("value").toString();
            }
            if (hashtable.containsKey("onpick")) {
                optionOnPick = hashtable.get("onpick").toString();
            }
        } else if (s.equalsIgnoreCase("select")) {
            if (hashtable.containsKey("name")) {
                // A select without a name keeps the previous selectName, which endTag resets to ""
                // after each select.
                selectName = hashtable.get("name").toString();
            }
            // Options are collected from the text of option elements and turned into one menu at
            // </select>.
            selectOptions.removeAllElements();
        } else if (s.equalsIgnoreCase("a")) {
            // Text inside <a> is buffered in linkItems and rendered as link items at </a>, when
            // the whole label is known.
            inLink = true;
            linkUrl = "";
            linkItems.removeAllElements();
            if (hashtable.containsKey("href")) {
                linkUrl = resolveLink(hashtable.get("href").toString());
            }
        } else if (s.equalsIgnoreCase("anchor")) {
            // An anchor opens a link group with no target yet. A nested go, prev, refresh or noop
            // later configures it.
            inAnchor = true;
            url = "";
            anchorItems.removeAllElements();
            writer.beginLinkGroup(null, null);
        } else if (s.equalsIgnoreCase("go")) {
            inGo = true;
            // The method defaults to "get", and a Referer is sent only for sendreferer="true".
            if (hashtable.containsKey("href")) {
                url = resolveLink(hashtable.get("href").toString());
                String method = "get";
                if (hashtable.containsKey("method")) {
                    method = hashtable.get("method").toString();

                }
                boolean sendReferer = false;
                if (hashtable.containsKey("sendreferer")) {
                    sendReferer = hashtable.get("sendreferer").toString().equalsIgnoreCase("true");

                }
                writer.configureLink(url, method, sendReferer);
            }
        } else if (s.equalsIgnoreCase("noop")) {
            // The pseudo targets "#", "prev" and "refresh" are configured like URLs. navigate()
            // intercepts "prev" and "refresh".
            url = "#";
            writer.configureLink(url, "get", false);
        } else if (s.equalsIgnoreCase("prev")) {
            url = "prev";
            writer.configureLink(url, "get", false);
        } else if (s.equalsIgnoreCase("refresh")) {
            url = "refresh";
            writer.configureLink(url, "get", false);
        } else if (s.equalsIgnoreCase("img")) {
            String alt = "";
            String href = "";
            String src = "";
            if (hashtable.containsKey("alt")) {
                alt = hashtable.get("alt").toString();

            }
            if (hashtable.containsKey("href")) {
                href = resolveLink(hashtable.get("href").toString());
            }
            if (hashtable.containsKey("src")) {
                src = hashtable.get("src").toString();
                // The source is resolved like resolveLink but without the "#" case. For example,
                // "/i.gif" becomes scheme + "i.gif", and "pic.gif" becomes fileName + "pic.gif". A
                // "://" at index 0 counts as relative.
                if (src.startsWith("/")) {
                    src = (new StringBuffer()).append(scheme).append(src.substring(1)).toString();
                } else if (src.indexOf("://") <= 0) {
                    src = (new StringBuffer()).append(fileName).append(src).toString();

                }
            }
            ImageBlock formImage;

            // Images are numbered in document order from 0. The same index ties the screen item to
            // its loader.
            int imageIndex = imageCount++;
            // Below toolbar mode 3, a placeholder showing the alt text is added and an image
            // loader is created. Otherwise the fixed failure image is shown and nothing is loaded.
            if (BrowserSettings.toolbarMode < 3) {

                formImage = writer.appendTextField(alt, imageIndex, 0, 0, lineHeight, lineHeight != 16 ? 4 : indent, -1, href);
            } else {
                formImage = writer.appendImage(ImageBlock.failImage, lineHeight, lineHeight != 16 ? 4 : indent, -1, href);

            }
            formImage.setEventHandler((CommandListener2) writer);
            if (imageLoaders != null) {
                // The key is the page URL's hash, followed by "_" and the request body's hash when
                // there is a body.
                String cacheKey = (new StringBuffer()).append("").append(targetUrl.hashCode()).append(postBody != null ? (new StringBuffer()).append("_").append(postBody.hashCode()).toString() : "").toString();
                boolean cached = isFromCache();

                if (BrowserSettings.toolbarMode < 3) {

                    // For cached pages the key goes into the first argument and for network pages
                    // into the second. The listener is passed on only when it is also a
                    // LoadProgressHandler.
                    ImageLoader imageLoader = new ImageLoader(cached ? cacheKey : null, cached ? null : cacheKey,
                            listener != null ? listener instanceof LoadProgressHandler ? (LoadProgressHandler) listener : null : null, false);
                    imageLoader.setReferer(targetUrl);
                    imageLoader.addPage(imageIndex, src, formImage);
                    imageLoaders.add(imageLoader);
                }
            }
            resetLayout();
        } else if (s.equalsIgnoreCase("do")) {
            // A do marked optional="true" is skipped entirely. Any other do opens a link group
            // whose entry is created at </do>.
            if (!hashtable.containsKey("optional") || !hashtable.get("optional").toString().equalsIgnoreCase("true")) {
                url = "";
                inAnchor = true;
                if (hashtable.containsKey("label")) {
                    doLabel = hashtable.get("label").toString();

                }
                writer.beginLinkGroup(null, null);
            }
        } else if (s.equalsIgnoreCase("onevent")) {
            if (hashtable.containsKey("type")) {
                String type = hashtable.get("type").toString();
                // Only these four event types open a group. Any other type leaves inAnchor as it
                // was, so </onevent> only resets state.
                if (type.equalsIgnoreCase("onenterbackward") || type.equalsIgnoreCase("onenterforward") || type.equalsIgnoreCase("onpick") || type.equalsIgnoreCase("ontimer")) {
                    onEventType = type;
                    url = "";
                    inAnchor = true;
                    writer.beginLinkGroup(null, null);
                }
            }
        } else if (s.equalsIgnoreCase("postfield")) {
            // Postfields count only inside a go and need a name. Each one adds a parameter to the
            // link configured by that go.
            if (inGo && hashtable.containsKey("name")) {
                String name = hashtable.get("name").toString();

                Object value = null;

                if (hashtable.containsKey("value")) {
                    String rawValue = hashtable.get("value").toString();
                    if (rawValue != null && rawValue.startsWith("$(") && rawValue.endsWith(")")) {
                        // "$(name)" refers to the current value of a page variable
                        String variableName = rawValue.substring(2, rawValue.length() - 1);
                        NamedValue parameter = writer.findParameter(variableName);
                        if (parameter != null) {
                            value = parameter.value;
                        }
                    } else if (rawValue == null) {
                        value = "";
                    } else {
                        value = rawValue;
                    }
                }
                writer.addLinkParameter(name, value);
            }
        } else if (s.equalsIgnoreCase("setvar")) {

        } else if (s.equalsIgnoreCase("timer")) {
            // A missing value attribute leaves timerDelay unchanged, and a non-numeric value stops
            // parsing through the error path.
            if (hashtable.containsKey("value")) {
                int delay = Integer.parseInt(hashtable.get("value").toString());
                // Short values are stretched and long ones capped. For example, 10 becomes 20, 50
                // becomes 100, 500 stays 500 and 5000 becomes 1000. Negative values stay
                // non-positive, so run() schedules nothing.
                if (delay < 20) {
                    delay += delay;
                } else if (delay < 200) {
                    delay += 50;
                } else if (delay > 1000) {
                    delay = 1000;

                }

                timerDelay = delay;

            }
        }
        // Every start tag except a second card pushes exactly one entry, which keeps the stack in
        // step with endTag's pop.
        styleStack.push(state);
    }

    /**
     * Adds text to the current element. When link tracking is active it appends it to the buffered
     * anchor/link item lists.
     */
    private void addText(String s) {
        // The first text of a block clears both flags, so later breaks start again from the fixed
        // gaps of 4 and 12.
        if (startBlock) {
            startBlock = false;
        }
        if (hasBlock) {
            hasBlock = false;
        }
        HistoryEntry state = (HistoryEntry) styleStack.peek();
        String label = state.label;
        // The font always comes from the innermost entry's style bits, so a later plain item uses
        // whatever font the last text chose.
        currentFont = getFont(state.count, state.level);
        if (label.equalsIgnoreCase("wml")) {
            writer.appendStringItem(s, currentFont, 0, lineHeight, lineHeight != 16 ? 4 : indent, null);
        } else if (label.equalsIgnoreCase("head") || label.equalsIgnoreCase("access") || label.equalsIgnoreCase("meta") || label.equalsIgnoreCase("template")) {

        } else if (label.equalsIgnoreCase("card")) {
            writer.appendStringItem(s, currentFont, 0, lineHeight, lineHeight != 16 ? 4 : indent, null);
        } else if (label.equalsIgnoreCase("table") || label.equalsIgnoreCase("tr")) {

        } else if (label.equalsIgnoreCase("td")) {
            writer.appendStringItem(s, currentFont, 0, lineHeight, lineHeight != 16 ? 4 : indent, null);
        } else if (!label.equalsIgnoreCase("br") && !label.equalsIgnoreCase("p")) {
            // Text in an inline style element is buffered into the enclosing anchor first, then
            // the enclosing link, and is drawn directly only outside both.
            if (label.equalsIgnoreCase("b") || label.equalsIgnoreCase("big") || label.equalsIgnoreCase("em") || label.equalsIgnoreCase("i") || label.equalsIgnoreCase("small") || label.equalsIgnoreCase("strong") || label.equalsIgnoreCase("u")) {

                if (inAnchor) {
                    BoundItem anchorItem = new BoundItem(this, label, currentFont, s);
                    anchorItems.addElement(anchorItem);
                } else if (inLink) {
                    BoundItem linkItem = new BoundItem(this, label, currentFont, s);
                    linkItems.addElement(linkItem);
                } else {
                    writer.appendStringItem(s, currentFont, 0, lineHeight, lineHeight != 16 ? 4 : indent, null);
                }
            } else if (label.equalsIgnoreCase("fieldset") || label.equalsIgnoreCase("input") || label.equalsIgnoreCase("optgroup")) {

            } else if (label.equalsIgnoreCase("option")) {
                // Each text run inside an option adds one entry, so an option split by nested
                // markup yields several entries that share the same value and onpick.
                selectOptions.addElement(new TextEntry(this, optionValue, s, optionOnPick));
            } else if (label.equalsIgnoreCase("select")) {

            } else if (label.equalsIgnoreCase("a")) {
                // Text directly inside <a> or <anchor> is tagged "normal"; endTag uses that tag to
                // lay it out inline.
                BoundItem linkItem = new BoundItem(this, "normal", currentFont, s);
                linkItems.addElement(linkItem);
            } else if (label.equalsIgnoreCase("anchor")) {
                BoundItem anchorItem = new BoundItem(this, "normal", currentFont, s);
                anchorItems.addElement(anchorItem);
            } else {
                if (label.equalsIgnoreCase("go") || label.equalsIgnoreCase("noop") || label.equalsIgnoreCase("prev") || label.equalsIgnoreCase("refresh") || label.equalsIgnoreCase("img")) {

                } else if (label.equalsIgnoreCase("do")) {

                } else if (label.equalsIgnoreCase("onevent")) {

                } else if (label.equalsIgnoreCase("postfield")) {

                } else if (label.equalsIgnoreCase("setvar")) {

                } else if (label.equalsIgnoreCase("timer")) {
                }

            }
        } else if (inAnchor) {
            // Text whose innermost element is p or br is buffered with that tag, so the flush in
            // endTag can lay it out as a paragraph or line break.
            BoundItem anchorItem = new BoundItem(this, label, currentFont, s);
            anchorItems.addElement(anchorItem);
        } else if (inLink) {
            BoundItem linkItem = new BoundItem(this, label, currentFont, s);
            linkItems.addElement(linkItem);
        } else {
            writer.appendStringItem(s, currentFont, 0, lineHeight, lineHeight != 16 ? 4 : indent, null);

        }
        // Each text run ends with a layout reset, so the next run outside links flows on with
        // spacing 4.
        resetLayout();
    }

    /**
     * Processes end tags, closes open link/select/form contexts and
     * appends any buffered layout information back into the <code>FormScreen</code>.
     */
    private void endTag() {
        // The popped entry's own style sets the line height used for the break after table, tr and
        // p.
        HistoryEntry state = (HistoryEntry) styleStack.pop();
        String s = state.label;
        if (s.equalsIgnoreCase("wml")) {
        } else if (s.equalsIgnoreCase("head") || s.equalsIgnoreCase("access") || s.equalsIgnoreCase("meta") || s.equalsIgnoreCase("template")) {

        } else if (s.equalsIgnoreCase("card")) {
        } else if (s.equalsIgnoreCase("table")) {
            if (hasBlock) {
                // Closing a table or paragraph leaves a gap of 12, or one line height plus 12
                // after another break.
                indent = getFont(state.count, state.level).lineHeight() + 12;

            } else {
                indent = 12;

            }
            hasBlock = true;
            lineHeight = 16;
        } else if (s.equalsIgnoreCase("tr")) {
            if (hasBlock) {
                indent = getFont(state.count, state.level).lineHeight() + 4;

            } else {
                indent = 4;

            }
            hasBlock = true;
            lineHeight = 16;
        } else if (s.equalsIgnoreCase("td")) {

        } else if (s.equalsIgnoreCase("br")) {

        } else if (s.equalsIgnoreCase("p")) {
            if (hasBlock) {
                indent = getFont(state.count, state.level).lineHeight() + 12;

            } else {
                indent = 12;

            }
            hasBlock = true;
            lineHeight = 16;
        } else if (s.equalsIgnoreCase("b")) {

        } else if (s.equalsIgnoreCase("big")) {

        } else if (s.equalsIgnoreCase("em")) {

        } else if (s.equalsIgnoreCase("i")) {

        } else if (s.equalsIgnoreCase("small")) {

        } else if (s.equalsIgnoreCase("strong")) {

        } else if (s.equalsIgnoreCase("u")) {

        } else if (s.equalsIgnoreCase("fieldset")) {

        } else if (s.equalsIgnoreCase("input")) {

        } else if (s.equalsIgnoreCase("optgroup")) {

        } else if (s.equalsIgnoreCase("option")) {
            optionValue = "";
            optionOnPick = "";
        } else if (s.equalsIgnoreCase("select")) {
            // Options are flattened into three parallel arrays in document order.
            String[] names = new String[selectOptions.size()];
            String[] values = new String[selectOptions.size()];
            String[] hints = new String[selectOptions.size()];
            for (int i = 0; i < selectOptions.size(); i++) {
                names[i] = ((TextEntry) selectOptions.elementAt(i)).name;
                values[i] = ((TextEntry) selectOptions.elementAt(i)).value;
                hints[i] = ((TextEntry) selectOptions.elementAt(i)).hint;
            }

            // The first option is always the initial selection.
            int selectedIndex = 0;

            OptionMenu2 options = writer.appendMultiChoice(selectName, names, values, hints, selectedIndex, currentFont, lineHeight, lineHeight != 16 ? 4 : indent);
            // The menu is registered under the select's name, and the option buffer and name are
            // cleared for the next select.
            writer.addLinkParameter(selectName, options);
            selectOptions.removeAllElements();
            selectName = "";
            resetLayout();
        } else if (s.equalsIgnoreCase("a")) {
            boolean afterParagraph = false;
            // Link items are laid out by their tag. br items use spacing 4, or 0 right after a p
            // item. p items use spacing 12 (0 after a p) and are followed by an empty spacer line.
            // Inline items flow, with only the first using the block spacing. The flag is 255
            // here, where plain text uses 0.
            for (int l = 0; l < linkItems.size(); l++) {
                BoundItem item = (BoundItem) linkItems.elementAt(l);
                if (item.value.equalsIgnoreCase("br")) {
                    TextItem textItem = writer.appendStringItem(item.label, item.view, 255, 16, afterParagraph ? 0 : 4, linkUrl);
                    // Each link line is offered for prefetching by its own text.
                    prefetch(textItem, item.label, linkUrl);

                    afterParagraph = false;
                } else if (item.value.equalsIgnoreCase("p")) {
                    TextItem textItem = writer.appendStringItem(item.label, item.view, 255, 16, afterParagraph ? 0 : 12, linkUrl);
                    prefetch(textItem, item.label, linkUrl);

                    writer.appendStringItem("", item.view, 255, 16, 12, linkUrl);

                    afterParagraph = true;
                } else if (item.value.equalsIgnoreCase("normal") || item.value.equalsIgnoreCase("b") || item.value.equalsIgnoreCase("big") || item.value.equalsIgnoreCase("em") || item.value.equalsIgnoreCase("i") || item.value.equalsIgnoreCase("small") || item.value.equalsIgnoreCase("strong") || item.value.equalsIgnoreCase("u")) {

                    TextItem textItem = null;
                    // For example, [normal "Next", b "page"] puts "Next" at the current spacing
                    // and "page" on the same flow with lineHeight 32 and spacing 4.
                    if (l == 0) {
                        textItem = writer.appendStringItem(item.label, item.view, 255, lineHeight, lineHeight != 16 ? 4 : indent, linkUrl);
                        prefetch(textItem, item.label, linkUrl);
                    } else {
                        textItem = writer.appendStringItem(item.label, item.view, 255, 32, 4, linkUrl);
                        prefetch(textItem, item.label, linkUrl);
                    }

                    afterParagraph = false;
                }
            }

            // The link state is cleared only here, so nested <a> elements share one buffer.
            linkUrl = "";
            linkItems.removeAllElements();
            inLink = false;
            resetLayout();
        } else if (s.equalsIgnoreCase("anchor")) {
            boolean afterParagraph = false;
            // Anchor items use the same layout as links, but their target is the fixed marker
            // string. Each placed item is registered under that marker in the link group opened at
            // <anchor>.
            for (int i1 = 0; i1 < anchorItems.size(); i1++) {
                TextItem textItem = null;
                BoundItem item = (BoundItem) anchorItems.elementAt(i1);
                if (item.value.equalsIgnoreCase("br")) {
                    textItem = writer.appendStringItem(item.label, item.view, 255, 16, afterParagraph ? 0 : 4, "#@[wm#@l_submit]@#");
                    afterParagraph = false;
                } else if (item.value.equalsIgnoreCase("p")) {
                    textItem = writer.appendStringItem(item.label, item.view, 255, 16, afterParagraph ? 0 : 12, "#@[wm#@l_submit]@#");
                    writer.appendStringItem("", item.view, 255, 16, 12, "#@[wm#@l_submit]@#");
                    afterParagraph = true;
                } else if (item.value.equalsIgnoreCase("normal") || item.value.equalsIgnoreCase("b") || item.value.equalsIgnoreCase("big") || item.value.equalsIgnoreCase("em") || item.value.equalsIgnoreCase("i") || item.value.equalsIgnoreCase("small") || item.value.equalsIgnoreCase("strong") || item.value.equalsIgnoreCase("u")) {

                    if (i1 == 0) {
                        textItem = writer.appendStringItem(item.label, item.view, 255, lineHeight, lineHeight != 16 ? 4 : indent, "#@[wm#@l_submit]@#");
                    } else {
                        textItem = writer.appendStringItem(item.label, item.view, 255, 32, 4, "#@[wm#@l_submit]@#");
                    }
                    afterParagraph = false;
                }
                if (textItem != null) {
                    writer.addLinkParameter("#@[wm#@l_submit]@#", textItem);
                }
            }

            url = "";
            anchorItems.removeAllElements();
            inAnchor = false;
            // Closes the group opened by beginLinkGroup in startTag.
            writer.endLinkGroup();
            resetLayout();
        } else if (s.equalsIgnoreCase("go")) {
            inGo = false;
        } else if (s.equalsIgnoreCase("noop")) {
        } else if (s.equalsIgnoreCase("prev")) {
        } else if (s.equalsIgnoreCase("refresh")) {
        } else if (s.equalsIgnoreCase("img")) {
        } else if (s.equalsIgnoreCase("do")) {
            // inAnchor is true only when startTag opened a group for this do. The entry shows the
            // label, or a single space when there is none, so that the group always has an item.
            if (inAnchor) {
                TextItem item = null;
                if (doLabel != null && doLabel.length() > 0) {
                    item = writer.appendStringItem(doLabel, currentFont, 0, 16, indent, "#@[wm#@l_submit]@#");
                } else {
                    item = writer.appendStringItem(" ", currentFont, 0, 16, indent, "#@[wm#@l_submit]@#");
                }
                if (item != null) {
                    writer.addLinkParameter("#@[wm#@l_submit]@#", item);
                }
                writer.endLinkGroup();
            }
            inAnchor = false;
            url = "";
            doLabel = "";
            // A do always ends as a block break: indent 4, lineHeight 16 and a pending break for
            // the next block.
            indent = 4;
            lineHeight = 16;
            hasBlock = true;
        } else if (s.equalsIgnoreCase("onevent")) {
            if (inAnchor && onEventType != null) {
                // For example, type "ontimer" gives the key "##(ontimer)##", stored with itself as
                // value; fireTimer dispatches that key later.
                String eventKey = (new StringBuffer()).append("##(").append(onEventType).append(")##").toString();
                writer.addLinkParameter(eventKey, eventKey);
                writer.endLinkGroup();
                if (onEventType.equalsIgnoreCase("onenterbackward")) {
                } else if (onEventType.equalsIgnoreCase("onenterforward")) {
                    // onenterforward bindings are dispatched as soon as the block closes, during
                    // parsing.
                    dispatchVariable("##(onenterforward)##");
                } else if (onEventType.equalsIgnoreCase("onpick") || onEventType.equalsIgnoreCase("ontimer")) {

                }

            }

            // The reset runs for every onevent, including the types that never opened a group.
            inAnchor = false;
            url = "";
            onEventType = "";
        } else if (s.equalsIgnoreCase("postfield")) {
        } else if (s.equalsIgnoreCase("setvar")) {
        } else if (s.equalsIgnoreCase("timer")) {
        }

    }

    /**
     * Resets temporary formatting values at tag boundaries and restores the default line height unless an
     * enclosing inline link block still needs it.
     */
    private void resetLayout() {
        // Spacing always returns to 4. Outside link contexts, lineHeight 32 makes the next item
        // ignore indent.
        indent = 4;
        if (!inLink && !inAnchor)

        {
            lineHeight = 32;
            return;
        } else {
            // Inside a link or anchor lineHeight is kept, so the first buffered item can still use
            // the block spacing when it is flushed.
            return;
        }
    }

    /**
     * Creates the initial formatting descriptor before any start tag is processed.
     */
    private HistoryEntry createRootState() {

        HistoryEntry state = new HistoryEntry(this, null);
        // "default" matches no tag name in addText, so text outside any element is dropped.
        state.label = "default";
        state.count = 0;
        // Root size level comes from BrowserSettings.homeMode: 0 gives 16, 1 gives 0, and any other value
        // gives 8. Through getFont these select cellTable rows 0, 8 and 16.
        state.level = BrowserSettings.homeMode != 0 ? BrowserSettings.homeMode != 1 ? 8 : 0 : 16;
        return state;
    }

    /**
     * Returns the font for the given style bits from the row selected by the size band
     * (16, 0 or any other value).
     */
    private TextMeasurer getFont(int style, int size) {
        // The font table holds rows of 8, indexed by style bits 0 to 7. For example, bold (1) at
        // size 0 gives index 9, and bold at size 8 gives index 17.
        if (size == 16) {
            return BrowserUi.cellTable[style];
        }
        if (size == 0) {
            return BrowserUi.cellTable[8 + style];
        } else {

            return BrowserUi.cellTable[16 + style];
        }
    }

    /**
     * Resolves a link of the page: "/x" against the site's root, an absolute URL or a "#card"
     * reference as it is, anything else against the page's directory.
     */
    private String resolveLink(String link) {
        if (link.startsWith("/")) {
            return (new StringBuffer()).append(scheme).append(link.substring(1)).toString();
        } else if (link.indexOf("://") > 0 || link.startsWith("#")) {
            return link;
        }
        return (new StringBuffer()).append(fileName).append(link).toString();
    }

    /**
     * Calculates the directory of a document URL for relative references.
     */
    private String getBaseUrl(String s) {
        if (null == s || "".equals(s)) {
            return "";
        }
        if (!s.startsWith("http://")) {
            return "";
        }

        String path = s.substring("http://".length());
        String s1;
        // The query is cut only when '?' is past index 0, so slashes inside it are not mistaken
        // for path separators.
        if (path.indexOf('?') > 0) {
            s1 = path.substring(0, path.indexOf('?'));
        } else {
            s1 = path;

        }
        int i = s1.lastIndexOf('/');

        if (i > 0 && i < s1.length() - 1) {
            String lastSegment = s1.substring(i + 1, s1.length());
            if (lastSegment.indexOf('.') >= 0) {
                String directory = s1.substring(0, i);
                return (new StringBuffer()).append("http://").append(directory).append("/").toString();
            } else {
                return (new StringBuffer()).append("http://").append(s1).append("/").toString();
            }
        }

        if (i == s1.length() - 1) {
            return (new StringBuffer()).append("http://").append(s1).toString();
        }
        if (i <= 0) {
            return (new StringBuffer()).append("http://").append(s1).append("/").toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the scheme and host part of an absolute HTTP URL, with a trailing slash.
     */
    public static String getRootUrl(String s) {
        if (null == s || "".equals(s)) {
            return "";
        }
        if (!s.startsWith("http://")) {
            return "";
        }

        String path = s.substring("http://".length());
        String s1;
        if (path.indexOf('?') > 0) {
            s1 = path.substring(0, path.indexOf('?'));
        } else {
            s1 = path;

        }
        int i = s1.indexOf('/');

        if (i < 0) {
            return (new StringBuffer()).append("http://").append(s1).append("/").toString();
        } else {
            return (new StringBuffer()).append("http://").append(s1.substring(0, i)).append("/").toString();
        }
    }

    /**
     * Queues a short link whose label reads as "next" or "previous" for prefetching.
     */
    private void prefetch(TextItem item, String s, String s1) {
        // Labels longer than the longest next/previous label (22 characters), and links without a
        // URL, are never queued.
        if (BrowserSettings.fontStyle > 0 && s.length() < 23 && s1 != null) {
            // Matching labels are queued with the same second argument 2; the boolean is true for
            // next-style labels and false for previous-style ones.
            if (WmlPageParser.isNextLabel(s)) {
                agentSupport.queueLink(s1, 2, true, item);

            } else if (WmlPageParser.isPrevLabel(s)) {
                agentSupport.queueLink(s1, 2, false, item);

            }

        }
    }

    /**
     * Static accessor that gives code in this package the loader's style stack.
     */
    static Stack getStack(WmlPageLoader loader) {
        return loader.styleStack;
    }
}
