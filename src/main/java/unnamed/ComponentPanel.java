/*
 * Serves as a full-screen container that ticks and paints its children each frame: an optional
 * header, a list of components, a stack of animated screens, and a centred item. updateChildren
 * and paint visit them in the same order, so later ones are drawn on top. The modal flag stops
 * ticking for the plain components only, not for their painting. Adding and removing a widget also
 * sets its container field, or clears it, for the widget and its nested children.
 */
package unnamed;

public class ComponentPanel
{
	private ObjectList components;
	/**
	 * Visited from last to first, so the element at index 0 is ticked and painted last and appears
	 * above the other screens.
	 */
	ObjectList screens;
	private Widget centerItem;
	private Widget header;
	private int backgroundColor;
	private boolean hasPattern;
	/**
	 * The gradient colours are used only when no background image is set and hasPattern is true.
	 */
	private int patternColor1;
	private int patternColor2;
	private boolean patternFlag;
	private BitmapImage background;
	/**
	 * 4097 and 4098 draw the image centred and 4099 tiles it; any other value gives only the
	 * colour fill.
	 */
	private int backgroundMode;
	private FlagQuery listener;
	private int id;
	private boolean visible;
	private boolean active;
	/**
	 * When true, the ticking of the components list stops, while the header, screens and centred
	 * item keep ticking.
	 */
	boolean modal = false;
    public boolean touchable;
    public boolean needsRepaint;
    public boolean dirty;

	public ComponentPanel(int id) 
	{
		this.id = id;
		this.active = true;
		this.touchable = true;
		this.needsRepaint = true;
		this.dirty = false;
		this.components = new ObjectList();
		this.screens = new ObjectList();
		this.centerItem = null;
		this.header = null;
		this.visible = true;
		this.backgroundColor = 0x00ffffff;
		this.hasPattern = false;
		this.patternColor1 = 0;
		this.patternColor2 = 0;
		this.patternFlag = false;
		this.background = null;
		// 0x1001 equals 4097, so by default a background image is drawn centred.
		this.backgroundMode = 0x1001;
		this.listener = null;
	}

	/**
	 * Every child is ticked even after one has returned true, because result is only ever set to
	 * true; returning early would freeze the rest.
	 */
	public boolean updateChildren() 
	{
		boolean result = false;
		
		if ((this.header != null) && (isChildActive(this.header, false))) 
		{
			result = true;
		}
		
		for (int i = 0; i < components.size(); ++i) 
		{
			if (isChildActive((Widget) components.get(i), true))
			{
				result = true;
			}
		}
		
		for (int i = screens.size() - 1; i >= 0; --i) 
		{
			if (isChildActive((AbstractAnimatedWidget) screens.get(i), false))
			{
				result = true;
			}
		}
		
		if ((this.centerItem != null) && (isChildActive(this.centerItem, false))) 
		{
			result = true;
		}
		
		return result;
	}

	public void paint(GraphicsContext g) 
	{
		// Undoes any translation left by a caller so that drawing starts at the screen origin,
		// then clips to the full display.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		
		// An image background is always drawn over a colour fill, so areas the image leaves
		// uncovered show backgroundColor.
		if (background != null) 
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			if ((backgroundMode == 4097) || (backgroundMode == 4098)) 
			{
				background.draw(g, getWidth() / 2, getHeight() / 2, 3);
			}
			
			else if (backgroundMode == 4099) 
			{
				GraphicsUtil.tileImage(g, 0, 0, getWidth(), getHeight(), background);
			}
		} 
		
		else if (!hasPattern) 
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		
		else 
		{
			GraphicsUtil.drawGradient(g, 0, 0, getWidth(), getHeight(), patternColor1, patternColor2, patternFlag, -1);
		}

		if (header != null)
		{
			paintComponent(g, header, false);
		}
		
		for (int i = 0; i < components.size(); i += 1) 
		{
			paintComponent(g, (Widget) components.get(i), true);
		}
		
		for (int i = screens.size() - 1; i >= 0; --i) 
		{
			paintComponent(g, (AbstractAnimatedWidget) screens.get(i), false);
		}
		
		if (centerItem != null) 
		{
			// The centred item is placed again on each paint; a 100x40 item on a 240x320 display
			// goes to 70,140.
			centerItem.x = ((getWidth() - centerItem.getWidth()) / 2);
			centerItem.y = ((getHeight() - centerItem.getHeight()) / 2);
			paintComponent(g, centerItem, false);
		}
	}

	/**
	 * Disabled widgets are skipped; the origin is moved to the widget for its paint and moved
	 * back, so each widget draws in its own coordinates.
	 */
	private void paintComponent(GraphicsContext g, Widget widget, boolean truncate) 
	{
		if (widget.enabled) 
		{
			int x = widget.x;
			int y = widget.y;

			g.translate(x, y);
			widget.paintWithEffects(g);
			g.translate(-x, -y);
		}
	}

	/**
	 * The modal parameter marks whether the widget is subject to the panel's modal flag; only
	 * enabled widgets tick.
	 */
	private boolean isChildActive(Widget widget, boolean modal) 
	{
		boolean result = false;
		if ((widget.enabled) && (!modal || !this.modal)) 
		{
			result = widget.tick();
		}
		
		return result;
	}

	public final int getWidth() 
	{
		return DisplayManager.getWidth();
	}

	public final int getHeight() 
	{
		return DisplayManager.getHeight();
	}

	public final boolean isCurrent() 
	{
		// Both checks must pass: the display manager treats the panel as current and also returns
		// it as the screen.
		return (DisplayManager.isCurrent(this)) && (DisplayManager.getScreen() == this);
	}

	public final int getId() 
	{
		return this.id;
	}

	/**
	 * Renders the whole panel through paint into a new display-sized bitmap; paint resets the
	 * translation and clip on that canvas first.
	 */
	public final BitmapImage snapshot() 
	{
		BitmapImage img = BitmapImage.create(getWidth(), getHeight());
		paint(img.getCanvas());
		
		return img;
	}

	public final void activate() 
	{
		DisplayManager.markDirty(this);
	}

	public final void reset() 
	{
		this.active = false;
		this.needsRepaint = true;
		this.dirty = false;
	}

	public final boolean isActive() 
	{
		return this.active;
	}

	public final void setListener(FlagQuery grid) 
	{
		this.listener = grid;
	}
	
	public final FlagQuery getListener() 
	{
		return this.listener;
	}
	
	/**
	 * Recurses into children2 of each GroupComponent so that nested widgets point at the same
	 * container; passing null detaches the whole subtree.
	 */
	static void setOwner(Widget widget, ComponentPanel screen) 
	{
		widget.container = screen;
		if ((widget instanceof GroupComponent)) 
		{
			GroupComponent component = (GroupComponent) widget;
			for (int i = 0; i < component.children2.size(); ++i) 
			{
				setOwner((Widget) component.children2.get(i), screen);
			}
		}
	}

	/**
	 * Null or duplicate widgets throw. The owner is set before reset runs, so the widget can
	 * already see its container.
	 */
	public final synchronized void addComponent(Widget widget) 
	{
		if (widget == null) 
		{
			throw ExceptionConstants.illegalArgument;
		}
		
		if (this.components.indexOf(widget) != -1) 
		{
			throw ExceptionConstants.illegalArgument;
		}
		
		this.components.add(widget);
		setOwner(widget, this);
		widget.reset();
	}

	/**
	 * Returns −1 for a widget that is absent; it throws only on null.
	 */
	public final int indexOf2(Widget widget) 
	{
		if (widget == null) 
		{
			throw ExceptionConstants.illegalArgument;
		}
		
		return this.components.indexOf(widget);
	}

	public final Widget getComponent(int index) 
	{
		if ((index >= 0) && (index <= this.components.size() - 1)) 
		{
			return (Widget) this.components.get(index);
		}
		
		throw ExceptionConstants.indexOutOfBounds;
	}

	public final synchronized void removeComponent(Widget widget) 
	{
		if (widget == null) 
		{
			throw ExceptionConstants.illegalArgument;
		}
		
		int i = -1;
		if ((i = this.components.indexOf(widget)) == -1) 
		{
			throw ExceptionConstants.illegalArgument;
		}
		
		setOwner(widget, null);
		this.components.removeAt(i);
	}

	/**
	 * Always removes index 0, because each removal shifts the list; the count is read once so the
	 * loop runs exactly that many times.
	 */
	public final synchronized void removeAll() 
	{
		int i = this.components.size();
		for (int j = 0; j < i; ++j) 
		{
			removeComponent((Widget) this.components.get(0));
		}
	}

	public final void setBackgroundColor(int color) 
	{
		this.backgroundColor = color;
		this.hasPattern = false;
	}

	public final void setBackground(BitmapImage image, int mode) 
	{
		this.background = image;
		this.backgroundMode = mode;
		// The stretched copy is made once, at the display size at the time of the call.
		if (mode == 4098) 
		{
			// Stretch the image to fill the whole screen
			this.background = new BitmapImage(image).setSize(getWidth(), getHeight()).render();
		}
		// Marks the panel dirty so that the new background gets drawn.
		activate();
	}

	public final void setVisible(boolean visible) 
	{
		this.visible = visible;
	}

	public final boolean isVisible() 
	{
		return this.visible;
	}
	
	public final void setModal(boolean modal) 
	{
		this.modal = modal;
	}

	/**
	 * These empty hooks do nothing here and are meant to be overridden.
	 */
	public synchronized void onShow() 
	{
		
	}

	public void onHide() 
	{
		
	}

	public void onDestroy() 
	{
		
	}

	public void onKeyPressed(int keyCode) 
	{
		
	}

	public void onKeyDown(int keyCode) 
	{
		
	}

	public void onKeyUp(int keyCode) 
	{
		
	}
}
