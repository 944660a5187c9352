/*
 * A text input field that paints its own box, text, cursor and a small label box on top of the
 * inherited editing logic. Colors are cached per value of Config.name: paintBase reloads the text,
 * cursor and dropdown colors from Config whenever that reference differs from the recorded one.
 * Each explicit color setter records the current Config.name, so its value holds until Config.name
 * changes. Key events go through isLoaded; while showKeyChars has put a CarouselList of candidate
 * characters into the container, isLoaded handles selection and insertion before delegating, and
 * cancelMultiTap removes the list again. The mode hooks set or clear clearLabel, which decides
 * whether the label box is drawn.
 */
package unnamed;

public class TextField extends TextEditor {
    private static final TextMeasurer menuFont;
    private static final TextMeasurer textFont;
    private static final int clearButtonWidth;
    private static final int clearButtonHeight;
    private int textColor;
    private int backgroundColor3;
    private int outlineColor;
    private int cursorColor;
    private int dropdownBackground;
    private int dropdownBorder;
    private int clearButtonFill;
    private int clearIconColor;
    private int clearButtonBorder;
    private boolean backgroundHidden;
    /**
     * Set by setSelectionLines and controls whether ruled lines are drawn. It is separate from the
     * inherited multiline flag, which chooses the multi-line layout.
     */
    private boolean multiLine;
    private int focusLineColor;
    private int lineColor;
    private boolean clearEnabled;
    private boolean menuOpen;
    /**
     * Holds the Config.name reference for which textColor was last set. paintBase compares it by
     * identity; the other two keys work the same way for their colors.
     */
    private String textColorKey;
    private String cursorColorKey;
    private String dropdownColorKey;
    private CarouselList menu;
    private String clearLabel;
    private String prefix;
    /**
     * text2 is the tail of the text marked by setTextWithPrefix or setText2, and prefix is the
     * part before it. The marked area gets a highlight while the field is active.
     */
    private String text2;
    private String hint;
    /**
     * Added to both vertical positions of the label box.
     */
    private int verticalOffset;
    private boolean updating;
    private boolean clearShown;

    static {
        // Shared by all instances. The label box is sized from textFont: the width of "Cn" plus 8
        // pixels, and one line height plus 4.
        menuFont = new SystemFontText(64, 1, 8);
        textFont = new SystemFontText(64, 0, 8);
        clearButtonWidth = textFont.stringWidth("Cn") + 8;
        clearButtonHeight = textFont.lineHeight() + 4;
    }

    public TextField(int id, int width, int height, String hint, TextMeasurer font, int length, int mode, boolean userSetMode, int inputType) {
        // The editor's inner area is the field size less 4 pixels per side horizontally and 2
        // pixels per side vertically.
        super(id, width, height, hint, font, length, mode, userSetMode, 1, width - 4 - 4, height - 2 - 2, inputType);
        this.backgroundHidden = false;
        this.multiLine = false;
        this.focusLineColor = -1;
        this.lineColor = -1;
        this.clearEnabled = true;
        this.menuOpen = false;
        this.textColorKey = null;
        this.cursorColorKey = null;
        this.dropdownColorKey = null;
        this.clearLabel = null;
        this.prefix = "";
        this.text2 = "";
        this.hint = "";
        this.verticalOffset = 0;
        this.updating = false;
        this.clearShown = true;
        // Initial colors come from Config. The key fields are still null, so unless Config.name is
        // null, the first paint reloads the text, cursor and dropdown colors anyway.
        this.cursorColor = Config.maxItems;
        this.textColor = Config.width;
        this.backgroundColor3 = Config.height;
        this.dropdownBackground = Config.colorDepth;
        this.dropdownBorder = Config.height;

        this.setClearButtonColors(Config.colorDepth, Config.fontSize);
        this.setClearIconColor(Config.height);
        this.clearShown = true;
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Keeps the inner area in step with the new size, using the same insets as the
        // constructor.
        this.setBounds(1, width - 4 - 4, height - 2 - 2, 1);
    }

    public void insertString(String value) {
        // Stores the text that setPlaceholderShown(true) later puts into the field; the current
        // text is left unchanged.
        this.hint = value;
    }

    public void setTextWithPrefix(String value) {
        try {
            boolean show = false;

            // With current text "he", the value "hello" takes the second branch, giving prefix
            // "he" and text2 "llo", while "ahe" takes the first and marks all of it. An empty
            // current text matches at 0, so the whole value becomes text2 with an empty prefix. If
            // the current text is not found, nothing changes, and a null value is caught and
            // printed.
            if (value.indexOf(this.getText()) > 0) {
                this.text2 = value;
                this.prefix = "";
                show = true;
            } else if (value.indexOf(this.getText()) == 0) {
                this.prefix = this.getText();
                this.text2 = value.substring(value.indexOf(this.prefix) + this.prefix.length());
                show = true;
            }

            if (show) {
                boolean wasActive = this.isActive();
                // setText runs with active cleared and the previous state restored afterwards, and
                // only then does the cursor move to the end.
                super.active = false;
                this.setText(value);
                super.active = wasActive;
                this.moveToEnd();
                this.updating = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setText2(String value) {
        try {
            this.text2 = value;
            this.prefix = "";
            boolean wasActive = this.isActive();
            super.active = false;
            this.setText(value);
            super.active = wasActive;
            this.moveToEnd();
            this.updating = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getText2() {
        return this.text2;
    }

    /**
     * Showing puts the stored hint into the field and clears text2, but only when text2 is
     * non-empty. Hiding just clears text2.
     */
    public void setPlaceholderShown(boolean visible) {
        if (visible) {
            if (this.text2 != null && this.text2.length() > 0) {
                boolean wasActive = this.isActive();
                super.active = false;
                this.setText(this.hint);
                super.active = wasActive;
                this.moveToEnd();
                this.text2 = "";
            }
        } else if (this.text2 != null && this.text2.length() > 0) {
            this.text2 = "";
        }

    }

    public void setClearShown(boolean visible) {
        this.clearShown = visible;
    }

    protected synchronized void paintBase(GraphicsContext g) {
        // Colors reload only when Config.name refers to a different object, and only these three
        // groups reload. The background and outline colors are never reloaded here.
        if (this.textColorKey != Config.name) {
            this.textColor = Config.width;
            this.textColorKey = Config.name;
        }

        if (this.cursorColorKey != Config.name) {
            this.cursorColor = Config.maxItems;
            this.cursorColorKey = Config.name;
        }

        if (this.dropdownColorKey != Config.name) {
            this.dropdownBackground = Config.colorDepth;
            this.dropdownBorder = Config.height;
            this.dropdownColorKey = Config.name;
        }

        if (!this.backgroundHidden) {
            // A dirty field that is not active gets Config.colorDepth as its fill and, further
            // down, the bitwise complement of its text color.
            if (this.dirty && !this.active) {
                g.setColor(Config.colorDepth);
            } else {
                g.setColor(this.backgroundColor3);
            }

            g.fillRect(2, 2, this.width - 4, this.height - 4);
            g.setColor(this.outlineColor);
            g.drawRect(0, 0, this.width, this.height);
        }

        // Centers the inner area in the field; for example, width 100 with super.height3 at 92
        // gives offsetX 4.
        int offsetX = (this.width - super.height3) / 2;
        int offsetY = (this.height - super.scrollOffset) / 2;
        int clipWidth = super.height3;
        int clipHeight = super.scrollOffset;
        String text = null;
        int textColor;
        if (this.dirty && !this.active) {
            textColor = ~this.textColor;
        } else {
            textColor = this.textColor;
        }

        // Text is drawn only when the layout data for the current mode exists. It is drawn inside
        // a clip that is restored afterwards.
        if ((this.multiline && this.lineIndex != null) || (!this.multiline && this.displayText != null)) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            g.clipRect(offsetX, offsetY, clipWidth, clipHeight);
            g.setColor(textColor);
            if (this.multiline) {
                if (this.multiLine) {
                    // Draws one rule per full line step. For example, height 40, line height 12
                    // and spacing 2 give two rules, at y 15 and y 29.
                    int lineCount = this.height / (this.font.lineHeight() + this.lineSpacing);
                    if (this.dirty) {
                        g.setColor(this.focusLineColor);
                    } else {
                        g.setColor(this.lineColor);
                    }

                    for (int line = 0; line < lineCount; ++line) {
                        int lineTop = (line + 1) * (this.font.lineHeight() + this.lineSpacing) + 1;
                        g.drawLine(offsetX, lineTop, offsetX + clipWidth, lineTop);
                    }

                    g.setColor(textColor);
                }

                int startLine = this.firstLine;
                // Element 0 of lineIndex is the whole text. Each later element is an int[] whose
                // first two values pass one line's range to drawStringInBox.
                text = (String) this.lineIndex.get(0);

                // Drawing starts at firstLine and stops once a line would begin below the clip.
                // With a step of 14 and clipHeight 40, lines are drawn at 0, 14 and 28.
                for (int line = startLine; line < this.lineIndex.size() - 1; ++line) {
                    int lineTop = (line - startLine) * (this.font.lineHeight() + this.lineSpacing);
                    if (lineTop > clipHeight - 1) {
                        break;
                    }

                    int[] bounds = (int[]) this.lineIndex.get(line + 1);
                    this.font.drawStringInBox(g, text, bounds[0], bounds[1], offsetX, offsetY + lineTop, 20);
                }
            } else {
                if (this.multiLine) {
                    if (this.dirty) {
                        g.setColor(this.focusLineColor);
                    } else {
                        g.setColor(this.lineColor);
                    }

                    int lineY = this.font.lineHeight() + 2 + 1;
                    g.drawLine(offsetX, lineY, offsetX + clipWidth, lineY);
                    g.setColor(this.textColor);
                }

                if (this.active) {
                    // While active, the marked text2 area is filled with a fixed color starting
                    // after the prefix width, and the text is then drawn over it.
                    if (this.text2 != null && this.text2.length() > 0) {
                        g.setColor(14737632);
                        g.fillRect(this.scrollX + offsetX + this.font.stringWidth(this.prefix), 0, this.scrollX + offsetX + this.font.stringWidth(this.text2), this.height);
                    }

                    g.setColor(this.textColor);
                    this.font.drawString2(g, this.displayText, this.scrollX + offsetX, this.height / 2, 6);
                } else {
                    this.font.drawString2(g, this.displayText, offsetX, this.height / 2, 6);
                }
            }

            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }

        // The cursor is two adjacent one-pixel vertical lines, one font line tall.
        if (this.active && this.cursorVisible) {
            if (this.multiline) {
                if (this.lineIndex != null) {
                    try {
                        // This is the cursor's line within lineIndex. An empty line (second bound
                        // 0) puts the cursor at x 0. If the index runs past the list, the catch
                        // below skips the cursor for this paint.
                        int lineNumber = this.firstLine + this.cursorLineOffset;
                        int[] cursorBounds = (int[]) this.lineIndex.get(lineNumber + 1);
                        int cursorX;
                        if (cursorBounds[1] == 0) {
                            cursorX = 0;
                        } else {
                            try {
                                cursorX = this.font.measureSubstring(text, cursorBounds[0], this.cursorPos - cursorBounds[0]);
                            } catch (StringIndexOutOfBoundsException e) {
                                int[] previousBounds = (int[]) this.lineIndex.get(lineNumber);
                                cursorX = this.font.measureSubstring(text, previousBounds[0], this.cursorPos - previousBounds[0]);
                                --this.cursorLineOffset;
                            }
                        }

                        int cursorY = this.cursorLineOffset * (this.font.lineHeight() + this.lineSpacing);
                        g.setColor(this.cursorColor);
                        g.drawLine(this.scrollX + offsetX + cursorX - 1, 3 + cursorY, this.scrollX + offsetX + cursorX - 1, 3 + cursorY + this.font.lineHeight() - 1);
                        g.drawLine(this.scrollX + offsetX + cursorX, 3 + cursorY, this.scrollX + offsetX + cursorX, 3 + cursorY + this.font.lineHeight() - 1);
                    } catch (IndexOutOfBoundsException e) {
                    }
                } else {
                    g.setColor(this.cursorColor);
                    g.drawLine(this.scrollX + offsetX - 1, 3, this.scrollX + offsetX - 1, 3 + this.font.lineHeight() - 1);
                    g.drawLine(this.scrollX + offsetX + 0, 3, this.scrollX + offsetX + 0, 3 + this.font.lineHeight() - 1);
                }
            } else if (this.displayText != null) {
                // In a single-line field, the cursor x is the width of displayText up to
                // cursorPos, and the cursor is vertically centered like the text.
                int textWidth = this.font.measureSubstring(this.displayText, 0, this.cursorPos);
                g.setColor(this.cursorColor);
                g.drawLine(this.scrollX + offsetX + textWidth - 1, (this.height - this.font.lineHeight()) / 2, this.scrollX + offsetX + textWidth - 1, (this.height - this.font.lineHeight()) / 2 + this.font.lineHeight() - 1);
                g.drawLine(this.scrollX + offsetX + textWidth, (this.height - this.font.lineHeight()) / 2, this.scrollX + offsetX + textWidth, (this.height - this.font.lineHeight()) / 2 + this.font.lineHeight() - 1);
            } else {
                g.setColor(this.cursorColor);
                g.drawLine(this.scrollX + offsetX - 1, (this.height - this.font.lineHeight()) / 2, this.scrollX + offsetX - 1, (this.height - this.font.lineHeight()) / 2 + this.font.lineHeight() - 1);
                g.drawLine(this.scrollX + offsetX + 0, (this.height - this.font.lineHeight()) / 2, this.scrollX + offsetX + 0, (this.height - this.font.lineHeight()) / 2 + this.font.lineHeight() - 1);
            }
        }

        // By default the label box sits above the field; with clearButtonHeight 16, buttonY is
        // -14.
        int buttonY = -clearButtonHeight + 2 + this.verticalOffset;
        int labelY = 2 - (clearButtonHeight + textFont.lineHeight()) / 2 + this.verticalOffset;
        // Too close to the top of the screen: show the label below the field instead
        if (this.getAbsoluteY() + buttonY < 40 && this.clearShown) {
            // For example, a field at absolute y 30 with buttonY -14 gives 16, which is under 40,
            // so the box moves to y 20. This happens only while clearShown is true.
            buttonY = clearButtonHeight - 2 + 6;
            labelY = 2 + (clearButtonHeight + textFont.lineHeight()) / 2 + 6;
        }

        // The box is drawn only while the field is active and the mode hooks have set a label.
        // onDeactivated clears the label, which hides the box.
        if (this.active && this.clearLabel != null && this.clearEnabled) {
            g.setColor(this.clearButtonFill);
            g.fillRect(this.width - clearButtonWidth, buttonY, clearButtonWidth, clearButtonHeight);
            g.setColor(this.clearButtonBorder);
            g.drawRect(this.width - clearButtonWidth, buttonY, clearButtonWidth, clearButtonHeight);
            g.setColor(this.clearIconColor);
            textFont.drawString2(g, this.clearLabel, this.width - clearButtonWidth / 2, labelY, 17);
        }

    }

    /**
     * While the character list is open, mapped keys 2 and 5 move the selection and key 8 inserts
     * the selected character, each consuming the event. The right soft key closes the list. Any
     * other key, and every key while the list is closed, goes to the inherited handler.
     */
    public boolean isLoaded(int event) {
        if (this.menuOpen) {
            switch(Platform.mapKey(event)) {
                case 2:
                    this.menu.selectPrevious();
                    return true;
                case 5:
                    this.menu.selectNext();
                    return true;
                case 8:
                    char c = 0;
                    // In a multi-line field with input type 0, the first item inserts a newline
                    // instead of its own character.
                    if (this.multiline && this.getInputType() == 0 && this.menu.getSelectedIndex() == 0) {
                        c = 10;
                    } else {
                        c = ((String)this.menu.getSelectedItem()).charAt(0);
                    }

                    this.insertChar(c);
                    return true;
            }

            if (event == Platform.softKeyRight) {
                this.cancelMultiTap();
                this.multiTapPending = false;
                return true;
            }
        }

        return super.isLoaded(event);
    }

    /**
     * This and onModeChanged both set the label to the mode name at the given index, so an index
     * outside modeNames throws.
     */
    protected final void setCursorIndex(int index) {
        this.clearLabel = modeNames[index];
    }

    protected final void onModeChanged(int mode) {
        this.clearLabel = modeNames[mode];
    }

    protected final void onDeactivated() {
        this.clearLabel = null;
    }

    protected final void showKeyChars(char[] chars) {
        // The list is rebuilt on every call and placed along the bottom of the container at full
        // width, with one item per character. Setting menuOpen then routes keys to it in isLoaded.
        this.menu = new CarouselList(1, 0, 0, 20, 20, 0, 15, menuFont, false);
        this.menu.setBackgroundColor(this.dropdownBackground);
        this.menu.setColor(this.dropdownBorder);
        this.menu.setBackground(this.dropdownBackground, (byte)80);
        this.menu.x = 0;
        this.menu.y = this.container.getHeight() - this.menu.getHeight();
        this.menu.setSize(this.container.getWidth(), this.menu.getHeight());

        for(int index = 0; index < chars.length; ++index) {
            this.menu.addItem(String.valueOf(chars[index]));
        }

        this.container.addComponent(this.menu);
        this.menu.show();
        this.menuOpen = true;
    }

    protected final void cancelMultiTap() {
        // Acts only while the list is still in the container. It then hides, removes and drops the
        // list and clears menuOpen.
        if (this.menu != null && this.container.indexOf2(this.menu) != -1) {
            this.menu.hide();
            this.container.removeComponent(this.menu);
            this.menu = null;
            this.menuOpen = false;
        }
    }

    public final void setFont(TextMeasurer font) {
        super.setFont(font);
        // Re-applies the current cursor color through scrollToCursor, which also records
        // Config.name so the color survives the next paint.
        this.scrollToCursor(this.cursorColor);
    }

    /**
     * Sets the cursor color and ties it to the current Config.name.
     */
    public final void scrollToCursor(int color) {
        this.cursorColor = color;
        this.cursorColorKey = Config.name;
    }

    public final void setTextColor(int color) {
        this.textColor = color;
        this.textColorKey = Config.name;
    }

    /**
     * These two colors are not tied to Config.name, so paintBase never overwrites them.
     */
    public final void setBackgroundColors(int fillColor, int outlineColor) {
        this.backgroundColor3 = fillColor;
        this.outlineColor = outlineColor;
    }

    public void setDropdownColors(int background, int border) {
        this.dropdownBackground = background;
        this.dropdownBorder = border;
        this.dropdownColorKey = Config.name;
    }

    public void setClearButtonColors(int fillColor, int borderColor) {
        this.clearButtonFill = fillColor;
        this.clearButtonBorder = borderColor;
    }

    public void setClearIconColor(int iconColor) {
        this.clearIconColor = iconColor;
    }

    public void setBackgroundHidden(boolean hidden) {
        this.backgroundHidden = hidden;
    }

    /**
     * showLines sets multiLine, which draws ruled lines in both layouts. The first color is used
     * while the field is dirty and the second otherwise.
     */
    public void setSelectionLines(boolean showLines, int focusLineColor, int unfocusedLineColor) {
        this.multiLine = showLines;
        this.focusLineColor = focusLineColor;
        this.lineColor = unfocusedLineColor;
    }
}
