/*
 * Drives the running program through BrowsingTest's helpers and checks three things: a page linked
 * as the next one is fetched ahead and later shown without a new conversion request, going back
 * reuses the stored page, and with BrowserSettings.fontStyle at 0 no prefetch happens. The tests
 * run in name order in one program session, so each starts from the page the one before left on
 * screen; t2 goes back from the second part that t1 opened. Each log check first takes a mark, the
 * output's length, and searches only the text written after it.
 */
package com.pellanex.xbrowser;

import static com.pellanex.xbrowser.BrowsingTest.logSince;
import static com.pellanex.xbrowser.BrowsingTest.openAddress;
import static com.pellanex.xbrowser.BrowsingTest.texts;
import static com.pellanex.xbrowser.BrowsingTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.Phone;
import unnamed.BrowserSettings;

/** The page cache and the prefetch of the next page, from the program's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageCacheTest {

	/**
	 * Starts the program once for the whole class, so every test shares its pages, history and
	 * settings.
	 */
	@BeforeClass
	public static void start() throws Exception {
		BrowsingTest.start();
	}

	/**
	 * Polls for up to 10 seconds until the output written after mark contains what, which also
	 * names the wait if it times out.
	 */
	static void waitLog(final int mark, final String what) throws Exception {
		Phone.waitFor(what, new Phone.Check() {
			public boolean ok() {
				return logSince(mark).indexOf(what) >= 0;
			}
		}, 10000);
	}

	/**
	 * Counts record stores named page_<number>_cache, with an optional minus sign. Split with
	 * limit -1 keeps empty trailing pieces, so n matches give n+1 pieces: two cache stores in the
	 * listed names give 3 pieces and a result of 2.
	 */
	static int stores() throws Exception {
		return Arrays.toString(RecordStore.listRecordStores()).split("page_-?\\d+_cache", -1).length - 1;
	}

	@Test
	public void t1_nextPagePrefetchedAndOpenedFromTheCache() throws Exception {
		// "Предвар чтение" is on by default
		assertEquals(1, BrowserSettings.fontStyle);
		// The mark is taken before the open, so waitLog sees only the prefetch request that this
		// open causes.
		int mark = Phone.output().length();
		openAddress("site.example/part1.html");
		waitPage("Part 1");
		assertTrue(texts(), texts().endsWith("Следующий>http://site.example/part2.html|"));
		// the "Следующий" link's page is fetched through the service behind the shown page
		waitLog(mark, "GET site.example/part2.html");
		mark = Phone.output().length();
		// FIRE follows the focused link, which the check above shows is the last one, the next
		// part.
		Phone.press(Phone.FIRE);
		waitPage("Part 2");
		assertTrue(texts(), texts().startsWith("The second part of the tale"));
		// No conversion request after the mark means the second part came from the prefetched
		// copy.
		assertTrue(logSince(mark), logSince(mark).indexOf("convert.cgi") < 0);
	}

	@Test
	public void t2_pageSeenOnceBackFromTheCache() throws Exception {
		// The store count is taken before going back, so an equal count afterwards shows the
		// cached page was read and not stored again.
		int before = stores();
		int mark = Phone.output().length();
		Phone.press(Phone.SOFT_RIGHT);
		waitPage("Part 1");
		assertTrue(texts(), texts().startsWith("The first part of the tale"));
		assertTrue(logSince(mark), logSince(mark).indexOf("convert.cgi") < 0);
		assertEquals(before, stores());
	}

	@Test
	public void t3_noPrefetchWhenTheSettingIsOff() throws Exception {
		// Prefetch is off for this test only. The finally block puts back 1, the default that t1
		// asserts, so t4 runs with it on.
		BrowserSettings.fontStyle = 0;
		try {
			openAddress("site.example/part2.html");
			waitPage("Part 2");
			int mark = Phone.output().length();
			// On Part 2 the focused link leads back to Part 1.
			Phone.press(Phone.FIRE);
			waitPage("Part 1");
			// not queued: the link's page comes through the service again
			assertTrue(logSince(mark), logSince(mark).indexOf("convert.cgi") >= 0);
		} finally {
			BrowserSettings.fontStyle = 1;
		}
	}

	@Test
	public void t4_picturesOfAPageBackFromTheCacheAndReloaded() throws Exception {
		// Each pair is a page to open and the title to wait for, so the cache path is checked for
		// two different stored pages.
		for (String[] p : new String[][] { { "books.html", "Books" }, { "games.html", "Games" } }) {
			openAddress("site.example/" + p[0]);
			waitPage(p[1]);
			BrowsingTest.waitImage(64, 40);
			// Opening another page puts the first one into the back history that the right soft
			// key returns to.
			openAddress("site.example/news.wml");
			waitPage("News");
			// back: the page from page_<hash>_cache, its picture from image_<hash>_1
			Phone.press(Phone.SOFT_RIGHT);
			waitPage(p[1]);
			BrowsingTest.waitImage(64, 40);
			// quick menu, "Навигация" (7), "Перезагр. изображ." (1): asked of the service again and drawn
			int mark = Phone.output().length();
			BrowsingToolsTest.quickMenu(7, 1);
			waitLog(mark, "imagepack.cgi");
			BrowsingTest.waitImage(64, 40);
		}
	}
}
