/*
 * A home-screen view that shows stored quote data for one of seven indices and lets the user pick
 * an index and start a refresh. The constructor restores the saved index, builds a form area and a
 * popup list, then fills the form from FinanceStore. A state field decides what each key does: 0
 * is the refresh label, 1 is the index name and 2 is inside the form. A refresh runs a
 * FinanceDataLoader on its own thread, and while animFrame is at least 0, update() animates an
 * hourglass. The loader calls back into onComplete, onImageLoaded or onError. refresh() saves the
 * index and detaches the listeners.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import com.pellanex.xbrowser.HomeScreen2;
import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class FinanceWidget extends BaseView implements LoadListener, CommandListener2 {
	/**
	 * Parallel to indexCodes; selectedIndex picks the display name here and the loader code there,
	 * so both arrays must keep the same order and length.
	 */
	private String[] indexNames = {
			"Huzhi", "Deep refers to", "HSI", "Dow", "Шанхай основе", "Deep Base", "Золото" };

	private String[] indexCodes = {
			"lz", "sz", "hz", "dz", "lj", "sj", "hj" };

	private ImageBlock dropdown;
	private Theme menu;
	private String updateDate;
	private int selectedIndex;
	private FinanceDataLoader loader;
	/**
	 * 0 means the refresh label has focus, 1 means the index name has focus (select opens the
	 * menu), and 2 means key handling goes to the form.
	 */
	private int state;
	/**
	 * -1 means no load is running; otherwise this is the hourglass frame, 0 to 11.
	 */
	private int animFrame;
	private String lastUpdateText;
	private static int paddingWide  = 20;
	private static int paddingNarrow = 15;
	private static int topOffset = 40;

	public FinanceWidget(int viewHeight) {
		super(viewHeight);
		setSize(HomeScreen2.frameImages[0].getWidth(), viewHeight);
		contentPane = BitmapImage.loadFromPath("/widget/icon/icon_finance.png");
		// The form starts below the header and the index-name row: 40, plus one line of cell0x0,
		// plus a 6 px gap.
		int top = 40 + BrowserUi.cell0x0.lineHeight() + 6;

		if (DisplayManager.isLandscape()) {
			focusOwner = new FormScreen(paddingWide / 2, top, width - paddingWide, viewHeight - top - paddingNarrow, true);
		} else {
			focusOwner = new FormScreen(paddingNarrow, top, width - 30, viewHeight - top - paddingNarrow, true);
		}
		focusOwner.lineGap = 4;
		focusOwner.setMargin(4);
		focusOwner.setEventHandler((CommandListener2) this);
		focusOwner.setBackgroundStyle(-1, false);
		focusOwner.setNavigationMode(2);
		int nameWidth = BrowserUi.cell0x8.stringWidth(indexNames[0]);
		// The list gets 7 lines plus 32 px, capped at two thirds of the view; with 20 px lines and
		// a 240 px view, 172 is cut to 160.
		int menuHeight = Math.min(BrowserUi.cell0x8.lineHeight() * indexNames.length + 28 + 4, viewHeight * 2 / 3);
		menu = new Theme(nameWidth + 36, menuHeight, BrowserUi.cell0x8, false, true, false, false);
		menu.setEventHandler((CommandListener2) this);

		for (int index = 0; index < indexNames.length; ++index) {
			menu.addItem(indexNames[index]);
		}

		addComponent((Widget) focusOwner);
		HomeScreen2.titleLabel.setEnabled(false);
		addComponent((Widget) HomeScreen2.titleLabel);
		// The view starts on the index name with no load running, so reloadQuotes shows the cached
		// picture rather than a loading placeholder.
		state = 1;
		animFrame = -1;
		lastUpdateText = null;
		syncSettings(true);
		reloadQuotes();
	}

	/**
	 * Setting animFrame to 0 before the loader starts shows the hourglass. It also makes the next
	 * reloadQuotes add a placeholder block for the loader's image. The pvStats counter is raised
	 * by one and kept within 0 to 100000.
	 */
	public void layoutContent() {
		animFrame = 0;
		loader = new FinanceDataLoader(indexCodes[selectedIndex], this);
		(new Thread(loader)).start();
		if (BrowserSettings.pvStats != null) {
			BrowserSettings.pvStats.bytesReceived = Math.max(0, Math.min(BrowserSettings.pvStats.bytesReceived + 1, 100000));
		}

	}

	/**
	 * Persists the chosen index and clears the container and loader listeners.
	 */
	public void refresh() {
		syncSettings(false);
		if (container != null) {
			container.setListener((FlagQuery) null);
		}

		if (loader != null) {
			loader.setListener(null);
		}

	}

	public FormScreen getFocusOwner() {
		return focusOwner;
	}

	public boolean isLoaded(int keyCode) {
		boolean handled = false;
		int key = BrowserUtils.translateKey(keyCode);
		if (key == 1 || key == 6) {
			if (state == 0) {
				if (key == 6) {
					state = 1;
				}
			} else if (state == 1) {
				// From the index name, translated key 1 moves up to the refresh label and key 6
				// moves into the form, restoring its focus.
				int nextState = key == 1 ? 0 : 2;
				state = nextState;
				if (nextState == 2) {
					focusOwner.restoreFocus(false);
				}
			} else if (state == 2) {
				focusOwner.isLoaded(keyCode);
			}

			if (lastUpdateText != null) {
				HomeScreen2.titleLabel.setText(lastUpdateText);
			} else {
				HomeScreen2.titleLabel.setText("Не обновлялось");
			}

			// Right-aligns the label 22 px from the display edge.
			HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
			HomeScreen2.titleLabel.y = 32;
			HomeScreen2.titleLabel.setEnabled(state == 0);
			handled = true;
		} else {
			if (key == 8) {
				if (state == 0) {
					// Select on the refresh label reloads the current index.
					layoutContent();
				} else if (state == 1) {
					if (DisplayManager.isLandscape()) {
						// In landscape the list opens at the right edge; in portrait it opens at
						// the left, one text line lower, below the index name.
						menu.x = width - menu.getWidth() - 15;
						menu.y = y + topOffset;
					} else {
						menu.x = 18;
						menu.y = y + topOffset + BrowserUi.cell0x0.lineHeight() + 8;
					}
					menu.setSelectedIndex(selectedIndex);
					menu.attachTo(container, false, false);
				} else if (state == 2) {
					focusOwner.isLoaded(keyCode);
				}

				handled = true;
			} else if (keyCode == Platform.softKeyRight && animFrame >= 0) {
				animFrame = -1;
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Follows the same state changes as isLoaded, but it leaves the label text alone and always
	 * places the list at the right edge.
	 */
	public boolean isFailed(int keyCode) {
		boolean handled = false;
		int key = BrowserUtils.translateKey(keyCode);
		if (key == 1 || key == 6) {
			if (state == 0) {
				if (key == 6) {
					state = 1;
				}
			} else if (state == 1) {
				int nextState = key == 1 ? 0 : 2;
				state = nextState;
				if (nextState == 2) {
					focusOwner.restoreFocus(false);
				}
			} else if (state == 2) {
				focusOwner.isFailed(keyCode);
			}

			HomeScreen2.titleLabel.setEnabled(state == 0);
			handled = true;
		} else {
			if (key == 8) {
				if (state == 0) {
					layoutContent();
				} else if (state == 1) {
					menu.x = width - menu.getWidth() - 15;
					menu.y = y + 40;
					menu.setSelectedIndex(selectedIndex);
					menu.attachTo(container, false, false);
				} else if (state == 2) {
					focusOwner.isLoaded(keyCode);
				}

				handled = true;
			} else if (keyCode == Platform.softKeyRight && animFrame >= 0) {
				animFrame = -1;
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Keys 1 and 6 are always reported as handled, but they reach the form only in state 2.
	 */
	public boolean isPending(int keyCode) {
		boolean handled = false;
		int key = BrowserUtils.translateKey(keyCode);
		if (key == 1 || key == 6) {
			if (state == 2) {
				focusOwner.isPending(keyCode);
			}

			handled = true;
		}

		return handled;
	}

	/**
	 * The constructor calls this before focusOwner and menu exist, so the null checks skip the
	 * relayout then. Later resizes close an open list, refit the form and rebuild its items for
	 * the new width.
	 */
	public void setSize(int newWidth, int newHeight) {
		super.setSize(newWidth, newHeight);
		if (menu != null && !menu.isIdle()) {
			menu.finishHiding();
		}

		if (focusOwner != null) {
			int top = topOffset + BrowserUi.cell0x0.lineHeight() + 6;

			if (DisplayManager.isLandscape()) {
				focusOwner.setSize(newWidth - paddingWide, newHeight - top - paddingNarrow);
				focusOwner.x = paddingWide / 2;
			} else {
				focusOwner.setSize(newWidth - 30, newHeight - top - paddingNarrow);
				focusOwner.x = paddingNarrow;
			}

			reloadQuotes();
		}

	}

	public void show() {
	}

	public void hide() {
		HomeScreen2.titleLabel.setEnabled(false);
	}

	public String getTitle() {
		return state == 2
				? focusOwner.getFocusedItemText()
				: "";
	}

	public String getSubtitle() {
		return state == 2
				? focusOwner.getFocusedItemDescription()
				: null;
	}

	/**
	 * A negative value with command 16388 from the form sends focus back to the index name.
	 * Command 259 from the form is passed on to this view's own handler. Command 259 from the list
	 * stores the choice and starts a load.
	 */
	public void commandAction2(Widget source, int command, Object data, int value) {
		if (source == focusOwner) {
			if (command == 16388) {
				if (value < 0) {
					state = 1;
					focusOwner.restoreFocus(true);
				}
			} else if (command == 259 && eventHandler != null) {
				eventHandler.commandAction2(this, 259, data, value);
			}
		} else if (source == menu && command == 259) {
			selectedIndex = menu.getSelectedIndex();
			layoutContent();
		}

	}

	/**
	 * Stops the hourglass and any placeholder and drops the loader, but keeps the content already
	 * shown.
	 */
	public void onError(FinanceDataLoader source, String message) {
		animFrame = -1;
		if (dropdown != null) {
			dropdown.onStop();
		}

		loader = null;
		invalidate();
	}

	/**
	 * animFrame is usually still 0 here, so the rebuild adds a placeholder block that
	 * onImageLoaded later fills.
	 */
	public void onComplete(FinanceDataLoader source) {
		reloadQuotes();
		invalidate();
	}

	public void onImageLoaded(FinanceDataLoader source, BitmapImage image) {
		if (image != null && dropdown != null) {
			dropdown.drawImage(image, false);
		}

		animFrame = -1;
		invalidate();
	}

	/**
	 * Cycles the hourglass frame through 0 to 11 and returns true only while a load is shown, so
	 * the caller knows to repaint.
	 */
	protected boolean update() {
		boolean changed = false;
		if (animFrame >= 0) {
			animFrame = (animFrame + 1) % 12;
			changed = true;
		}

		return changed;
	}

	protected void paint(GraphicsContext g) {
		BrowserUtils.drawBar(g, 0, 0, height, HomeScreen2.frameImages, false);
		int top = 21;
		g.setColor(16777215);
		contentPane.draw(g, 16, top, 6);
		BrowserUi.cell0x8.drawString2(g, "Финансы", 40, top, 6);
		int labelWidth = BrowserUi.cell0x8.stringWidth("Обновление");
		if (animFrame >= 0) {
			BitmapImage hourglass = BrowserUi.hourglassTiled;
			// Each frame is a square tile in a horizontal strip, so frame 3 of a 16 px strip
			// starts at x 48. It is centred where the label text would be.
			hourglass.drawRegion2(g, animFrame * hourglass.getSourceHeight(), 0, hourglass.getSourceHeight(), hourglass.getSourceHeight(), 0, width - 16 - labelWidth / 2, top, 3);
		} else {
			g.setColor(state == 0 ? HomeScreen2.whiteColor : HomeScreen2.normalColor);
			BrowserUi.cell0x8.drawString2(g, "Обновление", width - 16, top, 10);
		}

		g.setColor(16777215);
		int nameWidth = BrowserUi.cell1x0.stringWidth(indexNames[selectedIndex]);

		// Вывод названия выбранного индекса
		boolean landscape = DisplayManager.isLandscape();
		// Inset of the index name: 15 px in landscape, 20 px in portrait.
		int selectedIndexWidth = landscape ? paddingNarrow : paddingWide;

		BrowserUi.cell0x0.drawString2(g, indexNames[selectedIndex], selectedIndexWidth, topOffset, 20);

		if (state == 1) {
			// The icon follows the index name with a 6 px gap and marks the name as the focused
			// item.
			int iconX = (landscape ? paddingNarrow : paddingWide) + nameWidth + 6;
			int iconY = topOffset + BrowserUi.cell0x0.lineHeight() / 2;
			BrowserUi.searchIconTiled.draw(g, iconX, iconY + 2, 6);
		}

		if (updateDate != null) {
			BrowserUi.cell0x0.drawString2(g, updateDate, width - (landscape ? paddingNarrow : paddingWide), topOffset, 24);
		}

		// These static text-item settings affect every text item, so they are set just before the
		// children paint.
		TextItem.selectionColor = 16777215;
		TextItem.selectedTextColor = 0;
		TextItem.drawUnderline = true;
		paintChildren(g);
	}

	/**
	 * Loading reads one int from the X_FINANCE_CFG record and falls back to index 0 when there is
	 * no record. Saving writes the current index as a 4-byte int. Any exception is printed and
	 * ignored, which leaves selectedIndex as it was.
	 */
	private void syncSettings(boolean load) {
		try {
			ByteArrayOutputStream stream;
			if (load) {
				byte[] data = BrowserUtils.readRecordStore("X_FINANCE_CFG", false);
				if (data == null) {
					selectedIndex = 0;
				} else {
					selectedIndex = (new DataInputStream(new ByteArrayInputStream(data))).readInt();
				}
			} else {
				stream = new ByteArrayOutputStream();
				(new DataOutputStream(stream)).writeInt(selectedIndex);
				BrowserUtils.writeRecordStore("X_FINANCE_CFG", stream.toByteArray(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the form from FinanceStore. The first item is a placeholder while a load runs,
	 * otherwise the cached picture or ImageBlock.failImage. After it comes one string item for
	 * each account with a non-null value, described by the account name.
	 */
	private void reloadQuotes() {
		try {
			dropdown = null;
			focusOwner.resetForm();
			updateDate = null;
			if (lastUpdateText != null) {
				HomeScreen2.titleLabel.setText(lastUpdateText);
			} else {
				HomeScreen2.titleLabel.setText("Не обновлялось");
			}

			FinanceStore store = FinanceStore.load();
			// When the store is missing or empty, only the label is repositioned and focus
			// restored, so the form stays empty.
			if( store != null && store.accountCount > 0 ) {
				if (animFrame != -1) {
					this.dropdown = this.focusOwner.appendTextField(null, 0, 0, 0, 16, 6, 15790320, null);
					this.dropdown.setEventHandler((CommandListener2) this.focusOwner);
					this.dropdown.setAutoRefresh(false);
					this.dropdown.onTick();
				} else {
					BitmapImage picture = FinanceStore.loadPicture();
					if (picture == null) {
						this.focusOwner.appendImage(ImageBlock.failImage, 16, 6, 15790320, null);
					} else {
						this.focusOwner.appendImage(picture, 16, 6, 15790320, null);
					}
				}

				for (int index = 0; index < store.accountCount; ++index) {
					Tag account = store.accounts[index];
					String value = account.value;
					String name = account.name;
					if (value != null) {
						this.focusOwner.appendStringItem(value, BrowserUi.cell0x8, 16777215, 16, 6, name);
					}
				}

				this.updateDate = store.items[0].price;
				Calendar calendar = Calendar.getInstance();
				// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH counts from
				// zero, hence the +1.
				this.lastUpdateText = "Посл. обновл:" + calendar.get(1) + "Год" + (calendar.get(2) + 1) + "Месяцы" + calendar.get(5) + "День";
				HomeScreen2.titleLabel.setText(this.lastUpdateText);
			}

			HomeScreen2.titleLabel.y = 32;
			HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
			if (state != 2) {
				focusOwner.restoreFocus(true);
			}

			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
