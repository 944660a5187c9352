/*
 * Records a named text value and a hint, tied to the WmlPageLoader passed in.
 */
package unnamed;

class TextEntry 
{
    public String name;
    public String value;
    public String hint;
    private final WmlPageLoader loader;

    public TextEntry(WmlPageLoader loader, String name, String value, String hint) 
    {
        this.loader = loader;
        this.name = name;
        this.value = value;
        this.hint = hint;
    }
}
