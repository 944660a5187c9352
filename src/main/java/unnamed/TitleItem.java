/*
 * Draws one row of a FileDialog listing: an icon plus a ScrollingText label, with a filled
 * background and the selected icons while selected. attach and detach switch the selection,
 * restarting or suspending the text scroll and changing its colour.
 */
package unnamed;

class TitleItem extends GroupComponent implements Attachable {
  String url;
  
  String label;
  
  boolean bracketed;
  
  boolean selected;
  
  ScrollingText text;
  
  FileDialog theme;
  
  private final FileDialog dialog;
  
  /**
   * Bracketed entries show the directory icons and a label in square brackets. A name that
   * contains '/' but does not start with it is cut at the first '/', so music/ becomes [music].
   */
  public TitleItem(FileDialog dialog, String elementUrl, boolean b, int width, TextMeasurer m, FileDialog cache) {
    super(1, 0, 0, width, m.lineHeight() + 6);
    this.dialog = dialog;
    this.url = elementUrl;
    this.bracketed = b;
    this.theme = cache;
    if (elementUrl.indexOf("/") != -1 && !elementUrl.startsWith("/"))
      elementUrl = elementUrl.substring(0, elementUrl.indexOf("/")); 
    if (b) {
      this.label = "[" + elementUrl + "]";
    } else {
      this.label = elementUrl;
    } 
    // The text starts after padding, the directory icon's width and padding again; setSize repeats
    // this sum so that the label width follows the row.
    int xTextRef = FileDialog.getPadding() + cache.dirIcon.getWidth() + FileDialog.getPadding();
    this.text = new ScrollingText(2, xTextRef, 0, width - xTextRef - FileDialog.getPadding(), this.height, true, this.label, null, null, m, 0, 2, 0, 0, 2);
    addComponent(this.text);
  }
  
  public void setSize(int w, int h) {
    super.setSize(w, h);
    if (this.text != null) {
      int xTextRef = FileDialog.getPadding() + this.theme.dirIcon.getWidth() + FileDialog.getPadding();
      this.text.setSize(w - xTextRef - FileDialog.getPadding(), this.text.getHeight());
    } 
  }
  
  public void attach() {
    this.selected = true;
    this.text.stop();
    this.text.setStartDelay(20);
    this.text.setPaintColor(16777215);
  }
  
  public void detach() {
    this.selected = false;
    this.text.suspend();
    this.text.recalculateLayout();
    this.text.setPaintColor(8421504);
  }
  
  public void show() {}
  
  public void hide() {}
  
  protected void paint(GraphicsContext g) {
    if (this.selected) {
      g.setColor(4210752);
      g.fillRect(0, 0, this.width, this.height);
    } 
    (this.bracketed ? (this.selected ? this.theme.dirIcon : this.theme.dirIconDisabled) : (this.selected ? this.theme.fileIcon : this.theme.fileIconDisabled)).draw(g, FileDialog.getPadding() + 10, this.height / 2, 3);
    paintChild(g, this.text);
  }
}
