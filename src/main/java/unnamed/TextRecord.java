/*
 * Holds one byte type code and one text string for a WmlPageParser, read through static accessors;
 * the package-visible constructor ignores its Extra argument and delegates to the private one.
 */
package unnamed;

class TextRecord
{

    private TextRecord(WmlPageParser wmlpageparser, byte byte0, String s)
    {
        owner = wmlpageparser;
        type = byte0;
        text = s;
    }


    private byte type;
    private String text;
    private final WmlPageParser owner;


    static String getText(TextRecord textrecord)
    {
        return textrecord.text;
    }


    static byte getType(TextRecord textrecord)
    {
        return textrecord.type;
    }


    TextRecord(WmlPageParser wmlpageparser, byte byte0, String s, Extra extra)
    {
        this(wmlpageparser, byte0, s);
    }
}
