package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.HomeScreen2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Weather forecast page with a region and city chooser.
 */
public class WeatherScreen extends BaseView implements ItemListener, CommandListener2 {

/** Display names of the regions */
private static final String[] regionNames = { "\u041c\u0443\u043d\u0438\u0446/ SAR", 
    "\u0413\u0443\u0430\u043d\u0434\u0443\u043d", "\u0426\u0437\u044f\u043d\u0441\u0443", 
    "\u0427\u0436\u044d\u0446\u0437\u044f\u043d",
    "\u0425\u0443\u0431\u044d\u0439", "\u0425\u0443\u043d\u0430\u043d\u044c", "\u0421\u044b\u0447\u0443\u0430\u043d\u044c", 
    "\u0428\u0430\u043d\u044c\u0434\u0443\u043d", "\u0428\u0430\u043d\u044c\u0441\u0438", "\u041d\u0438\u043d\u0441\u044f",
    "\u0422\u0438\u0431\u0435\u0442", "\u0421\u0438\u043d\u044c\u0446\u0437\u044f\u043d",
    "\u0412\u043d. \u041c\u043e\u043d\u0433\u043e\u043b\u0438\u044f", "\u0425\u044d\u0439\u043b\u0443\u043d\u0446\u0437\u044f\u043d", "\u0413\u0438\u0440\u0438\u043d",
    "\u041b\u044f\u043e\u043d\u0438\u043d", "\u042e\u043d\u044c\u043d\u0430\u043d\u044c", "\u0410\u043d\u044c\u0445\u043e\u0439", 
    "\u0425\u044d\u0431\u044d\u0439", "\u0426\u0437\u044f\u043d\u0441\u0438",
    "\u0425\u0430\u0439\u043d\u0430\u043d\u044c", "\u0425\u044d\u043d\u0430\u043d\u044c", 
    "\u0424\u0443\u0446\u0437\u044f\u043d\u044c", "\u0413\u0443\u0439\u0447\u0436\u043e\u0443", 
    "\u0428\u044d\u043d\u044c\u0441\u0438",
    "\u0426\u0438\u043d\u0445\u0430\u0439",  "\u0413\u0430\u043d\u044c\u0441\u0443", 
    "\u0413\u0443\u0430\u043d\u0441\u0438", "\u0422\u0430\u0439\u0432\u0430\u043d\u044c" };

/** Resource file names of the regions, in the order of regionNames */
private static final String[] regionCodes = { "ZHIXIASHI", "GUANGDONG", "JIANGSU", "ZHEJIANG", "HUBEI", "HUNAN",
    "SICHUAN", "SHANDONG", "SHAN1XI", "NINGXIA", "XIZANG", "XINJIANG", "NEIMENGGU", "HEILONGJIANG", "JILIN",
    "LIAONING", "YUNNAN", "ANHUI", "HEBEI", "JIANGXI", "HAINAN", "HENAN", "FUJIAN", "GUIZHOU", "SHAN3XI",
    "QINGHAI", "GANSU", "GUANGXI", "TAIWAN" };

/**
 * Rebuilt in setSize, so its width always follows the screen width minus 20.
 */
private BitmapImage headerBar;

/**
 * A list component holding the forecast cards of the following days
 */
private ListContainer forecastList;

/**
* The popup menu to select a region
*/
private Theme regionMenu;

/**
* A popup menu of the city names of the selected region
*/
private Theme cityMenu;

/***
* Card with today's temperature range and conditions
*/
private ForecastCard titleLabel;

/** city names of the selected region */
private ObjectList cityNames;

/** weather codes of the cities */
private ObjectList cityCodes;

/** currently selected city index */
private int selectedIndex;

/** index of the selected region */
private int regionIndex;

/** last city chosen from the city menu */
private int chosenCityIndex;

/** focus: 0 update button, 1 region header, 2 forecast list */
private int mode2;

/** frame of the refresh spinner, -1 when idle */
private int spinnerFrame;

/**
* The cached string value of the most recent update date
*/
private String lastUpdateText;

/**
* Downloads the forecast
*/
private WeatherLoader fetchTask;

/**
* Set by the downloader thread; the next update rebuilds the cards on the UI thread.
*/
private volatile boolean refreshPending;

/***
* Constructs a weather screen object from the specified parameters.
*/
public WeatherScreen(final int windowHeight) 
{	super(windowHeight);
	
	//Take the width of the frame images
	setSize(HomeScreen2.frameImages[0].getSourceWidth(), windowHeight);
	
	//Load the weather icon
	contentPane = BitmapImage.loadFromPath("/widget/icon/icon_weather.png");
	
	//Generate the header bar image
	this.headerBar = ImageTransform.createFilledImage(width - 20, BrowserUi.cell0x8.lineHeight() + 22, 0xaaaaaa, 40);
	
	// Created before the forecast list, because the list's top and height are derived from this
	// card's y and height.
	this.titleLabel = new ForecastCard(this, this, null);
	{	this.titleLabel.x = (this.getWidth() - titleLabel.getWidth()) / 2;
		}
	this.titleLabel.y = 42;
	
	//Occupy the remaining height of the screen below the title card
	int remainingHeight = 42;
	// Height left for the list is window height minus 42, the card height, a gap of 2 and a bottom
	// margin of 14. For example, a 320 window and a 60 card give 320 - 104 - 14 = 202. setSize
	// uses the same formula.
	remainingHeight += titleLabel.getHeight();
	remainingHeight +=  2;
	remainingHeight = windowHeight - remainingHeight - 14;			
	
	//This will contain all the forecast cards
	this.forecastList = new ListContainer(0, titleLabel.y + titleLabel.getHeight() + 2, width, remainingHeight, false, false, 
			1);
	this.forecastList.setPadding(6, 4, 0, 4, 0);
	
	this.addComponent((Widget) this.forecastList);

	//Add the main forecast card the Weather Screen
	this.addComponent(titleLabel);
	
	//Add the Update label in the top right corner
	HomeScreen2.titleLabel.setEnabled(false);
	// The update label is a static shared with HomeScreen2. It is enabled only while the update
	// button has focus.
	this.addComponent((Widget) HomeScreen2.titleLabel);
	
	//Start with the focus on the region header
	this.mode2 = 1;
	// -1 marks the spinner as idle. update() advances it only while it is 0 or more.
	this.spinnerFrame = -1;
	
	//This will contain all the strings
	this.cityNames = new ObjectList();
	// Both lists must exist before syncConfig(true) below adds the saved city to them.
	this.cityCodes = new ObjectList();
	
	// While this is null, the update label shows the fallback text.
	this.lastUpdateText = null;
	
	//Load the saved city
	syncConfig(true);
	
	//Get the weather conditions from record store  
	refreshWeather();
}

/**
* Starts downloading the forecast of the selected city.
*/
public void layoutContent() 
{
	// Starts the spinner. onComplete, onError or the right soft key set it back to -1.
	this.spinnerFrame	   =	 0;
	
	// selectedIndex must be a valid index into cityCodes. It is 0 after the config is loaded and
	// after a region's cities are loaded.
	this.fetchTask = new WeatherLoader((String) this.cityCodes.get(this.selectedIndex), this);
	// The download runs on its own thread, so onComplete and onError are called from that
	// thread, not the UI thread.
	Thread thread = new Thread(this.fetchTask);
	thread.start();
	
	if(BrowserSettings.pvStats != null) 
	{
		// Clamped to 0..100000, so repeated loads cannot overflow the counter.
		BrowserSettings.pvStats.pageCount = Math.max(0, Math.min(BrowserSettings.pvStats.pageCount + 1, 100000));
	}//endif
}

/**
 * Saves the selected city and detaches from the container and the download.
 */
public void refresh() 
{	
	// Saves the city at selectedIndex. loadCities resets that to 0 and replaces the lists, so
	// opening a region without picking a city saves the region's first city.
	this.syncConfig(false);
	if(this.container != null) 
	{	this.container.setListener((FlagQuery) null);
	}//endif
	// Detaches this screen from a download that may still be running.
	if (this.fetchTask != null) 
	{	this.fetchTask.setListener(null);
	}//endif
}

/**
 * Invoked by the downloader thread when the download fails.
 */
public void onError(final WeatherLoader weatherFetchTask, final String netErrorMsg) 
{	
	this.spinnerFrame = -1;
	
	this.fetchTask = null;
	this.invalidate();
	
}

/**
 * Invoked by the downloader thread when the forecast has been stored.
 */
public void onComplete(final WeatherLoader weatherFetchTask) 
{	
	this.spinnerFrame = -1;
	
	// The cards are rebuilt on the next update from the record store that the download has just
	// written.
	this.refreshPending = true;
	
	this.fetchTask = null;
	
}

/**
 * Handles a key press.
 */
public boolean isLoaded(final int eventId) 
{	
	boolean handled;
	
	handled = false;
	// Commands 1 and 6 move the focus along update button (0), region header (1) and forecast list
	// (2). Command 1 moves toward 0 and 6 toward 2.
	final int command = BrowserUtils.translateKey(eventId);
	switch (command) 
	{	
		case 1:	case 6:
		{	
			if(this.mode2 == 0) 
			{	
				if(command == 6) 
				{	this.mode2 = 1;
				}//endif
			}
			else if(this.mode2 == 1) 
			{	
				// From the header, 1 moves to the update button and 6 moves into the list.
				this.mode2 = command == 1 ? 0 : 2;
				if(this.mode2 == 2) 
				{	
					//Focus the selected forecast card
					if(forecastList.getComponentCount() > 0 && forecastList.getSelectedIndex() >= 0) 
					{	((TextItem2)forecastList.getComponent(forecastList.getSelectedIndex())).attach();
					}//endif
				}
			}
			else if(this.mode2 == 2) 
			{	
				//Select a different forecast card
				if((forecastList.getSelectedIndex() != 0 && forecastList.getComponentCount() != 0) || command != 1) 
				{	forecastList.moveSelection(command == 6);
				}
				else 
				{	
					//Back to the region header
					mode2 = 1;
					// Command 1 on the first card, or in an empty list, returns focus to the
					// header. This undoes the attach made when the focus entered the list.
					if(forecastList.getComponentCount() > 0 && forecastList.getSelectedIndex() >= 0) 
					{
						((TextItem2)forecastList.getComponent(forecastList.getSelectedIndex())).detach();
					}
				}//endif
			}//endif
	
			// The label text is restored on every focus move, and its x is recomputed because it
			// depends on the text width.
			if(this.lastUpdateText != null) 
			{ HomeScreen2.titleLabel.setText(this.lastUpdateText);
			}
			else 
			{HomeScreen2.titleLabel.setText("Не обновлялось");
			}
			// Right-aligned, 22 px from the display edge.
			HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
			HomeScreen2.titleLabel.y = 32;
			
			HomeScreen2.titleLabel.setEnabled(mode2 == 0);
			handled = true;

			break;
		}
		case 8: 
			//Select the focused item
			if(this.mode2 == 0) 
			{	
				// handled is true even if starting the download throws.
				try {//Invoke the update of current conditions, this starts the busy spinner
					this.layoutContent();
				}
				catch (Exception e) 
				{
				}
				handled = true;

			}
			else if(this.mode2 == 1) 
			{ 	try {//Show the region menu
					// The region menu is not reopened while it is still showing.
					if(this.regionMenu == null || this.regionMenu.isIdle()) 
					{	this.showRegionMenu();
					}//endif
					handled = true;
				}
				catch (final Exception exception) 
				{
				}
			}
			break;
		default:
		{	//Dismiss the refreshing animation for the update spinner
			// The right soft key only stops the spinner. The download keeps running and still
			// calls back.
			if(eventId == Platform.softKeyRight && this.spinnerFrame >= 0) 
			{
				this.spinnerFrame = -1;
				handled = true;
		}}
	}//endswitch
	
	return handled;
	
}

/**
* Forwards only the keys 1 and 6 to the key handler.
*/ 
public boolean isFailed(final int eventId) 
{
	// Only commands 1 and 6 are forwarded. Select (8) and the soft keys are not handled here.
	boolean handled = false;
	final int command = BrowserUtils.translateKey(eventId);
	if(command == 1 || command == 6) 
	{	handled = this.isLoaded(eventId);
	}//endif
	return handled;
}

/**
* Choosing a region shows its cities, choosing a city starts the download.
**/
public void commandAction2(final Widget source, final int eventType, final Object data, final int extra) 
{
	// Event 259 from the region menu opens that region's cities. Event 260 only moves the mark.
	// regionIndex is kept so the menu preselects it next time.
	if(source != null && source == this.regionMenu && eventType == 259) 
	{	
		//Show the cities of the chosen region
		this.regionIndex = this.regionMenu.getSelectedIndex();
		// regionNames and regionCodes both have 29 entries in the same order, so one index serves
		// both.
		this.loadCities(regionCodes[this.regionIndex]);
	}
	else if(source != null && source == this.regionMenu && eventType == 260) 
	{   
		int menuIndex = this.regionMenu.getSelectedIndex();
        ObjectList items = this.regionMenu.getItemList().getItems();
    	// Bounds check, so an index of -1 or one past the item list marks nothing.
    	if(items != null && menuIndex >= 0 && menuIndex < items.size()) 
    	{	
    		for(int i = 0; i < items.size(); i++) 
    		{	
    			//Set the single selected item in the region menu
    			final MenuItem itemAt = (MenuItem) items.get(i);
    			// Exactly one item stays marked.
    			if(itemAt != null) 
    			{   itemAt.setMarked(i == menuIndex);
    			}//endif
    		}
    	}
	}
	else if(source == this.cityMenu && eventType == 259) 
	{
		//Cancel out of the region menu
		if(this.regionMenu != null && !this.regionMenu.isIdle()) 
		{	
			// Closes the region menu that is still open behind the city menu before the download
			// starts.
			this.regionMenu.finishHiding();
		}
		//Trigger a page load for the current Weather conditions
		this.chosenCityIndex = this.selectedIndex = this.cityMenu.getSelectedIndex();
		
		try {
			this.layoutContent();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}//endif
}

/**
 * Sets the width and height of this component.
 * 
 * @param width
 *            the width.
 * @param height
 *            the height.
 */
public void setSize(final int width, final int height) {
	// Pass along to base method.
	super.setSize(width, height);
	
	// Open popups are closed because their positions were computed from the old width.
	if (this.regionMenu != null && !this.regionMenu.isIdle()) 
	{	
		//Close the open popup menus
		this.regionMenu.finishHiding();
	}//endif
	if (this.cityMenu != null && !this.cityMenu.isIdle()) 
	{	this.cityMenu.finishHiding();
	}//endif
	// The constructor calls setSize before the title card and the list exist, so both can be null
	// here. The list is created after the card, so a non-null list implies a non-null card.
	if(this.titleLabel != null) 
	{	this.titleLabel.setSize(width - 20, this.titleLabel.getHeight());
		{		
			//Align center
			this.titleLabel.x = (this.getWidth() - titleLabel.getWidth()) / 2;
			}
	}//endif
	
	if (this.forecastList != null) 
	{	this.forecastList.setSize(width, height - this.titleLabel.y - this.titleLabel.getHeight() - 2 - 14);
		for (int i = 0; i < this.forecastList.getComponentCount(); i++) {
			final TextItem2 forecastCardAt = (TextItem2) this.forecastList.getComponent(i);
			
			forecastCardAt.setSize(width - 20, forecastCardAt.getHeight());
		}
		if (forecastList.getComponentCount() > 0) {
			// After a resize the selection goes back to the first card.
			forecastList.setSelectedIndex(0);
		}
	}
	this.headerBar = ImageTransform.createFilledImage(width - 20, BrowserUi.cell0x8.lineHeight() + 22, 0xaaaaaa, 40);
}

/**
 * Advances the refresh spinner animation.
 */
protected boolean update() 
{
	boolean eventConsumed = false;
	
	if(this.refreshPending) 
	{	this.refreshPending = false;
		refreshWeather();
		eventConsumed = true;
	}//endif
	
	if(this.spinnerFrame >= 0) 
	{	this.spinnerFrame = (this.spinnerFrame + 1) % 12;
		eventConsumed = true;
	}//endif

	return eventConsumed;
}

/**
 * Paints the header and the child components.
 */
protected void paint(final GraphicsContext graphics) 
{
	//Background frame
	BrowserUtils.drawBar(graphics, 0, 0, this.height, HomeScreen2.frameImages, false);

	//Vertical center of the header line
	int top = 21;
	graphics.setColor(0xffffff);
	contentPane.draw(graphics, 16, top, 6);
	BrowserUi.cell0x8.drawString2(graphics, "Погода", 40, top, 6);
	
	// The spinner is centred where the right-aligned update text would be: text right edge width -
	// 16, minus half the text width.
	int w = BrowserUi.cell0x8.stringWidth("Обновить");
    if(this.spinnerFrame >= 0) 
    {	BitmapImage b= BrowserUi.hourglassTiled;
        // The strip holds square frames whose side is the image height. With a height of 16, frame
        // 5 starts at x = 80.
        b.drawRegion2(
        	graphics, 
        	this.spinnerFrame*b.getSourceHeight(), 
        	0, 
        	b.getSourceHeight(), b.getSourceHeight(), 
        	0, 
        	this.width - 16 - w/2, 
        	top, 
        	3);
    }
    else 
    {
    	graphics.setColor(this.mode2 == 0? HomeScreen2.whiteColor : HomeScreen2.normalColor);
    	BrowserUi.cell0x8.drawString2(graphics, "Обновить", this.width - 16, top, 10);
    }
	paintChildren(graphics);
	
}

/**
 * Loads the selected city from the record store or saves it there.
 */
private void syncConfig(final boolean sync) 
{
	try {
		String text;
		// The record holds two UTF strings, the city name followed by its code. The write below
		// uses the same order.
		if(sync) 
		{	
			//Load from the record store
			byte[] data = BrowserUtils.readRecordStore("X_WEATHER_CFG", false);
			// Without a saved record, this default city and code "020" are used.
			text = "\u0413\u0443\u0430\u043d\u0447\u0436\u043e\u0443";
			final String code = "020";
			if(data == null) 
			{	
				//Insert default values:
				this.cityNames.add(text);
				this.cityCodes.add(code);
				
			}
			else 
			{	
				final DataInputStream content = new DataInputStream(
						new ByteArrayInputStream(data));
				text = content.readUTF();
				
				// Inserted at the front so the saved city is index 0, matching selectedIndex = 0.
				this.cityNames.insert(text, 0);
				this.cityCodes.insert(content.readUTF(), 0);
				
			}//endif
			this.selectedIndex = 0;
			
		}
		else 
		{	
			final ByteArrayOutputStream patchHandel = new ByteArrayOutputStream();
			final DataOutputStream forecastCardAt = new DataOutputStream(patchHandel);
			// selectedIndex must be a valid index into both lists.
			forecastCardAt.writeUTF((String) this.cityNames.get(this.selectedIndex));
			forecastCardAt.writeUTF((String) this.cityCodes.get(this.selectedIndex));
			
			//Save the selected city
			BrowserUtils.writeRecordStore("X_WEATHER_CFG", patchHandel
					.toByteArray(), true);
			
		}//endif
	}
	catch (final Exception e) 
	{
		e.printStackTrace();
	}
	
}

/**
 * Rebuilds the forecast cards from the stored forecast data.
 */
private void refreshWeather() 
{
	// On low memory the existing cards are left untouched.
	if (this.checkMemory()) 
	{
		return;
	}
	
	if (this.forecastList != null) 
	{
		// The cards are rebuilt from scratch on every refresh.
		this.forecastList.removeAll();
	}//endif
	
	if(this.lastUpdateText != null) 
	{
		HomeScreen2.titleLabel.setText(this.lastUpdateText);
	}
	else 
	{
		HomeScreen2.titleLabel.setText("Не обновлялось");
	}
	//The legend holds 9 icons stacked vertically
	final BitmapImage legend = BitmapImage.loadFromPath("/widget/weather/legend.png.xmg");
	// Each icon is one ninth of the legend height, so iconFlag must be in 0..8. For example, a
	// legend 360 high gives 40-pixel cells, and icon 3 starts at y = 120.
	int cellHeight = legend.getSourceHeight() / 9;
	
	BitmapImage iconImage;
	
	// Record layout: an int date, a UTF string, an int count, then per day an int temperature,
	// another int temperature, an int icon and a UTF description.
	byte[] recordData = BrowserUtils.readRecordStore("X_WEATHER_DATA", false);
	if (recordData != null) 
	{
		try {
			// Open the input stream
			final DataInputStream content = new DataInputStream(
					new ByteArrayInputStream(recordData));
			
			String date = "Время 123456";
			String description = null;
			int temperatureMin = 1;
			int temperatureMax = 2;
			int iconFlag = 0;
			final int date_recorded = content.readInt();
			
			// Date of the stored forecast: month in the high, day in the low 16 bits
			final Calendar forecastDay = Calendar.getInstance();
			// The month field is 1-based and Calendar months are 0-based. For example, 0x0003000F
			// gives month 2 and day 15. The month gets +1 again when shown, so they display as 3 and 15.
			final int month = ((date_recorded & 0xffff0000) >>> 16) - 1;
			final int day = date_recorded & 0x0ffff;
			forecastDay.set(Calendar.MONTH, month);
			forecastDay.set(Calendar.DATE, day);

			int weekDay;
			try {
				weekDay = forecastDay.get(Calendar.DAY_OF_WEEK);
			} catch (Exception x) { weekDay = 6; }

			int dayOfCurrent = forecastDay.get(Calendar.DATE);
			String _day = forecastDay.get(Calendar.MONTH) + 1 + "Месяцы";
			_day = _day + dayOfCurrent + "День (";
			date = date.charAt((weekDay - 1) % 7) + ")";
			date = _day + date;
			description = content.readUTF();
			
			// The first entry fills today's card and every later entry becomes a list card.
			final int numberConditions = content.readInt();
			for (int i = 0; i < numberConditions; i++) 
			{	
				// Read the two temperatures, the higher one first
				temperatureMax = content.readInt();
				temperatureMin = content.readInt();
				// After the swap, max is at least min whatever order the two values were stored
				// in.
				if (temperatureMax < temperatureMin) 
				{	
					int temp = temperatureMax;
					temperatureMax = temperatureMin;
					temperatureMin = temp;
					
				}//endif
				iconFlag = content.readInt();
				
				description = content.readUTF();
				if (i == 0) 
				{	
					//Todays conditions
					ForecastCard.applyForecast(this.titleLabel, BitmapImage.crop(legend, 0, iconFlag * cellHeight, legend.getSourceWidth(), cellHeight, 0)
							, description, 
							temperatureMax, 
							temperatureMin, 
							date);

				}
				else 
				{	
					iconImage = BitmapImage.crop(legend, 0, iconFlag * cellHeight, legend.getSourceWidth(), cellHeight, 0);
					
					//Scale the icon to a height of 40
					final TextItem2 card = new TextItem2(this, 
							this.width - 20, 
							iconImage.setSize((iconImage.getSourceWidth() * 40) / 
									iconImage.getSourceHeight(), 
									40)
									.setFilter(2)
									.render(), 
							description, 
							temperatureMax, 
							temperatureMin, 
							this, 
							null);
					
					TextItem2.setItemText(card, "Неделя" + "Время 123456".charAt((weekDay - 1 + i) % 7));
					this.forecastList.addComponent((Widget) card);
					
				}//endif
				if (this.forecastList.getComponentCount() > 0) 
				{	this.forecastList.setSelectedIndex(0);
				}//endif
				
				// The text comes from the stored forecast date, not from the current time.
				this.lastUpdateText = "Посл. обновл:" + forecastDay.get(Calendar.YEAR) + 
				"Год" + 
				(forecastDay.get(Calendar.MONTH) + 1) + 
				"Месяцы" + 
				forecastDay.get(Calendar.DATE) + 
				"День";
				
				HomeScreen2.titleLabel.setText(this.lastUpdateText);
				
			}//endfor
			
		}//endtry
		catch (final Exception e) 
		{
			// A read error stops parsing, and the cards added so far stay.
			e.printStackTrace();
		
	}}//endif

	//Reposition the refresh label in the event of changing text
	HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
	// Repositioned because the text, and with it the width, may have changed.
	HomeScreen2.titleLabel.y = 32;

	//Repaint all items that are now visible
	this.invalidate();
	
}

/**
 * Checks whether enough free memory is available.
 * 
 * @return true if there is not sufficient system memory available; otherwise false.
 */
private boolean checkMemory() 
{	
	boolean noFreeMemory = false;
	if( !BrowserUtils.hasFreeMemory() ) 
	{	
		noFreeMemory	= true;
		InfoPopup.show("Нет памяти закройте некоторые окна");
		// Requests a collection. The caller still skips the rebuild.
		Runtime.getRuntime().gc();
		
	}//endif
	
	return noFreeMemory;
	
}

/**
* Shows all regions in a popup menu.
*/
private void showRegionMenu() 
{	
	// The menu is reused once created, so it keeps its items and selection.
	if(this.regionMenu != null) 
	{	this.regionMenu.attachTo(this.container, false, false);
	}
	else 
	{		
		// Width comes from a seven-character sample plus 36.
		final int buttonWidth = BrowserUi.cell0x8.stringWidth("1234567");
		this.regionMenu = new Theme(
				buttonWidth + 36, 
				(height*2)/3, 
				BrowserUi.cell0x8, 
				true, 
				false, 
				true, 
				false);
		this.regionMenu.x = width - 48 - this.regionMenu.getWidth();
		this.regionMenu.y = 52;
		
		this.regionMenu.setEventHandler((CommandListener2) this);
		// 29 is the length of regionNames and regionCodes.
		for(int i = 0; i < 29; i++) 
		{	
			this.regionMenu.addItem(regionNames[i]);
		}//endfor
		//Preselect the last chosen region
		this.regionMenu.setSelectedIndex(regionIndex);
		this.regionMenu.attachTo(this.container, false, false);
	}//endif
}

/**
 * Loads the cities of a region from its resource file
 * and shows them in a popup menu.
 * 
 * @param englishCode - region code used as the resource file name
 */
private void loadCities(final String englishCode) 
{	
	try {
		// The path is the region code under /widget/weather/ with .txt, for example
		// /widget/weather/HUBEI.txt.
		InputStream in = this.getClass().getResourceAsStream("/widget/weather/" + englishCode + ".txt");
		
		if (in != null) 
		{
			// Clear the current lists
			this.cityNames.clear();
			this.cityCodes.clear();
			// Length of the longest city name, later its approximate width
			int locationJ = -1;
			try {
				final byte[] buffer = new byte[in.available()];

				// Get rid of the 3 byte BOM for UTF8
				in.skip(3);
				in.read(buffer);
				String info = new String(buffer, "utf-8");
					
				int f = info.indexOf('\n');
				// Each line holds a city name and its code separated by a tab
				while (f != -1 && f > 2) 
				{
					//Take into account any carriage returns
					String line = info.substring(0, f - 1);
					
					// A line without a tab makes substring throw, which ends parsing in the catch
					// below.
					int j = line.indexOf('\t');
					String city = line.substring(0, j);
					String code = line.substring(j + 1);
					
					//Calculate the max string length
					int htmlLen = city.length();
					if(htmlLen > locationJ) 
					{	
						locationJ = htmlLen;
					}//endif
					this.cityNames.add(city);
					this.cityCodes.add(code);
					
					//Pick up the next newline character
					info = info.substring(f + 1);
					f = info.indexOf('\n');
				}//endwhile
				// Approx space needed to display the max length character line item
				locationJ = BrowserUi.cell0x8.stringWidth("Ах") * locationJ;
			}
			catch(final Exception e) 
			{
				e.printStackTrace();
			}//endtry

			//Check the parsed data
			if(this.cityNames.size() > 0) 
			{	
				// A new city menu is built for every region choice.
				this.cityMenu = null;
				this.cityMenu = new Theme(locationJ + 36, this.height/2, 
						BrowserUi.cell0x8, true, true, false, true);
				
				// Create the menu directly to the right of the region menu
				this.cityMenu.x = this.regionMenu == null? 
						this.width - 48 - this.cityMenu.getWidth() : this.regionMenu.x + 42;
				this.cityMenu.y = 62;
				
				this.cityMenu.setEventHandler((CommandListener2) this);
				final int cityCount = this.cityNames.size();
				for(int index = 0; index < cityCount; index++) 
				{
					String city = (String) this.cityNames.get(index);
					this.cityMenu.addItem(city);
				}
				// Selection restarts at the first city of the new list.
				this.selectedIndex = 0;
				this.cityMenu.setSelectedIndex(0);
				
				this.cityMenu.attachTo(this.container, false, false);
			}//endif
		}//endif
	}catch(final Exception exception) 
	{
	}
}

/**
 * Package accessors for the private state.
 */
static int modeOf(final WeatherScreen screen) 
{	return screen.mode2;
}

static int selectedIndexOf(final WeatherScreen screen) 
{	return screen.selectedIndex;
}

static ObjectList cityNamesOf(final WeatherScreen screen) 
{	return screen.cityNames;
}

static BitmapImage headerBarOf(final WeatherScreen screen) 
{	return screen.headerBar;
}

}
