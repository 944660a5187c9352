/*
 * Draws a fixed page counter. The constructor builds the text and the size once, and refreshPage
 * moves the box to the host's bottom-right corner and attaches it; the animation hooks all do
 * nothing.
 */
package com.pellanex.xbrowser;

import unnamed.AbstractAnimatedWidget;
import unnamed.GraphicsContext;

/**
 * Small "window i/n" box in the host's bottom-right corner. It never takes keys; it stays until
 * the owner rebuilds it with finishHiding.
 */
class PageIndicator extends AbstractAnimatedWidget
{
	private final BrowserScreen2 owner;
	private final String text;

	PageIndicator (BrowserScreen2 owner, int current, int count, Marker access)
	{
		super(1, 0, 0, 0, 0,	false);
		this.owner = owner;
		// current is zero-based, so the first of three windows reads "1/3".
		text = (current + 1) + "/" + count;
		// Leaves 3 pixels each side of the text and 1 above and below, matching where paint draws
		// it: a 20-pixel-wide text makes a 26-pixel box.
		setSize(BrowserUi.cell0x8.stringWidth(text) + 6, BrowserUi.cell0x8.lineHeight() + 2);
	}

	static void refreshPage(PageIndicator indicator)
	{
		indicator.x = indicator.owner.host.getWidth() - indicator.width;
		indicator.y = indicator.owner.host.getHeight() - indicator.height;
		indicator.attachTo(indicator.owner.host, false, false);
	}

	protected void layoutContent()	{}
	protected boolean needsReload()	{	return false;	}
	protected void onShow()	{}
	protected void onHide()	{}
	protected boolean update()	{	return false;	}
	protected void paintBase(GraphicsContext g) {}

	protected void paint(GraphicsContext g)
	{
		g.setColor(0x404040);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		BrowserUi.cell0x8.drawString2(g, text, 3, 1, 20);
	}
}
