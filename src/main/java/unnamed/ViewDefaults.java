/*
 * Holds adjustable sizing values; the constructor calls reset, so reset always restores the
 * starting values.
 */
package unnamed;

public class ViewDefaults {
   public int offset = 0;
   public int minSize = 50;
   public int maxSize = 300;
   public int borderWidth = 2;
   public int padding = 2;

   public ViewDefaults() {
      this.reset();
   }

   public void reset() {
      this.offset = 0;
      this.minSize = 50;
      this.maxSize = 300;
      this.borderWidth = 2;
      this.padding = 2;
   }
}
