// Stand-in for the horoscope widget feed (FeedLoader): GET feeds.example /Widgets/readXML.aspx?aid=<1..12>
// answers that sign's row of data/horoscope.txt; its ring link and the widget's "На сайт" link
// (astro.3g.cn/index.aspx, registered to this handler so nothing leaves the machine) get a page
// built from the same file.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

class HoroscopeFeedHandler implements HttpHandler {

	/** Feed elements, in the order of the data file's columns after aid and sign. */
	private static final String[] FIELDS = { "all", "love", "work", "money", "health", "luckcolor", "lucknum", "supeiastro" };

	public void handle(HttpExchange ex) throws IOException {
		String aid = ReplacementServer.query(ex).get("aid");
		// aid, sign, all, love, work, money, health, luckcolor, lucknum, supeiastro, ring text, overview
		List<String[]> rows = FeedFiles.rows("horoscope.txt");
		String[] row = null;
		for (String[] r : rows) {
			if (r[0].equals(aid)) row = r;
		}
		String path = ex.getRequestURI().getPath();
		if (path.equalsIgnoreCase("/Widgets/readXML.aspx")) {
			if (row == null) {
				FeedFiles.notFound(ex, "sign " + aid);
				return;
			}
			StringBuilder b = new StringBuilder("<astro><name>").append(FeedFiles.esc(row[1])).append("</name>\n");
			for (int i = 0; i < FIELDS.length; i++) {
				b.append('<').append(FIELDS[i]).append('>').append(FeedFiles.esc(row[2 + i])).append("</").append(FIELDS[i]).append(">\n");
			}
			b.append("<ring><a href=\"").append(FeedFiles.esc("http://astro.3g.cn/index.aspx?aid=" + aid)).append("\">")
					.append(FeedFiles.esc(row[10])).append("</a></ring>\n");
			b.append("<content>").append(FeedFiles.esc(row[11])).append("</content>\n</astro>\n");
			FeedFiles.xml(ex, b);
		} else if (path.equalsIgnoreCase("/index.aspx")) {
			StringBuilder b = new StringBuilder();
			for (String[] r : rows) {
				if (row == null || row == r) {
					b.append("<h3>").append(FeedFiles.esc(r[1])).append("</h3>\n<p>").append(FeedFiles.esc(r[11])).append("</p>\n");
				}
			}
			FeedFiles.html(ex, row == null ? "Гороскоп" : "Гороскоп: " + row[1], b.toString());
		} else {
			FeedFiles.notFound(ex, path);
		}
	}
}
