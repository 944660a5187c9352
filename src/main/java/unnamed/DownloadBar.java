/*
 * Status strip centred at the bottom of the display that slides up into view and shows either a
 * caller string or a byte count in kilobytes. The constructor cuts one theme bitmap into three
 * slices for the background and puts a scrolling label inside. onProgress fills the label and
 * attaches the bar to a panel, and needsReload installs the slide-up motion.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

// Полоска статуса внизу экрана: показывает текст или размер в кБайт, выезжает снизу.
public class DownloadBar extends AbstractAnimatedWidget
{

    public DownloadBar(int i)
    {
        super(1, 0, 0, i, 0, false);
        BitmapImage bitmap = BitmapImage.loadFromPath("/theme/tipbar_bg.png");
        // Three equal-width slices; any remainder pixels from the division by 3 are dropped.
        int k = bitmap.getSourceWidth() / 3;
        backgroundPieces = new BitmapImage[3];
        backgroundPieces[0] = BitmapImage.crop(bitmap, 0, 0, k, bitmap.getSourceHeight(), 0);
        backgroundPieces[1] = BitmapImage.crop(bitmap, k, 0, k, bitmap.getSourceHeight(), 0);
        backgroundPieces[2] = BitmapImage.crop(bitmap, k + k, 0, k, bitmap.getSourceHeight(), 0);
        bitmap = null;
        setSize(i, backgroundPieces[0].getSourceHeight());
        label = new ScrollingText(2, 12, 6, i - 24, height - 6, true, "", null, null, BrowserUi.cell0x8, 1, 2, 0, 0, 2);
        label.setPaintColor(0xffffff);
        label.setStartDelay(10);
        addChild(label);
    }

    public void onProgress(ComponentPanel componentpanel, int i, String s, int j, long l)
    {
        // A request that arrives while the bar is not idle is dropped and does not replace the
        // current text.
        if(!isIdle())
            return;
        if(label != null)
            label.setFont(BrowserUi.cell0x8);
        mode = i;
        // Mode 0 shows s and mode 1 shows j as kilobytes; any other mode keeps the previous text.
        // A positive l makes the display timed.
        if(i == 0)
            setStatusText(s);
        else
            if(i == 1)
                setSizeBytes(j);
        setTimed(l > 0L, l);
        attachTo(componentpanel, false, false);
    }

    public void setSizeBytes(int i)
    {
        statusText = null;
        // One decimal is kept by cutting the float string after the point, with no rounding: 1536
        // bytes gives 1.5, and 2000 gives 1.953125, then 1.9.
        sizeKb = (float)i / 1024F;
        sizeString = Float.toString(sizeKb);
        sizeString = sizeString.substring(0, sizeString.indexOf(".") + 2);
        statusText = (new StringBuffer()).append("").append(sizeString).append(" кБайт").toString();
        label.setText(statusText);
    }

    public void setStatusText(String s)
    {
        statusText = null;
        statusText = s;
        label.setText(statusText);
    }

    public void setSize(int i, int j)
    {
        super.setSize(i, j);
        if(label != null)
        {
            label.setSize(i - 24, label.getHeight());
            label.x = 12;
        }
        // Each resize re-centres the bar horizontally and pins its bottom edge to the display's
        // bottom.
        x = (DisplayManager.getWidth() - i) / 2;
        y = DisplayManager.getHeight() - j;
    }

    protected boolean needsReload()
    {
        showMotion = null;
        // The motion is rebuilt on each call, so it runs from the current x at the screen bottom
        // up by the current height.
        showMotion = new CurveMotion(1, 2, x, DisplayManager.getHeight(), x, DisplayManager.getHeight() - height, 3, 0.0F, (float)(-height) * 0.4F);
        setShowTransitions(showMotion, null, null, 0, null);
        return false;
    }

    protected void paint(GraphicsContext graphicscontext)
    {
        BrowserUtils.drawBar(graphicscontext, 0, 0, width, backgroundPieces, true);
        label.paintAt(graphicscontext, label.x, label.y);
    }

    /**
     * Left empty; paint draws the whole bar.
     */
    protected void paintBase(GraphicsContext graphicscontext)
    {
    }

    protected void onShow()
    {
    }

    protected void layoutContent()
    {
    }

    protected void onHide()
    {
    }

    BitmapImage backgroundPieces[];
    int mode;
    String statusText;
    ScrollingText label;
    CurveMotion showMotion;
    float sizeKb = 0.0F;
    String sizeString = null;
}
