package unnamed;

import com.pellanex.xbrowser.BrowserUi;

/**
 * A full-screen-wide row 48 pixels high. It tiles an icon as background, with a centred label and
 * an optional arrow and text at each side.
 */
public class MenuRow extends AbstractAnimatedWidget
{
  private BitmapImage icon;
  private BitmapImage leftIcon;
  private BitmapImage rightIcon;
  private String leftText;
  private String rightText;
  private String label = "";
  private TextMeasurer font;
  private CurveMotion slideTransition;

  public MenuRow(TextMeasurer paramTextMeasurer)
  {
    super(1, 0, 0, 0, 0, false);
    this.font = paramTextMeasurer;
    setSize(DisplayManager.getWidth(), 48);
    this.y = 0;
  }

  public void setIcon(BitmapImage paramBitmap)
  {
    // Images taller than the row keep only their bottom rows, so a 60-pixel image keeps rows 12 to
    // 59.
    if (paramBitmap.getSourceHeight() > this.height)
      this.icon = BitmapImage.crop(paramBitmap, 0, paramBitmap.getSourceHeight() - this.height, paramBitmap.getSourceWidth(), this.height, 0);
    else
      this.icon = paramBitmap;
  }

  public void setLabel(String paramString)
  {
    // Leaves 8 pixels free on each side.
    this.label = TextUtils.ellipsize(this.font, paramString, this.width - 16, "..");
  }

  public void setSideTexts(boolean paramBoolean1, String paramString1, boolean paramBoolean2, String paramString2)
  {
    this.leftIcon = (this.rightIcon = null);
    BitmapImage localBitmap = null;
    if ((paramBoolean1) || (paramBoolean2))
      localBitmap = BitmapImage.loadFromPath("/settings/icon_next.png");
    if (paramBoolean1)
      this.leftIcon = BitmapImage.crop(localBitmap, 0, 0, localBitmap.getSourceWidth(), localBitmap.getSourceHeight(), 2);
    if (paramBoolean2)
      this.rightIcon = localBitmap;
    this.leftText = paramString1;
    this.rightText = paramString2;
  }

  public void paintRow(GraphicsContext paramGraphicsContext, int paramInt1, int paramInt2, BitmapImage paramBitmap)
  {
    BitmapImage localBitmap = this.icon;
    // A background other than the stored icon is cropped the same way on every call.
    if (this.icon != paramBitmap)
      if (paramBitmap.getSourceHeight() > this.height)
        localBitmap = BitmapImage.crop(paramBitmap, 0, paramBitmap.getSourceHeight() - this.height, paramBitmap.getSourceWidth(), this.height, 0);
      else
        localBitmap = paramBitmap;
    GraphicsUtil.tileImage(paramGraphicsContext, paramInt1, paramInt2, this.width, this.height, localBitmap);
    // The text centre line sits 3 pixels above the row's middle.
    int i = paramInt2 + this.height / 2 - 3;
    if (this.label != null)
    {
      paramGraphicsContext.setColor(16777215);
      this.font.drawString2(paramGraphicsContext, this.label, paramInt1 + this.width / 2, i, 3);
    }
    int k;
    if (this.leftIcon != null)
    {
      k = 8;
      this.leftIcon.draw(paramGraphicsContext, k, i, 3);
      if (this.leftText != null)
        BrowserUi.cell0x8.drawString2(paramGraphicsContext, this.leftText, k + 8, i, 6);
    }
    if (this.rightIcon != null)
    {
      k = this.width - 8;
      this.rightIcon.draw(paramGraphicsContext, k, i, 3);
      if (this.rightText != null)
        BrowserUi.cell0x8.drawString2(paramGraphicsContext, this.rightText, k - 8, i, 10);
    }
  }

  public void enterRow(ComponentPanel paramComponentPanel, boolean paramBoolean)
  {
    this.slideTransition = null;
    if (paramBoolean)
    {
      // Slides from the current y to 0.
      this.slideTransition = new CurveMotion(1, 2, 0, this.y, 0, 0, 10, 0.0F, -this.y * 0.25F);
      super.setShowTransitions(this.slideTransition, null, null, 0, null);
    }
    else
    {
      this.y = 0;
      super.setShowTransitions(null, null, null, 0, null);
    }
    attachTo(paramComponentPanel, false, false);
  }

  public void exitRow(boolean paramBoolean)
  {
    this.slideTransition = null;
    if (paramBoolean)
    {
      // Slides out to -height, fully above the top edge.
      this.slideTransition = new CurveMotion(1, 2, 0, this.y, 0, -this.height, 10, 0.0F, (-this.height - this.y) * 0.25F);
      super.setHideTransitions(this.slideTransition, null, null, 0, null);
    }
    else
    {
      super.setHideTransitions(null, null, null, 0, null);
    }
    finishHiding();
  }

  protected boolean needsReload()
  {
    return false;
  }

  protected void onHide()
  {
  }

  protected void paintBase(GraphicsContext paramGraphicsContext)
  {
  }

  protected void onShow()
  {
  }

  protected void layoutContent()
  {
  }

  protected boolean update()
  {
    return false;
  }

  protected void paint(GraphicsContext paramGraphicsContext)
  {
    paintRow(paramGraphicsContext, 0, 0, this.icon);
  }
}
