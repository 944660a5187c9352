/*
 * Runs a panel-hosted widget through a show and hide life cycle driven by timed animations. Show
 * transitions are queued by startShowEffect or setShowTransitions while the widget is idle, and
 * hide transitions wait in the pending set. attachTo or finishHiding moves one of these sets into
 * the active slots and registers those animations. onCycle then steps each active animation,
 * moving the widget, changing its alpha and resizing its content; once every active slot is empty,
 * onShow and finishShow or onHide and finishHide end the phase. The flags displayed, fadingIn and
 * fadingOut encode the phase, and a scheduled event 4352 can start the hide after a shown period.
 */
package unnamed;

public abstract class AbstractAnimatedWidget
  extends GroupComponent
  implements ProgressListener, FlagQuery
{
  /**
   * When set, finishShow schedules event 4352 so the widget starts hiding after duration; a
   * duration of zero or less starts the hide straight away.
   */
  private boolean timed;
  private long duration;
  /**
   * When set, attachTo makes this widget the panel's listener and keeps the previous listener in
   * savedBackground so that finishHide can hand it back.
   */
  private boolean keepBackground;
  private BitmapImage backgroundImage;
  /**
   * Border thickness in pixels; paint draws this many nested one-pixel rectangles.
   */
  private int borderWidth2;
  private int borderColor2;
  private BitmapImage altBackgroundImage;
  private boolean useAltBackground;
  /**
   * When non-null, resizeContent keeps its bounds inset by insetX and insetY from every edge of
   * the content size.
   */
  protected BoundsListener insetBox;
  protected int insetX;
  protected int insetY;
  /**
   * Show transitions are staged in the queued fields and hide transitions in the pending fields;
   * the set that attachTo or finishHiding promotes becomes the active one that onCycle steps.
   */
  private TimedAnimation activeInTransition;
  private TimedAnimation queuedInTransition;
  private TimedAnimation pendingInTransition;
  private TimedAnimation activeWidthTransition;
  private TimedAnimation queuedWidthTransition;
  private TimedAnimation pendingWidthTransition;
  private TimedAnimation activeHeightTransition;
  private TimedAnimation queuedHeightTransition;
  private TimedAnimation pendingHeightTransition;
  /**
   * Bit mask read by applyAnchor: 0x8 or 0x1 shifts x by the full or half content width, and 0x20
   * or 0x2 shifts y by the full or half content height.
   */
  private int alignment;
  private TimedAnimation activeAlphaTransition;
  private TimedAnimation queuedAlphaTransition;
  private TimedAnimation pendingAlphaTransition;
  /**
   * Alpha from 0 to 100 that attachTo restores and that the built-in fade effects use as their end
   * point.
   */
  private int targetAlpha;
  /**
   * Phase flags: idle when all three are false, fadingIn or fadingOut while a transition runs, and
   * displayed once a show has completed.
   */
  private boolean displayed = false;
  private boolean fadingIn = false;
  private boolean fadingOut = false;
  /**
   * Panel listener that was active before this widget took over; it is handed to a lower widget or
   * back to the panel when this one hides.
   */
  private FlagQuery savedBackground;
  private boolean exclusive;
  /**
   * Tells onCycle whether the end of the transitions completes a show (true) or a hide (false).
   */
  private boolean pendingShow;
  /**
   * Gates onCycle's stepping of the active animations; it is cleared once a phase completes.
   */
  private boolean transitionPending;
  private boolean reloadRequested;
  private int alpha;
  /**
   * Content size that the transitions animate; width and height stay at the size set through
   * setSize, so attachTo can restore it.
   */
  private int width2;
  private int height2;
  /**
   * Point that applyAnchor aligns the content to while size transitions run; the zoom effects set
   * it.
   */
  private int anchorX;
  private int anchorY;
  
  protected AbstractAnimatedWidget(int x, int y, int anchor, int width, int height)
  {
    this(x, y, anchor, width, height, true);
  }
  
  /**
   * Background and border start unset, alignment 3 centres on both axes, and the animated content
   * size starts equal to the given size.
   */
  protected AbstractAnimatedWidget(int x, int y, int anchor, int width, int height, boolean keepBackground)
  {
    super(x, y, anchor, width, height);
    this.backgroundImage = null;
    this.altBackgroundImage = null;
    this.useAltBackground = false;
    this.alignment = 3;
    this.alpha = 100;
    this.targetAlpha = 100;
    
    this.width2 = width;
    this.height2 = height;
    this.insetBox = null;
    this.insetX = 0;
    this.insetY = 0;
    this.keepBackground = keepBackground;
  }
  
  /**
   * Starts showing the widget on the panel and is ignored unless the widget is idle. With
   * waitForEnd, the caller busy-yields until the widget is idle again, which covers the whole show
   * and the later hide.
   */
  public final void attachTo(ComponentPanel panel, boolean exclusive, boolean waitForEnd)
  {
    if ((this.displayed) || (this.fadingIn) || (this.fadingOut)) {
      return;
    }
    // finishHide locks its container the same way, so inserting or removing screens and handing
    // over the listener do not interleave.
    synchronized (panel)
    {
      this.exclusive = exclusive;
      if (exclusive) {
        panel.modal = true;
      }
      this.displayed = false;
      ComponentPanel.setOwner(this, panel);
      // Index 0 is the top of the stack; finishHide relies on widgets added later having lower
      // indices than this one.
      panel.screens.insert(this, 0);
      panel.activate();
      if (this.keepBackground)
      {
        this.savedBackground = panel.getListener();
        panel.setListener(this);
      }
      // A previous hide may have left the alpha and the content size at their end values, for
      // example alpha 0 after a fade, so both are reset before the new show starts.
      if (this.alpha != this.targetAlpha) {
        setAlphaValue(this.targetAlpha);
      }
      if ((this.width2 != this.width) || (this.height2 != this.height)) {
        resizeContent(this.width, this.height);
      }
      // Sampled once per attach; while it stays true, onCycle does not complete the show.
      this.reloadRequested = needsReload();
      
      // Animations left from the previous phase are unregistered before the queued show set takes
      // over. The queue is then emptied, so the next show needs new transitions.
      removeAnimation(this.activeInTransition);
      removeAnimation(this.activeWidthTransition);
      removeAnimation(this.activeHeightTransition);
      removeAnimation(this.activeAlphaTransition);
      
      this.activeInTransition = this.queuedInTransition;
      this.activeWidthTransition = this.queuedWidthTransition;
      this.activeHeightTransition = this.queuedHeightTransition;
      this.activeAlphaTransition = this.queuedAlphaTransition;
      
      this.queuedInTransition = null;
      this.queuedWidthTransition = null;
      this.queuedHeightTransition = null;
      this.queuedAlphaTransition = null;
      // Applying each animation's current value now keeps the first paint from showing the widget
      // at its resting position, alpha or size.
      if (this.activeInTransition != null)
      {
        this.x = this.activeInTransition.getCurrentX();
        this.y = this.activeInTransition.getCurrentY();
      }
      if (this.activeAlphaTransition != null) {
        setAlphaValue(this.activeAlphaTransition.getCurrentX());
      }
      if ((this.activeWidthTransition != null) || (this.activeHeightTransition != null))
      {
        int candidateWidth = this.width2;
        int candidateHeight = this.height2;
        if (this.activeWidthTransition != null) {
          candidateWidth = this.activeWidthTransition.getCurrentX();
        }
        if (this.activeHeightTransition != null) {
          candidateHeight = this.activeHeightTransition.getCurrentX();
        }
        resizeContent(candidateWidth, candidateHeight);
        applyAnchor();
      }
      if (this.activeInTransition != null) {
        addAnimation(this.activeInTransition);
      }
      if (this.activeWidthTransition != null) {
        addAnimation(this.activeWidthTransition);
      }
      if (this.activeHeightTransition != null) {
        addAnimation(this.activeHeightTransition);
      }
      if (this.activeAlphaTransition != null) {
        addAnimation(this.activeAlphaTransition);
      }
      this.pendingShow = true;
      this.transitionPending = true;
      this.displayed = false;
      this.fadingIn = true;
      this.fadingOut = false;
      // With nothing to animate and no reload requested, the show completes synchronously while
      // the lock is held.
      if ((!this.reloadRequested) && (this.activeInTransition == null) && (this.activeWidthTransition == null) && (this.activeHeightTransition == null) && (this.activeAlphaTransition == null)) {
        onShow();
        finishShow();
      }
      stop();
    }
    if (waitForEnd) {
      // This waits for the idle state, which is reached only after a hide, not just for the show
      // to finish.
      while ((this.displayed) || (this.fadingIn) || (this.fadingOut))
      {
        Thread.yield();
      }
    }
  }
  
  /**
   * Keeps its own cached copy of the image, sized to the content size when both dimensions are
   * positive and faded to match alpha: alpha 50 gives 255 * 50 / 100 = 127. A null image leaves
   * none, so paint falls back to the colour fill.
   */
  public void setBackgroundImage(BitmapImage image)
  {
    this.backgroundImage = null;
    this.useAltBackground = false;
    if (image != null)
    {
      this.backgroundImage = new BitmapImage(image);
      this.backgroundImage.setCached(true);
      if ((this.width2 > 0) && (this.height2 > 0) && (image != null)) {
        this.backgroundImage.setSize(this.width2, this.height2);
      }
      if ((this.alpha > 0) && (this.alpha <= 100)) {
        this.backgroundImage.setAlpha(255 * this.alpha / 100);
      }
    }
  }
  
  /**
   * Dropping the image makes paint fill the content area with this colour.
   */
  public void setBackgroundColor(int color)
  {
    this.backgroundColor = color;
    this.backgroundImage = null;
    this.useAltBackground = false;
  }
  
  public void setBorder(int borderWidth, int borderColor)
  {
    this.borderWidth2 = borderWidth;
    this.borderColor2 = borderColor;
  }
  
  /**
   * Resizes the component and its animated content together; an unchanged size is ignored.
   */
  public void setSize(int newWidth, int newHeight)
  {
    if ((this.width == newWidth) && (this.height == newHeight)) {
      return;
    }
    super.setSize(newWidth, newHeight);
    resizeContent(newWidth, newHeight);
  }
  
  /**
   * Builds the show transitions for effects 4097 to 4100 and queues them through
   * setShowTransitions. Effect 4097 queues none, so attachTo shows the widget at once.
   */
  public void startShowEffect(int effect, int[] params)
  {
    if (!isIdle()) {
      throw ExceptionConstants.illegalState;
    }
    if ((effect != 4097) && (effect != 4098) && (effect != 4099) && (effect != 4100)) {
      throw ExceptionConstants.illegalArgument;
    }
    // The edge slide reads a target x, a target y and an edge code, and the zoom reads an anchor x
    // and y.
    if ((effect == 4098) && (params.length < 3)) {
      throw ExceptionConstants.illegalArgument;
    }
    if ((effect == 4099) && (params.length < 2)) {
      throw ExceptionConstants.illegalArgument;
    }
    this.queuedInTransition = null;
    this.queuedWidthTransition = null;
    this.queuedHeightTransition = null;
    this.queuedAlphaTransition = null;
    CurveMotion curve1 = null;
    ElasticMover elastic1 = null;
    ElasticMover elastic2 = null;
    CurveMotion curve2 = null;
    int alignment = 0;
    int screenWidth = DisplayManager.getWidth();
    int screenHeight = DisplayManager.getHeight();
    if (effect == 4098)
    {
      int px = params[0];
      int py = params[1];
      int edge = params[2];
      // The start position is just outside the screen on the chosen edge, and the other coordinate
      // is the target's: with width 100 and edge 4129, x starts at -100. Any other edge code
      // starts from the current position.
      if (edge == 4129)
      {
        this.x = (-this.width);
        this.y = py;
      }
      else if (edge == 4130)
      {
        this.x = screenWidth;
        this.y = py;
      }
      else if (edge == 4131)
      {
        this.x = px;
        this.y = (-this.height);
      }
      else if (edge == 4132)
      {
        this.x = px;
        this.y = screenHeight;
      }
      // Moves from the start to the target, passing one fifth of each distance; going from x -100
      // to 20 gives 24.0.
      curve1 = new CurveMotion(1, 2, this.x, this.y, px, py, 1, (px - this.x) / 5.0F, (py - this.y) / 5.0F);
    }
    else if (effect == 4099)
    {
      // Zooms around the given anchor: width and height grow from two thirds to full size (90
      // becomes 60 to 90), while alpha rises from 30 percent of targetAlpha (30 for 100) to
      // targetAlpha.
      this.anchorX = params[0];
      this.anchorY = params[1];
      alignment = 3;
      this.x = (this.anchorX - this.width / 2);
      this.y = (this.anchorY - this.height / 2);
      elastic1 = new ElasticMover(1, this.width * 2 / 3, 0, this.width, 0, 20, -1.0D);
      elastic2 = new ElasticMover(1, this.height * 2 / 3, 0, this.height, 0, 20, -1.0D);
      curve2 = new CurveMotion(1, 0, 30 * this.targetAlpha / 100, 0, this.targetAlpha, 0, 5, 0.0F, 0.0F);
    }
    else if (effect == 4100)
    {
      // Alpha-only fade from 30 percent of targetAlpha up to targetAlpha.
      curve2 = new CurveMotion(1, 0, 30 * this.targetAlpha / 100, 0, this.targetAlpha, 0, 8, 0.0F, 0.0F);
    }
    setShowTransitions(curve1, elastic1, elastic2, alignment, curve2);
  }
  
  /**
   * Allowed only while idle, because attachTo consumes this queue. Any transition may be null, and
   * the alignment is also used when a hide resizes the content.
   */
  public void setShowTransitions(TimedAnimation inTransition, TimedAnimation widthTransition, TimedAnimation heightTransition, int alignment, TimedAnimation alphaTransition)
  {
    if (!isIdle()) {
      throw ExceptionConstants.illegalState;
    }
    this.queuedInTransition = inTransition;
    this.queuedWidthTransition = widthTransition;
    this.queuedHeightTransition = heightTransition;
    this.alignment = alignment;
    this.queuedAlphaTransition = alphaTransition;
    this.transitionPending = false;
  }
  
  /**
   * Restarts the 4352 timer only if the widget is already fully shown; otherwise finishShow arms
   * it when the show completes. Turning timing off cancels any scheduled event.
   */
  public void setTimed(boolean timed, long duration)
  {
    this.timed = timed;
    this.duration = duration;
    if (this.timed)
    {
      if ((duration > 0L) && (isShown()))
      {
        EventScheduler.cancel(this, 4352);
        EventScheduler.schedule(1, 4352, duration, true, this);
      }
    }
    else {
      EventScheduler.cancel(this, 4352);
    }
  }
  
  /**
   * Builds hide transitions for effects 4113 to 4116 and stores them through setHideTransitions.
   * Unlike the show side, this may be called in any phase, and 4113 stores none, so the hide
   * completes at once.
   */
  public void startHideEffect(int effect, int[] params)
  {
    if ((effect != 4113) && (effect != 4114) && (effect != 4115) && (effect != 4116)) {
      throw ExceptionConstants.illegalArgument;
    }
    if ((effect == 4114) && (params.length < 1)) {
      throw ExceptionConstants.illegalArgument;
    }
    this.pendingInTransition = null;
    this.pendingWidthTransition = null;
    this.pendingHeightTransition = null;
    this.pendingAlphaTransition = null;
    CurveMotion curve1 = null;
    CurveMotion curve2 = null;
    CurveMotion curve3 = null;
    CurveMotion curve4 = null;
    int alignment = 0;
    int screenWidth = DisplayManager.getWidth();
    int screenHeight = DisplayManager.getHeight();
    if (effect == 4114)
    {
      int px = params[0];
      int py = params[1];
      int edge = params[2];
      // The target lies just past the chosen edge, and the motion starts from params[0],
      // params[1]; the coordinate along that edge keeps its parameter value.
      if (edge == 4129)
      {
        px = -this.width;
        py = params[1];
      }
      else if (edge == 4130)
      {
        px = screenWidth;
        py = params[1];
      }
      else if (edge == 4131)
      {
        px = params[0];
        py = -this.height;
      }
      else if (edge == 4132)
      {
        px = params[0];
        py = screenHeight;
      }
      curve1 = new CurveMotion(1, 2, params[0], params[1], px, py, 1, (px - params[0]) / 5.0F, (py - params[1]) / 5.0F);
    }
    else if (effect == 4115)
    {
      // Zooms out around the anchor: the size shrinks from full to two thirds while alpha drops
      // from targetAlpha to 0.
      this.anchorX = params[0];
      this.anchorY = params[1];
      alignment = 3;
      this.x = (this.anchorX - this.width / 2);
      this.y = (this.anchorY - this.height / 2);
      curve2 = new CurveMotion(1, 0, this.width, 0, this.width * 2 / 3, 0, 5, 0.0F, 0.0F);
      curve3 = new CurveMotion(1, 0, this.height, 0, this.height * 2 / 3, 0, 5, 0.0F, 0.0F);
      curve4 = new CurveMotion(1, 0, this.targetAlpha, 0, 0, 0, 5, 0.0F, 0.0F);
    }
    else if (effect == 4116)
    {
      curve4 = new CurveMotion(1, 0, this.targetAlpha, 0, 0, 0, 8, 0.0F, 0.0F);
    }
    setHideTransitions(curve1, curve2, curve3, alignment, curve4);
  }
  
  /**
   * The stored transitions wait for finishHiding. transitionPending is cleared only when idle, so
   * a show that is running keeps stepping.
   */
  public void setHideTransitions(TimedAnimation inTransition, TimedAnimation widthTransition, TimedAnimation heightTransition, int alignment, TimedAnimation alphaTransition)
  {
    this.pendingInTransition = inTransition;
    this.pendingWidthTransition = widthTransition;
    this.pendingHeightTransition = heightTransition;
    this.alignment = alignment;
    this.pendingAlphaTransition = alphaTransition;
    if (isIdle()) {
      this.transitionPending = false;
    }
  }
  
  /**
   * Starts the hide and is ignored when idle or already fading out. A show still fading in is cut
   * short, because its active animations are replaced by the pending hide set.
   */
  public void finishHiding()
  {
    if ((isIdle()) || (this.fadingOut)) {
      return;
    }
    layoutContent();
    removeAnimation(this.activeInTransition);
    removeAnimation(this.activeWidthTransition);
    removeAnimation(this.activeHeightTransition);
    removeAnimation(this.activeAlphaTransition);
    
    this.activeInTransition = this.pendingInTransition;
    this.activeWidthTransition = this.pendingWidthTransition;
    this.activeHeightTransition = this.pendingHeightTransition;
    this.activeAlphaTransition = this.pendingAlphaTransition;
    
    this.pendingInTransition = null;
    this.pendingWidthTransition = null;
    this.pendingHeightTransition = null;
    this.pendingAlphaTransition = null;
    if (this.activeInTransition != null)
    {
      this.x = this.activeInTransition.getCurrentX();
      this.y = this.activeInTransition.getCurrentY();
    }
    if (this.activeAlphaTransition != null) {
      setAlphaValue(this.activeAlphaTransition.getCurrentX());
    }
    // Unlike attachTo, a dimension without an animation falls back to width or height rather than
    // to the current content size.
    if ((this.activeWidthTransition != null) || (this.activeHeightTransition != null))
    {
      int newWidth = this.width;
      int newHeight = this.height;
      if (this.activeWidthTransition != null) {
        newWidth = this.activeWidthTransition.getCurrentX();
      }
      if (this.activeHeightTransition != null) {
        newHeight = this.activeHeightTransition.getCurrentX();
      }
      resizeContent(newWidth, newHeight);
      applyAnchor();
    }
    if (this.activeInTransition != null) {
      addAnimation(this.activeInTransition);
    }
    if (this.activeWidthTransition != null) {
      addAnimation(this.activeWidthTransition);
    }
    if (this.activeHeightTransition != null) {
      addAnimation(this.activeHeightTransition);
    }
    if (this.activeAlphaTransition != null) {
      addAnimation(this.activeAlphaTransition);
    }
    this.pendingShow = false;
    this.transitionPending = true;
    this.displayed = false;
    this.fadingIn = false;
    this.fadingOut = true;
    markNotDisplayed();
    // With no hide animation, the widget is removed immediately.
    if ((this.activeInTransition == null) && (this.activeWidthTransition == null) && (this.activeHeightTransition == null) && (this.activeAlphaTransition == null))
    {
      onHide();
      finishHide();
    }
  }
  
  /**
   * True only after a show has completed and before any hide starts.
   */
  public final boolean isShown()
  {
    return (this.displayed) && (!this.fadingIn) && (!this.fadingOut);
  }
  
  public final boolean isIdle()
  {
    return (!this.displayed) && (!this.fadingIn) && (!this.fadingOut);
  }
  
  public boolean isFadingOut()
  {
    return this.fadingOut;
  }
  
  public void releaseBackground()
  {
    this.savedBackground = null;
  }
  
  /**
   * Handles the timer armed by finishShow and setTimed; events from other sources are ignored.
   */
  public void onProgress(ProgressListener source, int event)
  {
    if ((source == this) && (event == 4352)) {
      finishHiding();
    }
  }
  
  /**
   * Final and empty, so enabling or disabling this widget has no effect.
   */
  public final void setEnabled(boolean enabled) {}
  
  /**
   * Answers the panel while this widget is its listener: true when not displayed and false
   * otherwise, whatever the state argument.
   */
  public boolean isLoaded(int state)
  {
    if (!this.displayed) {
      return true;
    }
    if (this.container == null) {
      return false;
    }
    return false;
  }
  
  /**
   * Gives the same answers as isLoaded.
   */
  public boolean isPending(int state)
  {
    if (!this.displayed) {
      return true;
    }
    if (this.container == null) {
      return false;
    }
    return false;
  }
  
  /**
   * Gives the same answers as isLoaded.
   */
  public boolean isFailed(int state)
  {
    if (!this.displayed) {
      return true;
    }
    if (this.container == null) {
      return false;
    }
    return false;
  }
  
  /**
   * Completes a show: marks the widget displayed and sends command 257 to the event handler. When
   * timed, it then arms the hide timer, or starts hiding at once if the duration is zero or less.
   */
  protected final void finishShow()
  {
    this.displayed = true;
    this.fadingIn = false;
    this.fadingOut = false;
    this.transitionPending = false;
    if (this.eventHandler != null) {
      this.eventHandler.commandAction2(this, 257, null, 0);
    }
    if (this.timed) {
      if (this.duration > 0L) {
        EventScheduler.schedule(1, 4352, this.duration, true, this);
      } else {
        finishHiding();
      }
    }
  }
  
  protected final void markNotDisplayed()
  {
    this.displayed = false;
  }
  
  /**
   * Completes a hide by taking the widget off its container; it does nothing when there is no
   * container.
   */
  protected final void finishHide()
  {
    if (this.container == null) {
      return;
    }
    synchronized (this.container)
    {
      // Index -1 means the widget is no longer in the list, so only the flag reset and the
      // notification below take effect.
      int index = this.container.screens.indexOf(this);
      if (index != -1)
      {
        this.container.screens.removeAt(index);
        this.container.activate();
      }
      // The saved listener goes to the nearest keepBackground widget above this one. For example,
      // with this widget at index 2 and the one at index 1 keeping its background, that widget
      // receives it and restores it later. If none is found, the panel gets it back directly.
      if (this.keepBackground) {
        if (index == 0)
        {
          this.container.setListener(this.savedBackground);
        }
        else if (index > 0)
        {
          boolean found = false;
          for (int i1 = 1; i1 <= index; i1++)
          {
            // The cast requires every screen entry above this one to be an AbstractAnimatedWidget.
            AbstractAnimatedWidget widget = (AbstractAnimatedWidget)this.container.screens.get(index - i1);
            if (widget.keepBackground)
            {
              widget.savedBackground = this.savedBackground;
              found = true;
              break;
            }
          }
          if (!found) {
            this.container.setListener(this.savedBackground);
          }
        }
      }
      if (this.exclusive) {
        this.container.modal = false;
      }
      ComponentPanel.setOwner(this, null);
      this.displayed = false;
      this.fadingIn = false;
      this.fadingOut = false;
      this.transitionPending = false;
      suspend();
      // Command 258 tells the handler that the hide has finished, after the flags are reset and
      // the widget is detached.
      if (this.eventHandler != null) {
        this.eventHandler.commandAction2(this, 258, null, 0);
      }
    }
  }
  
  protected final boolean isExclusive()
  {
    return this.exclusive;
  }
  
  /**
   * Advances each active animation while a transition is pending. A finished animation is
   * unregistered and cleared; otherwise its current value is applied. The method reports a change
   * whenever any animation was stepped.
   */
  protected boolean onCycle()
  {
    boolean result = super.onCycle();
    if ((this.transitionPending) && (this.activeInTransition != null))
    {
      // A finished animation's value is not applied again on its last cycle, so the widget keeps
      // the value from the previous step.
      if (this.activeInTransition.isFinished())
      {
        removeAnimation(this.activeInTransition);
        this.activeInTransition = null;
      }
      else
      {
        this.x = this.activeInTransition.getCurrentX();
        this.y = this.activeInTransition.getCurrentY();
      }
      result = true;
    }
    if ((this.transitionPending) && (this.activeAlphaTransition != null))
    {
      if (this.activeAlphaTransition.isFinished())
      {
        removeAnimation(this.activeAlphaTransition);
        this.activeAlphaTransition = null;
      }
      else
      {
        setAlphaValue(this.activeAlphaTransition.getCurrentX());
      }
      result = true;
    }
    if ((this.transitionPending) && ((this.activeWidthTransition != null) || (this.activeHeightTransition != null)))
    {
      // A dimension without a running animation keeps the current content size, and the anchor is
      // reapplied after each resize.
      int candidateWidth = this.width2;
      int candidateHeight = this.height2;
      if (this.activeWidthTransition != null) {
        if (this.activeWidthTransition.isFinished())
        {
          removeAnimation(this.activeWidthTransition);
          this.activeWidthTransition = null;
        }
        else
        {
          candidateWidth = this.activeWidthTransition.getCurrentX();
        }
      }
      if (this.activeHeightTransition != null) {
        if (this.activeHeightTransition.isFinished())
        {
          removeAnimation(this.activeHeightTransition);
          this.activeHeightTransition = null;
        }
        else
        {
          candidateHeight = this.activeHeightTransition.getCurrentX();
        }
      }
      resizeContent(candidateWidth, candidateHeight);
      applyAnchor();
      result = true;
    }
    // Once every slot is empty the phase ends, and pendingShow decides whether a show or a hide
    // completes.
    if (((this.fadingIn) || (this.fadingOut)) && (!this.reloadRequested) && (this.activeInTransition == null) && (this.activeWidthTransition == null) && (this.activeHeightTransition == null) && (this.activeAlphaTransition == null))
    {
      if (this.pendingShow)
      {
        onShow();
        finishShow();
      }
      else
      {
        onHide();
        finishHide();
      }
      this.transitionPending = false;
    }
    return result;
  }
  
  /**
   * Draws the background (image, colour fill over the content size, or the alternate image), then
   * the subclass content, then the border. It restores the previous clip if it narrowed it.
   */
  protected void paint(GraphicsContext graphics)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    if (isClipping()) {
      graphics.clipRect(0, 0, this.width, this.height);
    }
    // At alpha 0 the background is skipped, because setAlphaValue does not fade the images to
    // zero.
    if (this.alpha > 0) {
      if (this.backgroundImage != null)
      {
        this.backgroundImage.draw(graphics, 0, 0, 20);
      }
      else if (!this.useAltBackground)
      {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.width2, this.height2);
      }
      else
      {
        this.altBackgroundImage.draw(graphics, 0, 0, 20);
      }
    }
    paintBase(graphics);
    if (this.borderWidth2 > 0)
    {
      graphics.setColor(this.borderColor2);
      // Each pass insets by one pixel: a border width of 2 on 50 by 30 content draws 50 by 30 at
      // 0,0 and 48 by 28 at 1,1.
      for (int i = 0; i < this.borderWidth2; i++) {
        graphics.drawRect(i, i, this.width2 - i - i, this.height2 - i - i);
      }
    }
    if (isClipping()) {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  /**
   * Queried once per attach; while it returns true, the show does not complete on its own.
   */
  protected abstract boolean needsReload();
  
  /**
   * Draws the subclass content between the background and the border.
   */
  protected abstract void paintBase(GraphicsContext graphics);
  
  /**
   * Called just before finishShow, both when there is nothing to animate and when the last show
   * animation ends.
   */
  protected abstract void onShow();
  
  /**
   * Called at the start of every hide, before the hide transitions are applied.
   */
  protected abstract void layoutContent();
  
  /**
   * Called just before finishHide, both when there is nothing to animate and when the last hide
   * animation ends.
   */
  protected abstract void onHide();
  
  /**
   * Positions the widget relative to anchorX, anchorY using the alignment bits: with alignment 3,
   * anchor (100, 80) and content 60 by 40, it lands at (70, 60).
   */
  private void applyAnchor()
  {
    this.x = this.anchorX;
    this.y = this.anchorY;
    if ((this.alignment & 0x8) != 0) {
      this.x -= this.width2;
    } else if ((this.alignment & 0x1) != 0) {
      this.x -= this.width2 / 2;
    }
    if ((this.alignment & 0x20) != 0) {
      this.y -= this.height2;
    } else if ((this.alignment & 0x2) != 0) {
      this.y -= this.height2 / 2;
    }
  }
  
  /**
   * Stores the animated content size and resizes whichever background image is set, but only when
   * both dimensions are positive. It also keeps insetBox inset on each side: insetX 4 on width 100
   * gives width 92.
   */
  private void resizeContent(int newWidth, int newHeight)
  {
    if ((this.width2 == newWidth) && (this.height2 == newHeight)) {
      return;
    }
    this.width2 = newWidth;
    this.height2 = newHeight;
    if ((this.width2 > 0) && (this.height2 > 0)) {
      if (this.backgroundImage != null) {
        this.backgroundImage.setSize(this.width2, this.height2);
      } else if (this.altBackgroundImage != null) {
        this.altBackgroundImage.setSize(this.width2, this.height2);
      }
    }
    if (this.insetBox != null) {
      this.insetBox.setBounds(this.insetX, this.insetY, this.width2 - this.insetX - this.insetX, this.height2 - this.insetY - this.insetY);
    }
  }
  
  /**
   * Stores alpha within 0 to 100, rejecting values outside that range, and scales it to 0 to 255
   * on the background image; zero leaves the image's alpha untouched.
   */
  private void setAlphaValue(int value)
  {
    if (this.alpha == value) {
      return;
    }
    if ((value < 0) || (value > 100)) {
      throw ExceptionConstants.illegalArgument;
    }
    this.alpha = value;
    if ((this.alpha > 0) && (this.alpha <= 100)) {
      if (this.backgroundImage != null) {
        this.backgroundImage.setAlpha(255 * this.alpha / 100);
      } else if (this.altBackgroundImage != null) {
        this.altBackgroundImage.setAlpha(255 * this.alpha / 100);
      }
    }
  }
}
