/*
 * Wraps one input stream for a single decode. decode reads the whole image through the platform,
 * then returns either the pixel array as is or a nearest-pixel copy at the target size, and
 * records that size for the getters.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes an image (JPEG, or anything else the platform reads) into ARGB pixels. The platform's
 * own decoder, Image.createImage, does the decoding; the pixels are then scaled within the bound
 * the caller gives. BufferSet, ChannelGroup, Region and SampleBuffer only keep a reference to it.
 */
class ChannelHost {
    private final InputStream input;
    private int width;
    private int height;

    ChannelHost(InputStream input) {
        this.input = input;
    }

    /**
     * Zeroes every entry of the array.
     */
    static void resetArray(int[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    boolean decode(int[][] out, int w, int h, int a, int b, int c, int d) {
        return decode(out, w, h, a, b, c, d, 0, 0);
    }

    /**
     * Puts the pixels into out[0], rows packed, within w by h when both are positive (keeping the
     * aspect ratio, never enlarged) and at the decoded size when neither is; one positive side
     * keeps the aspect ratio. The arguments after h are not used. Returns false when the platform
     * cannot read the data.
     */
    boolean decode(int[][] out, int w, int h, int a, int b, int c, int d, int e, int f) {
        Image image;
        try {
            image = Image.createImage(input);
        } catch (Exception ex) {
            return false;
        }
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        image = null;

        // Worked for a 400 by 300 source: a 200 by 200 bound gives 200 by 150; width 0 with height
        // 150 gives 200 by 150; a bound larger than the source is first cut to 400 by 300.
        if (w <= 0 && h <= 0) {
            w = sourceWidth;
            h = sourceHeight;
        } else if (w <= 0) {
            w = Math.max(1, sourceWidth * h / sourceHeight);
        } else if (h <= 0) {
            h = Math.max(1, sourceHeight * w / sourceWidth);
        } else {
            w = Math.min(w, sourceWidth);
            h = Math.min(h, sourceHeight);
            if (sourceWidth * h > sourceHeight * w)
                h = Math.max(1, sourceHeight * w / sourceWidth);
            else
                w = Math.max(1, sourceWidth * h / sourceHeight);
        }

        // At unchanged size out[0] is the decoded array itself, not a copy.
        if (w == sourceWidth && h == sourceHeight) {
            out[0] = source;
        } else {
            // Nearest pixel: target column x takes source column x * sourceWidth / w.
            int[] scaled = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Row y reads source row y * sourceHeight / h: scaling 300 rows to 150, target row
                // 10 reads source row 20.
                int row = (y * sourceHeight / h) * sourceWidth;
                for (int x = 0; x < w; x++) {
                    scaled[y * w + x] = source[row + x * sourceWidth / w];
                }
            }
            out[0] = scaled;
        }
        // Set only on success; before the first successful decode the getters, readWidth and
        // readHeight report 0.
        width = w;
        height = h;
        return true;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void readWidth(int[] value) {
        value[0] = width;
    }

    void readHeight(int[] value) {
        value[0] = height;
    }
}
