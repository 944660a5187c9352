/*
 * Edits a text string inside a custom-drawn field, taking input either as character codes from a
 * full keyboard (textMode) or as multi-tap presses on a phone keypad, with input modes, a symbol
 * list, optional shared predictive input and a fallback to a system TextBox. Presses arrive
 * through isLoaded, repeats through isFailed and releases through isPending. Each edit rebuilds
 * `text` with substrings, then rebuildLines rewraps multi-line text, notifyHeightChanged asks the
 * listener for more room, and scrollToCursor keeps the cursor in view. update is polled to blink
 * the cursor, to commit a cycled character after a pause and to run the hold action of '*', '0' or
 * '#'. Key tables and key bindings are static and shared by every field, and subclasses draw modes
 * and the symbol list through the abstract hooks.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Subclasses supply the drawing of the mode indicator and the symbol list. The field reports its
 * own changes to eventHandler through commandAction2 events: 513 after a text change, 514 and 515
 * when editing starts and stops, and 516 when the text needs more height. It also listens to its
 * scroll bar, to the predictive input, and to the commands of the system TextBox.
 */
public abstract class TextEditor extends BasePanel
        implements CommandListener2, CommandListener {

    /**
     * Compared with the raw key code, not the mapped one, in isLoaded and isFailed. setDefaults
     * replaces it for every field at once.
     */
    static int backspaceKey = -8;
    /**
     * When true, key codes are taken as characters from a full keyboard, and update skips all of
     * its timer work. When false, digit keys drive multi-tap input.
     */
    static boolean textMode = false;
    /**
     * Used only in textMode, where a press of this key calls nextCase. It is set only through
     * setDefaults.
     */
    private static int nextCaseKey;
    /**
     * In textMode this key, or the right soft key, opens the symbol list or closes it.
     */
    private static int selectKey;
    /**
     * '*' maps to index 0 and '#' to index 2 of firstKeyType, secondKeyType and keyChars, and '0'
     * maps to index 1.
     */
    private static int starKeyCode = Canvas.KEY_STAR, hashKeyCode = Canvas.KEY_POUND;
    /**
     * nextCase moves a text field through these values in order: lower, initial cap, upper, digit,
     * symbol, system, then back to lower. currentMode always holds one of them.
     */
    public int MODE_LOWER = 0;       //     abc
    public int MODE_INITIAL_CAP = 1; //     Abc
    public int MODE_UPPER = 2;       //    ABC
    public int MODE_DIGIT = 3;       //    123
    public int MODE_SYMBOL = 4;      //    Cn
    public int MODE_SYSTEM = 5;      //    Ru
    protected static String[] modeNames = {"abc", "Abc", "ABC", "123", "Cn", "Ru"};
    /**
     * When set, the field cannot be switched into editing mode.
     */
    protected boolean inputBlocked;

    /**
     * left offset of the text area
     */
    private int width2;

    /**
     * width of the text area
     */
    protected int height3;

    /**
     * height of the text area
     */
    protected int scrollOffset;

    /**
     * extra space between lines
     */
    protected int lineSpacing;

    /**
     * maximum input length, -1 for unlimited
     */
    private int maxLength;
    /**
     * Never null once setText has run. Every edit replaces the whole string, and cursorPos indexes
     * into it from 0 to text.length().
     */
    private String text;
    /**
     * Selects the starting mode, the '1' key characters and the symbol list. 65536 masks the text
     * and cannot be combined with multi-line. The value is also passed unchanged as the
     * constraints of the system TextBox.
     */
    private int inputType;
    /**
     * Every use checks for null. When one is set, updateScrollBar keeps its value equal to
     * firstLine, and its moves come back through commandAction2.
     */
    private RangeWidget scrollBar;
    /**
     * Key code whose characters are being cycled, or 0 when none is. While it is above 0 and
     * repeatingKey is set, the character before the cursor is provisional and the next press of
     * the same key replaces it.
     */
    private int lastKey;

    /**
     * text shown when the field is single-line
     */
    protected String displayText;

    /**
     * start and length of each wrapped line
     */
    protected ObjectList lineIndex;

    /**
     * line of the cursor relative to the first visible line
     */
    protected int cursorLineOffset;

    /**
     * Counts update calls while active. On every sixth call it returns to 0 and cursorVisible
     * flips.
     */
    private int blinkTicks;

    /**
     * True until the first text change, and set again by nextCase. While it is true, initial-cap
     * mode makes the next letter upper case wherever the cursor is.
     */
    private boolean autoCapitalize = true;
    /**
     * Position in currentChars of the character now shown for the cycling key. It wraps to 0 after
     * the last element.
     */
    private int keyRepeatIndex;
    /**
     * Time of the last handled press, or -1 after resetKeyState. update commits a cycled character
     * once 800 ms have passed since this time.
     */
    private long lastEditTime;
    /**
     * Time of the last press, set to -1 on release by isPending. A value older than 1000 ms
     * therefore means the key is still held, and update runs the hold action.
     */
    private long lastKeyTime;
    /**
     * Character repeated to hide the text of a masked field. The constructor sets it to '*'.
     */
    private char maskChar;

    /**
     * is multiline state
     */
    protected boolean multiline;

    /**
     * setFont never leaves this null. It supplies the substring widths for horizontal scrolling,
     * the line height for visibleLines, and the metrics used for wrapping and ellipsizing.
     */
    protected TextMeasurer font;

    /**
     * first visible line
     */
    protected int firstLine;

    /**
     * number of visible lines in multi-line mode
     */
    private int visibleLines;

    /**
     * Set only by setEditing. While it is true the fire key does nothing, and the up and down keys
     * move the cursor between lines.
     */
    private boolean editing;

    /**
     * horizontal scroll of the single-line text
     */
    protected int scrollX;

    /**
     * current cursor position
     */
    protected int cursorPos;

    /**
     * is editing active
     */
    protected boolean active;
    /**
     * Flipped by update every sixth tick while active. Activation sets it to true so that the
     * cursor shows at once.
     */
    protected boolean cursorVisible;

    /**
     * current mode
     */
    private int currentMode;

    /**
     * a symbol list is shown
     */
    protected boolean multiTapPending = false;

    /**
     * characters of the key being cycled
     */
    private char[] currentChars;

    /**
     * characters of the '1' key
     */
    private char[] modeChars;

    /**
     * characters offered in the symbol list
     */
    private char[] candidateChars;

    /**
     * key repeat counter
     */
    private int repeatCount = 0;

    /**
     * Characters of the '0' key for the current input type. nextCase restores this set when the
     * field leaves digit mode, because digit mode makes that key type only '0'.
     */
    private static char[] defaultChars;

    /**
     * modeChars as they were before nextCase entered symbol mode. nextCase puts them back on
     * leaving symbol mode.
     */
    private static char[] savedChars;
    /**
     * 0, 1 or 2 for the '*', '0' or '#' key pressed last, or -1. isLoaded clears it at the start
     * of each press, and update reads it to choose a hold action.
     */
    private int pendingKeyIndex = -1;

    /**
     * One instance is shared by all fields. It is consulted only in symbol mode, and it sends the
     * accepted text back through commandAction2 with code 259.
     */
    private static T9Input predictiveInput;
    /**
     * Each keypad table lists its letters and ends with the key's digit. Digit mode therefore
     * takes the last element, and cycling reaches the digit after the letters. For example,
     * pressing '2' repeatedly in lower mode gives 'a', 'b', 'c', '2', then wraps back to 'a'. The
     * tables named with "Chars" become modeChars for the '1' key, chosen by input type.
     */
    private static final char[] keys2 = {'a', 'b', 'c', '2'}, keys3 = {'d', 'e', 'f', '3'}, keys4 = {
            'g', 'h', 'i', '4'}, keys5 = {'j', 'k', 'l', '5'}, keys6 = {'m', 'n', 'o', '6'}, keys7 = {
            'p', 'q', 'r', 's', '7'}, keys8 = {'t', 'u', 'v', '8'}, keys9 = {'w', 'x', 'y', 'z', '9'},
            punctuationChars = {'.', ',', '!', '?', ':', '/', '@', '_', '-', '+', '1'}, oneChars = {'1'},
            oneCharsAlias = TextEditor.oneChars, emailChars = {'@', '.', '-', '_', '1'},
            urlChars = {'/', ':', '.', '-', '_', '@', '1'}, dashChars = {'-', '_', '1'}, passwordChars = {
            '+', 'p', 'w', '*', '1'};
    /**
     * Becomes modeChars, and so the '1' key's cycle, while the field is in symbol mode.
     */
    private static final char[] fullWidthPunctuation = {'，', '。', '！', '？', '（', '）', '：', '；', '\uff02', '～', '％', '＃',};
    /**
     * startMultiTap chooses the symbol list by input type from these tables. punctuationWithBreak
     * leads with U+2029, a paragraph separator, for multi-line fields. The short digit sets at the
     * end are the possible characters of the '0', '*' and '#' keys.
     */
    private static final char[] punctuationAll = {'.', '?', '!', ',', ':', ';', '-', '_', '\'', '\"',
            '/', '(', ')', '+', '*', '=', '\\', '@', '&', '%', '<', '>', '[', ']', '{', '}', '#', '$',}, punctuationWithBreak = {
            '\u2029', '.', '?', '!', ',', ':', ';', '-', '_', '\'', '\"', '/', '(', ')', '+', '*', '=',
            '\\', '@', '&', '%', '<', '>', '[', ']', '{', '}', '#', '$',}, signChars = {'-', '+'},
            signDotChars = {'-', '+', '.'}, emailCharsShort = {'@', '.', '-', '_'}, urlCharsShort = {
            '/', ':', '.', '-', '_', '@'}, dashCharsShort = {'-', '_'}, passwordCharsShort = {'+', 'p',
            'w', '*'}, zeroChars = {'0'}, spaceZeroChars = {' ', '0'}, zeroPlusChars = {'0', '+'},
            spaceHashStar = {' ', '#', '*'}, spaceHashStarAlt = {' ', '#', '*'}, zeroPlusAlt = {'0', '+'};
    // behaviour of the '*', '0' and '#' keys
    private static int[] firstKeyType = {0, 0, 0};
    /**
     * On a press, firstKeyType gives the action: 1 toggles the symbol list, 2 switches mode and 3
     * types from keyChars. On a hold, secondKeyType 1 opens the symbol list and 2 switches mode. A
     * value of 3 in either table lets the key type its characters, and 0 does nothing.
     */
    private static int[] secondKeyType = {0, 0, 0};
    /**
     * Characters cycled by '*', '0' and '#'. null means the key types nothing. Slot 1 is swapped
     * by nextCase and by setInputType.
     */
    private static char[][] keyChars = {null, null, null};
    /**
     * commandAction treats this command and backCommand the same way: both take the TextBox
     * contents back into the field.
     */
    private static final Command okCommand = new Command("Ok", Command.OK, 1);
    private static final Command backCommand = new Command("Назад", Command.BACK, 1);
    /**
     * Static, so only one system text box exists at a time. isLoaded creates it and commandAction
     * drops it.
     */
    private static TextBox editBox = null;
    /**
     * Holds the field's eventHandler while the system text box is shown. No events are sent while
     * the field is away.
     */
    private CommandListener2 savedListener = null;
    /**
     * Set when a press continues the same key. Set also when a new key follows a committed one, so
     * a hold can later turn that character into its digit. A press replaces the character before
     * the cursor only when this flag is set and lastKey is above 0.
     */
    private boolean repeatingKey = false;

    /**
     * Static: the predictive input is installed once and used by every field in symbol mode.
     */
    public static void setPredictiveInput(T9Input predictiveInput) {
        TextEditor.predictiveInput = predictiveInput;
    }

    /**
     * Static settings for every field. They take effect on the next key event.
     */
    public static void setDefaults(int backspaceKey, boolean textMode, int nextCaseKey, int selectKey) {
        TextEditor.backspaceKey = backspaceKey;
        TextEditor.textMode = textMode;
        TextEditor.nextCaseKey = nextCaseKey;
        TextEditor.selectKey = selectKey;
    }

    /**
     * textX, textWidth, textHeight and lineGap go to setBounds, which stores them in width2,
     * height3, scrollOffset and lineSpacing in that order.
     */
    protected TextEditor(int x, int y, int anchor, String text, TextMeasurer font, int maxLength, int inputType,
                         boolean multiline, int textX, int textWidth, int textHeight, int lineGap) {
        super(x, y, anchor, true);
        // A masked field can only be single-line, because masking builds displayText, which only
        // single-line fields draw.
        if (inputType == 65536 && multiline)
            throw ExceptionConstants.illegalArgument;

        // font is still null here, so setBounds only stores the geometry. setFont below then
        // computes visibleLines and formats the text, which is why maskChar, multiline, inputType
        // and maxLength must be set before it.
        setBounds(textX, textWidth, textHeight, lineGap);
        this.maskChar = '*';
        this.multiline = multiline;
        this.inputType = inputType;
        this.maxLength = maxLength;
        setFont(font);
        setText(text);
        // Resets the cursor and scroll state left by setText. In single-line mode
        // scrollToCursor(0) has no effect; in multi-line mode it checks the cursor against the
        // line list.
        this.scrollBar = null;
        this.inputBlocked = false;
        this.active = false;
        this.scrollX = 0;
        this.cursorPos = 0;
        this.cursorLineOffset = 0;
        this.firstLine = 0;
        this.scrollToCursor(0);

        // Initialize default keypad bindings from the platform type
        if (TextEditor.firstKeyType[0] == 0) {
            // The key binding tables are static. They are filled while firstKeyType[0] is still 0,
            // so a platform code outside these groups leaves them zero, makes the next
            // construction try again, and leaves defaultChars null.
            int platform = Platform.detectPlatform();
            if (platform == 4098 || platform == 4099 || platform == 4100 || platform == 4101 ||
                    platform == 4097) {
                // First group: '*' toggles the symbol list, and '#' switches mode. '0' types its
                // characters on both press and hold. For numeric-style types (2, 3, 5) that is
                // only '0'; otherwise a press gives ' ' and a second press '0'.
                firstKeyType[0] = 1;
                secondKeyType[0] = 0;
                keyChars[0] = null;
                firstKeyType[1] = 3;
                secondKeyType[1] = 3;
                keyChars[1] =
                        ((inputType == 5) || (inputType == 2) || (inputType == 3) ? zeroChars : spaceZeroChars);
                firstKeyType[2] = 2;
                secondKeyType[2] = 0;
                keyChars[2] = null;
            } else if ((platform == 4102) || (platform == 4104)) {
                // Second group: '*' switches mode. '0' types '0' and then '+' (only '0' for types
                // 2, 3 and 5), and holding it opens the symbol list. '#' cycles ' ', '#' and '*'.
                firstKeyType[0] = 2;
                secondKeyType[0] = 0;
                keyChars[0] = null;
                firstKeyType[1] = 3;
                secondKeyType[1] = 1;
                keyChars[1] =
                        ((inputType == 5) || (inputType == 2) || (inputType == 3) ? zeroChars : zeroPlusChars);
                firstKeyType[2] = 3;
                secondKeyType[2] = 3;
                keyChars[2] = spaceHashStar;
            } else if (platform == 4103) {
                // Third group: '*' cycles ' ', '#' and '*'. '0' types '0' and then '+', and
                // holding it switches mode. '#' switches mode on a press.
                firstKeyType[0] = 3;
                secondKeyType[0] = 3;
                keyChars[0] = spaceHashStarAlt;
                firstKeyType[1] = 3;
                secondKeyType[1] = 2;
                keyChars[1] =
                        ((inputType == 5) || (inputType == 2) || (inputType == 3) ? zeroChars : zeroPlusAlt);
                firstKeyType[2] = 2;
                secondKeyType[2] = 0;
                keyChars[2] = null;
            }
            // Keeps the '0' set so that nextCase can put it back after digit mode.
            defaultChars = keyChars[1];
        }
    }

    /**
     * Stores the text-area geometry and throws while editing. Once a font exists, the text is
     * reformatted, and visibleLines is the area height divided by the line pitch: a height of 100
     * with line height 18 and gap 2 gives 100 / 20 = 5 lines.
     */
    protected final synchronized void setBounds(int newX, int newY, int newWidth2, int newHeight2) {
        // not allowed while editing
        if (this.active)
            throw ExceptionConstants.illegalState;
        this.width2 = newX;
        this.height3 = newY;
        this.scrollOffset = newWidth2;
        this.lineSpacing = newHeight2;
        if (this.font != null) {
            // The listener is detached so that setText's notifyHeightChanged sends no 516 event
            // during a geometry change. The handler is restored afterwards.
            CommandListener2 handler = this.eventHandler;
            this.eventHandler = null;
            this.setText(this.text);
            this.eventHandler = handler;
            if (this.multiline)
                this.visibleLines = newWidth2 / (this.font.lineHeight() + newHeight2);
        }
    }

    /**
     * While a masked single-line field is active, displayText is rebuilt from text on every paint.
     * For example, "abc" shows as "**c" while 'c' is still within its edit window, and as "***"
     * once resetKeyState has set lastEditTime to -1.
     */
    protected void paint(GraphicsContext g) {
        // mask the text of a password field
        if (!multiline && active) {
            if ((inputType == 65536) && (text.length() > 0)) {
                displayText = "";
                if (text.length() > 1) {
                    displayText = TextUtils.repeat(maskChar, text.length() - 1);
                }
                // the last character stays visible while it is being typed
                if ((lastEditTime <= 0) && (!repeatingKey || lastKey <= 0)) {
                    displayText = displayText + maskChar;
                } else {
                    displayText = displayText + text.charAt(text.length() - 1);
                }
            } else {
                // An active unmasked field draws the raw text. An inactive field keeps the
                // ellipsized displayText from setText.
                displayText = text;
            }
        }
        super.paint(g);
    }


    /**
     * Polled periodically. The return value tells the caller whether a repaint is needed.
     */
    protected boolean update() {
        boolean dirty = false;
        if (active) {
            // cursor blinker
            if (++this.blinkTicks == 6) {
                this.blinkTicks = 0;
                this.cursorVisible = !this.cursorVisible;
                dirty = true;
            }
        }
        // the remaining tasks relate to multi-tap keypad input
        if (!textMode) {
            // All timing is measured against the press timestamps, so these checks only fire on
            // update calls that come after the limits pass.
            long now = System.currentTimeMillis();

            // commit the cycled character after a short pause
            if ((this.lastEditTime > 0) && (now - this.lastEditTime > 800)) {
                // resetKeyState commits a cycled character by forgetting the key: the character
                // stays in text, and the next press inserts instead of replacing.
                if (this.lastKey > 0) {
                    this.resetKeyState();
                }
                dirty = true;
            }

            // after a longer pause a held '*', '0' or '#' key triggers its second action
            if ((this.lastKeyTime > 0) && (now - this.lastKeyTime > 1000)) {
                // show the symbol list
                if ((this.pendingKeyIndex >= 0) && (this.secondKeyType[this.pendingKeyIndex] == 1)) {
                    // A hold that opens the symbol list first undoes the character typed by the
                    // key's press action, and then clears the key state so the release does
                    // nothing more.
                    this.startMultiTap();
                    // remove the character the first press inserted
                    if (this.firstKeyType[this.pendingKeyIndex] == 3) {
                        this.deleteChar();
                    }
                    this.resetKeyState();
                }
                // switch the input mode
                else if ((this.pendingKeyIndex >= 0) && (this.secondKeyType[this.pendingKeyIndex] == 2)) {
                    // Same as above, but the hold switches mode: the field ends in the next mode
                    // without the character the press added.
                    this.nextCase();
                    // remove the character the first press inserted
                    if (this.firstKeyType[this.pendingKeyIndex] == 3) {
                        this.deleteChar();
                    }
                    this.resetKeyState();
                }
                // otherwise replace the cycled character with the last one of its key
                else if ((this.repeatingKey) && (this.lastKey > 0)) {
                    // Runs only while the key is still down, because isPending sets lastKeyTime to
                    // -1 on release. For key '2' the last element is '2', so holding it turns a
                    // just-typed 'a' into '2'. If cursorPos is 0, substring throws and the catch
                    // leaves the text and key state untouched.
                    try {
                        char ch = this.currentChars[this.currentChars.length - 1];
                        if (this.cursorPos < this.text.length()) { // if not on last char
                            this.text =
                                    this.text.substring(0, this.cursorPos - 1) + ch + this.text.substring(this.cursorPos);
                        } else {  // if on last char
                            this.text = this.text.substring(0, this.cursorPos - 1) + ch;
                        }
                        this.rebuildLines();
                        this.notifyHeightChanged();
                        this.resetKeyState();
                    } catch (IndexOutOfBoundsException ex) {
                    }
                }
                dirty = true;
            }
        }

        return dirty;
    }

    /**
     * Handles one key press and returns true when the field consumes it. The order is: system-mode
     * hand-off, predictive input, typing in textMode or keypad mode, then common keys (backspace,
     * left, right, fire, up, down), and last the 513 change event.
     */
    public boolean isLoaded(int keyCode) {
        if (this.container == null)
            throw ExceptionConstants.illegalState;

        // The mapped value is not kept here; it is mapped again later in the common-key switch.
        Platform.mapKey(keyCode);
        // In system mode any key that would type a character opens the platform TextBox instead.
        // Other keys fall through to normal handling.
        if (active && currentMode == MODE_SYSTEM) {
            System.out.println("system input ");
            boolean startSystemInputHandle = true;
            // The keys that trigger the TextBox: printable ASCII and Enter in textMode, and digits
            // in keypad mode.
            if (textMode && ((keyCode == 13) || (keyCode == 10) || ((keyCode >= 32) && (keyCode <= 126)))) {
                startSystemInputHandle = false;
            } else if (!textMode && (keyCode >= 48) && (keyCode <= 57)) {
                startSystemInputHandle = false;
            } else if (!textMode && (modeNames.length == 1) && ((keyCode == starKeyCode) ||
                    (keyCode == hashKeyCode))) {
                startSystemInputHandle = false;
            }
            if (!startSystemInputHandle) {
                // edit the text in a system text box
                try {
                    // TextBox requires a positive maximum size, so an unlimited (-1) or zero limit
                    // becomes 255. That limit then stays on this field.
                    if (this.maxLength <= 0) {
                        this.maxLength = 255;
                    }
                    // Any exception while building or showing the box is printed, and the key
                    // still counts as handled.
                    editBox = new TextBox("Ввод текста",
                            "",
                            this.maxLength,
                            this.inputType);
                    editBox.addCommand(okCommand);
                    editBox.addCommand(backCommand);
                    editBox.setCommandListener(this);

                    editBox.setString(this.text);
                    // The field gives up its listener and its active state while the box is shown.
                    // active must be false because commandAction calls setText, which throws on an
                    // active field.
                    this.savedListener = this.eventHandler;
                    this.setEventHandler((CommandListener2) null);
                    active = false;
                    DisplayManager.getDisplay().setCurrent(editBox);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        // Cleared on every press, so update never applies a hold action left from an older '*',
        // '0' or '#' press.
        pendingKeyIndex = -1;
        boolean handled = false;
        boolean handleCommon = true;
        boolean changed = false; // text was changed; generate TEXT_CHANGED event


        // In symbol mode a letter key attaches the predictive input to this field's container, and
        // later keys go to it while it stays attached. If it handles the key, the field itself
        // does nothing.
        if (TextEditor.predictiveInput != null) {
            if ((currentMode == MODE_SYMBOL)) {
                // if not attached and a letter key, attach and start processing key
                if (((TextEditor.predictiveInput.getContainer() == null) && ((!textMode && (keyCode >= '2') &&
                        (keyCode <= '9')) || (textMode && (((keyCode >= 'a') && (keyCode <= 'z')) ||
                        ((keyCode >= 'A') && (keyCode <= 'Z'))))))) {
                    TextEditor.predictiveInput.setEventHandler(this);
                    TextEditor.predictiveInput.attachTo(this.container, false, false);
                    handled = TextEditor.predictiveInput.isLoaded(keyCode);
                }
                // if already attached, process key
                else if (TextEditor.predictiveInput.getContainer() != null) {
                    handled = TextEditor.predictiveInput.isLoaded(keyCode);
                }
            }

            if (handled) {
                return true;
            }


        }
        // Both timers restart on every press that reaches here. update measures the commit pause
        // and the hold time from this moment.
        this.lastKeyTime = System.currentTimeMillis();
        this.lastEditTime = this.lastKeyTime;

        if (textMode) { // entering text

            // CR and LF are both stored as '\n', and any code from 32 to 126 is inserted as that
            // character.
            if (((keyCode == '\r') || (keyCode == '\n') || ((keyCode >= 32) && (keyCode <= 126))))

            {
                handleCommon = false;
                handled = true;

                // ignore the key while the symbol list is shown, when not editing,
                // or when the text is full and no character is being cycled
                if (this.multiTapPending || !this.active ||
                        ((this.maxLength != -1) && (this.text.length() >= this.maxLength) && !this.repeatingKey)) {
                    this.resetKeyState();
                    return true;
                }

                char ch;
                if ((keyCode == '\r') || (keyCode == '\n')) {
                    ch = '\n'; // standardize on \n
                } else {
                    ch = (char) keyCode;
                }

                if (this.cursorPos < this.text.length()) // if not at last char
                {
                    this.text =
                            this.text.substring(0, this.cursorPos) + ch + this.text.substring(this.cursorPos);
                } else { // if at last char
                    this.text = this.text + ch;
                }
                // The cursor is stepped forward so that scrollToCursor can follow it.
                // scrollToCursor may move cursorPos to the start of the next wrapped line, so the
                // position is then set to saved + 1. Example: a wrapped line spans 0 to 10 and a
                // character is typed at 10. cursorPos 11 lies past that line, so scrollToCursor
                // moves the cursor to the next line and jumps it to next[0]; the reset puts it
                // back at 11.
                int saveCursorIndex = this.cursorPos;
                this.rebuildLines();
                this.notifyHeightChanged();

                // move the cursor one char to the right
                this.cursorPos++;
                this.scrollToCursor(1);
                this.cursorPos = (saveCursorIndex + 1);
                changed = true;
            }

            else if ((keyCode == nextCaseKey))

            {
                // Switching mode also ends any cycling, so the next key starts a new character.
                this.nextCase();

                this.resetKeyState();

                handled = true;
            }

            // the select key shows or hides the symbol list
            else if ((keyCode == selectKey) || (keyCode == Platform.softKeyRight))

            {
                // The list closes through the subclass hook, and the flag is cleared here because
                // cancelMultiTap does not clear it.
                if (this.multiTapPending) {
                    this.cancelMultiTap();

                    this.multiTapPending = false;
                } else {
                    this.startMultiTap();
                }
                this.resetKeyState();
                handled = true;
            }
        } else // digit entry mode

        {
            // Keys '1' to '9' type through multi-tap. '0', '*' and '#' are handled in the next
            // branch.
            if ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM2) ||
                    (keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_NUM4) ||
                    (keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.KEY_NUM6) ||
                    (keyCode == Canvas.KEY_NUM7) || (keyCode == Canvas.KEY_NUM8) ||
                    (keyCode == Canvas.KEY_NUM9))

            {
                handleCommon = false;
                handled = true;

                // ignore the key while the symbol list is shown, when not editing,
                // or when the text is full and no character is being cycled
                if (this.multiTapPending || !this.active ||
                        ((this.maxLength != -1) && (this.text.length() >= this.maxLength) && (this.lastKey != keyCode))) {
                    this.resetKeyState();
                    return true;
                }
                // Select the char list according to the key pressed
                this.currentChars = null;
                switch (keyCode) {
                    case Canvas.KEY_NUM1:
                        this.currentChars = this.modeChars;
                        break;
                    case Canvas.KEY_NUM2:
                        this.currentChars = keys2;
                        break;
                    case Canvas.KEY_NUM3:
                        this.currentChars = keys3;
                        break;
                    case Canvas.KEY_NUM4:
                        this.currentChars = keys4;
                        break;
                    case Canvas.KEY_NUM5:
                        this.currentChars = keys5;
                        break;
                    case Canvas.KEY_NUM6:
                        this.currentChars = keys6;
                        break;
                    case Canvas.KEY_NUM7:
                        this.currentChars = keys7;
                        break;
                    case Canvas.KEY_NUM8:
                        this.currentChars = keys8;
                        break;
                    case Canvas.KEY_NUM9:
                        this.currentChars = keys9;
                        break;
                }
                // If previous key was the same key, move to next char
                if (this.lastKey == keyCode) {
                    this.repeatingKey = true;
                    this.keyRepeatIndex++;
                    if (this.keyRepeatIndex == this.currentChars.length) {
                        this.keyRepeatIndex = 0;
                    }
                }
                // If this is a new key, use first char from new key
                else {
                    // A different key commits the old character: repeatingKey becomes false, so
                    // this press inserts. After a commit (lastKey 0) the flag is set, but with
                    // lastKey 0 the press still inserts, and the flag only lets a later hold
                    // replace this character.
                    if (this.lastKey != 0) {
                        this.repeatingKey = false;
                    } else {
                        this.repeatingKey = true;
                    }
                    this.keyRepeatIndex = 0;
                }

                char ch = 0;

                // Select next char to be displayed depending on current mode
                if (this.currentMode == MODE_LOWER) {
                    ch = this.currentChars[this.keyRepeatIndex];
                } else if (this.currentMode == MODE_INITIAL_CAP) {
                    // The three characters before the cursor, or 0 where they fall before the
                    // start of the text. They are used to detect the end of a sentence.
                    char ch1 = ((this.cursorPos - 1) >= 0 ? this.text.charAt(this.cursorPos - 1) : 0);
                    char ch2 = ((this.cursorPos - 2) >= 0 ? this.text.charAt(this.cursorPos - 2) : 0);
                    char ch3 = ((this.cursorPos - 3) >= 0 ? this.text.charAt(this.cursorPos - 3) : 0);
                    // capitalize at the start of the text and after the end of a sentence; a letter
                    // cycling on its key stands before the cursor, a new one at it
                    if ((this.cursorPos == (((this.repeatingKey) && (this.lastKey > 0)) ? 1 : 0))

                            ||

                            (
                                    ((this.cursorPos > 2) &&
                                            (((this.lastKey == 0) && (ch1 == ' ') &&
                                                    ((ch2 == '.') || (ch2 == '!') || (ch2 == '?'))) || ((this.lastKey > 0) &&
                                                    (ch2 == ' ') &&
                                                    ((ch3 == '.') || (ch3 == '!') || (ch3 == '?')))
                                            ))

                            )) {
                        // Example: with text "Hi. " and the cursor at 4, no key cycling, ch1 is '
                        // ' and ch2 is '.', so the new letter is upper case. While that letter
                        // cycles the cursor is at 5, and ch2 and ch3 are checked instead.
                        ch = Character.toUpperCase(this.currentChars[this.keyRepeatIndex]);
                    } else {
                        // autoCapitalize stays true until the first change, so the first letter
                        // after creation or a mode switch is upper case wherever the cursor is.
                        // A letter still cycling on its key keeps the case its first press got.
                        if (this.autoCapitalize || ((this.repeatingKey) && (this.lastKey > 0) &&
                                Character.isUpperCase(this.text.charAt(this.cursorPos - 1)))) {
                            ch = Character.toUpperCase(this.currentChars[this.keyRepeatIndex]);
                        } else {
                            ch = this.currentChars[this.keyRepeatIndex];
                        }
                    }

                } else if (this.currentMode == MODE_UPPER) {
                    ch = Character.toUpperCase(this.currentChars[this.keyRepeatIndex]);
                } else if (this.currentMode == MODE_DIGIT) {
                    // Digit mode takes the last element of the key's table, so each press types
                    // the digit and cycling has no visible effect.
                    ch = this.currentChars[this.currentChars.length - 1];
                } else if (this.currentMode == MODE_SYMBOL) {
                    // Symbol mode cycles like lower-case mode. The difference is that key '1' now
                    // runs through fullWidthPunctuation.
                    ch = this.currentChars[this.keyRepeatIndex];
                }


                // Replacing overwrites the character before the cursor and leaves the cursor where
                // it is. Inserting adds a character at the cursor and then steps the cursor
                // forward.
                boolean stepFront = false;
                if ((this.repeatingKey) && (this.lastKey > 0)) {
                    if (this.cursorPos < this.text.length()) { // if not at last char
                        this.text =
                                this.text.substring(0, this.cursorPos - 1) + ch + this.text.substring(this.cursorPos);
                    } else { // if at last char
                        this.text = this.text.substring(0, this.cursorPos - 1) + ch;
                    }
                } else {
                    if (this.cursorPos < this.text.length()) { // if not at last char
                        this.text =
                                this.text.substring(0, this.cursorPos) + ch + this.text.substring(this.cursorPos);
                    } else { // if at last char
                        this.text = this.text + ch;
                    }
                    stepFront = true;
                }

                int saveCursorIndex = this.cursorPos;
                this.rebuildLines();
                this.notifyHeightChanged();

                if (stepFront) {
                    // move the cursor one char to the right
                    this.cursorPos++;
                    this.scrollToCursor(1);
                    this.cursorPos = (saveCursorIndex + 1);
                }
                changed = true;
                // Recorded after the edit so that the next press of this key cycles, and so that
                // update and isPending can track it.
                this.lastKey = keyCode;
            }
            // the '*', '0' and '#' keys
            else if ((keyCode == Canvas.KEY_NUM0) || (keyCode == starKeyCode) ||
                    (keyCode == hashKeyCode))

            {
                // An inactive field swallows these keys without acting on them.
                if (!this.active) {
                    this.resetKeyState();
                    return true;
                }

                // Select the pending key
                if (keyCode == starKeyCode) {
                    this.pendingKeyIndex = 0;
                } else if (keyCode == Canvas.KEY_NUM0) {
                    this.pendingKeyIndex = 1;
                } else {
                    this.pendingKeyIndex = 2;
                }

                handleCommon = false;
                handled = true;

                // close the symbol list
                if (this.multiTapPending && ((this.firstKeyType[this.pendingKeyIndex] == 1) ||
                        (this.secondKeyType[this.pendingKeyIndex] == 1)))
                {
                    this.cancelMultiTap();

                    this.multiTapPending = false;
                    this.resetKeyState();
                } else if (!this.multiTapPending && (this.firstKeyType[this.pendingKeyIndex] == 1)) // show the symbol list
                {
                    this.startMultiTap();
                    this.resetKeyState();
                } else if (this.firstKeyType[this.pendingKeyIndex] == 2) // switch the input mode
                {
                    this.nextCase();
                    this.resetKeyState();
                } else if ((this.keyChars[this.pendingKeyIndex] != null) &&
                        ((this.firstKeyType[this.pendingKeyIndex] == 3) ||
                        (this.secondKeyType[this.pendingKeyIndex] == 3))) // key types its own characters
                {
                    // if the edit box is full and we're not cycling chars, terminate
                    if (this.multiTapPending ||
                            ((this.maxLength != -1) && (this.text.length() >= this.maxLength) && (this.lastKey != keyCode))) {
                        this.resetKeyState();
                        return true;
                    }

                    // Select the char list according to the key pressed
                    this.currentChars = this.keyChars[this.pendingKeyIndex];

                    // If previous key was the same key, move to next char
                    if (this.lastKey == keyCode) {
                        this.repeatingKey = true;
                        this.keyRepeatIndex++;
                        if (this.keyRepeatIndex == this.currentChars.length) {
                            this.keyRepeatIndex = 0;
                        }
                    }
                    // If this is a new key, use first char from new key
                    else {
                        if (this.lastKey != 0) {
                            this.repeatingKey = false;
                        } else {
                            this.repeatingKey = true;
                        }
                        this.keyRepeatIndex = 0;
                    }
                    // Select next char to be displayed
                    char ch = this.currentChars[this.keyRepeatIndex];
                    // Same replace-or-insert step as the digit keys. For example, with
                    // spaceZeroChars, '0' types ' ', a second press turns it into '0', and a third
                    // press back into ' '.
                    boolean stepFront = false;
                    if ((this.repeatingKey) && (this.lastKey > 0)) {
                        if (this.cursorPos < this.text.length()) { // if not at last char
                            this.text =
                                    this.text.substring(0, this.cursorPos - 1) + ch + this.text.substring(this.cursorPos);
                        } else { // if at last char
                            this.text = this.text.substring(0, this.cursorPos - 1) + ch;
                        }
                    } else {
                        if (this.cursorPos < this.text.length()) // if not at last char
                        {
                            this.text =
                                    this.text.substring(0, this.cursorPos) + ch + this.text.substring(this.cursorPos);
                        } else { // if at last char
                            this.text = this.text + ch;
                        }
                        stepFront = true;
                    }

                    int saveCursorIndex = this.cursorPos;
                    this.rebuildLines();
                    this.notifyHeightChanged();

                    if (stepFront) {
                        // move the cursor one char to the right
                        this.cursorPos++;
                        this.scrollToCursor(1);
                        this.cursorPos = (saveCursorIndex + 1);
                    }
                    changed = true;
                    this.lastKey = keyCode;
                }

                // remember the key so that holding it triggers its second action
                if ((this.pendingKeyIndex >= 0) && (this.secondKeyType[this.pendingKeyIndex] != 0)) {
                    // Remembering the key lets isPending and update treat it as held, even when
                    // its press action only toggled the list or switched mode.
                    this.lastKey = keyCode;
                }
            }
        }


        // Only keys not claimed above get here, and every one of them ends with resetKeyState,
        // which commits any cycling character.
        if (handleCommon) {
            // If we're doing a back space, then delete the char before the cursor
            if (this.active && (keyCode == TextEditor.backspaceKey)) {
                // deleteChar sends no event itself. The 513 change event is sent at the end of
                // this method.
                this.deleteChar();

                changed = true;
                handled = true;
            } else {
                // Platform.mapKey returns 2 for left, 5 for right, 8 for fire, 1 for up and 6 for
                // down, as the case labels below show.
                switch (Platform.mapKey(keyCode)) {
                    case 2: // left
                        if (this.active) {
                            // While the symbol list is open, left does not move the cursor but is
                            // still consumed.
                            if (!this.multiTapPending) {
                                this.moveLeft();
                            }
                            // swallow left key to eliminate navigation
                            handled = true;
                        } else {
                            // When not editing, left and right step the scroll bar if there is
                            // one. Otherwise they go unhandled, so the container can use them.
                            if (this.scrollBar != null) {
                                this.scrollBar.setValue(this.scrollBar.getValue() - 1);
                                handled = true;
                            }
                        }
                        break;
                    case 5: // right
                        if (this.active) {
                            // Right does not move while a character is cycling. The resetKeyState
                            // call after this switch commits the character instead.
                            if (!this.multiTapPending && !this.repeatingKey) {
                                this.moveRight();
                            }
                            // swallow right key to eliminate navigation
                            handled = true;
                        } else {
                            if (this.scrollBar != null) {
                                this.scrollBar.setValue(this.scrollBar.getValue() + 1);
                                handled = true;
                            }
                        }
                        break;
                    case 8: // fire: toggle editing

                        // Fields whose editing was started by setEditing ignore fire, so editing
                        // can only be ended through setEditing.
                        if (this.editing) {
                            break;
                        }

                        if (!this.inputBlocked) {
                            // Fire starts editing with the cursor at the end and the starting mode
                            // set by input type. Unlike setEditing, this path leaves the '0' key
                            // characters as they are.
                            this.active = !this.active;
                            if (this.active) {
                                this.moveToEnd();
                                this.blinkTicks = 0;
                                this.cursorVisible = true;
                                switch (this.inputType) {
                                    case 0:
                                        this.currentMode = this.MODE_LOWER;
                                        this.modeChars = TextEditor.punctuationChars;
                                        break;
                                    case 1:
                                        this.currentMode = this.MODE_LOWER;
                                        this.modeChars = TextEditor.emailChars;
                                        break;
                                    case 2:
                                        this.currentMode = this.MODE_DIGIT;
                                        this.modeChars = TextEditor.oneChars;
                                        break;
                                    case 3:
                                        this.currentMode = this.MODE_DIGIT;
                                        this.modeChars = TextEditor.passwordChars;
                                        break;
                                    case 4:
                                        this.currentMode = this.MODE_LOWER;
                                        this.modeChars = TextEditor.urlChars;
                                        break;
                                    case 5:
                                        this.currentMode = this.MODE_DIGIT;
                                        this.modeChars = TextEditor.oneCharsAlias;
                                        break;
                                    case 65536:
                                        this.currentMode = this.MODE_LOWER;
                                        this.modeChars = TextEditor.dashChars;
                                        break;
                                }
                                this.onModeChanged(this.currentMode);

                                // let listeners know we're editing
                                if (this.eventHandler != null) {
                                    this.eventHandler.commandAction2(this, 514, null, 0);
                                }

                                // A predictive input that is not idle is told to finish hiding
                                // when this field becomes active.
                                if ((TextEditor.predictiveInput != null) &&
                                        !TextEditor.predictiveInput.isIdle()) {
                                    TextEditor.predictiveInput.finishHiding();
                                }
                            } else {
                                // setText re-formats the display text and puts the cursor at 0. It
                                // works only because active was set to false above, since setText
                                // throws on an active field.
                                this.onDeactivated();
                                this.cursorVisible = false;

                                this.setText(this.text);

                                this.firstLine = 0;
                                if (this.scrollBar != null) {
                                    this.updateScrollBar();
                                }
                                // let listeners know we're not editing anymore
                                if (this.eventHandler != null) {
                                    this.eventHandler.commandAction2(this, 515, null, 0);
                                }
                            }
                        } else {
                            // A blocked field plays the error sound and still consumes fire.
                            AlertType.ERROR.playSound(DisplayManager.getDisplay());
                        }
                        handled = true;
                        break;
                    case 1: // up
                        // Up and down act only in an active multi-line field. They move between
                        // lines only when setEditing started editing and the symbol list is
                        // closed; in other cases they are swallowed.
                        if (this.active && this.multiline) {
                            if (!this.multiTapPending && this.editing) {
                                handled = this.movePrevious();
                            } else {
                                handled = true;
                            }
                        }
                        break;
                    case 6: // down
                        if (this.active && this.multiline) {
                            if (!this.multiTapPending && this.editing) {
                                handled = this.moveNext();
                            } else {
                                handled = true;
                            }
                        }
                        break;
                }
            }

            // Runs for every key handled here, including backspace and arrows, so none of them
            // leaves a half-cycled character.
            this.resetKeyState();
        }


        // If the key was handled, consume the event
        if (handled) {
            // Any change turns off automatic capitalization. The 513 event carries the key code
            // that caused the change.
            if (changed) {
                this.autoCapitalize = false;
                // notify the listener that the text was changed
                if (this.eventHandler != null) {
                    this.eventHandler.commandAction2(this, 513, null, keyCode);
                }
            }
        }
        return handled;
    }

    /**
     * Handles a key release.
     *
     * @param keyCode the released key
     * @return always false
     */
    public boolean isPending(int keyCode) {
        if (this.container == null)
            throw ExceptionConstants.illegalState;

        // On release of a typing key hold detection stops, because lastKeyTime becomes -1. In
        // digit mode the character is committed at once, since there is nothing to cycle.
        if (this.lastKey > 0) {
            this.lastKeyTime = -1;
            if (this.currentMode == MODE_DIGIT) {
                this.resetKeyState();
            }
        }
        // Releasing a key restarts the repeat count that isFailed uses for fast movement.
        this.repeatCount = 0;
        return false;
    }

    /**
     * Handles a repeated key press; after a few repeats the cursor moves
     * or deletes two characters at a time.
     *
     * @param keyCode the held key
     * @return true if the key was handled
     */
    public boolean isFailed(int keyCode) {
        if (this.container == null)
            throw ExceptionConstants.illegalState;

        boolean handled = false;
        // While the predictive input is attached in symbol mode, repeats go to it and are always
        // consumed.
        if ((TextEditor.predictiveInput != null) && (currentMode == MODE_SYMBOL) &&
                (TextEditor.predictiveInput.getContainer() != null)) {
            TextEditor.predictiveInput.isFailed(keyCode);
            return true;
        }

        int key = Platform.mapKey(keyCode);
        // The first three repeats of left, right or backspace act once each. From the fourth
        // repeat on, each repeat acts twice: two cursor steps through isLoaded, or two deletions.
        if (this.active && ((key == 2) || (key == 5) || (keyCode == TextEditor.backspaceKey))) {
            this.repeatCount++;
            if (this.repeatCount > 3) {
                if ((key == 2) || (key == 5)) {
                    this.isLoaded(keyCode);
                    this.isLoaded(keyCode);
                } else {
                    // deleteChar sends no event, so the 513 change event is sent here with key
                    // code 0.
                    this.deleteChar();
                    this.deleteChar();
                    // notify the listener that the text was changed
                    if (this.eventHandler != null) {
                        this.eventHandler.commandAction2(this, 513, null, 0);
                    }
                }
                return true;
            } else {
                return this.isLoaded(keyCode);
            }
        }

        return handled;
    }

    /**
     * Receives events from the scroll bar and from the predictive input. Events from any other
     * source are ignored.
     */
    public void commandAction2(Widget target, int code, Object extra, int keyCode) {
        // the scroll bar was moved
        if (target == this.scrollBar) {
            switch (code) {
                case 513:
                    // keyCode carries the scroll delta. firstLine is held between 0 and the last
                    // line index, size - 2. For example, 5 wrapped lines give a size of 6, so
                    // firstLine stops at 4. cursorLineOffset is not changed here.
                    this.firstLine += keyCode;
                    if (keyCode < 0) {
                        if (this.firstLine < 0) {
                            this.firstLine = 0;
                        }
                    } else if (keyCode > 0) {
                        if (this.firstLine > this.lineIndex.size() - 2) {
                            this.firstLine = this.lineIndex.size() - 2;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // the predictive input accepted a character or a word
        if ((target == TextEditor.predictiveInput) && (code == 259)) {
            // With code 259 a null extra means keyCode holds one character. A non-null extra is a
            // whole string to insert.
            if (extra == null)
            {
                this.insertChar((char) keyCode);
            } else
            {
                this.insertString((String) extra);
            }
        }
    }

    /**
     * Removes the character before the cursor and moves the cursor back one place. At position 0
     * nothing happens, and no event is sent.
     */
    private synchronized void deleteChar() {
        try {
            if (this.cursorPos > 0) {
                // throws if the cursor is past the end of the text
                this.text.charAt(this.cursorPos - 1);
                if (this.cursorPos < this.text.length()) // if not at last char
                {
                    this.text =
                            this.text.substring(0, this.cursorPos - 1) + this.text.substring(this.cursorPos);
                } else { // if at last char
                    this.text = this.text.substring(0, this.cursorPos - 1);
                }

                if (this.cursorPos - 1 >= 0) {
                    // Same step pattern as typing, in reverse: scrollToCursor(-1) may jump the
                    // cursor to the end of the previous line, and the reset then restores saved -
                    // 1.
                    int saveCursorIndex = this.cursorPos;
                    this.rebuildLines();

                    // move the cursor one char to the left
                    this.cursorPos--;
                    this.scrollToCursor(-1);
                    this.cursorPos = (saveCursorIndex - 1);
                }
            }

        } catch (IndexOutOfBoundsException ex) {
        }
    }

    /**
     * Left at position 0 wraps to the end of the text.
     */
    private synchronized void moveLeft() {
        if ((this.cursorPos - 1) < 0) {
            // wrap to end if necessary
            this.moveToEnd();
        } else // move cursor left otherwise
        {
            --this.cursorPos;
            this.scrollToCursor(-1);
        }
    }

    /**
     * Single-line: with "abcde" the cursor moves up to 5 and then wraps to 0. Multi-line needs two
     * places of room, so from 4 it wraps to 0, and right never puts the cursor at position 5.
     */
    private synchronized void moveRight() {
        if ((this.cursorPos + (this.multiline ? 2 : 1)) > this.text.length()) {
            // wrap to start
            this.moveToStart();
        } else // move cursor right otherwise
        {
            ++this.cursorPos;
            this.scrollToCursor(1);
        }
    }

    /**
     * Multi-line fields also scroll back to the first line and keep the scroll bar in step with
     * that.
     */
    private synchronized void moveToStart() {
        if (!this.multiline) {
            this.cursorPos = 0;
        } else {
            this.cursorPos = 0;
            this.cursorLineOffset = 0;
            this.firstLine = 0;
            if (this.scrollBar != null) {
                this.updateScrollBar();
            }
        }
        this.scrollToCursor(-1);
    }

    /**
     * Multi-line example: 8 lines give a lineIndex size of 9 and last = 8. With 5 visible lines,
     * firstLine is 3 and cursorLineOffset is 4, so the last line shows on the bottom row with the
     * cursor at its end.
     */
    protected synchronized void moveToEnd() {
        if (!this.multiline) {
            this.cursorPos = this.text.length();
        } else {
            if (this.text.length() == 0) {
                this.cursorPos = 0;
                this.cursorLineOffset = 0;
                this.firstLine = 0;
                if (this.scrollBar != null) {
                    this.updateScrollBar();
                }
            } else {
                int last = this.lineIndex.size() - 1;
                int[] cur = (int[]) this.lineIndex.get(last);
                this.cursorPos = (cur[0] + cur[1]);
                this.firstLine = Math.max(0, last - this.visibleLines);
                this.cursorLineOffset = (last - this.firstLine - 1);
                if (this.scrollBar != null) {
                    this.updateScrollBar();
                }
            }
        }
        // In single-line mode this scrolls the text left until the end-of-text cursor fits. In
        // multi-line mode it checks the cursor against the line list.
        this.scrollToCursor(1);
    }

    /**
     * Line n is stored at lineIndex.get(n + 1) as {start, length}, so size - 1 is the line count.
     * Returns false at the first line, and also when there is no line list or only one line.
     */
    private synchronized boolean movePrevious() {
        if (this.lineIndex == null) {
            return false;
        }

        int last = this.lineIndex.size() - 1;
        if (last == 1) {
            // single line
            return false;
        }

        // Determine if we're going to scroll in moving cursor position
        int saveCursorIndex = 0;
        boolean scrolled = false;
        if ((this.cursorLineOffset - 1) < 0) {
            if ((this.firstLine - 1) < 0) {
                // already on the first line
                return false;
            }
            scrolled = true;
        }

        // Put the cursor on the previous line
        int curIndex = this.firstLine + this.cursorLineOffset;
        int[] cur = (int[]) this.lineIndex.get(curIndex + 1);
        if (scrolled) {
            --this.firstLine;
            if (this.scrollBar != null) {
                this.updateScrollBar();
            }
        } else {
            --this.cursorLineOffset;
        }

        // Find the most appropriate index
        curIndex = this.firstLine + this.cursorLineOffset;
        int[] next = (int[]) this.lineIndex.get(curIndex + 1);
        // The column is kept where the line allows. Example: the current line starts at 20 and the
        // cursor is at 27 (column 7); the previous line starts at 10 with length 5, so the cursor
        // goes to 10 + min(7, 5) = 15.
        this.cursorPos = next[0] + Math.min(this.cursorPos - cur[0], next[1]);
        return true;
    }

    /**
     * The downward counterpart of movePrevious, keeping the column in the same way. Returns false
     * on the last line.
     */
    private synchronized boolean moveNext() {
        if (this.lineIndex == null) {
            return false;
        }

        int last = this.lineIndex.size() - 1;
        if (last == 1) {
            // single line
            return false;
        }

        // Determine if we're going to scroll in moving cursor position
        int saveCursorIndex = 0;
        boolean scrolled = false;
        int curIndex = this.firstLine + this.cursorLineOffset + 1;
        // A next line exists only when the line index after the cursor's line is no more than last
        // - 1.
        if (curIndex <= (last - 1)) {
            // Check if we need to scroll
            if ((this.cursorLineOffset + 1) > Math.min(last - 1, this.visibleLines - 1)) {
                scrolled = true;
            }

            // Put the cursor on the next line
            curIndex = this.firstLine + this.cursorLineOffset;
            int[] cur = (int[]) this.lineIndex.get(curIndex + 1);
            if (scrolled) {
                ++this.firstLine;
                if (this.scrollBar != null) {
                    this.updateScrollBar();
                }
            } else {
                ++this.cursorLineOffset;
            }

            // Find the most appropriate index
            curIndex = this.firstLine + this.cursorLineOffset;
            int[] next = (int[]) this.lineIndex.get(curIndex + 1);
            this.cursorPos = next[0] + Math.min(this.cursorPos - cur[0], next[1]);
            return true;
        }

        // already on the last line
        return false;
    }

    /**
     * Multi-line text is wrapped to width height3. Empty text leaves lineIndex null, and callers
     * that read lines test for null. Single-line fields never build a line list.
     */
    private synchronized void rebuildLines() {
        // In multi-line mode, wrap the text into lines
        if (this.multiline) {
            if (this.lineIndex != null) {
                this.lineIndex = null;
            }
            if (this.text.length() != 0) {
                this.lineIndex = TextUtils.wrapText(this.font, this.text, this.height3, -1);
                return;
            }
            this.lineIndex = null;
        }
    }

    /**
     * signal is -1 after a move left, 1 after a move right, and 0 for a plain check. Single-line
     * fields change only scrollX, and only for -1 or 1. Multi-line fields move the cursor across
     * line ends and scroll firstLine by one row when it leaves the visible rows.
     */
    private synchronized void scrollToCursor(int signal) {
        if (!this.multiline) // single line
        {
            // cursorX is the pixel width of the text before the cursor. scrollX is 0 or below, and
            // shifts the text left.
            int cursorX =
                    this.font.measureSubstring(this.text, 0, this.cursorPos);
            if (signal == -1) // left movement
            {
                // Example: with scrollX -90 and cursorX 40, -50 is below 0, so scrollX goes to -60
                // and then -30. At -30, -30 + 40 is 10, and the loop stops; it never goes above 0.
                while ((this.scrollX + cursorX) < 0) {
                    this.scrollX += 30;
                    if (this.scrollX > 0) {
                        this.scrollX = 0;
                    }
                }
            } else if (signal == 1) // right movement
            {
                // Example: with width2 2, height3 100 and cursorX 120, starting at 0 gives 121 >
                // 99, so scrollX becomes -30 and 91 fits. scrollX never goes below -cursorX.
                while (((this.scrollX + cursorX) + (this.width2 - 1)) > (this.height3 - 1)) {
                    this.scrollX -= 30;
                    if (this.scrollX < -cursorX) {
                        this.scrollX = -cursorX;
                    }
                }
            }
        } else // multi-line
        {
            if (this.lineIndex == null) {
                return;
            }

            // An IndexOutOfBoundsException from the line lookups is swallowed. Any fields already
            // changed before it keep their new values.
            try {
                int curIndex = this.firstLine + this.cursorLineOffset;
                int[] cur;

                // If the cursor line is past the last line, go to the end of the previous line
                if (curIndex > (this.lineIndex.size() - 2)) {
                    // A cursor row beyond the last line is pulled back to the end of the line
                    // before it, scrolling up one line if the row falls above the view.
                    cur = (int[]) this.lineIndex.get((curIndex + 1) - 1);
                    --this.cursorLineOffset;
                    this.cursorPos = (cur[0] + cur[1]);

                    // Check if we've passed the top-most line
                    if (this.cursorLineOffset < 0) {
                        ++this.cursorLineOffset;
                        --this.firstLine;
                        if (this.scrollBar != null) {
                            this.updateScrollBar();
                        }
                    }
                    return;
                }

                cur = (int[]) this.lineIndex.get(curIndex + 1);

                // If we're past the end of the current line, jump to the next line
                if (this.cursorPos > (cur[0] + cur[1])) {
                    // Past the end of its line, the cursor goes to the start of the next line, and
                    // the view scrolls down when that passes the last visible row.
                    int[] next = (int[]) this.lineIndex.get((curIndex + 1) + 1);
                    cursorLineOffset++;
                    this.cursorPos = next[0];

                    // Check if we've passed the last visible line
                    if (this.cursorLineOffset > this.visibleLines - 1) {
                        --this.cursorLineOffset;
                        ++this.firstLine;
                        if (this.scrollBar != null) {
                            this.updateScrollBar();
                        }
                    }
                    return;
                }

                // If we're before the start of the current line, go back
                if (this.cursorPos < cur[0]) {
                    // If we're on the first line, then we're done
                    if (curIndex == 0) {
                        return;
                    }

                    // Go to the end of the previous line
                    int[] prev = (int[]) this.lineIndex.get((curIndex + 1) - 1);
                    --this.cursorLineOffset;
                    this.cursorPos = (prev[0] + prev[1]);
                    if (this.cursorLineOffset < 0) {
                        ++this.cursorLineOffset;
                        --this.firstLine;
                        if (this.scrollBar != null) {
                            this.updateScrollBar();
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
            }
        }
    }

    private void updateScrollBar() {
        // The handler is detached during the update so that setValue does not echo back into
        // commandAction2 and move firstLine a second time. The maximum is the last line index.
        this.scrollBar.setEventHandler((CommandListener2) null);
        this.scrollBar.setValue(this.firstLine);
        this.scrollBar.setMaximum(this.lineIndex.size() - 2);
        this.scrollBar.setEventHandler(this);
    }

    /**
     * Clears only the tracking state. A character that was cycling stays in text, so this call
     * commits it.
     */
    private void resetKeyState() {
        this.lastKeyTime = -1;
        this.lastEditTime = -1;
        this.lastKey = 0;
        this.repeatingKey = false;
        this.keyRepeatIndex = 0;
        this.pendingKeyIndex = -1;
    }

    /**
     * Only text types (0, 1, 4 and 65536) change mode; other types ignore the call. After each
     * switch the subclass gets the new mode through setCursorIndex, and the next letter is
     * capitalized again.
     */
    private void nextCase() {
        // Only text input types cycle through the modes
        switch (this.inputType) {
            case 0:
            case 1:
            case 4:
            case 65536:
                if (this.currentMode == this.MODE_LOWER) {
                    this.currentMode = this.MODE_INITIAL_CAP;
                } else if (this.currentMode == this.MODE_INITIAL_CAP) {
                    this.currentMode = this.MODE_UPPER;
                } else if (this.currentMode == this.MODE_UPPER) {
                    this.currentMode = this.MODE_DIGIT;
                } else if (this.currentMode == this.MODE_DIGIT) {
                    this.currentMode = this.MODE_SYMBOL;
                    // Symbol mode borrows key '1' for full-width punctuation. The previous set is
                    // saved so that system mode can restore it.
                    savedChars = this.modeChars;
                    this.modeChars = fullWidthPunctuation;
                } else if (this.currentMode == this.MODE_SYMBOL) {
                    // close the predictive input if it is shown
                    if ((predictiveInput != null) && (predictiveInput.getContainer() != null)) {
                        // The predictive input works only in symbol mode, so it is hidden before
                        // the field leaves that mode.
                        predictiveInput.finishHiding();
                    }
                    this.currentMode = this.MODE_SYSTEM;
                    this.modeChars = savedChars;
                } else if (this.currentMode == this.MODE_DIGIT) {
                    this.currentMode = this.MODE_LOWER;
                } else if (this.currentMode == this.MODE_SYSTEM) {
                    this.currentMode = this.MODE_LOWER;
                }
                // the zero key types only '0' in digit mode
                if (this.currentMode == MODE_DIGIT) {
                    // In digit mode the shared '0' key types only '0'. The default set comes back
                    // in any other mode.
                    TextEditor.keyChars[1] = zeroChars;
                } else // restore default key zero
                if (defaultChars != null) {
                    TextEditor.keyChars[1] = defaultChars;
                }

                this.setCursorIndex(this.currentMode);

                this.autoCapitalize = true;
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the symbol list for the input type and shows it only when it offers more than one
     * character. For an unmatched type, candidateChars keeps its previous value.
     */
    private void startMultiTap() {
        switch (this.inputType) {
            case 0:
                if (this.multiline) {
                    this.candidateChars = TextEditor.punctuationWithBreak;
                } else {
                    this.candidateChars = TextEditor.punctuationAll;
                }
                break;
            case 1:
                this.candidateChars = emailCharsShort;
                break;
            case 2:
                this.candidateChars = signChars;
                break;
            case 3:
                this.candidateChars = passwordCharsShort;
                break;
            case 4:
                this.candidateChars = urlCharsShort;
                break;
            case 5:
                this.candidateChars = signDotChars;
                break;
            case 65536:
                this.candidateChars = dashCharsShort;
                break;
        }
        // show the symbol list
        if ((this.candidateChars != null) && (this.candidateChars.length > 1)) {
            this.showKeyChars(this.candidateChars);
            this.multiTapPending = true;
        }
    }

    /**
     * Asks the listener for more height when the wrapped text is taller than the area. Example: 6
     * lines at line height 18 with gap 2 make 120 pixels, so an area 100 high sends event 516 with
     * 20.
     */
    private void notifyHeightChanged() {
        // If the text box needs to expand, notify
        if ((this.lineIndex != null) && (this.lineIndex.size() > 1) && (this.eventHandler != null)) {
            int htotal = (this.lineIndex.size() - 1) * (this.font.lineHeight() + this.lineSpacing);
            if (htotal > this.scrollOffset) {
                this.eventHandler.commandAction2(this, 516, null, htotal - this.scrollOffset);
            }
        }
    }

    // insertion: string to insert, must not be null

    private void insertString(String insertion) {
        if (insertion == null) {
            throw ExceptionConstants.illegalArgument;
        }

        // truncate the insertion to the maximum length
        if ((this.maxLength != -1) && (this.text.length() + insertion.length() > this.maxLength)) {
            // A long insertion is cut to fit. For example, with a limit of 10 and 8 characters
            // present, "abcd" becomes "ab". At the limit an empty string is inserted, but the
            // event is still sent.
            this.insertString(insertion.substring(0, this.maxLength - this.text.length()));
            return;
        }

        try {
            if (this.cursorPos < this.text.length()) // if not at last char
            {
                this.text =
                        this.text.substring(0, this.cursorPos) + insertion + this.text.substring(this.cursorPos);
            } else { // if at last char
                this.text =
                        this.text.substring(0, this.cursorPos) + insertion;
            }

            this.rebuildLines();
            this.notifyHeightChanged();

            // The cursor moves one character at a time, so scrollToCursor can follow each line
            // break the insertion crosses.
            for (int i = 0; i < insertion.length(); i++) {
                int saveCursorIndex = this.cursorPos;
                this.cursorPos++;
                this.scrollToCursor(1);
                this.cursorPos = (saveCursorIndex + 1);
            }

            this.autoCapitalize = false;

            // notify the listener that the text changed
            CommandListener2 handler = this.getEventHandler();
            if (handler != null) {
                handler.commandAction2(this, 513, null, 0);
            }
        } catch (IndexOutOfBoundsException ex) {
        }
    }

    /**
     * Throws while editing or when given null. setText at the end reformats the text for the new
     * metrics and puts the cursor back at 0.
     */
    public void setFont(TextMeasurer font) {
        if (active)
            throw ExceptionConstants.illegalState;

        if (font == null) {
            throw ExceptionConstants.illegalArgument;
        }
        this.font = font;

        if (this.multiline) {
            this.visibleLines = this.scrollOffset / (this.font.lineHeight() + this.lineSpacing);
        }
        this.setText(this.text);
    }

    /**
     * Sets the text of the field.
     *
     * @param text new text, null for empty
     */

    public final void setText(String text) {
        // if active, raise
        if (active)
            throw ExceptionConstants.illegalState;

        // Only a masked field or a numeric field changes the local copy. For example, an empty
        // numeric field stores "" in text but shows "0".
        this.text = text;
        if (text == null) {
            text = "";
            this.text = "";
        }

        // numeric fields show "0" when empty
        if ((this.inputType == 2) && text.equals("")) {
            text = "0";
        }

        // if the edit box is full, truncate the text
        if ((this.maxLength != -1) && (text.length() > this.maxLength)) {
            // The limit applies to the stored text as well as to the shown copy.
            this.text = text = text.substring(0, this.maxLength);
        }
        // password fields are shown masked
        if (this.inputType == 65536) {
            text = TextUtils.repeat(this.maskChar, text.length());
        }

        if (!this.multiline) {
            // A single-line field shows the text cut to the area width, with "..." when it does
            // not fit.
            this.displayText = TextUtils.ellipsize(this.font, text, this.height3, "...");
        } else {
            // build the line list
            this.rebuildLines();

            // if the text box needs to expand, notify
            this.notifyHeightChanged();

            if (this.scrollBar != null) {
                this.updateScrollBar();
            }
        }

        // to the beginning
        this.scrollX = 0;
        this.cursorLineOffset = 0;
        this.cursorPos = 0;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * textbox input constant
     */
    public final int getInputType() {
        return this.inputType;
    }

    /**
     * textbox input constant
     */
    public final void setInputType(int inputType) {
        // The '0' key characters are static, so changing the type here changes that key for every
        // field. defaultChars follows along.
        this.inputType = inputType;
        int platform = Platform.detectPlatform();
        if (platform == 4098 || platform == 4099 || platform == 4100 || platform == 4101 ||
                platform == 4097) {
            TextEditor.keyChars[1] =
                    ((inputType == 5) || (inputType == 2) || (inputType == 3) ? zeroChars : spaceZeroChars);
        } else if ((platform == 4102) || (platform == 4104)) {
            TextEditor.keyChars[1] =
                    ((inputType == 5) || (inputType == 2) || (inputType == 3) ? zeroChars : zeroPlusChars);
        } else if (platform == 4103) {
            TextEditor.keyChars[1] =
                    ((inputType == 5) || (inputType == 2) || (inputType == 3) ? zeroChars : zeroPlusAlt);
        }
        defaultChars = TextEditor.keyChars[1];
    }

    /**
     * @return true if the text is being edited
     */
    public final boolean isActive() {
        return this.active;
    }

    /**
     * Starts or stops editing.
     *
     * @param editing     whether the text is edited
     * @param resetCursor whether the cursor is moved
     * @param atStart     move the cursor to the start instead of the end
     */
    public void setEditing(boolean editing, boolean resetCursor, boolean atStart) {
        // Sets active and editing together. On start it chooses the mode by input type and
        // refreshes the shared '0' key characters. On stop it closes the predictive input and the
        // symbol list, and reformats single-line text; setText works because active is already
        // false.
        this.editing = editing;
        this.active = editing;
        if (editing) {
            if (resetCursor) {
                if (atStart) {
                    this.moveToStart();
                } else {
                    this.moveToEnd();
                }
            }
            this.blinkTicks = 0;
            this.cursorVisible = true;

            switch (this.inputType) {
                case 0:
                    this.currentMode = this.MODE_LOWER;
                    this.modeChars = TextEditor.punctuationChars;
                    break;
                case 1:
                    this.currentMode = this.MODE_LOWER;
                    this.modeChars = TextEditor.emailChars;
                    break;
                case 2:
                    this.currentMode = this.MODE_DIGIT;
                    this.modeChars = TextEditor.oneChars;
                    break;
                case 3:
                    this.currentMode = this.MODE_DIGIT;
                    this.modeChars = TextEditor.passwordChars;
                    break;
                case 4:
                    this.currentMode = this.MODE_LOWER;
                    this.modeChars = TextEditor.urlChars;
                    break;
                case 5:
                    this.currentMode = this.MODE_DIGIT;
                    this.modeChars = TextEditor.oneCharsAlias;
                    break;
                case 65536:
                    this.currentMode = this.MODE_LOWER;
                    this.modeChars = TextEditor.dashChars;
                    break;
            }
            // refresh the zero key characters for the input type
            this.setInputType(this.inputType);

            this.onModeChanged(this.currentMode);

            // let listeners know we're editing
            if (this.eventHandler != null) {
                this.eventHandler.commandAction2(this, 514, null, 0);
            }
        } else // if not editing
        {
            // close the predictive input if it is shown
            if ((TextEditor.predictiveInput != null) && (TextEditor.predictiveInput.getContainer() != null)) {
                TextEditor.predictiveInput.finishHiding();
            }

            this.onDeactivated();
            this.cancelMultiTap();
            this.multiTapPending = false;
            this.cursorVisible = false;

            // refresh the display text of a single-line field
            if (!this.multiline) {
                this.setText(this.text);
            }

            this.firstLine = 0;
            if (this.scrollBar != null) {
                this.updateScrollBar();
            }
            // let listeners know we're not editing anymore
            if (this.eventHandler != null) {
                this.eventHandler.commandAction2(this, 515, null, 0);
            }
        }
        // Starting or stopping both drop any cycling character state.
        this.resetKeyState();
    }

    /**
     * Starts or stops editing with the cursor at the end of the text.
     */
    public void setActive(boolean active) {
        // Same as setEditing with the cursor moved to the end of the text on start.
        this.setEditing(active, true, false);
    }

    /**
     * Called with the starting mode whenever editing begins, from fire or from setEditing.
     */
    protected abstract void onModeChanged(int newMode);

    protected abstract void onDeactivated();

    /**
     * nextCase calls this with the mode just chosen.
     */
    protected abstract void setCursorIndex(int newMode);

    /**
     * Receives the candidate list chosen by startMultiTap. It is called only when the list has
     * more than one character.
     */
    protected abstract void showKeyChars(char[] keyChars);

    /**
     * Callers clear multiTapPending themselves after this hook returns.
     */
    protected abstract void cancelMultiTap();

    /**
     * Inserts one character at the cursor and sends 513. When the text is full the character is
     * dropped without an event.
     */
    protected void insertChar(char ch) {
        // ignore the character if the text is full
        if ((this.maxLength == -1) || (this.text.length() < this.maxLength)) {
            try {
                if (this.cursorPos < this.text.length()) // if not at last char
                {
                    this.text =
                            this.text.substring(0, this.cursorPos) + ch + this.text.substring(this.cursorPos);
                } else { // if at last char
                    this.text =
                            this.text.substring(0, this.cursorPos) + ch;
                }
                if (ch == '\n') {
                    this.rebuildLines();
                    this.notifyHeightChanged();

                    // Move cursor to the beginning of the next line
                    int curIndex = this.firstLine + this.cursorLineOffset;
                    // lineIndex.get(curIndex + 2) is the line after the cursor's row. If that line
                    // has length 0, the cursor goes one place past its start; otherwise it goes to
                    // its start.
                    int[] cur = (int[]) this.lineIndex.get(curIndex + 2);
                    if (cur[1] == 0) {
                        this.cursorPos = (cur[0] + 1);
                    } else {
                        this.cursorPos = (cur[0]);
                    }

                    // scroll if the cursor moved below the last visible line
                    ++this.cursorLineOffset;
                    // Moving down a row past the last visible row scrolls the view one line
                    // instead.
                    if (this.cursorLineOffset > this.visibleLines - 1) {
                        ++this.firstLine;
                        --this.cursorLineOffset;
                        if (this.scrollBar != null) {
                            this.updateScrollBar();
                        }
                    }
                } else // if other than newline.
                {
                    int saveCursorIndex = this.cursorPos;
                    this.rebuildLines();
                    this.notifyHeightChanged();

                    this.cursorPos++;
                    this.scrollToCursor(1);
                    this.cursorPos = (saveCursorIndex + 1);
                }

                this.autoCapitalize = false;

                // notify the listener that the text changed
                CommandListener2 handler = this.getEventHandler();
                if (handler != null) {
                    handler.commandAction2(this, 513, null, 0);
                }
            } catch (IndexOutOfBoundsException ex) {
            }
        }
    }

    /**
     * OK and Back both copy the TextBox string back into the field, restore the saved listener,
     * make the field active again with the cursor at the end, and show the application screen.
     * setText must run before active becomes true, since it throws on an active field.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == okCommand) {
            this.setEventHandler(this.savedListener);
            setText(editBox.getString());
            editBox = null;
            this.active = true;
            this.moveToEnd();
            DisplayManager.getDisplay().setCurrent(DisplayManager.getDisplayable());
            this.setEnabled(true);
            this.invalidate();
        } else if (cmd == backCommand) {
            this.setEventHandler(this.savedListener);
            setText(editBox.getString());
            editBox = null;
            this.active = true;
            this.moveToEnd();
            DisplayManager.getDisplay().setCurrent(DisplayManager.getDisplayable());
            this.setEnabled(true);
            this.invalidate();
        }
    }
}
