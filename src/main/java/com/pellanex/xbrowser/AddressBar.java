/*
 * Home-page address bar: a text field for URL entry with a suggestion popup beneath it, drawn over
 * a three-slice background. While the field is active, key press, hold and release events go to
 * the field first, with digit keys 2, 4, 6 and 8 remapped in portrait. Up and down keys the field
 * leaves unconsumed drive the suggestion list when dropdownOpen is set. FIRE turns the field text
 * into an http URL and asks owner.host to navigate. Field event 513 saves the text, fills the
 * suggestions and schedules event 513 on this bar, and onProgress with 513 writes the selected
 * suggestion back into the field.
 */
package com.pellanex.xbrowser;

import javax.microedition.lcdui.Canvas;

import unnamed.BitmapImage;
import unnamed.BrowserSettings;
import unnamed.DisplayManager;
import unnamed.EventScheduler;
import unnamed.GraphicsContext;
import unnamed.CommandListener2;
import unnamed.FlagQuery;
import unnamed.GroupComponent;
import unnamed.InfoPopup;
import unnamed.Platform;
import unnamed.ProgressListener;
import unnamed.SuggestPopup;
import unnamed.TextField;
import unnamed.UrlValidator;
import unnamed.Widget;

class AddressBar extends GroupComponent implements ProgressListener, CommandListener2, FlagQuery
{
	/**
	 * Left, middle and right slices of the bar image, cut at x offsets 0, w and 2w and handed to
	 * BrowserUtils.drawBar.
	 */
	private BitmapImage background[];
	private TextField urlField;
	private SuggestPopup	suggestions;
	
	// HINT TEXT
	private String hint;
	/**
	 * Set by field event 513 and checked before up and down keys are routed to the suggestion
	 * list; setEditing and the right soft key clear it.
	 */
	private boolean dropdownOpen;
	private final HomePage owner;
	
	/*	INITIALIZING	*/
	private AddressBar (HomePage owner)
	{
		super(1, 0, 0, 0, 0);
		this.owner = owner;
		
		hint = "";
		dropdownOpen = false;
	
		BitmapImage bg = BitmapImage.loadFromPath("/homepage/entrybar_bg.png");
		background = new BitmapImage[3];
		// Each slice is a third of the source width, so a 90-pixel-wide image gives three 30-pixel
		// slices.
		final int w = bg.getSourceWidth() / 3;
		background[0] = BitmapImage.crop(bg, 0, 0, w, bg.getSourceHeight(), 0);
		background[1] = BitmapImage.crop(bg, w, 0, w, bg.getSourceHeight(), 0);
		background[2] = BitmapImage.crop(bg, w + w, 0, w, bg.getSourceHeight(), 0);
		// This runs before urlField and suggestions exist, which is why the setSize override
		// checks both for null.
		setSize(DisplayManager.getWidth() - 10, bg.getSourceHeight());
		
		// The field width leaves 11 pixels on each side, matching x = 11 below; setSize keeps the
		// same margins.
		urlField = new TextField(1, width - 11 - 11, 24, "", BrowserUi.cell0x8, 255, 0, false, 0);
		urlField.x = 11;		urlField.y = 3;
		urlField.setEventHandler((CommandListener2) this);
		urlField.setBackgroundHidden(true);
		urlField.setClearButtonColors(0xf2f2f2, 0xa0a0a0);	urlField.setClearIconColor(0xa0a0a0);
		urlField.setDropdownColors(BrowserUi.themeIndex, 0xffffff);
		
		// The popup sits 4 pixels below the field's bottom edge and is inset 2 pixels on each
		// side.
		suggestions = new SuggestPopup(2, urlField.y + urlField.getHeight() + 4, width - 2 - 2);
		suggestions.setEventHandler((CommandListener2) this);
		suggestions.setEnabled(false);
		addComponent((Widget) suggestions);
		addComponent((Widget) urlField);
	}
	
	/**
	 * Package-visible entry point; the access argument is not used, only passed through to this
	 * constructor.
	 */
	AddressBar (HomePage owner, Placeholder access)
	{	this(owner);	}
	
	/**
	 * Both branches reset dropdownOpen, so a new editing session starts with the dropdown closed;
	 * deactivating also hides the suggestion list.
	 */
	private void setEditing(boolean active)
	{
		if (active)
		{		urlField.setDropdownColors(BrowserUi.themeIndex, 0xffffff);
				urlField.setActive(true);
		}
		else {
			urlField.setActive(false);
			suggestions.hideList();
		}
		dropdownOpen = false;
	}
	
	static TextField getUrlField(AddressBar bar)	{	return bar.urlField;	}
	
	static void applyEditing(AddressBar bar, boolean active)	{	bar.setEditing(active);	}
	
	/*	KEY PRESSED	*/
	public boolean isLoaded(int key)
	{		
		// REMOVE KEY TIMERS
		EventScheduler.cancel(this, 513);
	
		boolean keyConsumed = false;
		// ckey is the mapped game action used for direction and fire tests, while the raw key is
		// used for digit checks and is what the field receives.
		final int ckey = Platform.mapKey(key);	
		
		if (urlField.isActive())
		{
			if (urlField.getText2().length() > 0)
			{
				// LEFT, RIGHT AND FIRE (EXCEPT KEY 5) STAY WITH THE BAR
				if (ckey == Canvas.RIGHT || ckey == Canvas.LEFT || (ckey == Canvas.FIRE && key != Canvas.KEY_NUM5))
				{
					urlField.setPlaceholderShown(false);
					// Only LEFT and RIGHT count as consumed here, so a non-5 FIRE falls through to
					// the open action below.
					keyConsumed = (ckey == Canvas.RIGHT || ckey == Canvas.LEFT);
				}
				else
				{
					urlField.setPlaceholderShown(true);
					// The menu key is consumed here without reaching the field.
					if (key != BrowserUtils.menuKey) 
					{
						// DETECT PORTRAIT MODE
						if (!DisplayManager.isLandscape())
						{
							// A quarter-turn remap: 2 becomes 6, 4 becomes 2, 6 becomes 8 and 8
							// becomes 4. The else-if chain remaps each key once, so 2 ends as 6,
							// not 8.
							if (key == Canvas.KEY_NUM2) key = Canvas.KEY_NUM6;
							else if (key == Canvas.KEY_NUM4) key = Canvas.KEY_NUM2;
							else if (key == Canvas.KEY_NUM6) key = Canvas.KEY_NUM8;
							else if (key == Canvas.KEY_NUM8) key = Canvas.KEY_NUM4;	
						}
						keyConsumed = urlField.isLoaded(key);
					}
					else keyConsumed = true;
				}
			}
			else
			{
				// DETECT PORTRAIT MODE
				if (!DisplayManager.isLandscape())
				{
					if (key == Canvas.KEY_NUM2) key = Canvas.KEY_NUM6;
					else if (key == Canvas.KEY_NUM4) key = Canvas.KEY_NUM2;
					else if (key == Canvas.KEY_NUM6) key = Canvas.KEY_NUM8;
					else if (key == Canvas.KEY_NUM8) key = Canvas.KEY_NUM4;	
				}
				keyConsumed = urlField.isLoaded(key);
			}
			
			// CONTROL DROPDOWN
			if (!keyConsumed && dropdownOpen && (ckey == Canvas.UP || ckey == Canvas.DOWN))
			{
				if (suggestions.isEnabled())
				{	
					if (ckey == Canvas.UP)
					{
						// If closing the list reports false, the list is hidden and the field is
						// restored from the text saved by event 513.
						if (!suggestions.setListOpen(false))
						{
							suggestions.hideList();
							// RESTORE URL FIELD
							urlField.setTextWithPrefix(BrowserSettings.getUserName());
						}
					}
					else if (ckey == Canvas.DOWN)
						suggestions.setListOpen(true);

					// UP and DOWN are consumed whenever the popup is enabled, even when the list
					// does not move.
					keyConsumed = true;
				}
				else dropdownOpen = false;
			}
			
			// ACTIONS
			else if (!keyConsumed && urlField.isActive() && ckey == Canvas.UP)
			{	keyConsumed = true;	}
			
			// OPEN ACTION
			if (ckey == Canvas.FIRE && !keyConsumed)
			{
				String url = urlField.getText().trim();
				final String httpUrl = url.toLowerCase();
				// EVAUATE FIELD
				if (!(httpUrl.startsWith("http://")) && !(httpUrl.startsWith("https://")))
				{
					if (httpUrl.lastIndexOf('.') != -1)  url = "http://" + url;
					else url = "" + BrowserUtils.encodeUrl(url, "utf-8");
				}
				// Only text the validator accepts is navigated to. Otherwise an info popup shows
				// the text in brackets.
				if (UrlValidator.isValidHttpUrl(url))
				{
					// LOADING DOCUMENT IN "this"
					try {	owner.host.navigate(false, url, 0);	}	catch (Exception e) {	e.printStackTrace();	}
				}
				else
					InfoPopup.show("[" + url + "] Не явл. адресом");
					
				// A FIRE that reaches this point is consumed, whether navigation started or an
				// error was shown.
				keyConsumed = true;
			}
		}

		// RIGHT SOFT KEY CLOSES POPUP
		if (!keyConsumed && key == Platform.softKeyRight)
		{
			// The first right soft key press closes the suggestions. A later press, with the popup
			// disabled and the flag clear, leaves editing mode.
			if (suggestions.isEnabled() || dropdownOpen)
			{
				dropdownOpen = false;
				suggestions.hideList();
				return true;
			}	
			else if (!suggestions.isEnabled())
			{
				setEditing(false);
				return true;
			}
		}
		
		return keyConsumed;
	}
	/**
	 * Hold handler: holding the menu key empties the field, reactivates it and runs the 513
	 * handler on the cleared field with key 0. Other keys get the portrait remap and go to the
	 * field.
	 */
	public boolean isFailed(int key) 
	{
		boolean keyConsumed = false;
		BrowserUtils.translateKey(key);
		
		// KEYPAD EVENTS FOR URL FIELD
		if (urlField.isActive())
		{
			// HOLD MENU KEY
			if (key == BrowserUtils.menuKey)
			{	urlField.setActive(false);	urlField.setText("");
				urlField.setActive(true);	commandAction2(urlField, 513, null, 0);	keyConsumed = true;  }
			else
			{
				if (!DisplayManager.isLandscape())
				{
					if (key == Canvas.KEY_NUM2) key = Canvas.KEY_NUM6;
					else if (key == Canvas.KEY_NUM4) key = Canvas.KEY_NUM2;
					else if (key == Canvas.KEY_NUM6) key = Canvas.KEY_NUM8;
					else if (key == Canvas.KEY_NUM8) key = Canvas.KEY_NUM4;	
				}
				keyConsumed = urlField.isFailed(key);
			}
		}
		// ACTIONS
		if (!keyConsumed && dropdownOpen && (key == Canvas.UP || key == Canvas.DOWN))
		{	
			if (suggestions.isEnabled()) 
				suggestions.setListOpen(key == Canvas.DOWN);
			keyConsumed = true;
		}
		return keyConsumed;
	}
	/**
	 * Release handler: it applies the same portrait remap as on press, so the field sees matching
	 * press and release codes.
	 */
	public boolean isPending(int key) 
	{
		// KEY RELEASED
		boolean keyConsumed = false;
		if (urlField.isActive())
		{
			// DETECT PORTRAIT MODE
			if (!DisplayManager.isLandscape())
			{
				if (key == Canvas.KEY_NUM2) key = Canvas.KEY_NUM6;
				else if (key == Canvas.KEY_NUM4) key = Canvas.KEY_NUM2;
				else if (key == Canvas.KEY_NUM6) key = Canvas.KEY_NUM8;
				else if (key == Canvas.KEY_NUM8) key = Canvas.KEY_NUM4;	
			}
			keyConsumed = urlField.isPending(key);
		}
		return keyConsumed;
	}
	
     /*	PAINT	*/
     protected void paint(GraphicsContext g) 
     {    
		// FOR DROPDOWN MENU
          if (suggestions.isEnabled()) suggestions.paintAt(g, suggestions.x, suggestions.y);
        
	     // FOR COMPONENT BORDER 
	     BrowserUtils.drawBar (g, 0, 0, width, background, true);

	     // FOR URL TEXTFIELD
		paintChild(g, urlField);
		
		// HINT TEXT
		if (!urlField.isActive() && (urlField.getText() == null || urlField.getText().length() == 0))
		{
			// The hint is drawn only while the field is inactive and empty, centred horizontally,
			// one pixel below the bar's middle.
			g.setColor(0xa2a2a2);
			BrowserUi.cell0x8.drawString2(g, hint, width / 2, (height / 2) + 1, 3);
		}
     }
	
	// TEXT FIELD AND SUGGESTION EVENTS
	public void commandAction2(Widget source, int action, Object from, int key)
	{
		// Any event from either child stops the refresh timer if it is running.
		if (BrowserUtils.isTimerRunning()) BrowserUtils.setRefreshTimer(false);
		
		if (source == urlField)
		{
			if (action == 513)
			{
				dropdownOpen = true;
				String url = urlField.getText();
				// Saves the typed text; the UP branch of the press handler restores the field from
				// this value.
				BrowserSettings.setUserName(url);
				urlField.insertString(url);
				
				// SUGGEST FROM GIVEN URL AND ACTIVATE UNTIL MENU KEY
				if (url != null && url.length() > 0)
				{
					try{ suggestions.suggest(urlField.getText()); } catch (Exception e){ e.printStackTrace(); }
					if (!suggestions.isEmpty()) 	
					{
						suggestions.showList(); 
						// Event 513 is scheduled only when the triggering key was not the menu
						// key.
						if (key != BrowserUtils.menuKey)
						{
							// START WORK TIMER
							EventScheduler.cancel(this, action);
							// Cancelling first leaves one pending 513 per bar, timed 800 ms from
							// the latest event.
							EventScheduler.schedule(1, action, 800L, true, this); 
						}
					}
				}
				else suggestions.hideList();
			}
		}
		if (source == suggestions && action == 261)
		{
			// FILL URL FIELD
			String url = suggestions.getCurrentUrl();
			if (url == null) url = "";
			else if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
			urlField.setText2(url);
			from = null;
		}
	}
	
	/*	UPDATE	*/
	public void setSize(int w, int h)
	{
		super.setSize(w, h);
		// Both children are null during the first call from the constructor.
		if (urlField != null) 
		{
			// An active field is deactivated before resizing, then setEditing(true, false, false)
			// is called on it.
			if (urlField.isActive())
			{
				urlField.setActive (false);
				urlField.setSize(w - 11 - 11, urlField.getHeight());
				urlField.setEditing(true, false, false);
			}
			else urlField.setSize(w - 11 - 11, urlField.getHeight());
		}
		if (suggestions != null) suggestions.setSize(w - 2 - 2, suggestions.getHeight());
	}
	
	public void onProgress(ProgressListener source, int progress) 
	{		
		if (source == AddressBar.this)
		{
			if (progress == 513)
			{
				String url = suggestions.getSelectedUrl();
				if (!(url.equals("")))
				{
					if (url.startsWith("http://")) 		url = url.substring(7);
					else if (url.startsWith("https://"))	url = url.substring(8);
					if (url.endsWith("/")) 			url = url.substring(0, url.length() - 1);
					urlField.setTextWithPrefix(url);	url = null;			
				}
			}
		}
	}
}
