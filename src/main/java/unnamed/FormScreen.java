/*
 * FormScreen builds a scrollable page from appended items, lays them out in rows, and moves focus
 * and the view from key events. Each append method measures its item, places it with layoutItem or
 * layoutStringItem, and stores a layout record in layoutRecords. A size change later reported
 * through commandAction2 replays those records for one group and shifts every later item. When a
 * scroll bar exists it is the first child, so a record's index is its child index minus one. Keys
 * move focus with moveFocus and scroll with scrollContent; update() then steps any running scroll
 * animation or held-key scrolling each frame. Link groups collect named values that are handed to
 * the event handler when a submit item or form image is activated.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import java.util.Stack;

public class FormScreen extends GroupComponent implements CommandListener2, FlagQuery
{
	private String title;
	private String label;
	private String basePath;
	private String url;
	/**
	 * Optional image kept with the page metadata; setMetadata changes it only when a non-null one
	 * is given.
	 */
	private BitmapImage style;
	private ScrollBar scrollBar;
	public int margin = 4;
	public int lineGap = 1;

	private int bgColor;

	/**
	 * Vertical translation applied when painting: zero at the top and negative as the page scrolls
	 * down, so getScrollPosition reports its negation.
	 */
	private int scrollOffset;
	/**
	 * Offset at which the running scroll animation will end; scrollContent jumps here before it
	 * starts a new animation.
	 */
	private int targetOffset;
	private int contentHeight;
	/**
	 * Held-key scroll speed: the sign gives the direction (positive is down), and the size is the
	 * step in pixels, which grows by one on every update() call.
	 */
	private int keyRepeatCount;
	/**
	 * Index into children2 of the highlighted item, or -1 when nothing has focus; while a scroll
	 * bar exists, index 0 is the bar.
	 */
	private int focusIndex;
	/**
	 * Item chosen by the last focus search; adjustFocusAfterScroll gives it focus once scrolling
	 * brings it into view.
	 */
	private int candidateIndex;
	/**
	 * Focus index stashed by restoreFocus(true) and put back by restoreFocus(false).
	 */
	private int savedIndex;
	/**
	 * Selects between the two navigation behaviours, modes 1 and 2, in key handling and moveFocus.
	 */
	private int navigationMode = 1;
	/**
	 * Left edge of the current line: the margin plus the indentation from marginStack.
	 */
	private int currentX;
	/**
	 * Top of the row being filled; the next item is placed relative to this row.
	 */
	private int currentY;
	/**
	 * Width already taken in the current row, measured from currentX.
	 */
	private int rowWidth;
	/**
	 * Height of the current row; items that flow into the row are bottom-aligned to currentY plus
	 * this value.
	 */
	private int rowHeight;
	/**
	 * Row gap state: resetForm and relayout set it to 4, and commandAction2 saves and restores it
	 * around a relayout.
	 */
	private int rowSpacing;
	private boolean keyHeld = false;
	/**
	 * Items in the current row; when a taller item joins the row, alignItems moves these items
	 * down to the new bottom.
	 */
	private ObjectList rowItems;
	// each record: item, spacing, horizontal alignment, vertical alignment, left x, enclosing checkbox
	private ObjectList layoutRecords;
	/**
	 * Open list sections. While it is non-empty, an item that starts a row may keep flow
	 * alignment, and appendNewLine can add markers.
	 */
	private Stack sectionStack;
	/**
	 * Indentation levels: each holds the total indent, which grows by 8 per level.
	 */
	private Stack marginStack;
	/**
	 * ItemGroup2 shared by consecutive hyperlinks that have the same title; a new title replaces
	 * it.
	 */
	private ItemGroup2 imageCache = null;
	/**
	 * Set while commandAction2 replays a group, so update() does nothing and layout calls leave
	 * contentHeight alone.
	 */
	private boolean relayoutInProgress = false;
	/**
	 * Nodes created by beginLinkGroup, in order; parameters and configureLink always apply to the
	 * last one.
	 */
	private ObjectList links = null;
	/**
	 * Non-null only between beginLinkGroup and endLinkGroup, to tell whether parameters belong to
	 * a link group.
	 */
	private Node currentLink;
	/**
	 * Created on first use, to collect parameters added outside any link group; findParameter
	 * searches only this node.
	 */
	private Node defaultLink = null;
	/**
	 * Background bands as int[3] {startY, endY, color} in content coordinates, painted under the
	 * items.
	 */
	private ObjectList dirtyRegions = null;
	/**
	 * int[3] entries pushed by pushScrollState: start height, end (-1 while open) and color.
	 */
	private Stack scrollStack;
	/**
	 * Checkbox that items appended after setFloatingItem are attached to, until clearFloatingItem.
	 */
	private CheckBoxItem floatingItem = null;
	/**
	 * Animation whose current Y becomes scrollOffset on each update() until it finishes.
	 */
	private CurveMotion scrollAnimation;
	/**
	 * Guards layout state between the append methods, section and link calls, and item callbacks.
	 */
	private Object lock = new Object();
	/**
	 * Set by lockInput; shortcut keys 2 and 3 then go back unhandled, and resetForm clears it.
	 */
	private boolean inputLocked = false;
	/**
	 * Content height limit for appendStringItem; it applies only when greater than zero, and -1
	 * means no limit.
	 */
	private int maxHeight;
	/**
	 * Width kept free at the right edge for text placed on the last line allowed by maxHeight.
	 */
	private int heightPadding;
	private int visibleHeight;
	private int threshold = 10;
	private boolean autoScroll = true;
	private boolean wrapAround;
	private boolean highContrast;

	int navigationStep = 1;
	private boolean animating = false;

	public FormScreen(int x, int y, int width, int height)
	{
		// Same as the five-argument form with a scroll bar.
		this(x, y, width, height, true);

		visibleHeight = getHeight() * 10 / 11;
	}

	public boolean isInputLocked()
	{
		return inputLocked;
	}

	public FormScreen(int x, int y, int width, int height, boolean withScrollBar)
	{
		// Hands its first argument, 1, to the GroupComponent constructor.
		super(1, x, y, width, height);

		if (withScrollBar) {
			// The scroll bar sits one pixel inside the right edge and is added before any item, so
			// it is child 0.
			int scrollbarWidth = BrowserUi.scrollbarTop.getSourceWidth();
			this.scrollBar = new ScrollBar(width - scrollbarWidth - 1, 1, scrollbarWidth, height - 1,
					false, BrowserUi.scrollbarTop, BrowserUi.scrollbarBottom, BrowserUi.scrollbarMiddle);
			addComponent(this.scrollBar);
		}

		this.rowItems = new ObjectList();
		this.layoutRecords = new ObjectList();
		this.sectionStack = new Stack();
		this.marginStack = new Stack();
		this.scrollStack = new Stack();
		this.links = new ObjectList();
		this.dirtyRegions = new ObjectList();

		this.maxHeight = -1;
		this.heightPadding = 0;

		this.wrapAround = false;

		// The collections above must exist first, because resetForm clears them and sets the
		// layout cursor to the margin.
		resetForm();

		visibleHeight = getHeight() * 10 / 11;
	}

	public void setMargin(int margin)
	{
		this.margin = margin;
	}

	/**
	 * Null arguments leave the matching field unchanged, so callers can update one field at a
	 * time.
	 */
	public void setMetadata(String newTitle, String newLabel, String newBasePath, String newUrl, BitmapImage newStyle)
	{
		if (newTitle != null)
		{
			this.title = newTitle;
		}

		if (newLabel != null)
		{
			this.label = newLabel;
		}

		if (newBasePath != null)
		{
			int lastSlash = newBasePath.lastIndexOf('/');
			if (lastSlash == newBasePath.length() - 1)
			{
				// The address already ends in a slash, so it is used as it is.
				this.basePath = newBasePath;
			}
			else if ((lastSlash == 6) || (lastSlash == 7))
			{
				// only the slashes of the scheme, e.g. "http://host"
				this.basePath = (newBasePath + "/");
			}
			else
			{
				// With no slash at all, lastSlash is -1 and the base path becomes the empty
				// string.
				this.basePath = newBasePath.substring(0, lastSlash + 1);
			}
		}

		if (newUrl != null)
		{
			this.url = newUrl;
		}

		if (newStyle != null)
		{
			this.style = newStyle;
		}
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getLabel()
	{
		return this.label;
	}

	public String getBasePath()
	{
		return this.basePath;
	}

	public String getUrl()
	{
		return this.url;
	}

	public BitmapImage getStyle()
	{
		return this.style;
	}

	public void setBackgroundStyle(int bgColor, boolean highContrast)
	{
		this.bgColor = bgColor;
		this.highContrast = highContrast;
	}

	/**
	 * Reports opaque in full screen, in high contrast, or when the background color counts as
	 * dark.
	 */
	public boolean isOpaque()
	{
		return (BrowserSettings.fullScreen) || (this.highContrast) || (BrowserUtils.isDarkColor(this.bgColor));
	}

	public void setNavigationMode(int mode)
	{
		this.navigationMode = mode;
	}

	public void setWrapAround(boolean wrap)
	{
		this.wrapAround = wrap;
	}

	/**
	 * The low four bits of align hold the vertical alignment and the next four the horizontal one.
	 * Alignment 32 lets the item flow into the current row; any other value starts a new row.
	 */
	public ImageBlock appendTextField(String url, int flags, int alpha, int height, int align, int spacing, int width, String text)
	{
		synchronized (this.lock)
		{
			int verticalAlignment = align & 0xF;
			int horizontalAlignment = align & 0xF0;
			// The first item of the page outside a list section cannot flow into a row, so the
			// call is repeated with alignment 16, which starts a new row.
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) && (this.sectionStack.empty()))
			{
				return appendTextField(url, flags, alpha, height, 16, spacing, width, text);
			}

			ImageBlock image = new ImageBlock(alpha, height, width, url, flags, text);

			Integer spacingObj = new Integer(spacing);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer verticalAlignmentObj = new Integer(verticalAlignment);
			Integer currentXObj = new Integer(this.currentX);
			// The record stores currentX at append time, so a later relayout can restore this
			// item's indentation.
			Object[] record = { image, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			layoutItem(image, spacing, horizontalAlignment, verticalAlignment);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;
			// Attaching the item to the open checkbox makes it part of what the checkbox shows and
			// hides.
			if (this.floatingItem != null) {
				this.floatingItem.setChild(image, null);
			}
			addComponent(image);

			// The first focusable item appended gets focus: the forward search from -1 starts at
			// child 0.
			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return image;
		}
	}

	/**
	 * Same flow as appendTextField, but it wraps a bitmap and sets whether the block clears its
	 * background.
	 */
	public ImageBlock appendImageItem(BitmapImage image, int align, int spacing, int width, String text, boolean clearBackground)
	{
		synchronized (this.lock)
		{
			int verticalAlignment = align & 0xF;
			int horizontalAlignment = align & 0xF0;
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) && (this.sectionStack.empty()))
			{
				return appendImageItem(image, 16, spacing, width, text, clearBackground);
			}

			ImageBlock imageItem = new ImageBlock(image, width, text);
			imageItem.setClearBackground(clearBackground);

			Integer spacingObj = new Integer(spacing);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer verticalAlignmentObj = new Integer(verticalAlignment);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { imageItem, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			layoutItem(imageItem, spacing, horizontalAlignment, verticalAlignment);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;
			if (this.floatingItem != null) {
				this.floatingItem.setChild(imageItem, null);
			}
			addComponent(imageItem);

			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return imageItem;
		}
	}

	/**
	 * Like appendImageItem without the background flag.
	 */
	public ImageBlock appendImage(BitmapImage image, int align, int spacing, int width, String text)
	{
		synchronized (this.lock)
		{
			int verticalAlignment = align & 0xF;
			int horizontalAlignment = align & 0xF0;
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) && (this.sectionStack.empty()))
			{
				return appendImage(image, 16, spacing, width, text);
			}

			ImageBlock imageItem = new ImageBlock(image, width, text);

			Integer spacingObj = new Integer(spacing);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer verticalAlignmentObj = new Integer(verticalAlignment);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { imageItem, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			layoutItem(imageItem, spacing, horizontalAlignment, verticalAlignment);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;
			if (this.floatingItem != null) {
				this.floatingItem.setChild(imageItem, null);
			}
			addComponent(imageItem);

			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return imageItem;
		}
	}

	/**
	 * The only append method that enforces maxHeight. It returns null, and adds nothing, when the
	 * text would push the content past the limit.
	 */
	public TextItem appendStringItem(String text, TextMeasurer font, int width, int align, int spacing, String anchor)
	{
		synchronized (this.lock)
		{
			int verticalAlignment = align & 0xF;
			int horizontalAlignment = align & 0xF0;
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) && (this.sectionStack.empty()))
			{
				return appendStringItem(text, font, width, 16, spacing, anchor);
			}

			// Once the content is past the limit, nothing more is added.
			if ((this.maxHeight > 0) && (this.contentHeight > this.maxHeight)) {
				return null;
			}

			TextItem stringItem = new TextItem(text, font, width, anchor);

			if (this.maxHeight > 0)
			{
				// Under a height limit, text that overflows the line is retried as a new row
				// (alignment 16, spacing 6) instead of wrapping mid-row.
				if (this.currentX + this.rowWidth + spacing + stringItem.getWidth() > getWidth() - this.margin)
				{
					stringItem = null;
					this.rowWidth = 0;
					return appendStringItem(text, font, width, 16, 6, anchor);
				}
				// On the last line that fits under the limit, the text must also leave
				// heightPadding free, or it is dropped.
				if (this.contentHeight + font.lineHeight() + 6 > this.maxHeight)
				{
					if (this.currentX + this.rowWidth + spacing + stringItem.getWidth() > getWidth() - this.margin - this.heightPadding)
					{
						stringItem = null;
						return null;
					}
				}
			}

			Integer spacingObj = new Integer(spacing);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer verticalAlignmentObj = new Integer(verticalAlignment);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { stringItem, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };

			// Snapshot of the layout cursor, so a placement that goes past maxHeight can be undone
			// exactly. For example, with a limit of 100, a result of 112 restores everything.
			int savedX = this.currentX;
			int savedY = this.contentHeight;
			int savedCurrentY = this.currentY;
			int savedRowWidth = this.rowWidth;
			int savedRowHeight = this.rowHeight;
			ObjectList savedRowItems = new ObjectList();
			for (int i = 0; i < this.rowItems.size(); i++) {
				savedRowItems.add(this.rowItems.get(i));
			}

			layoutStringItem(stringItem, spacing, horizontalAlignment, verticalAlignment);

			if ((this.maxHeight > 0) && (this.contentHeight > this.maxHeight))
			{
				this.currentX = savedX;
				this.contentHeight = savedY;
				this.currentY = savedCurrentY;
				this.rowWidth = savedRowWidth;
				this.rowHeight = savedRowHeight;
				this.rowItems = savedRowItems;

				stringItem = null;

				return null;
			}

			// The record is added only after the placement succeeds, so layoutRecords stays in
			// step with the children.
			this.layoutRecords.add(record);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;

			if (this.floatingItem != null) {
				this.floatingItem.setChild(stringItem, text);
			}
			addComponent(stringItem);

			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return stringItem;
		}
	}

    /**
     * The item is added as a child only after layout, unlike the text and image appenders, and it
     * is not attached to the floating checkbox.
     */
    public ImageItem appendChoiceGroup(int optionCount, String title, String url, String source, TextMeasurer font, int mode, int value, int width, int align, int spacing)
    {
        synchronized (this.lock)
        {
            int verticalAlignment = align & 0xF;
            int horizontalAlignment = align & 0xF0;
            if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) &&
                    (this.sectionStack.empty()))
            {
                return appendChoiceGroup(optionCount, title, url, source, font, mode, value, width, 16, spacing);
            }

            ImageItem item;
            // With a url and an Integer.MAX_VALUE width, the item is given the rest of the current
            // line.
            if ((url != null) && (width == Integer.MAX_VALUE)) {
                item = new ImageItem(optionCount, title, url, source, font, getWidth() - this.currentX - this.margin);
            } else {
                item = new ImageItem(optionCount, title, source, mode, value, width);
            }
            item.setEventHandler(this);

            Integer spacingObj = new Integer(spacing);
            Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
            Integer verticalAlignmentObj = new Integer(verticalAlignment);
            Integer currentXObj = new Integer(this.currentX);
            Object[] record = { item, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
            this.layoutRecords.add(record);

            layoutItem(item, spacing, horizontalAlignment, verticalAlignment);
            addComponent(item);

            spacingObj = null;
            horizontalAlignmentObj = null;
            verticalAlignmentObj = null;
            currentXObj = null;
            record = null;
            if (this.focusIndex == -1) {
                moveFocus(true, false, 0);
            }

            invalidate();
            return item;
        }
    }

	/**
	 * The low bits of height supply the alignment, and textColor is used as the row spacing in the
	 * record and in layout.
	 */
	public OptionMenu2 appendMultiChoice(String title, String[] labels, String[] values, String[] labels2, int mode, TextMeasurer font, int height, int textColor)
	{
		synchronized (this.lock)
		{
			int verticalAlignment = height & 0xF;
			int horizontalAlignment = height & 0xF0;
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) && (this.sectionStack.empty()))
			{
				return appendMultiChoice(title, labels, values, labels2, mode, font, 16, textColor);
			}

			// The menu is as wide as what remains of the current line.
			OptionMenu2 menu = new OptionMenu2(title, labels, values, labels2, mode, font, getWidth() - this.currentX - this.margin);
			menu.setEventHandler(this);

			Integer spacingObj = new Integer(textColor);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer verticalAlignmentObj = new Integer(verticalAlignment);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { menu, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			layoutItem(menu, textColor, horizontalAlignment, verticalAlignment);
			addComponent(menu);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;
			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return menu;
		}
	}

	/**
	 * The requested height is capped at the width left on the line, and the verticalAlignment
	 * argument serves as spacing.
	 */
	public ChoiceRow appendDateField(String label, String hint, TextMeasurer font, int height, int textColor, int spacing, int width, int align, int verticalAlignment, BitmapImage[] image) {
		synchronized (this.lock)
		{
			int horizontalAlignment = align & 0xF0;
			int alignment = align & 0xF;
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) && (this.sectionStack.empty()))
			{
				return appendDateField(label, hint, font, height, textColor, spacing, width, 16, verticalAlignment, image);
			}

			ChoiceRow choiceRow = new ChoiceRow(label, hint, font, Math.min(height, getWidth() - this.currentX - this.margin), textColor, spacing, width, image);

			Integer spacingObj = new Integer(verticalAlignment);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer alignmentObj = new Integer(alignment);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { choiceRow, spacingObj, horizontalAlignmentObj, alignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			layoutItem(choiceRow, verticalAlignment, horizontalAlignment, alignment);
			addComponent(choiceRow);

			spacingObj = null;
			horizontalAlignmentObj = null;
			alignmentObj = null;
			currentXObj = null;
			record = null;
			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return choiceRow;
		}
	}

	/**
	 * Always starts a new row (alignment 16) and passes no images.
	 */
	public ChoiceRow appendDateFieldDefault(String label, String hint, TextMeasurer font, int height, int textColor, int spacing, int width, int align, int verticalAlignment) {
		return appendDateField(label, hint, font, height, textColor, spacing, width, 16, verticalAlignment, null);
	}

	/**
	 * Consecutive links with the same title share one ItemGroup2. A new title creates a fresh
	 * group, and its first link is created enabled whatever the argument says.
	 */
	public RadioItem appendHyperlink(String title, String status, boolean enabled, int align, int verticalAlignment) {
		synchronized (this.lock)
		{
			int horizontalAlignment = align & 0xF0;
			int alignment = align & 0xF;
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) && (this.sectionStack.empty()))
			{
				return appendHyperlink(title, status, enabled, 16, verticalAlignment);
			}


			boolean needsReplacement = false;
			if ((imageCache == null) || (!title.equals(this.imageCache.getName()))) {
				imageCache = new ItemGroup2(title);
				needsReplacement = true;
			}

			RadioItem link = new RadioItem(title, status, needsReplacement ? true : enabled, this.imageCache);

			Integer spacingObj = new Integer(verticalAlignment);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer alignmentObj = new Integer(alignment);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { link, spacingObj, horizontalAlignmentObj, alignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			layoutItem(link, verticalAlignment, horizontalAlignment, alignment);
			addComponent(link);

			spacingObj = null;
			horizontalAlignmentObj = null;
			alignmentObj = null;
			currentXObj = null;
			record = null;
			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return link;
		}
	}

	public OptionItem appendTextBox(String label, String hint, boolean show, int align, int spacing)
	{
		synchronized (this.lock)
		{
			int verticalAlignment = align & 0xF;
			int horizontalAlignment = align & 0xF0;
			if ((this.rowItems.size() == 0) && (horizontalAlignment == 32) &&
                                (this.sectionStack.empty()))
			{
				return appendTextBox(label, hint, show, 16, spacing);
			}

			OptionItem field = new OptionItem(label, hint, show);

			Integer spacingObj = new Integer(spacing);
			Integer horizontalAlignmentObj = new Integer(horizontalAlignment);
			Integer verticalAlignmentObj = new Integer(verticalAlignment);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { field, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			layoutItem(field, spacing, horizontalAlignment, verticalAlignment);
			addComponent(field);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;
			if (this.focusIndex == -1) {
				moveFocus(true, false, 0);
			}
			invalidate();

			return field;
		}
	}

	/**
	 * width is a percentage of the space left on the line. For example, 240 wide, currentX 4 and
	 * margin 4 with 50 gives 232*50/100 = 116.
	 */
	public ColorStrip appendSpacer(int width, int color1, int color2, int size) {
		ColorStrip strip;
		synchronized (this.lock)
		{
			int currentWidth = (getWidth() - this.currentX - this.margin) * width / 100;
			strip = new ColorStrip(currentWidth, color1, color2);

			Integer spacingObj = new Integer(size);
			Integer horizontalAlignmentObj = new Integer(16);
			Integer verticalAlignmentObj = new Integer(0);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { strip, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			// Spacers always start their own row and never take focus.
			layoutItem(strip, size, 16, 0);
			addComponent(strip);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;
			invalidate();
		}

		return strip;
	}

	/**
	 * Opens a section with an item width of 0; close it with popSection.
	 */
	public void addSpacer(int start, int end)
	{
		pushSection(start, end, 0);
	}

	/**
	 * Each section also pushes one indentation level, so popSection must be paired with it to
	 * restore currentX.
	 */
	public void pushSection(int start, int end, int itemWidth)
	{
		synchronized (this.lock)
		{
			Dimensions section = new Dimensions(start, end, itemWidth);
			this.sectionStack.push(section);

			pushMargin();
		}
	}

	public void popSection()
	{
		synchronized (this.lock)
		{
			// An extra pop is ignored and leaves the margins alone.
			if (!this.sectionStack.empty())
			{
				this.sectionStack.pop();

				popMargin();
			}
		}
	}

	/**
	 * Starts a new list entry in the innermost section and returns the marker, or null when no
	 * section is open.
	 */
	public ListMarker appendNewLine() {
		synchronized (this.lock)
		{
			if (this.sectionStack.empty()) {
				return null;
			}

			ListMarker marker = new ListMarker((Dimensions)this.sectionStack.peek());

			Integer spacingObj = new Integer(6);
			Integer horizontalAlignmentObj = new Integer(16);
			Integer verticalAlignmentObj = new Integer(0);
			Integer currentXObj = new Integer(this.currentX);
			Object[] record = { marker, spacingObj, horizontalAlignmentObj, verticalAlignmentObj, currentXObj, this.floatingItem };
			this.layoutRecords.add(record);

			// The new row begins 6 below the previous one, matching the gap used by layoutItem
			// when it wraps.
			this.currentY += this.rowHeight + 6;
			this.rowHeight = marker.getHeight();
			marker.y = this.currentY;
			// The marker sits to the left of currentX, inside the indentation that pushSection
			// created.
			marker.x = (this.currentX - marker.getWidth());
			this.rowWidth = 0;
			this.rowItems.clear();
			updateContentHeight(this.currentY + this.rowHeight + this.margin);

			if (this.floatingItem != null) {
				this.floatingItem.setChild(marker, null);
			}
			addComponent(marker);

			spacingObj = null;
			horizontalAlignmentObj = null;
			verticalAlignmentObj = null;
			currentXObj = null;
			record = null;
			invalidate();

			return marker;
		}
	}

	/**
	 * Adds one indentation level of 8 pixels. With margin 4, two pushes set currentX to 12 and
	 * then to 20.
	 */
	public void pushMargin()
	{
		synchronized (this.lock)
		{
			int currentMargin = 0;
			if (!this.marginStack.empty()) {
				currentMargin = ((Integer)this.marginStack.peek()).intValue();
			}
			currentMargin += 8;
			this.marginStack.push(new Integer(currentMargin));
			this.currentX = (this.margin + currentMargin);
		}
	}

	/**
	 * Returns to the previous level; with no level left, currentX falls back to the margin.
	 */
	public void popMargin()
	{
		synchronized (this.lock)
		{
			int currentMargin = 0;
			if (!this.marginStack.empty())
			{
				this.marginStack.pop();
				if (!this.marginStack.empty()) {
					currentMargin = ((Integer)this.marginStack.peek()).intValue();
				}
			}
			this.currentX = (this.margin + currentMargin);
		}
	}

	/**
	 * The new Node becomes the target of addLinkParameter and configureLink until endLinkGroup; a
	 * null name becomes "".
	 */
	public void beginLinkGroup(String name, String value)
	{
		synchronized (this.lock)
		{
			if (name == null) {
				name = "";
			}
			Node link = new Node(this, name, value, null);
			this.currentLink = link;
			this.links.add(link);
		}
	}

	/**
	 * Does nothing outside an open link group. It resolves the first argument against basePath,
	 * and a null encoding becomes "get".
	 */
	public void configureLink(String method, String encoding, boolean defaultAction)
	{
		synchronized (this.lock)
		{
			if ((this.links.size() == 0) || (this.currentLink == null)) {
				return;
			}

			Node link = (Node)this.links.get(this.links.size() - 1);
			link.name = BrowserUtils.resolveUrl(method == null ? "" : method, this.basePath);
			link.prefix = (encoding == null ? "get" : encoding);
			link.flagged = defaultAction;
		}
	}

	public void endLinkGroup()
	{
		synchronized (this.lock)
		{
			this.currentLink = null;
		}
	}

	/**
	 * A null key is ignored and a null value stored as "". Outside a link group the pair goes to
	 * defaultLink, which is created on first use.
	 */
	public void addLinkParameter(String key, Object value)
	{
		synchronized (this.lock)
		{
			if (key == null) {
				return;
			}
			if (value == null) {
				value = "";
			}

			if ((this.links.size() == 0) || (this.currentLink == null))
			{
				if (this.defaultLink == null) {
					this.defaultLink = new Node(this, "default", "get", null);
				}
				Node.addEntry(this.defaultLink, key, value);
			}
			else
			{
				Node.addEntry((Node)this.links.get(this.links.size() - 1), key, value);
			}
		}
	}

	/**
	 * Looks up a parameter added outside link groups; a null name, or no such parameters, gives
	 * null.
	 */
	public NamedValue findParameter(String name) {
		if ((name == null) || (this.defaultLink == null)) {
			return null;
		}

		// Only the part before the first ':' is compared, so "user:1" looks up "user".
		int terminator = name.indexOf(58);
		if (terminator != -1) {
			name = name.substring(0, terminator);
		}

		// Searched from the newest entry, so a later duplicate key wins.
		for (int i = this.defaultLink.children.size() - 1; i >= 0; i--)
		{
			NamedValue nv = (NamedValue)this.defaultLink.children.get(i);
			if (name.equals(nv.key)) {
				return nv;
			}
		}

		return null;
	}

	public ItemGroup2 getImageCache()
	{
		return this.imageCache;
	}

	/**
	 * Returns the first link whose entries hold the given item as a value, and as a side effect
	 * stores the matching entry in that link's value field.
	 */
	public Node findLinkForItem(Object value)
	{
		if ((value == null) || (this.links.size() == 0)) {
			return null;
		}

		Node link = null;
		for (int i = 0; i < this.links.size(); i++)
		{
			link = (Node)this.links.get(i);
			for (int j = 0; j < link.children.size(); j++)
			{
				NamedValue nv = (NamedValue)link.children.get(j);
				if (nv.value.equals(value))
				{
					link.value = nv;
					return link;
				}
			}
		}

		return null;
	}

	/**
	 * Opens a background band at the current content height; popScrollState closes it. Always
	 * returns true.
	 */
	public boolean pushScrollState(int bgColor)
	{
		synchronized (this.lock)
		{
			int[] scrollState = new int[3];
			scrollState[0] = this.contentHeight;
			scrollState[1] = -1;
			scrollState[2] = bgColor;
			this.scrollStack.push(scrollState);
		}

		return true;
	}

	/**
	 * The band is kept only if content was added since the push. For example, pushed at 100 with
	 * the content now at 180, the band covers 99 to 178.
	 */
	public void popScrollState()
	{
		synchronized (this.lock)
		{
			if (this.scrollStack.empty()) {
				return;
			}

			int[] scrollState = (int[])this.scrollStack.pop();
			if (scrollState[0] < this.contentHeight)
			{
				scrollState[0] -= 1;
				scrollState[1] = (this.contentHeight - 2);
				this.dirtyRegions.add(scrollState);
			}
		}
	}

	/**
	 * Only one floating checkbox can be open; another call is ignored until clearFloatingItem.
	 */
	public void setFloatingItem(TextMeasurer font, int spacing)
	{
		synchronized (this.lock)
		{
			if (this.floatingItem != null) {
				return;
			}

			int width = getWidth() - this.currentX - this.margin;
			this.floatingItem = new CheckBoxItem(width, font);
			this.floatingItem.setEventHandler(this);

			// The checkbox's own record has no enclosing checkbox, so it is never hidden by
			// itself.
			Object[] record = { this.floatingItem, new Integer(spacing), new Integer(16), new Integer(0), new Integer(this.currentX), null };
			this.layoutRecords.add(record);

			layoutItem(this.floatingItem, spacing, 16, 0);
			addComponent(this.floatingItem);
			invalidate();
		}
	}

	/**
	 * Layout continues on a new row below the checkbox's current bottom, so the rows after it take
	 * account of its collapsed or expanded height.
	 */
	public void clearFloatingItem()
	{
		synchronized (this.lock)
		{
			if (this.floatingItem == null) {
				return;
			}

			this.currentY = (this.floatingItem.y + this.floatingItem.getHeight());
			this.rowHeight = 0;
			this.rowWidth = 0;
			this.rowItems.clear();
			this.contentHeight = (this.currentY + this.rowHeight + this.margin);
			this.floatingItem = null;
		}
	}

	/**
	 * Empties the page and returns every piece of layout, focus, link and scroll state to its
	 * start; margin and navigationMode are kept.
	 */
	public void resetForm()
	{
		this.wrapAround = false;
		this.title = null;
		this.basePath = null;
		this.label = null;
		this.url = null;
		this.style = null;

		// Handlers are detached before removal so old items stop calling back into this screen.
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setEventHandler(null);
		}

		removeAll();

		this.scrollOffset = 0;
		this.contentHeight = 0;
		this.savedIndex = -1;
		this.candidateIndex = -1;
		this.focusIndex = -1;
		this.currentX = this.margin;
		this.currentY = this.margin;
		this.rowWidth = 0;
		this.rowHeight = 0;
		this.rowSpacing = 4;
		this.rowItems.clear();
		this.layoutRecords.clear();
		this.sectionStack.removeAllElements();
		this.marginStack.removeAllElements();
		this.links.clear();
		this.currentLink = null;
		this.defaultLink = null;
		this.dirtyRegions.clear();
		this.scrollStack.removeAllElements();
		this.floatingItem = null;

		if (this.scrollBar != null)
		{
			this.scrollBar.setRange(this.scrollBar.getHeight(), this.scrollBar.getHeight(), 0);
			this.scrollBar.setEnabled(false);
			// The scroll bar is added again after removeAll, so it stays child 0 with an empty
			// range.
			addComponent(this.scrollBar);
		}

		removeChild(this.scrollAnimation);
		this.scrollAnimation = null;
		this.keyHeld = false;
		this.keyRepeatCount = 0;
		this.imageCache = null;
		this.relayoutInProgress = false;
		this.inputLocked = false;
	}

	public int getScrollPosition()
	{
		return -this.scrollOffset;
	}

	public int getContentHeight()
	{
		return this.contentHeight;
	}

	/**
	 * focusIndex counts the scroll bar, so it indexes children2 directly.
	 */
	public Widget getFocusedItem()
	{
		if (this.focusIndex >= 0) {
			return (Widget)this.children2.get(this.focusIndex);
		}

		return null;
	}

	public int getFocusIndex()
	{
		return this.focusIndex;
	}

	/**
	 * Any exception, such as a focused item that is not Checkable, is printed and the result is
	 * null.
	 */
	public String getFocusedItemText()
	{
		String text = null;
		try
		{
			Widget item = getFocusedItem();
			Checkable child = (Checkable)item;

			if ((item != null) && (child != null)) {
				text = child.getLabel();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return text;
	}

	/**
	 * Text items give their text, image blocks a fixed string, and any other item null.
	 */
	public String getFocusedItemDescription()
	{
		String text = null;

		Widget item = getFocusedItem();
		Checkable child = (Checkable)item;
		if ((item != null) && (child != null))
		{
			if ((item instanceof TextItem)) {
				TextItem si = (TextItem)item;
				if (si != null) {
					text = si.getText();
				}
			}
			else if ((item instanceof ImageBlock)) {
				text = "418Ссылка изобр";
			}

		}

		return text;
	}

	/**
	 * With preserve true, it stashes and clears the focus and returns true; with false, it
	 * restores the stashed index and reports whether focus was set.
	 */
	public boolean restoreFocus(boolean preserve)
	{
		if (preserve)
		{
			this.savedIndex = this.focusIndex;
			if (this.focusIndex >= 0) {
				((Checkable)this.children2.get(this.focusIndex)).setHighlighted(false);
			}
			this.focusIndex = -1;

			return true;
		}

		this.focusIndex = this.savedIndex;
		if (this.focusIndex >= 0) {
			((Checkable)this.children2.get(this.focusIndex)).setHighlighted(true);
		}

		return this.focusIndex >= 0;
	}

	public void lockInput()
	{
		this.inputLocked = true;
	}

	/**
	 * A height of zero or less turns the limit off, since every check requires maxHeight > 0.
	 */
	public void setHeightLimit(int height, int padding)
	{
		this.maxHeight = height;
		this.heightPadding = padding;
	}

	public void limitHeight(int maxHeight)
	{
		setHeightLimit(maxHeight, 0);
	}

	/**
	 * Jumps without animation. An itemIndex of Integer.MAX_VALUE picks the focus from the offset;
	 * any other valid index focuses that item or the next usable one.
	 */
	public void scrollToItem(int offset, int itemIndex)
	{
		if ((this.contentHeight <= 0) || ((offset == -1) && (itemIndex == -1))) {
			return;
		}

		// The offset is clamped to [0, contentHeight - height]. For example, contentHeight 500,
		// height 200 and offset 400 give -300.
		int newOffset = -1 * Math.min(Math.max(0, this.contentHeight - this.height), Math.max(0, offset));
		boolean commit = false;
		if (itemIndex == 2147483647)
		{
			if ((offset > 0) && (offset < this.contentHeight)) {
				// Inside the content, focus moves in the scroll direction to an item visible at
				// the new position, which is passed as a positive value.
				moveFocus(newOffset < this.scrollOffset, true, -newOffset);
			}
			else
			{
				// At or beyond either end, the first or the last focusable item is chosen instead.
				if (offset <= 0) {
					this.candidateIndex = findFocusableItem(-1, true);
				}
				else {
					this.candidateIndex = findFocusableItem(getComponentCount(), false);
				}
				commit = true;
			}
		}
		else if ((itemIndex >= 0) && (itemIndex < this.children2.size()))
		{
			Widget item = (Widget)this.children2.get(itemIndex);
			// An item is usable only if it is enabled and has a non-empty label; otherwise the
			// next focusable item after it is used.
			boolean usable = (item.isEnabled()) && (((Checkable)item != null) && (((Checkable)item).getLabel() != null) && (((Checkable)item).getLabel().length() > 0));

			if (usable) {
				this.candidateIndex = itemIndex;
			}
			else {
				this.candidateIndex = findFocusableItem(itemIndex, true);
			}
			commit = true;
		}

		if ((commit) && (this.candidateIndex != -1))
		{
			if (this.focusIndex != -1) {
				((Checkable)(Widget)this.children2.get(this.focusIndex)).setHighlighted(false);
			}
			this.focusIndex = this.candidateIndex;
			((Checkable)(Widget)this.children2.get(this.focusIndex)).setHighlighted(true);
		}

		// targetOffset is synced as well, so a later animation does not start from an old target.
		this.targetOffset = (this.scrollOffset = newOffset);
		updateScrollBar(true, -this.scrollOffset);
		updateScrollBar(false, 0);
		invalidate();
	}

	/**
	 * Keeps the scroll bar on the right edge and recomputes its range for the new height.
	 */
	public void setSize(int width, int height)
	{
		super.setSize(width, height);

		if (this.scrollBar != null)
		{
			this.scrollBar.setSize(BrowserUi.scrollbarTop.getSourceWidth(), height - 1);
			this.scrollBar.x = (width - BrowserUi.scrollbarTop.getSourceWidth() - 1);

			updateContentHeight(this.contentHeight);
		}
	}

	/**
	 * Called each frame; it returns true when the view changed. A running animation has priority
	 * over held-key scrolling, and nothing runs during a relayout.
	 */
	protected boolean update()
	{
		if (this.relayoutInProgress) {
			return false;
		}
		boolean eventHandled = false;
		try
		{
			if (this.scrollAnimation != null)
			{
				if (this.scrollAnimation.isFinished())
				{
					removeChild(this.scrollAnimation);
					this.scrollAnimation = null;
					updateScrollBar(false, 0);
				}
				else
				{
					int oldOffset = this.scrollOffset;
					this.scrollOffset = this.scrollAnimation.getCurrentY();
					// Focus follows the animation: a pending candidate takes focus once it comes
					// into view.
					adjustFocusAfterScroll(oldOffset, this.scrollOffset);
					updateScrollBar(true, -this.scrollOffset);
				}

				eventHandled = true;
			}
			else if (this.keyRepeatCount != 0)
			{
				// A held key first tries to move focus, then scrolls by |keyRepeatCount| pixels.
				// The step grows by one each frame (10, 11, 12...), so scrolling speeds up.
				if (!moveFocus(this.keyRepeatCount > 0, false, 0)) {
					scrollContent(this.keyRepeatCount > 0, false, 2);
				}
				this.keyRepeatCount += (this.keyRepeatCount > 0 ? 1 : -1);

				eventHandled = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return eventHandled;
	}

	protected void paint(GraphicsContext g)
	{
		// A negative background color means no background fill.
		if (this.bgColor >= 0)
		{
			g.setColor(BrowserSettings.fullScreen ? 723984 : this.bgColor);

			g.fillRect(0, 0, this.width, this.height);
		}

		// nothing laid out yet
                if (this.contentHeight <= 0) {
                    if (this.bgColor >= 0)
                    {
                            g.setColor(BrowserSettings.fullScreen ? 5066061 : 14277081);
                            if (this.wrapAround)
                            {
                                BrowserUi.cell0x0.drawString2(g, "", this.width / 2, this.height / 2, 3);
                            }
                            else
                            {
                                BrowserUi.cell0x0.drawString2(g, "", this.width / 2, this.height / 2, 3);
                            }
                    }
                    return;
                }

		// The previous clip is saved and restored, so items cannot draw outside this screen.
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipWidth = g.getClipWidth();
		int savedClipHeight = g.getClipHeight();
		g.clipRect(0, 0, this.width, this.height);

		int offset = this.scrollOffset;
		// Items keep content coordinates; the translation by scrollOffset moves them on screen.
		g.translate(0, offset);
		try
		{
			// Background bands are drawn under the items, and skipped when a background is painted
			// in full screen.
			if ((this.bgColor < 0) || (!BrowserSettings.fullScreen))
			{
				for (int i = this.dirtyRegions.size() - 1; i >= 0; i--)
				{
					int[] dirtyRegion = (int[])this.dirtyRegions.get(i);
					int startY = dirtyRegion[0];
					int endY = dirtyRegion[1];

					g.setColor(dirtyRegion[2]);
					g.fillRect(0, startY, this.width, endY - startY);
				}
			}

			// paintItems skips the focused item, which is painted last so it lies on top.
			paintItems(g, this.focusIndex);

			//paint focused item
			if ((this.focusIndex != -1) && (this.focusIndex < this.children2.size()))
			{
				Widget item = (Widget)this.children2.get(this.focusIndex);
				if ((item.isEnabled()) && (GraphicsUtil.rectanglesOverlap(0, 0, this.width,
                                    this.height, item.x, item.y + this.scrollOffset, item.getWidth(),
                                    item.getHeight())))
				{
					// An item crossing the right margin is drawn shifted left to fit, but its
					// layout position is not changed.
					if (item.x + item.getWidth() + this.margin > this.width) {
						item.paintAt(g, this.width - item.getWidth() - this.margin, item.y);
					}
					else {
						item.paintAt(g, item.x, item.y);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// The translation is undone before the clip is restored, so the scroll bar is drawn in
		// screen coordinates.
		g.translate(0, -offset);

		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

		//paint scroll bar
		if ((this.scrollBar != null) && (this.scrollBar.isEnabled())) {
			this.scrollBar.paintAt(g, this.scrollBar.x, this.scrollBar.y);
		}
	}

	/**
	 * Key press: the focused item sees the key first. Keys 1 and 6 step up and down, 2 and 5 page
	 * up and down, and 8 activates the focused item.
	 */
	public boolean isLoaded(int keyCode)
	{
		boolean eventHandled = false;

		if (this.focusIndex != -1)
		{
			Widget item = (Widget)this.children2.get(this.focusIndex);
			if ((item instanceof FlagQuery)) {
				eventHandled = ((FlagQuery)item).isLoaded(keyCode);
			}

			if (eventHandled) {
				return true;
			}
		}

		// While input is locked, shortcut keys 2 and 3 go back unhandled to the caller.
		if ((this.inputLocked) && ((BrowserUtils.isShortcutActive(keyCode, 2)) || (BrowserUtils.isShortcutActive(keyCode, 3)))) {
			return false;
		}

		int translatedKey = BrowserUtils.translateKey(keyCode);
		switch (translatedKey)
		{
		case 1:
		case 6:
			boolean isDown = translatedKey == 6;

			// Focus moves first; only when it cannot move does the view scroll. Reaching an edge
			// is reported with command 16388 and a direction of +1 or -1.
			if (!moveFocus(isDown, this.navigationMode == 2, 0)) {
				if ((scrollContent(isDown, false, 0)) && (this.eventHandler != null)) {
					this.eventHandler.commandAction2(this, 16388, null, isDown ? 1 : -1);
				}
			}

			eventHandled = true;
			break;
		case 2:
		case 5:
			isDown = translatedKey == 5;

			// Mode 1 scrolls a page, then places focus relative to the new position. If the scroll
			// was stopped at an edge, the position is shifted by 9/10 of the height, for example
			// 180 for a height of 200.
			if (this.navigationMode == 1)
			{
				boolean scrolled = scrollContent(isDown, true, 0);
				moveFocus(isDown, true, -this.scrollOffset + (scrolled ? 0 : getHeight() * 9 / 10 * (isDown ? 1 : -1)));

			}
			else if (this.navigationMode == 2) {
				if (!moveFocus(isDown, false, 0)) {
					scrollContent(isDown, false, 0);
				}
			}
			eventHandled = true;
			break;
		case 8:
			if (this.focusIndex != -1)
			{
				Widget item = (Widget)this.children2.get(this.focusIndex);
				String label = ((Checkable)item).getLabel();
				// A focused item with this marker label submits its link group (16387); any other
				// label is sent with command 259.
				if ("#@[wm#@l_submit]@#".equals(label))
				{
					Node link = findLinkForItem(item);
					if (this.eventHandler != null) {
						this.eventHandler.commandAction2(this, 16387, link, 1);
					}
				}
				else if (this.eventHandler != null) {
					this.eventHandler.commandAction2(this, 259, label, 0);
				}
			}
			eventHandled = true;
		}

		return eventHandled;
	}

	/**
	 * Key release: in mode 1 it ends held scrolling and, with no animation running, makes one last
	 * scroll step. An index error while reaching the focused item counts as handled.
	 */
	public boolean isPending(int keyCode)
	{
		boolean eventHandled = false;

		if (this.focusIndex != -1) {
			try
			{
				Widget item = (Widget)this.children2.get(this.focusIndex);
				if ((item instanceof FlagQuery)) {
					eventHandled = ((FlagQuery)item).isPending(keyCode);
				}
			}
			catch (IndexOutOfBoundsException ex)
			{
				return true;
			}

			if (eventHandled) {
				return true;
			}
		}

		int translatedKey = BrowserUtils.translateKey(keyCode);
		if ((translatedKey == 1) || (translatedKey == 6))
		{
			boolean isDown = (translatedKey == 6);

			if (this.navigationMode == 1)
			{
				if (this.keyHeld)
				{
					this.keyHeld = false;
					this.keyRepeatCount = 0;

					if (this.scrollAnimation == null) {
						scrollContent(isDown, false, 0);
					}
				}

			}

			eventHandled = true;
		}

		return eventHandled;
	}

	/**
	 * Key repeat: in mode 1 the first repeat starts held scrolling at ±10 pixels per frame, which
	 * update() then speeds up. In other modes each repeat acts as a new press.
	 */
	public boolean isFailed(int keyCode)
	{
		boolean eventHandled = false;

		if (this.focusIndex != -1)
		{
			Widget item = (Widget)this.children2.get(this.focusIndex);
			if ((item instanceof FlagQuery)) {
				eventHandled = ((FlagQuery)item).isFailed(keyCode);
			}

			if (eventHandled) {
				return true;
			}
		}

		if ((this.inputLocked) && ((BrowserUtils.isShortcutActive(keyCode, 2)) || (BrowserUtils.isShortcutActive(keyCode, 3)))) {
			return false;
		}

		int translatedKey = BrowserUtils.translateKey(keyCode);
		switch (translatedKey)
		{
		case 1:
		case 6:
			boolean isDown = translatedKey == 6;

			if (this.navigationMode == 1)
			{
				if (!this.keyHeld)
				{
					this.keyHeld = true;
					this.keyRepeatCount = (isDown ? 10 : -10);
				}
			} else {
				isLoaded(keyCode);
			}

			eventHandled = true;
			break;
		case 2:
		case 5:
			eventHandled = isLoaded(keyCode);
		}

		return eventHandled;
	}

	/**
	 * Receives item callbacks. Command 12289 lays out the item's group again after a size change;
	 * the other commands handle form images, checkbox toggles and menu selection.
	 */
	public void commandAction2(Widget item, int commandId, Object commandData, int offset)
	{
		synchronized (this.lock)
		{
			// Any interaction stops the running refresh timer.
			if (BrowserUtils.isTimerRunning()) {
				BrowserUtils.setRefreshTimer(false);
			}

			try
			{
				// Offset between child indices and layoutRecords indices: 1 while the scroll bar
				// is child 0.
				int itemIndex = this.scrollBar == null ? 0 : 1;

				if ((commandId != 12289) && (commandId != 12289))
				{
					if ((item instanceof ImageItem))
					{
						ImageItem img = (ImageItem)item;
						int type = img.getItemId();

						// Only command 259 does anything, and not for type 2. Type 4 with a url
						// opens the url; any other type submits the item's link group.
						if ((commandId != 259) || (type == 2))
						{
						}
						else if ((type == 4) && (img.getUrl() != null))
						{
							if (this.eventHandler != null) {
								this.eventHandler.commandAction2(this, 259, img.getUrl(), 0);
							}
						}
						else
						{
							Node link = findLinkForItem(item);
							if (this.eventHandler != null) {
								this.eventHandler.commandAction2(this, 16387, link, 1);
							}
						}
					}
					else if ((item instanceof CheckBoxItem))
					{
						// Checkbox toggle: everything after its last child moves by offset times
						// the child block height. For example, a block of 60 with offset -1 moves
						// everything up 60.
						if (commandId == 12290)
						{
							CheckBoxItem cb = (CheckBoxItem)item;

							int deltaHeight = offset * cb.getChildOffset();

							int currentYPosition = this.currentY;
							int oldHeight = getContentHeight();

							int i = indexOf(cb.lastChild()) + 1;
							int count = this.children2.size();
							for (; i < count; i++)
							{
								Widget following = (Widget)this.children2.get(i);
								following.y += deltaHeight;
							}

							updateContentHeight(oldHeight + deltaHeight);
							this.currentY = (currentYPosition + deltaHeight);
							int count2 = this.dirtyRegions.size();
							for (i = 0; i < count2; i++) {
								int[] dirtyRegion = (int[])this.dirtyRegions.get(i);

								// A band that straddles the checkbox's top is stretched or shrunk;
								// a band wholly below it is shifted.
								if (dirtyRegion[1] >= cb.y)
								{
									if (dirtyRegion[0] < cb.y) {
										dirtyRegion[1] += deltaHeight;
									}
									else {
										dirtyRegion[0] += deltaHeight;
										dirtyRegion[1] += deltaHeight;
									}
								}
							}
						}
					}
					else if ((item instanceof OptionMenu2)) {
						OptionMenu2 menu = (OptionMenu2)item;
						// A menu selection sends its selected hint with command 16389.
						if (commandId == 260)
						{
							String valueData = menu.getSelectedHint();
							if (this.eventHandler != null) {
								this.eventHandler.commandAction2(this, 16389, valueData, 0);
							}
						}
					}

				}
				else
				{
					// item changed its size: lay out its group again and shift everything below
					this.relayoutInProgress = true;

					// The append cursor is saved here and restored at the end, so later appends
					// continue where they were.
					int currentX = this.currentX;
					int currentY = this.currentY;
					int rowWidth = this.rowWidth;
					int rowHeight = this.rowHeight;
					int rowSpacing = this.rowSpacing;
					ObjectList rowItems = new ObjectList();
					int i = 0;
					for (int i2 = this.rowItems.size(); i < i2; i++) {
						rowItems.add(this.rowItems.get(i));
					}

					int oldContentHeight = getContentHeight();
					int index = indexOf(item) - itemIndex;

					int groupStart = 0;
					int groupEnd = 0;
					Object[] record = null;
					int newY;
					// A group runs from the nearest record at or before the item that has
					// horizontal alignment 16, up to just before the next such record. For
					// alignments [16,32,32,16] and the item at 2, the group is 0 to 2.
					for (groupStart = index; (groupStart >= 0) &&
							(((Integer)((Object[])this.layoutRecords.get(groupStart))[2]).intValue() != 16);
							groupStart--);
					int previousIndex = groupStart - 1;
					for (groupEnd = index + 1; (groupEnd < this.layoutRecords.size()) &&
							(((Integer)((Object[])this.layoutRecords.get(groupEnd))[2]).intValue() != 16);
							groupEnd++);
					groupEnd--;

					// baseY is the group's old bottom. If the item ends the group, offset is taken
					// as its height change, so its new bottom minus offset is the old one.
					int baseY = 0;
					if (index == groupEnd)
					{
						baseY = item.y + item.getHeight() - offset;
					}
					else
					{
						Widget previousItem = (Widget)((Object[])this.layoutRecords.get(groupEnd))[0];
						baseY = previousItem.y + previousItem.getHeight();
					}

					// The group starts again at its recorded indentation, right below the previous
					// record's item.
					this.currentX = ((Integer)((Object[])this.layoutRecords.get(groupStart))[4]).intValue();
					if (previousIndex < 0)
					{
						this.currentY = this.margin;
					}
					else
					{
						record = (Object[])this.layoutRecords.get(previousIndex);
						Widget previousItem = (Widget)record[0];
						int collapsedHeight = 0;
						if (record[5] != null)
						{
							CheckBoxItem previousCheckbox = (CheckBoxItem)record[5];
							// If the previous item is the last child of a collapsed checkbox, its
							// hidden block height is subtracted so the group starts below the
							// visible content.
							if ((previousItem == previousCheckbox.lastChild()) && (!previousCheckbox.isChecked())) {
								collapsedHeight = previousCheckbox.getChildOffset();
							}
						}
						this.currentY = (previousItem.y + previousItem.getHeight() - collapsedHeight);
					}
					this.rowHeight = 0;
					this.rowWidth = 0;
					this.rowSpacing = 4;
					this.rowItems.clear();

					for (i = groupStart; i <= groupEnd; i++)
					{
						record = (Object[])this.layoutRecords.get(i);
						Widget recordItem = (Widget)record[0];

						// A list marker only starts a new row here; its own position is kept.
						if ((recordItem instanceof ListMarker))
						{
							ListMarker marker = (ListMarker)recordItem;

							this.currentY += 6;
							this.rowHeight = marker.getHeight();
							this.rowWidth = 0;
							this.rowItems.clear();
						}
						else
						{
							if ((recordItem instanceof TextItem))
							{
								TextItem stringItem = (TextItem)recordItem;
								// Text is reset before layout so its lines wrap again from
								// scratch.
								stringItem.reset3();
								layoutStringItem(stringItem, ((Integer)record[1]).intValue(), ((Integer)record[2]).intValue(), ((Integer)record[3]).intValue());
							} else {
								layoutItem(recordItem, ((Integer)record[1]).intValue(), ((Integer)record[2]).intValue(), ((Integer)record[3]).intValue());
							}

						}

					}

					// The item's index is taken again after the relayout, to find its enclosing
					// checkbox.
					index = indexOf(item) - itemIndex;
					CheckBoxItem checkbox = null;
					int checkboxIndex = -1;
					record = (Object[])this.layoutRecords.get(index);
					if (record[5] != null)
					{
						checkbox = (CheckBoxItem)record[5];
						checkboxIndex = indexOf(checkbox.lastChild()) - itemIndex;
					}

					if (this.currentY + this.rowHeight != baseY)
					{
						// newY is how far the group's bottom moved. Every later item shifts by it,
						// except that inside a collapsed checkbox only items up to its last child
						// move.
						newY = this.currentY + this.rowHeight - baseY;

						int count = this.layoutRecords.size();
						for (i = groupEnd + 1; i < count; i++)
						{
							Widget following = (Widget)((Object[])this.layoutRecords.get(i))[0];

							if ((checkbox == null) || (i <= checkboxIndex) ||
								(checkbox.isChecked())) {
								following.y += newY;
							}
						}
						// Content height and bands change only when the item is visible, that is,
						// not inside a collapsed checkbox.
						if ((checkbox == null) || (checkbox.isChecked()))
						{
							updateContentHeight(oldContentHeight + newY);
							this.currentY = (currentY + newY);
							i = 0; for (int i5 = this.dirtyRegions.size(); i < i5; i++) {
								int[] dirtyRegion = (int[])this.dirtyRegions.get(i);
								if (dirtyRegion[1] >= baseY)
								{
									if (dirtyRegion[0] < baseY) {
										dirtyRegion[1] += newY;
									}
									else {
										dirtyRegion[0] += newY;
										dirtyRegion[1] += newY;
									}
								}
							}
						}
						if (checkbox != null) {
							// The checkbox's block height follows the change, so later toggles
							// move the right amount.
							checkbox.setChildOffset(checkbox.getChildOffset() + newY);
						}
					}
					else
					{
						updateContentHeight(oldContentHeight);
						this.currentY = currentY;
					}

					this.currentX = currentX;
					this.rowWidth = rowWidth;
					this.rowHeight = rowHeight;
					this.rowSpacing = rowSpacing;
					this.rowItems = rowItems;

					this.relayoutInProgress = false;
				}
			} catch (Exception ex) {}
		}
	}

	/**
	 * Alignment 32 flows the item into the current row and wraps when it passes the right margin;
	 * any other alignment starts a new row, using spacing as the gap.
	 */
	private void layoutItem(Widget item, int spacing, int horizontalAlignment, int verticalAlignment)
	{
		if (horizontalAlignment == 32)
		{
			// For example, with width 240, margin 4, currentX 4, rowWidth 100, spacing 4 and an
			// item 150 wide: 4+100+4+150 = 258 > 236, so the item wraps 6 below the row.
			if (this.currentX + this.rowWidth + spacing + item.getWidth() > getWidth() - this.margin)
			{
				this.currentY += this.rowHeight + 6;

				this.rowHeight = item.getHeight();
				item.y = this.currentY;
				item.x = this.currentX;
				this.rowWidth = item.getWidth();
				this.rowItems.clear();
			}
			else
			{
				// A taller item makes the row taller, and the items already in it move down to the
				// new bottom.
				if (this.rowHeight < item.getHeight())
				{
					this.rowHeight = item.getHeight();
					alignItems(this.rowItems, this.currentY + this.rowHeight, 32);
				}

				item.y = (this.currentY + this.rowHeight - item.getHeight());
				item.x = (this.currentX + this.rowWidth + spacing);
				this.rowWidth += spacing + item.getWidth();
			}
		}
		else
		{
			this.currentY += this.rowHeight + spacing;

			this.rowHeight = item.getHeight();
			item.y = this.currentY;
			item.x = this.currentX;
			this.rowWidth = item.getWidth();
			this.rowItems.clear();
		}

		this.rowItems.add(item);
		// contentHeight is the bottom of the row plus the margin; commandAction2 sets it itself
		// during a relayout.
		if (!this.relayoutInProgress) {
			updateContentHeight(this.currentY + this.rowHeight + this.margin);
		}
	}

	/**
	 * Places wrapping text. Text that overflows the row continues on the same line when its first
	 * words fit, and afterwards the cursor row is the text's last line, so following items
	 * continue right after it.
	 */
	private void layoutStringItem(TextItem item, int spacing, int horizontalAlignment, int verticalAlignment)
	{
		if (horizontalAlignment == 32)
		{
			if (this.currentX + this.rowWidth + spacing + item.getWidth() > getWidth() - this.margin)
			{
				item.x = this.currentX;

				// Room left on the current line after the existing items and the spacing.
				int remainingWidth = getWidth() - this.currentX - this.margin - this.rowWidth - spacing;
				if ((remainingWidth > 0) && (item.fits(remainingWidth)))
				{
					// The first line is indented by the width already used in the row, and later
					// lines take the full width.
					item.layoutLines(getWidth() - this.currentX - this.margin, this.rowWidth + spacing, this.lineGap);

					if (this.rowHeight < item.getLineHeight())
					{
						this.rowHeight = item.getLineHeight();
						alignItems(this.rowItems, this.currentY + this.rowHeight, 32);
					}

					item.y = (this.currentY + this.rowHeight - item.getLineHeight());
				}
				else
				{
					// Too little room: all lines wrap at the full width and the text starts below
					// the current row.
					item.layoutLines(getWidth() - this.currentX - this.margin, 0, this.lineGap);

					item.y = (this.currentY + this.rowHeight + this.lineGap);
				}

				// The cursor moves to the text's last line, whose end (getLastEdge) becomes the
				// row width.
				this.currentY = (item.y + item.getHeight() - item.getLineHeight());
				this.rowHeight = item.getLineHeight();
				this.rowWidth = item.getLastEdge();
				this.rowItems.clear();
			}
			else
			{
				if (this.rowHeight < item.getHeight())
				{
					this.rowHeight = item.getHeight();
					alignItems(this.rowItems, this.currentY + this.rowHeight, 32);
				}

				item.y = (this.currentY + this.rowHeight - item.getHeight());
				item.x = (this.currentX + this.rowWidth + spacing);
				this.rowWidth += spacing + item.getWidth();
			}
		}
		else
		{
			// Text that starts its own row wraps only when it is wider than the line.
			if (this.currentX + item.getWidth() > getWidth() - this.margin)
			{
				item.layoutLines(getWidth() - this.currentX - this.margin, 0, this.lineGap);

				item.y = (this.currentY + this.rowHeight + spacing);
				this.currentY += this.rowHeight + spacing + item.getHeight() - item.getLineHeight();

				this.rowHeight = item.getLineHeight();
				this.rowWidth = item.getLastEdge();
			}
			else
			{
				this.currentY += this.rowHeight + spacing;

				this.rowHeight = item.getHeight();
				this.rowWidth = item.getWidth();
				item.y = this.currentY;
			}
			item.x = this.currentX;
			this.rowItems.clear();
		}

		this.rowItems.add(item);
		if (!this.relayoutInProgress) {
			updateContentHeight(this.currentY + this.rowHeight + this.margin);
		}
	}

	/**
	 * Bottom-aligns items to rowBaseline, and only for alignment 32. Text that already has wrapped
	 * lines is scrolled by rowHeight instead of moved.
	 */
	private void alignItems(ObjectList items, int rowBaseline, int horizontalAlignment)
	{
		int i = 0; for (int i2 = items.size(); i < i2; i++)
		{
			Widget item = (Widget)items.get(i);

			if (horizontalAlignment != 32) {
				continue;
			}
			if (((item instanceof TextItem)) && (((TextItem)item).hasLines())) {
				((TextItem)item).scroll(this.rowHeight);
			}
			else
				item.y = (rowBaseline - item.getHeight());
		}
	}

	/**
	 * Paints the visible items, except the one at focusedIndex, by walking outward from it in both
	 * directions so only items near the screen are visited.
	 */
	private void paintItems(GraphicsContext g, int focusedIndex)
	{
		if (focusedIndex >= this.children2.size()) {
			return;
		}

		int startIndex = this.scrollBar == null ? 0 : 1;

		// items above the focused one, upwards until one lies above the screen
		for (int i = focusedIndex - 1; i >= startIndex; i--)
		{
			if ((i < 0) || (i > this.children2.size() - 1)) {
				return;
			}

			Widget item = (Widget)this.children2.get(i);

			if (!item.isEnabled()) {
				continue;
			}

			boolean visibleOnScreen = GraphicsUtil.rectanglesOverlap(0, 0, this.width, this.height, item.x, item.y + this.scrollOffset, item.getWidth(), item.getHeight());
			if (visibleOnScreen)
			{
				if (item.x + item.getWidth() + this.margin > this.width) {
					item.paintAt(g, this.width - item.getWidth() - this.margin, item.y);
				}
				else
					item.paintAt(g, item.x, item.y);
			}

			// Going upwards, the walk stops at the first item that lies entirely above the screen.
			if ((!visibleOnScreen) && (item.y + this.scrollOffset + item.getHeight() < 0)) {
				break;
			}
		}

		// items below the focused one, until a new row starts below the screen
		int y0 = 0;
		int y1 = 0;
		int y2 = 0;
		boolean bellowY1 = false;
		for (int i2 = Math.max(startIndex, focusedIndex + 1); i2 < this.children2.size(); i2++)
		{
			if (i2 >= 0)
			{
				Widget item = (Widget)this.children2.get(i2);
				if (!item.isEnabled()) {
					continue;
				}
                                y1 = item.y + this.scrollOffset;
                                y2 = item.getHeight();
                                if (y1 + y2 > y0) {
                                    if (bellowY1) {
                                        return;
				    }
                                    y0 = y1 + y2;
                                }
                                if (GraphicsUtil.rectanglesOverlap(0, 0, this.width, this.height, item.x, y1, item.getWidth(), y2)) {
                                    if (item.x + item.getWidth() + this.margin > this.width) {
                                            item.paintAt(g, this.width - item.getWidth() - this.margin, item.y);
                                    }
                                    else {
                                            item.paintAt(g, item.x, item.y);
                                    }
                                    bellowY1 = false;
                                }
                                else if (y1 < this.height)
				    bellowY1 = false;
                                else {
				    bellowY1 = true;
				}
			}
		}
	}

	/**
	 * While scrolling, the pending candidate takes focus once it enters the view: moving down,
	 * when its top is above height - 10; moving up, when its bottom is below 10.
	 */
	private void adjustFocusAfterScroll(int oldOffset, int newOffset)
	{
		if (oldOffset == newOffset) {
			return;
		}
		int itemIndex = this.scrollBar == null ? 0 : 1;

		if ((this.candidateIndex != this.focusIndex) && (this.candidateIndex >= itemIndex) && (this.candidateIndex < this.children2.size()))
		{
			boolean scrollingUp = newOffset < oldOffset;
			Widget item = (Widget)this.children2.get(this.candidateIndex);

			if (((scrollingUp) && (item.y + newOffset < this.height - 10)) || ((!scrollingUp) && (item.y + item.getHeight() + newOffset > 10)))
			{
				if (this.focusIndex != -1) {
					((Checkable)this.children2.get(this.focusIndex)).setHighlighted(false);
				}
				this.focusIndex = this.candidateIndex;
				((Checkable)this.children2.get(this.focusIndex)).setHighlighted(true);
			}
		}
	}

	/**
	 * Returns the nearest enabled Checkable with a non-null label strictly after (or before) the
	 * given index, or -1. A start of -1 with forward scans from child 0.
	 */
	private int findFocusableItem(int focusedIndex, boolean forward)
	{
		int result = -1;

		if (forward)
		{
			for (int i = focusedIndex + 1; i < this.children2.size(); i++)
			{
				Widget item = (Widget)this.children2.get(i);

				if ((item.isEnabled()) && ((item instanceof Checkable)) && (((Checkable)item).getLabel() != null))
				{
					result = i;
					break;
				}
			}

		}
		else
		{
			for (int i = focusedIndex - 1; i >= 0; i--)
			{
				Widget item = (Widget)this.children2.get(i);

				if ((item.isEnabled()) && ((item instanceof Checkable)) && (((Checkable)item).getLabel() != null))
				{
					result = i;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns true when focus moved. candidateIndex is set even on failure, so a scroll can hand
	 * it focus later. The parameter scrollOffset is a positive position, different from the field.
	 */
	private boolean moveFocus(boolean forward, boolean wraparound, int scrollOffset)
	{
		if (wraparound)
		{
			if (this.focusIndex != -1)
			{
				Widget item = (Widget)this.children2.get(this.focusIndex);

				if (this.navigationMode == 1)
				{
					// The current item must be fully on screen in the direction of travel;
					// otherwise the view scrolls first.
					if (((forward) && (item.y + item.getHeight() - scrollOffset > this.height)) || ((!forward) && (item.y - scrollOffset < 0))) {
						return false;
					}
				}
				else if ((this.navigationMode == 2) &&
					(((forward) && (item.y + item.getHeight() + this.scrollOffset > this.height)) || ((!forward) && (item.y + this.scrollOffset < 0)))) {
					return false;
				}
			}

			this.candidateIndex = this.focusIndex;
			do
			{
				this.candidateIndex = findFocusableItem(this.candidateIndex, forward);
				if (this.candidateIndex == -1) {
					return false;
				}

				Widget item = (Widget)this.children2.get(this.candidateIndex);

				if (this.navigationMode == 1)
				{
					// Mode 1 skips candidates that are off screen and gives up once one lies fully
					// past the edge.
					if (GraphicsUtil.rectanglesOverlap(0, 0, this.width, this.height, item.x, item.y - scrollOffset, item.getWidth(), item.getHeight()))
					{
						if (this.focusIndex != -1) {
							((Checkable)this.children2.get(this.focusIndex)).setHighlighted(false);
						}
						this.focusIndex = this.candidateIndex;
						((Checkable)this.children2.get(this.focusIndex)).setHighlighted(true);
						return true;
					}
					if (((forward) && (item.y - scrollOffset > this.height)) || ((!forward) && (item.y + item.getHeight() - scrollOffset < 0)))
					{
						return false;
					}
				}
				else
				{
					if (this.navigationMode != 2) {
						continue;
					}

					// bounds of the layout group holding the candidate
					int recordIndex = this.candidateIndex - (this.scrollBar == null ? 0 : 1);
					int groupStart;
					for (groupStart = recordIndex; (groupStart >= 0) && (((Integer)((Object[])this.layoutRecords.get(groupStart))[2]).intValue() != 16); groupStart--);
					if (this.scrollBar != null) {
						groupStart++;
					}
					int count = this.layoutRecords.size();
					int groupEnd;
					for (groupEnd = recordIndex; groupEnd < count; groupEnd++)
					{
						if (((Integer)((Object[])this.layoutRecords.get(groupEnd))[2]).intValue() == 16)
						{
							groupEnd--;
							break;
						}
					}
					if (this.scrollBar != null) {
						groupEnd++;
					}

					if ((groupStart <= this.focusIndex) && (groupEnd >= this.focusIndex)) {
						continue;
					}
					// Focus lands on the first focusable item of the new group.
					this.candidateIndex = findFocusableItem(groupStart - 1, true);
					if (this.candidateIndex == -1) {
						return false;
					}
					Widget child = (Widget)this.children2.get(this.candidateIndex);
					if (((forward) && (child.y + this.scrollOffset > this.height - 5)) || ((!forward) && (child.y + child.getHeight() + this.scrollOffset < 5)))
					{
						return false;
					}

					if (this.focusIndex != -1) {
						((Checkable)this.children2.get(this.focusIndex)).setHighlighted(false);
					}
					this.focusIndex = this.candidateIndex;
					((Checkable)this.children2.get(this.focusIndex)).setHighlighted(true);
					return true;
				}
			}
			while (true);
		}

		// Single step: the next focusable item must begin no more than 5 pixels beyond the screen
		// edge.
		this.candidateIndex = this.focusIndex;
		if (this.focusIndex != -1)
		{
			Widget item = (Widget)this.children2.get(this.focusIndex);
			if (((forward) && (item.y + item.getHeight() + this.scrollOffset > this.height)) || ((!forward) && (item.y + this.scrollOffset < 0))) {
				return false;
			}
		}

		this.candidateIndex = findFocusableItem(this.focusIndex, forward);
		if (this.candidateIndex == -1) {
			return false;
		}
		Widget item = (Widget)this.children2.get(this.candidateIndex);
		if (((forward) && (item.y + this.scrollOffset > this.height - 5)) || ((!forward) && (item.y + item.getHeight() + this.scrollOffset < 5)))
		{
			return false;
		}

		if (this.focusIndex != -1) {
			((Checkable)this.children2.get(this.focusIndex)).setHighlighted(false);
		}
		this.focusIndex = this.candidateIndex;
		((Checkable)this.children2.get(this.focusIndex)).setHighlighted(true);
		return true;
	}

	/**
	 * Sets contentHeight and the scroll bar's range, and shows the bar moving. For example,
	 * content 600 high in a view 200 high with a bar 199 high gives a range of 400 and a thumb of
	 * 199*200/600 = 66. Exceptions are swallowed.
	 */
	private void updateContentHeight(int contentHeight)
	{
		try
		{
			this.contentHeight = contentHeight;

			if (this.scrollBar != null)
			{
				if (this.contentHeight > this.height)
				{
					this.scrollBar.setRange(this.contentHeight - this.height, this.scrollBar.getHeight() * this.height / this.contentHeight, -this.scrollOffset);
				}
				else {
					this.scrollBar.setRange(this.scrollBar.getHeight(), this.scrollBar.getHeight(), 0);
				}
				this.scrollBar.resetAnimation();
				this.scrollBar.setAnimating(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true when the view is at an edge or the content fits. The step is 11/12 of the
	 * height when autoScroll is set, |keyRepeatCount| for held keys (source 2), and a third
	 * otherwise; at height 240 these are 220 and 80.
	 */
	private boolean scrollContent(boolean forward, boolean autoScroll, int source)
	{
		if (this.contentHeight < this.height)
		{
			if (this.scrollAnimation == null) {
				this.scrollOffset = 0;
			}
			return true;
		}

		boolean reachedEdge = false;
		int delta = autoScroll ? getHeight() * 11 / 12 : source == 2 ? Math.abs(this.keyRepeatCount) : getHeight() / 3;

		if ((forward) && (-this.scrollOffset + this.height >= this.contentHeight))
		{
			this.scrollOffset = (-this.contentHeight + this.height);
			reachedEdge = true;

			if (this.scrollAnimation != null) {
				return true;
			}
		}
		else if ((!forward) && (this.scrollOffset >= 0))
		{
			this.scrollOffset = 0;
			reachedEdge = true;

			if (this.scrollAnimation != null) {
				return true;
			}
		}
		else
		{
			int targetOffset = forward ? Math.max(this.scrollOffset - delta, this.height - this.contentHeight) : Math.min(this.scrollOffset + delta, 0);

			// The move is animated when BrowserSettings.enableCookies is set, the source is
			// neither 1 nor 2, and the move is at least 5 pixels; otherwise the view jumps.
			if ((BrowserSettings.enableCookies) && (source != 1) && (source != 2))
			{
				if (Math.abs(this.scrollOffset - targetOffset) >= 5)
				{
					if (this.scrollAnimation != null) {
						// A running animation is cut short at its target, so the new one starts
						// from where the last should have ended.
						this.scrollOffset = this.targetOffset;
					}
					removeChild(this.scrollAnimation);

					if (autoScroll)
					{
						this.scrollAnimation = new CurveMotion(1, 2, 0, this.scrollOffset, 0, targetOffset, 13, 0.0F, (targetOffset - this.scrollOffset) * 0.21F);
					}
					else {
						this.scrollAnimation = new CurveMotion(1, 2, 0, this.scrollOffset, 0, targetOffset, 10, 0.0F, (targetOffset - this.scrollOffset) * 0.25F);
					}
					addChild(this.scrollAnimation);

					this.targetOffset = targetOffset;
				}
			}
			else
			{
				int oldOffset = this.scrollOffset;
				this.scrollOffset = targetOffset;
				adjustFocusAfterScroll(oldOffset, this.scrollOffset);
				updateScrollBar(true, -this.scrollOffset);
			}

			// Scrolling to within 10 pixels of the bottom sends command 16386 to the handler.
			if ((forward) && (-targetOffset + this.height > this.contentHeight - 10) && (this.eventHandler != null)) {
				this.eventHandler.commandAction2(this, 16386, null, 0);
			}
		}

		if (reachedEdge)
		{
			removeChild(this.scrollAnimation);
			this.scrollAnimation = null;

			// At an edge in mode 1 a short bounce runs: the animation starts and ends at the same
			// offset with an initial push of 8 pixels.
			if (this.navigationMode == 1)
			{
				float dropOffset = 8.0F;

				this.scrollAnimation = new CurveMotion(1, 2, 0, this.scrollOffset, 0, this.scrollOffset, 16, 0.0F, forward ? -dropOffset : dropOffset);
				addChild(this.scrollAnimation);
			}

			if ((forward) && (this.eventHandler != null)) {
				this.eventHandler.commandAction2(this, 16386, null, 0);
			}
		}

		if (this.scrollAnimation != null)
		{
			updateScrollBar(true, -this.scrollOffset);
		}
		else {
			updateScrollBar(false, 0);
		}

		return reachedEdge;
	}

	/**
	 * With true, the thumb moves to barValue; with false, the bar is only marked as animating.
	 */
	private void updateScrollBar(boolean anchorToAddress, int barValue)
	{
		if (this.scrollBar == null) {
			return;
		}

		if (anchorToAddress)
		{
			this.scrollBar.updateThumb(barValue);

			if (!this.scrollBar.isIdle()) {
				this.scrollBar.resetAnimation();
			}
		}
		else
		{
			this.scrollBar.setAnimating(true);
		}
	}

	/**
	 * Static accessor for a screen's base path.
	 */
	static String peekBasePath(FormScreen formScreen) {
		return formScreen.basePath;
	}

	// Width left on the current line for an input field without a size: for example 240 wide, x 12, margin 4 gives 224.
	public int getDefaultInputWidth()
	{
		return getWidth() - this.currentX - this.margin;
	}
}
