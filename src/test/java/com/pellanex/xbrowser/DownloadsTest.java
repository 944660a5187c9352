/*
 * Tests the download manager in name order against the stub site, each test starting on the screen
 * and files the one before left. start places a Relay between the browser and the stub server, so
 * tests can list the Range requests per path and stall one reply after a set number of body bytes;
 * it also wraps the emulated Device to log vibrations. A held reply lets a download be paused at
 * an exact byte count. Its .cfg state is then checked, survives Phone.restart, and the resumed
 * Range must start at that byte. Helpers read private fields reflectively and poll through
 * Phone.waitFor, since keys act asynchronously.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import testsupport.Phone;
import unnamed.BrowserSettings;
import unnamed.ComponentPanel;
import unnamed.DownloadManager;
import unnamed.FileDialog;
import unnamed.ObjectList;
import unnamed.TransitionScreen;
import unnamed.ViewDefaults;

/**
 * Downloads and files: two files from the small site (sample.zip saved straight away in
 * 10 kB slices, photo.png through the file dialog, paused, carried over a restart and resumed by
 * Range), the download manager's lists, info, delete, the picture viewer and the completion alert.
 * Also a file of over a hundred slices, the rows in both orientations, JPEGs in their shape.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadsTest {

	/**
	 * The stub server's files; site() reads from here the bytes each saved file must equal.
	 */
	static final File SITE = new File("stubs/xbserver/data/site");

	/**
	 * Shared by all tests; its heads list keeps every request of the run.
	 */
	static Relay relay;

	static File downloads;

	/**
	 * Durations passed to vibrate; synchronized because the writes and the test's reads may come
	 * from different threads.
	 */
	static final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		downloads = new File(Phone.home, ".microemulator/filesystem/c:/other/go_java/downloads");
		// Every request now passes a relay that records it and can hold a reply halfway.
		relay = new Relay(Phone.server.port());
		System.setProperty("http.proxyPort", String.valueOf(relay.port()));
		final Device device = DeviceFactory.getDevice();
		// Every Device call still goes to the original device; vibrate first logs its duration
		// argument, the 500 that a_ waits for.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("vibrate"))
							vibrations.add((Integer) args[0]);
						return m.invoke(device, args);
					}
				}));
		Phone.waitForScreen(BrowserScreen.class, 30000);
		// The setting "Разделить по" at 10 kB, as the settings screen stores it.
		if (BrowserSettings.profile == null) {
			BrowserSettings.profile = new ViewDefaults();
			BrowserSettings.profile.reset();
		}
		// Slices of 10 kB, that is 10240 bytes per Range request, as a_ shows.
		BrowserSettings.profile.maxSize = 10;
	}

	@Test
	public void a_saveLinkIsWrittenInRangeSlices() throws Exception {
		BrowserSettings.connectionMode = 1; // "Уведомл. о загруз": vibration
		openFilesPage();
		focusLink("sample.zip");
		quickMenu('4'); // "Сохр. файл"
		final File zip = new File(downloads, "sample.zip");
		waitForBytes(zip, site("files/sample.zip"));
		// The .cfg file holds a download's progress and is gone once the file is whole.
		assertFalse(new File(downloads, "sample.zip.cfg").exists());
		// A probe for the length, then one Range request per 10240-byte slice.
		assertEquals("[bytes=0-1, bytes=0-10239, bytes=10240-13209]", relay.ranges("/files/sample.zip").toString());
		Phone.waitFor("the completion alert", new Phone.Check() {
			public boolean ok() {
				// Vibration mode signals the finish as a vibrate(500) call.
				return vibrations.contains(500);
			}
		}, 5000);
	}

	@Test
	public void b_saveThroughFileDialogPauseAndKeepOverRestart() throws Exception {
		BrowserSettings.profile.offset = 1; // "Подтв. путь файла": ask
		// The first ranged reply for photo.png stops after 100 body bytes; the bytes=0-1 length
		// probe is never held.
		relay.holdAfter("/img/photo.png", 100);
		focusLink("photo.png");
		quickMenu('4');
		Phone.waitFor("the file dialog", new Phone.Check() {
			public boolean ok() {
				return FileDialog.getInstance() != null && FileDialog.getInstance().isShown();
			}
		}, 5000);
		// The dialog proposes the link's file name in the downloads folder.
		assertEquals("file:///c:/other/go_java/downloads/photo.png", FileDialog.getInstance().getFullPath());
		Phone.press(Phone.SOFT_LEFT); // "Сохран."
		// Returns once the relay has passed the 100 bytes and stalled.
		relay.waitHeld(10000);

		// The download shows exactly 100 bytes while the reply is held, and FIRE pauses it there.
		final ItemInfoView row = pausedAt("photo.png", 100);
		// Releasing only lets the held relay thread close its connection; the rest of that reply
		// is never sent.
		relay.release();
		String cfg = new String(Files.readAllBytes(new File(downloads, "photo.png.cfg").toPath()), "UTF-8");
		int length = site("img/photo.png").length;
		// The .cfg records the total length and one slice from 0 to the last byte with 100 bytes
		// done; a 5000-byte picture, for example, would give "0/4999/100".
		assertTrue(cfg, cfg.contains("Range:1\nTotalLength:" + length + "\n") && cfg.contains("Slice:\n0/" + (length - 1) + "/100\n"));

		// After the restart the paused download must be found again from its .cfg.
		Phone.restart();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		closeInputPanel();
		openDownloads();
		final ItemInfoView again = new ItemInfoView((DownloadScreen) Phone.screen(), true, 0);
		assertTrue(again.name().endsWith("photo.png"));
		Phone.press(Phone.FIRE); // resume
		waitForBytes(new File(downloads, "photo.png"), site("img/photo.png"));
		List<String> ranges = relay.ranges("/img/photo.png");
		// The resumed request asks only for the bytes after the 100 already on disk.
		assertEquals("bytes=100-" + (length - 1), ranges.get(ranges.size() - 1));
		Phone.waitFor("the row in the done list", new Phone.Check() {
			public boolean ok() {
				// Once the file is whole, its row appears first in the done list.
				return new ItemInfoView((DownloadScreen) Phone.screen(), false, 0).name().endsWith("photo.png");
			}
		}, 5000);
	}

	@Test
	public void c_doneListOpensPictureAndInfo() throws Exception {
		Phone.press(Phone.RIGHT); // done list: photo.png, sample.zip
		Phone.pause(500);
		Phone.press(Phone.FIRE);
		// FIRE on a picture opens the viewer as a TransitionScreen popup.
		TransitionScreen viewer = (TransitionScreen) popup(TransitionScreen.class);
		assertTrue(viewer != null);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the viewer to close", new Phone.Check() {
			public boolean ok() throws Exception {
				return popup(TransitionScreen.class) == null;
			}
		}, 5000);
		quickMenu('5'); // "Инфо"
		// Info shows as a QuestionDialog popup.
		assertTrue(popup(unnamed.QuestionDialog.class) != null);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void d_deleteWithTheFile() throws Exception {
		Phone.press(Phone.DOWN); // sample.zip
		quickMenu('1'); // "Удалить"
		// Focus goes up to the box that also deletes the file; FIRE ticks it and the left soft key
		// confirms.
		Phone.press(Phone.UP); // the "files too" box
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the file to go", new Phone.Check() {
			public boolean ok() {
				return !new File(downloads, "sample.zip").exists();
			}
		}, 5000);
		// The record for the address is gone as well, while the other download's file is kept.
		assertEquals(-1, DownloadManager.getInstance().indexOfRecord("http://site.example/files/sample.zip"));
		assertTrue(new File(downloads, "photo.png").exists());
	}

	@Test
	public void e_openFolderBrowseAndDelete() throws Exception {
		quickMenu('4'); // "Открыть папку" on photo.png
		Phone.waitFor("the folder dialog", new Phone.Check() {
			public boolean ok() {
				return FileDialog.getInstance() != null && FileDialog.getInstance().isShown();
			}
		}, 5000);
		// The folder holds only the parent entry and photo.png, since sample.zip was deleted with
		// its file.
		assertEquals("[.., photo.png]", folderList().toString());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT_LEFT); // "Удалить"
		Phone.press(Phone.SOFT_LEFT); // confirmed
		Phone.waitFor("photo.png to go", new Phone.Check() {
			public boolean ok() {
				return !new File(downloads, "photo.png").exists();
			}
		}, 5000);
		// Back to the ".." row before climbing.
		Phone.press(Phone.UP);
		for (int i = 0; i < 4; i++) // ".." out of downloads, go_java, other and c:
			Phone.press(Phone.FIRE);
		// Sorted, since only the set of roots matters, not the order in which they are listed.
		assertEquals("[c, e]", new java.util.TreeSet<String>(folderList()).toString());
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void f_bigFileGoesOnPastTwentySlices() throws Exception {
		// 1 MB in 10 kB slices: over a hundred requests, five times the request slots.
		final File big = new File(SITE, "files/big.bin");
		// A fixed seed gives the same 1 MB every run, written into the site folder so the stub
		// server serves it; 1048576 bytes in 10240-byte slices make 103 slices.
		byte[] bytes = new byte[1 << 20];
		new java.util.Random(15).nextBytes(bytes);
		Files.write(big.toPath(), bytes);
		// Also deleted at exit in case the test fails before the delete at its end.
		big.deleteOnExit();
		BrowserSettings.profile.offset = 0;
		BrowserSettings.profile.maxSize = 10;
		// Stalls the first slice after 5000 bytes.
		relay.holdAfter("/files/big.bin", 5000);
		Phone.press(Phone.SOFT_RIGHT); // out of the download manager
		Phone.waitForScreen(BrowserScreen.class, 5000);
		openFilesPage();
		focusLink("big.bin");
		quickMenu('4');
		relay.waitHeld(10000);
		final ItemInfoView row = pausedAt("big.bin", 5000);
		relay.release();
		// The number of requests sent so far, so the first request after resuming can be picked
		// out by its index.
		int sent = relay.ranges("/files/big.bin").size();
		Phone.press(Phone.FIRE); // resume
		final File saved = new File(downloads, "big.bin");
		Phone.waitFor("big.bin whole", new Phone.Check() {
			public boolean ok() throws Exception {
				// The .cfg is removed only when the download completes; the wait allows 120 s for
				// the 103 slices.
				return !new File(downloads, "big.bin.cfg").exists();
			}
		}, 120000);
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		// Resuming finishes the first slice, from byte 5000 to its end at 10239.
		assertEquals("bytes=5000-10239", relay.ranges("/files/big.bin").get(sent));
		// every request slot is free again, the probe's too
		assertEquals("[]", used().toString());
		big.delete();
	}

	@Test
	public void g_rowsFitTheScreenBothWays() throws Exception {
		rowsFit(240);
		XBrowser.setPortraitLandscapeMode(4098); // turned, as the setting "Экран" does
		// The finally turns the screen back even if the turned check fails, so later tests see the
		// 240-wide screen.
		try {
			rowsFit(320);
		} finally {
			XBrowser.setPortraitLandscapeMode(4097);
		}
		rowsFit(240);
	}

	@Test
	public void h_jpegPicturesKeepTheirShape() throws Exception {
		Phone.press(Phone.SOFT_RIGHT); // back to the files page, on big.bin
		Phone.waitForScreen(BrowserScreen.class, 5000);
		for (String name : new String[] { "wide.jpg", "tall.jpg" }) {
			focusLink(name);
			quickMenu('4');
			// Each picture is saved straight away, since offset is still 0 from f_.
			waitForBytes(new File(downloads, name), site("img/" + name));
		}
		openDownloads();
		Phone.press(Phone.RIGHT); // done list: tall.jpg, wide.jpg, ...
		Phone.pause(500);
		// The newest row comes first: tall.jpg opens at 300x400, then DOWN moves to wide.jpg at
		// 400x300.
		for (String size : new String[] { "300x400", "400x300" }) {
			Phone.press(Phone.FIRE);
			TransitionScreen viewer = (TransitionScreen) popup(TransitionScreen.class);
			unnamed.BitmapImage picture = (unnamed.BitmapImage) Phone.field(viewer, "image");
			// The viewer's bitmap must keep each file's source width and height.
			assertEquals(size, picture.getSourceWidth() + "x" + picture.getSourceHeight());
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitFor("the viewer to close", new Phone.Check() {
				public boolean ok() throws Exception {
					return popup(TransitionScreen.class) == null;
				}
			}, 5000);
			Phone.press(Phone.DOWN);
		}
	}

	/** Each row of both lists lies within the screen, so its icon and its sizes at the ends show. */
	static void rowsFit(final int width) throws Exception {
		Phone.waitFor("the screen " + width + " wide", new Phone.Check() {
			public boolean ok() {
				// Waits for the screen to take the given width after a turn, then half a second
				// for the rows to lay out.
				return Phone.screen().getWidth() == width;
			}
		}, 5000);
		Phone.pause(500);
		for (String name : new String[] { "downloadingList", "downloadedList" }) {
			unnamed.ListContainer list = (unnamed.ListContainer) Phone.field(Phone.screen(), DownloadScreen.class, name);
			for (int i = 0; i < list.getComponentCount(); i++) {
				unnamed.Widget row = list.getComponent(i);
				// A row must start at or right of 0 and end at or before the width; on a 240-wide
				// screen a row at x 0 that is 240 wide passes, and one 241 wide fails.
				assertTrue(name + " row " + i + " at " + row.x + ", " + row.getWidth() + " wide",
						row.x >= 0 && row.x + row.getWidth() <= width);
			}
		}
	}

	static List<Integer> used() throws Exception {
		Class pool = Class.forName("unnamed.RequestPool");
		// A null object reads RequestPool's static instance, whose slotUsed array marks the busy
		// slots.
		boolean[] slots = (boolean[]) Phone.field(Phone.field(null, pool, "instance"), pool, "slotUsed");
		List<Integer> used = new ArrayList<Integer>();
		for (int i = 0; i < slots.length; i++)
			if (slots[i])
				used.add(i);
		// The indices of slots still taken; f_ expects none.
		return used;
	}

	static List<String> folderList() throws Exception {
		unnamed.ListContainer list = (unnamed.ListContainer) Phone.field(FileDialog.getInstance(), FileDialog.class, "fileList");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getComponentCount(); i++) {
			// Each row's url field, so the parent row reads "..".
			names.add(String.valueOf(Phone.field(list.getComponent(i), "url")));
		}
		return names;
	}

	// ---------- helpers ----------

	static byte[] site(String path) throws Exception {
		return Files.readAllBytes(new File(SITE, path).toPath());
	}

	static void openFilesPage() throws Exception {
		Phone.open("http://site.example/files.html", new Phone.Check() {
			public boolean ok() {
				// The page counts as loaded once its focused link is sample.zip.
				return focusedLink().endsWith("sample.zip");
			}
		});
		Phone.pause(1000);
		closeInputPanel();
	}

	/** Key 1 opens the quick menu; a digit picks its entry. */
	static void quickMenu(char entry) throws Exception {
		Phone.press('1');
		Phone.waitFor("the quick menu", new Phone.Check() {
			public boolean ok() throws Exception {
				// Waits until the tab menu's class is among the screen's popups, then 300 ms, so
				// the entry key reaches the open menu.
				return popup(BrowserUi.tabMenu.getClass()) != null;
			}
		}, 5000);
		Phone.pause(300);
		Phone.press(entry);
	}

	/** The home page's address field leaves its input panel up; its right soft key closes it. */
	static void closeInputPanel() throws Exception {
		// Does nothing when no input panel is up.
		if (popup(unnamed.PinyinPanel.class) != null)
			Phone.press(Phone.SOFT_RIGHT);
	}

	static String focusedLink() {
		unnamed.Widget w = XBrowser.self.scrBrowser.homeScreen.getCurrentTab().getPageView().getFocusedItem();
		// Widgets that are not Checkable yield "", which no file name ends with.
		return w instanceof unnamed.Checkable ? String.valueOf(((unnamed.Checkable) w).getLabel()) : "";
	}

	static void focusLink(String name) throws Exception {
		// At most five DOWN presses; the assert then reports what is focused instead.
		for (int i = 0; i < 5 && !focusedLink().endsWith(name); i++)
			Phone.press(Phone.DOWN);
		assertTrue(focusedLink(), focusedLink().endsWith(name));
	}

	/** The first row of the download list, paused with the FIRE key once it holds this many bytes. */
	static ItemInfoView pausedAt(String name, final long bytes) throws Exception {
		openDownloads();
		final ItemInfoView row = new ItemInfoView((DownloadScreen) Phone.screen(), true, 0);
		assertTrue(row.name().endsWith(name));
		Phone.waitFor(bytes + " bytes", new Phone.Check() {
			public boolean ok() {
				// The relay holds the reply at exactly this count, so waiting for equality is
				// stable before pausing.
				return row.task() != null && row.task().getDownloadedBytes() == bytes;
			}
		}, 5000);
		Phone.press(Phone.FIRE); // pause
		// Right after FIRE the task state must read 2.
		assertEquals(2, row.task().getState());
		return row;
	}

	static void openDownloads() throws Exception {
		Phone.type("#7"); // "Загрузчик"
		Phone.waitForScreen(DownloadScreen.class, 10000);
		// The 1.5 s wait lets the first-visit help appear before it is checked and dismissed.
		Phone.pause(1500);
		if (popup(unnamed.HelpScreen.class) != null)
			Phone.press(Phone.SOFT_RIGHT);
	}

	static Object popup(Class type) throws Exception {
		// The current screen's stack of overlays; returns the first one of the given type, or
		// null.
		ObjectList l = (ObjectList) Phone.field(Phone.screen(), ComponentPanel.class, "screens");
		for (int i = 0; i < l.size(); i++)
			if (type.isInstance(l.get(i)))
				return l.get(i);
		return null;
	}

	static void waitForBytes(final File file, final byte[] expected) throws Exception {
		Phone.waitFor(file.getName() + " with the server's bytes", new Phone.Check() {
			public boolean ok() throws Exception {
				// Polls up to 15 s until the file exists and equals the expected bytes; the final
				// assert gives a byte-level failure message if it never does.
				return file.isFile() && java.util.Arrays.equals(expected, Files.readAllBytes(file.toPath()));
			}
		}, 15000);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
	}

	/** One row of the download screen's downloading (or done) list. */
	static class ItemInfoView {
		/**
		 * Read from the row widget; name and task come from its summary and thumbnail fields.
		 */
		final unnamed.ItemInfo info;

		ItemInfoView(DownloadScreen screen, boolean downloading, int index) {
			try {
				unnamed.ListContainer list = (unnamed.ListContainer) Phone.field(screen, DownloadScreen.class, downloading ? "downloadingList" : "downloadedList");
				unnamed.Widget w = list.getComponent(index);
				// Downloading rows and done rows are different widget classes with their own
				// getters.
				info = downloading ? DownloadItemView.getDownload((DownloadItemView) w) : FileItem.getEntry((FileItem) w);
			} catch (Exception e) {
				// Reflection failures become unchecked, so the view can be built inside checks
				// whose ok declares no exceptions.
				throw new AssertionError(e);
			}
		}

		String name() {
			return info.summary;
		}

		unnamed.DownloadTask task() {
			return info.thumbnail;
		}
	}

	/**
	 * A loopback HTTP proxy in front of the replacement server: it records each request head and,
	 * when asked, passes only the first bytes of one ranged reply's body and holds the rest.
	 */
	static class Relay {
		/**
		 * Bound to a free loopback port, with a backlog of 50.
		 */
		final ServerSocket socket;
		final int upstream;
		final List<String> heads = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * holdPath is cleared once a reply is chosen, so one hold affects only one request; held
		 * and released are guarded by the relay's monitor.
		 */
		String holdPath;
		int holdBytes;
		boolean held, released;

		Relay(int upstream) throws Exception {
			this.upstream = upstream;
			socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread t = new Thread() {
				public void run() {
					while (true) {
						try {
							final Socket c = socket.accept();
							new Thread() {
								public void run() {
									serve(c);
								}
							}.start();
						} catch (Exception e) {
							// accept fails once the socket can no longer accept, which ends the
							// loop.
							return;
						}
					}
				}
			};
			// Daemon, so the accept thread does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}

		int port() {
			return socket.getLocalPort();
		}

		synchronized void holdAfter(String path, int bytes) {
			holdPath = path;
			holdBytes = bytes;
			// Resets both flags so a new hold waits for its own release.
			held = released = false;
		}

		synchronized void waitHeld(long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			// wait gives up the monitor, letting serve set held and notify; after ms the loop
			// stops and the assert fails.
			while (!held && System.currentTimeMillis() < end)
				wait(100);
			assertTrue("a held reply", held);
		}

		synchronized void release() {
			released = true;
			notifyAll();
		}

		/** The Range headers of the requests for a path, in order. */
		List<String> ranges(String path) {
			List<String> out = new ArrayList<String>();
			synchronized (heads) {
				for (String h : heads) {
					// Only the request line, up to the first \r, is matched against the path.
					if (h.substring(0, h.indexOf('\r')).contains(path)) {
						int i = h.indexOf("\r\nRange: ");
						// "\r\nRange: " is 9 characters, so the value runs from i+9 to the line's
						// \r: "Range: bytes=0-1" gives "bytes=0-1", and a request without Range
						// gives "".
						out.add(i < 0 ? "" : h.substring(i + 9, h.indexOf('\r', i + 2)));
					}
				}
			}
			return out;
		}

		void serve(Socket client) {
			try {
				InputStream in = client.getInputStream();
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				// Reads the request head byte by byte; n counts progress through \r\n\r\n, so
				// "\r\n\r\n" takes it to 1, 2, 3, 4, and a \r out of step restarts at 1, so
				// "\r\r\n\r\n" still ends the head.
				for (int c, n = 0; n < 4 && (c = in.read()) >= 0;) {
					head.write(c);
					n = (c == (n % 2 == 0 ? '\r' : '\n')) ? n + 1 : (c == '\r' ? 1 : 0);
				}
				// ISO-8859-1 maps each byte to one char, so string offsets match the bytes.
				String text = head.toString("ISO-8859-1");
				heads.add(text);
				boolean hold;
				synchronized (this) {
					// Only a ranged request for the held path that is not the bytes=0-1 probe is
					// held; clearing holdPath under the lock leaves later requests, including a
					// concurrent second one, unheld.
					hold = holdPath != null && text.substring(0, text.indexOf('\r')).contains(holdPath)
							&& text.contains("\r\nRange: ") && !text.contains("bytes=0-1\r");
					if (hold)
						holdPath = null;
				}
				final Socket up = new Socket(InetAddress.getLoopbackAddress(), upstream);
				// The head is forwarded as read, so the stub server sees the request unchanged.
				up.getOutputStream().write(head.toByteArray());
				final InputStream cin = in;
				// Pumps any further client bytes upstream on its own thread while this thread
				// copies the reply.
				new Thread() {
					public void run() {
						try {
							byte[] b = new byte[4096];
							for (int n; (n = cin.read(b)) > 0;)
								up.getOutputStream().write(b, 0, n);
						} catch (Exception e) {
						}
					}
				}.start();
				InputStream uin = up.getInputStream();
				OutputStream out = new java.io.BufferedOutputStream(client.getOutputStream());
				int state = 0, body = 0;
				for (int c; (c = uin.read()) >= 0;) {
					out.write(c);
					// Flushes whenever no more reply bytes are waiting, so the browser gets data
					// as it arrives while bulk reads stay buffered.
					if (uin.available() == 0)
						out.flush();
					if (state < 4) {
						// The same head-end tracking, applied to the reply; once state reaches 4
						// it stays there and each later byte counts as body.
						state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
					} else if (hold && ++body == holdBytes) {
						out.flush();
						synchronized (this) {
							held = true;
							notifyAll();
							while (!released)
								wait();
						}
						break;
					}
				}
				// Closing both sockets ends the reply, so a held reply ends short.
				out.flush();
				up.close();
				client.close();
			} catch (Exception e) {
				// On any failure the client connection is closed, so the browser is not left
				// waiting.
				try {
					client.close();
				} catch (Exception e2) {
				}
			}
		}
	}
}
