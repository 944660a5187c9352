/*
 * Text run widget that paints as one line until layoutLines wraps it into segments at a given
 * width and first-line indent. The constructor measures an approximate width, stopping early for
 * long text; layoutLines and scroll resize the widget from the line count, and reset3 returns it
 * to the one-line form. paint draws each wrapped segment tested against the graphics clip, with
 * selection fill, optional underline and a pressed outline, and onProgress toggles the pressed
 * state. The static fields hold colours and styles shared by every instance.
 */
package unnamed;

public class TextItem extends Widget implements ProgressListener, Checkable {
   /**
    * Together with BrowserSettings.fullScreen, switches unselected text to one of two fixed
    * colours chosen by whether a hint exists.
    */
   public static boolean highlighted = false;
   public static int shadowStyle = 0;
   public static int selectedTextColor = 16777215;
   public static int selectionColor = 6257621;
   public static boolean drawUnderline = true;
   public static boolean underlineEnabled = true;
   /**
    * Values 0 and 1 enable the underline for items with a hint; 0 draws it with stroke style 0, 1
    * with stroke style 1.
    */
   public static int underlineAlign = 2;
   ObjectList lines;
   int firstLine;
   int lineStart;
   int scrollOffset;
   String text;
   TextMeasurer font;
   int color;
   String hint;
   int lineGap;
   boolean selected = false;
   boolean pressed = false;
   int textWidth;
   int charWidth;
   int lineHeight;
   boolean hasHint;
   private int colorCache;
   /**
    * Working state for paint, rewritten on each call.
    */
   private int clipLeft;
   private int clipTop;
   private int clipRight;
   private int clipBottom;
   private int paintY;
   private int paintX;
   private int lineHeightCache;
   private int step;
   private int y2;
   private int strokeStyle;
   private int lastIndex;
   private int lineCount;
   private boolean underlined;

   public TextItem(String text, TextMeasurer font, int color, String hint) {
      super(0, 0, 0, 0, 0);
      if (font == null) {
         throw ExceptionConstants.illegalArgument;
      } else {
         this.text = text;
         this.font = font;
         this.color = color;
         this.hint = hint;
         this.selected = false;
         this.hasHint = this.hint != null && this.hint.length() > 0;
         // The width of this reference character is the fixed width used for characters whose high
         // byte is not one of the listed values.
         this.charWidth = font.charWidth('链');
         this.lineHeight = font.lineHeight();

         // Wide characters are measured with a fixed width; measuring stops once the screen width is reached
         for(int i = 0; i < text.length(); ++i) {
            int highByte = text.charAt(i) >> 8;
            if (highByte != 0 && highByte != 255 && highByte != 32 && highByte != 48) {
               this.textWidth += this.charWidth;
            } else {
               this.textWidth += font.charWidth(text.charAt(i));
            }

            // The loop stops once the running width reaches the screen width, so textWidth is then
            // at least that width but can be below the full text's width.
            if (this.textWidth >= DisplayManager.getWidth()) {
               break;
            }
         }

         this.setSize(this.textWidth, this.lineHeight);
         this.pressed = false;
      }
   }

   /**
    * Requires 0 <= firstLineIndent < width, and wrapLines must return at least one line; otherwise
    * the illegal-argument constant is thrown.
    */
   public void layoutLines(int width, int firstLineIndent, int lineGap) {
      if (width > 0 && firstLineIndent >= 0 && width > firstLineIndent) {
         if (this.lines != null) {
            for(int i = 0; i < this.lines.size(); ++i) {
               TextSegment segment = (TextSegment)this.lines.get(i);
               Object unused = null;
            }

            this.lines = null;
         }

         this.lineGap = lineGap;
         this.firstLine = firstLineIndent;
         this.lineStart = 0;
         this.scrollOffset = 0;
         this.lines = TextUtils.wrapLines(this.font, this.text, width, firstLineIndent, -1, this.textWidth);
         if (this.lines == null || this.lines.size() < 1) {
            throw ExceptionConstants.illegalArgument;
         }

         // Height is lines times (lineHeight + gap) minus one gap: 3 lines at lineHeight 12 and
         // gap 2 give 40.
         this.setSize(width, (this.getLineHeight() + lineGap) * this.lines.size() - lineGap);
      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   public void reset3() {
      this.lineGap = 0;
      this.firstLine = 0;
      this.lineStart = 0;
      this.scrollOffset = 0;
      if (this.lines != null) {
         for(int i = 0; i < this.lines.size(); ++i) {
            TextSegment segment = (TextSegment)this.lines.get(i);
            Object unused = null;
         }

         this.lines.clear();
         this.lines = null;
      }

      this.setSize(this.textWidth, this.getLineHeight());
   }

   boolean hasLines() {
      return this.lines != null && this.lines.size() > 0;
   }

   int getLineHeight() {
      return this.lineHeight;
   }

   /**
    * The parameter shadows the field: the height becomes the lines above the last plus the given
    * amount, and the stored scrollOffset becomes the y of the last line. With 3 lines, lineHeight
    * 12, gap 2 and an argument of 20, the height is 46 and the last line sits at y 34.
    */
   void scroll(int scrollOffset) {
      if (this.lines != null && this.lines.size() > 0) {
         this.setSize(this.width, (this.lines.size() - 1) * (this.lineHeight + this.lineGap) - this.lineGap + scrollOffset);
         this.scrollOffset = this.height - this.lineHeight;
      }
   }

   /**
    * Width of the last wrapped segment, or the widget width when not wrapped.
    */
   int getLastEdge() {
      if (this.lines != null && this.lines.size() > 0) {
         TextSegment ld = (TextSegment)this.lines.get(this.lines.size() - 1);
         return ld.width;
      } else {
         return this.width;
      }
   }

   /**
    * Texts of 4 or more characters need a width above two reference characters, texts of 4 or
    * fewer need the full measured width, so exactly 4 must pass both; a 10-character text fits any
    * width over 2 * charWidth.
    */
   boolean fits(int width) {
      if (width <= 0) {
         return false;
      } else if ((this.text.length() < 4 || width > 2 * this.charWidth) && (this.text.length() > 4 || width >= this.textWidth)) {
         return true;
      } else {
         return false;
      }
   }

   public String getText() {
      return this.text;
   }

   protected void paint(GraphicsContext g) {
      if (this.lines != null) {
         this.clipLeft = g.getClipX();
         this.clipTop = g.getClipY();
         this.clipRight = g.getClipWidth();
         this.clipBottom = g.getClipHeight();
         this.paintX = 0;
         this.paintY = 0;
         this.lineHeightCache = this.getLineHeight();
         this.step = this.lineHeightCache + this.lineGap;
         this.y2 = this.lineHeightCache + 1;
         // Selected text takes selectedTextColor; otherwise in full-screen highlight mode the hint
         // picks one of two fixed colours, else the item's own colour is used.
         this.colorCache = this.selected ? selectedTextColor : (highlighted && BrowserSettings.fullScreen ? (this.hasHint ? 2638950 : 4147541) : this.color);
         if (this.pressed) {
            // Pressed state bitwise-inverts the colour within its low 24 bits.
            this.colorCache = ~this.colorCache & 16777215;
         }

         this.strokeStyle = underlineAlign == 0 ? 0 : 1;
         this.underlined = underlineEnabled && (underlineAlign == 0 || underlineAlign == 1) && this.hasHint;
         this.lastIndex = this.lines.size() - 1;
         this.lineCount = this.lines.size();

         for(int i = 0; i < this.lineCount; ++i) {
            TextSegment ld = (TextSegment)this.lines.get(i);
            // The first line starts at the first-line indent, the last at lineStart and the rest
            // at x 0; a single line uses the indent.
            if (i == 0) {
               this.paintX = this.firstLine;
            } else if (i == this.lastIndex) {
               this.paintX = this.lineStart;
            } else {
               this.paintX = 0;
            }

            // A non-zero scrollOffset set by scroll overrides the y of the last line.
            if (i == this.lastIndex && this.scrollOffset != 0) {
               this.paintY = this.scrollOffset;
            }

            // Only lines inside the clip area are drawn
            if (GraphicsUtil.rectanglesOverlap(this.clipLeft, this.clipTop, this.clipRight, this.clipBottom, this.paintX, this.paintY, ld.width, this.lineHeightCache)) {
               if (this.selected) {
                  g.setColor(selectionColor);
                  if (shadowStyle == 1) {
                     g.fillRect(this.paintX - 1, this.paintY - 1, ld.width + 2, this.lineHeightCache + 2);
                  } else if (shadowStyle == 2) {
                     g.fillRoundRect(this.paintX - 2, this.paintY - 2, ld.width + 4, this.lineHeightCache + 4, 4, 4);
                  }
               }

               g.setColor(this.colorCache);
               this.font.drawStringInBox(g, this.text, ld.startX, ld.startY, this.paintX, this.paintY, 20);
               if (this.underlined) {
                  g.setStrokeStyle(this.strokeStyle);
                  g.drawLine(this.paintX, this.paintY + this.y2, this.paintX + ld.width, this.paintY + this.y2);
                  g.setStrokeStyle(0);
               }

               if (this.pressed) {
                  g.setColor(this.selected ? selectionColor : this.colorCache);
                  // The pressed outline surrounds each visible segment 3 pixels outside it, in the
                  // selection colour when selected.
                  g.drawRoundRect(this.paintX - 3, this.paintY - 3, ld.width + 6, this.y2 + 6, 6, 6);
               }
            }

            // The y advances by line height plus gap for every line, drawn or not, so lines
            // outside the clip still keep their slots.
            this.paintY += this.step;
            Object unused = null;
         }

      } else {
         if (this.selected) {
            g.setColor(selectionColor);
            if (shadowStyle == 1) {
               g.fillRect(-1, -1, this.width + 2, this.height + 2);
            } else if (shadowStyle == 2) {
               g.fillRoundRect(-2, -2, this.width + 4, this.height + 4, 4, 4);
            }
         }

         this.colorCache = this.selected ? selectedTextColor : (highlighted && BrowserSettings.fullScreen ? (this.hasHint ? 2638950 : 4147541) : this.color);
         if (this.pressed) {
            this.colorCache = ~this.colorCache & 16777215;
         }

         g.setColor(this.colorCache);
         this.font.drawString2(g, this.text, 0, 0, 20);
         if (underlineEnabled && (underlineAlign == 0 || underlineAlign == 1) && this.hasHint) {
            g.setColor(this.colorCache);
            g.setStrokeStyle(underlineAlign == 0 ? 0 : 1);
            g.drawLine(0, this.lineHeight + 1, this.textWidth, this.lineHeight + 1);
            g.setStrokeStyle(0);
         }

         if (this.pressed) {
            g.setColor(this.selected ? selectionColor : this.colorCache);
            g.drawRoundRect(-3, -3, this.textWidth + 6, this.lineHeight + 6, 6, 6);
         }

      }
   }

   protected boolean update() {
      return false;
   }

   public void setHighlighted(boolean selected) {
      this.selected = selected;
   }

   public String getLabel() {
      return this.hint;
   }

   /**
    * Only an event from this item itself with the matching event code toggles pressed and requests
    * a repaint.
    */
   public void onProgress(ProgressListener watcher, int eventType) {
      if (watcher == this && eventType == '老') {
         this.pressed = !this.pressed;
         this.invalidate();
      }

   }
}
