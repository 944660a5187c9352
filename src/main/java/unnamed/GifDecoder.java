/*
 * read decodes the whole stream at its own size into one BitmapImage, and getFrame hands that
 * image out.
 */
package unnamed;

import java.io.InputStream;

/**
 * Reads a GIF keeping its transparent pixels. The platform's decoder (through ChannelHost) does
 * the decoding, so only the first frame is there.
 */
class GifDecoder {
    private BitmapImage frame;

    /**
     * Returns 0 when the image was read, 1 when the platform could not read it.
     */
    int read(InputStream input) {
        int[][] pixels = new int[1][];
        ChannelHost decoder = new ChannelHost(input);
        if (!decoder.decode(pixels, 0, 0, 0, 0, 0, 0)) {
            return 1;
        }
        frame = BitmapImage.createFromRgb(pixels[0], decoder.getWidth(), decoder.getHeight(), 0, true);
        return 0;
    }

    /**
     * Null for any index but 0, and also for 0 before a read has succeeded.
     */
    BitmapImage getFrame(int index) {
        return index == 0 ? frame : null;
    }
}
