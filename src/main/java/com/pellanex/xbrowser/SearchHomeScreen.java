/*
 * Runs the search start page: a form with a text box, a column of search-engine rows and a search
 * button, drawn over a built background. A form submission turns the typed text and the chosen
 * engine into searchUrl and engineType. A menu command either replays a key, opens a dialog or
 * stores pendingAction. Both paths end in showMenu, which hides the panel; only when the progress
 * bar's event 258 arrives does commandAction2 act on pendingAction, or open searchUrl when
 * pendingAction is -1.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.IconCommandScreen;
import unnamed.HelpScreen;
import unnamed.Widget;
import unnamed.CommandListener2;
import unnamed.ImageItem;
import unnamed.GraphicsContext;
import unnamed.Platform;
import unnamed.ToolbarRegistry;
import unnamed.Node;
import unnamed.ChoiceRow;
import unnamed.RadioItem;
import unnamed.FormScreen;
import unnamed.NamedValue;
import unnamed.ComponentPanel;
import unnamed.ItemGroup2;
import unnamed.ImageSprite;
import unnamed.BitmapImage;
import unnamed.BrowserSettings;

public class SearchHomeScreen extends ComponentPanel implements CommandListener2 {
	private FormScreen menuList;
	/**
	 * Set by a form submission; read only by the default branch of the progress-bar dispatch.
	 */
	private String searchUrl = null;
	/**
	 * 0 until a submission names a known engine, then 1 or 2; a later submission with no known
	 * engine leaves it unchanged.
	 */
	private int engineType = 0;
	private ImageSprite titleBar;
	/**
	 * -1 means open searchUrl once the progress bar reports; any other value picks a screen in
	 * commandAction2.
	 */
	private int pendingAction = -1;
	BitmapImage backgroundImage;

	public SearchHomeScreen() {
		super(30);
		super.setVisible(false);

		// The form covers the whole panel and reports its events to this screen's commandAction2.
		menuList = new FormScreen(0, 0, getWidth(), getHeight());
		this.menuList.setBackgroundStyle(-1, false);
		this.menuList.setEventHandler(this);
	}

	public void onHide() {
		this.drawBackground();
		// Builds the background and the form, then shows the panel and makes this screen the
		// handler for the address menu's commands.
		this.buildSearchMenu();
		BrowserUi.progressBar.setLabel("Ok");
		BrowserUi.progressBar.enterRow(this, false);
		BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon,
				IconCommandScreen.closeIcon);
		super.setVisible(true);
		BrowserUtils.showPoundMenu(0);
		BrowserUi.addressMenu.setEventHandler(this);
		super.setVisible(true);

		HelpScreen.show(this, 2, 33554432);
	}

	public void onDestroy() {
		// Handlers are cleared first so the menus and the form stop calling back into this screen;
		// finishHiding is repeated if the address menu is not yet idle.
		BrowserUi.addressMenu.setEventHandler((CommandListener2) null);
		BrowserUi.addressMenu.finishHiding();
		if (!BrowserUi.addressMenu.isIdle()) {
			BrowserUi.addressMenu.finishHiding();
		}

		this.menuList.setEventHandler((CommandListener2) null);
		// The key handlers use menuList and must not run after this; onShow checks for null and
		// skips the rebuild.
		this.menuList = null;

		this.titleBar = null;

		XBrowser.self.CleanupPrevScreen();
	}

	public void onKeyPressed(int keyCode) {
		int consumed = 0;
		// The form gets each key first, and nothing else runs if it consumes the key.
		if (this.menuList.isLoaded(keyCode))
			return;
		if (keyCode == Platform.keyClear) {
			// Clear hides the page with no pending action, so when the progress bar reports, the
			// default branch calls gotoBrowserScreen(0, searchUrl, engineType).
			this.pendingAction = -1;
			this.showMenu();
			int handled = 1;
		} else if (keyCode == Platform.softKeyLeft) {
			Widget focusedItem = this.menuList.getFocusedItem();
			if (focusedItem != null) {
				Object selectedObj = focusedItem;
				if ((focusedItem instanceof RadioItem)) {
					selectedObj = ((RadioItem) selectedObj).getLabel2();
				}
				Node commandObj = this.menuList.findLinkForItem(selectedObj);
				if (commandObj != null) {
					// The link found is handled exactly like a form submission, with event 16387.
					commandAction2(this.menuList, 16387, commandObj, 1);
				}
			}
		} else if ((BrowserUtils.isHashCode(keyCode))
				&& (!BrowserUtils.isHashCode(DisplayManager.getKeyCode()))) {
			BrowserUtils.setListener(this);
			BrowserUtils.setRefreshTimer(true);
		} else {
			// Other keys become toolbar shortcuts: the code is looked up in ToolbarRegistry,
			// together with 35 when a hash key is held, and the result is sent as a 259 command
			// from the address menu, so it takes the same path as a menu choice.
			int keyEvent = BrowserUtils.isHashCode(DisplayManager.getKeyCode()) ? 35
					: -1;
			int shortKeyCode = BrowserUtils.toShortcutCode(keyCode);
			int cmdId = ToolbarRegistry.getInstance().findCommandId(keyEvent,
					shortKeyCode);
			commandAction2(BrowserUi.addressMenu, 259, null, cmdId);
		}
	}
	

	public void onKeyDown(int keyCode) {
		int consumed = 0;
		this.menuList.isPending(keyCode);
	}

	public void onKeyUp(int keyCode) {
		int consumed = 0;
		this.menuList.isFailed(keyCode);
	}

	public void commandAction2(Widget targetWidget, int eventId, Object eventData, int eventParam) {
		if (BrowserUtils.isTimerRunning()) {
			BrowserUtils.setRefreshTimer(false);
		}
		if (36865 == eventId) {
			BrowserUi.showMenu(BrowserUi.addressMenu, 8193);
		} else if (targetWidget == this.menuList) {
			if (eventId == 16387) {
				Node params = (Node) eventData;
				String keyback = "";
				String keyback2 = "";
				// The typed text comes from the ChoiceRow child and the engine label from the
				// ItemGroup2 child's selected item; without an ItemGroup2 the label stays empty
				// and matches no engine.
				for (int n = 0; n < params.children.size(); ++n) {
					NamedValue namedValue = (NamedValue) params.children
							.get(n);
					if ((namedValue.value instanceof ChoiceRow)) {
						keyback = ((ChoiceRow) namedValue.value).getText();
					} else if ((namedValue.value instanceof ItemGroup2)) {
						keyback2 = ((ItemGroup2) namedValue.value)
								.findSelected().getLabel2();
					}
				}
				// Without a known engine the typed text is used as the address itself
				if (keyback2.equals("Google(WWW)")) {
					// Each known label wraps the text, URL-encoded as UTF-8, into a fixed address
					// with its own id. Five labels set engineType to 1 and the last one sets it to
					// 2. These labels must match the ones buildSearchMenu passes to
					// appendHyperlink.
					keyback = ("http://links.example/link2.aspx?id=479&skey="
							+ BrowserUtils.encodeUrl(keyback, "utf-8"));
					this.engineType = 1;
				} else if (keyback2.equals("Baidu(WWW)")) {
					keyback = ("http://links.example/link2.aspx?id=475&skey="
							+ BrowserUtils.encodeUrl(keyback, "utf-8"));
					this.engineType = 1;
				} else if (keyback2.equals("Baidu(WAP)")) {
					keyback = ("http://links.example/link2.aspx?id=491&skey="
							+ BrowserUtils.encodeUrl(keyback, "utf-8"));
					this.engineType = 1;
				} else if (keyback2.equals("YYSearch")) {
					keyback = ("http://links.example/link2.aspx?id=476&skey="
							+ BrowserUtils.encodeUrl(keyback, "utf-8"));
					this.engineType = 1;
				} else if (keyback2.equals("YYSearch(MP3)")) {
					keyback = ("http://links.example/link2.aspx?id=481&skey="
							+ BrowserUtils.encodeUrl(keyback, "utf-8"));
					this.engineType = 1;
				} else if (keyback2.equals("yicha")) {
					keyback = ("http://links.example/link2.aspx?id=474&skey="
							+ BrowserUtils.encodeUrl(keyback, "utf-8"));
					this.engineType = 2;
				}
				// The search does not start here: showMenu hides the page, and navigation happens
				// when the progress bar's 258 event arrives.
				this.pendingAction = -1;
				this.searchUrl = keyback;
				this.showMenu();
			}
		} else if (targetWidget == BrowserUi.progressBar && eventId == 258) {
			// The handler is cleared first so a later 258 event does not repeat the dispatch.
			BrowserUi.progressBar.setEventHandler((CommandListener2) null);
			switch (this.pendingAction) {
			case 11:
				XBrowser.self.gotoBrowserScreen(1, "", 0);
				break;
			case 13:
				XBrowser.self.gotoBrowserScreen(2, "", 0);
				break;
			case 19:
				XBrowser.self.gotoBrowserScreen(3, "", 0);
				break;
			case 20:
				XBrowser.self.gotoBrowserScreen(4, "", 0);
				break;
			case 17:
				XBrowser.self.showSettingScreen(true);
				break;
			case 18:
				XBrowser.self.gotoBrowserScreen(-2, "", 0);
				break;
			case 8:
				XBrowser.self.gotoBrowserScreen(-3, "", 0);
				BrowserUi.statusBar.finish(false, "");
				break;
			// Action 12 only hides the page.
			case 12:
				break;
			case 15:
				XBrowser.self.showHistoryScreen();
				break;
			case 14:
				XBrowser.self.showBookmarkScreen();
				break;
			case 16:
				XBrowser.self.showDownloadScreen();
				break;
			// -1 and any action not listed above open searchUrl in the browser screen.
			default:
				XBrowser.self.gotoBrowserScreen(0, this.searchUrl,
						this.engineType);
			}
		} else if (((targetWidget == BrowserUi.addressMenu)
				|| (targetWidget == BrowserUi.tabMenu) || (targetWidget == BrowserUi.mainMenu))
				&& (eventId == 259)) {
			Object unusedValue = null;
			int pendingKeyCode;
			// Params 0 to 4 become key codes that are replayed through onKeyPressed: 0 gives 1, 1
			// gives 6, 2 gives 2, 3 gives 5 and 4 gives 8. The return skips the rest of the
			// method.
			switch (eventParam) {
			case 0:
				pendingKeyCode = 1;
				if (1 == eventParam) {
					pendingKeyCode = 6;
				} else if (2 == eventParam) {
					pendingKeyCode = 2;
				} else if (3 == eventParam) {
					pendingKeyCode = 5;
				} else if (4 == eventParam) {
					pendingKeyCode = 8;
				}
				this.onKeyPressed(pendingKeyCode);

				return;
			case 1:
				pendingKeyCode = 1;
				if (1 == eventParam) {
					pendingKeyCode = 6;
				} else if (2 == eventParam) {
					pendingKeyCode = 2;
				} else if (3 == eventParam) {
					pendingKeyCode = 5;
				} else if (4 == eventParam) {
					pendingKeyCode = 8;
				}
				this.onKeyPressed(pendingKeyCode);

				return;
			case 2:
				pendingKeyCode = 1;
				if (1 == eventParam) {
					pendingKeyCode = 6;
				} else if (2 == eventParam) {
					pendingKeyCode = 2;
				} else if (3 == eventParam) {
					pendingKeyCode = 5;
				} else if (4 == eventParam) {
					pendingKeyCode = 8;
				}
				this.onKeyPressed(pendingKeyCode);

				return;
			case 3:
				pendingKeyCode = 1;
				if (1 == eventParam) {
					pendingKeyCode = 6;
				} else if (2 == eventParam) {
					pendingKeyCode = 2;
				} else if (3 == eventParam) {
					pendingKeyCode = 5;
				} else if (4 == eventParam) {
					pendingKeyCode = 8;
				}
				this.onKeyPressed(pendingKeyCode);

				return;
			case 4:
				pendingKeyCode = 1;
				if (1 == eventParam) {
					pendingKeyCode = 6;
				} else if (2 == eventParam) {
					pendingKeyCode = 2;
				} else if (3 == eventParam) {
					pendingKeyCode = 5;
				} else if (4 == eventParam) {
					pendingKeyCode = 8;
				}
				this.onKeyPressed(pendingKeyCode);

				return;
			case 5:
				BrowserUi.showExitDialog();
				break;
			case 6:
				HelpScreen.show(this, 1, 0);
				break;
			case 7:
				BrowserUtils.showInputDialog("", "", this);
				break;
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				// Screen commands are not run at once; each is stored and carried out after the
				// page has finished hiding.
				this.pendingAction = eventParam;
				this.showMenu();
				break;
			case 8:
				this.pendingAction = eventParam;
				this.showMenu();
			}
		}
	}

	private void buildSearchMenu() {
		Object searchKey = null;
		this.menuList.beginLinkGroup("search engine", "");
		BitmapImage entryBar = BitmapImage.loadFromPath("/homepage/entrybar_bg.png");
		BitmapImage[] bgImages = new BitmapImage[3];
		// The entry bar image is cut into three equal columns; with integer division a 91-pixel
		// image gives 30-pixel slices and leaves out its last column.
		int segmentWidth = entryBar.getSourceWidth() / 3;
		bgImages[0] = BitmapImage.crop(entryBar, 0, 0, segmentWidth,
				entryBar.getSourceHeight(), 0);
		bgImages[1] = BitmapImage.crop(entryBar, segmentWidth, 0, segmentWidth,
				entryBar.getSourceHeight(), 0);
		bgImages[2] = BitmapImage.crop(entryBar, segmentWidth + segmentWidth, 0,
				segmentWidth, entryBar.getSourceHeight(), 0);
		ChoiceRow inputBox = this.menuList.appendDateField("inputbox", "",
				BrowserUi.cell0x8, this.menuList.getWidth(), 1, 256, 0,
				16, BrowserUi.progressBar.getHeight() + 4, bgImages);
		inputBox.setHint("");
		// Registered under "inputbox" so that a submission carries the text box, which
		// commandAction2 reads as a ChoiceRow.
		this.menuList.addLinkParameter("inputbox", inputBox);
		this.menuList.pushMargin();
		// The label given to appendHyperlink is the value that commandAction2 compares, and it can
		// differ from the text shown beside the icon. The first engine row uses a spacing of 10,
		// the others 4.
		this.menuList.appendHyperlink("engine", "YYSearch", false, 16, 10);
		this.menuList.addLinkParameter("engine", this.menuList.getImageCache());
		this.menuList.appendImage(BitmapImage
				.loadFromPath("/page_thumb_icon/icon_yy.png"), 32, 10, -1, null);
		this.menuList.appendStringItem("YYSearch", BrowserUi.cell0x8, 0, 32, 6,
				null);

		this.menuList
				.appendHyperlink("engine", "YYSearch(MP3)", false, 16, 4);
		this.menuList.addLinkParameter("engine", this.menuList.getImageCache());
		this.menuList.appendImage(BitmapImage
				.loadFromPath("/page_thumb_icon/icon_yy.png"), 32, 10, -1, null);
		this.menuList.appendStringItem("YYSearch(MP3)", BrowserUi.cell0x8, 0,
				32, 6, null);

		this.menuList.appendHyperlink("engine", "Google(WWW)", false, 16, 4);
		this.menuList.addLinkParameter("engine", this.menuList.getImageCache());
		this.menuList.appendImage(BitmapImage
				.loadFromPath("/page_thumb_icon/icon_google.png"), 32, 10, -1,
				null);
		this.menuList.appendStringItem("Google", BrowserUi.cell0x8, 0, 32, 6,
				null);

		this.menuList.appendHyperlink("engine", "Baidu(WAP)", false, 16, 4);
		this.menuList.addLinkParameter("engine", this.menuList.getImageCache());
		this.menuList.appendImage(BitmapImage
				.loadFromPath("/page_thumb_icon/icon_baidu.png"), 32, 10, -1,
				null);
		this.menuList.appendStringItem("Baidu(WAP)", BrowserUi.cell0x8, 0, 32,
				6, null);

		this.menuList.appendHyperlink("engine", "Baidu(WWW)", false, 16, 4);
		this.menuList.addLinkParameter("engine", this.menuList.getImageCache());
		this.menuList.appendImage(BitmapImage
				.loadFromPath("/page_thumb_icon/icon_baidu.png"), 32, 10, -1,
				null);
		this.menuList.appendStringItem("Baidu(WWW)", BrowserUi.cell0x8, 0, 32,
				6, null);

		this.menuList.appendHyperlink("engine", "yicha", false, 16, 4);
		this.menuList.addLinkParameter("engine", this.menuList.getImageCache());
		this.menuList.appendImage(BitmapImage
				.loadFromPath("/page_thumb_icon/icon_yicha.png"), 32, 10, -1,
				null);
		this.menuList.appendStringItem("易查", BrowserUi.cell0x8, 0, 32, 6, null);

		this.menuList.popMargin();
		ImageItem searchCell = this.menuList.appendChoiceGroup(1, "search",
				"  Поиск  ", null, BrowserUi.cell0x8, 0, 0, 2147483647, 16, 10);

		this.menuList.addLinkParameter("search", searchCell);

		// The form is added last; onShow removes it before calling this method again, so it is not
		// added twice.
		addComponent((Widget) this.menuList);
	}

	private void showMenu() {
		setVisible(false);
		BrowserUi.navigationBar.finishHiding();
		// Registering as the progress bar's handler lets its 258 event reach commandAction2, which
		// then carries out pendingAction.
		BrowserUi.progressBar.setEventHandler(this);
		BrowserUi.progressBar.exitRow(true);
	}

	/**
	 * The form is resized to the panel, emptied and taken off it before it is rebuilt.
	 */
	public void onShow() {
		this.drawBackground();
		// menuList is null after onDestroy, and then nothing is rebuilt.
		if (this.menuList != null) {
			this.menuList.setSize(getWidth(), getHeight());
			this.menuList.resetForm();
			removeComponent((Widget) this.menuList);
			this.buildSearchMenu();
		}
	}

	private void drawBackground() {
		this.backgroundImage = null;
		BitmapImage bgBadge = BitmapImage
				.loadFromPath(new StringBuffer()
						.append("/theme/bg_deco_")
						.append(BrowserSettings.layoutMode)
						.append(".png")
						.toString());
		// The background is redrawn from scratch at the panel's current size and filled with one
		// of two colours, chosen by fullScreen.
		this.backgroundImage = BitmapImage.create(getWidth(), getHeight());
		GraphicsContext canvas = this.backgroundImage.getCanvas();
		canvas.setColor(BrowserSettings.fullScreen ? 1052688 : 15658734);
		canvas.fillRect(0, 0, this.backgroundImage.getSourceWidth(),
				this.backgroundImage.getSourceHeight());
		int dx = 0;
		int dy = 0;
		// Only layout modes 0 and 1 get an offset; any other mode draws the badge with dx and dy
		// of 0.
		if (BrowserSettings.layoutMode == 0) {
			dx = 15;
			dy = 8;
		} else if (BrowserSettings.layoutMode == 1) {
			dx = 20;
			dy = 12;
		}
		// In full-screen mode the badge is drawn faint, at alpha 50; otherwise it is opaque.
		bgBadge.setAlpha(BrowserSettings.fullScreen ? 50 : 255);
		bgBadge.draw(canvas, this.backgroundImage.getSourceWidth() + dx,
				this.backgroundImage.getSourceHeight() + dy, 40);

		Object releasedBadge = null;
		BitmapImage poweredLogo = BitmapImage.loadFromPath("/about/product_powered.png");
		poweredLogo.setAlpha(255);
		// Drawn at the horizontal centre, 10 pixels above the bottom edge.
		poweredLogo.draw(canvas, this.backgroundImage.getSourceWidth() / 2, this.backgroundImage
				.getSourceHeight() - 10, 33);

		Object releasedLogo = null;
		Object releasedCanvas = null;
		setBackground(this.backgroundImage, 4097);
	}
}
