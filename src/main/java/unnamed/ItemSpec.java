/*
 * Holds a style byte and a size for a WmlPageParser, read back through static accessors. The Extra
 * argument of the package constructor is not stored and only selects that overload.
 */
package unnamed;

class ItemSpec 
{
    private byte style;
    private int size;
    private final WmlPageParser owner;

    ItemSpec(WmlPageParser parser, byte style, int size, Extra extra) 
    {
        this(parser, style, size);
    }

    private ItemSpec(WmlPageParser parser, byte style, int size) 
    {
        this.owner = parser;
        this.style = style;
        this.size = size;
    }

    static byte getStyle(ItemSpec spec) 
    {
        return spec.style;
    }

    static int getSize(ItemSpec spec) 
    {
        return spec.size;
    }
}
