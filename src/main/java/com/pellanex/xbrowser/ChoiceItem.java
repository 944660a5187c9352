/*
 * Models one settings row in one of three modes: pick from a list of strings, step an integer
 * between bounds, or act as a tick box that clears its siblings when checked. The setters keep a
 * cached, ellipsized valueText in step with the current choice, number or caption, and paint draws
 * from that cache. The value field also works as a mode flag. List items store
 * SettingsScreen.getMaxValue() there, which keeps editing off in setFocused and makes both key
 * handlers ignore input.
 */
package com.pellanex.xbrowser;

import unnamed.TextUtils;
import unnamed.Widget;
import unnamed.GraphicsContext;
import unnamed.Platform;
import unnamed.BitmapImage;

// 设置项（列表选择、数值调节或勾选）
class ChoiceItem extends Widget {
    // 缓存图标 显示文本 值文本 提示文本 单位
    private BitmapImage icon;
    private String label;
    private String valueText;
    private String caption;
    private String suffix;
    // Choices
    private String[] choices;
    // Choices 选项索引/值/最小/最大/步进大小
    private int selectedIndex;
    private int value;
    private int minValue;
    private int maxValue;
    private int step;
    // 使能状态 选择状态 聚焦状态 编辑状态 选项标识 符号标识
    private boolean enabled2;
    private boolean checked;
    private boolean focused;
    private boolean editing;
    private boolean checkable;
    private boolean showArrow;
    // 依赖 菜单
    private ItemMenu parent;
    // 依赖 设置
    private final SettingsScreen theme;

    /**
     * List or tick-box form. The label must be ellipsized before setSelectedIndex runs, because
     * the value-text budget subtracts the label's pixel width. The icon must be non-null, since
     * its height sets the row height.
     */
    private ChoiceItem(SettingsScreen theme, BitmapImage icon, String text, String choices2[], int selectedIndex, ItemMenu parent, boolean checkable, boolean showArrow) {
        super(0, 0, 0, SettingsScreen.getBarWidth(theme), icon.getSourceHeight());
        this.theme = theme;
        this.enabled2 = true;
        this.showArrow = true;
        this.icon = icon;
        // The label budget is the width minus 43 pixels, so a 240-pixel bar cuts the label to 197
        // pixels with a '..' tail.
        this.label = TextUtils.ellipsize(BrowserUi.cell0x8, text, (this.width - 18) - 25, "..");
        this.choices = choices2;
        this.parent = parent;
        this.checkable = checkable;
        this.showArrow = showArrow;
        this.value = SettingsScreen.getMaxValue();
        setFocused(false);
        setSelectedIndex(selectedIndex);
        this.editing = false;
    }

    private ChoiceItem(SettingsScreen theme, BitmapImage icon, String text, int value, int minValue, int maxValue, int step, String suffix, ItemMenu parent) {
        this(theme, icon, text, value, minValue, maxValue, step, suffix, parent, true);
    }

    /**
     * Numeric form. value is first clamped with the argument bounds, then setValue clamps again
     * against the stored bounds and builds valueText with the suffix. With choices null and
     * checkable false, paint shows no tick and no side arrow unless a caption is set later.
     */
    private ChoiceItem(SettingsScreen theme, BitmapImage icon, String text, int value, int minValue, int maxValue, int step, String suffix, ItemMenu parent, boolean showArrow) {
        super(0, 0, 0, SettingsScreen.getBarWidth(theme), icon.getSourceHeight());
        this.theme = theme;
        this.enabled2 = true;
        this.showArrow = true;
        this.icon = icon;
        this.label = TextUtils.ellipsize(BrowserUi.cell0x8, text, (this.width - 18) - 25, "..");
        this.value = Math.max(minValue, Math.min(maxValue, value));
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.suffix = suffix;
        this.parent = parent;
        this.showArrow = showArrow;
        this.choices = null;
        this.checkable = false;
        setFocused(false);
        setValue(value);
        this.editing = false;
        this.enabled2 = true;
    }

    private void setEnabled2(boolean enabled) {
        this.enabled2 = enabled;
    }

    /**
     * Resizes the widget to the icon. The label and value text keep their earlier ellipsized
     * widths until a text setter runs again.
     */
    private void setIcon(BitmapImage icon) {
        this.icon = icon;
        setSize(icon.getSourceWidth(), icon.getSourceHeight());
    }

    /**
     * Ignored while disabled. Editing starts when the item gains focus, except for list items
     * holding the sentinel value, and always ends when it loses focus.
     */
    private void setFocused(boolean focused) {
        if (this.enabled2) {
            this.focused = focused;
            if (!this.focused || this.value == SettingsScreen.getMaxValue()) {
                this.editing = false;
            } else {
                this.editing = true;
            }
        }
    }

    /**
     * Ignored while disabled. Example: min 0, max 10, suffix "%" and input 12 clamp to 10, and
     * valueText becomes "10%" if it fits.
     */
    private void setValue(int value) {
        if (this.enabled2) {
            this.value = Math.max(this.minValue, Math.min(this.maxValue, value));
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(this.value);
            if (this.suffix == null) {
                this.suffix = "";
            }
            stringBuffer.append(this.suffix);
            String text = stringBuffer.toString();
            // The budget is the width minus 60 minus the label width, so a 240-pixel row with an
            // 80-pixel label leaves 100 pixels.
            this.valueText = TextUtils.ellipsize(BrowserUi.cell0x8, text, ((((this.width - 18) - 17) - BrowserUi.cell0x8.stringWidth(this.label)) - 19) - 6, "..");
        }
    }

    private void setCaption(String caption) {
        if (this.enabled2) {
            // Both fields are cleared first, so a null caption leaves no value text and paint
            // skips the value and its arrows.
            this.caption = null;
            this.valueText = null;
            this.caption = caption;
            if (this.caption != null) {
                int maxTextWidth = ((((this.width - 18) - 17) - BrowserUi.cell0x8.stringWidth(this.label)) - 19) - 6;
                if (this.width > 0) {
                    this.valueText = TextUtils.ellipsize(BrowserUi.cell0x8, this.caption, maxTextWidth, "..");
                }
            }
        }
    }

    private void setSelectedIndex(int index) {
        // The index is stored even when choices is null. For list items it must be a valid index
        // into choices, since no bounds check is made.
        this.selectedIndex = index;
        if (this.choices != null) {
            int maxTextWidth = ((((this.width - 18) - 17) - BrowserUi.cell0x8.stringWidth(this.label)) - 19) - 6;
            this.valueText = TextUtils.ellipsize(BrowserUi.cell0x8, this.choices[index], maxTextWidth, "..");
        }
    }

    // 勾选本项并取消同组其他项
    private void checkExclusive() {
        // Only enabled tick-box items react. Siblings come from the parent's item list if it has
        // one, otherwise from the parent's own components. Each sibling is cast to ChoiceItem, so
        // those containers must hold only ChoiceItem objects.
        if (this.enabled2 && this.checkable) {
            this.checked = true;
            if (this.parent != null) {
                if (ItemMenu.getItemList(this.parent) != null) {
                    for (int i = 0; i < ItemMenu.getItemList(this.parent).getComponentCount(); i++) {
                        ChoiceItem item = (ChoiceItem) ItemMenu.getItemList(this.parent).getComponent(i);
                        if (item != this) {
                            item.checked = false;
                        }
                    }
                } else {
                    for (int i2 = 0; i2 < this.parent.getComponentCount(); i2++) {
                        ChoiceItem subItem = (ChoiceItem) this.parent.getComponent(i2);
                        if (subItem != this) {
                            subItem.checked = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean update() {
        return false;
    }

    @Override
    protected void paint(GraphicsContext g) {
        if (this.icon != null) {
            this.icon.draw(g, 0, 0, 20);
        }
        // Focused text uses a fixed colour and unfocused text the theme colour. A disabled item
        // overrides either with the theme's alternate colour.
        g.setColor(this.focused ? 16777215 : SettingsScreen.getItemTextColor(this.theme));
        if (!this.enabled2) {
            g.setColor(SettingsScreen.getItemTextColorAlt(this.theme));
        }
        BrowserUi.cell0x8.drawString2(g, this.label, 10, this.height / 2, 6);
        if (this.valueText != null) {
            // The right-edge arrow appears only on non-tick items with showArrow set and a list or
            // caption. It uses the full icon when focused and the scaled one otherwise.
            if (!this.checkable && this.showArrow && (this.choices != null || this.caption != null)) {
                (!this.focused ? SettingsScreen.getNextIconScaled(this.theme) : SettingsScreen.getNextIcon(this.theme)).draw(g, this.width - 7, this.height / 2, 10);
            }
            // Value text ends 25 pixels from the right on tick-box items, leaving room for the
            // tick, and 19 pixels otherwise.
            int x = this.width - (this.checkable ? 25 : 19);
            BrowserUi.cell0x8.drawString2(g, this.valueText, x, this.height / 2, 10);
            // While editing, one arrow sits 5 pixels right of the value text and a second, drawn
            // via drawWithAlpha, sits 5 pixels left of its start.
            if (this.editing) {
                SettingsScreen.getNextIcon(this.theme).draw(g, x + 5, this.height / 2, 6);
                SettingsScreen.getNextIcon(this.theme).drawWithAlpha(g, (x - BrowserUi.cell0x8.stringWidth(this.valueText)) - 5, this.height / 2, 2, 10);
            }
        }
        if (this.checkable) {
            (!this.checked ? SettingsScreen.getTickedIconScaled(this.theme) : SettingsScreen.getTickedIcon(this.theme)).draw(g, this.width - 7, this.height / 2, 10);
        }
    }

    // 设置选项切换
    public boolean keyPressed(int keyCode) {
        // List items hold the sentinel, so every key is left unhandled for the caller.
        if (this.value == SettingsScreen.getMaxValue()) {
            return false;
        }
        int gameAction = BrowserUtils.translateKey(keyCode);
        // While editing, action 5 adds step and 2 subtracts it, and setValue clamps the result.
        // With value 9, step 2 and max 10, action 5 gives 11, which is stored as 10. The key
        // counts as handled even when the value can't move.
        if (this.editing && (gameAction == 2 || gameAction == 5)) {
            int oldValue = this.value;
            int newValue = this.value + (gameAction == 5 ? this.step : -this.step);
            if (newValue != oldValue) {
                setValue(newValue);
            }
            return true;
        } else if (gameAction == 8) {
            this.editing = !this.editing;
            return true;
        } else if (!this.editing || keyCode != Platform.softKeyRight) {
            return false;
        } else {
            this.editing = false;
            return true;
        }
    }

    // 设置选项切换
    public boolean keyRepeated(int keyCode) {
        if (this.value == SettingsScreen.getMaxValue()) {
            return false;
        }
        int gameAction = BrowserUtils.translateKey(keyCode);
        // Only the stepping actions repeat, so holding the toggle key does not flip editing back
        // and forth.
        if (gameAction == 2 || gameAction == 5) {
            return keyPressed(keyCode);
        }
        return false;
    }

    /**
     * Package-level entry to the private constructor. The marker argument only tells the overloads
     * apart.
     */
    ChoiceItem(SettingsScreen theme, BitmapImage icon, String text, String[] choices, int selectedIndex, ItemMenu parent, boolean checkable, boolean showArrow, CtorMarker marker) {
        this(theme, icon, text, choices, selectedIndex, parent, checkable, showArrow);
    }

    /**
     * Static forwarders give package code access to private members, and the private setters' own
     * checks still apply.
     */
    static void setIcon(ChoiceItem item, BitmapImage icon) {
        item.setIcon(icon);
    }

    ChoiceItem(SettingsScreen theme, BitmapImage icon, String text, int value, int minValue, int maxValue, int step, String suffix, ItemMenu parent, CtorMarker marker) {
        this(theme, icon, text, value, minValue, maxValue, step, suffix, parent);
    }

    static void setCaption(ChoiceItem item, String caption) {
        item.setCaption(caption);
    }

    static String getLabel(ChoiceItem item) {
        return item.label;
    }

    static void setFocused(ChoiceItem item, boolean focused) {
        item.setFocused(focused);
    }

    static String[] getChoices(ChoiceItem item) {
        return item.choices;
    }

    static void checkExclusive(ChoiceItem item) {
        item.checkExclusive();
    }

    static int getSelectedIndex(ChoiceItem item) {
        return item.selectedIndex;
    }

    static void setSelectedIndex(ChoiceItem item, int selectedIndex) {
        item.setSelectedIndex(selectedIndex);
    }

    static void setEnabled(ChoiceItem item, boolean enabled) {
        item.setEnabled2(enabled);
    }

    static void setValue(ChoiceItem item, int value) {
        item.setValue(value);
    }

    static int getValue(ChoiceItem item) {
        return item.value;
    }
}
