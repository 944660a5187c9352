/*
 * A widget that shows one image shrunk to 70 percent in landscape or 67 percent in portrait, with
 * a border frame. It takes its size from the scaled image, and it stays 0 by 0 and paints nothing
 * when the image is null.
 */
package com.pellanex.xbrowser;

import unnamed.Attachable;
import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.Widget;

class ThumbnailPanel extends Widget implements Attachable
{
    private BitmapImage image;

    private final BrowserScreen2 owner;
    
    ThumbnailPanel(BrowserScreen2 owner, BitmapImage image)
    {
        super(1, 0, 0, 0, 0);

        this.owner = owner;
        
        if (null != image) {
            boolean landscape = DisplayManager.isLandscape();
            // For example, a 300 by 200 source becomes 210 by 140 in landscape and 201 by 134 in
            // portrait, with integer division truncating.
            this.image = image.setSize(image.getSourceWidth() * (landscape ? 70 : 67 ) / 100,
                    image.getSourceHeight() * (landscape ? 70 : 67 ) / 100)
                    .setFilter(2)
                    .render();
            setSize(this.image.getSourceWidth(), this.image.getSourceHeight());
        }
    }

    protected boolean update() { return false; }
    
    protected void paint(GraphicsContext screen)
    {
        if (null != image) {
            image.draw(screen, 0, 0, 20);
            BrowserUtils.drawFrame(screen, 0, 0, width, height, false, BrowserUi.labelBorderFrames, 100);
        }
    }

    public void detach() {}
    public void attach() {}
    public void show() {}
    public void hide() {}
}
