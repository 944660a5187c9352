/*
 * Builds a titled column of ChoiceItem rows for the settings screen and routes keys to them. With
 * a positive height the rows live in a ListContainer filling the component; otherwise they are
 * children of this group stacked below the title band, and the group grows to fit. Each add gives
 * the new row the bottom bar image and turns the previous last row into top or middle, so the
 * column reads as one joined block. attach makes this the container's listener and focuses one
 * row; isLoaded handles presses, isFailed repeats, and selectedIndex tracks the focused row.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.FlagQuery;
import unnamed.Attachable;
import unnamed.GraphicsContext;
import unnamed.GroupComponent;
import unnamed.KeyLabel;
import unnamed.ListContainer;
import unnamed.ToolbarRegistry;

/**
 * A titled group of setting entries, either laid out directly in this
 * component or hosted in a scrolling list.
 */
class ItemMenu extends GroupComponent implements Attachable, FlagQuery {
  /**
   * Index of the focused row in itemList when the list exists, otherwise among this group's
   * children.
   */
  public int selectedIndex;
  private ListContainer itemList;
  private String title;
  private boolean active;
  private BitmapImage icon;
  /**
   * Settings screen whose scroll direction picks the starting row in attach, and to which the
   * address menu is reattached after a toolbar remap.
   */
  private SettingsScreen anchor;
  /**
   * When true, isLoaded first treats a key press as a new toolbar shortcut for the selected row.
   */
  private boolean exitOnBack;
  private final SettingsScreen layout;

  private ItemMenu(SettingsScreen owner, BitmapImage icon, String title, int height, SettingsScreen home) {
    this(owner, icon, title, height, false, home);
  }

  /**
   * setSize runs here before itemList exists, so its list branch is skipped; the list is then
   * created at the same width and height and added as a child.
   */
  private ItemMenu(SettingsScreen owner, BitmapImage icon, String title, int height, boolean exitOnBack, SettingsScreen home) {
    super(height > 0 ? 1 : 0, 0, 0, SettingsScreen.getBarWidth(owner), 0);
    this.layout = owner;
    this.icon = icon;
    if (this.icon != null) {
      this.icon.setCached(true);
    }
    this.title = title;
    if (height > 0) {
      setSize(this.width, height);
      this.itemList = new ListContainer(0, 0, this.width, height, false, true, 1);
      itemList.setPadding(0, BrowserUi.progressBar.getHeight() + 16, 20, BrowserUi.progressBar.getHeight(), 4);
      addComponent(itemList);
    }
    this.selectedIndex = 0;
    this.active = false;
    this.anchor = home;
    this.exitOnBack = exitOnBack;
  }

  private Object addItem(String text, String[] options, int active, ItemMenu menu, boolean showChoices) {
    return addItem(text, options, active, menu, showChoices, true);
  }

  /**
   * Returns null without adding when menu names a different ItemMenu. Adding a third row, for
   * example, finds two rows: the second switches from bottom to middle, the first stays top, and
   * the new row takes bottom. In list mode the list selection goes back to 0 after every add.
   */
  private Object addItem(String text, String[] options, int active, ItemMenu menu, boolean showChoices, boolean enabled) {
    ChoiceItem component = null;
    if (menu != null && menu != this) {
      return null;
    }
    if (itemList != null) {
      if (itemList.getComponentCount() == 0) {
        component = new ChoiceItem(
          layout,
          SettingsScreen.getBarSingle(layout),
          text,
          options,
          active,
          menu,
          showChoices,
          enabled,
          null);
        itemList.addComponent(component);
      } else if (itemList.getComponentCount() >= 1) {
        ChoiceItem prev = (ChoiceItem) itemList.getComponent(itemList.getComponentCount() - 1);
        if (itemList.getComponentCount() == 1) {
          ChoiceItem.setIcon(prev, SettingsScreen.getBarTop(layout));
        } else {
          ChoiceItem.setIcon(prev, SettingsScreen.getBarMiddle(layout));
        }
        component = new ChoiceItem(
          layout,
          SettingsScreen.getBarBottom(layout),
          text,
          options,
          active,
          menu,
          showChoices,
          enabled,
          null);
        itemList.addComponent(component);
      }
      itemList.setSelectedIndex(0);
    } else {
      // Direct rows start below the title band, whose height matches what paint reserves; with a
      // 14-pixel line that is y 24, or 0 with no title.
      int yOffset = title != null ? BrowserUi.cell0x0.lineHeight() + 10 : 0;
      if (getComponentCount() == 0) {
        component = new ChoiceItem(
          layout,
          SettingsScreen.getBarSingle(layout),
          text,
          options,
          active,
          menu,
          showChoices,
          enabled,
          null);
        component.x = 0;
        component.y = yOffset;
        addComponent(component);
      } else if (getComponentCount() >= 1) {
        ChoiceItem prev = (ChoiceItem) getComponent(getComponentCount() - 1);
        if (getComponentCount() == 1) {
          ChoiceItem.setIcon(prev, SettingsScreen.getBarTop(layout));
        } else {
          ChoiceItem.setIcon(prev, SettingsScreen.getBarMiddle(layout));
        }
        component = new ChoiceItem(
          layout,
          SettingsScreen.getBarBottom(layout),
          text,
          options,
          active,
          menu,
          showChoices,
          enabled,
          null);
        component.x = 0;
        // Each later row sits directly under the previous one, and the group is resized to end at
        // the newest row: 30-pixel rows from y 24 put the second at 54 and make the group 84 tall.
        component.y = prev.y + prev.getHeight();
        addComponent(component);
      }
      if (component != null) {
        setSize(SettingsScreen.getBarWidth(layout), component.y + component.getHeight());
      }
    }
    return component;
  }

  /**
   * Same placement and bar-image rules as addItem, but each row is built with ChoiceItem's link
   * constructor and nothing is returned.
   */
  private void addLinkItem(String text, int type, int extra, int direction, int align, String link, ItemMenu menu) {
    if (menu != null && menu != this) {
      return;
    }
    if (itemList != null) {
      if (itemList.getComponentCount() == 0) {
        ChoiceItem first = new ChoiceItem(
          layout,
          SettingsScreen.getBarSingle(layout),
          text,
          type,
          extra,
          direction,
          align,
          link,
          menu,
          null);
        itemList.addComponent(first);
      } else if (itemList.getComponentCount() >= 1) {
        ChoiceItem prior = (ChoiceItem) itemList.getComponent(itemList.getComponentCount() - 1);
        if (itemList.getComponentCount() == 1) {
          ChoiceItem.setIcon(prior, SettingsScreen.getBarTop(layout));
        } else {
          ChoiceItem.setIcon(prior, SettingsScreen.getBarMiddle(layout));
        }
        ChoiceItem entry = new ChoiceItem(
          layout,
          SettingsScreen.getBarBottom(layout),
          text,
          type,
          extra,
          direction,
          align,
          link,
          menu,
          null);
        itemList.addComponent(entry);
      }
      itemList.setSelectedIndex(0);
    } else {
      int yOffset = title != null ? BrowserUi.cell0x0.lineHeight() + 10 : 0;
      ChoiceItem selector = null;
      if (getComponentCount() == 0) {
        selector = new ChoiceItem(
          layout,
          SettingsScreen.getBarSingle(layout),
          text,
          type,
          extra,
          direction,
          align,
          link,
          menu,
          null);
        selector.x = 0;
        selector.y = yOffset;
        addComponent(selector);
      } else if (getComponentCount() >= 1) {
        ChoiceItem last = (ChoiceItem) getComponent(getComponentCount() - 1);
        if (getComponentCount() == 1) {
          ChoiceItem.setIcon(last, SettingsScreen.getBarTop(layout));
        } else {
          ChoiceItem.setIcon(last, SettingsScreen.getBarMiddle(layout));
        }
        selector = new ChoiceItem(
          layout,
          SettingsScreen.getBarBottom(layout),
          text,
          type,
          extra,
          direction,
          align,
          link,
          menu,
          null);
        selector.x = 0;
        selector.y = last.y + last.getHeight();
        addComponent(selector);
      }
      if (selector != null) {
        setSize(SettingsScreen.getBarWidth(layout), selector.y + selector.getHeight());
      }
    }
  }

  /**
   * Handles a key press in a fixed order: toolbar remap in exitOnBack mode, then the selected row,
   * then up/down movement, then activation.
   */
  public boolean isLoaded(int keyCode) {
    ChoiceItem dead = null;
    if (itemList != null && itemList.getComponentCount() > 0) {
      dead = (ChoiceItem) itemList.getComponent(this.selectedIndex);
    } else if (getComponentCount() > 0) {
      dead = (ChoiceItem) getComponent(this.selectedIndex);
    }

    // The remap applies to known keys that are not the hash key, or to the hash key while
    // DisplayManager also reports it as the current key. The selected row's toolbar button gets
    // the key's shortcut, with 35 passed instead of -1 when the current key is the hash key. Every
    // row is relabelled from the registry button at its index, the pound menu is shown, and the
    // address menu is reattached to anchor. With no registry instance, handling falls through.
    if (exitOnBack && (!BrowserUtils.isHashCode(keyCode) 
        || (BrowserUtils.isHashCode(keyCode) && BrowserUtils.isHashCode(DisplayManager.getKeyCode())))
        && BrowserUtils.isKnownKey(keyCode)) {
      ToolbarRegistry region = ToolbarRegistry.getInstance();
      if (null != region) {
        region.moveButton(
            this.selectedIndex,
            BrowserUtils.isHashCode(DisplayManager.getKeyCode()) ? 35 : -1,
            BrowserUtils.toShortcutCode(keyCode));

        for (int i = 0; i < itemList.getComponentCount(); ++i) {
          ChoiceItem c = (ChoiceItem) itemList.getComponent(i);
          KeyLabel classification = region.getButtonAt(i);
          if (null != c && null != classification) {
            ChoiceItem.setCaption(c, classification.getLabel());
          }
        }

        invalidate();

        BrowserUtils.showPoundMenu(0);
        BrowserUi.addressMenu.attachTo(anchor, false, false);
        return true;
      }
    }

    if (dead != null) {
      // Give the selected list item first chance to handle input
      if (dead.keyPressed(keyCode)) {
        return true;
      }
    }

    boolean handled = false;
    int translatedKeyCode = BrowserUtils.translateKey(keyCode);
    // 1 moves up, 6 moves down
    if (translatedKeyCode == 1 || translatedKeyCode == 6) {
      if (itemList != null) {
        // Rows with these two exact labels jump three steps at once, down from the first and up
        // from the second, so the two rows in between are passed over; focus moves from the old
        // row to the new list selection.
        if (ChoiceItem.getLabel(dead).equals("\u0410\u0434\u0440\u0435\u0441...") && translatedKeyCode == 6) {
          ChoiceItem.setFocused((ChoiceItem) itemList.getComponent(this.selectedIndex), false);
          itemList.moveSelection(translatedKeyCode == 6);
          itemList.moveSelection(translatedKeyCode == 6);
          itemList.moveSelection(translatedKeyCode == 6);
          this.selectedIndex = itemList.getSelectedIndex();
          ChoiceItem.setFocused((ChoiceItem) itemList.getComponent(this.selectedIndex), true);
        } else if (ChoiceItem.getLabel(dead).equals("\u0414\u043e\u043c\u0430\u0448\u043d\u044f\u044f \u0441\u0442\u0440.")
            && translatedKeyCode == 1) {
          ChoiceItem.setFocused((ChoiceItem) itemList.getComponent(this.selectedIndex), false);
          itemList.moveSelection(translatedKeyCode == 6);
          itemList.moveSelection(translatedKeyCode == 6);
          itemList.moveSelection(translatedKeyCode == 6);
          this.selectedIndex = itemList.getSelectedIndex();
          ChoiceItem.setFocused((ChoiceItem) itemList.getComponent(this.selectedIndex), true);
        } else {
          // moveSelection comes first while selectedIndex still holds the old index, so that row
          // is unfocused before selectedIndex is read back from the list.
          itemList.moveSelection(translatedKeyCode == 6);
          ChoiceItem.setFocused((ChoiceItem) itemList.getComponent(this.selectedIndex), false);
          this.selectedIndex = itemList.getSelectedIndex();
          ChoiceItem.setFocused((ChoiceItem) itemList.getComponent(this.selectedIndex), true);
        }
        handled = true;
      } else {
        // Direct mode clamps to 0..count-1 and reports the key as handled only when the index
        // changed, so up on the first row or down on the last returns false.
        int test = this.selectedIndex;
        test = Math.min(this.getComponentCount() - 1, Math.max(0, test + (translatedKeyCode == 6 ? 1 : -1)));
        if (test != this.selectedIndex) {
          ChoiceItem.setFocused((ChoiceItem) getComponent(this.selectedIndex), false);
          ChoiceItem.setFocused((ChoiceItem) getComponent(test), true);
          this.selectedIndex = test;
          handled = true;
        }
      }
    } else {
      // Select (8), or right (5) on an entry with choices, activates the selected item
      if (itemList == null && (translatedKeyCode == 8
        || (translatedKeyCode == 5 && ChoiceItem.getChoices((ChoiceItem) getComponent(this.selectedIndex)) != null))) {

        // Code 259 is passed with the selected row and its index; with no handler the key is still
        // consumed.
        if (eventHandler != null) {
          eventHandler.commandAction2(this, 259, getComponent(this.selectedIndex), this.selectedIndex);
        }
        handled = true;
      } else if (itemList != null && translatedKeyCode == 8) {
        if (eventHandler != null) {
          ChoiceItem sel = (ChoiceItem) itemList.getComponent(this.selectedIndex);
          eventHandler.commandAction2(this, 259, sel, this.selectedIndex);
        }
        handled = true;
      }
    }

    return handled;
  }

  public boolean isPending(int keyCode) {
    return false;
  }

  /**
   * For repeated keys the selected row gets first refusal through keyRepeated; after that only up
   * and down repeat, by reusing isLoaded, and all other keys return false.
   */
  public boolean isFailed(int keyCode) {
    ChoiceItem active = null;
    if (itemList != null && itemList.getComponentCount() > 0) {
      active = (ChoiceItem) itemList.getComponent(this.selectedIndex);
    } else if (getComponentCount() > 0) {
      active = (ChoiceItem) getComponent(this.selectedIndex);
    }

    if (active != null) {
      // Give the selected list item first chance to handle input
      if (active.keyRepeated(keyCode)) {
        return true;
      }
    }

    int translated = BrowserUtils.translateKey(keyCode);

    if (translated == 1 || translated == 6) {
      return isLoaded(keyCode);
    }

    return false;
  }

  /**
   * A scroll direction of -1 starts on the last row and 1 on the first; any other value keeps the
   * previous selectedIndex. That row is then focused and every other row unfocused.
   */
  public void attach() {
    this.active = true;
    container.setListener(this);
    GroupComponent activeList = itemList != null ? itemList : this;

    if (SettingsScreen.getScrollDirection(anchor) == -1) {
      this.selectedIndex = activeList.getComponentCount() - 1;
    } else if (SettingsScreen.getScrollDirection(anchor) == 1) {
      this.selectedIndex = 0;
    }

    for (int i = 0; i < activeList.getComponentCount(); ++i) {
      ChoiceItem ll = (ChoiceItem) activeList.getComponent(i);
      ChoiceItem.setFocused(ll, i == this.selectedIndex);
    }

    if (this.icon != null) {
      this.icon.setAlpha(0xFF);
    }
  }

  /**
   * Stops receiving keys; row focus is cleared only in direct mode, so list rows keep their focus
   * flags until the next attach.
   */
  public void detach() {
    this.active = false;
    container.setListener((FlagQuery) null);
    GroupComponent activeList = itemList != null ? itemList : this;

    if (itemList == null) {
      for (int i = 0; i < activeList.getComponentCount(); ++i) {
        ChoiceItem ll = (ChoiceItem) activeList.getComponent(i);
        ChoiceItem.setFocused(ll, false);
      }
    }

    if (this.icon != null) {
      this.icon.setAlpha(0xA0);  // Reduce icon opacity when not selected
    }
  }

  /**
   * Keeps the list the same size as the menu, then reassigns bar images by position: the first row
   * gets top, the last gets bottom, and any others get middle.
   */
  public void setSize(int width, int height) {
    super.setSize(width, height);

    if (itemList != null) {
      itemList.setSize(width, height);
    }

    GroupComponent c = (itemList != null) ? itemList : this;

    if (c != null) {
      for (int i = 0; i < c.getComponentCount(); ++i) {
        ChoiceItem c2 = (ChoiceItem) c.getComponent(i);

        if (c.getComponentCount() == 0) {
          ChoiceItem.setIcon(c2, SettingsScreen.getBarSingle(layout));
        } else if (i == 0) {
          ChoiceItem.setIcon(c2, SettingsScreen.getBarTop(layout));
        } else if (i == c.getComponentCount() - 1) {
          ChoiceItem.setIcon(c2, SettingsScreen.getBarBottom(layout));
        } else {
          ChoiceItem.setIcon(c2, SettingsScreen.getBarMiddle(layout));
        }
      }
    }
  }

  /**
   * Changes the index without touching row focus flags; in list mode the list selection follows.
   */
  public void setSelectedIndex(int index) {
    this.selectedIndex = index;
    if (itemList != null) {
      itemList.setSelectedIndex(index);
    }
  }

  protected void paint(GraphicsContext g) {
    // Title band height, the same value addItem uses as the first row's offset, so the title is
    // centred vertically in the space above the rows.
    int mh = (BrowserUi.cell0x0.lineHeight() + 10);
    int my = mh / 2;
    int mx = 0;

    if (icon != null) {
      // With an icon centred at x 20, the title moves to x 36 so the two do not overlap.
      icon.draw(g, 20, my, 3);
      mx = 36;
    }

    if (title != null) {
      // The title is white while this menu is attached, otherwise the screen's item text colour.
      g.setColor(active ? 0xFFFFFF : SettingsScreen.getItemTextColor(layout));
      BrowserUi.cell0x0.drawString2(g, title, mx, my, 6);
    }

    // Rows are painted after the header.
    paintChildren(g);
  }

  public void show() {
  }

  public void hide() {
  }

  /**
   * Static bridges let same-package code reach the private list, constructors and add methods; the
   * marker arguments are ignored.
   */
  static ListContainer getItemList(ItemMenu menu) {
    return menu.itemList;
  }

  ItemMenu(SettingsScreen owner, BitmapImage icon, String title, int height, SettingsScreen home, CtorMarker unused) {
    this(owner, icon, title, height, home);
  }

  static Object addItem(ItemMenu target, String text, String[] options, int active, ItemMenu menu, boolean showChoices) {
    return target.addItem(text, options, active, menu, showChoices);
  }

  static void addLinkItem(ItemMenu target, String text, int type, int extra, int direction, int align, String link, ItemMenu menu) {
    target.addLinkItem(text, type, extra, direction, align, link, menu);
  }

  ItemMenu(SettingsScreen owner, BitmapImage icon, String title, int height, boolean exitOnBack, SettingsScreen home, CtorMarker unused) {
    this(owner, icon, title, height, exitOnBack, home);
  }

  static Object addItem(ItemMenu target, String text, String[] options, int active, ItemMenu menu, boolean showChoices, boolean enabled) {
    return target.addItem(text, options, active, menu, showChoices, enabled);
  }
}
