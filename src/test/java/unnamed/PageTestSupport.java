/*
 * Turns test page bytes into a FormScreen. It waits for the browser's shared UI resources, builds
 * a tab whose PageLoader2 has a fixed base URL, skips the leading status int and runs
 * WmlPageParser over the rest.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Parses service-format page bytes with WmlPageParser onto a FormScreen of a tab without screens. */
final class PageTestSupport {

	private PageTestSupport() {
	}

	static FormScreen parse(byte[] page) throws Exception {
		// Polls for up to 20 seconds until both statics are non-null, and fails otherwise.
		testsupport.Phone.waitFor("the browser's fonts and images", new testsupport.Phone.Check() {
			public boolean ok() {
				return com.pellanex.xbrowser.BrowserUi.scrollbarTop != null && com.pellanex.xbrowser.BrowserUi.cellTable != null;
			}
		}, 20000);
		LoadProgressHandler tab = new LoadProgressHandler(null, null);
		tab.loader = new PageLoader2("http://site.example/", null, 1, tab, null, false);
		FormScreen screen = tab.getPageView();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(page));
		// the status int is read by PageLoader2 before the parser starts
		in.readInt();
		new WmlPageParser(in, tab, screen, null, null, null, null, false, 0).parseDocument();
		return screen;
	}
}
