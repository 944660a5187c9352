package com.pellanex.xbrowser;

import unnamed.GraphicsContext;
import unnamed.Widget;

class TitleLabel extends Widget
{
	String text;
	private final TitlePanel owner;
	
	/**
	 * The size is set twice, so sizeSource's date icon decides the final size rather than owner's.
	 */
	private TitleLabel(TitlePanel owner, TitlePanel sizeSource) {	super (1, 0, 0, TitlePanel.getDateIcon(owner).getSourceWidth(), TitlePanel.getDateIcon(owner).getSourceHeight());
										this.owner = owner;
										setSize(TitlePanel.getDateIcon(sizeSource).getSourceWidth(), TitlePanel.getDateIcon(sizeSource).getSourceHeight());	}

	TitleLabel(TitlePanel owner, TitlePanel sizeSource, TitlePanelAccess access) {	this(owner, sizeSource);	}

	private void setText (String text)		{	this.text = text;	}
	
	static void applyText (TitleLabel label, String text)		{	label.setText(text);	}
	
	/*	UPDATE & PAINT	*/
	protected boolean update() {	return false;	}
	
	protected void paint(GraphicsContext g)
	{
		TitlePanel.getDateIcon(owner).draw(g, 0, 0, 20);
		g.setColor(Resources.themeIndex);
		// With null text only the date icon is drawn.
		if (text != null) Resources.cell0x8.drawString(g, text, width / 2, 12, 3);
	}
}
