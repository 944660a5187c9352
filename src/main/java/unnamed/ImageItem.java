/*
 * A selectable form item that shows either one line of text cut to fit a width, or a bitmap. A
 * text item is sized from the font plus padding; an image item starts at a given or default size.
 * An image item can later resize to a delivered bitmap and reports the height change to its event
 * handler. The key that BrowserUtils.translateKey maps to 8 starts a shake transition and reports
 * command 259 with the label. drawImage accepts only one delivery, guarded by the done flag.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

/*
 * Image or text item; text is drawn with a fixed font and centered
 * alignment.
 *
 */
public class ImageItem extends GroupComponent implements FlagQuery, Overlay, Checkable
{
	private int          itemId;
	private String       label;
	private String       fittedText;
	private String       url;
	/**
	 * Integer.MAX_VALUE stops setImage from resizing the item. getId returns this value.
	 */
	private int          sizeLimit;
	private TextMeasurer font;
	private BitmapImage       image;
	private int          imageWidth;
	private int          imageHeight;
	private String       imageKey;
	private boolean      hasImage      = false;
	private boolean      visible;
	private boolean      selectable;
	private boolean      highlighted;
	private boolean      imageDirty;
	/**
	 * Set by the first drawImage or onStop; after that, drawImage ignores further bitmaps.
	 */
	private boolean done;
	private static int   textColor     = 0x000000;
	/**
	 * margin pads above and below the text; padding pads each side horizontally.
	 */
	private static int   margin        = 5;
	private static int   padding       = 12;

	public ImageItem(int id, String label, String text, String url, TextMeasurer font, int maxWidth)
	{
		super(1, 0, 0, 0, 0);
		this.done = false;
		this.visible = true;
		this.selectable = true;
		this.highlighted = false;
		this.imageDirty = false;

		// A null text is rejected with the shared exception before any field is set.
		if (text == null) throw ExceptionConstants.illegalArgument;
		this.itemId = id;
		this.label  = label;
		this.url    = url;
		this.font   = font;
		// With maxWidth 100, the text is cut to 76 pixels with ".." appended. The item is then the
		// text width plus 24 wide, and the line height plus 10 tall.
		this.fittedText = TextUtils.ellipsize(font, text, maxWidth - padding - padding, "..");
		setSize(font.stringWidth(fittedText) + padding + padding, font.lineHeight() + margin + margin);
	}

	public ImageItem(int id, String label, String url, int width, int height, int sizeLimit)
	{
		super(1, 0, 0, 0, 0);
		this.done = false;
		this.visible = true;
		this.selectable = true;
		this.highlighted = false;
		this.imageDirty = false;
		this.itemId = id;
		this.label  = label;
		this.url    = url;
		this.sizeLimit = sizeLimit;
		// A size of zero or less falls back to a 40 by 24 placeholder.
		setSize((width <= 0 ? 40 : width), (height <= 0 ? 24 : height));
	 }

	public int getItemId()
	{
		return itemId;
	}

	public String getFittedText()
	{
		return fittedText;
	}

	public String getUrl()
	{
		return url;
	}

	public void setImage(BitmapImage image, boolean animated)
	{
		if ((this.image != BrowserUi.imageBlockFail) && (this.image != BrowserUi.emptyImage))
		{
			this.image = null;
		}

		this.image = image;

		// Resizes only when resizing is allowed and the bitmap size differs. The handler receives
		// command 12289 with the height change; for example, going from 24 to 60 high sends 36.
		if ((sizeLimit != Integer.MAX_VALUE) && image != null
			&& (image.getSourceWidth() != width || image.getSourceHeight() != height))
		{
			int old = height;
			setSize(image.getSourceWidth(), image.getSourceHeight());
			if (eventHandler != null)
				eventHandler.commandAction2(this, 12289, null, height - old);
		}
	}
	
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
	}

	protected void paint(GraphicsContext g)
	{
		if (image == null)
		{
			boolean opaque = false;
			// A parent that is not a FormScreen makes this cast throw ClassCastException.
			if (parentWidget != null)
			{
				FormScreen screen = (FormScreen)parentWidget;

				if (screen != null) opaque = screen.isOpaque();
			}

			// On an opaque screen the highlight look is inverted
			boolean lit = opaque ? !highlighted : highlighted;

			// With no bitmap, a button bar is drawn, centred vertically on the frame height. On an
			// opaque screen the tiles and frames swap roles.
			BrowserUtils.drawBar(g, 0, (height - BrowserUi.buttonFrames[0].getSourceHeight()) / 2, width, (lit ? BrowserUi.buttonTiles : BrowserUi.buttonFrames), true);
		}

		// Text wins over the bitmap; the image constructor leaves fittedText null, so only image
		// items draw bitmaps.
		if (fittedText != null)
		{
			g.setColor(textColor);
			font.drawString2(g, fittedText, width / 2, height / 2, 3);
		}
		else if (image != null)
		{
			image.draw(g, width / 2, height / 2, 3);
			// Only bitmap items get the highlight frame; text items show highlight through the
			// bar.
			if (highlighted)
				BrowserUtils.drawFrame(g, 0, 0, width, height, false, BrowserUi.borderFrames, 100);
		}
	}

	public String getLabel()
	{
		return label;
	}

	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
		// Removing the highlight also drops any running transition, such as a shake.
		if (!highlighted) setTransition((TimedAnimation)null);
	}

	public boolean isLoaded(int keyCode)
	{
		boolean handled = false;

		if (BrowserUtils.translateKey(keyCode) == 8)
		{
			// A shake already running is not restarted and no new event is sent, but the key still
			// counts as handled.
			if (getTransition() == null)
			{
				setTransition(new Shaker(1, this.x, this.y, 6, 2, 0));
				if (eventHandler != null)
					eventHandler.commandAction2(this, 259, this.label, 0);
			}
			handled = true;
		}

		return handled;
	}

	/**
	 * Other key events are never consumed by this item.
	 */
	public boolean isPending(int keyCode)
	{
		return false;
	}

	public boolean isFailed(int keyCode)
	{
		return false;
	}

	public void onTick()
	{

	}

	//--------------------------------------------------------------------------------
	public int getId()
	{
		return this.sizeLimit;
	}

	/**
	 * Records a cache key of the form image_<image>_<cache> with the requested size, and marks the
	 * item as having an image.
	 */
	public void showMessage(int width, String image, int cache, int height)
	{
		this.imageKey    = "image_" + image + "_" + cache;
		this.imageWidth  = width;
		this.hasImage = true;
		this.imageHeight = height;
		this.imageDirty = false;
	}

	public void onStop()
	{
		if (done) return;

		done = true;
	}

	public void drawImage(BitmapImage bitmap, boolean local)
	{
		// Only the first delivery counts. A null bitmap goes through onStop instead, and either
		// way done ends up true.
		if (done) return;

		if (bitmap != null)
			setImage(bitmap, local);
		else
			onStop();

		done = true;
	}
}
