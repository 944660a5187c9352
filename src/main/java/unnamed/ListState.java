/*
 * Holds a type code and two ten-slot arrays of labels and values for a NewsStore; the slots start
 * out null and the type starts at 0.
 */
package unnamed;

public class ListState 
{
    public int type;
    public String[] labels;
    public String[] values;
    private final NewsStore owner;

    public ListState(NewsStore store) 
    {
        this.owner = store;
        this.type = 0;
        this.labels = new String[10];
        this.values = new String[10];
    }
}
