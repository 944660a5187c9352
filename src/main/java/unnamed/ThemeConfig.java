/*
 * Plain holder of theme settings: sizes and fonts for title, body, caption, label, hint and value
 * text, plus a footer size, four margins, spacing, corner radius, border width, shadow offset and
 * a font family name, all starting at zero or null.
 */
package unnamed;

public class ThemeConfig
{
  public int titleSize = 0;
  public int bodySize = 0;
  public TextMeasurer titleFont = null;
  public int captionSize = 0;
  public TextMeasurer bodyFont = null;
  public int labelSize = 0;
  public TextMeasurer captionFont = null;
  public int hintSize = 0;
  public int valueSize = 0;
  public TextMeasurer labelFont = null;
  public int footerSize = 0;
  public TextMeasurer hintFont = null;
  public int marginTop = 0;
  public TextMeasurer valueFont = null;
  public int marginLeft = 0;
  public int marginRight = 0;
  public int marginBottom = 0;
  public int spacing = 0;
  public int cornerRadius = 0;
  public int borderWidth = 0;
  public int shadowOffset = 0;
  public String fontFamily = null;
}
