/*
 * Holds a value and a label, together with the loader and text measurer supplied at construction.
 */
package unnamed;

class BoundItem
{
    public TextMeasurer view;

    public BoundItem(WmlPageLoader wmlpageloader, String s, TextMeasurer view, String s1)
    {
        this.loader = wmlpageloader;
        value = s;
        this.view = view;
        label = s1;
    }

    public String value;
    public String label;
    private final WmlPageLoader loader;
}
