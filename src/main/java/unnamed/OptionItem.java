/*
 * Serves as a check-box widget holding text, a value and a checked state. It draws one of four
 * images, chosen by the checked state and by a highlight that is inverted when the parent form is
 * opaque. Each call to setChecked, including the constructor's, sends command 259 to the event
 * handler when one is set, and the select key toggles the state.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;

public class OptionItem extends GroupComponent implements FlagQuery, Checkable
{
    private String text;
    private String value;
    private boolean checked;
    private boolean highlighted;

    public OptionItem(String str, String v, boolean c)
    {
        super(0, 0, 0, 0, 0);
        this.text = str;
        this.value = v;
        // The widget's size is taken from the checked image.
        setSize(BrowserUi.checkOn.getSourceWidth(), BrowserUi.checkOn.getSourceHeight());
        setChecked(c);
    }

    public String getText() 
    {
        return this.text;
    }

    public String getValue() 
    {
        return this.value;
    }

    public void setChecked(boolean b) 
    {
        this.checked = b;
        // The notification is sent whenever the state is set, even if the value did not change.
        if (this.eventHandler != null) 
        {
            this.eventHandler.commandAction2(this, 259, null, 0);
        }
    }

    public boolean isChecked() 
    {
        return this.checked;
    }

    @Override
    public void setSize(int w, int h) 
    {
        super.setSize(w, h);
    }

    @Override
    protected void paint(GraphicsContext g) 
    {
        boolean bottom = false;
        if (this.parentWidget != null) 
        {
            FormScreen parent = (FormScreen) this.parentWidget;
            if (parent != null) 
            {
                bottom = parent.isOpaque();
            }
        }
        // An opaque parent inverts the highlight: a highlighted item on an opaque form gets the
        // plain images, and an unhighlighted one gets the tiled images.
        boolean brightness = bottom ? !this.highlighted : this.highlighted;
        BitmapImage img = null;
        if (brightness) 
        {
            img = this.checked ? BrowserUi.checkOnTiled : BrowserUi.checkOffTiled;
        }
        else 
        {
            img = this.checked ? BrowserUi.checkOn : BrowserUi.checkOff;
        }
        img.draw(g, 0, 0, 20);
    }

    @Override
    public String getLabel()
    {
        return this.text;
    }

    @Override
    public void setHighlighted(boolean b) 
    {
        this.highlighted = b;
    }

    @Override
    public boolean isLoaded(int keyCode) 
    {
        boolean handled = false;
        // Toggles when Platform.mapKey gives 8 or the raw code is 53; any other key is reported as
        // unhandled.
        if ((Platform.mapKey(keyCode) == 8) || (keyCode == 53)) 
        {
            handled = true;
            setChecked(!this.checked);
        }
        return handled;
    }

    @Override
    public boolean isPending(int keyCode) 
    {
        // Returning false leaves these events unhandled.
        return false;
    }

    @Override
    public boolean isFailed(int keyCode) 
    {
        return false;
    }
}
