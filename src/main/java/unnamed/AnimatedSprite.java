/*
 * A sprite component that draws its own copy of a bitmap centred in its bounds and drives that
 * copy from a CurveMotion. animateFade builds a motion whose X value holds the effect kind and
 * whose Y value holds the progress. On each frame, update reads X to choose the effect (opacity,
 * shrink with rotation and fade, rotation, or resize). When the motion finishes, update drops it
 * and reports 16385 with that kind to eventHandler. animateMove instead installs the motion as the
 * component's transition, and onAdded reports it at once with 0.
 */
package unnamed;

/**
 * Спрайт (образ)
 */
public class AnimatedSprite extends GroupComponent implements
		ItemObserver {
	/** Прозрачность элемента */
	private int opacity = 100;
	/** Первичные размеры спрайта */
	private int baseSize;
	/** Основная анимация */
	private CurveMotion activeAnim;

	/** Иконка главная */
	protected BitmapImage icon;

	/**
	 * Lower bound of the scale in the shrink effect: at progress 0 the icon is scaled by minScale,
	 * and at 100 by 1.
	 */
	private float minScale;

	/** Дополнительная анимация */
	private ElasticMover secondaryAnim;

	public AnimatedSprite(int x, int y, BitmapImage icon) {
		// Starts at zero size; setIcon then sizes the component to the icon's source dimensions.
		super(1, x, y, 0, 0);
		setIcon(icon);
	}

	/**
	 * Установка иконки для спрайта с перерасчётом размеров и установкой
	 * кадрирования
	 */
	public void setIcon(BitmapImage icon) {
		if (icon == null)
			this.icon = null;
		else {
			// Later size, alpha and rotation calls go to this new instance, not to the argument.
			this.icon = new BitmapImage(icon).setFilter(2);
			setSize(icon.getSourceWidth(), icon.getSourceHeight());
		}

	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		if (icon != null) {
			// Keeps the bitmap's rendered size equal to the component's size.
			icon.setSize(width, height).setFilter(2).render();
		}
	}

	public void animateMove(final int type, final int startX,
			final int startY, final int endX, final int endY, final int duration,
			final float accel, final int acc) {
		x = startX;
		y = startY;
		// The acceleration is scaled by the distance: startX 0, endX 100 and accel 0.5 give 50.
		CurveMotion anim = new CurveMotion(1, type,
				startX, startY, endX, endY, duration,
				(endX - startX) * accel, (endY - startY) * accel);
		anim.start2(2, acc);
		anim.setOwner(this);
		setTransition(anim);
		// Since the motion was just made the transition, this notifies eventHandler with kind 0.
		onAdded(anim);
	}

	public void animateFade(final boolean in, final int end,
			final int duration, final int acc) {
		if (icon == null)
			return;
		final int start = opacity;
		// Only one main motion runs at a time; the previous one is removed before the new one
		// replaces it.
		removeAnimation(activeAnim);
		// X is fixed at 1 for fade-in or 2 for fade-out, which is the value update switches on. Y
		// runs from the current opacity to end. With no duration it becomes |end - start| / 5, so
		// 100 to 0 takes 20.
		activeAnim = new CurveMotion(1, 0,
				(in ? 1 : 2), start,
				(in ? 1 : 2), end, duration <= 0 ? Math
						.abs(end - start) / 5 : duration, 0.0f, 0.0f);
		activeAnim.start2(2, acc);
		addAnimation(activeAnim);
	}

	public void setOpacity(int opacity) {
		if (icon == null)
			return;
		if (this.opacity == opacity) {
			return;
		}
		this.opacity = opacity;
		// Percent to a 0–255 alpha: 50 gives 127.
		icon.setAlpha(opacity * 255 / 100);
	}

	@Override
	protected boolean update() {
		boolean updated = false;
		int position = 0;
		if (this.activeAnim != null) {
			position = activeAnim.getCurrentX();
			if (this.activeAnim.isFinished()) {
				removeAnimation(activeAnim);
				activeAnim = null;
				// The finished motion's X, meaning the effect kind, is passed as the last
				// argument.
				if (this.eventHandler != null)
					eventHandler.commandAction2(this, 16385, null,
							position);
			} else {
				int alpha;
				int diff;
				switch (position) {
				case 1:
				case 2: {// Показать плавно...
					setOpacity(this.activeAnim.getCurrentY());
					break;
				}
				case 3:
				case 4: {
					int z;
					// A progress of 0 leaves the icon as it was.
					if ((z = this.activeAnim.getCurrentY()) > 0) {
						// With baseSize 100 and z 50, rotation is 50; with minScale 0.5 the scale
						// is 0.5 + 0.5·0.5 = 0.75.
						diff = (baseSize) - (baseSize * z) / 100;
						float delta = minScale + (1.0f - minScale) * z / 100.0f;
						icon.setRotation(diff).setSize(
								RandomUtil.roundToInt(icon.getSourceWidth()
										* delta),
								RandomUtil.roundToInt(icon.getSourceHeight()
										* delta)).setAlpha(255 * z / 100);
					}
					break;
				}
				case 5: {
					alpha = this.activeAnim.getCurrentY();
					icon.setRotation(alpha);
					break;
				}
				case 6: {
					alpha = activeAnim.getCurrentX();
					int value = this.activeAnim.getCurrentY();
					this.icon.setSize(alpha, value);
					break;
				}
				}
			}

			if (this.secondaryAnim != null) {
				if (this.secondaryAnim.isFinished()) {
					removeAnimation(this.secondaryAnim);
					this.secondaryAnim = null;
					if (this.eventHandler != null)	{
						eventHandler.commandAction2(this, 16385, null, position);
					}
				} else {
					int hold;
					int z;
					hold = this.activeAnim.getCurrentX();
					z = this.activeAnim.getCurrentY();
					icon.setSize(hold, z);
				}
			}
			// Reports an update on every frame while a main motion exists, including the frame on
			// which it ends.
			updated = true;
		}
		return updated;
	}

	@Override
	protected void paint(final GraphicsContext g) {
		// Draws at the component's centre point with anchor 3.
		if (icon != null) icon.draw(g, width / 2, height / 2, 3);
	}

	public void onAdded(final Animation animation) {
		if (animation == getTransition() && this.eventHandler != null) {
			eventHandler.commandAction2(this, 16385, null, 0);
		}
	}

	public void onChanged(Animation animation) {
	}

	public void onRemoved(Animation animation) {
	}
}
