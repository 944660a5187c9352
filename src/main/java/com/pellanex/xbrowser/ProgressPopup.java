/*
 * Popup showing two digits with a middle glyph, cut from BrowserUi.clockDigits as 11 cells stacked
 * vertically. The constructor picks cell start+1, cell 10 and cell end, and paint draws them left
 * to right. anchor centres the popup on owner.host, 20 pixels below the middle, and attaches it
 * there. needsReload starts a CurveMotion that moves the popup 20 pixels up. update follows that
 * motion and fades the glyphs, then drops them and calls finishHiding once it ends.
 */
package com.pellanex.xbrowser;

import unnamed.AbstractAnimatedWidget;
import unnamed.BitmapImage;
import unnamed.CommandListener2;
import unnamed.CurveMotion;
import unnamed.GraphicsContext;

class ProgressPopup extends AbstractAnimatedWidget
{
	private BitmapImage startIcon, endIcon, midIcon;
	private CurveMotion tween;
	private final BrowserScreen2 owner;

	/*	INITIALIZING	*/
	private ProgressPopup (BrowserScreen2 owner, int start, int end, CommandListener2 listener)
	{
		super(1, 0, 0, 0, 0,	false);
		this.owner = owner;
		
		if (BrowserUi.clockDigits != null)
		{
			final int h = BrowserUi.clockDigits.getSourceWidth();
			// Here h holds the strip width and w one cell height. A 12 by 110 strip gives w = 10,
			// so start = 3 picks the cell at y = 40 and the popup is 36 by 10.
			final int w = BrowserUi.clockDigits.getSourceHeight() / 11;
			startIcon = BitmapImage.crop(BrowserUi.clockDigits, 0, (start + 1) * w, h, w,  0);
			startIcon.setCached(true);
			endIcon = BitmapImage.crop(BrowserUi.clockDigits, 0, end * w, h, w,  0);
			endIcon.setCached(true);
		
			midIcon = BitmapImage.crop(BrowserUi.clockDigits, 0, 10 * w, h, w,  0);
			midIcon.setCached(true);
			setSize(h * 3, w);
		}
		setEventHandler(listener);
	}
	
	ProgressPopup (BrowserScreen2 owner, int start, int end, CommandListener2 listener, Marker access)
	{	this(owner, start, end, listener);	}
	
	/*	LAYOUT	*/
	protected void layoutContent()	{}
	private void applyAnchor()
	{
		// The width stays zero when clockDigits was null, and the popup is then never attached.
		if (width <= 0)  return;
		x = (owner.host.getWidth() - width) / 2;	y = (owner.host.getHeight() - height) / 2 + 20;
		
		super.attachTo(owner.host, false, false);
	}
	
	static void anchor(ProgressPopup popup)	{	popup.applyAnchor();	}
	
	/*	VISIBILITY	*/
	protected boolean needsReload() {
	
		tween = new CurveMotion(1, 0, x, y, x, y - 20, 3, 0.0F, 0.0F);
		addChild(tween);
		return true;
	}
	protected void onShow() {	}
	protected void onHide() 	{	}	
	
	/*	UPDATE & PAINT	*/
	protected boolean update()
	{
		if (tween != null)
		{		
			if (tween.isFinished()) 
			{
				startIcon = null;	endIcon = null;		midIcon = null;
				finishHiding();
			}
			else
			{
				x = tween.getCurrentX();		y = tween.getCurrentY();
				// Alpha falls with progress: at 50 percent it is 50 * 255 / 100 = 127.
				startIcon.setAlpha((100 - tween.getProgress()) * 255 / 100);
				endIcon.setAlpha((100 - tween.getProgress()) * 255 / 100);
				midIcon.setAlpha((100 - tween.getProgress()) * 255 / 100);
			}
			return true; 
		}
		return false;
	}

	protected void paint(GraphicsContext g)
	{
		// Each drawn glyph advances the x cursor by its width, so the glyphs sit side by side.
		int cursor = 0;
		if (startIcon != null)
		{	startIcon.draw(g, cursor, 0, 20);
			cursor += startIcon.getSourceWidth();
		}
		if (midIcon != null)
		{	midIcon.draw(g, cursor, 0, 20);
			cursor += midIcon.getSourceWidth();
		}
		if (endIcon != null)
		{	endIcon.draw(g, cursor, 0, 20);
			cursor += endIcon.getSourceWidth();
		}
	}
	
	protected void paintBase(GraphicsContext g) {}
}
