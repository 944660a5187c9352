package com.pellanex.xbrowser;

import static com.pellanex.xbrowser.BrowsingTest.openAddress;
import static com.pellanex.xbrowser.BrowsingTest.page;
import static com.pellanex.xbrowser.BrowsingTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Phone.field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.Phone;
import unnamed.DisplayManager;
import unnamed.InfoPopup;
import unnamed.LoadProgressHandler;
import unnamed.ObjectList;

/** Page tools, then windows (a window switch leaves the address bar taking the keys), from the program's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowsingToolsTest {

	@BeforeClass
	public static void start() throws Exception {
		// BrowsingTest's start: the server log from System.out, platformRequest recorded, the browser shown
		BrowsingTest.start();
	}

	static BrowserScreen2 browser() {
		return XBrowser.self.getBrowserScreen().homeScreen;
	}

	/** The quick menu (key 1), then its item n (numbered menus). */
	static void quickMenu(int... items) throws Exception {
		Phone.press('1');
		Phone.waitFor("the quick menu", new Phone.Check() {
			public boolean ok() {
				return !BrowserUi.tabMenu.isIdle();
			}
		}, 5000);
		for (int n : items)
			Phone.press('0' + n);
	}

	static void waitPopup(final String text) throws Exception {
		Phone.waitFor("the popup " + text, new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.popups().contains(text);
			}
		}, 5000);
	}

	static int windows() throws Exception {
		return ((ObjectList) field(browser(), "tabs")).size();
	}

	/** What was printed since the mark (the server logs "xbserver: GET host/path"). */
	static String logSince(int mark) {
		return Phone.output().substring(mark);
	}

	static LoadProgressHandler window(int i) throws Exception {
		return (LoadProgressHandler) ((ObjectList) field(browser(), "tabs")).get(i);
	}

	static String indicator() throws Exception {
		return (String) field(field(browser(), "pageIndicator"), "text");
	}

	@Test
	public void t4_backgroundWindowsUpToEight() throws Exception {
		openAddress("site.example/index.html");
		waitPage("Site");
		assertEquals(1, windows());
		// quick menu, item 1 "Откр. в фон окне": the focused link (News) opens in a window behind
		for (int n = 2; n <= 8; n++) {
			quickMenu(1);
			final int count = n;
			Phone.waitFor("window " + n, new Phone.Check() {
				public boolean ok() throws Exception {
					return windows() == count;
				}
			}, 5000);
			assertEquals("1/" + n, indicator());
		}
		assertEquals("Site", page().getTitle());
		Phone.waitFor("News in the window behind", new Phone.Check() {
			public boolean ok() throws Exception {
				return "News".equals(window(7).getPageView().getTitle());
			}
		}, 15000);
		quickMenu(1);
		waitPopup("Макс. 8 шт");
		// the popup's background is the one for the screen's orientation, so it lies inside the screen
		InfoPopup shown = (InfoPopup) ((ObjectList) field(null, InfoPopup.class, "popupStack")).get(0);
		assertTrue(shown.x + "+" + shown.getWidth(), shown.x >= 0 && shown.x + shown.getWidth() <= DisplayManager.getWidth());
		assertEquals(8, windows());
	}

	@Test
	public void t5_switchPopupAndCornerIndicator() throws Exception {
		final Object[] popup = new Object[1];
		Thread watch = new Thread() {
			public void run() {
				for (int i = 0; i < 400 && popup[0] == null; i++) {
					try {
						popup[0] = field(browser(), "tabSwitcher");
					} catch (Exception e) {
					}
					Phone.pause(5);
				}
			}
		};
		watch.start();
		// 3: the next window
		Phone.press('3');
		watch.join();
		assertTrue(popup[0] != null);
		assertEquals("News", page().getTitle());
		assertEquals("2/8", indicator());
	}

	@Test
	public void t6_closeInTheListThenTheCounter() throws Exception {
		// # then 3: the window list; the clear key and "Удалить" close the selected window, the right soft key the list
		for (int n = 7; n >= 6; n--) {
			openWindowList();
			Phone.press(-8);
			Phone.waitFor("the confirmation", new Phone.Check() {
				public boolean ok() throws Exception {
					return field(browser(), "dialog") != null;
				}
			}, 5000);
			Phone.pause(500);
			Phone.press(Phone.SOFT_LEFT);
			final int count = n;
			Phone.waitFor("window closed", new Phone.Check() {
				public boolean ok() throws Exception {
					return windows() == count;
				}
			}, 5000);
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals("2/" + n, indicator());
			statusBarBackOnTheCurrentWindow();
		}
		// the list previews the window moved to; closed by the right soft key, the bar names the current one
		openWindowList();
		Phone.press(Phone.LEFT);
		assertEquals("Site", field(BrowserUi.statusBar, "title"));
		Phone.press(Phone.SOFT_RIGHT);
		statusBarBackOnTheCurrentWindow();
		assertEquals("News", page().getTitle());
		openWindowList();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE); // Site is current; its status bar slides in
		Phone.pause(1000);
		openWindowList();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		statusBarBackOnTheCurrentWindow();
		assertEquals("Site", page().getTitle());
	}

	/** # then 3; the keys wait until the status bar, shown with the list, has slid in. */
	private static void openWindowList() throws Exception {
		Phone.type("#3");
		Phone.waitFor("the window list", new Phone.Check() {
			public boolean ok() throws Exception {
				return Boolean.TRUE.equals(field(BrowserUi.statusBar, unnamed.AbstractAnimatedWidget.class, "displayed"));
			}
		}, 5000);
	}

	private static void statusBarBackOnTheCurrentWindow() throws Exception {
		Phone.waitFor("the status bar closed", new Phone.Check() {
			public boolean ok() {
				return BrowserUi.statusBar.isIdle();
			}
		}, 5000);
		assertEquals(page().getTitle(), field(BrowserUi.statusBar, "title"));
		assertEquals(browser().getCurrentTab().getCurrentUrl(), BrowserUi.statusBar.getInputText());
	}

	@Test
	public void t1_topAndBottom() throws Exception {
		openAddress("site.example/story.html");
		waitPage("Story");
		assertEquals(0, page().getScrollPosition());
		// quick menu, "Навигация" (7), "В конец стр." (6)
		quickMenu(7, 6);
		Phone.waitFor("the page end", new Phone.Check() {
			public boolean ok() {
				return page().getScrollPosition() > 0;
			}
		}, 5000);
		quickMenu(7, 5);
		Phone.waitFor("the page top", new Phone.Check() {
			public boolean ok() {
				return page().getScrollPosition() == 0;
			}
		}, 5000);
	}

	@Test
	public void t2_pageProperties() throws Exception {
		quickMenu(7, 7);
		Phone.waitFor("the properties dialog", new Phone.Check() {
			public boolean ok() throws Exception {
				return field(browser(), "messageBox") != null;
			}
		}, 5000);
		String shown = Phone.texts((unnamed.GroupComponent) field(field(browser(), "messageBox"), BrowserDialog.class, "content"));
		assertTrue(shown, shown.indexOf("Story") >= 0 && shown.indexOf("http://site.example/story.html") >= 0);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void t3_linkAddress() throws Exception {
		openAddress("site.example/index.html");
		waitPage("Site");
		quickMenu(3);
		waitPopup("http://site.example/news.wml");
	}

}
