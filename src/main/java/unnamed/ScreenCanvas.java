/*
 * Shows the current ComponentPanel on a full-screen MIDP canvas. It keeps its own width and
 * height, turns canvas key events into listener calls or panel key handlers, and paints the panel
 * either directly or through an off-screen BitmapImage. That buffer is created only while
 * DisplayManager reports the suspended state, and resize rebuilds it when the size changes.
 * dispatchKey and repaintIfShown set the counters and flags that paint reads to decide whether to
 * redraw the panel. DisplayManager drives it through the package accessors.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

class ScreenCanvas extends Canvas {

    private GraphicsContext painter;

    private BitmapImage buffer;
    private GraphicsContext bufferPainter;

    private ComponentPanel currentScreen = null;

    /**
     * Starts at -1 so the first resize never matches the early-return test and always sets up the
     * size.
     */
    private int width = -1;
    private int height = -1;
    private boolean fixedSize;
    private Display display;
    private MIDlet midlet;

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     * True only while repaintIfShown forces a synchronous repaint; paint then redraws only when
     * something changed or a counter is still pending.
     */
    private boolean repainting;
    /**
     * Extra paints still owed after key input; paint forces a redraw and decrements this while it
     * is positive.
     */
    private int keyCount;
    private int repaintCount;

    private ScreenCanvas(MIDlet midlet, int width, int height) {

        // A fixed size needs both dimensions positive; otherwise the canvas follows the device
        // size and sizeChanged events.
        if (width > 0 && height > 0) {
            fixedSize = true;
        }

        setFullScreenMode(true);

        if (fixedSize) {
            resize(width, height);
        } else {
            resize(super.getWidth(), super.getHeight());
        }
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        repainting = false;
        keyCount = 0;
        repaintCount = 0;
    }

    /**
     * Overridden so any caller's argument is ignored and the canvas always stays in full-screen
     * mode.
     */
    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(true);
    }
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * In fixed-size mode device size changes are ignored and the requested size is kept.
     */
    public final void sizeChanged(int width, int height) {
        if (fixedSize) {
            return;
        }

        super.sizeChanged(width, height);
        resize(width, height);

    }

    private void relayout() {
        if (fixedSize) {
            int currentWidth = width;
            int currentHeight = height;

            // Resetting to -1 defeats the same-size early return in resize, so the buffer is
            // rebuilt and the panel notified even though the size is unchanged.
            width = -1;
            height = -1;
            resize(currentWidth, currentHeight);
        } else {
            resize(super.getWidth(), super.getHeight());
        }
    }

    private void resize(int width, int height) {

        // An unchanged size keeps the existing buffer and skips the onShow call.
        if (this.width == width && this.height == height) {
            return;
        }

        // Releases the old buffer before allocating a new one, so both are never held at once.
        if (buffer != null) {
            buffer = null;
            bufferPainter = null;
            System.gc();
        }

        // Outside the suspended state no buffer is kept and paint draws straight to the screen.
        if (DisplayManager.isSuspended()) {
            buffer = BitmapImage.create(width, height);
            bufferPainter = buffer.getCanvas();
        }

        this.width = width;
        this.height = height;

        // The panel is told about the new dimensions through onShow after width and height are
        // updated.
        if (currentScreen != null) {
            currentScreen.onShow();
        }
    }

    private void repaintIfShown() {
        if (currentScreen == null || !isShown()) {
            return;
        }

        // Repaints only when the panel is inactive or marked touchable; serviceRepaints makes the
        // paint finish before the flags are reset.
        if (!currentScreen.isActive() || currentScreen.touchable) {
            repainting = true;
            repaint();
            serviceRepaints();
            // currentScreen is checked again because it may be cleared while serviceRepaints runs.
            if (currentScreen != null) {
                currentScreen.touchable = false;
            }
            repainting = false;
        }
    }

    private void ensureDisplay() {
        if (display == null) {
            display = Display.getDisplay(midlet);
        }

        // Makes this canvas the current displayable only when something else is shown.
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    protected final void paint(Graphics g) {
        try {
            if (Platform.detectPlatform() == 4098) {
                super.setFullScreenMode(true);
                resize(getWidth(), getHeight());
            }

            // Rewraps whenever the Graphics changes: the emulator hands a new one to each paint.
            if (painter == null || painter.getGraphics() != g) {
                painter = new GraphicsContext(g);
            }

            GraphicsContext target;
            if (DisplayManager.isSuspended()) {
                target = bufferPainter;
            } else {
                target = painter;
            }

            // dirty is rebuilt from updateChildren on each paint, and pending key or repaint
            // counters force it true.
            if (currentScreen != null) {
                currentScreen.dirty = false;
                currentScreen.dirty |= currentScreen.updateChildren();
                currentScreen.needsRepaint = currentScreen.dirty;
                if (keyCount > 0 || repaintCount > 0) {
                    currentScreen.dirty = true;
                    currentScreen.needsRepaint = true;
                }

                // Outside repaintIfShown the panel is always painted; inside it, painting needs a
                // change or a pending counter. Each paint here uses up one unit from each positive
                // counter.
                if (currentScreen.needsRepaint || !repainting || keyCount > 0
                        || repaintCount > 0) {
                    currentScreen.paint(target);

                    if (keyCount > 0) {
                        keyCount--;
                    }
                    if (repaintCount > 0) {
                        repaintCount--;
                    }
                }
            }

            // In the suspended state the panel was painted into the buffer, which is now copied to
            // the screen, with alpha for one orientation code.
            if (DisplayManager.isSuspended()) {
                if (DisplayManager.getOrientation() == 4098) {
                    buffer.drawWithAlpha(painter, 0, 0, 5, 20);
                } else {
                    buffer.draw(painter, 0, 0, 20);
                }
            }
        } catch (Throwable t) {
        }

    }

    protected final void showNotify() {
        super.showNotify();
    }

    protected final void hideNotify() {
        super.hideNotify();
    }

    protected final void keyPressed(int keyCode) {

        // Keys pass through unchanged for orientation code 4097 and are remapped by translateKey
        // for every other orientation.
        if (DisplayManager.getOrientation() == 4097) {
            dispatchKey(0, keyCode);
        } else {
            dispatchKey(0, translateKey(keyCode));
        }

        if (DisplayManager.getFlag()) {
            DisplayManager.flash(DisplayManager.getCounter());
        }
    }

    protected final void keyReleased(int keyCode) {

        // A pending delay setting replaces the released key code once and is then cleared.
        if (DisplayManager.isDelaySet()) {
            keyCode = DisplayManager.getDelay();
            DisplayManager.setDelaySet(false);
        }

        DisplayManager.setKeyCode(keyCode);

        if (DisplayManager.getOrientation() == 4097) {
            dispatchKey(1, keyCode);
        } else {
            dispatchKey(1, translateKey(keyCode));
        }

    }

    protected final void keyRepeated(int keyCode) {
        if (DisplayManager.getOrientation() == 4097) {
            dispatchKey(2, keyCode);
        } else {
            dispatchKey(2, translateKey(keyCode));
        }

        if (DisplayManager.getFlag()) {
            DisplayManager.flash(DisplayManager.getCounter());
        }
    }

    private int translateKey(int keyCode) {
        int key = keyCode;
        int keyType = Platform.mapKey(keyCode);
        //平台调整后的标准键值
        if (keyType == Canvas.DOWN || keyType == Canvas.UP
                || keyType == Canvas.LEFT || keyType == Canvas.RIGHT) {
            // Directional keys found by the platform mapping are replaced with fixed negative
            // codes: down -4, up -3, left -2, right -1.
            if (keyType == Canvas.DOWN) {
                key = -4;
            } else if (keyType == Canvas.UP) {
                key = -3;
            } else if (keyType == Canvas.LEFT) {
                key = -2;
            } else if (keyType == Canvas.RIGHT) {
                key = -1;
            }
        }

        // Number keys are rotated: 2 becomes 4, 4 becomes 8, 6 becomes 2 and 8 becomes 6. Other
        // keys keep the value chosen above.
        if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4
                || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8) {
            if (keyCode == Canvas.KEY_NUM2) {
                key = Canvas.KEY_NUM4;
            } else if (keyCode == Canvas.KEY_NUM4) {
                key = Canvas.KEY_NUM8;
            } else if (keyCode == Canvas.KEY_NUM6) {
                key = Canvas.KEY_NUM2;
            } else if (keyCode == Canvas.KEY_NUM8) {
                key = Canvas.KEY_NUM6;
            }
        }

        return key;
    }

    /**
     * type 0 is press, 1 is release and 2 is repeat, matching the three key callbacks.
     */
    private void dispatchKey(int type, int keyCode) {
        try {
            if (currentScreen == null) {
                return;
            }

            if (!currentScreen.isVisible()) {
                return;
            }

            boolean consumed = false;
            // The panel's listener sees the key first. Panel handlers run only when it returns
            // false or no listener is set.
            if (currentScreen.getListener() != null) {
                if (type == 0) {
                    consumed = currentScreen.getListener().isLoaded(keyCode);
                } else if (type == 1) {
                    consumed = currentScreen.getListener().isPending(keyCode);
                } else {
                    consumed = currentScreen.getListener().isFailed(keyCode);
                }
            }

            if (!consumed) {
                if (type == 0) {
                    currentScreen.onKeyPressed(keyCode);
                } else if (type == 1) {
                    currentScreen.onKeyDown(keyCode);
                } else {
                    currentScreen.onKeyUp(keyCode);
                }
            }

            // Each key adds a paint to keyCount, and the first key after idle adds two. Example:
            // from 0 it becomes 2, so the next two paints are forced.
            keyCount++;
            if (keyCount == 1) {
                keyCount++;
            }
        } catch (Throwable t) {

        }
    }


    /**
     * The extra parameter only chooses this package-visible signature and is not stored.
     */
    ScreenCanvas(MIDlet midlet, int width, int height, Marker owner) {
        this(midlet, width, height);
    }

    // Package accessors for DisplayManager.
    ComponentPanel getCurrentScreen() { return currentScreen; }
    void setCurrentScreen(ComponentPanel screen) { currentScreen = screen; }
    BitmapImage getBuffer() { return buffer; }
    void setBuffer(BitmapImage value) { buffer = value; }
    void setBufferPainter(GraphicsContext value) { bufferPainter = value; }
    boolean isFixedSize() { return fixedSize; }
    int getRepaintCount() { return repaintCount; }
    void setRepaintCount(int value) { repaintCount = value; }
    void setHeight(int value) { height = value; }
    void callRelayout() { relayout(); }
    void callEnsureDisplay() { ensureDisplay(); }
    void callRepaintIfShown() { repaintIfShown(); }
}
