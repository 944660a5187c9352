/*
 * Shows the browser's help: either a one-line random key hint in the history panel or a bordered
 * popup with the full manual or a per-screen tip page. The static show with four int arguments
 * builds a list of key hints for the current screen type, subtype and state through the add
 * helpers and hands one random line to the history panel. The static show with three arguments
 * lazily loads the tip bit mask from the HELP_CFG record store and decides whether a popup may
 * open; it then builds the single shared instance and fills its form through resizeContent. Form
 * events come back through commandAction2, which can clear tip bits, follow a link or switch to
 * the full help. While a popup is open it overrides three TextItem statics, and finishHiding puts
 * them back. saveConfig must be called to persist any changed bits.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class HelpScreen extends AbstractAnimatedWidget implements CommandListener2 {
	/**
	 * Tip bit mask shared by all popups; -1 means not yet loaded from the record store, and the
	 * first three-argument show replaces it.
	 */
	private static int helpFlags = -1;

	/**
	 * Scrollable form holding all popup content; it sits under the title band and sends its events
	 * to this widget.
	 */
	private FormScreen helpForm;

	/**
	 * Mode passed to the constructor: 1 for the full help, any other value for a tip page.
	 */
	private int mode3;

	/**
	 * Tip bit this popup was opened for; commandAction2 toggles it out of helpFlags when the user
	 * ticks the no-more-tips box.
	 */
	private int flagMask;

	private String title;

	/**
	 * The saved values in this and the next two fields are captured in the constructor and written
	 * back to TextItem in finishHiding, so other screens get their own selection colours back.
	 */
	private int savedBgColor;

	private int savedFgColor;

	private boolean savedFlag;

	/**
	 * Set when the user activates an http or https link inside the form, just before the popup
	 * hides.
	 */
	private String link;

	/**
	 * Tiled across the whole popup in paint as its background.
	 */
	private BitmapImage border = ImageTransform.createFilledImage(10, 10, 0, 100);

	/**
	 * Popup currently open, or null; each three-argument show replaces it and close clears it.
	 */
	public static HelpScreen instance;

	/**
	 * Shows a random key hint for a screen in the history panel. The panel's timed popup is hidden
	 * first, then nothing more happens if BrowserSettings.cursorPos is non-zero. Any exception is
	 * swallowed, so a missing registry button or a panel error never reaches the caller.
	 */
	public static void show(ComponentPanel host, int type, int subtype, int state) {
		try {
			HelpScreen_applyAnchor();
			// Hints appear only while cursorPos is zero; otherwise the old popup is still hidden
			// but no new one is shown.
			if (BrowserSettings.cursorPos != 0) {
				return;
			}
			String tip;
			if ((tip = HelpScreen_buildMenu(type, subtype, state)) != null) {
				// 3000L is passed on to onProgress as the display time of the hint line.
				BrowserUi.historyPanel.onProgress(host, 0, tip, 0, 3000L);
				Object shown = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns off the history panel's timer and hides it, so a hint already on screen is cleared
	 * before a new one is shown.
	 */
	public static void HelpScreen_applyAnchor() {
		BrowserUi.historyPanel.setTimed(false, 0L);
		BrowserUi.historyPanel.finishHiding();
	}

	/**
	 * Adds a fixed hint line with no key lookup.
	 */
	public static void addItem(ObjectList list, String text) {
		list.add(text);
	}

	/**
	 * Joins a key label and its action text into one hint line, for example label "4" and " Влево"
	 * give "4 Влево".
	 */
	public static void addPairItem(ObjectList list, String key, String text) {
		list.add("" + key + "" + text);
	}

	/**
	 * Adds a hint for a registry button only when it exists and has a key code other than -1, so
	 * unbound actions never produce a line. The line is the button's label followed by its source
	 * text.
	 */
	public static void addEntry(ObjectList list, KeyLabel label) {
		if (label == null || label.getKeyCode() == -1) {
			return;
		}
		list.add("" + label.getLabel() + "" + label.getSource());
	}

	/**
	 * Builds a chained-key hint: the key, a hyphen, the first digit, then a hyphen and the second
	 * digit only if second is non-empty, then the action text. For key "K", first "7", second "2"
	 * and text " Обновить" the line reads "K-7-2 Обновить"; with second empty it stops at "K-7".
	 */
	public static void addLink(ObjectList list, String key, String first, String second, String text) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("");
		buffer.append(key);
		buffer.append("-");
		buffer.append(first);
		if (second.length() > 0) {
			buffer.append("-");
			buffer.append(second);
		}

		buffer.append("");
		buffer.append(text);
		list.add(buffer.toString());
	}

	/**
	 * Builds every hint that applies to a screen and returns one picked at random, or null if the
	 * list stayed empty. The type selects the screen family, subtype narrows it inside a family,
	 * and state gates the context-menu lines (often it must be 1). Every line goes into one local
	 * list, which is cleared before returning.
	 */
	public static String HelpScreen_buildMenu(int type, int subtype, int state) {
		ObjectList entries = new ObjectList();
		Object pending = null;
		ToolbarRegistry registry = ToolbarRegistry.getInstance();
		Object current = null;
		KeyLabel label;
		// Type 8 skips the list entirely and always returns the fixed zoom confirmation hint.
		if (type == 8) {
			entries.clear();
			Object cleared = null;
			return "Нажмите, чтобы подтвердить кнопки увеличения и уменьшения масштаба";
		} else {
			// Every other type starts with the left-soft line and buttons 5 to 8, so the list
			// holds at least one entry when the random pick runs.
			addItem(entries, "Меню - лев. софт");
			addEntry(entries, registry.getButton(5));
			addEntry(entries, registry.getButton(6));
			addEntry(entries, registry.getButton(7));
			addEntry(entries, registry.getButton(8));
			// Buttons 11 to 17 are each left out for exactly one type: type 0 drops 11, 3 drops
			// 12, 2 drops 13, 4 drops 14, 6 drops 15, 5 drops 16 and 7 drops 17. All other types
			// get every one of them.
			if (type != 0) {
				addEntry(entries, registry.getButton(11));
			}

			if (type != 3) {
				addEntry(entries, registry.getButton(12));
			}

			if (type != 2) {
				addEntry(entries, registry.getButton(13));
			}

			if (type != 4) {
				addEntry(entries, registry.getButton(14));
			}

			if (type != 6) {
				addEntry(entries, registry.getButton(15));
			}

			if (type != 5) {
				addEntry(entries, registry.getButton(16));
			}

			if (type != 7) {
				addEntry(entries, registry.getButton(17));
			}

			addEntry(entries, registry.getButton(18));
			addEntry(entries, registry.getButton(19));
			addEntry(entries, registry.getButton(20));
			KeyLabel startLabel;
			// Types 3 and 7 and any type not listed here have no case, so they end up with only
			// the shared lines above.
			switch (type) {
			case 0:
				addItem(entries, "Прав. софт - Выход");
				addItem(entries, "Автозавершение адреса");
				addEntry(entries, registry.getButton(0));
				addEntry(entries, registry.getButton(1));
				// Buttons 2 and 3 are not added through addEntry. Their labels are paired with
				// direction words instead, and each still needs a non-null button with a key code
				// other than -1.
				if ((label = registry.getButton(2)) != null && label.getKeyCode() != -1) {
					addPairItem(entries, label.getLabel(), " Влево");
				}

				if ((label = registry.getButton(3)) != null && label.getKeyCode() != -1) {
					addPairItem(entries, label.getLabel(), " Вправо");
				}

				// The numbered menu chains under button 22 are offered only in state 1.
				if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1 && state == 1) {
					addLink(entries, label.getLabel(), "1", "", " Откр.в фон. окне");
					addLink(entries, label.getLabel(), "2", "", " Открыть ссылку");
					addLink(entries, label.getLabel(), "3", "", " Сохр. файл");
					addLink(entries, label.getLabel(), "4", "", " Доб. закладку");
					addLink(entries, label.getLabel(), "5", "", " Отправ. ссылку");
				}
				break;
			case 1:
				addItem(entries, "Прав. софт - Отмена");
				addEntry(entries, registry.getButton(36));
				// Subtypes 32 and 33 fall through to the full address-bar list, and subtype 34
				// adds only the close-window line. Every other subtype keeps just the cancel line
				// and button 36.
				if (32 != subtype && 33 != subtype) {
					if (34 == subtype) {
						addItem(entries, "C - закр. окно");
					}
					break;
				}
				addItem(entries, "C - закр. окно");
				addItem(entries, "Автозавершение адреса");
				addEntry(entries, registry.getButton(22));
				addEntry(entries, registry.getButton(37));
				addEntry(entries, registry.getButton(33));
				// State 3 adds page navigation and the long numbered chain list, including the
				// two-level 7-x entries.
				if (3 == state) {
					addItem(entries, "Огонь - откр. URL");
					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					if ((label = registry.getButton(2)) != null && label.getKeyCode() != -1) {
						addPairItem(entries, label.getLabel(), " Стр. вверх");
					}

					if ((label = registry.getButton(3)) != null && label.getKeyCode() != -1) {
						addPairItem(entries, label.getLabel(), " Стр. вниз");
					}

					addEntry(entries, registry.getButton(23));
					addEntry(entries, registry.getButton(24));
					addEntry(entries, registry.getButton(25));
					addEntry(entries, registry.getButton(26));
					addEntry(entries, registry.getButton(27));
					addEntry(entries, registry.getButton(28));
					addEntry(entries, registry.getButton(29));
					addEntry(entries, registry.getButton(30));
					addEntry(entries, registry.getButton(31));
					addEntry(entries, registry.getButton(32));
					addEntry(entries, registry.getButton(34));
					addEntry(entries, registry.getButton(35));
					addEntry(entries, registry.getButton(38));
					if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1) {
						addLink(entries, label.getLabel(), "1", "", " Откр.в фон. окне");
						addLink(entries, label.getLabel(), "2", "", " Закрыть окно");
						addLink(entries, label.getLabel(), "3", "", " Открыть ссылку");
						addLink(entries, label.getLabel(), "4", "", " Сохр. файл");
						addLink(entries, label.getLabel(), "5", "", " Сохр. изображ.");
						addLink(entries, label.getLabel(), "6", "", " Доб. закладку");
						addLink(entries, label.getLabel(), "7", "1", " Перезагр. изобр.");
						addLink(entries, label.getLabel(), "7", "2", " Обновить");
						addLink(entries, label.getLabel(), "7", "3", " Назад");
						addLink(entries, label.getLabel(), "7", "4", " Вперед");
						addLink(entries, label.getLabel(), "7", "5", " В начало стр.");
						addLink(entries, label.getLabel(), "7", "6", " В конец стр.");
						addLink(entries, label.getLabel(), "7", "7", " Свойства страницы");
						addLink(entries, label.getLabel(), "8", "", " Размер шрифта");
						addLink(entries, label.getLabel(), "9", "", " Отправ. ссылку");
					}
				}
				break;
			case 2:
				// Subtype 48 and 54 offer one refresh chain, 49 to 52 share the link-list hints,
				// and any other subtype gets the game-start hints.
				switch (subtype) {
				case 48:
					addItem(entries, "Прав. софт - Отмена");
					addItem(entries, "Огонь -  выбор");
					addItem(entries, "Влево-вправо переключ. между прилож.");
					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					addEntry(entries, registry.getButton(33));
					addEntry(entries, registry.getButton(22));
					if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1 && state == 1) {
						addLink(entries, label.getLabel(), "1", "", " Обновить");
					}
					break;
				case 49:
				case 50:
				case 51:
				case 52:
					addItem(entries, "Прав. софт - Отмена");
					addItem(entries, "Огонь - откр. URL");
					addItem(entries, "Влево-вправо переключ. между прилож.");
					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					addEntry(entries, registry.getButton(33));
					addEntry(entries, registry.getButton(22));
					addEntry(entries, registry.getButton(23));
					addEntry(entries, registry.getButton(24));
					addEntry(entries, registry.getButton(25));
					addEntry(entries, registry.getButton(27));
					addEntry(entries, registry.getButton(28));
					if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1 && state == 1) {
						addLink(entries, label.getLabel(), "1", "", " Обновить");
						addLink(entries, label.getLabel(), "2", "", " Откр.в фон. окне");
						addLink(entries, label.getLabel(), "3", "", " Открыть ссылку");
						addLink(entries, label.getLabel(), "4", "", " Сохр. файл");
						addLink(entries, label.getLabel(), "5", "", " Доб. закладку");
						addLink(entries, label.getLabel(), "6", "", " Отправ. ссылку");
					}
					break;
				case 54:
					addItem(entries, "Прав. софт - Отмена");
					addItem(entries, "Огонь - откр. URL");
					addItem(entries, "");
					addItem(entries, "Влево-вправо переключ. между прилож.");
					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					addEntry(entries, registry.getButton(33));
					addEntry(entries, registry.getButton(22));
					if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1 && state == 1) {
						addLink(entries, label.getLabel(), "1", "", " Обновить");
					}
					break;
				default:
					addItem(entries, "Прав. софт - Отмена");
					addItem(entries, "Огонь - начать игру");
					addItem(entries, "Влево-вправо переключ. между прилож.");

					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					addEntry(entries, registry.getButton(33));
					// Button 33 is added both through addEntry with its own source text and again
					// paired with the start-game wording, so it can yield two hint lines.
					if ((startLabel = registry.getButton(33)) != null && startLabel.getKeyCode() != -1) {
						addPairItem(entries, startLabel.getLabel(), " Начать игру");
					}

					if ((startLabel = registry.getButton(22)) != null && startLabel.getKeyCode() != -1 && state == 1) {
						addLink(entries, startLabel.getLabel(), "1", "", " Начать игру");
					}
				}
				break;
			case 4:
				addItem(entries, "Прав. софт - Отмена");
				// Only state 1 adds any lines beyond the cancel hint, so other states leave the
				// list with the shared entries only.
				if (1 == state) {
					addItem(entries, "Огонь - откр. URL");
					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1 && state == 1) {
						addLink(entries, label.getLabel(), "1", "", " Откр.в фон. окне");
						addLink(entries, label.getLabel(), "2", "", " Изменить");
						addLink(entries, label.getLabel(), "3", "", " Удалить");
						addLink(entries, label.getLabel(), "4", "", " Удалить все");
						addLink(entries, label.getLabel(), "5", "", " Отправ. ссылку");
					}
				}
				break;
			case 5:
				addItem(entries, "Прав. софт - Отмена");
				// Any of states 1, 4 or 5 unlocks the open-file hints. Inside, subtype 768 adds
				// the pause and in-progress chains and 769 the chains for finished files; any
				// other subtype adds neither.
				if (1 == state || 4 == state || 5 == state) {
					addItem(entries, "Огонь - откр. файл");
					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1 && state > 0) {
						if (768 == subtype) {
							addItem(entries, "Огонь - возобн/пауза");
							addItem(entries, "Вправо - загруженые");
							addLink(entries, label.getLabel(), "1", "", " Удалить");
							addLink(entries, label.getLabel(), "2", "", " Удалить все");
							addLink(entries, label.getLabel(), "3", "", " Перезагрузить");
							addLink(entries, label.getLabel(), "4", "", " Инфо");
						} else if (769 == subtype) {
							addItem(entries, "Огонь - откр. файл");
							addItem(entries, "Влево - загрузка");
							addLink(entries, label.getLabel(), "1", "", " Удалить");
							addLink(entries, label.getLabel(), "2", "", " Удалить все");
							addLink(entries, label.getLabel(), "3", "", " Перезагрузить");
							addLink(entries, label.getLabel(), "4", "", " Открыть папку");
							addLink(entries, label.getLabel(), "5", "", " Инфо");
						}
					}
				}
				break;
			case 6:
				addItem(entries, "Прав. софт - Отмена");
				if (1 == state) {
					addItem(entries, "Огонь - откр. URL");
					addEntry(entries, registry.getButton(0));
					addEntry(entries, registry.getButton(1));
					if ((label = registry.getButton(22)) != null && label.getKeyCode() != -1 && state == 1) {
						addLink(entries, label.getLabel(), "1", "", " Откр.в фон. окне");
						addLink(entries, label.getLabel(), "2", "", " Удалить");
						addLink(entries, label.getLabel(), "3", "", " Удалить все");
						addLink(entries, label.getLabel(), "4", "", " Доб. закладку");
						addLink(entries, label.getLabel(), "5", "", " Отправ. ссылку");
					}
				}
			}

			// pick a random entry as the tip to show
			int count = entries.size();
			String tip;
			if (count > 0) {
				int index;
				// Negative draws are mirrored to positive, so the result counts only as a distance
				// from the first entry.
				if ((index = RandomUtil.randomSymmetric(count - 1)) < 0) {
					index = -index;
				}

				// Clamps the index to the last entry, so a draw larger than count - 1 can never
				// index past the list.
				if (index >= entries.size()) {
					index = entries.size() - 1;
				}

				tip = (String) entries.get(index);
			} else {
				tip = null;
			}

			for (int i = 0; i < count; ++i) {
				String entry = (String) entries.get(i);
				Object dropped = null;
			}

			// The list is local and emptied before returning, so only the chosen string leaves
			// this method.
			entries.clear();
			Object emptied = null;
			return tip;
		}
	}

	/**
	 * Sizes the popup to five sixths of the display in each direction, for example 200 by 266 on a
	 * 240 by 320 screen. It then swaps in its own selection colours and underlining for every
	 * TextItem until finishHiding restores them. The form starts lineHeight + 10 below the top,
	 * leaving room for the title and separator that paint draws, and it is 2 pixels wider than the
	 * popup.
	 */
	private HelpScreen(int mode, int flags) {
		super(1, 0, 0, DisplayManager.getWidth() * 5 / 6, DisplayManager.getHeight() * 5 / 6);
		this.mode3 = mode;
		this.flagMask = flags;
		this.savedBgColor = TextItem.selectionColor;
		this.savedFgColor = TextItem.selectedTextColor;
		this.savedFlag = TextItem.drawUnderline;
		TextItem.selectionColor = 0xffffff;
		TextItem.selectedTextColor = 0x95c2ff;
		TextItem.drawUnderline = true;
		this.helpForm = new FormScreen(0, BrowserUi.cell1x0.lineHeight() + 10, this.width + 2, this.height - BrowserUi.cell1x0.lineHeight() - 10);
		this.helpForm.lineGap = 4;
		// The popup registers itself as the form's listener, so link and submit events reach
		// commandAction2.
		this.helpForm.setEventHandler((CommandListener2) this);
		this.helpForm.setBackgroundStyle(-1, true);
		this.addComponent((Widget) this.helpForm);
	}

	/**
	 * Opens a help popup on the given panel. Mode 2 is a tip page, shown only if helpFlags still
	 * has a bit in common with flags. For example, with helpFlags 0 every tip is suppressed, while
	 * Integer.MAX_VALUE (bits 0 to 30 set) allows any single-bit flag up to 1 << 30. A previous
	 * instance is replaced without being hidden here.
	 */
	public static void show(ComponentPanel parent, int mode, int flags) {
		if (helpFlags == -1) {
			byte[] data = BrowserUtils.readRecordStore("HELP_CFG", false);
			// A missing record enables every tip, and a record that cannot be read as an int
			// disables them all.
			if (data == null) {
				helpFlags = Integer.MAX_VALUE;
			} else {
				try {
					helpFlags = new DataInputStream(new ByteArrayInputStream(data)).readInt();
				} catch (Exception e) {
					helpFlags = 0;
				}
			}
		}

		if (mode == 2 && (helpFlags & flags) == 0) {
			return;
		}

		// These three single-bit flags, 1 << 28, 1 << 25 and 1 << 24, are never shown as tip
		// popups, whatever helpFlags holds.
		if (mode == 2 && (268435456 == flags || 33554432 == flags || 16777216 == flags)) {
			return;
		}

		instance = new HelpScreen(mode, flags);
		// Content must be built before the show effect, because resizeContent shrinks the height,
		// and the centring below reads getWidth and getHeight afterwards.
		instance.resizeContent(mode, flags);
		// centred on the display
		instance.startShowEffect(4098, new int[]{(DisplayManager.getWidth() - instance.getWidth()) / 2,
				(DisplayManager.getHeight() - instance.getHeight()) / 2, 4132});
		instance.attachTo(parent, false, false);
	}

	/**
	 * Hides and drops the open popup; it does nothing when none is open.
	 */
	public static void close() {
		if (instance != null) {
			instance.finishHiding();
			instance = null;
		}
	}

	/**
	 * Writes helpFlags as one big-endian int, the same format show reads back; any write failure
	 * is ignored and the in-memory mask is kept.
	 */
	public static void saveConfig() {
		try {
			ByteArrayOutputStream bytes;
			DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream());
			out.writeInt(helpFlags);
			BrowserUtils.writeRecordStore("HELP_CFG", bytes.toByteArray(), true);
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the form, restores the three TextItem values saved in the constructor, then runs the
	 * base hide. Every exit path in this class calls it: the right soft key, Ok, links, help_go
	 * and close.
	 */
	public void finishHiding() {
		this.helpForm.resetForm();
		TextItem.selectionColor = this.savedBgColor;
		TextItem.selectedTextColor = this.savedFgColor;
		TextItem.drawUnderline = this.savedFlag;
		this.finishHide();
	}

	/**
	 * Lets the form handle the key first; the right soft key closes the popup only when the form
	 * did not take it. Always returns true, so keys never pass to the screen underneath while the
	 * popup is open.
	 */
	public boolean isLoaded(int keyCode) {
		if (!this.helpForm.isLoaded(keyCode)) {
			if (keyCode == Platform.softKeyRight) {
				this.finishHiding();
			}

			return true;
		} else {
			return true;
		}
	}

	/**
	 * Forwards to the form and always reports the key as consumed, for the same reason as
	 * isLoaded.
	 */
	public boolean isPending(int keyCode) {
		this.helpForm.isPending(keyCode);
		return true;
	}

	public boolean isFailed(int keyCode) {
		this.helpForm.isFailed(keyCode);
		return true;
	}

	/**
	 * Handles the form's events. Event 259 carries a link target string, and event 16387 with
	 * detail 1 carries the submitted Node of a link group built in resizeContent. Links to http or
	 * https are stored in link and close the popup, and help_go swaps this tip for the full help.
	 */
	public void commandAction2(Widget source, int event, Object data, int detail) {
		if (source == this) {
			if (event == 258) {
				HelpScreen self = this;
				Object none = null;
			}
		}

		if (source == this.helpForm) {
			if (event != 259) {
				if (event == 16387) {
					if (detail == 1) {
						Node form;
						// help_tip is the group holding the two tick boxes and Ok on tip pages;
						// help_help is the Ok-only group of the full help.
						if ((form = (Node) data) != null && form.name.equals("help_tip")) {
							boolean noTip = false;
							boolean noTipAll = false;

							// Each child is a named value, and only those holding an OptionItem
							// are checked against the two tick box names.
							for (int i = 0; i < form.children.size(); ++i) {
								NamedValue entry;
								if ((entry = (NamedValue) form.children.get(i)).value instanceof OptionItem) {
									OptionItem option = (OptionItem) entry.value;
									if (option.getText().equals("help_no_tip") && option.isChecked()) {
										noTip = true;
									} else if (option.getText().equals("help_no_tip_all") && option.isChecked()) {
										noTipAll = true;
									}
								}
							}

							this.finishHiding();
							// Close-all wins when both boxes are ticked and clears every tip bit.
							// A single tick flips only this popup's bit, which is set because mode
							// 2 opened only with it present. The change stays in memory until
							// saveConfig runs.
							if (noTipAll) {
								helpFlags = 0;
							} else if (noTip) {
								helpFlags ^= this.flagMask;
							}
						} else if (form != null && form.name.equals("help_help")) {
							this.finishHiding();
						}
					}
				}
			} else {
				String target;
				if ((target = (String) data).startsWith("http://") || target.startsWith("https://")) {
					this.link = target;
					this.finishHiding();
				} else if (target.equals("help_go")) {
					// The container is read before hiding so the full help (mode 1, flags 0) can
					// be attached to the same panel; a null container just closes.
					ComponentPanel container = this.getContainer();
					this.finishHiding();
					if (container != null) {
						show(container, 1, 0);
					}
				}
			}
		}

	}

	protected boolean needsReload() {
		return false;
	}

	protected boolean update() {
		return false;
	}

	/**
	 * Draws the tiled background and frame, then the title centred in a band of lineHeight + 4, a
	 * grey separator 3 pixels below that band, and finally the form. Tip pages with unknown flags
	 * have no title, so only the line is drawn.
	 */
	protected void paint(GraphicsContext graphics) {
		GraphicsUtil.tileImage(graphics, 0, 0, this.width, this.height, this.border);
		BrowserUtils.drawFrame(graphics, 0, 0, this.width, this.height, false, BrowserUi.labelBorderFrames, 0x64);
		int titleHeight = BrowserUi.cell1x0.lineHeight() + 4;
		graphics.setColor(0x90f181);
		if (this.title != null) {
			BrowserUi.cell1x0.drawString2(graphics, this.title, this.width / 2, titleHeight / 2, 3);
		}

		graphics.setColor(0x606060);
		graphics.drawLine(4, titleHeight + 3, this.width - 4, titleHeight + 3);
		this.paintChild(graphics, this.helpForm);
	}

	/**
	 * Clears the form content whenever the base widget hides.
	 */
	protected void onHide() {
		this.helpForm.resetForm();
	}

	protected void onShow() {
	}

	protected void layoutContent() {
	}

	protected void paintBase(GraphicsContext graphics) {
	}

	/**
	 * Fills the form for the mode and tip bit, then trims the popup height to the content. Mode 1
	 * builds titled sections with an Ok group named help_help. Every other mode picks a title and
	 * text by flags, four single-bit values from 1 << 30 down to 1 << 26, and always ends with the
	 * help_tip group. That group holds two tick boxes and Ok, which commandAction2 reads back.
	 */
	private void resizeContent(int mode, int flags) {
		TextMeasurer font = BrowserUi.cell0x8;

		int white = 0xffffff;
		// Each section below follows the same pattern: a heading item, pushSection to open an
		// indented block, then one new line and one text item per hint, closed by popSection.
		if (mode == 1) {
			this.title = "Помощь";
			this.helpForm.appendStringItem("Управление", BrowserUi.cell1x0, 0x90f181, 16, 0, null);
			this.helpForm.pushSection(3, 1, 0x90f181);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem("\"Джой ↑, ↓\" - перем.\nкурсор.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(
							"\"Джой ←, →\" - перемещ.\nкурсорa и\nпрокр.\nстраницы.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("0 - Дом. стр.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("Правый софт - меню", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(
							"3 - переключение\nокна,\n+3 - ввести\nадрес в окне предварительного просмотра.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("4 - стр. вверх/ влево", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("6 - стр. вниз/ вправо.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("7 - стр. назад.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("9 - стр вперед.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("* - обновить стр.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("C - удалить окно/ закладку/ историю/ выбранные задачи и загр. файлы.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("# - гор кнопки.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("Левый софт - главное меню/\n выбор пункта меню.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("Нажмите на ссылку, чтобы открыть стр. или загрузить файл.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Правый софт - отмена текущей операции или назад, отменить в меню, отменить всплывающие окна с адресной строкой.",
							font, white, 32, 4, null);
			this.helpForm.popSection();
			this.helpForm.appendStringItem("Советы", BrowserUi.cell1x0, 0x90f181, 16, 8, null);
			this.helpForm.pushSection(3, 1, 0x90f181);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("0 - Дом. стр.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(
							"3 - ввод адреса в фон. окне или переключа между окнами.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(
							"1-7-5 - Вернуться к началу стр.\n1-7-6 - в конец страницы.", font, white, 32,
							4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(
							"1-7-1 - для повторной загрузки изображений на странице без перезагрузки страницы.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("#-0 - ввод адреса", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("#-1 - новом окно.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("#-3 - открыть окно.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("1-2 или C - для закрытия текущего окна.", font, white,
							32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("#-2 - закладки.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("1-6 или #-4 - доб закладку этой страницы.", font, white,
							32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("#-5 - поиск.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("#-7 - менеджер закачек.", font, white, 32, 4,
							null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("Просмотр фотографий, 5 - увеличение/ уменьшение", font,
							white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(
							"Щелкните левой кнопкой мыши на \"Расширенный поиск\", чтобы перейти к поиску в сети.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem("* - обновить стр.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(" #-8 - помощь.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Нажав 1-9 - Вы можете быстро отправить на текущую страницу или ссылку на веб-сайт для друзей.",
							font, white, 32, 4, null);
			this.helpForm.popSection();
			this.helpForm.appendStringItem("Настройки", BrowserUi.cell1x0, 0x90f181, 16, 8, null);
			this.helpForm.pushSection(3, 1, 0x90f181);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Выбрав \"Цветовая схема\", можно установить цвет фона вашего браузера, используйте кнопки, чтобы выбрать сцену или настроить доли различных цветов.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm.appendStringItem(
							"Фон. рисунок - фоновое изображение браузера.", font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Ночной режим - может быть включен на веб-страницах (темные цвета фона и текста, пригодные в  ночное время для просмотра веб-страниц).",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Размер шрифта - меняет размер шрифта страницы, на маленький, средний и большой.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Подчерк. ссылки - подчеркивание внизу указывает на ссылку.\nДва вида, пунктир и сплошная линия.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Качество изображ -\"Высокое\", получить наилучшее изображ, \"Среднее\" чтобы существ сократить трафик,  \"Низкое\" может быть целесообр. для уменьш размер изображ.\nДля экономии трафика выберите \"Отключить\".",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Режим просм. стр - \"По умолчанию\" отображает все содержимое веб-страницы, вы можете выбрать \"Подкачка\", то содержание будет разделен на несколько веб-страниц, изображение на странице, не будут загружаться.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Анимация меню - вкл. или выкл. при открытии веб-страницы, динамические эффекты, такие как плавная прокрутка, развертывание образа.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem("Подсветка - установить подсветку экрана при использовании браузера продление ее срока",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Уведомления - \"Звуковой сигнал\" или \"Вибрация\" срабатывает при загрузки полной стр. и загрузки файла. Так же можно убрать вспыл. подсказки.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Путь файлов - при выборе карты памяти, файл будет сохранен в e:/other/go_java/Dowoads.\nПри выборе в телефоне, файл будет сохранен в c:/other/go_java/Dowoads. Выбрав \"Свои\", вы можете вручную ввести путь для сохранения загруженных файлов.",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"WAP - \"По умолчанию\" сервер будет использовать сжатие данных, что может улучшить скорость и уменьшить сетевой трафик, но возможны отказы в доступу или содержанию страницы. При возникновении такой ситуации, Вы должны выбрать \"Не использовать\" (транзит. путей для доступа к WAP сайтам).",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Теневое соединение -  эту опцию рекомендуем в целях обеспечения стабильного подключения к сети (будет незначительное увеличение трафика).",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Очистить -  дает возможнось очистить историю посещенных веб-страниц, кэш станиц, и cookie. Вы можете освободить некоторое пространство. очистив историю сохраненных в браузере посещений веб-сайтов, кэш страниц - кэшируется локально, в памяти телефона, Cookie - для того, чтобы определить личность пользователя и посылается на мобильный телефон и сохранять данные (как правило, зашифрованные).\n",
							font, white, 32, 4, null);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Сброс настроек - эта функцию для восстановления настроек к исходному состоянию",
							font, white, 32, 4, null);
			this.helpForm.popSection();
			this.helpForm.appendStringItem("Тарифы", BrowserUi.cell1x0, 0x90f181, 16, 8, null);
			this.helpForm.pushSection(3, 1, 0x90f181);
			this.helpForm.appendNewLine();
			this.helpForm
			.appendStringItem(
							"Nimbus, распространяется, устанавливается и используется совершенно бесплатно, Acme Labs компания не взимает никаких сборов. Nimbus-приложением, используя Интернет будет производить определенный поток трафика оператора. Региональный трафик может меняться, пожалуйста, проконсультируйтесь с местным оператором для уточнения деталей.",
							font, white, 32, 4, null);
			this.helpForm.popSection();
			this.helpForm.appendStringItem("", font, white, 16, 10, null);
			// Centres Ok from the button width: text width plus 12 on each side. For example, a
			// 20-pixel text in a 200-pixel form gives width 44 and offset (200 - 44) / 2 - 4 = 74.
			int buttonWidth = font.stringWidth(" Ok ") + 12 + 12;
			this.helpForm.beginLinkGroup("help_help", "get");
			ImageItem okButton = this.helpForm.appendChoiceGroup(1, "help_ok", " Ok ", null, font, 0, 0, Integer.MAX_VALUE, 32,
							(this.helpForm.getWidth() - buttonWidth) / 2 - 4);
			this.helpForm.addLinkParameter("help_ok", (Widget) okButton);
			this.helpForm.endLinkGroup();
			this.helpForm.appendStringItem("", font, white, 16, 12, null);
			BitmapImage logo = BitmapImage.loadFromPath("/about/product_powered.png");
			// The logo is centred the same way from its source width, with the same 4-pixel shift
			// left.
			int logoOffset = (this.helpForm.getWidth() - logo.getSourceWidth()) / 2 - 4;
			this.helpForm.appendImage(logo, 32, logoOffset, -1, null);
		} else {
			if (flags == 1073741824) {
				this.title = "Здравствуйте";
				this.helpForm.appendStringItem("Инструкции", font, 0x81cdf1, 16, 0, null);
				this.helpForm.appendStringItem("Для подробностей щелкните кнопкой 5.", font, 0xf181e5, 16, 8,
								null);
				this.helpForm.appendStringItem("", font, white, 16, 8, null);
				// The help_go target makes this line a link; commandAction2 answers it by opening
				// the full help.
				this.helpForm.appendStringItem("Помощь", font, 0x95c2ff, 32, 2, "help_go");
				this.helpForm.pushSection(3, 1, 0x90f181);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Левый софт - меню,\nПравый софт - отменить или обратно.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem("0 - Дом. стр.\n3 - для переключения между фон. окнами.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm.appendStringItem("Огонь - активир кнопку меню,\n# - гор. кнопки.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Используя клавиши со стрелками на главной странице вы можете переключаться между различными пунктами, в соответствии и центром джоя определять выбор.",
								font, white, 32, 4, null);
				this.helpForm.popSection();
			} else if (flags == 536870912) {
				this.title = "Закладки";
				this.helpForm.pushSection(3, 1, 0x90f181);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Левый софт - главное меню/\n выбор пункта меню.\n# - гор. кнопки",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Выбрав закладку нажмите на кнопку, чтобы открыть страницу\nили воспользуйтесь пунктом меню и откройте ее в фоновом режиме",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Выберите соответств. пункт меню для добавления или удаления/ \"С\" выбранной закладки.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Нажмите кнопку письма можно искать закладки в алфавитном порядке и введите буквы.\nПодсветка букв отображается на правой колонки.",
								font, white, 32, 4, null);
				this.helpForm.popSection();
			} else if (flags == 134217728) {
				this.title = "Загрузчик";
				this.helpForm.pushSection(3, 1, 0x90f181);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Интерфейс состоит из двух экранов, левый экран - задачи загрузки.\nПравый - экран загружен. \nФайлы.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Левый софт - главное меню/\n выбор пункта меню.\n# - гор. кнопки",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Выбрав задачу и нажав на кнопку можно остановить или запустить загрузку.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"В списке загруженых файлов наведите курсор и нажмите на выбранный файл Изображение - 5 (увеличение), 0 (уменьшение). Песни - 5 (воспроизв, остановка). Другие документы, такие, как TXT, т.д., открываются автоматически.",
								font, white, 32, 4, null);
				this.helpForm.popSection();
			} else if (flags == 67108864) {
				this.title = "Сервис";
				this.helpForm.pushSection(3, 1, 0x90f181);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Левый софт - главное меню/\n выбор пункта меню,\n# - гор. кнопки",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem("Кнопка \"*\"  или основном меню \"Обновить\", вы можете обновить содержание каждого приложения.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm
				.appendStringItem(
								"Вверх/ вниз - для переключения между проектами, выделить пункт и нажать, для доступа к веб-сайтам или активации соответств. функций.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm.appendStringItem("Влево/ вправо - перекл. между различными приложениями.",
								font, white, 32, 4, null);
				this.helpForm.appendNewLine();
				this.helpForm.appendStringItem("", font, white, 32, 4, null);
				this.helpForm.popSection();
			}

			// Both tick boxes and Ok are registered as parameters of help_tip, so the Node that
			// commandAction2 receives lists them as children.
			this.helpForm.beginLinkGroup("help_tip", "get");
			OptionItem option = this.helpForm.appendTextBox("help_no_tip", "help_no_tip", false, 16, 8);
			this.helpForm.addLinkParameter("help_no_tip", (Widget) option);
			this.helpForm.appendStringItem("Больше не предлагать", font, white, 32, 4, null);
			option = this.helpForm.appendTextBox("help_no_tip_all", "help_no_tip_all", false, 16, 4);
			this.helpForm.addLinkParameter("help_no_tip_all", (Widget) option);
			this.helpForm.appendStringItem("Закрыть Советы", font, white, 32, 4, null);
			this.helpForm.appendStringItem("", font, white, 16, 10, null);
			int buttonWidth = font.stringWidth(" Ok ") + 12 + 12;
			ImageItem okButton = this.helpForm.appendChoiceGroup(1, "help_ok", " Ok ", null, font, 0, 0, Integer.MAX_VALUE, 32,
							(this.helpForm.getWidth() - buttonWidth) / 2 - 4);
			this.helpForm.addLinkParameter("help_ok", (Widget) okButton);
			this.helpForm.endLinkGroup();
			this.helpForm.appendStringItem("", font, white, 16, 12, null);
			BitmapImage logo = BitmapImage.loadFromPath("/about/product_powered.png");
			int logoOffset = (this.helpForm.getWidth() - logo.getSourceWidth()) / 2 - 4;
			this.helpForm.appendImage(logo, 32, logoOffset, -1, null);
		}

		// Height becomes the smaller of the constructed height and content plus 16. For example,
		// 266 and 150 give 166, while very long content stays at 266 and scrolls inside the form.
		this.setSize(this.width, Math.min(this.height, this.helpForm.getContentHeight() + 16));
	}
}
