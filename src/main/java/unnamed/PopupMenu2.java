package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

/**
 * PopupMenu class represents and manages the appearance and operations of a
 * popup menu.
 */
public class PopupMenu2 extends AbstractAnimatedWidget {

    //==========================================================================
    //  Constants.
    //==========================================================================
    /**
     * The key code that closes the menu.
     */
    public static int exitKey = Platform.softKeyLeft;

    //==========================================================================
    //  Instance variables - fields/objects supplied by the user.
    //==========================================================================
    /**
     * The vector of Candidate objects in the list box.
     */
    private ObjectList items;

    /**
     * The parent menu object.
     */
    private PopupMenu2 parent;

    /**
     * The next sub menu object.
     */
    private PopupMenu2 submenu;

    /**
     * The item prefix number.
     */
    private int numberBase;

    //==========================================================================
    //  Instance variables - fields used to store current internal state.
    //==========================================================================
    /**
     * Counter number for item prefix.
     */
    private int itemCounter;

    /**
     * The index of currently selected item in the menu.
     */
    private int selectedIndex;

    /**
     * The index of currently focused item in the menu.
     */
    private int focusIndex;

    /**
     * Reference to scrolling animation.
     */
    private CurveMotion scrollAnim;

    /**
     * Specify whether to wrap selection while moving around.
     */
    private boolean wrap;

    //==========================================================================
    //  Instance variables - preferences from theme files.
    //==========================================================================
    /**
     * The border padding value in pixels.
     */
    private int padding = 8;

    /**
     * The vertical padding value in pixels.
     */
    private int vPadding = 4;

    /**
     * The gap between each line of text in pixels.
     */
    private int gap = 6;

    /**
     * The gap between the label and the icon of the submenu in pixels.
     */
    private int iconGap = 6;

    /**
     * The width of the arrow in pixels.
     */
    private int arrowWidth = 6;

    /**
     * The item renderer associated to menu path items.
     */
    private TextMeasurer itemRenderer;

    /**
     * The text renderer for number icon of the menu items.
     */
    private TextMeasurer glyphRenderer;

    /**
     * The color of the highlighted text.
     */
    private int highlightColor;

    /**
     * The color of the icon text.
     */
    private int iconColor;

    /**
     * Specify whether to enable selected item highlight.
     */
    private boolean highlightSelected;

    /**
     * The background color of popup menu.
     */
    private int backgroundColor4;

    /**
     * The fill color of popup menu.
     */
    private int fillColor;

    /**
     * The background transparent level.
     */
    private byte transitionDuration = 0x42;

    /**
     * The cached translucent background image.
     */
    private BitmapImage backdrop;

    /**
     * The highlight color of selected popup menu item.
     */
    private int selectedColor;

    /**
     * The title image of popup menu.
     */
    private BitmapImage title;

    /**
     * The border color of this widget.
     */
    private int dividerColor = 0x00808080;

    /**
     * The brush color for text.
     */
    private int textColor = 0x00C2C2C2;

    /**
     * The vertical offset of the selected item.
     */
    private int scrollOffset;

    /**
     * The x coordinate of the icon.
     */
    private int iconX;

    /**
     * The size of the number icon.
     */
    private int iconSize;

    /**
     * The x coordinate of the arrow.
     */
    private int arrowX;

    /**
     * The x anchor of the menu.
     */
    private int anchorX2;

    /**
     * The y anchor of the menu.
     */
    private int anchorY2;

    /**
     * The placement of the menu element.
     */
    private int placement;

    /**
     * The animation object applied as the opening / closing effect.
     */
    private CurveMotion openEffect;

    /**
     * Whether the running effect is the opening one.
     */
    private boolean opened;

    /**
     * The closing state flag.
     */
    private boolean closing = false;

    /**
     * Constructor.
     *
     */
    public PopupMenu2(int numberBase, final TextMeasurer itemRenderer,
            final TextMeasurer glyphRenderer,
            int highlightColor, int iconColor, boolean highlightSelected, boolean wrap,
            final int backgroundColor4, final int fillColor,
            byte transitionDuration, int selectedColor,
            final BitmapImage title, int padding, int vPadding, int gap, int iconGap, int arrowWidth, int dividerColor) {
        super(1, 0, 0, 0, 0);
        this.numberBase = numberBase;
        this.itemRenderer = itemRenderer;
        this.glyphRenderer = glyphRenderer;
        this.highlightColor = highlightColor;
        this.iconColor = iconColor;
        this.highlightSelected = highlightSelected;
        this.wrap = wrap;
        this.backgroundColor4 = backgroundColor4;
        this.fillColor = fillColor;
        this.transitionDuration = transitionDuration;
        this.selectedColor = selectedColor;
        this.title = title;
        this.padding = padding;
        this.vPadding = vPadding;
        this.gap = gap;
        this.iconGap = iconGap;
        this.arrowWidth = arrowWidth;
        this.dividerColor = dividerColor;
        // initialize
        textColor = 0x00C2C2C2;
        items = new ObjectList();
        itemCounter = 0;
        parent = null;
        submenu = null;
        focusIndex = 0;
        selectedIndex = 0;
        placement = 8193;
    }

    /**
     * Adds a new popup menu item.
     *
     * @param priority the candidate priority, -1 for a separator
     * @param label the candidate label
     * @param count the candidate key
     * @param owner the sub menu object
     * @param isSelected whether the item is selectable
     */
    public void addItem(int priority, final String label, int count, PopupMenu2 owner, boolean isSelected) {
        // A separator takes no prefix number, skips the duplicate checks and leaves itemCounter
        // unchanged, so numbering stays continuous across separators.
        if(priority == -1) {
            Candidate item = new Candidate(this, -1, null, -1, null, false, null);
            items.add(item);
        } else {
            // A label or key already used by another item is rejected. A key of -1 never counts as
            // a duplicate.
            if(findItem(label) != -1 || findItemByKey(count) != -1) {
                throw ExceptionConstants.illegalArgument;
            }
            if(owner != null) {
                // The parent link lets closeMenu walk back up from a submenu.
                owner.parent = this;
            }
            String countStr = "";
            String convStr;
            // With numberBase -1 the prefix comes from the low 16 bits of the key. ASCII '0'..'9'
            // (0x30..0x39) give their digit, so 0x35 gives "5"; any other value is used as the
            // character itself. Otherwise prefixes run numberBase, numberBase+1, ... over
            // non-separator items only, so base 1 with two earlier items gives "3".
            if(-1 == numberBase) {
                int tmpCount = count & 0xffff;
                if(0x30 <= tmpCount && 0x39 >= tmpCount) {
                    int tmpVal = tmpCount - 0x30;
                    convStr = Integer.toString(tmpVal);
                } else {
                    char ch = (char) tmpCount;
                    convStr = String.valueOf(ch);
                }
            } else {
                convStr = Integer.toString(numberBase + itemCounter);
            }
            // The stored caption is the prefix, a dot and the label, e.g. "3.Open".
            String caption = new StringBuffer().append(convStr).append(".").append(label).toString();
            Candidate item = new Candidate(this, priority, caption, count, owner, isSelected, null);
            items.add(item);
            itemCounter++;
        }
        // Forces the background image to be recreated.
        backdrop = null;
    }

    /**
     * Removes all items and resets the menu state.
     */
    public void applyAnchor() {
        // Numbering restarts at numberBase for items added afterwards, and the backdrop is rebuilt
        // on the next show.
        items.clear();
        backdrop = null;
        parent = null;
        submenu = null;
        itemCounter = 0;
        focusIndex = 0;
        selectedIndex = 0;
    }

    /**
     * Measure the size of the menu.
     *
     * @param x the x coordinate of the anchor
     * @param y the y coordinate of the anchor
     * @param align the placement of the menu relative to the anchor
     */
    public void measure(int x, int y, int align) {
        placement = align;
        anchorX2 = x;
        anchorY2 = y;
        int labelWidth = 0;
        // Two vertical paddings, plus, with a title, its height, a gap, the 1 px divider and
        // another gap, in the order paint draws them. With vPadding 4, title 20 and gap 6 this
        // gives 8 + 33 = 41 before any rows.
        int height = vPadding + vPadding + ((title == null) ? 0 : (title.getSourceHeight() + gap + gap + 1));
        boolean hasIcons = false;
        boolean hasDoubleIcons = false;
        boolean hasMenus = false;
        // Calculates the size of the menu.
        iconSize = glyphRenderer.lineHeight() + 4;
        for(int i = 0; i < items.size(); i++) {
            Candidate item = (Candidate) items.get(i);
            if(Candidate.priorityOf(item) == -1) {
                // Separators take 3 px and other rows lineHeight + gap. paint and itemOffset use
                // the same sizes, so all three must change together.
                height = height + 3;
            } else {
                height = height + itemRenderer.lineHeight() + gap;
                if(itemRenderer.stringWidth(Candidate.labelOf(item)) > labelWidth) {
                    labelWidth = itemRenderer.stringWidth(Candidate.labelOf(item));
                }
                if(Candidate.countOf(item) != -1) {
                    hasIcons = true;
                    // Non-zero upper 16 bits mean the row shows two icons, a '#' box before the
                    // character box, so the icon column needs room for two.
                    if((Candidate.countOf(item) & 0xffff0000) != 0) {
                        hasDoubleIcons = true;
                    }
                }
                if(Candidate.ownerOf(item) != null) {
                    hasMenus = true;
                }
            }
        }
        // Numberless menus draw no icons, matching the check in paint.
        if(-1 == numberBase) {
            hasIcons = false;
            hasDoubleIcons = false;
        }
        // Example: label 80, padding 8, one icon of 16 with iconGap 6, and a submenu arrow of 6
        // give 80 + 16 + 22 + 12 = 130.
        int width = labelWidth + padding + padding
                + (hasIcons ? (hasDoubleIcons ? iconSize + iconGap + iconSize + iconGap : iconSize + iconGap) : 0)
                + (hasMenus ? arrowWidth + iconGap : 0);
        if(title != null) {
            width = Math.max(width, title.getSourceWidth() + padding + padding);
        }
        if(hasIcons) {
            iconX = padding + labelWidth + iconGap;
        }
        // The arrow sits right-aligned inside the right padding, after any widening for the title.
        arrowX = width - padding - arrowWidth;
        // Sets the size.
        setSize(width, height);
    }

    /**
     * Positions the menu on screen and starts the opening effect.
     */
    protected final boolean needsReload() {
        if(items.size() == 0) {
            throw ExceptionConstants.illegalArgument;
        }
        // The 9 px added to each size is the margin used by all the screen-edge checks below.
        int screenWidthEx = width + 9;
        int screenHeightEx = height + 9;
        // Check for screen boundaries.
        if(container != null) {
            switch(placement) {
                // Above the anchor: if the menu plus margin does not fit over it, the menu flips
                // below. The stored placement changes too, which reverses the opening effect.
                // Horizontally the menu moves left of the anchor when it would pass the right
                // edge.
                case 8193: // above the anchor
                    if(anchorY2 - screenHeightEx < 0) {
                        placement = 8194;
                        y = anchorY2;
                    } else {
                        y = anchorY2 - screenHeightEx;
                    }
                    if(anchorX2 + screenWidthEx > container.getWidth()) {
                        x = anchorX2 - screenWidthEx;
                    } else {
                        x = anchorX2;
                    }
                    break;
                case 8194: // below the anchor
                    // Below the anchor: the menu flips above when there is no room under it.
                    if(anchorY2 + screenHeightEx > container.getHeight()) {
                        placement = 8193;
                        y = anchorY2 - screenHeightEx;
                    } else {
                        y = anchorY2;
                    }
                    if(anchorX2 + screenWidthEx > container.getWidth()) {
                        x = anchorX2 - screenWidthEx;
                    } else {
                        x = anchorX2;
                    }
                    break;
                case 8195: // left of the anchor
                    if(anchorX2 - screenWidthEx < 0) {
                        placement = 8196;
                        x = anchorX2;
                    } else {
                        x = anchorX2 - screenWidthEx;
                    }
                    // Side placements centre the anchor on the first row. Gap 6 and line height 18
                    // put the top 12 px above the anchor.
                    y = anchorY2 - (gap + itemRenderer.lineHeight()) / 2;
                    if(y + screenHeightEx > container.getHeight()) {
                        // keep the menu above the bottom of the screen.
                        y = container.getHeight() - screenHeightEx - 5;
                    }
                    break;
                case 8196: // right of the anchor
                    if(anchorX2 + screenWidthEx > container.getWidth()) {
                        // Overflowing to the right: an anchor in the right half flips the menu to
                        // the left side, but no further left than x = 5. Otherwise the menu stays
                        // on the right side, pinned 5 px from the right edge.
                        if(anchorX2 > container.getWidth() / 2) {
                            placement = 8195;
                            x = Math.max(5, anchorX2 - screenWidthEx);
                        } else {
                            x = container.getWidth() - screenWidthEx - 5;
                        }
                    } else {
                        x = anchorX2;
                    }
                    y = anchorY2 - (gap + itemRenderer.lineHeight()) / 2;
                    if(y + screenHeightEx > container.getHeight()) {
                        // keep the menu above the bottom of the screen.
                        y = container.getHeight() - screenHeightEx - 5;
                    }
                    break;
                default:
                    break;
            }
        }
        // The translucent image exists only for levels 1..99. It is rebuilt here after addItem or
        // applyAnchor dropped it. paint draws it at those levels without a null check, so this
        // must run before a changed menu is painted.
        if(transitionDuration > 0 && transitionDuration < 100 && backdrop == null) {
            backdrop = ImageTransform.createFilledImage(width, height, backgroundColor4, transitionDuration);
        }
        // The previous effect is detached first, so only one opening effect is ever a child.
        removeChild(openEffect);
        // Side placements grow in width and the others in height. paint reads these current sizes
        // to reveal the menu.
        openEffect = new CurveMotion(1, 0, 0, 0,
                ((placement == 8195 || placement == 8196) ? width : 0),
                ((placement == 8194 || placement == 8193) ? height : 0),
                wrap ? 1 : 7, 0.0F, 0.0F);
        addChild(openEffect);
        // This tells update to call finishShow, not finishHide, when the effect ends.
        opened = true;
        // Selection starts on the first selectable item. -1 leaves no highlight and no offset.
        selectedIndex = findNextSelectable(-1, true, true);
        focusIndex = selectedIndex;
        if(selectedIndex != -1) {
            scrollOffset = itemOffset(selectedIndex);
        }
        return true;
    }

    /**
     * Paints the menu.
     */
    protected void paint(final GraphicsContext g) {
        if(items.size() == 0) {
            return;
        }
        g.setStrokeStyle(0);
        int px, py, clipW, clipH;
        if(openEffect != null) {
            // The revealed part grows away from the anchor. A left placement keeps its right edge
            // fixed, and an above placement keeps its bottom edge fixed.
            if(placement == 8195 || placement == 8196) {
                clipH = height;
                clipW = Math.min(openEffect.getCurrentX(), width);
                px = placement == 8195 ? width - clipW : 0;
                py = 0;
            } else {
                clipH = Math.min(openEffect.getCurrentY(), height);
                clipW = width;
                px = 0;
                py = placement == 8193 ? height - clipH : 0;
            }
            if(transitionDuration > 0 && transitionDuration < 100) {
                backdrop.drawRegion2(g, 0, 0, clipW, clipH, 0, px, py, 20);
            } else {
                g.setColor(backgroundColor4);
                g.fillRect(px, py, clipW, clipH);
            }
        } else {
            px = 0;
            py = 0;
            clipW = width;
            clipH = height;
            if(transitionDuration > 0 && transitionDuration < 100) {
                backdrop.draw(g, 0, 0, 20);
            } else {
                g.setColor(backgroundColor4);
                g.fillRect(px, py, clipW, clipH);
            }
        }
        // The frame is drawn at full size even while the body is still being revealed.
        BrowserUtils.drawFrame(g, 0, 0, width, height, false, BrowserUi.labelBorderFrames, 100);
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        if(openEffect != null) {
            // Content is clipped to the revealed area, inset by 2 px for the frame. Math.max keeps
            // the size non-negative in the first frames.
            g.clipRect(px + 2, py + 2, Math.max(0, clipW - 2 - 2), Math.max(0, clipH - 2 - 2));
        }
        int tempPosX = px + padding;
        int tempPosY = py + vPadding;
        if(title != null) {
            title.draw(g, tempPosX, tempPosY, 20);
            g.setColor(dividerColor);
            tempPosY += title.getSourceHeight() + gap;
            g.drawLine(0, tempPosY, width - 0, tempPosY);
            tempPosY += 1 + gap;
        }
        // Row pitch, equal to the per-row step in itemOffset, so scrollOffset lines the highlight
        // bar up with a row.
        int itemHeight = gap + itemRenderer.lineHeight();
        if(selectedIndex != -1) {
            g.setColor(selectedColor);
            g.fillRect(px + 0, tempPosY + scrollOffset, width - 0 - 0, itemHeight);
        }
        int arrowHeight = arrowWidth * 2;
        for(int i = 0; i < items.size(); i++) {
            Candidate item = (Candidate) items.get(i);
            int itemX = tempPosX;
            int itemY = tempPosY;
            if(Candidate.priorityOf(item) == -1) {
                g.setColor(dividerColor);
                g.drawLine(px + 0, tempPosY + 1, width - 0 - 1, tempPosY + 1);
                tempPosY = tempPosY + 3;
            } else {
                if(highlightSelected) {
                    // The focused row uses the inverted color, 0xFFFFFF minus the color; 0x3366CC
                    // becomes 0xCC9933.
                    g.setColor((i == focusIndex) ? 0x00FFFFFF - highlightColor : highlightColor);
                } else {
                    // Without focus highlighting, selectable items use highlightColor and the
                    // others textColor.
                    g.setColor(Candidate.isSelectedOf(item) ? highlightColor : textColor);
                }
                itemRenderer.drawString2(g, Candidate.labelOf(item), itemX, itemY + itemHeight / 2, 6);
                if(-1 != numberBase && -1 != Candidate.countOf(item)) {
                    int iconX1 = px + iconX;
                    int iconY1 = tempPosY + (itemHeight - iconSize) / 2;
                    int iconColor1 = highlightSelected ? ((i == focusIndex) ? (0x00FFFFFF - iconColor) : iconColor) : iconColor;
                    // With the upper 16 bits set, a '#' box is drawn first and the character box
                    // shifts right by one icon plus gap.
                    if((Candidate.countOf(item) & 0xffff0000) != 0) {
                        g.setColor(iconColor1);
                        g.fillRoundRect(iconX1, iconY1, iconSize, iconSize, 4, 4);
                        g.setColor(0x00FFFFFF - iconColor1);
                        // draw the icon next
                        char ch = '#';
                        glyphRenderer.drawChar2(g, ch, iconX1 + iconSize / 2, tempPosY + itemHeight / 2, 3);
                        iconX1 = iconX1 + (iconSize + iconGap);
                    }
                    g.setColor(iconColor1);
                    g.fillRoundRect(iconX1, iconY1, iconSize, iconSize, 4, 4);
                    g.setColor(0x00FFFFFF - iconColor1);
                    // draw the icon next
                    char ch = (char) Candidate.countOf(item);
                    glyphRenderer.drawChar2(g, ch, iconX1 + iconSize / 2, tempPosY + itemHeight / 2, 3);
                }
                if(Candidate.ownerOf(item) != null) {
                    if(highlightSelected) {
                        g.setColor((i == focusIndex) ? 0x00FFFFFF - highlightColor : highlightColor);
                    } else {
                        g.setColor(Candidate.isSelectedOf(item) ? highlightColor : textColor);
                    }
                    // Right-pointing arrow, 2 * arrowWidth tall and arrowWidth wide, centred on
                    // the row; arrowWidth 6 gives 12 by 6 px.
                    g.fillTriangle(px + arrowX, tempPosY + itemHeight / 2 - arrowHeight / 2, px + arrowX + arrowWidth, tempPosY + itemHeight / 2, px + arrowX, tempPosY + itemHeight / 2 - arrowHeight / 2 + arrowHeight);
                }
                tempPosY += itemRenderer.lineHeight() + gap;
            }
        }
        if(openEffect != null) {
            // This restores the clip saved before the inset clip. Without an effect the clip was
            // never changed.
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
     * Performs any timed animation updates.
     *
     * @return <code>true</code> if an animation is in progress
     */
    protected final boolean update() {
        if(items.size() == 0) {
            return false;
        }
        boolean busy = false;
        // Check for in-progress transition.
        if(openEffect != null) {
            if(openEffect.isFinished()) {
                removeChild(openEffect);
                openEffect = null;
                if(opened) {
                    finishShow();
                } else {
                    // The host is read before finishHide, so the key-up call below goes to the
                    // host this menu had while shown.
                    ComponentPanel temp = container;
                    finishHide();
                    if(parent != null) {
                        temp.setModal(isExclusive());
                    }
                }
            }
            // Busy is reported on the frame the effect ends too, so one more update follows.
            busy = true;
        }
        // Check for in-progress scrolling.
        if(scrollAnim != null) {
            if(scrollAnim.isFinished()) {
                removeChild(scrollAnim);
                scrollAnim = null;
                // Sets the selected item.
                selectedIndex = focusIndex;
                // The selected item is changed, notify the listener.
                if(eventHandler != null) {
                    eventHandler.commandAction2(this, 260, items.get(selectedIndex), -1);
                }
            } else {
                scrollOffset = scrollAnim.getCurrentY();
            }
            busy = true;
        }
        return busy;
    }

    /**
     * Handles a key press.
     */
    public boolean isLoaded(int code) {
        DisplayManager.setDelay(-1);
        if(items.size() == 0) {
            return false;
        }
        boolean consumed = false;
        int action = BrowserUtils.translateKey(code);
        if(-1 == this.numberBase) {
            ToolbarRegistry toolbar = ToolbarRegistry.getInstance();
            int cmdId = -1;
            int itemIndex = -1;
            if(null != toolbar) {
                int keyCode = BrowserUtils.toShortcutCode(code);
                cmdId = toolbar.findCommandId(35, keyCode);
                if(-1 != cmdId) {
                    Candidate m = null;
                    for(int i = 0; i < items.size(); i++) {
                        m = (Candidate) items.get(i);
                        if(Candidate.priorityOf(m) == cmdId) {
                            itemIndex = i;
                            break;
                        }
                    }
                    // After a match, m is the matched item. A disabled item is ignored, but the
                    // key is still consumed.
                    if(-1 != itemIndex && null != m) {
                        if(m.isSelected()) {
                            if(selectedIndex != itemIndex) {
                                selectedIndex = itemIndex;
                                scrollOffset = itemOffset(selectedIndex);
                                // The selected item is changed, notify the listener.
                                if(null != eventHandler) {
                                    eventHandler.commandAction2(this, 260, m, cmdId);
                                }
                            }
                            activateItem(itemIndex);
                        }
                    }
                    // Any key mapped to a command is swallowed, even when no item carries that
                    // command id.
                    consumed = true;
                }
            }
        } else {
            // Numbered mode matches the digit from keyToIndex against the prefixes set in addItem.
            // It counts only non-separator items, starting from numberBase. With numberBase 1, key
            // '3' in landscape picks the third non-separator item, whatever separators lie
            // between.
            if(-1 != keyToIndex(code)) {
                int itemIndex = -1;
                int pref = numberBase;
                int index = keyToIndex(code);
                Candidate item = null;
                for(int i = 0; i < items.size(); i++) {
                    item = (Candidate) items.get(i);
                    if(Candidate.priorityOf(item) != -1) {
                        if(pref == index) {
                            itemIndex = i;
                            break;
                        }
                        pref++;
                    }
                }
                // item is the matched one only when itemIndex was found.
                if(itemIndex != -1 && item != null && item.isSelected()) {
                    if(selectedIndex != itemIndex) {
                        selectedIndex = itemIndex;
                        scrollOffset = itemOffset(selectedIndex);
                        // The selected item is changed, notify the listener.
                        if(eventHandler != null) {
                            eventHandler.commandAction2(this, 260, items.get(selectedIndex), Candidate.priorityOf((Candidate) items.get(selectedIndex)));
                        }
                    }
                    activateItem(itemIndex);
                    consumed = true;
                }
            }
        }
        if(consumed) {
            return true;
        }
        if(code == exitKey || action == 2) {
            if(eventHandler != null) {
                eventHandler.commandAction2(this, 16385, null, 0);
            }
            finishHiding();
            consumed = true;
        } else if((action == 1 && DisplayManager.isLandscape()) || (action == 1 && !DisplayManager.isLandscape() && code != 0x00000032)) {
            // KEY_UP: move up
            focusIndex = findNextSelectable(selectedIndex, false, true);
            if(focusIndex > selectedIndex) {
                selectedIndex = focusIndex;
                // Updates the highlight offset.
                scrollOffset = itemOffset(selectedIndex);
                // The selected item is changed, notify the listener.
                if(eventHandler != null) {
                    eventHandler.commandAction2(this, 260, items.get(selectedIndex), Candidate.priorityOf((Candidate) items.get(selectedIndex)));
                }
            } else if(focusIndex < selectedIndex && wrap) {
                selectedIndex = focusIndex;
                // Updates the highlight offset.
                scrollOffset = itemOffset(selectedIndex);
                // If the new highlighted row would start above the screen top, the whole menu
                // moves down by one row pitch.
                int screenY = getAbsoluteY();
                if((screenY + scrollOffset) < 0) {
                    y += (gap + itemRenderer.lineHeight());
                }
                // The selected item is changed, notify the listener.
                if(eventHandler != null) {
                    eventHandler.commandAction2(this, 260, items.get(selectedIndex), Candidate.priorityOf((Candidate) items.get(selectedIndex)));
                }
            }
            consumed = true;
        } else if((action == 6 && DisplayManager.isLandscape()) || (action == 6 && !DisplayManager.isLandscape() && code != 0x00000038)) {
            // KEY_DOWN: move down
            focusIndex = findNextSelectable(selectedIndex, true, true);
            if(focusIndex < selectedIndex) {
                selectedIndex = focusIndex;
                // Updates the highlight offset.
                scrollOffset = itemOffset(selectedIndex);
                // The selected item is changed, notify the listener.
                if(eventHandler != null) {
                    eventHandler.commandAction2(this, 260, items.get(selectedIndex), Candidate.priorityOf((Candidate) items.get(selectedIndex)));
                }
            } else if(focusIndex > selectedIndex && wrap) {
                selectedIndex = focusIndex;
                // Updates the highlight offset.
                scrollOffset = itemOffset(selectedIndex);
                int screenY = getAbsoluteY();
                // The menu moves up one row pitch when the highlighted row would run past the
                // screen bottom.
                if(screenY + gap + scrollOffset + gap + itemRenderer.lineHeight() > DisplayManager.getHeight()) {
                    y -= (gap + itemRenderer.lineHeight());
                }
                // The selected item is changed, notify the listener.
                if(eventHandler != null) {
                    eventHandler.commandAction2(this, 260, items.get(selectedIndex), Candidate.priorityOf((Candidate) items.get(selectedIndex)));
                }
            }
            consumed = true;
        } else if(action == 5) {
            // KEY_RIGHT: opens the sub menu.
            if(selectedIndex != -1 && Candidate.ownerOf((Candidate) items.get(selectedIndex)) != null) {
                PopupMenu2 temp = Candidate.ownerOf((Candidate) items.get(selectedIndex));
                if(eventHandler != null) {
                    eventHandler.commandAction2(this, 16386, temp, ((Candidate) items.get(selectedIndex)).getPriority());
                }
                submenu = temp;
                temp.parent = this;
                // The submenu's anchor is 3 px past this menu's inner right edge, at the
                // highlighted row's centre less 5 px, with the submenu placed to the right.
                // activateItem uses the same formula, and the two must stay in step.
                temp.measure(getAbsoluteX() + width - padding + 3, getAbsoluteY() + scrollOffset + (gap + itemRenderer.lineHeight()) / 2 - 5, 8196);
                temp.attachTo(DisplayManager.getScreen(), true, false);
            }
            consumed = true;
        } else if(action == 8 || code == Platform.softKeyLeft) {
            // ENTER, Select menu item event
            activateItem(selectedIndex);
            consumed = true;
        }
        // Every key is reported as handled while the menu is shown, whether or not it did
        // anything. consumed only decides the early return above.
        return true;
    }

    /**
     * Consumes the key event.
     */
    public boolean isPending(int key) {
        return true;
    }

    /**
     * Handles the key event like a key press.
     */
    public boolean isFailed(int key) {
        return isLoaded(key);
    }

    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * Closing starts from the deepest open submenu. closeMenu then climbs the parent links, so the
     * whole chain closes. With no submenu open, only this menu and its parents close.
     */
    public void closeDeepest() {
        // go to the last level of menu.
        PopupMenu2 deepest = this.submenu;
        while(deepest != null && deepest.submenu != null) {
            deepest = deepest.submenu;
        }
        closeMenu(deepest == null ? this : deepest);
    }

    protected void onShow() {

    }

    protected void layoutContent() {

    }

    protected void onHide() {
    }

    protected void paintBase(GraphicsContext g) {
    }

    /**
     * Separators are skipped. Returns -1 when no item matches.
     */
    private int findItem(final String label) {
        int i = 0;
        for(i = 0; i < items.size(); i++) {
            Candidate item = (Candidate) items.get(i);
            if(Candidate.priorityOf(item) != -1 && Candidate.labelOf(item).equals(label)) {
                break;
            }
        }
        if(i == items.size()) {
            return -1;
        }
        return i;
    }

    private int findItemByKey(int key) {
        // -1 means the item has no key, so it never matches.
        if(key == -1) {
            return -1;
        }
        int i = 0;
        for(i = 0; i < items.size(); i++) {
            Candidate item = (Candidate) items.get(i);
            if(Candidate.priorityOf(item) != -1 && Candidate.countOf(item) == key) {
                break;
            }
        }
        if(i == items.size()) {
            return -1;
        }
        return i;
    }

    /**
     * This hides page, reports a cancel to its parent, then recurses upward until it reaches a
     * menu without a parent. Notifications go to this menu's eventHandler, not each page's, with
     * the parent as source.
     */
    private void closeMenu(PopupMenu2 page) {
        page.finishHide();
        if(page.parent != null) {
            // Notifies the parent that a "cancel" step has occurred.
            if(eventHandler != null) {
                eventHandler.commandAction2(page.parent, 16385, null, 0);
            }
            closeMenu(page.parent);
        }
    }

    /**
     * Calculates the vertical offset of the given item.
     *
     * @param itemIndex the item index
     * @return the offset in pixels
     */
    private int itemOffset(int itemIndex) {
        // This sums the heights of all rows before itemIndex. Rows [item, separator, item] with
        // line height 18 and gap 6 give 24 + 3 = 27 for index 2.
        int offset = 0;
        for(int i = 0; i < itemIndex; i++) {
            if(Candidate.priorityOf((Candidate) items.get(i)) == -1) {
                offset = offset + 3;
            } else {
                offset = offset + itemRenderer.lineHeight() + gap;
            }
        }
        return offset;
    }

    /**
     * Finds the next selectable item in the given direction.
     *
     * @param current the element index
     * @param direction <code>true</code> to search forward
     * @param wrap the flag indicating whether to wrap
     * @return the next selectable item, or -1
     */
    private int findNextSelectable(int current, boolean direction, boolean wrap) {
        // Selectable means not a separator and flagged selectable. Stepping forward from the last
        // index, or backward from index 0, restarts from the opposite end. If the scan finds
        // nothing and wrap is set, one more scan runs from the far end with wrap off, so recursion
        // is at most one level deep. -1 comes back when no item qualifies.
        int result = current;
        if(direction && current == items.size() - 1) {
            result = -1;
        } else if(!direction && current == 0) {
            result = items.size();
        }
        if(direction) {
            boolean selectedFound = false;
            for(int i = result + 1; i < items.size(); i++) {
                Candidate candidate = (Candidate) items.get(i);
                if(Candidate.priorityOf(candidate) != -1 && Candidate.isSelectedOf(candidate)) {
                    result = i;
                    selectedFound = true;
                    break;
                }
            }
            if(!selectedFound && wrap) {
                result = findNextSelectable(-1, direction, false);
            }
        } else {
            boolean selectedFound = false;
            for(int i = result - 1; i >= 0; i--) {
                Candidate candidate = (Candidate) items.get(i);
                if(Candidate.priorityOf(candidate) != -1 && Candidate.isSelectedOf(candidate)) {
                    result = i;
                    selectedFound = true;
                    break;
                }
            }
            if(!selectedFound && wrap) {
                result = findNextSelectable(items.size(), direction, false);
            }
        }
        if(result >= 0 && result < items.size()) {
            return result;
        }
        return -1;
    }

    /**
     * Converts KEY codes to Integer.
     *
     * @param keyCode: The key code.
     * @return The Integer corresponding to the key.
     */
    private int keyToIndex(int keyCode) {
        if(keyCode == 0x00000030) {
            return 0;
        }
        if(keyCode == 0x00000031) {
            return 1;
        }
        // In portrait mode keys '2', '4', '6' and '8' map to 6, 2, 8 and 4. There they do not
        // select the item whose prefix shows the same digit. The other digits map to their own
        // value.
        if(keyCode == 0x00000032) {
            if(!DisplayManager.isLandscape()) {
                return 6;
            }
            return 2;
        }
        if(keyCode == 0x00000033) {
            return 3;
        }
        if(keyCode == 0x00000034) {
            if(!DisplayManager.isLandscape()) {
                return 2;
            }
            return 4;
        }
        if(keyCode == 0x00000035) {
            return 5;
        }
        if(keyCode == 0x00000036) {
            if(!DisplayManager.isLandscape()) {
                return 8;
            }
            return 6;
        }
        if(keyCode == 0x00000037) {
            return 7;
        }
        if(keyCode == 0x00000038) {
            if(!DisplayManager.isLandscape()) {
                return 4;
            }
            return 8;
        }
        if(keyCode == 0x00000039) {
            return 9;
        }
        return (-1);
    }

    /**
     * Opens the sub menu of the item or selects it.
     *
     * @param itemIndex the item index
     */
    private void activateItem(int itemIndex) {
        // Out-of-range indexes, such as -1 when nothing is selectable, are ignored.
        if(itemIndex < 0 || itemIndex >= items.size()) {
            return;
        }
        // An item with a submenu opens it instead of closing the menu.
        if(Candidate.ownerOf((Candidate) items.get(itemIndex)) != null) {
            PopupMenu2 temp = Candidate.ownerOf((Candidate) items.get(itemIndex));
            if(eventHandler != null) {
                eventHandler.commandAction2(this, 16386, temp, ((Candidate) items.get(itemIndex)).getPriority());
            }
            submenu = temp;
            temp.parent = this;
            temp.measure(getAbsoluteX() + width - padding + 3, getAbsoluteY() + scrollOffset + (gap + itemRenderer.lineHeight()) / 2 - 5, 8196);
            temp.attachTo(DisplayManager.getScreen(), true, false);
        } else {
            // Notifies the listener and then closes the popup menu.
            if(eventHandler != null) {
                eventHandler.commandAction2(this, 16385, null, 0);
            }
            closeMenu(this);
            // Raises the item selected event.
            if(eventHandler != null) {
                eventHandler.commandAction2(this, 259, items.get(itemIndex), Candidate.priorityOf((Candidate) items.get(itemIndex)));
            }
        }
    }
}
