/*
 * A scrolling container of BasePanel items with keyboard-driven selection and a drawn vertical
 * scrollbar. Items go in through addItem or insertItem, which attach them as children and, when
 * opaque, also file them in an items list ordered by getSequence; the generic component methods
 * are overridden to throw, so every change goes through these. Up and down game actions move the
 * selection over enabled items and report 514 and 513 to the event handler. update then shifts
 * scrollX and scrollY to bring the selected item into view and moves scrollPosition. paint
 * combines that position with the bounds from recalcLayout to place the scrollbar thumb.
 */
package unnamed;

public class ScrollableList extends GroupComponent implements FlagQuery {

   private boolean hasBorder;

   private int borderColor3;

   private int borderWidth3;

   private boolean borderFilled;

   private boolean useLocalSize;

   /**
    * Only opaque items, kept in ascending getSequence order; this is separate from the child
    * component list.
    */
   private ObjectList items;

   /**
    * Index into items, not into the child components.
    */
   private int selectedIndex;

   private BasePanel selectedItem;

   /**
    * Added to child coordinates when painting, so a negative value moves content left; the public
    * getter returns it negated.
    */
   private int scrollX;

   private int scrollY;

   /**
    * After recalcLayout this is the item with the largest y seen, i.e. the bottom-most item.
    */
   private BasePanel firstItem;

   /**
    * Seeded with the first item if null, then replaced by items whose y is at or above the
    * smallest y seen so far (starting from 0).
    */
   private BasePanel lastItem;

   /**
    * True only while isFailed runs isLoaded, so the selected item is asked through isFailed
    * instead of isLoaded.
    */
   private boolean handlingKey;

   /**
    * update changes no scroll offsets while this is false.
    */
   private boolean scrollEnabled;

   /**
    * Thumb length in pixels, the view height split into maxPosition + 1 pieces.
    */
   private int pageSize;

   /**
    * Thumb step index, clamped to minPosition..maxPosition when painted.
    */
   private int scrollPosition;

   private int stepSize;

   /**
    * Number of rows that do not fit in the view, as worked out by recalcLayout.
    */
   private int maxPosition;

   private int minPosition;

   private int trackLength;

   private int trackOffset;

   private int thumbX;

   /**
    * Size of items at the last full recalcLayout; a matching size skips the recalculation.
    */
   private int itemCount;

   /**
    * minY and maxY are the smallest and largest item y, refreshed on every sorted insert or
    * remove.
    */
   private int minY;

   /**
    * Pixel amount adjustPosition last added to scrollY.
    */
   private int delta;

   /**
    * Whether the last update moved scrollY.
    */
   private boolean selectionChanged;

   private int maxY;

   private boolean showScrollbar;

   private static int trackColor;

   private static int borderRightColor;

   private static int thumbColor;

   private static int arrowColor;

   private static int thumbHighlightColor;

   private static int trackHighlightColor;

   public ScrollableList(int x, int y, int width, int height) {
      super(1, x, y, width, height);
      this.items = new ObjectList();
   }

   /**
    * Clips to the list bounds, paints children shifted by the scroll offsets, then restores
    * translation and clip so siblings paint unaffected.
    */
   protected void paintBase(GraphicsContext graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if(this.isClipping()) {
         graphics.clipRect(0, 0, this.width, this.height);
      }

      graphics.translate(this.scrollX, this.scrollY);
      this.paintChildren(graphics);
      graphics.translate(-this.scrollX, -this.scrollY);
      if(this.isClipping()) {
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   /**
    * Brings the selected item into view and returns whether a scroll offset changed; it does
    * nothing unless scrolling is enabled and the selection is still a child.
    */
   protected boolean update() {
      boolean changed = false;
      if(this.scrollEnabled) {
         BasePanel item = this.selectedItem;
         int oldScrollX = this.scrollX;
         int oldScrollY = this.scrollY;
         if(item != null && this.indexOfItem(item) != -1) {
            int itemX = item.x;
            int itemY = item.y;
            int itemWidth = item.getWidth();
            int itemHeight;
            // A ScrollingItem is measured by its itemHeight field rather than its full height.
            if(item instanceof ScrollingItem) {
               itemHeight = ((ScrollingItem)item).itemHeight;
            } else {
               itemHeight = item.getHeight();
            }

            if(this.scrollX + itemX < 0) {
               this.scrollX = -itemX;
               changed = true;
            } else if(this.scrollX + itemX + itemWidth - 1 > this.width - 1) {
               this.scrollX = this.width - itemX - itemWidth;
               if(this.scrollX + itemX < 0) {
                  this.scrollX = -itemX;
               }

               changed = true;
            }

            if(this.scrollY + itemY < 0) {
               this.scrollY = -itemY;
               changed = true;
            } else if(this.scrollY + itemY + itemHeight - 1 > this.height - 1) {
               this.scrollY = this.scrollY - itemHeight - 4;
               if(this.scrollY + itemY < 0) {
                  this.scrollY = -itemY;
               }

               changed = true;
            }

            int index = this.items.indexOf(item);
            if(this.scrollY != oldScrollY) {
               this.selectionChanged = true;
               changed = true;
            } else {
               this.selectionChanged = false;
            }

            // A larger scrollY means content moved down, i.e. the selection went up, so the thumb
            // steps back and adjustPosition adds a per-position amount.
            if(this.scrollY > oldScrollY) {
               this.scrollUp();
               this.adjustPosition(-1, index);
            } else if(this.scrollY < oldScrollY) {
               this.scrollDown();
               this.adjustPosition(1, index);
            }

            // Content at its top puts the thumb at 0, and selecting the lowest item puts it at the
            // end.
            if(this.scrollY == -this.minY) {
               this.scrollPosition = 0;
            } else if(item.y == this.maxY) {
               this.scrollPosition = this.maxPosition;
            }

            // Once the bottom-most item's lower edge fits in the view, everything below is shown,
            // so the thumb goes to the end.
            if(this.firstItem != null && this.firstItem.y + this.firstItem.getHeight() + this.scrollY <= this.height - 1) {
               this.scrollPosition = this.maxPosition;
            }

            // Later checks override earlier ones, so selecting lastItem always leaves the thumb at
            // minPosition.
            if(this.lastItem == this.selectedItem) {
               this.scrollPosition = this.minPosition;
            }
         }
      }

      return changed;
   }

   private void updateExtremes() {
      this.updateMinY();
      this.updateMaxY();
   }

   /**
    * On an empty list minY keeps its previous value; updateMaxY behaves the same.
    */
   private void updateMinY() {
      Object previous = null;

      for(int i = 0; i < this.items.size(); ++i) {
         BasePanel item = (BasePanel)this.items.get(i);
         if(i == 0) {
            this.minY = item.y;
         }

         if(this.minY > item.y) {
            this.minY = item.y;
         }
      }

   }

   private void updateMaxY() {
      Object previous = null;

      for(int i = 0; i < this.items.size(); ++i) {
         BasePanel item = (BasePanel)this.items.get(i);
         if(i == 0) {
            this.maxY = item.y;
         }

         if(this.maxY < item.y) {
            this.maxY = item.y;
         }
      }

   }

   /**
    * For upward moves only, measures the vertical span of the items before index (top of the
    * highest to bottom of the lowest) and scrolls by that span divided by scrollPosition. Example:
    * items at y 0..60, the last 20 high, give span 80; at position 4 delta is 20, and at position
    * 0 the whole 80 is added.
    */
   private void adjustPosition(int direction, int index) {
      int lastHeight = 0;
      int minItemY = 0;
      int maxItemY = 0;
      if(direction < 0 && index != -1) {
         for(int i = 0; i < index; ++i) {
            BasePanel item = (BasePanel)this.items.get(i);
            if(i == 0) {
               minItemY = item.y;
               maxItemY = item.y;
            }

            if(minItemY > item.y) {
               minItemY = item.y;
            }

            if(maxItemY < item.y) {
               maxItemY = item.y;
               lastHeight = item.getHeight();
            }
         }

         if(this.scrollPosition != 0) {
            this.delta = (maxItemY + lastHeight - minItemY) / this.scrollPosition;
         } else {
            this.delta = maxItemY + lastHeight - minItemY;
         }

         this.scrollY += this.delta;
         if(this.scrollY == -this.minY) {
            this.scrollPosition = 0;
         }
      }

   }

   /**
    * Advances the thumb only while the selected item's bottom is inside the view, clamped to
    * maxPosition. If it reaches the end while the bottom-most item still overhangs, it backs off
    * by the number of whole item heights hidden, at least 1. Example: view 100, item at y 120
    * height 20, scrollY -20 overhang 120 - 99 = 21, giving 1.
    */
   private void scrollDown() {
      if(this.selectedItem.y + this.scrollY + this.selectedItem.getHeight() <= this.height - 1) {
         int position = this.scrollPosition;
         ++position;
         if(position >= this.maxPosition) {
            this.scrollPosition = this.maxPosition;
         } else {
            this.scrollPosition = position;
         }

         if(this.scrollPosition == this.maxPosition && this.firstItem.y + this.firstItem.getHeight() + this.scrollY > this.height - 1) {
            int hiddenRows = (this.firstItem.y + this.firstItem.getHeight() + this.scrollY - (this.height - 1)) / this.firstItem.getHeight();
            if(hiddenRows == 0) {
               hiddenRows = 1;
            }

            this.scrollPosition -= hiddenRows;
         }

      }
   }

   /**
    * Mirror of scrollDown: steps back one position, not below minPosition, under the same
    * visibility condition.
    */
   private void scrollUp() {
      if(this.selectedItem.y + this.scrollY + this.selectedItem.getHeight() <= this.height - 1) {
         int position = this.scrollPosition;
         --position;
         if(position < this.minPosition) {
            this.scrollPosition = this.minPosition;
         } else {
            this.scrollPosition = position;
         }

      }
   }

   // Recomputes the scrollbar geometry when the number of items has changed.
   private void recalcLayout() {
      // itemCount is updated just below, so the layout is rebuilt only after an insertion or
      // removal, not after items move.
      if(this.items.size() != this.itemCount) {
         int index = 0;
         int rowCount = 1;
         boolean wrapped = false;
         Object topItem = null;
         Object bottomItem = null;
         Object currentItem = null;
         this.firstItem = null;
         int initialRowCount = rowCount;
         int lastVisibleIndex = 0;
         int rowStart = 0;
         int maxItemY = 0;
         int minItemY = 0;
         int visibleRows = 0;
         boolean overflowFound = false;
         int rowEnd = 0;
         int viewHeight = this.height;
         int selectedPos = this.items.indexOf(this.selectedItem);
         this.itemCount = this.items.size();
         if(selectedPos == -1) {
            index = 0;
         }

         // Counts rows: an item whose top is below the bottom of the lowest item seen so far
         // starts a new row; an item at or above the current lowest one is treated as that item.
         for(index = 0; index < this.items.size(); ++index) {
            BasePanel item = (BasePanel)this.items.get(index);
            if(this.firstItem == null) {
               this.firstItem = item;
            }

            if(this.lastItem == null) {
               this.lastItem = item;
            }

            if(item.y <= this.firstItem.y) {
               item = this.firstItem;
            }

            if(item.y > this.firstItem.y + this.firstItem.getHeight()) {
               ++rowCount;
            }

            if(maxItemY < item.y) {
               maxItemY = item.y;
               this.firstItem = item;
            }

            if(minItemY >= item.y) {
               minItemY = item.y;
               this.lastItem = item;
            }

            // At the first point where the lowest item reaches the view bottom, the previous index
            // and row count are recorded as the last fully visible ones.
            if(this.firstItem.y + this.firstItem.getHeight() >= viewHeight && !overflowFound) {
               overflowFound = true;
               lastVisibleIndex = index - 1;
               visibleRows = rowCount - 1;
            }
         }

         // No overflow found means every row fits, so visibleRows equals rowCount and maxPosition
         // becomes 0.
         if(lastVisibleIndex == 0) {
            lastVisibleIndex = this.items.size() - 1;
            visibleRows = rowCount;
         }

         BasePanel candidate = null;
         index = 0;
         if(lastVisibleIndex > this.items.size() - 1) {
            lastVisibleIndex = this.items.size() - 1;
         }

         // Reached for an empty list (size - 1 is -1) or an overflow at the very first item;
         // scrollbar values are then left as they were.
         if(lastVisibleIndex == -1) {
            return;
         }

         BasePanel lastVisible = (BasePanel)this.items.get(lastVisibleIndex);
         // A selected item reaching lower than the last visible one stands in for it, so the
         // visible bottom follows the selection.
         if(lastVisible != this.selectedItem && this.selectedItem != null && lastVisible.y + lastVisible.getHeight() < this.selectedItem.y + this.selectedItem.getHeight()) {
            lastVisible = this.selectedItem;
         }

         int visibleBottom = lastVisible.y + lastVisible.getHeight();
         int contentBottom = this.firstItem.y + this.firstItem.getHeight();
         int previousMax = this.maxPosition;
         int previousPosition = this.scrollPosition;
         // Example: 7 rows with 4 visible gives maxPosition 3, so in a 100-pixel view pageSize and
         // stepSize are 100 / 4 = 25.
         this.maxPosition = rowCount - visibleRows;
         this.minPosition = 0;
         // From here lastVisibleIndex holds the pixel distance from the visible bottom down to the
         // content bottom.
         lastVisibleIndex = contentBottom - visibleBottom;
         if(this.maxPosition > 1) {
            this.pageSize = viewHeight / (this.maxPosition + 1);
         } else {
            this.pageSize = viewHeight / (this.maxPosition + 1);
         }

         this.stepSize = this.pageSize;
         if(lastVisibleIndex > 0) {
            if(this.selectedItem != null) {
               if(this.scrollY == -this.minY) {
                  this.scrollPosition = 0;
               } else if(this.selectedItem.y == this.firstItem.y) {
                  this.scrollPosition = this.maxPosition;
               }
            }
         } else if(this.selectedItem != null) {
            if(this.scrollY == -this.minY) {
               this.scrollPosition = 0;
            } else if(this.selectedItem.y == this.firstItem.y) {
               this.scrollPosition = this.maxPosition;
            }
         }

         // Keeps an earlier position valid when the list shrank.
         if(this.scrollPosition > this.maxPosition) {
            this.scrollPosition = this.maxPosition;
         }
      }

   }

   /**
    * Generic child methods throw so children are only changed through the item methods, which call
    * the superclass versions and keep items in step.
    */
   public final void addComponent(Widget widget) {
      throw ExceptionConstants.runtime;
   }

   public final int indexOf(Widget widget) {
      throw ExceptionConstants.runtime;
   }

   public final Widget getComponent(int index) {
      throw ExceptionConstants.runtime;
   }

   public final void insertComponent(Widget widget, int index) {
      throw ExceptionConstants.runtime;
   }

   public final void removeComponent(Widget widget) {
      throw ExceptionConstants.runtime;
   }

   public final void removeAll() {
      throw ExceptionConstants.runtime;
   }

   public final int getComponentCount() {
      throw ExceptionConstants.runtime;
   }

   /**
    * Returns the item's index in items, or -1 for a non-opaque item, which stays a child but is
    * never selectable.
    */
   public final synchronized int addItem(BasePanel item) {
      super.addComponent(item);
      item.setParentWidget(this);
      return this.insertSorted(item);
   }

   /**
    * Returns the position among child components, which can differ from the position in items.
    */
   public final int indexOfItem(BasePanel item) {
      if(item == null) {
         throw ExceptionConstants.illegalArgument;
      } else {
         return super.indexOf(item);
      }
   }

   /**
    * index places the child; its place in items still follows its sequence.
    */
   public final synchronized int insertItem(BasePanel item, int index) {
      if(item == null) {
         throw ExceptionConstants.illegalArgument;
      } else {
         super.insertComponent(item, index);
         setOwner(item, this);
         return this.insertSorted(item);
      }
   }

   /**
    * Keeps selectedIndex on the same item: removing the selection clears it, and removing an
    * earlier item shifts the index, e.g. selected 3 and removed 1 gives 2.
    */
   public final synchronized void removeItem(BasePanel item) {
      if(item == null) {
         throw ExceptionConstants.illegalArgument;
      } else {
         int removedIndex = this.items.indexOf(item);
         super.removeComponent(item);
         setOwner(item, (ScrollableList)null);
         this.removeSorted(item);
         if(item == this.selectedItem) {
            this.selectedItem = null;
            this.selectedIndex = 0;
         } else if(removedIndex != -1 && removedIndex < this.selectedIndex) {
            --this.selectedIndex;
         }
      }
   }

   /**
    * Negated so a positive value means the content is scrolled left or up.
    */
   public final int getScrollX() {
      return -this.scrollX;
   }

   public final int getScrollY() {
      return -this.scrollY;
   }

   public final void resetScroll() {
      this.scrollX = 0;
      this.scrollY = 0;
   }

   /**
    * Inside another ScrollableList, the parent's scroll offset is added so the reported position
    * follows the parent's scrolling.
    */
   public int getAbsoluteX() {
      int offset = 0;
      if(this.parentWidget != null && this.parentWidget instanceof ScrollableList) {
         offset = -((ScrollableList)this.parentWidget).getScrollX();
      }

      if(this.parentWidget == null) {
         return offset + super.getAbsoluteX();
      } else {
         return offset + super.getAbsoluteX();
      }
   }

   public int getAbsoluteY() {
      int offset = 0;
      if(this.parentWidget != null && this.parentWidget instanceof ScrollableList) {
         offset = -((ScrollableList)this.parentWidget).getScrollY();
      }

      return offset + super.getAbsoluteY();
   }

   /**
    * Setting a plain background colour turns off the gradient border drawn in paint.
    */
   public final void setBackgroundColor(int color) {
      super.setBackgroundColor(color);
      this.hasBorder = false;
   }

   /**
    * Throws on an empty list. With no selection it selects item 0 without checking it is enabled;
    * otherwise it walks forward past disabled items, stays put at the end, and reports the
    * deselection before the new selection.
    */
   public void selectNext() {
      if(this.countComponents() == 0) {
         throw ExceptionConstants.illegalState;
      } else {
         if(this.selectedItem == null) {
            this.selectedIndex = 0;
         } else {
            int index = this.selectedIndex;

            do {
               ++index;
               if(index > this.items.size() - 1) {
                  return;
               }
            } while(!((BasePanel)this.items.get(index)).isEnabled() && index <= this.items.size() - 1);

            this.deselectItem(this.selectedItem);
            this.selectedIndex = index;
         }

         this.selectItem((BasePanel)this.items.get(this.selectedIndex));
      }
   }

   /**
    * Walks backward past disabled items and stays put at the start.
    */
   public void selectPrevious() {
      if(this.countComponents() == 0) {
         throw ExceptionConstants.illegalState;
      } else {
         if(this.selectedItem == null) {
            this.selectedIndex = 0;
         } else {
            int index = this.selectedIndex;

            do {
               if(--index == -1) {
                  return;
               }
            } while(!((BasePanel)this.items.get(index)).isEnabled() && index >= 0);

            ScrollableList parentPanel = this.selectedItem.getParentPanel();
            // Moving into an item under another parent panel resets that scrolled panel back to
            // its origin first.
            if(parentPanel != ((BasePanel)this.items.get(index)).getParentPanel() && (parentPanel.getScrollX() != 0 || parentPanel.getScrollY() != 0)) {
               parentPanel.resetScroll();
            }

            this.deselectItem(this.selectedItem);
            this.selectedIndex = index;
         }

         // Only when items is empty does the index exceed the end, and then the request goes to
         // the parent list.
         if(this.selectedIndex > this.items.size() - 1) {
            if(this.parentWidget != null) {
               ((ScrollableList)this.parentWidget).selectPrevious();
            }
         } else {
            this.selectItem((BasePanel)this.items.get(this.selectedIndex));
         }
      }
   }

   /**
    * Clears the item's dirty flag and reports 514 with the item.
    */
   private void deselectItem(BasePanel item) {
      if(item != null) {
         item.dirty = false;
         this.selectedItem = null;
         if(this.eventHandler != null) {
            this.eventHandler.commandAction2(this, 514, item, 0);
         }

      }
   }

   /**
    * Sets the item's dirty flag and reports 513 with the item.
    */
   private void selectItem(BasePanel item) {
      if(item != null) {
         this.selectedItem = item;
         this.selectedItem.dirty = true;
         if(this.eventHandler != null) {
            this.eventHandler.commandAction2(this, 513, item, 0);
         }

      }
   }

   static void setOwner(BasePanel item, ScrollableList owner) {
      item.setParentWidget(owner);
   }

   /**
    * Inserts before the first item with a larger sequence, so equal sequences keep arrival order:
    * with [1,3,3], a new 3 goes to index 3 and a new 2 to index 1.
    */
   int insertSorted(BasePanel item) {
      if(item == null) {
         throw ExceptionConstants.illegalArgument;
      } else if(item.opaque) {
         int sequence = item.getSequence();

         for(int i = 0; i < this.items.size(); ++i) {
            if(sequence < ((BasePanel)this.items.get(i)).getSequence()) {
               this.items.insert(item, i);
               this.updateExtremes();
               return i;
            }
         }

         this.items.add(item);
         this.updateExtremes();
         return this.items.size() - 1;
      } else {
         return -1;
      }
   }

   void removeSorted(BasePanel item) {
      if(item != null) {
         if(item.opaque) {
            this.items.remove(item);
            this.updateExtremes();
         }

      }
   }

   /**
    * Non-opaque items are ignored. An opaque item not in items is still selected and reported
    * before illegalArgument is thrown.
    */
   public final void focusItem(BasePanel item) {
      if(item.opaque) {
         if(this.selectedItem != null) {
            this.deselectItem(this.selectedItem);
         }

         this.selectItem(item);

         for(int i = 0; i < this.items.size(); ++i) {
            if(this.items.get(i) == item) {
               this.selectedIndex = i;
               return;
            }
         }

         throw ExceptionConstants.illegalArgument;
      }
   }

   /**
    * The selected item gets the key first (isFailed instead when handlingKey is set). Otherwise
    * these five key codes are left unhandled, game action 1 moves the selection back, and game
    * action 6 moves it forward.
    */
   public boolean isLoaded(int keyCode) {
      if(this.isSuspended()) {
         return false;
      } else {
         boolean handled = false;
         if(this.selectedItem != null) {
            if(!this.handlingKey) {
               handled = this.selectedItem.isLoaded(keyCode);
            } else {
               handled = this.selectedItem.isFailed(keyCode);
            }
         }

         if(handled) {
            return true;
         } else {
            switch(keyCode) {
            case 50:
            case 52:
            case 53:
            case 54:
            case 56:
               return false;
            default:
               switch(Platform.getGameAction2(keyCode)) {
               case 1:
                  this.selectPrevious();
                  return true;
               case 6:
                  this.selectNext();
                  return true;
               default:
                  return false;
               }
            }
         }
      }
   }

   /**
    * Key handling here only passes the key to the selected item, and only while not suspended and
    * inside a container.
    */
   public boolean isPending(int keyCode) {
      if(this.isSuspended()) {
         return false;
      } else {
         int unusedCount = 0;
         if(this.container == null) {
            return false;
         } else {
            switch(keyCode) {
            default:
               switch(Platform.getGameAction2(keyCode)) {
               default:
                  if(this.selectedItem != null) {
                     return this.selectedItem.isPending(keyCode);
                  }

                  return false;
               }
            }
         }
      }
   }

   /**
    * Runs the same navigation as isLoaded, but makes the selected item receive isFailed; the flag
    * is reset afterwards.
    */
   public boolean isFailed(int keyCode) {
      if(this.isSuspended()) {
         return false;
      } else {
         boolean handled = false;
         this.handlingKey = true;
         handled = this.isLoaded(keyCode);
         this.handlingKey = false;
         return handled;
      }
   }

   /**
    * Draws the border gradient, the clipped children, then a 4-pixel scrollbar at the right edge.
    * recalcLayout runs here, so the scrollbar geometry is refreshed at paint time.
    */
   protected final void paint(GraphicsContext graphics) {
      int originX = 0;
      int thumbY = 0;
      int paintWidth = this.width;
      int paintHeight = this.height;
      if(this.hasBorder) {
         if(this.useLocalSize) {
            GraphicsUtil.drawGradient(graphics, 0, 0, paintWidth, paintHeight, this.borderColor3, this.borderWidth3, this.borderFilled, -1);
         } else {
            GraphicsUtil.drawGradient(graphics, 0, 0, this.width, this.height, this.borderColor3, this.borderWidth3, this.borderFilled, -1);
         }
      }

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if(this.isClipping()) {
         graphics.clipRect(0, 0, paintWidth, paintHeight);
      }

      this.paintBase(graphics);
      if(this.isClipping()) {
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      if(this.showScrollbar) {
         this.trackLength = this.height;
         this.thumbX = this.width - 4;
         graphics.setColor(trackColor);
         graphics.fillRect(this.thumbX, this.trackOffset, 4, this.trackLength - 1);
         this.recalcLayout();
         if(this.scrollPosition > this.maxPosition) {
            this.scrollPosition = this.maxPosition;
         } else if(this.scrollPosition < this.minPosition) {
            this.scrollPosition = this.minPosition;
         }

         // Example: stepSize 25 at position 2 gives thumbY 50; at the last position the thumb is
         // pinned so its bottom meets the track end.
         thumbY = this.trackOffset + this.scrollPosition * this.stepSize;
         if(this.scrollPosition == this.maxPosition) {
            thumbY = this.trackOffset + this.trackLength - this.pageSize;
         } else if(this.scrollPosition == this.minPosition) {
            thumbY = this.trackOffset;
         }

         graphics.setColor(arrowColor);
         graphics.fillRect(this.thumbX, thumbY, 4, this.pageSize);
         graphics.setColor(thumbHighlightColor);
         graphics.drawLine(this.width - 4, thumbY, this.width - 4, thumbY + this.pageSize - 1);
         graphics.setColor(trackHighlightColor);
         graphics.drawLine(this.width, thumbY, this.width, thumbY + this.pageSize - 1);
         graphics.setColor(thumbColor);
         graphics.drawLine(this.width - 1, this.trackOffset, this.width - 1, this.trackOffset + this.trackLength - 1);
         graphics.setColor(borderRightColor);
         graphics.drawLine(this.width - 4 - 1, this.trackOffset, this.width - 4 - 1, this.trackOffset + this.trackLength - 1);
      }

   }
}
