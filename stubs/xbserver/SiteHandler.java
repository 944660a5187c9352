// Stands for an ordinary web site on the net (host site.example): WML and HTML pages with links,
// images, a form whose result page is built from the values sent, and files to download with
// Content-Length, Accept-Ranges and 206 replies to Range. Pages are data files under data/site/;
// in .wml and .html files ${name} is replaced by the request parameter of that name (query string
// or form body), ${visits} by the visit counter kept in the "visits" cookie. A request with
// "Accept-Encoding: gzip" gets its page gzip-encoded; /redirect?to=<path> answers 302 to <path>.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

class SiteHandler implements HttpHandler {

	private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)\\}");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = ReplacementServer.query(ex);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			params.putAll(ReplacementServer.parseForm(new String(ReplacementServer.readBody(ex), "UTF-8")));

		if (path.equals("/redirect")) {
			String to = params.get("to");
			ReplacementServer.redirect(ex, 302, "http://" + ReplacementServer.host(ex) + (to == null ? "/" : to));
			return;
		}
		if (path.equals("/"))
			path = "/index.wml";
		File root = ReplacementServer.dataFile("site").getCanonicalFile();
		File f = new File(root, path.substring(1)).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
			ReplacementServer.reply(ex, 404, "text/html; charset=utf-8",
					("<html><body>Not found: " + escape(path, false) + "</body></html>").getBytes("UTF-8"));
			return;
		}
		String type = contentType(f.getName());
		if (type.startsWith("text/"))
			page(ex, f, type, params);
		else
			file(ex, f, type);
	}

	/** A page: variables filled in, the visit counter advanced, gzip when the client accepts it. */
	private void page(HttpExchange ex, File f, String type, Map<String, String> params) throws IOException {
		int visits = 0;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			Matcher m = Pattern.compile("(?:^|;\\s*)visits=(\\d+)").matcher(cookie);
			if (m.find())
				visits = Integer.parseInt(m.group(1));
		}
		visits++;
		params.put("visits", String.valueOf(visits));
		boolean wml = type.indexOf("wml") >= 0;
		String text = new String(ReplacementServer.readData("site/" + root(f)), "UTF-8");
		Matcher m = VAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = params.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(escape(v == null ? "" : v, wml)));
		}
		m.appendTail(sb);
		byte[] body = sb.toString().getBytes("UTF-8");
		ex.getResponseHeaders().add("Set-Cookie", "visits=" + visits + "; Path=/");
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.indexOf("gzip") >= 0) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bytes);
			gz.write(body);
			gz.close();
			body = bytes.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ReplacementServer.reply(ex, 200, type, body);
	}

	/** A file: whole with Content-Length, or the asked byte range as 206 (416 when outside the file). */
	private void file(HttpExchange ex, File f, String type) throws IOException {
		long total = f.length();
		long from = 0, to = total - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
			if (m.group(1).length() == 0) {
				from = Math.max(0, total - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				if (m.group(2).length() > 0)
					to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to || from >= total) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				ReplacementServer.reply(ex, 416, "text/plain", new byte[0]);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", type);
		long length = to - from + 1;
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, length == 0 ? -1 : length);
		OutputStream out = ex.getResponseBody();
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			in.seek(from);
			byte[] buf = new byte[8192];
			while (length > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, length));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				length -= n;
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static String root(File f) throws IOException {
		String root = ReplacementServer.dataFile("site").getCanonicalPath();
		return f.getPath().substring(root.length() + 1).replace(File.separatorChar, '/');
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".wml")) return "text/vnd.wap.wml; charset=utf-8";
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
		if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".jad")) return "text/vnd.sun.j2me.app-descriptor";
		if (n.endsWith(".jar")) return "application/java-archive";
		if (n.endsWith(".zip")) return "application/zip";
		return "application/octet-stream";
	}

	/** Escapes text for HTML/XML; in WML a '$' is doubled too. */
	static String escape(String s, boolean wml) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '$': b.append(wml ? "$$" : "$"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
