/*
 * Plain holder of an id, a label and an icon that starts null; the marker argument is ignored.
 */
package unnamed;

public class MenuEntry {
   public int id;
   public String label;
   public BitmapImage icon;

   private MenuEntry(int id, String label) {
      this.id = id;
      this.label = label;
      this.icon = null;
   }

   MenuEntry(int id, String label, AccessMarker2 marker) {
      this(id, label);
   }
}
