/*
 * Draws one string horizontally, or a column of lines vertically, inside a padded area, and
 * scrolls the content when it is longer than that area. recalculateLayout measures the content and
 * picks the start state, and onCycle counts cycles for the start delay. update moves the offset
 * one step at a time, wrapping or reversing at the ends, and keeps startIndex and startOffset on
 * the first visible character or line so paint can skip what has scrolled out. Lines come either
 * from a String array or from a list whose element 0 is a shared string and whose later elements
 * are int pairs drawn with it.
 */
package unnamed;

public class ScrollingText
  extends Widget
{
  /**
   * True for a single horizontal string, false for vertical lines; set at construction and
   * enforced by the content setters.
   */
  private boolean textMode;
  private String text;
  private String[] lines;
  private ObjectList listModel;
  private TextMeasurer font;
  private int alignment;
  /**
   * Modes 0 and 1 scroll the content past the view and wrap it back to the view's far edge, with
   * mode 1 also starting there. Mode 2 swings back and forth, pausing startDelay cycles at each
   * end.
   */
  private int scrollMode;
  private int paddingStart;
  private int paddingEnd;
  private int itemGap;
  private int paintColor;
  /**
   * Number of cycles to wait before scrolling starts, and in mode 2 before each turn.
   */
  private int startDelay;
  private int step;
  private int viewLength;
  /**
   * Length of the whole content along the scroll axis; scrolling is enabled only when it exceeds
   * viewLength.
   */
  private int textLength;
  private boolean scrolling;
  private boolean loop = true;
  /**
   * Cycles counted by onCycle since the last pause began; -1 once the delay has run out.
   */
  private int delayCounter;
  /**
   * Position of the content's start relative to the padded view; negative values mean it has moved
   * back past the leading edge.
   */
  private int offset;
  /**
   * First character or line that is still at least partly visible, with its position from the
   * content start in startOffset.
   */
  private int startIndex;
  private int startOffset;
  private int direction;
  private int charCount;
  private int lineCount;
  private int itemHeight;
  
  /**
   * Throws on a null font. In mode 2, the initial start delay is 20 times the x argument. The
   * final setSize call measures the content.
   */
  public ScrollingText(int x, int y, int anchor, int width, int height, boolean textMode, String text, String[] lines, ObjectList listModel, TextMeasurer font, int alignment, int scrollMode, int paddingStart, int paddingEnd, int itemGap)
  {
    super(x, y, anchor, width, height);
    if (font == null) {
      throw ExceptionConstants.illegalArgument;
    }
    this.textMode = textMode;
    this.text = text;
    this.lines = lines;
    this.listModel = listModel;
    this.font = font;
    this.alignment = alignment;
    this.scrollMode = scrollMode;
    this.paddingStart = paddingStart;
    this.paddingEnd = paddingEnd;
    this.itemGap = itemGap;
    
    this.paintColor = 0;
    if (scrollMode == 2) {
      this.startDelay = (20 * x);
    } else {
      this.startDelay = 0;
    }
    this.step = 1;
    this.itemHeight = font.lineHeight();
    setSize(width, height);
  }
  
  /**
   * The view length runs along the width in text mode and along the height in line mode, minus
   * both paddings; the layout is recomputed only when content is present.
   */
  public final void setSize(int newWidth, int newHeight)
  {
    super.setSize(newWidth, newHeight);
    if (this.textMode)
    {
      this.viewLength = (newWidth - this.paddingStart - this.paddingEnd);
      if (this.text != null) {
        recalculateLayout();
      }
    }
    else
    {
      this.viewLength = (newHeight - this.paddingStart - this.paddingEnd);
      if ((this.lines != null) || (this.listModel != null)) {
        recalculateLayout();
      }
    }
  }
  
  /**
   * Recomputes the content length and resets the scroll state. For lines, the length is count
   * times (line height + gap) minus one gap, so 3 lines of height 10 with gap 2 give 34. A list
   * gives one line fewer than its size, because element 0 holds the string.
   */
  public synchronized void recalculateLayout()
  {
    if (this.textMode)
    {
      this.textLength = this.font.stringWidth(this.text);
      this.charCount = this.text.length();
    }
    else
    {
      if (this.lines != null) {
        this.lineCount = this.lines.length;
      } else {
        this.lineCount = (this.listModel.size() - 1);
      }
      this.textLength = (this.lineCount * (this.font.lineHeight() + this.itemGap) - this.itemGap);
    }
    // When the content fits, the previous offset and indices are left as they were; the
    // non-scrolling paint path does not read them.
    if (this.textLength > this.viewLength) {
      this.scrolling = true;
    } else {
      this.scrolling = false;
    }
    if (this.scrolling)
    {
      if (this.scrollMode == 0)
      {
        this.offset = 0;
        this.startIndex = 0;
        this.startOffset = 0;
        this.direction = -1;
      }
      else if (this.scrollMode == 1)
      {
        this.offset = this.viewLength;
        this.startIndex = 0;
        this.startOffset = 0;
        this.direction = -1;
      }
      else
      {
        this.offset = 0;
        this.startIndex = 0;
        this.startOffset = 0;
        this.direction = -1;
      }
      this.delayCounter = 0;
    }
  }
  
  /**
   * Counts cycles toward startDelay; the -1 value stops the count while scrolling runs freely.
   */
  protected boolean onCycle()
  {
    boolean changed = super.onCycle();
    if (this.delayCounter != -1) {
      this.delayCounter += 1;
    }
    return changed;
  }
  
  /**
   * Moves the content one step once the delay has elapsed and reports whether it moved.
   */
  protected final boolean update()
  {
    boolean updated = false;
    if ((this.scrolling) && ((this.delayCounter == -1) || (this.delayCounter >= this.startDelay)))
    {
      if (this.delayCounter >= this.startDelay) {
        this.delayCounter = -1;
      }
      this.offset += this.step * this.direction;
      if (this.scrollMode == 2)
      {
        if (this.direction == -1)
        {
          // textLength - -offset equals textLength + offset, the content's end position. With
          // textLength 150 and viewLength 100, the content stops at offset -50, pauses and turns
          // back.
          if (this.textLength - -this.offset <= this.viewLength)
          {
            this.offset = (this.viewLength - this.textLength);
            this.delayCounter = 0;
            this.direction = 1;
          }
        }
        else if (this.offset >= 0)
        {
          // Back at the start: the offset is clamped, a pause begins, the direction turns, and
          // command 513 marks a completed round trip.
          this.offset = 0;
          this.delayCounter = 0;
          this.direction = -1;
          if (this.eventHandler != null) {
            this.eventHandler.commandAction2(this, 513, null, 0);
          }
        }
      }
      else if (-this.offset >= this.textLength)
      {
        // The content has fully scrolled out, so it restarts from the view's far edge at offset
        // viewLength with the indices reset, and 513 is sent. The delay counter stays at -1, so
        // there is no pause before it re-enters.
        this.offset = this.viewLength;
        this.startIndex = 0;
        this.startOffset = 0;
        if (this.eventHandler != null) {
          this.eventHandler.commandAction2(this, 513, null, 0);
        }
      }
      adjustIndices();
      updated = true;
    }
    return updated;
  }
  
  /**
   * Keeps startIndex on the first visible item as the offset moves, crossing at most one item per
   * call. With characters 6 wide, moving from offset -5 to -6 makes 0 + 6 - 1 < 6 true, so
   * startIndex becomes 1 and startOffset becomes 6.
   */
  private void adjustIndices()
  {
    if (this.offset <= 0) {
      if (this.direction == -1)
      {
        int span = this.textMode ? this.font.charWidth(this.text.charAt(this.startIndex)) : this.font.lineHeight() + this.itemGap;
        if (this.startOffset + span - 1 < -this.offset)
        {
          this.startIndex += 1;
          this.startOffset += span;
        }
      }
      else if ((this.direction == 1) && 
        (this.startIndex > 0))
      {
        int span = this.textMode ? this.font.charWidth(this.text.charAt(this.startIndex - 1)) : this.font.lineHeight() + this.itemGap;
        // Moving back, the previous item becomes the first visible one as soon as the current one
        // starts after the view's leading edge.
        if (this.startOffset > -this.offset)
        {
          this.startIndex -= 1;
          this.startOffset -= span;
        }
      }
    }
  }
  
  /**
   * Scrolling content is drawn from startIndex at the current offset inside the padded clip, while
   * content that fits is drawn still with the chosen alignment. Both paths restore the caller's
   * clip.
   */
  protected void paint(GraphicsContext graphics)
  {
    if (this.scrolling)
    {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setColor(this.paintColor);
      if (this.textMode)
      {
        graphics.clipRect(this.paddingStart, 0, this.viewLength, this.height);
        // Characters before startIndex are not drawn; their width is made up by adding startOffset
        // to the x position.
        this.font.drawStringInBox(graphics, this.text, this.startIndex, this.charCount - this.startIndex, this.paddingStart + this.offset + this.startOffset, this.height / 2, 6);
      }
      else
      {
        graphics.clipRect(0, this.paddingStart, this.width, this.viewLength);
        graphics.setColor(this.paintColor);
        int drawX;
        int drawFlags;
        // Alignment 0, 1 or any other value selects x 0, the centre or the right edge, with anchor
        // flags 20, 17 or 24.
        switch (this.alignment)
        {
        case 0: 
          drawX = 0;
          drawFlags = 20;
          break;
        case 1: 
          drawX = this.width / 2;
          drawFlags = 17;
          break;
        default: 
          drawX = this.width;
          drawFlags = 24;
        }
        if (this.lines != null)
        {
          for (int index = this.startIndex; index < this.lineCount; index++) {
            this.font.drawString2(graphics, this.lines[index], drawX, this.paddingStart + this.offset + this.startOffset + (this.itemHeight + this.itemGap) * (index - this.startIndex), drawFlags);
          }
        }
        else
        {
          String first = (String)this.listModel.get(0);
          for (int index = this.startIndex; index < this.lineCount; index++)
          {
            // Each later list element holds two ints that are passed with the shared string to
            // drawStringInBox.
            int[] pos = (int[])this.listModel.get(index + 1);
            int x2 = pos[0];
            int y2 = pos[1];
            this.font.drawStringInBox(graphics, first, x2, y2, drawX, this.paddingStart + this.offset + this.startOffset + (this.itemHeight + this.itemGap) * (index - this.startIndex), drawFlags);
          }
        }
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    else
    {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if (this.textMode)
      {
        graphics.clipRect(this.paddingStart, 0, this.viewLength, this.height);
        // Translating by the leading padding lets the drawing below use coordinates relative to
        // the view.
        graphics.translate(this.paddingStart, 0);
      }
      else
      {
        graphics.clipRect(0, this.paddingStart, this.width, this.viewLength);
        graphics.translate(0, this.paddingStart);
      }
      graphics.setColor(this.paintColor);
      if (this.textMode)
      {
        if (this.text != null) {
          switch (this.alignment)
          {
          case 0: 
            this.font.drawString2(graphics, this.text, 0, this.height / 2, 6);
            break;
          case 1: 
            this.font.drawString2(graphics, this.text, this.width / 2, this.height / 2, 3);
            break;
          default: 
            this.font.drawString2(graphics, this.text, this.width - this.paddingEnd, this.height / 2, 10);
          }
        }
      }
      else
      {
      int base = 0;
      int drawX;
      int drawFlags;
      int drawY;
      switch (this.alignment)
      {
      case 0: 
        drawX = 0;
        drawFlags = 20;
        drawY = 0;
        break;
      case 1: 
        drawX = this.width / 2;
        drawFlags = 17;
        // The block is centred vertically: a height of 100 with a content length of 40 starts at
        // 30.
        drawY = (this.height - this.textLength) / 2;
        break;
      default: 
        drawX = this.width;
        drawFlags = 24;
        drawY = this.height - this.paddingEnd - this.textLength;
      }
      if (this.lines != null) {
        for (int i = 0; i < this.lines.length; i++) {
          this.font.drawString2(graphics, this.lines[i], drawX, drawY + i * (this.itemHeight + this.itemGap), drawFlags);
        }
      } else if (this.listModel != null)
      {
        String first = (String)this.listModel.get(0);
        for (int index = 1; index < this.listModel.size(); index++)
        {
          int[] pos = (int[])this.listModel.get(index);
          int x2 = pos[0];
          int y2 = pos[1];
          this.font.drawStringInBox(graphics, first, x2, y2, drawX, drawY + (index - 1) * (this.itemHeight + this.itemGap), drawFlags);
        }
      }
      }
      // Undoes the translation so the caller's coordinate system is unchanged.
      if (this.textMode) {
        graphics.translate(-this.paddingStart, 0);
      } else {
        graphics.translate(0, -this.paddingStart);
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  public final void setPaintColor(int paintColor)
  {
    this.paintColor = paintColor;
  }
  
  /**
   * Rejects null, then reruns the setter for the current content so its length is remeasured with
   * the new font.
   */
  public final void setFont(TextMeasurer font)
  {
    if (font == null) {
      throw ExceptionConstants.illegalArgument;
    }
    this.font = font;
    if (this.textMode) {
      setText(this.text);
    } else if (this.lines != null) {
      setLines(this.lines);
    } else {
      setListModel(this.listModel);
    }
  }
  
  public final TextMeasurer getFont()
  {
    return this.font;
  }
  
  /**
   * Allowed only in text mode; null text leaves the previous layout values in place.
   */
  public final void setText(String text)
  {
    if (!this.textMode) {
      throw ExceptionConstants.illegalState;
    }
    suspend();
    this.text = text;
    if (text != null) {
      recalculateLayout();
    }
    stop();
  }
  
  /**
   * Allowed only in line mode; it clears any list model so only one line source is set.
   */
  public final void setLines(String[] lines)
  {
    if (this.textMode) {
      throw ExceptionConstants.illegalState;
    }
    suspend();
    this.lines = lines;
    this.listModel = null;
    if (lines != null) {
      recalculateLayout();
    }
    stop();
  }
  
  /**
   * Allowed only in line mode; it clears the string array so only one line source is set.
   */
  public final void setListModel(ObjectList listModel)
  {
    if (this.textMode) {
      throw ExceptionConstants.illegalState;
    }
    suspend();
    this.listModel = listModel;
    this.lines = null;
    if (listModel != null) {
      recalculateLayout();
    }
    stop();
  }
  
  /**
   * Negative delays are rejected; the value is compared with delayCounter, which restarts at 0 at
   * each pause.
   */
  public final void setStartDelay(int startDelay)
  {
    if (startDelay < 0) {
      throw ExceptionConstants.illegalArgument;
    }
    this.startDelay = startDelay;
  }
}
