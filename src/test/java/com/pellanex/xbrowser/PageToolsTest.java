/*
 * Drives the program's quick menu and window list by key presses, starting from the state
 * BrowsingTest.start leaves and then from what each earlier test leaves, since the tests run in
 * name order in one session. It checks closing a window from the quick menu and from the window
 * list, and that the font size choice reloads the page with taller lines and sets
 * BrowserSettings.homeMode. It also checks that images reload and can be saved, that a link is
 * queued in DownloadManager, and that SMS sends carry the page or link address. The helpers poll
 * live fields of the program's objects, reading private ones through Phone.field, and scan the
 * output log after a mark.
 */
package com.pellanex.xbrowser;

import static com.pellanex.xbrowser.BrowsingTest.logSince;
import static com.pellanex.xbrowser.BrowsingTest.openAddress;
import static com.pellanex.xbrowser.BrowsingTest.page;
import static com.pellanex.xbrowser.BrowsingTest.waitPage;
import static com.pellanex.xbrowser.BrowsingToolsTest.browser;
import static com.pellanex.xbrowser.BrowsingToolsTest.quickMenu;
import static com.pellanex.xbrowser.BrowsingToolsTest.waitPopup;
import static com.pellanex.xbrowser.BrowsingToolsTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.Phone;
import unnamed.BookmarkDialog;
import unnamed.BrowserSettings;
import unnamed.DownloadManager;
import unnamed.ImageBlock;
import unnamed.ListContainer;
import unnamed.TextField;
import unnamed.TextItem;
import unnamed.TextMeasurer;

/** Closing a window, then font size, images, saving and SMS, from the program's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageToolsTest {

	/**
	 * Starts the program once; each later test relies on the window and page the one before left.
	 */
	@BeforeClass
	public static void start() throws Exception {
		BrowsingTest.start();
	}

	/** Waits for the address bar to stop sliding: while it moves it swallows every key (AbstractAnimatedWidget). */
	static void barStill() throws Exception {
		Phone.waitFor("the address bar to stop sliding", new Phone.Check() {
			public boolean ok() {
				return BrowserUi.statusBar.isShown() || BrowserUi.statusBar.isIdle();
			}
		}, 5000);
	}

	/**
	 * Waits up to 5 seconds until the browser's window count is exactly n.
	 */
	static void waitWindows(final int n) throws Exception {
		Phone.waitFor(n + " windows", new Phone.Check() {
			public boolean ok() throws Exception {
				return windows() == n;
			}
		}, 5000);
	}

	/** The line height of the font of each text item on the page. */
	static String lineHeights() throws Exception {
		// Each TextItem's private font field is read as a TextMeasurer. The result looks like "12
		// 12 14 ", one height and a space per item, so two strings differ as soon as any item's
		// font changes.
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < page().getComponentCount(); i++)
			if (page().getComponent(i) instanceof TextItem)
				b.append(((TextMeasurer) Phone.field(page().getComponent(i), TextItem.class, "font")).lineHeight()).append(' ');
		return b.toString();
	}

	static void waitOutput(final int mark, final String text) throws Exception {
		Phone.waitFor(text, new Phone.Check() {
			public boolean ok() {
				return logSince(mark).indexOf(text) >= 0;
			}
		}, 5000);
	}

	/**
	 * A URL counts as queued while it is a running task or is already a stored record in
	 * DownloadManager.
	 */
	static boolean queued(String url) {
		return DownloadManager.getInstance().indexOfTask(url) >= 0 || DownloadManager.getInstance().indexOfRecord(url) >= 0;
	}

	@Test
	public void t1_closeWindowFromTheQuickMenu() throws Exception {
		openAddress("site.example/index.html");
		waitPage("Site");
		// the focused link (News) in a background window, then 3: switch to it
		quickMenu(1);
		// The link opened in the background adds a window; waiting for it before pressing 3 keeps
		// the switch from going to a window that does not exist yet.
		waitWindows(2);
		Phone.press('3');
		BrowsingTest.waitPage0("News", false);
		barStill();
		// quick menu, 2 "Закрыть окно"
		quickMenu(2);
		waitWindows(1);
		// the address bar stays up with the window's address after a switch, until a key hides it
		BrowsingTest.waitPage0("Site", false);
		// The indicator reads window one of one once the closed window is gone.
		assertEquals("1/1", BrowsingToolsTest.indicator());
	}

	@Test
	public void t2_closeWindowInTheListAfterConfirming() throws Exception {
		quickMenu(1);
		waitWindows(2);
		// # then 3: the window list; the clear key asks "Удалить", the left soft key confirms
		Phone.type("#3");
		// pageMenu is the window list; the same object is checked again after the list is closed.
		ListContainer list = (ListContainer) Phone.field(browser(), "pageMenu");
		assertTrue(list.isEnabled());
		Phone.press(-8);
		Phone.waitFor("the confirmation", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.field(browser(), "dialog") != null;
			}
		}, 5000);
		// Seeing the dialog field set is not taken as enough; a 500 ms pause comes before the
		// confirming key.
		Phone.pause(500);
		Phone.press(Phone.SOFT_LEFT);
		waitWindows(1);
		// Only one entry is left in the list after the confirmed delete.
		assertEquals(1, list.getComponentCount());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(!list.isEnabled());
		// the selected (current) window went: the one opened behind it is left
		BrowsingTest.waitPage0("News", false);
	}

	@Test
	public void t3_fontSizeReloadsThePage() throws Exception {
		// homeMode reads 2 with the small font at start, 0 after choosing large, and 2 again after
		// choosing small.
		assertEquals(2, BrowserSettings.homeMode);
		openAddress("site.example/books.html");
		waitPage("Books");
		final String small = lineHeights();
		// quick menu, 8 "Размер шрифта", 1 large
		quickMenu(8, 1);
		// The title check keeps a half-loaded or other page from matching, and the length check
		// keeps a page with no text items from counting as changed.
		Phone.waitFor("larger text", new Phone.Check() {
			public boolean ok() throws Exception {
				return "Books".equals(page().getTitle()) && !lineHeights().equals(small) && lineHeights().length() > 0;
			}
		}, 10000);
		assertEquals(0, BrowserSettings.homeMode);
		// The first item's line height is compared with the small one; for example, 14 against 12
		// passes.
		int large = Integer.parseInt(lineHeights().split(" ")[0]);
		assertTrue(lineHeights() + " after " + small, large > Integer.parseInt(small.split(" ")[0]));
		waitPage("Books");
		// 3 small again
		quickMenu(8, 3);
		Phone.waitFor("the small text again", new Phone.Check() {
			public boolean ok() throws Exception {
				return lineHeights().equals(small);
			}
		}, 10000);
		assertEquals(2, BrowserSettings.homeMode);
		waitPage("Books");
	}

	@Test
	public void t4_reloadImages() throws Exception {
		// Runs on the Books page that t3 left.
		int mark = Phone.output().length();
		// quick menu, 7 "Навигация", 1 "Перезагр. изобр"
		quickMenu(7, 1);
		waitOutput(mark, "imagepack.cgi");
		waitPicture();
	}

	static void waitPicture() throws Exception {
		// Polls up to 10 seconds for the page's first ImageBlock and takes a size above 1 in both
		// directions as the picture having arrived.
		Phone.waitFor("the picture", new Phone.Check() {
			public boolean ok() {
				ImageBlock image = (ImageBlock) Phone.first(page(), ImageBlock.class);
				return image != null && image.getWidth() > 1 && image.getHeight() > 1;
			}
		}, 10000);
	}

	@Test
	public void t5_saveImage() throws Exception {
		openAddress("site.example/books.html");
		waitPage("Books");
		waitPicture();
		// UP from the Home link to the picture
		for (int i = 0; i < 4 && !(page().getFocusedItem() instanceof ImageBlock); i++)
			Phone.press(Phone.UP);
		assertTrue(String.valueOf(page().getFocusedItem()), page().getFocusedItem() instanceof ImageBlock);
		// The last index is taken before saving, so exactly one new queued item is expected.
		int last = DownloadManager.getInstance().getLastIndex();
		// quick menu, 5 "Сохр. изображ."
		quickMenu(5);
		waitPopup("Добавлен");
		// one more item queued in the download manager
		assertEquals(last + 1, DownloadManager.getInstance().getLastIndex());
	}

	@Test
	public void t6_saveLink() throws Exception {
		openAddress("site.example/index.html");
		waitPage("Site");
		// quick menu, 4 "Сохр. файл": the focused link (News) goes to the download manager
		quickMenu(4);
		waitPopup("Добавл.");
		assertTrue(queued("http://site.example/news.wml"));
	}

	/** The number into the SMS dialog's number field (through the field's API; typing is TextInputTest's). */
	static void number(String number) throws Exception {
		// Waits until the browser's inputDialog exists and is shown before reaching into it.
		Phone.waitFor("the SMS dialog", new Phone.Check() {
			public boolean ok() throws Exception {
				Object dialog = Phone.field(browser(), "inputDialog");
				return dialog != null && ((BookmarkDialog) dialog).isShown();
			}
		}, 5000);
		TextField field = ((BookmarkDialog) Phone.field(browser(), "inputDialog")).getItem(0x2001);
		// The field is deactivated around setText and activated again, so it is left active with
		// the number in it.
		field.setActive(false);
		field.setText(number);
		field.setActive(true);
	}

	@Test
	public void t7_smsPageAddress() throws Exception {
		int mark = Phone.output().length();
		// quick menu, 9 "СМС", 1 "Адрес страницы"; the right soft key closes without sending
		quickMenu(9, 1);
		// The first dialog is closed without sending; the count check below shows it produced no
		// SMS line.
		number("5551234");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.pause(1000);
		quickMenu(9, 1);
		number("5551234");
		Phone.press(Phone.SOFT_LEFT);
		waitOutput(mark, "SMS to ");
		// The message is the page title run straight into its address, with no separator.
		assertTrue(logSince(mark), logSince(mark).indexOf("SMS to 5551234: Sitehttp://site.example/index.html\n") >= 0);
		// Exactly one SMS after the mark: splitting text with one occurrence, limit -1, gives 2
		// pieces.
		assertEquals(1, logSince(mark).split("SMS to ", -1).length - 1);
		waitPopup("Отправлено");
	}

	@Test
	public void t8_smsLinkAddress() throws Exception {
		int mark = Phone.output().length();
		// quick menu, 9 "СМС", 2 "Текущ ссылку"
		quickMenu(9, 2);
		number("5557654");
		Phone.press(Phone.SOFT_LEFT);
		// The link's text and address make the message, the same way the page title and address
		// do.
		waitOutput(mark, "SMS to 5557654: Newshttp://site.example/news.wml");
	}
}
