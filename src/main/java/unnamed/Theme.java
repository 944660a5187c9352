/*
 * A popup list widget: a bordered panel holding a ListContainer of MenuItem rows, with a ScrollBar
 * on its right edge. addItem appends a row and recomputes the scroll bar range and thumb size. Up
 * and down keys move the list selection. The select key commits the selection, marks the icon on
 * the chosen row, notifies the event handler with command 259 and optionally hides. The right soft
 * key restores the last committed index and hides. Scroll events from the list drive the scroll
 * bar thumb and its animation.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class Theme extends AbstractAnimatedWidget implements CommandListener2 {
	private static int backgroundColor5 = 0xEFEFEF;
	private static int highlightColor = 0xE6E6E6;
	private static int borderColor5 = 0x6FFF57;
	static int focusColor = 0x36FF15;
	private static int shadowColor = 0x2CDB0F;
	static int flags = 0;
	static int dividerColor = 0x909090;
	static int pageSize = 6;
	static int padding = 4;
	static BitmapImage cursorImage = BrowserUi.formTick;
	static BitmapImage highlightImage = null;
	static {
		// Static initializers run in textual order, so cursorImage already holds
		// BrowserUi.formTick here; highlightImage is the ColorFilter output for it.
		ColorFilter filter = new ColorFilter(1, 0xffffff, 100);
		filter.set(cursorImage);
		highlightImage = filter.get();
	}

	private ListContainer itemList;
	private ScrollBar scrollBar;
	private boolean closeOnSelect;
	private boolean allowBackKey;
	private boolean allowSecondaryKey;
	private boolean autoScroll = true;
	TextMeasurer listener;
	private int selectedIndex;

	public Theme(int width, int height, TextMeasurer listener, boolean smoothScroll, boolean closeOnSelect, boolean allowBackKey, boolean allowSecondaryKey) {
		super(1, 0, 0, width, height, true);
		setBackgroundColor(0xEFEFEF);
		setBorder(1, 0xB5B5B5);

		this.listener = listener;
		this.closeOnSelect = closeOnSelect;
		this.allowBackKey = allowBackKey;
		this.allowSecondaryKey = allowSecondaryKey;
		
		// The list is inset by 2 pixels on every side.
		itemList = new ListContainer(2, 2, width - 4, height - 4, false, smoothScroll, 4);
		itemList.setEventHandler(this);
		itemList.setPadding(0, 10, 10, 0, 0);
		addComponent(itemList);
		
		int w = BrowserUi.scrollbarTop.getSourceWidth();
		// The bar sits against the right edge, inside the 1-pixel border, and stays disabled until
		// setScrollEnabled turns it on.
		scrollBar = new ScrollBar(width - w - 1, 1, w, height - 2, false, BrowserUi.scrollbarTop, BrowserUi.scrollbarBottom, BrowserUi.scrollbarMiddle);
		scrollBar.setEnabled(false);
		addComponent(scrollBar);
	}
	
	public ListContainer getItemList() {
		return itemList;
	}
	
	public void addItem(String text) {
		MenuItem item = new MenuItem(this, text, itemList.getWidth());
		itemList.addComponent(item);
		int range = itemList.getContentSize();
		// If the content is shorter than the list, the thumb spans the whole bar; otherwise it is
		// proportional, e.g. list height 100, content 400, bar 96 gives 100*96/400 = 24, with
		// range 400-100 = 300.
		int viewport = range < itemList.getHeight() ? scrollBar.getHeight() : itemList.getHeight() * scrollBar.getHeight() / range;
		scrollBar.setRange(range - itemList.getHeight(), viewport, 0);
	}
	
	public void setSelectedIndex(int index) {
		itemList.setSelectedIndex(index);
		ObjectList items = itemList.getItems();
		for (int i = 0; i < items.size(); i++) {
			((MenuItem) items.get(i)).setHasIcon(index == i);
		}
		// Records the committed index that the cancel key restores.
		selectedIndex = index;
	}
	
	public int getSelectedIndex() {
		return itemList.getSelectedIndex();
	}
	
	public void setScrollEnabled(boolean enabled) {
		if (scrollBar != null) {
			scrollBar.setEnabled(enabled);
		}
	}

	protected boolean needsReload() {
		return false;
	}

	protected void paint(GraphicsContext g) {
		BrowserUtils.drawFrame(g, 0, 0, width, height, false, BrowserUi.labelBorderFrames, 100);
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		paintChildren(g);
	}

	protected void paintBase(GraphicsContext background) {
	}

	public void commandAction2(Widget source, int command, Object data, int param) {
		if (source == itemList) {
			// Command 261 resets the bar animation and moves the thumb for a non-negative param. A
			// param of -1 is forwarded to the event handler as command 260.
			if (command == 261) {
				scrollBar.resetAnimation();
				if (param >= 0) {
					scrollBar.updateThumb(param);
				}
				if (eventHandler != null && param == -1) {
					eventHandler.commandAction2(this, 260, null, 0);
				}
			} else if (command == 260) {
				scrollBar.setAnimating(true);
			}
		}
	}
	
	public boolean isLoaded(int keyCode) {
		if (super.isLoaded(keyCode)) {
			return true;
		}
		
		boolean result = true;
		int key = BrowserUtils.translateKey(keyCode);
		// Navigation keys, including the '2' and '8' number keys, move the selection
		if (key == 1 || key == 6 || keyCode == 50 || keyCode == 56) {
			// True moves the selection down, for key 6 or the '8' key.
			itemList.moveSelection(key == 6 || keyCode == 56);
		} else if (key == 8 || (allowBackKey && key == 5)) {
			ObjectList items = itemList.getItems();
			for (int i = 0; i < items.size(); i++) {
				((MenuItem) items.get(i)).setHasIcon(itemList.getSelectedIndex() == i);
			}
			// Commits the index, so a later cancel returns here.
			selectedIndex = itemList.getSelectedIndex();
			if (eventHandler != null) {
				eventHandler.commandAction2(this, 259, null, 0);
			}
			if (closeOnSelect) {
				finishHiding();
			}			
		} else if (keyCode == Platform.softKeyRight || (allowSecondaryKey && key == 2)) {
			// Cancel discards moves made since the last commit.
			itemList.setSelectedIndex(selectedIndex);
			finishHiding();
		} else {
			// result starts true and no branch sets it false, so every key is reported as handled.
			result = true;
		}
		
		return result;
	}

	public boolean isPending(int keyCode) {
		super.isPending(keyCode);
		return true;
	}

	public boolean isFailed(int keyCode) {
		if (super.isFailed(keyCode)) {
			return true;
		}
		// Failed keys fall through to the same handling as loaded keys.
		return isLoaded(keyCode);
	}
	
	protected void onShow() {
	}

	protected void layoutContent() {
	}

	protected void onHide() {
	}
}
