/*
 * Draws a titled panel with an icon, a centred label and an image loaded from the given path,
 * choosing the full-size image in landscape and a copy scaled to 286 by 180 otherwise.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.HomeScreen2;

public class PopularPanel extends BaseView implements Attachable {
    private String imagePath;
    private TextLabel adItem;
    private BitmapImage sourceImage;
    private BitmapImage scaledImage;

    /**
     * Throws when url is null; both images are loaded once here, so paint only draws them.
     */
    public PopularPanel(int w, int h, String url) {
        super(h);
        if (url == null) {
            throw ExceptionConstants.illegalArgument;
        } else {
            this.contentPane = BitmapImage.loadFromPath("/widget/icon/icon_ad.png");
            this.adItem = new TextLabel(1, "", BrowserUi.cell0x0, HomeScreen2.whiteColor);
            this.addComponent(this.adItem);
            this.imagePath = url;
            this.setSize(w, h);
            this.adItem.x = (w - this.adItem.getWidth()) / 2;
            this.adItem.y = (h - this.adItem.getHeight()) / 2;
            this.sourceImage = BitmapImage.loadFromPath(this.imagePath);
            this.scaledImage = new BitmapImage(this.sourceImage).setSize(286, 180);
        }
    }

    protected void paint(GraphicsContext gc) {
        BrowserUtils.drawBar(gc, 0, 0, this.height, HomeScreen2.frameImages, false);
        int y = 21;
        gc.setColor(16777215);
        this.contentPane.draw(gc, 16, y, 6);
        BrowserUi.cell0x8.drawString2(gc, "Популярное", 40, y, 6);
        // Full-size image in landscape, the scaled copy otherwise
        if (DisplayManager.isLandscape()) {
            this.sourceImage.draw(gc, this.width / 2, this.height / 2 + 14, 3);
        } else {
            this.scaledImage.draw(gc, this.width / 2, this.height / 2 + 14, 3);
        }

        // The label is centred again on every paint so it follows any later size change.
        this.adItem.x = (this.width - this.adItem.getWidth()) / 2;
        this.adItem.y = (this.height - this.adItem.getHeight()) / 2;
        this.paintChild(gc, this.adItem);
    }

    /**
     * The Attachable and layout callbacks are empty, so attaching or detaching this panel in a
     * ListContainer changes nothing.
     */
    public void attach() {
    }

    public void detach() {
    }

    public void layoutContent() {
    }

    public void refresh() {
    }
}
