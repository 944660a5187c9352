/*
 * Immutable pair whose key must be non-null and non-empty, otherwise construction throws
 * IllegalArgumentException; the value may be null, and both getter styles return the same fields.
 */
package unnamed;

public class KeyValue {
   private final String key;
   private final String value;

   public KeyValue(String key, String value) {
      if (key != null && !"".equals(key)) {
         this.key = key;
         this.value = value;
      } else {
         throw new IllegalArgumentException("Invalid key");
      }
   }

   public String getKey() {
      return this.key;
   }

   public String getValue() {
      return this.value;
   }

   static String keyOf(KeyValue entry) {
      return entry.key;
   }

   static String valueOf(KeyValue entry) {
      return entry.value;
   }
}
