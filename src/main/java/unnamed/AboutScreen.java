/*
 * Shows an about page as a full-screen animated widget, with a scrolling FormScreen of text and
 * link items drawn over a background bitmap rendered ahead of time. The constructor saves the
 * static TextItem styles and replaces them, and finishHiding writes them back, so each exit from
 * the screen should go through finishHiding. Key events go to the form first. The right soft key
 * closes the screen only if the form does not consume it. A chosen http or https link is stored in
 * url before closing, and a tel: string is handed to the platform.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.XBrowser;

public class AboutScreen extends AbstractAnimatedWidget implements CommandListener2 
{
	/**
	 * Receives the forwarded key events and reports chosen items back to this screen through
	 * commandAction2.
	 */
	private FormScreen menu;
    /**
     * A full-screen offscreen bitmap holding the stretched background, rebuilt in setSize; paint
     * draws it first so everything else lands on top.
     */
    private BitmapImage logo;
    private BitmapImage poweredImage;
    /**
     * The three strips cut from the frame image, passed together to BrowserUtils.drawBar.
     */
    private BitmapImage[] frameImages = new BitmapImage[3];
    /**
     * These five fields hold the TextItem statics as they were before construction, so
     * finishHiding can put them back.
     */
    private int savedColor;
    private int savedMode;
    private int savedLevel;
    private boolean savedFlagC4;
    private boolean savedFlagA;
	/**
	 * Set only when an http or https item is chosen, just before closing; otherwise it stays null.
	 */
	private String url;
	
	public String getUrl() 
	{
		return this.url;
	}	
		
	public AboutScreen() 
	{
		super(1, 0, 0, 0, 0);
		try 
		{
			poweredImage = BitmapImage.loadFromPath("/about/product_powered.png");
			// setSize runs while menu is still null, so at this point it only builds the
			// background and frame strips.
			setSize(DisplayManager.getWidth(), DisplayManager.getHeight());
			
			// Save the global text styles, they are restored in finishHiding()
			this.savedColor = TextItem.selectionColor;
	        this.savedMode = TextItem.selectedTextColor;
	        this.savedLevel = TextItem.shadowStyle;
	        this.savedFlagC4 = TextItem.drawUnderline;
	        this.savedFlagA = TextItem.highlighted;
	        TextItem.selectionColor = 16777215;
	        TextItem.selectedTextColor = 0;
	        TextItem.shadowStyle = 1;
	        TextItem.drawUnderline = false;
	        TextItem.highlighted = false;
			
			// The form is inset 16 px left and right, 44 px at the top and 58 px at the bottom; on
			// a 240x320 display it is 208x218.
			menu = new FormScreen(16, 44, width - 16 - 16, height - 44 - 58, false);
			menu.lineGap = 4;
			menu.setEventHandler((CommandListener2) this);
			menu.setBackgroundStyle(-1, true);
			menu.setNavigationMode(2);
			addComponent(menu);
			// Fills the form once it has a size, because the logo's centring uses the form width.
			applyAnchor();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the form, then restores the saved text styles before starting the hide.
	 */
	public void finishHiding() 
	{
		menu.resetForm();
		TextItem.selectionColor = this.savedColor;
        TextItem.selectedTextColor = this.savedMode;
        TextItem.shadowStyle = this.savedLevel;
        TextItem.drawUnderline = this.savedFlagC4;
        TextItem.highlighted = this.savedFlagA;
		finishHide();
	}
	
	public boolean isLoaded(int key) 
	{
		// The screen closes only when the form leaves the key unhandled and that key is the right
		// soft key; returning true keeps every key from going further.
		if ((!this.menu.isLoaded(key)) && (key == Platform.softKeyRight)) 
		{
			finishHiding();
		}
		return true;
	}

	public boolean isPending(int keyCode) 
	{
		// The form's answer is ignored, so this screen claims every key.
		this.menu.isPending(keyCode);
		return true;
	}

	public boolean isFailed(int keyCode) 
	{
		this.menu.isFailed(keyCode);
		return true;
	}

	public void commandAction2(Widget source, int command, Object data, int arg) 
	{
        // Any command, from any source, stops a running refresh timer.
        if (BrowserUtils.isTimerRunning()) 
        {
            BrowserUtils.setRefreshTimer(false);
        }

        if ((source == this.menu) && (command == 259)) 
        {
            String str = (String) data;
            // Only http and https links close the screen; tel: strings go to the platform with
            // failures swallowed, and other strings are ignored.
            if ((str.startsWith("http://")) || (str.startsWith("https://"))) 
            {
            	this.url = str;
            	finishHiding();
            }
            
            else if (str.startsWith("tel:")) 
            {
                try 
                {
                    XBrowser.self.platformRequest(str);
                }
                catch (Exception ignored) 
                {
                }
            }
        }
	}

	public void setSize(int w, int h) 
	{
		super.setSize(w, h);
		
		// The old bitmaps are dropped before the new full-size ones are allocated.
		logo = null;
		for (int i = 0; i < 3; i += 1) 
		{
			frameImages[i] = null;
		}
		logo = BitmapImage.create(w, h);
		GraphicsContext canvas = logo.getCanvas();
		
		BitmapImage background = new BitmapImage(BrowserUi.backgroundImage).setSize(w, h).setFilter(2);
		background.draw(canvas, 0, 0, 20);
		
		BitmapImage img;
	    if (DisplayManager.isLandscape())
	    {
	    	img = BitmapImage.loadFromPath("/widget/frame_p.png");
	    } 
	    
	    else 
	    {
	    	img = BitmapImage.loadFromPath("/widget/frame_l.png");
	    }

	    // The frame image holds three equal horizontal strips
	    int i = img.getSourceHeight() / 3;
	    // For a 90 px high frame image, each strip is 30 px high, starting at y 0, 30 and 60.
	    this.frameImages[0] = BitmapImage.crop(img, 0, 0, img.getSourceWidth(), i, 0);
	    this.frameImages[1] = BitmapImage.crop(img, 0, i, img.getSourceWidth(), i, 0);
	    this.frameImages[2] = BitmapImage.crop(img, 0, i + i, img.getSourceWidth(), i, 0);
		// menu is null during the constructor's call, which skips resizing the form.
		if (menu != null) 
		{
			menu.setSize(w - 16 - 16, h - 44 - 56);
			// The form is emptied and refilled so that item positions follow the new width.
			menu.resetForm();
			applyAnchor();
		}
	}

	private void applyAnchor() 
	{
		FormScreen form = menu;
		TextMeasurer textMeasurer = BrowserUi.cell0x8;
		int color = 0x00ffffff;

		BitmapImage logoImage = BitmapImage.loadFromPath("/about/product_logo.png");
		
		form.appendStringItem("", textMeasurer, color, 0x10, 0, null);
		// (form width − logo width) / 2 centres the logo, so a 208 px form and a 120 px logo give
		// x = 44.
		form.appendImageItem(logoImage, 0x20, (form.getWidth() - logoImage.getSourceWidth()) / 2, -1, null, false);
		
		form.appendStringItem("GO浏览器", textMeasurer, color, 0x10, 0, null);
		form.appendStringItem("For JAVA平台", textMeasurer, color, 0x10, 6, null);
		form.appendStringItem("Версия:" + UpdateManager.version, textMeasurer, color, 0x10, 6, null);
		form.appendStringItem("Веб-сайт: ", textMeasurer, color, 0x10, 6, null);	
		form.appendStringItem("http://portal.example", textMeasurer, color, 0x20, 0, "http://portal.example");
		form.appendStringItem("Автор: Example Soft", textMeasurer, color, 0x10, 6, null);
		form.appendStringItem("Телефон:", textMeasurer, color, 0x10, 6, null);
		form.appendStringItem("010-55501234", textMeasurer, color, 0x20, 0, "tel:01055501234");
		form.appendStringItem("E-mail: service@portal.example", textMeasurer, color, 0x10, 6, null);
	}

	protected boolean needsReload() 
	{
		return true;
	}

	protected boolean update() 
	{
		return false;
	}

	protected void paintBase(GraphicsContext g) 
	{
	}	
        
	/**
	 * Draws from back to front: the prepared background, the frame bar, the footer image, the
	 * credit line, the form, and last the close icon anchored at the bottom-right corner.
	 */
	protected void paint(GraphicsContext g) 
	{
		if (logo != null) 
		{
			this.logo.draw(g, 0, 0, 20);
		}
		// i is the margin that centres a frame strip horizontally, reused as the top offset; a 240
		// px width and a 220 px strip give i = 10, so the bar is height − 20 long.
		int i = (width - frameImages[0].getSourceWidth()) / 2;
		BrowserUtils.drawBar(g, i, i, height - i - i, frameImages, false);

		// The footer image is centred at width / 2, 12 px above the bar's lower edge.
		poweredImage.draw(g, width / 2, height - i - 7 - 5, 33);
		g.setColor(0x00ffffff);
		BrowserUi.cell0x8.drawString2(g, "Перевод Example Translator", 24, 28, 6);
		paintChild(g, menu);
		IconCommandScreen.closeIcon.draw(g, width, height, 40);
	}

	protected void onShow() 
	{
	}

	protected void layoutContent() 
	{
	}

	protected void onHide() 
	{
	}
}
