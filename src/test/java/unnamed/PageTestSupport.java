package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Parses service-format page bytes with WmlPageParser onto a FormScreen of a tab without screens. */
final class PageTestSupport {

	private PageTestSupport() {
	}

	static FormScreen parse(byte[] page) throws Exception {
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

	/** The text of every TextItem on the screen, with its link after '>' when it has one. */
	static String texts(FormScreen screen) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < screen.children2.size(); i++) {
			Object w = screen.children2.get(i);
			if (w instanceof TextItem) {
				TextItem t = (TextItem) w;
				b.append(t.getText()).append(t.getLabel() == null ? "" : ">" + t.getLabel()).append('|');
			}
		}
		return b.toString();
	}

	static Object first(FormScreen screen, Class type) {
		for (int i = 0; i < screen.children2.size(); i++) {
			if (type.isInstance(screen.children2.get(i))) {
				return screen.children2.get(i);
			}
		}
		return null;
	}
}
