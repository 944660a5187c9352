/*
 * One option in an exclusive group. Each item adds itself to its group's list on construction, and
 * checking one item clears the flag on every other item in that list and notifies the event
 * handler. Painting picks one of four bitmaps from the checked and highlighted flags; the
 * highlighted pair are tinted copies built at class load.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

// Пункт радио-группы: при выборе снимает отметку с остальных пунктов группы.
public class RadioItem extends GroupComponent
    implements FlagQuery, Checkable
{

    static
    {
        buildIcons(30);
    }

    public RadioItem(String s, String s1, boolean flag, ItemGroup2 itemgroup)
    {
        super(0, 0, 0, 0, 0);
        // The value must equal the group's name and the group must be non-null; otherwise an
        // illegal-argument exception is thrown.
        if(itemgroup == null || !s.equals(itemgroup.getName()))
        {
            throw ExceptionConstants.illegalArgument;
        } else
        {
            value = s;
            label = s1;
            group = itemgroup;
            // Width comes from the on bitmap, height from the off bitmap.
            setSize(BrowserUi.radioOn.getSourceWidth(), BrowserUi.radioOff.getSourceHeight());
            ItemGroup2.itemsOf(itemgroup).add(this);
            if(flag)
                check();
            else
                checked = false;
            return;
        }
    }

    public String getLabel2()
    {
        return label;
    }

    public ItemGroup2 getGroup()
    {
        return group;
    }

    public void check()
    {
        // An item that is already checked returns at once, so event 259 fires only on a change
        // from unchecked to checked.
        if(checked)
            return;
        checked = true;
        // The other items are cleared directly, so they raise no events of their own.
        for(int i = 0; i < ItemGroup2.itemsOf(group).size(); i++)
        {
            RadioItem radioitem = (RadioItem)ItemGroup2.itemsOf(group).get(i);
            if(radioitem != this)
                radioitem.checked = false;
        }

        if(eventHandler != null)
            eventHandler.commandAction2(this, 259, null, 0);
    }

    /**
     * Builds the highlighted icons by tinting the shared on and off bitmaps with strength 30.
     */
    public static void buildIcons(int i)
    {
        ColorFilter colorfilter = new ColorFilter(1, 0, 30);
        colorfilter.set(BrowserUi.radioOn);
        iconOnHighlight = colorfilter.get();
        colorfilter.set(BrowserUi.radioOff);
        iconOffHighlight = colorfilter.get();
    }

    public void setSize(int i, int j)
    {
        super.setSize(i, j);
    }

    protected void paint(GraphicsContext graphicscontext)
    {
        BitmapImage bitmap = null;
        if(highlighted)
            bitmap = checked ? iconOnHighlight : iconOffHighlight;
        else
            bitmap = checked ? BrowserUi.radioOn : BrowserUi.radioOff;
        bitmap.draw(graphicscontext, 0, 0, 20);
    }

    public String getLabel()
    {
        return value;
    }

    public void setHighlighted(boolean flag)
    {
        highlighted = flag;
    }

    public boolean isLoaded(int i)
    {
        boolean flag = false;
        // Only translated key 8 checks the item; every other key is declined.
        i = BrowserUtils.translateKey(i);
        if(i == 8)
        {
            check();
            flag = true;
        }
        return flag;
    }

    public boolean isPending(int i)
    {
        return false;
    }

    public boolean isFailed(int i)
    {
        return false;
    }

    static boolean isChecked(RadioItem radioitem)
    {
        return radioitem.checked;
    }

    private ItemGroup2 group;
    private String label;
    private String value;
    private boolean checked;
    private boolean highlighted;
    private static BitmapImage iconOffHighlight;
    private static BitmapImage iconOnHighlight;
}
