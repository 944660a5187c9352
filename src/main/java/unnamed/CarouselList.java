/*
 * Scrolls a strip of fixed-size items along one axis so that the selected item sits in a centered
 * slot, with solid or translucent bands covering the space on either side. selectPrevious and
 * selectNext only set targetIndex and scrollDirection. Each later update call moves scrollPosition
 * toward the target and recomputes selectedIndex, and on arrival it snaps exactly and reports
 * event 260 to the handler. paint derives every item's position from scrollPosition and
 * centerOffset, and setBackground recomputes centerOffset, so it must run before scrollPosition is
 * based on it.
 */
package unnamed;

public class CarouselList extends Widget {
   // 0: items run horizontally, otherwise vertically
   private int orientation;
   /**
    * Extent of one item along the scroll axis, in pixels. It is also the per-update step when not
    * translucent.
    */
   private int itemSize;
   private TextMeasurer font;
   /**
    * When true, the side bands are a pre-built alpha image drawn over the items and scrolling
    * moves scrollStep pixels per update. When false, the bands are solid fills painted before the
    * items and each update jumps a whole item.
    */
   private boolean translucent;
   private int textColor;
   /**
    * Percentage from 0 to 100, not a 0-255 channel value.
    */
   private byte backgroundAlpha;
   /**
    * Holds the alpha-scaled color when not translucent and the raw color when translucent.
    */
   private int backgroundColor;
   private ObjectList items;
   private BitmapImage edgeImage;
   /**
    * Distance from the widget's leading edge to the centered slot, (width - itemSize) / 2 when
    * horizontal; for example (100 - 40) / 2 = 30.
    */
   private int centerOffset;
   private int selectedIndex;
   private int targetIndex;
   // -1 or 1 while scrolling toward targetIndex, 0 when idle
   private int scrollDirection;
   /**
    * Pixel position of item 0's leading edge; item i is exactly centered when this equals
    * centerOffset - i * itemSize.
    */
   private int scrollPosition;
   private int scrollStep;

   public CarouselList(int kind, int left, int top, int width, int height, int orientation, int itemSize, TextMeasurer font, boolean translucent) {
      this(kind, left, top, width, height, orientation, itemSize, font, translucent, 0, (byte)80);
   }

   /**
    * An alpha outside 0..100 throws before any field is set. translucent must be assigned before
    * setBackground, which reads it, and scrollPosition is taken from the centerOffset that
    * setBackground just computed, so item 0 starts centered.
    */
   public CarouselList(int kind, int left, int top, int width, int height, int orientation, int itemSize, TextMeasurer font, boolean translucent, int background, byte alpha) {
      super(kind, left, top, width, height);
      if(alpha >= 0 && alpha <= 100) {
         this.orientation = orientation;
         this.itemSize = itemSize;
         this.font = font;
         this.translucent = translucent;
         this.setColor(16777215);
         this.setBackground(background, alpha);
         this.items = new ObjectList();
         this.targetIndex = -1;
         this.selectedIndex = -1;
         this.scrollDirection = 0;
         this.scrollPosition = this.centerOffset;
         this.scrollStep = 6;
      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   /**
    * Keeps the same item centered across a resize by shifting scrollPosition by the change in
    * centerOffset. For example, width 100 to 120 with itemSize 40 moves centerOffset from 30 to 40
    * and scrollPosition by 10. Rebuilding the background also regenerates the edge image at the
    * new size.
    */
   public void setSize(int width, int height) {
      super.setSize(width, height);
      int oldCenterOffset = this.centerOffset;
      this.setBackground(this.backgroundColor, this.backgroundAlpha);
      this.scrollPosition += this.centerOffset - oldCenterOffset;
   }

   /**
    * Advances one animation step; returns true on every step while a scroll is in progress and
    * false when idle.
    */
   protected boolean update() {
      // Moving back, the content shifts toward the trailing edge until the target's leading edge
      // reaches centerOffset, then snaps there so a step that overshoots never leaves the item
      // off-center.
      if(this.scrollDirection == -1) {
         this.scrollPosition += this.translucent?this.scrollStep:this.itemSize;
         if(this.scrollPosition + this.targetIndex * this.itemSize >= this.centerOffset) {
            this.scrollPosition = this.centerOffset - this.targetIndex * this.itemSize;
            this.scrollDirection = 0;
            this.selectedIndex = this.targetIndex;
            if(this.eventHandler != null) {
               this.eventHandler.commandAction2(this, 260, null, this.selectedIndex);
            }
         } else {
            // Rounds up, so selectedIndex keeps the item being left until the snap. Going from 2
            // to 1 with centerOffset 30, itemSize 40 and scrollPosition -44 gives 74 / 40 = 1,
            // plus 1 for the remainder, so 2.
            this.selectedIndex = (this.centerOffset - this.scrollPosition) / this.itemSize + ((this.centerOffset - this.scrollPosition) % this.itemSize == 0?0:1);
         }

         return true;
      } else if(this.scrollDirection == 1) {
         this.scrollPosition -= this.translucent?this.scrollStep:this.itemSize;
         // Reduces to scrollPosition + targetIndex * itemSize <= centerOffset, and the snap below
         // equals centerOffset - targetIndex * itemSize, the same centered position as the
         // backward case.
         if(this.scrollPosition + this.targetIndex * this.itemSize + this.itemSize - 1 <= this.centerOffset + this.itemSize - 1) {
            this.scrollPosition = this.centerOffset + this.itemSize - 1 - (this.targetIndex * this.itemSize + this.itemSize - 1);
            this.scrollDirection = 0;
            this.selectedIndex = this.targetIndex;
            if(this.eventHandler != null) {
               this.eventHandler.commandAction2(this, 260, null, this.selectedIndex);
            }
         } else {
            // Rounds down, which again keeps the item being left selected until arrival; going
            // from 1 to 2 at scrollPosition -16 gives 46 / 40 = 1.
            this.selectedIndex = (this.centerOffset - this.scrollPosition) / this.itemSize;
         }

         return true;
      } else {
         return false;
      }
   }

   protected void paint(GraphicsContext g) {
      // Solid bands are painted first so items crossing the edges are drawn over them; in
      // translucent mode the edge image is painted last instead, over the items.
      if(!this.translucent) {
         if(this.orientation == 0) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.centerOffset, this.height);
            g.fillRect(this.width - this.centerOffset, 0, this.centerOffset, this.height);
         } else {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.width, this.centerOffset);
            g.fillRect(0, this.height - this.centerOffset, this.width, this.centerOffset);
         }
      }

      for(int index = 0; index < this.items.size(); ++index) {
         int itemOffset = index * this.itemSize;
         Object item;
         if(this.orientation == 0) {
            // Skips items lying wholly before the leading edge or starting past the trailing edge.
            if(this.scrollPosition + itemOffset + this.itemSize - 1 < 0 || this.scrollPosition + itemOffset > this.width) {
               continue;
            }

            item = this.items.get(index);
            if(item instanceof String) {
               String text = (String)item;
               if(this.translucent) {
                  g.setColor(this.textColor);
               } else {
                  g.setColor(this.textColor);
               }

               // Text is centered across the slot and vertically centered in the widget using the
               // font's line height.
               this.font.drawString2(g, text, this.scrollPosition + itemOffset + this.itemSize / 2, (this.height - this.font.lineHeight()) / 2, 17);
            } else {
               ((BitmapImage)item).draw(g, this.scrollPosition + itemOffset + this.itemSize / 2, this.height / 2, 3);
            }
         } else {
            if(this.scrollPosition + itemOffset + this.itemSize - 1 < 0 || this.scrollPosition + itemOffset > this.height) {
               continue;
            }

            item = this.items.get(index);
            if(item instanceof String) {
               String text = (String)item;
               if(this.translucent) {
                  g.setColor(this.textColor);
               } else {
                  g.setColor(this.textColor);
               }

               this.font.drawString2(g, text, this.width / 2, this.scrollPosition + itemOffset + (this.itemSize - this.font.lineHeight()) / 2, 17);
            } else {
               ((BitmapImage)item).draw(g, this.width / 2, this.scrollPosition + itemOffset + this.itemSize / 2, 3);
            }
         }
      }

      if(this.translucent) {
         if(this.orientation == 0) {
            this.edgeImage.draw(g, 0, 0, 20);
            this.edgeImage.draw(g, this.width, 0, 24);
         } else {
            this.edgeImage.draw(g, 0, 0, 20);
            this.edgeImage.draw(g, 0, this.height, 36);
         }
      }

   }

   /**
    * An alpha outside 0..100 throws. Recomputes centerOffset from the current size on every call,
    * which the constructor and setSize rely on.
    */
   public final void setBackground(int color, byte alpha) {
      if(alpha >= 0 && alpha <= 100) {
         this.backgroundColor = color;
         this.backgroundAlpha = alpha;
         if(this.translucent) {
            // The previous edge image is dropped before its replacement is allocated below.
            if(this.edgeImage != null) {
               this.edgeImage = null;
               System.gc();
            }
         } else {
            // scale each RGB channel by the alpha percentage
            this.backgroundColor = ((color & 0xff0000) >> 16) * alpha / 100 << 16 | ((color & 0xff00) >> 8) * alpha / 100 << 8 | (color & 0xff) * alpha / 100;
         }

         if(this.orientation == 0) {
            if(this.translucent) {
               // The edge image covers one side band, centerOffset wide and full height, and paint
               // draws it at both ends.
               this.edgeImage = ImageTransform.createFilledImage((this.width - this.itemSize) / 2, this.height, color, alpha);
            }

            this.centerOffset = (this.width - this.itemSize) / 2;
         } else {
            if(this.translucent) {
               this.edgeImage = ImageTransform.createFilledImage(this.width, (this.height - this.itemSize) / 2, color, alpha);
            }

            this.centerOffset = (this.height - this.itemSize) / 2;
         }

      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   public final void setColor(int color) {
      this.textColor = color;
   }

   /**
    * Refuses changes while scrolling and rejects null. Each add resets the selection and target to
    * item 0 and centers it again.
    */
   public final void addItem(String item) {
      if(this.scrollDirection != 0) {
         throw ExceptionConstants.illegalState;
      } else if(item == null) {
         throw ExceptionConstants.illegalArgument;
      } else {
         this.items.add(item);
         this.targetIndex = 0;
         this.selectedIndex = 0;
         this.scrollPosition = this.centerOffset;
      }
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final Object getSelectedItem() {
      // selectedIndex is -1 only until the first addItem.
      return this.selectedIndex == -1?null:this.items.get(this.selectedIndex);
   }

   /**
    * Only sets the target; the movement happens in later update calls. During a forward scroll it
    * reverses toward the item still reported as selected. While already moving back, it pushes the
    * target one item further.
    */
   public final synchronized void selectPrevious() {
      if(this.scrollDirection == 1) {
         this.targetIndex = this.selectedIndex;
         this.scrollDirection = -1;
      } else {
         --this.targetIndex;
         // At item 0 the target is clamped and no scroll starts, so no event is sent.
         if(this.targetIndex < 0) {
            this.targetIndex = 0;
         } else {
            this.scrollDirection = -1;
         }
      }

   }

   /**
    * Mirror of selectPrevious, clamped at the last item; with an empty list the target stays -1
    * and nothing scrolls.
    */
   public final synchronized void selectNext() {
      if(this.scrollDirection == -1) {
         this.targetIndex = this.selectedIndex;
         this.scrollDirection = 1;
      } else {
         ++this.targetIndex;
         if(this.targetIndex > this.items.size() - 1) {
            this.targetIndex = this.items.size() - 1;
         } else {
            this.scrollDirection = 1;
         }
      }

   }

   public void show() {
      this.setEnabled(true);
   }

   public void hide() {
      this.setEnabled(false);
   }
}
