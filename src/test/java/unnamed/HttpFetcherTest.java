/*
 * Exercises HttpFetcher and ProfileLoader against one ReplacementServer, held in a static field.
 * The server is started before the first test and stopped after the last. Plain fetches go through
 * openStream and are drained by read. The range test instead queues its request with submitRequest
 * and blocks the JUnit thread on a monitor until a StreamHandler callback reports the end. Cookies
 * live in HttpFetcher's static store, which every instance shares.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Phone;
import xbserver.ReplacementServer;

/**
 * HttpFetcher (through MicroEmulator's HttpConnection, which works in a plain JVM) against the
 * replacement server on a free loopback port, reached as an HTTP proxy for the fixed host names.
 */
public class HttpFetcherTest {

	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Phone.serve();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Copies until read returns 0 or less (end of stream gives -1), then closes the stream. It
	 * decodes all gathered bytes at once as UTF-8, so a character split across two 1024-byte
	 * chunks still decodes whole.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	@Test
	public void followsRedirectToFinalUrl() throws Exception {
		HttpFetcher f = new HttpFetcher();
		InputStream in = f.openStream("http://site.example/redirect?to=/news.wml", "GET", null, null, null, null);
		assertNotNull(in);
		assertEquals("http://site.example/news.wml", f.getLastUrl());
		assertTrue(read(in).indexOf("<card id=\"news\"") > 0);
	}

	@Test
	public void gzipReplyIsUnzippedAndTapKeepsRawBytes() throws Exception {
		HttpFetcher f = new HttpFetcher();
		ByteArrayOutputStream tap = new ByteArrayOutputStream();
		// The last argument is a tap that receives the body as it came over the wire, before it is
		// unzipped.
		InputStream in = f.openStream("http://site.example/index.html", "GET",
				new KeyValue[] { new KeyValue("Accept-Encoding", "gzip") }, null, null, tap);
		assertNotNull(in);
		assertEquals("gzip", f.getResponseHeader("content-encoding"));
		assertTrue(read(in).startsWith("<html>"));
		byte[] raw = tap.toByteArray();
		// 0x1f 0x8b are the gzip magic bytes. Masking with 0xff turns the signed byte into 0..255,
		// so 0x8b compares as 139 instead of -117.
		assertEquals(0x1f, raw[0] & 0xff);
		assertEquals(0x8b, raw[1] & 0xff);
	}

	@Test
	public void cookieIsKeptAndSentBack() throws Exception {
		// The two fetchers below share the static cookie store. Clearing it first makes the server
		// see a first visit; the cookie set on that reply is then sent back, and the count reaches
		// 2.
		HttpFetcher.clearCookies();
		assertTrue(read(new HttpFetcher().openStream("http://site.example/index.wml", "GET", null, null, null, null))
				.indexOf("Visit 1.") > 0);
		assertTrue(read(new HttpFetcher().openStream("http://site.example/index.wml", "GET", null, null, null, null))
				.indexOf("Visit 2.") > 0);
	}

	@Test
	public void queuedRangeRequestIsAnswered206() throws Exception {
		// One-element arrays let the anonymous handler hand results back, since it can only
		// capture final locals; done also serves as the monitor.
		final int[] status = { -1 };
		final Hashtable[] headers = new Hashtable[1];
		final String[] location = new String[1];
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final boolean[] done = new boolean[1];
		StreamHandler handler = new StreamHandler() {
			public boolean onRequest(int code, Hashtable h, int slot, int id, String url) {
				status[0] = code;
				headers[0] = h;
				location[0] = url;
				return true;
			}
			public void onTimestamp(int slot, int id, long time) {
			}
			public void onData(byte[] b, int length, int slot, int id) {
				data.write(b, 0, length);
			}
			public void onStatus(int slot, int id) {
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
			public void onProgress(int slot, int id) {
			}
			public void onRange(int code, int slot, int id) {
				onStatus(slot, id);
			}
		};
		HttpFetcher f = new HttpFetcher();
		int[] id = new int[1];
		assertTrue(f.submitRequest(id, "http://site.example/files/sample.zip", "Get",
				new KeyValue[] { new KeyValue("Range", "bytes=0-1") }, null, null, handler));
		// Waits at most 10 seconds, in 500 ms slices, rechecking the flag under the lock so a
		// signal sent before wait starts is not missed. On timeout status stays -1 and the
		// assertions fail.
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end)
				done.wait(500);
		}
		long total = new File("stubs/xbserver/data/site/files/sample.zip").length();
		assertEquals(206, status[0]);
		assertEquals("http://site.example/files/sample.zip", location[0]);
		assertEquals("bytes 0-1/" + total, headerOf(headers[0], "Content-Range"));
		assertEquals("bytes", headerOf(headers[0], "Accept-Ranges"));
		// bytes=0-1 asks for two bytes, and a zip file starts with PK. ISO-8859-1 maps each byte
		// to one char.
		assertEquals("PK", new String(data.toByteArray(), "ISO-8859-1"));
	}

	/**
	 * Matches header names case-insensitively, because the keys keep whatever case the reply used.
	 * Returns null when no key matches.
	 */
	private static String headerOf(Hashtable h, String name) {
		for (java.util.Enumeration e = h.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.equalsIgnoreCase(name))
				return (String) h.get(k);
		}
		return null;
	}

	/** ProfileLoader saves what it read through BrowserUtils, which needs Platform set up with a MIDlet. */
	@Test
	public void profileLoaderReadsRegistrationReply() {
		Platform.init(new javax.microedition.midlet.MIDlet() {
			protected void startApp() {
			}
			protected void pauseApp() {
			}
			protected void destroyApp(boolean unconditional) {
			}
		});
		// run is called directly, so loading and parsing finish on the test thread before the
		// assertions.
		ProfileLoader loader = new ProfileLoader("http://server.example/xmedia/check.php?s=1.2.0&n=23&a=1&u=0&i=x&al=0&bn=7", null);
		loader.run();
		assertTrue(loader.resultOk);
		assertTrue(ProfileLoader.getErrorCode() >= 10001);
		assertEquals(3, loader.keywords.count);
		assertEquals("\u041a\u043d\u0438\u0433\u0438", loader.keywords.keys[0]);
		assertEquals("http://site.example/books.html", loader.keywords.values[0]);
		assertEquals(3, loader.navigation.cityCount);
		assertEquals("\u0421\u0430\u0439\u0442", loader.navigation.cities[0].text);
		assertEquals(3, loader.navigation.cities[0].selectedIndex);
		assertEquals("http://site.example/index.wml", loader.navigation.cities[0].values[0]);
		assertEquals(1, loader.navigation.cities[0].header.count);
		assertEquals(2, loader.navigation.cities[0].header.days[0].visitCount);
		assertEquals(-1, loader.profileInfo.index);
		assertEquals(-1, loader.statusCode);
	}
}
