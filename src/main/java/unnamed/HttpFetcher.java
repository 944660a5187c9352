/*
 * Fetches HTTP replies and keeps one cookie jar shared by all fetchers. connect performs each
 * request and redirect hop, storing the reply's headers and cookies as it goes, and leaves the
 * last connection in the connection field. openStream and the queued worker both build on connect
 * and release through closeConnection. The queue, the ids, the cancel mark and the worker are
 * guarded by requestQueue's lock, and the cookie list by its own; saveCookies writes nothing until
 * loadCookies has set a file.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * One HTTP client over javax.microedition.io.HttpConnection. openStream opens a reply at once
 * (redirects followed, raw bytes copied into a tap, a gzip body un-gzipped); submitRequest queues
 * requests served one at a time by a worker thread that reports through StreamHandler. Cookies are
 * shared by all fetchers and kept in a file under the storage root.
 */
public class HttpFetcher implements Runnable {

	/** Bytes read through a tap, plus what the loaders add. */
	public static long totalBytesRead = 0;

	/** Traffic the widget and profile loaders add. */
	public static long totalTraffic = 0;

	/**
	 * Static, so it holds the Content-Type of whichever fetcher's last non-redirect reply, and it
	 * is set even when that reply's status is 400 or more.
	 */
	private static String lastContentType = null;

	/** Each cookie is {domain, path, name, value}. */
	private static final Vector cookies = new Vector();

	private static String cookieFile = null;

	/**
	 * Set by every store or clear and cleared when a save starts, so a save writes only after a
	 * change.
	 */
	private static boolean cookiesChanged = false;

	/**
	 * The connection and stream in use now, shared by openStream, the worker and ConnectionCloser;
	 * closeConnection closes both and sets them to null.
	 */
	private HttpConnection connection = null;

	private InputStream inputStream = null;

	private String lastUrl = null;

	private Hashtable responseHeaders = new Hashtable();

	private final Vector requestQueue = new Vector();

	/**
	 * Maps each queued HttpRequest to its Integer id; an entry leaves when its request starts or
	 * is cancelled.
	 */
	private final Hashtable requestIds = new Hashtable();

	private Thread worker = null;

	private boolean running = false;

	private int ownerId = -1;

	private int nextRequestId = 0;

	/**
	 * Id of the request being served, or -1 when none is. Ids only grow, so a cancelledId left
	 * over from an earlier request never matches a later one.
	 */
	private int currentId = -1;

	private int cancelledId = -1;

	private long lastActivityTime = 0;

	/**
	 * Opens url and returns the reply body, or null on any failure or an error status. The raw
	 * bytes read go into tap (when not null); a gzip reply is un-gzipped above the tap.
	 * extraCookies are sent beside the stored ones.
	 */
	public InputStream openStream(String url, String method, KeyValue[] headers, KeyValue[] extraCookies,
			byte[] body, ByteArrayOutputStream tap) {
		try {
			HttpConnection c = connect(url, method, headers, extraCookies, body);
			InputStream in = c.openInputStream();
			inputStream = in;
			in = new TeeInputStream(this, in, tap);
			String encoding = getResponseHeader("Content-Encoding");
			if (encoding == null)
				encoding = getResponseHeader("X_Enc");
			if (encoding != null && encoding.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);
			return in;
		} catch (Exception e) {
			// A failed open, an error status and too many redirects all end here, and the caller
			// sees only null.
			closeConnection();
			return null;
		}
	}

	/** The URL of the last reply, after redirects. */
	public String getLastUrl() {
		return lastUrl;
	}

	/** A header of the last reply, name matched without case; null when absent. */
	public String getResponseHeader(String name) {
		for (java.util.Enumeration keys = responseHeaders.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.equalsIgnoreCase(name))
				return (String) responseHeaders.get(key);
		}
		return null;
	}

	/** Content-Type of the last reply any fetcher received. */
	public static String getContentType() {
		return lastContentType;
	}

	public static String decodeUrl(String url) {
		return BrowserUtils.decodeUrl(url);
	}

	/**
	 * Sends the request and follows redirects (301, 302, 303, 307; a POST becomes a GET except on
	 * 307). Returns the open connection of the final reply; a status of 400 or more throws.
	 */
	private HttpConnection connect(String url, String method, KeyValue[] headers, KeyValue[] extraCookies,
			byte[] body) throws IOException {
		String current = url;
		method = method == null ? HttpConnection.GET : method.toUpperCase();
		for (int hop = 0; hop < 8; hop++) {
			// Each hop opens a new connection and stores it in connection at once, so
			// closeConnection and serve's error path can reach the latest one.
			HttpConnection c = (HttpConnection) Connector.open(current, Connector.READ_WRITE, true);
			connection = c;
			c.setRequestMethod(method);
			if (headers != null) {
				for (int i = 0; i < headers.length; i++)
					if (headers[i] != null)
						c.setRequestProperty(headers[i].getKey(), headers[i].getValue());
			}
			// The Cookie header is built for each hop from that hop's URL, so cookies set by a
			// redirect reply, stored in readHeaders, go with the next hop.
			String cookie = cookieHeader(current, extraCookies);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (body != null && HttpConnection.POST.equals(method)) {
				c.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			int status = c.getResponseCode();
			// lastUrl is set before readHeaders because storeCookie takes a cookie's default
			// domain from it.
			lastUrl = current;
			readHeaders(c);
			String location = c.getHeaderField("Location");
			if ((status == 301 || status == 302 || status == 303 || status == 307) && location != null) {
				current = resolve(current, location);
				if (status != 307) {
					// A 301, 302 or 303 keeps GET and HEAD but turns any other method into a GET
					// without a body: a POST answered by 302 is fetched again as a plain GET.
					method = HttpConnection.GET.equals(method) || "HEAD".equals(method) ? method : HttpConnection.GET;
					body = null;
				}
				c.close();
				continue;
			}
			// A redirect status without a Location header reaches this point and, being below 400,
			// is returned as the final reply; an error status leaves its connection open in the
			// connection field.
			lastContentType = c.getType();
			if (status >= 400)
				throw new IOException("HTTP " + status);
			return c;
		}
		throw new IOException("too many redirects");
	}

	/** Keeps the reply's headers and stores its cookies. */
	private void readHeaders(HttpConnection c) throws IOException {
		Hashtable h = new Hashtable();
		String key;
		for (int i = 0; (key = c.getHeaderFieldKey(i)) != null; i++) {
			String value = c.getHeaderField(i);
			if (value == null)
				continue;
			if (key.equalsIgnoreCase("Set-Cookie"))
				storeCookie(lastUrl, value);
			h.put(key, value);
		}
		responseHeaders = h;
	}

	private static String resolve(String base, String location) {
		if (location.indexOf("://") > 0)
			return location;
		int hostEnd = base.indexOf('/', base.indexOf("://") + 3);
		if (location.startsWith("/"))
			return (hostEnd < 0 ? base : base.substring(0, hostEnd)) + location;
		int query = base.indexOf('?');
		String path = query < 0 ? base : base.substring(0, query);
		int slash = path.lastIndexOf('/');
		return (slash < hostEnd || hostEnd < 0 ? path + "/" : path.substring(0, slash + 1)) + location;
	}

	private static String hostOf(String url) {
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = start;
		while (end < url.length() && "/?#:".indexOf(url.charAt(end)) < 0)
			end++;
		return url.substring(start, end).toLowerCase();
	}

	private static String pathOf(String url) {
		int start = url.indexOf("://");
		start = url.indexOf('/', start < 0 ? 0 : start + 3);
		if (start < 0)
			return "/";
		int end = url.indexOf('?', start);
		return end < 0 ? url.substring(start) : url.substring(start, end);
	}

	// ---------- cookies ----------

	/** Stores one Set-Cookie value (name=value; Domain; Path); Max-Age=0 removes it. */
	private static void storeCookie(String url, String header) {
		// Without a usable Domain attribute the cookie belongs to the exact host, with path /
		// unless a Path attribute gives another.
		String domain = hostOf(url);
		String path = "/";
		boolean remove = false;
		String[] parts = split(header, ';');
		int eq = parts[0].indexOf('=');
		if (eq <= 0)
			return;
		String name = parts[0].substring(0, eq).trim();
		String value = parts[0].substring(eq + 1).trim();
		for (int i = 1; i < parts.length; i++) {
			String attr = parts[i].trim();
			int e = attr.indexOf('=');
			String key = (e < 0 ? attr : attr.substring(0, e)).trim().toLowerCase();
			String v = e < 0 ? "" : attr.substring(e + 1).trim();
			if (key.equals("domain") && v.length() > 0) {
				String d = (v.startsWith(".") ? v.substring(1) : v).toLowerCase();
				String host = hostOf(url);
				// A Domain is accepted only if it is the host itself, or a parent of the host with
				// a dot after its first character: host m.a.com accepts .a.com as a.com but
				// rejects com.
				if (host.equals(d) || (d.indexOf('.') > 0 && host.endsWith("." + d)))
					domain = d;
			} else if (key.equals("path") && v.length() > 0)
				path = v;
			else if (key.equals("max-age") && v.equals("0"))
				remove = true;
		}
		synchronized (cookies) {
			// Walks backwards so that removing an entry skips none; an existing cookie with the
			// same domain, path and name is replaced, and Max-Age=0 only removes it.
			for (int i = cookies.size() - 1; i >= 0; i--) {
				String[] c = (String[]) cookies.elementAt(i);
				if (c[0].equals(domain) && c[1].equals(path) && c[2].equals(name))
					cookies.removeElementAt(i);
			}
			if (!remove)
				cookies.addElement(new String[] { domain, path, name, value });
			cookiesChanged = true;
		}
	}

	/** The Cookie header for url: stored cookies whose domain and path match, then extraCookies. */
	private static String cookieHeader(String url, KeyValue[] extraCookies) {
		String host = hostOf(url);
		String path = pathOf(url);
		StringBuffer sb = new StringBuffer();
		synchronized (cookies) {
			for (int i = 0; i < cookies.size(); i++) {
				String[] c = (String[]) cookies.elementAt(i);
				if ((host.equals(c[0]) || host.endsWith("." + c[0])) && path.startsWith(c[1]))
					sb.append(sb.length() > 0 ? "; " : "").append(c[2]).append('=').append(c[3]);
			}
		}
		if (extraCookies != null) {
			for (int i = 0; i < extraCookies.length; i++)
				if (extraCookies[i] != null)
					sb.append(sb.length() > 0 ? "; " : "").append(extraCookies[i].getKey()).append('=')
							.append(extraCookies[i].getValue());
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Keeps empty pieces and always returns at least one: a=1;;b gives a=1, an empty string and b.
	 */
	private static String[] split(String s, char sep) {
		Vector v = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, at));
			start = at + 1;
		}
		v.addElement(s.substring(start));
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/** Drops every cookie, kept and stored. */
	public static void clearCookies() {
		synchronized (cookies) {
			cookies.removeAllElements();
			cookiesChanged = true;
		}
		// Saved at once; with a cookie file set, this writes a count of zero.
		saveCookies();
	}

	/** Reads the cookies kept under the storage root (root + "cookie.dat"). */
	public static void loadCookies(String root) {
		if (root == null)
			return;
		// root is joined to the file name as it is, so it must end with its separator.
		cookieFile = root + "cookie.dat";
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(cookieFile, Connector.READ);
			if (!fc.exists())
				return;
			DataInputStream in = fc.openDataInputStream();
			// File layout is an int count, then four UTF strings per cookie in the order domain,
			// path, name, value, the same order saveCookies writes.
			int n = in.readInt();
			synchronized (cookies) {
				cookies.removeAllElements();
				for (int i = 0; i < n; i++)
					cookies.addElement(new String[] { in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF() });
			}
			in.close();
		} catch (Exception e) {
		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (Exception e) {
			}
		}
	}

	private static synchronized void saveCookies() {
		if (cookieFile == null || !cookiesChanged)
			return;
		// The flag is cleared before the write, so a failed write is not tried again until the
		// next change.
		cookiesChanged = false;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(cookieFile, Connector.READ_WRITE);
			if (!fc.exists())
				fc.create();
			fc.truncate(0);
			DataOutputStream out = fc.openDataOutputStream();
			synchronized (cookies) {
				out.writeInt(cookies.size());
				for (int i = 0; i < cookies.size(); i++) {
					String[] c = (String[]) cookies.elementAt(i);
					for (int k = 0; k < 4; k++)
						out.writeUTF(c[k]);
				}
			}
			out.close();
		} catch (Exception e) {
		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (Exception e) {
			}
		}
	}

	/** Closes this fetcher's connection and stream and drops its queue (ConnectionCloser), then saves the cookies. */
	public void saveCookiesAsync() {
		new ConnectionCloser(this) {
			public void run() {
				super.run();
				saveCookies();
			}
		}.start();
	}

	private void closeConnection() {
		// Each close has its own try, so a stream that fails to close does not keep the connection
		// open.
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (Exception e) {
		}
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
		}
		inputStream = null;
		connection = null;
	}

	// ---------- queued requests ----------

	/** The slot number passed back to the StreamHandler callbacks. */
	public void setOwnerId(int id) {
		ownerId = id;
	}

	/**
	 * Queues a request; idOut[0] receives its id. The handler hears onTimestamp when it is sent,
	 * onRequest with the status, headers and final URL (returning false stops the request),
	 * onData per chunk and onStatus at the end. A failure calls onRange(1, ...); a 416 reply calls
	 * onProgress.
	 */
	public boolean submitRequest(int[] idOut, String url, String method, KeyValue[] headers,
			KeyValue[] extraCookies, byte[] body, StreamHandler handler) {
		// Returns false only for a null url or handler; otherwise the request is queued, even
		// while the worker is busy.
		if (url == null || handler == null)
			return false;
		HttpRequest request = new HttpRequest();
		request.url = url;
		request.method = method;
		request.headers = headers;
		request.params = extraCookies;
		request.body = body;
		request.response = handler;
		synchronized (requestQueue) {
			int id = ++nextRequestId;
			requestIds.put(request, new Integer(id));
			requestQueue.addElement(request);
			if (idOut != null)
				idOut[0] = id;
			lastActivityTime = System.currentTimeMillis();
			// The check and the start happen under the same lock that run uses to set worker to
			// null on an empty queue, so a request is never left queued without a worker.
			if (worker == null || !worker.isAlive()) {
				worker = new Thread(this);
				worker.start();
			}
		}
		return true;
	}

	/** Drops a queued request or stops the running one; -1 means the running one. */
	public void cancelRequest(int id) {
		synchronized (requestQueue) {
			// Drops every queued entry with this id; an id that is neither queued nor running
			// changes nothing.
			for (int i = requestQueue.size() - 1; i >= 0; i--) {
				Object request = requestQueue.elementAt(i);
				Integer queued = (Integer) requestIds.get(request);
				if (queued != null && queued.intValue() == id) {
					requestQueue.removeElementAt(i);
					requestIds.remove(request);
				}
			}
			// The running request is only marked; serve looks for the mark after connecting and
			// between chunks.
			if (id == -1 || id == currentId)
				cancelledId = currentId;
		}
	}

	/** When the running or queued request last moved; 0 when idle. */
	public long getLastActivityTime() {
		return lastActivityTime;
	}

	public void run() {
		while (true) {
			HttpRequest request;
			synchronized (requestQueue) {
				// The worker ends here, and lastActivityTime goes back to the 0 that
				// getLastActivityTime reports when idle.
				if (requestQueue.isEmpty()) {
					worker = null;
					lastActivityTime = 0;
					return;
				}
				request = (HttpRequest) requestQueue.elementAt(0);
				requestQueue.removeElementAt(0);
				currentId = ((Integer) requestIds.remove(request)).intValue();
				running = true;
			}
			serve(request, currentId);
			synchronized (requestQueue) {
				running = false;
				currentId = -1;
			}
		}
	}

	private void serve(HttpRequest request, int id) {
		StreamHandler handler = request.response;
		HttpConnection c = null;
		InputStream in = null;
		try {
			lastActivityTime = System.currentTimeMillis();
			handler.onTimestamp(ownerId, id, lastActivityTime);
			String method = request.method == null ? HttpConnection.GET : request.method.toUpperCase();
			try {
				c = connect(request.url, method, request.headers, request.params, request.body);
			} catch (IOException e) {
				// An error status leaves its connection in the connection field, and its status
				// selects onProgress for 416 or onRange(1, ...) for anything else. A failure with
				// no connection, or a cancelled request, is rethrown to the outer catch.
				c = connection;
				if (c == null || cancelledId == id)
					throw e;
				request.responseCode = c.getResponseCode();
				if (request.responseCode == 416)
					handler.onProgress(ownerId, id);
				else
					handler.onRange(1, ownerId, id);
				return;
			}
			request.responseCode = c.getResponseCode();
			lastActivityTime = System.currentTimeMillis();
			// A cancel, or onRequest returning false, ends the request with no further callback.
			if (cancelledId == id || !handler.onRequest(request.responseCode, responseHeaders, ownerId, id, lastUrl))
				return;
			if ("HEAD".equals(method)) {
				handler.onStatus(ownerId, id);
				return;
			}
			in = c.openInputStream();
			inputStream = in;
			// The same buffer is passed to every onData call, so the handler must use or copy the
			// n bytes before it returns.
			byte[] buffer = new byte[4096];
			int n;
			// The loop ends when read returns -1 (or 0); a cancel seen partway through the body
			// returns without calling onStatus.
			while ((n = in.read(buffer)) > 0) {
				if (cancelledId == id)
					return;
				lastActivityTime = System.currentTimeMillis();
				handler.onData(buffer, n, ownerId, id);
			}
			if (cancelledId != id)
				handler.onStatus(ownerId, id);
		} catch (Exception e) {
			if (cancelledId != id)
				handler.onRange(1, ownerId, id);
		} finally {
			// Every path, including a cancel and the early returns, closes the connection and
			// stamps the time.
			closeConnection();
			lastActivityTime = System.currentTimeMillis();
		}
	}

	// ---------- accessors used by ConnectionCloser ----------

	static boolean isRunning(HttpFetcher f) {
		return f.running;
	}

	static Vector getRequestQueue(HttpFetcher f) {
		return f.requestQueue;
	}

	static HttpConnection getConnection(HttpFetcher f) {
		return f.connection;
	}

	static void setConnection(HttpFetcher f, HttpConnection c) {
		f.connection = c;
	}

	static InputStream getInputStream(HttpFetcher f) {
		return f.inputStream;
	}

	static void setInputStream(HttpFetcher f, InputStream in) {
		f.inputStream = in;
	}
}
