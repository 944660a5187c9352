package unnamed;

/**
 * A thumbnail generation job.  CTOR initiates thumbnail generation.
 */
class ThumbnailJob {
    private final RotaryMenu owner;
    /** list associated with this job */
    private ObjectList callback;
    /** index of associated image */
    private int index;
    /** generated thumbnail */
    private Bitmap thumbnail;
    /** copy of the source bitmap */
    private Bitmap sourceBitmap;
    /** display name of associated image */
    private String label;

    /**
     * Java constructor.
     * <p> This constructor initiates thumbnail generation.
     * @param image owning menu
     * @param i array position of image
     */
    private ThumbnailJob(RotaryMenu image, int i, String label, Bitmap thumbnailSrc) {
    	this.owner = image;
        index = i;
        this.label = label;

        buildThumbnails(thumbnailSrc);
    }

    /**
     * Re-build thumbnails for this image.
     * @param src Bitmap to use to generate thumbnails.
     */
    private void buildThumbnails(final Bitmap src) {
		int width = src.getSourceWidth();
		int height = src.getSourceHeight();
		this.sourceBitmap = new Bitmap(src);
		this.thumbnail = new Bitmap(src).setSize(3 * width / 4, 3 * height / 4).setFilter(
				2).render();
	}

}
