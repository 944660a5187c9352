/*
 * Shows one bookmark as a row as wide as the display less 22 pixels: an icon at the left, a
 * scrolling title beside it and a scrolling address beneath. The owning screen builds rows,
 * replaces their text through the static accessors and switches a row's look with attach and
 * detach. The icon's alpha is 255 after attach and 150 after detach, and paint tests it before
 * drawing the owner's placeholder icon first, behind the row. Each row keeps its SiteRecord and
 * the first letter of its address host for the owner to read.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.SiteRecord;
import unnamed.Attachable;
import unnamed.GraphicsContext;
import unnamed.GroupComponent;
import unnamed.ScrollingText;

class BookmarkItem extends GroupComponent implements Attachable {
	private BitmapImage icon;
	private SiteRecord callback;
	private char firstChar;
	private ScrollingText titleField;
	private ScrollingText urlField;
	private final BookmarksScreen owner3;

	private BookmarkItem(BookmarksScreen owner, BitmapImage iconImage, String title, String url,
			SiteRecord siteRecord) {
		super(1, 0, 0, 0, 0);
		this.owner3 = owner;
		this.icon = new BitmapImage(iconImage);
		this.icon.setCached(true);
		// Height is both line heights plus 12 for three 4-pixel gaps; with lines of 16 and 12
		// pixels the row is 40 high.
		int v1 = (BrowserUi.cell0x0.lineHeight() + BrowserUi.cell0x8
				.lineHeight());
		int paddingX = 4;
		int paddingY = 4;
		setSize(DisplayManager.getWidth() - 22, v1 + paddingX * 3);

		// The title starts 8 pixels plus the icon width from the left, so it clears the icon, and
		// takes the width that remains; the address sits one gap below it and spans the row less 8
		// pixels.
		this.titleField = new ScrollingText(1, paddingY * 2
				+ iconImage.getSourceWidth(), paddingY, getWidth() - paddingY * 2
				- iconImage.getSourceWidth(), BrowserUi.cell0x0.lineHeight(), true,
				null, null, null, BrowserUi.cell0x0, 0, 2, 0, 0, 0);
		this.urlField = new ScrollingText(1, paddingY, this.titleField.y
				+ this.titleField.getHeight() + paddingY, getWidth() - paddingY * 2,
				BrowserUi.cell0x8.lineHeight(), true, null, null, null,
				BrowserUi.cell0x8, 0, 2, 0, 0, 0);

		// Text can only be set once both fields exist, because it is written into them.
		setTitleAndUrl(title, url, siteRecord);

		addComponent(this.titleField);
		addComponent(this.urlField);

		// New rows start detached, with a dimmed icon and suspended scrolling.
		detach();
	}

	private void setTitleAndUrl(String title, String url, SiteRecord record) {
		this.callback = record;
		this.titleField.setText(title);
		this.urlField.setText(url);
		this.firstChar = 0;
		// First character of the host, without scheme and a "www"/"wap" prefix
		String host = url.toLowerCase();
		if (host.length() > 0) {
			int schemeEnd = host.indexOf("://");
			if (schemeEnd != -1) {
				host = host.substring(schemeEnd + 3);
			}
			if ((host.startsWith("www")) || (host.startsWith("wap"))) {
				host = host.substring(4);
			}
			if (host.length() > 0) {
				this.firstChar = host.charAt(0);
			}
		}
	}

	protected void paint(GraphicsContext g) {
		if (this.icon.getAlpha() == 255) {
			BookmarksScreen.getPlaceholderIcon(this.owner3).draw(g, 0, 0, 20);
		}
		this.icon.draw(g, 4, 4 + BrowserUi.cell0x0.lineHeight() / 2, 6);
		paintChild(g, this.titleField);
		paintChild(g, this.urlField);
	}

	public void detach() {
		this.titleField.setPaintColor(BookmarksScreen.getFont(this.owner3));
		this.titleField.recalculateLayout();
		this.titleField.suspend();
		this.urlField.setPaintColor(BookmarksScreen.getFont(this.owner3));
		this.urlField.recalculateLayout();
		this.urlField.suspend();
		this.icon.setAlpha(150);
	}

	public void attach() {
		this.titleField.setPaintColor(BookmarksScreen.getBgColor(this.owner3));
		this.titleField.stop();
		this.urlField.setPaintColor(BookmarksScreen.getBgColor(this.owner3));
		this.urlField.stop();
		this.icon.setAlpha(255);
	}

	public void show() {
	}

	public void hide() {
	}

	BookmarkItem(BookmarksScreen owner, BitmapImage iconImage, String title, String url,
			SiteRecord siteRecord, Placeholder2 marker) {
		this(owner, iconImage, title, url, siteRecord);
	}

	// Accessors used by the owning screen
	static void setTitleAndUrl(BookmarkItem item, String title, String url,
			SiteRecord record) {
		item.setTitleAndUrl(title, url, record);
	}

	static char getFirstChar(BookmarkItem item) {
		return item.firstChar;
	}

	static SiteRecord getCallback(BookmarkItem item) {
		return item.callback;
	}
}
