/*
 * A popup dialog built on OptionMenu that paints two command buttons under its child items and
 * keeps itself centred on the display. Each key handler remaps four keypad codes when the display
 * is in portrait, then passes the key to the superclass. The dialog registers itself as its own
 * event handler, so commandAction2 receives its own commands. When mode4 is 1, confirming with the
 * first button checks the title and URL fields and adds a search engine record, unless an enabled
 * record already has that URL.
 */
package unnamed;

import com.pellanex.xbrowser.BookmarksScreen;
import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class BookmarkDialog extends OptionMenu implements CommandListener2
{
	/**
	 * Selects the dialog's behaviour. With 0, commandAction2 ignores every command. With 1,
	 * confirming adds a search engine, and needsReload resets the alpha to 0.
	 */
	public  int       mode4;
	private int       selection;

	private static final BitmapImage buttonImage = BitmapImage.loadFromPath("/theme/qpopup_button.png");
	/**
	 * Copy of the button bitmap with alpha 120, drawn for any button that is not selected or when
	 * the dialog is inactive.
	 */
	private static final BitmapImage dimmedButtonImage = new BitmapImage(buttonImage).setAlpha(120).render();

	// Constructor
	//------------------------------
	public BookmarkDialog(int x, int y, String title, TextMeasurer font, String params, boolean focusable, int params2, int height)
	{
		super(x, y, title, font, params, focusable, params2, height);

		mode4     = 0;
		selection = -1;

		// Default event handler
		setEventHandler(this);
	}


	public BookmarkDialog(int x, int y, String title, TextMeasurer font, String params, boolean focusable, int params2, int height, int mode)
	{
		super(x, y, title, font, params, focusable, params2, height);

		selection = -1;
		mode4     = mode;

		// Default event handler
		setEventHandler(this);
	}
	// Constructor
	//------------------------------


	// Customize
	//------------------------------
	public boolean isLoaded(int keyCode)
	{
		int translatedKey = keyCode;

		if (DisplayManager.isLandscape() == false)
		{
			// In portrait the codes rotate 50→54, 52→50, 54→56 and 56→52, and every other code
			// passes unchanged; for example, 50 reaches the superclass as 54. The same table is
			// repeated in isFailed and isPending, so a change must be made in all three.
			if (keyCode == 50)
				translatedKey = 54;
			else if (keyCode == 52)
				translatedKey = 50;
			else if (keyCode == 54)
				translatedKey = 56;
			else if (keyCode == 56)
				translatedKey = 52;
		}

		// Registers this dialog as its event handler again before each key, so commands keep
		// reaching commandAction2 if the handler was replaced.
		if (0 != mode4)
			setEventHandler(this);

		// The superclass gets the key first; if it consumes the key, soft-key handling is skipped.
		if (super.isLoaded(translatedKey))
		{
			return true;
		}

		// Soft keys record the chosen side in the inherited selected field (left 0, right 1) and
		// close the dialog.
		if (translatedKey == Platform.softKeyLeft)
		{
			selected = 0;
			finishHiding();
		}
		else if (translatedKey == Platform.softKeyRight)
		{
			selected = 1;
			finishHiding();
		}

		// Always reports the key as handled, so it never passes to whatever lies behind the
		// dialog.
		return true;
	}

	public boolean isFailed(int keyCode)
	{
		int translatedKey = keyCode;

		if (DisplayManager.isLandscape() == false)
		{
			if (keyCode == 50)
				translatedKey = 54;
			else if (keyCode == 52)
				translatedKey = 50;
			else if (keyCode == 54)
				translatedKey = 56;
			else if (keyCode == 56)
				translatedKey = 52;
		}

		super.isFailed(translatedKey);
		return true;
	}

	public boolean isPending(int keyCode)
	{
		int translatedKey = keyCode;

		if (DisplayManager.isLandscape() == false)
		{
			if (keyCode == 50)
				translatedKey = 54;
			else if (keyCode == 52)
				translatedKey = 50;
			else if (keyCode == 54)
				translatedKey = 56;
			else if (keyCode == 56)
				translatedKey = 52;
		}

		super.isPending(translatedKey);
		return true;
	}
	
	public void setSize(int width, int height)
	{
		// The width change must be taken before super.setSize overwrites this.width. For example,
		// growing from 200 to 240 gives dw = 40, and every text field becomes 40 pixels wider.
		int dw = width - this.width;
		super.setSize(width, height);
		for (int i = 0; i < getComponentCount(); i++)
		{
			Widget component = getComponent(i);
			if (component instanceof TextField)
			{
				TextField textField = (TextField)component;
				// A field that is being edited is stopped before resizing and put back into
				// editing afterwards.
				boolean editing = textField.isActive();
				if (editing) textField.setActive(false);
				textField.setSize(textField.getWidth() + dw, textField.getHeight());
				if (editing) textField.setEditing(true, false, false);
			}
		}
		// Re-centres on the display; a 200-wide dialog on a 240-wide display gets x = 20.
		this.x = (DisplayManager.getWidth() - width) / 2;
		this.y = (DisplayManager.getHeight() - height) / 2;
	}
	// Customize
	//------------------------------


	//------------------------------
	protected String getCommandLabel(int id)
	{
		// Only ids 1 and 2 have labels; any other id yields null.
		switch(id)
		{
			case 1: return "Ok";
			case 2: return "Отмена";
		}

		return null;
	}


	protected void paintBase(GraphicsContext g)
	{
		BitmapImage image;

		// Children are painted first so the buttons and the frame are drawn over them.
		paintChildren(g);

		buttonImage.getSourceWidth();
		int buttonHeight = buttonImage.getSourceHeight();

		// Selected index 1 lights the left button and index 2 the right one. With anchor 33
		// (HCENTER|BOTTOM), the buttons sit 6 pixels above the bottom edge. Centres are mirrored:
		// with width 240, they are at 70 and 170.
		image = (active && (getSelectedIndex() == 1))?buttonImage:dimmedButtonImage;
		image.draw(g, width / 3 - 10, height - 6, 33);

		g.setColor((active && (getSelectedIndex() == 1))?0xffffff:0x9c9c9c);
		// Anchor 3 centres the label on the button's vertical middle, at height - 6 -
		// buttonHeight/2.
		BrowserUi.cell0x8.drawString2(g, getCommandLabel(1), width / 3 - 10, height - 6 - buttonHeight / 2, 3);

		image = (active && (getSelectedIndex() == 2))?buttonImage:dimmedButtonImage;
		image.draw(g, width - (width / 3 - 10), height - 6, 33);

		g.setColor((active && (getSelectedIndex() == 2))?0xffffff:0x9c9c9c);
		BrowserUi.cell0x8.drawString2(g, getCommandLabel(2), width - (width / 3 - 10), height - 6 - buttonHeight / 2, 3);

		// The frame is drawn last so it stays on top of children and buttons.
		BrowserUtils.drawFrame(g, 0, 0, width, height, false, BrowserUi.labelBorderFrames, 100);
	}
	//------------------------------

	//------------------------------
	public void commandAction2(Widget component, int command, Object data, int value)
	{
		if (0 == mode4)
			return;

		// Reacts only to command 258 from the dialog itself while the first button is selected.
		if (component == this && command == 258 && getSelectedIndex() == 1)
		{
			if (1 == mode4)
			{
				String url = null;
				TextField titleItem = getItem(8193);
				TextField urlItem = getItem(3);

				// A missing URL field gives an empty URL, which the check below rejects.
				url = (urlItem != null ? urlItem.getText() : "");

				if (titleItem == null || titleItem.getText().length() < 1)
				{
					InfoPopup.show("Нет названия");
					return;
				}

				if (urlItem == null || !UrlValidator.isValidHttpUrl(url))
				{
					InfoPopup.show("Ошибка");
					return;
				}

				boolean exists = false;
				SiteRecord site = null;
				int index = 0;

				// Walks records from index 0 until getRecord returns null. Only records with flag
				// bit 0x01 are compared, and each is compared against the trimmed URL text.
				while ((site = SiteRecord.getRecord(index ++)) != null)
				{
					if ((site.getFlags() & 0x01) == 0x01)
					{
						String siteUrl = site.getUrl();
						if (siteUrl.equals(urlItem.getText().trim()))
						{
							exists = true;
							break;
						}
					}
				}

				if (exists == true)
				{
					InfoPopup.show("Уже существует");
					return;
				}

				// The record is added with the untrimmed field text. A null result from
				// addSearchEngine leaves the "already exists" message.
				String message = "Уже существует";
				site = SiteRecord.addSearchEngine(titleItem.getText(), urlItem.getText(), BookmarksScreen.defaultIcon, "", "", "", "", 0);
				if (site != null)
					message = "Добавлена";

				InfoPopup.show(message);
			}
		}
	}

	protected boolean needsReload()
	{
		// The alpha is reset after the superclass has done its reload step.
		boolean ret = super.needsReload();
		if (mode4 == 1)
			setAlphaValue(0);
		return ret;
	}
}
