/*
 * Draws one vertical colour tube of a ThemeColorScreen and lets keys raise or lower its 0 to 255
 * channel value. Each change is clamped, then combined with the other two tubes' values into an
 * opaque RGB colour, which is pushed to the owner's picker. A single press steps the value by one.
 * Holding a key starts a velocity that grows on every update until release clears it. Expanding or
 * collapsing slides the tube 15 pixels and makes it the owner's key listener, or clears that
 * listener.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.RandomUtil;
import unnamed.Widget;
import unnamed.GraphicsContext;
import unnamed.CurveMotion;
import unnamed.FlagQuery;

class ColorSlider extends Widget implements FlagQuery {

    private BitmapImage fillImage;
    private BitmapImage thumbImage;
    /**
     * Fixed local y of the tube bottom; the fill grows upward from here, and the thumb sits at its
     * top.
     */
    private final int sliderY;
    /**
     * Channel intensity. It is kept within 0 to 255 by applyValue, but setValue writes it
     * directly.
     */
    private int value;
    /**
     * Steps per update while a key is held; zero means no auto-repeat is running.
     */
    private float velocity;
    private boolean expanded;
    private final ThemeColorScreen owner;

    ColorSlider(ThemeColorScreen page, BitmapImage fillImage, BitmapImage thumbImage) {
        super(1, 0, 0, 0, 0);
        this.owner = page;
        this.sliderY = 88;
        this.fillImage = fillImage;
        this.thumbImage = thumbImage;
        // Width comes from the owner's tube image and height from the fill image.
        setSize(ThemeColorScreen.getTubeImage(page).getSourceWidth(), fillImage.getSourceHeight());
    }

    /**
     * Clamps first, so 260 becomes 255 and -3 becomes 0. Tube 0 fills bits 16-23, tube 1 bits 8-15
     * and tube 2 bits 0-7. For example, tube 1 at 0x80 with the others at 0x10 and 0x20 gives
     * 0xFF108020. A slider that is not one of the three tubes pushes 0xFF000000.
     */
    private void applyValue(int newValue) {
        this.value = Math.min(0xFF, Math.max(0, newValue));
        int rgb = 0xFF << 24;
        if (this == ThemeColorScreen.getTubes(owner)[0]) {
            rgb |= (this.value << 16) | (ThemeColorScreen.getTubes(owner)[1].value << 8) | ThemeColorScreen.getTubes(owner)[2].value;
        } else if (this == ThemeColorScreen.getTubes(owner)[1]) {
            rgb |= (ThemeColorScreen.getTubes(owner)[0].value << 16) | (this.value << 8) | ThemeColorScreen.getTubes(owner)[2].value;
        } else if (this == ThemeColorScreen.getTubes(owner)[2]) {
            rgb |= (ThemeColorScreen.getTubes(owner)[0].value << 16) | (ThemeColorScreen.getTubes(owner)[1].value << 8) | this.value;
        }
        PageTransitionView.setColor(ThemeColorScreen.getPicker(owner), rgb);
    }

    /**
     * The target row is 185 in landscape and 120 in portrait, plus 15 when expanding. The last
     * CurveMotion argument is a quarter of the remaining distance, so expanding from y 185 in
     * landscape gives (200-185)*0.25 = 3.75.
     */
    private void animateToggle(boolean on) {
        boolean landscape = DisplayManager.isLandscape();
        this.expanded = on;
        if (on) {
            setTransition(new CurveMotion(
                    1, 2,
                    x, y,
                    x, (landscape ? 185 : 120) + 15,
                    10, 0.0f, ((landscape ? 185 : 120) + 15 - y) * 0.25f));
            owner.setListener(this);
        } else {
            setTransition(new CurveMotion(
                    1, 2,
                    x, y,
                    x, landscape ? 185 : 120,
                    10, 0.0f, ((landscape ? 185 : 120) - y) * 0.25f));
            owner.setListener((FlagQuery) null);
        }
    }

    /**
     * Each frame adds the rounded velocity to the value, and the velocity's magnitude then grows
     * by 0.4, so the steps run 1, then 1.4 rounded, then 1.8 rounded, and so on. At 0 or 255 the
     * clamp holds the value while the velocity keeps growing, until isPending zeroes it. Returning
     * true asks for a repaint.
     */
    protected boolean update() {
        boolean dirty = false;
        if (velocity != 0) {
            applyValue(RandomUtil.roundToInt(value + velocity));
            velocity += (velocity > 0) ? 0.4f : -0.4f;
            dirty = true;
        }
        return dirty;
    }

    protected void paint(GraphicsContext g) {
        // Maps the value onto the fill image height less 3. With a 103 pixel image and value 128
        // this gives 100*128/255 = 50 in integer division.
        int fillHeight = (fillImage.getSourceHeight() - 3) * value / 255;
        if (fillHeight > 0) {
            // Takes the bottom fillHeight+3 rows of the fill image, so a higher value reveals more
            // of it from the bottom up.
            fillImage.drawRegion2(g, 0, fillImage.getSourceHeight() - 3 - fillHeight,
                    fillImage.getSourceWidth(), fillHeight + 3, 0,
                    width / 2, sliderY, 17);
        }
        ThemeColorScreen.getTubeImage(owner).drawWithAlpha(g,
                width / 2, sliderY - 5, 1, 17);

        boolean landscape = DisplayManager.isLandscape();
        // Subtracting getAbsoluteY turns a screen-bottom position into slider-local coordinates.
        // Portrait shifts the mask a further 10 pixels down.
        ThemeColorScreen.getBgMask2(owner).draw(g, width / 2,
                DisplayManager.getHeight() - ThemeColorScreen.getBgMask2(owner).getSourceHeight() - getAbsoluteY() + (landscape ? 0 : 10),
                17);
        ThemeColorScreen.getTubeBottomImage(owner).draw(g, width / 2, sliderY, 3);

        // The fill is drawn a second time after the mask and tube bottom, at sliderY+3 with
        // another anchor, so it shows over them.
        if (fillHeight > 0) {
            fillImage.drawRegion2(g, 0, fillImage.getSourceHeight() - 3 - fillHeight,
                    fillImage.getSourceWidth(), 3 + fillHeight, 0,
                    width / 2, sliderY + 3, 33);
        }
        // The thumb follows the top edge of the fill.
        thumbImage.draw(g, width / 2, sliderY - fillHeight, 3);
        ThemeColorScreen.getTubeImage(owner).draw(g, width / 2, 0, 17);
    }

    /**
     * Key 1 raises the value by one and key 6 lowers it. Any other key returns false so the caller
     * can handle it.
     */
    public boolean isLoaded(int keyCode) {
        int key = BrowserUtils.translateKey(keyCode);
        if (key == 1) {
            applyValue(value + 1);
            return true;
        }
        if (key == 6) {
            applyValue(value - 1);
            return true;
        }
        return false;
    }

    /**
     * Release stops any auto-repeat; the key is always consumed.
     */
    public boolean isPending(int keyCode) {
        velocity = 0;
        return true;
    }

    /**
     * Motion starts only when idle, so repeated held events do not reset the growing velocity. Key
     * 1 goes up and key 6 goes down.
     */
    public boolean isFailed(int keyCode) {
        int key = BrowserUtils.translateKey(keyCode);
        if ((key == 1 || key == 6) && velocity == 0) {
            velocity = (key == 1) ? 1.0f : -1.0f;
        }
        return true;
    }

    static int getValue(ColorSlider slider) {
        return slider.value;
    }

    static void setExpanded(ColorSlider slider, boolean on) {
        slider.animateToggle(on);
    }

    /**
     * Assigns without clamping and without updating the picker colour; returns the value that was
     * passed in.
     */
    static int setValue(ColorSlider slider, int value) {
        slider.value = value;
        return value;
    }
}
