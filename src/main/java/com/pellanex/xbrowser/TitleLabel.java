/*
 * Widget that draws the owner's HistoryScreen date icon with optional text centred horizontally at
 * y = 12 in the theme colour. Its bounds come from the sizeSource screen's icon, while paint
 * always uses the owner's icon.
 */
package com.pellanex.xbrowser;

import unnamed.GraphicsContext;
import unnamed.Widget;

class TitleLabel extends Widget
{
	String text;
	private final HistoryScreen owner;
	
	private TitleLabel(HistoryScreen owner, HistoryScreen sizeSource) {	super (1, 0, 0, HistoryScreen.getDateIcon(owner).getSourceWidth(), HistoryScreen.getDateIcon(owner).getSourceHeight());
										this.owner = owner;
										// The super call first sizes the widget from the owner's
										// icon, and this call then replaces that size with the
										// sizeSource icon's dimensions.
										setSize(HistoryScreen.getDateIcon(sizeSource).getSourceWidth(), HistoryScreen.getDateIcon(sizeSource).getSourceHeight());	}

	TitleLabel(HistoryScreen owner, HistoryScreen sizeSource, TitlePanelAccess access) {	this(owner, sizeSource);	}

	private void setText (String text)		{	this.text = text;	}
	
	static void applyText (TitleLabel label, String text)		{	label.setText(text);	}
	
	/*	UPDATE & PAINT	*/
	protected boolean update() {	return false;	}
	
	protected void paint(GraphicsContext g)
	{
		HistoryScreen.getDateIcon(owner).draw(g, 0, 0, 20);
		g.setColor(BrowserUi.themeIndex);
		if (text != null) BrowserUi.cell0x8.drawString2(g, text, width / 2, 12, 3);
	}
}
