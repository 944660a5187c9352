/*
 * Recolours an image with one of two per-pixel blends, at a strength given as a percentage from 0
 * to 100. Mode 1 mixes each channel linearly toward a colour, and mode 2 mixes it toward an
 * overlay of that colour. compute reads the source pixels from the cache, blends them in place and
 * wraps the result in a new bitmap, while blendColor does the same maths for one ARGB value. Alpha
 * bytes are kept as they are.
 */
package unnamed;

public class ColorFilter extends CachedValue
{
    public ColorFilter (int mode, int color, int alpha)
    {
        // Mode must be 1 or 2 and alpha must be 0 to 100; otherwise the shared exception instance
        // is thrown.
        if (mode != 1 && mode != 2 || alpha < 0 || alpha > 100)
        {
            throw ExceptionConstants.illegalArgument;
        } else
        {
            this.mode = mode;
            this.color = color;
            this.alpha = alpha;
            return;
        }
    }

    public static int blendColor (int mode, int argb, int color, int percent)
    {
        if (mode != 1 && mode != 2 || percent < 0 || percent > 100)
        {
            throw ExceptionConstants.illegalArgument;
        }
        // Zero strength returns the input unchanged, even a fully transparent value, because this
        // check runs before the transparent check below.
        if (percent == 0)
        {
            return argb;
        }
        if (mode == 1)
        {
            int alphaBits = argb & 0xff000000;
            // Any value with a zero alpha byte comes back as 0, dropping its colour bits.
            if (alphaBits == 0)
            {
                return 0;
            }
            int srcBlue = argb & 0xff;
            int srcGreen = (argb & 0xff00) >>> 8;
            int srcRed = (argb & 0xff0000) >>> 16;
            int tintBlue = color & 0xff;
            int tintGreen = (color & 0xff00) >>> 8;
            int tintRed = (color & 0xff0000) >>> 16;
            // The percentage is scaled to 0..255, so 50 gives 127.
            int level = (255 * percent) / 100;
            int red;
            int green;
            int blue;
            if (level == 255)
            {
                red = tintRed;
                green = tintGreen;
                blue = tintBlue;
            } else
            {
                // The weighted sum is divided by 256 rather than 255, so the mix runs slightly
                // dark, which is why full strength takes the exact colour instead. For example,
                // tint 200, source 100 and level 127 give (25400 + 12800) >>> 8 = 149.
                red = (tintRed * level + (255 - level) * srcRed) >>> 8;
                green = (tintGreen * level + (255 - level) * srcGreen) >>> 8;
                blue = (tintBlue * level + srcBlue * (255 - level)) >>> 8;
            }
            return alphaBits | red << 16 | green << 8 | blue;
        }
        int alphaBits = argb & 0xff000000;
        if (alphaBits == 0)
        {
            return 0;
        }
        int srcBlue = argb & 0xff;
        int srcGreen = (argb & 0xff00) >>> 8;
        int srcRed = (argb & 0xff0000) >>> 16;
        int tintBlue = color & 0xff;
        int tintGreen = (color & 0xff00) >>> 8;
        int tintRed = (color & 0xff0000) >>> 16;
        int level = (255 * percent) / 100;
        int overlayRed;
        // Each channel is overlaid separately. A dark source value (up to 128) scales the tint, so
        // tint 200 and source 64 give 100. A bright value moves from the tint toward 255, so tint
        // 200 and source 192 give 200 + (55 × 64 >> 7) = 227.
        if (srcRed <= 128)
        {
            overlayRed = (tintRed * srcRed) >> 7;
        } else
        {
            overlayRed = tintRed + (((255 - tintRed) * (srcRed - 128)) >> 7);
        }
        int overlayGreen;
        if (srcGreen <= 128)
        {
            overlayGreen = (tintGreen * srcGreen) >> 7;
        } else
        {
            overlayGreen = tintGreen + (((255 - tintGreen) * (srcGreen - 128)) >> 7);
        }
        int overlayBlue;
        if (srcBlue <= 128)
        {
            overlayBlue = (tintBlue * srcBlue) >> 7;
        } else
        {
            overlayBlue = tintBlue + (((255 - tintBlue) * (srcBlue - 128)) >> 7);
        }
        int red;
        int green;
        int blue;
        if (level == 255)
        {
            red = overlayRed;
            green = overlayGreen;
            blue = overlayBlue;
        } else
        {
            // This is the same level blend as mode 1, mixing the overlay result with the source
            // channel.
            red = (overlayRed * level + (255 - level) * srcRed) >>> 8;
            green = (overlayGreen * level + (255 - level) * srcGreen) >>> 8;
            blue = (overlayBlue * level + (255 - level) * srcBlue) >>> 8;
        }
        return alphaBits | red << 16 | green << 8 | blue;
    }

    protected void invalidate ()
    {
    }

    protected BitmapImage compute ()
    {
        int width = cache.getSourceWidth ();
        int height = cache.getSourceHeight ();
        int pixels[] = new int[width * height];
        cache.getRgb (pixels, 0, width, 0, 0, width, height);
        // At strength 0 the source pixels go into the new bitmap unchanged.
        if (alpha > 0)
        {
label0:
            {
                int blue = color & 0xff;
                int green = (color & 0xff00) >>> 8;
                int red = (color & 0xff0000) >>> 16;
                int level = (255 * alpha) / 100;
                if (mode != 1)
                {
                    if (mode != 2)
                    {
                        // This branch cannot be reached through the constructor, which allows only
                        // modes 1 and 2; if it were, the pixels would pass through untouched.
                        break label0;
                    }
                    applyOverlay (pixels, level, red, green, blue);
                } else
                {
                    applyTint (pixels, level, red, green, blue);
                }
            }
        }
        BitmapImage bitmap = BitmapImage.createFromRgb (pixels, cache.getSourceWidth (), cache.getSourceHeight (), 0, true);
        return bitmap;
    }

    private void applyTint (int pixels[], int level, int tintRed, int tintGreen, int tintBlue)
    {
        int length = pixels.length;
        for (int j1 = 0; j1 < length; j1++)
        {
            int pixel = pixels[j1];
            int alphaBits = pixel & 0xff000000;
            // Fully transparent pixels are skipped and left as they were, unlike blendColor, which
            // turns them into 0.
            if (alphaBits != 0)
            {
                int srcRed = (pixel & 0xff0000) >>> 16;
                int srcGreen = (pixel & 0xff00) >>> 8;
                int srcBlue = pixel & 0xff;
                // setChannels returns its result through the red, green and blue fields, which are
                // read right after the call.
                setChannels (srcRed, srcGreen, srcBlue, level, tintRed, tintGreen, tintBlue);
                pixels[j1] = alphaBits | red << 16 | green << 8 | blue;
            }
        }

    }

    private void applyOverlay (int pixels[], int level, int tintRed, int tintGreen, int tintBlue)
    {
        int length = pixels.length;
        for (int j1 = 0; j1 < length; j1++)
        {
            int pixel = pixels[j1];
            int alphaBits = pixel & 0xff000000;
            if (alphaBits != 0)
            {
                int srcBlue = pixel & 0xff;
                int srcGreen = (pixel & 0xff00) >>> 8;
                int srcRed = (pixel & 0xff0000) >>> 16;
                // This is the same per-channel overlay as blendColor mode 2; the result is then
                // mixed with the source through setChannels at the given level.
                int overlayRed;
                if (srcRed <= 128)
                {
                    overlayRed = (tintRed * srcRed) >> 7;
                } else
                {
                    overlayRed = tintRed + (((255 - tintRed) * (srcRed - 128)) >> 7);
                }
                int overlayGreen;
                if (srcGreen <= 128)
                {
                    overlayGreen = (tintGreen * srcGreen) >> 7;
                } else
                {
                    overlayGreen = tintGreen + (((255 - tintGreen) * (srcGreen - 128)) >> 7);
                }
                int overlayBlue;
                if (srcBlue <= 128)
                {
                    overlayBlue = (tintBlue * srcBlue) >> 7;
                } else
                {
                    overlayBlue = tintBlue + (((255 - tintBlue) * (srcBlue - 128)) >> 7);
                }
                setChannels (srcRed, srcGreen, srcBlue, level, overlayRed, overlayGreen, overlayBlue);
                pixels[j1] = alphaBits | red << 16 | green << 8 | blue;
            }
        }

    }

    /**
     * Mixes the source channels toward the target channels at level/255 strength with the >>> 8
     * scaling, and takes the targets exactly when the level is 255. The result is left in red,
     * green and blue, so each call's output must be read before the next call.
     */
    private void setChannels (int srcRed, int srcGreen, int srcBlue, int level, int dstRed, int dstGreen, int dstBlue)
    {
        if (level == 255)
        {
            red = dstRed;
            green = dstGreen;
            blue = dstBlue;
        } else
        {
            red = (dstRed * level + (255 - level) * srcRed) >>> 8;
            green = (dstGreen * level + (255 - level) * srcGreen) >>> 8;
            blue = (dstBlue * level + (255 - level) * srcBlue) >>> 8;
        }
    }

    private int mode;
    private int color;
    private int alpha;
    /**
     * Scratch output of setChannels.
     */
    private int red;
    private int green;
    private int blue;
}
