package com.pellanex.xbrowser;

import javax.microedition.rms.RecordStore;

import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.IconCommandScreen;
import unnamed.KeyLabel;
import unnamed.HelpScreen;
import unnamed.ColorFilter;
import unnamed.DownloadManager;
import unnamed.SiteRecord;
import unnamed.HttpFetcher;
import unnamed.TextField;
import unnamed.EventScheduler;
import unnamed.Widget;
import unnamed.BookmarkDialog;
import unnamed.CommandListener2;
import unnamed.GraphicsContext;
import unnamed.Platform;
import unnamed.ToolbarRegistry;
import unnamed.InfoPopup;
import unnamed.ListContainer;
import unnamed.CurveMotion;
import unnamed.FileDialog;
import unnamed.AboutScreen;
import unnamed.ComponentPanel;
import unnamed.BrowserSettings;
import unnamed.SmsSender;

/**
 * Settings page built from two side-by-side lists: mainList holds the seven sections and subList
 * holds the options of the one being edited. Only activeList takes keys, and switchList slides one
 * list off screen while the other slides in. The option values shown in the lists are written to
 * BrowserSettings in saveSettings.
 */
public class SettingsScreen extends ComponentPanel implements CommandListener2 {

	private ListContainer mainList;
	private ListContainer subList;

	private BitmapImage[] sectionIcons;
	private ListContainer activeList;

	private AboutScreen dialog;

	private BookmarkDialog popupMenu;

	private String lastUrl;

	private int commandId;
	private boolean animated;

	private BookmarkDialog smsForm;
	private TextField numberField;
	private TextField messageField;
	private boolean sending = false;

	private int fileMode;
	private boolean settingsChanged = false;

	private static int maxValue = Integer.MAX_VALUE;

	// 用于分组绘制
	private BitmapImage barSingle;
	private BitmapImage barTop;
	private BitmapImage barMiddle;
	private BitmapImage barBottom;
	/**
	 * Field initializers run before the constructor body, so these icons and their scale(80)
	 * copies are built once per screen instance.
	 */
	private BitmapImage iconTicked = BitmapImage.load("/settings/icon_ticked.png");
	private BitmapImage iconTickedScaled = new BitmapImage(iconTicked).scale(80).build();
	private BitmapImage iconNext = BitmapImage.load("/settings/icon_next.png");
	private BitmapImage iconNextScaled = new BitmapImage(iconNext).scale(80).build();
	private int barWidth;

	/**
	 * Both text colours are blended from the theme colour when the screen is constructed. A theme
	 * change afterwards is not reflected until a new SettingsScreen is built.
	 */
	private int itemTextColor = ColorFilter.blend(1,
			0xff000000 | BrowserUi.themeIndex, 0xffffff, 62);

	private int itemTextColorAlt = ColorFilter.blend(1,
			0xff000000 | BrowserUi.themeIndex, 0xffffff, 19);

	private static final String[] colorNames = { "Белый",
			"Светло-серый", "Серый", "Черный", "Синий",
			"Голубой", "Желтый", "Зеленый",
			"Оранжевый", "Морская волна" };

	private String[] shortcutHints = null;
	private String[] shortcutNames = null;
	private BitmapImage[] shortcutIcons = new BitmapImage[4];

	private int scrollDirection;

	public SettingsScreen(boolean animated) {
		super(30);
		setVisible(false);
		// Called before the lists exist, so its list branches are skipped. It loads the bar
		// bitmaps and sets barWidth, which the two ListContainer constructors below use for their
		// x and width.
		onShow();

		this.animated = animated;
		commandId = -1;

		scrollDirection = 0;

		sectionIcons = new BitmapImage[7];
		sectionIcons[0] = BitmapImage.load("/settings/icon_theme.png");
		sectionIcons[1] = BitmapImage.load("/settings/icon_page.png");
		sectionIcons[2] = BitmapImage.load("/settings/icon_browser.png");
		sectionIcons[3] = BitmapImage.load("/settings/icon_download.png");
		sectionIcons[4] = BitmapImage.load("/settings/icon_network.png");
		sectionIcons[5] = BitmapImage.load("/settings/icon_info.png");
		sectionIcons[6] = BitmapImage.load("/settings/icon_other.png");

		// 主选项菜单
		mainList = new ListContainer((getWidth() - barWidth) / 2, 0, barWidth,
				getHeight(), false, true, 0x00000001);
		mainList.setListener(this);
		mainList.setPadding(10, BrowserUi.progressBar.height(), 4,
				BrowserUi.progressBar.height(), 4);

		// 选项对应的子菜单
		subList = new ListContainer((getWidth() - barWidth) / 2, 10, barWidth,
				getHeight(), false, false, 0x00000001);
		subList.setListener(this);

		// 快捷菜单
		ToolbarRegistry strings = null;

		strings = ToolbarRegistry.getInstance();
		// One entry per registry slot. A slot with no shortcut gets "" rather than null, so the
		// later shortcutNames[i].toString() calls never see null.
		shortcutNames = new String[strings.size()];
		shortcutHints = new String[strings.size()];
		KeyLabel shortcut = null;
		if (null != strings) {
			for (int i = 0; i < strings.size(); i++) {
				// All hints are empty strings. The array only has to be non-null, so that "Гор.
				// кнопки" takes the getOptions() != null branch in commandAction2 and opens a sub
				// list.
				shortcutHints[i] = "";
				shortcut = strings.getShortcut(i);
				if (null != shortcut) {
					shortcutNames[i] = shortcut.getName();
				} else {
					shortcutNames[i] = "";
				}
			}
		}

		shortcutIcons[0] = BitmapImage.load("/icon/menu/shortcut_clearone.png");
		shortcutIcons[1] = BitmapImage.load("/icon/menu/shortcut_clearall.png");
		shortcutIcons[2] = BitmapImage.load("/icon/menu/shortcut_default.png");
		shortcutIcons[3] = BitmapImage.load("/icon/menu/shortcut_cancel.png");

		shortcut = null;

		// "界面"
		ItemMenu page = new ItemMenu(this, sectionIcons[0], "Интерфейс", -1, this,
				null);
		page.setListener(this);

		// The order of sections in mainList, and of options inside each section, is a contract.
		// commandAction2, saveSettings and resetSettings address them by position, e.g. (0,1)
		// background image, (0,3) screen orientation, (2,2) shortcut keys, (3,0) download folder,
		// (6,0) clear data. Reordering here means changing all of them. This entry has null
		// options; it is matched by its label in commandAction2 and opens the theme colour screen
		// instead of a sub list.
		ItemMenu.addOption(page, "Цветовая схема", null, 0, page, false);
		ItemMenu.addOption(
				page,
				"Фон. рисунок ",
				new String[] { "Снежинка", "Flower Ma",
						"Xiayu" },
				BrowserSettings.backgroundImage, page, false);
		// On/off options store the flag inverted: index 0 is "on" (true) and index 1 is "off".
		// saveSettings reads them back with == 0.
		ItemMenu.addOption(page, "Ночной режим", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.nightMode ? 0 : 1, page, false);
		ItemMenu.addOption(page, "Экран", new String[] { "Вертикальный",
				"Горизонтальный" }, BrowserSettings.screenOrientation, page, false);
		ItemMenu.addOption(page, "Стиль гл. меню", new String[] { "Arc меню",
				"Традиционное меню" }, BrowserSettings.menuStyle, page, false);

		mainList.addItem(page);

		// "网页"
		page = new ItemMenu(this, sectionIcons[1], "Веб-страницы", -1, this,
				null);
		page.setListener(this);

		ItemMenu.addOption(page, "Размер шрифта", new String[] { "Большой",
				"Средний", "Маленький" }, BrowserSettings.fontSize, page, false);
		ItemMenu.addOption(page,
				"Подчер. ссылки",
				new String[] { "Линия", "Пунктир", "Отключить" },
				BrowserSettings.linkUnderline, page, false);
		ItemMenu.addOption(page, "Качество изобр.", new String[] { "Высокое",
				"Среднее", "Низкое", "Отключить" }, BrowserSettings.imageQuality, page,
				false);
		// Unlike the on/off options, pagingMode maps index 1 to true.
		ItemMenu.addOption(page, "Реж. просм. стр.", new String[] { "По умолчанию", "Подкачка" },
				BrowserSettings.pagingMode ? 1 : 0, page, false);
		// getPageColor can return a negative value. The UI then falls back to the first colour
		// name.
		int themeIndex = BrowserSettings.getPageColor();
		ItemMenu.addOption(page, "Цвет фона стр", colorNames, themeIndex >= 0 ? themeIndex : 0,
				page, false);
		ItemMenu.addOption(
				page,
				"Суточные часы",
				new String[] { "Моделирование",
						"Моделир.(простой)",
						"Цифровые", "Отключить" },
				BrowserSettings.clockStyle, page, false);
		ItemMenu.addOption(page, "Предвар чтение", new String[] { "Откл.", "Текст",
				"Текст и изображ." }, BrowserSettings.preload, page, false);

		mainList.addItem(page);

		// "浏览器"
		page = new ItemMenu(this, sectionIcons[2], "Приложение", -1, this, null);
		page.setListener(this);

		ItemMenu.addOption(page, "Анимация меню", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.menuAnimation ? 0 : 1, page, false);
		ItemMenu.addOption(page, "Кэш изображен.", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.imageCache ? 0 : 1, page, false);
		// Position (2,2). When this sub list is open, the MENU key offers the shortcut editing
		// commands and the pound menu is suppressed.
		ItemMenu.addOption(page, "Гор. кнопки", shortcutHints, 0, page, false);

		mainList.addItem(page);

		// "下载器"
		page = new ItemMenu(this, sectionIcons[3], "Загрузчик", -1, this, null);
		page.setListener(this);

		ItemMenu.addOption(page,
				"Системн. папка",
				new String[] { "Телефон",
						"Карта памяти",
						"Своя" }, BrowserSettings.downloadFolder,
				page, false);
		// Any non-zero confirmPath is shown as "ask" (index 1). Saving writes back only 0 or 1.
		ItemMenu.addOption(page, "Подтв. путь файла", new String[] {
				"Откл.", "Спросить" },
				BrowserSettings.download.confirmPath == 0 ? 0 : 1,
				page, false);
		// Number options take value, min, max, step: 10..500 in steps of 10, 1..10, and 1..3.
		ItemMenu.addNumberOption(page, "Разделить по", BrowserSettings.download.splitSize, 10, 500, 10,
				"KB", page);
		ItemMenu.addNumberOption(page, "Скач задач вр чис", BrowserSettings.download.maxTasks, 1,
				10, 1, "", page);
		ItemMenu.addNumberOption(page, "В то вр числ скач", BrowserSettings.download.maxConcurrent, 1,
				3, 1, "", page);

		mainList.addItem(page);

		// "网络"
		page = new ItemMenu(this, sectionIcons[4], "Сеть", -1, this, null);
		page.setListener(this);

		ItemMenu.addOption(page, "WAP中转", new String[] {
				"По умолчанию", "Не использовать" },
				BrowserSettings.useProxy ? 0 : 1, page, false);
		ItemMenu.addOption(page,
				"Теневое соед.",
				new String[] { "Вкл.", "Откл." },
				BrowserSettings.backgroundConnection ? 0 : 1, page, false);

		mainList.addItem(page);

		// "提示"
		page = new ItemMenu(this, sectionIcons[5], "Уведомления", -1, this, null);
		page.setListener(this);

		ItemMenu.addOption(page, "Уведомл. о загруз", new String[] { "Отключить",
				"Вибрация", "Звуковой сигнал" },
				BrowserSettings.downloadAlert, page, false);
		ItemMenu.addOption(page, "Вспл. подсказки", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.popupHints, page, false);
		ItemMenu.addOption(page, "Показать трафик", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.showTraffic, page, false);

		mainList.addItem(page);

		// "其它"
		page = new ItemMenu(this, sectionIcons[6], "Прочие", -1, this, null);
		page.setListener(this);

		// Four placeholder options. The real labels are filled in when the sub list is built,
		// because that branch matches the "Очистить" label.
		ItemMenu.addOption(page, "Очистить", new String[] { "", "", "",
				"" }, 0, page, false);
		ItemMenu.addOption(page, "Сброс настроек", null, 0, page, false);
		ItemMenu.addOption(page, "О проге", null, 0, page, false);

		mainList.addItem(page);

		// With animation the main list starts one screen height below and curves up to y = 0 over
		// 15 steps. Without it, the list is placed at y = 0 directly.
		if (animated) {
			CurveMotion curve = new CurveMotion(1, 2, mainList.x, getHeight(),
					mainList.x, 0, 15, 0.0F, -getHeight() * 0.25F);
			curve.setTiming(2, 10L);
			mainList.addComponent(curve);
		} else {
			mainList.y = 0;
		}
		add(mainList);

		// The sub list waits one screen width to the right, off screen, until switchList brings it
		// in.
		subList.x += getWidth();
		add(subList);

		mainList.setSelectedIndex(0);
		activeList = mainList;
	}

	/**
	 * 清理缓存
	 */
	public static void clearCacheStores() {
		// Deletes every record store whose name ends in "_cache" or starts with "image_" or
		// "page_". Each deletion has its own catch so one failing store does not stop the rest. A
		// failure while listing deletes nothing.
		try {
			String[] all = RecordStore.listRecordStores();
			if (all != null) {
				for (int i = 0; i < all.length; i++) {
					if (all[i].endsWith("_cache")
							|| all[i].startsWith("image_")
							|| all[i].startsWith("page_")) {
						try {
							RecordStore.deleteRecordStore(all[i]);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void close() {
		setVisible(false);

		// Must run before the lists are cleared, because saveSettings reads every value from the
		// mainList items.
		saveSettings();

		if (mainList != null) {
			mainList.clear();
		}
		if (subList != null) {
			subList.clear();
		}

		removeAll();

		BrowserUi.navigationBar.reset();
		// The progress bar's 258 command is what later dispatches on commandId, so the screen
		// re-registers as its listener while leaving.
		if (!BrowserUi.progressBar.isHidden()) {
			BrowserUi.progressBar.setListener(this);
			BrowserUi.progressBar.setVisible(true);
		}

		HelpScreen.dismiss();
	}

	/**
	 * Rebuilds the shared chrome for this screen: title, navigation commands, toolbar mode and
	 * address-menu listener. Only then does it make the page visible and show the help tips.
	 */
	public void onHide() {
		applyStyle(BrowserUi.lastUrl, 4098);
		BrowserUi.progressBar.setTitle("Настройки");
		BrowserUi.progressBar.show(this, false);

		BrowserUi.navigationBar.setCommands(this, IconCommandScreen.MENU,
				IconCommandScreen.BACK);

		BrowserUtils.setToolbarMode(0);

		BrowserUi.addressMenu.setListener(this);

		setVisible(true);

		HelpScreen.show(this, 2, 16777216);
		HelpScreen.showTip(this, 7, 1280, 1);
	}

	public void onDestroy() {
		BrowserUi.addressMenu.setListener((CommandListener2) null);
		BrowserUi.addressMenu.dismiss();
		if (!BrowserUi.progressBar.isHidden()) {
			BrowserUi.progressBar.setVisible(false);
		}

		for (int i = 0; i < mainList.size(); i++) {
			ItemMenu item = ((ItemMenu) mainList.getItem(i));
			item = null;
		}
		for (int j = 0; j < subList.size(); j++) {
			ItemMenu item = ((ItemMenu) subList.getItem(j));
			item = null;
		}

		mainList = null;
		subList = null;

		barSingle = null;
		barTop = null;
		barMiddle = null;
		barBottom = null;
		iconTicked = null;
		iconTickedScaled = null;

		iconNext = null;
		iconNextScaled = null;

		shortcutHints = null;
		shortcutNames = null;

		// The shared popup outlives this screen. Detaching the listener before emptying it keeps
		// it from calling back into a destroyed instance.
		if (null != BrowserUi.popupMenu) {
			BrowserUi.popupMenu.setListener((CommandListener2) null);
			BrowserUi.popupMenu.removeAllItems();
		}

		for (int i = 0; i < 4; i++) {
			shortcutIcons[i] = null;
		}

		XBrowser.self.CleanupPrevScreen();
	}

	public void onKeyPressed(int keyCode) {
		int key = BrowserUtils.getGameAction(keyCode);

		if (keyCode == Platform.BACK_KEY) {
			// Back sets sending so a pending SMS form reply is ignored, and sets fileMode = -1 so
			// a pending path dialog reply is not applied (that branch needs fileMode > 0).
			sending = true;
			fileMode = -1;
			if (activeList == subList) {
				switchList(false, "Настройки");
			} else if (activeList == mainList) {
				try {
					// commandId -1 makes the progress bar handler take its default branch, which
					// returns to lastUrl, or to "" when none.
					commandId = -1;
					close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (keyCode == Platform.MENU_KEY) {
			// True only while the sub list shows the shortcut key editor, section 2, option 2.
			boolean shortcutSetting = (activeList == subList
					&& mainList.getSelectedIndex() == 2 && ((ItemMenu) mainList
					.getItem(2)).selectedIndex == 2) ? true : false;

			if (BrowserSettings.menuStyle == 1) {
				BrowserUi.showArcMenu(BrowserUi.mainMenuItems,
						shortcutSetting ? BrowserUi.shortcutMenuMode
								: BrowserUi.defaultMenuMode, this);
			} else if (BrowserSettings.menuStyle == 0) {
				if (null == BrowserUi.popupMenu) {
					BrowserUi.initTabBar();
				}

				// The listener is detached while items are removed and re-attached afterwards, so
				// clearing the shared popup does not deliver commands to this screen.
				BrowserUi.popupMenu.setListener((CommandListener2) null);
				BrowserUi.popupMenu.removeAllItems();
				BrowserUi.popupMenu.setListener((CommandListener2) this);

				if (BrowserUi.popupMenu.itemCount() == 0) {
					BrowserUi.popupMenu.addItem(5,
							"Домашняя страница",
							BrowserUi.menuIcons[5]);
					BrowserUi.popupMenu.addItem(11,
							"Сервис",
							BrowserUi.menuIcons[11]);
					BrowserUi.popupMenu.addItem(1,
							"Закладки",
							BrowserUi.menuIcons[1]);
					BrowserUi.popupMenu.addItem(4,
							BrowserUi.menuGroupLabels[4][0],
							BrowserUi.menuIcons[4]);
					BrowserUi.popupMenu.addItem(10,
							"Загрузчик",
							BrowserUi.menuIcons[10]);
					BrowserUi.popupMenu.addItem(8,
							"Фоновое окно",
							BrowserUi.menuIcons[8]);
					BrowserUi.popupMenu.addSubItem(8, 102,
							"Открыть", BrowserUi.subMenuIcons[2]);
					BrowserUi.popupMenu.addSubItem(8, 103,
							"Новое окно", BrowserUi.subMenuIcons[3]);
					BrowserUi.popupMenu.addItem(12,
							"Перейти на стр.",
							BrowserUi.menuIcons[12]);
					BrowserUi.popupMenu.addItem(15,
							"Отправить СМС",
							BrowserUi.menuIcons[15]);
					BrowserUi.popupMenu.addItem(14,
							"Помощь",
							BrowserUi.menuIcons[14]);
					BrowserUi.popupMenu.addItem(9,
							"Выход",
							BrowserUi.menuIcons[9]);
					BrowserUi.popupMenu.addItem(13, "Адрес...",
							BrowserUi.menuIcons[13]);
					// Ids 21..24 exist only in the shortcut editor and are handled by the
					// BrowserUi.popupMenu branch of commandAction2.
					if (shortcutSetting) {
						BrowserUi.popupMenu.addItem(21,
								"Очистить", shortcutIcons[0]);
						BrowserUi.popupMenu.addItem(22,
								"Очистить все", shortcutIcons[1]);
						BrowserUi.popupMenu.addItem(23,
								"Восстановить настройки",
								shortcutIcons[2]);
						BrowserUi.popupMenu.addItem(24,
								"Отменить изменения",
								shortcutIcons[3]);
						BrowserUi.popupMenu.setFocus(21);
					} else {
						BrowserUi.popupMenu.setFocus(5);
					}
				}

				if (BrowserUi.popupMenu.isHidden()) {
					BrowserUi.popupMenu.show((ComponentPanel) this);
				}
			}

			return;
		}

		if (key == 1 || key == 6) {
			// +1 for down (game action 6), -1 for up (game action 1). Exposed through
			// getScrollDirection.
			scrollDirection = key == 6 ? 1 : -1;
			System.out.println("key up down");
			// Selection wraps: up on the first item goes to the last, and down on the last goes to
			// the first.
			if (activeList.getSelectedIndex() == 0
					&& key == 1) {
				activeList.setSelectedIndex(activeList.size() - 1);
			} else if (activeList.getSelectedIndex() == activeList
					.size() - 1
					&& key == 6) {
				activeList.setSelectedIndex(0);
			} else {
				System.out.println("scorll");
				activeList.scroll(key == 6);
			}
		} else if (key == 2 && activeList == subList) {
			// Left in the sub list acts like back, returning to the section list.
			switchList(false, "Набор");
		} else if (2 != key && 5 != key
				&& 8 != key && BrowserUtils.isShortcutKey(keyCode)) {
			// A pound press opens the pound menu unless the previous key was also pound. A pound
			// followed by another key falls to the shortcut lookup below.
			if (BrowserUtils.isPoundKey(keyCode)
					&& !BrowserUtils.isPoundKey(DisplayManager.getKeyCode())) {
				if (activeList == subList
						&& 2 == mainList.getSelectedIndex()
						&& 2 == ((ItemMenu) mainList.getItem(2)).selectedIndex) {
					System.out
							.println("Disable Pound Menu in ShortCut key setting screen!");
					return;
				}
				BrowserUtils.setMenuOwner(this);
				BrowserUtils.setMenuVisible(true);
			} else {
				// The first argument tells whether the key follows a pound press (35) or not (-1),
				// so the same key can map to two shortcuts. The result is handled as if the
				// address menu had sent command 259.
				int index = ToolbarRegistry.getInstance().indexOf(
						BrowserUtils.isPoundKey(DisplayManager.getKeyCode()) ? 35 : -1,
						BrowserUtils.toKeyIndex(keyCode));
				commandAction2(BrowserUi.addressMenu, 259, null, index);
			}
		}
	}

	public void onKeyUp(int keyCode) {
		int key = BrowserUtils.getGameAction(keyCode);
		if (key == 1 || key == 6) {
			onKeyPressed(keyCode);
		}
	}

	/**
	 * Central command handler for every widget this screen listens to. Branches are chosen by
	 * source first and by command code second.
	 */
	public void commandAction2(Widget source, int command, Object item, int index) {
		if (BrowserUtils.isMenuVisible()) {
			BrowserUtils.setMenuVisible(false);
		}

		if (36865 == command) {
			BrowserUi.showMenu(BrowserUi.addressMenu, 8193);
		} else if (source instanceof ItemMenu
				&& command == 259) {
			if (activeList == subList) {
				// A choice in the sub list is written straight into the section's ChoiceItem. Most
				// settings take effect only at saveSettings. Background image, orientation,
				// clear-data and download-folder choices act here immediately.
				ChoiceItem.markSelected((ChoiceItem) item);

				ItemMenu oldItem = (ItemMenu) mainList
						.getItem(mainList.getSelectedIndex());
				ChoiceItem choiceItem = (ChoiceItem) oldItem
						.getItem(oldItem.selectedIndex);
				int oldIndex = ChoiceItem.getSelected(choiceItem);

				ChoiceItem.setSelected(choiceItem, index);
				// The background is reloaded only when the choice actually changed.
				if (oldIndex != index
						&& mainList.getSelectedIndex() == 0
						&& ((ItemMenu) mainList.getItem(0)).selectedIndex == 1) {
					BrowserSettings.backgroundImage = ChoiceItem
							.getSelected(choiceItem);
					BrowserUi.reloadBackground();
				}
				if (mainList.getSelectedIndex() == 0
						&& ((ItemMenu) mainList.getItem(0)).selectedIndex == 3) {
					BrowserSettings.screenOrientation = ChoiceItem
							.getSelected(choiceItem);
					if (DisplayManager.isPortrait()
							&& BrowserSettings.screenOrientation == 1) {
						try {
							XBrowser
									.setPortraitLandscapeMode(4098);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (!DisplayManager.isPortrait()
							&& BrowserSettings.screenOrientation == 0) {
						XBrowser
								.setPortraitLandscapeMode(4097);
					} else if (BrowserSettings.screenOrientation == 2) {
						XBrowser.self.startSensor(true);
					}
				} else if (mainList.getSelectedIndex() == 6
						&& ((ItemMenu) mainList.getItem(6)).selectedIndex == 0) {
					if (ChoiceItem.getSelected(choiceItem) == 0) {
						SiteRecord record = null;
						int i = 0;
						while ((record = SiteRecord.get(i++)) != null) {
							// 删除成功后同一下标指向下一条记录
							if (SiteRecord.delete(record, 2)) {
								i--;
							}
						}
						InfoPopup.show("Ok");
					} else if (ChoiceItem.getSelected(choiceItem) == 1) {
						clearCacheStores();
						InfoPopup.show("Ok");
					} else if (ChoiceItem.getSelected(choiceItem) == 2) {
						HttpFetcher.clearCookies();
						InfoPopup.show("Ok");
					} else if (ChoiceItem.getSelected(choiceItem) == 3) {
						clearAppData();
						InfoPopup.show("Ok");
					}
				} else if (mainList.getSelectedIndex() == 3
						&& ((ItemMenu) mainList.getItem(3)).selectedIndex == 0) {
					// The folder choice is applied tentatively and checked. On failure both the
					// setting and the visible selection are rolled back to the old folder. On
					// success settingsChanged forces saveSettings to reinitialise download paths.
					if (index == 0) {
						int oldNetwork = BrowserSettings.downloadFolder;
						BrowserSettings.downloadFolder = 0;
						if (!BrowserSettings.checkDownloadFolder()) {
							InfoPopup
									.show("（手机\\other\\go_java\\downloads）目录不可用");
							BrowserSettings.downloadFolder = oldNetwork;
							ChoiceItem.setSelected(choiceItem, BrowserSettings.downloadFolder);
						} else {
							settingsChanged = true;
							InfoPopup
									.show("下载将保存在（手机\\other\\go_java\\downloads）目录下");
						}
					} else if (index == 1) {
						int oldNetwork = BrowserSettings.downloadFolder;
						BrowserSettings.downloadFolder = 1;
						if (!BrowserSettings.checkDownloadFolder()) {
							InfoPopup
									.show("（存储卡\\other\\go_java\\downloads）目录不可用");
							BrowserSettings.downloadFolder = oldNetwork;
							ChoiceItem.setSelected(choiceItem, BrowserSettings.downloadFolder);
						} else {
							settingsChanged = true;
							InfoPopup
									.show("下载将保存在（存储卡\\other\\go_java\\downloads）目录下");
						}
					} else if (index == 2) {
						// Makes sure downloadPath has a value to start the file dialog from when
						// no custom path exists. The dialog's reply arrives as command 4010 from
						// FileDialog.getCurrent().
						if (BrowserSettings.downloadPath == null) {
							BrowserSettings.checkDownloadFolder();
						}
						FileDialog.show("Сохранить как", this, false, true, false,
								false, true,
								(BrowserSettings.customDownloadPath != null) ? BrowserSettings.customDownloadPath
										: BrowserSettings.downloadPath, "", "", 0, null);
					}
				}
			} else if (activeList == mainList) {
				ItemMenu oldItem = (ItemMenu) mainList.getItem(mainList
						.getSelectedIndex());
				ChoiceItem choiceItem = (ChoiceItem) oldItem
						.getItem(oldItem.selectedIndex);

				// Section entries are told apart by label text, so these strings must match the
				// constructor's labels exactly.
				if (ChoiceItem.getLabel(choiceItem).equals("Цветовая схема")) {
					HelpScreen.dismiss();
					BrowserUi.navigationBar.reset();

					// The real screen is captured and a copy is drawn with the default background,
					// list and title bar. Both are handed to the theme colour screen. Settings are
					// saved first because this screen is left.
					BitmapImage realCanvas = snapshot();
					BitmapImage fakeCanvas = BitmapImage.create(getWidth(), getHeight());
					GraphicsContext g = fakeCanvas.getGraphics();

					BitmapImage bg = BitmapImage.load("/theme/bg1.png");
					if (!DisplayManager.isPortrait()) {
						bg.resize(fakeCanvas.getWidth(), fakeCanvas.getHeight());
					}
					bg.draw(g, 0, 0, 20);

					mainList.paint(g, mainList.x,
							mainList.y);
					BrowserUi.progressBar.paint(g,
							BrowserUi.progressBar.x, BrowserUi.progressBar.y,
							BrowserUi.titleBarBg);
					// Saved before switching away, so choices made so far are not lost.
					saveSettings();

					XBrowser.self.showThemeColorScreen(realCanvas, fakeCanvas);
				} else if (ChoiceItem.getLabel(choiceItem).equals("Сброс настроек")) {
					try {
						resetSettings();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					InfoPopup.show("Ok");
				} else if (ChoiceItem.getLabel(choiceItem).equals("О проге")) {
					dialog = new AboutScreen();
					dialog.setListener(this);
					dialog.show(this, false, false);
				} else if (ChoiceItem.getLabel(choiceItem).equals(
						"Задержка подсв.")) {

				} else if (ChoiceItem.getOptions(choiceItem) != null) {
					scrollDirection = 0;
					subList.clear();
					boolean hasIcon = true;
					String[] items = null;

					// "Очистить" replaces its placeholder options with the four real actions, and
					// shows them without icons.
					if (ChoiceItem.getLabel(choiceItem).equals("Очистить")) {
						hasIcon = false;
						items = new String[] { "История",
								"Кэш страниц",
								"Cookie",
								"Данные приложения" };
					} else {
						items = ChoiceItem.getOptions(choiceItem);
					}

					try {
						ToolbarRegistry menuString = ToolbarRegistry.getInstance();
						ItemMenu itemMenu = null;
						if (ChoiceItem.getLabel(choiceItem)
								.equalsIgnoreCase("Гор. кнопки")
								&& null != menuString) {

							itemMenu = new ItemMenu(this, null, null,
									subList.height(), true, this, null);

							itemMenu.setListener(this);

							// 添加子项到菜单中
							for (int i = 0; i < shortcutNames.length; i++) {
								ChoiceItem ch = (ChoiceItem) ItemMenu.addOptionItem(
										itemMenu, shortcutNames[i].toString(),
										null, 0, itemMenu, false, false);
								KeyLabel keyname = menuString.getShortcut(i);
								// Shortcut slots 9 and 10 are shown but cannot be edited.
								if (i == 9 || i == 10) {
									ChoiceItem.setEnabled(ch, false);
								}
								if (null != keyname) {
									ChoiceItem.setDetail(ch, keyname.getKeyText());
								}
							}
						} else {
							itemMenu = new ItemMenu(this, null, null,
									subList.height(), false, this, null);
							itemMenu.setListener(this);

							// 添加子项到菜单中
							for (int i = 0; i < items.length; i++) {
								ItemMenu.addOptionItem(itemMenu, items[i], null, 0,
										itemMenu, hasIcon, true);
								if ((mainList.getSelectedIndex() == 2)
										&& (((ItemMenu) mainList.getItem(2)).selectedIndex == 4)
										&& (i >= 2) && BrowserSettings.customDownloadPath != null
										&& (BrowserSettings.customDownloadPath.length() > 0)) {
									ChoiceItem.setDetail((ChoiceItem) ItemMenu
											.getSubMenu(itemMenu).getItem(i),
											BrowserSettings.customDownloadPath);
								}
							}
						}

						// Opens the sub list on the current value and marks it, using the nested
						// sub menu when the ItemMenu has one.
						itemMenu.select(ChoiceItem.getSelected(choiceItem));
						if (ItemMenu.getSubMenu(itemMenu) != null) {
							ChoiceItem.markSelected((ChoiceItem) ItemMenu.getSubMenu(
									itemMenu).getItem(itemMenu.selectedIndex));
						} else {
							ChoiceItem.markSelected((ChoiceItem) itemMenu
									.getItem(itemMenu.selectedIndex));
						}

						subList.addItem((Widget) itemMenu);

						switchList(true, ChoiceItem.getLabel(choiceItem));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else if ((source == BrowserUi.progressBar)
				&& (command == 258)) {
			BrowserUi.progressBar.setListener((CommandListener2) null);
			// Codes of 10000 and above are reduced by 10000, e.g. 10011 is handled as 11. Unknown
			// codes, including -1, fall to default.
			switch (commandId >= 10000 ? commandId - 10000 : commandId) {
			case 8:
				XBrowser.self.gotoBrowserScreen(-3, "", 0);
				BrowserUi.browserScreen.update(false, "");
				break;

			case 11:
				XBrowser.self.gotoBrowserScreen(1, "", 0);
				break;

			case 12:
				XBrowser.self.showSearchScreen();
				break;

			case 13:
				XBrowser.self.gotoBrowserScreen(2, "", 0);
				break;

			case 14:
				XBrowser.self.showBookmarkScreen();
				break;

			case 15:
				XBrowser.self.showHistoryScreen();
				break;

			case 16:
				XBrowser.self.showDownloadScreen();
				break;

			case 17:
				break;

			case 18:
				XBrowser.self.gotoBrowserScreen(-2, "", 0);
				break;

			case 19:
				XBrowser.self.gotoBrowserScreen(3, "", 0);
				break;

			case 20:
				XBrowser.self.gotoBrowserScreen(4, "", 0);
				break;

			default:
				XBrowser.self
						.gotoBrowserScreen(0,
								lastUrl == null ? "" : lastUrl, 0);
			}
		} else if ((source == dialog)
				&& (command == 258)) {
			// Leaves only when a URL was chosen in the about screen. default later opens lastUrl.
			if (dialog.getSelectedUrl() != null) {
				lastUrl = dialog.getSelectedUrl();
				close();
			}
			dialog = null;
		} else if (source == BrowserUi.popupMenu) {
			if (command == 259) {
				ToolbarRegistry menuString = ToolbarRegistry.getInstance();
				// Popup ids are not the same as the commandId codes they set, e.g. popup 5 sets 11
				// and popup 13 sets 8.
				switch (index) {
				case 9:
					BrowserUi.exit();
					break;
				case 5:
					commandId = 11;
					close();
					break;
				case 11:
					commandId = 13;
					close();
					break;
				case 1:
					commandId = 14;
					close();
					break;
				case 4:
					commandId = 15;
					close();
					break;
				case 10:
					commandId = 16;
					close();
					break;
				case 7:
					break;
				case 102:
					commandId = 20;
					close();
					break;
				case 103:
					commandId = 18;
					close();
					break;
				case 12:
					commandId = 19;
					close();
					break;
				case 13:
					commandId = 8;
					close();
					break;
				case 14:
					HelpScreen.show(this, 1, 0);
					break;
				case 15:
					showSmsForm();
					break;

				case 21: {
					ItemMenu sub = (ItemMenu) subList.getItem(0);
					if (null != sub && null != menuString) {
						// Assigning -1, -1 unbinds the selected slot. Its detail text is then
						// refreshed from the registry.
						menuString.assign(sub.selectedIndex, -1, -1);
						ChoiceItem ch = (ChoiceItem) ItemMenu.getSubMenu(sub).getItem(
								sub.selectedIndex);
						KeyLabel shortcutname = menuString
								.getShortcut(sub.selectedIndex);
						if (null != ch && null != shortcutname) {
							ChoiceItem.setDetail(ch, shortcutname.getKeyText());
						}
						BrowserUtils.setToolbarMode(0);
						BrowserUi.addressMenu.setListener(this);
					}
					break;
				}

				case 22:
				case 23:
				case 24: {
					ItemMenu section = (ItemMenu) mainList.getItem(mainList
							.getSelectedIndex());
					ChoiceItem choiceItem = (ChoiceItem) section
							.getItem(section.selectedIndex);

					subList.clear();

					ItemMenu itemMenu = new ItemMenu(this, null, null, subList
							.height(), true, this, null);

					itemMenu.setListener(this);

					if (null != itemMenu && null != menuString) {
						// 22 clears every binding, 23 restores defaults, and 24 reloads the saved
						// bindings, dropping edits made here. The sub list is rebuilt so every
						// detail text matches the registry.
						if (23 == index) {
							menuString.restoreDefaults();
						} else if (22 == index) {
							menuString.clearAll();
						} else {
							BrowserSettings.reloadShortcuts();
							// Fetched again so the rebuilt list reads the registry after
							// reloadShortcuts.
							menuString = ToolbarRegistry.getInstance();
						}

						KeyLabel shortcutname = null;

						// 添加子项到菜单中
						for (int i = 0; i < shortcutNames.length; i++) {
							ChoiceItem ch = (ChoiceItem) ItemMenu.addOptionItem(
									itemMenu, shortcutNames[i].toString(), null,
									0, itemMenu, false, false);
							shortcutname = menuString.getShortcut(i);
							if (i == 9 || i == 10) {
								ChoiceItem.setEnabled(ch, false);
							}

							if (null != shortcutname) {
								ChoiceItem.setDetail(ch, shortcutname.getKeyText());
							}
						}

						itemMenu.setListener(this);

						subList.addItem((Widget) itemMenu);

						switchList(true, ChoiceItem.getLabel(choiceItem));
						BrowserUtils.setToolbarMode(0);

						BrowserUi.addressMenu.setListener(this);
					}

					break;
				}
				default:
					System.out.println("Invalid id: " + index);
				}
			}
		} else if (source != BrowserUi.addressMenu && source != BrowserUi.toolBar) {
			if (source == popupMenu && command == 258) {
				if (fileMode > 0 && popupMenu.getResult() == 1) {
					String path = popupMenu.getField(8193).getText();
					if (!path.endsWith("/")) {
						path = path + "/";
					}
					String url;
					if (!path.startsWith("file:///")) {
						url = "file:///" + path;
					} else {
						url = path;
						path = path.substring(8);
					}
					if (fileMode == 2) {
						if (BrowserUtils.isAccessible(url)) {
							BrowserSettings.customDownloadPath = url;
							settingsChanged = true;
							ItemMenu menu = (ItemMenu) subList.getItem(0);
							if (ItemMenu.getSubMenu(menu) != null) {
								ChoiceItem.setDetail((ChoiceItem) ItemMenu.getSubMenu(menu)
										.getItem(menu.selectedIndex), path);
							} else {
								ChoiceItem.setDetail((ChoiceItem) menu
										.getItem(menu.selectedIndex), path);
							}
						} else {
							InfoPopup.show("Нет доступа к ФС");
						}
					}
				}
				popupMenu = null;
			} else if (source == smsForm && command == 258) {
				if (!sending && smsForm.getResult() == 1) {
					SmsSender sender = new SmsSender(smsForm.getField(8193)
							.getText(), smsForm.getField(3).getText());
					// Sent on its own thread so the UI keeps running while the message goes out.
					new Thread(sender).start();
				}
			} else if (source != null && source == FileDialog.getCurrent()
					&& command == 4010) {
				String path = FileDialog.getCurrent().getSelectedPath();
				if (BrowserUtils.isAccessible(path)) {
					BrowserSettings.customDownloadPath = path;
					settingsChanged = true;
					ItemMenu menu = (ItemMenu) subList.getItem(0);
					if (ItemMenu.getSubMenu(menu) != null) {
						ChoiceItem.setDetail((ChoiceItem) ItemMenu.getSubMenu(menu)
								.getItem(menu.selectedIndex), path.substring(8));
					} else {
						ChoiceItem.setDetail((ChoiceItem) menu
								.getItem(menu.selectedIndex), path.substring(8));
					}
				} else {
					InfoPopup.show("Нет доступа к ФС");
				}
			}
		} else if (command == 259) {
			ToolbarRegistry menuString = ToolbarRegistry.getInstance();
			switch (index) {
			// Toolbar entries 0..4 become the MIDP game actions UP 1, DOWN 6, LEFT 2, RIGHT 5 and
			// FIRE 8. The open ItemMenu gets the key first. Only a key it does not consume goes to
			// onKeyPressed.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				// 工具栏方向键映射为游戏键
				int key = 1;
				if (1 == index) {
					key = 6;
				} else if (2 == index) {
					key = 2;
				} else if (3 == index) {
					key = 5;
				} else if (4 == index) {
					key = 8;
				}
				ItemMenu menu = null;
				if (activeList == subList) {
					menu = (ItemMenu) subList.getItem(subList.getSelectedIndex());
				} else if (activeList == mainList) {
					menu = (ItemMenu) mainList.getItem(mainList.getSelectedIndex());
				}
				if (null != menu && !menu.handleKey(key)) {
					onKeyPressed(key);
				}
				break;
			}
			case 5:
				BrowserUi.exit();
				break;
			case 6:
				HelpScreen.show(this, 1, 0);
				break;
			case 7:
				showSmsForm();
				break;
			// These indices are stored as commandId and go through close(). The progress bar's 258
			// command then dispatches them in the switch above.
			case 8:
				commandId = index;
				close();
				break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 20:
				commandId = index;
				close();
				break;
			case 1022: {
				ItemMenu sub = (ItemMenu) subList.getItem(0);
				if (null != sub && null != menuString) {
					// Toolbar counterpart of popup id 21: unbinds the selected shortcut slot.
					menuString.assign(sub.selectedIndex, -1, -1);
					ChoiceItem ch = (ChoiceItem) ItemMenu.getSubMenu(sub).getItem(
							sub.selectedIndex);
					KeyLabel shortcutname = menuString.getShortcut(sub.selectedIndex);
					if (null != ch && null != shortcutname) {
						ChoiceItem.setDetail(ch, shortcutname.getKeyText());
					}
					BrowserUtils.setToolbarMode(0);
					BrowserUi.addressMenu.setListener(this);
				}
				break;
			}
			case 1023:
			case 1024:
			case 1025: {
				ItemMenu section = (ItemMenu) mainList.getItem(mainList
						.getSelectedIndex());
				ChoiceItem choiceItem = (ChoiceItem) section
						.getItem(section.selectedIndex);

				subList.clear();

				ItemMenu itemMenu = new ItemMenu(this, null, null, subList
						.height(), true, this, null);

				itemMenu.setListener(this);

				if (null != itemMenu && null != menuString) {
					// Toolbar counterparts of popup ids 22..24: 1023 clears all, 1024 restores
					// defaults, 1025 reloads the saved bindings.
					if (1024 == index) {
						menuString.restoreDefaults();
					} else if (1023 == index) {
						menuString.clearAll();
					} else {
						BrowserSettings.reloadShortcuts();
						menuString = ToolbarRegistry.getInstance();
					}

					// 添加子项到菜单中
					for (int i = 0; i < shortcutNames.length; i++) {
						ChoiceItem ch = (ChoiceItem) ItemMenu.addOptionItem(
								itemMenu, shortcutNames[i].toString(), null, 0,
								itemMenu, false, false);
						KeyLabel shortcutname = menuString.getShortcut(i);
						if (null != shortcutname) {
							ChoiceItem.setDetail(ch, shortcutname.getKeyText());
						}
					}

					itemMenu.setListener(this);

					subList.addItem((Widget) itemMenu);

					switchList(true, ChoiceItem.getLabel(choiceItem));
					BrowserUtils.setToolbarMode(0);

					BrowserUi.addressMenu.setListener(this);
				}
				break;
			}
			default:
				break;
			}
		} else if (command == 257) {
			BrowserUi.navigationBar.setCommands(this, IconCommandScreen.SELECT,
					IconCommandScreen.BACK);
		} else if (command == 16385) {
			BrowserUi.navigationBar.setCommands(this, null, IconCommandScreen.BACK);
		}
	}

	/**
	 * 根据选项，设置主列表或者子列表的位置
	 * 
	 * @param switched
	 */
	private void switchList(boolean switched, String title) {
		// Each list curves to its target over 10 steps. A list's centre sits at -width/2 when it
		// is off screen left, at width/2 when shown, and at 3*width/2 when off screen right. For
		// the sub list the start speed is a quarter of the distance: screen 240, list 200, x 260
		// gives target 20 and speed (20 - 260) * 0.25 = -60.
		if (switched) {
			CurveMotion curve = new CurveMotion(1, 2, mainList.x,
					mainList.y, -getWidth() / 2 - mainList.width()
							/ 2, mainList.y, 10, -(getWidth() / 2
							+ mainList.width() / 2 - mainList.x)
							* 0.25F, 0.0F);
			mainList.addComponent(curve);

			curve = new CurveMotion(1, 2, subList.x, subList.y,
					getWidth() / 2 - subList.width() / 2, subList.y,
					10, (getWidth() / 2 - subList.width() / 2 - subList.x)
							* 0.25F, 0.0F);
			subList.addComponent(curve);

			activeList = subList;
			subList.setSelectedIndex(0);
		} else {
			CurveMotion curve = new CurveMotion(1, 2, mainList.x, mainList.y,
					getWidth() / 2 - mainList.width() / 2, mainList.y,
					10, (getWidth() / 2 - mainList.width() / 2 - mainList.x)
							* 0.25F, 0.0F);
			mainList.addComponent(curve);
			curve = new CurveMotion(1, 2, subList.x, subList.y,
					getWidth() * 3 / 2 - subList.width() / 2, subList.y,
					10, (getWidth() * 3 / 2 - subList.width() / 2 - subList.x)
							* 0.25F, 0.0F);
			subList.addComponent(curve);

			// When returning, the section just edited is refreshed so it shows the value chosen in
			// the sub list.
			activeList = mainList;

			((ItemMenu) mainList.getItem(mainList.getSelectedIndex())).refresh();
		}

		BrowserUi.progressBar.setTitle(title);
	}

	/**
	 * Writes the defaults to BrowserSettings first, then copies them into the list items. close()
	 * saves from the items, so the defaults would be lost if only BrowserSettings were set.
	 */
	private void resetSettings() {
		BrowserSettings.menuStyle = 0;

		BrowserSettings.fontSize = 2;
		BrowserSettings.imageQuality = 1;
		BrowserSettings.downloadFolder = 0;

		BrowserSettings.downloadAlert = 0;
		BrowserSettings.linkUnderline = 2;

		BrowserSettings.useProxy = true;
		BrowserSettings.backgroundConnection = true;

		BrowserSettings.pagingMode = true;
		BrowserSettings.imageCache = true;
		BrowserSettings.menuAnimation = true;

		BrowserSettings.pageBackgroundColor = 0xffffff;

		BrowserSettings.clockStyle = 0;
		BrowserSettings.preload = 1;

		BrowserSettings.screenOrientation = 0;

		BrowserSettings.popupHints = 0;
		BrowserSettings.showTraffic = 0;

		// The background image default is 1, and the background is reloaded only if it differs.
		// Night mode is reset through its list item (index 1, off), and saveSettings later writes
		// that back.
		ItemMenu menu = (ItemMenu) mainList.getItem(0);
		ChoiceItem choiceItem = (ChoiceItem) menu.getItem(1);
		if (BrowserSettings.backgroundImage != 1) {
			ChoiceItem.setSelected(choiceItem, 1);
			BrowserSettings.backgroundImage = 1;
			BrowserUi.reloadBackground();
		}

		ChoiceItem choiceItem2 = (ChoiceItem) menu.getItem(2);
		ChoiceItem.setSelected(choiceItem2, 1);

		choiceItem = (ChoiceItem) menu.getItem(4);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.menuStyle);

		menu = (ItemMenu) mainList.getItem(1);
		choiceItem = (ChoiceItem) menu.getItem(0);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.fontSize);
		choiceItem = (ChoiceItem) menu.getItem(1);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.linkUnderline);
		choiceItem = (ChoiceItem) menu.getItem(2);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.imageQuality);
		choiceItem = (ChoiceItem) menu.getItem(3);
		ChoiceItem.setSelected(choiceItem, (BrowserSettings.pagingMode ? 1 : 0));
		choiceItem = (ChoiceItem) menu.getItem(4);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.getPageColor());
		choiceItem = (ChoiceItem) menu.getItem(5);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.clockStyle);
		choiceItem = (ChoiceItem) menu.getItem(6);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.preload);

		menu = (ItemMenu) mainList.getItem(2);
		choiceItem = (ChoiceItem) menu.getItem(0);
		ChoiceItem.setSelected(choiceItem, (BrowserSettings.menuAnimation ? 0 : 1));
		choiceItem = (ChoiceItem) menu.getItem(1);
		ChoiceItem.setSelected(choiceItem, (BrowserSettings.imageCache ? 0 : 1));

		menu = (ItemMenu) mainList.getItem(3);
		choiceItem = (ChoiceItem) menu.getItem(0);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.downloadFolder);
		// Must come before the reads below, which take the reset download values.
		BrowserSettings.download.reset();
		choiceItem = (ChoiceItem) menu.getItem(1);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.download.confirmPath);
		choiceItem = (ChoiceItem) menu.getItem(2);
		ChoiceItem.setNumber(choiceItem, BrowserSettings.download.splitSize);
		choiceItem = (ChoiceItem) menu.getItem(3);
		ChoiceItem.setNumber(choiceItem, BrowserSettings.download.maxTasks);
		choiceItem = (ChoiceItem) menu.getItem(4);
		ChoiceItem.setNumber(choiceItem, BrowserSettings.download.maxConcurrent);

		menu = (ItemMenu) mainList.getItem(4);
		choiceItem = (ChoiceItem) menu.getItem(0);
		ChoiceItem.setSelected(choiceItem, (BrowserSettings.useProxy ? 0 : 1));
		choiceItem = (ChoiceItem) menu.getItem(1);
		ChoiceItem.setSelected(choiceItem, (BrowserSettings.backgroundConnection ? 0 : 1));

		menu = (ItemMenu) mainList.getItem(5);
		choiceItem = (ChoiceItem) menu.getItem(0);
		// Matches the downloadAlert default of 0 set above.
		ChoiceItem.setSelected(choiceItem, 0);
		choiceItem = (ChoiceItem) menu.getItem(1);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.popupHints);
		choiceItem = (ChoiceItem) menu.getItem(2);
		ChoiceItem.setSelected(choiceItem, BrowserSettings.showTraffic);

		ToolbarRegistry menuString = ToolbarRegistry.getInstance();
		// activeList is set at the end of the constructor, so this holds whenever the screen is in
		// use.
		if (null != activeList) {
			menuString.restoreDefaults();
		}

		BrowserUtils.setToolbarMode(0);
		BrowserUi.addressMenu.setListener(this);

		if (!DisplayManager.isPortrait()
				&& BrowserSettings.screenOrientation == 0) {
			XBrowser
					.setPortraitLandscapeMode(4097);
		} else if (BrowserSettings.screenOrientation == 2) {
			XBrowser.self.startSensor(true);
		}
	}

	/**
	 * 记录上一次的设置
	 * 
	 */
	private void saveSettings() {
		// The old folder is kept so a folder change alone also triggers the path reinitialisation
		// below.
		int oldNetwork = BrowserSettings.downloadFolder;

		ItemMenu menu = (ItemMenu) mainList.getItem(0);
		ChoiceItem choiceItem = (ChoiceItem) menu.getItem(1);
		BrowserSettings.backgroundImage = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(2);
		BrowserSettings.nightMode = ChoiceItem.getSelected(choiceItem) == 0;
		choiceItem = (ChoiceItem) menu.getItem(4);
		BrowserSettings.menuStyle = ChoiceItem.getSelected(choiceItem);

		menu = (ItemMenu) mainList.getItem(1);
		choiceItem = (ChoiceItem) menu.getItem(0);
		BrowserSettings.fontSize = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(1);
		BrowserSettings.linkUnderline = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(2);
		BrowserSettings.imageQuality = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(3);
		BrowserSettings.pagingMode = (ChoiceItem.getSelected(choiceItem) == 1);
		choiceItem = (ChoiceItem) menu.getItem(4);
		BrowserSettings.setPageColor(ChoiceItem.getSelected(choiceItem));
		choiceItem = (ChoiceItem) menu.getItem(5);
		BrowserSettings.clockStyle = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(6);
		BrowserSettings.preload = ChoiceItem.getSelected(choiceItem);

		menu = (ItemMenu) mainList.getItem(2);
		choiceItem = (ChoiceItem) menu.getItem(0);
		BrowserSettings.menuAnimation = (ChoiceItem.getSelected(choiceItem) == 0);
		choiceItem = (ChoiceItem) menu.getItem(1);
		BrowserSettings.imageCache = (ChoiceItem.getSelected(choiceItem) == 0);

		menu = (ItemMenu) mainList.getItem(3);
		choiceItem = (ChoiceItem) menu.getItem(0);
		BrowserSettings.downloadFolder = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(1);
		BrowserSettings.download.confirmPath = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(2);
		BrowserSettings.download.splitSize = ChoiceItem.getNumber(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(3);
		BrowserSettings.download.maxTasks = ChoiceItem.getNumber(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(4);
		BrowserSettings.download.maxConcurrent = ChoiceItem.getNumber(choiceItem);

		menu = (ItemMenu) mainList.getItem(4);
		choiceItem = (ChoiceItem) menu.getItem(0);
		BrowserSettings.useProxy = (ChoiceItem.getSelected(choiceItem) == 0);
		choiceItem = (ChoiceItem) menu.getItem(1);
		BrowserSettings.backgroundConnection = (ChoiceItem.getSelected(choiceItem) == 0);

		menu = (ItemMenu) mainList.getItem(5);
		choiceItem = (ChoiceItem) menu.getItem(0);
		BrowserSettings.downloadAlert = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(1);
		BrowserSettings.popupHints = ChoiceItem.getSelected(choiceItem);
		choiceItem = (ChoiceItem) menu.getItem(2);
		BrowserSettings.showTraffic = ChoiceItem.getSelected(choiceItem);

		// Download paths are rebuilt only when a base path is known, the folder or custom path
		// changed, and no download is active. Running downloads never have their paths changed.
		if (BrowserSettings.downloadPath != null
				&& (settingsChanged || oldNetwork != BrowserSettings.downloadFolder)
				&& DownloadManager.getInstance().countActive() == 0) {
			BrowserSettings.checkDownloadFolder();
			DownloadManager.initPaths();
			DownloadManager.getInstance().setListener(
					DownloadManager.downloadDir);
		}

		// Persisting comes after all fields are copied from the lists, so the saved record matches
		// the screen.
		BrowserSettings.save();

		EventScheduler.setTimeScale(BrowserSettings.scheduleSetting);
	}

	/**
	 * Also run on orientation change. It closes the path dialog, reloads the portrait or landscape
	 * bars, resizes both lists to the new bar width, and re-places them: the active list centred,
	 * the other one off screen.
	 */
	public void onShow() {
		if (popupMenu != null && !popupMenu.isHidden()) {
			popupMenu.setListener((CommandListener2) null);
			popupMenu.hide();
			popupMenu = null;
		}

		barSingle = null;
		barTop = null;
		barMiddle = null;
		barBottom = null;

		// 分组绘制
		if (DisplayManager.isPortrait()) {
			barSingle = BitmapImage.load("/settings/bar_single_p.png");
			barTop = BitmapImage.load("/settings/bar_top_p.png");
			barMiddle = BitmapImage.load("/settings/bar_middle_p.png");
			barBottom = BitmapImage.load("/settings/bar_bottom_p.png");
		} else {
			barSingle = BitmapImage.load("/settings/bar_single_l.png");
			barTop = BitmapImage.load("/settings/bar_top_l.png");
			barMiddle = BitmapImage.load("/settings/bar_middle_l.png");
			barBottom = BitmapImage.load("/settings/bar_bottom_l.png");
		}

		// All list and item widths follow the width of the single bar image.
		barWidth = barSingle.getWidth();

		if (mainList != null) {
			mainList.setSize(barWidth, getHeight());
			for (int i = 0; i < mainList.size(); i++) {
				ItemMenu item = (ItemMenu) mainList.getItem(i);
				item.setSize(barWidth, item.height());
			}
		}
		if (subList != null) {
			subList.setSize(barWidth, getHeight());
			for (int i = 0; i < subList.size(); i++) {
				ItemMenu item = (ItemMenu) subList.getItem(i);
				item.setSize(barWidth, subList.height());
			}
		}
		if (activeList != null) {
			if (activeList == mainList) {
				mainList.x = (getWidth() - mainList.width()) / 2;
				subList.x = getWidth() * 3 / 2 - subList.width() / 2;
			} else {
				mainList.x = -getWidth() / 2 - mainList.width() / 2;
				subList.x = (getWidth() - subList.width()) / 2;
			}
		}

		if (dialog != null && dialog.isShown()) {
			dialog.setSize(DisplayManager.getWidth(), DisplayManager.getHeight());
		}

	}

	/**
	 * Deletes only record stores starting with "X_" that contain "_CFG" or "_DATA" or end in
	 * "_PIC". As in clearCacheStores, failures are silently skipped.
	 */
	private void clearAppData() {
		try {
			String[] all = RecordStore.listRecordStores();
			if (all != null) {
				for (int i = 0; i < all.length; i++) {
					if (all[i].startsWith("X_")
							&& (all[i].indexOf("_CFG") != -1
									|| all[i].indexOf("_DATA") != -1 || all[i]
									.endsWith("_PIC"))) {
						try {
							RecordStore.deleteRecordStore(all[i]);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void showSmsForm() {
		smsForm = new BookmarkDialog(getWidth() * 9 / 10, 200,
				"СМС", BrowserUi.cell1x8, null,
				false, 8, 0xffffff);
		smsForm.setListener(this);
		smsForm.setMode(0);

		smsForm.addField(0, 4, BrowserUi.cell1x8.getHeight() + 10, 50,
				40, "Номер");

		// Field ids: 8193 is the number field and 3 the message area. The same ids are read back
		// when the form is confirmed.
		numberField = smsForm.getField(8193);
		numberField.setSize(smsForm.width() - 70, numberField.height());
		numberField.x = 60;
		numberField.y = BrowserUi.cell1x8.getHeight()
				+ 10;
		styleField(numberField, false);

		smsForm.addTextArea(3, 60, 100, true, "");

		messageField = smsForm.getField(3);
		// The message area spans the number field plus its 60-pixel label column. Screen 240 gives
		// a form 216 wide, so the number field is 146 wide at x 60 and the message 206 wide at x
		// 4.
		messageField.setSize(numberField.width() + 60, 100);
		messageField.x = 4;
		messageField.y = numberField.y + numberField.height() + 8;

		styleField(messageField, true);

		smsForm.setLayout(
				4098,
				new int[] { (getWidth() - smsForm.width()) / 2,
						(getHeight() - smsForm.height()) / 2, 4131 });

		smsForm.show(this, false, false);

		// Cleared last so a confirmed form sends. A back press sets it again and blocks sending.
		sending = false;
	}

	private void styleField(TextField field, boolean popupField) {
		field.setColors(0xf2f2f2, 0xa0a0a0);
		field.setTextColor(0xffffff);
		field.setBorderColor(0xa0a0a0);
		field.setFocusColors(0x202020, 0x404040);
		field.setFocusTextColor(0xffffff);
		field.setHighlightColors(BrowserUi.themeIndex, 0);
		if (popupField) {
			field.setFrame(true, 0x303030, 0x303030);
		}
	}

	/**
	 * Package-level static accessors exposing this screen's private layout, colour and icon state
	 * to other classes.
	 */
	static int getBarWidth(SettingsScreen settingsScreen) {
		return settingsScreen.barWidth;
	}

	static int getMaxValue() {
		return maxValue;
	}

	static int getItemTextColor(SettingsScreen settingsScreen) {
		return settingsScreen.itemTextColor;
	}

	static int getItemTextColorAlt(SettingsScreen settingsScreen) {
		return settingsScreen.itemTextColorAlt;
	}

	static BitmapImage getNextIcon(SettingsScreen settingsScreen) {
		return settingsScreen.iconNext;
	}

	static BitmapImage getNextIconScaled(SettingsScreen settingsScreen) {
		return settingsScreen.iconNextScaled;
	}

	static BitmapImage getTickedIcon(SettingsScreen settingsScreen) {
		return settingsScreen.iconTicked;
	}

	static BitmapImage getTickedIconScaled(SettingsScreen settingsScreen) {
		return settingsScreen.iconTickedScaled;
	}

	static BitmapImage getBarSingle(SettingsScreen settingsScreen) {
		return settingsScreen.barSingle;
	}

	static BitmapImage getBarTop(SettingsScreen settingsScreen) {
		return settingsScreen.barTop;
	}

	static BitmapImage getBarMiddle(SettingsScreen settingsScreen) {
		return settingsScreen.barMiddle;
	}

	static BitmapImage getBarBottom(SettingsScreen settingsScreen) {
		return settingsScreen.barBottom;
	}

	static int getScrollDirection(SettingsScreen settingsScreen) {
		return settingsScreen.scrollDirection;
	}

}
