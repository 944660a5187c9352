/*
 * Builds one popup-menu cell whose image is the menu's cursor bitmap with the item icon blended
 * over its center. Selecting the cell starts a Shaker, update drops the shaker once it finishes,
 * and paint shifts the image vertically by the shaker's offset. The static accessors expose the
 * index, label and image to PopupMenu.
 */
package unnamed;

class ThumbnailItem extends Widget {
    private int index;
    private String label;
    private BitmapImage image;
    private Shaker overlay;
    private final PopupMenu owner20;

    private ThumbnailItem(PopupMenu menu, int index, String label, BitmapImage icon) {
        super(1, 0, 0, 0, 0);
        this.owner20 = menu;
        this.index = index;
        this.label = label;

        // center the icon over the menu cursor image
        int[] cursor = new int[PopupMenu.getCursorImage(owner20).getSourceWidth() * PopupMenu.getCursorImage(owner20).getSourceHeight()];
        PopupMenu.getCursorImage(owner20).getRgb(cursor, 0, PopupMenu.getCursorImage(owner20).getSourceWidth(), 0, 0, PopupMenu.getCursorImage(owner20).getSourceWidth(), PopupMenu.getCursorImage(owner20).getSourceHeight());
        int[] imgBuf = new int[icon.getSourceWidth() * icon.getSourceHeight()];
        icon.getRgb(imgBuf, 0, icon.getSourceWidth(), 0, 0, icon.getSourceWidth(), icon.getSourceHeight());
        ImageTransform.blendOver(imgBuf, 0, 0, icon.getSourceWidth(), icon.getSourceHeight(), icon.getSourceWidth(), cursor, (PopupMenu.getCursorImage(owner20).getSourceWidth() - icon.getSourceWidth()) / 2, (PopupMenu.getCursorImage(owner20).getSourceHeight() - icon.getSourceHeight()) / 2, PopupMenu.getCursorImage(owner20).getSourceWidth());
        this.image = BitmapImage.createFromRgb(cursor, PopupMenu.getCursorImage(owner20).getSourceWidth(), PopupMenu.getCursorImage(owner20).getSourceHeight(), 0, true);
        this.setSize(this.image.getSourceWidth(), this.image.getSourceHeight());
    }

    /**
     * Showing replaces any running shaker with a new one that starts at the current position;
     * hiding removes it.
     */
    private void setOverlayShown(boolean shown) {
        if(shown) {
            this.removeAnimation(this.overlay);
            this.overlay = new Shaker(1, this.x, this.y, 8, 0, 2);
            this.addAnimation(this.overlay);
        } else {
            this.removeAnimation(this.overlay);
            this.overlay = null;
        }

    }

    /**
     * Returns true on the frame in which the shaker finishes, so one more repaint draws the image
     * back at offset 0.
     */
    protected boolean update() {
        boolean animating = false;
        if(this.overlay != null) {
            if(this.overlay.isFinished()) {
                this.removeAnimation(this.overlay);
                this.overlay = null;
            }

            animating = true;
        }

        return animating;
    }

    protected void paint(GraphicsContext g) {
        int iconY = 0;
        if(this.overlay != null) {
            // The offset is the shaker's current y relative to the widget's own y.
            iconY += this.overlay.getCurrentY() - this.y;
        }
        this.image.draw(g, this.width / 2, this.height / 2 + iconY, 3);
    }

    ThumbnailItem(PopupMenu menu, int index, String label, BitmapImage icon, AccessTag tag) {
        // The AccessTag argument is ignored; it only delegates to the private constructor.
        this(menu, index, label, icon);
    }

    static void showOverlay(ThumbnailItem item, boolean shown) {
        item.setOverlayShown(shown);
    }

    static int getIndex(ThumbnailItem item) {
        return item.index;
    }

    static BitmapImage getImage(ThumbnailItem item) {
        return item.image;
    }

    static String getLabel(ThumbnailItem item) {
        return item.label;
    }
}
