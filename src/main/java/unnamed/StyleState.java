package unnamed;

/**
 *  Formatting state of one nesting level while a page is parsed.
 *
 *  <p>A new state takes over the values of the state on top of the
 *  parser's stack, if there is one.
 */
class StyleState
{
	private int      kind;
	private int      depth;
	private int      start;
	private int      x;
	private int      y;
	private int      color;
	private int      flags;
	private int      fontStyle;
	private int      size;
	private int      indent;
	private int      listIndex;
	private int      linkIndex;
	private String    href;
	private boolean        hasLink;
	private int      tableState;

	private final WmlPageParser owner;
	
	/**
	 *  Creates a new instance and initializes the variable slots with the
	 *  values from the parent context.
	 *
	 *  <p>If no parent context exists, then every coordinate is set to zero.
	 *  The other variable slots are initialized with default values.
	 *
	 *  @param      owner
	 *                  the parser holding the context stack
	 *  @param      kind
	 *                  the kind of this context
	 *  @param      depth
	 *                  the depth of nested tags
	 */
	private StyleState(WmlPageParser owner, int kind, int depth)
	{
		super();
		this.owner = owner;
		listIndex = -1;
		linkIndex = -1;
		this.kind = kind;
		this.depth = depth;
		start  = 0;

		// Values are copied from the state on top of the owner's stack. start, listIndex and
		// hasLink are never inherited.
		if (!WmlPageParser.getTokenStack(owner).empty())
		{
			StyleState parent = (StyleState) WmlPageParser.getTokenStack(owner).peek();
			x = parent.x;
			y = parent.y;
			color = parent.color;
			flags = parent.flags;
			fontStyle = parent.fontStyle;
			size = parent.size;
			indent = parent.indent;
			href = parent.href;
			if (parent.linkIndex >= 0)
				linkIndex = parent.linkIndex;
		}

		listIndex = -1;
		hasLink = false;
	}

	/**
	 * Accessors take the instance as a parameter. Setters return the value they stored.
	 */
	static int getKind(StyleState _this)
	{
		return _this.kind;
	}

	static int getDepth(StyleState _this)
	{
		return _this.depth;
	}

	static int getColor(StyleState _this)
	{
		return _this.color;
	}

	static int getListIndex(StyleState _this)
	{
		return _this.listIndex;
	}

	static String getHref(StyleState _this)
	{
		return _this.href;
	}

	/**
	 * accessTag is not used, so the result equals the three-argument form.
	 */
	StyleState(WmlPageParser owner, int kind, int depth, Extra accessTag)
	{
		this(owner, kind, depth);
	}

	static int getX(StyleState _this)
	{
		return _this.x;
	}

	static int getY(StyleState _this)
	{
		return _this.y;
	}


	static boolean hasLink(StyleState _this)
	{
		return _this.hasLink;
	}

	static int getLinkIndex(StyleState _this)
	{
		return _this.linkIndex;
	}


	static int getFlags(StyleState _this)
	{
		return _this.flags;
	}

	static int getFontStyle(StyleState _this)
	{
		return _this.fontStyle;
	}

	static int setX(StyleState _this, int i)
	{
		_this.x = i;
		return i;
	}

	static int setColor(StyleState _this, int i)
	{
		_this.color = i;
		return i;
	}

	static int setFlags(StyleState _this, int i)
	{
		_this.flags = i;
		return i;
	}

	static int setFontStyle(StyleState _this, int i)
	{
		_this.fontStyle = i;
		return i;
	}

	static int setSize(StyleState _this, int i)
	{
		_this.size = i;
		return i;
	}

	static int setIndent(StyleState _this, int i)
	{
		_this.indent = i;
		return i;
	}

	static int setListIndex(StyleState _this, int i)
	{
		_this.listIndex = i;
		return i;
	}

	static int setLinkIndex(StyleState _this, int i)
	{
		_this.linkIndex = i;
		return i;
	}

	static int addFlags(StyleState _this, int i)
	{
		// Bits are added, not replaced. Flags 0x01 plus 0x04 give 0x05, and the new value is
		// returned.
		return _this.flags |= i;
	}

	static boolean setHasLink(StyleState _this, boolean b)
	{
		_this.hasLink = b;
		return b;
	}

	static String setHref(StyleState _this, String string)
	{
		_this.href = string;
		return string;
	}

	static int addX(StyleState _this, int i)
	{
		// Moves x by i and returns the new value. For example, 10 plus 5 returns 15.
		return _this.x += i;
	}

	static int setY(StyleState _this, int i)
	{
		_this.y = i;
		return i;
	}

	static int setTableState(StyleState _this, int i)
	{
		_this.tableState = i;
		return i;
	}
}
