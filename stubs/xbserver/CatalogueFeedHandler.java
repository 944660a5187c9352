// Stand-in for the "Paradise" app catalogue feed (UpdateChecker): GET portal.example
// /widgets/AppDownload/readXML.aspx lists the categories and apps of data/apps.txt, one <typeX
// name="category"> element per category; each app links to /widgets/AppDownload/app.aspx?id=<row>,
// a page with the app's name and description.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class CatalogueFeedHandler implements HttpHandler {

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// category, app name, description
		List<String[]> rows = FeedFiles.rows("apps.txt");
		if (path.equals("/widgets/AppDownload/readXML.aspx")) {
			List<String> categories = new ArrayList<String>();
			for (String[] r : rows) {
				if (!categories.contains(r[0])) categories.add(r[0]);
			}
			StringBuilder b = new StringBuilder("<apps>\n");
			for (int c = 0; c < categories.size(); c++) {
				String tag = "type" + (char) ('A' + c);
				b.append('<').append(tag).append(" name=\"").append(FeedFiles.esc(categories.get(c))).append("\">\n");
				for (int i = 0; i < rows.size(); i++) {
					if (!rows.get(i)[0].equals(categories.get(c))) continue;
					b.append("<item><title>").append(FeedFiles.esc(rows.get(i)[1])).append("</title><link>")
							.append(FeedFiles.esc("http://portal.example/widgets/AppDownload/app.aspx?id=" + i)).append("</link></item>\n");
				}
				b.append("</").append(tag).append(">\n");
			}
			FeedFiles.xml(ex, b.append("</apps>\n"));
		} else if (path.equals("/widgets/AppDownload/app.aspx")) {
			String[] r = FeedFiles.rowAt(ex, rows, "id");
			if (r != null) FeedFiles.article(ex, r[1], r[0], r[2]);
		} else {
			FeedFiles.notFound(ex, path);
		}
	}
}
