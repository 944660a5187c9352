/*
 * Drives the running browser with key presses on the emulator and checks the pages, server log
 * lines and platform requests that result. Tests run in name order on one program instance, and
 * each leaves the state the next starts from: open windows, a quick menu, the current page.
 * Helpers read the current tab and its page view, poll with Phone.waitFor until a condition holds,
 * and mark the length of Phone.output() so logSince returns only the log lines a step produced.
 * Cases that turn off BrowserSettings.showImages restore it in finally, so later cases see images
 * again.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import testsupport.Phone;
import unnamed.FormScreen;
import unnamed.BrowserSettings;
import unnamed.ChoiceRow;
import unnamed.ImageItem;
import unnamed.OptionItem;
import unnamed.OptionMenu2;
import unnamed.RadioItem;
import unnamed.ImageBlock;
import unnamed.ListContainer;
import unnamed.LoadProgressHandler;
import unnamed.ObjectList;

/** Browsing: each job from the program's start, driven by keys on the emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowsingTest {

	/** What the phone asked of the platform (platformRequest). */
	static final StringBuffer requests = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// Replaces the emulator behind MIDletBridge with a proxy: platformRequest calls are
		// recorded and answered false, and every other method goes to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							// Each request is followed by a space, so a single request reads as
							// its address plus one trailing space.
							requests.append(args[0]).append(' ');
							return Boolean.FALSE;
						}
						return m.invoke(emulator, args);
					}
				}));
		Phone.waitForScreen(BrowserScreen.class, 30000);
		Phone.pause(2000);
	}

	static LoadProgressHandler tab() {
		return XBrowser.self.getBrowserScreen().homeScreen.getCurrentTab();
	}

	static FormScreen page() {
		return tab().getPageView();
	}

	/** The text of every TextItem on the page, with its link after '>' when it has one. */
	static String texts() {
		return Phone.texts(page());
	}

	/** Waits for the current tab to show a page of this title and finish loading. */
	static void waitPage(String title) throws Exception {
		waitPage0(title, true);
	}

	/** The same; with settle, also waits for the bars to finish hiding (they stay after a window switch). */
	static void waitPage0(final String title, boolean settle) throws Exception {
		Phone.waitFor("page " + title, new Phone.Check() {
			public boolean ok() {
				// A matching title alone is not enough, because the tab may still be loading that
				// page's images.
				return title.equals(page().getTitle()) && !tab().isLoading();
			}
		}, 15000);
		if (settle)
			settle();
	}

	/** Waits for the address and navigation bars to finish hiding after a load. */
	static void settle() throws Exception {
		Phone.waitFor("the bars to hide", new Phone.Check() {
			public boolean ok() {
				return BrowserUi.statusBar.isIdle() && BrowserUi.navigationBar.isIdle();
			}
		}, 5000);
	}

	/** The left soft key's menu, "Адрес..." (its first item), the address set, FIRE to open. */
	static void openAddress(String text) throws Exception {
		// SOFT_LEFT opens the menu and FIRE takes its first item; the pauses give each screen time
		// to appear.
		Phone.press(Phone.SOFT_LEFT);
		Phone.pause(500);
		Phone.press(Phone.FIRE);
		Phone.pause(500);
		// the text goes in through the address field's own API (typing is TextInputTest's)
		BrowserUi.statusBar.setInputText(text);
		// The second FIRE opens the address now in the field.
		Phone.press(Phone.FIRE);
	}

	/** The lines of the info popups now open. */
	static String popups() throws Exception {
		return Phone.popups().toString();
	}

	@Test
	public void a_typedAddress() throws Exception {
		// An address typed without a scheme is opened as http.
		openAddress("site.example/index.html");
		waitPage("Site");
		assertEquals("http://site.example/index.html", tab().getCurrentUrl());
		assertTrue(texts(), texts().startsWith("Welcome to the small site. Visit 1.|News>http://site.example/news.wml|"));

		// A single word is refused with a popup, and the current page stays.
		openAddress("nowhere");
		Phone.waitFor("the popup", new Phone.Check() {
			public boolean ok() throws Exception {
				return popups().indexOf("Не явл. адресом") >= 0;
			}
		}, 5000);
		assertEquals("Site", page().getTitle());
	}

	@Test
	public void b_servicePageSplitIntoSections() throws Exception {
		openAddress("site.example/story.html");
		waitPage("Story");
		String first = texts();
		// The first section stops before chapter 12 and offers a link to the next one.
		assertTrue(first, first.startsWith("Chapter 1.") && first.indexOf("Следующий") >= 0 && first.indexOf("Chapter 12.") < 0);
		int mark = Phone.output().length();
		// Key 6 moves to the next section and key 4 moves back.
		Phone.press('6');
		Phone.waitFor("the next section", new Phone.Check() {
			public boolean ok() {
				return texts().indexOf("Chapter 12.") >= 0 && !tab().isLoading();
			}
		}, 10000);
		assertTrue(texts(), texts().indexOf("Пред.") >= 0 && texts().indexOf("Chapter 1.") < 0);
		// the next section comes from the page cache (RecordStore page_<hash>_cache), not the service
		assertTrue(logSince(mark), logSince(mark).indexOf("convert.cgi") < 0);
		assertTrue(java.util.Arrays.toString(javax.microedition.rms.RecordStore.listRecordStores()).matches(".*page_-?\\d+_cache.*"));
		Phone.press('4');
		Phone.waitFor("the first section again", new Phone.Check() {
			public boolean ok() {
				return texts().startsWith("Chapter 1.") && !tab().isLoading();
			}
		}, 10000);
		settle();
	}

	@Test
	public void c_servicePageWithImage() throws Exception {
		openAddress("site.example/books.html");
		waitPage("Books");
		assertTrue(texts(), texts().startsWith("Books|A new novel about the sea."));
		waitImage(64, 40);
	}

	/**
	 * Polls for up to 10 s; the loop keeps the last ImageBlock on the page, and that one must
	 * reach the given size.
	 */
	static void waitImage(final int width, final int height) throws Exception {
		Phone.waitFor("the picture from the image pack", new Phone.Check() {
			public boolean ok() {
				ImageBlock image = null;
				for (int i = 0; i < page().getComponentCount(); i++)
					if (page().getComponent(i) instanceof ImageBlock)
						image = (ImageBlock) page().getComponent(i);
				return image != null && image.getWidth() == width && image.getHeight() == height;
			}
		}, 10000);
	}

	/** The server log lines since the mark, joined. */
	static String logSince(int mark) {
		return Phone.output().substring(mark);
	}

	@Test
	public void d_directWmlWithTimer() throws Exception {
		// With images off, a WML page is fetched directly; the log must show the page and the
		// timer's target and no conversion call.
		BrowserSettings.showImages = false;
		try {
			int mark = Phone.output().length();
			openAddress("site.example/timer.wml");
			waitPage("Wait");
			assertEquals("Going to the weather in a second.|", texts());
			waitPage("Weather");
			assertTrue(texts(), texts().startsWith("Today: cloudy, 18 to 25 degrees.|"));
			String got = logSince(mark);
			assertTrue(got, got.indexOf("GET site.example/timer.wml") >= 0 && got.indexOf("GET site.example/weather.wml") >= 0
					&& got.indexOf("convert.cgi") < 0);
			// an HTML page goes through the service all the same; its pictures come as a probed pack
			openAddress("site.example/games.html");
			waitPage("Games");
			waitImage(64, 40);
			assertTrue(logSince(mark).indexOf("/cgi-bin/pack/") >= 0);
		} finally {
			BrowserSettings.showImages = true;
		}
	}

	@Test
	public void e_wmlCardEnterAndOptionPick() throws Exception {
		BrowserSettings.showImages = false;
		try {
			// a card's relative onenterforward opens its page beside it
			openAddress("site.example/enter.wml");
			waitPage("News");
			// an option without onpick stays on the card; the one with it opens its page
			openAddress("site.example/pick.wml");
			waitPage("Pick");
			// One DOWN moves to the option without onpick, so the page stays.
			pickOption(Phone.DOWN, 1);
			Phone.pause(2000);
			assertEquals("Pick", page().getTitle());
			// One UP goes back to the option with onpick, which opens the news page.
			pickOption(Phone.UP, 1);
			waitPage("News");
		} finally {
			BrowserSettings.showImages = true;
		}
	}

	/** Opens the page's select list, moves in it with the key and picks. */
	private static void pickOption(int key, int presses) throws Exception {
		focusTo(OptionMenu2.class);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < presses; i++)
			Phone.press(key);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void f_followLinkAndCall() throws Exception {
		openAddress("site.example/index.wml");
		waitPage("Site");
		// FIRE follows the focused link, the news page.
		Phone.press(Phone.FIRE);
		waitPage("News");
		assertTrue(texts(), texts().startsWith("News|The town library opens a new reading room.|"));

		openAddress("site.example/contact.wml");
		waitPage("Contact");
		// The focused link here dials; the recorded requests must equal exactly that one call, so
		// no other platform request may happen earlier in the class.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the call", new Phone.Check() {
			public boolean ok() {
				return requests.toString().equals("tel:0123456789 ");
			}
		}, 5000);
	}

	/** DOWN until the focused item is of this type (the first one found from the current focus on). */
	static Object focusTo(Class type) throws Exception {
		// At most 15 presses; the assert then fails with the focused item's text if the type was
		// not reached.
		for (int i = 0; i < 15 && !type.isInstance(page().getFocusedItem()); i++)
			Phone.press(Phone.DOWN);
		assertTrue(String.valueOf(page().getFocusedItem()), type.isInstance(page().getFocusedItem()));
		return page().getFocusedItem();
	}

	/** The form of the small site through the service: text, select, checkbox, radio and submit. */
	static void sendForm(String name, int colourDowns, boolean news, boolean large) throws Exception {
		openAddress("site.example/form.html");
		waitPage("Form");
		// the text goes in through the field's own API (typing is TextInputTest's)
		((ChoiceRow) focusTo(ChoiceRow.class)).setText(name);
		// colourDowns moves within the colour list: 1 gives green and 2 gives blue, as the results
		// in g_formSentWithTwoSetsOfValues show.
		pickOption(Phone.DOWN, colourDowns);
		if (news) {
			focusTo(OptionItem.class);
			Phone.press(Phone.FIRE);
		}
		// For large, DOWN moves from the first radio to the second before FIRE.
		if (large) {
			focusTo(RadioItem.class);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
		}
		// The ImageItem serves as the submit button.
		focusTo(ImageItem.class);
		Phone.press(Phone.FIRE);
		waitPage("Result");
	}

	@Test
	public void g_formSentWithTwoSetsOfValues() throws Exception {
		int mark = Phone.output().length();
		sendForm("Ann", 1, true, true);
		assertEquals("Hello, Ann!|Your colour: green|News: 1|Size: large|Back>http://site.example/form.html|", texts());
		// The HTML form is posted to the service's submit script, not to the site.
		assertTrue(logSince(mark).indexOf("POST xbserver.localhost/cgi-bin/submit.cgi") >= 0);
		sendForm("Bob", 2, false, false);
		assertEquals("Hello, Bob!|Your colour: blue|News: 0|Size: small|Back>http://site.example/form.html|", texts());
		// a name with '&' still sends the form
		sendForm("Tom & Jerry", 0, false, false);
		assertTrue(texts(), texts().startsWith("Hello, Tom"));
	}

	@Test
	public void h_backForwardReloadStop() throws Exception {
		openAddress("site.example/index.html");
		waitPage("Site");
		Phone.press(Phone.FIRE);
		waitPage("News");
		// With no load running, SOFT_RIGHT goes back.
		Phone.press(Phone.SOFT_RIGHT);
		waitPage("Site");
		// shortcut keys of the first commit's key table: 9 forward, * reload
		Phone.press('9');
		waitPage("News");
		// The mark is taken before the reload, so only a fresh GET after it counts.
		final int mark = Phone.output().length();
		Phone.press('*');
		Phone.waitFor("the page fetched again", new Phone.Check() {
			public boolean ok() {
				return logSince(mark).indexOf("GET site.example/news.wml") >= 0;
			}
		}, 10000);
		waitPage("News");

		// the right soft key stops a load (the page's images here), and only then goes back
		openAddress("site.example/music.html");
		// Waits until the text is shown while images still load and the bars are already idle, so
		// the next SOFT_RIGHT stops the load.
		Phone.waitFor("the page text with its images still loading", new Phone.Check() {
			public boolean ok() {
				return "Music".equals(page().getTitle()) && tab().isLoading() && BrowserUi.statusBar.isIdle()
						&& BrowserUi.navigationBar.isIdle();
			}
		}, 10000);
		Phone.press(Phone.SOFT_RIGHT);
		// Stopping takes effect at once: loading is false right after the key.
		assertTrue(!tab().isLoading());
		settle();
		assertEquals("Music", page().getTitle());
		Phone.press(Phone.SOFT_RIGHT);
		waitPage("News");
	}

	static int windows() throws Exception {
		return ((ObjectList) Phone.field(XBrowser.self.getBrowserScreen().homeScreen, "tabs")).size();
	}

	@Test
	public void i_windows() throws Exception {
		final BrowserScreen2 browser = XBrowser.self.getBrowserScreen().homeScreen;
		openAddress("site.example/books.html");
		waitPage("Books");
		final int before = windows();
		// # then 1: new window; the "n/N" popup (shown briefly) and the corner indicator follow the switch
		final Object[] popup = new Object[1];
		// Polls tabSwitcher every 5 ms, for 400 rounds at most, because the popup is shown only
		// briefly.
		Thread watch = new Thread() {
			public void run() {
				for (int i = 0; i < 400 && popup[0] == null; i++) {
					try {
						popup[0] = Phone.field(browser, "tabSwitcher");
					} catch (Exception e) {
					}
					Phone.pause(5);
				}
			}
		};
		watch.start();
		Phone.type("#1");
		Phone.waitFor("a new window", new Phone.Check() {
			public boolean ok() throws Exception {
				// A new window has no title until a page loads in it.
				return windows() == before + 1 && page().getTitle() == null;
			}
		}, 5000);
		watch.join();
		assertTrue(popup[0] != null && Phone.field(browser, "pageIndicator") != null);
		openAddress("site.example/games.html");
		waitPage("Games");
		// 3: next window (the first one again)
		Phone.press('3');
		waitPage0("Books", false);
		// # then 3: the window list, a thumbnail per window; FIRE opens the selected one
		Phone.type("#3");
		// pageMenu is enabled while the window list is shown and disabled again after FIRE picks.
		ListContainer list = (ListContainer) Phone.field(browser, "pageMenu");
		assertTrue(list.isEnabled());
		assertEquals(windows(), list.getComponentCount());
		// RIGHT moves from the current window's thumbnail to the next one.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		waitPage0("Games", false);
		assertTrue(!list.isEnabled());
	}

	@Test
	public void j_pageTools() throws Exception {
		openAddress("site.example/index.html");
		waitPage("Site");
		// # then 4: add the page as a bookmark, its address in the form
		Phone.type("#4");
		Phone.waitFor("the bookmark form", new Phone.Check() {
			public boolean ok() {
				return BrowserUi.addBookmarkForm != null && BrowserUi.addBookmarkForm.isShown();
			}
		}, 5000);
		// Item 3 of the form holds the page's address.
		assertEquals("http://site.example/index.html", BrowserUi.addBookmarkForm.getItem(3).getText());
		Phone.press(Phone.SOFT_RIGHT);
		// 1: the quick menu for the focused link
		Phone.waitFor("the form closed", new Phone.Check() {
			public boolean ok() {
				return BrowserUi.addBookmarkForm.isIdle();
			}
		}, 5000);
		Phone.press('1');
		Phone.waitFor("the quick menu", new Phone.Check() {
			public boolean ok() {
				return !BrowserUi.tabMenu.isIdle();
			}
		}, 5000);
	}

	@Test
	public void k_wmlFormPostedDirectly() throws Exception {
		// the quick menu the page tools case left open
		if (!BrowserUi.tabMenu.isIdle())
			Phone.press(Phone.SOFT_RIGHT);
		// j_pageTools leaves the quick menu open, so it is closed and awaited before this case's
		// keys.
		Phone.waitFor("the quick menu closed", new Phone.Check() {
			public boolean ok() {
				return BrowserUi.tabMenu.isIdle();
			}
		}, 5000);
		BrowserSettings.showImages = false;
		try {
			int mark = Phone.output().length();
			openAddress("site.example/form.wml");
			waitPage("Form");
			((ChoiceRow) focusTo(ChoiceRow.class)).setText("Ann");
			focusTo(OptionMenu2.class);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			// Presses DOWN, at most 10 times, until a TextItem whose text starts with "Send" has
			// focus.
			for (int i = 0; i < 10 && !String.valueOf(page().getFocusedItem() instanceof unnamed.TextItem
					? ((unnamed.TextItem) page().getFocusedItem()).getText() : "").startsWith("Send"); i++)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			waitPage("Result");
			assertEquals("Hello, Ann!|Your colour: green|Back>http://site.example/form.wml|", texts());
			String got = logSince(mark);
			// The WML form goes to the site itself; no .cgi request appears in the log.
			assertTrue(got, got.indexOf("POST site.example/result.wml") >= 0 && got.indexOf(".cgi") < 0);
		} finally {
			BrowserSettings.showImages = true;
		}
	}

	@Test
	public void l_rightSoftKeyWithNoHistoryGoesHome() throws Exception {
		// #1 opens a new, empty window, so the page opened there has no history to go back to.
		Phone.type("#1");
		openAddress("site.example/news.wml");
		waitPage("News");
		Phone.press(Phone.SOFT_RIGHT);
		final BrowserScreen screen = XBrowser.self.getBrowserScreen();
		Phone.waitFor("the home page", new Phone.Check() {
			public boolean ok() throws Exception {
				// The home page counts as shown once currentScreen is the browser screen's
				// pageScreen.
				return screen.pageScreen != null && Phone.field(screen, "currentScreen") == screen.pageScreen;
			}
		}, 5000);
	}

	@Test
	public void m_wmlTimerToAPageSeenThroughTheService() throws Exception {
		// Each row gives the timer page, its target and the target's title.
		String[][] pages = { { "timer.wml", "weather.wml", "Weather" }, { "timer2.wml", "news.wml", "News" } };
		for (final String[] p : pages) {
			// The target is loaded once first, so its copy is in the cache before the timer opens
			// it.
			Phone.open("http://site.example/" + p[1], new Phone.Check() {
				public boolean ok() {
					return p[2].equals(page().getTitle()) && !tab().isLoading();
				}
			});
			// Moving to the index page first means the timer page, not the target, is what the
			// next address opens.
			openAddress("site.example/index.html");
			waitPage("Site");
			BrowserSettings.showImages = false;
			try {
				final int mark = Phone.output().length();
				// the timer opens the page, whose cached copy is in the service's format
				openAddress("site.example/" + p[0]);
				waitPage(p[2]);
				// The log must show the timer page fetched, and the target must show some text.
				assertTrue(logSince(mark), logSince(mark).indexOf("GET site.example/" + p[0]) >= 0 && texts().length() > 0);
			} finally {
				BrowserSettings.showImages = true;
			}
		}
	}
}
