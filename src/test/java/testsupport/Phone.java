/*
 * Starts the browser MIDlet inside a headless MicroEmulator and gives tests a phone to drive: key
 * presses, polling waits, and reads of the screen, popups and forms, some through reflection.
 * start copies System.out into a buffer, starts the replacement server as the HTTP proxy, and
 * makes a fresh user.home with the c: and e: storage roots before launching. XBrowser.self guards
 * start, so later calls in the same JVM do nothing. output and requests read the captured buffer.
 * restart ends the MIDlet and launches a new one over the same home and statics.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.XBrowser;

import unnamed.ComponentPanel;
import unnamed.DisplayManager;
import unnamed.GroupComponent;
import unnamed.InfoPopup;
import unnamed.ObjectList;
import unnamed.ScrollingText;
import unnamed.TextItem;
import unnamed.Widget;
import xbserver.ReplacementServer;

/**
 * Starts XBrowser in MicroEmulator with no window, as the README's start command does (240x320,
 * JSR-75 file system under a temporary user.home, the JAD's properties), with the replacement
 * server on a free loopback port as the HTTP proxy. One start per test JVM (Surefire forks each
 * test class).
 */
public final class Phone {

	/**
	 * Negative key codes sent through DisplayAccess; keypad keys are sent by type as their char
	 * values instead.
	 */
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Set by serve; a test can stop it so the browser's requests fail.
	 */
	public static ReplacementServer server;

	/**
	 * The temporary user.home made by start; the emulated file system roots are created under it.
	 */
	public static File home;

	private Phone() {
	}

	public static synchronized void start() throws Exception {
		// A second start in the same JVM returns here, so classes sharing a JVM share one MIDlet
		// and one server.
		if (XBrowser.self != null) {
			return;
		}
		// everything printed from now on is kept for output() as well
		final PrintStream out = System.out;
		// Each byte goes both to the real console and to printed; taking the same lock as output
		// means a read never sees a write half done.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}

			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				synchronized (printed) {
					printed.write(b, off, len);
				}
			}
		}, true));
		serve();
		// createTempFile reserves a unique name; deleting the file and making a directory of that
		// name gives a new empty home.
		home = File.createTempFile("phone", "");
		home.delete();
		home.mkdirs();
		// Set before launch; the storage roots below are made under this home.
		System.setProperty("user.home", home.getPath());
		// the storage roots the code names (file:///c:/..., file:///e:/...)
		new File(home, ".microemulator/filesystem/c:").mkdirs();
		new File(home, ".microemulator/filesystem/e:").mkdirs();
		launch();
	}

	/** Starts the replacement server on a free loopback port as the HTTP proxy (Phone.start does this first). */
	public static ReplacementServer serve() throws Exception {
		// Port 0 lets the server pick a free port, which is read back through port() for the proxy
		// setting.
		server = ReplacementServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Ends the MIDlet as the exit command does and starts it again; the record stores stay on disk. */
	public static synchronized void restart() throws Exception {
		restart(false);
	}

	/** The same, but byPhone ends the MIDlet as the phone does: the emulator's destroy path (destroyApp). */
	public static synchronized void restart(boolean byPhone) throws Exception {
		// Kept so the final wait can tell the new MIDlet from the ended one.
		final XBrowser old = XBrowser.self;
		if (byPhone) {
			org.microemu.app.Common.dispose();
		} else {
			old.gotoByeScreen();
		}
		// What a new VM would give: no download manager yet (the restarted MIDlet shares this one's
		// statics), and a render thread that is not left waiting in serviceRepaints for the ended
		// MIDlet's event dispatcher (the app's RenderThread outlives it; an interrupt ends the wait).
		java.lang.reflect.Field instance = unnamed.DownloadManager.class.getDeclaredField("instance");
		// Cleared through reflection, whatever the field's access.
		instance.setAccessible(true);
		instance.set(null, null);
		// For about ten seconds (50 rounds of 200 ms), this thread interrupts every thread whose
		// stack shows both serviceRepaints and unnamed.RenderThread. It is a daemon, so it never
		// keeps the JVM alive.
		Thread unstick = new Thread() {
			public void run() {
				for (int i = 0; i < 50; i++) {
					for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
						String stack = java.util.Arrays.toString(t.getValue());
						if (stack.contains("serviceRepaints") && stack.contains("unnamed.RenderThread")) {
							t.getKey().interrupt();
						}
					}
					pause(200);
				}
			}
		};
		unstick.setDaemon(true);
		unstick.start();
		launch();
		// launch only waits for a non-null self and a screen, which the old MIDlet may still
		// satisfy, hence this wait for self to change.
		waitFor("a new MIDlet", new Check() {
			public boolean ok() {
				return XBrowser.self != old;
			}
		}, 20000);
	}

	private static void launch() throws Exception {
		// The JAD is read from the test classpath and passed as a file path, so its properties
		// become the MIDlet's.
		URL jad = Phone.class.getResource("/XBrowser.jad");
		// Arguments: the system class loader for the app, the JAD's properties, a resizable
		// 240x320 device, file-based record stores, the JSR-75 file system, then the MIDlet class.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				new File(jad.toURI()).getPath(), "--resizableDevice", "240", "320", "--rms", "file", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.pellanex.xbrowser.XBrowser" });
		org.microemu.app.Common emulator = (org.microemu.app.Common) MIDletBridge.getMicroEmulator();
		// Replaces the emulator's record store manager before the wait for the first screen.
		LockedRecordStores stores = new LockedRecordStores();
		stores.init(emulator);
		emulator.setRecordStoreManager(stores);
		waitFor("the MIDlet to show its first screen", new Check() {
			public boolean ok() {
				return XBrowser.self != null && screen() != null;
			}
		}, 20000);
	}

	/**
	 * MicroEmulator's file record stores, one call at a time. Its openRecordStore reads the whole
	 * file and saveChanges writes it anew, so a store opened while another thread added a record
	 * was read cut short (EOFException, a page's picture drawn blank); a phone's record store is not
	 * read half written.
	 */
	static class LockedRecordStores extends org.microemu.app.util.FileRecordStoreManager {
		/**
		 * All three methods are synchronized on the manager, so an open, a save and a delete never
		 * overlap across threads.
		 */
		public synchronized javax.microedition.rms.RecordStore openRecordStore(String name, boolean create)
				throws javax.microedition.rms.RecordStoreException {
			return super.openRecordStore(name, create);
		}

		public synchronized void saveChanges(org.microemu.util.RecordStoreImpl store)
				throws javax.microedition.rms.RecordStoreException {
			super.saveChanges(store);
		}

		public synchronized void deleteRecordStore(String name) throws javax.microedition.rms.RecordStoreException {
			super.deleteRecordStore(name);
		}
	}

	public static ComponentPanel screen() {
		try {
			// Any RuntimeException here is read as "no screen yet", so polling checks can call
			// this at any time.
			return DisplayManager.getScreen();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A key pressed and released on the phone, as the emulator delivers it to the canvas. */
	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		// Each press ends with 150 ms, so typing n keys takes at least n*150 ms, and
		// TextInputTest's commit adds its 1000 ms on top.
		pause(150);
	}

	/** Digits and letters as key codes of the keypad ('0'..'9', '*', '#'). */
	public static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// A char widens to its code: '2' is sent as 50, '*' as 42 and '#' as 35.
			press(keys.charAt(i));
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check, long millis) throws Exception {
		// The check runs before the deadline is looked at, so a condition already true returns
		// even with millis 0. Otherwise it is polled every 100 ms until it holds or an
		// AssertionError naming what was awaited is thrown.
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(100);
		}
	}

	public static void waitForScreen(final Class type, long millis) throws Exception {
		waitFor(type.getName(), new Check() {
			public boolean ok() {
				// isInstance(null) is false, so while there is no screen the wait simply goes on.
				return type.isInstance(screen());
			}
		}, millis);
	}

	/** What the phone's display shows now, as a PNG file (for looking at it while writing a test). */
	public static void screenshot(File png) throws Exception {
		org.microemu.device.MutableImage image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage();
		// TYPE_INT_RGB drops the alpha of the display's pixels, which are copied in one block with
		// the scan length equal to the width.
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		out.setRGB(0, 0, image.getWidth(), image.getHeight(), rgb, 0, image.getWidth());
		javax.imageio.ImageIO.write(out, "png", png);
	}

	/**
	 * Filled only by the System.out wrapper that start installs, and never cleared, so output
	 * always returns everything since start.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** All that was printed to System.out since Phone.start (the server logs "xbserver: GET host/path"). */
	public static String output() {
		synchronized (printed) {
			// Decoded with the platform's default charset.
			return new String(printed.toByteArray());
		}
	}

	/** "host/path" of every GET the replacement server logged since Phone.start, in order. */
	public static List<String> requests() {
		List<String> list = new ArrayList<String>();
		// Example: a line "... xbserver: GET host/a.html" gives "host/a.html"; 14 is the length of
		// "xbserver: GET ".
		for (String line : output().split("\n")) {
			int i = line.indexOf("xbserver: GET ");
			if (i >= 0) {
				list.add(line.substring(i + 14).trim());
			}
		}
		return list;
	}

	/** Waits for the browser screen with its home page. */
	public static void waitForHome(long millis) throws Exception {
		waitFor("the home page", new Check() {
			public boolean ok() {
				return screen() instanceof BrowserScreen && ((BrowserScreen) screen()).pageScreen != null;
			}
		}, millis);
	}

	/** Opens the rotary main menu (left soft key), turns it to the entry with this id and picks it. */
	public static void menu(int id) throws Exception {
		// Up to three presses of the left soft key, 800 ms apart, stopping once tabBar exists and
		// is not idle.
		for (int i = 0; i < 3 && (BrowserUi.tabBar == null || BrowserUi.tabBar.isIdle()); i++) {
			press(SOFT_LEFT);
			pause(800);
		}
		if (BrowserUi.tabBar.isIdle()) {
			throw new AssertionError("the main menu is not open");
		}
		// At most 25 steps right, one every 300 ms, then FIRE picks whatever is selected.
		for (int i = 0; i < 25 && BrowserUi.tabBar.getSelectedId() != id; i++) {
			press(RIGHT);
			pause(300);
		}
		press(FIRE);
		pause(800);
	}

	/** Opens an address in the browser as the program does, and waits until the check holds. */
	public static void open(String url, Check loaded) throws Exception {
		// The wait starts right after the call and lasts up to 15 s; its timeout message names the
		// url.
		XBrowser.self.gotoBrowserScreen(0, url, 0);
		waitFor(url, loaded, 15000);
	}

	/** A field of an object (of its own class), whatever its access. */
	public static Object field(Object owner, String name) throws Exception {
		// Only fields declared by the object's own class are found, not inherited ones; use the
		// three-argument form for those.
		return field(owner, owner.getClass(), name);
	}

	/** A field declared by the class given; owner null for a static field. */
	public static Object field(Object owner, Class declaring, String name) throws Exception {
		Field f = declaring.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The text of each info popup now open, bottom to top (its lines joined). */
	public static List<String> popups() throws Exception {
		List<String> texts = new ArrayList<String>();
		// popupStack is static, hence owner null. For each popup, contentPanel is read as declared
		// by InfoPopup and its listModel as declared by ScrollingText.
		ObjectList stack = (ObjectList) field(null, InfoPopup.class, "popupStack");
		for (int i = 0; stack != null && i < stack.size(); i++) {
			ObjectList lines = (ObjectList) field(field(stack.get(i), InfoPopup.class, "contentPanel"), ScrollingText.class, "listModel");
			StringBuffer b = new StringBuffer();
			for (int j = 0; lines != null && j < lines.size(); j++) {
				// Only String lines are joined, with nothing between them; other line objects are
				// skipped.
				if (lines.get(j) instanceof String) {
					b.append(lines.get(j));
				}
			}
			texts.add(b.toString());
		}
		return texts;
	}

	/** The text of every TextItem of a form, with its link after '>' when it has one, '|' after each. */
	public static String texts(GroupComponent form) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.getComponentCount(); i++) {
			if (form.getComponent(i) instanceof TextItem) {
				TextItem t = (TextItem) form.getComponent(i);
				b.append(t.getText()).append(t.getLabel() == null ? "" : ">" + t.getLabel()).append('|');
			}
		}
		return b.toString();
	}

	/** The first component of this type in a form or list, or null. */
	public static Widget first(GroupComponent group, Class type) {
		// Only direct children are searched; components nested in a child group are not.
		for (int i = 0; i < group.getComponentCount(); i++) {
			if (type.isInstance(group.getComponent(i))) {
				return group.getComponent(i);
			}
		}
		return null;
	}

	/** The first component of this type on the screen shown now, or null. */
	public static Widget part(Class type) {
		// The component count is never read: indexes go up until getComponent throws
		// IndexOutOfBoundsException, which ends the search with null.
		for (int i = 0;; i++) {
			try {
				if (type.isInstance(screen().getComponent(i))) {
					return screen().getComponent(i);
				}
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The sleep ends early on an interrupt, and the flag is set again so the caller can
			// still see it.
			Thread.currentThread().interrupt();
		}
	}
}
