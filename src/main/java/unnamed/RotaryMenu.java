/*
 * Shows items on an arc of five visible slots around a highlighted centre item, with a label bar
 * above and an optional popup list of sub-entries. The arc turns by one slot per key press. The
 * constructor precomputes the slot offsets, and items are registered by unique id. A rotation
 * builds six ChaseTween children; update removes them as they finish and, once all are done, moves
 * selectedIndex by one and reports the new id with command 260. Confirming reports command 259,
 * either directly or through the popup when the item has entries.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class RotaryMenu extends AbstractAnimatedWidget
  implements CommandListener2
{
  /**
   * Angle kept free at each end of the arc; the slot step is (180 - 2 × margin) / 4.
   */
  private int arcMargin;
  private ObjectList items;
  private int radius;
  private TextMeasurer font;
  /**
   * List position (not id) of the centred item; during a rotation it keeps its old value until
   * every tween has finished.
   */
  private int selectedIndex;
  /**
   * Item id that enter selects before showing, or -1 for none.
   */
  private int pendingIndex;
  /**
   * 0 for a forward rotation, 1 for backward; read when a rotation completes.
   */
  private int direction;
  /**
   * Number of unfinished tweens; 0 means idle and selects the static paint path.
   */
  private int animCount;
  private ChaseTween[] animations;
  /**
   * Item index drawn by each tween, parallel to animations.
   */
  private int[] animIndices;
  private BitmapImage[] labelBackgrounds;
  private BitmapImage centerIcon;
  private BitmapImage dimmedIcon;
  private BitmapImage focusIcon;
  private BitmapImage dimmedFocusIcon;
  private int textColor;
  /**
   * Six (x, y) offsets from the arc centre: slots 0 to 4 are on screen, and slot 5 is where the
   * item rotating in starts.
   */
  private int[][] slotOffsets;
  /**
   * Popup that lists a confirmed item's sub-entries.
   */
  private PopupMenu scroller;

  public RotaryMenu(int left, int top, int menuWidth, int menuHeight, int arcRadius, int margin, TextMeasurer labelFont, int labelColor, BitmapImage centerImage, BitmapImage cursor, BitmapImage[] borders)
  {
    super(1, left, top, menuWidth, menuHeight);
    this.radius = arcRadius;
    this.arcMargin = margin;
    this.font = labelFont;
    this.textColor = labelColor;
    this.selectedIndex = 0;
    this.pendingIndex = -1;
    this.animCount = 0;
    this.items = new ObjectList();
    this.slotOffsets = new int[6][2];
    float[] point = new float[2];
    float[] rotated = new float[2];
    for (int i = 0; i < 6; i++)
    {
      point[0] = 0.0F;
      point[1] = (-arcRadius);
      // The angle argument for slot i is -90 + margin + i × step; e.g. margin 20 gives step 35 and
      // arguments -70, -35, 0, 35, 70 and 105, so slot 2 sits at 0 and slot 5 one step past slot
      // 4.
      ImageTransform.rotatePointF(point, rotated, 1.0F, 1.0F, -90 + margin + i * (180 - margin - margin) / 4);
      this.slotOffsets[i][0] = RandomUtil.roundToInt(rotated[0]);
      this.slotOffsets[i][1] = RandomUtil.roundToInt(rotated[1]);
    }
    // Mirror the left-hand slots onto the right-hand side of the arc.
    for (int j = 0; j < 2; j++)
    {
      // Slots 4 and 3 become x-mirrors of slots 0 and 1, so after rounding the arc is exactly
      // symmetric about slot 2; slot 5 keeps its computed value.
      this.slotOffsets[(4 - j)][0] = (-this.slotOffsets[j][0]);
      this.slotOffsets[(4 - j)][1] = this.slotOffsets[j][1];
    }
    this.scroller = new PopupMenu(labelFont, labelColor, cursor, borders);
    // The popup's choice comes back through commandAction2.
    this.scroller.setEventHandler(this);
    setImages(centerImage, cursor, borders);
  }

  public void setImages(BitmapImage centerImage, BitmapImage cursor, BitmapImage[] borders)
  {
    // With a null centre image nothing is replaced, and the popup's images are not updated either.
    if (centerImage == null)
      return;
    if (this.labelBackgrounds == null)
    {
      // The label strip is loaded and cut only once, into four equal-width pieces; e.g. a
      // 120-pixel strip gives 30-pixel pieces starting at 0, 30, 60 and 90.
      this.labelBackgrounds = new BitmapImage[4];
      BitmapImage strip = BitmapImage.loadFromPath("/theme/menu_label_bg.png");
      int i = strip.getSourceWidth() / 4;
      this.labelBackgrounds[0] = BitmapImage.crop(strip, 0, 0, i, strip.getSourceHeight(), 0);
      this.labelBackgrounds[1] = BitmapImage.crop(strip, i, 0, i, strip.getSourceHeight(), 0);
      this.labelBackgrounds[2] = BitmapImage.crop(strip, i + i, 0, i, strip.getSourceHeight(), 0);
      this.labelBackgrounds[3] = BitmapImage.crop(strip, i + i + i, 0, i, strip.getSourceHeight(), 0);
      BitmapImage unusedStrip = null;
    }
    int i = centerImage.getSourceWidth();
    int j = centerImage.getSourceHeight();
    this.centerIcon = new BitmapImage(centerImage);
    // Side items use a copy scaled to three quarters by integer division, e.g. 40 × 40 becomes 30
    // × 30.
    this.dimmedIcon = new BitmapImage(centerImage).setSize(i * 3 / 4, j * 3 / 4).setFilter(2).render();
    ColorFilter colorFilter = new ColorFilter(1, 0, 100);
    colorFilter.set(centerImage);
    // focusIcon is the colour-filtered image with alpha 102; dimmedFocusIcon scales it the same
    // way dimmedIcon is scaled.
    this.focusIcon = colorFilter.get().setAlpha(102).render();
    this.dimmedFocusIcon = new BitmapImage(this.focusIcon).setSize(i * 3 / 4, j * 3 / 4).setFilter(2).render();
    colorFilter = null;
    this.scroller.setImages(cursor, this.labelBackgrounds);
  }

  public void addItem(int id, String label, BitmapImage icon)
  {
    // Ids must be unique; a duplicate throws before anything is added.
    if (findItemIndex(id) != -1)
      throw ExceptionConstants.illegalArgument;
    ThumbnailJob item = new ThumbnailJob(this, id, label, icon, null);
    this.items.add(item);
    item = null;
  }

  public void addEntryTo(int itemId, int entryId, String label, BitmapImage icon)
  {
    int i = findItemIndex(itemId);
    if (i == -1)
      throw ExceptionConstants.illegalArgument;
    ThumbnailJob item = (ThumbnailJob)this.items.get(i);
    // The entry list is created on the first entry; an item without one is confirmed directly
    // instead of through the popup.
    if (ThumbnailJob.getCallback(item) == null)
      ThumbnailJob.setCallback(item, new ObjectList());
    // Entry layout is id, label, icon in that order, and isLoaded reads it back by these
    // positions.
    Object[] entry = { new Integer(entryId), label, icon };
    ThumbnailJob.getCallback(item).add(entry);
    item = null;
  }

  public void replaceItem(int oldId, int newId, String label, BitmapImage icon)
  {
    int i = findItemIndex(oldId);
    // An unknown old id is ignored, while an old id equal to the new one throws; only the matched
    // item's id, label and icon change, and its position and entries stay.
    if (i == -1)
      return;
    if (oldId == newId)
      throw ExceptionConstants.illegalArgument;
    ThumbnailJob item = (ThumbnailJob)this.items.get(i);
    ThumbnailJob.setIndex(item, newId);
    ThumbnailJob.setLabel(item, label);
    ThumbnailJob.rebuild(item, icon);
  }

  /**
   * Empties the menu; items must be added again before paint or getSelectedId, which both read the
   * selected item.
   */
  public void applyAnchor()
  {
    this.items.clear();
    this.selectedIndex = 0;
    this.pendingIndex = -1;
    this.animCount = 0;
  }

  public int getItemCount()
  {
    return this.items.size();
  }

  public int getSelectedId()
  {
    // Needs at least one item, since it reads the item at selectedIndex.
    return ThumbnailJob.getIndex((ThumbnailJob)this.items.get(this.selectedIndex));
  }

  /**
   * Takes an item id, not a position; enter resolves it.
   */
  public void setPendingIndex(int id)
  {
    this.pendingIndex = id;
  }

  /**
   * Jumps straight to the item with this id and drops any rotation in progress without sending
   * 260; an unknown id throws.
   */
  public void setAlphaValue(int id)
  {
    int i = findItemIndex(id);
    if (i == -1)
      throw ExceptionConstants.illegalArgument;
    cancelAnimations();
    this.animCount = 0;
    this.animations = null;
    this.animIndices = null;
    this.selectedIndex = i;
  }

  public void enter(ComponentPanel panel)
  {
    if (this.pendingIndex != -1)
      setAlphaValue(this.pendingIndex);
    // Slides from the panel's bottom edge up until the menu's bottom meets it; e.g. a 320-high
    // panel and a 100-high menu move y from 320 to 220.
    CurveMotion slideIn = new CurveMotion(1, 2, this.x, panel.getHeight(), this.x, panel.getHeight() - getHeight(), 4, 0.0F, -getHeight() * 0.4F);
    setShowTransitions(slideIn, null, null, 0, null);
    super.attachTo(panel, false, false);
  }

  public void setActive(boolean animated)
  {
    // An open popup is closed first, with the same animation choice.
    if (!this.scroller.isIdle())
      this.scroller.setOpen(animated);
    if (animated)
    {
      // Slides from resting on the screen bottom to just below it; without animation y is set
      // off-screen at once.
      CurveMotion slideOut = new CurveMotion(1, 1, this.x, DisplayManager.getHeight() - getHeight(), this.x, DisplayManager.getHeight(), 4, 0.0F, 0.0F);
      setHideTransitions(slideOut, null, null, 0, null);
    }
    else
    {
      setHideTransitions(null, null, null, 0, null);
      this.y = DisplayManager.getHeight();
    }
    super.finishHiding();
  }

  protected boolean needsReload()
  {
    // Removes the tween children and never asks for a reload.
    cancelAnimations();
    return false;
  }

  protected boolean update()
  {
    boolean bool = false;
    if (this.animCount > 0)
    {
      // Finished tweens are removed and nulled, so each is counted once; paint then draws that
      // tween's item at its own slot offset.
      for (int i = 0; i < this.animations.length; i++)
      {
        if ((this.animations[i] == null) || (!this.animations[i].isFinished()))
          continue;
        removeChild(this.animations[i]);
        this.animations[i] = null;
        this.animCount -= 1;
      }
      // With the last tween done the rotation takes effect: forward adds one and backward
      // subtracts one, with wrapping, and 260 is sent with the new id only if the index moved.
      if (this.animCount == 0)
      {
        int j = this.selectedIndex;
        if (this.direction == 0)
          this.selectedIndex = wrapIndex(this.selectedIndex + 1);
        else if (this.direction == 1)
          this.selectedIndex = wrapIndex(this.selectedIndex - 1);
        if ((j != this.selectedIndex) && (this.eventHandler != null))
          this.eventHandler.commandAction2(this, 260, null, getSelectedId());
        cancelAnimations();
        this.animations = null;
        this.animIndices = null;
      }
      // Any frame with a rotation in progress returns true; idle frames return false.
      bool = true;
    }
    return bool;
  }

  protected void paint(GraphicsContext graphics)
  {
    // Slot offsets are added to (j, k), where j is the horizontal centre and k is radius plus half
    // the height minus half a dimmed icon's height.
    int j = this.width / 2;
    int k = this.radius + this.height / 2 - this.dimmedIcon.getSourceHeight() / 2;
    if (this.animCount == 0)
    {
      // When idle, slots 0 to 4 show the items from two before to two after the selection; a slot
      // that wraps onto the selected item is skipped, and the selected item is drawn last in slot
      // 2 with the full-size centre icon and its source bitmap.
      for (int m = 0; m < 5; m++)
      {
        int n = wrapIndex(this.selectedIndex - 2 + m);
        if (n == this.selectedIndex)
          continue;
        this.dimmedIcon.draw(graphics, j + this.slotOffsets[m][0], k + this.slotOffsets[m][1], 3);
        ThumbnailJob.getThumbnail((ThumbnailJob)this.items.get(n)).draw(graphics, j + this.slotOffsets[m][0], k + this.slotOffsets[m][1], 3);
      }
      this.centerIcon.draw(graphics, j + this.slotOffsets[2][0], k + this.slotOffsets[2][1], 3);
      ThumbnailJob.getSourceBitmap((ThumbnailJob)this.items.get(this.selectedIndex)).draw(graphics, j + this.slotOffsets[2][0], k + this.slotOffsets[2][1], 3);
    }
    else if (this.animCount > 0)
    {
      // During a rotation each tween's item is drawn at the tween's current position, or at its
      // own slot offset once that tween has finished.
      for (int i = 0; i < this.animations.length; i++)
      {
        int i1 = this.animIndices[i];
        ThumbnailJob item = (ThumbnailJob)this.items.get(i1);
        if (this.animations[i] == null)
        {
          this.dimmedIcon.draw(graphics, j + this.slotOffsets[i][0], k + this.slotOffsets[i][1], 3);
          ThumbnailJob.getThumbnail(item).draw(graphics, j + this.slotOffsets[i][0], k + this.slotOffsets[i][1], 3);
          continue;
        }
        this.dimmedIcon.draw(graphics, j + this.animations[i].getCurrentX(), k + this.animations[i].getCurrentY(), 3);
        ThumbnailJob.getThumbnail(item).draw(graphics, j + this.animations[i].getCurrentX(), k + this.animations[i].getCurrentY(), 3);
      }
    }
    ThumbnailJob selectedItem = (ThumbnailJob)this.items.get(this.selectedIndex);
    if ((this.font != null) && (ThumbnailJob.getLabel(selectedItem) != null))
    {
      // The label bar is the text width plus 30, centred on j; e.g. a 60-pixel label gives a
      // 90-pixel bar from j - 45. It sits above the widget's top at y -25 minus half a piece
      // height, with the fourth piece drawn right beneath it.
      int i = this.font.stringWidth(ThumbnailJob.getLabel(selectedItem)) + 30;
      int i2 = -25 - this.labelBackgrounds[0].getSourceHeight() / 2;
      BrowserUtils.drawBar(graphics, j - i / 2, i2, i, this.labelBackgrounds, true);
      this.labelBackgrounds[3].draw(graphics, j, i2 + this.labelBackgrounds[0].getSourceHeight(), 17);
      graphics.setColor(this.textColor);
      this.font.drawString2(graphics, ThumbnailJob.getLabel(selectedItem), j, -25, 3);
    }
    paintChildren(graphics);
  }

  public boolean isLoaded(int keyCode)
  {
    if (super.isLoaded(keyCode))
      return true;
    // Every key the base class declines is consumed here, including keys with no action, because
    // the method ends by returning true; the right soft key hides the menu with animation and
    // sends nothing.
    int i = BrowserUtils.translateKey(keyCode);
    if (keyCode == Platform.softKeyRight)
    {
      setActive(true);
    }
    else
    {
      Object item;
      // Translated codes 2 and 5 rotate, 5 forward; startRotation first completes any rotation
      // already running.
      if ((i == 2) || (i == 5))
      {
        startRotation(i == 5);
      }
      else if ((i == 8) || (keyCode == Platform.softKeyLeft))
        try
        {
          // Confirming is ignored while a rotation runs, so the reported id is the settled centre
          // item.
          if (this.animCount == 0)
          {
            item = (ThumbnailJob)this.items.get(this.selectedIndex);
            // An item without entries hides the menu at once and reports 259 with the centre id.
            // Otherwise the popup is refilled, centred horizontally and placed at this menu's
            // vertical middle.
            if (ThumbnailJob.getCallback((ThumbnailJob)item) == null)
            {
              setActive(false);
              if (this.eventHandler != null)
                this.eventHandler.commandAction2(this, 259, null, getSelectedId());
            }
            else
            {
              this.scroller.applyAnchor();
              for (int k = 0; k < ThumbnailJob.getCallback((ThumbnailJob)item).size(); k++)
              {
                Object[] entry = (Object[])ThumbnailJob.getCallback((ThumbnailJob)item).get(k);
                this.scroller.addItem(((Integer)entry[0]).intValue(), (String)entry[1], (BitmapImage)entry[2]);
              }
              this.scroller.x = ((this.width - this.scroller.getWidth()) / 2);
              this.scroller.y = (getAbsoluteY() + this.height / 2);
              this.scroller.attachTo(getContainer(), false, false);
              item = null;
            }
          }
        }
        catch (Exception exception)
        {
          // Failures while building the popup are printed, and the key still counts as handled.
          exception.printStackTrace();
        }
    }
    return true;
  }

  public boolean isFailed(int keyCode)
  {
    if (super.isFailed(keyCode))
      return true;
    int i = BrowserUtils.translateKey(keyCode);
    // Only codes 2 and 5 act here, by running the same path as isLoaded; every other key is
    // consumed with no effect.
    if ((i != 2) && (i != 5))
      return true;
    return isLoaded(keyCode);
  }

  public boolean isPending(int keyCode)
  {
    // Every key is reported as handled.
    return true;
  }

  public void commandAction2(Widget component, int command, Object data, int value)
  {
    // Any command from a child stops a running refresh timer, even one that causes no other
    // action.
    if (BrowserUtils.isTimerRunning())
      BrowserUtils.setRefreshTimer(false);
    // Only a 259 from the popup matters: the menu hides without animation and forwards 259 with
    // the popup's chosen id, not the centre item's id.
    if ((component == this.scroller) && (command == 259))
    {
      setActive(false);
      if (this.eventHandler != null)
        this.eventHandler.commandAction2(this, 259, null, this.scroller.getSelectedId());
    }
  }

  public void setSize(int newWidth, int newHeight)
  {
    super.setSize(newWidth, newHeight);
    if (isShown())
    {
      // While shown, the menu stays pinned to the screen bottom, and an open popup is re-centred
      // for the new size.
      this.y = (DisplayManager.getHeight() - newHeight);
      if (this.scroller.isShown())
      {
        this.scroller.x = ((newWidth - this.scroller.getWidth()) / 2);
        this.scroller.y = (getAbsoluteY() + newHeight / 2);
      }
    }
  }

  protected void onShow()
  {
  }

  protected void layoutContent()
  {
    cancelAnimations();
  }

  protected void onHide()
  {
  }

  protected void paintBase(GraphicsContext graphics)
  {
  }

  private int wrapIndex(int index)
  {
    // Adds or subtracts the item count once, so an index must be at most one lap out of range;
    // e.g. with 5 items, -1 becomes 4 and 6 becomes 1.
    int i = index;
    if (i < 0)
      i += this.items.size();
    else if (i >= this.items.size())
      i -= this.items.size();
    return i;
  }

  private int findItemIndex(int id)
  {
    // Linear search by id; returns the list position of the first match, or -1.
    int i = -1;
    for (int j = 0; j < this.items.size(); j++)
    {
      if (ThumbnailJob.getIndex((ThumbnailJob)this.items.get(j)) != id)
        continue;
      i = j;
      break;
    }
    return i;
  }

  private void startRotation(boolean forward)
  {
    // Old tween children are removed first, so a new rotation never stacks on the previous one's.
    cancelAnimations();
    // Finish a rotation that is still running before starting a new one.
    if (this.animCount > 0)
    {
      this.animCount = 0;
      int i = this.selectedIndex;
      if (this.direction == 0)
        this.selectedIndex = wrapIndex(this.selectedIndex + 1);
      else if (this.direction == 1)
        this.selectedIndex = wrapIndex(this.selectedIndex - 1);
      if ((i != this.selectedIndex) && (this.eventHandler != null))
        this.eventHandler.commandAction2(this, 260, null, getSelectedId());
      this.animations = null;
      this.animIndices = null;
    }
    // Forward reads items from two before the selection and backward from three before, so both
    // sets cover the items on screen plus the one rotating in; e.g. with selection 4 of 10,
    // forward takes items 2 to 7 and backward takes 1 to 6.
    this.direction = (forward ? 0 : 1);
    int i = forward ? 0 : -1;
    this.animCount = 6;
    this.animIndices = new int[this.animCount];
    this.animations = new ChaseTween[this.animCount];
    for (int j = 0; j < this.animCount; j++)
    {
      int k = wrapIndex(this.selectedIndex - 2 + j + i);
      this.animIndices[j] = k;
      // Forward, the last tween brings the incoming item from slot 5; backward, the first tween
      // brings it from slot 5 mirrored to the left. Every other tween starts at slot j forward or
      // slot j - 1 backward, and each turns by one slot step, negative when forward, e.g. -35 for
      // margin 20.
      if ((forward) && (j == this.animCount - 1))
        this.animations[j] = new ChaseTween(1, this.slotOffsets[5][0], this.slotOffsets[5][1], 0, 0, 2, -(180 - this.arcMargin - this.arcMargin) / 4);
      else if ((!forward) && (j == 0))
        this.animations[j] = new ChaseTween(1, -this.slotOffsets[5][0], this.slotOffsets[5][1], 0, 0, 2, (180 - this.arcMargin - this.arcMargin) / 4);
      else
        this.animations[j] = new ChaseTween(1, this.slotOffsets[(j + i)][0], this.slotOffsets[(j + i)][1], 0, 0, 2, (forward ? -1 : 1) * (180 - this.arcMargin - this.arcMargin) / 4);
      // Each tween becomes a child; update removes it once isFinished reports true.
      addChild(this.animations[j]);
    }
  }

  private void cancelAnimations()
  {
    // Only detaches the tween children; the array and animCount are left for the caller to reset.
    if (this.animations != null)
      for (int i = 0; i < this.animations.length; i++)
        removeChild(this.animations[i]);
  }
}
