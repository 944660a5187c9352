// Stand-in for the ad service: the game ad page at portal.example/ge/ (opened from the ad
// SplashScreen) is built from data/ad.txt, and the ad downloads it links to, /ge/<file>, are served
// from data/ad/ with Content-Length.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class AdHandler implements HttpHandler {

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/ge/") || path.equals("/ge") || path.equals("/ge/index.html")) {
			// title	text  |  text	paragraph  |  download	file	link text
			String title = "";
			StringBuilder b = new StringBuilder();
			for (String[] r : FeedFiles.rows("ad.txt")) {
				if (r[0].equals("title")) {
					title = r[1];
					b.append("<h3>").append(FeedFiles.esc(r[1])).append("</h3>\n");
				} else if (r[0].equals("text")) {
					b.append("<p>").append(FeedFiles.esc(r[1])).append("</p>\n");
				} else if (r[0].equals("download")) {
					b.append("<p><a href=\"").append(FeedFiles.esc("http://portal.example/ge/" + r[1])).append("\">")
							.append(FeedFiles.esc(r[2])).append("</a></p>\n");
				}
			}
			FeedFiles.html(ex, title, b.toString());
		} else {
			FeedFiles.file(ex, "ad", path.substring("/ge/".length()));
		}
	}
}
