// Stands for the maker's transcoding service (host ServerHost, path /cgi-bin/): convert.cgi fetches the
// page named by ?url= (through this same server, so only the small site and the other stand-ins are
// reached), submit.cgi sends a form's postdata there (GET or POST), and both transcode the fetched WML
// or HTML into the binary page format WmlPageParser reads (little-endian ints; see
// shared/notes/page-loading.md section 4). Images go out as one image pack per page:
// /cgi-bin/pack/<hex of page url>/1.pkg[.l|.s] (count, reset flag, then id, type, size, bytes).
// "Save image" asks {base}image/<id><ext> (base = header key 99); that is the original picture relayed.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertHandler implements HttpHandler {

	/** Text characters per card before a long page is split into a further card (section). */
	static final int CARD_TEXT = 1500;

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int port = ex.getLocalAddress().getPort();
		if (path.startsWith("/cgi-bin/pack/")) {
			pack(ex, path.substring("/cgi-bin/pack/".length()), port);
			return;
		}
		Map<String, String> p = ReplacementServer.query(ex);
		if (path.endsWith("/imagepack.cgi")) {
			imagePack(ex, p, port);
			return;
		}
		String method = "GET";
		byte[] body = null;
		String url = p.get("url");
		if (path.endsWith("/submit.cgi")) {
			p.putAll(ReplacementServer.parseForm(new String(ReplacementServer.readBody(ex), "UTF-8")));
			url = p.get("url");
			String data = p.get("postdata") == null ? "" : p.get("postdata");
			if ("post".equalsIgnoreCase(p.get("method"))) {
				method = "POST";
				body = data.getBytes("UTF-8");
			} else if (url != null && data.length() > 0) {
				url = url + (url.indexOf('?') >= 0 ? "&" : "?") + data;
			}
		} else if (!path.endsWith("/convert.cgi")) {
			ReplacementServer.reply(ex, 404, "text/plain", ("no such service: " + path).getBytes("UTF-8"));
			return;
		}
		byte[] reply;
		try {
			if (url == null || !url.startsWith("http://"))
				throw new IOException("bad url: " + url);
			Fetched page = fetch(url, method, body, port);
			if (page.status >= 400)
				throw new IOException("HTTP " + page.status + " " + url);
			reply = transcode(page.text(), page.url, serverHost(ex), page.type.indexOf("wml") >= 0);
		} catch (IOException e) {
			Out o = new Out();
			o.i32(2002);
			o.str(e.getMessage() == null ? "error" : e.getMessage());
			reply = o.toByteArray();
		}
		ReplacementServer.reply(ex, 200, "application/octet-stream", reply);
	}

	/** The host:port the phone used for this service (absolute URL when proxied, else Host). */
	static String serverHost(HttpExchange ex) {
		URI u = ex.getRequestURI();
		if (u.getHost() != null)
			return u.getPort() > 0 ? u.getHost() + ":" + u.getPort() : u.getHost();
		String h = ex.getRequestHeaders().getFirst("Host");
		return h == null ? "localhost" : h;
	}

	// ---------------------------------------------------------------- fetching

	static class Fetched {
		int status; String url; String type = ""; String range; byte[] data;
		String text() throws IOException {
			String cs = "UTF-8";
			int i = type.toLowerCase().indexOf("charset=");
			if (i >= 0)
				cs = type.substring(i + 8).replace("\"", "").trim();
			return new String(data, cs);
		}
	}

	/** Fetches through this same server acting as proxy on its loopback port. */
	static Fetched fetch(String url, String method, byte[] body, int port) throws IOException {
		return fetch(url, method, body, port, null);
	}

	/** The same, asking for a byte range (the Range header's value, or null for all). */
	static Fetched fetch(String url, String method, byte[] body, int port, String range) throws IOException {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(true);
		if (range != null)
			c.setRequestProperty("Range", range);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
		}
		Fetched f = new Fetched();
		f.status = c.getResponseCode();
		f.url = c.getURL().toString();
		f.type = c.getContentType() == null ? "" : c.getContentType();
		f.range = c.getHeaderField("Content-Range");
		InputStream in = f.status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				b.write(buf, 0, n);
			in.close();
		}
		f.data = b.toByteArray();
		return f;
	}

	// ---------------------------------------------------------------- image packs

	/** A probed pack, /cgi-bin/pack/<hex of page url>/<n>.pkg[.part][.l|.s]: the images of card n;
	 *  or /cgi-bin/pack/<hex of page url>/image/<id><ext> ("save image"): the original picture. */
	private void pack(HttpExchange ex, String rest, int port) throws IOException {
		int slash = rest.indexOf('/');
		if (slash <= 0) {
			ReplacementServer.reply(ex, 404, "text/plain", "no pack".getBytes("UTF-8"));
			return;
		}
		if (rest.startsWith("image/", slash + 1)) {
			image(ex, rest.substring(0, slash), packNumber(rest.substring(slash + 7)), port);
			return;
		}
		Out o = new Out();
		List<Object[]> images = packImages(rest.substring(0, slash), packNumber(rest.substring(slash + 1)), port);
		// Every card has exactly one pack: reset flag 1 makes it the last one.
		o.i32(images.size());
		o.write(1);
		for (Object[] img : images)
			o.record(img);
		ReplacementServer.reply(ex, 200, "application/octet-stream", o.toByteArray());
	}

	/** Image <id> of the page (key 1 of its image record) as its site serves it, the asked Range passed on. */
	private void image(HttpExchange ex, String hexUrl, int id, int port) throws IOException {
		Page doc = page(hexUrl, port);
		if (id < 0 || id >= doc.images.size()) {
			ReplacementServer.reply(ex, 404, "text/plain", ("no image " + id).getBytes("UTF-8"));
			return;
		}
		Fetched img = fetch(doc.images.get(id), "GET", null, port, ex.getRequestHeaders().getFirst("Range"));
		if (img.range != null)
			ex.getResponseHeaders().set("Content-Range", img.range);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ReplacementServer.reply(ex, img.status, img.type.length() > 0 ? img.type : null, img.data);
	}

	/** imagepack.cgi?d=/cgi-bin/pack/<hex>/&q=n|l|s&p=1-2.pkg.3: each asked pack whole, marked done, then 0,0. */
	private void imagePack(HttpExchange ex, Map<String, String> p, int port) throws IOException {
		String d = p.get("d") == null ? "" : p.get("d");
		String[] parts = d.split("/");
		String hexUrl = parts.length > 0 ? parts[parts.length - 1] : "";
		Out o = new Out();
		for (String want : (p.get("p") == null ? "" : p.get("p")).split("-")) {
			if (want.length() == 0)
				continue;
			int n = packNumber(want);
			List<Object[]> images = hexUrl.length() == 0 ? new ArrayList<Object[]>() : packImages(hexUrl, n, port);
			o.i32(n);
			o.i32(1);
			o.i32(images.size());
			o.write(1);
			for (Object[] img : images)
				o.record(img);
		}
		o.i32(0);
		o.i32(0);
		ReplacementServer.reply(ex, 200, "application/octet-stream", o.toByteArray());
	}

	static int packNumber(String file) {
		int dot = file.indexOf('.');
		try {
			return Integer.parseInt(dot < 0 ? file : file.substring(0, dot));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The images of card n of the page (hex of its url): {id, type 1 png 2 jpg 3 gif, bytes}; unreachable ones left out. */
	private static List<Object[]> packImages(String hexUrl, int n, int port) throws IOException {
		Page doc = page(hexUrl, port);
		List<Object[]> out = new ArrayList<Object[]>();
		for (int id : doc.cardImages(n)) {
			try {
				Fetched img = fetch(doc.images.get(id), "GET", null, port);
				String u = doc.images.get(id).toLowerCase();
				if (img.status < 400 && img.data.length > 0)
					out.add(new Object[] {id, u.endsWith(".gif") ? 3 : (u.endsWith(".jpg") || u.endsWith(".jpeg")) ? 2 : 1, img.data});
			} catch (IOException e) {
				// an image that cannot be had is left out of the pack
			}
		}
		return out;
	}

	/** The page (hex of its url) fetched again and built as convert.cgi builds it: its image ids and urls. */
	private static Page page(String hexUrl, int port) throws IOException {
		String pageUrl = unhex(hexUrl);
		Fetched page = fetch(pageUrl, "GET", null, port);
		Page doc = new Page(pageUrl, "", page.type.indexOf("wml") >= 0);
		doc.build(Markup.parse(page.text()));
		return doc;
	}

	static String hex(String s) {
		StringBuilder b = new StringBuilder();
		try {
			for (byte x : s.getBytes("UTF-8"))
				b.append(String.format("%02x", x & 0xff));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}

	static String unhex(String s) throws IOException {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return new String(b, "UTF-8");
	}

	// ---------------------------------------------------------------- transcoding

	/** Transcodes one fetched page into the service's binary page format. */
	public static byte[] transcode(String markup, String pageUrl, String serverHost, boolean wml) {
		Page page = new Page(pageUrl, serverHost, wml);
		page.build(Markup.parse(markup));
		return page.write();
	}

	/** One item of the output tree: a leaf (type, text) or a container (tag, children). */
	static class Item {
		final boolean leaf; final int code; String text;
		final List<Object[]> list1 = new ArrayList<Object[]>();
		final List<Item> children = new ArrayList<Item>();
		Item(boolean leaf, int code, String text) { this.leaf = leaf; this.code = code; this.text = text; }
		Item num(int key, int v) { list1.add(new Object[] {key, v}); return this; }
		Item str(int key, String v) { if (v != null) list1.add(new Object[] {key, v}); return this; }
		int textLength() {
			int n = text == null ? 0 : text.length();
			for (Item c : children) n += c.textLength();
			return n;
		}
	}

	/** Builds the item tree of a page from its markup. */
	static class Page {
		final String url, serverHost; final boolean wml;
		String title;
		final List<String> images = new ArrayList<String>();
		final List<Item> top = new ArrayList<Item>();

		Page(String url, String serverHost, boolean wml) { this.url = url; this.serverHost = serverHost; this.wml = wml; }

		void build(Markup.Node root) {
			Markup.Node scope = root;
			if (wml) {
				Markup.Node card = root.find("card");
				if (card != null) {
					scope = card;
					title = card.attr("title");
				}
			} else {
				Markup.Node t = root.find("title");
				if (t != null)
					title = collapse(t.allText());
				Markup.Node body = root.find("body");
				if (body != null)
					scope = body;
			}
			for (Markup.Node n : scope.children)
				convert(n, top);
		}

		String abs(String href) {
			if (href == null) return null;
			try {
				return new URI(url).resolve(href.trim().replace(" ", "%20")).toString();
			} catch (Exception e) {
				return href;
			}
		}

		/** Appends the items for one markup node to out. */
		void convert(Markup.Node n, List<Item> out) {
			if (n.name == null) {
				String t = collapse(n.text);
				if (t.trim().length() > 0)
					out.add(new Item(true, 20, t));
				return;
			}
			String e = n.name;
			if (e.equals("br")) {
				out.add(new Item(true, 38, null));
			} else if (e.equals("img")) {
				String src = abs(n.attr("src"));
				if (src == null) return;
				int id = images.size();
				images.add(src);
				String ext = src.toLowerCase().endsWith(".gif") ? ".gif" : src.toLowerCase().matches(".*\\.jpe?g$") ? ".jpg" : ".png";
				out.add(new Item(true, 22, null).num(1, id).str(2, n.attr("alt")).str(4, "i" + id + ext));
			} else if (e.equals("a") || e.equals("anchor")) {
				Markup.Node go = n.find("go");
				if (e.equals("anchor") || (go != null && n.attr("href") == null)) {
					wmlSubmit(go, collapse(n.ownText()), out);
					return;
				}
				Item link = new Item(false, 21, null).str(3, abs(n.attr("href")));
				for (Markup.Node c : n.children) convert(c, link.children);
				if (link.children.isEmpty()) link.children.add(new Item(true, 20, abs(n.attr("href"))));
				out.add(link);
			} else if (e.equals("do")) {
				Markup.Node go = n.find("go");
				if (go != null)
					wmlSubmit(go, n.attr("label") != null ? n.attr("label") : "OK", out);
			} else if (e.equals("form")) {
				Item form = new Item(false, 8, null).str(70, abs(n.attr("action") == null ? "" : n.attr("action")))
						.str(71, n.attr("method") == null ? "get" : n.attr("method").toLowerCase());
				for (Markup.Node c : n.children) convert(c, form.children);
				out.add(form);
			} else if (e.equals("input")) {
				String type = n.attr("type") == null ? "text" : n.attr("type").toLowerCase();
				int code = type.equals("password") ? 1 : type.equals("checkbox") ? 3 : type.equals("radio") ? 4
						: type.equals("submit") ? 5 : type.equals("reset") ? 6 : type.equals("hidden") ? 8
						: type.equals("button") ? 10 : 0;
				Item in = new Item(true, 9, null).num(27, code).str(9, n.attr("name")).str(8, n.attr("value"));
				if (n.attr("checked") != null) in.num(15, 1);
				if (n.attr("maxlength") != null && n.attr("maxlength").matches("\\d+"))
					in.num(62, Integer.parseInt(n.attr("maxlength")));
				out.add(in);
			} else if (e.equals("textarea")) {
				out.add(new Item(true, 26, n.allText()).str(9, n.attr("name")));
			} else if (e.equals("select")) {
				Item sel = new Item(false, 10, null).str(9, n.attr("name")).str(8, n.attr("value"));
				for (Markup.Node o : n.all("option")) {
					String label = collapse(o.allText()).trim();
					Item opt = new Item(true, 24, label).str(8, o.attr("value") != null ? o.attr("value") : label);
					if (o.attr("selected") != null) opt.num(30, 1);
					sel.children.add(opt);
				}
				if (!sel.children.isEmpty()) out.add(sel);
			} else if (e.matches("h[1-6]")) {
				Item h = new Item(false, 5, null).num(1, e.charAt(1) - '0');
				for (Markup.Node c : n.children) convert(c, h.children);
				out.add(h);
			} else if (e.equals("script") || e.equals("style") || e.equals("head") || e.equals("title")
					|| e.equals("onevent") || e.equals("timer") || e.equals("go") || e.equals("postfield")
					|| e.equals("template") || e.equals("option")) {
				// not drawn
			} else {
				// a table (13) is drawn as the page's table: its rows (16) one a line, their cells (17) in line
				int tag = e.equals("b") || e.equals("strong") ? 30 : e.equals("i") || e.equals("em") ? 31
						: e.equals("u") ? 36 : e.equals("big") ? 32 : e.equals("small") ? 33
						: e.equals("table") ? 13 : e.equals("tr") ? 16 : e.equals("td") || e.equals("th") ? 17
						: e.equals("p") || e.equals("div") || e.equals("li")
						|| e.equals("ul") || e.equals("ol") || e.equals("center") ? 4 : 0;
				List<Item> target = out;
				Item box = null;
				if (tag != 0) {
					box = new Item(false, tag, null);
					target = box.children;
				}
				for (Markup.Node c : n.children) convert(c, target);
				if (box != null && !box.children.isEmpty()) out.add(box);
			}
		}

		/** A WML go with postfields: a form group (102) whose go (106) carries the postfields as
		 *  hidden fields; "$(var)" values are filled in by the browser from the page's inputs. */
		void wmlSubmit(Markup.Node go, String label, List<Item> out) {
			if (go == null) {
				if (label.trim().length() > 0) out.add(new Item(true, 20, label));
				return;
			}
			Item group = new Item(false, 102, null);
			Item g = new Item(false, 106, null).str(70, abs(go.attr("href")))
					.str(71, go.attr("method") == null ? "get" : go.attr("method").toLowerCase());
			for (Markup.Node pf : go.all("postfield"))
				g.children.add(new Item(true, 9, null).num(27, 8).str(9, pf.attr("name")).str(8, pf.attr("value") == null ? "" : pf.attr("value")));
			group.children.add(g);
			group.children.add(new Item(true, 20, label.trim().length() > 0 ? label : "OK"));
			out.add(group);
		}

		byte[] write() {
			Out o = new Out();
			o.i32(200);
			o.write(0);
			// header: 96 title, 97 page URL, 98 base, 99 image path, 93 image host, 14 charset
			o.write(1); o.write(1); o.optstr(null);
			List<Object[]> h = new ArrayList<Object[]>();
			h.add(new Object[] {96, title == null ? url : title});
			h.add(new Object[] {97, url});
			h.add(new Object[] {98, url});
			h.add(new Object[] {99, "/cgi-bin/pack/" + hex(url) + "/"});
			h.add(new Object[] {93, serverHost});
			h.add(new Object[] {14, "utf-8"});
			o.list(h);
			o.list(new ArrayList<Object[]>());
			List<List<Item>> cards = cards();
			for (int i = 0; i < cards.size(); i++) {
				boolean last = i == cards.size() - 1;
				o.write(2); o.write(3);
				o.i32(cards.get(i).size());
				o.optstr(null);
				List<Object[]> l1 = new ArrayList<Object[]>();
				// 100: 1 on the last card; 95 (second entry): the card's image pack under the image path
				l1.add(new Object[] {100, last ? 1 : 0});
				l1.add(new Object[] {95, (i + 1) + ".pkg"});
				o.list(l1);
				o.list(new ArrayList<Object[]>());
				for (Item it : cards.get(i)) o.item(it);
				if (!last) o.i32(200);
			}
			return o.toByteArray();
		}

		/** Cards: a long page is cut between top-level items into sections. */
		List<List<Item>> cards() {
			List<List<Item>> cards = new ArrayList<List<Item>>();
			List<Item> card = new ArrayList<Item>();
			int size = 0;
			for (Item it : top) {
				if (size > 0 && size + it.textLength() > CARD_TEXT) {
					cards.add(card);
					card = new ArrayList<Item>();
					size = 0;
				}
				card.add(it);
				size += it.textLength();
			}
			cards.add(card);
			return cards;
		}

		/** The ids of the images (leaf 22, key 1) in the n-th card (from 1); none past the last card. */
		List<Integer> cardImages(int n) {
			List<Integer> ids = new ArrayList<Integer>();
			List<List<Item>> cards = cards();
			if (n >= 1 && n <= cards.size())
				for (Item it : cards.get(n - 1)) imageIds(it, ids);
			return ids;
		}

		private static void imageIds(Item it, List<Integer> ids) {
			if (it.leaf && it.code == 22) ids.add((Integer) it.list1.get(0)[1]);
			for (Item c : it.children) imageIds(c, ids);
		}
	}

	static String collapse(String s) {
		return s == null ? "" : s.replaceAll("[\\s\\u00a0]+", " ");
	}

	/** Writer of the little-endian page format. */
	static class Out extends ByteArrayOutputStream {
		void i32(int v) { write(v); write(v >> 8); write(v >> 16); write(v >>> 24); }
		void str(String s) {
			try {
				byte[] b = s.getBytes("UTF-8");
				i32(b.length);
				write(b, 0, b.length);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		void optstr(String s) {
			if (s == null) write(1);
			else { write(2); str(s); }
		}
		void list(List<Object[]> l) {
			i32(l.size());
			for (Object[] kv : l) {
				write((Integer) kv[0]);
				if (kv[1] instanceof Integer) { write(1); i32((Integer) kv[1]); }
				else { write(2); str((String) kv[1]); }
			}
		}
		/** An image record of a pack: id, type, size, bytes. */
		void record(Object[] img) {
			byte[] b = (byte[]) img[2];
			i32((Integer) img[0]); i32((Integer) img[1]); i32(b.length);
			write(b, 0, b.length);
		}
		void item(Item it) {
			if (it.leaf) {
				write(1); write(it.code); optstr(it.text);
				list(it.list1); list(new ArrayList<Object[]>());
			} else {
				write(2); write(it.code); i32(it.children.size()); optstr(null);
				list(it.list1); list(new ArrayList<Object[]>());
				for (Item c : it.children) item(c);
			}
		}
	}

	/** A forgiving tag-soup reader for WML and HTML: elements, attributes, text and entities. */
	static class Markup {
		static class Node {
			final String name; String text; final Map<String, String> attrs = new HashMap<String, String>();
			final List<Node> children = new ArrayList<Node>(); Node parent;
			Node(String name) { this.name = name; }
			String attr(String k) { return attrs.get(k); }
			Node find(String n) {
				for (Node c : children) {
					if (n.equals(c.name)) return c;
					Node f = c.find(n);
					if (f != null) return f;
				}
				return null;
			}
			List<Node> all(String n) {
				List<Node> r = new ArrayList<Node>();
				for (Node c : children) {
					if (n.equals(c.name)) r.add(c);
					r.addAll(c.all(n));
				}
				return r;
			}
			String allText() {
				if (name == null) return text;
				StringBuilder b = new StringBuilder();
				for (Node c : children) b.append(c.allText());
				return b.toString();
			}
			/** Text outside child elements (an anchor's label beside its go). */
			String ownText() {
				StringBuilder b = new StringBuilder();
				for (Node c : children) if (c.name == null) b.append(c.text);
				return b.toString();
			}
		}

		static final String VOID = " br img input hr meta link postfield setvar timer option ";
		static final String RAW = " script style ";

		static Node parse(String s) {
			Node root = new Node("#root");
			Node cur = root;
			int i = 0, n = s.length();
			while (i < n) {
				int lt = s.indexOf('<', i);
				if (lt < 0) lt = n;
				if (lt > i) cur = text(cur, s.substring(i, lt));
				if (lt >= n) break;
				if (s.startsWith("<!--", lt)) {
					int end = s.indexOf("-->", lt + 4);
					i = end < 0 ? n : end + 3;
				} else if (s.startsWith("<!", lt) || s.startsWith("<?", lt)) {
					int end = s.indexOf('>', lt);
					i = end < 0 ? n : end + 1;
				} else if (s.startsWith("</", lt)) {
					int end = s.indexOf('>', lt);
					String name = s.substring(lt + 2, end < 0 ? n : end).trim().toLowerCase();
					for (Node x = cur; x != root; x = x.parent)
						if (name.equals(x.name)) { cur = x.parent; break; }
					i = end < 0 ? n : end + 1;
				} else {
					int j = lt + 1;
					while (j < n && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != '>' && s.charAt(j) != '/') j++;
					String name = s.substring(lt + 1, j).toLowerCase();
					if (name.length() == 0) { cur = text(cur, "<"); i = lt + 1; continue; }
					Node el = new Node(name);
					boolean selfClose = false;
					while (j < n && s.charAt(j) != '>') {
						char c = s.charAt(j);
						if (c == '/') { selfClose = true; j++; continue; }
						if (Character.isWhitespace(c)) { j++; continue; }
						int k = j;
						while (k < n && s.charAt(k) != '=' && s.charAt(k) != '>' && !Character.isWhitespace(s.charAt(k)) && s.charAt(k) != '/') k++;
						String an = s.substring(j, k).toLowerCase();
						while (k < n && Character.isWhitespace(s.charAt(k))) k++;
						String av = "";
						if (k < n && s.charAt(k) == '=') {
							k++;
							while (k < n && Character.isWhitespace(s.charAt(k))) k++;
							if (k < n && (s.charAt(k) == '"' || s.charAt(k) == '\'')) {
								char q = s.charAt(k);
								int e = s.indexOf(q, k + 1);
								if (e < 0) e = n;
								av = s.substring(k + 1, e);
								k = e + 1;
							} else {
								int e = k;
								while (e < n && !Character.isWhitespace(s.charAt(e)) && s.charAt(e) != '>') e++;
								av = s.substring(k, e);
								k = e;
							}
						}
						selfClose = false;
						el.attrs.put(an, entities(av));
						j = k;
					}
					i = j < n ? j + 1 : n;
					if (name.equals("option")) {
						// an option holds only its text, up to the next tag
						for (Node x = cur; x != root; x = x.parent)
							if ("option".equals(x.name)) { cur = x.parent; break; }
						el.parent = cur;
						cur.children.add(el);
						int end = s.indexOf('<', i);
						if (end < 0) end = n;
						Node t = new Node(null);
						t.text = entities(s.substring(i, end));
						t.parent = el;
						el.children.add(t);
						i = end;
						continue;
					}
					el.parent = cur;
					cur.children.add(el);
					if (RAW.indexOf(" " + name + " ") >= 0) {
						int end = s.toLowerCase().indexOf("</" + name, i);
						i = end < 0 ? n : end;
					} else if (!selfClose && VOID.indexOf(" " + name + " ") < 0) {
						cur = el;
					}
				}
			}
			return root;
		}

		private static Node text(Node cur, String raw) {
			Node t = new Node(null);
			t.text = entities(raw);
			t.parent = cur;
			cur.children.add(t);
			return cur;
		}

		static String entities(String s) {
			if (s.indexOf('&') < 0) return s;
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				int semi = c == '&' ? s.indexOf(';', i) : -1;
				if (semi > i && semi - i <= 10) {
					String e = s.substring(i + 1, semi);
					String r = null;
					if (e.equals("amp")) r = "&";
					else if (e.equals("lt")) r = "<";
					else if (e.equals("gt")) r = ">";
					else if (e.equals("quot")) r = "\"";
					else if (e.equals("apos")) r = "'";
					else if (e.equals("nbsp")) r = "\u00a0";
					else if (e.startsWith("#x") || e.startsWith("#X")) {
						try { r = String.valueOf((char) Integer.parseInt(e.substring(2), 16)); } catch (NumberFormatException x) { }
					} else if (e.startsWith("#")) {
						try { r = String.valueOf((char) Integer.parseInt(e.substring(1))); } catch (NumberFormatException x) { }
					}
					if (r != null) { b.append(r); i = semi; continue; }
				}
				b.append(c);
			}
			return b.toString();
		}
	}
}
