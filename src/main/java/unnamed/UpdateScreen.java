/*
 * Panel that lists entries loaded from DownloadStore in a FormScreen, starts a background
 * UpdateChecker on request, and animates an hourglass in the header while it runs. In state 0 the
 * header's update action has focus and the shared title label is shown; in state 1 the list has
 * focus and keys go to the form. The checker reports through onComplete or onError. A completed
 * check only sets a volatile flag, and update rebuilds the list on its next tick. The shared
 * HomeScreen2.titleLabel is added as a child and repositioned here.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.HomeScreen2;
import java.util.Calendar;

public class UpdateScreen extends BaseView
    implements ItemActionListener, CommandListener2
{

    public UpdateScreen(int i)
    {
        super(i);
        // The width follows the shared frame image. The form is inset 10 pixels per side in
        // landscape and 15 in portrait, starts 40 pixels down and leaves 15 at the bottom; setSize
        // repeats these numbers.
        setSize(HomeScreen2.frameImages[0].getSourceWidth(), i);
        contentPane = BitmapImage.loadFromPath("/widget/icon/icon_download.png");
        if(DisplayManager.isLandscape())
            focusOwner = new FormScreen(10, 40, width - 20, i - 40 - 15, true);
        else
            focusOwner = new FormScreen(15, 40, width - 30, i - 40 - 15, true);
        focusOwner.setMargin(4);
        focusOwner.lineGap = 4;
        focusOwner.setEventHandler((CommandListener2) this);
        focusOwner.setBackgroundStyle(-1, false);
        addComponent(focusOwner);
        HomeScreen2.titleLabel.setEnabled(false);
        addComponent(HomeScreen2.titleLabel);
        // Starts with the list focused and no animation running.
        state = 1;
        animFrame = -1;
        lastUpdated = null;
        setEnabled(false);
    }

    public void layoutContent()
    {
        // Starts the animation and an UpdateChecker on its own thread, and clamps the pvStats
        // counter to 0..100000.
        animFrame = 0;
        loadTask = new UpdateChecker(this);
        (new Thread(loadTask)).start();
        if(BrowserSettings.pvStats != null)
            BrowserSettings.pvStats.formCount = Math.max(0, Math.min(BrowserSettings.pvStats.formCount + 1, 0x186a0));
    }

    /**
     * Detaches this screen as listener from the container and the checker.
     */
    public void refresh()
    {
        if(container != null)
            container.setListener((FlagQuery) null);
        if(loadTask != null)
            loadTask.setListener((ItemActionListener) null);
    }

    public FormScreen getFocusOwner()
    {
        return focusOwner;
    }

    public boolean isLoaded(int i)
    {
        boolean flag = false;
        int j = BrowserUtils.translateKey(i);
        // Mapped keys 1 and 6: in state 0 only 6 moves into the list, and in state 1 both go to
        // the form. The label text is then reset, and the label is shown only in state 0.
        if(j == 1 || j == 6)
        {
            if(state == 0)
            {
                if(j == 6)
                {
                    state = 1;
                    focusOwner.restoreFocus(false);
                }
            } else
            if(state == 1)
                focusOwner.isLoaded(i);
            if(lastUpdated != null)
                HomeScreen2.titleLabel.setText(lastUpdated);
            else
                HomeScreen2.titleLabel.setText("Не обновлялось");
            // Right-aligns the label 22 pixels from the display edge.
            HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
            HomeScreen2.titleLabel.y = 32;
            HomeScreen2.titleLabel.setEnabled(state == 0);
            flag = true;
        } else
        if(j == 8)
        {
            // Key 8 starts an update from state 0, or from state 1 when the list is empty;
            // otherwise the form handles it.
            if( state == 0 || (state == 1) && (focusOwner.getContentHeight() == 0) )
            {
                layoutContent();
                flag = true;
            } else
            if(state == 1)
                flag = focusOwner.isLoaded(i);
        } else
        if(i == Platform.softKeyRight && animFrame >= 0)
        {
            animFrame = -1;
            flag = true;
        }
        return flag;
    }

    public boolean isFailed(int i)
    {
        boolean flag = false;
        int j = BrowserUtils.translateKey(i);
        // Same focus switch as in isLoaded, without resetting the label text.
        if(j == 1 || j == 6)
        {
            if(state == 0)
            {
                if(j == 6)
                {
                    state = 1;
                    focusOwner.restoreFocus(false);
                }
            } else
            if(state == 1)
                focusOwner.isFailed(i);
            HomeScreen2.titleLabel.setEnabled(state == 0);
            flag = true;
        }
        return flag;
    }

    public boolean isPending(int i)
    {
        boolean flag = false;
        int j = BrowserUtils.translateKey(i);
        if(j == 1 || j == 6)
        {
            if(state == 1)
                focusOwner.isPending(i);
            flag = true;
        }
        return flag;
    }

    public void show()
    {
        // The list is built on show only while the form is still empty.
        if(focusOwner.getContentHeight() <= 0)
            rebuildList();
        setEnabled(true);
    }

    public void hide()
    {
        HomeScreen2.titleLabel.setEnabled(false);
    }

    public String getTitle()
    {
        if(state == 1)
            return focusOwner.getFocusedItemText();
        else
            return "";
    }

    public String getSubtitle()
    {
        if(state == 1)
            return focusOwner.getFocusedItemDescription();
        else
            return null;
    }

    public void commandAction2(Widget widget, int i, Object obj, int j)
    {
        if(widget == focusOwner)
        {
            // Event 0x4004 with a negative argument moves focus up to the header (state 0); event
            // 259 is passed on to this screen's handler with the same data.
            if(i == 0x4004)
            {
                if(j < 0)
                {
                    state = 0;
                    focusOwner.restoreFocus(true);
                    HomeScreen2.titleLabel.setEnabled(true);
                }
            } else
            if(i == 259 && eventHandler != null)
                eventHandler.commandAction2(this, 259, obj, j);
        }
    }

    /**
     * Unlike onComplete, this does not rebuild the list.
     */
    public void onError(UpdateChecker updatechecker, String s)
    {
        animFrame = -1;
        loadTask = null;
        // Repaint so the hourglass disappears.
        invalidate();
    }

    public void onComplete(UpdateChecker updatechecker)
    {
        animFrame = -1;
        // The rebuild is deferred to update instead of running here.
        rebuildPending = true;
        loadTask = null;
    }

    public void setSize(int i, int j)
    {
        super.setSize(i, j);
        if(focusOwner != null)
        {
            if(DisplayManager.isLandscape())
            {
                focusOwner.setSize(i - 20, j - 40 - 15);
                focusOwner.x = 10;
            } else
            {
                focusOwner.setSize(i - 30, j - 40 - 15);
                focusOwner.x = 15;
            }
            // Each resize also rebuilds the list, so its items follow the new form width.
            rebuildList();
        }
    }

    protected boolean update()
    {
        boolean flag = false;
        if(rebuildPending)
        {
            rebuildPending = false;
            rebuildList();
            flag = true;
        }
        if(animFrame >= 0)
        {
            // The hourglass cycles through frames 0 to 11; a true result reports that something
            // changed.
            animFrame = (animFrame + 1) % 12;
            flag = true;
        }
        return flag;
    }

    protected void paint(GraphicsContext graphicscontext)
    {
        BrowserUtils.drawBar(graphicscontext, 0, 0, height, HomeScreen2.frameImages, false);
        int i = 21;
        graphicscontext.setColor(0xffffff);
        contentPane.draw(graphicscontext, 16, i, 6);
        BrowserUi.cell0x8.drawString2(graphicscontext, "Paradise", 40, i, 6);
        int j = BrowserUi.cell0x8.stringWidth("Обновить");
        if(animFrame >= 0)
        {
            BitmapImage bitmap = BrowserUi.hourglassTiled;
            // The strip holds square frames side by side, and frame n starts at n times its
            // height: frame 3 of a 16-high strip starts at 48. It is placed half the label's width
            // left of the label's x.
            bitmap.drawRegion2(graphicscontext, animFrame * bitmap.getSourceHeight(), 0, bitmap.getSourceHeight(), bitmap.getSourceHeight(), 0, (width - 16) - j / 2, i, 3);
        } else
        {
            graphicscontext.setColor(state != 0 ? HomeScreen2.normalColor : HomeScreen2.whiteColor);
            BrowserUi.cell0x8.drawString2(graphicscontext, "Обновить", width - 16, i, 10);
        }
        if(focusOwner.getContentHeight() <= 0)
        {
            graphicscontext.setColor(state != 1 ? HomeScreen2.normalColor : HomeScreen2.whiteColor);
            BrowserUi.cell0x0.drawString2(graphicscontext, "", width / 2, focusOwner.y + focusOwner.getHeight() / 2, 3);
        }
        // These fields are static, so they also apply to TextItems painted elsewhere until they
        // are changed again.
        TextItem.selectionColor = 0xffffff;
        TextItem.selectedTextColor = 0;
        TextItem.drawUnderline = true;
        paintChildren(graphicscontext);
    }

    // Перестраивает список из сохранённых данных и обновляет подпись с датой последнего обновления
    private void rebuildList()
    {
        focusOwner.resetForm();
        if(lastUpdated != null)
            HomeScreen2.titleLabel.setText(lastUpdated);
        else
            HomeScreen2.titleLabel.setText("Не обновлялось");
        DownloadStore downloadstore = DownloadStore.load();
        if(downloadstore != null)
        {
            // Entries with a null title are skipped along with their rows. Each title after the
            // first gets spacing 10, and each non-null key becomes a row with its value as the
            // last argument.
            for(int i = 0; i < downloadstore.count; i++)
            {
                if(downloadstore.entries[i].title == null)
                    continue;
                focusOwner.appendStringItem(downloadstore.entries[i].title, BrowserUi.cell0x16, HomeScreen2.selectedColor, 16, i != 0 ? 10 : 0, null);
                for(int j = 0; j < downloadstore.entries[i].count; j++)
                {
                    String s = downloadstore.entries[i].keys[j];
                    String s1 = downloadstore.entries[i].values[j];
                    if(s != null)
                        focusOwner.appendStringItem(s, BrowserUi.cell0x8, 0xffffff, 16, 6, s1);
                }
            }
        }
        if(downloadstore != null)
        {
            Calendar calendar = Calendar.getInstance();
            // The stamp uses today's date, not a date from the store; Calendar months start at 0,
            // hence the +1.
            lastUpdated = (new StringBuffer()).append("Посл:").append(calendar.get(1)).append("ГГ").append(calendar.get(2) + 1).append("ММ").append(calendar.get(5)).append("ДД").toString();
            HomeScreen2.titleLabel.setText(lastUpdated);
        }
        HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
        HomeScreen2.titleLabel.y = 32;
        invalidate();
    }

    private UpdateChecker loadTask;
    private int state;
    private int animFrame;
    private String lastUpdated;
    private volatile boolean rebuildPending;
}
