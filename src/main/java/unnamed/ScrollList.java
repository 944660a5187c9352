/*
 * Abstract vertical list that animates its cursor between rows. Key handling sets a target
 * cursorIndex and a direction in setCursorRow, and update, called repeatedly, moves the pixel
 * offset ch by w2 toward that row. When the target row is reached, update commits selectedIndex,
 * syncs the scroll bar, calls onIndexChanged and fires event 260. setItems resets all of this
 * state and rebuilds the ellipsized label cache and the per-item selection flags. Subclasses
 * supply the focus, selection and index hooks.
 */
package unnamed;

public abstract class ScrollList extends BasePanel
{
	protected ScrollList()
	{
		super(1, 0, 0, true);
	}

	// Stores the viewport bounds and rebuilds the item labels.
	protected final synchronized void setViewport(int startX, int startY, int endY)
	{
		this.startX = startX;
		this.startY = startY;
		this.endY = endY;
		if(!this.layoutLocked)
		{
			this.setItems(this.items, this.itemLabels);
			this.layoutLocked = false;
		}
	}

	public boolean isLoaded(int key)
	{
		// Game actions: 1 up, 6 down, 2 left, 5 right, 8 fire; 53 is the raw 5 key that mapKey
		// passes through.
		switch(Platform.mapKey(key))
		{
			case 1:
				if(this.focused)
				{
					this.moveUp();
					return true;
				}
				break;
			case 2:
				if(this.focused)
				{
					// Left jumps four rows back, clamped at 0, so index 2 goes to 0; the 16-pixel
					// step animates faster than a single move.
					int last = this.cursorIndex;
					this.cursorIndex = this.selectedIndex - 4;
					if(this.cursorIndex < 0)
						this.cursorIndex = 0;
					if(last != this.cursorIndex)
					{
						this.setCursorRow = -1;
						this.scrolling = true;
						this.w2 = 16;
					}
					return true;
				}
				break;
			case 5:
				if(this.focused)
				{
					// Right jumps four rows ahead, clamped to the last row; with six items, index
					// 3 goes to 5.
					int last = this.cursorIndex;
					this.cursorIndex = this.selectedIndex + 4;
					if(this.cursorIndex > this.itemCount - 1)
						this.cursorIndex = this.itemCount - 1;
					if(last != this.cursorIndex)
					{
						this.setCursorRow = 1;
						this.scrolling = true;
						this.w2 = 16;
					}
					return true;
				}
				break;
			case 6:
				if(this.focused)
				{
					this.moveDown();
					return true;
				}
				break;
			case 8:
				// For a list that is not selectable, fire toggles focus. In pageMode 0, leaving
				// focus reports the selected index with event 259.
				if(!this.selectable)
				{
					this.focused = !this.focused;
					this.onFocusChanged(this.focused);
				}
				if(this.pageMode == 0 && !this.focused && this.eventHandler != null)
					this.eventHandler.commandAction2(this,
							259, new Boolean(true),
							this.selectedIndex);
				return true;
			case 53: // 5
				// In pageMode 1, the 5 key flips the stored flag of the selected row, updates the
				// subclass, and reports the new state with event 259.
				if(this.focused && this.pageMode == 1)
				{
					boolean sel = ((boolean[]) this.selectionState
							.get(this.selectedIndex))[0];
					this.selectionState.set(new boolean[] { !sel },
							this.selectedIndex);
					this.setItemSelected(this.selectedIndex, !sel);
					if(this.eventHandler != null)
					{
						if(sel)
							this.eventHandler.commandAction2(this,
									259, new Boolean(
											false), this.selectedIndex);
						else
							this.eventHandler.commandAction2(this,
									259, new Boolean(
											true), this.selectedIndex);
					}
				}

			default:
				return false;
		}
		return false;
	}

	public boolean isPending(int key)
	{
		return false;
	}

	/**
	 * These keys get the same handling as isLoaded.
	 */
	public boolean isFailed(int key)
	{
		return this.isLoaded(key);
	}

	private void syncScrollBar()
	{
		this.scrollBar.setMaximum(this.itemCount - 1);
		this.scrollBar.setValue(this.selectedIndex);
	}

	/**
	 * Ignored while a page jump is animating. At the top row setCursorRow stays unchanged, so no
	 * animation starts.
	 */
	void moveUp()
	{
		if(!this.scrolling)
		{
			this.cursorIndex = this.selectedIndex - 1;
			if(this.cursorIndex < 0)
			{
				this.cursorIndex = 0;
			}
			else
			{
				this.setCursorRow = -1;
			}
		}
		this.w2 = 12;
	}

	void moveDown()
	{
		if(!this.scrolling)
		{
			this.cursorIndex = this.selectedIndex + 1;
			if(this.cursorIndex > this.itemCount - 1)
			{
				this.cursorIndex = this.itemCount - 1;
			}
			else
			{
				this.setCursorRow = 1;
			}
		}
		this.w2 = 12;
	}

	protected abstract void onFocusChanged(boolean focused);

	protected abstract void setItemSelected(int index, boolean selected);

	protected abstract void onIndexChanged(int index);

	/**
	 * Always returns true. For example, with lineHeight 20, moving down from row 0 targets 20: ch
	 * goes from 0 to 12, then 12 + 12 > 20, so ch snaps to 20 and the move commits.
	 */
	protected boolean update()
	{
		if(this.setCursorRow == 0)
		{
			return true;
		}
		else
		{
			int ch = this.cursorIndex * this.lineHeight;
			if(this.setCursorRow == -1)
			{
				if(this.ch - this.w2 >= ch)
				{
					this.ch -= this.w2;
				}
				else
				{
					this.selectedIndex = this.cursorIndex;
					this.ch = ch;
					this.setCursorRow = 0;
					if(this.scrollBar != null)
					{
						this.scrollBar.setValue(this.selectedIndex);
					}
					if(this.scrolling)
					{
						this.scrolling = false;
					}
					this.onIndexChanged(this.selectedIndex);
					if(this.eventHandler != null)
						this.eventHandler.commandAction2(this,
								260, null,
								this.selectedIndex);
				}
			}
			else if(this.ch + this.w2 <= ch)
			{
				this.ch += this.w2;
			}
			else
			{
				this.selectedIndex = this.cursorIndex;
				this.ch = ch;
				this.setCursorRow = 0;
				if(this.scrollBar != null)
				{
					this.scrollBar.setValue(this.selectedIndex);
				}
				if(this.scrolling)
				{
					this.scrolling = false;
				}
				this.onIndexChanged(this.selectedIndex);
				if(this.eventHandler != null)
					this.eventHandler.commandAction2(this, 
						260, null, this.selectedIndex);
			}
			// Keep the cursor row inside the visible area.
			if(this.scrollOffset + this.ch + this.lineHeight - 1 > this.endY - this.startY)
			{
				this.scrollOffset -= this.scrollOffset + this.ch + this.lineHeight - 1
						- (this.endY - this.startY);
			}
			else if(this.scrollOffset + this.ch < 0)
			{
				this.scrollOffset += -(this.scrollOffset + this.ch);
			}
			return true;
		}
	}

	/**
	 * Throws while focused, or when both lists are given with different sizes. itemCount comes
	 * from items, else from labels, else 0.
	 */
	public synchronized void setItems(ObjectList items, ObjectList labels)
	{
		if(this.focused)
			throw ExceptionConstants.illegalState;
		if(items != null && labels != null && items.size() != labels.size())
			throw ExceptionConstants.illegalArgument;
		this.items = items;
		this.itemLabels = labels;
		if(null != this.labelCache)
		{
			this.labelCache = null;
			System.gc();
		}
		if(null != labels)
		{
			this.labelCache = new ObjectList();
			for(int i = 0; i < labels.size(); ++i)
			{
				String labelValue = (String) labels.get(i);
				if(labelValue == null)
				{
					// A null label is kept as a null entry so cache indexes stay aligned with
					// items.
					this.labelCache.add(null);
				}
				else
				{
					labelValue = TextUtils.ellipsize(this.font, labelValue, this.startX
							- this.padding, "...");
					this.labelCache.add(labelValue);
				}
			}
		}
		this.scrollOffset = 0;
		this.selectedIndex = 0;
		this.cursorIndex = 0;
		this.ch = 0;
		this.setCursorRow = 0;
		this.scrolling = false;
		if(items != null)
		{
			this.itemCount = items.size();
		}
		else if(labels != null)
		{
			this.itemCount = labels.size();
		}
		else
		{
			this.itemCount = 0;
		}
		// Each row gets a fresh one-element boolean array, and key 53 replaces it when toggled.
		this.selectionState = new ObjectList();
		for(int j = 0; j < this.itemCount; ++j)
		{
			this.selectionState.add(new boolean[] { false });
		}
		if(this.scrollBar != null)
		{
			this.syncScrollBar();
		}
	}

	protected TextMeasurer font;
	protected int lineHeight;
	protected int padding;
	protected int pageMode;
	/**
	 * Pixels ch moves per update call: 12 for a single row and 16 for a page jump.
	 */
	private int w2;
	protected RangeWidget scrollBar;
	private boolean layoutLocked;
	/**
	 * True during a page jump, which makes moveUp and moveDown ignore keys.
	 */
	private boolean scrolling;
	/**
	 * 0 when idle, -1 when moving up, 1 when moving down.
	 */
	private int setCursorRow;
	private boolean selectable;
	protected int itemCount;
	protected ObjectList labelCache;
	private int startX;
	private int startY;
	private int endY;
	protected ObjectList selectionState;
	protected boolean focused;
	protected ObjectList items;
	ObjectList itemLabels;
	protected int scrollOffset;
	protected int selectedIndex;
	protected int cursorIndex;
	/**
	 * This is the animated pixel offset of the cursor row, which settles at cursorIndex *
	 * lineHeight.
	 */
	protected int ch;
}
