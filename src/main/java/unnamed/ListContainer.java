/*
 * Lays out child widgets in a single row or column, keeps one of them selected, and animates
 * scrolling and the sliding of items when children are inserted or removed. Adding places each
 * child after the previous one along the main axis and aligns it on the cross axis, while
 * contentSize tracks the summed sizes and gaps. setSelectedIndex brings the selected child into
 * its visible range through shiftItems, which starts a CurveMotion animation; update then moves
 * the items by the change in the animation's x each frame until it finishes. removeComponent,
 * insertComponent, setSelectedIndex and moveSelection first call finishAnimation, so positions are
 * settled before new ones are computed.
 */
package unnamed;

public class ListContainer extends GroupComponent {
   private boolean horizontal;
   private boolean circular;
   private int alignment;
   private int gap;
   private int startGap;
   private int endGap;
   private int startMargin;
   private int endMargin;
   /**
    * Index of the selected child, or -1 when none is selected.
    */
   private int selectedIndex;
   private TimedAnimation animation;
   /**
    * First child moved by the running animation; -1 moves every child and makes the motion count
    * as scrolling.
    */
   private int animStartIndex;
   /**
    * Animation x value already applied to the items, so each frame only adds the difference from
    * it.
    */
   private int lastAnimOffset;
   /**
    * Sum of child sizes along the main axis plus one gap between each adjacent pair; margins are
    * not included.
    */
   private int contentSize;
   /**
    * Grows as items move toward the start, because update and finishAnimation subtract the applied
    * offset from it.
    */
   private int scrollPosition;
   private boolean smoothScroll;

   public ListContainer(int xPos, int yPos, int wd, int ht, boolean isHorizontal, boolean isCircular, int align) {
      super(1, xPos, yPos, wd, ht);
      this.horizontal = isHorizontal;
      this.circular = isCircular;
      this.alignment = align;
      this.selectedIndex = -1;
      this.animStartIndex = -1;
      this.smoothScroll = true;
   }

   /**
    * Resets contentSize and scrollPosition to zero, so call it before adding children, or
    * contentSize no longer matches them.
    */
   public void setPadding(int itemGap, int firstGapBefore, int lastGapAfter, int firstInset, int lastInset) {
      this.gap = itemGap;
      this.startGap = firstGapBefore;
      this.endGap = lastGapAfter;
      this.startMargin = firstInset;
      this.endMargin = lastInset;
      this.contentSize = 0;
      this.scrollPosition = 0;
   }

   public void setSmoothScroll(boolean v) {
      this.smoothScroll = v;
   }

   /**
    * Positions the child from the last child only, so it relies on the children already sitting
    * back to back. Example in a row with startMargin 5 and gap 4: a first child of width 30 goes
    * at x 5 and gives contentSize 30; a second of width 20 goes at x 39 and contentSize becomes
    * 54.
    */
   public void addComponent(Widget comp) {
      if (this.horizontal) {
         // Alignment 16 puts the child at y 0, 32 against the bottom edge, and any other value
         // centres it.
         if (this.alignment == 16) {
            comp.y = 0;
         } else if (this.alignment == 32) {
            comp.y = this.height - comp.getHeight();
         } else {
            comp.y = (this.height - comp.getHeight()) / 2;
         }

         if (this.children2.size() == 0) {
            comp.x = this.startMargin;
         } else {
            Widget last = (Widget)this.children2.get(this.children2.size() - 1);
            comp.x = last.x + last.getWidth() + this.gap;
         }

         this.contentSize += (this.children2.size() > 0 ? this.gap : 0) + comp.getWidth();
      } else {
         // Alignment 4 puts the child at x 0, 8 against the right edge, and any other value
         // centres it.
         if (this.alignment == 4) {
            comp.x = 0;
         } else if (this.alignment == 8) {
            comp.x = this.width - comp.getWidth();
         } else {
            comp.x = (this.width - comp.getWidth()) / 2;
         }

         if (this.children2.size() == 0) {
            comp.y = this.startMargin;
         } else {
            Widget last = (Widget)this.children2.get(this.children2.size() - 1);
            comp.y = last.y + last.getHeight() + this.gap;
         }

         this.contentSize += (this.children2.size() > 0 ? this.gap : 0) + comp.getHeight();
      }

      super.addComponent(comp);
   }

   /**
    * The children after the removed one are not repositioned directly; they are animated back by
    * the removed size plus one gap. newIndex keeps the same position, clamped to the new last
    * child, and atEnd is true when the removed child was the last.
    */
   public void removeComponent(Widget comp) {
      this.finishAnimation();
      int oldIndex = this.indexOf(comp);
      super.removeComponent(comp);
      // Removing the final child falls back to removeAll, which clears selection, animation and
      // scroll state.
      if (this.getComponentCount() == 0) {
         this.removeAll();
      } else {
         int deltaSize = this.gap + (this.horizontal ? comp.getWidth() : comp.getHeight());
         int newIndex = Math.min(oldIndex, this.getComponentCount() - 1);
         boolean atEnd = oldIndex == this.getComponentCount();
         this.contentSize -= deltaSize;
         if (this.eventHandler != null) {
            this.eventHandler.commandAction2(this, 16385, (Object)null, 0);
         }

         // Clearing selectedIndex first stops setSelectedIndex from returning early when the index
         // stays the same, so attachment and scrolling are recomputed.
         this.selectedIndex = -1;
         this.removeChild(this.animation);
         this.animation = null;
         this.setSelectedIndex(newIndex);
         // Slide the following items into the gap left by the removed one
         if (this.animation == null && !atEnd) {
            this.animation = new CurveMotion(1, 2, 0, 0, -deltaSize, 0, this.smoothScroll ? 5 : 1, -((float)deltaSize) * 0.25F, 0.0F);
            this.addChild(this.animation);
            this.lastAnimOffset = 0;
         }

         // The slide moves children from newIndex on, which are the ones that followed the removed
         // child; when nothing followed, -1 is stored.
         this.animStartIndex = atEnd ? -1 : newIndex;
      }
   }

   /**
    * Ignores a child already present or an index outside 0..count. The new child is placed right
    * after the child at idx - 1, and the children behind it are only pushed forward by the
    * animation started below, by its size plus one gap.
    */
   public void insertComponent(Widget comp, int idx) {
      if (this.indexOf(comp) == -1 && idx >= 0 && idx <= this.getComponentCount()) {
         this.finishAnimation();
         if (this.horizontal) {
            if (this.alignment == 16) {
               comp.y = 0;
            } else if (this.alignment == 32) {
               comp.y = this.height - comp.getHeight();
            } else {
               comp.y = (this.height - comp.getHeight()) / 2;
            }

            if (idx == 0) {
               comp.x = this.startMargin;
            } else {
               Widget last = (Widget)this.children2.get(idx - 1);
               comp.x = last.x + last.getWidth() + this.gap;
            }

            // The gap is counted only when children already exist, as in addComponent.
            this.contentSize += (this.children2.size() > 0 ? this.gap : 0) + comp.getWidth();
         } else {
            if (this.alignment == 4) {
               comp.x = 0;
            } else if (this.alignment == 8) {
               comp.x = this.width - comp.getWidth();
            } else {
               comp.x = (this.width - comp.getWidth()) / 2;
            }

            if (idx == 0) {
               comp.y = this.startMargin;
            } else {
               Widget last = (Widget)this.children2.get(idx - 1);
               comp.y = last.y + last.getHeight() + this.gap;
            }

            this.contentSize += (this.children2.size() > 0 ? this.gap : 0) + comp.getHeight();
         }

         super.insertComponent(comp, idx);
         // Selection and sliding happen only once the list has a container.
         if (this.container != null) {
            int deltaSize = this.gap + (this.horizontal ? comp.getWidth() : comp.getHeight());
            // newIndex is true when the child went in as the last one, in which case nothing has
            // to slide.
            boolean newIndex = idx >= this.getComponentCount() - 1;
            if (this.eventHandler != null) {
               this.eventHandler.commandAction2(this, 16385, (Object)null, 0);
            }

            this.selectedIndex = -1;
            this.removeChild(this.animation);
            this.animation = null;
            this.setSelectedIndex(idx);
            if (this.animation == null && !newIndex) {
               this.animation = new CurveMotion(1, 2, 0, 0, deltaSize, 0, this.smoothScroll ? 5 : 1, ((float)deltaSize) * 0.25F, 0.0F);
               this.addChild(this.animation);
               this.lastAnimOffset = 0;
            }

            // Sliding starts at idx + 1 so the inserted child itself stays where it was placed.
            this.animStartIndex = newIndex ? -1 : idx + 1;
         }

      }
   }

   /**
    * Uses the superclass removal directly, so no slide animation or removal event is produced per
    * child; it always takes index 0 because the list shrinks on each pass.
    */
   public void removeAll() {
      int cc = this.children2.size();

      for (int i = 0; i < cc; ++i) {
         super.removeComponent((Widget)this.children2.get(0));
      }

      this.selectedIndex = -1;
      this.removeChild(this.animation);
      this.animation = null;
      this.lastAnimOffset = 0;
      this.contentSize = 0;
      this.scrollPosition = 0;
   }

   public ObjectList getItems() {
      return this.children2;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Throws for an index outside the children, and reselecting the current index does nothing. The
    * previously selected child is detached, or every child when none was selected, and the new one
    * is attached.
    */
   public void setSelectedIndex(int idx) {
      if (idx >= 0 && idx < this.children2.size()) {
         if (idx == this.selectedIndex) {
            return;
         }

         this.finishAnimation();
         int oldSelected = this.selectedIndex;
         this.selectedIndex = idx;
         if (this.children2.size() > 0) {
            if (oldSelected >= 0) {
               Widget previous = (Widget)this.children2.get(oldSelected);
               if (previous instanceof Attachable) {
                  ((Attachable)previous).detach();
               }
            } else {
               for (int i = 0; i < this.children2.size(); ++i) {
                  Widget item = (Widget)this.children2.get(i);
                  if (item instanceof Attachable) {
                     ((Attachable)item).detach();
                  }
               }
            }
         }

         Widget selected = (Widget)this.children2.get(idx);
         if (selected instanceof Attachable) {
            ((Attachable)selected).attach();
         }

         boolean scrolled = false;
         // The visible range uses the margins for the first or last child and the gaps for the
         // others. Example in a 240-wide row with endGap 10: a child at x 220 of width 30 that is
         // not last gives visEnd 230, so items shift by 230 - 220 - 30 = -20.
         int visStart = idx == 0 ? this.startMargin : this.startGap;
         int visEnd = (this.horizontal ? this.width : this.height) - (idx == this.children2.size() - 1 ? this.endMargin : this.endGap);
         // Scroll so that the selected item lies within the visible range
         if (this.horizontal) {
            if (selected.x < visStart) {
               this.shiftItems(visStart - selected.x, true);
               scrolled = true;
            } else if (selected.x + selected.getWidth() > visEnd) {
               this.shiftItems(visEnd - selected.x - selected.getWidth(), true);
               scrolled = true;
            }
         } else if (selected.y < visStart) {
            this.shiftItems(visStart - selected.y, true);
            scrolled = true;
         } else if (selected.y + selected.getHeight() > visEnd) {
            this.shiftItems(visEnd - selected.y - selected.getHeight(), true);
            scrolled = true;
         }

         // Event 261 is sent with argument -1; event 260 follows at once only when no scroll
         // started, otherwise update sends it when the animation ends.
         if (this.eventHandler != null) {
            this.eventHandler.commandAction2(this, 261, (Object)null, -1);
            if (!scrolled) {
               this.eventHandler.commandAction2(this, 260, (Object)null, 0);
            }
         }

      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   public int getContentSize() {
      return this.contentSize;
   }

   public int getScrollPosition() {
      return this.scrollPosition;
   }

   /**
    * Without circular mode, stepping past either end does nothing; in circular mode the index
    * wraps, so stepping back from -1 selects the last child.
    */
   public void moveSelection(boolean forward) {
      if (this.circular || (!forward || this.selectedIndex < this.children2.size() - 1) && (forward || this.selectedIndex > 0)) {
         this.finishAnimation();
         int newIndex = this.selectedIndex + (forward ? 1 : -1);
         if (this.circular) {
            if (newIndex >= this.children2.size()) {
               newIndex = 0;
            } else if (newIndex < 0) {
               newIndex = this.children2.size() - 1;
            }
         }

         this.setSelectedIndex(newIndex);
      }
   }

   /**
    * Returns true while an animation exists, including the frame in which it finishes and is
    * removed. Each frame adds only the change since the previous frame. Example: offsets 0, 6, 10
    * move the items by 6 and then by 4, and during a scroll scrollPosition drops by the same
    * amounts.
    */
   protected boolean update() {
      boolean result = false;
      if (this.animation != null) {
         if (this.animation.isFinished()) {
            this.removeChild(this.animation);
            this.animation = null;
            if (this.eventHandler != null) {
               this.eventHandler.commandAction2(this, 260, (Object)null, 0);
            }
         } else {
            int newOffset = this.animation.getCurrentX();

            for (int i = 0; i < this.children2.size(); ++i) {
               if (i >= this.animStartIndex) {
                  Widget item = (Widget)this.children2.get(i);
                  if (this.horizontal) {
                     item.x += newOffset - this.lastAnimOffset;
                  } else {
                     item.y += newOffset - this.lastAnimOffset;
                  }
               }
            }

            if (this.animStartIndex < 0) {
               this.scrollPosition -= newOffset - this.lastAnimOffset;
            }

            if (this.eventHandler != null) {
               this.eventHandler.commandAction2(this, 261, (Object)null, this.scrollPosition);
            }

            this.lastAnimOffset = newOffset;
         }

         result = true;
      }

      return result;
   }

   /**
    * Saves the clip, limits it to the list bounds while isClipping is set, and restores it
    * afterwards.
    */
   protected void paint(GraphicsContext g) {
      if (this.children2.size() != 0) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         if (this.isClipping()) {
            g.clipRect(0, 0, this.width, this.height);
         }

         // The selected item is painted last so that it stays on top
         for (int i = 0; i < this.children2.size(); ++i) {
            if (i != this.selectedIndex) {
               super.paintChild(g, (Widget)this.children2.get(i));
            }
         }

         if (this.selectedIndex >= 0 && this.selectedIndex <= this.children2.size() - 1) {
            super.paintChild(g, (Widget)this.children2.get(this.selectedIndex));
         }

         if (this.isClipping()) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }

      }
   }

   private void shiftItems(int offset, boolean smooth) {
      if (offset != 0) {
         // Before anything moves, each Attachable child is shown or hidden according to whether
         // its shifted rectangle overlaps the list's own bounds.
         for (int i = 0; i < this.children2.size(); ++i) {
            Widget item = (Widget)this.children2.get(i);
            if (item instanceof Attachable) {
               if (GraphicsUtil.rectanglesOverlap(0, 0, this.width, this.height, this.horizontal ? item.x + offset : item.x, this.horizontal ? item.y : item.y + offset, item.getWidth(), item.getHeight())) {
                  ((Attachable)item).show();
               } else {
                  ((Attachable)item).hide();
               }
            }
         }

         // The smooth path replaces any running animation with one toward offset and marks it as a
         // scroll; the immediate path moves the children at once without changing scrollPosition.
         if (smooth) {
            this.removeChild(this.animation);
            this.animation = new CurveMotion(1, 2, 0, 0, offset, 0, this.smoothScroll ? 5 : 1, ((float)offset) * 0.25F, 0.0F);
            this.addChild(this.animation);
            this.lastAnimOffset = 0;
            this.animStartIndex = -1;
         } else {
            for (int i = 0; i < this.children2.size(); ++i) {
               Widget comp = (Widget)this.children2.get(i);
               if (this.horizontal) {
                  comp.x += offset;
               } else {
                  comp.y += offset;
               }
            }
         }

      }
   }

   // Jumps a running animation to its end position
   private void finishAnimation() {
      // Applies the part not yet applied, endX minus lastAnimOffset, to the same children update
      // would move. Example: an end of -54 with -40 already applied moves them by -14 more, and
      // during a scroll scrollPosition rises by 14.
      if (this.animation != null) {
         this.removeChild(this.animation);
         int diff = this.animation.getEndX() - this.lastAnimOffset;
         this.animation = null;

         for (int i = 0; i < this.children2.size(); ++i) {
            if (i >= this.animStartIndex) {
               Widget item = (Widget)this.children2.get(i);
               if (this.horizontal) {
                  item.x += diff;
               } else {
                  item.y += diff;
               }
            }
         }

         if (this.animStartIndex < 0) {
            this.scrollPosition -= diff;
         }

         this.lastAnimOffset = 0;
         this.animStartIndex = -1;
      }

   }
}
