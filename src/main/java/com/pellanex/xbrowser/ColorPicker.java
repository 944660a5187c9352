/*
 * Drives a four-entry colour chooser panel for the theme colour screen. setShown switches it
 * between an expanded, opaque state at y 64 and a collapsed, translucent state at y 54, either
 * instantly or through a CurveMotion that update() samples for position and alpha. While shown,
 * the panel is the owner screen's key listener. Up and down keys move selectedIndex, push the
 * matching colour to the screen's picker, and start a cursor move plus a fading preview strip cut
 * from the sprite. On an animated hide the picker colour is rebuilt from the three slider values
 * instead.
 */
package com.pellanex.xbrowser;

import unnamed.CurveMotion;
import unnamed.BitmapImage;
import unnamed.Widget;
import unnamed.DisplayManager;
import unnamed.FlagQuery;
import unnamed.GraphicsContext;

class ColorPicker extends Widget implements FlagQuery {
  private BitmapImage backgroundImage;
  private BitmapImage cursorImage;
  private BitmapImage sprite;
  /**
   * Indexed by selectedIndex, which stays within 0..3, so it needs at least four entries.
   */
  private int[] colors;
  private int selectedIndex;
  /**
   * Vertical centre of the cursor image; the resting value for index i is 21 + 25*i (index 2 gives
   * 71), and cursorAnimation moves it between these rows.
   */
  private int cursorY;
  private boolean visible;

  private CurveMotion fadeAnimation;
  private CurveMotion cursorAnimation;
  private CurveMotion slideAnimation;

  /**
   * Strip of the sprite for the selected index, faded out by slideAnimation; replaced on every
   * layoutCursor call.
   */
  private BitmapImage currentFrame;
  private final ThemeColorScreen themeScreen;

  /**
   * Sizes the widget to the background's source dimensions and starts hidden at index 0; later
   * alpha changes from setShown and update are made on the backgroundImage field's instance,
   * marked cached here.
   */
  private ColorPicker(ThemeColorScreen owner, BitmapImage backgroundImage, BitmapImage cursorImage, BitmapImage sprite, int[] colors) {
    super(1, 0, 0, 0, 0);
    this.themeScreen = owner;
    this.backgroundImage = new BitmapImage(backgroundImage);
    this.backgroundImage.setCached(true);
    this.cursorImage = cursorImage;
    this.setSize(backgroundImage.getSourceWidth(), backgroundImage.getSourceHeight());
    this.sprite = sprite;
    this.colors = colors;
    this.selectedIndex = 0;
    this.visible = false;
  }

  /**
   * Any running fade is removed first so two fades never drive y and alpha at once. The animated
   * paths head for the same y values (64 shown, 54 hidden) that the instant paths set directly,
   * and update() brings alpha to the matching end value.
   */
  private void setShown(boolean shown, boolean withAnimation) {
    this.visible = shown;
    removeChild(fadeAnimation);

    if (shown) {
      if (withAnimation) {
        fadeAnimation = new CurveMotion(
          1,
          0,
          this.x,
          this.y,
          this.x,
          64,
          5,
          0,
          0);
        addChild(fadeAnimation);
        layoutCursor();
      } else {
        backgroundImage.setAlpha(0xFF);
        this.y = 64;
      }
      // The cursor snaps to the resting row for the current index; with index 3 that is 21 + 75 =
      // 96.
      cursorY = 21 + selectedIndex * 25;

      // While shown, the owner routes key events here so isLoaded can move the selection; hiding
      // clears this.
      themeScreen.setListener(this);
      PageTransitionView.setColor(ThemeColorScreen.getPicker(themeScreen), colors[selectedIndex]);
    } else {
      themeScreen.setListener(null);
      if (withAnimation) {
        fadeAnimation = new CurveMotion(
          1,
          0,
          this.x,
          this.y,
          this.x,
          54,
          5,
          0,
          0);
        addChild(fadeAnimation);
        // The picker colour is rebuilt as opaque RGB from the three sliders: values 0x12, 0x34 and
        // 0x56 give 0xFF123456.
        PageTransitionView.setColor(ThemeColorScreen.getPicker(themeScreen), 0xFF000000
            | (ColorSlider.getValue(ThemeColorScreen.getTubes(themeScreen)[0]) << 16)
            | (ColorSlider.getValue(ThemeColorScreen.getTubes(themeScreen)[1]) << 8)
            | ColorSlider.getValue(ThemeColorScreen.getTubes(themeScreen)[2]));
      } else {
        backgroundImage.setAlpha(0x99);
        this.y = 54;
      }
    }
  }

  /**
   * Steps each active animation and removes it once finished; returns true if any animation was
   * present on this call, even one that just finished, so the caller can repaint.
   */
  protected boolean update() {
    boolean updated = false;
    if (fadeAnimation != null) {
      if (fadeAnimation.isFinished()) {
        removeChild(fadeAnimation);
        fadeAnimation = null;
      } else {
        this.y = fadeAnimation.getCurrentY();
        int p = fadeAnimation.getProgress();
        // Progress is read as a percentage: showing raises alpha from 0x99 to 0xFF (50% gives 0x99
        // + 0x33 = 0xCC), and hiding lowers it from 0xFF back to 0x99.
        backgroundImage.setAlpha(visible ? (0x99 + 0x66 * p / 100) : 0xFF - 0x66 * p / 100);
      }
      updated = true;
    }

    if (cursorAnimation != null) {
      if (cursorAnimation.isFinished()) {
        removeChild(cursorAnimation);
        cursorAnimation = null;
      } else {
        cursorY = cursorAnimation.getCurrentY();
      }
      updated = true;
    }

    if (slideAnimation != null) {
      if (slideAnimation.isFinished()) {
        removeChild(slideAnimation);
        slideAnimation = null;
      } else {
        // The preview strip fades from opaque to transparent as progress runs 0..100; at 40% alpha
        // is 255*60/100 = 153.
        currentFrame.setAlpha(0xFF * (100 - slideAnimation.getProgress()) / 100);
      }
      updated = true;
    }

    return updated;
  }

  protected void paint(GraphicsContext g) {
    backgroundImage.draw(g, 0, 0, 20);

    // Cursor and preview are drawn only while shown; the background alone stands for the collapsed
    // state.
    if (visible) {
      cursorImage.draw(
        g,
        this.width / 2,
        cursorY,
        3);

      if (currentFrame != null && slideAnimation != null) {
        currentFrame.draw(
          g,
          slideAnimation.getCurrentX(),
          slideAnimation.getCurrentY(),
          3);
      }
    }
  }

  /**
   * Up and down are consumed even at the ends of the list, so they never reach other handlers; any
   * other key returns false.
   */
  public boolean isLoaded(int keyCode) {
    int kc = BrowserUtils.translateKey(keyCode);
    // 1 moves up, 6 moves down
    if (kc == 1) {
      if (selectedIndex > 0) {
        // prevY is the old resting row; the cursor animation runs from it to the adjacent row 25
        // pixels away.
        int prevY = 21 + selectedIndex * 25;
        --selectedIndex;
        PageTransitionView.setColor(ThemeColorScreen.getPicker(themeScreen), colors[selectedIndex]);
        removeChild(cursorAnimation);
        cursorAnimation = new CurveMotion(
          1,
          2,
          0,
          prevY,
          0,
          prevY - 25,
          0xA,
          0,
          (-25) * 0.3f);
        addChild(cursorAnimation);
        layoutCursor();
      }
      return true;
    } else if (kc == 6) {
      // The bound 3 limits the selection to four entries, matching the four sprite strips used by
      // layoutCursor.
      if (selectedIndex < 0x3) {
        int prevY = 21 + selectedIndex * 25;
        ++selectedIndex;
        PageTransitionView.setColor(ThemeColorScreen.getPicker(themeScreen), colors[selectedIndex]);
        removeChild(cursorAnimation);
        cursorAnimation = new CurveMotion(
          1,
          2,
          0,
          prevY,
          0,
          prevY + 25,
          0xA,
          0,
          0x19 * 0.3f);
        addChild(cursorAnimation);
        layoutCursor();
      }
      return true;
    }
    return false;
  }

  public boolean isPending(int keyCode) {
    return false;
  }

  public boolean isFailed(int keyCode) {
    return false;
  }

  /**
   * Splits the sprite into four equal horizontal strips and takes the one for selectedIndex: a
   * 200-pixel-tall sprite gives h = 50, and index 2 crops rows 100..149. The slide starts at the
   * screen centre, converted into this widget's coordinates, and rises by h while update() fades
   * the strip.
   */
  private void layoutCursor() {
    removeChild(slideAnimation);
    int h = sprite.getSourceHeight() / 4;
    int startX = DisplayManager.getWidth() / 2 - getAbsoluteX();
    int startY = DisplayManager.getHeight() / 2 - getAbsoluteY();
    currentFrame = BitmapImage.crop(sprite, 0, selectedIndex * h, sprite.getSourceWidth(), h, 0);
    slideAnimation =
    new CurveMotion(
      1,
      0,
      startX,
      startY,
      startX,
      startY - h,
      0xF,
      0,
      0);
    addChild(slideAnimation);
  }

  /**
   * Package-visible route to the private constructor; the marker argument is ignored.
   */
  ColorPicker(ThemeColorScreen owner, BitmapImage backgroundImage, BitmapImage cursorImage, BitmapImage sprite, int[] colors, CtorMarker unused) {
    this(owner, backgroundImage, cursorImage, sprite, colors);
  }

  /**
   * Static bridge so same-package classes can call the private setShown.
   */
  static void setShown(ColorPicker picker, boolean shown, boolean withAnimation) {
    picker.setShown(shown, withAnimation);
  }
}
