/*
 * Shows an image full-screen, zooming in when shown and out when closed. The constructor renders a
 * display-sized buffer with the image scaled to fit, centred on a light fill, and adds two
 * disabled scroll bars. update drives the buffer's drawn size and alpha from the zoom motion's x
 * value. When that motion ends at 100 the screen finishes showing; any other end value tears it
 * down and sends command 258 to the event handler. Select switches between the fitted buffer and
 * the full-size image, which the direction keys pan through scrollAnimation while the bars follow
 * the offset.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class TransitionScreen extends AbstractAnimatedWidget
{
    /**
     * The fitted rendering; zooming changes its drawn size and alpha, while its source size stays
     * fixed.
     */
    private BitmapImage buffer;
    /**
     * The original image, drawn at full size at offsetX, offsetY while scrolled is true.
     */
    private BitmapImage image;
    /**
     * leftBar runs along the bottom edge and tracks offsetX; rightBar runs along the right edge
     * and tracks offsetY.
     */
    private ScrollBar leftBar;
    private ScrollBar rightBar;
    /**
     * The zoom motion, whose x value is a size percentage.
     */
    private CurveMotion animation;
    private CurveMotion scrollAnimation;
    private boolean scrolled;
    /**
     * The image's top-left corner on screen; both values stay at or below 0 when the image is
     * larger than the screen.
     */
    private int offsetX;
    private int offsetY;

    public TransitionScreen(BitmapImage source)
    {
        super(1, 0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
        image = source;
        BitmapImage scaled = new BitmapImage(source);
        // Shrink an oversized image to fit the screen, keeping its aspect ratio
        if ((source.getSourceWidth() > width) || (source.getSourceHeight() > height))
        {
            // Compares aspect ratios by cross-multiplying: a 480x320 image on a 240x320 screen
            // gives 153600 ≥ 76800, so it is limited by width and scaled to 240x160.
            if (source.getSourceWidth() * height >= width * source.getSourceHeight())
            {
                scaled = scaled.setSize(width, width * source.getSourceHeight() / source.getSourceWidth()).setFilter(2).render();
            }
            else
            {
                scaled = scaled.setSize(source.getSourceWidth() * height / source.getSourceHeight(), height).setFilter(2).render();
            }
        }
        buffer = BitmapImage.create(width, height);
        GraphicsContext canvas = buffer.getCanvas();
        canvas.setColor(15790320);
        canvas.fillRect(0, 0, width, height);
        scaled.draw(canvas, buffer.getSourceWidth() / 2, buffer.getSourceHeight() / 2, 3);
        // The thickness of both bars comes from the width of the top-cap image.
        int i = BrowserUi.scrollbarTop.getSourceWidth();
        // The horizontal bar sits 1 px from the left and bottom edges and is width − 2 long.
        leftBar = new ScrollBar(1, height - i - 1, width - 2, i, true, BrowserUi.scrollbarTop, BrowserUi.scrollbarBottom, BrowserUi.scrollbarMiddle);
        leftBar.setEnabled(false);
        addComponent(leftBar);
        rightBar = new ScrollBar(width - i - 1, 1, i, height - 2, false, BrowserUi.scrollbarTop, BrowserUi.scrollbarBottom, BrowserUi.scrollbarMiddle);
        rightBar.setEnabled(false);
        addComponent(rightBar);
    }

    public boolean isLoaded(int keyCode)
    {
        int i = BrowserUtils.translateKey(keyCode);
        if (keyCode == Platform.softKeyRight) {
            finishHiding();
        } else if ((i == 8) && (!scrolled) && ((image.getSourceWidth() > width) || (image.getSourceHeight() > height))) {
            scrolled = true;
            offsetX = ((width - image.getSourceWidth()) / 2);
            offsetY = ((height - image.getSourceHeight()) / 2);
            if (image.getSourceWidth() > width) {
                // The arguments are the scroll range, a thumb length in proportion to the visible
                // fraction, and the current position; for 480 on 240 with a 238 px bar, that gives
                // 240, 119 and 120.
                leftBar.setRange(image.getSourceWidth() - width, width * leftBar.getWidth() / image.getSourceWidth(), -offsetX);
            } else {
                // An axis that fits on screen gets a thumb that fills the whole bar.
                leftBar.setRange(leftBar.getWidth(), leftBar.getWidth(), 0);
            }
            leftBar.resetAnimation();
            leftBar.setAnimating(true);
            if (image.getSourceHeight() > height) {
                rightBar.setRange(image.getSourceHeight() - height, height * rightBar.getHeight() / image.getSourceHeight(), -offsetY);
            } else {
                rightBar.setRange(rightBar.getHeight(), rightBar.getHeight(), 0);
            }
            rightBar.resetAnimation();
            rightBar.setAnimating(true);
        }
        else if ((i == 8) && (scrolled)) {
            scrolled = false;
        } else if ((i == 1) || (i == 6) || (i == 2) || (i == 5)) {
            scrollImage((i == 2) || (i == 5), (i == 6) || (i == 5));
        }
        return true;
    }

    public boolean isFailed(int keyCode)
    {
        int i = BrowserUtils.translateKey(keyCode);
        // The direction codes pan again by delegating to isLoaded, and other keys are ignored.
        if ((i == 1) || (i == 6) || (i == 2) || (i == 5)) {
            isLoaded(keyCode);
        }
        return true;
    }

    public boolean isPending(int keyCode)
    {
        return true;
    }

    /**
     * Each showing starts in the fitted view with a zoom from 20 to 100. The buffer is set at once
     * to 20 percent and alpha 51 (255 × 20 / 100) so that the first frame matches the motion.
     */
    protected boolean needsReload()
    {
        scrolled = false;
        animation = new CurveMotion(1, 2, 20, 0, 100, 0, 8, 32.0F, 0.0F);
        addChild(animation);
        buffer.setSize(buffer.getSourceWidth() * 20 / 100, buffer.getSourceHeight() * 20 / 100);
        buffer.setAlpha(51);
        return true;
    }

    public void finishHiding()
    {
        HelpScreen.close();
        scrolled = false;
        removeChild(animation);
        animation = null;
        // Reads the current percentage back from the buffer's drawn width, so a close during the
        // opening zoom reverses from where it had reached; a 240 px buffer drawn 120 wide gives
        // 50, which then animates down to 10.
        int i = buffer.getWidth() * 100 / buffer.getSourceWidth();
        animation = new CurveMotion(1, 2, i, 0, 10, 0, 8, (10 - i) * 0.4F, 0.0F);
        addChild(animation);
    }

    protected boolean update()
    {
        boolean bool = false;
        if (animation != null) {
            if (animation.isFinished()) {
                removeChild(animation);
                // 100 is the end value of the opening zoom; any other value, such as the 10 from
                // finishHiding, means the screen is closing.
                if (animation.getCurrentX() == 100) {
                    finishShow();
                } else {
                    finishHide();
                    releaseBackground();
                    removeChild(scrollAnimation);
                    buffer = null;
                    image = null;
                    leftBar = null;
                    rightBar = null;
                    animation = null;
                    scrollAnimation = null;
                    // The handler is notified last, after the images, bars and motions have been
                    // released.
                    eventHandler.commandAction2(this, 258, null, 0);
                }
                animation = null;
            }
            else {
                int i = animation.getCurrentX();
                // Size and alpha grow with the percentage: at 60, a 240x320 buffer draws at
                // 144x192 with alpha 153.
                buffer.setSize(buffer.getSourceWidth() * i / 100, buffer.getSourceHeight() * i / 100);
                buffer.setAlpha(255 * i / 100);
            }
            bool = true;
        }
        if (scrollAnimation != null) {
            if (scrollAnimation.isFinished()) {
                removeChild(scrollAnimation);
                scrollAnimation = null;
            }
            else {
                // Each frame copies the motion's position into the offsets, and the bars receive
                // the negated offsets as positive scroll positions.
                offsetX = scrollAnimation.getCurrentX();
                offsetY = scrollAnimation.getCurrentY();
                leftBar.updateThumb(-offsetX);
                leftBar.resetAnimation();
                leftBar.setAnimating(true);
                rightBar.updateThumb(-offsetY);
                rightBar.resetAnimation();
                rightBar.setAnimating(true);
            }
            bool = true;
        }
        // Returns true while either motion is running.
        return bool;
    }

    protected void paintBase(GraphicsContext g)
    {
    }

    protected void paint(GraphicsContext g)
    {
        // The light fill is drawn only when no zoom is running.
        if (animation == null) {
            g.setColor(15790320);
            g.fillRect(0, 0, width, height);
        }
        if (scrolled) {
            if (image != null) {
                image.draw(g, offsetX, offsetY, 20);
            }
        } else if (buffer != null) {
            buffer.draw(g, width / 2, height / 2, 3);
        }
        IconCommandScreen.closeIcon.draw(g, width, height, 40);
        paintChildren(g);
    }

    protected void onShow()
    {
    }

    protected void layoutContent()
    {
    }

    protected void onHide()
    {
    }

    /**
     * Steps 160 px along one axis and clamps the offset between screen size − image size and 0;
     * with a width of 240 and an image of 480, offsetX −120 moved in the negative direction
     * becomes −280 and is clamped to −240. A motion is added only if an offset changed.
     */
    private void scrollImage(boolean horizontal, boolean backwards)
    {
        if (!scrolled) {
            return;
        }
        int i = 160;
        int j = offsetX;
        int k = offsetY;
        if ((horizontal) && (image.getSourceWidth() > width)) {
            offsetX += (backwards ? -i : i);
            offsetX = Math.min(0, Math.max(width - image.getSourceWidth(), offsetX));
        } else if ((!horizontal) && (image.getSourceHeight() > height)) {
            offsetY += (backwards ? -i : i);
            offsetY = Math.min(0, Math.max(height - image.getSourceHeight(), offsetY));
        }
        if ((j != offsetX) || (k != offsetY)) {
            scrollAnimation = new CurveMotion(1, 2, j, k, offsetX, offsetY, 10, (offsetX - j) * 0.25F, (offsetY - k) * 0.25F);
            addChild(scrollAnimation);
        }
    }
}
