/*
 * Callbacks for an Animation item being added, removed or changed.
 */
package unnamed;

public interface ItemObserver {
    public void onAdded(Animation item);
    public void onRemoved(Animation item);
    public void onChanged(Animation item);
}
