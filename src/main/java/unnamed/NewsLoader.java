/*
 * Downloads a news XML feed, fills a NewsStore from it and then fetches the headline picture. run
 * calls fetchNews, which pulls parser events and routes them to onStartTag, onEndTag and onText.
 * These share tagStack, which holds the names of the open elements, and section, which records the
 * feed block being read. Text lands in fixed-size arrays at the current item counter, and the
 * counter moves on when a link element closes. Results go to the SelectionListener, which also
 * receives the decoded picture or null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;

import com.pellanex.xbrowser.BrowserUtils;
import org.kxml2.io.KXmlParser;

public class NewsLoader implements Runnable
{
    public NewsStore news = new NewsStore();

    private InputStream input;

    private HttpFetcher connection;

    private KXmlParser parser;

    private Stack tagStack;

    private SelectionListener listener;

    /**
     * 0 outside any block, 1 TopNews, 2 ImgNews, 3 ChannelNews, 4 Daohang; set by onStartTag and
     * reset to 0 by the matching end tag.
     */
    private int section;

    public NewsLoader(SelectionListener snlistener)
    {
        parser = new KXmlParser();
        tagStack = new Stack();
        listener = null;
        section = 0;
        listener = snlistener;
    }

    public void setListener(SelectionListener snlistener)
    {
        listener = snlistener;
    }

    public void clearNews()
    {
        // Persists the store through NewsStore.save; run calls this after a completed parse.
        if(news != null && "X_NEWS_DATA" != null)
            news.save();
    }

    public void run()
    {

        try {

            // fetchNews returns true only when the whole document was parsed, so the first branch
            // below is the completed case, and the listener's onCancel is what reports it.
            boolean fetchFailed = fetchNews();
            HttpFetcher.totalBytesRead += 1024L;
            if(fetchFailed)
            {
                clearNews();
                if(listener != null)
                    listener.onCancel(this);
            } else
            {
                if(listener != null)
                    listener.onItemSelected(this, "News Update Failed");
            }
            // headline is set only from ImgUrl text inside the ImgNews block; when present, the
            // picture is read fully into memory, decoded, and also stored raw under X_NEWS_PIC.
            if(null != news.headline)
            {
                HttpFetcher hc = new HttpFetcher();
                InputStream is = hc.openStream(news.headline, "Get", null, null, null, null);
                if(null == is)
                {
                    hc.saveCookiesAsync();
                    listener.onIconSelected(this, (BitmapImage)null);
                    return;
                }
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                int bytes;
                try
                {
                    // A read error ends the loop but keeps the bytes gathered so far, so a
                    // truncated picture can still reach loadFromStream.
                    while((bytes = is.read(buf, 0, buf.length)) > 0)
                        bas.write(buf, 0, bytes);
                }
                catch(Exception _ex)
                {
                }
                buf = bas.toByteArray();
                bas = null;
                is = null;
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                BitmapImage bmap = BitmapImage.loadFromStream(bais);
                listener.onIconSelected(this, bmap);
                BrowserUtils.writeRecordStore("X_NEWS_PIC", buf, true);
                bais = null;
                buf = null;
                hc.saveCookiesAsync();
                System.gc();
            } else
            {
                listener.onIconSelected(this, (BitmapImage)null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean fetchNews()
    {
        try
        {


            connection = new HttpFetcher();
            // Counts one more fetch, held between 0 and 100000.
            BrowserSettings.historyCount = Math.max(0, Math.min(BrowserSettings.historyCount + 1, 100000));
            input = connection.openStream("http://news.example/widgets/GoNews/readXML.aspx", "Get", null, null, null, null);

            // A null stream means the request produced nothing; cookies are still saved on this
            // exit and on every other one.
            if(input == null)
            {
                connection.saveCookiesAsync();
                return false;
            }


            parser.setInput(input, null);
            int tagType = parser.getEventType();
            // Event codes follow the XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG, 3
            // END_TAG, 4 TEXT.
            while(tagType != 1)
            {
                try
                {
                    if(tagType == 2)
                        onStartTag();
                    else
                        if(tagType == 3)
                            onEndTag();
                        else
                            if(tagType == 4)
                            {
                                String text = parser.getText();
                                if(text != null && text.length() > 0)
                                {
                                    StringBuffer buf = new StringBuffer();
                                    char text_buf[] = text.toCharArray();
                                    boolean lastSpace = false;
                                    // Drops CR and LF and collapses runs of spaces to one: "  a \n
                                    // b" becomes " a b", then "a b" after trim. A line break does
                                    // not reset lastSpace, and "a\nb" joins to "ab".
                                    for(int i = 0; i < text_buf.length; i++)
                                    {
                                        if(text_buf[i] == '\r' || text_buf[i] == '\n')
                                            continue;
                                        if(text_buf[i] != ' ' || text_buf[i] == ' ' && !lastSpace)
                                            buf.append(text_buf[i]);
                                        lastSpace = text_buf[i] == ' ' ? true : false;
                                    }

                                    String txt = buf.toString().trim();
                                    if(txt != null && txt.length() > 0)
                                        onText(txt);
                                }
                            }
                    tagType = parser.next();
                }
                catch(Exception ex)
                {
                    String msg = ex.getMessage();
                    // An error whose message mentions &nbsp; after its first character is skipped:
                    // tagType -1 matches no branch, so the loop only calls next(). Any other error
                    // abandons the parse with false.
                    if(msg != null && msg.indexOf("&nbsp;") > 0)
                    {
                        tagType = -1;
                        continue;
                    }
                    connection.saveCookiesAsync();
                    return false;
                }
            }

        }
        catch(Exception e)
        {
            connection.saveCookiesAsync();
            return false;
        }
        connection.saveCookiesAsync();
        return true;
    }

    public void onStartTag()
    {
        tagStack.push(parser.getName());
        // A block is entered only from section 0, so a block tag nested inside another block does
        // not switch section.
        if(parser.getName().equalsIgnoreCase("TopNews") && 0 == section)
            section = 1;
        else
            if(parser.getName().equalsIgnoreCase("ImgNews") && 0 == section)
                section = 2;
            else
                if(parser.getName().equalsIgnoreCase("ChannelNews") && 0 == section)
                    section = 3;
                else
                    if(parser.getName().equalsIgnoreCase("Daohang") && 0 == section)
                        section = 4;
    }

    public void onEndTag()
    {
        // Pops before the checks, so the stack shrinks by one on every end tag whatever the
        // section.
        String currentTag = tagStack.pop().toString();
        switch(section)
        {
        case 1: // '\001'
            if(currentTag.equalsIgnoreCase("TopNews"))
                section = 0;
            else
                if(currentTag.equalsIgnoreCase("link") && news.stories.size < 5)
                    news.stories.size++;
            break;

        case 3: // '\003'
            if(currentTag.equalsIgnoreCase("ChannelNews"))
                section = 0;
            else
                if(currentTag.equalsIgnoreCase("link") && news.categories.count < 15)
                    news.categories.count++;
            break;

        case 4: // '\004'
            if(currentTag.equalsIgnoreCase("Daohang"))
                section = 0;
            else
                if(currentTag.equalsIgnoreCase("link") && news.tags.type < 10)
                    news.tags.type++;
            break;

        case 2: // '\002'
            if(currentTag.equalsIgnoreCase("ImgNews"))
                section = 0;
            break;
        }
    }

    public void onText(String text)
    {
        // The top of the stack is the innermost open element, so text counts only when it sits
        // directly inside title, link or ImgUrl.
        String parentTag = tagStack.peek().toString();
        switch(section)
        {
        case 1: // '\001'
            if(parentTag.equalsIgnoreCase("title"))
            {
                if(news.stories.size < 5)
                    news.stories.titles[news.stories.size] = text;
            } else
                if(parentTag.equalsIgnoreCase("link"))
                {
                    if(news.stories.size < 5)
                        news.stories.urls[news.stories.size] = text;
                }
            break;

        case 3: // '\003'
            if(parentTag.equalsIgnoreCase("title"))
            {
                if(news.categories.count < 15)
                    news.categories.keys[news.categories.count] = text;
            } else
                if(parentTag.equalsIgnoreCase("link"))
                {
                    if(news.categories.count < 15)
                        news.categories.values[news.categories.count] = text;
                }
            break;

        case 4: // '\004'
            if(parentTag.equalsIgnoreCase("title"))
            {
                if(news.tags.type < 10)
                    news.tags.labels[news.tags.type] = text;
            } else
                if(parentTag.equalsIgnoreCase("link"))
                {
                    if(news.tags.type < 10)
                        news.tags.values[news.tags.type] = text;
                }
            break;

        // The ImgNews block holds a single entry, so its text overwrites the store's headline,
        // sourceName and language rather than filling arrays.
        case 2: // '\002'
            if(parentTag.equalsIgnoreCase("ImgUrl"))
                news.headline = text;
            else
                if(parentTag.equalsIgnoreCase("title"))
                    news.sourceName = text;
                else
                    if(parentTag.equalsIgnoreCase("link"))
                        news.language = text;
            break;
        }
    }
}
