// Stand-in for the search redirect links.example/link2.aspx?id=<engine>&skey=<query> (SearchHomeScreen):
// an engine id listed in data/links.txt gets a 302 to the small site's search page
// http://site.example/search.html?q=<query>&engine=<engine name> (SiteHandler's data/site/search.html).
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

class SearchRedirectHandler implements HttpHandler {

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = ReplacementServer.query(ex);
		String id = q.get("id");
		String skey = q.get("skey");
		// engine id, engine name
		for (String[] r : FeedFiles.rows("links.txt")) {
			if (r[0].equals(id)) {
				ReplacementServer.redirect(ex, 302, "http://site.example/search.html?q=" + URLEncoder.encode(skey == null ? "" : skey, "UTF-8")
						+ "&engine=" + URLEncoder.encode(r[1], "UTF-8"));
				return;
			}
		}
		FeedFiles.notFound(ex, "link id " + id);
	}
}
