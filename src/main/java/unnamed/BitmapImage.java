package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Image loading, decoding, manipulation, formatting and presentation.
 */
public class BitmapImage {
    /**
     * The image has not been loaded, it has only properties (area for example).
     */
    public static final int MODE_EMPTY = 0;
    /**
     * The image was created and can draw on it.
     */
    public static final int MODE_CANVAS = 1;
    /**
     * The image was created from an existing image and can't draw on it.
     */
    public static final int MODE_IMAGE = 2;
    /**
     * The image was created from RGB data.
     */
    public static final int MODE_RGB = 3;
    /**
     * No filtering is applied when resizing or rotating.
     */
    public static final int FILTER_NONE = 0;
    /**
     * Bilinear filtering is applied when resizing or rotating.
     */
    public static final int FILTER_BILINEAR = 1;
    /**
     * Bicubic filtering is applied when resizing or rotating.
     */
    public static final int FILTER_BICUBIC = 2;
    /**
     * Unknown image format
     */
    public static final int NOT_FOUND = 0;
    /**
     * JPEG image format
     */
    public static final int JPEG = 1;
    /**
     * BitmapImage image format
     */
    public static final int BMP = 2;
    /**
     * PNG image format
     */
    public static final int PNG = 3;
    /**
     * Gif image format
     */
    public static final int GIF = 4;
    /**
     * XIMG image format
     */
    public static final int XMG = 5;
    /**
     * Tiff image format
     */
    public static final int TIFF = 6;

    /**
     * width and height are the drawing size, while sourceWidth and sourceHeight are the decoded
     * size. When caching is on, dirty means cachedImage must be rendered again.
     */
    private int type;
    private int width;
    private int height;
    private int sourceWidth;
    private int sourceHeight;
    private int alpha;
    private int rotation;
    private int filter;
    private Image image;
    private boolean cached;
    private boolean dirty;
    private BitmapImage cachedImage;

    /**
     * Loads an image given the resource name.
     * 
     * @param path Represents the path to the resource.
     * @return The newly loaded image, null if the image could not be loaded.
     */
    public static BitmapImage loadFromPath(String path) {

        if (path == null) {
            throw ExceptionConstants.illegalArgument;
        }

        BitmapImage bitmapImage = null;
        // Without a dot, position is -1, so the whole path is treated as the extension.
        int position = path.lastIndexOf('.');
        String contentType = path.substring(position + 1);
        if (contentType.toLowerCase().equals("xmg")) {
            // A path without a leading '/' resolves against this class's package.
            bitmapImage = BitmapImage.load(BitmapImage.class
                    .getResourceAsStream(path), "image/xmg", true);
        } else {
            // Platform decode failures give null instead of an exception.
            try {
                Image image = Image.createImage(path);
                bitmapImage = new BitmapImage(image);
            } catch (Exception ex) {
            }
        }

        return bitmapImage;
    }

    /**
     * Loads an image given the input stream of a resource.
     * 
     * @param inputStream Represents the input stream of the image
     * @return The newly loaded image, null if the image could not be loaded.
     */
    public static BitmapImage loadFromStream(InputStream inputStream) {

        if (inputStream == null) {
            throw ExceptionConstants.illegalArgument;
        }

        BitmapImage bitmapImage = null;
        try {
            Image image = Image.createImage(inputStream);
            bitmapImage = new BitmapImage(image);
        } catch (Exception ex) {
        }

        return bitmapImage;
    }

    /**
     * Creates an image given the width and the height.
     * 
     * @param width The width of the image.
     * @param height The height of the image.
     * @return A new mutable image.
     */
    public static BitmapImage create(int width, int height) {
        BitmapImage bitmapImage = new BitmapImage();
        bitmapImage.type = MODE_CANVAS;
        bitmapImage.image = Image.createImage(width, height);
        bitmapImage.width = width;
        bitmapImage.sourceWidth = width;
        bitmapImage.height = height;
        bitmapImage.sourceHeight = height;
        return bitmapImage;
    }

    /**
     * Creates an image given the RGB data.
     * 
     * @param rgb The image represented in RGB 8:8:8 format(RGB).
     * @param width The width of the image (the width and the height have to be
     *            positive values).
     * @param height The height of the image.
     * @param offset Used if the rgb array is not full. Represents the offset
     *            from where the rgb data begins.
     * @param processAlpha If true, use the alpha value from rgb, otherwise
     *            ignore alpha channel (the alpha value will be 255).
     * @return A new image.
     */
    public static BitmapImage createFromRgb(int rgb[], int width, int height,
            int offset, boolean processAlpha) {

        if (rgb == null) {
            throw ExceptionConstants.illegalArgument;
        }

        if (width <= 0 || height <= 0) {
            throw ExceptionConstants.illegalArgument;
        }

        // The offset plus width*height must fit in the array. For example, 10x10 pixels at offset
        // 5 need a length of at least 105.
        if (offset < 0 || rgb.length < offset + (width * height)) {
            throw ExceptionConstants.indexOutOfBounds;
        }

        BitmapImage bitmapImage = null;

        bitmapImage = new BitmapImage();
        bitmapImage.type = MODE_RGB;
        bitmapImage.width = width;
        bitmapImage.sourceWidth = width;
        bitmapImage.height = height;
        bitmapImage.sourceHeight = height;
        // createRGBImage reads from index 0, so a nonzero offset is first copied into a new array.
        if (0 == offset) {
            bitmapImage.image = Image.createRGBImage(rgb, width, height,
                    processAlpha);
        } else {
            int[] nRGB = new int[width * height];
            System.arraycopy(rgb, offset, nRGB, 0, width * height);
            bitmapImage.image = Image.createRGBImage(nRGB, width, height,
                    processAlpha);
        }

        return bitmapImage;
    }

    /**
     * Loads an image given the input stream and the content type.
     * 
     * @param inputStream Represents the input stream of the image.
     * @param contentType The content type of the image.
     * @param processAlpha used only in decompressing gif Image.
     * @return The newly loaded image, null if the image could not be loaded.
     */
    public static BitmapImage load(InputStream inputStream, String contentType,
            boolean processAlpha) {

        return decode(inputStream, contentType, processAlpha, 0, 0);
    }

    /**
     * Loads an image given the image bytes. The format is detected from the
     * bytes; formats other than png, jpeg, gif and xmg are rejected.
     * 
     * @param data the image bytes array.
     * @param length the length of bytes array.
     * @param contentType The content type of the image.
     * @return The newly loaded image, null if the image could not be loaded.
     */
    public static BitmapImage loadFromBytes(byte[] data, int length,
            String contentType, boolean processAlpha) {

        // NOT_FOUND (null data or fewer than 4 bytes), BMP and TIFF all fall into the
        // illegalArgument branch below.
        int format = detectFormat(data, length);

        InputStream inputStream = new ByteArrayInputStream(data);

        BitmapImage image = null;

        String contentType2 = null;
        if (format == PNG) {
            contentType2 = "image/png";
        } else if (format == JPEG) {
            contentType2 = "image/jpeg";
        } else if (format == GIF) {
            contentType2 = "image/gif";
        } else if (format == XMG) {
            contentType2 = "image/xmg";
        } else {
            throw ExceptionConstants.illegalArgument;
        }

        image = BitmapImage.decode(inputStream, contentType2, processAlpha, 0, 0);

        return image;
    }

    /**
     * Load image of the Content type.
     * 
     * @return The newly loaded image, null if the image could not be loaded.
     */
    public static BitmapImage decode(InputStream inputStream,
            String contentType, boolean processTransparency, int w, int h) {

        if (inputStream == null) {
            throw ExceptionConstants.illegalArgument;
        }
        // Only these types are accepted. Any other type throws before the stream is read.
        if (contentType.toLowerCase().equals("image/gif")
                || contentType.toLowerCase().equals("image/png")
                || contentType.toLowerCase().equals("image/jpeg")
                || contentType.toLowerCase().equals("image/jpg")
                || contentType.toLowerCase().equals("image/xmg")) {
        } else {
            throw ExceptionConstants.illegalArgument;
        }

        BitmapImage image = null;

        try {// here try-catch means: if anthing goes wrong will return null
            if (contentType.toLowerCase().equals("image/xmg")) {
                DataInputStream is = new DataInputStream(inputStream);
                ImageReader codec = new ImageReader(is);

                // Uses the first pixel array from the reader.
                if (codec.load()) {
                    image = BitmapImage.createFromRgb(codec.pixels[0],
                            codec.width, codec.height, 0, codec.hasAlpha);

                }
            } else if (contentType.toLowerCase().equals("image/gif")) {
                // GIF transparency goes through GifDecoder, where status 0 means success and only
                // frame 0 is kept. Otherwise the platform decoder is used.
                if (processTransparency) {
                    GifDecoder codec = new GifDecoder();
                    int status = codec.read(inputStream);
                    if (status == 0) {
                        image = codec.getFrame(0);
                    }
                } else {
                    image = BitmapImage.loadFromStream(inputStream);
                }
            } else if (contentType.toLowerCase().equals("image/jpeg")
                    || contentType.toLowerCase().equals("image/jpg")) {

                Image jpgImage = null;

                // The platform decoder is tried only when no target size is given. A requested
                // size, or a platform failure, leads to the ChannelHost decoder.
                if (w == 0 && h == 0) {
                    try {
                        jpgImage = Image.createImage(inputStream);
                        image = new BitmapImage(jpgImage);
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // use decoder if loading the image using Image
                // was not successful
                if (jpgImage == null) {

                    int[][] rgbData = new int[1][];
                    ChannelHost myDecoder = new ChannelHost(inputStream);

                    rgbData[0] = null;

                    if (myDecoder.decode(rgbData, w, h, 0, 0, 0, 0, 0, 0)) {
                        if (rgbData[0] != null) {
                            int realWidth[] = new int[1];
                            int realHeight[] = new int[1];
                            // The decoded size is read back from the decoder, because it may
                            // differ from the requested w and h.
                            myDecoder.readWidth(realWidth);
                            myDecoder.readHeight(realHeight);
                            image = BitmapImage.createFromRgb(rgbData[0],
                                    realWidth[0], realHeight[0], 0, false);
                        }
                    }
                }
            } else {
                image = BitmapImage.loadFromStream(inputStream);
            }
        } catch (Exception ex) {
            return null;
        }
        return image;
    }

    /**
     * Creates a new image from a region of the source image
     * 
     * @param source The source image
     * @param x X coordinate of the upper-left corner of the source to copy
     * @param y Y coordinate of the upper-left corner of the source to copy
     * @param width The width in pixels of the area to copy
     * @param height The height in pixels of the area to copy
     * @param transform Used to specify the transformation
     */
    public static BitmapImage crop(BitmapImage source, int x, int y,
            int width, int height, int transform) {

        if (source == null || source.image == null) {
            throw ExceptionConstants.illegalArgument;
        }

        Image i = Image.createImage(source.image, x, y, width, height,
                transform);

        return new BitmapImage(i);
    }

    /**
     * Empty and fully opaque. Factory methods fill in the type, image and sizes.
     */
    private BitmapImage() {
        type = MODE_EMPTY;
        image = null;
        alpha = 255;
        cached = false;
        dirty = false;
        cachedImage = null;
    }

    private BitmapImage(Image image) {
        type = MODE_IMAGE;
        this.image = image;
        alpha = 255;
        sourceWidth = image.getWidth();
        sourceHeight = image.getHeight();
        width = sourceWidth;
        height = sourceHeight;
        cached = false;
        dirty = false;
        cachedImage = null;
    }

    /**
     * Copy Constructor. Allocates a new instance with the same image properties
     * as the source, sharing the source image. Caching is disabled in the copy.
     * 
     * @param source the source image
     */
    public BitmapImage(BitmapImage source) {
        // filter is not copied, so the copy starts with FILTER_NONE (0).
        type = source.type;
        sourceWidth = source.sourceWidth;
        sourceHeight = source.sourceHeight;
        image = source.image;
        alpha = source.alpha;

        width = source.width;
        height = source.height;
        rotation = source.rotation;

        cached = false;
        dirty = false;
        cachedImage = null;
    }

    /**
     * Matches leading signature bytes, and the first match wins. At least 4 bytes are required
     * because some checks read index 3.
     */
    public static int detectFormat(byte[] data, int length) {
        int formatID = NOT_FOUND;
        if (null == data || 4 > length) {
            System.out.println("Invalid input arguments!");
            return formatID;
        }
        if ((byte) 0xff == data[0] && (byte) 0xd8 == data[1]) {
            formatID = JPEG;
        } else if (0x42 == data[0] && 0x4d == data[1]) {
            formatID = BMP;
        } else if ((byte) 0x89 == data[0] && 0x50 == data[1] && 0x4e == data[2]
                && 0x47 == data[3]) {
            formatID = PNG;
        } else if (0x47 == data[0] && 0x49 == data[1] && 0x46 == data[2]) {
            formatID = GIF;
        } else if (0x58 == data[0] && 0x49 == data[1] && 0x4d == data[2]
                && 0x47 == data[3]) {
            formatID = XMG;
        } else if ((0x49 == data[0] && 0x49 == data[1])
                || (0x4d == data[0] && 0x4d == data[1])) {
            if (0x2a == data[2])
                formatID = TIFF;
        }
        return formatID;
    }

    /**
     * Creates a image given the current state, applying all the required
     * effects (alpha and rotation).
     * 
     * @return The image with all the required effects applied. It will return a
     *         copy of this object without effects if
     *         (rotation,alpha,width,height)=(0,255,sourceWidth,sourceHeight).
     * @throws IllegalStateException if the image was not decoded
     */
    public BitmapImage render() {
        if (type == MODE_EMPTY || image == null) {
            throw ExceptionConstants.illegalState;
        }

        int rgbDataSrc[], rgbDataTemp[];

        rgbDataSrc = rgbDataTemp = null;

        // With no effects set, the result is a copy that shares the same platform image.
        if (rotation == 0 && width == sourceWidth && height == sourceHeight
                && alpha == 255) {
            return new BitmapImage(this);
        }

        if (rotation != 0) {
            rgbDataTemp = rgbDataSrc = null;
            int[] size = new int[2];

            // Rotation works on the full source pixels and uses the target width and height as the
            // scaled size.
            rgbDataSrc = new int[sourceWidth * sourceHeight];

            this.getRgb(rgbDataSrc, 0, sourceWidth, 0, 0, sourceWidth,
                    sourceHeight);
            if (alpha < 255 && alpha > 0) {

                // Alpha is rescaled to a percentage, so 128 gives 128*100/255 = 50. The mapper is
                // built with the alpha-byte mask 0xff000000.
                int[] lut = ImageTransform.buildLevelTable(alpha * 100 / 255);
                ChannelMapper sf = new ChannelMapper(0xff000000, lut);
                rgbDataTemp = ImageTransform.rotateImage(rgbDataSrc,
                        sourceWidth, sourceHeight, width, height, rotation,
                        filter, sf, size);

            } else {
                rgbDataTemp = ImageTransform.rotateImage(rgbDataSrc,
                        sourceWidth, sourceHeight, width, height, rotation,
                        filter, null, size);
            }
            // Rotation changes the bounds, so the output size comes back through size[0] and
            // size[1].
            return BitmapImage
                    .createFromRgb(rgbDataTemp, size[0], size[1], 0, true);
        } else {
            if ((width == sourceWidth) && (height == sourceHeight)) {
                if (alpha < 255 && alpha > 0) {
                    rgbDataSrc = new int[sourceWidth * sourceHeight];
                    this.getRgb(rgbDataSrc, 0, sourceWidth, 0, 0, sourceWidth,
                            sourceHeight);
                    int[] lut = ImageTransform.buildLevelTable(alpha * 100 / 255);
                    ChannelMapper sf = new ChannelMapper(0xff000000, lut);
                    for (int i = 0; i < rgbDataSrc.length; i++) {
                        rgbDataSrc[i] = sf.map(rgbDataSrc[i]);
                    }
                    BitmapImage temp = BitmapImage.createFromRgb(rgbDataSrc,
                            sourceWidth, sourceHeight, 0, true);
                    return temp;
                } else {

                    // Reached only with alpha 0, since alpha 255 at source size returned earlier.
                    // drawWithAlpha and drawRegion2 return before rendering at alpha 0.
                    return null;

                }
            } else {
                rgbDataTemp = rgbDataSrc = null;

                rgbDataSrc = new int[sourceWidth * sourceHeight];

                this.getRgb(rgbDataSrc, 0, sourceWidth, 0, 0, sourceWidth,
                        sourceHeight);
                if (alpha < 255 && alpha > 0) {
                    int[] lut = ImageTransform.buildLevelTable(alpha * 100 / 255);
                    ChannelMapper sf = new ChannelMapper(0xff000000, lut);
                    // FILTER_NONE scales pixel by pixel. Other filters reuse the rotation routine
                    // with an angle of 0.0.
                    if (this.filter == FILTER_NONE) {
                        rgbDataTemp = new int[width * height];
                        ImageTransform.scaleMapped(rgbDataSrc, sourceWidth,
                                sourceHeight, rgbDataTemp, width, height, sf);
                    } else {
                        rgbDataTemp = ImageTransform.rotateImage(rgbDataSrc,
                                sourceWidth, sourceHeight, width, height, 0.0,
                                filter, sf, null);
                    }

                } else {
                    if (this.filter == FILTER_NONE) {
                        rgbDataTemp = new int[width * height];
                        ImageTransform.scaleNearest(rgbDataSrc, sourceWidth,
                                sourceHeight, rgbDataTemp, width, height);
                    } else {
                        rgbDataTemp = ImageTransform.rotateImage(rgbDataSrc,
                                sourceWidth, sourceHeight, width, height, 0.0,
                                filter, null, null);
                    }
                }

                // The result has no pending effects: alpha 255, rotation 0 and its size equal to
                // its source size.
                return BitmapImage.createFromRgb(rgbDataTemp, width, height, 0, true);
            }

        }

    }

    /**
     * Gets the original width of the image.
     * 
     * @return the original width
     * @throws IllegalStateException if the image was not decoded
     */
    public int getSourceWidth() {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }
        return sourceWidth;
    }

    /**
     * Gets the original height of the image.
     * 
     * @return the original height
     * @throws IllegalStateException if the image was not decoded
     */
    public int getSourceHeight() {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }
        return sourceHeight;
    }

    /**
     * Sets the alpha of for this image. The alpha is a value between 0 and 255.
     * If it is 0 the image will not be drawn with drawWithAlpha.
     * 
     * @param alpha the alpha intensity
     * @return the current instance (this)
     * @throws IllegalStateException if the image was not decoded
     * @throws IllegalArgumentException if the alpha is not in the right range
     */
    public BitmapImage setAlpha(int alpha) {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }
        // Values outside 0..255 are rejected before any state changes.
        if (alpha < 0 || alpha > 255) {
            throw ExceptionConstants.illegalArgument;
        }
        if (this.alpha == alpha) {
            return this;
        }
        this.alpha = alpha;

        // Setting a changed value drops the cached rendering and marks it dirty, so the next draw
        // renders again. setSize and setRotation follow the same rule.
        if (cached) {
            dirty = true;
            cachedImage = null;
        }
        return this;
    }

    /**
     * Gets the alpha of this image.
     * 
     * @return The alpha of this instance between 0 and 255
     * @throws IllegalStateException if the image was not decoded
     */
    public int getAlpha() {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }

        return alpha;
    }

    /**
     * Sets the size for this image. The size does not include the rotation, if
     * the rotation is different from 0, the real drawing width and height will
     * be different.
     * 
     * @param width The new width
     * @param height The new height.
     * @return The this instance (this)
     * @throws IllegalStateException if the image was not decoded
     */
    public BitmapImage setSize(int width, int height) {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }
        if (width <= 0 || height <= 0) {
            throw ExceptionConstants.illegalArgument;
        }
        if (this.width == width && this.height == height) {
            return this;
        }
        this.width = width;
        this.height = height;
        if (cached) {
            dirty = true;
            cachedImage = null;
        }
        return this;
    }

    /**
     * Gets the width of this image, included the size is different than the
     * source width.
     * 
     * @return the width
     * @throws IllegalStateException if the image was not decoded
     */
    public int getWidth() {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }

        return width;
    }

    /**
     * Gets the height of this image, included the size is different than the
     * source height.
     * 
     * @return the height
     * @throws IllegalStateException if the image was not decoded
     */
    public int getHeight() {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }

        return height;
    }

    /**
     * Sets the rotation factor of the image in degrees
     * 
     * @param rotation the rotation factor in degrees, taken modulo 360
     * @return the current instance (this)
     * @throws IllegalStateException if the image was not decoded
     */
    public BitmapImage setRotation(int rotation) {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }

        // Java % keeps the sign: 450 becomes 90, and -90 stays -90.
        rotation %= 360;

        if (this.rotation == rotation) {
            return this;
        }

        this.rotation = rotation;

        if (cached) {
            dirty = true;
            cachedImage = null;
        }
        return this;
    }

    /**
     * Get the rotation factor of the image in degrees
     * 
     * @return the rotation factor in degrees
     * @throws IllegalStateException if the image was not decoded
     */
    public int getRotation() {
        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }

        return rotation;
    }

    /**
     * Fetches the context for this image. Allows drawing to the image using the
     * Graphics API. You probably don't need this.
     * 
     * @return the graphics context.
     * @throws IllegalStateException if the type of the image is not MODE_CANVAS
     */
    public GraphicsContext getCanvas() {

        if (type == MODE_EMPTY) {
            throw ExceptionConstants.illegalState;
        }

        // The cache is dropped before the mode check, because drawing may change pixels. A call
        // that throws on a non-canvas image has still cleared the cache.
        if (cached) {
            dirty = true;
            cachedImage = null;
        }
        if (type == MODE_CANVAS) {
            return new GraphicsContext(image.getGraphics());
        } else {
            throw ExceptionConstants.illegalState;
        }
    }

    /**
     * Copies the image RGB data to the array specified, starting at the offset
     * location in the array and returns it as ARGB (alpha on the 8 MSB).
     * 
     * @param rgb The array to be populated with RGB data.
     * @param offset The offset into the array of where to start copying data.
     * @param scanlength The scan length to be used in the array (size of a
     *            scanline).
     * @param x Indicates from where in the image, on X axis, to start copying
     *            data.
     * @param y Indicates from where in the image, on Y axis, to start copying
     *            data.
     * @param width The width of the region to be copied.
     * @param height The height of the region to be copied.
     * @throws IllegalStateException if the image was not decoded
     */
    public void getRgb(int rgb[], int offset, int scanlength, int x, int y,
            int width, int height) {

        if (type == MODE_EMPTY || image == null) {
            throw ExceptionConstants.illegalState;
        }
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    /**
     * Draw the image on the specified graphics context applying the parameters
     * set.
     * 
     * @param g The graphics context to draw on.
     * @param x The x coordinate of the position.
     * @param y The y coordinate of the position.
     * @param anchor This anchor defines where to place the point in the
     *            coordinate system relative to the image. See CLDC Graphics
     *            documentation for more info.
     */
    public void draw(GraphicsContext g, int x, int y, int anchor) {
        // Draws with transform 0.
        drawWithAlpha(g, x, y, 0, anchor);
    }

    /**
     * Draw the image on the specified graphics context using the parameters set
     * and the alpha specified.If the alpha is set to 0 (completely transparent)
     * the image will not be drawn on the graphics context.
     * 
     * @param g The graphics context to draw on.
     * @param x The x coordinate of the position.
     * @param y The y coordinate of the position.
     * @param translate The transform parameter. See CLDC.
     * @param anchor This anchor defines where to place the point in the
     *            coordinate system relative to the image. See CLDC Graphics
     *            documentation for more info.
     */
    public void drawWithAlpha(GraphicsContext g, int x, int y, int translate,
            int anchor) {
        if (alpha <= 0) {
            return;
        }
        // Any pending effect goes through render. The rendered image has none, so the recursive
        // call draws it directly.
        if (alpha < 255 || width != sourceWidth || height != sourceHeight
                || rotation != 0) {
            if (cached) {
                if (dirty) {
                    cachedImage = render();
                    dirty = false;
                }
                // cachedImage holds the output of render, which stays valid until a setter marks
                // it dirty.
                cachedImage.drawWithAlpha(g, x, y, translate, anchor);
            } else {
                BitmapImage renderedImage = render();
                renderedImage.drawWithAlpha(g, x, y, translate, anchor);
            }
        } else {
            if (image != null) {
                if (translate == 0) {
                    g.getGraphics().drawImage(image, x, y, anchor);
                } else {
                    g.getGraphics().drawRegion(image, 0, 0, sourceWidth,
                            sourceHeight, translate, x, y, anchor);
                }
            }
        }
    }

    /**
     * Draws a region of the source image, scaled by the ratio of the current
     * size to the source size and applying the alpha set.
     */
    public void drawRegion2(GraphicsContext g, int x_src, int y_src,
            int width, int height, int transform, int x_dest, int y_dest,
            int anchor) {
        if (alpha <= 0 || image == null) {
            return;
        }
        if (alpha < 255 || this.width != sourceWidth || this.height != sourceHeight
                || rotation != 0) {
            if (cached) {
                if (dirty) {
                    cachedImage = render();
                    dirty = false;
                }
                // Source coordinates are scaled into the rendered size. With source width 100
                // drawn at 50, x_src 20 becomes 10.
                cachedImage.drawRegion2(g, x_src * this.width / sourceWidth,
                        y_src * this.height / sourceHeight, width
                                * this.width / sourceWidth, height
                                * this.height / sourceHeight, transform,
                        x_dest, y_dest, anchor);
            } else {
                // Without a cache, only the requested region is cropped and then rendered at its
                // scaled size.
                BitmapImage temp = new BitmapImage();
                temp.type = this.type;
                temp.image = Image.createImage(this.image, x_src, y_src, width,
                        height, 0);
                temp.sourceWidth = width;
                temp.sourceHeight = height;
                temp.setAlpha(this.alpha);
                temp.setSize(width * this.width / sourceWidth, height
                        * this.height / sourceHeight);
                temp = temp.render();
                temp.drawWithAlpha(g, x_dest, y_dest, transform, anchor);
            }
        } else {
            g.getGraphics().drawRegion(image, x_src, y_src, width, height,
                    transform, x_dest, y_dest, anchor);
        }
    }

    /**
     * Marks the image as cached until explicitly disabled. This will improve
     * drawing time but consume more memory.
     * 
     * @param cached True or false to disable.
     */
    public void setCached(boolean cached) {
        // Enabling marks dirty so the first draw renders. Disabling stops reuse. Either way the
        // old rendering is dropped.
        if (cached) {
            this.cached = true;
            dirty = true;
        } else {
            this.cached = false;
            dirty = false;
        }
        cachedImage = null;
    }

    /**
     * Returns the cached state.
     * 
     * @return the state
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Sets the filtering mode to use when resizing or rotating the image.
     * 
     * @param filter the filtering mode
     * @return the image instance with the filter applied
     * @throws IllegalArgumentException if the filter is not one of the accepted
     *             values
     */
    public BitmapImage setFilter(int filter) {
        // Only the three FILTER_ constants are accepted.
        if (filter != FILTER_NONE && filter != FILTER_BILINEAR
                && filter != FILTER_BICUBIC) {
            throw ExceptionConstants.illegalArgument;
        }
        this.filter = filter;
        return this;
    }

    /**
     * Gets the filter applied to this image
     * 
     * @return The filter
     */
    public int getFilter() {
        return filter;
    }
}
