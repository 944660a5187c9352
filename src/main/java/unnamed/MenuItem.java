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

	private MenuItem(final Theme owner, String label, int width) {
		// The row height is the font line height plus 4.
		super(1, 0, 0, width, owner.getFont()
				.lineHeight() + 4);
		// Владелец зафиксирован на основе конструктора
		this.owner = owner;
		marked = false;
		// The text starts after padding, icon width and padding again, and the right padding is
		// kept free. For example, padding 4 and icon 16 give textX 24; width 200 then leaves a
		// 172-wide label.
		int textX = owner.getPadding()
				+ owner.getIcon().getSourceWidth() + owner.getPadding();
		this.label = new ScrollingText(2, textX, 0, width - textX
				- owner.getPadding(), this.height, true, label, null, null, owner.getFont(), 0, 2, 0, 0, 0);
		addComponent(this.label);
	}

	/**
	 * Установка признака наличия иконки
	 *
	 * @param hasIcon
	 *            признак наличия
	 */
	private void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

	@Override
	protected void paint(final GraphicsContext g) {
		// Paint order: focus fill, icon, mark, then the children last so the label stays on top.
		if (this.focused) {	// В фокусе
			g.setColor(owner.getFocusColor());
			g.fillRect(0, 0, this.width, this.height);
		}

		if (this.hasIcon) {	// Показывает иконку
			((this.focused) ? owner
					.getSelectedIcon() : owner.getIcon()).draw(g,
					owner.getPadding(), this.height / 2, 6);
		}

		if (this.marked) {	// Отметка пункта
			g.setColor(0xFFFFFF);
			// The mark is a right-pointing triangle 6 wide and 12 tall, ending at the right
			// padding.
			g.fillTriangle(this.width - owner.getPadding() - 6,
					this.height / 2 - 6, this.width - owner.getPadding(),
					this.height / 2, this.width - owner.getPadding() - 6,
					this.height / 2 + 6);
		}
		paintChildren(g);

	}

	public void attach() {
		this.focused = true;
		this.label.startScrolling();
		this.label.setStartDelay(60);
		// The focused text colour is the complement of the theme colour, so 0x000000 becomes
		// 0xFFFFFF.
		this.label.setPaintColor(0xFFFFFF - owner.getTextColor());
	}

	public void detach() {
		this.focused = false;
		this.label.stopScrolling();
		// Losing focus stops the scrolling, restores the layout and resets the text colour.
		this.label.recalculateLayout();
		this.label.setPaintColor(owner.getTextColor());
	}

	/** Пункт был отмечен */
	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void show() {}

	public void hide() {}
}
