/*
 * Static holder of the application's MIDlet and its single ScreenCanvas. start must run first,
 * since every other method uses the canvas. It initialises Platform, creates the canvas, sets the
 * suspended flag when the canvas is not double-buffered, applies orientation 4097 (240x320) and
 * starts the EventScheduler dispatcher. setScreen swaps the current ComponentPanel through its
 * lifecycle calls, while markDirty and refresh request repaints. The key code, the delay and the
 * flags are shared state that package code reads and writes through the getters and setters.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DisplayManager {

	/** Признак приостановки: при включении создаётся собственный буфер экрана */
	private static boolean suspended;
	/** Текущая ориентация экрана */
	private static int orientation;
	/** Параметры ориентации */
	private static final int ORIENTATION_PORTRAIT = 4098;
	/**
	 * These are the only two values setOrientation accepts; applyOrientation maps 4097 to 240x320
	 * and 4098 to 320x240.
	 */
	private static final int ORIENTATION_LANDSCAPE = 4097;
	/** Приложение Midlet */
	private static MIDlet midlet;
	/** Холст canvas вывода */
	private static ScreenCanvas canvas;
	private static boolean flag = false;
	private static int counter;
	private static int keyCode = -1;
	/** Величина задержки */
	private static int delay = -1;
	/** Величина задержки задана? */
	private static boolean delaySet = false;

	/** Инициализация платформы и холста вывода */
	public static void start(MIDlet app) {
		midlet = app;

		Platform.init(app);

		canvas = new ScreenCanvas(midlet, 0, 0, null);
		// Suspension starts on when the canvas lacks its own double buffering.
		suspended = !canvas.isDoubleBuffered();
		// Начальная ориентация 4097 (240x320): при любой другой ориентации клавиши переставляются
		setOrientation(ORIENTATION_LANDSCAPE);
		applyOrientation();
		EventScheduler.startDispatcher();
	}

	/** Возвращает ширину экрана */
	public static int getWidth() {
		return canvas.getWidth();
	}

	/** Возвращает высоту экрана */
	public static int getHeight() {
		return canvas.getHeight();
	}

	/** Возвращает признак приостановки */
	static boolean isSuspended() {
		return suspended;
	}

	/** Установка состояния приостанова */
	public static void setSuspended(boolean value) {
		// Repeating the current value does nothing, so the buffer is not dropped or rebuilt twice.
		if (suspended == value)
			return;

		suspended = value;

		if (!suspended)	{
			// Leaving suspension releases the buffer and its painter, then asks for garbage
			// collection.
			canvas.setBuffer((BitmapImage) null);
			canvas.setBufferPainter((GraphicsContext) null);
			System.gc();

		} else {
			// Entering suspension keeps an existing buffer; otherwise it resets the height unless
			// the size is fixed, then relays out.
			if (canvas.getBuffer() != null)
				return;

			if (!canvas.isFixedSize())
				canvas.setHeight(-1);
			canvas.callRelayout();
		}
	}

	/**
	 * Включение вспышки
	 *
	 * @param duration
	 *            длительность вспышки
	 */
	public static boolean flash(int duration) {
		// Always returns true, whatever flashLights does.
		boolean result = true;
		DeviceControl.flashLights(duration);
		return result;
	}

	/** Возвращает код клавиши */
	public static int getKeyCode() {
		return keyCode;
	}

	/** Задаёт величину задержки */
	public static void setDelay(int value) {
		delay = value;
		// delaySet stays true until setDelaySet(false) clears it.
		delaySet = true;
	}

	/** Возвращает Display приложения */
	public static Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	public static void setScreen(ComponentPanel screen) {
		if (canvas.getCurrentScreen() == screen)
			return;

		ComponentPanel old = canvas.getCurrentScreen();

		if (old != null) {
			// The order is: old screen's onDestroy, new screen's onHide, scheduler mode from the
			// new id, display check, reset, install, then activate.
			old.onDestroy();
		}

		if (screen != null) {
			screen.onHide();
		}

		EventScheduler.setMode(screen.getId());
		canvas.callEnsureDisplay();
		screen.reset();

		canvas.setCurrentScreen(screen);

		if (screen != null) {
			screen.activate();
		}
	}

	public static ComponentPanel getScreen() {
		return canvas.getCurrentScreen();
	}

	public static void setOrientation(int value) {
		// Any other value is ignored and the previous orientation stays.
		if (value != ORIENTATION_PORTRAIT && value != ORIENTATION_LANDSCAPE)
			return;

		orientation = value;
	}

	public static void applyOrientation() {
		// Does nothing while orientation is still 0, that is, before a valid setOrientation.
		if (orientation == ORIENTATION_PORTRAIT) {
			canvas.setFullScreenMode(true);
			canvas.sizeChanged(320, 240);
		} else if (orientation == ORIENTATION_LANDSCAPE) {
			canvas.setFullScreenMode(true);
			canvas.sizeChanged(240, 320);
		}
	}

	public static boolean isLandscape() {
		return orientation == ORIENTATION_LANDSCAPE;
	}

	public static Displayable getDisplayable() {
		return canvas;
	}

	public static void markDirty(ComponentPanel screen) {
		// Only the current screen is marked; a screen that is not shown is ignored.
		if (screen != canvas.getCurrentScreen())
			return;

		if (screen != null) {
			screen.needsRepaint = true;
			// Raises the pending repaint count to at least 2 without lowering it: a count of 5
			// stays 5.
			if (canvas.getRepaintCount() < 2)
				canvas.setRepaintCount(2);
		}
	}

    public static boolean isCurrent(ComponentPanel screen)
    {
        return canvas.getCurrentScreen() == screen;
    }

    public static void refresh() {
		canvas.callRepaintIfShown();
	}

	/** Вертикальный экран 240x320 (4097): так его понимают вызывающие (SettingsScreen, DownloadScreen) */
	public static boolean isPortrait() {
		return orientation == ORIENTATION_LANDSCAPE;
	}

	static int getOrientation() {
		return orientation;
	}

	static boolean getFlag() {
		return flag;
	}

	static int getCounter() {
		return counter;
	}

	static boolean isDelaySet() {
		return delaySet;
	}

	static int getDelay() {
		return delay;
	}

	static boolean setDelaySet(boolean value) {
		// Both setters return the stored value so they can be used inside expressions.
		delaySet = value;
		return value;
	}

	static int setKeyCode(int value) {
		keyCode = value;
		return value;
	}
}
