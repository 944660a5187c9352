package unnamed;

/**
 * Abstract class for measuring text size and drawing text and is used by
 * {@link TextUtils} class. This class is implemented by objects which have
 * drawn text and must calculate text width and height.
 * 
 */
public abstract class TextMeasurer {

	protected int width;
	protected int height;

	/**
	 * The setters call the abstract hooks while this constructor runs, so subclass hooks see their
	 * own fields not yet initialised.
	 */
	protected TextMeasurer(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	/**
	 * Set the width of this object to given width. Note that this triggers also
	 * <code>onWidthChanged</code>.
	 * 
	 * @param width New width.
	 */
	public final void setWidth(int width) {
		this.width = width;
		onWidthChanged(width);
	}

	/**
	 * Set the height of this object to given height. Note that this triggers
	 * also <code>onHeightChanged</code>.
	 * 
	 * @param height New height.
	 */
	public final void setHeight(int height) {
		this.height = height;
		onHeightChanged(height);
	}

	/**
	 * Called when <code>setWidth</code> is called.
	 * 
	 * @param width The new width.
	 */
	protected abstract void onWidthChanged(int width);

	/**
	 * Called when <code>setHeight</code> is called.
	 * 
	 * @param height The new height.
	 */
	protected abstract void onHeightChanged(int height);

	public abstract int charWidth(char ch);

	public abstract int stringWidth(String str);

	/**
	 * Here len is a character count, not an end index, as the wrapping code passes it.
	 */
	public abstract int measureSubstring(String str, int offset, int len);

	public abstract int lineHeight();

	public abstract void drawChar2(GraphicsContext g, char ch, int anchor, int x, int y);

	public abstract void drawString2(GraphicsContext g, String str, int anchor, int x, int y);

	/**
	 * Note the argument order: width and height come before anchor here, unlike the drawing
	 * methods above.
	 */
	public abstract void drawStringInBox(GraphicsContext g, String str, int x, int y, int width, int height, int anchor);
}
