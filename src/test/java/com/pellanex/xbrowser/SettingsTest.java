/*
 * Drives the browser's Settings screen by simulated key presses on the emulated phone and checks
 * what each choice changes: BrowserSettings fields, display pixels, hot-key bindings, record
 * stores, platform requests and the screen width. Each test is framed by the same helpers:
 * openSettings opens Settings with # then 9, row reads an option row as a ChoiceItem by (section,
 * item) through the screen's mainList, and leaveSettings uses the right soft key, which saves.
 * Tests run in name order on one shared phone, so each starts where the previous one left the
 * browser, and Phone.restart shows whether saved values come back. Rows are reached by counting
 * DOWN presses, so adding or moving a Settings row shifts every count.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import testsupport.Phone;
import unnamed.BrowserSettings;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.FormScreen;
import unnamed.HttpFetcher;
import unnamed.KeyLabel;
import unnamed.ListContainer;
import unnamed.SiteRecord;
import unnamed.ToolbarRegistry;

/** Settings, theme colours, hot keys, clear data, About and screen orientation, from the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	/**
	 * Presses each code in turn with a 250 ms pause after it, so the phone handles one key before
	 * the next; chars such as '#' pass as their int codes.
	 */
	static void keys(int... codes) {
		for (int c : codes) {
			Phone.press(c);
			Phone.pause(250);
		}
	}

	/**
	 * Zero or a negative count presses nothing.
	 */
	static void down(int times) {
		for (int i = 0; i < times; i++) {
			keys(Phone.DOWN);
		}
	}

	/** Opens Settings from the browser with its default hot key, # then 9. */
	static void openSettings() throws Exception {
		Phone.waitForScreen(BrowserScreen.class, 30000);
		// The long wait covers a fresh start; the pauses let the screen finish appearing before
		// keys reach it.
		Phone.pause(1500);
		keys('#', '9');
		Phone.waitForScreen(SettingsScreen.class, 5000);
		Phone.pause(1200);
	}

	/** Leaves Settings from its section list; it saves and returns to the browser. */
	static void leaveSettings() throws Exception {
		keys(Phone.SOFT_RIGHT);
		Phone.waitForScreen(BrowserScreen.class, 5000);
	}

	/** The option row (section, item) of the Settings screen shown now. */
	static ChoiceItem row(int section, int item) throws Exception {
		// mainList holds one ItemMenu per section and each ItemMenu holds its option rows, so
		// (0,2) is the third row of the first section.
		ListContainer main = (ListContainer) Phone.field(Phone.screen(), "mainList");
		return (ChoiceItem) ((ItemMenu) main.getComponent(section)).getComponent(item);
	}

	/** Settings left to the home page it was opened from: its clock bar has the height of the orientation now, two small lines in portrait, one in landscape. */
	static void clockBarFits() throws Exception {
		Phone.waitForHome(5000);
		Phone.pause(500);
		// Portrait example: lines is 2, so the bar must be cell0x0's line height plus twice
		// cell0x8's plus 2; landscape counts cell0x8 once.
		int lines = DisplayManager.isLandscape() ? 1 : 2;
		assertEquals(BrowserUi.cell0x0.lineHeight() + BrowserUi.cell0x8.lineHeight() * lines + 2, Phone.part(ClockWeatherBar.class).getHeight());
	}

	/** The colour of one pixel of the phone's display. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB fills one ARGB int; the mask drops alpha so values compare as plain 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Set before Phone.start so the property is already in place when the program starts; f_
		// relies on the accelerometer.
		System.setProperty("microedition.sensor.version", "1.0");
		Phone.start();
	}

	@Test
	public void a_optionsChosenAreSavedReadBackAndApplied() throws Exception {
		Phone.waitForScreen(BrowserScreen.class, 30000);
		Phone.pause(1500);
		// the rotary main menu (style 0) leads to Settings
		Phone.menu(7);
		Phone.waitForScreen(SettingsScreen.class, 5000);
		Phone.pause(1200);
		// (0,2) night mode on, (0,4) traditional main menu, (1,0) medium font, (3,2) split size 320 KB
		keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
		keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
		keys(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
		// From the default of 300 shown in d_, two RIGHT presses on row (3,2) give the 320 checked
		// after the restart.
		down(12);
		keys(Phone.RIGHT, Phone.RIGHT, Phone.UP);
		leaveSettings();
		// Leaving has already put the choices into BrowserSettings, before any restart.
		assertTrue(BrowserSettings.fullScreen);
		assertEquals(1, BrowserSettings.displayMode);

		// The restart reads the stored settings back, so these asserts show the values were
		// written out.
		Phone.restart();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		assertTrue(BrowserSettings.fullScreen);
		assertEquals(1, BrowserSettings.displayMode);
		assertEquals(1, BrowserSettings.homeMode);
		assertEquals(320, BrowserSettings.profile.maxSize);
		// the traditional menu now opens in the browser instead of the rotary one
		Phone.waitForScreen(BrowserScreen.class, 30000);
		Phone.pause(1500);
		// With the traditional style, SOFT_LEFT shows BrowserUi.mainMenu; SOFT_RIGHT closes it
		// before Settings is opened again.
		keys(Phone.SOFT_LEFT);
		assertTrue(BrowserUi.mainMenu != null && BrowserUi.mainMenu.isShown());
		keys(Phone.SOFT_RIGHT);
		openSettings();
		// The rows are filled from the stored values; d_ checks the same rows against the defaults
		// after a reset.
		assertEquals(0, ChoiceItem.getSelectedIndex(row(0, 2)));
		assertEquals(1, ChoiceItem.getSelectedIndex(row(0, 4)));
		assertEquals(1, ChoiceItem.getSelectedIndex(row(1, 0)));
		assertEquals(320, ChoiceItem.getValue(row(3, 2)));
		leaveSettings();
	}

	@Test
	public void b_themeColoursFromPresetAndSliders() throws Exception {
		openSettings();
		// Pixel (4,4) is compared across each change to show the theme was repainted, not only
		// stored.
		int before = pixel(4, 4);
		// (0,0) colour scheme: LEFT to the presets, DOWN to the second one, FIRE applies it
		keys(Phone.FIRE);
		Phone.waitForScreen(ThemeColorScreen.class, 5000);
		Phone.pause(1500);
		keys(Phone.LEFT, Phone.DOWN);
		keys(Phone.FIRE);
		Phone.waitForScreen(SettingsScreen.class, 5000);
		Phone.pause(1200);
		assertEquals(0x2a9a3a, BrowserUi.themeIndex);
		int green = pixel(4, 4);
		assertNotEquals(before, green);
		// the sliders: red up three steps, green down two
		keys(Phone.FIRE);
		Phone.waitForScreen(ThemeColorScreen.class, 5000);
		Phone.pause(1500);
		keys(Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
		keys(Phone.FIRE);
		Phone.waitForScreen(SettingsScreen.class, 5000);
		Phone.pause(1200);
		// Three UP steps on red and two DOWN on green turn 0x2a9a3a into 0x2d983a (0x2a+3 = 0x2d,
		// 0x9a-2 = 0x98, blue unchanged); only the low 24 bits are compared.
		assertEquals(0x2d983a, BrowserUi.themeIndex & 0xffffff);
		int mixed = pixel(4, 4);
		assertNotEquals(green, mixed);
		leaveSettings();
		Phone.restart();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		assertEquals(0x2d983a, BrowserUi.themeIndex & 0xffffff);
		openSettings();
		// After the restart the stored colour paints the same pixel value as before it.
		assertEquals(mixed, pixel(4, 4));
		leaveSettings();
	}

	static KeyLabel slot(int i) {
		// Slots are indexed in the order the hot-key list shows them.
		return ToolbarRegistry.getInstance().getButtonAt(i);
	}

	/** Picks entry k (0 = first) of the traditional menu's first item, "Гор. кнопки". */
	static void hotKeyCommand(int k) throws Exception {
		keys(Phone.SOFT_LEFT);
		Phone.pause(500);
		// FIRE opens the first item's entries; down(k) then FIRE picks entry k, so k = 0 is the
		// first.
		keys(Phone.FIRE);
		Phone.pause(500);
		down(k);
		keys(Phone.FIRE);
		Phone.pause(800);
	}

	@Test
	public void c_hotKeyBoundRunsItsCommand() throws Exception {
		openSettings();
		// (2,2) hot keys; slot 14 "Закладки" gets the plain key 3
		down(14);
		keys(Phone.FIRE);
		Phone.pause(800);
		down(14);
		keys('3');
		// 51 is the char code of '3', and mode -1 is a plain key with no prefix key.
		assertEquals(51, slot(14).getKeyCode());
		assertEquals(-1, slot(14).getMode());
		// Two SOFT_RIGHT presses back out to the section list, from which leaveSettings saves.
		keys(Phone.SOFT_RIGHT);
		keys(Phone.SOFT_RIGHT);
		leaveSettings();
		Phone.pause(1500);
		// The saved binding works at once: the plain 3 opens Bookmarks.
		keys('3');
		Phone.waitForScreen(BookmarksScreen.class, 5000);
		Phone.pause(1500);
		keys(Phone.SOFT_RIGHT); // closes the first-visit tip
		// # then 9 still opens Settings, so binding slot 14 left that hot key as it was.
		keys('#', '9');
		Phone.waitForScreen(SettingsScreen.class, 5000);
		Phone.pause(1200);
		down(14);
		keys(Phone.FIRE);
		Phone.pause(800);
		down(14);
		hotKeyCommand(0); // clear this one
		// Clearing sets the key code to -1; cancel then brings back the saved 51, so clearing had
		// not been stored yet.
		assertEquals(-1, slot(14).getKeyCode());
		hotKeyCommand(3); // cancel changes: reload the saved ones
		assertEquals(51, slot(14).getKeyCode());
		hotKeyCommand(1); // clear all
		for (int i = 0; i < ToolbarRegistry.getInstance().getButtonCount(); i++) {
			assertEquals(-1, slot(i).getKeyCode());
		}
		hotKeyCommand(2); // defaults
		// The default for slot 14 is code 50 ('2') with mode 35 ('#'), that is # then 2, the same
		// form as # then 9 for Settings.
		assertEquals(50, slot(14).getKeyCode());
		assertEquals(35, slot(14).getMode());
		keys(Phone.SOFT_RIGHT);
		leaveSettings();
	}

	static boolean storeExists(String name) {
		// listRecordStores gives null when no record store exists at all, which counts as absent.
		String[] all = RecordStore.listRecordStores();
		return all != null && Arrays.asList(all).contains(name);
	}

	static int historyCount() throws Exception {
		int count = 0;
		// Walks records from index 0 until getRecord gives null, counting those whose flags field
		// has the bit of value 2 set, the entries this test treats as history.
		for (int i = 0; SiteRecord.getRecord(i) != null; i++) {
			if ((((Integer) Phone.field(SiteRecord.getRecord(i), "flags")).intValue() & 2) != 0) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void d_clearDataAndResetSettings() throws Exception {
		// Empty stores checked against each clear: the page and image stores go with the page
		// cache, X_NEWS_DATA and X_SHOP_PIC with application data, and X_PLAIN stays.
		for (String name : new String[] { "page_1", "img_cache", "image_2", "X_NEWS_DATA", "X_SHOP_PIC", "X_PLAIN" }) {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		}
		SiteRecord.addHistory("site.example", "http://site.example/a", null, "site.example/a", "", "", "", 0);
		((Vector) Phone.field(null, HttpFetcher.class, "cookies")).addElement(new String[] { "site.example", "/", "sid", "1" });
		openSettings();
		// (6,0) "Очистить": history, page cache, cookies, application data
		down(25);
		keys(Phone.FIRE);
		Phone.pause(800);
		// The first FIRE only opens the clear list; history stays until the next FIRE.
		assertTrue(historyCount() > 0);
		keys(Phone.FIRE);
		assertEquals(0, historyCount());
		assertTrue(storeExists("page_1"));
		keys(Phone.DOWN, Phone.FIRE);
		assertFalse(storeExists("page_1") || storeExists("img_cache") || storeExists("image_2"));
		assertTrue(storeExists("X_NEWS_DATA"));
		keys(Phone.DOWN, Phone.FIRE);
		assertTrue(((Vector) Phone.field(null, HttpFetcher.class, "cookies")).isEmpty());
		keys(Phone.DOWN, Phone.FIRE);
		assertFalse(storeExists("X_NEWS_DATA") || storeExists("X_SHOP_PIC"));
		// USERINFO surviving shows the application-data clear keeps the settings store.
		assertTrue(storeExists("X_PLAIN") && storeExists("USERINFO"));
		// (6,1) reset: the rows take the defaults, and leaving saves them
		keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(1, ChoiceItem.getSelectedIndex(row(0, 2)));
		assertEquals(0, ChoiceItem.getSelectedIndex(row(0, 4)));
		assertEquals(2, ChoiceItem.getSelectedIndex(row(1, 0)));
		assertEquals(300, ChoiceItem.getValue(row(3, 2)));
		leaveSettings();
		// These are the defaults that a_ had changed, now stored again.
		assertFalse(BrowserSettings.fullScreen);
		assertEquals(0, BrowserSettings.displayMode);
		assertEquals(2, BrowserSettings.homeMode);
	}

	/**
	 * Addresses caught from platformRequest by e_'s proxy; static so the anonymous handler can add
	 * to it.
	 */
	static final List<String> requests = new ArrayList<String>();

	@Test
	public void e_aboutLinks() throws Exception {
		// mark is the emulator output length before the test, so only server lines logged later
		// count.
		final int mark = Phone.output().length();
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		// A dynamic proxy stands in for the MicroEmulator: platformRequest is recorded and
		// answered false without opening anything, and every other call goes to the real one.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							requests.add((String) args[0]);
							return Boolean.FALSE;
						}
						return m.invoke(real, args);
					}
				}));
		try {
			openSettings();
			// (6,2) "О проге": the phone link goes to platformRequest
			down(27);
			keys(Phone.FIRE);
			Phone.pause(1000);
			keys(Phone.DOWN);
			keys(Phone.FIRE);
			assertEquals(Arrays.asList("tel:01055501234"), requests);
			// the web link opens in the browser
			keys(Phone.UP);
			keys(Phone.FIRE);
			Phone.waitForScreen(BrowserScreen.class, 5000);
			Phone.waitFor("the About link's page requested", new Phone.Check() {
				public boolean ok() {
					// Searching from mark-1 lets a line that begins right at mark still match with
					// its leading newline.
					return Phone.output().indexOf("\nxbserver: GET portal.example/", mark - 1) >= 0;
				}
			}, 10000);
		} finally {
			// Restored in finally so later tests get the real emulator even when an assert here
			// fails.
			MIDletBridge.setMicroEmulator(real);
		}
	}

	@Test
	public void f_orientationPortraitLandscapeAndSensor() throws Exception {
		Phone.waitForScreen(BrowserScreen.class, 30000);
		// Starts from the home page so clockBarFits and homePageFits find it.
		ServicesTest.toHome();
		openSettings();
		// (0,3) "Экран": landscape at once, and again after a restart
		keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		// Width 320 is the landscape screen and 240 is portrait.
		assertEquals(320, DisplayManager.getWidth());
		keys(Phone.SOFT_RIGHT);
		leaveSettings();
		clockBarFits();
		StartupTest.homePageFits();
		// After the restart the stored choice is applied at startup.
		Phone.restart();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		assertEquals(320, DisplayManager.getWidth());
		ServicesTest.toHome();
		openSettings();
		assertEquals(1, ChoiceItem.getSelectedIndex(row(0, 3)));
		// the phone is turned: its LEFT key is down now, RIGHT is up
		keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		// The turned keys stand for DOWN three times, FIRE, UP, FIRE, which pick portrait again.
		assertEquals(240, DisplayManager.getWidth());
		keys(Phone.SOFT_RIGHT);
		leaveSettings();
		clockBarFits();
		StartupTest.homePageFits();
		// stored setting 2: the accelerometer turns the screen
		BrowserSettings.screenOrientation = 2;
		Phone.restart();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		assertEquals(240, DisplayManager.getWidth());
		// The first tilt must turn the screen to landscape within 5 s, the second back to
		// portrait.
		org.microemu.cldc.sensor.Connection.setTilt(900, 0, 0);
		Phone.waitFor("landscape", new Phone.Check() {
			public boolean ok() {
				return DisplayManager.getWidth() == 320;
			}
		}, 5000);
		org.microemu.cldc.sensor.Connection.setTilt(0, 900, 0);
		Phone.waitFor("portrait", new Phone.Check() {
			public boolean ok() {
				return DisplayManager.getWidth() == 240;
			}
		}, 5000);
		// the search screen turned with the phone: its form is laid out anew, once
		ServicesTest.toSearch();
		// menuList is read as a SearchHomeScreen field; its item count before the turn is the
		// baseline.
		final FormScreen form = (FormScreen) Phone.field(Phone.screen(), SearchHomeScreen.class, "menuList");
		int items = form.getComponentCount();
		org.microemu.cldc.sensor.Connection.setTilt(900, 0, 0);
		Phone.waitFor("the search form turned", new Phone.Check() {
			public boolean ok() {
				return form.getWidth() == 320;
			}
		}, 5000);
		// the width is set before the form is emptied and filled again
		Phone.pause(1000);
		// An equal count shows the form was refilled once, not added to.
		assertEquals(items, form.getComponentCount());
		// The tilt goes back to portrait so the phone is left upright.
		org.microemu.cldc.sensor.Connection.setTilt(0, 900, 0);
	}

	/** Runs after e_ (before f_, which leaves the accelerometer turning the screen). */
	@Test
	public void ea_resetSettingsSavesLinksInThePhoneFolderAgain() throws Exception {
		openSettings();
		// (3,0) the download folder: the memory card
		down(15);
		keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
		leaveSettings();
		// The message is the folder itself, shown when it is not on the card.
		assertTrue(DownloadManager.downloadDir, DownloadManager.downloadDir.startsWith("file:///e:/"));
		openSettings();
		down(26); // (6,1) reset
		keys(Phone.FIRE);
		leaveSettings();
		// After the reset a saved link must land in the phone's folder under the emulator's c:
		// root, so the reset put the download folder back.
		DownloadsTest.openFilesPage();
		DownloadsTest.focusLink("sample.zip");
		DownloadsTest.quickMenu('4'); // "Сохр. файл"
		DownloadsTest.waitForBytes(new java.io.File(Phone.home, ".microemulator/filesystem/c:/other/go_java/downloads/sample.zip"),
				DownloadsTest.site("files/sample.zip"));
	}
}
