/*
 * A page widget that shows a bitmap, or a rounded grey placeholder with a label and animated
 * loading dots until one arrives. The image is either handed in directly (constructor, setImage,
 * drawImage) or, after showMessage, read lazily from a record store by update while the block
 * overlaps the visible area, and dropped again once it scrolls out. When a new image has a
 * different size, update resizes the block in steps taken from a CurveMotion child: width first,
 * then height, then an optional fade-in. Every real size change is reported to eventHandler as a
 * height delta.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class ImageBlock extends GroupComponent implements Overlay, Checkable {

	private boolean jpegEnabled = true;
	private boolean clearBackground = true;
	private boolean immediate = false;
	private int recordId;
	private String cacheKey;
	private boolean pendingLoad = false;

	/**
	 * A 1x1 image built from a single zero pixel; the loader returns BrowserUi.emptyImage as its
	 * placeholder instead.
	 */
	public static final BitmapImage emptyImage = BitmapImage.createFromRgb(new int[] { 0 }, 1, 1, 0, true);
	public static final BitmapImage failImage = BitmapImage.loadFromPath("/page/imageblock_fail.png");
	private static final BitmapImage cornerImage = BitmapImage.loadFromPath("/page/imageblock_corner.png");
	private static final TextMeasurer font = BrowserUi.cell0x8;
	private int sizeLimit;
	private String label;
	private int borderColor4;
	private boolean labelHidden = false;
	private boolean highlighted = false;

	/**
	 * When non-null, paint draws this animation instead of image, and only once it reports ready.
	 */
	private FrameAnimation child;
	private BitmapImage image;
	/**
	 * Set by the first drawImage or onStop; later deliveries are ignored until onTick clears it.
	 */
	private boolean finished = false;

	/**
	 * False only after showMessage; it lets update evict the image when the block leaves the
	 * screen.
	 */
	private boolean noRecord = false;
	private String extension;
	private String url = null;
	/**
	 * -1 means not loading; otherwise cycles 0..60 and picks how many loading dots paint draws.
	 */
	private int loadingFrame;
	/**
	 * Active resize or fade animation; its current X holds the phase (0 width, 1 height, 2 fade)
	 * and its current Y the value for that phase.
	 */
	private CurveMotion transition3;
	private boolean autoRefresh = true;

	public ImageBlock(BitmapImage imageBlock2, int borderColor, String url) {
		super(1, 0, 0, 0, 0);
		if (imageBlock2 == null)
			throw ExceptionConstants.illegalArgument;
		this.image = imageBlock2;
		this.borderColor4 = borderColor;
		this.url = url;
		this.autoRefresh = true;
		noRecord = true;
		sizeLimit = 0x7fffffff;
		// Adds 4 pixels per axis when there is a border, matching the 2-pixel inset paint uses on
		// each side.
		setSize(
				imageBlock2.getSourceWidth() + ((borderColor >= 0) ? 4 : 0),
				imageBlock2.getSourceHeight() + ((borderColor >= 0) ? 4 : 0));
		loadingFrame = -1;
	}

	public ImageBlock(int width, int height, int borderColor, String label,
			int sizeLimit, String url) {
		super(1, 0, 0, 0, 0);
		this.borderColor4 = borderColor;
		this.sizeLimit = sizeLimit;
		this.url = url;
		this.autoRefresh = true;
		noRecord = true;
		// Unknown sizes fall back to an 80x60 box, the same size onTick restores.
		if (width <= 0) {
			width = 80;
		}
		if (height <= 0) {
			height = 60;
		}
		setSize(width + ((borderColor >= 0) ? 4 : 0), height
				+ ((borderColor >= 0) ? 4 : 0));
		if (label != null) {
			// Trimmed to 10 pixels less than the inner width, so the label fits inside the
			// placeholder corners.
			this.label = TextUtils.ellipsize(font, label, width - 10, "..");
		}
		loadingFrame = -1;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public void setImage(BitmapImage image, boolean immediate) {
		if (image == null)
			throw ExceptionConstants.illegalArgument;
		if (this.image != BrowserUi.imageBlockFail
				&& this.image != BrowserUi.emptyImage)
			this.image = null;
		this.image = image;
		loadingFrame = -1;
		this.immediate = immediate;
		// No resize is needed when the new image already matches the current size.
		if ((image.getSourceWidth() != this.width)
				|| (image.getSourceHeight() != this.height)) {
			// Visible means the block overlaps the scrolled viewport of a FormScreen parent, or
			// else the container bounds.
			boolean visible = false;
			if (parentWidget != null && parentWidget instanceof FormScreen) {
				if (GraphicsUtil
						.rectanglesOverlap(
								0,
								((FormScreen) parentWidget)
										.getScrollPosition(), parentWidget
										.getWidth(), parentWidget.getHeight(),
								x, y, width, height))
					visible = true;
			} else if (container != null) {
				if (GraphicsUtil.rectanglesOverlap(0, 0, container.getWidth(),
						container.getHeight(), x, y, width, height))
					visible = true;
			}
			// Resizing is animated only for visible, non-immediate updates when that setting is
			// on; otherwise the block snaps to the image size at once.
			if (BrowserSettings.enableCookies && visible && !immediate) {
				removeChild(this.transition3);
				// Phase 0 animates the width from its current value to the image width; for
				// example, from 80 to 200, the last argument is (200 - 80) * 0.25 = 30.
				this.transition3 = new CurveMotion(1, 2, 0, width, 0,
						image.getSourceWidth(), 2, 0.0F,
						(image.getSourceWidth() - width) * 0.25F);
				addChild(this.transition3);
			} else {
				setSize(image.getSourceWidth(), image.getSourceHeight());
			}
		}
	}

	public void setExtension(String src) {
		// For example, "photo.png" gives ".png"; null or a string without a dot falls back to
		// ".jpg".
		if ((src == null) || (src.lastIndexOf('.') == -1)) {
			extension = ".jpg";
		} else {
			extension = src.substring(src.lastIndexOf('.'));
		}
	}

	public String getExtension() {
		return extension;
	}

	public void setSize(int width, int height) {
		// Returning early keeps an unchanged size from sending a spurious change event.
		if ((this.width == width) && (this.height == height)) {
			return;
		}
		int oldWidth = this.width;
		int oldHeight = this.height;
		super.setSize(width, height);
		if (eventHandler != null) {
			// reports the change in height to the handler
			eventHandler.commandAction2(this, 12289, null, this.height
					- oldHeight);
		}
	}

	/**
	 * Advances the loading dots, the resize/fade animation and lazy loading or eviction; returns
	 * true when the block needs repainting.
	 */
	protected boolean update() {
		boolean repaint = false;
		if (isSuspended())
			this.stop();
		if (loadingFrame >= 0) {
			// Repaints at frames 0, 20, 40 and 60, where the dot count changes; after 60 the
			// counter wraps to 0.
			if (loadingFrame % 20 == 0) {
				repaint = true;
			}
			loadingFrame++;
			if (loadingFrame > 60) {
				loadingFrame = 0;
			}
		}
		if (this.transition3 != null) {
			if (this.transition3.isFinished()) {
				removeChild(this.transition3);
				// The phase that just ended decides the next step: width is followed by height,
				// and height by a fade-in only while still visible.
				int phase = this.transition3.getCurrentX();
				if (phase == 0) {
					this.transition3 = new CurveMotion(1, 2, 1, height, 1,
							image.getSourceHeight(), 2, 0.0F,
							(image.getSourceHeight() - height) * 0.25F);
					addChild(this.transition3);
				} else if (phase == 1) {
					boolean visible = false;
					if (parentWidget != null && parentWidget instanceof FormScreen) {
						if (GraphicsUtil.rectanglesOverlap(0, ((FormScreen) parentWidget).getScrollPosition(),
								parentWidget.getWidth(), parentWidget.getHeight(), x, y, width, height))
							visible = true;
					} else if (container != null) {
						if (GraphicsUtil.rectanglesOverlap(0, 0,
								container.getWidth(), container.getHeight(), x, y, width,
								height)) {
							visible = true;
						}
					}
					if (BrowserSettings.enableCookies && visible) {
						// Phase 2 runs its Y from 0 to 100, which paint turns into the image
						// alpha.
						this.transition3 = new CurveMotion(1, 0, 2, 0, 2, 100, 2, 0.0F, 0.0F);
						addChild(this.transition3);
					} else {
						this.transition3 = null;
					}
				} else {
					this.transition3 = null;
				}
			} else {
				int phase = this.transition3.getCurrentX();
				if (phase == 0) {
					// While an animation runs, its current Y is applied as the width in phase 0 or
					// the height in phase 1; phase 2 changes only the alpha.
					setSize(this.transition3.getCurrentY(), height);
				} else if (phase == 1) {
					setSize(width, this.transition3.getCurrentY());
				}
			}
			repaint = true;
		}
		if (this.autoRefresh) {
			// Both blocks below cast parentWidget to FormScreen, so a record-backed block must sit
			// directly in one.
			if (image == null && pendingLoad) {
				if (GraphicsUtil.rectanglesOverlap(0,
						((FormScreen) parentWidget).getScrollPosition(),
						parentWidget.getWidth(), parentWidget.getHeight(), x, y, width, height)) {
					// Loaded with immediate set, so the block snaps to the image size; pendingLoad
					// stays set, so an image evicted later is reloaded when it returns to view.
					image = loadFromRecordStore(recordId, cacheKey);
					setImage(image, true);
				}
			}
			if (image != null && !noRecord) {
				if (!GraphicsUtil.rectanglesOverlap(0,
						((FormScreen) parentWidget).getScrollPosition(),
						parentWidget.getWidth(), parentWidget.getHeight(),
						x, y, width, height)) {
					// Releasing an off-screen image frees its memory; the next visible update
					// reads it back from the store.
					image = null;
					invalidate();
				}
			}
			if (image != null && !noRecord) {
				if (parentWidget != null && !parentWidget.isEnabled()) {
					invalidate();
				}
			}
		}
		return repaint;
	}

	public void setClearBackground(boolean clearBackground) {
		this.clearBackground = clearBackground;
	}

	protected void paint(GraphicsContext g) {
		// The image branch is used only while no animation runs; during a resize or fade the
		// placeholder is drawn instead.
		if ((child != null || this.image != null) && this.transition3 == null) {
			if (BrowserSettings.fullScreen) {
				if (clearBackground) {
					// 16777215 is 0xFFFFFF, white.
					g.setColor(16777215);
					g.fillRect(0, 0, width, height);
				}
			}
			if (borderColor4 >= 0) {
				g.setColor(borderColor4);
				g.drawRect(0, 0, width, height);
			}
			// The clip is saved so the inset clip below can be undone for the highlight frame.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int insetX = (borderColor4 >= 0) ? 2 : 0;
			int insetY = (borderColor4 >= 0) ? 2 : 0;
			g.clipRect(insetX, insetY, width - insetX - insetX,
					height - insetY - insetY);
			if (child != null) {
				if (child.isReady()) {
					child.paintAt(g, child.x, child.y);
				}
			} else {
				// Drawn at the block centre, so an image larger than the inner area is cropped
				// evenly by the clip.
				this.image.draw(g, width >> 1, height >> 1, 3);
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			int cornerSize = cornerImage.getSourceWidth();
			g.setColor(14540253);
			// Two overlapping rectangles fill a cross shape, leaving the four corners to the
			// corner image.
			g.fillRect(cornerSize, 0, width - cornerSize - cornerSize, height);
			g.fillRect(0, cornerSize, width, height - cornerSize - cornerSize);
			cornerImage.draw(g, 0, 0, 20);
			cornerImage.drawWithAlpha(g, width - cornerSize, 0, 2, 20);
			cornerImage.drawWithAlpha(g, width - cornerSize,
					height - cornerSize, 3, 20);
			cornerImage.drawWithAlpha(g, 0, height - cornerSize, 1,
					20);
			if (this.label != null && font != null) {
				if (!this.labelHidden) {
					g.setColor(5000268);
					font.drawString2(g, this.label, width / 2, cornerSize,
							17);
				}
			}
			if (this.image != null && this.transition3 != null
					&& this.transition3.getCurrentX() >= 2) {
				// Fades a copy of the image in; for example, Y = 50 gives alpha 255 * 50 / 100 =
				// 127.
				new BitmapImage(this.image).setAlpha(255 * this.transition3.getCurrentY() / 100)
						.draw(g, width >> 1, height >> 1, 3);
			}
			if (this.loadingFrame >= 0) {
				g.setColor(5000268);
				int centerX = width / 2;
				int textY = height / 2 + 6;
				BrowserUi.cell0x8.drawString2(
						g,
						"\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430",
								width / 2, textY, 3);
				// The dots sit half a line below the caption's vertical centre plus 3 pixels: one
				// dot for frames 0-19, two for 20-39 and three from 40.
				int dotsY = textY + ((BrowserUi.cell0x8.lineHeight() / 2) + 3);
				g.fillRect(centerX - 5, dotsY, 2, 2);
				if (this.loadingFrame >= 20) {
					g.fillRect(centerX, dotsY, 2, 2);
				}
				if (this.loadingFrame >= 40) {
					g.fillRect(centerX + 5, dotsY, 2, 2);
				}
			}
		}
		// The highlight frame is drawn over both the image and the placeholder.
		if (highlighted) {
			BrowserUtils.drawFrame(g, 0, 0, width, height, false,
					BrowserUi.borderFrames, 100);
		}
	}

	/**
	 * The URL takes precedence; otherwise null is returned for no image, a placeholder image, an
	 * image under 64 pixels in both dimensions, or an unset extension, and a fixed marker string
	 * for anything else.
	 */
	public String getLabel() {
		if (url != null) {
			return url;
		}
		if ((image == null || image == emptyImage || image == failImage)
				|| (image.getSourceWidth() < 64)
				&& image.getSourceHeight() < 64 || extension == null) {
			return null;
		} else {
			return "||imagedownloadable||";
		}
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void onTick() {
		// Returns the block to the loading state at the default size, and clears finished so that
		// the next drawImage takes effect.
		this.loadingFrame = 0;
		this.transition3 = null;
		setSize(80 + ((borderColor4 >= 0) ? 4 : 0), 60
				+ ((borderColor4 >= 0) ? 4 : 0));
		finished = false;
	}

	/**
	 * Returns sizeLimit, which is Integer.MAX_VALUE for blocks built from a ready image.
	 */
	public int getId() {
		return sizeLimit;
	}

	/**
	 * The record store is named "image_<title>_<id>"; update opens it lazily, in place of the image shown before.
	 */
	public void showMessage(int recordId, String title, int id, int imageType) {
		this.cacheKey = "image_" + title + "_" + id;
		this.recordId = recordId;
		this.image = null;
		pendingLoad = true;
		// The loader overwrites this from the stored format code.
		this.imageType = imageType;
		this.noRecord = false;
	}

	private int imageType;

	/**
	 * Expects a record made of a skipped int, a format code, a byte length and that many image
	 * bytes. On any failure, including a missing store, since it is opened without creation, it
	 * stores and returns BrowserUi.emptyImage. The result is also assigned to this.image.
	 */
	private synchronized BitmapImage loadFromRecordStore(int recordId, String storeName) {
		RecordStore store = null;

		BitmapImage result;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			byte[] record = store.getRecord(recordId);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
			// the leading int of the record is skipped
			stream.readInt();
			int format = stream.readInt();
			String mimeType = "";
			// Codes 1-4 map to PNG, JPEG, GIF and the "image/xmg" type; an unknown code, or JPEG
			// while jpegEnabled is off, yields the placeholder.
			if (format == 1) {
				mimeType = "image/png";
				imageType = 2;
			} else if (format == 2) {
				mimeType = "image/jpg";
				imageType = 1;
				if (!jpegEnabled) {
					mimeType = "dummy";
				}
			} else if (format == 3) {
				mimeType = "image/gif";
				imageType = 3;
			} else if (format == 4) {
				mimeType = "image/xmg";
				imageType = 4;
			} else {
				mimeType = "dummy";
			}
			if (mimeType.equals("dummy")) {
				BitmapImage placeholder = BrowserUi.emptyImage;
				this.image = BrowserUi.emptyImage;
				// A GC request after giving up on a record frees what was read so far.
				Runtime.getRuntime().gc();
				invalidate();
				return placeholder;
			}
			int length = stream.readInt();
			if (length > 0) {
				byte[] data = new byte[length];
				stream.read(data, 0, length);
				stream.close();
				BitmapImage decoded = BitmapImage.loadFromBytes(data,
						length, mimeType, false);
				this.image = decoded;
				result = decoded;
				try {
					// An image that failed to decode or has zero size is replaced by the
					// placeholder, so callers never receive null.
					if (decoded == null
							|| decoded.getSourceWidth() == 0
							|| decoded.getSourceHeight() == 0) {
						result = BrowserUi.emptyImage;
						this.image = BrowserUi.emptyImage;
					}
				} catch (final java.lang.Exception ex) {
				}
			} else {
				stream.close();
				result = BrowserUi.emptyImage;
				this.image = BrowserUi.emptyImage;
			}
		} catch (final java.lang.Exception ex) {
			this.image = BrowserUi.emptyImage;
			Runtime.getRuntime().gc();
			invalidate();
			return BrowserUi.emptyImage;
		} finally {
			// The store is closed on every path, including the early placeholder returns.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (java.lang.Exception e) {
					e.printStackTrace();
					invalidate();
				}
			}
		}
		return result;
	}

	public void onStop() {
		if (this.finished)
			return;
		this.finished = true;
	}

	/**
	 * Only the first delivery after construction or onTick applies; a null image just marks the
	 * block finished and keeps what it shows.
	 */
	public void drawImage(BitmapImage image, boolean immediate) {
		if (this.finished)
			return;
		if (image != null)
			setImage(image, immediate);
		else
			onStop();

		this.finished = true;
	}
}
