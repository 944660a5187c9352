/*
 * Holds one image's index, label, list reference and two bitmaps built from a source: one made
 * from src directly and one re-rendered at three quarters size. Construction builds both at once,
 * and rebuild replaces them later, leaving index, label and list untouched. All access goes
 * through static methods that take the job as an argument. Callers outside the class must use the
 * constructor that takes an AccessTag.
 */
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
    private BitmapImage thumbnail;
    /** copy of the source bitmap */
    private BitmapImage sourceBitmap;
    /** display name of associated image */
    private String label;

    /**
     * Java constructor.
     * <p> This constructor initiates thumbnail generation.
     * @param image owning menu
     * @param i array position of image
     */
    private ThumbnailJob(RotaryMenu image, int i, String label, BitmapImage thumbnailSrc) {
    	this.owner = image;
        index = i;
        this.label = label;

        buildThumbnails(thumbnailSrc);
    }

    /**
     * Re-build thumbnails for this image.
     * @param src BitmapImage to use to generate thumbnails.
     */
    private void buildThumbnails(final BitmapImage src) {
		// The size uses integer arithmetic on the source dimensions, so 200 by 101 gives 150 by
		// 75, since 303 / 4 truncates to 75.
		int width = src.getSourceWidth();
		int height = src.getSourceHeight();
		this.sourceBitmap = new BitmapImage(src);
		this.thumbnail = new BitmapImage(src).setSize(3 * width / 4, 3 * height / 4).setFilter(
				2).render();
	}

    /**
     * The tag only gives this constructor a distinct signature.
     */
    ThumbnailJob(RotaryMenu image, int i, String label, BitmapImage thumbnailSrc, AccessTag tag) {
        this(image, i, label, thumbnailSrc);
    }

    static ObjectList getCallback(ThumbnailJob job) {
        return job.callback;
    }

    static void setCallback(ThumbnailJob job, ObjectList callback) {
        job.callback = callback;
    }

    static int getIndex(ThumbnailJob job) {
        return job.index;
    }

    static void setIndex(ThumbnailJob job, int index) {
        job.index = index;
    }

    static String getLabel(ThumbnailJob job) {
        return job.label;
    }

    static void setLabel(ThumbnailJob job, String label) {
        job.label = label;
    }

    /**
     * Replaces both bitmaps from src; any reference obtained earlier through getThumbnail or
     * getSourceBitmap still points at the old ones.
     */
    static void rebuild(ThumbnailJob job, BitmapImage src) {
        job.buildThumbnails(src);
    }

    static BitmapImage getThumbnail(ThumbnailJob job) {
        return job.thumbnail;
    }

    static BitmapImage getSourceBitmap(ThumbnailJob job) {
        return job.sourceBitmap;
    }
}
