/*
 * Draws one full-width, 48-pixel-high menu row: a tiled background, a centred label, and optional
 * arrow icons with side texts at either edge. The setters prepare cropped or ellipsized pieces
 * ahead of time, and paintRow draws them at a given offset. enterRow and exitRow slide the row in
 * or out of a panel by handing curve motions to the widget base class before attaching or hiding.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;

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

  public MenuRow(TextMeasurer labelFont)
  {
    super(1, 0, 0, 0, 0, false);
    this.font = labelFont;
    setSize(DisplayManager.getWidth(), 48);
    this.y = 0;
  }

  public void setIcon(BitmapImage image)
  {
    // Images taller than the row keep only their bottom rows; e.g. a 60-pixel icon in a 48-pixel
    // row is cropped from y 12 for 48 rows.
    if (image.getSourceHeight() > this.height)
      this.icon = BitmapImage.crop(image, 0, image.getSourceHeight() - this.height, image.getSourceWidth(), this.height, 0);
    else
      this.icon = image;
  }

  public void setLabel(String text)
  {
    // The label may be at most the row width minus 16, leaving 8 pixels per side, and a longer one
    // is cut with two dots.
    this.label = TextUtils.ellipsize(this.font, text, this.width - 16, "..");
  }

  public void setSideTexts(boolean showLeftArrow, String leftLabel, boolean showRightArrow, String rightLabel)
  {
    this.leftIcon = (this.rightIcon = null);
    BitmapImage arrow = null;
    // The arrow image is loaded once for both sides; the left arrow is a whole-image crop with
    // transform argument 2, while the right one uses the image as loaded.
    if ((showLeftArrow) || (showRightArrow))
      arrow = BitmapImage.loadFromPath("/settings/icon_next.png");
    if (showLeftArrow)
      this.leftIcon = BitmapImage.crop(arrow, 0, 0, arrow.getSourceWidth(), arrow.getSourceHeight(), 2);
    if (showRightArrow)
      this.rightIcon = arrow;
    this.leftText = leftLabel;
    this.rightText = rightLabel;
  }

  public void paintRow(GraphicsContext graphics, int left, int top, BitmapImage background)
  {
    // When the given background is the icon itself, as paint passes it, the already-cropped icon
    // is tiled; any other background is cropped to its bottom rows the same way setIcon does.
    BitmapImage tile = this.icon;
    if (this.icon != background)
      if (background.getSourceHeight() > this.height)
        tile = BitmapImage.crop(background, 0, background.getSourceHeight() - this.height, background.getSourceWidth(), this.height, 0);
      else
        tile = background;
    GraphicsUtil.tileImage(graphics, left, top, this.width, this.height, tile);
    // Shared vertical anchor for the label, icons and side texts: three pixels above the row's
    // middle.
    int i = top + this.height / 2 - 3;
    if (this.label != null)
    {
      graphics.setColor(16777215);
      this.font.drawString2(graphics, this.label, left + this.width / 2, i, 3);
    }
    int k;
    if (this.leftIcon != null)
    {
      // Icons sit 8 pixels in from each edge, and their side texts a further 8 pixels inward.
      k = 8;
      this.leftIcon.draw(graphics, k, i, 3);
      if (this.leftText != null)
        BrowserUi.cell0x8.drawString2(graphics, this.leftText, k + 8, i, 6);
    }
    if (this.rightIcon != null)
    {
      k = this.width - 8;
      this.rightIcon.draw(graphics, k, i, 3);
      if (this.rightText != null)
        BrowserUi.cell0x8.drawString2(graphics, this.rightText, k - 8, i, 10);
    }
  }

  public void enterRow(ComponentPanel panel, boolean animated)
  {
    this.slideTransition = null;
    if (animated)
    {
      // The motion is built from the current y toward 0; its last argument is a quarter of y
      // negated, e.g. -10 when y is 40.
      this.slideTransition = new CurveMotion(1, 2, 0, this.y, 0, 0, 10, 0.0F, -this.y * 0.25F);
      super.setShowTransitions(this.slideTransition, null, null, 0, null);
    }
    else
    {
      // Without animation the row snaps to y 0 before attaching.
      this.y = 0;
      super.setShowTransitions(null, null, null, 0, null);
    }
    attachTo(panel, false, false);
  }

  public void exitRow(boolean animated)
  {
    this.slideTransition = null;
    if (animated)
    {
      // Same shape as enterRow but heading to minus the row height, so the row leaves upward; e.g.
      // y 0 and height 48 give -12 as the last argument.
      this.slideTransition = new CurveMotion(1, 2, 0, this.y, 0, -this.height, 10, 0.0F, (-this.height - this.y) * 0.25F);
      super.setHideTransitions(this.slideTransition, null, null, 0, null);
    }
    else
    {
      super.setHideTransitions(null, null, null, 0, null);
    }
    // Hiding starts in both cases; only the transition differs.
    finishHiding();
  }

  /**
   * The lifecycle hooks below do nothing; the row never asks for a reload, and update reports no
   * change.
   */
  protected boolean needsReload()
  {
    return false;
  }

  protected void onHide()
  {
  }

  protected void paintBase(GraphicsContext graphics)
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

  protected void paint(GraphicsContext graphics)
  {
    // Passing the icon as background makes paintRow take its icon branch and draw at the widget's
    // own origin.
    paintRow(graphics, 0, 0, this.icon);
  }
}
