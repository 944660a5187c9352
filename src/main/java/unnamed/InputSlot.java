/*
 * Pairs a TextField with its index under an OptionMenu host; the package constructor ignores its
 * Accessor argument, and static accessors expose the input and the index.
 */
package unnamed;

class InputSlot {
   private int index;
   private TextField input;
   private final OptionMenu host;

   private InputSlot(OptionMenu host, int index, TextField input) {
      this.host = host;
      this.index = index;
      this.input = input;
   }

   InputSlot(OptionMenu host, int index, TextField input, Accessor tag) {
      this(host, index, input);
   }

   static TextField inputOf(InputSlot slot) {
      return slot.input;
   }

   static int indexOf(InputSlot slot) {
      return slot.index;
   }
}
