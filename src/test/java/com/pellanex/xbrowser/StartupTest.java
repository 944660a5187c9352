/*
 * Drives the browser by key presses on the emulated phone: from a fresh start through the splash
 * screen, the home page's tabs, bars and shortcut row, the rotary and popup main menus, the help
 * tip, the # menu, the clock and exit. Tests run in name order on one phone, each from the screen
 * the previous one left. userId, stored by the first test, is compared after the restart in g_.
 * Several tests set BrowserSettings.displayMode directly to switch menu style. homePageFits is
 * shared with SettingsTest, and pickMore uses turned so the directory can be driven in either
 * orientation.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import testsupport.Phone;
import unnamed.AbstractAnimatedWidget;
import unnamed.BrowserSettings;
import unnamed.ClockWidget;
import unnamed.ConfirmPopup;
import unnamed.FormScreen;
import unnamed.HelpScreen;
import unnamed.InputBox;
import unnamed.ListContainer;
import unnamed.OptionItem;
import unnamed.TextItem;
import unnamed.UpdateManager;
import unnamed.Widget;

/**
 * From the start to the home page, its menus, help, the clock and exit, driven by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

	/**
	 * Set in a_ and compared in g_, so the second start must reuse the same user.
	 */
	private static int userId;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void a_splashRegistersThenOpensTheHomePage() throws Exception {
		assertTrue(Phone.screen() instanceof SplashScreen);
		Phone.waitForScreen(BrowserScreen.class, 20000);
		// The splash made exactly one registration check, counted by path prefix.
		assertEquals(1, requests("xbserver.localhost/xmedia/check.php"));
		assertTrue(BrowserSettings.hasUser);
		userId = BrowserSettings.userId;
		assertTrue(userId > 0);
		assertNotNull(home());
		// The weather record appears after the home page, so it is polled for up to 5 s.
		Phone.waitFor("the weather bar's record", new Phone.Check() {
			public boolean ok() {
				return BrowserUtils.readRecordStore("X_WEATHER_DATA", false) != null;
			}
		}, 5000);
	}

	@Test
	public void b_homePageParts() throws Exception {
		HomePage page = home();
		HomeScreen sites = (HomeScreen) Phone.part(HomeScreen.class);
		assertEquals(HomePage.MODE_SITES, page.getMode());
		// the second tab lists the second group of the navigation profile
		Phone.press(Phone.RIGHT);
		assertEquals(1, HomeScreen.getSelected(sites));
		Phone.press(Phone.DOWN);
		FormScreen links = HomeScreen.getMenu(sites);
		assertEquals(UpdateManager.navLinkList.cities[1].values[0], links.getFocusedItemText());
		// At most eight DOWNs look for the "even more" row, so a missing row fails the next assert
		// instead of looping.
		for (int i = 0; i < 8 && !"even more".equals(links.getFocusedItemText()); i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertFalse(page.getUrlPanel().isIdle());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(page.getUrlPanel().isIdle());
		// up: the hot-keyword bar with the keyword profile, then the address bar
		for (int i = 0; i < 8 && page.getMode() == HomePage.MODE_SITES; i++) {
			Phone.press(Phone.UP);
		}
		assertEquals(HomePage.MODE_KEYWORDS, page.getMode());
		HistoryBar keywords = (HistoryBar) Phone.part(HistoryBar.class);
		assertEquals(UpdateManager.keywordList.count, HistoryBar.getHistoryTitles(keywords).size());
		Phone.press(Phone.UP);
		assertEquals(HomePage.MODE_TOP, page.getMode());
		// down to the five shortcut icons and their hint label
		for (int i = 0; i < 8 && page.getMode() != HomePage.MODE_SHORTCUTS; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(HomePage.MODE_SHORTCUTS, page.getMode());
		assertEquals(5, HomePage.getShortcutBar(page).getComponentCount());
		Phone.press(Phone.RIGHT);
		assertEquals(1, HomePage.getShortcutBar(page).getSelectedIndex());
		assertTrue(HomePage.getHintLabel(page).isEnabled());
		assertNotNull(Phone.part(ClockWeatherBar.class));
	}

	@Test
	public void c_mainMenuRotaryAndPopup() throws Exception {
		// displayMode 0 is the rotary menu that Phone.menu drives; 1 makes SOFT_LEFT open the
		// popup BrowserUi.mainMenu, and the test puts 0 back before it ends.
		BrowserSettings.displayMode = 0;
		Phone.menu(14);
		assertFalse(HelpScreen.instance.isIdle());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(HelpScreen.instance.isIdle());
		BrowserSettings.displayMode = 1;
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(BrowserUi.mainMenu.isIdle());
		// '1' opens a submenu of the popup and '5' picks its entry.
		Phone.press('1');
		assertFalse(BrowserUi.subMenu.isIdle());
		// "Сервис" in the "Открыть" submenu
		Phone.press('5');
		Phone.waitFor("the service screen", new Phone.Check() {
			public boolean ok() {
				return browser().listScreen != null;
			}
		}, 5000);
		BrowserSettings.displayMode = 0;
	}

	@Test
	public void d_serviceTipTurnedOffStaysOff() throws Exception {
		// The service screen reached in c_ has shown this tip.
		final HelpScreen tip = HelpScreen.instance;
		assertFalse(tip.isIdle());
		FormScreen form = (FormScreen) tip.getComponent(0);
		// DOWN until the help_no_tip option has focus, at most 20 presses; FIRE then ticks it.
		for (int i = 0; i < 20 && !isOption(form.getFocusedItem(), "help_no_tip"); i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertTrue(((OptionItem) form.getFocusedItem()).isChecked());
		// Past the options to the control below them, whose FIRE closes the tip.
		for (int i = 0; i < 5 && form.getFocusedItem() instanceof OptionItem; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertTrue(tip.isIdle());
		// back to the home page and in again through the first shortcut icon: no tip now
		Phone.press(Phone.SOFT_RIGHT);
		assertNotNull(home());
		assertEquals(HomePage.MODE_SHORTCUTS, home().getMode());
		// FIRE on the first shortcut icon opens the service screen again, and no tip shows since
		// it was turned off.
		Phone.press(Phone.FIRE);
		assertNotNull(browser().listScreen);
		assertTrue(HelpScreen.instance == null || HelpScreen.instance.isIdle());
		Phone.press(Phone.SOFT_RIGHT);
		assertNotNull(home());
	}

	@Test
	public void e_poundMenuAndHotKeys() throws Exception {
		Phone.press('#');
		Phone.waitFor("the # menu", new Phone.Check() {
			public boolean ok() {
				return !BrowserUi.addressMenu.isIdle();
			}
		}, 4000);
		// "#" in the menu is Help
		Phone.press('#');
		assertTrue(BrowserUi.addressMenu.isIdle());
		assertFalse(HelpScreen.instance.isIdle());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(HelpScreen.instance.isIdle());
		// the main menu's "Отправить СМС" dialog, closed by its right soft key; after it the right
		// soft key still leaves the service screen below
		Phone.menu(15);
		// smsForm is read as a private browser field and polled, since the dialog animates in.
		final AbstractAnimatedWidget sms = (AbstractAnimatedWidget) Phone.field(browser(), "smsForm");
		Phone.waitFor("the SMS dialog", new Phone.Check() {
			public boolean ok() {
				return sms.isShown();
			}
		}, 4000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the SMS dialog closed", new Phone.Check() {
			public boolean ok() {
				return sms.isIdle();
			}
		}, 4000);
		// # then 6 is the service screen
		Phone.press('#');
		Phone.press('6');
		assertNotNull(browser().listScreen);
		Phone.press(Phone.SOFT_RIGHT);
		assertNotNull(home());
	}

	@Test
	public void f_clockOverlayInAWindow() throws Exception {
		Phone.menu(12);
		// After Phone.menu(12) no home page is shown, so the clock opens over a page window.
		assertTrue(Phone.screen() instanceof BrowserScreen && browser().pageScreen == null);
		Phone.menu(25);
		assertTrue(ClockWidget.isRunning2());
		// any key, once the clock has come in, takes it away
		Phone.pause(1500);
		Phone.press(Phone.DOWN);
		assertFalse(ClockWidget.isRunning2());
		// displayMode 1 opens the same clock through the popup path; it is set back to 0 right
		// after.
		BrowserSettings.displayMode = 1;
		// "Инструменты" > "Суточные часы"
		Phone.press(Phone.SOFT_LEFT);
		Phone.press('5');
		Phone.press('3');
		BrowserSettings.displayMode = 0;
		assertTrue(ClockWidget.isRunning2());
		Phone.pause(1500);
		Phone.press(Phone.DOWN);
		Phone.menu(5);
		assertNotNull(home());
	}

	@Test
	public void g_exitSavesAndTheNextStartDoesNotRegister() throws Exception {
		Phone.menu(9);
		// Exit asks for confirmation; LEFT then FIRE confirms it.
		assertTrue(Phone.screen().getListener() instanceof ConfirmPopup);
		final XBrowser first = XBrowser.self;
		// the settings and the help config are written only on the way out
		assertNull(BrowserUtils.readRecordStore("USERINFO", false));
		assertNull(BrowserUtils.readRecordStore("HELP_CFG", false));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof XBrowser);
		assertNotNull(BrowserUtils.readRecordStore("USERINFO", false));
		assertNotNull(BrowserUtils.readRecordStore("HELP_CFG", false));
		Phone.restart();
		Phone.waitForScreen(SplashScreen.class, 5000);
		// Each FIRE on the splash is meant to skip ahead; the browser must be reached within 3.5 s
		// of the splash appearing.
		long shown = System.currentTimeMillis();
		for (int i = 0; i < 20 && !(Phone.screen() instanceof BrowserScreen); i++) {
			Phone.press(Phone.FIRE);
		}
		assertTrue(System.currentTimeMillis() - shown < 3500);
		// A new XBrowser instance shows the restart made a new MIDlet.
		assertTrue(XBrowser.self != first);
		assertEquals(1, requests("xbserver.localhost/xmedia/check.php"));
		// The same userId as in a_ shows no new user was made.
		assertEquals(userId, BrowserSettings.userId);
		// the directory and keywords that check.php sent are the ones in use now: "Сайт", "Книги"
		assertEquals("\u0421\u0430\u0439\u0442", UpdateManager.navLinkList.cities[0].text);
		assertEquals("\u041a\u043d\u0438\u0433\u0438", UpdateManager.keywordList.keys[0]);
		byte[] help = BrowserUtils.readRecordStore("HELP_CFG", false);
		// The first int of HELP_CFG must have the bit 1<<26 (67108864) clear.
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(help)).readInt() & 67108864);
	}

	@Test
	public void h_moreSitesOpenInTheBrowser() throws Exception {
		// the first row of the second tab's "Еще >>" list, then the second row of the first tab's
		String first = pickMore(1, 0);
		waitUrl(first);
		String second = pickMore(0, 1);
		assertNotEquals(first, second);
		waitUrl(second);
	}

	@Test
	public void i_wideHomePageFitsAndItsDirectoryOpens() throws Exception {
		BrowserSettings.screenOrientation = 1; // "Горизонтальный", as Settings stores it
		Phone.restart();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		// 320 wide is the landscape screen.
		assertEquals(320, unnamed.DisplayManager.getWidth());
		homePageFits();
		waitUrl(pickMore(0, 0));
	}

	/**
	 * The home page inside the screen: the directory ends above the shortcut row with its "Еще >>"
	 * in the part of it shown, and each shortcut icon, with its hint when selected, lies inside it.
	 */
	static void homePageFits() throws Exception {
		HomePage page = home();
		int width = unnamed.DisplayManager.getWidth();
		ListContainer row = HomePage.getShortcutBar(page);
		HomeScreen sites = (HomeScreen) Phone.part(HomeScreen.class);
		// The directory's bottom edge must not pass the shortcut row's top.
		assertTrue(sites.y + sites.getHeight() <= row.y);
		FormScreen links = HomeScreen.getMenu(sites);
		Widget more = links.getComponent(links.getComponentCount() - 1);
		assertEquals("even more", ((TextItem) more).getLabel());
		// The last row, "even more", must end at least 8 pixels above the list's bottom, so it is
		// inside the part shown.
		assertTrue(more.y + more.getHeight() <= links.getHeight() - 8);
		InputBox hint = HomePage.getHintLabel(page);
		page.setMode(HomePage.MODE_SHORTCUTS);
		// Each icon is selected in turn so the hint moves with it; icon and hint, less the hint's
		// 8-pixel padding each side, must lie within 0..width.
		for (int i = 0; i < row.getComponentCount(); i++) {
			row.setSelectedIndex(i);
			Widget icon = row.getComponent(i);
			assertTrue(i + ": " + icon.x, icon.x >= 0 && icon.x + icon.getWidth() <= width);
			assertTrue(i + ": " + hint.x, hint.x + 8 >= 0 && hint.x + hint.getWidth() - 8 <= width); // its text, inside the padding
		}
		// MODE_SITES is restored for the navigation that follows.
		page.setMode(HomePage.MODE_SITES);
	}

	/** Picks a row of a tab's "Еще >>" list; gives the address the row holds. */
	private static String pickMore(int tab, int downs) throws Exception {
		// With no home page shown, Phone.menu(5) brings it back.
		if (browser().pageScreen == null) {
			Phone.menu(5);
		}
		HomePage page = home();
		HomeScreen sites = (HomeScreen) Phone.part(HomeScreen.class);
		for (int i = 0; i < 8 && page.getMode() != HomePage.MODE_SITES; i++) {
			// Modes below MODE_SITES lie above it, so DOWN moves toward it, otherwise UP; presses
			// go through turned for landscape.
			Phone.press(turned(page.getMode() < HomePage.MODE_SITES ? Phone.DOWN : Phone.UP));
		}
		// At most three side presses reach the wanted tab.
		for (int i = 0; i < 3 && HomeScreen.getSelected(sites) != tab; i++) {
			Phone.press(turned(HomeScreen.getSelected(sites) < tab ? Phone.RIGHT : Phone.LEFT));
		}
		Phone.press(turned(Phone.DOWN));
		FormScreen links = HomeScreen.getMenu(sites);
		for (int i = 0; i < 8 && !"even more".equals(links.getFocusedItemText()); i++) {
			Phone.press(turned(Phone.DOWN));
		}
		Phone.press(Phone.FIRE);
		assertFalse(page.getUrlPanel().isIdle());
		for (int i = 0; i < downs; i++) {
			Phone.press(turned(Phone.DOWN));
		}
		// The focused row of the URL panel's list is the address; FIRE opens it.
		String url = ItemListScreen.getList(page.getUrlPanel()).getFocusedItemText();
		assertTrue(url, url.startsWith("http://"));
		Phone.press(Phone.FIRE);
		return url;
	}

	/** A direction key of the phone as it is held: on the wide screen the keys turn with the picture. */
	private static int turned(int key) {
		// Portrait when the screen is narrower than tall; the key passes unchanged.
		if (unnamed.DisplayManager.getWidth() < unnamed.DisplayManager.getHeight()) {
			return key;
		}
		// In landscape DOWN becomes LEFT, UP becomes RIGHT, RIGHT becomes DOWN, and any other key
		// becomes UP, so only direction keys may be passed; on a 320-wide screen
		// turned(Phone.DOWN) presses LEFT.
		return key == Phone.DOWN ? Phone.LEFT : key == Phone.UP ? Phone.RIGHT : key == Phone.RIGHT ? Phone.DOWN : Phone.UP;
	}

	private static void waitUrl(final String url) throws Exception {
		Phone.waitFor(url, new Phone.Check() {
			public boolean ok() {
				// Polls the current tab's URL for 10 s.
				return url.equals(XBrowser.self.getBrowserScreen().getHomeScreen().getCurrentTab().getCurrentUrl());
			}
		}, 10000);
	}

	private static BrowserScreen browser() {
		return (BrowserScreen) Phone.screen();
	}

	private static HomePage home() throws Exception {
		// Waits for the home page, then gives the browser's pageScreen.
		Phone.waitForHome(5000);
		return browser().pageScreen;
	}

	private static boolean isOption(Widget w, String name) {
		return w instanceof OptionItem && name.equals(((OptionItem) w).getText());
	}

	private static int requests(String hostPath) {
		int n = 0;
		for (String r : Phone.requests()) {
			// A prefix match counts a request to the path whatever follows it, such as a query
			// string.
			if (r.startsWith(hostPath)) {
				n++;
			}
		}
		return n;
	}
}
