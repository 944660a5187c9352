/*
 * Downloads a weather XML feed for one city id and fills a WeatherStore day by day. run calls
 * loadWeather, which drives a pull-parser loop and hands start tags, end tags and cleaned text to
 * onStartTag, onEndTag and handleText. These three share a stack of open tag names, an inDay flag
 * and the current dayIndex. On success the store is saved and the listener's onComplete is called;
 * on failure its onError is called.
 */
package unnamed;

import java.io.InputStream;
import java.util.Stack;
import org.kxml2.io.KXmlParser;

public class WeatherLoader implements Runnable
{
    public WeatherLoader (String cityId, ItemListener listener)
    {
        widget = new WeatherStore (this);
        xmlReader = new KXmlParser ();
        tagStack = new Stack ();
        inDay = false;
        dayIndex = 0;
        this.listener = null;
        this.cityId = cityId;
        this.listener = listener;
    }

    public void setListener (ItemListener listener)
    {
        this.listener = listener;
    }

    public void refresh ()
    {
        if (widget == null || "X_WEATHER_DATA" == null)
        {
            return;
        } else
        {
            widget.save ();
            return;
        }
    }

    public void run ()
    {
        boolean loaded = loadWeather (cityId);
        // A fixed 1024 is added to the shared byte counter whether or not the load worked.
        HttpFetcher.totalBytesRead += 1024;
        if (loaded)
        {
            refresh ();
            if (listener != null)
            {
                listener.onComplete (this);
            }
        } else
        if (listener != null)
        {
            listener.onError (this, "\u041E\u0448\u0438\u0431\u043A\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043A\u0438");
            return;
        }
    }

    private boolean loadWeather (String id)
    {
        try
        {
            // A new fetcher is made for each call, and every return path below, success or
            // failure, calls saveCookiesAsync on it.
            connection = new HttpFetcher ();
            // Increments the shared history counter, clamped to 0..100000.
            BrowserSettings.historyCount = Math.max (0, Math.min (BrowserSettings.historyCount + 1, 0x186a0));
            // The request address is the feed address with the city id appended directly as the
            // cid parameter.
            stream = connection.openStream ((new StringBuffer ()).append ("http://weather.example/foryou/weather/Widgets/readXML.aspx?cid=").append (id).toString (), "Get", null, null, null, null);
            if (stream == null)
            {
                connection.saveCookiesAsync ();
                return false;
            }
            xmlReader.setInput (stream, null);
            // Event codes follow XmlPullParser: 0 is the start of the document, 1 the end, 2 a
            // start tag, 3 an end tag and 4 text. Any other kind is simply passed over by next().
            int eventType = xmlReader.getEventType ();
            do
            {
                if (eventType == 1)
                {
                    // Reaching the end of the document is the only way out of this loop that
                    // counts as success.
                    break;
                }
                try
                {
                    if (eventType != 0)
                    {
                        if (eventType == 2)
                        {
                            onStartTag ();
                        } else
                        if (eventType == 3)
                        {
                            onEndTag ();
                        } else
                        if (eventType == 4)
                        {
                            String text = xmlReader.getText ();
                            if (text != null && text.length () > 0)
                            {
                                // drop line breaks and collapse runs of spaces
                                StringBuffer stringbuffer = new StringBuffer ();
                                char chars[] = text.toCharArray ();
                                boolean lastWasSpace = false;
                                for (int j = 0; j < chars.length; j++)
                                {
                                    if (chars[j] == '\r' || chars[j] == '\n')
                                    {
                                        continue;
                                    }
                                    // Line breaks are removed without resetting lastWasSpace, so
                                    // spaces on both sides of a removed break still collapse into
                                    // one, and tabs are kept. For example, "  12 \n / 3 " becomes
                                    // "12 / 3" after trim.
                                    if (chars[j] != ' ' || chars[j] == ' ' && !lastWasSpace)
                                    {
                                        stringbuffer.append (chars[j]);
                                    }
                                    lastWasSpace = chars[j] == ' ';
                                }

                                String collapsed = stringbuffer.toString ();
                                collapsed = collapsed.trim ();
                                if (collapsed != null && collapsed.length () > 0)
                                {
                                    handleText (collapsed);
                                }
                            }
                        }
                    }
                    eventType = xmlReader.next ();
                }
                catch (Exception exception)
                {
                    // parse errors caused by "&nbsp;" are skipped, any other error aborts
                    String message = exception.getMessage ();
                    if (message != null && message.indexOf ("&nbsp;") > 0)
                    {
                        // The value -1 matches none of the branches on the next pass, so the loop
                        // only calls next() and carries on past the error.
                        eventType = -1;
                        continue;
                    } else
                    {
                        // Any other error, including a number that fails to parse in the handlers,
                        // ends the load as a failure.
                        connection.saveCookiesAsync ();
                        return false;
                    }
                }
            } while (true);
        }
        catch (Exception e)
        {
            connection.saveCookiesAsync ();
            return false;
        }
        connection.saveCookiesAsync ();
        return true;
    }

    public void onStartTag ()
    {
        // The root tag has no parent and is only pushed.
        if (!tagStack.empty ())
        {
            String parent = tagStack.peek ().toString ();
            if (parent.equalsIgnoreCase ("city"))
            {
                if (xmlReader.getName ().equalsIgnoreCase ("days"))
                {
                    for (int i = 0; i < xmlReader.getAttributeCount (); i++)
                    {
                        if (xmlReader.getAttributeName (i) != null && xmlReader.getAttributeName (i).equalsIgnoreCase ("count"))
                        {
                            // The days count attribute is parsed and capped at 5; a non-numeric
                            // value throws and fails the whole load.
                            WeatherStore.setCount (widget, Integer.parseInt (xmlReader.getAttributeValue (i)));
                            if (WeatherStore.getCount (widget) > 5)
                            {
                                WeatherStore.setCount (widget, 5);
                            }
                        }
                    }
                }
            } else
            if (parent.equalsIgnoreCase ("day"))
            {
                // inDay is set only for a tag opened directly inside a day element.
                inDay = true;
            }
        }
        tagStack.push (xmlReader.getName ());
    }

    public void onEndTag ()
    {
        // Any end tag clears inDay, so text that follows a closed child inside the same day is
        // ignored until the next child opens.
        inDay = false;
        String tag = tagStack.pop ().toString ();
        if (tag.equalsIgnoreCase ("day"))
        {
            // Closing a day sends later text to the next store entry.
            dayIndex++;
        }
    }

    public void handleText (String text)
    {
        // Text is stored only while inDay holds and the store has an entry for the current
        // dayIndex; the innermost open tag decides which field it fills.
        ImageSlot slot = widget.getEntry (dayIndex);
        if (inDay && null != slot && null != text)
        {
            String tag = tagStack.peek ().toString ();
            if (tag.equalsIgnoreCase ("dayname"))
            {
                if (0 == dayIndex)
                {
                    // the first day's date is stored as (month << 16) + day
                    int monthEnd = text.indexOf (26376);
                    // Both marker characters must appear after index 0. The month is the number
                    // before the first marker and the day is the number between the two, so month
                    // 3 and day 14 give 3 × 65536 + 14 = 196622. Markers in the wrong order, or
                    // non-digits, throw and fail the load.
                    if (monthEnd > 0)
                    {
                        int dayEnd = text.indexOf (26085);
                        if (dayEnd > 0)
                        {
                            String monthText = text.substring (0, monthEnd);
                            String dayText = text.substring (monthEnd + 1, dayEnd);
                            int month = Integer.parseInt (monthText);
                            int day = Integer.parseInt (dayText);
                            widget.version = (month << 16) + day;
                        }
                    }
                }
            } else
            if (tag.equalsIgnoreCase ("temperature"))
            {
                // For text of the form A<unit>/B<unit>, the text is split at the first character
                // 47. Each unit character must be found after index 0; then A is stored in
                // slot.index and B in slot.size.
                int slash = text.indexOf (47);
                if (slash > 0)
                {
                    String first = text.substring (0, slash);
                    String second = text.substring (slash + 1);
                    int firstUnit = first.indexOf ('\u2103');
                    int secondUnit = second.indexOf ('\u2103');
                    if (firstUnit > 0 && secondUnit > 0)
                    {
                        first = first.substring (0, firstUnit);
                        second = second.substring (0, secondUnit);
                        slot.index = Integer.parseInt (first);
                        slot.size = Integer.parseInt (second);
                    }
                }
            } else
            if (tag.equalsIgnoreCase ("weather"))
            {
                // The raw text goes into slot.url, and the first matching substring test sets
                // slot.priority, from 8 down to 1. The last two tests look for the same word and
                // differ only in whether a second word is absent (2) or present (1). Text that
                // matches none of them gives 0.
                int kind = 0;
                slot.url = text;
                if (text.indexOf ("\u0422\u0443\u043C\u0430\u043D") >= 0)
                {
                    kind = 8;
                } else
                if (text.indexOf ("\u0413\u0440\u0430\u0434") >= 0)
                {
                    kind = 7;
                } else
                if (text.indexOf ("\u0421\u043D\u0435\u0433") >= 0)
                {
                    kind = 6;
                } else
                if (text.indexOf ("\u041B\u0435\u0434") >= 0)
                {
                    kind = 5;
                } else
                if (text.indexOf ("\u0414\u043E\u0436\u0434\u044C") >= 0)
                {
                    kind = 4;
                } else
                if (text.indexOf ("\u0418\u043D\u044C") >= 0)
                {
                    kind = 3;
                } else
                if (text.indexOf ("\u041E\u0431\u043B\u0430\u0447\u043D\u043E") >= 0 && text.indexOf ("\u042F\u0441\u043D\u043E") < 0)
                {
                    kind = 2;
                } else
                if (text.indexOf ("\u041E\u0431\u043B\u0430\u0447\u043D\u043E") >= 0 && text.indexOf ("\u042F\u0441\u043D\u043E") >= 0)
                {
                    kind = 1;
                }
                slot.priority = kind;
            } else
            if (tag.equalsIgnoreCase ("wind") || tag.equalsIgnoreCase ("pic1") || tag.equalsIgnoreCase ("pic2"))
            {
            }
        }
    }

    public WeatherStore widget;
    private InputStream stream;
    private HttpFetcher connection;
    private KXmlParser xmlReader;
    private Stack tagStack;
    private boolean inDay;
    /**
     * Index of the day entry being filled; it counts closed day elements and starts at 0.
     */
    private int dayIndex;
    private ItemListener listener;
    private String cityId;
}
