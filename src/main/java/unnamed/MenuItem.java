package unnamed;

/**
 * Элемент меню - пункт меню
 */
public class MenuItem extends GroupComponent implements Attachable {
	/** Надпись, текст, тексты опций */
	private ScrollingText label;
	/** Получен фокус ввода */
	private boolean focused;
	/** Отмечен (пометка белым треугольником) */
	private boolean marked;
	/** Наличие значка, иконки */
	private boolean hasIcon;
	/** Владелец элементов меню */
	private final Theme owner;

	MenuItem(final Theme owner, String label, int width) {
		// The row height is the font line height plus 4.
		super(1, 0, 0, width, owner.listener
				.lineHeight() + 4);
		// Владелец зафиксирован на основе конструктора
		this.owner = owner;
		marked = false;
		// The text starts after padding, icon width and padding again, and the right padding is
		// kept free. For example, padding 4 and icon 16 give textX 24; width 200 then leaves a
		// 172-wide label.
		int textX = Theme.padding
				+ Theme.cursorImage.getSourceWidth() + Theme.padding;
		this.label = new ScrollingText(2, textX, 0, width - textX
				- Theme.padding, this.height, true, label, null, null, owner.listener, 0, 2, 0, 0, 0);
		addComponent(this.label);
	}

	/**
	 * Установка признака наличия иконки
	 *
	 * @param hasIcon
	 *            признак наличия
	 */
	void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

	@Override
	protected void paint(final GraphicsContext g) {
		// Paint order: focus fill, icon, mark, then the children last so the label stays on top.
		if (this.focused) {	// В фокусе
			g.setColor(Theme.focusColor);
			g.fillRect(0, 0, this.width, this.height);
		}

		if (this.hasIcon) {	// Показывает иконку
			((this.focused) ? Theme
					.highlightImage : Theme.cursorImage).draw(g,
					Theme.padding, this.height / 2, 6);
		}

		if (this.marked) {	// Отметка пункта
			g.setColor(0xFFFFFF);
			// The mark is a right-pointing triangle 6 wide and 12 tall, ending at the right
			// padding.
			g.fillTriangle(this.width - Theme.padding - 6,
					this.height / 2 - 6, this.width - Theme.padding,
					this.height / 2, this.width - Theme.padding - 6,
					this.height / 2 + 6);
		}
		paintChildren(g);

	}

	public void attach() {
		this.focused = true;
		this.label.stop();
		this.label.setStartDelay(60);
		// The focused text colour is the complement of the theme colour, so 0x000000 becomes
		// 0xFFFFFF.
		this.label.setPaintColor(0xFFFFFF - Theme.flags);
	}

	public void detach() {
		this.focused = false;
		this.label.suspend();
		// Losing focus stops the scrolling, restores the layout and resets the text colour.
		this.label.recalculateLayout();
		this.label.setPaintColor(Theme.flags);
	}

	/** Пункт был отмечен */
	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void show() {}

	public void hide() {}
}
