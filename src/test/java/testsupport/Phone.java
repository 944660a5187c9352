package testsupport;

import java.io.File;
import java.net.URL;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.pellanex.xbrowser.XBrowser;

import unnamed.ComponentPanel;
import unnamed.DisplayManager;
import xbserver.ReplacementServer;

/**
 * Starts XBrowser in MicroEmulator with no window, as the README's start command does (240x320,
 * JSR-75 file system under a temporary user.home, the JAD's properties), with the replacement
 * server on a free loopback port as the HTTP proxy. One start per test JVM (Surefire forks each
 * test class).
 */
public final class Phone {

	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static ReplacementServer server;

	public static File home;

	private Phone() {
	}

	public static synchronized void start() throws Exception {
		if (XBrowser.self != null) {
			return;
		}
		server = ReplacementServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		home = File.createTempFile("phone", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		// the storage roots the code names (file:///c:/..., file:///e:/...)
		new File(home, ".microemulator/filesystem/c:").mkdirs();
		new File(home, ".microemulator/filesystem/e:").mkdirs();
		launch();
	}

	/** Ends the MIDlet as the exit command does and starts it again; the record stores stay on disk. */
	public static synchronized void restart() throws Exception {
		final XBrowser old = XBrowser.self;
		old.gotoByeScreen();
		// What a new VM would give: no download manager yet (the restarted MIDlet shares this one's
		// statics), and a render thread that is not left waiting in serviceRepaints for the ended
		// MIDlet's event dispatcher (the app's RenderThread outlives it; an interrupt ends the wait).
		java.lang.reflect.Field instance = unnamed.DownloadManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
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
		waitFor("a new MIDlet", new Check() {
			public boolean ok() {
				return XBrowser.self != old;
			}
		}, 20000);
	}

	private static void launch() throws Exception {
		URL jad = Phone.class.getResource("/XBrowser.jad");
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				new File(jad.toURI()).getPath(), "--resizableDevice", "240", "320", "--rms", "file", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.pellanex.xbrowser.XBrowser" });
		waitFor("the MIDlet to show its first screen", new Check() {
			public boolean ok() {
				return XBrowser.self != null && screen() != null;
			}
		}, 20000);
	}

	public static ComponentPanel screen() {
		try {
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
		pause(150);
	}

	/** Digits and letters as key codes of the keypad ('0'..'9', '*', '#'). */
	public static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check, long millis) throws Exception {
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
				return type.isInstance(screen());
			}
		}, millis);
	}

	/** What the phone's display shows now, as a PNG file (for looking at it while writing a test). */
	public static void screenshot(File png) throws Exception {
		org.microemu.device.MutableImage image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage();
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		out.setRGB(0, 0, image.getWidth(), image.getHeight(), rgb, 0, image.getWidth());
		javax.imageio.ImageIO.write(out, "png", png);
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
