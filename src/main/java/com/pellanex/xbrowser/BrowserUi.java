/*
 * Holds the browser's shared interface state in static fields: text measurers, theme bitmaps cut
 * from sprite sheets, and the popup menus, bars and dialogs every screen uses. initCells must run
 * before initIcons, because initIcons builds the status bar, progress bar and popups from cell0x8,
 * cell0x0 and cell1x8. initIcons must run before setTheme, which tints the base bitmaps with a
 * ColorFilter keyed by the theme index and writes into arrays and widgets that initIcons creates.
 * buildMainMenu fills the shared main menu and records its type, subtype and listener for
 * MenuCommandListener to read through the package getters. refreshLayout fits the shared widgets
 * to the current display size.
 */
package com.pellanex.xbrowser;

import java.util.Vector;

import unnamed.BitmapImage;
import unnamed.BookmarkDialog;
import unnamed.BrowserSettings;
import unnamed.ColorFilter;
import unnamed.CommandListener2;
import unnamed.ComponentPanel;
import unnamed.ConfirmPopup;
import unnamed.DisplayManager;
import unnamed.DownloadBar;
import unnamed.FileDialog;
import unnamed.GraphicsContext;
import unnamed.IconCommandScreen;
import unnamed.InfoPopup;
import unnamed.MenuRow;
import unnamed.PinyinPanel;
import unnamed.Platform;
import unnamed.PopupMenu2;
import unnamed.RotaryMenu;
import unnamed.SystemFontText;
import unnamed.TextField;
import unnamed.TextMeasurer;

public class BrowserUi {

	public static Vector menuItems = new Vector();
	/**
	 * Menu type codes passed as the type argument of buildMainMenu; only MENU_WINDOW,
	 * MENU_BOOKMARKS, MENU_HISTORY, MENU_DOWNLOADS and MENU_TOOLS are tested in this class.
	 */
	public static int MENU_MAIN = 1;
	public static int MENU_WINDOW = 2;
	public static int MENU_FILE = 3;
	public static int MENU_BOOKMARKS = 4;
	public static int MENU_HISTORY = 5;
	public static int MENU_DOWNLOADS = 6;
	public static int MENU_TOOLS = 7;
	public static int MENU_SETTINGS = 8;
	/**
	 * View codes compared with menuSubtype when the type is MENU_WINDOW; VIEW_NORMAL and VIEW_FULL
	 * keep the file entry enabled.
	 */
	public static int VIEW_NONE = 0;
	public static int VIEW_NORMAL = 1;
	public static int VIEW_FULL = 2;
	public static int VIEW_COMPACT = 3;
	public static int VIEW_WIDE = 4;
	/**
	 * Subtype codes share the subType parameter with the view codes; their values 5 to 10 do not
	 * overlap the view codes 0 to 4. SUBTYPE_DEFAULT together with MENU_TOOLS adds an extra first
	 * entry to the main menu.
	 */
	public static int SUBTYPE_DEFAULT = 5;
	public static int SUBTYPE_ALT = 6;
	public static int SUBTYPE_EXTRA = 7;
	public static int SUBTYPE_LARGE = 8;
	public static int SUBTYPE_SMALL = 9;
	public static int SUBTYPE_MAX = 10;
	/**
	 * Three shared popups created together on the first buildMainMenu call; all three get
	 * menuListener as their event handler.
	 */
	public static PopupMenu2 mainMenu;
	public static PopupMenu2 subMenu;
	public static PopupMenu2 toolMenu;
	public static MenuCommandListener menuListener;
	/**
	 * Written on each buildMainMenu call and read only through the package getters at the end of
	 * the class.
	 */
	private static int menuType;
	private static int menuSubtype;
	private static CommandListener2 menuCallback;
	/**
	 * Created by initIcons and resized to the display width by refreshLayout.
	 */
	public static PinyinPanel statusBar;
	public static MenuRow progressBar;
	/**
	 * Stays null until showHistoryScreen runs; refreshTabBar and refreshLayout skip their tab bar
	 * work while it is null.
	 */
	public static RotaryMenu tabBar;
	public static PopupMenu2 tabMenu;
	public static PopupMenu2 contextMenu;
	public static PopupMenu2 addressMenu;
	public static IconCommandScreen navigationBar;
	public static DownloadBar historyPanel;
	public static ConfirmPopup exitDialog;
	/**
	 * Twenty-four measurers, each a SystemFontText whose second and third constructor arguments
	 * are given by the digits in its name; all are built by initCells.
	 */
	public static TextMeasurer cell0x16;
	public static TextMeasurer cell1x16;
	public static TextMeasurer cell2x16;
	public static TextMeasurer cell4x16;
	public static TextMeasurer cell3x16;
	public static TextMeasurer cell5x16;
	public static TextMeasurer cell6x16;
	public static TextMeasurer cell7x16;
	public static TextMeasurer cell0x0;
	public static TextMeasurer cell1x0;
	public static TextMeasurer cell2x0;
	public static TextMeasurer cell4x0;
	public static TextMeasurer cell3x0;
	public static TextMeasurer cell5x0;
	public static TextMeasurer cell6x0;
	public static TextMeasurer cell7x0;
	public static TextMeasurer cell0x8;
	public static TextMeasurer cell1x8;
	public static TextMeasurer cell2x8;
	public static TextMeasurer cell4x8;
	public static TextMeasurer cell3x8;
	public static TextMeasurer cell5x8;
	public static TextMeasurer cell6x8;
	public static TextMeasurer cell7x8;
	/**
	 * Lookup table of the 24 measurers: entries 0 to 7 use third argument 16, entries 8 to 15 use
	 * 0, entries 16 to 23 use 8.
	 */
	public static TextMeasurer[] cellTable;
	/**
	 * -1 marks that no theme has been applied, so the first setTheme call with any other value
	 * passes the equality check.
	 */
	public static int themeIndex = -1;
	/**
	 * Composed by loadBackground from the base background, a layout-specific decoration and the
	 * theme filter.
	 */
	public static BitmapImage backgroundImage;
	/**
	 * Three equal vertical slices of the title bar progress sheet; progressFramesActive holds
	 * their theme-filtered copies once setTheme runs.
	 */
	public static BitmapImage[] titleBarProgressFrames;
	public static BitmapImage[] titleBarProgressBgFrames;
	public static BitmapImage[] progressFramesActive;
	public static BitmapImage[] progressBgFrames;
	public static BitmapImage titleBarBg;
	public static BitmapImage activeTitleBg;
	public static BitmapImage scrollbarTop;
	public static BitmapImage scrollbarMiddle;
	public static BitmapImage scrollbarBottom;
	public static BitmapImage imageBlockCorner;
	public static BitmapImage imageBlockFail;
	public static BitmapImage emptyImage;
	public static BitmapImage formTick;
	public static BitmapImage radioOn;
	public static BitmapImage radioOff;
	public static BitmapImage radioOnTiled;
	public static BitmapImage radioOffTiled;
	public static BitmapImage checkOn;
	public static BitmapImage checkOff;
	public static BitmapImage checkOnTiled;
	public static BitmapImage checkOffTiled;
	public static BitmapImage[] buttonFrames;
	public static BitmapImage[] dropdownFrames;
	public static BitmapImage[] borderFrames;
	public static BitmapImage[] expandFrames;
	public static BitmapImage[] inputFrames;
	public static BitmapImage[] buttonTiles;
	public static BitmapImage[] dropdownTiles;
	public static BitmapImage[] expandTiles;
	public static BitmapImage hourglassIcon;
	public static BitmapImage hourglassTiled;
	public static BitmapImage bookmarkIcon;
	public static BitmapImage historyIcon;
	public static BitmapImage saveIcon;
	public static BitmapImage pageIcon;
	public static BitmapImage searchIcon;
	public static BitmapImage searchIconTiled;
	/**
	 * Fixed label table indexed 0 to 52, as the trailing comments number it.
	 */
	public static final String[] menuLabelTexts = {
				"", // 0
				"", // 1
				"", // 2
				"", // 3
				"", // 4
				"", // 5
				"\u041f\u043E\u043C\u043E\u0449\u044C", // 6
				"", // 7
				"\u0410\u0434\u0440\u0435\u0441...", // 8
				"", // 9
				"", // 10
				"", // 11
				"\u041F\u043E\u0438\u0441\u043A", // 12
				"", // 13
				"\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440 \u0437\u0430\u043A\u043B", // 14
				"", // 15
				"\u0417\u0430\u0433\u0440\u0443\u0437\u0447\u0438\u043A", // 16
				"", // 17
				"\u041D\u043E\u0432\u043E\u0435 \u043E\u043A\u043D\u043E", // 18
				"\u041F\u0435\u0440\u0435\u043A\u043B. \u043E\u043A\u043D\u043E", // 19
				"", // 20
				"\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u043E\u043A\u043D\u043E", // 21
				"", // 22
				"\u041E\u0442\u043A\u0440. \u0432 \u0444\u043E\u043D. \u043E\u043A\u043D\u0435", // 23
				"\u041E\u0442\u043A\u0440\u044B\u0442\u044C \u0441\u0441\u044B\u043B\u043A\u0443", // 24
				"\u0421\u043E\u0445\u0440. \u0444\u0430\u0439\u043B", // 25
				"\u0421\u043E\u0445\u0440. \u0438\u0437\u043E\u0431\u0440.", // 26
				"\u0414\u043E\u0431. \u0432 \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0438", // 27
				"\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0441\u0441\u044B\u043B\u043A\u0443", // 28
				"\u0412 \u043D\u0430\u0447\u0430\u043B\u043E \u0441\u0442\u0440.", // 29
				"\u0412 \u043A\u043E\u043D\u0435\u0446 \u0441\u0442\u0440.", // 30
				"\u0412\u043F\u0435\u0440\u0435\u0434", // 31
				"\u041D\u0430\u0437\u0430\u0434", // 32
				"\u041E\u0431\u043D\u043E\u0432\u0438\u0442\u044C", // 33
				"\u041F\u0435\u0440\u0435\u0437\u0430\u0433\u0440. \u0438\u0437\u043E\u0431\u0440.", // 34
				"\u0421\u0432\u043E\u0439\u0441\u0442\u0432\u0430 \u0441\u0442\u0440.", // 35
				"\u0423\u0434\u0430\u043B\u0438\u0442\u044C", // 36
				"", // 37
				"", // 38
				"", // 39
				"\u041D\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044F", // 40
				"\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C", // 41
				"\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435", // 42
				"\u041F\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044C", // 43
				"\u041E\u0442\u043A\u0440. \u043F\u0430\u043F\u043A\u0443", // 44
				"\u0418\u043D\u0444\u043E", // 45
				"\u0420\u0430\u0437\u043C\u0435\u0440 \u0448\u0440\u0438\u0444\u0442\u0430", // 46
				"\u0411\u043E\u043B\u044C\u0448\u043E\u0439", // 47
				"\u0421\u0440\u0435\u0434\u043D\u0438\u0439", // 48
				"\u041C\u0430\u043B\u0435\u043D\u044C\u043A\u0438\u0439", // 49
				"\u0410\u0434\u0440\u0435\u0441 \u0441\u0442\u0440.", // 50
				"\u0422\u0435\u043A\u0443\u0449. \u0441\u043E\u0435\u0434", // 51
				"" // 52
	};
	public static BitmapImage[] menuIcons;
	public static BitmapImage[] subMenuIcons;
	public static BitmapImage clockIcon;
	/**
	 * Rows of either one or three label strings.
	 */
	public static final String[][] menuGroupLabels = {
				{"\u041D\u0430\u0437\u0430\u0434"},
				{"\u0417\u0430\u043A\u043B\u0430\u0434\u043A\u0438", "\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C", "\u041E\u0431\u0437\u043E\u0440"},
				{"\u0417\u0430\u043A\u0440\u044B\u0442\u044C"},
				{"\u0412\u043F\u0435\u0440\u0435\u0434"},
				{"\u0418\u0441\u0442\u043E\u0440\u0438\u044F"},
				{"\u0414\u043E\u043C. \u0441\u0442\u0440\u0430\u043D\u0438\u0446\u0430"},
				{"\u041E\u0431\u043D\u043E\u0432\u0438\u0442\u044C"},
				{"\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438"},
				{"\u041E\u043A\u043D\u043E", "\u0412\u044B\u043A\u043B\u044E\u0447\u0438\u0442\u044C", "\u041D\u043E\u0432\u044B\u0439"},
				{"\u0412\u044B\u0445\u043E\u0434"},
				{"\u0417\u0430\u0433\u0440\u0443\u0437\u0447\u0438\u043A"},
				{"\u0421\u0435\u0440\u0432\u0438\u0441"},
				{"\u041F\u0435\u0440\u0435\u0439\u0442\u0438 \u043D\u0430 \u0441\u0442\u0440."},
				{"\u0410\u0434\u0440\u0435\u0441..."},
				{"\u041F\u043E\u043C\u043E\u0449\u044C"},
				{"\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0421\u041C\u0421"},
				{"\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C"},
				{"\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C"},
				{"\u0423\u0434\u0430\u043B\u0438\u0442\u044C"},
				{"\u042D\u043A\u0441\u043f\u043e\u0440\u0442"},
				{"\u0418\u043C\u043f\u043e\u0440\u0442", "\u0418\u043C\u043f\u043e\u0440\u0442 \u0437\u0430\u043A\u043B", "\u0418\u043c\u043f\u043e\u0440\u0442 \u0437\u0430\u043A\u043b. UCWEB"},
				{"\u0421\u0443\u0442\u043E\u0447\u043D\u044B\u0435 \u0447\u0430\u0441\u044B"},
	};
	public static String loadingText = "Loadi...";
	/**
	 * The untinted menu backgrounds are kept so each theme change filters from the loaded
	 * originals; the Tiled fields hold the filtered results.
	 */
	public static BitmapImage menuItemBg;
	public static BitmapImage menuSubItemBg;
	public static BitmapImage menuItemBgTiled;
	public static BitmapImage menuSubItemBgTiled;
	/**
	 * Eight-piece border cut from one strip, laid out the same way as borderFrames.
	 */
	public static BitmapImage[] labelBorderFrames;
	public static BitmapImage[] labelFrames;
	public static BitmapImage[] menuFrames;
	public static BitmapImage indicatorIcon;
	public static BitmapImage clockDigits;
	/**
	 * Replaced with a new dialog on every showAddBookmarkForm call.
	 */
	public static BookmarkDialog addBookmarkForm;

	/**
	 * Creates all 24 measurers with first argument 64 and indexes them in cellTable; it must run
	 * before initIcons, which passes these measurers into the widgets it builds.
	 */
	public static void initCells() {
		cell0x16 = new SystemFontText(64, 0, 16);
		cell1x16 = new SystemFontText(64, 1, 16);
		cell2x16 = new SystemFontText(64, 2, 16);
		cell4x16 = new SystemFontText(64, 4, 16);
		cell3x16 = new SystemFontText(64, 3, 16);
		cell5x16 = new SystemFontText(64, 5, 16);
		cell6x16 = new SystemFontText(64, 6, 16);
		cell7x16 = new SystemFontText(64, 7, 16);
		cell0x0 = new SystemFontText(64, 0, 0);
		cell1x0 = new SystemFontText(64, 1, 0);
		cell2x0 = new SystemFontText(64, 2, 0);
		cell4x0 = new SystemFontText(64, 4, 0);
		cell3x0 = new SystemFontText(64, 3, 0);
		cell5x0 = new SystemFontText(64, 5, 0);
		cell6x0 = new SystemFontText(64, 6, 0);
		cell7x0 = new SystemFontText(64, 7, 0);
		cell0x8 = new SystemFontText(64, 0, 8);
		cell1x8 = new SystemFontText(64, 1, 8);
		cell2x8 = new SystemFontText(64, 2, 8);
		cell4x8 = new SystemFontText(64, 4, 8);
		cell3x8 = new SystemFontText(64, 3, 8);
		cell5x8 = new SystemFontText(64, 5, 8);
		cell6x8 = new SystemFontText(64, 6, 8);
		cell7x8 = new SystemFontText(64, 7, 8);
		// 0x18 is 24, one slot per measurer.
		cellTable = new TextMeasurer[0x18];
		cellTable[0] = cell0x16;
		cellTable[1] = cell1x16;
		cellTable[2] = cell2x16;
		cellTable[3] = cell3x16;
		cellTable[4] = cell4x16;
		cellTable[5] = cell5x16;
		cellTable[6] = cell6x16;
		cellTable[7] = cell7x16;
		cellTable[8] = cell0x0;
		cellTable[9] = cell1x0;
		cellTable[10] = cell2x0;
		cellTable[11] = cell3x0;
		cellTable[12] = cell4x0;
		cellTable[13] = cell5x0;
		cellTable[14] = cell6x0;
		cellTable[15] = cell7x0;
		cellTable[16] = cell0x8;
		cellTable[17] = cell1x8;
		cellTable[18] = cell2x8;
		cellTable[19] = cell4x8;
		cellTable[20] = cell3x8;
		cellTable[21] = cell5x8;
		cellTable[22] = cell6x8;
		cellTable[23] = cell7x8;
	}

	/**
	 * Loads every theme, form and menu bitmap, slices the multi-frame sheets, derives filtered
	 * variants, then creates the status bar, progress bar, popups, navigation bar and history
	 * panel. It ends by pointing the active and Tiled fields at the untinted images, so the
	 * interface draws correctly before setTheme is first called.
	 */
	public static void initIcons() {
		int i;
		BitmapImage bitmap;
		BitmapImage bitmap1;
		BitmapImage bitmap2;
		BitmapImage bitmap3;
		titleBarBg = BitmapImage.loadFromPath("/theme/titlebar_bg.png.xmg");
		bitmap1 = null;
		imageBlockFail = BitmapImage.loadFromPath("/page/imageblock_fail.png");
		imageBlockCorner = BitmapImage.loadFromPath("/page/imageblock_corner.png");
		// A one-pixel image built from a single-element pixel array.
		emptyImage = BitmapImage.createFromRgb(new int[]{0}, 1, 1, 0, true);
		bitmap = BitmapImage.loadFromPath("/theme/titlebar_progress_over.png");
		titleBarProgressFrames = new BitmapImage[3];
		// A three-frame strip is split into equal thirds at full height; a 90 px wide sheet gives
		// i = 30 and frames at x = 0, 30 and 60. Integer division leaves any remainder columns out
		// of the third frame.
		i = bitmap.getWidth() / 3;
		titleBarProgressFrames[0] = BitmapImage.crop(bitmap, 0, 0, i, bitmap.getHeight(), 0);
		titleBarProgressFrames[1] = BitmapImage.crop(bitmap, i, 0, i, bitmap.getHeight(), 0);
		titleBarProgressFrames[2] = BitmapImage.crop(bitmap, i + i, 0, i, bitmap.getHeight(), 0);
		bitmap = null;
		bitmap = BitmapImage.loadFromPath("/theme/titlebar_progress_bg.png");
		titleBarProgressBgFrames = new BitmapImage[3];
		i = bitmap.getWidth() / 3;
		titleBarProgressBgFrames[0] = BitmapImage.crop(bitmap, 0, 0, i, bitmap.getHeight(), 0);
		titleBarProgressBgFrames[1] = BitmapImage.crop(bitmap, i, 0, i, bitmap.getHeight(), 0);
		titleBarProgressBgFrames[2] = BitmapImage.crop(bitmap, i + i, 0, i, bitmap.getHeight(), 0);
		bitmap = null;
		bitmap = BitmapImage.loadFromPath("/theme/scrollbar.png");
		// The scrollbar sheet's width is used as the size of its square caps: an 8x40 sheet gives
		// a top 8x8 at y 0, a middle 8x24 at y 8 and a bottom 8x8 at y 32. The sheet must be at
		// least twice as tall as it is wide for the middle slice to have non-negative height.
		i = bitmap.getWidth();
		scrollbarTop = BitmapImage.crop(bitmap, 0, 0, i, i, 0);
		scrollbarMiddle = BitmapImage.crop(bitmap, 0, i, i, bitmap.getHeight() - i - i, 0);
		scrollbarBottom = BitmapImage.crop(bitmap, 0, bitmap.getHeight() - i, i, i, 0);
		bitmap = null;
		formTick = BitmapImage.loadFromPath("/page/form_tick.png");
		radioOn = BitmapImage.loadFromPath("/page/form_radio_on.png.xmg");
		radioOff = BitmapImage.loadFromPath("/page/form_radio_off.png");
		checkOn = BitmapImage.loadFromPath("/page/form_check_on.png");
		checkOff = BitmapImage.loadFromPath("/page/form_check_off.png");
		// One filter object is reused: each set call feeds one source image and the following get
		// returns that image's filtered copy, so every set must be followed by its get before the
		// next source is set.
		ColorFilter colorfilter = new ColorFilter(1, 0, 30);
		colorfilter.set(radioOn);
		radioOnTiled = colorfilter.get();
		colorfilter.set(radioOff);
		radioOffTiled = colorfilter.get();
		colorfilter.set(checkOn);
		checkOnTiled = colorfilter.get();
		colorfilter.set(checkOff);
		checkOffTiled = colorfilter.get();
		bitmap = BitmapImage.loadFromPath("/page/form_button.png");
		buttonFrames = new BitmapImage[3];
		i = bitmap.getWidth() / 3;
		buttonFrames[0] = BitmapImage.crop(bitmap, 0, 0, i, bitmap.getHeight(), 0);
		buttonFrames[1] = BitmapImage.crop(bitmap, i, 0, i, bitmap.getHeight(), 0);
		buttonFrames[2] = BitmapImage.crop(bitmap, i + i, 0, i, bitmap.getHeight(), 0);
		bitmap = null;
		bitmap2 = BitmapImage.loadFromPath("/page/form_dropdown.png");
		dropdownFrames = new BitmapImage[3];
		i = bitmap2.getWidth() / 3;
		dropdownFrames[0] = BitmapImage.crop(bitmap2, 0, 0, i, bitmap2.getHeight(), 0);
		dropdownFrames[1] = BitmapImage.crop(bitmap2, i, 0, i, bitmap2.getHeight(), 0);
		dropdownFrames[2] = BitmapImage.crop(bitmap2, i + i, 0, i, bitmap2.getHeight(), 0);
		bitmap2 = null;
		// The border sheet has alpha 150 applied and is rendered once before slicing, so all eight
		// pieces carry the same transparency.
		bitmap2 = BitmapImage.loadFromPath("/page/imageblock_border.png").setAlpha(150).render();
		// The sheet height i is the corner size: the leftmost i x i square is the corner and the
		// remainder of the strip is the edge, so a 6 px high, 20 px wide sheet gives a 6x6 corner
		// and a 14x6 edge.
		i = bitmap2.getHeight();
		// corners at even slots, edges at odd slots, rotated from the first corner and edge
		borderFrames = new BitmapImage[8];
		borderFrames[0] = BitmapImage.crop(bitmap2, 0, 0, i, i, 0);
		borderFrames[1] = BitmapImage.crop(bitmap2, i, 0, bitmap2.getWidth() - i, i, 0);
		// The final crop argument picks a transform; the corner copies use codes 2, 3 and 1 and
		// the edge copies 5, 1 and 6, each cropping its whole source piece.
		borderFrames[2] = BitmapImage.crop(borderFrames[0], 0, 0, i, i, 2);
		borderFrames[4] = BitmapImage.crop(borderFrames[0], 0, 0, i, i, 3);
		borderFrames[6] = BitmapImage.crop(borderFrames[0], 0, 0, i, i, 1);
		borderFrames[3] = BitmapImage.crop(borderFrames[1], 0, 0, borderFrames[1].getWidth(), borderFrames[1].getHeight(), 5);
		borderFrames[5] = BitmapImage.crop(borderFrames[1], 0, 0, borderFrames[1].getWidth(), borderFrames[1].getHeight(), 1);
		borderFrames[7] = BitmapImage.crop(borderFrames[1], 0, 0, borderFrames[1].getWidth(), borderFrames[1].getHeight(), 6);
		bitmap2 = null;
		bitmap3 = BitmapImage.loadFromPath("/page/expandgroup_bg.png");
		expandFrames = new BitmapImage[3];
		i = bitmap3.getWidth() / 3;
		expandFrames[0] = BitmapImage.crop(bitmap3, 0, 0, i, bitmap3.getHeight(), 0);
		expandFrames[1] = BitmapImage.crop(bitmap3, i, 0, i, bitmap3.getHeight(), 0);
		expandFrames[2] = BitmapImage.crop(bitmap3, i + i, 0, i, bitmap3.getHeight(), 0);
		bitmap3 = null;
		bitmap3 = BitmapImage.loadFromPath("/page/form_inputbox.png.xmg");
		inputFrames = new BitmapImage[3];
		i = bitmap3.getWidth() / 3;
		inputFrames[0] = BitmapImage.crop(bitmap3, 0, 0, i, bitmap3.getHeight(), 0);
		inputFrames[1] = BitmapImage.crop(bitmap3, i, 0, i, bitmap3.getHeight(), 0);
		inputFrames[2] = BitmapImage.crop(bitmap3, i + i, 0, i, bitmap3.getHeight(), 0);
		bitmap3 = null;
		colorfilter = null;
		// A second filter, with third argument 20, produces the Tiled variants of the button,
		// dropdown and expand frames; one loop serves all three because each set has exactly three
		// frames.
		colorfilter = new ColorFilter(1, 0, 20);
		buttonTiles = new BitmapImage[3];
		dropdownTiles = new BitmapImage[3];
		expandTiles = new BitmapImage[3];
		for (i = 0; i < 3; i++) {
			colorfilter.set(buttonFrames[i]);
			buttonTiles[i] = colorfilter.get();
			colorfilter.set(dropdownFrames[i]);
			dropdownTiles[i] = colorfilter.get();
			colorfilter.set(expandFrames[i]);
			expandTiles[i] = colorfilter.get();
		}
		bookmarkIcon = BitmapImage.loadFromPath("/icon/general/bookmark.png");
		hourglassIcon = BitmapImage.loadFromPath("/icon/general/hourglass.png");
		historyIcon = BitmapImage.loadFromPath("/icon/general/history.png");
		saveIcon = BitmapImage.loadFromPath("/icon/general/save.png");
		pageIcon = BitmapImage.loadFromPath("/icon/general/page.png");
		searchIcon = BitmapImage.loadFromPath("/icon/general/search.png");
		colorfilter = null;
		// The search and hourglass icons each get their own filter instance with the same
		// settings.
		colorfilter = new ColorFilter(1, 0xffffff, 100);
		colorfilter.set(searchIcon);
		searchIconTiled = colorfilter.get();
		colorfilter = null;
		colorfilter = new ColorFilter(1, 0xffffff, 100);
		colorfilter.set(hourglassIcon);
		hourglassTiled = colorfilter.get();
		colorfilter = null;
		// Any exception while loading the menu icons is printed and the rest of this block is
		// skipped, so later menuIcons slots, subMenuIcons or clockIcon can be left null while
		// initIcons continues.
		try {
			// Seventeen slots are allocated; this block fills slots 0 to 15.
			menuIcons = new BitmapImage[17];
			menuIcons[0] = BitmapImage.loadFromPath("/icon/menu/backward.png");
			menuIcons[1] = BitmapImage.loadFromPath("/icon/menu/bookmark.png");
			menuIcons[2] = BitmapImage.loadFromPath("/icon/menu/close.png");
			menuIcons[3] = BitmapImage.loadFromPath("/icon/menu/forward.png");
			menuIcons[4] = BitmapImage.loadFromPath("/icon/menu/history.png");
			menuIcons[5] = BitmapImage.loadFromPath("/icon/menu/home.png");
			menuIcons[6] = BitmapImage.loadFromPath("/icon/menu/refresh.png");
			menuIcons[7] = BitmapImage.loadFromPath("/icon/menu/setting.png");
			menuIcons[8] = BitmapImage.loadFromPath("/icon/menu/tab.png");
			menuIcons[9] = BitmapImage.loadFromPath("/icon/menu/exit.png");
			menuIcons[10] = BitmapImage.loadFromPath("/icon/menu/download.png");
			menuIcons[11] = BitmapImage.loadFromPath("/icon/menu/widget.png");
			menuIcons[12] = BitmapImage.loadFromPath("/icon/menu/lastpage.png");
			menuIcons[13] = BitmapImage.loadFromPath("/icon/menu/enterurl.png");
			menuIcons[14] = BitmapImage.loadFromPath("/icon/menu/help.png");
			menuIcons[15] = BitmapImage.loadFromPath("/icon/menu/refer.png");
			subMenuIcons = new BitmapImage[4];
			subMenuIcons[0] = BitmapImage.loadFromPath("/icon/menu/sub_bookmark_add.png");
			subMenuIcons[1] = BitmapImage.loadFromPath("/icon/menu/sub_bookmark_view.png");
			subMenuIcons[2] = BitmapImage.loadFromPath("/icon/menu/sub_tab_view.png");
			subMenuIcons[3] = BitmapImage.loadFromPath("/icon/menu/sub_tab_add.png");
			clockIcon = BitmapImage.loadFromPath("/icon/menu/clock.png");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// These .xmg backgrounds are the originals that setTheme filters; refreshTabBar loads
		// separate non-.xmg files of the same names.
		BitmapImage bitmap4 = BitmapImage.loadFromPath("/theme/menu_item_bg.png.xmg");
		BitmapImage bitmap6 = BitmapImage.loadFromPath("/theme/menu_subitem_bg.png.xmg");
		menuItemBg = bitmap4;
		menuSubItemBg = bitmap6;
		bitmap4 = null;
		bitmap6 = null;
		labelBorderFrames = new BitmapImage[8];
		BitmapImage bitmap5 = BitmapImage.loadFromPath("/theme/border_white_3_shadow.png");
		i = bitmap5.getHeight();
		labelBorderFrames[0] = BitmapImage.crop(bitmap5, 0, 0, i, i, 0);
		labelBorderFrames[1] = BitmapImage.crop(bitmap5, i, 0, bitmap5.getWidth() - i, i, 0);
		labelBorderFrames[2] = BitmapImage.crop(labelBorderFrames[0], 0, 0, i, i, 2);
		labelBorderFrames[4] = BitmapImage.crop(labelBorderFrames[0], 0, 0, i, i, 3);
		labelBorderFrames[6] = BitmapImage.crop(labelBorderFrames[0], 0, 0, i, i, 1);
		labelBorderFrames[3] = BitmapImage.crop(labelBorderFrames[1], 0, 0, labelBorderFrames[1].getWidth(), labelBorderFrames[1].getHeight(), 5);
		labelBorderFrames[5] = BitmapImage.crop(labelBorderFrames[1], 0, 0, labelBorderFrames[1].getWidth(), labelBorderFrames[1].getHeight(), 1);
		labelBorderFrames[7] = BitmapImage.crop(labelBorderFrames[1], 0, 0, labelBorderFrames[1].getWidth(), labelBorderFrames[1].getHeight(), 6);
		bitmap5 = null;
		bitmap5 = BitmapImage.loadFromPath("/theme/label_bg.png.xmg");
		labelFrames = new BitmapImage[3];
		i = bitmap5.getWidth() / 3;
		labelFrames[0] = BitmapImage.crop(bitmap5, 0, 0, i, bitmap5.getHeight(), 0);
		labelFrames[1] = BitmapImage.crop(bitmap5, i, 0, i, bitmap5.getHeight(), 0);
		labelFrames[2] = BitmapImage.crop(bitmap5, i + i, 0, i, bitmap5.getHeight(), 0);
		bitmap5 = null;
		bitmap5 = BitmapImage.loadFromPath("/theme/indicator.png");
		BitmapImage bitmap7 = BitmapImage.loadFromPath("/homepage/clock_digit.png");
		indicatorIcon = bitmap5;
		clockDigits = bitmap7;
		bitmap5 = null;
		bitmap7 = null;
		// Requests garbage collection after the temporary sheets have been released.
		System.gc();
		// Until setTheme runs, the active and Tiled fields share the untinted images.
		// progressFramesActive and menuFrames are new arrays, so setTheme can replace their
		// entries without altering titleBarProgressFrames or labelFrames, while progressBgFrames
		// shares its array with titleBarProgressBgFrames.
		activeTitleBg = titleBarBg;
		menuItemBgTiled = menuItemBg;
		menuSubItemBgTiled = menuSubItemBg;
		progressBgFrames = titleBarProgressBgFrames;
		progressFramesActive = new BitmapImage[3];
		menuFrames = new BitmapImage[3];
		for (i = 0; i < 3; i++) {
			progressFramesActive[i] = titleBarProgressFrames[i];
			menuFrames[i] = labelFrames[i];
		}
		statusBar = new PinyinPanel(cell0x8, cell0x8);
		progressBar = new MenuRow(cell0x0);
		// The popup exit key is set before any popup is built here or in buildMainMenu.
		PopupMenu2.exitKey = Platform.softKeyRight;
		// The context and tab menus are built with identical arguments; the address menu differs
		// only in a first argument of -1 and cell1x8 as its first measurer.
		BrowserUi.contextMenu = new PopupMenu2(1, cell0x8, cell0x8, 0, 0, false, true, 0xffffff, 11579568, (byte) 100, 13684944, null, 8, 0, 0, 6, 6, 0xc0c0c0);
		BrowserUi.tabMenu = new PopupMenu2(1, cell0x8, cell0x8, 0, 0, false, true, 0xffffff, 11579568, (byte) 100, 13684944, null, 8, 0, 0, 6, 6, 0xc0c0c0);
		BrowserUi.addressMenu = new PopupMenu2(-1, cell1x8, cell0x8, 0, 0, false, true, 0xffffff, 11579568, (byte) 100, 13684944, null, 8, 0, 0, 6, 6, 0xc0c0c0);
		BrowserUi.navigationBar = new IconCommandScreen();
		// The history panel is 60 px narrower than the display; refreshLayout keeps the same
		// margin.
		BrowserUi.historyPanel = new DownloadBar(DisplayManager.getWidth() - 60);
	}

	/**
	 * Creates the tab bar only once; later calls return at once. The bar is placed with its top at
	 * the display height and then given the themed images through refreshTabBar.
	 */
	public static void showHistoryScreen() {
		if (tabBar != null) {
			return;
		}
		tabBar = new RotaryMenu(0, DisplayManager.getHeight(), DisplayManager.getWidth(), 120, 180, 45, cell0x8, 0xffffff, null, null, null);
		BrowserUi.refreshTabBar();
	}

	/**
	 * Reloads the two non-.xmg menu background files, filters them with the current themeIndex,
	 * stores the results in the Tiled fields and passes them to the tab bar together with
	 * menuFrames. Returns before loading anything while the tab bar does not exist.
	 */
	public static void refreshTabBar() {
		if (tabBar == null) {
			return;
		}
		BitmapImage bitmap = null;
		BitmapImage bitmap1 = null;
		ColorFilter colorfilter = new ColorFilter(2, themeIndex, 100);
		colorfilter.set(BitmapImage.loadFromPath("/theme/menu_item_bg.png"));
		menuItemBgTiled = null;
		menuItemBgTiled = colorfilter.get();
		bitmap = null;
		colorfilter.set(BitmapImage.loadFromPath("/theme/menu_subitem_bg.png"));
		menuSubItemBgTiled = null;
		menuSubItemBgTiled = colorfilter.get();
		colorfilter = null;
		bitmap1 = null;
		if (tabBar != null) {
			tabBar.setImages(menuItemBgTiled, menuSubItemBgTiled, menuFrames);
		}
	}

	/**
	 * Synchronized so concurrent theme changes cannot interleave their writes to the shared
	 * bitmaps; a repeated index returns with no work done. It needs initIcons to have run, since
	 * it writes into progressFramesActive and menuFrames and calls progressBar.
	 */
	public static synchronized void setTheme(int i) {
		if (themeIndex == i) {
			return;
		}
		// Must be assigned before loadBackground, which builds its filter from themeIndex.
		themeIndex = i;
		loadBackground();
		// Filter mode 2 with the theme index tints the title bar, menu backgrounds, progress
		// frames and label frames; each source comes from the images kept by initIcons.
		ColorFilter colorfilter = new ColorFilter(2, i, 100);
		colorfilter.set(titleBarBg);
		activeTitleBg = colorfilter.get();
		colorfilter.set(menuItemBg);
		menuItemBgTiled = colorfilter.get();
		colorfilter.set(menuSubItemBg);
		menuSubItemBgTiled = colorfilter.get();
		for (int j = 0; j < 3; j++) {
			colorfilter.set(titleBarProgressFrames[j]);
			progressFramesActive[j] = colorfilter.get();
			colorfilter.set(labelFrames[j]);
			menuFrames[j] = colorfilter.get();
		}
		colorfilter = null;
		// The clock digits use filter mode 1 instead of mode 2, and the result replaces
		// clockDigits itself.
		colorfilter = new ColorFilter(1, i, 100);
		colorfilter.set(clockDigits);
		clockDigits = colorfilter.get();
		BitmapImage bitmap = null;
		System.gc();
		// When a tab bar exists, refreshTabBar replaces the two Tiled menu backgrounds set just
		// above with copies filtered from freshly loaded files.
		refreshTabBar();
		progressBar.setIcon(activeTitleBg);
	}

	/**
	 * Draws the base background onto a new bitmap of the same size, draws the decoration for the
	 * current layout mode on it, filters the result with the current theme and installs it on the
	 * current screen.
	 */
	public static void loadBackground() {
		BitmapImage bitmap = BitmapImage.loadFromPath("/theme/bg1.png");
		BitmapImage bitmap1 = BitmapImage.create(bitmap.getWidth(), bitmap.getHeight());
		GraphicsContext graphicscontext = bitmap1.getCanvas();
		bitmap.draw(graphicscontext, 0, 0, 20);
		bitmap = null;
		// The decoration path is built from the layout mode, so mode 1 loads /theme/bg_deco_1.png.
		bitmap = BitmapImage.loadFromPath((new StringBuffer()).append("/theme/bg_deco_").append(BrowserSettings.layoutMode).append(".png").toString());
		int i = 0;
		int j = 0;
		// The decoration is drawn at the canvas size plus an offset: layout 0 uses (width + 15,
		// height + 8), layout 1 uses (width + 20, height + 12), and any other mode uses (width,
		// height).
		if (BrowserSettings.layoutMode == 0) {
			i = 15;
			j = 8;
		} else if (BrowserSettings.layoutMode == 1) {
			i = 20;
			j = 12;
		}
		bitmap.draw(graphicscontext, bitmap1.getWidth() + i, bitmap1.getHeight() + j, 40);
		bitmap = null;
		ColorFilter colorfilter = new ColorFilter(2, themeIndex, 100);
		colorfilter.set(bitmap1);
		backgroundImage = colorfilter.get();
		colorfilter = null;
		bitmap1 = null;
		System.gc();
		// The splash, search home and theme color screens are left untouched; any other current
		// screen receives the new background.
		ComponentPanel component = DisplayManager.getScreen();
		if (
			component != null
				&& !(component instanceof SplashScreen)
				&& !(component instanceof SearchHomeScreen)
				&& !(component instanceof ThemeColorScreen)) {
			component.setBackground(backgroundImage, 4098);
		}
	}

	/**
	 * Shows nothing when the menu has no items, there is no current screen or the menu is
	 * disabled. The menu is measured first so its width and height are known before a position is
	 * computed.
	 */
	public static void showMenu(PopupMenu2 menu, int anchor) {
		if (menu.getItemCount() > 0) {
			ComponentPanel component = DisplayManager.getScreen();
			if (component != null && menu.isEnabled()) {
				menu.measure(0, 0, anchor);
				// Anchor 8195 places the menu at x 10 and 5 px above the navigation bar: screen
				// 320 high, bar 40 and menu 150 give y = 125. This path requires navigationBar,
				// which initIcons creates.
				if (anchor == 8195) {
					// place the menu just above the navigation bar
					menu.startShowEffect(4098, new int[]{10, component.getHeight() - navigationBar.getHeight() - 5 - menu.getHeight(), 4129});
				} else {
					menu.measure(0, 0, anchor);
					// Other anchors center the menu; a menu larger than the screen gives a
					// negative offset that is mirrored, so a 260 px menu on a 240 px screen gets x
					// = 10 instead of -10.
					int i = (component.getWidth() - menu.getWidth()) / 2;
					int j = (component.getHeight() - menu.getHeight()) / 2;
					if (i < 0) {
						i = -i;
					}
					if (j < 0) {
						j = -j;
					}
					menu.measure(i, j, anchor);
				}
				menu.attachTo(component, false, false);
			}
		}
	}

	/**
	 * Rebuilds the shared main menu for the given screen type and shows it above the navigation
	 * bar. type, subType and listener are kept for MenuCommandListener to read through the package
	 * getters.
	 */
	public static void buildMainMenu(int type, int subType, CommandListener2 listener) {
		try {
			// The three popups are built together on first use, so after this check subMenu and
			// toolMenu are never null.
			if (mainMenu == null) {
				menuListener = new MenuCommandListener();
				mainMenu = new PopupMenu2(1, cell0x8, cell0x8, 0, 0, false, true, 0xffffff, 11579568, (byte) 100, 13684944, null, 2, 0, 2, 2, 4, 0xc0c0c0);
				subMenu = new PopupMenu2(1, cell0x8, cell0x8, 0, 0, false, true, 0xffffff, 11579568, (byte) 100, 13684944, null, 2, 0, 2, 2, 4, 0xc0c0c0);
				toolMenu = new PopupMenu2(1, cell0x8, cell0x8, 0, 0, false, true, 0xffffff, 11579568, (byte) 100, 13684944, null, 2, 0, 2, 2, 4, 0xc0c0c0);
			}
			// The handler is removed before reset and reattached only after every item is added.
			mainMenu.setEventHandler((CommandListener2) null);
			mainMenu.reset();
			if (!mainMenu.isEnabled()) {
				mainMenu.setEnabled(true);
			}
			mainMenu.applyAnchor();
			subMenu.applyAnchor();
			toolMenu.applyAnchor();
			BrowserUi.menuType = type;
			BrowserUi.menuSubtype = subType;
			BrowserUi.menuCallback = listener;
			// At most one screen-specific entry goes first; the tools entry appears only when the
			// subtype is SUBTYPE_DEFAULT.
			if (type == MENU_BOOKMARKS) {
				mainMenu.addItem(14, "\u0417\u0430\u043A\u043B\u0430\u0434\u043A\u0438", -1, subMenu, true);
			} else if (type == MENU_HISTORY) {
				mainMenu.addItem(15, "\u0418\u0441\u0442\u043E\u0440\u0438\u044F", -1, subMenu, true);
			} else if (type == MENU_DOWNLOADS) {
				mainMenu.addItem(16, "\u0417\u0430\u0433\u0440\u0443\u0437\u0447\u0438\u043A", -1, subMenu, true);
			} else if (type == MENU_TOOLS && subType == SUBTYPE_DEFAULT) {
				mainMenu.addItem(1021, "\u0413\u043E\u0440. \u043A\u043D\u043E\u043F\u043A\u0438", -1, subMenu, true);
			}
			// The last argument is true for every entry except three: navigation depends on the
			// window type, settings is false for MENU_TOOLS, and file is false only for the window
			// type with a subtype other than VIEW_NORMAL or VIEW_FULL, such as type 2 with subtype
			// 3. The final three entries pass no submenu.
			mainMenu.addItem(1000, "\u041E\u0442\u043A\u0440\u044B\u0442\u044C", -1, subMenu, true);
			mainMenu.addItem(1001, "\u041D\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044F", -1, subMenu, type == MENU_WINDOW);
			mainMenu.addItem(1002, "\u041E\u043A\u043D\u043E", -1, subMenu, true);
			mainMenu.addItem(1003, "\u0424\u0430\u0439\u043B", -1, subMenu, type != MENU_WINDOW || BrowserUi.menuSubtype == VIEW_NORMAL || BrowserUi.menuSubtype == VIEW_FULL);
			mainMenu.addItem(1004, "\u0418\u043D\u0441\u0442\u0440\u0443\u043C\u0435\u043D\u0442\u044B", -1, subMenu, true);
			mainMenu.addItem(17, "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438", -1, null, type != MENU_TOOLS);
			mainMenu.addItem(6, "\u041F\u043E\u043C\u043E\u0449\u044C", -1, null, true);
			mainMenu.addItem(5, "\u0412\u044B\u0445\u043E\u0434", -1, null, true);
			mainMenu.setEventHandler(menuListener);
			subMenu.setEventHandler(menuListener);
			toolMenu.setEventHandler(menuListener);
			showMenu(mainMenu, 8195);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Rebuilds the background and fits each shared widget that exists to the display width,
	 * pinning the navigation bar to the bottom edge. It then closes the open popups and the info
	 * popup, resizes the file dialog to 20 px narrower than the display and 70 percent of its
	 * height (224 for a 320 px display), and calls onShow on the browser screen only when that
	 * screen is not the current one.
	 */
	public static void refreshLayout() {
		loadBackground();
		if (tabBar != null) {
			tabBar.setSize(DisplayManager.getWidth(), tabBar.getHeight());
		}
		if (statusBar != null) {
			statusBar.setSize(DisplayManager.getWidth(), statusBar.getHeight());
		}
		if (progressBar != null) {
			progressBar.setSize(DisplayManager.getWidth(), progressBar.getHeight());
		}
		if (navigationBar != null) {
			navigationBar.setSize(DisplayManager.getWidth(), navigationBar.getHeight());
			navigationBar.y = DisplayManager.getHeight() - navigationBar.getHeight();
		}
		if (historyPanel != null) {
			historyPanel.setSize(DisplayManager.getWidth() - 60, historyPanel.getHeight());
		}
		if (addressMenu != null) {
			addressMenu.finishHiding();
		}
		if (tabMenu != null) {
			tabMenu.finishHiding();
		}
		if (mainMenu != null) {
			mainMenu.finishHiding();
		}
		InfoPopup.dismissFor(DisplayManager.getScreen(), false);
		InfoPopup.loadBackground();
		if (FileDialog.getInstance() != null) {
			FileDialog.getInstance().setSize(DisplayManager.getWidth() - 20, (DisplayManager.getHeight() * 7) / 10);
		}
		BrowserScreen browserscreen = XBrowser.self.getBrowserScreen();
		if (browserscreen != null && browserscreen != DisplayManager.getScreen()) {
			browserscreen.onShow();
		}
	}

	/**
	 * An existing dialog loses its handler and is dropped, so the null check that follows always
	 * passes and every call builds a new dialog.
	 */
	public static void showExitDialog() {
		if (exitDialog != null) {
			exitDialog.setEventHandler((CommandListener2) null);
			exitDialog = null;
		}
		if (exitDialog == null) {
			exitDialog = ConfirmPopup.create("\u0412\u044B\u0439\u0442\u0438", 1, "\u0414\u0430", 2, "\u041D\u0435\u0442", 2, null, null, false, 108, 9);
		}
	}

	/**
	 * The previous form loses its handler only while it is still shown; a new form is always built
	 * at 90 percent of the display width and 170 px high, acts as its own event handler and is
	 * centered on the display.
	 */
	public static void showAddBookmarkForm(String title, String url, ComponentPanel root) {
		if (addBookmarkForm != null && addBookmarkForm.isShown()) {
			addBookmarkForm.setEventHandler((CommandListener2) null);
		}
		addBookmarkForm = null;
		addBookmarkForm = new BookmarkDialog(
						(DisplayManager.getWidth() * 9) / 10,
						170, "\u0414\u043E\u0431.",
						cell0x8,
						title, false, 8, 0xffffff, 1);
		addBookmarkForm.setEventHandler((CommandListener2) addBookmarkForm);
		addBookmarkForm.setBackgroundColor(0);
		// Both labels sit at x 4; with a 16 px line height the first is at y 26 and the second at
		// y 57.
		addBookmarkForm.addLabel(0, 4, cell0x8.lineHeight() + 10, 40, 40, "\u041D\u0430\u0437\u0432");
		addBookmarkForm.addLabel(1, 4, cell0x8.lineHeight() + cell0x8.lineHeight() + 25, 40, 40, "\u0410\u0434\u0440.");
		// The item with id 8193 is placed 50 px from the left and 60 px narrower than the form, at
		// the same y as the first label.
		TextField component = addBookmarkForm.getItem(8193);
		component.setSize(addBookmarkForm.getWidth() - 60, component.getHeight());
		component.x = 50;
		component.y = cell0x8.lineHeight() + 10;
		styleTextField(component, false);
		// The URL field starts with the given url, takes the title field's width with height 70,
		// and sits 8 px below the title field.
		addBookmarkForm.addTextField(3, 100, 100, true, url);
		TextField urlField = addBookmarkForm.getItem(3);
		urlField.setSize(component.getWidth(), 70);
		urlField.x = 50;
		urlField.y = component.y + component.getHeight() + 8;
		styleTextField(urlField, true);
		addBookmarkForm.startShowEffect(4098, new int[]{
						(DisplayManager.getWidth() - addBookmarkForm.getWidth()) / 2,
						(DisplayManager.getHeight() - addBookmarkForm.getHeight()) / 2,
						4131
		});
		addBookmarkForm.attachTo(root, false, false);
	}

	/**
	 * Applies one fixed color scheme to a text field, except that the dropdown colors follow the
	 * current themeIndex; URL fields also get selection lines.
	 */
	public static void styleTextField(TextField input, boolean isUrl) {
		input.setClearButtonColors(0xf2f2f2, 10526880);
		input.setClearIconColor(10526880);
		input.setBackgroundColors(2105376, 4210752);
		input.scrollToCursor(0xffffff);
		input.setTextColor(0xffffff);
		input.setDropdownColors(themeIndex, 0);
		if (isUrl) {
			input.setSelectionLines(true, 3158064, 3158064);
		}
	}

	/**
	 * Package-level access for MenuCommandListener; each getter returns the value recorded by the
	 * latest buildMainMenu call, and null or 0 before the first call.
	 */
	static CommandListener2 getMenuCallback() {
		return menuCallback;
	}

	static int getMenuType() {
		return menuType;
	}

	static int getMenuSubtype() {
		return menuSubtype;
	}
}
