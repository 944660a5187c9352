/*
 * Animates the colour preview of the theme screen between a small framed thumbnail and the full
 * screen. setSize builds the thumbnail and a screen-sized target, and setColor tints the thumbnail
 * into frameImage. startTransition then adds a CurveMotion child, and on each step update uses the
 * motion's current x and y as the frame's size. When the motion ends, update either applies the
 * colour as the theme and opens the settings screen, or re-enables the owner's controls. While
 * idle, paint also labels the colour's red, green and blue parts.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.ColorFilter;
import unnamed.Widget;
import unnamed.GraphicsContext;
import unnamed.CurveMotion;

class PageTransitionView extends Widget {
	private BitmapImage sourceImage;
	private BitmapImage targetImage;
	private BitmapImage[] frames;
	private BitmapImage frameImage;
	private BitmapImage scaledImage;
	private CurveMotion transition2;
	/**
	 * True for a run started with startTransition(true); update reads it when the motion ends to
	 * choose the outcome, and paint reads it to hide the colour label.
	 */
	private boolean reverse;
	/**
	 * Packed RGB value; setting it to -1 forces the next setColor to re-tint, because setColor
	 * skips only a value equal to the current one.
	 */
	private int color;
	private int offsetX;
	private int offsetY;
	private final ThemeColorScreen owner5;

	private PageTransitionView(ThemeColorScreen colorscreen, BitmapImage source, BitmapImage target) {
		super(1, 0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());

		this.owner5 = colorscreen;
		this.frames = BrowserUi.labelBorderFrames;

		this.sourceImage = source;
		this.targetImage = target;

		setSize(DisplayManager.getWidth(), DisplayManager.getHeight());
		this.color = BrowserUi.themeIndex;
	}

	public void setSize(int w, int h) {
		super.setSize(w, h);

		this.scaledImage = null;
		BitmapImage previewImage = new BitmapImage(this.targetImage);
		// Orientation is judged from the given width and height: wider than tall gives a 200x150
		// thumbnail, otherwise 150x200. The thumbnail is made from targetImage before targetImage
		// is rescaled below.
		if (w > h) {
			this.scaledImage = previewImage.setSize(200, 150).setFilter(2)
					.render();
		} else {
			this.scaledImage = previewImage.setSize(150, 200).setFilter(2)
					.render();
		}

		Object fullSizePreviewImage = null;
		// The target is rescaled only when its size differs from the new view size, so the tinted
		// frame that startTransition(true) builds from it is screen-sized.
		if ((this.targetImage.getSourceWidth() != w)
				|| (this.targetImage.getSourceHeight() != h)) {
			BitmapImage previewImage2 = this.targetImage.setSize(w, h).setFilter(2)
					.render();
			this.targetImage = null;
			this.targetImage = previewImage2;
		}

		// Reset the cached color so the preview is tinted again
		int tmpColor = this.color;
		this.color = -1;
		setColor(tmpColor);

        boolean isLandscape = DisplayManager.isLandscape();
		// Inset of the thumbnail from the top-left corner; while a motion runs, update scales it
		// between this value and zero.
		this.offsetX = (isLandscape ? 45 : 60);
		this.offsetY = (isLandscape ? 28 : 24);
	}

	private void startTransition(boolean direction) {
		this.reverse = direction;
		// Any running motion is removed first, so only one drives frameImage.
		removeChild(this.transition2);
		if (direction) {
			this.scaledImage = null;
			ColorFilter filter = new ColorFilter(2, this.color, 100);
			filter.set(this.targetImage);
			// In this direction the tinted full-size target is shrunk to thumbnail size at once,
			// and the motion runs from that size to the target's own size; the other direction
			// runs from the source image's size down to the thumbnail.
			this.frameImage = filter.get();
			this.frameImage.setCached(true);

			if (this.width > this.height) {
				this.frameImage.setSize(200, 150);
				this.transition2 = new CurveMotion(
						1,
						0,
						200,
						150,
						this.frameImage.getSourceWidth(),
						this.frameImage.getSourceHeight(), 5, 0.0F, 0.0F);
			} else {
				this.frameImage.setSize(150, 200);
				this.transition2 = new CurveMotion(
						1,
						0,
						150,
						200,
						this.frameImage.getSourceWidth(),
						this.frameImage.getSourceHeight(), 5, 0.0F, 0.0F);
			}
		} else {
			this.frameImage = new BitmapImage(this.sourceImage);
			this.frameImage.setCached(true);

			if (this.width > this.height) {
				this.transition2 = new CurveMotion(1, 0,
						this.frameImage.getSourceWidth(), this.frameImage
								.getSourceHeight(), 200, 150, 5, 0.0F, 0.0F);
			} else {
				this.transition2 = new CurveMotion(1, 0,
						this.frameImage.getSourceWidth(), this.frameImage
								.getSourceHeight(), 150, 200, 5, 0.0F, 0.0F);
			}

		}

		addChild(this.transition2);
	}

	protected boolean update() {
		boolean updated = false;
		if (this.transition2 != null) {
			if (this.transition2.isFinished()) {
				removeChild(this.transition2);
				this.transition2 = null;
				// A reverse run makes the colour the theme and opens the settings screen. A
				// forward run drops the source, re-tints the preview to the current theme, enables
				// the owner's tubes, tube1 and tube2, expands the first tube and selects index 1.
				if (this.reverse) {
					BrowserUi.setTheme(this.color);
					XBrowser.self.showSettingScreen(false);
				} else {
					this.sourceImage = null;
					this.color = -1;
					setColor(BrowserUi.themeIndex);
					for (int i = 0; i < 3; ++i) {
						ThemeColorScreen.getTubes(this.owner5)[i]
								.setEnabled(true);
					}
					ThemeColorScreen.getTube1(this.owner5).setEnabled(true);
					ThemeColorScreen.getTube2(this.owner5).setEnabled(true);
					ColorSlider.setExpanded(ThemeColorScreen
							.getTubes(this.owner5)[0],
							true);
					ThemeColorScreen.setSelectedIndex(this.owner5, 1);
					this.owner5.setActive(true);
				}
			} else {
				this.frameImage.setSize(this.transition2.getCurrentX(),
						this.transition2.getCurrentY());

				// Offsets shrink as alpha grows. In portrait at progress 25, a reverse run gives
				// alpha 25 and offsetX 60 - 15 = 45, while a forward run gives alpha 75 and
				// offsetX 60 - 45 = 15. A reverse run therefore moves toward the corner and a
				// forward run moves away from it.
				int alpha = this.reverse ? this.transition2.getProgress()
						: 100 - this.transition2.getProgress();
                boolean isLandscape = DisplayManager.isLandscape();
				this.offsetX = ((isLandscape ? 45 : 60) - (isLandscape ? 45
						: 60)
						* alpha / 100);

				this.offsetY = ((isLandscape ? 28 : 24) - (isLandscape ? 28
						: 24)
						* alpha / 100);
			}
			updated = true;
		}

		return updated;
	}

	protected void paint(GraphicsContext g) {
		int frameWidth = this.frameImage.getWidth();
		int frameHeight = this.frameImage.getHeight();
		// Painted back to front: first the bottom 80 source rows beneath the frame with a 7-pixel
		// gap, then their border, then the owner's mask at the bottom (25 pixels lower in
		// portrait), and last the frame and its border.
		this.frameImage.drawRegion2(g, 0, this.frameImage.getSourceHeight() - 80,
				this.frameImage.getSourceWidth(), 80, 1, this.offsetX,
				this.offsetY + frameHeight + 7, 20);
		BrowserUtils.drawFrame(g, this.offsetX, this.offsetY + frameHeight
				+ 7, frameWidth, frameHeight, false, this.frames, 100);
		if (DisplayManager.isLandscape()) {
			ThemeColorScreen.getBgMask1(this.owner5).draw(g, 0,
					getHeight()
							- ThemeColorScreen.getBgMask1(this.owner5)
									.getSourceHeight(), 20);
		} else {
			ThemeColorScreen.getBgMask1(this.owner5).draw(
					g,
					0,
					getHeight()
							- ThemeColorScreen.getBgMask1(this.owner5)
									.getSourceHeight() + 25, 20);
		}

		this.frameImage.draw(g, this.offsetX, this.offsetY, 20);
		BrowserUtils.drawFrame(g, this.offsetX, this.offsetY, frameWidth,
				frameHeight, false, this.frames, 100);
		if ((this.transition2 == null) && (!this.reverse)) {
			// Shown only when idle after a forward run; colour 0x3366CC reads " Кр-51 Зел-102
			// Син-204". The label is centred on the frame's middle column, a third of the way
			// down.
			String colorText = new StringBuffer().append(" Кр-").append(
					(this.color & 0xFF0000) >> 16).append(" Зел-").append(
					(this.color & 0xFF00) >> 8).append(" Син-").append(
					this.color & 0xFF).toString();

			int boxWidth = BrowserUi.cell0x8.stringWidth(colorText) + 20;
			int boxHeight = BrowserUi.cell0x8.lineHeight() + 10;
			int centerX = this.offsetX + this.frameImage.getSourceWidth() / 2;
			int centerY = this.offsetY + this.frameImage.getSourceHeight() / 3;
			BrowserUtils.drawBar(g, centerX - boxWidth / 2, centerY
					- boxHeight / 2 + 3, boxWidth, BrowserUi.labelFrames, true);
			g.setColor(16777215);

			BrowserUi.cell0x8.drawString2(g, colorText, centerX, centerY,
					3);
		}
	}

	private void setColor(int newColor) {
		// Relies on scaledImage, which setSize builds; an unchanged colour returns without
		// re-tinting.
		if (this.color == newColor) {
			return;
		}

		this.color = newColor;
		ColorFilter filter = new ColorFilter(2, this.color, 100);
		filter.set(this.scaledImage);
		this.frameImage = filter.get();
	}

	// Accessors used by the owning screen
	static void setColor(PageTransitionView view, int newColor) {
		view.setColor(newColor);
	}

    PageTransitionView(ThemeColorScreen colorscreen, BitmapImage source, BitmapImage target, AccessMarker marker) {
        this(colorscreen, source, target);
    }

	static void startTransition(PageTransitionView view, boolean direction) {
		view.startTransition(direction);
	}
}
