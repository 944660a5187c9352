/*
 * Callbacks given the NewsLoader when an item or icon is chosen, or on cancel.
 */
package unnamed;

public interface SelectionListener {
   void onItemSelected(NewsLoader loader, String item);

   void onCancel(NewsLoader loader);

   void onIconSelected(NewsLoader loader, BitmapImage icon);
}
