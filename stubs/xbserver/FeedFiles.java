// Shared by the widget feed stand-ins (weather, news, horoscope, finance, app catalogue, ad, search
// redirect): reads their tab-separated data files and writes XML/HTML replies.
package xbserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FeedFiles {

	/** Rows of a data file: UTF-8, one row a line, fields split at tabs; blank lines and # lines skipped. */
	static List<String[]> rows(String relative) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : new String(ReplacementServer.readData(relative), "UTF-8").split("\r?\n")) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			rows.add(line.split("\t", -1));
		}
		return rows;
	}

	/** Escapes text for XML and HTML. */
	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	static void xml(HttpExchange ex, StringBuilder body) throws IOException {
		ReplacementServer.reply(ex, 200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body).getBytes("UTF-8"));
	}

	/** A plain HTML page with a title and the given body markup. */
	static void html(HttpExchange ex, String title, String bodyMarkup) throws IOException {
		String page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><title>"
				+ esc(title) + "</title></head><body>\n" + bodyMarkup + "</body></html>\n";
		ReplacementServer.reply(ex, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
	}

	/** A page of the feed's own site: the title as heading, then one paragraph per text. */
	static void article(HttpExchange ex, String title, String... paragraphs) throws IOException {
		StringBuilder b = new StringBuilder("<h3>").append(esc(title)).append("</h3>\n");
		for (String p : paragraphs) b.append("<p>").append(esc(p)).append("</p>\n");
		html(ex, title, b.toString());
	}

	/** The row whose index the query parameter names; null, with a 404 sent, when there is none. */
	static String[] rowAt(HttpExchange ex, List<String[]> rows, String param) throws IOException {
		String v = ReplacementServer.query(ex).get(param);
		int i = v != null && v.matches("\\d{1,6}") ? Integer.parseInt(v) : -1;
		if (i < 0 || i >= rows.size()) {
			notFound(ex, param + " " + v);
			return null;
		}
		return rows.get(i);
	}

	static void notFound(HttpExchange ex, String what) throws IOException {
		ReplacementServer.reply(ex, 404, "text/plain; charset=utf-8", ("not found: " + what).getBytes("UTF-8"));
	}

	/** Content type of a served file, by its extension. */
	static String typeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".jar")) return "application/java-archive";
		if (n.endsWith(".jad")) return "text/vnd.sun.j2me.app-descriptor";
		return "application/octet-stream";
	}

	/** Serves data/<dir>/<name> (no path separators in name) with Content-Length. */
	static void file(HttpExchange ex, String dir, String name) throws IOException {
		if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")
				|| !ReplacementServer.dataFile(dir + "/" + name).isFile()) {
			notFound(ex, dir + "/" + name);
			return;
		}
		ReplacementServer.reply(ex, 200, typeOf(name), ReplacementServer.readData(dir + "/" + name));
	}
}
