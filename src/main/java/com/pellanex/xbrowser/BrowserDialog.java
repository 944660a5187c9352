/*
 * Presents either a notice with one button (a network error or a restriction message) or a
 * page-properties sheet, all built into a single FormScreen that fills the dialog. The owning
 * screen calls showErrorIn or showPageInfoIn, which reset the form, append its items and record
 * the kind of content in state. Keys go to the form, and the form's commands come back through
 * commandAction2, which hides the dialog; in the network-error case it first calls
 * browser.scrollPage(0).
 */
package com.pellanex.xbrowser;

import unnamed.AbstractAnimatedWidget;
import unnamed.BitmapImage;
import unnamed.CommandListener2;
import unnamed.FormScreen;
import unnamed.GraphicsContext;
import unnamed.IconCommandScreen;
import unnamed.Platform;
import unnamed.Widget;

class BrowserDialog extends AbstractAnimatedWidget implements CommandListener2 {
	// Package-visible entry points for the owning screen.
	static void showErrorIn(BrowserDialog dialog, int errorCode, String url, String description) {
		dialog.showError(errorCode, url, description);
	}

	static void showPageInfoIn(BrowserDialog dialog, String title, String url, String code) {
		dialog.showPageInfo(title, url, code);
	}

	protected void paint(GraphicsContext canvas) {
		// The frame is drawn first, then the form, then the close icon one pixel past the dialog's
		// width and height.
		BrowserUtils.drawFrame(canvas, content.x, content.y, content.getWidth(), content.getHeight(), false, BrowserUi.borderFrames, 100);
		paintChild(canvas, content);
		IconCommandScreen.closeIcon.draw(canvas, width + 1, height + 1, 40);
	}

	protected void paintBase(GraphicsContext canvas) {
	}

	protected void layoutContent() { }

	protected void onShow() { }

	public void commandAction2(Widget source, int commandId, Object action, int extra) {
		// Any command from the form first stops a running refresh timer.
		if (BrowserUtils.isTimerRunning()) {
			BrowserUtils.setRefreshTimer(false);
		}
		// Only command 16387 from the form hides the dialog. State 0 means the network-error
		// notice set by showError, and only that case calls browser.scrollPage(0) before hiding.
		if (source == content && commandId == 16387) {
			if (state == 0) {
				browser.scrollPage(0);
			}
			finishHiding();
		}
	}

	/**
	 * Returns true for every key, so no key passes through the dialog. The right soft key hides it
	 * when neither the base class nor the form handled the key.
	 */
	public boolean isLoaded(int keycode) {
		if (super.isLoaded(keycode)) {
			return true;
		}
		if (!content.isLoaded(keycode)) {
			if (keycode == Platform.softKeyRight) finishHiding();
		}
		return true;
	}

	/**
	 * Forwards to the form and ignores its answer, so the key counts as handled either way.
	 */
	public boolean isPending(int keycode) {
		content.isPending(keycode);
		return true;
	}

	/**
	 * Same as isPending: the form's result is discarded and true is returned.
	 */
	public boolean isFailed(int keycode) {
		content.isFailed(keycode);
		return true;
	}

	/**
	 * Empties the form on hide; both show methods also reset it, so items never carry over between
	 * shows.
	 */
	protected void onHide() {
		content.resetForm();
	}

	protected boolean needsReload() {
		return false;
	}

	/**
	 * Stores errorCode in state so that commandAction2 can tell the network case (0) from the
	 * others. In the network case url must be non-null because url.length() is called on it;
	 * description is used only in the other case.
	 */
	private void showError(int errorCode, String url, String description) {
		state = errorCode;
		content.resetForm();
		content.appendImage(BitmapImage.loadFromPath("/page/page_error.png"), 16, 6, -1, null);
		if (errorCode == 0) {
			content.appendStringItem("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438", BrowserUi.cell1x16, 0, 32, 20, null);
			content.appendSpacer(100, 1, 13421772, 4);
			String location = null;
			if (url.length() == 0) {
				location = "";
			} else {
				int begin = 0;
				if (url.startsWith("http://")) {
					begin = 7;
				} else if (url.startsWith("https://")) {
					begin = 8;
				}
				int end = url.indexOf("/", begin);
				if (end != -1) {
					location = url.substring(begin, end);
				} else {
					location = url;
				}
			}
			content.appendStringItem(new StringBuffer().append("\u0420\u0430\u0441\u043f\u043e\u043b\u043e\u0436.").append(location).append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043e\u0442\u043a\u0440. \u0441\u043d\u043e\u0432\u0430.").toString(), BrowserUi.cell0x0, 0, 16, 6, null);
			content.appendSpacer(100, 1, 13421772, 4);
			content.appendStringItem("", BrowserUi.cell0x0, 0, 16, 20, null);
			int border = 24;
			int retrySize = BrowserUi.cell0x8.stringWidth("  \u041f\u043e\u0432\u0442\u043e\u0440  ");
			// The button's x offset splits the space left over: with a form width of 240 and a
			// label width of 60, (240 - 8 - (60 + 24)) / 2 = 74.
			content.appendChoiceGroup(1, "\u041f\u043e\u0432\u0442\u043e\u0440", "  \u041f\u043e\u0432\u0442\u043e\u0440  ", null, BrowserUi.cell0x8, 0, 0, Integer.MAX_VALUE, 32, (content.getWidth() - 8 - (retrySize + border)) / 2);
		} else {
			content.appendStringItem("\u0424\u0443\u043d\u043a\u0446. \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u044f", BrowserUi.cell1x16, 0, 32, 20, null);
			content.appendSpacer(100, 1, 13421772, 4);
			content.appendStringItem(description, BrowserUi.cell0x0, 0, 16, 6, null);
			content.appendSpacer(100, 1, 13421772, 4);
			content.appendStringItem("", BrowserUi.cell0x0, 0, 16, 20, null);
			int border = 24;
			int okSize = BrowserUi.cell0x8.stringWidth("  \u0412\u0432\u0435\u0434\u0438\u0442\u0435  ");
			content.appendChoiceGroup(1, " Ok", "  \u0412\u0432\u0435\u0434\u0438\u0442\u0435  ", null, BrowserUi.cell0x8, 0, 0, Integer.MAX_VALUE, 32, (content.getWidth() - 8 - (okSize + border)) / 2);
		}
	}

	private void showPageInfo(String title, String url, String code) {
		// Null arguments become empty strings, so unlike showError this path accepts missing
		// values.
		if (title == null) {
			title = "";
		}
		if (url == null) {
			url = "";
		}
		if (code == null) {
			code = "";
		}
		content.resetForm();
		content.appendImage(BitmapImage.loadFromPath("/page/page_info.png"), 16, 0, -1, null);
		content.appendStringItem("\u0421\u0432\u043e\u0439\u0441\u0442\u0432\u0430 \u0441\u0442\u0440.", BrowserUi.cell0x0, 0, 32, 20, null);
		content.appendSpacer(100, 1, 13421772, 10);
		content.appendStringItem("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435:", BrowserUi.cell0x8, 0, 16, 10, null);
		content.appendStringItem(title, BrowserUi.cell0x8, 0, 32, 4, null);
		content.appendStringItem("\u0410\u0434\u0440\u0435\u0441:", BrowserUi.cell0x8, 0, 16, 10, null);
		content.appendStringItem(url, BrowserUi.cell0x8, 0, 32, 4, null);
		content.appendStringItem("\u041a\u043e\u0434:", BrowserUi.cell0x8, 0, 16, 10, null);
		content.appendStringItem(code, BrowserUi.cell0x8, 0, 32, 4, null);
		content.appendSpacer(100, 1, 13421772, 10);
		content.appendStringItem("", BrowserUi.cell0x0, 0, 16, 12, null);
		int border = 24;
		int selectSize = BrowserUi.cell0x8.stringWidth("  \u0417\u0430\u043a\u0440\u044b\u0442\u044c  ");
		content.appendChoiceGroup(1, "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "  \u0417\u0430\u043a\u0440\u044b\u0442\u044c  ", null, BrowserUi.cell0x8, 0, 0, Integer.MAX_VALUE, 32, (content.getWidth() - 8 - (selectSize + border)) / 2);
		// State 2 marks the properties sheet; because it is not 0, closing the sheet skips
		// scrollPage.
		state = 2;
	}

	/**
	 * The form covers the whole dialog and sends its events to this object, which is how its
	 * commands reach commandAction2. State stays -1 until a show method sets it.
	 */
	private BrowserDialog(BrowserScreen2 browserScreen, int width, int height) {
		super(1, 0, 0, width, height);
		this.browser = browserScreen;
		this.content = new FormScreen(0, 0, width, height);
		this.content.setEventHandler(this);
		this.content.setBackgroundStyle(16777215, false);
		this.addComponent(content);
		this.state = -1;
	}

	/**
	 * The marker argument is not used; it only gives this package-visible constructor a signature
	 * distinct from the private one.
	 */
	BrowserDialog(BrowserScreen2 browserScreen, int width, int height, Marker marker) {
		this(browserScreen, width, height);
	}

	private final BrowserScreen2 browser;
	private FormScreen content;
	/**
	 * Kind of content shown: the error code from showError, 2 from showPageInfo, or -1 before
	 * either has run.
	 */
	private int state;
}
