/*
 * One wrapped line: two drawing offsets and its pixel width.
 */
package unnamed;

public class TextSegment {
   public int startX;
   public int startY;
   public int width;
}
