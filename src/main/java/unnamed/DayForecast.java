/*
 * Holds a name, an icon name and 20 pre-built PageInfo entries for the owning group, of which
 * count are in use.
 */
package unnamed;

public class DayForecast
{
    public DayForecast (ItemGroup group)
    {
        owner = group;
        count = 0;
        days = new PageInfo[20];
        name = null;
        iconName = null;
        for (int i = 0; i < days.length; i++)
        {
            days[i] = new PageInfo (owner);
        }

    }

    public int count;
    public PageInfo days[];
    public String name;
    public String iconName;
    private final ItemGroup owner;
}
