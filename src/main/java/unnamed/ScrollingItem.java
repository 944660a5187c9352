/*
 * A list entry that can open in place to show more of its own list. Key code 8 records where the
 * entry sits, re-adds it to its list, takes over the panel's key listener and sizes the entry to
 * the room left below it. While the entry is open, keys go to the inherited list handling. Losing
 * focus when fully open starts the close, update then sets atBottom, and the next paint puts the
 * entry back at its old index, restores the listener and resets the viewport.
 */
package unnamed;

public abstract class ScrollingItem extends ScrollList
  implements FlagQuery
{
  /**
   * Collapsed row height; getHeight returns it even while the entry is open.
   */
  public int itemHeight;
  /**
   * Set when too little room is left below, so the open height falls back to the room above the
   * entry.
   */
  protected boolean clipped;
  private int maxHeight;
  private int startScroll;
  private int offsetX;
  private int offsetY2;
  /**
   * Extra height shown when open, on top of itemHeight.
   */
  protected int maxScroll;
  private GroupComponent container2;
  /**
   * Index at which paint reinserts the entry when it closes.
   */
  private int containerIndex;
  /**
   * Panel listener to restore after closing.
   */
  private FlagQuery previousListener;
  /**
   * Parent list's absolute position minus its scroll, used to translate painting while the entry
   * is detached.
   */
  private int anchorX;
  private int anchorY;
  /**
   * True while opening or open, false while closing.
   */
  private boolean scrolling2;
  /**
   * Set by update once the entry has closed; tells paint to reinsert it.
   */
  private boolean atBottom;
  protected String displayText;
  private int labelWidth;
  protected TextMeasurer font2;
  /**
   * Current extra height: 0 when closed, maxScroll when open.
   */
  protected int scrollOffset2;

  protected boolean update()
  {
    super.update();
    if (this.scrolling2)
    {
      // There is no gradual motion: the offset jumps straight to maxScroll when opening and to 0
      // when closing, and update returns true in every case.
      if (this.scrollOffset2 >= this.maxScroll)
        return true;
      this.scrollOffset2 = this.maxScroll;
    }
    else
    {
      if (this.scrollOffset2 <= 0)
        return true;
      this.scrollOffset2 = 0;
      this.atBottom = true;
    }
    return true;
  }

  protected final void paint(GraphicsContext graphics)
  {
    // With no parent, the entry is painted at the saved anchor so it stays where it sat in the
    // list.
    if (this.parentWidget == null)
      graphics.translate(this.anchorX, this.anchorY);
    super.paint(graphics);
    if (this.parentWidget == null)
      graphics.translate(-this.anchorX, -this.anchorY);
    if (this.atBottom)
    {
      this.atBottom = false;
      // Reinsertion holds the same lock as the opening step.
      synchronized (this)
      {
        ((ScrollableList)this.parentWidget).removeItem(this);
        ((ScrollableList)this.container2).insertItem(this, this.containerIndex);
        this.container.setListener(this.previousListener);
        restoreState();
      }
    }
  }

  public boolean isLoaded(int keyCode)
  {
    // While open, the entry owns the panel's listener, so keys go to the inherited list handling.
    if (this.container.getListener() == this)
      return super.isLoaded(keyCode);
    int i = Platform.mapKey(keyCode);
    switch (i)
    {
    case 2:
      if (this.itemCount == 0)
        return true;
      moveUp();
      // Moving the cursor while closed reports 259 with Boolean true and the cursor index, but
      // only when the cursor differs from the selection.
      if ((this.scrollOffset2 == 0) && (this.cursorIndex != this.selectedIndex) && (this.eventHandler != null))
        this.eventHandler.commandAction2(this, 259, new Boolean(true), this.cursorIndex);
      return true;
    case 5:
      if (this.itemCount == 0)
        return true;
      moveDown();
      if ((this.scrollOffset2 == 0) && (this.cursorIndex != this.selectedIndex) && (this.eventHandler != null))
        this.eventHandler.commandAction2(this, 259, new Boolean(true), this.cursorIndex);
      return true;
    case 8:
      if (this.itemCount == 0)
        return true;
      // Opening only starts from fully closed; otherwise the key is still consumed.
      if (this.scrollOffset2 == 0)
      {
        this.container2 = this.parentWidget;
        this.containerIndex = ((ScrollableList)this.parentWidget).indexOfItem(this);
        ComponentPanel panel = this.container;
        this.previousListener = this.container.getListener();
        // Anchor coordinates are the parent's absolute position minus its scroll; e.g. a parent at
        // y 40 scrolled by 100 gives anchorY -60.
        int m = (this.parentWidget instanceof ScrollableList) ? -((ScrollableList)this.parentWidget).getScrollX() : 0;
        this.anchorX = (this.parentWidget.getAbsoluteX() + m);
        int i2 = (this.parentWidget instanceof ScrollableList) ? -((ScrollableList)this.parentWidget).getScrollY() : 0;
        this.anchorY = (this.parentWidget.getAbsoluteY() + i2);
        // Move this item to the top-level container so it can expand over its siblings.
        synchronized (this)
        {
          // container2 is the same list as parentWidget here, so the entry is removed and appended
          // at that list's end, while containerIndex keeps its old slot for the close.
          ScrollableList parentList = (ScrollableList)this.parentWidget;
          ((ScrollableList)this.parentWidget).removeItem(this);
          ((ScrollableList)this.container2).addItem(this);
          panel.setListener(this);
        }
        this.maxScroll = this.startScroll;
        // The open height starts as startScroll and is cut so the bottom stays two pixels inside
        // container2; e.g. height 200, scroll 0, y 150, itemHeight 20 and startScroll 60 give 231
        // > 199 and maxScroll 28. Below lineHeight, maxScroll becomes the smaller of startScroll
        // and y plus the scroll, and clipped is set.
        if (i2 + this.y + this.itemHeight + this.maxScroll - 1 + 2 > this.container2.getHeight() - 1)
        {
          this.maxScroll = (this.container2.getHeight() - 1 - i2 - this.y - this.itemHeight + 1 - 2);
          if (this.maxScroll < this.lineHeight)
          {
            this.maxScroll = Math.min(this.startScroll, this.y - i2);
            this.clipped = true;
          }
        }
        // The entry grows to itemHeight + maxScroll; when maxScroll is cut below startScroll, the
        // viewport shrinks by the difference, e.g. 60 - 28 = 32.
        super.setSize(super.getWidth(), this.maxScroll + this.itemHeight);
        if (this.startScroll > this.maxScroll)
          super.setViewport(this.offsetX, this.offsetY2, this.maxHeight - (this.startScroll - this.maxScroll));
        this.focused = true;
        this.scrolling2 = true;
        // Opening begins from offset 0; update then sets it to maxScroll.
        this.scrollOffset2 = 0;
      }
      return true;
    default:
      return false;
    }
  }

  public boolean isFailed(int keyCode)
  {
    // A detached entry uses the inherited handling; an attached one reuses isLoaded.
    if (this.parentWidget == null)
      return super.isFailed(keyCode);
    return isLoaded(keyCode);
  }

  public boolean isPending(int keyCode)
  {
    if (this.parentWidget == null)
      return super.isPending(keyCode);
    return false;
  }

  protected final void onFocusChanged(boolean hasFocus)
  {
    // Losing focus when fully open starts the close, losing it part-way keeps focused set, and
    // gaining focus clears focused.
    if (!hasFocus)
      if (this.scrollOffset2 == this.maxScroll)
      {
        this.scrolling2 = false;
        this.scrollOffset2 = this.maxScroll;
      }
      else
      {
        this.focused = true;
      }
    else
      this.focused = false;
  }

  protected void onIndexChanged(int index)
  {
    // The shown label is cut to labelWidth with three dots.
    this.displayText = TextUtils.ellipsize(this.font2, (String)this.itemLabels.get(index), this.labelWidth, "...");
  }

  public final void setItems(ObjectList newItems, ObjectList newLabels)
  {
    super.setItems(newItems, newLabels);
    // The label is refreshed only when a selection exists and labels were given.
    if ((this.selectedIndex != -1) && (newLabels != null))
      this.displayText = TextUtils.ellipsize(this.font2, (String)newLabels.get(this.selectedIndex), this.labelWidth, "...");
  }

  /**
   * Undoes the opening: the clip flag is cleared and the full viewport is set again.
   */
  private void restoreState()
  {
    this.clipped = false;
    super.setViewport(this.offsetX, this.offsetY2, this.maxHeight);
  }

  public int getHeight()
  {
    // Layout sees only the collapsed height, not the size set while the entry is open.
    return this.itemHeight;
  }
}
