/*
 * Builds a node whose name is the given URL resolved against the FormScreen's base path, with a
 * prefix that defaults to "get". Entries go into children as NamedValue objects through the static
 * addEntry.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class Node
{

	public String name;
	public String prefix;
	public boolean flagged;
	public ObjectList children;
	public NamedValue value;
	private final FormScreen owner;

	private Node(FormScreen screen, String url, String givenPrefix)
	{
		owner = screen;
		name = BrowserUtils.resolveUrl(url, FormScreen.peekBasePath(screen));

		// A null prefix falls back to "get"; any other value, even an empty string, is kept as
		// given.
		if (givenPrefix == null)
			prefix = "get";
		else
			prefix = givenPrefix;
		children = new ObjectList();
	}

	private void addEntry(String name, Object value)
	{
		children.add(new NamedValue(owner, name, value, null));
	}

	/**
	 * FormScreen's constructor: access is not used, so the result equals the three-argument form.
	 */
	Node(FormScreen screen, String url, String givenPrefix, FormScreenAccess access)
	{
		this(screen, url, givenPrefix);
	}

	static void addEntry(Node node, String name, Object value)
	{
		node.addEntry(name, value);
	}
}
