package unnamed;

/**
 * Набор иконок
 */
public class ImageStrip extends Widget {
	/** Размер элемента */
	private int itemSize;
	/** Кол-во элементов */
	private int itemCount;
	/** Интервал между элементами */
	private int gap;
	/** Обозначение выбранной иконки */
	private BitmapImage selectedIcon;
	/** Затемнённый элемент набора */
	private BitmapImage dimmedIcon;
	/** Обычный цвет */
	private int color;
	/** Цвет выбранной иконки */
	private int selectedColor;
	/** Индекс выбранной иконки */
	private int selectedIndex;
	/** Индекс текущей иконки */
	private int currentIndex;
	/** Иконка со стрелкой, указателем */
	private BitmapImage arrowNext;
	/** Иконка со стрелкой для обратного направления */
	private BitmapImage arrowPrev;
	/** Анимация */
	private CurveMotion animation;
	/** Режим горизонтальная ориентация */
	private boolean horizontal;
	/** Используются изображения */
	private boolean useImages;

	/**
	 * Конструктор набора иконок
	 *
	 * @param itemCount кол-во элементов
	 * @param horizontal признак горизонтальной ориентации
	 * @param gap интервал между иконками
	 * @param selectedIcon значок выбранной иконки
	 * @param showArrows показывать стрелки перехода
	 */
	public ImageStrip(int itemCount, boolean horizontal, int gap,
			BitmapImage selectedIcon, boolean showArrows) {
		super(1, 0, 0, 0, 0);

		// Зафиксировали иконку
		this.selectedIcon = selectedIcon;
		// A copy of the selected icon with alpha 102 of 255 marks the unselected items.
		dimmedIcon = new BitmapImage(selectedIcon)
				.setAlpha(102).render();
		this.itemCount = itemCount;
		this.horizontal = horizontal;
		this.gap = gap;

		// The icon width is used as both sides of each cell. It must be set before setItemCount,
		// which sizes the strip from it.
		this.itemSize = selectedIcon.getSourceWidth();
		setItemCount(itemCount);

		if (showArrows) {
			arrowNext = BitmapImage.loadFromPath("/settings/icon_next.png");
			arrowPrev = BitmapImage.crop(arrowNext, 0, 0, arrowNext
					.getSourceWidth(), arrowNext.getSourceHeight(),
					2);
		}
		useImages = true;
		selectedIndex = 0;
	}

	/**
	 * Установка кол-ва иконок
	 *
	 * @param itemCount кол-во иконок
	 */
	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
		if (this.horizontal) {
			// The length is n*size + (n-1)*gap, so 5 icons of 16 with gap 4 give 96. A horizontal
			// strip is centred on the screen width.
			setSize((itemCount - 1) * (this.itemSize + this.gap)
					+ this.itemSize, this.itemSize);
			x = (DisplayManager.getWidth() - width) / 2;
		} else {
			setSize(this.itemSize, (itemCount - 1)
					* (this.itemSize + this.gap) + this.itemSize);
		}
	}

	/** Установка индекса выбранной иконки */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	@Override
	protected boolean update() {
		boolean updated = false;
		if (animation != null) {
			// The animation is removed only when it has finished and more than 4 has elapsed.
			// Until then update reports true so painting continues.
			if (animation.isFinished() && animation.elapsed > 4) {
				removeAnimation(animation);
				animation = null;
			}
			updated = true;
		}
		return updated;
	}

	@Override
	protected void paint(GraphicsContext g) {
		for (int i = 0; i < itemCount; i++) {
			int x = horizontal ? i * (itemSize + gap) : 0;
			int y = horizontal ? 0 : i * (itemSize + gap);
			if (useImages) {
				// The animated item is drawn at side length position and shifted by half the
				// growth to stay centred. For example, position 24 and size 16 give an offset of
				// 4.
				if (i == currentIndex && animation != null) { // Текущий и анимация активна
					int position = animation.getCurrentX();
					int offset = (position - itemSize) / 2;
					BitmapImage icon = new BitmapImage(
							(i == selectedIndex) ? selectedIcon : dimmedIcon);
					icon.setSize(position, position);
					icon.draw(g, x - offset, y - offset, 20);
				} else {
					((i == selectedIndex)	// Обозначение выбранного элемента
							? selectedIcon : dimmedIcon).draw(g, x, y, 20);
				}
			} else {
				// Without images, each cell is a filled square in the normal or selected colour.
				g.setColor(((i == selectedIndex) ? selectedColor : color));
				if (i == currentIndex && animation != null)
				{
					int length = this.animation.getCurrentX();
					int offset = (length - this.itemSize) / 2;
					g.fillRect(x - offset, y - offset, length, length);
				}
				else
				{
					g.fillRect(x, y, this.itemSize, this.itemSize);
				}
			}
		}

		// Arrows need both bitmaps. The previous arrow shows unless the first item is selected,
		// and the next arrow unless the last is. -vcenter equals height/2.
		if (arrowPrev != null && arrowNext != null) {
			int padding = 4;
			int vcenter = -height / 2;
			if (selectedIndex >= 1) {
				arrowPrev.draw(g, -padding, -vcenter, 10);
			}
			if (selectedIndex <= itemCount - 2) {
				arrowNext.draw(g, width + padding, -vcenter, 6);
			}
		}
	}
}
