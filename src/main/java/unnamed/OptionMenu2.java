/*
 * Draws a one-line drop-down selector in a form and pops up a Theme list of the labels when
 * activated. setItems sizes the control once, rebuilds the popup list and selects an entry. List
 * events come back through commandAction2, which refreshes the shown text and sends a change event
 * to this widget's own handler. Key presses reach isLoaded, which places the list below or above
 * the control and attaches it to the container. values and hints are read at the list's selected
 * index, so they must line up with labels.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

/**
 * A combo box in a form.
 */
public class OptionMenu2 extends GroupComponent implements CommandListener2,
        FlagQuery, Checkable {

    private static int colorBorderLight = 0xEFEFEF;
    private static int colorBorderMid = 0xE6E6E6;
    private static int colorBorderDark = 0x6FFF57;
    private static int colorHighlight = 0x36FF15;
    private static int colorOutline = 0x2CDB0F;
    private static int colorText = 0x000000;
    private static int colorDisabled = 0x909090;

    private static int padding = 6;
    private static int margin = 4;

    private String title;

    private String[] values;
    private String[] labels;
    private String[] hints;

    private TextMeasurer textRenderer;
    private Theme list;
    private String truncatedText;

    private boolean focused = false;

    private int maxWidth;

    /**
     * Constructs a combo box using an array of labels, an array of values, and
     * an array of hint strings.
     *
     * @param label the text label
     * @param values the semantic form submission values
     * @param labels the display labels
     * @param hints the hint texts
     * @param selectedIndex the preselected value
     * @param textMeasurer the FontSet for drawing combo box
     * @param maxWidth the maximum width
     */
    public OptionMenu2(String label, String[] values, String[] labels,
            String[] hints, int selectedIndex, TextMeasurer textMeasurer,
            int maxWidth) {
        super(1, 0, 0, 0, 0);

        // Labels are required because the size calculation and the list both depend on them.
        // values and hints are not checked here.
        if (labels == null || labels.length == 0) {
            throw ExceptionConstants.illegalArgument;
        }

        this.title = label;
        this.hints = hints;
        this.textRenderer = textMeasurer;
        this.maxWidth = maxWidth;

        setItems(values, labels, selectedIndex);
    }

    public void setItems(String[] values, String[] labels, int selectedIndex) {
        this.values = values;
        this.labels = labels;

        // The size is computed only while width is still zero, which is normally the first call.
        // Later calls with new labels keep the earlier size.
        if (width == 0) {
            int itemHeight = textRenderer.lineHeight() + margin + margin;
            // The widest label is chosen by character count, not by pixel width, so a shorter
            // label in wide glyphs can still be clipped.
            int maxLen = Integer.MIN_VALUE;
            int maxIndex = 0;
            for (int idx = 0; idx < labels.length; idx++) {
                if (labels[idx].length() > maxLen) {
                    maxLen = labels[idx].length();
                    maxIndex = idx;
                }
            }

            // Width is text plus padding on both sides plus a square button as wide as the row is
            // high. Example: lineHeight 12 gives itemHeight 12+4+4=20; a label 50 pixels wide
            // gives 50+6+6+20=82, capped at maxWidth.
            setSize(Math
                    .min(textRenderer.stringWidth(labels[maxIndex]) + padding
                            + padding + itemHeight, maxWidth), itemHeight);
        }

        // Hides any earlier popup before replacing it, so no stale list stays attached.
        if (list != null) {
            list.finishHiding();
            list = null;
        }

        // Popup height is (lineHeight+4) per label plus 4, capped at 100. With lineHeight 12 and
        // five labels this is 16*5+4=84; with eight labels it would be 132, so 100 is used.
        list = new Theme(width, Math.min((textRenderer.lineHeight() + 4)
                * labels.length + 4, 100), textRenderer, false, true, false,
                false);
        list.setEventHandler((CommandListener2) this);
        for (int idx = 0; idx < labels.length; idx++) {
            list.addItem(labels[idx]);
        }

        selectIndex(selectedIndex);
    }

    public String getSelectedValue() {
        // Reads values at the list's index, so values must have at least as many entries as
        // labels.
        return values[list.getSelectedIndex()];
    }

    public String getSelectedHint() {
        // Hints are optional; without them the method returns null rather than indexing.
        if (hints == null || hints.length == 0) {
            return null;
        }
        return hints[list.getSelectedIndex()];
    }

    public void selectIndex(int findex) {
        list.setSelectedIndex(findex);
    }

    public void commandAction2(Widget sender, int rcid, Object data, int parameter) {
        if (sender == list) {
            // Code 259 from the list is passed on to this widget's handler as code 260. Code 260
            // from the list only refreshes the displayed text.
            if (rcid == 259) {
                if (eventHandler != null) {
                    eventHandler.commandAction2(this, 260, null, 0);
                }
            } else if (rcid == 260) {
                // The displayed text is the selected label, not an entry of hints.
                updateHint(labels[list.getSelectedIndex()]);
            }
        }
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

    protected void paint(GraphicsContext g) {
        if (BrowserUi.dropdownFrames != null) {
            boolean opaque = false;
            if (parentWidget != null) {
                FormScreen f = (FormScreen) parentWidget;
                if (f != null)
                    opaque = f.isOpaque();
            }
            // The framed look flips with the parent's opacity: over an opaque form the highlight
            // frames show when unfocused, otherwise when focused.
            boolean drawHighlightFrames = opaque ? !focused : focused;

            // The frame bar is centred vertically, using the source height of the first frame.
            BrowserUtils
                    .drawBar(
                            g,
                            0,
                            (height - BrowserUi.dropdownFrames[0]
                                    .getSourceHeight()) / 2,
                            width,
                            drawHighlightFrames ? BrowserUi.dropdownTiles
                                    : BrowserUi.dropdownFrames, true);
        } else {

            int half = height / 2;
            // Fallback drawing uses a square button area at the right edge, as wide as the control
            // is high, shaded in two halves like the text area.
            int hoverButtonWidth = height;

            g.setColor(colorBorderLight);
            g.fillRect(0, 0, width - hoverButtonWidth, half);

            g.setColor(colorBorderMid);
            g.fillRect(0, half, width - hoverButtonWidth, height - half);

            g.setColor(colorBorderDark);
            g.fillRect(width - hoverButtonWidth, 0, hoverButtonWidth, half);

            g.setColor(colorHighlight);
            g.fillRect(width - hoverButtonWidth, half, hoverButtonWidth, height
                    - half);

            g.setColor(colorOutline);
            g.drawRect(0, 0, width, height);
            g.drawLine(width - hoverButtonWidth, 0, width - hoverButtonWidth,
                    height - 1);
        }
        // Nothing is drawn until a list change event has set truncatedText.
        if (truncatedText != null) {
            g.setColor(colorText);
            textRenderer.drawString2(g, truncatedText, padding, height / 2, 6);
        }
    }

    public String getLabel() {
        return title;
    }

    public void setHighlighted(boolean state) {
        focused = state;
        // Losing or gaining focus closes an open popup.
        if (!list.isIdle()) {
            list.finishHiding();
        }
    }

    public boolean isLoaded(int keyCode) {
        boolean handled = false;
        // Only these two key values open the popup, and the method reports them as handled even
        // when the list is already showing.
        if (BrowserUtils.translateKey(keyCode) == 8 || keyCode == 53) {
            // Attaches only when the list has no container, so repeated presses do not attach it
            // twice.
            if (list.getContainer() == null) {
                list.x = getAbsoluteX();
                int absY = getAbsoluteY();
                if (parentWidget != null && parentWidget instanceof FormScreen) {
                    // The form's scroll offset is subtracted so the popup follows the on-screen
                    // position of the control.
                    absY -= ((FormScreen) parentWidget).getScrollPosition();
                }

                list.y = absY + getHeight() + 6;
                // If the popup would extend past the bottom of the display it is moved above the
                // control. Example: absY 200, height 20, list height 100, display 320 gives y=226,
                // and 326>320, so y=200-100+8=108.
                if (list.y + list.getHeight() > DisplayManager.getHeight()) {
                    list.y = absY - list.getHeight() + 8;
                }

                list.attachTo(container, false, false);
            }
            handled = true;
        }
        return handled;
    }

    public boolean isPending(int keyCode) {
        return false;
    }

    public boolean isFailed(int keyCode) {
        return false;
    }

    private void updateHint(String hint) {
        // Available width leaves out the padding and the square button. Example: width 82, height
        // 20 gives 82-6-6-20=50 pixels, and longer text is cut and ends in "..".
        truncatedText = TextUtils.ellipsize(textRenderer, hint, width - padding
                - padding - height, "..");
    }
}
