/*
 * Holds one group's data: a text, a selected index, up to ten name/value pairs counted by count,
 * twenty page entries and one header. Each entry and the header is built with this group as its
 * owner.
 */
package unnamed;

/**
 * Holds a text, name/value pairs, page entries and a header.
 */
public class ItemGroup {
  public String text;
  public int selectedIndex;
  public String names[];
  public String values[];
  public int count;
  public PageInfo entries[];
  public DayForecast header;
  private final NavLinkProfile owner;

  public ItemGroup(NavLinkProfile owner) {
    this.owner = owner;
    text = null;
    selectedIndex = 0;

    names  = new String[10];
    values = new String[10];
    count = 0;

    entries = new PageInfo[20];
    for (int i = 0; i < entries.length; i++)
      entries[i] = new PageInfo(this);
    header = new DayForecast(this);
  }

}
