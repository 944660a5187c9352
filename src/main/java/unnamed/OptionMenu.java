/*
 * Keys go first to the focused text field, then to the animated-widget base, then to OptionMenu's
 * own focus and button logic. Focus steps through the input slots in order. Moving down from the
 * last slot sets active, after which actions 2 and 5 change the selected button and action 8
 * either hides the dialog or, when the validator accepts, starts a shake transition. needsReload
 * resets focus and selection, onShow enables the child widgets and layoutContent disables them.
 * The constructor builds the title scroll and the first field; addTextField and addLabel append
 * more, each keyed by a command id that must be unique within its own list.
 */
package unnamed;

// Modal dialog with a wrapped title, text inputs, labels and a row of OK/Cancel buttons.
public class OptionMenu extends AbstractAnimatedWidget {
	/**
	 * Returns the command id of the highlighted button, not its position: with selected at 1 in
	 * the default layout this is COMMAND_CANCEL (2).
	 */
	public final int getSelectedIndex() {
		return commandIds[selected];
	}

	/**
	 * The stored font falls back to defaultFont, but the title is wrapped with the argument as
	 * given. The constructor calls this before it builds the title scroll, because that scroll
	 * reads titleLines.
	 */
	private void setTitleFont(TextMeasurer font) {
		titleFont = font == null ? defaultFont : font;
		titleLines = TextUtils.wrapText(font, title, width - 16, -1);
	}

	/**
	 * Maps the two built-in command ids to button text; any other id returns null.
	 */
	protected String getCommandLabel(int commandId) {
		switch (commandId) {
		case COMMAND_OK:
			return "OK";
		case COMMAND_CANCEL:
			return "Cancel";
		}
		return null;
	}

	/**
	 * Sets the background color and derives the highlight color from it.
	 *
	 * @param backgroundColor new background color
	 */
	public void setBackgroundColor(int backgroundColor) {
		super.setBackgroundColor(backgroundColor);

		this.backgroundColor = backgroundColor;

		// The comparison is on the whole packed int, so any value above 0x808080, such as
		// 0xFFFFFF, is blended with black and lower values with white, at weight 20.
		highlightColor = GraphicsUtil.blendColors(backgroundColor > 0x808080 ? 0 : 0xFFFFFF, 20, backgroundColor);
	}

	/**
	 * Focuses the last input slot and activates the button row.
	 */
	public void setAlphaValue(int extra) {
		// The extra argument is ignored. The last slot becomes focused and active is set, which
		// moves focus to the button row without marking the field active.
		focusIndex = slots.size() - 1;
		focused = InputSlot.inputOf((InputSlot) slots.get(focusIndex));
		active = true;
	}

	protected boolean needsReload() {
		// Restores the starting state on each reload: default button highlighted, first slot
		// focused, button row off, and children disabled until onShow.
		selectDefaultCommand();

		focused = InputSlot.inputOf((InputSlot) slots.get(0));
		focusIndex = 0;
		active = false;

		this.setActive(false);

		return false;
	}

	protected void onShow() {
		this.setActive(true);
	}

	protected void layoutContent() {
		this.setActive(false);
	}

	protected void onHide() { }

	protected void paintBase(GraphicsContext canvas) {
		paintChildren(canvas);

		int buttonSpacing = 5;
	    // The buttons are laid out as one block: two 60-pixel buttons with 5-pixel spacing take
	    // 125 pixels, so on a 200-wide dialog drawing starts at x 37, with the buttons ending 8
	    // pixels above the bottom edge.
	    int buttonsTotalWidth = buttonCount * buttonWidth + buttonSpacing * (buttonCount - 1);
	    int i, curDrawX = (width - buttonsTotalWidth) / 2, curDrawY = height - 8 - buttonHeight;

	    for (i = 0; i < buttonCount; i++) {
			if (selected == i) {
				canvas.setColor(highlightColor);
			} else {
				canvas.setColor(backgroundColor);
			}

			canvas.fillRect(curDrawX, curDrawY, buttonWidth, buttonHeight);

			canvas.setColor(accentColor);
			canvas.drawRect(curDrawX, curDrawY, buttonWidth, buttonHeight);

			// The clip is saved and restored around each label so that one button's 3-pixel inset
			// clip does not narrow the drawing of the next button.
			int oldClipCurX = canvas.getClipX();
			int oldClipCurY = canvas.getClipY();
			int oldClipWidth = canvas.getClipWidth();
			int oldClipHeight = canvas.getClipHeight();
			int horizontalMargin = 3;
			int verticalMargin = 3;
			int bottomY = buttonHeight - verticalMargin;
			int rightX = buttonWidth - horizontalMargin;
			canvas.clipRect(curDrawX + horizontalMargin, curDrawY + verticalMargin, rightX - horizontalMargin, bottomY - verticalMargin);

			// Labels keep the accent color set for the border, and are inverted only for the
			// selected button while the button row is active.
			if (active && selected == i) {
				canvas.setColor(0xFFFFFF - accentColor);
			}

			int centerX = curDrawX + buttonWidth / 2;
			int centerY = curDrawY + buttonHeight / 2;
			labelFont.drawString2(canvas, getCommandLabel(commandIds[i]), centerX, centerY, 3);

			canvas.setClip(oldClipCurX, oldClipCurY, oldClipWidth, oldClipHeight);

			curDrawX += buttonWidth + buttonSpacing;
		}
	}

	public boolean isLoaded(int keycode) {
		boolean handled = false;

		// The focused field sees the key first, but only while it is active.
		if (focused != null && focused.isActive() && focused.isLoaded(keycode)) {
			return true;
		}
		handled = super.isLoaded(keycode);
		if (handled) {
			return true;
		}
		int action = Platform.mapKey(keycode);
		// Action 6 moves focus down and action 1 moves it up; both are consumed even at the ends
		// of the slot list.
		if (action == 1 || action == 6) {
			moveFocus(action == 6 ? true : false);
			handled = true;
		} else if (action == 8) {
			if (active) {
				// The dialog shakes instead of hiding only when OK is selected and a validator
				// exists and accepts; every other confirm, Cancel included, hides it. While focus
				// is in the fields, action 8 does nothing but is still consumed.
				if (commandIds[selected] == COMMAND_OK && validator != null && validator.accept(this)) {
					setTransition(new Shaker(1, x, y, 10, 3, 0));
				} else {
					finishHiding();
				}
			}
			handled = true;
		} else if (active) {
			if (action == 2) {
				// Selection stops at both ends instead of wrapping: from 0, action 2 stays at 0,
				// and from buttonCount - 1, action 5 stays there.
				if (--selected < 0) {
					selected = 0;
				}
				handled = true;
			} else if (action == 5) {
				if (++selected >= buttonCount) {
					selected = buttonCount - 1;
				}
				handled = true;
			}
		}
		return handled;
	}

	public boolean isPending(int keycode) {
		boolean handled = super.isPending(keycode);
		if (handled) {
			return true;
		}
		// The mapped action is discarded; forwarding depends only on whether the focused field is
		// active.
		Platform.mapKey(keycode);
		if (focused != null && focused.isActive()) {
			handled = focused.isPending(keycode);
		}
		return handled;
	}

	public boolean isFailed(int keycode) {
		boolean handled = super.isFailed(keycode);
		if (handled) {
			return true;
		}
		// As in isPending, only the focused field's active state decides whether the key is
		// forwarded.
		Platform.mapKey(keycode);
		if (focused != null && focused.isActive()) {
			handled = focused.isFailed(keycode);
		}
		return handled;
	}

	public OptionMenu(int width, int height, String title, TextMeasurer titleFont, String initialValue, boolean multiline, int inputMode, int borderColor) {
		super(1, 0, 0, width, height);
		this.title		= title;
		this.accentColor = borderColor;
		this.inputType	= inputMode;
        backgroundColor = 0;
        highlightColor	= 0x808080;
		setItemFont(defaultFont);
		setLabelFont(defaultFont);
		setTitleFont(titleFont);
		// Centres the dialog on the display. commandIds gets OK then Cancel, and OK becomes the
		// default that selectDefaultCommand highlights.
		x = (DisplayManager.getWidth()  - width) / 2;
		y = (DisplayManager.getHeight() - height) / 2;
		buttonCount = 0;
		commandIds[buttonCount++] = COMMAND_OK;
		commandIds[buttonCount++] = COMMAND_CANCEL;
		defaultCommand = commandIds[0];
		slots = new ObjectList();
		bindings = new ObjectList();
		// The title scroll's height is (lines - 1) * line height of the titleFont argument: three
		// wrapped lines at height 10 give 20 pixels.
		titleScroll = new ScrollingText(0, 8, 8, width - 8 - 8,
				(titleLines.size() - 1) * titleFont.lineHeight(), false, null, null,
				titleLines, titleFont, 1, 0, 0, 0, 0);
		titleScroll.setPaintColor(borderColor);
		addComponent(titleScroll);
		// A multiline field gets four lines plus 6 pixels, otherwise one line plus 6: with a line
		// height of 8 that is 38 or 14.
		int h = multiline ? defaultFont.lineHeight() * 4 + 6 : 0 + defaultFont.lineHeight() + 6;
		// This first field always uses input mode 2; the constructor's inputMode applies only to
		// fields from addTextField. The field sits 8 pixels below the title and is stored under
		// slot id 8193.
		TextField field = new TextField(1, width - 8 - 8, h, initialValue,
			defaultFont, -1, 0, multiline, 2);
		field.x = 8;
		field.y = titleScroll.y + titleScroll.getHeight() + 8;
		field.setTextColor(accentColor);
		int selBgColor = 0xFFFFFF - accentColor;
		field.setBackgroundColors(selBgColor, accentColor);
		field.setClearShown(false);
		field.setClearButtonColors(selBgColor, GraphicsUtil.blendColors(0, 10, selBgColor));
		field.setClearIconColor(accentColor);
		addComponent(field);
		slots.add(new InputSlot(this, 8193, field, null));
	}

	public void addLabel(int commandId, int x, int y, int width, int extra, String text) {
		// Only labels are checked for a clashing id, so a label may share an id with a text field.
		if (indexOfCommand(commandId) != -1) {
			throw ExceptionConstants.illegalArgument;
		}
		TextLabel label = new TextLabel(0, text, itemFont, accentColor);
		label.x = x;
		label.y = y;
		label.layout(width, 0, "..");
		addComponent(label);
		bindings.add(new Binding(this, commandId, label, null));
	}

	public void addTextField(int commandId, int x, int y, boolean multiline, String initialValue) {
		// Duplicate ids among text fields are rejected; the field stretches from x to 8 pixels
		// short of the right edge.
		if (indexOfItem(commandId) != -1) {
			throw ExceptionConstants.illegalArgument;
		}
		int h = multiline ? defaultFont.lineHeight() * 4 + 6 : 0 + defaultFont.lineHeight() + 6;
		TextField tf = new TextField(1, width - 8 - x, h,
			initialValue, defaultFont, -1, 0, multiline, inputType);
		tf.x = x;
		tf.y = y;
		tf.setTextColor(accentColor);
		int selBgColor = 0xFFFFFF - accentColor;
		tf.setBackgroundColors(selBgColor, accentColor);
		tf.setClearButtonColors(selBgColor, GraphicsUtil.blendColors(0, 10, selBgColor));
		tf.setClearIconColor(accentColor);
		addComponent(tf);
		slots.add(new InputSlot(this, commandId, tf, null));
	}

	/**
	 * Returns null when no text field has this id.
	 */
	public TextField getItem(int commandId) {
		int idx = indexOfItem(commandId);
		if (idx == -1) {
			return null;
		}
		return InputSlot.inputOf((InputSlot) slots.get(idx));
	}

	public void setLabelFont(TextMeasurer font) {
		labelFont = font == null ? defaultFont : font;
		// Button height is the label font's line height plus 6; paintBase reads it, and the
		// constructor sets it through defaultFont.
		buttonHeight = labelFont.lineHeight() + 6;
	}

	public void setItemFont(TextMeasurer font) {
		itemFont = font == null ? defaultFont : font;
	}

	// Highlights the button that carries the default command, or the first one.
	private void selectDefaultCommand() {
		for (int i = 0; i < buttonCount; i++) {
			if (commandIds[i] == defaultCommand) {
				selected = i;
				return;
			}
		}
		selected = 0;
	}

	private void setActive(boolean active) {
		this.titleScroll.setEnabled(active);
		// Enables or disables every child. Among the slots, only the one at focusIndex is made
		// active, and only when enabling while the button row is off.
		for (int i = 0; i < bindings.size(); i++) {
			Binding.getTarget((Binding) bindings.get(i)).setEnabled(active);
		}
		for (int i = 0; i < slots.size(); i++) {
			InputSlot.inputOf((InputSlot) slots.get(i)).setEnabled(active);
			InputSlot.inputOf((InputSlot) slots.get(i)).setActive(!this.active && active && i == focusIndex);
		}
	}

	/**
	 * Moving down from the last slot or up from the first leaves focusIndex as it is; the first
	 * case switches to the button row, and going up from the row returns to the same slot.
	 */
	private void moveFocus(boolean down) {
		boolean changed = false;
		if (down) {
			if (focusIndex < slots.size() - 1) {
				focusIndex++;
				changed = true;
			} else {
				active = true;
			}
		} else {
			if (active) {
				active = false;
				changed = true;
			} else if (focusIndex > 0) {
				focusIndex--;
				changed = true;
			}
		}
		// The current field is always deactivated first and is reactivated or replaced only on a
		// change, so entering the button row leaves no field active.
		focused.setActive(false);
		if (changed) {
			focused = InputSlot.inputOf((InputSlot) slots.get(focusIndex));
			focused.setActive(true);
		}
	}

	/**
	 * Searches labels only; indexOfItem below searches text fields. Both return the first match,
	 * or -1.
	 */
	private int indexOfCommand(int commandId) {
		int idx = -1;
		for (int i = 0; i < bindings.size(); ++i) {
			if (Binding.getIndex((Binding) bindings.get(i)) == commandId) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	private int indexOfItem(int commandId) {
		int idx = -1;
		for (int i = 0; i < slots.size(); ++i) {
			if (InputSlot.indexOf((InputSlot) slots.get(i)) == commandId) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	public static final int COMMAND_OK		= 1;
	public static final int COMMAND_CANCEL	= 2;

	private static final TextMeasurer defaultFont = new SystemFontText(64, 0, 8);

	/**
	 * Fixed button width used by paintBase's layout.
	 */
	private int buttonWidth			= 60;

	// Button height, taken from the label font
	private int buttonHeight		= 0;

	private int backgroundColor;
	private int highlightColor;
	private int inputType;
	private TextMeasurer itemFont;
	private TextMeasurer titleFont;
	private TextMeasurer labelFont;
	private String title;
	private int accentColor;

	// Index of the highlighted button
	public int selected;

	private ObjectList titleLines;
	private ObjectList bindings;
	private ObjectList slots;
	/**
	 * Holds up to seven command ids; the constructor fills two, and buttonCount tracks how many
	 * are used.
	 */
	private int[] commandIds = new int[7];
	private int buttonCount;
	private int defaultCommand;
	private TextField focused;
	private int focusIndex; // Index of the focused input slot
	private ItemFilter validator;
	private ScrollingText titleScroll;

	/**
	 * True while focus is on the button row instead of a text field.
	 */
	protected boolean active;
}
