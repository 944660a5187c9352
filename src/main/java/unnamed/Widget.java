/*
 * Base of every drawable component: holds position, size, container and parent links, plus an
 * optional position transition and overlay effect run as child animations. onCycle copies the
 * transition's position into x and y and removes finished pieces; paintAt translates the graphics
 * and paints through paintWithEffects, where an effect or a snapshot replaces the usual
 * background, paint and border sequence. invalidate asks the owning container to activate only
 * while that container is current.
 */
package unnamed;

public abstract class Widget extends Animation {
   public int x;
   public int y;
   protected int width;
   protected int height;
   protected ComponentPanel container;
   protected GroupComponent parentWidget;
   protected boolean enabled;
   protected CommandListener2 eventHandler;
   protected int backgroundColor;
   private TimedAnimation transition;
   private TimedEffect effect;
   private CachedValue snapshot;
   private int borderWidth;
   private int borderColor;

   public Widget(int kind, int x, int y, int width, int height) {
      super(kind);
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.enabled = true;
      this.container = null;
      this.parentWidget = null;
      // -1 means no background; paintBase fills only for values of 0 or more.
      this.backgroundColor = -1;
      this.borderWidth = 0;
      this.borderColor = 0;
      this.eventHandler = null;
   }

   protected boolean tick() {
      // A disabled widget returns false without calling the inherited tick.
      return !this.enabled ? false : super.tick();
   }

   protected boolean onCycle() {
      int counter = 0;
      boolean changed = super.onCycle();
      // While a transition or effect is attached the cycle reports a change; a repeating
      // transition stays attached after it finishes.
      if (this.transition != null) {
         if (this.transition.isFinished()) {
            if (!this.transition.isRepeat()) {
               this.removeChild(this.transition);
               this.transition = null;
            }
         } else {
            this.x = this.transition.getCurrentX();
            this.y = this.transition.getCurrentY();
         }

         changed = true;
      }

      if (this.effect != null) {
         // The effect is detached on the first cycle after it turns inactive, and that cycle still
         // reports a change.
         if (!this.effect.isActive()) {
            this.removeChild(this.effect);
            this.effect = null;
         }

         changed = true;
      }

      return changed;
   }

   final void paintWithEffects(GraphicsContext g) {
      if (this.effect != null) {
         this.effect.paintFrame(g, 0, 0);
      } else if (this.snapshot != null) {
         // The snapshot path renders the whole widget into a new offscreen image on every paint,
         // stores it in the cached value and draws what the cache returns with its reference point
         // at the widget's centre.
         BitmapImage image = this.createSnapshot();
         this.snapshot.set(image);
         image = this.snapshot.get();
         if (image != null) {
            image.draw(g, this.width / 2, this.height / 2, 3);
         }
      } else {
         this.paintBase(g);
      }

   }

   private final void paintBase(GraphicsContext g) {
      if (this.backgroundColor >= 0) {
         g.setColor(this.backgroundColor);
         g.fillRect(0, 0, this.width, this.height);
      }

      this.paint(g);
      if (this.borderWidth > 0) {
         g.setStrokeStyle(0);
         g.setColor(this.borderColor);

         // Draws borderWidth nested rectangles, each inset one more pixel: width 2 on a 50 by 20
         // widget gives (0,0,50,20) and (1,1,48,18).
         for(int i = 0; i < this.borderWidth; ++i) {
            g.drawRect(i, i, this.width - i - i, this.height - i - i);
         }
      }

   }

   public final void setEventHandler(CommandListener2 eventHandler) {
      this.eventHandler = eventHandler;
   }

   public final CommandListener2 getEventHandler() {
      return this.eventHandler;
   }

   public final void invalidate() {
      // Does nothing while the widget has no container or that container is not current.
      if (this.container != null && this.container.isCurrent()) {
         this.container.activate();
      }

   }

   public BitmapImage createSnapshot() {
      BitmapImage image = BitmapImage.create(this.width, this.height);
      this.paintBase(image.getCanvas());
      return image;
   }

   /**
    * Replaces any previous transition, registers the new one as a child animation and jumps to its
    * current position at once; null just removes the old one.
    */
   public void setTransition(TimedAnimation transition) {
      if (this.transition != null) {
         this.removeChild(this.transition);
         this.transition = null;
      }

      if (transition != null) {
         this.transition = transition;
         this.addChild(transition);
         this.x = this.transition.getCurrentX();
         this.y = this.transition.getCurrentY();
      }

      this.invalidate();
   }

   public TimedAnimation getTransition() {
      return this.transition;
   }

   public final void paintAt(GraphicsContext g, int x, int y) {
      g.translate(x, y);
      this.paintWithEffects(g);
      g.translate(-x, -y);
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
      this.invalidate();
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public void setBackgroundColor(int backgroundColor) {
      this.backgroundColor = backgroundColor;
   }

   public void setBorder(int borderWidth, int borderColor) {
      this.borderWidth = borderWidth;
      this.borderColor = borderColor;
   }

   public int getHeight() {
      return this.height;
   }

   public int getWidth() {
      return this.width;
   }

   /**
    * Stores the size only when it differs; ConfirmPopup overrides this to reposition itself.
    */
   public synchronized void setSize(int width, int height) {
      if (this.width != width || this.height != height) {
         this.width = width;
         this.height = height;
      }

   }

   protected abstract void paint(GraphicsContext g);

   public final ComponentPanel getContainer() {
      return this.container;
   }

   public final GroupComponent getParentWidget() {
      return this.parentWidget;
   }

   public final void setParentWidget(GroupComponent parentWidget) {
      this.parentWidget = parentWidget;
   }

   /**
    * Sums x up the parent chain; throws the illegal-state constant while the widget has no
    * container.
    */
   public int getAbsoluteX() {
      if (this.container == null) {
         throw ExceptionConstants.illegalState;
      } else {
         return this.parentWidget != null ? this.parentWidget.getAbsoluteX() + this.x : this.x;
      }
   }

   public int getAbsoluteY() {
      if (this.container == null) {
         throw ExceptionConstants.illegalState;
      } else {
         return this.parentWidget != null ? this.parentWidget.getAbsoluteY() + this.y : this.y;
      }
   }
}
