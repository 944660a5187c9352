/*
 * Shows a fixed 128 by 128 panel for a HistoryScreen. If an image is supplied, it is scaled to
 * that size and drawn under a border frame. With no image, the owner's history icon is drawn with
 * the owner's thumbnail just below it. In both cases a message box is painted on top.
 */
package com.pellanex.xbrowser;

import unnamed.Attachable;
import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.GraphicsContext;
import unnamed.GroupComponent;
import unnamed.InputBox;
import unnamed.Widget;

class SplashScreen2 extends GroupComponent implements Attachable
{
    private BitmapImage backgroundImage;
    
    private InputBox messageLabel;

    private final HistoryScreen owner;
    
    
    SplashScreen2(HistoryScreen owner, BitmapImage image, String message)
    {
        super(1, 0, 0, 128, 128);

        this.owner = owner;
        
        if (null != image) {
            this.backgroundImage = image.setSize(128, 128).render();
        }
        
        messageLabel = new InputBox(message, BrowserUi.cell0x8, DisplayManager.getWidth() - 30);
        // The box is placed from its reported size; for example, a 100 by 20 box gives x =
        // (128-100)/2 = 14 and y = 128-20-55 = 53.
        messageLabel.x = (width - messageLabel.getWidth()) / 2;
        messageLabel.y = height - messageLabel.getHeight() - 55;
        addComponent((Widget) messageLabel);
        
    }
    
    protected void paint(GraphicsContext screen)
    {
        if (null != backgroundImage) {
            int imageX = 0;
            int imageY = 0;
            backgroundImage.draw(screen, imageX, imageY, 20);
            BrowserUtils.drawFrame(screen, 0, 0, width, height, false, BrowserUi.labelBorderFrames, 100);
        } else {
            if(null != HistoryScreen.getHistoryIcon(owner)) {
                HistoryScreen.getHistoryIcon(owner).draw(screen, 0, 0, 20);
            }
            // The thumbnail starts 2 pixels below the history icon's height.
            HistoryScreen.getThumbnail(owner).draw(screen, 0, HistoryScreen.getHistoryIcon(owner).getSourceHeight()+2, 20);
        }
        // Painted last so the message sits over the image or icons.
        paintChild(screen, messageLabel);
    }
    
    public void detach() {}
    public void attach() {}
    public void show() {}
    public void hide() {}
}
