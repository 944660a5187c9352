/*
 * Single- or multi-line text input drawn over either a three-piece bitmap frame or a flat two-tone
 * fill, with a grey hint centred while it is empty and not being edited. The constructor sizes the
 * underlying TextField from the measurer's line height and builds tinted focus copies of the
 * frame. paintBase picks the plain or tinted look from the highlight flag and the parent form's
 * opacity. The key handlers remap four key codes in portrait and decide when editing starts and
 * stops.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

// Поле ввода с фоном из трёх частей (или градиентной заливкой) и подсказкой при пустом тексте.
public class ChoiceRow extends TextField
    implements FlagQuery, Checkable
{

    public ChoiceRow(String s, String s1, TextMeasurer textmeasurer, int i, int j, int k, int l, BitmapImage abitmap[])
    {
        // Inner height is the line heights plus lineSpacing2 between lines and gap above and
        // below: two lines of height 12 give 1 + 24 + 8 = 33.
        super(1, i, (j - 1) * lineSpacing2 + j * textmeasurer.lineHeight() + gap * 2, s1, textmeasurer, k, l, j > 1, lineSpacing2);
        // Width must exceed 2 * padX (10), otherwise an illegal-argument exception is thrown.
        if(textmeasurer == null || i <= padX * 2)
            throw ExceptionConstants.illegalArgument;
        // Only a single-line field gets a frame; caller pieces take priority over the shared
        // BrowserUi.inputFrames.
        if(j == 1)
            backgroundPieces = abitmap == null ? BrowserUi.inputFrames : abitmap;
        if(backgroundPieces != null)
        {
            // Caller pieces get their own tinted copies; the shared frame reuses the copies built
            // once in the static block.
            if(abitmap != null)
            {
                focusBackgroundPieces = new BitmapImage[3];
                ColorFilter colorfilter = new ColorFilter(1, 0, 10);
                for(int i1 = 0; i1 < 3; i1++)
                {
                    colorfilter.set(abitmap[i1]);
                    focusBackgroundPieces[i1] = colorfilter.get();
                }

            } else
            {
                focusBackgroundPieces = defaultPieces;
            }
            // The height becomes the piece height plus 2, and the text area loses both end caps: a
            // 120-wide field with 8-pixel caps of height 20 is 22 high and passes 108 and 18 to
            // setBounds.
            setSize(i, backgroundPieces[0].getSourceHeight() + 2);
            super.setBounds(1, i - backgroundPieces[0].getSourceWidth() * 2 + 2 + 2, height - 2 - 2, lineSpacing2);
        } else
        {
            setSize(i, height);
        }
        tag = s;
        // The TextField's own background is hidden because paintBase draws the frame or fill
        // before calling super.
        super.setBackgroundHidden(true);
        super.setTextColor(colorNone);
        super.scrollToCursor(colorNone);
        super.setClearButtonColors(colorFocus, colorText);
        super.setClearIconColor(colorNone);
        super.setDropdownColors(colorLight, colorNone);
    }

    public String movePrevious()
    {
        return getText();
    }

    public void setSize(int i, int j)
    {
        super.setSize(i, j);
    }

    public void setHint(String s)
    {
        hint2 = s;
    }

    protected void paintBase(GraphicsContext graphicscontext)
    {
        if(backgroundPieces != null)
        {
            boolean flag = false;
            // The parent is cast to FormScreen, so any other parent type fails here.
            if(parentWidget != null)
            {
                FormScreen formscreen = (FormScreen)parentWidget;
                if(formscreen != null)
                    flag = formscreen.isOpaque();
            }
            boolean flag1;
            // On an opaque form the choice is inverted, so an unhighlighted field draws the tinted
            // pieces there.
            if(flag)
                flag1 = !highlighted;
            else
                flag1 = highlighted;
            BrowserUtils.drawBar(graphicscontext, 0, 1, width, flag1 ? focusBackgroundPieces : backgroundPieces, true);
        } else
        {
            // Flat look: light top half, mid bottom half and a dark outline, each replaced by its
            // tinted variant while highlighted.
            int i = height / 2;
            graphicscontext.setColor(highlighted ? focusLightBg : colorLight);
            graphicscontext.fillRect(0, 0, width, i);
            graphicscontext.setColor(highlighted ? focusMidBg : colorMid);
            graphicscontext.fillRect(0, i, width, height - i);
            graphicscontext.setColor(highlighted ? focusDarkBg : colorDark);
            graphicscontext.drawRect(0, 0, width, height);
        }
        super.paintBase(graphicscontext);
        // The hint needs all three conditions: a hint is set, no editing is in progress, and the
        // text is null or empty.
        if(hint2 != null && !isActive() && (getText() == null || getText().length() == 0))
        {
            graphicscontext.setColor(0xa2a2a2);
            font.drawString2(graphicscontext, hint2, width / 2, height / 2 + 1, 3);
        }
    }

    public String getLabel()
    {
        return tag;
    }

    public void setHighlighted(boolean flag)
    {
        highlighted = flag;
    }

    public boolean isLoaded(int i)
    {
        // В портретной ориентации клавиши направлений поворачиваются
        if(!DisplayManager.isLandscape())
        {
            // Rotation: 50→54, 52→50, 54→56, 56→52.
            if(i == 50)
                i = 54;
            else
            if(i == 52)
                i = 50;
            else
            if(i == 54)
                i = 56;
            else
            if(i == 56)
                i = 52;
        }
        int j = Platform.mapKey(i);
        // While not editing, raw code 53 starts editing unless DisplayManager reports 35; other
        // keys are declined unless they map to 8.
        if(!super.isActive() && i == 53 && DisplayManager.getKeyCode() != 35)
        {
            setActive(true);
            return true;
        }
        if(!super.isActive() && j != 8)
            return false;
        // While editing, the TextField sees the key first. Mapped 8 then toggles editing, mapped 1
        // or 6 ends editing and passes the key on, the right soft key ends editing, and anything
        // else is swallowed.
        if(super.isLoaded(i))
            return true;
        if(j == 8)
        {
            setActive(!super.isActive());
            return true;
        }
        if(super.isActive() && (j == 1 || j == 6))
        {
            setActive(false);
            return false;
        }
        if(i == Platform.softKeyRight)
        {
            setActive(false);
            return true;
        } else
        {
            return true;
        }
    }

    /**
     * Forwards only while editing, after the same portrait remap, and then claims the key whatever
     * the TextField did.
     */
    public boolean isPending(int i)
    {
        if(super.isActive())
        {
            if(!DisplayManager.isLandscape())
            {
                if(i == 50)
                    i = 54;
                else
                if(i == 52)
                    i = 50;
                else
                if(i == 54)
                    i = 56;
                else
                if(i == 56)
                    i = 52;
            }
            super.isPending(i);
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isFailed(int i)
    {
        if(super.isActive())
        {
            if(!DisplayManager.isLandscape())
            {
                if(i == 50)
                    i = 54;
                else
                if(i == 52)
                    i = 50;
                else
                if(i == 54)
                    i = 56;
                else
                if(i == 56)
                    i = 52;
            }
            super.isFailed(i);
            return true;
        } else
        {
            return false;
        }
    }

    private static int colorLight = 0xefefef;
    private static int colorMid = 0xe6e6e6;
    private static int colorDark = 0xb0b0b0;
    private static int colorFocus = 0xefefef;
    private static int colorText = 0x606060;
    private static int colorNone = 0;
    private static int padX = 5;
    private static int gap = 4;
    private static int lineSpacing2 = 1;
    private BitmapImage backgroundPieces[];
    private BitmapImage focusBackgroundPieces[];
    private static BitmapImage defaultPieces[];
    private static int focusLightBg;
    private static int focusMidBg;
    private static int focusDarkBg;
    private String hint2;
    private String tag;
    private boolean highlighted;

    /**
     * Tinted frame pieces and tinted fill colours are built once at class load; alpha is forced to
     * 0xff before blending.
     */
    static
    {
        if(BrowserUi.inputFrames != null)
        {
            defaultPieces = new BitmapImage[3];
            ColorFilter colorfilter = new ColorFilter(1, 0, 20);
            for(int i = 0; i < 3; i++)
            {
                colorfilter.set(BrowserUi.inputFrames[i]);
                defaultPieces[i] = colorfilter.get();
            }

        }
        focusLightBg = ColorFilter.blendColor(1, 0xff000000 | colorLight, 0, 20);
        focusMidBg = ColorFilter.blendColor(1, 0xff000000 | colorMid, 0, 20);
        focusDarkBg = ColorFilter.blendColor(1, 0xff000000 | colorDark, 0, 20);
    }
}
