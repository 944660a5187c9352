/*
 * Drives the running program with emulator key presses to exercise history and bookmarks, then
 * checks the results against the stored SiteRecord records and the fields of the shown screen,
 * read through Phone. Tests run in name order and share one program instance, so each depends on
 * the state the earlier ones left. The pages visited in a_history are the history that later cases
 * list, delete and clear, and the bookmarks exported in f_exportImport are the ones imported
 * again. Helpers wrap key sequences (options, dialogOk, confirm) and record scans (find, count).
 * The last case restarts the program to check that a bookmark survives.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.Phone;
import unnamed.ListContainer;
import unnamed.ObjectList;
import unnamed.SiteRecord;

/** Bookmarks and history, driven by keys from the program's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksHistoryTest {

	/**
	 * Starts the program once for the whole class and waits up to 30 s for its browser screen
	 * before the first case runs.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		Phone.pause(2000);
	}

	/** Key 1 (quick menu) opens a list screen's options; the entry at this position is picked. */
	static void options(int position) throws Exception {
		Phone.press('1');
		Phone.pause(500);
		// Each DOWN moves one entry from the top, so position 0 picks the first option.
		for (int i = 0; i < position; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.pause(800);
	}

	/**
	 * Phone.open returns only once the check holds, so the load has already recorded a history
	 * record (flag 2) for the address before the soft key presses.
	 */
	static void visit(final String url) throws Exception {
		Phone.open(url, new Phone.Check() {
			public boolean ok() {
				return find(url, 2) != null;
			}
		});
		Phone.pause(1500);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
	}

	/** The record with this address that carries the flag (1 bookmark, 2 history), or null. */
	static SiteRecord find(String url, int flag) {
		SiteRecord r;
		// getRecord returns null past the last index, which ends the scan; records are read in
		// index order, so find returns the lowest matching one.
		for (int i = 0; (r = SiteRecord.getRecord(i)) != null; i++) {
			// The mask test needs every bit of flag, so a record with flags 3 matches a search for
			// 1 and a search for 2.
			if (url.equals(r.getUrl()) && (r.getFlags() & flag) == flag) {
				return r;
			}
		}
		return null;
	}

	static int count(int flag) {
		int n = 0;
		SiteRecord r;
		for (int i = 0; (r = SiteRecord.getRecord(i)) != null; i++) {
			if ((r.getFlags() & flag) == flag) {
				n++;
			}
		}
		return n;
	}

	static void waitScreen(Class c) throws Exception {
		Phone.waitForScreen(c, 10000);
		Phone.pause(1500);
	}

	static Object screenField(String name) throws Exception {
		return Phone.field(Phone.screen(), name);
	}

	static String currentUrl() {
		// The address of the tab the home screen currently shows, used to check which page a key
		// press opened.
		return XBrowser.self.getBrowserScreen().getHomeScreen().getCurrentTab().getCurrentUrl();
	}

	/** Moves to the button row of a BookmarkDialog and presses OK. */
	static void dialogOk() throws Exception {
		// Assumes the dialog's focus starts two rows above the button row; both bookmark and SMS
		// dialogs are closed this way.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.pause(800);
	}

	/** Chooses "Удалить" on the confirmation. */
	static void confirm() throws Exception {
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.pause(800);
	}

	@Test
	public void a_history() throws Exception {
		// Two visits in this order give exactly two history cards, and the second visit must be
		// listed first.
		visit("http://site.example/index.wml");
		visit("http://site.example/news.wml");
		Phone.menu(4);
		waitScreen(HistoryScreen.class);
		ListContainer list = (ListContainer) screenField("list");
		assertEquals(2, list.getComponentCount());
		// newest first: the visit to the news page is the first card
		assertEquals("News", Phone.field(screenField("dateLabel"), "text"));
		assertEquals("http://site.example/news.wml", Phone.field(screenField("urlLabel"), "text"));
		// The date text must be digits, a slash, digits and one trailing space.
		assertTrue(String.valueOf(Phone.field(screenField("dateText"), "text")).matches("\\d+/\\d+ "));
		// RIGHT moves to the older card, the index page, whose label is its title.
		Phone.press(Phone.RIGHT);
		assertEquals("Site", Phone.field(screenField("dateLabel"), "text"));
		// FIRE opens the selected card's address in the browser.
		Phone.press(Phone.FIRE);
		waitScreen(BrowserScreen.class);
		assertEquals("http://site.example/index.wml", currentUrl());
		Phone.menu(1); // Закладки, then "Доб. закладку" on the page
		Phone.press(Phone.FIRE);
		Phone.pause(800);
		// The add-bookmark form is filled in with the page title.
		assertEquals("Site", BrowserUi.addBookmarkForm.getItem(8193).getText());
		dialogOk();
		// The bookmark added here is what c_historyActions and d_bookmarkList find later.
		assertNotNull(find("http://site.example/index.wml", 1));
	}

	@Test
	public void b_suggestions() throws Exception {
		Phone.menu(13); // the address field, holding the current address
		unnamed.TextField field = (unnamed.TextField) Phone.field(BrowserUi.statusBar, "addressField");
		// Presses key code -8 until the field is empty, at most 40 times.
		for (int i = 0; i < 40 && field.getText().length() > 0; i++) {
			Phone.press(-8);
		}
		// Four taps of 7 enter 's', as in d_bookmarkList, and the suggestion list fills from
		// history and bookmarks.
		Phone.type("7777");
		Phone.pause(1500);
		ListContainer rows = (ListContainer) Phone.field(Phone.field(BrowserUi.statusBar, "addressField2"), "list");
		String urls = "";
		for (int i = 0; i < rows.getComponentCount(); i++) {
			// Each row's url field is joined with spaces, so a single indexOf test checks whether
			// an address is listed.
			urls += Phone.field(rows.getComponent(i), "url") + " ";
		}
		// a visited page and a bookmarked site
		assertTrue(urls, urls.indexOf("http://site.example/news.wml") >= 0);
		// This address must already be a bookmark at start; no earlier case in this class adds it.
		assertTrue(urls, urls.indexOf("http://spaces.ru") >= 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.pause(500);
	}

	@Test
	public void c_historyActions() throws Exception {
		Phone.menu(4);
		waitScreen(HistoryScreen.class);
		options(3); // add as bookmark
		dialogOk();
		// The newest card, the news page, becomes a bookmark next to its history entry.
		assertNotNull(find("http://site.example/news.wml", 1));
		options(4); // send by SMS
		// The typed keys fill the SMS dialog; the sent message shows in Phone.output() as the
		// title followed directly by the address.
		Phone.type("###5551234");
		dialogOk();
		Phone.pause(1000);
		assertTrue(Phone.output().indexOf("SMS to 5551234: Newshttp://site.example/news.wml") >= 0);
		final ObjectList tabs = (ObjectList) Phone.field(XBrowser.self.getBrowserScreen().getHomeScreen(), "tabs");
		// Tab count before opening, so the two background windows appear at indices n and n+1 in
		// the order they were opened.
		final int n = tabs.size();
		options(0); // open in a background window: news, then the site
		Phone.press(Phone.RIGHT);
		options(0);
		// Polls for up to 10 s; the second new tab is waited on because it opens last.
		Phone.waitFor("two new windows", new Phone.Check() {
			public boolean ok() {
				return tabs.size() == n + 2 && "http://site.example/index.wml".equals(((unnamed.LoadProgressHandler) tabs.get(n + 1)).getCurrentUrl());
			}
		}, 10000);
		assertEquals("http://site.example/news.wml", ((unnamed.LoadProgressHandler) tabs.get(n)).getCurrentUrl());
		// LEFT returns to the news card, so the delete below removes the news entry.
		Phone.press(Phone.LEFT);
		options(1); // delete one
		confirm();
		// One history entry remains; the news history entry is gone while the bookmark for the
		// same address stays.
		assertEquals(1, count(2));
		assertNull(find("http://site.example/news.wml", 2));
		assertNotNull(find("http://site.example/news.wml", 1));
		Phone.press(Phone.SOFT_RIGHT);
		waitScreen(BrowserScreen.class);
	}

	static BookmarkItem selected(ListContainer list) {
		// Casts the selected row; the list must hold only BookmarkItem rows.
		return (BookmarkItem) list.getComponent(list.getSelectedIndex());
	}

	static void openBookmarks() throws Exception {
		Phone.menu(1);
		// When the tab bar has id 1 selected, RIGHT and FIRE switch tabs before the bookmarks
		// screen is awaited.
		if (BrowserUi.tabBar.getSelectedId() == 1) {
			Phone.press(Phone.RIGHT);
			Phone.press(Phone.FIRE);
		}
		waitScreen(BookmarksScreen.class);
		// The help screen's static instance is read with a null target; a tip that is not idle is
		// closed so later key presses reach the list.
		unnamed.HelpScreen tip = (unnamed.HelpScreen) Phone.field(null, unnamed.HelpScreen.class, "instance");
		if (tip != null && !tip.isIdle()) {
			Phone.press(Phone.SOFT_RIGHT); // the first-visit tip
			Phone.pause(800);
		}
	}

	@Test
	public void d_bookmarkList() throws Exception {
		openBookmarks();
		ListContainer list = (ListContainer) screenField("bookmarkList");
		ListContainer letters = (ListContainer) screenField("alphabetList");
		// Each bookmark record appears as exactly one row.
		assertEquals(count(1), list.getComponentCount());
		// Rows are ordered by first character, never decreasing.
		for (int i = 1; i < list.getComponentCount(); i++) {
			assertTrue(BookmarkItem.getFirstChar((BookmarkItem) list.getComponent(i - 1)) <= BookmarkItem.getFirstChar((BookmarkItem) list.getComponent(i)));
		}
		Phone.type("7777"); // s
		assertEquals('s', BookmarkItem.getFirstChar(selected(list)));
		// The alphabet list selects 's' at index 18 ('s' minus 'a'), so letters a to z map to
		// indices 0 to 25.
		assertEquals('s' - 'a', letters.getSelectedIndex());
		int at = list.getSelectedIndex();
		// LEFT jumps back at least two rows, to an earlier letter's group, and RIGHT returns to
		// the same row.
		Phone.press(Phone.LEFT);
		assertTrue(list.getSelectedIndex() < at - 1);
		Phone.press(Phone.RIGHT);
		assertEquals(at, list.getSelectedIndex());
		// Needs a bookmark whose address starts with the site prefix at or below the selected row.
		while (!BookmarkItem.getCallback(selected(list)).getUrl().startsWith("http://site.example/")) {
			Phone.press(Phone.DOWN);
		}
		String url = BookmarkItem.getCallback(selected(list)).getUrl();
		Phone.press(Phone.FIRE);
		waitScreen(BrowserScreen.class);
		assertEquals(url, currentUrl());
	}

	/** Multi-tap key groups, each left to settle before the next. */
	static void typeGroups(String groups) {
		// Groups are split on single spaces; the pause lets each multi-tap letter settle, so "2
		// 555" gives two letters, "al", instead of running on.
		String[] g = groups.split(" ");
		for (int i = 0; i < g.length; i++) {
			Phone.type(g[i]);
			Phone.pause(900);
		}
	}

	@Test
	public void e_bookmarkEdits() throws Exception {
		openBookmarks();
		ListContainer list = (ListContainer) screenField("bookmarkList");
		int n = count(1);
		Phone.menu(17); // add
		// Only a name is entered and the address keeps its default, so OK is refused with a popup
		// and no record is added.
		Phone.type("2");
		dialogOk(); // the address is still "http://"
		List<String> popups = Phone.popups();
		assertEquals("Нет\nадреса", popups.get(popups.size() - 1));
		assertEquals(n, count(1));

		Phone.menu(17);
		// The name becomes "al"; DOWN then moves to the address field.
		typeGroups("2 555");
		Phone.press(Phone.DOWN);
		typeGroups("7777 444 8 33 1 33 99 2 6 7 555 33");
		dialogOk();
		assertNotNull(find("http://site.example", 1));
		assertEquals(n + 1, list.getComponentCount());

		Phone.menu(16); // edit the selected one (the new one)
		typeGroups("7");
		dialogOk();
		// Editing appends '7', a 'p', to the name "al", which gives "alp".
		assertEquals("alp", find("http://site.example", 1).getHostName());

		Phone.menu(18); // delete it
		confirm();
		assertNull(find("http://site.example", 1));
		assertEquals(n, list.getComponentCount());

		// Four taps of 7 jump back to the 's' group after the delete.
		Phone.type("7777");
		while (!BookmarkItem.getCallback(selected(list)).getUrl().startsWith("http://site.example/")) {
			Phone.press(Phone.DOWN);
		}
		SiteRecord site = BookmarkItem.getCallback(selected(list));
		int tabs = ((ObjectList) Phone.field(XBrowser.self.getBrowserScreen().getHomeScreen(), "tabs")).size();
		// Opening in a new window adds exactly one tab, and that tab shows the bookmark's address.
		options(0); // open in a new window
		Phone.pause(2000);
		assertEquals(tabs + 1, ((ObjectList) Phone.field(XBrowser.self.getBrowserScreen().getHomeScreen(), "tabs")).size());
		assertEquals(site.getUrl(), currentUrl());

		options(4); // send by SMS
		Phone.type("###5550000");
		dialogOk();
		Phone.pause(1000);
		// The SMS text is the host name followed directly by the address.
		assertTrue(Phone.output().indexOf("SMS to 5550000: " + site.getHostName() + site.getUrl()) >= 0);
	}

	/**
	 * Reads the export: an int count, then for each entry two UTF strings joined with a space to
	 * match bookmarks(), four skipped strings and an int. The file must end right after the last
	 * entry.
	 */
	static String[] readExport(File f) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f));
		int n = in.readInt();
		String[] entries = new String[n];
		for (int i = 0; i < n; i++) {
			entries[i] = in.readUTF() + " " + in.readUTF();
			in.readUTF(); // alias, locale, category, query
			in.readUTF();
			in.readUTF();
			in.readUTF();
			in.readInt(); // type
		}
		assertEquals(-1, in.read());
		in.close();
		// Sorting makes the comparison independent of record order.
		java.util.Arrays.sort(entries);
		return entries;
	}

	/**
	 * Builds the same "host url" strings from the bookmark records now stored, sorted, to compare
	 * with the export.
	 */
	static String[] bookmarks() {
		ObjectList l = new ObjectList();
		SiteRecord r;
		for (int i = 0; (r = SiteRecord.getRecord(i)) != null; i++) {
			if ((r.getFlags() & 1) == 1) {
				l.add(r.getHostName() + " " + r.getUrl());
			}
		}
		String[] a = new String[l.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = (String) l.get(i);
		}
		java.util.Arrays.sort(a);
		return a;
	}

	@Test
	public void f_exportImport() throws Exception {
		// Snapshot taken before export; the same array is compared after the export and again
		// after the delete-all and import.
		String[] before = bookmarks();
		Phone.menu(19); // export
		Phone.press(Phone.SOFT_LEFT);
		Phone.pause(1000);
		// The export lands under the emulator's file system root in the home directory given by
		// Phone.home.
		File file = new File(Phone.home, ".microemulator/filesystem/c:/other/go_java/bookmark.export.j2me");
		assertTrue(file.exists());
		String[] exported = readExport(file);
		assertEquals(java.util.Arrays.asList(before), java.util.Arrays.asList(exported));

		options(3); // delete all
		confirm();
		assertEquals(0, count(1));
		assertEquals(0, ((ListContainer) screenField("bookmarkList")).getComponentCount());

		Phone.menu(20); // import
		Phone.press(Phone.SOFT_LEFT);
		Phone.pause(1000);
		// Import restores exactly the exported set, and the list shows one row for each record.
		assertEquals(java.util.Arrays.asList(before), java.util.Arrays.asList(bookmarks()));
		assertEquals(before.length, ((ListContainer) screenField("bookmarkList")).getComponentCount());
		Phone.press(Phone.SOFT_RIGHT);
		waitScreen(BrowserScreen.class);
	}

	@Test
	public void g_historyDeleteAll() throws Exception {
		Phone.menu(4);
		waitScreen(HistoryScreen.class);
		// Needs history left by earlier cases; options(2) and the confirmation must clear every
		// entry and every card.
		assertTrue(count(2) > 0);
		options(2);
		confirm();
		assertEquals(0, count(2));
		assertEquals(0, ((ListContainer) screenField("list")).getComponentCount());
	}

	@Test
	public void h_bookmarkKeptWhenThePhoneEndsTheProgram() throws Exception {
		// Leaves the history screen that g_historyDeleteAll left open.
		Phone.press(Phone.SOFT_RIGHT);
		waitScreen(BrowserScreen.class);
		Phone.open("http://site.example/contact.wml", new Phone.Check() {
			public boolean ok() {
				return "http://site.example/contact.wml".equals(currentUrl());
			}
		});
		Phone.pause(1500);
		Phone.menu(1); // Закладки, then "Доб. закладку" on the page
		Phone.press(Phone.FIRE);
		Phone.pause(800);
		dialogOk();
		assertNotNull(find("http://site.example/contact.wml", 1));
		// After Phone.restart(true) and a new browser screen, the same bookmark must still be
		// found.
		Phone.restart(true);
		Phone.waitForScreen(BrowserScreen.class, 30000);
		assertNotNull(find("http://site.example/contact.wml", 1));
	}
}
