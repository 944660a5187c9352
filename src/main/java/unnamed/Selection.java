/*
 * Holds two public int fields, start and end, each -1 until a caller sets them.
 */
package unnamed;

class Selection {
   public int start;
   public int end;

   public Selection() {
      this.end = -1;
      this.start = -1;
   }
}
