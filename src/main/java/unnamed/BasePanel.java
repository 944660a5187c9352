/*
 * Abstract base for panels that paint through paintBase and report absolute coordinates corrected
 * for the scroll offset of an enclosing ScrollableList; subclasses supply the three key callbacks.
 */
package unnamed;

 public abstract class BasePanel extends Widget {

	 protected BasePanel(int origin, int width, int height, boolean opaque) {
		super(origin, 0, 0, width, height);
		this.opaque		= opaque;
		this.dirty		= false;
		this.sequence	= 0;
	 }

	 protected void paint(GraphicsContext canvas) {
		paintBase(canvas);
	 }

	 protected abstract void paintBase(GraphicsContext canvas);

	 protected boolean update() {
		return false;
	 }

	 public abstract boolean isLoaded(int keycode);

	 public abstract boolean isPending(int keycode);

	 public abstract boolean isFailed(int keycode);

	 public final int getAbsoluteX() {
		int offset = 0;
        // Inside a ScrollableList the scroll offset is subtracted: a base x of 50 with scrollX 20
        // gives 30.
        if (parentWidget != null && parentWidget instanceof ScrollableList)
			offset = -((ScrollableList) parentWidget).getScrollX();
        return offset + super.getAbsoluteX();
     }

	 public final int getAbsoluteY() {
		int offset = 0;
        if (parentWidget != null && parentWidget instanceof ScrollableList)
			offset = -((ScrollableList) parentWidget).getScrollY();
        return offset + super.getAbsoluteY();
     }

	 /**
	  * Returns null when there is no parent or the parent is not a ScrollableList.
	  */
	 public ScrollableList getParentPanel() {
		GroupComponent parent = getParentWidget();
        if (parent instanceof ScrollableList)
			return (ScrollableList) parent;
        return null;
     }

	 public final int getSequence() {
        return sequence;
     }

	 /**
	  * Asks the enclosing ScrollableList to focus this panel, and does nothing when there is no
	  * such parent.
	  */
	 public final void detach() {
		if (getParentPanel() != null)
			getParentPanel().focusItem(this);
	 }

	 protected boolean opaque;
	 protected boolean dirty;
	 private int sequence;
}
