/*
 * Text widget that lays out its string as one unwrapped line, one ellipsized line, or wrapped
 * lines capped by a height, then paints it at an offset taken from alignment bits. layout stores
 * the wrap settings and recomputes the lines and size. setText and setFont rerun it with the
 * stored settings, and setSize reapplies alignment so the offsets follow the new size.
 */
package unnamed;

// Примитив вывода текста на экран: измеряет строку и рисует её со сдвигом/переносом.
public class TextLabel extends Widget
{

    public TextLabel(int i, String s, TextMeasurer textmeasurer, int j)
    {
        super(i, 0, 0, 0, 0);
        text = s;
        // -1 means unwrapped, so the first layout sizes the label to the text.
        wrapWidth = -1;
        wrapLength = -1;
        setFont(textmeasurer);
        setColor(j);
        // 20 sets none of bits 8, 1, 0x20 or 2, so both offsets stay 0 and the text is drawn from
        // the top-left.
        setAlignment(20);
    }

    public void setText(String s)
    {
        if(s == null)
        {
            throw ExceptionConstants.illegalArgument;
        } else
        {
            text = s;
            setFont(font);
            return;
        }
    }

    public void setFont(TextMeasurer textmeasurer)
    {
        if(textmeasurer == null)
        {
            throw ExceptionConstants.illegalArgument;
        } else
        {
            font = textmeasurer;
            layout(wrapWidth, wrapLength, null);
            return;
        }
    }

    public void setColor(int i)
    {
        color = i;
        invalidate();
    }

    /**
     * i is the wrap width (0 or less: unwrapped), j is the height limit (0x7fffffff: unlimited; 0
     * or less: one line), and s is the ellipsis suffix.
     */
    public void layout(int i, int j, String s)
    {
        wrapWidth = i;
        wrapLength = j;
        lines = null;
        lastLine = null;
        if(i > 0)
        {
            if(j == 0x7fffffff)
            {
                lines = TextUtils.wrapText(font, text, i, -1);
                // Entry 0 of the wrapped list is never drawn: height counts size - 1 lines and
                // paint starts at index 1.
                setSize(i, font.lineHeight() * (lines.size() - 1));
            } else
            if(j > 0)
            {
                // The line cap is the height divided by the line height; 50 pixels at 12 per line
                // allows 4 lines.
                int k = j / font.lineHeight();
                lines = TextUtils.wrapText(font, text, i, k);
                if(s != null && s.length() > 0)
                {
                    // The last line is re-ellipsized to one pixel below its own measured width.
                    int ai[] = (int[])lines.get(lines.size() - 1);
                    String s1 = text.substring(ai[0], ai[0] + ai[1]);
                    int l = font.stringWidth(s1) - 1;
                    lastLine = TextUtils.ellipsize(font, s1, l, s);
                }
                setSize(i, j);
            } else
            {
                // Single-line mode: a null suffix becomes an empty string.
                lastLine = TextUtils.ellipsize(font, text, i, s != null ? s : "");
                setSize(i, font.lineHeight());
            }
        } else
        {
            lastLine = text;
            setSize(font.stringWidth(lastLine), font.lineHeight());
        }
        invalidate();
    }

    public void setSize(int i, int j)
    {
        super.setSize(i, j);
        setAlignment(alignment);
    }

    /**
     * Bit 8 right-aligns and bit 1 centres horizontally. Bit 0x20 bottom-aligns and bit 2 centres
     * vertically, and either vertical bit is swapped for 0x10 in the drawing flags. With height 40
     * and two 12-pixel lines the offsets are 16 and 8.
     */
    public void setAlignment(int i)
    {
        alignment = i;
        paintFlags = i;
        xOffset = 0;
        yOffset = 0;
        if((i & 8) == 8)
            xOffset = width;
        else
        if((i & 1) == 1)
            xOffset = width / 2;
        if((i & 0x20) == 32)
        {
            int j = font.lineHeight();
            int k = lines == null ? 1 : lines.size() - 1;
            yOffset = height - j * k;
            paintFlags = i ^ 0x20 | 0x10;
        } else
        if((i & 2) == 2)
        {
            int l = font.lineHeight();
            int i1 = lines == null ? 1 : lines.size() - 1;
            yOffset = (height - l * i1) / 2;
            paintFlags = i ^ 2 | 0x10;
        }
    }

    protected boolean update()
    {
        return false;
    }

    protected void paint(GraphicsContext graphicscontext)
    {
        graphicscontext.setColor(color);
        if(lines != null)
        {
            int i = 0;
            // When lastLine is set it replaces the final wrapped entry, so the loop stops one
            // entry early.
            int j = lastLine != null ? lines.size() - 1 : lines.size();
            for(int k = 1; k < j; k++)
            {
                int ai[] = (int[])lines.get(k);
                String s = text.substring(ai[0], ai[0] + ai[1]);
                font.drawString2(graphicscontext, s, xOffset, yOffset + i, paintFlags);
                i += font.lineHeight();
            }

            if(lastLine != null)
                font.drawString2(graphicscontext, lastLine, xOffset, yOffset + i, paintFlags);
        } else
        if(lastLine != null)
            font.drawString2(graphicscontext, lastLine, xOffset, yOffset, paintFlags);
    }

    private String text;
    private TextMeasurer font;
    private int color;
    private ObjectList lines;
    private String lastLine;
    private int wrapWidth;
    private int wrapLength;
    private int alignment;
    private int paintFlags;
    private int xOffset;
    private int yOffset;
}
