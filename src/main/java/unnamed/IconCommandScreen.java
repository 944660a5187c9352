/*
 * A bar across the bottom of the screen that draws one icon at the left edge and another flush
 * right. It takes the display's width and the menu icon's height. showWithIcons first finishes any
 * hide in progress, then swaps the icons and attaches to the parent. needsReload installs a
 * slide-up motion from below the screen to the resting position.
 */
package unnamed;

/**
 * Представление иконки команды, реализация toolbar
 */
public class IconCommandScreen extends AbstractAnimatedWidget {
	public static final BitmapImage menuIcon = BitmapImage
			.loadFromPath("/icon/general/menu.png");
	public static final BitmapImage closeIcon = BitmapImage
			.loadFromPath("/icon/general/close.png");
	public static final BitmapImage selectIcon = BitmapImage
			.loadFromPath("/icon/general/select.png");
	/**
	 * Иконка, установленная слева
	 */
	private BitmapImage leftIcon;
	/** Иконка, установленная справа */
	private BitmapImage rightIcon;

	public IconCommandScreen() {
		super(1, 0, 0, 0, 0, false);
		setSize(DisplayManager.getWidth(), menuIcon
				.getSourceHeight() + 0);
		x = 0;
		// Rests against the bottom: a 320-pixel display and a 40-pixel bar give y 280.
		y = DisplayManager.getHeight() - this.height;
		leftIcon = menuIcon;
		rightIcon = closeIcon;
	}

	/**
	 * Показать компонент с иконками
	 *
	 * @param parent компонент, назначенный родителем
	 * @param leftIcon иконка, размещаемая слева
	 * @param rightIcon иконка, размещаемая справа
	 */
	public void showWithIcons(ComponentPanel parent, BitmapImage leftIcon,
			BitmapImage rightIcon) {
		finishHiding();
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		attachTo(parent, false, false);
	}

	@Override
	protected void paint(GraphicsContext g) {
		if (leftIcon != null) {
			leftIcon.draw(g, 0, 0, 20);
		}
		if (rightIcon != null) {
			// Right icon x is width minus its width, so its right edge meets the bar's edge.
			rightIcon.draw(g, width - rightIcon.getSourceWidth() - 0, 0, 20);
		}
	}

	@Override
	protected void paintBase(GraphicsContext g) {
	}

	@Override
	protected boolean needsReload() {
		// Moves from the screen's bottom edge up by the bar's height over 5 steps, with Y
		// acceleration -0.4·height.
		super.setShowTransitions(new CurveMotion(
				1, 2, 0,
				DisplayManager.getHeight(), 0,
				DisplayManager.getHeight() - height,
				5, 0.0f, -height * 0.4f), null, null,
				0, null);
		return false;
	}

	@Override
	public boolean isLoaded(int transition) {
		// All three state queries return true for any transition.
		return true;
	}

	@Override
	public boolean isFailed(int transition) {
		return true;
	}

	@Override
	public boolean isPending(int transition) {
		return true;
	}

	@Override
	protected void onShow() {
	}

	@Override
	protected void layoutContent() {
	}

	@Override
	protected void onHide() {
	}
}
