/*
 * A list row for a weather screen. It shows a scrolling title label in the middle, a text and an
 * optional icon on the left, and a "current/total℃" reading at the right. attach highlights the
 * row only while the screen's mode is 2; detach clears the highlight, and paint picks its colours
 * from that state.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.HomeScreen2;

class TextItem2 extends GroupComponent
    implements Attachable
{

    private TextItem2(WeatherScreen weatherscreen, int i, BitmapImage bitmap1, String s, int j, int k, WeatherScreen weatherscreen1)
    {
        super(1, 0, 0, 0, 0);
        parentScreen = weatherscreen;
        screen = weatherscreen1;
        icon = bitmap1;
        title = s;
        current = j;
        total = k;
        font = BrowserUi.cell0x8;
        // The row is the screen width minus 20 wide and one line plus 8 above and below tall;
        // label is still null here, which is why setSize checks it.
        setSize(weatherscreen1.getWidth() - 10 - 10, font.lineHeight() + 8 + 8);
        // The label width is 5 (landscape) or 8 widths of one wide character, plus 4.
        int b1 = (DisplayManager.isLandscape() ? 5 : 8) * font.charWidth('\u554A');
        label = new ScrollingText(2, 0, 8, b1 + 4, font.lineHeight(), true, title == null ? "-" : title, null, null, font, 1, 2, 0, 0, 0);
        // Horizontal positions are scaled from a 240-wide layout: 120/240 centres the label, and
        // 20/240 and 60/240 place the text and the icon.
        label.x = (120 * getWidth()) / 240 - label.getWidth() / 2;
        label.setPaintColor(0xffffff);
        addComponent(label);
        // Starts in the unhighlighted state, with the label in its normal colour.
        detach();
    }

    private void setText(String s)
    {
        text = s;
    }

    protected void paint(GraphicsContext g)
    {
        // The highlight shows only while the mode is 2, even if the flag stayed set.
        boolean getHighlighted = highlighted && WeatherScreen.modeOf(screen) == 2;
        // Rows at even positions in the parent get the header bar drawn behind them.
        if(parentWidget != null && parentWidget.indexOf(this) % 2 == 0)
            WeatherScreen.headerBarOf(parentScreen).draw(g, 0, -2, 20);
        paintChild(g, label);
        g.setColor(getHighlighted ? HomeScreen2.whiteColor : HomeScreen2.normalColor);
        font.drawString2(g, text != null ? text : "-", (20 * getWidth()) / 240, height / 2, 3);
        if(icon != null)
            icon.draw(g, (60 * getWidth()) / 240, height / 2, 3);
        StringBuffer buffer = new StringBuffer();
        buffer.append(current);
        buffer.append('/');
        buffer.append(total);
        buffer.append('\u2103');
        font.drawString2(g, buffer.toString(), width - 4, height / 2, 10);
    }

    public void show()
    {
    }

    public void hide()
    {
    }

    public void attach()
    {
        if(WeatherScreen.modeOf(screen) == 2)
        {
            highlighted = true;
            label.stop();
            label.setStartDelay(10);
            label.setPaintColor(HomeScreen2.whiteColor);
        }
    }

    public void detach()
    {
        highlighted = false;
        label.stop();
        label.recalculateLayout();
        label.setPaintColor(HomeScreen2.normalColor);
    }

    public void setSize(int w, int h)
    {
        super.setSize(w, h);
        if(label != null)
            label.x = (120 * w) / 240 - label.getWidth() / 2;
    }

    protected boolean update()
    {
        return false;
    }

    TextItem2(WeatherScreen weatherscreen, int i, BitmapImage bitmap1, String s, int j, int k, WeatherScreen weatherscreen1, AccessTag tag)
    {
        this(weatherscreen, i, bitmap1, s, j, k, weatherscreen1);
    }

    static void setItemText(TextItem2 item, String s)
    {
        item.setText(s);
    }

    private final WeatherScreen parentScreen;
    private BitmapImage icon;
    private String title;
    private String text;
    private int current;
    private int total;
    private boolean highlighted;
    private ScrollingText label;
    TextMeasurer font;
    WeatherScreen screen;
}
