/*
 * MIDlet entry point and screen switcher, reachable by other classes through the static self.
 * startApp sets up the display, settings, orientation and cells once, then shows the splash
 * screen. Every show method builds a new screen and keeps it as prevScreen until CleanupPrevScreen
 * drops it, while the browser screen is created once and reused. destroyApp saves the settings and
 * help config and stops downloads and the sensor.
 */
package com.pellanex.xbrowser;

import javax.microedition.midlet.MIDlet;

import unnamed.AccelerometerReader;
import unnamed.BitmapImage;
import unnamed.BrowserSettings;
import unnamed.ComponentPanel;
import unnamed.DataListener2;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.HelpScreen;

// 浏览器主程序: 启动, 切换各个界面, 退出
public class XBrowser extends MIDlet implements DataListener2 {

	public static XBrowser self;

	BrowserScreen scrBrowser;

	private ComponentPanel prevScreen;

	private AccelerometerReader sensor;

	private boolean started;

	public XBrowser() {
		self = this;
	}

	protected void startApp() {
		// startApp is called again when the MIDlet resumes from pause; the flag limits the set-up
		// to the first call.
		if (started) {
			return;
		}
		started = true;
		self = this;
		DisplayManager.start(this);
		BrowserSettings.loadSettings();
		if (BrowserSettings.screenOrientation == 2) {
			startSensor(true);
		} else if (BrowserSettings.screenOrientation == 1) {
			setPortraitLandscapeMode(4098);
		}
		BrowserUi.initCells();
		show(new SplashScreen());
	}

	protected void pauseApp() {
	}

	// MicroEmulator calls destroyApp again after notifyDestroyed: what is saved is saved once
	protected void destroyApp(boolean unconditional) {
		if (started) {
			started = false;
			BrowserSettings.saveSettings();
			HelpScreen.saveConfig();
			DownloadManager.getInstance().shutdown();
			startSensor(false);
		}
	}

	private void show(ComponentPanel screen) {
		prevScreen = screen;
		DisplayManager.setScreen(screen);
	}

	public BrowserScreen getBrowserScreen() {
		return scrBrowser;
	}

	public void gotoBrowserScreen(int mode, String url, int type) {
		// Created on first use and reused afterwards; mode 0 with a null or empty url only shows
		// the screen.
		if (scrBrowser == null) {
			scrBrowser = new BrowserScreen();
		}
		DisplayManager.setScreen(scrBrowser);
		switch (mode) {
		case 0:
			if (url != null && url.length() > 0) {
				scrBrowser.navigate(false, url, type);
			}
			break;
		case 1:
			scrBrowser.showPageScreen(-1);
			break;
		case 2:
			scrBrowser.showListScreen();
			break;
		case 4:
			scrBrowser.navigate(true, "", 0);
			break;
		case -2:
			scrBrowser.goHome();
			break;
		default: // 3, -3
			scrBrowser.navigate(false, null, 0);
			break;
		}
	}

	public void showSearchScreen() {
		show(new SearchHomeScreen());
	}

	public void showBookmarkScreen() {
		show(new BookmarksScreen());
	}

	public void showHistoryScreen() {
		show(new HistoryScreen());
	}

	public void showDownloadScreen() {
		show(new DownloadScreen());
	}

	public void showSettingScreen(boolean animated) {
		show(new SettingsScreen(animated));
	}

	public void showThemeColorScreen(BitmapImage real, BitmapImage fake) {
		show(new ThemeColorScreen(real, fake));
	}

	// 离开临时界面后释放它
	public void CleanupPrevScreen() {
		prevScreen = null;
		System.gc();
	}

	public static void setPortraitLandscapeMode(int mode) {
		DisplayManager.setOrientation(mode);
		DisplayManager.applyOrientation();
		BrowserUi.refreshLayout();
	}

	public void startSensor(boolean on) {
		if (!on) {
			if (sensor != null) {
				sensor.close();
				sensor = null;
			}
		} else if (sensor == null) {
			sensor = AccelerometerReader.create(0);
			// When open fails the reader is dropped, so a later startSensor(true) tries again.
			if (sensor != null && !sensor.open(this)) {
				sensor = null;
			}
		}
	}

	// 重力感应: 横向倾斜时转为 4098, 竖直时 4097
	public void dataReceived(AccelerometerReader mgr, int[] XYZ, boolean isDataLost) {
		// The device counts as sideways when the x reading is larger in size than y, e.g. x -900
		// against y 100.
		boolean sideways = Math.abs(XYZ[0]) > Math.abs(XYZ[1]);
		if (sideways == DisplayManager.isLandscape()) {
			setPortraitLandscapeMode(sideways ? 4098 : 4097);
		}
	}

	public void gotoByeScreen() {
		// notifyDestroyed does not call destroyApp, so the saving is run first.
		destroyApp(true);
		notifyDestroyed();
	}
}
