/*
 * Static drawing helpers over GraphicsContext and BitmapImage: a banded linear gradient, a clipped
 * tiled fill, an overlap test for two rectangles and a per-channel RGB blend.
 */
package unnamed;

public class GraphicsUtil {

    public static void drawGradient(GraphicsContext g, int x, int y, int w, int h, int fromColor, int toColor, boolean horz, int maxIteration)
    {
        int start;
        int end;
        int iteration;
        if(horz)
        {
            start = x;
            end = x + w - 1;
        } else
        {
            start = y;
            end = y + h - 1;
        }
        // iteration stays 1, so the loop walks from start to end inclusive and draws one line per
        // pixel along the gradient axis.
        iteration = 1;
        int fromRed = (fromColor & 16711680) >>> 16;
        int fromGreen = (fromColor & '\uFF00') >>> 8;
        int fromBlue = fromColor & 255;
        int toRed = (toColor & 16711680) >>> 16;
        int toGreen = (toColor & '\uFF00') >>> 8;
        int toBlue = toColor & 255;
        int stride = 0;
        int length = horz ? w : h;
        for(int value = start; value != end + iteration; value += iteration)
        {
            // With maxIteration n (not -1), exactly n lines are drawn before returning; 0 draws
            // none.
            if(maxIteration != -1 && stride++ == maxIteration)
                return;
            int newValue = iteration != 1 ? start - value : value - start;
            // Each channel is interpolated over length, so the last line stops one step short of
            // toColor: w=4 from red 0 to 255 gives 0, 63, 127, 191.
            int red = fromRed + ((toRed - fromRed) * newValue) / length;
            int green = fromGreen + ((toGreen - fromGreen) * newValue) / length;
            int blue = fromBlue + ((toBlue - fromBlue) * newValue) / length;
            int rgb = red << 16;
            rgb += green << 8;
            rgb += blue;
            g.setColor(rgb);
            if(horz)
                g.drawLine(value, y, value, (y + h) - 1);
            else
                g.drawLine(x, value, (x + w) - 1, value);
        }

    }

    public static void tileImage(GraphicsContext g, int x, int y, int w, int h, BitmapImage sprite)
    {
        int sw = sprite.getSourceWidth();
        int sh = sprite.getSourceHeight();
        // Ceiling division: w=50 and sw=16 give 4 columns, the last one partly outside the area.
        int nx = w / sw + (w % sw != 0 ? 1 : 0);
        int ny = h / sh + (h % sh != 0 ? 1 : 0);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clipping to the target rectangle cuts off the overhanging last row and column; the
        // caller's clip is restored afterwards.
        g.clipRect(x, y, w, h);
        for(int ix = 0; ix < nx; ix++)
        {
            for(int iy = 0; iy < ny; iy++)
            {
                sprite.draw(g, x + ix * sw, y + iy * sh, 20);
            }

        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static boolean rectanglesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        int right = x1 + w1 >= x2 + w2 ? x1 + w1 : x2 + w2;
        int left = x1 <= x2 ? x1 : x2;
        int bottom = y1 + h1 >= y2 + h2 ? y1 + h1 : y2 + h2;
        int top = y1 <= y2 ? y1 : y2;
        // Overlap holds when the combined span is shorter than the two sizes added; touching edges
        // fail, e.g. x 0..10 and 10..15 give a span of 15, which is not below 15.
        return right - left < w1 + w2 && bottom - top < h1 + h2;
    }

    public static int blendColors(int fromColor, int percent, int toColor)
    {
        int fromRed = (fromColor & 0xff0000) >>> 16;
        int fromGreen = (fromColor & 65280) >>> 8;
        int fromBlue = fromColor & 255;
        int toRed = (toColor & 0xff0000) >>> 16;
        int toGreen = (toColor & 65280) >>> 8;
        int toBlue = toColor & 255;
        // percent weights fromColor: 100 returns fromColor and 0 returns toColor; red 200 to 40 at
        // 25 gives 50 + 30 = 80, each term truncated.
        int r = (fromRed * percent) / 100 + (toRed * (100 - percent)) / 100;
        int g = (fromGreen * percent) / 100 + (toGreen * (100 - percent)) / 100;
        int b = (fromBlue * percent) / 100 + (toBlue * (100 - percent)) / 100;
        return (r << 16) | (g << 8) | b;
    }
}
