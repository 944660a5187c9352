/*
 * Runs a two-pane settings screen: the main list holds seven section menus, and the sub list holds
 * the choices of whichever item is opened, with curve transitions sliding between the two. While
 * the screen is open, choices live in ChoiceItem widgets. saveSettings copies them into
 * BrowserSettings when the screen closes or the colour scheme opens; a few, such as background,
 * orientation, clear actions and download folder, are applied at once. Soft keys, direction keys,
 * toolbar ids and tab bar ids all go through commandAction2, which dispatches on source widget and
 * command code. A navigation target stored in commandId before close is acted on once the progress
 * bar later sends command 258.
 */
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

public class SettingsScreen extends ComponentPanel implements CommandListener2 {

	/**
	 * Holds the seven section ItemMenus in a fixed order: interface, pages, application,
	 * downloader, network, notifications, other. commandAction2, saveSettings and resetSettings
	 * all address them and their rows by hard-coded index, so reordering sections or rows must be
	 * mirrored in all three.
	 */
	private ListContainer mainList;
	/**
	 * Holds at most one ItemMenu, rebuilt each time a main-list item with choices is opened; it
	 * rests one screen width to the right while the main list is active.
	 */
	private ListContainer subList;

	private BitmapImage[] sectionIcons;
	/**
	 * Which of the two lists currently takes direction keys and selections; every branch compares
	 * it by identity against mainList and subList.
	 */
	private ListContainer activeList;

	private AboutScreen dialog;

	private BookmarkDialog popupMenu;

	/**
	 * URL handed back by the about screen; the default branch of the commandId dispatch opens it,
	 * or an empty URL when null.
	 */
	private String lastUrl;

	/**
	 * Pending navigation target: -1 means none, and the tab bar and toolbar handlers set 8, 11–16
	 * or 18–20 just before calling close; values of 10000 or more are reduced by 10000 before
	 * dispatch.
	 */
	private int commandId;
	private boolean animated;

	private BookmarkDialog smsForm;
	private TextField numberField;
	private TextField messageField;
	/**
	 * Guards the SMS send: the right soft key sets it, showSmsForm clears it, and a confirm from
	 * the form sends only while it is false.
	 */
	private boolean sending = false;

	/**
	 * The popup-menu reply writes a folder only when this is 2, and does nothing unless it is
	 * above 0; the right soft key resets it to -1.
	 */
	private int fileMode;
	/**
	 * Set after a successful download-folder change or a reset, so that saveSettings rebuilds the
	 * storage paths even when the stored network type compares equal.
	 */
	private boolean settingsChanged = false;

	private static int maxValue = Integer.MAX_VALUE;

	// 用于分组绘制
	private BitmapImage barSingle;
	private BitmapImage barTop;
	private BitmapImage barMiddle;
	private BitmapImage barBottom;
	private BitmapImage iconTicked = BitmapImage.loadFromPath("/settings/icon_ticked.png");
	/**
	 * An 80% copy of the tick icon, using integer division: a 20x20 icon gives 16x16, and a 25x25
	 * icon gives 20x20.
	 */
	private BitmapImage iconTickedScaled = new BitmapImage(iconTicked).setSize(iconTicked.getWidth() * 80 / 100, iconTicked.getHeight() * 80 / 100).render();
	private BitmapImage iconNext = BitmapImage.loadFromPath("/settings/icon_next.png");
	private BitmapImage iconNextScaled = new BitmapImage(iconNext).setSize(iconNext.getWidth() * 80 / 100, iconNext.getHeight() * 80 / 100).render();
	private int barWidth;

	/**
	 * Theme colour made opaque and blended with white at weight 62; the alternate colour below
	 * uses weight 19 instead.
	 */
	private int itemTextColor = ColorFilter.blendColor(1,
			0xff000000 | BrowserUi.themeIndex, 0xffffff, 62);

	private int itemTextColorAlt = ColorFilter.blendColor(1,
			0xff000000 | BrowserUi.themeIndex, 0xffffff, 19);

	/**
	 * Ten page background colour names; the page section's background row is given
	 * BrowserSettings.getColorIndex(), and a negative index falls back to the first entry.
	 */
	private static final String[] colorNames = { "Белый",
			"Светло-серый", "Серый", "Черный", "Синий",
			"Голубой", "Желтый", "Зеленый",
			"Оранжевый", "Морская волна" };

	/**
	 * One empty hint per toolbar button gives the shortcut row a non-null choice array, so opening
	 * it builds a sub list; the names array supplies the editor's row labels.
	 */
	private String[] shortcutHints = null;
	private String[] shortcutNames = null;
	/**
	 * Icons for the four shortcut-editor entries, ids 21 to 24, that the arc menu adds.
	 */
	private BitmapImage[] shortcutIcons = new BitmapImage[4];

	/**
	 * 1 after a down move, -1 after an up move, reset to 0 whenever a sub list is opened; read
	 * from outside through getScrollDirection.
	 */
	private int scrollDirection;

	public SettingsScreen(boolean animated) {
		super(30);
		setVisible(false);
		// onShow runs before the lists exist, so here it only loads the bar images and sets
		// barWidth, which the list constructors below need for their width and centring.
		onShow();

		this.animated = animated;
		commandId = -1;

		scrollDirection = 0;

		sectionIcons = new BitmapImage[7];
		sectionIcons[0] = BitmapImage.loadFromPath("/settings/icon_theme.png");
		sectionIcons[1] = BitmapImage.loadFromPath("/settings/icon_page.png");
		sectionIcons[2] = BitmapImage.loadFromPath("/settings/icon_browser.png");
		sectionIcons[3] = BitmapImage.loadFromPath("/settings/icon_download.png");
		sectionIcons[4] = BitmapImage.loadFromPath("/settings/icon_network.png");
		sectionIcons[5] = BitmapImage.loadFromPath("/settings/icon_info.png");
		sectionIcons[6] = BitmapImage.loadFromPath("/settings/icon_other.png");

		// 主选项菜单
		mainList = new ListContainer((getWidth() - barWidth) / 2, 0, barWidth,
				getHeight(), false, true, 0x00000001);
		mainList.setEventHandler(this);
		// Reserves the progress bar's height at both top and bottom of the main list.
		mainList.setPadding(10, BrowserUi.progressBar.getHeight(), 4,
				BrowserUi.progressBar.getHeight(), 4);

		// 选项对应的子菜单
		subList = new ListContainer((getWidth() - barWidth) / 2, 10, barWidth,
				getHeight(), false, false, 0x00000001);
		subList.setEventHandler(this);

		// 快捷菜单
		ToolbarRegistry strings = null;

		// Copies each toolbar button's source text into shortcutNames, and uses an empty name when
		// a slot has no button.
		strings = ToolbarRegistry.getInstance();
		shortcutNames = new String[strings.getButtonCount()];
		shortcutHints = new String[strings.getButtonCount()];
		KeyLabel shortcut = null;
		if (null != strings) {
			for (int i = 0; i < strings.getButtonCount(); i++) {
				shortcutHints[i] = "";
				shortcut = strings.getButtonAt(i);
				if (null != shortcut) {
					shortcutNames[i] = shortcut.getSource();
				} else {
					shortcutNames[i] = "";
				}
			}
		}

		shortcutIcons[0] = BitmapImage.loadFromPath("/icon/menu/shortcut_clearone.png");
		shortcutIcons[1] = BitmapImage.loadFromPath("/icon/menu/shortcut_clearall.png");
		shortcutIcons[2] = BitmapImage.loadFromPath("/icon/menu/shortcut_default.png");
		shortcutIcons[3] = BitmapImage.loadFromPath("/icon/menu/shortcut_cancel.png");

		shortcut = null;

		// "界面"
		ItemMenu page = new ItemMenu(this, sectionIcons[0], "Интерфейс", -1, this,
				null);
		page.setEventHandler(this);

		// A row with null choices opens no sub list; commandAction2 matches it by its label text
		// instead.
		ItemMenu.addItem(page, "Цветовая схема", null, 0, page, false);
		// The background row starts at BrowserSettings.layoutMode; commandAction2 writes a new
		// choice back and reloads the background at once.
		ItemMenu.addItem(
				page,
				"Фон. рисунок ",
				new String[] { "Снежинка", "Flower Ma",
						"Xiayu" },
				BrowserSettings.layoutMode, page, false);
		// For boolean settings shown as two choices, true maps to index 0, and saveSettings
		// converts back with "== 0".
		ItemMenu.addItem(page, "Ночной режим", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.fullScreen ? 0 : 1, page, false);
		ItemMenu.addItem(page, "Экран", new String[] { "Вертикальный",
				"Горизонтальный" }, BrowserSettings.screenOrientation, page, false);
		ItemMenu.addItem(page, "Стиль гл. меню", new String[] { "Arc меню",
				"Традиционное меню" }, BrowserSettings.displayMode, page, false);

		mainList.addComponent(page);

		// "网页"
		page = new ItemMenu(this, sectionIcons[1], "Веб-страницы", -1, this,
				null);
		page.setEventHandler(this);

		ItemMenu.addItem(page, "Размер шрифта", new String[] { "Большой",
				"Средний", "Маленький" }, BrowserSettings.homeMode, page, false);
		ItemMenu.addItem(page,
				"Подчер. ссылки",
				new String[] { "Линия", "Пунктир", "Отключить" },
				BrowserSettings.scrollMode, page, false);
		ItemMenu.addItem(page, "Качество изобр.", new String[] { "Высокое",
				"Среднее", "Низкое", "Отключить" }, BrowserSettings.toolbarMode, page,
				false);
		// Unlike the other boolean rows, showToolbar true maps to index 1, and saveSettings reads
		// it back with "== 1".
		ItemMenu.addItem(page, "Реж. просм. стр.", new String[] { "По умолчанию", "Подкачка" },
				BrowserSettings.showToolbar ? 1 : 0, page, false);
		int themeIndex = BrowserSettings.getColorIndex();
		ItemMenu.addItem(page, "Цвет фона стр", colorNames, themeIndex >= 0 ? themeIndex : 0,
				page, false);
		ItemMenu.addItem(
				page,
				"Суточные часы",
				new String[] { "Моделирование",
						"Моделир.(простой)",
						"Цифровые", "Отключить" },
				BrowserSettings.initialDefaultIndex, page, false);
		ItemMenu.addItem(page, "Предвар чтение", new String[] { "Откл.", "Текст",
				"Текст и изображ." }, BrowserSettings.fontStyle, page, false);

		mainList.addComponent(page);

		// "浏览器"
		page = new ItemMenu(this, sectionIcons[2], "Приложение", -1, this, null);
		page.setEventHandler(this);

		ItemMenu.addItem(page, "Анимация меню", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.enableCookies ? 0 : 1, page, false);
		ItemMenu.addItem(page, "Кэш изображен.", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.enableScripts ? 0 : 1, page, false);
		// The shortcut row always starts at index 0; commandAction2 recognises it by label and
		// builds the shortcut editor instead of a plain choice list.
		ItemMenu.addItem(page, "Гор. кнопки", shortcutHints, 0, page, false);

		mainList.addComponent(page);

		// "下载器"
		page = new ItemMenu(this, sectionIcons[3], "Загрузчик", -1, this, null);
		page.setEventHandler(this);

		ItemMenu.addItem(page,
				"Системн. папка",
				new String[] { "Телефон",
						"Карта памяти",
						"Своя" }, BrowserSettings.networkType,
				page, false);
		// Any non-zero profile.offset shows as the second choice, and saveSettings then stores 0
		// or 1.
		ItemMenu.addItem(page, "Подтв. путь файла", new String[] {
				"Откл.", "Спросить" },
				BrowserSettings.profile.offset == 0 ? 0 : 1,
				page, false);
		// Numeric rows take the current profile value followed by three bound numbers and a unit
		// label; saveSettings and resetSettings use getValue and setValue on them, not the
		// selected index.
		ItemMenu.addLinkItem(page, "Разделить по", BrowserSettings.profile.maxSize, 10, 500, 10,
				"KB", page);
		ItemMenu.addLinkItem(page, "Скач задач вр чис", BrowserSettings.profile.padding, 1,
				10, 1, "", page);
		ItemMenu.addLinkItem(page, "В то вр числ скач", BrowserSettings.profile.borderWidth, 1,
				3, 1, "", page);

		mainList.addComponent(page);

		// "网络"
		page = new ItemMenu(this, sectionIcons[4], "Сеть", -1, this, null);
		page.setEventHandler(this);

		ItemMenu.addItem(page, "WAP中转", new String[] {
				"По умолчанию", "Не использовать" },
				BrowserSettings.showImages ? 0 : 1, page, false);
		ItemMenu.addItem(page,
				"Теневое соед.",
				new String[] { "Вкл.", "Откл." },
				BrowserSettings.saveHistory ? 0 : 1, page, false);

		mainList.addComponent(page);

		// "提示"
		page = new ItemMenu(this, sectionIcons[5], "Уведомления", -1, this, null);
		page.setEventHandler(this);

		ItemMenu.addItem(page, "Уведомл. о загруз", new String[] { "Отключить",
				"Вибрация", "Звуковой сигнал" },
				BrowserSettings.connectionMode, page, false);
		ItemMenu.addItem(page, "Вспл. подсказки", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.cursorPos, page, false);
		ItemMenu.addItem(page, "Показать трафик", new String[] { "Вкл.",
				"Откл." }, BrowserSettings.scrollPos, page, false);

		mainList.addComponent(page);

		// "其它"
		page = new ItemMenu(this, sectionIcons[6], "Прочие", -1, this, null);
		page.setEventHandler(this);

		// Four placeholder choices make this row open a sub list; commandAction2 replaces them
		// with four fixed labels and shows them without icons.
		ItemMenu.addItem(page, "Очистить", new String[] { "", "", "",
				"" }, 0, page, false);
		ItemMenu.addItem(page, "Сброс настроек", null, 0, page, false);
		ItemMenu.addItem(page, "О проге", null, 0, page, false);

		mainList.addComponent(page);

		if (animated) {
			// Slides the main list up from the bottom edge to y = 0 when animated; otherwise the
			// list is simply placed at the top.
			CurveMotion curve = new CurveMotion(1, 2, mainList.x, getHeight(),
					mainList.x, 0, 15, 0.0F, -getHeight() * 0.25F);
			curve.start2(2, 10L);
			mainList.setTransition(curve);
		} else {
			mainList.y = 0;
		}
		addComponent(mainList);

		// Parks the sub list one screen width to the right, where switchList slides it back from.
		subList.x += getWidth();
		addComponent(subList);

		mainList.setSelectedIndex(0);
		activeList = mainList;
	}

	/**
	 * 清理缓存
	 */
	public static void clearCacheStores() {
		// Deletes every RMS record store whose name ends in "_cache" or starts with "image_" or
		// "page_". A failed deletion is ignored, so the loop goes on to the rest; a failure to
		// list the stores deletes nothing. RecordStore.listRecordStores returns null when no
		// stores exist, which the null check covers.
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

	/**
	 * Tears the screen down and hands control back through the progress bar.
	 */
	public void close() {
		setVisible(false);

		// Must run before the removeAll calls below, because saveSettings reads its values from
		// the ChoiceItems held in mainList.
		saveSettings();

		if (mainList != null) {
			mainList.removeAll();
		}
		if (subList != null) {
			subList.removeAll();
		}

		removeAll();

		BrowserUi.navigationBar.finishHiding();
		if (!BrowserUi.progressBar.isIdle()) {
			// Registers this screen as the progress bar's handler before leaving the row, so that
			// a later command 258 from the bar reaches the commandId dispatch in commandAction2.
			BrowserUi.progressBar.setEventHandler(this);
			BrowserUi.progressBar.exitRow(true);
		}

		HelpScreen.HelpScreen_applyAnchor();
	}

	/**
	 * Sets the background and the "Настройки" title, enters the progress bar row, shows menu and
	 * close icons, and installs the pound menu with this screen as handler. The panel is made
	 * visible before the two help hints are shown.
	 */
	public void onHide() {
		setBackground(BrowserUi.backgroundImage, 4098);
		BrowserUi.progressBar.setLabel("Настройки");
		BrowserUi.progressBar.enterRow(this, false);

		BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon,
				IconCommandScreen.closeIcon);

		BrowserUtils.showPoundMenu(0);

		BrowserUi.addressMenu.setEventHandler(this);

		setVisible(true);

		HelpScreen.show(this, 2, 16777216);
		HelpScreen.show(this, 7, 1280, 1);
	}

	/**
	 * Detaches this screen from the address menu, progress bar and tab bar, drops the lists,
	 * images and name arrays, and then asks XBrowser to clean up. mainList and subList are null
	 * afterwards, so no method that reads them may run after this.
	 */
	public void onDestroy() {
		BrowserUi.addressMenu.setEventHandler((CommandListener2) null);
		BrowserUi.addressMenu.finishHiding();
		if (!BrowserUi.progressBar.isIdle()) {
			BrowserUi.progressBar.exitRow(false);
		}

		for (int i = 0; i < mainList.getComponentCount(); i++) {
			ItemMenu item = ((ItemMenu) mainList.getComponent(i));
			item = null;
		}
		for (int j = 0; j < subList.getComponentCount(); j++) {
			ItemMenu item = ((ItemMenu) subList.getComponent(j));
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

		if (null != BrowserUi.tabBar) {
			BrowserUi.tabBar.setEventHandler((CommandListener2) null);
			BrowserUi.tabBar.applyAnchor();
		}

		for (int i = 0; i < 4; i++) {
			shortcutIcons[i] = null;
		}

		XBrowser.self.CleanupPrevScreen();
	}

	public void onKeyPressed(int keyCode) {
		int key = BrowserUtils.translateKey(keyCode);

		if (keyCode == Platform.softKeyRight) {
			// Marks an SMS as not to be sent, so a confirm arriving from an open SMS form after
			// this key is ignored.
			sending = true;
			fileMode = -1;
			// The right soft key is "back" from the sub list and "close" from the main list.
			if (activeList == subList) {
				switchList(false, "Настройки");
			} else if (activeList == mainList) {
				try {
					commandId = -1;
					close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (keyCode == Platform.softKeyLeft) {
			// True only while the sub list shows the shortcut editor, that is row 2 of the
			// application section (main index 2).
			boolean shortcutSetting = (activeList == subList
					&& mainList.getSelectedIndex() == 2 && ((ItemMenu) mainList
					.getComponent(2)).selectedIndex == 2) ? true : false;

			// Menu style 1 builds the traditional menu, passing a flag so it can offer
			// shortcut-editor entries; style 0 uses the arc menu held in BrowserUi.tabBar.
			if (BrowserSettings.displayMode == 1) {
				BrowserUi.buildMainMenu(BrowserUi.MENU_TOOLS,
						shortcutSetting ? BrowserUi.SUBTYPE_DEFAULT
								: BrowserUi.VIEW_NONE, this);
			} else if (BrowserSettings.displayMode == 0) {
				// The lines below dereference tabBar, so it must be non-null after
				// showHistoryScreen returns.
				if (null == BrowserUi.tabBar) {
					BrowserUi.showHistoryScreen();
				}

				// Clearing the handler before applyAnchor and setting it again afterwards leaves
				// this screen as the receiver of tab bar commands.
				BrowserUi.tabBar.setEventHandler((CommandListener2) null);
				BrowserUi.tabBar.applyAnchor();
				BrowserUi.tabBar.setEventHandler((CommandListener2) this);

				// Entries are added only when the tab bar is empty, so whether ids 21–24 are
				// present is decided by the state at the first fill.
				if (BrowserUi.tabBar.getItemCount() == 0) {
					BrowserUi.tabBar.addItem(5,
							"Домашняя страница",
							BrowserUi.menuIcons[5]);
					BrowserUi.tabBar.addItem(11,
							"Сервис",
							BrowserUi.menuIcons[11]);
					BrowserUi.tabBar.addItem(1,
							"Закладки",
							BrowserUi.menuIcons[1]);
					BrowserUi.tabBar.addItem(4,
							BrowserUi.menuGroupLabels[4][0],
							BrowserUi.menuIcons[4]);
					BrowserUi.tabBar.addItem(10,
							"Загрузчик",
							BrowserUi.menuIcons[10]);
					BrowserUi.tabBar.addItem(8,
							"Фоновое окно",
							BrowserUi.menuIcons[8]);
					BrowserUi.tabBar.addEntryTo(8, 102,
							"Открыть", BrowserUi.subMenuIcons[2]);
					BrowserUi.tabBar.addEntryTo(8, 103,
							"Новое окно", BrowserUi.subMenuIcons[3]);
					BrowserUi.tabBar.addItem(12,
							"Перейти на стр.",
							BrowserUi.menuIcons[12]);
					BrowserUi.tabBar.addItem(15,
							"Отправить СМС",
							BrowserUi.menuIcons[15]);
					BrowserUi.tabBar.addItem(14,
							"Помощь",
							BrowserUi.menuIcons[14]);
					BrowserUi.tabBar.addItem(9,
							"Выход",
							BrowserUi.menuIcons[9]);
					BrowserUi.tabBar.addItem(13, "Адрес...",
							BrowserUi.menuIcons[13]);
					// Ids 21..24 exist only in the shortcut editor and are handled by the
					// BrowserUi.tabBar branch of commandAction2.
					if (shortcutSetting) {
						BrowserUi.tabBar.addItem(21,
								"Очистить", shortcutIcons[0]);
						BrowserUi.tabBar.addItem(22,
								"Очистить все", shortcutIcons[1]);
						BrowserUi.tabBar.addItem(23,
								"Восстановить настройки",
								shortcutIcons[2]);
						BrowserUi.tabBar.addItem(24,
								"Отменить изменения",
								shortcutIcons[3]);
						// Preselects "Очистить" in the shortcut editor, and the home-page entry
						// otherwise.
						BrowserUi.tabBar.setPendingIndex(21);
					} else {
						BrowserUi.tabBar.setPendingIndex(5);
					}
				}

				if (BrowserUi.tabBar.isIdle()) {
					BrowserUi.tabBar.enter(this);
				}
			}

			return;
		}

		// Translated keys 1 and 6 are up and down, matching MIDP Canvas game actions. Moving past
		// either end wraps: in a five-item list, up at index 0 selects index 4, and down at index
		// 4 selects index 0.
		if (key == 1 || key == 6) {
			scrollDirection = key == 6 ? 1 : -1;
			System.out.println("key up down");
			if (activeList.getSelectedIndex() == 0
					&& key == 1) {
				activeList.setSelectedIndex(activeList.getComponentCount() - 1);
			} else if (activeList.getSelectedIndex() == activeList
					.getComponentCount() - 1
					&& key == 6) {
				activeList.setSelectedIndex(0);
			} else {
				System.out.println("scorll");
				activeList.moveSelection(key == 6);
			}
		} else if (key == 2 && activeList == subList) {
			switchList(false, "Набор");
		} else if (2 != key && 5 != key
				&& 8 != key && BrowserUtils.isKnownKey(keyCode)) {
			// A hash press that does not follow another hash key arms the pound-menu refresh
			// timer. In the shortcut editor this is refused, so the key does not open the pound
			// menu over it.
			if (BrowserUtils.isHashCode(keyCode)
					&& !BrowserUtils.isHashCode(DisplayManager.getKeyCode())) {
				if (activeList == subList
						&& 2 == mainList.getSelectedIndex()
						&& 2 == ((ItemMenu) mainList.getComponent(2)).selectedIndex) {
					System.out
							.println("Disable Pound Menu in ShortCut key setting screen!");
					return;
				}
				BrowserUtils.setListener(this);
				BrowserUtils.setRefreshTimer(true);
			} else {
				// Any other key is looked up as a toolbar shortcut and dispatched as command 259
				// from addressMenu, which reaches the index switch at the end of commandAction2.
				// The first argument is 35 when the last key was a hash key, and -1 otherwise.
				int index = ToolbarRegistry.getInstance().findCommandId(
						BrowserUtils.isHashCode(DisplayManager.getKeyCode()) ? 35 : -1,
						BrowserUtils.toShortcutCode(keyCode));
				commandAction2(BrowserUi.addressMenu, 259, null, index);
			}
		}
	}

	/**
	 * Releasing up or down is processed as another press, going through the same wraparound logic.
	 */
	public void onKeyUp(int keyCode) {
		int key = BrowserUtils.translateKey(keyCode);
		if (key == 1 || key == 6) {
			onKeyPressed(keyCode);
		}
	}

	/**
	 * Central dispatcher, first by source widget and then by command code.
	 */
	public void commandAction2(Widget source, int command, Object item, int index) {
		// Any incoming command cancels an armed pound-menu timer started by the hash key.
		if (BrowserUtils.isTimerRunning()) {
			BrowserUtils.setRefreshTimer(false);
		}

		if (36865 == command) {
			BrowserUi.showMenu(BrowserUi.addressMenu, 8193);
		} else if (source instanceof ItemMenu
				&& command == 259) {
			// A choice picked in the sub list is ticked and its index is copied into the
			// ChoiceItem of the main-list row it came from. Most settings wait for saveSettings,
			// but the branches below apply some at once.
			if (activeList == subList) {
				ChoiceItem.checkExclusive((ChoiceItem) item);

				ItemMenu oldItem = (ItemMenu) mainList
						.getComponent(mainList.getSelectedIndex());
				ChoiceItem choiceItem = (ChoiceItem) oldItem
						.getComponent(oldItem.selectedIndex);
				int oldIndex = ChoiceItem.getSelectedIndex(choiceItem);

				ChoiceItem.setSelectedIndex(choiceItem, index);
				// The background is reloaded only on a real change: moving from choice 0 to 2
				// reloads it, while picking the current choice again does not.
				if (oldIndex != index
						&& mainList.getSelectedIndex() == 0
						&& ((ItemMenu) mainList.getComponent(0)).selectedIndex == 1) {
					BrowserSettings.layoutMode = ChoiceItem.getSelectedIndex(choiceItem);
					BrowserUi.loadBackground();
				}
				if (mainList.getSelectedIndex() == 0
						&& ((ItemMenu) mainList.getComponent(0)).selectedIndex == 3) {
					BrowserSettings.screenOrientation = ChoiceItem.getSelectedIndex(choiceItem);
					// Applies orientation at once: mode 4098 when the device is in landscape and 1
					// was chosen, mode 4097 when it is not and 0 was chosen, and the sensor for 2.
					if (DisplayManager.isLandscape()
							&& BrowserSettings.screenOrientation == 1) {
						try {
							XBrowser
									.setPortraitLandscapeMode(4098);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (!DisplayManager.isLandscape()
							&& BrowserSettings.screenOrientation == 0) {
						XBrowser
								.setPortraitLandscapeMode(4097);
					} else if (BrowserSettings.screenOrientation == 2) {
						XBrowser.self.startSensor(true);
					}
				} else if (mainList.getSelectedIndex() == 6
						&& ((ItemMenu) mainList.getComponent(6)).selectedIndex == 0) {
					if (ChoiceItem.getSelectedIndex(choiceItem) == 0) {
						SiteRecord record = null;
						int i = 0;
						// When releaseRecord returns true, the same index holds the next record,
						// so i steps back. With records A and B, getRecord(0) returns A, A is
						// released, i goes back to 0, and getRecord(0) then returns B.
						while ((record = SiteRecord.getRecord(i++)) != null) {
							// 删除成功后同一下标指向下一条记录
							if (SiteRecord.releaseRecord(record, 2)) {
								i--;
							}
						}
						InfoPopup.show("Ok");
					} else if (ChoiceItem.getSelectedIndex(choiceItem) == 1) {
						clearCacheStores();
						InfoPopup.show("Ok");
					} else if (ChoiceItem.getSelectedIndex(choiceItem) == 2) {
						HttpFetcher.clearCookies();
						InfoPopup.show("Ok");
					} else if (ChoiceItem.getSelectedIndex(choiceItem) == 3) {
						clearAppData();
						InfoPopup.show("Ok");
					}
				} else if (mainList.getSelectedIndex() == 3
						&& ((ItemMenu) mainList.getComponent(3)).selectedIndex == 0) {
					// Choices 0 and 1 set networkType and test the storage path. On failure both
					// the setting and the shown choice return to the previous value; on success
					// settingsChanged makes saveSettings rebuild download paths.
					if (index == 0) {
						int oldNetwork = BrowserSettings.networkType;
						BrowserSettings.networkType = 0;
						if (!BrowserSettings.initStoragePath()) {
							InfoPopup
									.show("（手机\\other\\go_java\\downloads）目录不可用");
							BrowserSettings.networkType = oldNetwork;
							ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.networkType);
						} else {
							settingsChanged = true;
							InfoPopup
									.show("下载将保存在（手机\\other\\go_java\\downloads）目录下");
						}
					} else if (index == 1) {
						int oldNetwork = BrowserSettings.networkType;
						BrowserSettings.networkType = 1;
						if (!BrowserSettings.initStoragePath()) {
							InfoPopup
									.show("（存储卡\\other\\go_java\\downloads）目录不可用");
							BrowserSettings.networkType = oldNetwork;
							ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.networkType);
						} else {
							settingsChanged = true;
							InfoPopup
									.show("下载将保存在（存储卡\\other\\go_java\\downloads）目录下");
						}
					} else if (index == 2) {
						// Makes sure downloadPath has a value to start the file dialog from when
						// no custom path exists. The dialog's reply arrives as command 4010 from
						// FileDialog.getInstance().
						if (BrowserSettings.storageRoot == null) {
							BrowserSettings.initStoragePath();
						}
						// The dialog starts in the custom download folder when one is set, and in
						// storageRoot otherwise. The chosen path returns as command 4010, handled
						// further down.
						FileDialog.open("Сохранить как", this, false, true, false,
								false, true,
								(BrowserSettings.downloadDir != null) ? BrowserSettings.downloadDir
										: BrowserSettings.storageRoot, "", "", 0, null);
					}
				}
			} else if (activeList == mainList) {
				// Items opened from the main list are dispatched by exact label text, so changing
				// a label string in the constructor also changes which branch runs.
				ItemMenu oldItem = (ItemMenu) mainList.getComponent(mainList
						.getSelectedIndex());
				ChoiceItem choiceItem = (ChoiceItem) oldItem
						.getComponent(oldItem.selectedIndex);

				if (ChoiceItem.getLabel(choiceItem).equals("Цветовая схема")) {
					HelpScreen.HelpScreen_applyAnchor();
					BrowserUi.navigationBar.finishHiding();

					// Builds two images for the colour-scheme screen: a snapshot of the current
					// panel, and a canvas showing the theme background, the main list and the
					// title row. Settings are saved before control passes to that screen.
					BitmapImage realCanvas = snapshot();
					BitmapImage fakeCanvas = BitmapImage.create(getWidth(), getHeight());
					GraphicsContext g = fakeCanvas.getCanvas();

					BitmapImage bg = BitmapImage.loadFromPath("/theme/bg1.png");
					if (!DisplayManager.isLandscape()) {
						bg.setSize(fakeCanvas.getWidth(), fakeCanvas.getHeight());
					}
					bg.draw(g, 0, 0, 20);

					mainList.paintAt(g, mainList.x,
							mainList.y);
					BrowserUi.progressBar.paintRow(g,
							BrowserUi.progressBar.x, BrowserUi.progressBar.y,
							BrowserUi.titleBarBg);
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
					dialog.setEventHandler(this);
					dialog.attachTo(this, false, false);
				} else if (ChoiceItem.getLabel(choiceItem).equals(
						"Задержка подсв.")) {

				} else if (ChoiceItem.getChoices(choiceItem) != null) {
					scrollDirection = 0;
					subList.removeAll();
					boolean hasIcon = true;
					String[] items = null;

					if (ChoiceItem.getLabel(choiceItem).equals("Очистить")) {
						hasIcon = false;
						items = new String[] { "История",
								"Кэш страниц",
								"Cookie",
								"Данные приложения" };
					} else {
						items = ChoiceItem.getChoices(choiceItem);
					}

					try {
						ToolbarRegistry menuString = ToolbarRegistry.getInstance();
						ItemMenu itemMenu = null;
						// The shortcut editor gets one row per toolbar slot, captioned with the
						// current key label. Rows 9 and 10 are disabled so they cannot be edited.
						if (ChoiceItem.getLabel(choiceItem)
								.equalsIgnoreCase("Гор. кнопки")
								&& null != menuString) {

							itemMenu = new ItemMenu(this, null, null,
									subList.getHeight(), true, this, null);

							itemMenu.setEventHandler(this);

							// 添加子项到菜单中
							for (int i = 0; i < shortcutNames.length; i++) {
								ChoiceItem ch = (ChoiceItem) ItemMenu.addItem(
										itemMenu, shortcutNames[i].toString(),
										null, 0, itemMenu, false, false);
								KeyLabel keyname = menuString.getButtonAt(i);
								if (i == 9 || i == 10) {
									ChoiceItem.setEnabled(ch, false);
								}
								if (null != keyname) {
									ChoiceItem.setCaption(ch, keyname.getLabel());
								}
							}
						} else {
							itemMenu = new ItemMenu(this, null, null,
									subList.getHeight(), false, this, null);
							itemMenu.setEventHandler(this);

							// 添加子项到菜单中
							for (int i = 0; i < items.length; i++) {
								ItemMenu.addItem(itemMenu, items[i], null, 0,
										itemMenu, hasIcon, true);
								if ((mainList.getSelectedIndex() == 2)
										&& (((ItemMenu) mainList.getComponent(2)).selectedIndex == 4)
										&& (i >= 2) && BrowserSettings.downloadDir != null
										&& (BrowserSettings.downloadDir.length() > 0)) {
									ChoiceItem.setCaption((ChoiceItem) ItemMenu
											.getItemList(itemMenu).getComponent(i),
											BrowserSettings.downloadDir);
								}
							}
						}

						// The new sub list starts on the row's stored choice and ticks it, reading
						// through getItemList when the menu has one and through its direct
						// components otherwise.
						itemMenu.setSelectedIndex(ChoiceItem.getSelectedIndex(choiceItem));
						if (ItemMenu.getItemList(itemMenu) != null) {
							ChoiceItem.checkExclusive((ChoiceItem) ItemMenu.getItemList(
									itemMenu).getComponent(itemMenu.selectedIndex));
						} else {
							ChoiceItem.checkExclusive((ChoiceItem) itemMenu
									.getComponent(itemMenu.selectedIndex));
						}

						subList.addComponent((Widget) itemMenu);

						switchList(true, ChoiceItem.getLabel(choiceItem));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else if ((source == BrowserUi.progressBar)
				&& (command == 258)) {
			// The handler is cleared first so this dispatch runs once per close. The commandId
			// values map to screens: for example, 13 or 10013 opens gotoBrowserScreen(2), and -1
			// falls to the default branch with lastUrl.
			BrowserUi.progressBar.setEventHandler((CommandListener2) null);
			switch (commandId >= 10000 ? commandId - 10000 : commandId) {
			case 8:
				XBrowser.self.gotoBrowserScreen(-3, "", 0);
				BrowserUi.statusBar.finish(false, "");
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
			// The about screen's reply closes settings only when it carries a URL; the dialog
			// reference is dropped either way.
			if (dialog.getUrl() != null) {
				lastUrl = dialog.getUrl();
				close();
			}
			dialog = null;
		} else if (source == BrowserUi.tabBar) {
			if (command == 259) {
				ToolbarRegistry menuString = ToolbarRegistry.getInstance();
				// Tab ids are those added in onKeyPressed. Most of them set commandId and close,
				// for example tab 5 sets commandId 11, which later becomes gotoBrowserScreen(1).
				// Tabs 9, 14 and 15 act without closing, and tab 7 does nothing.
				switch (index) {
				case 9:
					BrowserUi.showExitDialog();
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

				// Calls moveButton(row, -1, -1) on the selected editor row, refreshes that row's
				// caption from the registry, and reinstalls the pound menu.
				case 21: {
					ItemMenu sub = (ItemMenu) subList.getComponent(0);
					if (null != sub && null != menuString) {
						menuString.moveButton(sub.selectedIndex, -1, -1);
						ChoiceItem ch = (ChoiceItem) ItemMenu.getItemList(sub).getComponent(
								sub.selectedIndex);
						KeyLabel shortcutname = menuString
								.getButtonAt(sub.selectedIndex);
						if (null != ch && null != shortcutname) {
							ChoiceItem.setCaption(ch, shortcutname.getLabel());
						}
						BrowserUtils.showPoundMenu(0);
						BrowserUi.addressMenu.setEventHandler(this);
					}
					break;
				}

				case 22:
				case 23:
				// Rebuilds the shortcut editor: 23 calls initButtons, 22 calls resetButtons, and
				// 24 reloads saved shortcuts and fetches the registry instance again before the
				// rows are read.
				case 24: {
					ItemMenu section = (ItemMenu) mainList.getComponent(mainList
							.getSelectedIndex());
					ChoiceItem choiceItem = (ChoiceItem) section
							.getComponent(section.selectedIndex);

					subList.removeAll();

					ItemMenu itemMenu = new ItemMenu(this, null, null, subList
							.getHeight(), true, this, null);

					itemMenu.setEventHandler(this);

					if (null != itemMenu && null != menuString) {
						if (23 == index) {
							menuString.initButtons();
						} else if (22 == index) {
							menuString.resetButtons();
						} else {
							BrowserSettings.loadShortcuts();
							menuString = ToolbarRegistry.getInstance();
						}

						KeyLabel shortcutname = null;

						// 添加子项到菜单中
						for (int i = 0; i < shortcutNames.length; i++) {
							ChoiceItem ch = (ChoiceItem) ItemMenu.addItem(
									itemMenu, shortcutNames[i].toString(), null,
									0, itemMenu, false, false);
							shortcutname = menuString.getButtonAt(i);
							if (i == 9 || i == 10) {
								ChoiceItem.setEnabled(ch, false);
							}

							if (null != shortcutname) {
								ChoiceItem.setCaption(ch, shortcutname.getLabel());
							}
						}

						itemMenu.setEventHandler(this);

						subList.addComponent((Widget) itemMenu);

						switchList(true, ChoiceItem.getLabel(choiceItem));
						BrowserUtils.showPoundMenu(0);

						BrowserUi.addressMenu.setEventHandler(this);
					}

					break;
				}
				default:
					System.out.println("Invalid id: " + index);
				}
			}
		} else if (source != BrowserUi.addressMenu && source != BrowserUi.mainMenu) {
			if (source == popupMenu && command == 258) {
				if (fileMode > 0 && popupMenu.getSelectedIndex() == 1) {
					String path = popupMenu.getItem(8193).getText();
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
						// The folder is stored and shown only if the directories could be created;
						// otherwise an error popup is shown.
						if (BrowserUtils.createDirectories(url)) {
							BrowserSettings.downloadDir = url;
							settingsChanged = true;
							ItemMenu menu = (ItemMenu) subList.getComponent(0);
							if (ItemMenu.getItemList(menu) != null) {
								ChoiceItem.setCaption((ChoiceItem) ItemMenu.getItemList(menu)
										.getComponent(menu.selectedIndex), path);
							} else {
								ChoiceItem.setCaption((ChoiceItem) menu
										.getComponent(menu.selectedIndex), path);
							}
						} else {
							InfoPopup.show("Нет доступа к ФС");
						}
					}
				}
				popupMenu = null;
			} else if (source == smsForm && command == 258) {
				// Sends only when the form was confirmed with selection 1 and no back key
				// intervened. The send runs on its own thread so the UI thread does not wait for
				// it.
				if (!sending && smsForm.getSelectedIndex() == 1) {
					SmsSender sender = new SmsSender(smsForm.getItem(8193)
							.getText(), smsForm.getItem(3).getText());
					new Thread(sender).start();
				}
			} else if (source != null && source == FileDialog.getInstance()
					&& command == 4010) {
				String path = FileDialog.getInstance().getFullPath();
				if (BrowserUtils.createDirectories(path)) {
					BrowserSettings.downloadDir = path;
					settingsChanged = true;
					ItemMenu menu = (ItemMenu) subList.getComponent(0);
					if (ItemMenu.getItemList(menu) != null) {
						ChoiceItem.setCaption((ChoiceItem) ItemMenu.getItemList(menu)
								.getComponent(menu.selectedIndex), path.substring(8));
					} else {
						ChoiceItem.setCaption((ChoiceItem) menu
								.getComponent(menu.selectedIndex), path.substring(8));
					}
				} else {
					InfoPopup.show("Нет доступа к ФС");
				}
			}
		} else if (command == 259) {
			// Toolbar ids arriving from the address menu or main menu, including those from
			// shortcut keys.
			ToolbarRegistry menuString = ToolbarRegistry.getInstance();
			switch (index) {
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
					menu = (ItemMenu) subList.getComponent(subList.getSelectedIndex());
				} else if (activeList == mainList) {
					menu = (ItemMenu) mainList.getComponent(mainList.getSelectedIndex());
				}
				if (null != menu && !menu.isLoaded(key)) {
					onKeyPressed(key);
				}
				break;
			}
			case 5:
				BrowserUi.showExitDialog();
				break;
			case 6:
				HelpScreen.show(this, 1, 0);
				break;
			case 7:
				showSmsForm();
				break;
			case 8:
				// Ids 8, 11–16 and 18–20 become commandId directly, and close triggers the later
				// navigation.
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
			// Same as tab id 21: reassigns the selected editor row and refreshes its caption.
			case 1022: {
				ItemMenu sub = (ItemMenu) subList.getComponent(0);
				if (null != sub && null != menuString) {
					menuString.moveButton(sub.selectedIndex, -1, -1);
					ChoiceItem ch = (ChoiceItem) ItemMenu.getItemList(sub).getComponent(
							sub.selectedIndex);
					KeyLabel shortcutname = menuString.getButtonAt(sub.selectedIndex);
					if (null != ch && null != shortcutname) {
						ChoiceItem.setCaption(ch, shortcutname.getLabel());
					}
					BrowserUtils.showPoundMenu(0);
					BrowserUi.addressMenu.setEventHandler(this);
				}
				break;
			}
			case 1023:
			case 1024:
			// Same rebuild as tab ids 22–24, but 1024 calls initButtons, 1023 calls resetButtons
			// and 1025 reloads saved shortcuts.
			case 1025: {
				ItemMenu section = (ItemMenu) mainList.getComponent(mainList
						.getSelectedIndex());
				ChoiceItem choiceItem = (ChoiceItem) section
						.getComponent(section.selectedIndex);

				subList.removeAll();

				ItemMenu itemMenu = new ItemMenu(this, null, null, subList
						.getHeight(), true, this, null);

				itemMenu.setEventHandler(this);

				if (null != itemMenu && null != menuString) {
					if (1024 == index) {
						menuString.initButtons();
					} else if (1023 == index) {
						menuString.resetButtons();
					} else {
						BrowserSettings.loadShortcuts();
						menuString = ToolbarRegistry.getInstance();
					}

					// 添加子项到菜单中
					for (int i = 0; i < shortcutNames.length; i++) {
						ChoiceItem ch = (ChoiceItem) ItemMenu.addItem(
								itemMenu, shortcutNames[i].toString(), null, 0,
								itemMenu, false, false);
						KeyLabel shortcutname = menuString.getButtonAt(i);
						if (null != shortcutname) {
							ChoiceItem.setCaption(ch, shortcutname.getLabel());
						}
					}

					itemMenu.setEventHandler(this);

					subList.addComponent((Widget) itemMenu);

					switchList(true, ChoiceItem.getLabel(choiceItem));
					BrowserUtils.showPoundMenu(0);

					BrowserUi.addressMenu.setEventHandler(this);
				}
				break;
			}
			default:
				break;
			}
		} else if (command == 257) {
			// Command 257 shows select and close icons; 16385 shows only the close icon.
			BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.selectIcon,
					IconCommandScreen.closeIcon);
		} else if (command == 16385) {
			BrowserUi.navigationBar.showWithIcons(this, null, IconCommandScreen.closeIcon);
		}
	}

	/**
	 * 根据选项，设置主列表或者子列表的位置
	 * 
	 * @param switched
	 */
	private void switchList(boolean switched, String title) {
		// true slides the sub list in and the main list out; false does the reverse. The title is
		// replaced either way.
		if (switched) {
			// Moves the main list's centre to the left of the screen: with a 240-pixel screen and
			// a 200-pixel list, the target x is -120 - 100 = -220. The float argument is a quarter
			// of the remaining distance.
			CurveMotion curve = new CurveMotion(1, 2, mainList.x,
					mainList.y, -getWidth() / 2 - mainList.getWidth()
							/ 2, mainList.y, 10, -(getWidth() / 2
							+ mainList.getWidth() / 2 - mainList.x)
							* 0.25F, 0.0F);
			mainList.setTransition(curve);

			// Centres the sub list: with the same sizes the target x is 120 - 100 = 20.
			curve = new CurveMotion(1, 2, subList.x, subList.y,
					getWidth() / 2 - subList.getWidth() / 2, subList.y,
					10, (getWidth() / 2 - subList.getWidth() / 2 - subList.x)
							* 0.25F, 0.0F);
			subList.setTransition(curve);

			activeList = subList;
			subList.setSelectedIndex(0);
		} else {
			CurveMotion curve = new CurveMotion(1, 2, mainList.x, mainList.y,
					getWidth() / 2 - mainList.getWidth() / 2, mainList.y,
					10, (getWidth() / 2 - mainList.getWidth() / 2 - mainList.x)
							* 0.25F, 0.0F);
			mainList.setTransition(curve);
			// Parks the sub list just past the right edge: 240 * 3 / 2 - 100 = 260.
			curve = new CurveMotion(1, 2, subList.x, subList.y,
					getWidth() * 3 / 2 - subList.getWidth() / 2, subList.y,
					10, (getWidth() * 3 / 2 - subList.getWidth() / 2 - subList.x)
							* 0.25F, 0.0F);
			subList.setTransition(curve);

			activeList = mainList;

			((ItemMenu) mainList.getComponent(mainList.getSelectedIndex())).attach();
		}

		BrowserUi.progressBar.setLabel(title);
	}

	/**
	 * Writes default values into BrowserSettings and then pushes each one into its ChoiceItem.
	 * Both steps are needed because saveSettings later reads the ChoiceItems back and would
	 * otherwise overwrite the defaults.
	 */
	private void resetSettings() {
		BrowserSettings.displayMode = 0;

		BrowserSettings.homeMode = 2;
		BrowserSettings.toolbarMode = 1;
		BrowserSettings.networkType = 0;
		settingsChanged = true;

		BrowserSettings.connectionMode = 0;
		BrowserSettings.scrollMode = 2;

		BrowserSettings.showImages = true;
		BrowserSettings.saveHistory = true;

		BrowserSettings.showToolbar = true;
		BrowserSettings.enableScripts = true;
		BrowserSettings.enableCookies = true;

		BrowserSettings.currentColor = 0xffffff;

		BrowserSettings.initialDefaultIndex = 0;
		BrowserSettings.fontStyle = 1;

		BrowserSettings.screenOrientation = 0;

		BrowserSettings.cursorPos = 0;
		BrowserSettings.scrollPos = 0;

		ItemMenu menu = (ItemMenu) mainList.getComponent(0);
		ChoiceItem choiceItem = (ChoiceItem) menu.getComponent(1);
		// The background is reset to choice 1 and reloaded only when it differs.
		if (BrowserSettings.layoutMode != 1) {
			ChoiceItem.setSelectedIndex(choiceItem, 1);
			BrowserSettings.layoutMode = 1;
			BrowserUi.loadBackground();
		}

		ChoiceItem choiceItem2 = (ChoiceItem) menu.getComponent(2);
		// Night mode is reset only on screen, to its second choice; saveSettings then stores
		// fullScreen as false.
		ChoiceItem.setSelectedIndex(choiceItem2, 1);

		choiceItem = (ChoiceItem) menu.getComponent(4);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.displayMode);

		menu = (ItemMenu) mainList.getComponent(1);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.homeMode);
		choiceItem = (ChoiceItem) menu.getComponent(1);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.scrollMode);
		choiceItem = (ChoiceItem) menu.getComponent(2);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.toolbarMode);
		choiceItem = (ChoiceItem) menu.getComponent(3);
		ChoiceItem.setSelectedIndex(choiceItem, (BrowserSettings.showToolbar ? 1 : 0));
		choiceItem = (ChoiceItem) menu.getComponent(4);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.getColorIndex());
		choiceItem = (ChoiceItem) menu.getComponent(5);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.initialDefaultIndex);
		choiceItem = (ChoiceItem) menu.getComponent(6);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.fontStyle);

		menu = (ItemMenu) mainList.getComponent(2);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		ChoiceItem.setSelectedIndex(choiceItem, (BrowserSettings.enableCookies ? 0 : 1));
		choiceItem = (ChoiceItem) menu.getComponent(1);
		ChoiceItem.setSelectedIndex(choiceItem, (BrowserSettings.enableScripts ? 0 : 1));

		menu = (ItemMenu) mainList.getComponent(3);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.networkType);
		// profile.reset() must run before its offset, maxSize, padding and borderWidth are copied
		// into the rows below.
		BrowserSettings.profile.reset();
		choiceItem = (ChoiceItem) menu.getComponent(1);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.profile.offset);
		choiceItem = (ChoiceItem) menu.getComponent(2);
		ChoiceItem.setValue(choiceItem, BrowserSettings.profile.maxSize);
		choiceItem = (ChoiceItem) menu.getComponent(3);
		ChoiceItem.setValue(choiceItem, BrowserSettings.profile.padding);
		choiceItem = (ChoiceItem) menu.getComponent(4);
		ChoiceItem.setValue(choiceItem, BrowserSettings.profile.borderWidth);

		menu = (ItemMenu) mainList.getComponent(4);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		ChoiceItem.setSelectedIndex(choiceItem, (BrowserSettings.showImages ? 0 : 1));
		choiceItem = (ChoiceItem) menu.getComponent(1);
		ChoiceItem.setSelectedIndex(choiceItem, (BrowserSettings.saveHistory ? 0 : 1));

		menu = (ItemMenu) mainList.getComponent(5);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		ChoiceItem.setSelectedIndex(choiceItem, 0);
		choiceItem = (ChoiceItem) menu.getComponent(1);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.cursorPos);
		choiceItem = (ChoiceItem) menu.getComponent(2);
		ChoiceItem.setSelectedIndex(choiceItem, BrowserSettings.scrollPos);

		ToolbarRegistry menuString = ToolbarRegistry.getInstance();
		if (null != activeList) {
			menuString.initButtons();
		}

		BrowserUtils.showPoundMenu(0);
		BrowserUi.addressMenu.setEventHandler(this);

		// Reapplies orientation the same way a live orientation choice does.
		if (!DisplayManager.isLandscape()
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
		int oldNetwork = BrowserSettings.networkType;

		ItemMenu menu = (ItemMenu) mainList.getComponent(0);
		ChoiceItem choiceItem = (ChoiceItem) menu.getComponent(1);
		BrowserSettings.layoutMode = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(2);
		BrowserSettings.fullScreen = ChoiceItem.getSelectedIndex(choiceItem) == 0;
		choiceItem = (ChoiceItem) menu.getComponent(4);
		BrowserSettings.displayMode = ChoiceItem.getSelectedIndex(choiceItem);

		menu = (ItemMenu) mainList.getComponent(1);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		BrowserSettings.homeMode = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(1);
		BrowserSettings.scrollMode = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(2);
		BrowserSettings.toolbarMode = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(3);
		BrowserSettings.showToolbar = (ChoiceItem.getSelectedIndex(choiceItem) == 1);
		choiceItem = (ChoiceItem) menu.getComponent(4);
		BrowserSettings.setColorIndex(ChoiceItem.getSelectedIndex(choiceItem));
		choiceItem = (ChoiceItem) menu.getComponent(5);
		BrowserSettings.initialDefaultIndex = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(6);
		BrowserSettings.fontStyle = ChoiceItem.getSelectedIndex(choiceItem);

		menu = (ItemMenu) mainList.getComponent(2);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		BrowserSettings.enableCookies = (ChoiceItem.getSelectedIndex(choiceItem) == 0);
		choiceItem = (ChoiceItem) menu.getComponent(1);
		BrowserSettings.enableScripts = (ChoiceItem.getSelectedIndex(choiceItem) == 0);

		menu = (ItemMenu) mainList.getComponent(3);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		BrowserSettings.networkType = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(1);
		BrowserSettings.profile.offset = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(2);
		BrowserSettings.profile.maxSize = ChoiceItem.getValue(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(3);
		BrowserSettings.profile.padding = ChoiceItem.getValue(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(4);
		BrowserSettings.profile.borderWidth = ChoiceItem.getValue(choiceItem);

		menu = (ItemMenu) mainList.getComponent(4);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		BrowserSettings.showImages = (ChoiceItem.getSelectedIndex(choiceItem) == 0);
		choiceItem = (ChoiceItem) menu.getComponent(1);
		BrowserSettings.saveHistory = (ChoiceItem.getSelectedIndex(choiceItem) == 0);

		menu = (ItemMenu) mainList.getComponent(5);
		choiceItem = (ChoiceItem) menu.getComponent(0);
		BrowserSettings.connectionMode = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(1);
		BrowserSettings.cursorPos = ChoiceItem.getSelectedIndex(choiceItem);
		choiceItem = (ChoiceItem) menu.getComponent(2);
		BrowserSettings.scrollPos = ChoiceItem.getSelectedIndex(choiceItem);

		// Rebuilds storage and download paths only when a storage root exists, the folder changed,
		// and no download is active. The folder counts as changed either because settingsChanged
		// is set or because networkType differs from its value on entry. commandAction2 may
		// already have written networkType, so the comparison alone can miss a change.
		if (BrowserSettings.storageRoot != null
				&& (settingsChanged || oldNetwork != BrowserSettings.networkType)
				&& DownloadManager.getInstance().countActive() == 0) {
			BrowserSettings.initStoragePath();
			DownloadManager.initPaths();
			DownloadManager.getInstance().setDirectory(DownloadManager.downloadDir);
		}

		BrowserSettings.saveSettings();

		// Applies the stored schedule setting to EventScheduler.
		EventScheduler.setTimeScale(BrowserSettings.scheduleSetting);
	}

	/**
	 * Dismisses an open popup, loads the bar image set for the current orientation and takes
	 * barWidth from the single bar. It then resizes both lists and their items and repositions
	 * them for whichever list is active.
	 */
	public void onShow() {
		if (popupMenu != null && !popupMenu.isIdle()) {
			popupMenu.setEventHandler((CommandListener2) null);
			popupMenu.finishHiding();
			popupMenu = null;
		}

		barSingle = null;
		barTop = null;
		barMiddle = null;
		barBottom = null;

		// 分组绘制
		if (DisplayManager.isLandscape()) {
			barSingle = BitmapImage.loadFromPath("/settings/bar_single_p.png");
			barTop = BitmapImage.loadFromPath("/settings/bar_top_p.png");
			barMiddle = BitmapImage.loadFromPath("/settings/bar_middle_p.png");
			barBottom = BitmapImage.loadFromPath("/settings/bar_bottom_p.png");
		} else {
			barSingle = BitmapImage.loadFromPath("/settings/bar_single_l.png");
			barTop = BitmapImage.loadFromPath("/settings/bar_top_l.png");
			barMiddle = BitmapImage.loadFromPath("/settings/bar_middle_l.png");
			barBottom = BitmapImage.loadFromPath("/settings/bar_bottom_l.png");
		}

		// barWidth is the single source of width for both lists and every ItemMenu; the
		// constructor depends on it being set here.
		barWidth = barSingle.getWidth();

		if (mainList != null) {
			mainList.setSize(barWidth, getHeight());
			for (int i = 0; i < mainList.getComponentCount(); i++) {
				ItemMenu item = (ItemMenu) mainList.getComponent(i);
				item.setSize(barWidth, item.getHeight());
			}
		}
		if (subList != null) {
			subList.setSize(barWidth, getHeight());
			for (int i = 0; i < subList.getComponentCount(); i++) {
				ItemMenu item = (ItemMenu) subList.getComponent(i);
				item.setSize(barWidth, subList.getHeight());
			}
		}
		if (activeList != null) {
			// With the main list active it is centred and the sub list parked right, for example x
			// = 20 and 260 on a 240-pixel screen with a 200-pixel bar. Otherwise the main list
			// goes to -220 and the sub list to 20.
			if (activeList == mainList) {
				mainList.x = (getWidth() - mainList.getWidth()) / 2;
				subList.x = getWidth() * 3 / 2 - subList.getWidth() / 2;
			} else {
				mainList.x = -getWidth() / 2 - mainList.getWidth() / 2;
				subList.x = (getWidth() - subList.getWidth()) / 2;
			}
		}

		if (dialog != null && dialog.isShown()) {
			dialog.setSize(DisplayManager.getWidth(), DisplayManager.getHeight());
		}

	}

	/**
	 * Deletes RMS stores whose names start with "X_" and contain "_CFG" or "_DATA", or end in
	 * "_PIC". For example "X_MAIN_CFG" is deleted and "Y_CFG" is kept. Individual failures are
	 * ignored, as in clearCacheStores.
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

	/**
	 * Builds the SMS form at 9/10 of the screen width. Its number field (item 8193) sits at x = 60
	 * beside a 50-pixel label, and the message field (item 3) sits 8 pixels below it. On a
	 * 240-pixel screen the form is 216 wide, the number field 146 and the message field 206.
	 */
	public void showSmsForm() {
		smsForm = new BookmarkDialog(getWidth() * 9 / 10, 200,
				"СМС", BrowserUi.cell1x8, null,
				false, 8, 0xffffff);
		smsForm.setEventHandler(this);
		smsForm.mode4 = 0;

		smsForm.addLabel(0, 4, BrowserUi.cell1x8.lineHeight() + 10, 50,
				40, "Номер");

		numberField = smsForm.getItem(8193);
		numberField.setSize(smsForm.getWidth() - 70, numberField.getHeight());
		numberField.x = 60;
		numberField.y = BrowserUi.cell1x8.lineHeight()
				+ 10;
		styleField(numberField, false);

		smsForm.addTextField(3, 60, 100, true, "");

		messageField = smsForm.getItem(3);
		messageField.setSize(numberField.getWidth() + 60, 100);
		messageField.x = 4;
		messageField.y = numberField.y + numberField.getHeight() + 8;

		styleField(messageField, true);

		// Centres the form on the panel before it is attached.
		smsForm.startShowEffect(
				4098,
				new int[] { (getWidth() - smsForm.getWidth()) / 2,
						(getHeight() - smsForm.getHeight()) / 2, 4131 });

		smsForm.attachTo(this, false, false);

		// Cleared last so that confirming this newly shown form can send.
		sending = false;
	}

	/**
	 * Applies the dark field colours shared by both SMS fields; only the message field also gets
	 * selection lines.
	 */
	private void styleField(TextField field, boolean popupField) {
		field.setClearButtonColors(0xf2f2f2, 0xa0a0a0);
		field.scrollToCursor(0xffffff);
		field.setClearIconColor(0xa0a0a0);
		field.setBackgroundColors(0x202020, 0x404040);
		field.setTextColor(0xffffff);
		field.setDropdownColors(BrowserUi.themeIndex, 0);
		if (popupField) {
			field.setSelectionLines(true, 0x303030, 0x303030);
		}
	}

	/**
	 * Package-level static accessors hand this screen's bar width, text colours, icons, bar images
	 * and scroll direction to other classes, given the screen instance.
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
