/*
 * Implements a collapsible check-box row in a form that owns a list of child widgets. setChild
 * disables each added child, appends its title to the row label and records how far the child
 * reaches below the row. Pressing fire or the 5 key flips the checked state, enables or disables
 * every child to match, and reports the new state to the event handler. paint draws a bar whose
 * image set follows the highlight flag, inverted when the parent form is opaque, and then a '+' or
 * '-' glyph and the label.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class CheckBoxItem
  extends GroupComponent
  implements FlagQuery, Checkable
{
  /**
   * Height is the font line height plus two box margins; for example, a line height of 12 gives 12
   * + 5 + 5 = 22.
   */
  public CheckBoxItem(int width, TextMeasurer font)
  {
    super(0, 0, 0, 0, 0);
    this.children = null;
    this.selectedImage = false;
    this.checked = false;
    this.truncated = false;
    this.childOffset = 0;
    this.font = font;
    setSize(width, font.lineHeight() + boxSize + boxSize);
  }
  
  /**
   * Null children are ignored. Each child starts disabled because the row starts unchecked.
   */
  void setChild(Widget child, String title)
  {
    if (child == null) {
      return;
    }
    child.setEnabled(false);
    if (this.children == null) {
      this.children = new ObjectList();
    }
    this.children.add(child);
    // Add to title text.
    if(!this.truncated && title != null)
    {
    	if(this.label == null)
    	{
    		
    		this.label = TextUtils.ellipsize(
    				this.font, 
    				title, 
    				this.width - itemWidth - itemPadding, 
    				"..");
    	}
    	else
    	{
    		String before = this.label;
    		this.label = TextUtils.ellipsize(
    				this.font, 
    				this.label + " " + title, 
    				this.width - itemWidth - itemPadding, 
    				"..");
    		if(before.equals(this.label))
    			this.truncated = true;
    	}
    }
    // This is the distance from this row's bottom edge to the child's bottom edge, and it is
    // positive when the child extends further down.
    this.childOffset = (child.y + child.getHeight() - (y + height));
  }
  
  /**
   * Call this only after setChild has added a child, because children stays null until then.
   */
  Widget lastChild()
  {
    if (this.children.size() > 0) {
      return (Widget)this.children.get(this.children.size() - 1);
    }
    return null;
  }
  
  int getChildOffset()
  {
    return this.childOffset;
  }
  
  void setChildOffset(int offset)
  {
    this.childOffset = offset;
  }
  
  boolean isChecked()
  {
    return this.checked;
  }
  
  /**
   * The parent widget is cast to FormScreen, so a row must sit inside one.
   */
  protected void paint(GraphicsContext gc)
  {
	  boolean opaque = false;
    if (this.parentWidget != null)
    {
      FormScreen parent = (FormScreen)this.parentWidget;
      if (parent != null) {
        opaque = parent.isOpaque();
      }
    }
    boolean expanded = opaque ? !this.selectedImage : this.selectedImage;
    
    BrowserUtils.drawBar(gc, 0, (height - com.pellanex.xbrowser.BrowserUi.expandFrames[0].getHeight()) / 2, width, expanded ? com.pellanex.xbrowser.BrowserUi.expandTiles : com.pellanex.xbrowser.BrowserUi.expandFrames, true);
    if (this.label != null)
    {
      gc.setColor(textColor);
      // The glyph is centred in the itemWidth column, and the label starts right after that
      // column.
      com.pellanex.xbrowser.BrowserUi.cell0x8.drawChar2(gc, this.checked ? '-' : '+', itemWidth / 2, height / 2, 3);
      this.font.drawString2(gc, this.label, itemWidth, height / 2, 6);
    }
  }
  
  public String getLabel()
  {
    return this.label;
  }
  
  public void setHighlighted(boolean highlighted)
  {
    this.selectedImage = highlighted;
  }
  
  /**
   * Returns true only when the key toggled the row; event 12290 carries 1 for checked and -1 for
   * unchecked.
   */
  public boolean isLoaded(int key)
  {
    boolean handled = false;
    int action = BrowserUtils.translateKey(key);
    // The fire action or KEY_NUM5 (53) toggles, also before any child has been added.
    if ((action == 8) || (key == 53))
    {
      this.checked = (!this.checked);
      for (int i = 0; (this.children != null) && (i < this.children.size()); i++) {
        ((Widget)this.children.get(i)).setEnabled(this.checked);
      }
      if (this.eventHandler != null) {
        this.eventHandler.commandAction2(this, 12290, null, this.checked ? 1 : -1);
      }
      handled = true;
    }
    return handled;
  }
  
  /**
   * This row never consumes these key events.
   */
  public boolean isPending(int key)
  {
    return false;
  }
  
  public boolean isFailed(int key)
  {
    return false;
  }
  
  private String label;
  private TextMeasurer font;
  private static int textColor = 0;
  /**
   * The left column is reserved for the +/- glyph and is also subtracted from the label width.
   */
  private static int itemWidth = 18;
  private static int itemPadding = 12;
  private static int boxSize = 5;
  private static int boxGap = 5;
  private ObjectList children = null;
  /**
   * This is the highlight flag set by setHighlighted, which paint reads.
   */
  private boolean selectedImage = false;
  private boolean checked = false;
  /**
   * Set once appending a title leaves the label unchanged, after which setChild stops editing the
   * label.
   */
  private boolean truncated = false;
  private int childOffset = 0;
}
