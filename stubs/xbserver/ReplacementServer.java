// Stands for the maker's servers (transcoding proxy, registration, widget feeds, ad service) and for
// the web sites the code names by fixed host: one small HTTP server on a loopback port. It is an HTTP
// proxy (the phone JVM runs with -Dhttp.proxyHost/-Dhttp.proxyPort, so requests arrive with absolute
// URLs) and a plain server; it dispatches by Host and path to one handler class per service.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplacementServer implements HttpHandler {

	/** One route: a host name (null = any host) and a path prefix. */
	private static class Route {
		final String host; final String path; final HttpHandler handler;
		Route(String host, String path, HttpHandler handler) { this.host = host; this.path = path; this.handler = handler; }
	}

	private final List<Route> routes = new ArrayList<Route>();
	private HttpServer server;

	private ServerSocket front;

	private ReplacementServer() {
		// ===== REGISTRATION BLOCK: one line per handler class: register(host or null for any host, path prefix, handler) =====
		register(null, "/xmedia/check.php", new CheckHandler());
		register("site.example", "/", new SiteHandler());
		register("weather.example", "/foryou/weather/Widgets/", new WeatherFeedHandler());
		register("news.example", "/widgets/GoNews/", new NewsFeedHandler());
		register("feeds.example", "/Widgets/", new HoroscopeFeedHandler());
		register("astro.3g.cn", "/index.aspx", new HoroscopeFeedHandler());
		register("finance.example", "/widgets/", new FinanceFeedHandler());
		register("portal.example", "/widgets/AppDownload/", new CatalogueFeedHandler());
		register("portal.example", "/ge", new AdHandler());
		register("links.example", "/link2.aspx", new SearchRedirectHandler());
		register(null, "/cgi-bin/", new ConvertHandler());
		// ===== END OF REGISTRATION BLOCK =====
	}

	private void register(String host, String pathPrefix, HttpHandler handler) {
		routes.add(new Route(host == null ? null : host.toLowerCase(), pathPrefix, handler));
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	public static ReplacementServer start(int port) throws IOException {
		final ReplacementServer s = new ReplacementServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.server.createContext("/", s);
		s.server.setExecutor(Executors.newCachedThreadPool());
		s.server.start();
		s.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread() {
			public void run() {
				s.acceptLoop();
			}
		};
		accept.setDaemon(true);
		accept.start();
		return s;
	}

	/** The port the phone talks to. */
	public int port() {
		return front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
		}
		server.stop(0);
	}

	/**
	 * The front door: phones send request lines with characters that java.net.URI refuses (a raw '|'
	 * in a query), which com.sun.net.httpserver answers with 400. Each connection's request line is
	 * percent-encoded where needed and passed on, one request per connection, to the inner server.
	 */
	private void acceptLoop() {
		while (!front.isClosed()) {
			try {
				final Socket client = front.accept();
				Thread t = new Thread() {
					public void run() {
						relay(client);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void relay(Socket client) {
		try {
			Socket inner = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
			try {
				InputStream in = client.getInputStream();
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				int c, state = 0;
				while (state < 4 && (c = in.read()) >= 0) {
					head.write(c);
					state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
				}
				String text = head.toString("ISO-8859-1");
				int eol = text.indexOf("\r\n");
				StringBuilder out = new StringBuilder();
				for (char ch : text.substring(0, Math.max(eol, 0)).toCharArray()) {
					out.append(ch > ' ' && ch < 127 && "|^`{}\\\"<>".indexOf(ch) < 0 || ch == ' ' ? String.valueOf(ch) : String.format("%%%02X", (int) ch));
				}
				out.append("\r\nConnection: close");
				for (String line : text.substring(Math.max(eol, 0)).split("\r\n")) {
					if (line.length() > 0 && !line.toLowerCase().matches("(proxy-)?connection:.*")) {
						out.append("\r\n").append(line);
					}
				}
				out.append("\r\n\r\n");
				OutputStream innerOut = inner.getOutputStream();
				innerOut.write(out.toString().getBytes("ISO-8859-1"));
				innerOut.flush();
				pipe(in, innerOut, inner);
				pipe(inner.getInputStream(), client.getOutputStream(), client).join();
			} finally {
				inner.close();
				client.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Thread pipe(final InputStream in, final OutputStream out, final Socket closeOnEnd) {
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						out.flush();
					}
					closeOnEnd.shutdownOutput();
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void main(String[] args) throws IOException {
		ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("xbserver listening on 127.0.0.1:" + s.port() + ", data " + dataDir().getAbsolutePath());
	}

	/** Dispatch: a route naming the host wins over an any-host route; then the longest path prefix. */
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = host(ex);
			String path = ex.getRequestURI().getPath();
			System.out.println("xbserver: " + ex.getRequestMethod() + " " + host + ex.getRequestURI().getRawPath());
			Route best = null;
			for (Route r : routes) {
				if (r.host != null && !r.host.equals(host)) continue;
				if (!path.startsWith(r.path)) continue;
				if (best == null || (best.host == null && r.host != null)
						|| ((best.host == null) == (r.host == null) && r.path.length() > best.path.length()))
					best = r;
			}
			if (best == null) {
				reply(ex, 404, "text/plain", ("no service for " + host + path).getBytes("UTF-8"));
			} else {
				best.handler.handle(ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	// ---------- shared helpers for the handlers ----------

	/** Host the request is for: from the absolute URL (proxy use), else the Host header; no port, lower case. */
	public static String host(HttpExchange ex) {
		URI u = ex.getRequestURI();
		String h = u.getHost();
		if (h == null) {
			h = ex.getRequestHeaders().getFirst("Host");
			if (h == null) return "";
			int c = h.lastIndexOf(':');
			if (c > 0 && h.indexOf(']') < c) h = h.substring(0, c);
		}
		return h.toLowerCase();
	}

	/** The data directory: system property xbserver.data, default stubs/xbserver/data. */
	public static File dataDir() {
		return new File(System.getProperty("xbserver.data", "stubs/xbserver/data"));
	}

	public static File dataFile(String relative) {
		return new File(dataDir(), relative);
	}

	public static byte[] readData(String relative) throws IOException {
		return Files.readAllBytes(dataFile(relative).toPath());
	}

	/** Decoded query parameters of the request URL (UTF-8). */
	public static Map<String, String> query(HttpExchange ex) {
		return parseForm(ex.getRequestURI().getRawQuery());
	}

	/** Decodes a=b&c=d (URL-encoded, UTF-8) into a map. */
	public static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null) return m;
		for (String part : s.split("&")) {
			if (part.length() == 0) continue;
			int eq = part.indexOf('=');
			m.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
		return m;
	}

	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	public static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) out.write(b, 0, n);
		return out.toByteArray();
	}

	/** Sends a whole reply with Content-Length (no body for HEAD). */
	public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	public static void redirect(HttpExchange ex, int status, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		reply(ex, status, "text/plain", location.getBytes("UTF-8"));
	}
}
