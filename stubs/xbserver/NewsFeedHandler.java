// Stand-in for the news widget feed (NewsLoader): GET news.example /widgets/GoNews/readXML.aspx
// gives the sections of data/news.txt (TopNews, ImgNews, ChannelNews, Daohang); every headline links
// to /widgets/GoNews/article.aspx?id=<row>, a page with that row's title and text; the ImgNews
// picture is /widgets/GoNews/pic/<file>, served from data/news/.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

class NewsFeedHandler implements HttpHandler {

	static final String BASE = "http://news.example/widgets/GoNews/";

	/** Data sections and the feed elements they become, in feed order. */
	private static final String[][] SECTIONS = { { "top", "TopNews" }, { "img", "ImgNews" }, { "channel", "ChannelNews" }, { "daohang", "Daohang" } };

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// section, title, text, picture file (img only)
		List<String[]> rows = FeedFiles.rows("news.txt");
		if (path.equals("/widgets/GoNews/readXML.aspx")) {
			StringBuilder b = new StringBuilder("<News>\n");
			for (String[] s : SECTIONS) {
				b.append('<').append(s[1]).append(">\n");
				for (int i = 0; i < rows.size(); i++) {
					String[] r = rows.get(i);
					if (!r[0].equals(s[0])) continue;
					if (s[0].equals("img")) {
						b.append("<ImgUrl>").append(FeedFiles.esc(BASE + "pic/" + r[3])).append("</ImgUrl>");
					}
					b.append("<item><title>").append(FeedFiles.esc(r[1])).append("</title><link>")
							.append(FeedFiles.esc(BASE + "article.aspx?id=" + i)).append("</link></item>\n");
				}
				b.append("</").append(s[1]).append(">\n");
			}
			FeedFiles.xml(ex, b.append("</News>\n"));
		} else if (path.equals("/widgets/GoNews/article.aspx")) {
			String[] r = FeedFiles.rowAt(ex, rows, "id");
			if (r != null) FeedFiles.article(ex, r[1], r[2]);
		} else if (path.startsWith("/widgets/GoNews/pic/")) {
			FeedFiles.file(ex, "news", path.substring("/widgets/GoNews/pic/".length()));
		} else {
			FeedFiles.notFound(ex, path);
		}
	}
}
