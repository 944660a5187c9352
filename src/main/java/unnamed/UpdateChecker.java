/*
 * Downloads an XML feed and fills catalog with up to ten entries, each holding a title and up to
 * six key/value pairs. run calls parseFeed, which passes pull-parser events to handleStartTag,
 * handleEndTag and handleText. These three share tagStack, inTitleTag and the counters in catalog
 * to decide which slot a value goes to. On success the catalog is saved and the listener gets
 * onComplete; otherwise it gets onError with a fixed message.
 */
package unnamed;

import java.io.InputStream;
import java.util.Stack;
import org.kxml2.io.KXmlParser;

public class UpdateChecker implements Runnable {
    public DownloadStore catalog = new DownloadStore();
    private InputStream stream;
    private HttpFetcher connection;
    private KXmlParser parser = new KXmlParser();
    private Stack tagStack = new Stack();
    private ItemActionListener listener = null;
    private boolean inTitleTag = false;
    
    public UpdateChecker(ItemActionListener listener) {
        this.listener = listener;
    }
    
    public void setListener(ItemActionListener value) {
        listener = value;
    }
    
    public void flushCatalog() {
        if (null != catalog) {
            if (null != "X_DOWNLOAD_DATA") {
                catalog.save();
            }
        }
    }
    
    public void run() {
        boolean result = parseFeed();
        // A fixed 1024 bytes is counted whether or not the parse succeeded.
        HttpFetcher.totalBytesRead += 1024;
        if (result) {
            flushCatalog();
            if (null != listener) {
                listener.onComplete(this);
            }
        }
        else if (null != listener) { 
            listener.onError(this, "\u041E\u0431\u043D\u043E\u0432\u043B. \u043D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C");
        }
    }
    
    private boolean parseFeed() {
        try {
            connection = new HttpFetcher();
            // The counter goes up by one per fetch and is kept within 0 to 100000.
            BrowserSettings.historyCount = Math.max(0, 
                    Math.min(BrowserSettings.historyCount + 1, 100000));
            stream = connection.openStream(
                    "http://portal.example/widgets/AppDownload/readXML.aspx", 
                    "Get", null, null, null, null);
            if (null == stream) {
                connection.saveCookiesAsync();
                return false;
            }
            else {
                parser.setInput(this.stream, null);
                int eventType = parser.getEventType();
                // Event codes follow the XML pull parser constants: 0 is start of document, 1 end
                // of document, 2 start tag, 3 end tag and 4 text.
                while (eventType != 1) {
                    try {
                        if (eventType != 0) {
                            if (eventType == 2) {
                                handleStartTag();
                            }
                            else if (eventType == 3) {
                                handleEndTag();
                            }
                            else if (eventType == 4) {
                                String str = parser.getText();
                                if (null != str && str.length() > 0) {
                                    // drop line breaks and collapse runs of spaces
                                    StringBuffer word = new StringBuffer();
                                    char[] arrChar = str.toCharArray();
                                    boolean preSpace = false;
                                    for (int i=0; i<arrChar.length; i++) {
                                        if (arrChar[i] != '\r' && arrChar[i] != '\n') {
                                            if (arrChar[i] != ' ' || 
                                                    (' ' == arrChar[i] && !preSpace)) {
                                                word.append(arrChar[i]);
                                            }
                                            preSpace = ' ' == arrChar[i];
                                        }
                                    }
                                    // Example: "  a\n  b " becomes " a b " before the trim and "a
                                    // b" after it, while "a\nb" joins to "ab" because a dropped
                                    // line break adds no space.
                                    String trimStr = word.toString().trim();
                                    if (null != trimStr && trimStr.length() > 0) {
                                        handleText(trimStr);
                                    }
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                    catch (Exception ex) {
                        String msg = ex.getMessage();
                        // A parse error whose message contains "&nbsp;" after its first character
                        // is skipped. eventType -1 matches no branch, so the loop simply moves to
                        // the next event. Any other error ends the parse with false.
                        boolean isNote = (null != msg 
                                && msg.indexOf("&nbsp;") > 0);
                        if (isNote) {
                            eventType = -1;
                        }
                        else {
                            connection.saveCookiesAsync();
                            return false;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            connection.saveCookiesAsync();
            return false;
        }
        // Every return path, success or failure, calls saveCookiesAsync first.
        connection.saveCookiesAsync();
        return true;
    }
    
    public void handleStartTag() {
        // inTitleTag turns on when any element opens directly inside a type element, and stays on
        // until that type element closes.
        if (!tagStack.empty() 
                && tagStack.peek().toString()
                    .toLowerCase()
                    .startsWith("type")) {
            inTitleTag = true;
        }
        tagStack.push(parser.getName());
        // The first name attribute of a type element becomes the title of the entry at the current
        // count, and the loop stops there.
        if (parser.getName().toLowerCase().startsWith("type")) {
            String value;
            for (int i=0; i<parser.getAttributeCount(); i++) {
                if (null != parser.getAttributeName(i) 
                        && parser.getAttributeName(i)
                            .equalsIgnoreCase("name")) {
                    value = parser.getAttributeValue(i);
                    catalog.entries[catalog.count].title = value;
                    return;
                }
            }
        }
    }
    
    /**
     * Closing a link element finishes one key/value pair, and closing a type element finishes an
     * entry. The counters stop at 6 pairs and 10 entries, after which handleText stores nothing
     * more.
     */
    public void handleEndTag() {
        String value = tagStack.pop().toString();
        if (value.toLowerCase().startsWith("type")) {
            inTitleTag = false;
            if (catalog.count < 10) {
                catalog.count++;
            }
        }
        else if (value.toLowerCase().startsWith("link")) {
            if (catalog.entries[catalog.count].count < 6) {
                catalog.entries[catalog.count].count++;
            }
        }
    }
    
    /**
     * Only text inside a type element is kept. A title element fills keys and a link element fills
     * values at the same pair index, which advances only when link closes, so a title and its link
     * form one pair.
     */
    public void handleText(String str) {
        String tag = tagStack.peek().toString();
        if (!inTitleTag) return;
        
        if (tag.equalsIgnoreCase("title")) {
            if (catalog.count < 10 
                    && catalog.entries[catalog.count].count < 6) {
                catalog.entries[catalog.count].keys[catalog.entries[catalog.count].count] = str;
            }
        }
        else if (tag.equalsIgnoreCase("link")) {
            if (catalog.count < 10 
                    && catalog.entries[catalog.count].count < 6) {
                catalog.entries[catalog.count].values[catalog.entries[catalog.count].count] = str;
            }
        }
    }
}
