/*
 * Shows one modal message box at a time, with one or two buttons and an optional countdown that
 * answers for the user when it runs out. show closes any open dialog through applyAnchor, builds a
 * new one, moves the caller's widgets below the message strip, centres the dialog and attaches it
 * to the screen; the static activeDialog holds it until applyAnchor clears it. When theme.bodySize
 * is positive, a repeating 500 ms scheduler task drives onProgress, which compares elapsed time
 * with bodySize. Key handling in isLoaded restarts the count from startTime2.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import java.util.Date;

public class QuestionDialog extends AbstractAnimatedWidget {
    /**
     * Every dialog uses the same event id; cancel also matches the listener, so separate dialogs
     * do not clash.
     */
    public static int timerEventId =  0x00005001;
    public static String blankText = "";
    public static String secondsSuffix = " \u0441\u0435\u043A";
    private static QuestionDialog activeDialog;
    private BitmapImage buttonImage = null;
    private BitmapImage secondaryButtonImage = null;
    private String message = null;
    private int buttonType = 0;
    private int defaultResult = 1;
    private String positiveLabel = null;
    private String negativeLabel = null;
    private ThemeConfig theme = null;
    /**
     * 0 highlights the positive button and 1 the negative one; after show, only button types 1, 2
     * and 4 can reach 1.
     */
    private int selection = 1;
    /**
     * Start of the current countdown in ms; key presses that do not close the dialog reset it, so
     * the timeout counts from the last activity.
     */
    private long startTime2;
    
    /**
     * Closes the active dialog with its default answer: selection returns to defaultResult, the
     * timer task is cancelled and the hide effect runs. The static reference is cleared even when
     * the dialog has no container, so a later show starts fresh.
     */
    public static void applyAnchor() {
        if (null != activeDialog) {
            if (null != activeDialog.container) {
                activeDialog.selection = activeDialog.defaultResult;
                EventScheduler.cancel(activeDialog, timerEventId);
                activeDialog.startHideEffect(0x00001011, null);
                activeDialog.finishHiding();
            }
            activeDialog = null;
        }
    }
    
    public static QuestionDialog show(CommandListener2 owner, 
            ObjectList buttons, 
            int width, 
            int height, 
            String message, 
            int buttonType, 
            int defaultResult, 
            String positiveLabel, 
            String negativeLabel, 
            ThemeConfig theme) {
        // Only one dialog may be active, so any previous one is first closed with its default
        // answer.
        applyAnchor();
        activeDialog = new QuestionDialog(owner, 
                width, 
                height, 
                message, 
                buttonType, 
                defaultResult, 
                positiveLabel, 
                negativeLabel, 
                theme);
        // The constructor stores defaultResult as given; this call narrows it to 0 for
        // single-button types.
        activeDialog.setAlphaValue(defaultResult);
        if (null != buttons) {
            Widget child = null;
            int offset = 0;
            // The offset matches measureTextHeight: with line height 12 and borderWidth 2, each
            // child moves down 16 px. Without a message the children stay where they are.
            if (null != activeDialog.message && activeDialog.message.length() > 0) {
                offset = activeDialog.theme.hintFont.lineHeight() + (2 * activeDialog.theme.borderWidth);
            }
            for (int i = 0; i < buttons.size(); i++) {
                child = (Widget)buttons.get(i);
                child.y += offset;
                child.x += activeDialog.theme.cornerRadius;
                activeDialog.addComponent(child);
            }
        }
        // The first two entries are the top-left position that centres the dialog on the display,
        // handed to the show effect.
        int[] anim = new int[3];
        anim[0] = (DisplayManager.getWidth() - activeDialog.getWidth()) / 2;
        anim[1] = (DisplayManager.getHeight() - activeDialog.getHeight()) / 2;
        anim[2] = 4132;
        activeDialog.startShowEffect(0x00001002, anim);
        activeDialog.attachTo(DisplayManager.getScreen(), false, false);
        return activeDialog;
    }
    
    /**
     * Several ...Size and margin fields are passed to gc.setColor in paint, so here they hold
     * colours. bodySize is the countdown length in ms (5000 gives 5 s), valueSize is the gap kept
     * for the countdown digits, and fontFamily is the button image path.
     */
    public static ThemeConfig createDefaultTheme() {
        ThemeConfig theme = new ThemeConfig();
        theme.titleSize = 0xC0000000;
        theme.bodySize = 5000;
        theme.titleFont = BrowserUi.cell0x8;
        theme.captionSize = 0xFF00;
        theme.bodyFont = BrowserUi.cell0x8;
        theme.labelSize = 0xFFFFFF;
        theme.captionFont = BrowserUi.cell0x8;
        theme.hintSize = 0xFF00;
        theme.valueSize = 20;
        theme.labelFont = BrowserUi.cell0x8;
        theme.footerSize = 4210943;
        theme.hintFont = BrowserUi.cell0x8;
        theme.marginTop = 0xFFFFFF;
        theme.valueFont = BrowserUi.cell0x8;
        theme.marginLeft = 0xFFFFFF;
        theme.marginRight = 10263708;
        theme.marginBottom = 3;
        theme.spacing = 2;
        theme.cornerRadius = 2;
        theme.borderWidth = 2;
        theme.shadowOffset = 2;
        theme.fontFamily = "/theme/qpopup_button.png";
        return theme;
    }
    
    /**
     * Height of the message strip that show moves the children down by; 0 when there is no theme
     * or no hint font.
     */
    public static int measureTextHeight(ThemeConfig theme) {
        int result = 0;
        if (null != theme && null != theme.hintFont) {
            result = theme.hintFont.lineHeight() + (2 * theme.borderWidth);
        }
        return result;
    }
    
    /**
     * The result is a vertical extent: the button image height plus shadowOffset above and below,
     * plus a caption line and another shadowOffset when a countdown is shown. An image 20 px high
     * with shadowOffset 2 gives 24, or 36 with a 10 px caption line. The image is loaded on every
     * call, and the result is 0 if it cannot be loaded.
     */
    public static int measureButtonWidth(ThemeConfig theme) {
        int result = 0;
        String path = theme.fontFamily;
        if (null == path) {
            path = "/theme/qpopup_button.png";
        }
        BitmapImage btnImg = BitmapImage.loadFromPath(path);
        if (null == btnImg) {
            return 0;
        }
        result = btnImg.getSourceHeight() + (2 * theme.shadowOffset);
        if (theme.bodySize > 0 && null != theme.captionFont) {
            result += theme.captionFont.lineHeight() + theme.shadowOffset;
        }
        btnImg = null;
        return result;
    }
    
    private QuestionDialog(CommandListener2 owner, 
            int width, 
            int height, 
            String message, 
            int buttonType, 
            int defaultResult, 
            String positiveLabel, 
            String negativeLabel, 
            ThemeConfig theme) {
        super(1, 0, 0, width, height, true);
        if (null == theme) {
            this.theme = createDefaultTheme();
        }
        else {
            this.theme = theme;
        }
        String path = this.theme.fontFamily;
        if (null == path) {
            path = "/theme/qpopup_button.png";
        }
        buttonImage = BitmapImage.loadFromPath(path);
        // dimmed copy used for the unselected button of two-button dialogs
        if (0 != buttonType && 
                3 != buttonType) {
            // The dimmed copy is rendered before buttonImage's alpha is set back to 0xFF, so only
            // the copy keeps the reduced alpha.
            secondaryButtonImage = buttonImage.setAlpha(120).render();
        }
        else {
            secondaryButtonImage = null;
        }
        buttonImage.setAlpha(0xFF);
        this.message = message;
        this.buttonType = buttonType;
        // Types 0 to 2 use fixed labels, while 3 and 4 take the caller's text. Types 0 and 3 have
        // no second label, and any other value leaves both labels empty.
        switch (this.buttonType) {
        case 0:
            this.positiveLabel = "Ok";
            this.negativeLabel = "";
            break;
        case 1:
            this.positiveLabel = "Ok";
            this.negativeLabel = "\u041E\u0442\u043C\u0435\u043D\u0430";
            break;
        case 2:
            this.positiveLabel = "\u0414\u0430";
            this.negativeLabel = "\u041D\u0435\u0442";
            break;
        case 3:
            this.positiveLabel = positiveLabel;
            this.negativeLabel = "";
            break;
        case 4:
            this.positiveLabel = positiveLabel;
            this.negativeLabel = negativeLabel;
            break;
        default:
            this.positiveLabel = "";
            this.negativeLabel = "";
        }
        this.defaultResult = defaultResult;
        selection = this.defaultResult;
        setEventHandler(owner);
        // With cycle false, the type 1 task is re-armed after each firing, so onProgress runs
        // about every 500 ms until the task is cancelled.
        if (this.theme.bodySize > 0) {
            EventScheduler.schedule(1, timerEventId, 500L, false, this);
            startTime2 = new Date().getTime();
        }
    }
    
    public void setAlphaValue(int value) {
        // Only the two-button types keep a default of 1; every other combination falls back to 0,
        // and the highlight follows the default.
        if (1 == value && 
                (1 == buttonType || 
                        2 == buttonType || 
                        4 == buttonType)) {
            defaultResult = 1;
        }
        else {
            defaultResult = 0;
        }
        selection = defaultResult;
    }
    
    public boolean isLoaded(int value) {
        int code = BrowserUtils.translateKey(value);
        // The left soft key answers 0. The right soft key answers 1 on two-button dialogs and 0
        // otherwise, which is also what a countdown timeout produces through onProgress.
        if (Platform.softKeyLeft == value) {
			selection = 0;
            EventScheduler.cancel(this, timerEventId);
            finishHiding();
            applyAnchor();
        }
        else if (Platform.softKeyRight == value) {
			if ( (1==buttonType) || (2==buttonType) || (4==buttonType) )
			{
				selection = 1;
			}
			else
			{
				selection = 0;
			}
            EventScheduler.cancel(this, timerEventId);
            finishHiding();
            applyAnchor();
        }
        else if (2 == code || 
                5 == code || 
                1 == code || 
                6 == code) {
            if (1 == buttonType || 
                    2 == buttonType || 
                    4 == buttonType) {
                selection = ((0 == selection) ? 
                        1 : 
                        0);
            }
            if (theme.bodySize > 0) {
                startTime2 = new Date().getTime();
            }
        }
        else if (8 == code) {
            EventScheduler.cancel(this, timerEventId);
            finishHiding();
            applyAnchor();
        }
        else if (theme.bodySize > 0) {
            startTime2 = new Date().getTime();
        }
        // Every key is reported as consumed.
        return true;
    }
    
    public boolean isPending(int value) {
        return true;
    }
    
    /**
     * Uses the same key handling as isLoaded.
     */
    public boolean isFailed(int value) {
        return isLoaded(value);
    }
    
    protected void paint(GraphicsContext gc) {
        BrowserUtils.drawFrame(gc, 
                0, 
                0, 
                width, 
                height, 
                false, 
                BrowserUi.labelBorderFrames, 
                100);
        // The rounded fill reaches spacing pixels past each edge, with corner arcs of 2 * spacing.
        gc.setColor(theme.titleSize);
        gc.fillRoundRect(
                0 - theme.spacing, 
                0 - theme.spacing, 
                width + 2 * theme.spacing, 
                height + 2 * theme.spacing, 
                2 * theme.spacing, 
                2 * theme.spacing);
        paintChildren(gc);
        int imgWidth = buttonImage.getSourceWidth();
        int imgHeight = buttonImage.getSourceHeight();
        int textWidth = 0;
        int textHeight = 0;
        if (null != message && message.length() > 0 && null != theme.hintFont) {
            gc.setColor(theme.marginLeft);
            theme.hintFont.drawString2(gc, 
                    message, 
                    width / 2, 
                    theme.borderWidth + theme.hintFont.lineHeight() / 2, 
                    3);
            textHeight = theme.hintFont.lineHeight() + (2 * theme.borderWidth);
        }
        if (theme.bodySize > 0 && null != theme.captionFont && null != theme.labelFont) {
            int secondsWidth = theme.labelFont.stringWidth(blankText);
            int secondsValueWidth = theme.labelFont.stringWidth(secondsSuffix);
            int secondsHeight = theme.labelFont.lineHeight();
            // The row's y is height minus two shadow offsets, the button image height and half a
            // label line, which places the row above the buttons.
            int secondsOffset = height - theme.shadowOffset * 2 - imgHeight - secondsHeight / 2;
            gc.setColor(theme.footerSize);
            // The blank text and the suffix flank a gap of valueSize pixels, and the three are
            // centred as a group; the number is centred inside that gap further down.
            theme.labelFont.drawString2(gc, 
                    blankText, 
                    (width - secondsWidth - secondsValueWidth - theme.valueSize) / 2, 
                    secondsOffset, 
                    6);
            theme.labelFont.drawString2(gc, 
                    secondsSuffix, 
                    (width + secondsWidth - secondsValueWidth + theme.valueSize) / 2, 
                    secondsOffset, 
                    6);
            StringBuffer sb = new StringBuffer();
            long endTime = new Date().getTime();
            // Remaining ms are rounded to the nearest second and clamped at 0: bodySize 5000 with
            // 1300 ms elapsed leaves 3700 ms, shown as 04.
            int mills = theme.bodySize - (int)(endTime - startTime2);
            int seconds = (mills < 0) ? 0 : ((mills + 500) / 1000);
            // Values below 10 get a leading zero, so the number always shows at least two digits.
            if (seconds <= 9) {
                sb.append("0").append(seconds);
            }
            else {
                sb.append("").append(seconds);
            }
            gc.setColor(theme.hintSize);
            theme.captionFont.drawString2(gc, 
                    sb.toString(), 
                    (width + secondsWidth - secondsValueWidth - theme.valueSize) / 2 + (theme.valueSize - theme.captionFont.stringWidth(sb.toString())) / 2, 
                    secondsOffset, 
                    6);
            sb = null;
        }
        if (null != theme.valueFont) {
            switch (buttonType) {
            case 0:
            case 3:
                buttonImage.draw(gc, 
                        width / 2, 
                        height - theme.shadowOffset, 
                        33);
                gc.setColor(theme.marginLeft);
                theme.valueFont.drawString2(gc, 
                        positiveLabel, 
                        width / 2, 
                        height - theme.shadowOffset - imgHeight / 2, 
                        3);
                break;
            case 1:
            case 2:
            case 4:
                // The two buttons sit width / 3 - 10 in from each side; on a 240 px dialog that is
                // x = 70 and x = 170. The highlighted button uses the full-alpha image and the
                // marginLeft colour, the other uses the dimmed copy and marginRight.
                BitmapImage bg = ((0 == selection) ? 
                        buttonImage : 
                        secondaryButtonImage);
                int pos = width / 3 - 10;
                bg.draw(gc, 
                        pos, 
                        height - theme.shadowOffset, 
                        33);
                gc.setColor(((0 == selection) ? 
                        theme.marginLeft : 
                        theme.marginRight));
                theme.valueFont.drawString2(gc, 
                        positiveLabel, 
                        pos, 
                        height - theme.shadowOffset - imgHeight / 2, 
                        3);
                bg = ((1 == selection) ? 
                        buttonImage : 
                        secondaryButtonImage);
                bg.draw(gc, 
                        width - pos, 
                        height - theme.shadowOffset, 
                        33);
                gc.setColor(((1 == selection) ? 
                        theme.marginLeft : 
                        theme.marginRight));
                theme.valueFont.drawString2(gc, 
                        negativeLabel, 
                        width - pos, 
                        height - theme.shadowOffset - imgHeight / 2, 
                        3);
                bg = null;
            default:
                break;
            }
        }
    }
    
    protected boolean needsReload() {
        return false;
    }
    
    public void onProgress(ProgressListener source, int eventId) {
		// Ignores any event not raised by this dialog's own timer.
		if(source==this && timerEventId==eventId)
		{
			long endTime = new Date().getTime();
			// Elapsed time is measured from startTime2, so a key press that resets it also
			// postpones the timeout.
			int seconds = theme.bodySize - (int)(endTime - startTime2);
			// Expiry is handled as a right soft key press, which cancels the timer and closes the
			// dialog.
			if (seconds <= 0) {
				isLoaded(Platform.softKeyRight);
			}
			else {
				seconds = (seconds + 500) / 1000;
				// Otherwise the dialog is repainted, so paint recomputes the seconds it shows.
				invalidate();
			}
			super.onProgress(source, eventId);
		}
    }
    
    protected void onShow() {}
    
    protected void layoutContent() {}
    
    protected void onHide() {}
    
    protected void paintBase(GraphicsContext gc) {}
}
