/*
 * A Widget container that keeps its children in children2 and paints them in list order inside its
 * own bounds. paint saves the graphics clip, narrows it to this group's rectangle when clipping is
 * on, paints each child through paintChild and then restores the clip. Adding or inserting a child
 * sets its owner and parentWidget, and a child whose getPeriod() is positive is also passed to
 * addChild and reset. The mutators are synchronized on this group.
 */
package unnamed;

public class GroupComponent extends Widget
{
  /**
   * True from the constructor on; while true, paint clips to 0,0,width,height and paintChild skips
   * children lying fully outside that rectangle.
   */
  private boolean clipping;
  protected ObjectList children2 = new ObjectList();

  public GroupComponent(int x, int y, int width, int height, int flags)
  {
    super(x, y, width, height, flags);
    this.clipping = true;
  }

  protected void paint(GraphicsContext g)
  {
    // The caller's clip is saved first so that it can be put back after the children have been
    // drawn under the narrower one.
    int clipX=g.getClipX();
    int clipY=g.getClipY();
    int clipWidth=g.getClipWidth();
    int clipHeight=g.getClipHeight();

    if (this.clipping)
      g.clipRect(0, 0, this.width, this.height);
    paintChildren(g);

    if (this.clipping)
      g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  protected boolean update()
  {
    return false;
  }

  protected final void paintChildren(GraphicsContext g)
  {
    paintChildren(g,children2);
  }

  protected final void paintChildren(GraphicsContext g, ObjectList list)
  {
    ObjectList items = list;
    for (int i = 0; i < items.size(); i++)
      paintChild(g, (Widget)items.get(i));
  }

  protected final void paintChild(GraphicsContext g, Widget component)
  {
    // skip disabled children and, when clipping, those outside this group's bounds
    if ((!component.enabled) || ((this.clipping) && (!GraphicsUtil.rectanglesOverlap(0, 0, this.width, this.height, component.x, component.y, component.width, component.height))))
      return;
    // Child coordinates are relative to this group, so the origin moves to the child's x,y for
    // painting and moves back afterwards, leaving the next sibling to start from this group's
    // origin.
    int j = component.x;
    int k = component.y;
    g.translate(j, k);   

    component.paintWithEffects(g);

    g.translate(-j, -k);
  }

  public synchronized void addComponent(Widget component)
  {
    if (component == null)
      throw ExceptionConstants.illegalArgument;
    // A child already in the list is rejected with the same exception as null.
    if (this.children2.indexOf(component) != -1)
      throw ExceptionConstants.illegalArgument;
    this.children2.add(component);
    ComponentPanel.setOwner(component, container);
    component.parentWidget = this;
    if (component.getPeriod()>0){
    	addChild(component);
    	component.reset();
    }
  }

  public int indexOf(Widget component)
  {
    if (component == null)
      throw ExceptionConstants.illegalArgument;
    return this.children2.indexOf(component);
  }

  public Widget getComponent(int index)
  {
    if ((index < 0) || (index > this.children2.size() - 1))
      throw ExceptionConstants.indexOutOfBounds;
    return (Widget)this.children2.get(index);
  }

  public synchronized void insertComponent(Widget component, int index)
  {
    if (component == null)
      throw ExceptionConstants.illegalArgument;
    // index may equal size(), which appends; with 3 children, the valid indexes are 0 to 3.
    if ((index < 0) || (index > this.children2.size()))
      throw ExceptionConstants.indexOutOfBounds;
    this.children2.insert(component, index);
    ComponentPanel.setOwner(component, container);
    component.parentWidget = this;
    if (component.getPeriod()>0){
    	addChild(component);
    	component.reset();
    }
  }

  public synchronized void removeComponent(Widget component)
  {
    if (component == null)
      throw ExceptionConstants.illegalArgument;
    int i;
    if ((i = this.children2.indexOf(component)) == -1)
      throw ExceptionConstants.illegalArgument;
    ComponentPanel.setOwner(component, container);
    component.parentWidget = null;
    this.children2.removeAt(i);
    removeChild(component);
  }

  public synchronized void removeAll()
  {
    // The count is taken once and index 0 is removed each time, because every removal shifts the
    // remaining children down.
    int i = this.children2.size();
    for (int j = 0; j < i; j++)
      removeComponent((Widget)this.children2.get(0));
  }

  public int getComponentCount()
  {
    return this.children2.size();
  }

  /**
   * Recursive: each GroupComponent child adds its own count, so 3 children, one of them a group
   * holding 2, give 3 + 2 = 5.
   */
  public final int countComponents()
  {
    int   counter_ = 0;
    int count;
    counter_ += count = this.children2.size();
    for (int k = 0; k < count; k++)
    {
      Widget child;
      if (((child = (Widget)this.children2.get(k)) instanceof GroupComponent))
        counter_ += ((GroupComponent)child).countComponents();
    }
    return counter_;
  }

  public final void setClipping(boolean clipping)
  {
    this.clipping = clipping;
  }

  public final boolean isClipping()
  {
    return this.clipping;
  }
}
