/*
 * Shortcut icon sprite that zooms while selected and shows a hint label for its slot. attach
 * starts an ElasticMover child, and update scales the image by the mover's current x as a
 * percentage until the mover finishes. attach also fills the owner's hint label from
 * menuGroupLabels by this icon's position in the shortcut bar and centres the label over the icon.
 * detach removes the mover, restores full size and hides the label.
 */
package com.pellanex.xbrowser;

import unnamed.Attachable;
import unnamed.BitmapImage;
import unnamed.ElasticMover;
import unnamed.ImageSprite;

class IntroAnimation extends ImageSprite implements Attachable
{
	private ElasticMover sprite;
	private BitmapImage image2;
	private final HomePage owner;
  
	/*	INITIALIZING 		*/
	private IntroAnimation (HomePage owner, BitmapImage icon)
	{
		super(1, icon);
		this.owner = owner;
		image2 = icon;
		image.setCached(true);
	}
	
	IntroAnimation (HomePage owner, BitmapImage icon, Placeholder access)
	{	this(owner, icon);	}
	
	/*	UPDATE & PAINT		*/
	protected boolean update()
	{
		if (sprite != null)
		{
			if (sprite.isFinished())
			{	removeChild(sprite);	sprite = null;	}
			else
			{
				int percent = sprite.getCurrentX();
				// At 120 percent a 40-pixel source image is drawn 48 pixels wide.
				image.setSize(image.getSourceWidth() * percent / 100, image.getSourceHeight() * percent / 100).setFilter(2);
			}
			return true;
		}
		return false;
	}
	
	public void detach()
	{
		removeChild(sprite);	sprite = null;
		image.setSize(image.getSourceWidth(), image.getSourceHeight());
		
		HomePage.getHintLabel(owner).setEnabled(false);
	}
	
	public void attach()
	{
		removeChild(sprite);
		sprite = new ElasticMover(1, 100, 0, 140, 0, 15, 0.0);
		addChild(sprite);
		
		// SELECTED HINT FOR USER
		final int index = HomePage.getShortcutBar(owner).indexOf(this);
		// Positions 0 to 4 pick label groups 11, 1, 4, 10 and 7. Any other position leaves the
		// previous text in place.
		if (index == 0) HomePage.getHintLabel(owner).setText(BrowserUi.menuGroupLabels[11][0]);
		else if (index == 1) HomePage.getHintLabel(owner).setText(BrowserUi.menuGroupLabels[1][0]);
		else if (index == 2) HomePage.getHintLabel(owner).setText(BrowserUi.menuGroupLabels[4][0]);
		else if (index == 3) HomePage.getHintLabel(owner).setText(BrowserUi.menuGroupLabels[10][0]);
		else if (index == 4) HomePage.getHintLabel(owner).setText(BrowserUi.menuGroupLabels[7][0]);
		HomePage.getHintLabel(owner).x = getAbsoluteX() + width / 2 - HomePage.getHintLabel(owner).getWidth() / 2;
		HomePage.getHintLabel(owner).setEnabled(true);
	}
	
	public void show(){}		public void hide(){}
}
