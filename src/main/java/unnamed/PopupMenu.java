/*
 * Shows a row of image items with a cursor on the selected one, animated in and out by a single
 * CurveMotion child that update() drives frame by frame. While the motion runs, every item follows
 * its Y offset and fades by its progress; when it ends, the direction decides between finishShow
 * and finishHide. Keys move the selection or confirm it, and confirming closes the menu and sends
 * the selected id to the event handler with code 259. The selected item's label is drawn in a bar
 * above the row only after a show finishes.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class PopupMenu extends AbstractAnimatedWidget {
	private TextMeasurer labelRenderer;
	private int labelColor;
	private BitmapImage cursorImage;
	private BitmapImage[] borderImages;

	private int selectedIndex;
	private CurveMotion animation;
	private boolean labelVisible;
	private boolean submitted;

	public PopupMenu(TextMeasurer labelRenderer, int labelColor, BitmapImage cursor, BitmapImage[] borders) {
		super(1, 0, 0, 0, 0);

		this.labelRenderer = labelRenderer;
		this.labelColor = labelColor;

		setImages(cursor, borders);
		selectedIndex = 0;
	}
	
	public void setImages(BitmapImage cursor, BitmapImage[] borders) {
		// A null cursor leaves both previous images unchanged. paint reads borderImages[0] and
		// [3], so borders needs at least four entries whenever a label is drawn.
		if (cursor == null)
			return;

		borderImages = borders;
		cursorImage = cursor;
	}

	public void addItem(int id, String label, BitmapImage image) {
		// Ids must be unique among the items; a repeated id throws before anything is added.
		if (indexOfId(id) != -1)
			throw ExceptionConstants.illegalArgument;

		ThumbnailItem item = new ThumbnailItem(id, label, image);
		addComponent(item);

		// lay the items out in a single row, 15 pixels apart
		int n = children2.size(), x = 0;
		for (int i = 0; i < n; i++) {
			item = (ThumbnailItem) children2.get(i);
			item.x = x;
			item.y = 0;
			x += item.getWidth() + 15;
		}

		// The trailing gap is dropped. For items 40 and 60 pixels wide, x ends at 40+15+60+15=130,
		// giving width 115. The height comes from the last item.
		setSize(x - 15, item.getHeight());
	}

	public void applyAnchor() {
		// After this the menu holds no items; getSelectedId and paint expect the selected index to
		// point at an item.
		removeAll();
		selectedIndex = 0;
	}

	protected void layoutContent() {
	}

	public int getSelectedId() {
		// Returns the id passed to addItem, not the position in the row.
		return ((ThumbnailItem) children2.get(selectedIndex)).index;
	}

	public void setOpen(boolean open) {
		labelVisible = false;

		// Only one motion is kept at a time, so any running one is dropped before another starts.
		removeChild(animation);
		if (open) {
			animation = new CurveMotion(1, 0, -1, 0, -1,
					-15, 5, 0.0f, 0.0f);
			addChild(animation);

		} else {
			finishHide();
		}
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	protected boolean needsReload() {
		for (int i = 0; i < children2.size(); i++) {
			ThumbnailItem item = (ThumbnailItem) children2.get(i);
			// Each item starts 15 pixels above the row and fully transparent, matching the start
			// of the entry motion created below.
			item.y = -15;
			item.image.setAlpha(0);
		}

		removeChild(animation);
		animation = new CurveMotion(1, 2, 1, -15, 1, 0, 8, 0.0f, 3.75f);
		addChild(animation);

		labelVisible = false;
		submitted = false;
		return true;
	}

	protected boolean update() {
		if (animation != null) {
			if (animation.isFinished()) {
				// A positive X at the end marks a finished show, which enables the label;
				// otherwise the hide completes.
				boolean visible = animation.getCurrentX() > 0;
				removeChild(animation);
				animation = null;

				if (visible) {
					labelVisible = true;
					finishShow();
				} else {
					finishHide();
				}

			} else {
				boolean visible = animation.getCurrentX() > 0;

				for (int i = 0; i < children2.size(); i++) {
					ThumbnailItem item = (ThumbnailItem) children2.get(i);
					item.y = animation.getCurrentY();
					if (visible) {
						// The fade-in reaches full opacity at progress 70 and then clamps;
						// progress 35 gives alpha 127. The fade-out below is linear, so progress
						// 50 also gives 127.
						item.image.setAlpha(Math.min(255, 255 * animation.getProgress()/ 70));
					} else {
						item.image.setAlpha(255 * (100 - animation.getProgress()) / 100);
					}
				}
			}
			// Returns true for as long as a motion exists, including the frame that removes it.
			return true;
		}

		return false;
	}

	protected void paintBase(GraphicsContext ef) {
	}

	protected void paint(GraphicsContext ef) {
		paintChildren(ef);

		if (labelVisible) {
			ThumbnailItem item = (ThumbnailItem) children2.get(selectedIndex);
			if (labelRenderer == null || item.label == null)
				return;

			int x = item.x + item.getWidth() / 2;
			int w = labelRenderer.stringWidth(item.label) + 30;
			// The bar is centred on the selected item and is 30 pixels wider than the text, with
			// its middle on the label row at -15.
			int y = -15 - borderImages[0].getSourceHeight() / 2;

			BrowserUtils.drawBar(ef, x - w / 2, y, w, borderImages, true);
			borderImages[3].draw(ef, x, y + borderImages[0].getSourceHeight(), 17); // HCENTER | TOP

			ef.setColor(labelColor);
			labelRenderer.drawString2(ef, item.label, x, -15, 3);
		}
	}

	public boolean isLoaded(int key) {
		if (super.isLoaded(key)) {
			return true;
		}

		int action = BrowserUtils.translateKey(key);
		if (key == Platform.softKeyRight) {
			if (!isIdle())
				setOpen(true);
		} else if (action == 2) { // previous item
			// The overlay flag moves with the index, so only the focused item draws the cursor.
			if (selectedIndex > 0) {
				((ThumbnailItem) children2.get(selectedIndex)).overlayShown = false;
				((ThumbnailItem) children2.get(--selectedIndex)).overlayShown = true;
			}
		} else if (action == 5) { // next item
			if (selectedIndex < children2.size() - 1) {
				((ThumbnailItem) children2.get(selectedIndex)).overlayShown = false;
				((ThumbnailItem) children2.get(++selectedIndex)).overlayShown = true;
			}
		} else if (action == 8) { // select
			// The menu starts closing before the handler hears the selection.
			submitted = true;
			setOpen(false);
			if (eventHandler != null) {
				eventHandler.commandAction2(this, 259, null, getSelectedId());
			}
		}

		return true;
	}

	public boolean isFailed(int key) {
		if (super.isFailed(key)) {
			return true;
		}

		int action = BrowserUtils.translateKey(key);
		// Left and right keys are handed to isLoaded; every other key counts as handled.
		if (action == 2 || action == 5) {
			return isLoaded(key);
		}

		return true;
	}

	public boolean isPending(int key) {
		return true;
	}

	private int indexOfId(int id) {
		int index = -1;
		for (int i = 0; i < children2.size(); i++) {
			// index holds the item's id, not its position.
			if (((ThumbnailItem) children2.get(i)).index == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	private class ThumbnailItem extends Widget {
		private boolean overlayShown;
		private int index;
		private String label;
		private BitmapImage image;

		private ThumbnailItem(int id, String label, BitmapImage img) {
			super(1, 0, 0, 0, 0);
			this.index = id;
			this.label = label;
			this.image = img;
			updateSize();
		}

		void updateSize() {
    		int w = 0, h = 0;
			if (image != null) {
				w = image.getSourceWidth();
				h = image.getSourceHeight();
			}
			setSize(w, h);
		}

		protected boolean update() {
			return false;
		}

		protected void paint(GraphicsContext g) {
			if (image != null) {
				image.draw(g, 0, 0, 20);
			}
			// the focused item carries the cursor
			if (overlayShown && cursorImage != null) {
				cursorImage.draw(g, getWidth() / 2, getHeight(), 17);
			}
		}
	}

}
