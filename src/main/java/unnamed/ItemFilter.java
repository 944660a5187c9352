/*
 * Callback that decides whether a given OptionMenu is accepted.
 */
package unnamed;

public interface ItemFilter
{
    public abstract boolean accept (OptionMenu menu);
}
