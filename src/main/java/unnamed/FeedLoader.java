/*
 * Downloads an XML feed for a numeric id on a background thread, parses it with a pull parser and
 * fills a SavedData record from the text of known tags. run() calls fetch(), which opens the
 * stream and drives onStartTag(), onEndTag() and onText() while a stack tracks the open tags. Text
 * under specific tag names is routed to specific record fields. On success the record is saved and
 * the listener's onComplete() is called; otherwise onError() receives a message.
 */
package unnamed;

import java.io.InputStream;
import java.util.Stack;
import org.kxml2.io.KXmlParser;

public class FeedLoader implements Runnable {

    /**
     * Public record filled during parsing and saved by release().
     */
    public SavedData horoscope;

    private KXmlParser parser;
    private Stack tagStack;
    /**
     * Static, so all FeedLoader instances share one id: each construction overwrites the value
     * that run() and getFeedId() read.
     */
    private static int feedId;
    private LoadListener2 listener;
    private InputStream stream;
    private HttpFetcher connection;
    public static int bufferSize = 12;
    /**
     * Set when a tag opens directly inside a ring element and cleared when ring closes; while set,
     * all text is appended to sessionId.
     */
    private boolean inRing = false;

    public FeedLoader(int id, LoadListener2 callback) {
        this.horoscope = new SavedData();
        this.parser = new KXmlParser();
        this.tagStack = new Stack();
        this.listener = null;
        FeedLoader.feedId = id;
        this.listener = callback;
    }

    public void setListener(LoadListener2 callback) {
        this.listener = callback;
    }

    public void release() {
        if (this.horoscope != null) {
            this.horoscope.save();
        }
    }

    @Override
    public void run() {
        boolean success = fetch(feedId);
        // Adds a fixed 1024 to the shared byte counter on each run, whatever the outcome.
        HttpFetcher.totalBytesRead += 1024;
        if (success) {
            release();
            if (this.listener != null) {
                this.listener.onComplete(this);
            }
        } else if (this.listener != null) {
            this.listener.onError(this, "Ошибка обновления");
        }
    }

    private boolean fetch(int feedId) {
        try {
            this.connection = new HttpFetcher();
            // Increments the shared history counter, clamped to the range 0 to 100000.
            BrowserSettings.historyCount = Math.max(0, Math.min(BrowserSettings.historyCount + 1, 100000));
            String url = "http://feeds.example/Widgets/readXML.aspx?aid=" + feedId;
            this.stream = this.connection.openStream(url, "Get", null, null, null, null);
            // A null stream counts as failure; cookies are still saved before this and each of the
            // method's other return statements.
            if (this.stream == null) {
                this.connection.saveCookiesAsync();
                return false;
            }

            this.parser.setInput(stream, null);

            // event types: 1 ends the document, 2 start tag, 3 end tag, 4 text
            int evType = this.parser.getEventType();
            while (evType != 1) {
                try {
                    // Event 0, the start of the document, is skipped and only advances the parser.
                    if (evType != 0) {
                        if (evType == 2) {
                            onStartTag();
                        } else if (evType == 3) {
                            onEndTag();
                        } else if (evType == 4) {
                            String text = this.parser.getText();
                            if (text != null && text.length() > 0) {
                                // drop line breaks and collapse runs of spaces
                                StringBuffer parsedText = new StringBuffer();
                                char[] txtIn = text.toCharArray();
                                boolean paceFlag = false;
                                for (int xx = 0; xx < txtIn.length; xx++) {
                                    if (txtIn[xx] != '\r' && txtIn[xx] != '\n') {
                                        // The condition reduces to skipping a space whose previous
                                        // non-line-break character was also a space. For "a  b\n
                                        // c" the result is "a b c", because line breaks are
                                        // removed without resetting the flag.
                                        if (!(txtIn[xx] == ' ' && (txtIn[xx] != ' ' || paceFlag))) {
                                            parsedText.append(txtIn[xx]);
                                        }
                                        paceFlag = txtIn[xx] == ' ';
                                    }
                                }
                                String text0 = parsedText.toString();
                                // Text made only of spaces trims to empty and is not passed to
                                // onText().
                                text0 = text0.trim();
                                if (text0 != null && text0.length() > 0 ) {
                                        onText(text0);
                                }
                            }
                        }
                    }
                    evType = this.parser.next();
                } catch (Exception ex) {
                    String subx = ex.getMessage();
                    // Parser errors whose message contains "&nbsp;" past index 0 are ignored.
                    // Because -1 matches no handler, the next pass only advances the parser. Any
                    // other error aborts the fetch.
                    if (subx != null && subx.indexOf("&nbsp;") > 0) {
                        evType = -1;
                        continue;
                    }
                    this.connection.saveCookiesAsync();
                    return false;
                }
            }
        } catch (Exception e) {
            this.connection.saveCookiesAsync();
            return false;
        }
        this.connection.saveCookiesAsync();
        return true;
    }

    public void onStartTag() {
        // The check looks at the parent tag, before this one is pushed. The href of an a element
        // directly inside ring becomes timezone, and a later href on the same element overwrites
        // an earlier one.
        if (false == this.tagStack.empty() && this.tagStack.peek().toString().equalsIgnoreCase("ring")) {
            if (this.parser.getName().equalsIgnoreCase("a")) {
                for (int i = 0; i < this.parser.getAttributeCount(); i++) {
                    if (this.parser.getAttributeName(i) != null && this.parser.getAttributeName(i).equalsIgnoreCase("href")) {
                        this.horoscope.timezone = this.parser.getAttributeValue(i);
                    }
                }
            }
            this.inRing = true;
        }
        this.tagStack.push(this.parser.getName());
    }

    public void onEndTag() {
        // Each end tag pops the name pushed by its start tag; closing ring ends the append mode
        // for sessionId.
        if (this.tagStack.pop().toString().equalsIgnoreCase("ring")) {
            this.inRing = false;
        }
    }

    public void onText(String rawText) {
        // The current element is the stack top; unless inRing is set, text is routed by that name,
        // compared case-insensitively.
        String name = this.tagStack.peek().toString();
        if (true == this.inRing) {
            if (null != this.horoscope.sessionId && 0 != this.horoscope.sessionId.length()) {
                // Inside ring, successive text pieces are concatenated onto sessionId rather than
                // replacing it; content does the same for deviceId, while the other tags keep only
                // their last piece.
                this.horoscope.sessionId = new StringBuffer().append(this.horoscope.sessionId).append(rawText).toString();
            } else {
                this.horoscope.sessionId = rawText;
            }
        } else if (name.equalsIgnoreCase("all")) {
            this.horoscope.userName = rawText;
        } else if (name.equalsIgnoreCase("love")) {
            this.horoscope.email = rawText;
        } else if (name.equalsIgnoreCase("work")) {
            this.horoscope.token = rawText;
        } else if (name.equalsIgnoreCase("money")) {
            this.horoscope.avatarUrl = rawText;
        } else if (name.equalsIgnoreCase("health")) {
            this.horoscope.nickname = rawText;
        } else if (name.equalsIgnoreCase("luckcolor")) {
            this.horoscope.city = rawText;
        } else if (name.equalsIgnoreCase("lucknum")) {
            this.horoscope.country = rawText;
        } else if (name.equalsIgnoreCase("supeiastro")) {
            this.horoscope.locale = rawText;
        } else if (name.equalsIgnoreCase("content")) {
            if (null != this.horoscope.deviceId && 0 != this.horoscope.deviceId.length()) {
                this.horoscope.deviceId = new StringBuffer().append(this.horoscope.deviceId).append(rawText).toString();
            } else {
                this.horoscope.deviceId = rawText;
            }
        }
    }

    static int getFeedId() {
        return feedId;
    }
}
