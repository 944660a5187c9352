/*
 * Describes an item that has a text label and can be drawn highlighted.
 */
package unnamed;

public interface Checkable 
{
    void setHighlighted(boolean highlighted);

    String getLabel();
}
