/*
 * Turns a binary, tree-shaped page stream into items on a FormScreen plus link, timer and delay
 * registrations on the progress handler. parseDocument reads a header and then a run of cards.
 * Inside each card, parseToken recurses: parseTag handles elements that have children and
 * parseSimpleTag passes leaves to applyOperation. A stack of StyleState entries holds the
 * inherited font flags, colours and link target. applyElement sets them when an element opens, and
 * parseTag or parseCard restore the parent's values when it closes. In paged mode only one card is
 * drawn and page controls are added at the end; stop() sets a flag that every step checks.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * run() calls parseDocument and ends silently on any exception, so the only completion signal is
 * listener event 2, raised inside parseDocument.
 */
public class WmlPageParser
  implements Runnable
{
  /**
   * Receives link, timer and delay registrations and next/prev queue entries. Its loader's cache
   * flag decides profiling, and its imageHost is put in front of every image and card resource
   * path.
   */
  private LoadProgressHandler host;
  private DataInputStream input;
  private FormScreen canvas;
  /**
   * List of image loaders. The constructor takes its last entry as the current loader, and
   * parseCard appends a fresh loader after each accepted card when not paged.
   */
  private ObjectList history;
  private ImageLoader loader;
  /**
   * Static, so the handler of the most recently built parser is called by every instance, and
   * stop() clears it for all of them. Event codes raised here: 1 after the header, 3 after each
   * paged card, 2 at the end of the document.
   */
  private static EventHandler listener = null;
  /**
   * Holds one StyleState per open element, with the root state from createRootState at the bottom.
   * After a pop, peek() always yields the parent whose font, colour and target are restored.
   */
  private Stack tokenStack;
  /**
   * Layout value passed with the next appended item. When it is 16, the item also receives yOffset
   * as spacing; otherwise it receives a fixed 3. After a leaf that adds an item, applyOperation's
   * tail sets it to 32; after tags 5 and 23, or when nothing was added, it sets it to 16.
   */
  private int pendingStyle;
  /**
   * Spacing before the next item. Tags 6, 19 and 38 grow it, and it is reset to 4 after every leaf
   * that reaches applyOperation's common tail.
   */
  private int yOffset;
  /**
   * parseDocument overwrites this from BrowserSettings.homeMode: 14, 10 or 6.
   */
  private int lineHeight = 12;
  private TextMeasurer font;
  private int textColor;
  /**
   * Background colour in effect, or -1, in which case BrowserSettings.currentColor is used. Text
   * colours judged too close to it are XOR-inverted against it.
   */
  private int defaultColor;
  /**
   * Link target inherited from the nearest enclosing tag-21 element; text appended while it is
   * non-null carries it as the item target.
   */
  private String targetName;
  private boolean stopped;
  private boolean paused;
  private String basePath;
  /**
   * inlineColor, backgroundColor, mode, align and verticalAlign are all outputs of
   * readStyleAttributes. Each call resets them to -1 first, so they describe only the style list
   * read most recently.
   */
  private int inlineColor;
  private int backgroundColor;
  private int mode;
  private int align;
  private int verticalAlign = -1;
  private String elementName;
  private String value;
  private String actionUrl;
  private String formName;
  /**
   * inputType through columns are outputs of readInputAttributes, reset on every call, so a tag-9,
   * 26 or 110 leaf never sees values from an earlier input.
   */
  private int inputType;
  private int width;
  private int height;
  private int size;
  private boolean checked;
  private boolean disabled;
  private int spacing;
  private int columns;
  /**
   * State of the open select. Tag 10 sizes the three arrays, and each tag-24 leaf fills slot
   * optionIndex. When the last slot is filled the list is emitted and all of this is cleared; a
   * null selectName means option leaves are ignored.
   */
  private String selectName;
  private String selectedValue;
  private String[] optionValues;
  private String[] optionTexts;
  private String[] optionTitles;
  private int optionIndex;
  private int selectedIndex;
  /**
   * True between a tag-102 element's open and close. While set, text is targeted at the submit
   * marker, tag 106 configures the form link, and tag 110 adds form fields instead of link
   * parameters.
   */
  private boolean inForm;
  /**
   * Set by table tags 13 and 14 and by a first tag-16 child. It forces the next tag-16 element
   * down the break path, which then clears it.
   */
  private boolean needsBreak = false;
  /**
   * Records that vertical spacing has already been added since the last item, so that a following
   * block tag does not reset yOffset back to 4.
   */
  private boolean indentSet;
  /**
   * Set when a block-like element closes or a coloured background opens. It makes the next text
   * start with pendingStyle 16, and applyOperation's tail clears it except after tags 5 and 23.
   */
  private boolean lineBreak = false;
  /**
   * In paged mode, pageList gets one entry per card (the value the listener writes for event 3),
   * and pageSize is the zero-based index of the card that is actually drawn.
   */
  private boolean paged;
  private ObjectList pageList;
  private int pageSize;
  /**
   * Holds the real screen and loader while canvas and loader are nulled for cards that are not
   * shown, so that the chosen card and the page controls can still reach them.
   */
  private FormScreen fallbackCanvas;
  private ImageLoader fallbackLoader;
  private OptionMenu2 topPageSelect;
  private OptionMenu2 bottomPageSelect;
  private String url;
  private String origin;
  /**
   * The most recent tag-8 or tag-106 request built outside a form. Later tag-110 leaves outside a
   * form append their name/value pair to it.
   */
  private LinkRequest lastLink;
  /**
   * Slot that the next link request is registered under: 0, 1 or 2 from a tag 104/109 attribute, 3
   * otherwise. Tag 106 leaves force it to 0.
   */
  private int linkTarget;
  private boolean complete = false;
  /**
   * Set once any tag 103 is seen and never cleared during a parse. It makes queued next/prev links
   * use method 2 instead of 1.
   */
  private boolean postMode = false;
  /**
   * Header values kept for building link requests when no canvas is attached, as happens for
   * undrawn cards in paged mode.
   */
  private String defaultTitle;
  private String defaultBase;
  private String defaultEncoding;
  private static int instanceCount = 0;
  /**
   * Static and recomputed by every constructor. While it is true, none of the read helpers add to
   * bytesRead.
   */
  private static boolean profiling = false;
  /**
   * Static running byte count shared by all parsers. Only resetCounter clears it, and getProgress
   * scales it.
   */
  private static int bytesRead = 0;

  /**
   * The stream and screen are required; imageLoaders may be null or empty, which leaves no loader.
   * The constructor also overwrites the static listener and profiling flag, and it dereferences
   * progressHandler through isEnabled, so a null handler fails here.
   */
  public WmlPageParser(DataInputStream inputStream, LoadProgressHandler progressHandler, FormScreen formScreen, ObjectList imageLoaders, String pageUrl, String pageOrigin, EventHandler eventHandler, boolean paginated, int pageIndex)
  {
    if ((inputStream == null) || (formScreen == null)) {
      throw ExceptionConstants.illegalArgument;
    }

    this.input = inputStream;
    this.canvas = formScreen;
    this.host = progressHandler;
    this.history = imageLoaders;

    if ((imageLoaders != null) && (imageLoaders.size() > 0))
    {
      // The newest loader is the one images for the first card are queued on.
      this.loader = ((ImageLoader)imageLoaders.get(imageLoaders.size() - 1));
    } else
      this.loader = null;

    this.url = pageUrl;
    this.origin = pageOrigin;

    listener = eventHandler;

    this.paged = paginated;
    // The pageIndex argument is stored as pageSize. parseHeader and parseCard compare it against
    // the number of cards seen to decide which card gets drawn.
    this.pageSize = pageIndex;
    this.tokenStack = new Stack();

    this.postMode = false;
    this.defaultTitle = null;
    this.defaultBase = null;
    this.defaultEncoding = null;

    profiling = isEnabled();
  }

  /**
   * Reports whether the handler's loader serves from cache. The constructor stores the result as
   * profiling, which switches off byte counting.
   */
  public boolean isEnabled()
  {
    return this.host.loader.isFromCache(); }

  public void run() {
    try {
      parseDocument();
    }
    catch (Exception la) {
    }
  }

  public void resume() {
    this.paused = false;
  }

  /**
   * Does not interrupt a blocked read; the parse loops see the flag at their next check. Because
   * every append is guarded by a canvas or loader null check, later steps add nothing to the
   * screen.
   */
  public void stop()
  {
    this.stopped = true;
    this.canvas = null;
    this.loader = null;
    this.fallbackCanvas = null;
    this.fallbackLoader = null;
    listener = null;
  }

  public boolean isStopped()
  {
    return this.stopped;
  }

  /**
   * Order of work: reset per-parse state, skip one lead byte, parse the header, loop over cards,
   * add and fill pagination, then raise event 2 and drop the stack and canvas. It always returns
   * null, and returns straight away if stop() was already called.
   */
  public byte[] parseDocument()
    throws IOException
  {
    if (this.stopped) {
      return null;
    }

    // Leaves only the root state, so each element's parent is always available through peek().
    this.tokenStack.removeAllElements();
    StyleState rootState = createRootState();
    this.tokenStack.push(rootState);
    this.pendingStyle = 16;
    this.yOffset = 0;

    // homeMode picks the spacing that tags 6 and 19 add: 14, 10 or 6.
    this.lineHeight = BrowserSettings.homeMode == 0 ? 14 : BrowserSettings.homeMode == 1 ? 10 : 6;
    this.inForm = false;
    this.indentSet = false;
    this.lineBreak = false;
    this.needsBreak = false;
    // Seeds the current font, colour, background and target from the root so that top-level text
    // has defined values.
    this.font = selectFont(StyleState.getFlags(rootState), StyleState.getFontStyle(rootState));
    this.textColor = StyleState.getColor(rootState);
    this.defaultColor = StyleState.getListIndex(rootState);
    this.targetName = StyleState.getHref(rootState);
    this.basePath = "";

    this.selectName = null;
    this.selectedValue = null;
    this.optionIndex = 0;
    this.selectedIndex = 0;
    this.optionValues = null;
    this.optionTexts = null;
    this.optionTitles = null;

    this.stopped = false;
    this.paused = false;
    this.complete = false;
    // The leading byte of the document is read and not used.
    this.input.readByte();

    // Every read helper repeats this guard, so progress is counted only when the loader is not
    // serving from cache.
    if (!profiling) bytesRead += 1;
    parseHeader(this.input);

    // Each call consumes one card. The loop ends when parseCard returns false: on a card flagged
    // as last, on a non-card tag, or after stop().
    while (parseCard()) {
    }
    // The controls are added only when more than one card was seen, and after all cards, so they
    // land below the drawn page.
    if ((this.paged) && (this.pageList != null) && (this.pageList.size() > 1))
    {
      addPagination(false);
    }
    // Fills the page selectors with one entry per card and locks input when there are several
    // pages.
    updatePagination();

    if ((!this.stopped) && (listener != null))
    {
      listener.handle(this, 2, null);
    }

    this.tokenStack.removeAllElements();
    // Releases the screen so that a parser kept around afterwards can no longer add to it.
    this.canvas = null;
    return null;
  }

  public String getBasePath()
  {
    return this.basePath;
  }

  public ObjectList getPageList()
  {
    return this.pageList;
  }

  /**
   * A marker byte of 1 means a leaf (parseSimpleTag) and 2 means an element with children
   * (parseTag). Any other marker is consumed and ignored without reading further.
   */
  private void parseToken()
    throws IOException
  {
    if (this.stopped) {
      return;
    }
    byte b = this.input.readByte();

    if (!profiling) bytesRead += 1;

    if (b == 1)
    {
      parseSimpleTag();
    } else if (b == 2)
      parseTag();
  }

  /**
   * Reads tag, child count, an unused string and two attribute lists. It then opens the element,
   * parses its children, undoes its side effects in a fixed order, and restores the parent's font,
   * colour, background and target.
   */
  private void parseTag()
    throws IOException
  {
    if (this.stopped) {
      return;
    }
    byte b = this.input.readByte();

    if (!profiling) bytesRead += 1;

    // Number of child tokens that follow, read little-endian.
    int i = readReversedInt(this.input);
    // The optional string is read only to advance the stream.
    readOptionalString();
    ObjectList attributes = readValueList();
    ObjectList styleAttributes = readValueList();

    // An element with no children is dropped once its lists are consumed. Tags 8, 106 and 103 are
    // kept even when empty, because their attributes alone register links and timers.
    if ((i > 0) || (b == 8) || (b == 106) || (b == 103))
    {
      // Pushing after applyElement means that, during applyElement, peek() still returns the
      // parent (tag 16 relies on this to mark the parent's X).
      StyleState elementState = new StyleState(this, b, i, null);
      applyElement(elementState, b, attributes, styleAttributes);
      this.tokenStack.push(elementState);

      // Recursion through parseToken. The stopped check ends the loop early, leaving the rest of
      // the stream unread.
      for (int j = 0; (j < i) && (!this.stopped); j++) {
        parseToken();
      }

      // Closes the section opened for tables 13 and 14 and clears needsBreak so that the next row
      // logic starts afresh.
      if ((StyleState.getKind(elementState) == 13) || (StyleState.getKind(elementState) == 14))
      {
        if (this.canvas != null) {
          this.canvas.popSection();
        }

        this.needsBreak = false;
      }

      // Block-like kinds, plus kinds 16 and 43 whose depth is at least 3, force the next text to
      // start a new line.
      if ((StyleState.getKind(elementState) == 4) || (StyleState.getKind(elementState) == 5) || (StyleState.getKind(elementState) == 19) || (StyleState.getKind(elementState) == 42) || (StyleState.getKind(elementState) == 15) || (StyleState.getKind(elementState) == 53) || (StyleState.getKind(elementState) == 54) || (StyleState.getKind(elementState) == 59) || (StyleState.getKind(elementState) == 13) || (StyleState.getKind(elementState) == 14) || ((StyleState.getKind(elementState) == 16) && (StyleState.getDepth(elementState) >= 3)) || ((StyleState.getKind(elementState) == 43) && (StyleState.getDepth(elementState) >= 3)) || (StyleState.getKind(elementState) == 46))
      {
        this.lineBreak = true;
      }

      // Pairs with setFloatingItem in applyElement for a tag-4 element flagged by attribute 101.
      if ((StyleState.hasLink(elementState)) && (this.canvas != null)) {
        this.canvas.clearFloatingItem();
      }

      // Pairs with pushScrollState in applyElement. listIndex is set only when a canvas existed at
      // that time, so pushes and pops stay balanced.
      if ((StyleState.getListIndex(elementState) >= 0) && (this.canvas != null)) {
        this.canvas.popScrollState();
      }

      // Closes the form opened by tag 102, ending its link group.
      if (StyleState.getKind(elementState) == 102)
      {
        this.inForm = false;

        if (this.canvas != null) {
          this.canvas.endLinkGroup();
        }
      }

      // Restores the parent's values. When the parent has no background (link index below 0),
      // defaultColor goes back to -1.
      this.tokenStack.pop();
      StyleState parentState = (StyleState)this.tokenStack.peek();
      this.font = selectFont(StyleState.getFlags(parentState), StyleState.getFontStyle(parentState));
      this.textColor = StyleState.getColor(parentState);

      if (StyleState.getLinkIndex(parentState) >= 0)
      {
        this.defaultColor = StyleState.getLinkIndex(parentState);
      }
      else this.defaultColor = -1;

      this.targetName = StyleState.getHref(parentState);
    }
  }

  /**
   * A leaf carries its tag, optional text and two attribute lists. applyOperation does all the
   * work, and the second list is read as the last argument.
   */
  private void parseSimpleTag()
    throws IOException
  {
    if (this.stopped) {
      return;
    }
    byte b = this.input.readByte();

    if (!profiling) bytesRead += 1;

    String str = readOptionalString();
    ObjectList attributes = readValueList();
    applyOperation(b, str, attributes, readValueList());
  }

  /**
   * Any marker other than 1 or 2 also returns null without reading more bytes.
   */
  private String readOptionalString() throws IOException
  {
    String str = null;

    byte b = this.input.readByte();

    if (!profiling) bytesRead += 1;

    // marker 1 means no string follows, 2 means a string follows
    if (b == 1) {
    }
    else if (b == 2) {
      str = readString(this.input);
    }

    return str;
  }

  /**
   * A count of zero or less gives an empty list, never null, so callers may call size() without a
   * check.
   */
  private ObjectList readValueList() throws IOException
  {
    ObjectList values = new ObjectList();

    int i = readReversedInt(this.input);

    if (i > 0)
    {
      for (int j = 0; j < i; j++) {
        values.add(readValue());
      }
    }

    return values;
  }

  /**
   * Each value is a type byte and a kind byte. Kind 1 is followed by a little-endian int
   * (ItemSpec) and kind 2 by a length-prefixed string (TextRecord); any other kind throws.
   */
  private Object readValue()
    throws IOException
  {
    byte b1 = this.input.readByte();
    byte b2 = this.input.readByte();

    if (!profiling) bytesRead += 2;

    if (b2 == 1)
    {
      int i = readReversedInt(this.input);
      return new ItemSpec(this, b1, i, null);
    }

    if (b2 == 2)
    {
      String str = readString(this.input);
      return new TextRecord(this, b1, str, null);
    }

    throw ExceptionConstants.illegalArgument;
  }

  /**
   * bytesRead is static, so this resets progress for every parser.
   */
  public void resetCounter()
  {
    bytesRead = 0;
  }

  /**
   * Scales the shared count by 3/10 with integer division; for example, 1000 bytes read gives 300.
   */
  public int getProgress()
  {
    return bytesRead * 3 / 10;
  }

  /**
   * The root state is tag 20 with one child, colour 0, no flags, indent 0 and size 16. Its font
   * size follows homeMode.
   */
  private StyleState createRootState()
  {
    StyleState rootState = new StyleState(this, 20, 1, null);
    StyleState.setX(rootState, 0);
    StyleState.setColor(rootState, 0);
    StyleState.setFlags(rootState, 0);
    // homeMode 0, 1 and 2 pick font size group 16, 0 and 8, which selectFont maps to table offsets
    // 0, 8 and 16.
    int i = BrowserSettings.homeMode == 0 ? 16 : BrowserSettings.homeMode == 1 ? 0 : 8;
    StyleState.setFontStyle(rootState, i);
    StyleState.setIndent(rootState, 0);
    StyleState.setSize(rootState, 16);
    return rootState;
  }

  public boolean isComplete()
  {
    return this.complete;
  }

  /**
   * Called before an element is pushed. It applies the element's style list, then the tag-specific
   * rules, writing into elementState and into the shared current font, colour, target and spacing
   * fields.
   */
  private void applyElement(StyleState elementState, int tag, ObjectList attributes, ObjectList styleAttributes)
  {
    if (this.stopped) {
      return;
    }
    // Reading resets inlineColor, backgroundColor, mode, align and verticalAlign, so the checks
    // below see only this element's style.
    readStyleAttributes(styleAttributes);

    // A background colour opens a scroll state on the screen and becomes the comparison colour for
    // text inside. lineBreak is set even when there is no canvas.
    if (this.backgroundColor >= 0)
    {
      if (this.canvas != null)
      {
        this.canvas.pushScrollState(this.backgroundColor);

        // Stores the colour as both list index and link index; parseTag later checks list index to
        // pop and link index to restore the background.
        this.defaultColor = StyleState.setLinkIndex(elementState, StyleState.setListIndex(elementState, this.backgroundColor));
      }

      this.lineBreak = true;
    }

    if (this.inlineColor >= 0) {
      this.textColor = StyleState.setColor(elementState, this.inlineColor);
    }

    // Values 1 and 2 add the matching flag bit before the font is reselected; value 0 adds
    // nothing.
    if (this.verticalAlign >= 0)
    {
      if (this.verticalAlign == 0)
      {
        StyleState.addFlags(elementState, 0);
      }
      else if (this.verticalAlign == 1)
      {
        StyleState.addFlags(elementState, 1);
      }
      else if (this.verticalAlign == 2)
      {
        StyleState.addFlags(elementState, 2);
      }

      this.font = selectFont(StyleState.getFlags(elementState), StyleState.getFontStyle(elementState));
    }

    // Block-level tags set pendingStyle 16. Tag 19 sets yOffset to one line height; the others set
    // it to 4 unless extra spacing is already pending.
    if ((tag == 4) || (tag == 19) || (tag == 42) || (tag == 15) || (tag == 53) || (tag == 54) || (tag == 59) || (tag == 46))
    {
      if (tag == 41) {
        StyleState.setFlags(elementState, 1);
      }
      this.pendingStyle = StyleState.setSize(elementState, 16);

      if (tag == 19)
      {
        this.yOffset = this.lineHeight;
        this.indentSet = true;
      }
      else if (!this.indentSet) {
        this.yOffset = 4;
      }

      // A tag-4 element whose first attribute is numeric, type 101 and value 1, gets a floating
      // item sized from the current font. parseTag clears it on close.
      if ((tag == 4) && (attributes != null) && (attributes.size() > 0))
      {
        Object firstAttribute = attributes.get(0);

        if ((firstAttribute instanceof ItemSpec))
        {
          ItemSpec numericAttribute = (ItemSpec)firstAttribute;

          if ((ItemSpec.getStyle(numericAttribute) == 101) && (ItemSpec.getSize(numericAttribute) == 1))
          {
            StyleState.setHasLink(elementState, true);

            if (this.canvas != null)
              this.canvas.setFloatingItem(this.font, this.yOffset);
          }
        }
      }
    }
    else if ((tag == 7) || (tag == 18))
    {
      // Replaces the inline colour with the one from a type-20 text attribute. This throws on an
      // attribute that is neither numeric nor text.
      parseColor(attributes);

      if (this.inlineColor >= 0)
      {
        this.textColor = StyleState.setColor(elementState, this.inlineColor);
      }
    }
    else if (tag == 21)
    {
      if ((attributes != null) && (attributes.size() > 0))
      {
        String str = TextRecord.getText((TextRecord)attributes.get(0));

        // The href is the first attribute's text; the cast assumes that attribute is a TextRecord.
        this.targetName = StyleState.setHref(elementState, str);
        StyleState.setHref(elementState, str);
      }
      else
      {
        // With no attributes the element clears the target, so text inside is not linked.
        this.targetName = StyleState.setHref(elementState, null);
      }
    }
    else if ((tag >= 30) && (tag <= 36))
    {
      // 30 or 34 adds flag 1, 31 or 35 adds flag 2, 36 adds flag 4, 32 selects size group 16 and
      // 33 size group 8. The font is reselected from the result.
      if ((tag == 30) || (tag == 34))
      {
        StyleState.addFlags(elementState, 1);
      }
      else if ((tag == 31) || (tag == 35))
      {
        StyleState.addFlags(elementState, 2);
      }
      else if (tag == 36)
      {
        StyleState.addFlags(elementState, 4);
      }
      else if (tag == 32)
      {
        StyleState.setFontStyle(elementState, 16);
      }
      else if (tag == 33)
      {
        StyleState.setFontStyle(elementState, 8);
      }

      this.font = selectFont(StyleState.getFlags(elementState), StyleState.getFontStyle(elementState));
    }
    else if (tag == 5)
    {
      // The first numeric attribute chooses the size group: 5 or more gives 8, 3 or 4 gives 0,
      // anything else (including no attributes, read as 0) gives 16. Flags are forced to 1.
      int i = 0;

      if ((attributes != null) && (attributes.size() > 0))
      {
        i = ItemSpec.getSize((ItemSpec)attributes.get(0));
      }

      StyleState.setFlags(elementState, 1);

      if (i >= 5)
      {
        StyleState.setFontStyle(elementState, 8);
      }
      else if (i >= 3)
      {
        StyleState.setFontStyle(elementState, 0);
      }
      else {
        StyleState.setFontStyle(elementState, 16);
      }
      this.font = selectFont(StyleState.getFlags(elementState), StyleState.getFontStyle(elementState));

      this.pendingStyle = StyleState.setSize(elementState, 16);
    }
    else if (tag == 6)
    {
      // Adds a full line height of spacing on top of whatever is pending.
      this.pendingStyle = StyleState.setSize(elementState, 16);
      this.yOffset += this.lineHeight;
      this.indentSet = true;
    }
    else if (tag == 10)
    {
      // Opens a select: type 9 gives the field name and type 8 the preselected value. The option
      // arrays are sized from the element's depth, and that size decides when tag 24 emits the
      // list.
      this.selectName = null;
      this.selectedValue = null;

      for (int j = 0; (attributes != null) && (j < attributes.size()); j++) {
        Object attribute = attributes.get(j);

        if ((attribute instanceof TextRecord))
        {
          TextRecord textAttribute = (TextRecord)attribute;

          if (TextRecord.getType(textAttribute) == 9)
          {
            this.selectName = TextRecord.getText(textAttribute);
          }
          else if (TextRecord.getType(textAttribute) == 8)
          {
            this.selectedValue = TextRecord.getText(textAttribute);
          }
        }
      }

      // A select without a name is registered as "select".
      if (this.selectName == null) this.selectName = "select";
      this.optionValues = new String[StyleState.getDepth(elementState)];
      this.optionTexts = new String[StyleState.getDepth(elementState)];
      this.optionTitles = new String[StyleState.getDepth(elementState)];
      this.optionIndex = 0;
      this.selectedIndex = 0;
    }
    else if ((tag == 13) || (tag == 14))
    {
      // A table resets its row counter Y, forces the next row to break and adds a one-pixel
      // spacer.
      StyleState.setTableState(elementState, 1);
      StyleState.setY(elementState, 0);
      this.needsBreak = true;
      if (this.canvas != null) this.canvas.addSpacer(0, 1);
    }
    else if (tag == 16)
    {
      // The first tag-16 child marks both the parent and itself with X = 1 and forces a break, so
      // the first row starts on its own line.
      if ((!this.needsBreak) && (StyleState.getX(elementState) == 0))
      {
        StyleState.setX((StyleState)this.tokenStack.peek(), 1);
        StyleState.setX(elementState, 1);
        StyleState.setY(elementState, 0);
        this.needsBreak = true;
      }

      // With a pending break, a mode other than 20 or an align other than 1 (both -1 when
      // unstyled), this element may start a new line. Only a styled mode 20 / align 1 continues
      // inline with pendingStyle 32.
      if ((this.lineBreak == true) || (this.needsBreak == true) || (this.mode != 20) || (this.align != 1))
      {
        if (StyleState.getDepth(elementState) > 0)
        {
          // A break with a new line happens only for an already-marked row whose Y is not 0;
          // otherwise the item simply starts with pendingStyle 16.
          if ((StyleState.getX(elementState) > 0) && (StyleState.getY(elementState) != 0))
          {
            if (this.canvas != null) this.canvas.appendNewLine();

            this.pendingStyle = StyleState.setSize(elementState, 32);
          } else {
            this.pendingStyle = StyleState.setSize(elementState, 16);
          }
        }

        if (this.needsBreak) this.needsBreak = false;
      }
      else
      {
        this.pendingStyle = StyleState.setSize(elementState, 32);
        this.lineBreak = false;
      }
    }
    else if ((tag == 8) || (tag == 106))
    {
      // Reading stops at the first non-text attribute. Type 71 gives str2, types 70 and 3 give the
      // target str1, and type 127 equal to "true" (any case) sets the replace flag.
      String str1 = null;
      String str2 = null;
      boolean bool = false;

      for (int k = 0; (attributes != null) && (k < attributes.size()) && ((attributes.get(k) instanceof TextRecord)); k++) {
        TextRecord textAttribute = (TextRecord)attributes.get(k);

        if (TextRecord.getType(textAttribute) == 71)
        {
          str2 = TextRecord.getText(textAttribute);
        } else if ((TextRecord.getType(textAttribute) == 70) || (TextRecord.getType(textAttribute) == 3))
        {
          str1 = TextRecord.getText(textAttribute);
        } else {
          if ((TextRecord.getType(textAttribute) != 127) || (TextRecord.getText(textAttribute) == null) || (!TextRecord.getText(textAttribute).equalsIgnoreCase("true"))) continue; bool = true;
        }
      }

      if (this.canvas != null)
      {
        if (tag == 8)
        {
          // Tag 8 opens a link group with target str1 and method str2 on the screen.
          this.canvas.beginLinkGroup(str1, str2);
        }
        else if (this.inForm)
        {
          // Tag 106 inside a form configures the form's link; missing values become empty strings.
          this.canvas.configureLink(str1 == null ? "" : str1, str2 == null ? "" : str2, bool);
        }
        else if ((null != str1) && (this.host != null))
        {
          // Outside a form, tag 106 with a target builds a kind-3 request from the screen's base
          // path and title. It registers it in the current linkTarget slot and remembers it for
          // following tag-110 parameters.
          LinkRequest linkRequest = new LinkRequest(this.host, 3, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", str1);

          if (null != str2)
          {
            linkRequest.setMethod(str2);
          }

          linkRequest.setReplace(bool);
          this.host.setListener(this.linkTarget, linkRequest);
          this.lastLink = linkRequest;
        }
      }
      else if ((tag != 8) && (!this.inForm) && (str1 != null) && (this.host != null))
      {
        // With no canvas (an undrawn paged card) the same request is built from the header's base
        // and title.
        LinkRequest linkRequest = new LinkRequest(this.host, 3, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", str1);

        if (str2 != null)
        {
          linkRequest.setMethod(str2);
        }

        linkRequest.setReplace(bool);
        this.host.setListener(this.linkTarget, linkRequest);
        this.lastLink = linkRequest;
      }
    }
    else if (tag == 102)
    {
      // Opens a form; parseTag ends the link group and clears inForm when the element closes.
      this.inForm = true;

      if (this.canvas != null)
      {
        this.canvas.beginLinkGroup((String)null, (String)null);
      }
    }
    else if (tag == 103)
    {
      // postMode switches on even when nothing else is registered. Text types 121, 123 and 120
      // register kind-0 requests in slots 0, 2 and 1; a numeric type-134 attribute sets the
      // handler's delay.
      this.postMode = true;
      if ((null != attributes) && (attributes.size() > 0))
      {
        if (this.host != null)
        {
          for (int i1 = 0; i1 < attributes.size(); i1++) {
            Object attribute = attributes.get(i1);

            if ((attribute instanceof TextRecord))
            {
              TextRecord textAttribute = (TextRecord)attribute;

              if (TextRecord.getType(textAttribute) == 121)
              {
                if (null != TextRecord.getText(textAttribute))
                {
                  LinkRequest enterForwardRequest;

                  // The base path and title come from the screen when one exists, otherwise from
                  // the header defaults.
                  if (this.canvas != null)
                    enterForwardRequest = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(textAttribute));
                  else {
                    enterForwardRequest = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", TextRecord.getText(textAttribute));
                  }

                  this.host.setListener(0, enterForwardRequest);
                }
              } else if (TextRecord.getType(textAttribute) == 123)
              {
                if (null != TextRecord.getText(textAttribute))
                {
                  LinkRequest timerRequest;

                  if (this.canvas != null)
                    timerRequest = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(textAttribute));
                  else {
                    timerRequest = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", TextRecord.getText(textAttribute));
                  }

                  this.host.setListener(2, timerRequest);
                }
              } else {
                if ((TextRecord.getType(textAttribute) != 120) || (null == TextRecord.getText(textAttribute))) continue;
                LinkRequest enterBackwardRequest;

                if (this.canvas != null)
                  enterBackwardRequest = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(textAttribute));
                else enterBackwardRequest = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", TextRecord.getText(textAttribute));

                this.host.setListener(1, enterBackwardRequest);
              }
            }
            else if ((attribute instanceof ItemSpec))
            {
              ItemSpec numericAttribute = (ItemSpec)attribute;
              if (ItemSpec.getStyle(numericAttribute) == 134)
              {
                this.host.setDelay(ItemSpec.getSize(numericAttribute));
              }
            }
          }
        }
      }
    }
    else if (((tag == 104) || (tag == 109)) && (null != attributes) && (attributes.size() > 0))
    {
      // Only the first type-27 text attribute counts; the method returns after it even when its
      // text is null.
      for (int m = 0; m < attributes.size(); m++) {
        Object attribute = attributes.get(m);

        if ((attribute instanceof TextRecord))
        {
          TextRecord textAttribute = (TextRecord)attribute;

          if (TextRecord.getType(textAttribute) == 27)
          {
            if (null != TextRecord.getText(textAttribute))
            {
              // The text is matched by substring, and text matching none of the three names sets
              // slot 3, which tags 112 and 113 treat as "do not register".
              if (TextRecord.getText(textAttribute).indexOf("onenterforward") != -1)
              {
                this.linkTarget = 0;
              }
              else if (TextRecord.getText(textAttribute).indexOf("ontimer") != -1)
              {
                this.linkTarget = 2;
              }
              else if (TextRecord.getText(textAttribute).indexOf("onenterbackward") != -1)
              {
                this.linkTarget = 1;
              }
              else {
                this.linkTarget = 3;
              }
            }
            return;
          }
        }
      }
    }
  }

  /**
   * Handles one leaf. It cleans the text, dispatches on tag to add an item or register a request,
   * then runs a common tail that fixes spacing and break state. Tags with no branch, and tag 38,
   * return before the tail.
   */
  private void applyOperation(int tag, String text, ObjectList attributes, ObjectList styleAttributes)
  {
    if (this.stopped) {
      return;
    }
    // drop line breaks and BOMs, collapse runs of spaces
    if ((text != null) && (text.length() > 0))
    {
      // i records whether the previous kept character was a space. For example, "a  b\n c" becomes
      // "a b c": the second space is dropped, and the newline is skipped without resetting the
      // flag.
      int i = 0;
      StringBuffer cleanedText = new StringBuffer();
      char[] textChars = text.toCharArray();

      for (int j = 0; j < textChars.length; j++) {
        if ((textChars[j] == '\r') || (textChars[j] == '\n') || (textChars[j] == 65279))
          continue;
        if ((textChars[j] != ' ') || ((textChars[j] == ' ') && (i == 0)))
        {
          cleanedText.append(textChars[j]);
        }
        if (textChars[j] == ' ')
          i = 1;
        else {
          i = 0;
        }
      }
      // Trimming may leave an empty string, which the append checks below treat as "no item".
      text = cleanedText.toString().trim();
    }

    // Tag 38 only adjusts spacing. The first one after an item resets yOffset to 4; the next one,
    // with font line height 12, adds 16 (4 becomes 20). Further ones add nothing while yOffset is
    // at least 12.
    if (tag == 38)
    {
      this.pendingStyle = 16;

      if (this.indentSet)
      {
        if (this.yOffset < this.font.lineHeight())
        {
          this.yOffset += this.font.lineHeight() + 4;
        }
      } else {
        this.yOffset = 4;
      }

      this.indentSet = true;
      return;
    }

    Object addedItem = null;

    // A pending break overrides the inline style left by the previous item.
    if (this.lineBreak)
    {
      this.pendingStyle = 16;
    }

    if ((tag == 20) || (tag == 7) || (tag == 37))
    {
      String str3 = this.targetName;

      if (this.inForm)
      {
        // Inside a form, text becomes a submit trigger: its target is the submit marker, and it is
        // also registered as the parameter of that name.
        str3 = "#@[wm#@l_submit]@#";
      }

      int i2 = this.textColor;
      // The leaf's own style list can override colour and raise the font to flag 1 or 2 for this
      // item only; the current font field is left unchanged.
      readStyleAttributes(styleAttributes);
      TextMeasurer textFont = this.font;

      if (this.verticalAlign >= 0)
      {
        StyleState currentState = (StyleState)this.tokenStack.peek();

        if (this.verticalAlign == 1)
        {
          textFont = selectFont(StyleState.getFlags(currentState) | 0x1, StyleState.getFontStyle(currentState));
        }
        else if (this.verticalAlign == 2)
        {
          textFont = selectFont(StyleState.getFlags(currentState) | 0x2, StyleState.getFontStyle(currentState));
        }
      }

      if (this.inlineColor >= 0) {
        i2 = this.inlineColor;
      }

      // Linked text whose colour is 0, and all text in a form, is drawn in the fixed colour 255
      // unless overridden below.
      if (((str3 != null) && (this.textColor == 0)) || (this.inForm))
      {
        i2 = 255;
      }

      // Colour clash check: if the text is too similar to the background, it is XOR-ed with
      // 0xFFFFFF against it, so a white background 0xFFFFFF turns the text to 0x000000.
      int i3 = this.defaultColor == -1 ? BrowserSettings.currentColor : this.defaultColor;

      if (BrowserUtils.isSimilarColor(i2, i3))
      {
        i2 = 16777215 ^ i3;
      }

      if ((this.canvas != null) && (this.host != null) && (text != null) && (text.length() > 0))
      {
        // An item is added only when canvas and host exist and the cleaned text is non-empty.
        TextItem textItem = this.canvas.appendStringItem(text, textFont, i2, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, str3);
        addedItem = textItem;

        // Short linked labels (under 23 chars) that match the next or previous phrases are queued
        // on the host as page-turn links. This only happens when BrowserSettings.fontStyle is
        // positive, and the link target used is targetName, not the submit marker.
        if ((BrowserSettings.fontStyle > 0) && (text.length() < 23) && (this.targetName != null))
        {
          if (isNextLabel(text))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, true, textItem);
          }
          else if (isPrevLabel(text))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, false, textItem);
          }
        }

        if (this.inForm)
        {
          this.canvas.addLinkParameter("#@[wm#@l_submit]@#", addedItem);
        }
      }
    }
    else if (tag == 21)
    {
      // Tag 21 as a leaf is linked text whose target is its first attribute. The cast assumes that
      // attribute is a TextRecord and that the list is not empty.
      String str1 = TextRecord.getText((TextRecord)attributes.get(0));

      // Linked leaf text starts from the fixed colour 255, not the inherited text colour.
      int i1 = 255;
      readStyleAttributes(styleAttributes);
      TextMeasurer textFont = this.font;

      if (this.verticalAlign >= 0)
      {
        StyleState currentState = (StyleState)this.tokenStack.peek();

        if (this.verticalAlign == 1)
        {
          textFont = selectFont(StyleState.getFlags(currentState) | 0x1, StyleState.getFontStyle(currentState));
        }
        else if (this.verticalAlign == 2)
        {
          textFont = selectFont(StyleState.getFlags(currentState) | 0x2, StyleState.getFontStyle(currentState));
        }
      }

      if (this.inlineColor >= 0) {
        i1 = this.inlineColor;
      }

      int i5 = this.defaultColor == -1 ? BrowserSettings.currentColor : this.defaultColor;

      if (BrowserUtils.isSimilarColor(i1, i5))
      {
        i1 = 16777215 ^ i5;
      }

      if ((this.canvas != null) && (this.host != null) && (text != null) && (text.length() > 0))
      {
        TextItem textItem = this.canvas.appendStringItem(text, textFont, i1, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, str1);
        addedItem = textItem;

        if ((BrowserSettings.fontStyle > 0) && (text.length() < 23) && (str1 != null))
        {
          if (isNextLabel(text))
          {
            this.host.queueLink(str1, this.postMode ? 2 : 1, true, textItem);
          }
          else if (isPrevLabel(text))
          {
            this.host.queueLink(str1, this.postMode ? 2 : 1, false, textItem);
          }
        }
      }
    }
    else if (tag == 22)
    {
      // The first attribute's numeric value is the image's size or key passed to the loader. Type
      // 2 is the fallback text, type 3 the link target (defaulting to targetName) and type 4 the
      // resource path.
      int i7 = ItemSpec.getSize((ItemSpec)attributes.get(0));
      String str4 = null;
      String str5 = this.targetName;
      String str6 = null;

      for (int i8 = 1; (attributes != null) && (i8 < attributes.size()); i8++) {
        Object attribute = attributes.get(i8);

        if ((attribute instanceof TextRecord))
        {
          TextRecord textAttribute = (TextRecord)attribute;

          if (TextRecord.getType(textAttribute) == 2)
          {
            str4 = TextRecord.getText(textAttribute);
          } else if (TextRecord.getType(textAttribute) == 3)
          {
            str5 = TextRecord.getText(textAttribute);
          } else if (TextRecord.getType(textAttribute) == 4)
          {
            str6 = TextRecord.getText(textAttribute);
          }
        }
      }

      // Every image resource is built from the fixed scheme prefix, the host's imageHost, the
      // header base path and the path attribute.
      String str9 = "http://" + this.host.imageHost + this.basePath + str6;

      if (this.canvas != null)
      {
        // Inside a form, an image without its own link becomes an image button. The button is
        // registered both under a null name and under the submit marker, and it is queued on the
        // loader.
        if ((this.inForm) && ((str5 == null) || (str5.length() == 0)))
        {
          ImageItem imageButton = this.canvas.appendChoiceGroup(3, null, "", str5 == null ? null : str5, this.font, 0, 0, i7, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

          if (BrowserSettings.toolbarMode >= 3)
          {
            imageButton.setImage(ImageBlock.failImage, false);
          }

          addedItem = imageButton;
          this.canvas.addLinkParameter(null, addedItem);
          imageButton.setEventHandler((CommandListener2)this.canvas);

          if (this.loader != null)
          {
            this.loader.addPage(i7, str9, imageButton);
          }

          this.canvas.addLinkParameter("#@[wm#@l_submit]@#", addedItem);
        }
        else
        {
          BitmapImage image = null;
          ImageBlock imageBlock;

          if (image != null)
          {
            imageBlock = this.canvas.appendImage(image, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, -1, str5);
          }
          else if (BrowserSettings.toolbarMode < 3)
          {
            // When toolbarMode is below 3, a text placeholder with the fallback text is shown and
            // later filled by the loader. When it is 3 or more, the failure image is shown and
            // nothing is queued.
            imageBlock = this.canvas.appendTextField(str4 == null ? "" : str4, i7, 0, 0, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, -1, str5);
          }
          else
          {
            imageBlock = this.canvas.appendImage(ImageBlock.failImage, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, -1, str5);
          }

          addedItem = imageBlock;

          if ((image == null) && (BrowserSettings.toolbarMode < 3))
          {
            imageBlock.setEventHandler((CommandListener2)this.canvas);

            if (this.loader != null)
            {
              this.loader.addPage(i7, str9, imageBlock);
            }
          }

          // The resource path is kept on the block so it can be fetched again later.
          imageBlock.setExtension(str9);
        }
      }
    }
    else if (tag == 5)
    {
      // A tag-5 leaf picks its font like the tag-5 element (size 5 or more gives group 8, 3 or 4
      // gives 0, else 16), always with flag 1. Unlike other text, it does not switch pendingStyle
      // to inline afterwards.
      int i7 = ItemSpec.getSize((ItemSpec)attributes.get(0));

      TextMeasurer textFont;

      if (i7 >= 5)
        textFont = selectFont(1, 8);
      else if (i7 >= 3)
        textFont = selectFont(1, 0);
      else {
        textFont = selectFont(1, 16);
      }
      int i9 = this.textColor;
      readStyleAttributes(styleAttributes);

      if (this.inlineColor >= 0) {
        i9 = this.inlineColor;
      }

      int i10 = this.defaultColor == -1 ? BrowserSettings.currentColor : this.defaultColor;

      if (BrowserUtils.isSimilarColor(i9, i10))
      {
        i9 = 16777215 ^ i10;
      }

      if ((this.canvas != null) && (text != null) && (text.length() > 0))
      {
        TextItem textItem = this.canvas.appendStringItem(text, textFont, i9, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, this.targetName);
        addedItem = textItem;

        if ((BrowserSettings.fontStyle > 0) && (text.length() < 23) && (this.targetName != null))
        {
          if (isNextLabel(text))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, true, textItem);
          }
          else if (isPrevLabel(text))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, false, textItem);
          }
        }
      }
    }
    else if ((tag >= 30) && (tag <= 36))
    {
      // Tags 30 to 36 as leaves apply the same flag or size change as the element form, but only
      // to this text.
      TextMeasurer textFont = null;
      StyleState currentState = (StyleState)this.tokenStack.peek();

      if ((tag == 30) || (tag == 34))
      {
        textFont = selectFont(StyleState.getFlags(currentState) | 0x1, StyleState.getFontStyle(currentState));
      }
      else if ((tag == 31) || (tag == 35))
      {
        textFont = selectFont(StyleState.getFlags(currentState) | 0x2, StyleState.getFontStyle(currentState));
      }
      else if (tag == 36)
      {
        textFont = selectFont(StyleState.getFlags(currentState) | 0x4, StyleState.getFontStyle(currentState));
      }
      else if (tag == 32)
      {
        textFont = selectFont(StyleState.getFlags(currentState), 16);
      }
      else if (tag == 33)
      {
        textFont = selectFont(StyleState.getFlags(currentState), 8);
      }

      int i9 = this.textColor;
      readStyleAttributes(styleAttributes);

      if (this.inlineColor >= 0) {
        i9 = this.inlineColor;
      }

      int i10 = this.defaultColor == -1 ? BrowserSettings.currentColor : this.defaultColor;

      if (BrowserUtils.isSimilarColor(i9, i10))
      {
        i9 = 16777215 ^ i10;
      }

      if ((this.canvas != null) && (text != null) && (text.length() > 0))
      {
        TextItem textItem = this.canvas.appendStringItem(text, textFont, i9, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, this.targetName);
        addedItem = textItem;

        if ((BrowserSettings.fontStyle > 0) && (text.length() < 23) && (this.targetName != null))
        {
          if (isNextLabel(text))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, true, textItem);
          }
          else if (isPrevLabel(text))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, false, textItem);
          }
        }
      }
    }
    else if (tag == 9)
    {
      // readInputAttributes fills inputType from numeric type 27; inputType stays -1 when absent,
      // and then nothing is added.
      readInputAttributes(attributes);

      if ((this.inputType == 0) || (this.inputType == 1))
      {
        if (this.elementName == null) this.elementName = "null";

        if (this.canvas != null)
        {
          // With a width in characters, the field is width × the width of one wide glyph plus
          // frame padding (12, or twice the frame image width). For example, 5 characters of 12
          // pixels with no frames gives 72.
          int i7 = this.width > 0 ? this.width * this.font.charWidth('\u554a') + (BrowserUi.inputFrames == null ? 12 : BrowserUi.inputFrames[0].getWidth() * 2) : this.canvas.getDefaultInputWidth();

          // Types 0 and 1 are single-line fields; type 1 adds option bit 65536. The field is
          // registered as a form parameter under its name.
          addedItem = this.canvas.appendDateField(this.elementName, this.value, this.font, i7, 1, this.height, this.inputType == 1 ? 65536 : 0, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, null);

          this.canvas.addLinkParameter(this.elementName, addedItem);
        }
      }
      else if ((this.inputType == 5) || (this.inputType == 6) || (this.inputType == 10))
      {
        if (this.elementName == null) {
          // Buttons get default names: type 5 "submit", type 6 "reset", type 10 "null". They map
          // to choice-group kinds 1, 2 and 4.
          this.elementName = (this.inputType == 10 ? "null" : this.inputType == 5 ? "submit" : "reset");
        }

        if (this.canvas != null)
        {
          addedItem = this.canvas.appendChoiceGroup(this.inputType == 10 ? 4 : this.inputType == 5 ? 1 : 2, this.elementName, this.value == null ? "" : this.value, this.formName, this.font, 0, 0, 2147483647, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

          this.canvas.addLinkParameter(this.elementName, addedItem);
        }
      }
      else if ((this.inputType == 4) || (this.inputType == 3))
      {
        if (this.elementName == null) {
          this.elementName = "null";
        }
        if (this.canvas != null)
        {
          if (this.inputType == 4)
          {
            addedItem = this.canvas.appendHyperlink(this.elementName, this.value == null ? "" : this.value, this.checked, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

            // For type 4, the screen's image cache is registered under the name instead of the new
            // item.
            this.canvas.addLinkParameter(this.elementName, this.canvas.getImageCache());
          }
          else
          {
            addedItem = this.canvas.appendTextBox(this.elementName, this.value, this.checked, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

            this.canvas.addLinkParameter(this.elementName, addedItem);
          }
        }
      }
      else if (this.inputType == 9)
      {
        if (this.elementName == null) {
          this.elementName = "null";
        }
        // actionUrl is rewritten in place with the image host and base path before it is used as
        // the button image resource.
        this.actionUrl = ("http://" + this.host.imageHost + this.basePath + this.actionUrl);

        if (this.canvas != null)
        {
          ImageItem imageButton = this.canvas.appendChoiceGroup(3, this.elementName, this.value == null ? "" : this.value, this.formName, this.font, 0, 0, this.size, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

          if (BrowserSettings.toolbarMode >= 3)
          {
            imageButton.setImage(ImageBlock.failImage, false);
          }

          addedItem = imageButton;
          this.canvas.addLinkParameter(this.elementName, addedItem);
          imageButton.setEventHandler((CommandListener2)this.canvas);

          if (this.loader != null)
          {
            this.loader.addPage(this.size, this.actionUrl, imageButton);
          }
        }
      }
      else if ((this.inputType == 8) && (this.canvas != null))
      {
        // Type 8 adds no item; its value string itself is stored as the parameter.
        this.canvas.addLinkParameter(this.elementName, this.value);
      }
    }
    else if (tag == 24)
    {
      // Options outside an open select are ignored. The option's leaf text becomes its value.
      if (this.selectName != null)
      {
        this.optionValues[this.optionIndex] = text;
        int i3 = 1;
        int i11 = 1;
        for (int i12 = 0; (attributes != null) && (i12 < attributes.size()); i12++) {
          Object attribute = attributes.get(i12);

          if ((attribute instanceof ItemSpec)) {
            // A numeric type-30 attribute, or a type-8 text equal to the select's preselected
            // value, makes this option the selected one; the later match wins.
            if (ItemSpec.getStyle((ItemSpec)attribute) == 30) {
              this.selectedIndex = this.optionIndex;
            }
          }
          else if ((attribute instanceof TextRecord))
          {
            TextRecord textAttribute = (TextRecord)attribute;

            if (TextRecord.getType(textAttribute) == 8)
            {
              this.optionTexts[this.optionIndex] = TextRecord.getText(textAttribute);

              if ((this.selectedValue != null) && (TextRecord.getText(textAttribute).equals(this.selectedValue)))
              {
                this.selectedIndex = this.optionIndex;
              }
              i3 = 0;
            }
            else if (TextRecord.getType(textAttribute) == 122)
            {
              this.optionTitles[this.optionIndex] = TextRecord.getText(textAttribute);
              i11 = 0;
            }
          }
        }

        // Missing text or title is stored as "" so that the emitted arrays hold no nulls.
        if (i3 != 0)
        {
          this.optionTexts[this.optionIndex] = "";
        }

        if (i11 != 0)
        {
          this.optionTitles[this.optionIndex] = "";
        }

        this.optionIndex += 1;

        // Once the slot count from tag 10 is reached (for example, the third option of a
        // three-slot select), the whole list is added and the select state is cleared.
        if (this.optionIndex >= this.optionValues.length)
        {
          if (this.canvas != null)
          {
            addedItem = this.canvas.appendMultiChoice(this.selectName, this.optionTexts, this.optionValues, this.optionTitles, this.selectedIndex, this.font, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);
            this.canvas.addLinkParameter(this.selectName, addedItem);
          }

          this.selectName = null;
          this.optionIndex = 0;
          this.selectedIndex = 0;
          this.optionValues = null;
          this.optionTexts = null;
          this.optionTitles = null;
        }
      }
    }
    else if (tag == 26) {
      readInputAttributes(attributes);

      if (this.elementName == null) this.elementName = "null";

      if (this.canvas != null)
      {
        int i8 = this.canvas.getDefaultInputWidth();
        // The number of lines comes from the columns attribute, or 5 when it is absent.
        int i10 = this.columns > 0 ? this.columns : 5;

        addedItem = this.canvas.appendDateField(this.elementName, text, this.font, i8, i10, this.height, 0, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, null);

        this.canvas.addLinkParameter(this.elementName, addedItem);
      }
    }
    else if (tag == 103)
    {
      // Leaf form of tag 103, with the same slot rules as the element form in applyElement; here
      // the host is used without a null check.
      this.postMode = true;

      if ((null != attributes) && (attributes.size() > 0))
      {
        for (int i2 = 0; i2 < attributes.size(); i2++) {
          Object attribute = attributes.get(i2);

          if ((attribute instanceof TextRecord))
          {
            TextRecord textAttribute = (TextRecord)attribute;

            if (TextRecord.getType(textAttribute) == 121)
            {
              if (null != TextRecord.getText(textAttribute))
              {
                LinkRequest enterForwardRequest = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(textAttribute));

                this.host.setListener(0, enterForwardRequest);
              }
            } else if (TextRecord.getType(textAttribute) == 123)
            {
              if (TextRecord.getText(textAttribute) != null)
              {
                LinkRequest timerRequest = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(textAttribute));

                this.host.setListener(2, timerRequest);
              }
            } else {
              if ((TextRecord.getType(textAttribute) != 120) || (null == TextRecord.getText(textAttribute))) continue;
              LinkRequest enterBackwardRequest = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(textAttribute));

              this.host.setListener(1, enterBackwardRequest);
            }
          }
          else if ((attribute instanceof ItemSpec))
          {
            ItemSpec numericAttribute = (ItemSpec)attribute;
            if (ItemSpec.getStyle(numericAttribute) == 134)
            {
              this.host.setDelay(ItemSpec.getSize(numericAttribute));
            }
          }
        }
      }
    }
    else if (tag == 110)
    {
      // A field is added only inside a form and only directly under an open tag-106 element.
      if ((this.inForm == true) && (StyleState.getKind((StyleState)this.tokenStack.peek()) == 106))
      {
        readInputAttributes(attributes);

        if (this.canvas != null)
        {
          Object fieldValue = this.value;
          if ((this.value != null) && (this.value.startsWith("$")))
          {
            String str2;

            // "$(name)" or "$name" refers to a page variable
            if ((this.value.indexOf("(") == 1) && (this.value.indexOf(")") == this.value.length() - 1))
            {
              if (this.value.length() <= 3)
              {
                str2 = null;
              }
              else str2 = this.value.substring(2, this.value.length() - 1);
            } else str2 = this.value.substring(1, this.value.length());
            NamedValue parameter = this.canvas.findParameter(str2);

            if (parameter != null)
            {
              fieldValue = parameter.value;
            }
          }

          // The value string is registered, and addedItem becomes the name string, so the tail
          // treats this as an added item.
          this.canvas.addLinkParameter(this.elementName == null ? null : this.elementName, fieldValue);
          addedItem = this.elementName;
        }
      }
      else if (!this.inForm)
      {
        // Outside a form, a type-9 name and type-8 value are appended to the last link request.
        // Nothing happens if either is missing or no request has been built yet.
        String str1 = null;
        String str7 = null;

        if ((attributes != null) && (attributes.size() > 0))
        {
          for (int i3 = 0; i3 < attributes.size(); i3++) {
            Object attribute = attributes.get(i3);

            if ((attribute instanceof TextRecord))
            {
              TextRecord textAttribute = (TextRecord)attribute;

              if (TextRecord.getType(textAttribute) == 9)
              {
                str1 = TextRecord.getText(textAttribute);
              }
              else if (TextRecord.getType(textAttribute) == 8)
              {
                str7 = TextRecord.getText(textAttribute);
              }
            }
          }
        }

        if ((str1 != null) && (str7 != null) && (this.lastLink != null))
        {
          this.lastLink.appendParam(str1, str7);
        }
      }
    }
    else if ((tag == 112) || (tag == 113))
    {
      if (!this.inForm)
      {
        // Outside a form, tag 112 registers a kind-1 and tag 113 a kind-2 request, but only when
        // the current slot is not 3.
        if ((this.linkTarget != 3) && (this.host != null))
        {
          LinkRequest linkRequest = new LinkRequest(this.host, tag == 112 ? 1 : 2, "", "", null);
          this.host.setListener(this.linkTarget, linkRequest);
        }
      }
      else if (this.canvas != null)
      {
        // Inside a form, the link is configured with the marker "prev" or "refresh" instead.
        this.canvas.configureLink("", tag == 112 ? "prev" : "refresh", false);
      }
    }
    else if (tag == 106)
    {
      String str1 = null;
      String str7 = null;

      if ((null != attributes) && (attributes.size() > 0))
      {
        for (int i3 = 0; i3 < attributes.size(); i3++) {
          int i7 = 0;

          // Collects type 71 as str7 and type 70 or 3 as str1, stopping once two of them have been
          // read.
          for (int i11 = 0; i11 < attributes.size(); i11++) {
            Object attribute = attributes.get(i11);

            if ((attribute instanceof TextRecord))
            {
              TextRecord textAttribute = (TextRecord)attribute;

              if (TextRecord.getType(textAttribute) == 71)
              {
                str7 = TextRecord.getText(textAttribute);
                i7++;
              }
              else if ((TextRecord.getType(textAttribute) == 70) || (TextRecord.getType(textAttribute) == 3))
              {
                str1 = TextRecord.getText(textAttribute);
                i7++;
              }

              if (i7 >= 2)
              {
                break;
              }
            }
          }
        }
      }

      // In a form, or without a target or host, only the form link is configured, with method
      // "get".
      if ((this.inForm) || (str1 == null) || (this.host == null))
      {
        if (this.canvas != null)
        {
          this.canvas.configureLink(str1 == null ? "" : str1, "get", false);
        }
      }
      else
      {
        LinkRequest linkRequest;
        if (this.canvas != null)
        {
          linkRequest = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", str1);
        }
        else {
          linkRequest = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", str1);
        }

        // The same request is registered in slot 2 and then in slot 0. Its method is set between
        // the two calls, and linkTarget is left at 0 for later tags.
        this.host.setListener(2, linkRequest);

        if (str7 != null)
        {
          linkRequest.setMethod(str7);
        }

        this.linkTarget = 0;
        this.host.setListener(this.linkTarget, linkRequest);
      }
    }
    else if (tag == 115)
    {
      // The delay is the numeric type-8 value, or 0 when absent. Non-text attributes are cast to
      // ItemSpec.
      int i2 = 0;

      if ((attributes != null) && (attributes.size() > 0))
      {
        for (int i11 = 0; i11 < attributes.size(); i11++) {
          Object attribute = attributes.get(i11);

          if (!(attribute instanceof TextRecord))
          {
            ItemSpec numericAttribute = (ItemSpec)attribute;

            if (ItemSpec.getStyle(numericAttribute) == 8)
            {
              i2 = ItemSpec.getSize(numericAttribute);
            }
          }
        }
      }

      this.host.setDelay(i2);
    }
    else if (tag == 23)
    {
      // Adds a spacer using the current yOffset. Afterwards the tail keeps pendingStyle 16 and
      // lineBreak set.
      if (this.canvas != null)
      {
        this.canvas.appendSpacer(100, 1, 12632256, this.yOffset);
      }
    }
    else
    {
      // Unhandled tags leave pendingStyle, yOffset and the break flags untouched.
      return;
    }

    // After an added item, the next one continues inline (32). After tags 5 and 23, or when
    // nothing was added, the next one starts with 16.
    if ((tag != 5) && (tag != 23) && (addedItem != null))
    {
      this.pendingStyle = 32;
    }
    else
    {
      this.pendingStyle = 16;
    }
    // Spacing is consumed by the leaf, so the next block starts from 4 again.
    this.yOffset = 4;
    this.indentSet = false;
    if ((tag != 5) && (tag != 23))
    {
      this.lineBreak = false;
    }
    else
    {
      this.lineBreak = true;
    }
  }

  /**
   * The table holds three groups of eight fonts: size 16 starts at 0, size 0 at 8, and anything
   * else at 16. The first argument is the offset inside the group, so flags 1 with size 8 gives
   * index 17. Flags combine bits 1, 2 and 4, staying below 8.
   */
  private TextMeasurer selectFont(int fontStyle, int fontSize)
  {
    if (fontSize == 16)
    {
      return BrowserUi.cellTable[fontStyle];
    }

    if (fontSize == 0)
    {
      return BrowserUi.cellTable[8 + fontStyle];
    }

    return BrowserUi.cellTable[16 + fontStyle];
  }

  /**
   * Only text type 20 is read; numeric attributes are skipped. Any other object throws, and
   * inlineColor stays -1 when no colour is found.
   */
  private void parseColor(ObjectList attributes)
  {
    this.inlineColor = -1;

    for (int i = 0; (attributes != null) && (i < attributes.size()); i++) {
      Object attribute = attributes.get(i);

      if ((attribute instanceof ItemSpec))
        continue;
      if ((attribute instanceof TextRecord))
      {
        TextRecord textAttribute = (TextRecord)attribute;

        if (TextRecord.getType(textAttribute) == 20)
        {
          try
          {
            // The last six characters are parsed as hex, so "#ff0000" gives 0xFF0000. Text shorter
            // than six characters, or text that is not hex, throws and is caught, leaving -1.
            this.inlineColor = Integer.parseInt(TextRecord.getText(textAttribute).substring(TextRecord.getText(textAttribute).length() - 6), 16);
          }
          catch (Exception e)
          {
            this.inlineColor = -1;
          }
        }
      }
      else
      {
        throw ExceptionConstants.illegalArgument;
      }
    }
  }

  /**
   * Numeric types 27, 61, 62, 15, 28, 66, 68 and 60 fill inputType, width, height, checked,
   * disabled, spacing, columns and size. Text types 8, 9, 4 and 3 fill value, name, actionUrl and
   * formName. Later duplicates overwrite earlier ones.
   */
  private void readInputAttributes(ObjectList attributes)
  {
    this.inputType = -1;
    this.elementName = null;
    this.value = null;
    this.actionUrl = null;
    this.formName = null;
    this.width = -1;
    this.height = -1;
    this.size = -1;
    this.checked = false;
    this.disabled = false;
    this.spacing = -1;
    this.columns = -1;

    for (int i = 0; (attributes != null) && (i < attributes.size()); i++) {
      Object attribute = attributes.get(i);

      if ((attribute instanceof ItemSpec))
      {
        ItemSpec numericAttribute = (ItemSpec)attribute;

        if (ItemSpec.getStyle(numericAttribute) == 27)
        {
          this.inputType = ItemSpec.getSize(numericAttribute);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 61)
        {
          this.width = ItemSpec.getSize(numericAttribute);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 62)
        {
          this.height = ItemSpec.getSize(numericAttribute);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 15)
        {
          this.checked = (ItemSpec.getSize(numericAttribute) > 0);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 28)
        {
          this.disabled = (ItemSpec.getSize(numericAttribute) > 0);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 66)
        {
          this.spacing = ItemSpec.getSize(numericAttribute);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 68)
        {
          this.columns = ItemSpec.getSize(numericAttribute);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 60)
        {
          this.size = ItemSpec.getSize(numericAttribute);
        }
      }
      else if ((attribute instanceof TextRecord))
      {
        TextRecord textAttribute = (TextRecord)attribute;

        if (TextRecord.getType(textAttribute) == 8)
        {
          this.value = TextRecord.getText(textAttribute);
        }
        else if (TextRecord.getType(textAttribute) == 9) {
          this.elementName = TextRecord.getText(textAttribute);
        }
        else if (TextRecord.getType(textAttribute) == 4)
        {
          this.actionUrl = TextRecord.getText(textAttribute);
        }
        else if (TextRecord.getType(textAttribute) == 3) {
          this.formName = TextRecord.getText(textAttribute);
        }
      }
      else
      {
        throw ExceptionConstants.illegalArgument;
      }
    }
  }

  /**
   * Numeric type 35 and text type 20 set inlineColor (the later one wins), 3 sets backgroundColor,
   * 58 sets mode, 43 sets align and 50 sets verticalAlign. Colours are masked to 24 bits.
   */
  private void readStyleAttributes(ObjectList attributes)
  {
    this.inlineColor = -1;
    this.backgroundColor = -1;
    this.mode = -1;
    this.align = -1;
    this.verticalAlign = -1;

    for (int i = 0; (attributes != null) && (i < attributes.size()); i++) {
      Object attribute = attributes.get(i);

      if ((attribute instanceof ItemSpec))
      {
        ItemSpec numericAttribute = (ItemSpec)attribute;

        if (ItemSpec.getStyle(numericAttribute) == 35)
        {
          this.inlineColor = (ItemSpec.getSize(numericAttribute) & 0xFFFFFF);
        } else if (ItemSpec.getStyle(numericAttribute) == 3)
        {
          this.backgroundColor = (ItemSpec.getSize(numericAttribute) & 0xFFFFFF);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 58)
        {
          this.mode = ItemSpec.getSize(numericAttribute);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 43) {
          this.align = ItemSpec.getSize(numericAttribute);
        }
        else if (ItemSpec.getStyle(numericAttribute) == 50)
        {
          this.verticalAlign = ItemSpec.getSize(numericAttribute);
        }
      }
      else if ((attribute instanceof TextRecord))
      {
        TextRecord textAttribute = (TextRecord)attribute;

        if (TextRecord.getType(textAttribute) == 20)
        {
          try
          {
            this.inlineColor = Integer.parseInt(TextRecord.getText(textAttribute).substring(TextRecord.getText(textAttribute).length() - 6), 16);
          }
          catch (Exception e)
          {
            this.inlineColor = -1;
          }
        }
      }
      else
      {
        throw ExceptionConstants.illegalArgument;
      }
    }
  }

  /**
   * Reads one card: an unused byte, its tag, child count and unused string. For tags 3, 56 and 117
   * it parses the children like parseTag, then handles paging and reads a trailing status word
   * unless the card is flagged as last. It returns true when another card should follow.
   */
  private boolean parseCard()
    throws IOException
  {
    if (this.stopped) {
      return false;
    }
    this.input.readByte();

    byte b = this.input.readByte();

    if (!profiling) bytesRead += 2;

    int i = readReversedInt(this.input);
    readOptionalString();

    // Any other tag ends the card loop without reading its attribute lists.
    if ((b == 3) || (b == 56) || (b == 117))
    {
      ObjectList attributes = readValueList();
      ObjectList styleAttributes = readValueList();
      // A numeric attribute of type 100 with value 1 marks the last card: no status word follows,
      // and false ends the loop.
      boolean bool2 = true;
      for (int j = 0; j < attributes.size(); j++) {
        Object attribute = attributes.get(j);

        if ((attribute instanceof ItemSpec))
        {
          ItemSpec numericAttribute = (ItemSpec)attribute;

          if ((ItemSpec.getStyle(numericAttribute) == 100) && (ItemSpec.getSize(numericAttribute) == 1))
          {
            bool2 = false;
            break;
          }
        }
      }

      String str = null;

      // Only a type-95 text in the second attribute position is taken as the card's resource. It
      // is queued on the current loader with key -1 and no target item.
      if (attributes.size() >= 2)
      {
        Object secondAttribute = attributes.get(1);

        if (((secondAttribute instanceof TextRecord)) && (TextRecord.getType((TextRecord)secondAttribute) == 95))
        {
          str = "http://" + this.host.imageHost + this.basePath + TextRecord.getText((TextRecord)secondAttribute);

          if (this.loader != null)
          {
            this.loader.addPage(-1, str, null);
          }
        }
      }

      StyleState elementState = new StyleState(this, b, i, null);
      applyElement(elementState, b, attributes, styleAttributes);
      this.tokenStack.push(elementState);

      // Child parsing has no stopped check here; each parseToken call returns at once after
      // stop().
      for (int k = 0; k < i; k++) {
        parseToken();
      }

      if ((StyleState.hasLink(elementState)) && (this.canvas != null)) {
        this.canvas.clearFloatingItem();
      }

      if ((StyleState.getListIndex(elementState) >= 0) && (this.canvas != null)) {
        this.canvas.popScrollState();
      }

      this.tokenStack.pop();
      StyleState parentState = (StyleState)this.tokenStack.peek();
      this.font = selectFont(StyleState.getFlags(parentState), StyleState.getFontStyle(parentState));
      this.textColor = StyleState.getColor(parentState);

      if (StyleState.getLinkIndex(parentState) >= 0)
      {
        this.defaultColor = StyleState.getLinkIndex(parentState);
      }
      else this.defaultColor = -1;

      this.targetName = StyleState.getHref(parentState);

      // The current loader starts on its own thread only when there was no page URL, the card has
      // a resource and something is queued.
      if ((this.url == null) && (str != null) && (this.loader != null) && (!this.loader.isEmpty()))
      {
        new Thread(this.loader).start();
      }

      if (this.paged)
      {
        int[] bufferSize = new int[1];

        if (listener != null) {
          // In paged mode the listener writes one int for this card into bufferSize; it stays 0
          // without a listener. The value is appended to pageList.
          listener.handle(this, 3, bufferSize);
        }

        if (this.pageList != null) {
          this.pageList.add(new Integer(bufferSize[0]));
        }

        // The screen is restored only for the card after the pageSize-th one. With pageSize 2,
        // cards 0 and 1 are parsed blind, card 2 is drawn, and later cards are blind again. With
        // pageSize 0, parseHeader never hides the screen, so card 0 is drawn.
        if ((this.pageSize > 0) && (this.pageList.size() == this.pageSize))
        {
          this.canvas = this.fallbackCanvas;
          this.loader = this.fallbackLoader;
        }
        else
        {
          this.canvas = null;
          this.loader = null;
        }
      }

      if (this.stopped) {
        return false;
      }

      // A status of 200 or 210 lets parsing continue; any other value ends the parse with an
      // IOException carrying the number.
      if (bool2)
      {
        int m = readReversedInt(this.input);

        if ((m == 200) || (m == 210))
        {
          // When not paged, every accepted card that had a resource gets a new loader for the
          // following card. The new loader inherits the referer of the first loader in history and
          // is appended there.
          if ((!this.paged) && (this.history != null) && (str != null))
          {
            String str2 = null;

            if (this.history.size() > 0)
            {
              str2 = ((ImageLoader)this.history.get(0)).getReferer();
            }

            this.loader = new ImageLoader(this.url, this.origin, this.host, true);

            this.loader.setReferer(str2);
            this.history.add(this.loader);
          }
        }
        else throw new IOException(new StringBuffer().append("cgi: ").append(Integer.toString(m)).toString());
      }

      return bool2;
    }

    return false;
  }

  /**
   * The header must start with marker byte 1 and tag 1. Its text attributes set the base path, the
   * image host and the screen metadata, and paged mode decides here whether the first card is
   * hidden.
   */
  private void parseHeader(DataInputStream inputStream)
    throws IOException
  {
    if (this.stopped) {
      return;
    }
    byte b1 = inputStream.readByte();

    if (!profiling) bytesRead += 1;

    // Both header bytes must equal 1. The tag check happens only after the header's lists have
    // been consumed.
    if (b1 != 1)
      throw new IllegalArgumentException("\u975e\u6cd5\u7684<header>\u6807\u7b7e");
    byte b2 = inputStream.readByte();

    if (!profiling) bytesRead += 1;
    readOptionalString();
    ObjectList attributes = readValueList();
    readValueList();

    if (b2 != 1)
      throw new IllegalArgumentException("\u975e\u6cd5\u7684<header>\u6807\u7b7e");
    String str1 = null;
    String dummy = null;
    String text = null;
    String pageTitle = null;

    // Reset before the attributes, so a header without type 99 leaves an empty base path rather
    // than one from a previous parse.
    this.basePath = "";

    for (int i = 0; i < attributes.size(); i++) {
      Object attribute = attributes.get(i);

      if ((attribute instanceof TextRecord))
      {
        TextRecord textAttribute = (TextRecord)attribute;

        if (TextRecord.getType(textAttribute) == 96)
        {
          str1 = TextRecord.getText(textAttribute);
        }
        else if (TextRecord.getType(textAttribute) == 97)
        {
          text = TextRecord.getText(textAttribute);
        }
        else if (TextRecord.getType(textAttribute) == 98)
        {
          // The type-98 location is reduced to its directory by resolveBase and passed on as the
          // screen's base.
          dummy = resolveBase(TextRecord.getText(textAttribute));
        }
        else if (TextRecord.getType(textAttribute) == 99)
        {
          this.basePath = TextRecord.getText(textAttribute);
        }
        else if (TextRecord.getType(textAttribute) == 93)
        {
          // Writes the image host onto the shared handler, so later image paths use it.
          this.host.imageHost = TextRecord.getText(textAttribute);
        }
        else if (TextRecord.getType(textAttribute) == 14)
        {
          pageTitle = TextRecord.getText(textAttribute);
        }
      }
    }

    if (this.canvas != null) {
      this.canvas.setMetadata(str1, text, dummy, pageTitle, null);
    }
    // Kept for building requests when no canvas is attached.
    this.defaultTitle = text;
    this.defaultBase = dummy;
    this.defaultEncoding = pageTitle;

    if ((!this.stopped) && (listener != null))
    {
      listener.handle(this, 1, str1);
    }

    // pageList starts empty, and the screen is parked in fallbackCanvas. When pageSize is
    // positive, the screen and loader are hidden so that the first cards are not drawn.
    if (this.paged)
    {
      this.pageList = new ObjectList();
      this.fallbackCanvas = this.canvas;

      if (this.pageSize > 0)
      {
        this.fallbackLoader = this.loader;
        this.canvas = null;
        this.loader = null;
      }
    }
  }

  /**
   * Builds the page controls on the visible or parked screen: prev and/or next links, a one-entry
   * page selector and a go button inside a link group. With atTop false, a spacer goes before
   * them. The selector is kept so that updatePagination can fill it.
   */
  private void addPagination(boolean atTop)
  {
    FormScreen screen = this.canvas != null ? this.canvas : this.fallbackCanvas;

    if (screen != null)
    {
      if (!atTop)
      {
        screen.appendSpacer(100, 2, 12632256, 4);
      }

      // With three cards, pageSize 2 shows only prev, 1 shows prev and next, and 0 shows only
      // next.
      if ((this.pageList != null) && (this.pageSize >= this.pageList.size() - 1))
      {
        screen.appendStringItem("\u041f\u0440\u0435\u0434.", BrowserUi.cell0x0, 255, 16, 4, "#@[pagination-prev]@#");
      }
      else if (this.pageSize > 0)
      {
        screen.appendStringItem("\u041f\u0440\u0435\u0434.", BrowserUi.cell0x0, 255, 16, 4, "#@[pagination-prev]@#");
        screen.appendStringItem("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439", BrowserUi.cell0x0, 255, 32, 8, "#@[pagination-next]@#");
      }
      else
      {
        screen.appendStringItem("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439", BrowserUi.cell0x0, 255, 32, 8, "#@[pagination-next]@#");
      }

      // The selector starts with only the current page; updatePagination later replaces its
      // entries with one per card.
      String[] pageValues = new String[1];
      String[] pageLabels = new String[1];
      pageValues[0] = Integer.toString(this.pageSize);
      pageLabels[0] = new StringBuffer().append("\u0421\u0435\u043a\u0446\u0438\u0438").append(Integer.toString(this.pageSize + 1)).append("\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430").toString();

      // The selector and go button share a link group targeted at the pagination-goto marker, so
      // choosing a page and pressing go submits them together.
      screen.beginLinkGroup(null, "#@[pagination-goto]@#");

      OptionMenu2 pageSelect = screen.appendMultiChoice("#@[pagination-select]@#", pageValues, pageLabels, null, 0, BrowserUi.cell0x0, 16, 4);

      if (atTop)
        this.topPageSelect = pageSelect;
      else {
        this.bottomPageSelect = pageSelect;
      }
      screen.addLinkParameter("#@[pagination-select]@#", pageSelect);

      ImageItem goButton = screen.appendChoiceGroup(4, "#@[pagination-go]@#", "Jump", null, BrowserUi.cell0x0, 0, 0, 2147483647, 32, 8);

      screen.addLinkParameter("#@[pagination-go]@#", goButton);
      screen.endLinkGroup();

      if (atTop)
      {
        screen.appendSpacer(100, 2, 12632256, 4);
      }

      // Forces any following content onto a new line.
      this.lineBreak = true;
    }
  }

  /**
   * Called after all cards. It does nothing when stopped or when no card was recorded.
   */
  private void updatePagination()
  {
    if ((this.stopped) || (this.pageList == null) || (this.pageList.size() <= 0))
      return;
    int i = this.pageList.size();

    String[] pageValues = new String[i];
    String[] pageLabels = new String[i];

    // Entry j has value j and a label built from a fixed prefix, the 1-based number and a fixed
    // suffix. For example, entry 0 shows number 1.
    for (int j = 0; j < i; j++) {
      pageValues[j] = Integer.toString(j);
      pageLabels[j] = new StringBuffer().append("\u0421\u0435\u043a\u0446\u0438\u0438").append(Integer.toString(j + 1)).append("\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430").toString();
    }

    if (this.topPageSelect != null)
    {
      // Both selectors keep pageSize as their selected entry.
      this.topPageSelect.setItems(pageValues, pageLabels, this.pageSize);
    }

    if (this.bottomPageSelect != null)
    {
      this.bottomPageSelect.setItems(pageValues, pageLabels, this.pageSize);
    }

    // Input on the screen is locked only when there is more than one page.
    if (i > 1)
    {
      FormScreen screen = this.canvas == null ? this.fallbackCanvas : this.canvas;

      if (screen != null)
        screen.lockInput();
    }
  }

  // reads a little-endian int
  static int readReversedInt(DataInputStream inputStream)
    throws IOException
  {
    // readInt is big-endian, so the bytes are reversed: a wire sequence 01 00 00 00 reads as
    // 0x01000000 and comes back as 1.
    int i = inputStream.readInt();

    if (!profiling) bytesRead += 4;
    return (i & 0xFF) << 24 | ((i & 0xFF00) >>> 8 << 16 | (i & 0xFF0000) >>> 16 << 8 | (i & 0xFF000000) >>> 24);
  }

  /**
   * Little-endian length followed by that many bytes. UTF-8 is tried first, then GB2312, then the
   * platform default; each fallback is used only when the previous decode throws.
   */
  static String readString(DataInputStream inputStream)
    throws IOException
  {
    String str = null;
    int i = readReversedInt(inputStream);

    // A negative length throws before any buffer is allocated. A length of 0 gives an empty
    // string.
    if (i < 0)
    {
      throw new IOException("invalid string length: " + i);
    }
    byte[] textBytes = readBytes(inputStream, i);

    if (!profiling) bytesRead += i;
    try
    {
      str = new String(textBytes, "utf-8");
    }
    catch (Exception utf8Exception)
    {
      try
      {
        str = new String(textBytes, "gb2312");
      }
      catch (Exception gb2312Exception)
      {
        str = new String(textBytes);
      }
    }

    return str;
  }

  // reads the given number of bytes, growing the buffer only as data arrives
  private static byte[] readBytes(DataInputStream inputStream, int byteCount)
    throws IOException
  {
    // Buffers are capped at 4096 bytes. A length of 10000 is read in chunks of 4096, 4096 and 1808
    // and joined; a short stream makes readFully throw EOFException.
    byte[] buffer = new byte[Math.min(byteCount, 4096)];

    if (byteCount <= buffer.length)
    {
      inputStream.readFully(buffer);
      return buffer;
    }

    ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);
    int i = byteCount;

    while (i > 0)
    {
      int j = Math.min(i, buffer.length);
      inputStream.readFully(buffer, 0, j);
      output.write(buffer, 0, j);
      i -= j;
    }

    return output.toByteArray();
  }

  /**
   * Returns the directory part of a location behind the scheme prefix, always ending in a slash.
   * Null, empty or other-scheme input gives "".
   */
  private static String resolveBase(String location)
  {
    if ((null == location) || ("".equals(location)))
    {
      return "";
    }

    if (!location.startsWith("http://"))
    {
      return "";
    }

    String str = location.substring("http://".length());

    // A query is cut only when '?' appears after the first character; for example, a remainder
    // "a/b/c?x" becomes "a/b/c".
    if (str.indexOf('?') > 0)
    {
      str = str.substring(0, str.indexOf('?'));
    }

    // Everything after the last slash is dropped, so "a/b/c" gives "a/b/". A remainder without a
    // slash is kept whole and a slash is added.
    int i = str.lastIndexOf('/');

    if (i < 0)
    {
      return "http://" + str + "/";
    }

    return "http://" + str.substring(0, i) + "/";
  }

  /**
   * Returns true when the label contains any of the listed fixed strings. Callers only pass short
   * labels, under 23 characters, that already have a link target.
   */
  public static boolean isNextLabel(String label)
  {
    if ((label.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439") == -1) && (label.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439") == -1) && (label.indexOf("\u0412 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u0440\u0430\u0437\u0434\u0435\u043b\u0435") == -1) && (label.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0433\u043b\u0430\u0432\u0430") == -1) && (label.indexOf("\u0412 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u0440\u0430\u0437\u0434\u0435\u043b\u0435") == -1) && (label.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439") == -1) && (label.indexOf("\u041f\u043e\u0441\u043b\u0435 \u044d\u0442\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b") == -1) && (label.indexOf("\u041f\u043e\u0441\u043b\u0435 1") == -1))
    {
      return false;
    }
    return true;
  }

  /**
   * Same test as isNextLabel, but against the previous-page strings.
   */
  public static boolean isPrevLabel(String label)
  {
    if ((label.indexOf("\u041f\u0440\u0435\u0434.") == -1) && (label.indexOf("\u041f\u0440\u0435\u0434.") == -1) && (label.indexOf("\u041d\u0430 \u043e\u0431\u0440\u0430\u0442\u043d\u043e\u043c.") == -1) && (label.indexOf("\u0412 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0439 \u0433\u043b\u0430\u0432\u0435") == -1) && (label.indexOf("\u0412 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u043c \u0440\u0430\u0437\u0434\u0435\u043b\u0435") == -1) && (label.indexOf("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0435 1") == -1) && (label.indexOf("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0439") == -1) && (label.indexOf("\u041d\u0430 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0443\u044e \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443") == -1))
    {
      return false;
    }
    return true;
  }

  /**
   * Gives code outside this class direct access to the live style stack; popping or pushing on it
   * changes what parseTag restores.
   */
  static Stack getTokenStack(WmlPageParser parser)
  {
    return parser.tokenStack;
  }
}
