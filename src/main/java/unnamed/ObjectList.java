/*
 * Growable array list of object references whose backing array grows by five slots at a time. An
 * element type, when set, makes a mismatched element throw the illegal-argument constant; bad
 * indexes throw the index-out-of-bounds constant. Lookup and removal compare by identity, not
 * equals.
 */
package unnamed;

public class ObjectList {
   private Object[] elements = new Object[5];
   private int size = 0;
   private Class elementType = null;

   public final int size() {
      return this.size;
   }

   public final void add(Object element) {
      if (this.elementType != null && !this.elementType.isInstance(element)) {
         throw ExceptionConstants.illegalArgument;
      } else {
         if (this.size >= this.elements.length) {
            // Growth is linear: a full 5-slot array becomes 10, then 15, copying every element
            // each time.
            Object[] grown = new Object[this.elements.length + 5];
            System.arraycopy(this.elements, 0, grown, 0, this.elements.length);
            this.elements = grown;
            grown = null;
         }

         if (this.size < this.elements.length) {
            this.elements[this.size] = element;
            ++this.size;
         }

      }
   }

   /**
    * Builds a fresh array on every insert, copying the prefix, placing the element and shifting
    * the suffix one slot right; an index equal to size appends.
    */
   public final void insert(Object element, int index) {
      if (this.elementType != null && !this.elementType.isInstance(element)) {
         throw ExceptionConstants.illegalArgument;
      } else if (index >= 0 && index <= this.size) {
         Object[] copy = null;
         if (this.size >= this.elements.length) {
            copy = new Object[this.elements.length + 5];
         } else {
            copy = new Object[this.elements.length];
         }

         if (index != 0) {
            System.arraycopy(this.elements, 0, copy, 0, index);
         }

         copy[index] = element;
         if (this.elements.length > index) {
            // Inserting x at 1 into [a, b, c] copies a, writes x at 1, then copies b and c to
            // slots 2 and 3.
            System.arraycopy(this.elements, index, copy, index + 1, this.size - index);
         }

         this.elements = copy;
         copy = null;
         ++this.size;
      } else {
         throw ExceptionConstants.indexOutOfBounds;
      }
   }

   public final void set(Object element, int index) {
      if (this.elementType != null && !this.elementType.isInstance(element)) {
         throw ExceptionConstants.illegalArgument;
      } else if (index >= 0 && index < this.size) {
         this.elements[index] = element;
      } else {
         throw ExceptionConstants.indexOutOfBounds;
      }
   }

   public final boolean remove(Object element) {
      boolean found = false;
      int index = this.indexOf(element);
      if (index != -1) {
         found = true;
         this.removeAt(index);
      }

      return found;
   }

   /**
    * Shifts the tail left by one and nulls the freed last slot so the list keeps no reference to
    * it.
    */
   public final void removeAt(int index) {
      if (index >= 0 && index < this.size) {
         for(int i = index; i < this.size - 1; ++i) {
            this.elements[i] = this.elements[i + 1];
         }

         --this.size;
         this.elements[this.size] = null;
      } else {
         throw ExceptionConstants.indexOutOfBounds;
      }
   }

   public final Object get(int index) {
      if (index >= 0 && index < this.size) {
         return this.elements[index];
      } else {
         throw ExceptionConstants.indexOutOfBounds;
      }
   }

   public final int indexOf(Object element) {
      int i = 0;

      // Compares with !=, so an equal but distinct object is not found, while a null argument
      // matches a stored null.
      while(i < this.size && this.elements[i] != element) {
         ++i;
      }

      if (i >= this.size) {
         i = -1;
      }

      return i;
   }

   public final void clear() {
      for(int i = 0; i < this.size; ++i) {
         this.elements[i] = null;
      }

      this.size = 0;
   }
}
