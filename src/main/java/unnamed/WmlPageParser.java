package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

public class WmlPageParser
  implements Runnable
{
  private LoadProgressHandler host;
  private DataInputStream input;
  private FormScreen canvas;
  private ObjectList history;
  private ImageLoader loader;
  private static EventHandler listener = null;
  private Stack tokenStack;
  private int pendingStyle;
  private int yOffset;
  private int lineHeight = 12;
  private TextMeasurer font;
  private int textColor;
  private int defaultColor;
  private String targetName;
  private boolean stopped;
  private boolean paused;
  private String basePath;
  private int inlineColor;
  private int backgroundColor;
  private int mode;
  private int align;
  private int verticalAlign = -1;
  private String elementName;
  private String value;
  private String actionUrl;
  private String formName;
  private int inputType;
  private int width;
  private int height;
  private int size;
  private boolean checked;
  private boolean disabled;
  private int spacing;
  private int columns;
  private String selectName;
  private String selectedValue;
  private String[] optionValues;
  private String[] optionTexts;
  private String[] optionTitles;
  private int optionIndex;
  private int selectedIndex;
  private boolean inForm;
  private boolean needsBreak = false;
  private boolean indentSet;
  private boolean lineBreak = false;
  private boolean paged;
  private ObjectList pageList;
  private int pageSize;
  private FormScreen fallbackCanvas;
  private ImageLoader fallbackLoader;
  private OptionMenu2 topPageSelect;
  private OptionMenu2 bottomPageSelect;
  private String url;
  private String origin;
  private LinkRequest lastLink;
  private int linkTarget;
  private boolean complete = false;
  private boolean postMode = false;
  private String defaultTitle;
  private String defaultBase;
  private String defaultEncoding;
  private static int instanceCount = 0;
  private static boolean profiling = false;
  private static int bytesRead = 0;

  public WmlPageParser(DataInputStream paramDataInputStream, LoadProgressHandler paramBrowser, FormScreen paramPageView, ObjectList paramList, String paramString1, String paramString2, EventHandler paramListener, boolean paramBoolean, int paramInt)
  {
    if ((paramDataInputStream == null) || (paramPageView == null)) {
      throw ExceptionConstants.illegalArgument;
    }

    this.input = paramDataInputStream;
    this.canvas = paramPageView;
    this.host = paramBrowser;
    this.history = paramList;

    if ((paramList != null) && (paramList.size() > 0))
    {
      this.loader = ((ImageLoader)paramList.get(paramList.size() - 1));
    } else
      this.loader = null;

    this.url = paramString1;
    this.origin = paramString2;

    listener = paramListener;

    this.paged = paramBoolean;
    this.pageSize = paramInt;
    this.tokenStack = new Stack();

    this.postMode = false;
    this.defaultTitle = null;
    this.defaultBase = null;
    this.defaultEncoding = null;

    profiling = isEnabled();
  }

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

  public byte[] parseDocument()
    throws IOException
  {
    if (this.stopped) {
      return null;
    }

    this.tokenStack.removeAllElements();
    StyleState localState = createRootState();
    this.tokenStack.push(localState);
    this.pendingStyle = 16;
    this.yOffset = 0;

    this.lineHeight = BrowserSettings.homeMode == 0 ? 14 : BrowserSettings.homeMode == 1 ? 10 : 6;
    this.inForm = false;
    this.indentSet = false;
    this.lineBreak = false;
    this.needsBreak = false;
    this.font = selectFont(StyleState.getFlags(localState), StyleState.getFontStyle(localState));
    this.textColor = StyleState.getColor(localState);
    this.defaultColor = StyleState.getListIndex(localState);
    this.targetName = StyleState.getHref(localState);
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
    this.input.readByte();

    if (!profiling) bytesRead += 1;
    parseHeader(this.input);

    while (parseCard()) {
    }
    if ((this.paged) && (this.pageList != null) && (this.pageList.size() > 1))
    {
      addPagination(false);
    }
    updatePagination();

    if ((!this.stopped) && (listener != null))
    {
      listener.handle(this, 2, null);
    }

    this.tokenStack.removeAllElements();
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

  private void parseTag()
    throws IOException
  {
    if (this.stopped) {
      return;
    }
    byte b = this.input.readByte();

    if (!profiling) bytesRead += 1;

    int i = readReversedInt(this.input);
    readOptionalString();
    ObjectList localList1 = readValueList();
    ObjectList localList2 = readValueList();

    if ((i > 0) || (b == 8) || (b == 106) || (b == 103))
    {
      StyleState localState = new StyleState(this, b, i, null);
      applyElement(localState, b, localList1, localList2);
      this.tokenStack.push(localState);

      for (int j = 0; (j < i) && (!this.stopped); j++) {
        parseToken();
      }

      if ((StyleState.getKind(localState) == 13) || (StyleState.getKind(localState) == 14))
      {
        if (this.canvas != null) {
          this.canvas.popSection();
        }

        this.needsBreak = false;
      }

      if ((StyleState.getKind(localState) == 4) || (StyleState.getKind(localState) == 5) || (StyleState.getKind(localState) == 19) || (StyleState.getKind(localState) == 42) || (StyleState.getKind(localState) == 15) || (StyleState.getKind(localState) == 53) || (StyleState.getKind(localState) == 54) || (StyleState.getKind(localState) == 59) || (StyleState.getKind(localState) == 13) || (StyleState.getKind(localState) == 14) || ((StyleState.getKind(localState) == 16) && (StyleState.getDepth(localState) >= 3)) || ((StyleState.getKind(localState) == 43) && (StyleState.getDepth(localState) >= 3)) || (StyleState.getKind(localState) == 46))
      {
        this.lineBreak = true;
      }

      if ((StyleState.hasLink(localState)) && (this.canvas != null)) {
        this.canvas.clearFloatingItem();
      }

      if ((StyleState.getListIndex(localState) >= 0) && (this.canvas != null)) {
        this.canvas.popScrollState();
      }

      if (StyleState.getKind(localState) == 102)
      {
        this.inForm = false;

        if (this.canvas != null) {
          this.canvas.endLinkGroup();
        }
      }

      this.tokenStack.pop();
      StyleState localState2 = (StyleState)this.tokenStack.peek();
      this.font = selectFont(StyleState.getFlags(localState2), StyleState.getFontStyle(localState2));
      this.textColor = StyleState.getColor(localState2);

      if (StyleState.getLinkIndex(localState2) >= 0)
      {
        this.defaultColor = StyleState.getLinkIndex(localState2);
      }
      else this.defaultColor = -1;

      this.targetName = StyleState.getHref(localState2);
    }
  }

  private void parseSimpleTag()
    throws IOException
  {
    if (this.stopped) {
      return;
    }
    byte b = this.input.readByte();

    if (!profiling) bytesRead += 1;

    String str = readOptionalString();
    ObjectList localList1 = readValueList();
    applyOperation(b, str, localList1, readValueList());
  }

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

  private ObjectList readValueList() throws IOException
  {
    ObjectList localList = new ObjectList();

    int i = readReversedInt(this.input);

    if (i > 0)
    {
      for (int j = 0; j < i; j++) {
        localList.add(readValue());
      }
    }

    return localList;
  }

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

  public void resetCounter()
  {
    bytesRead = 0;
  }

  public int getProgress()
  {
    return bytesRead * 3 / 10;
  }

  private StyleState createRootState()
  {
    StyleState localState = new StyleState(this, 20, 1, null);
    StyleState.setX(localState, 0);
    StyleState.setColor(localState, 0);
    StyleState.setFlags(localState, 0);
    int i = BrowserSettings.homeMode == 0 ? 16 : BrowserSettings.homeMode == 1 ? 0 : 8;
    StyleState.setFontStyle(localState, i);
    StyleState.setIndent(localState, 0);
    StyleState.setSize(localState, 16);
    return localState;
  }

  public boolean isComplete()
  {
    return this.complete;
  }

  private void applyElement(StyleState paramState, int paramInt, ObjectList paramList1, ObjectList paramList2)
  {
    if (this.stopped) {
      return;
    }
    readStyleAttributes(paramList2);

    if (this.backgroundColor >= 0)
    {
      if (this.canvas != null)
      {
        this.canvas.pushScrollState(this.backgroundColor);

        this.defaultColor = StyleState.setLinkIndex(paramState, StyleState.setListIndex(paramState, this.backgroundColor));
      }

      this.lineBreak = true;
    }

    if (this.inlineColor >= 0) {
      this.textColor = StyleState.setColor(paramState, this.inlineColor);
    }

    if (this.verticalAlign >= 0)
    {
      if (this.verticalAlign == 0)
      {
        StyleState.addFlags(paramState, 0);
      }
      else if (this.verticalAlign == 1)
      {
        StyleState.addFlags(paramState, 1);
      }
      else if (this.verticalAlign == 2)
      {
        StyleState.addFlags(paramState, 2);
      }

      this.font = selectFont(StyleState.getFlags(paramState), StyleState.getFontStyle(paramState));
    }

    if ((paramInt == 4) || (paramInt == 19) || (paramInt == 42) || (paramInt == 15) || (paramInt == 53) || (paramInt == 54) || (paramInt == 59) || (paramInt == 46))
    {
      if (paramInt == 41) {
        StyleState.setFlags(paramState, 1);
      }
      this.pendingStyle = StyleState.setSize(paramState, 16);

      if (paramInt == 19)
      {
        this.yOffset = this.lineHeight;
        this.indentSet = true;
      }
      else if (!this.indentSet) {
        this.yOffset = 4;
      }

      if ((paramInt == 4) && (paramList1 != null) && (paramList1.size() > 0))
      {
        Object localObject = paramList1.get(0);

        if ((localObject instanceof ItemSpec))
        {
          ItemSpec localRecord = (ItemSpec)localObject;

          if ((ItemSpec.getStyle(localRecord) == 101) && (ItemSpec.getSize(localRecord) == 1))
          {
            StyleState.setHasLink(paramState, true);

            if (this.canvas != null)
              this.canvas.setFloatingItem(this.font, this.yOffset);
          }
        }
      }
    }
    else if ((paramInt == 7) || (paramInt == 18))
    {
      parseColor(paramList1);

      if (this.inlineColor >= 0)
      {
        this.textColor = StyleState.setColor(paramState, this.inlineColor);
      }
    }
    else if (paramInt == 21)
    {
      if ((paramList1 != null) && (paramList1.size() > 0))
      {
        String str = TextRecord.getText((TextRecord)paramList1.get(0));

        this.targetName = StyleState.setHref(paramState, str);
        StyleState.setHref(paramState, str);
      }
      else
      {
        this.targetName = StyleState.setHref(paramState, null);
      }
    }
    else if ((paramInt >= 30) && (paramInt <= 36))
    {
      if ((paramInt == 30) || (paramInt == 34))
      {
        StyleState.addFlags(paramState, 1);
      }
      else if ((paramInt == 31) || (paramInt == 35))
      {
        StyleState.addFlags(paramState, 2);
      }
      else if (paramInt == 36)
      {
        StyleState.addFlags(paramState, 4);
      }
      else if (paramInt == 32)
      {
        StyleState.setFontStyle(paramState, 16);
      }
      else if (paramInt == 33)
      {
        StyleState.setFontStyle(paramState, 8);
      }

      this.font = selectFont(StyleState.getFlags(paramState), StyleState.getFontStyle(paramState));
    }
    else if (paramInt == 5)
    {
      int i = 0;

      if ((paramList1 != null) && (paramList1.size() > 0))
      {
        i = ItemSpec.getSize((ItemSpec)paramList1.get(0));
      }

      StyleState.setFlags(paramState, 1);

      if (i >= 5)
      {
        StyleState.setFontStyle(paramState, 8);
      }
      else if (i >= 3)
      {
        StyleState.setFontStyle(paramState, 0);
      }
      else {
        StyleState.setFontStyle(paramState, 16);
      }
      this.font = selectFont(StyleState.getFlags(paramState), StyleState.getFontStyle(paramState));

      this.pendingStyle = StyleState.setSize(paramState, 16);
    }
    else if (paramInt == 6)
    {
      this.pendingStyle = StyleState.setSize(paramState, 16);
      this.yOffset += this.lineHeight;
      this.indentSet = true;
    }
    else if (paramInt == 10)
    {
      this.selectName = null;
      this.selectedValue = null;

      for (int j = 0; (paramList1 != null) && (j < paramList1.size()); j++) {
        Object localObject1 = paramList1.get(j);

        if ((localObject1 instanceof TextRecord))
        {
          TextRecord localRecord = (TextRecord)localObject1;

          if (TextRecord.getType(localRecord) == 9)
          {
            this.selectName = TextRecord.getText(localRecord);
          }
          else if (TextRecord.getType(localRecord) == 8)
          {
            this.selectedValue = TextRecord.getText(localRecord);
          }
        }
      }

      if (this.selectName == null) this.selectName = "select";
      this.optionValues = new String[StyleState.getDepth(paramState)];
      this.optionTexts = new String[StyleState.getDepth(paramState)];
      this.optionTitles = new String[StyleState.getDepth(paramState)];
      this.optionIndex = 0;
      this.selectedIndex = 0;
    }
    else if ((paramInt == 13) || (paramInt == 14))
    {
      StyleState.setTableState(paramState, 1);
      StyleState.setY(paramState, 0);
      this.needsBreak = true;
      if (this.canvas != null) this.canvas.addSpacer(0, 1);
    }
    else if (paramInt == 16)
    {
      if ((!this.needsBreak) && (StyleState.getX(paramState) == 0))
      {
        StyleState.setX((StyleState)this.tokenStack.peek(), 1);
        StyleState.setX(paramState, 1);
        StyleState.setY(paramState, 0);
        this.needsBreak = true;
      }

      if ((this.lineBreak == true) || (this.needsBreak == true) || (this.mode != 20) || (this.align != 1))
      {
        if (StyleState.getDepth(paramState) > 0)
        {
          if ((StyleState.getX(paramState) > 0) && (StyleState.getY(paramState) != 0))
          {
            if (this.canvas != null) this.canvas.appendNewLine();

            this.pendingStyle = StyleState.setSize(paramState, 32);
          } else {
            this.pendingStyle = StyleState.setSize(paramState, 16);
          }
        }

        if (this.needsBreak) this.needsBreak = false;
      }
      else
      {
        this.pendingStyle = StyleState.setSize(paramState, 32);
        this.lineBreak = false;
      }
    }
    else if ((paramInt == 8) || (paramInt == 106))
    {
      String str1 = null;
      String str2 = null;
      boolean bool = false;

      for (int k = 0; (paramList1 != null) && (k < paramList1.size()) && ((paramList1.get(k) instanceof TextRecord)); k++) {
        TextRecord localRecord2 = (TextRecord)paramList1.get(k);

        if (TextRecord.getType(localRecord2) == 71)
        {
          str2 = TextRecord.getText(localRecord2);
        } else if ((TextRecord.getType(localRecord2) == 70) || (TextRecord.getType(localRecord2) == 3))
        {
          str1 = TextRecord.getText(localRecord2);
        } else {
          if ((TextRecord.getType(localRecord2) != 127) || (TextRecord.getText(localRecord2) == null) || (!TextRecord.getText(localRecord2).equalsIgnoreCase("true"))) continue; bool = true;
        }
      }

      if (this.canvas != null)
      {
        if (paramInt == 8)
        {
          this.canvas.beginLinkGroup(str1, str2);
        }
        else if (this.inForm)
        {
          this.canvas.configureLink(str1 == null ? "" : str1, str2 == null ? "" : str2, bool);
        }
        else if ((null != str1) && (this.host != null))
        {
          LinkRequest localAction2 = new LinkRequest(this.host, 3, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", str1);

          if (null != str2)
          {
            localAction2.setMethod(str2);
          }

          localAction2.setReplace(bool);
          this.host.setListener(this.linkTarget, localAction2);
          this.lastLink = localAction2;
        }
      }
      else if ((paramInt != 8) && (!this.inForm) && (str1 != null) && (this.host != null))
      {
        LinkRequest localAction3 = new LinkRequest(this.host, 3, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", str1);

        if (str2 != null)
        {
          localAction3.setMethod(str2);
        }

        localAction3.setReplace(bool);
        this.host.setListener(this.linkTarget, localAction3);
        this.lastLink = localAction3;
      }
    }
    else if (paramInt == 102)
    {
      this.inForm = true;

      if (this.canvas != null)
      {
        this.canvas.beginLinkGroup((String)null, (String)null);
      }
    }
    else if (paramInt == 103)
    {
      this.postMode = true;
      if ((null != paramList1) && (paramList1.size() > 0))
      {
        if (this.host != null)
        {
          for (int i1 = 0; i1 < paramList1.size(); i1++) {
            Object localObject2 = paramList1.get(i1);

            if ((localObject2 instanceof TextRecord))
            {
              TextRecord localRecord3 = (TextRecord)localObject2;

              if (TextRecord.getType(localRecord3) == 121)
              {
                if (null != TextRecord.getText(localRecord3))
                {
                  LinkRequest localAction4;

                  if (this.canvas != null)
                    localAction4 = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(localRecord3));
                  else {
                    localAction4 = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", TextRecord.getText(localRecord3));
                  }

                  this.host.setListener(0, localAction4);
                }
              } else if (TextRecord.getType(localRecord3) == 123)
              {
                if (null != TextRecord.getText(localRecord3))
                {
                  LinkRequest localAction5;

                  if (this.canvas != null)
                    localAction5 = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(localRecord3));
                  else {
                    localAction5 = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", TextRecord.getText(localRecord3));
                  }

                  this.host.setListener(2, localAction5);
                }
              } else {
                if ((TextRecord.getType(localRecord3) != 120) || (null == TextRecord.getText(localRecord3))) continue;
                LinkRequest localAction6;

                if (this.canvas != null)
                  localAction6 = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(localRecord3));
                else localAction6 = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", TextRecord.getText(localRecord3));

                this.host.setListener(1, localAction6);
              }
            }
            else if ((localObject2 instanceof ItemSpec))
            {
              ItemSpec localRecord4 = (ItemSpec)localObject2;
              if (ItemSpec.getStyle(localRecord4) == 134)
              {
                this.host.setDelay(ItemSpec.getSize(localRecord4));
              }
            }
          }
        }
      }
    }
    else if (((paramInt == 104) || (paramInt == 109)) && (null != paramList1) && (paramList1.size() > 0))
    {
      for (int m = 0; m < paramList1.size(); m++) {
        Object localObject3 = paramList1.get(m);

        if ((localObject3 instanceof TextRecord))
        {
          TextRecord localRecord5 = (TextRecord)localObject3;

          if (TextRecord.getType(localRecord5) == 27)
          {
            if (null != TextRecord.getText(localRecord5))
            {
              if (TextRecord.getText(localRecord5).indexOf("onenterforward") != -1)
              {
                this.linkTarget = 0;
              }
              else if (TextRecord.getText(localRecord5).indexOf("ontimer") != -1)
              {
                this.linkTarget = 2;
              }
              else if (TextRecord.getText(localRecord5).indexOf("onenterbackward") != -1)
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

  private void applyOperation(int paramInt, String paramString, ObjectList paramList1, ObjectList paramList2)
  {
    if (this.stopped) {
      return;
    }
    // drop line breaks and BOMs, collapse runs of spaces
    if ((paramString != null) && (paramString.length() > 0))
    {
      int i = 0;
      StringBuffer localStringBuffer = new StringBuffer();
      char[] arrayOfChar = paramString.toCharArray();

      for (int j = 0; j < arrayOfChar.length; j++) {
        if ((arrayOfChar[j] == '\r') || (arrayOfChar[j] == '\n') || (arrayOfChar[j] == 65279))
          continue;
        if ((arrayOfChar[j] != ' ') || ((arrayOfChar[j] == ' ') && (i == 0)))
        {
          localStringBuffer.append(arrayOfChar[j]);
        }
        if (arrayOfChar[j] == ' ')
          i = 1;
        else {
          i = 0;
        }
      }
      paramString = localStringBuffer.toString().trim();
    }

    if (paramInt == 38)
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

    Object localObject = null;

    if (this.lineBreak)
    {
      this.pendingStyle = 16;
    }

    if ((paramInt == 20) || (paramInt == 7) || (paramInt == 37))
    {
      String str3 = this.targetName;

      if (this.inForm)
      {
        str3 = "#@[wm#@l_submit]@#";
      }

      int i2 = this.textColor;
      readStyleAttributes(paramList2);
      TextMeasurer localFont = this.font;

      if (this.verticalAlign >= 0)
      {
        StyleState localState1 = (StyleState)this.tokenStack.peek();

        if (this.verticalAlign == 1)
        {
          localFont = selectFont(StyleState.getFlags(localState1) | 0x1, StyleState.getFontStyle(localState1));
        }
        else if (this.verticalAlign == 2)
        {
          localFont = selectFont(StyleState.getFlags(localState1) | 0x2, StyleState.getFontStyle(localState1));
        }
      }

      if (this.inlineColor >= 0) {
        i2 = this.inlineColor;
      }

      if (((str3 != null) && (this.textColor == 0)) || (this.inForm))
      {
        i2 = 255;
      }

      int i3 = this.defaultColor == -1 ? BrowserSettings.currentColor : this.defaultColor;

      if (BrowserUtils.isSimilarColor(i2, i3))
      {
        i2 = 16777215 ^ i3;
      }

      if ((this.canvas != null) && (this.host != null) && (paramString != null) && (paramString.length() > 0))
      {
        TextItem localBlock = this.canvas.appendStringItem(paramString, localFont, i2, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, str3);
        localObject = localBlock;

        if ((BrowserSettings.fontStyle > 0) && (paramString.length() < 23) && (this.targetName != null))
        {
          if (isNextLabel(paramString))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, true, localBlock);
          }
          else if (isPrevLabel(paramString))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, false, localBlock);
          }
        }

        if (this.inForm)
        {
          this.canvas.addLinkParameter("#@[wm#@l_submit]@#", localObject);
        }
      }
    }
    else if (paramInt == 21)
    {
      String str1 = TextRecord.getText((TextRecord)paramList1.get(0));

      int i1 = 255;
      readStyleAttributes(paramList2);
      TextMeasurer localFont = this.font;

      if (this.verticalAlign >= 0)
      {
        StyleState localState1 = (StyleState)this.tokenStack.peek();

        if (this.verticalAlign == 1)
        {
          localFont = selectFont(StyleState.getFlags(localState1) | 0x1, StyleState.getFontStyle(localState1));
        }
        else if (this.verticalAlign == 2)
        {
          localFont = selectFont(StyleState.getFlags(localState1) | 0x2, StyleState.getFontStyle(localState1));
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

      if ((this.canvas != null) && (this.host != null) && (paramString != null) && (paramString.length() > 0))
      {
        TextItem localBlock = this.canvas.appendStringItem(paramString, localFont, i1, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, str1);
        localObject = localBlock;

        if ((BrowserSettings.fontStyle > 0) && (paramString.length() < 23) && (str1 != null))
        {
          if (isNextLabel(paramString))
          {
            this.host.queueLink(str1, this.postMode ? 2 : 1, true, localBlock);
          }
          else if (isPrevLabel(paramString))
          {
            this.host.queueLink(str1, this.postMode ? 2 : 1, false, localBlock);
          }
        }
      }
    }
    else if (paramInt == 22)
    {
      int i7 = ItemSpec.getSize((ItemSpec)paramList1.get(0));
      String str4 = null;
      String str5 = this.targetName;
      String str6 = null;

      for (int i8 = 1; (paramList1 != null) && (i8 < paramList1.size()); i8++) {
        Object localObject2 = paramList1.get(i8);

        if ((localObject2 instanceof TextRecord))
        {
          TextRecord localRecord5 = (TextRecord)localObject2;

          if (TextRecord.getType(localRecord5) == 2)
          {
            str4 = TextRecord.getText(localRecord5);
          } else if (TextRecord.getType(localRecord5) == 3)
          {
            str5 = TextRecord.getText(localRecord5);
          } else if (TextRecord.getType(localRecord5) == 4)
          {
            str6 = TextRecord.getText(localRecord5);
          }
        }
      }

      String str9 = "http://" + this.host.imageHost + this.basePath + str6;

      if (this.canvas != null)
      {
        if ((this.inForm) && ((str5 == null) || (str5.length() == 0)))
        {
          ImageItem localButton = this.canvas.appendChoiceGroup(3, null, "", str5 == null ? null : str5, this.font, 0, 0, i7, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

          if (BrowserSettings.toolbarMode >= 3)
          {
            localButton.setImage(ImageBlock.failImage, false);
          }

          localObject = localButton;
          this.canvas.addLinkParameter(null, localObject);
          localButton.setEventHandler((CommandListener2)this.canvas);

          if (this.loader != null)
          {
            this.loader.addPage(i7, str9, localButton);
          }

          this.canvas.addLinkParameter("#@[wm#@l_submit]@#", localObject);
        }
        else
        {
          BitmapImage localImage = null;
          ImageBlock localImageBlock;

          if (localImage != null)
          {
            localImageBlock = this.canvas.appendImage(localImage, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, -1, str5);
          }
          else if (BrowserSettings.toolbarMode < 3)
          {
            localImageBlock = this.canvas.appendTextField(str4 == null ? "" : str4, i7, 0, 0, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, -1, str5);
          }
          else
          {
            localImageBlock = this.canvas.appendImage(ImageBlock.failImage, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, -1, str5);
          }

          localObject = localImageBlock;

          if ((localImage == null) && (BrowserSettings.toolbarMode < 3))
          {
            localImageBlock.setEventHandler((CommandListener2)this.canvas);

            if (this.loader != null)
            {
              this.loader.addPage(i7, str9, localImageBlock);
            }
          }

          localImageBlock.setExtension(str9);
        }
      }
    }
    else if (paramInt == 5)
    {
      int i7 = ItemSpec.getSize((ItemSpec)paramList1.get(0));

      TextMeasurer localFont;

      if (i7 >= 5)
        localFont = selectFont(1, 8);
      else if (i7 >= 3)
        localFont = selectFont(1, 0);
      else {
        localFont = selectFont(1, 16);
      }
      int i9 = this.textColor;
      readStyleAttributes(paramList2);

      if (this.inlineColor >= 0) {
        i9 = this.inlineColor;
      }

      int i10 = this.defaultColor == -1 ? BrowserSettings.currentColor : this.defaultColor;

      if (BrowserUtils.isSimilarColor(i9, i10))
      {
        i9 = 16777215 ^ i10;
      }

      if ((this.canvas != null) && (paramString != null) && (paramString.length() > 0))
      {
        TextItem localBlock = this.canvas.appendStringItem(paramString, localFont, i9, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, this.targetName);
        localObject = localBlock;

        if ((BrowserSettings.fontStyle > 0) && (paramString.length() < 23) && (this.targetName != null))
        {
          if (isNextLabel(paramString))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, true, localBlock);
          }
          else if (isPrevLabel(paramString))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, false, localBlock);
          }
        }
      }
    }
    else if ((paramInt >= 30) && (paramInt <= 36))
    {
      TextMeasurer localFont = null;
      StyleState localState3 = (StyleState)this.tokenStack.peek();

      if ((paramInt == 30) || (paramInt == 34))
      {
        localFont = selectFont(StyleState.getFlags(localState3) | 0x1, StyleState.getFontStyle(localState3));
      }
      else if ((paramInt == 31) || (paramInt == 35))
      {
        localFont = selectFont(StyleState.getFlags(localState3) | 0x2, StyleState.getFontStyle(localState3));
      }
      else if (paramInt == 36)
      {
        localFont = selectFont(StyleState.getFlags(localState3) | 0x4, StyleState.getFontStyle(localState3));
      }
      else if (paramInt == 32)
      {
        localFont = selectFont(StyleState.getFlags(localState3), 16);
      }
      else if (paramInt == 33)
      {
        localFont = selectFont(StyleState.getFlags(localState3), 8);
      }

      int i9 = this.textColor;
      readStyleAttributes(paramList2);

      if (this.inlineColor >= 0) {
        i9 = this.inlineColor;
      }

      int i10 = this.defaultColor == -1 ? BrowserSettings.currentColor : this.defaultColor;

      if (BrowserUtils.isSimilarColor(i9, i10))
      {
        i9 = 16777215 ^ i10;
      }

      if ((this.canvas != null) && (paramString != null) && (paramString.length() > 0))
      {
        TextItem localBlock = this.canvas.appendStringItem(paramString, localFont, i9, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, this.targetName);
        localObject = localBlock;

        if ((BrowserSettings.fontStyle > 0) && (paramString.length() < 23) && (this.targetName != null))
        {
          if (isNextLabel(paramString))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, true, localBlock);
          }
          else if (isPrevLabel(paramString))
          {
            this.host.queueLink(this.targetName, this.postMode ? 2 : 1, false, localBlock);
          }
        }
      }
    }
    else if (paramInt == 9)
    {
      readInputAttributes(paramList1);

      if ((this.inputType == 0) || (this.inputType == 1))
      {
        if (this.elementName == null) this.elementName = "null";

        if (this.canvas != null)
        {
          int i7 = this.width > 0 ? this.width * this.font.charWidth('\u554a') + (BrowserUi.inputFrames == null ? 12 : BrowserUi.inputFrames[0].getWidth() * 2) : this.canvas.getDefaultInputWidth();

          localObject = this.canvas.appendDateField(this.elementName, this.value, this.font, i7, 1, this.height, this.inputType == 1 ? 65536 : 0, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, null);

          this.canvas.addLinkParameter(this.elementName, localObject);
        }
      }
      else if ((this.inputType == 5) || (this.inputType == 6) || (this.inputType == 10))
      {
        if (this.elementName == null) {
          this.elementName = (this.inputType == 10 ? "null" : this.inputType == 5 ? "submit" : "reset");
        }

        if (this.canvas != null)
        {
          localObject = this.canvas.appendChoiceGroup(this.inputType == 10 ? 4 : this.inputType == 5 ? 1 : 2, this.elementName, this.value == null ? "" : this.value, this.formName, this.font, 0, 0, 2147483647, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

          this.canvas.addLinkParameter(this.elementName, localObject);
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
            localObject = this.canvas.appendHyperlink(this.elementName, this.value == null ? "" : this.value, this.checked, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

            this.canvas.addLinkParameter(this.elementName, this.canvas.getImageCache());
          }
          else
          {
            localObject = this.canvas.appendTextBox(this.elementName, this.value, this.checked, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

            this.canvas.addLinkParameter(this.elementName, localObject);
          }
        }
      }
      else if (this.inputType == 9)
      {
        if (this.elementName == null) {
          this.elementName = "null";
        }
        this.actionUrl = ("http://" + this.host.imageHost + this.basePath + this.actionUrl);

        if (this.canvas != null)
        {
          ImageItem localButton = this.canvas.appendChoiceGroup(3, this.elementName, this.value == null ? "" : this.value, this.formName, this.font, 0, 0, this.size, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);

          if (BrowserSettings.toolbarMode >= 3)
          {
            localButton.setImage(ImageBlock.failImage, false);
          }

          localObject = localButton;
          this.canvas.addLinkParameter(this.elementName, localObject);
          localButton.setEventHandler((CommandListener2)this.canvas);

          if (this.loader != null)
          {
            this.loader.addPage(this.size, this.actionUrl, localButton);
          }
        }
      }
      else if ((this.inputType == 8) && (this.canvas != null))
      {
        this.canvas.addLinkParameter(this.elementName, this.value);
      }
    }
    else if (paramInt == 24)
    {
      if (this.selectName != null)
      {
        this.optionValues[this.optionIndex] = paramString;
        int i3 = 1;
        int i11 = 1;
        for (int i12 = 0; (paramList1 != null) && (i12 < paramList1.size()); i12++) {
          Object localObject3 = paramList1.get(i12);

          if ((localObject3 instanceof ItemSpec)) {
            if (ItemSpec.getStyle((ItemSpec)localObject3) == 30) {
              this.selectedIndex = this.optionIndex;
            }
          }
          else if ((localObject3 instanceof TextRecord))
          {
            TextRecord localRecord6 = (TextRecord)localObject3;

            if (TextRecord.getType(localRecord6) == 8)
            {
              this.optionTexts[this.optionIndex] = TextRecord.getText(localRecord6);

              if ((this.selectedValue != null) && (TextRecord.getText(localRecord6).equals(this.selectedValue)))
              {
                this.selectedIndex = this.optionIndex;
              }
              i3 = 0;
            }
            else if (TextRecord.getType(localRecord6) == 122)
            {
              this.optionTitles[this.optionIndex] = TextRecord.getText(localRecord6);
              i11 = 0;
            }
          }
        }

        if (i3 != 0)
        {
          this.optionTexts[this.optionIndex] = "";
        }

        if (i11 != 0)
        {
          this.optionTitles[this.optionIndex] = "";
        }

        this.optionIndex += 1;

        if (this.optionIndex >= this.optionValues.length)
        {
          if (this.canvas != null)
          {
            localObject = this.canvas.appendMultiChoice(this.selectName, this.optionTexts, this.optionValues, this.optionTitles, this.selectedIndex, this.font, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3);
            this.canvas.addLinkParameter(this.selectName, localObject);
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
    else if (paramInt == 26) {
      readInputAttributes(paramList1);

      if (this.elementName == null) this.elementName = "null";

      if (this.canvas != null)
      {
        int i8 = this.canvas.getDefaultInputWidth();
        int i10 = this.columns > 0 ? this.columns : 5;

        localObject = this.canvas.appendDateField(this.elementName, paramString, this.font, i8, i10, this.height, 0, this.pendingStyle, this.pendingStyle == 16 ? this.yOffset : 3, null);

        this.canvas.addLinkParameter(this.elementName, localObject);
      }
    }
    else if (paramInt == 103)
    {
      this.postMode = true;

      if ((null != paramList1) && (paramList1.size() > 0))
      {
        for (int i2 = 0; i2 < paramList1.size(); i2++) {
          Object localObject1 = paramList1.get(i2);

          if ((localObject1 instanceof TextRecord))
          {
            TextRecord localRecord1 = (TextRecord)localObject1;

            if (TextRecord.getType(localRecord1) == 121)
            {
              if (null != TextRecord.getText(localRecord1))
              {
                LinkRequest localAction1 = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(localRecord1));

                this.host.setListener(0, localAction1);
              }
            } else if (TextRecord.getType(localRecord1) == 123)
            {
              if (TextRecord.getText(localRecord1) != null)
              {
                LinkRequest localAction2 = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(localRecord1));

                this.host.setListener(2, localAction2);
              }
            } else {
              if ((TextRecord.getType(localRecord1) != 120) || (null == TextRecord.getText(localRecord1))) continue;
              LinkRequest localAction3 = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", TextRecord.getText(localRecord1));

              this.host.setListener(1, localAction3);
            }
          }
          else if ((localObject1 instanceof ItemSpec))
          {
            ItemSpec localRecord = (ItemSpec)localObject1;
            if (ItemSpec.getStyle(localRecord) == 134)
            {
              this.host.setDelay(ItemSpec.getSize(localRecord));
            }
          }
        }
      }
    }
    else if (paramInt == 110)
    {
      if ((this.inForm == true) && (StyleState.getKind((StyleState)this.tokenStack.peek()) == 106))
      {
        readInputAttributes(paramList1);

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
            NamedValue localNamedValue = this.canvas.findParameter(str2);

            if (localNamedValue != null)
            {
              fieldValue = localNamedValue.value;
            }
          }

          this.canvas.addLinkParameter(this.elementName == null ? null : this.elementName, fieldValue);
          localObject = this.elementName;
        }
      }
      else if (!this.inForm)
      {
        String str1 = null;
        String str7 = null;

        if ((paramList1 != null) && (paramList1.size() > 0))
        {
          for (int i3 = 0; i3 < paramList1.size(); i3++) {
            Object localObject4 = paramList1.get(i3);

            if ((localObject4 instanceof TextRecord))
            {
              TextRecord localRecord8 = (TextRecord)localObject4;

              if (TextRecord.getType(localRecord8) == 9)
              {
                str1 = TextRecord.getText(localRecord8);
              }
              else if (TextRecord.getType(localRecord8) == 8)
              {
                str7 = TextRecord.getText(localRecord8);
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
    else if ((paramInt == 112) || (paramInt == 113))
    {
      if (!this.inForm)
      {
        if ((this.linkTarget != 3) && (this.host != null))
        {
          LinkRequest localAction1 = new LinkRequest(this.host, paramInt == 112 ? 1 : 2, "", "", null);
          this.host.setListener(this.linkTarget, localAction1);
        }
      }
      else if (this.canvas != null)
      {
        this.canvas.configureLink("", paramInt == 112 ? "prev" : "refresh", false);
      }
    }
    else if (paramInt == 106)
    {
      String str1 = null;
      String str7 = null;

      if ((null != paramList1) && (paramList1.size() > 0))
      {
        for (int i3 = 0; i3 < paramList1.size(); i3++) {
          int i7 = 0;

          for (int i11 = 0; i11 < paramList1.size(); i11++) {
            Object localObject5 = paramList1.get(i11);

            if ((localObject5 instanceof TextRecord))
            {
              TextRecord localRecord9 = (TextRecord)localObject5;

              if (TextRecord.getType(localRecord9) == 71)
              {
                str7 = TextRecord.getText(localRecord9);
                i7++;
              }
              else if ((TextRecord.getType(localRecord9) == 70) || (TextRecord.getType(localRecord9) == 3))
              {
                str1 = TextRecord.getText(localRecord9);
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

      if ((this.inForm) || (str1 == null) || (this.host == null))
      {
        if (this.canvas != null)
        {
          this.canvas.configureLink(str1 == null ? "" : str1, "get", false);
        }
      }
      else
      {
        LinkRequest localAction;
        if (this.canvas != null)
        {
          localAction = new LinkRequest(this.host, 0, this.canvas != null ? this.canvas.getBasePath() : "", this.canvas != null ? this.canvas.getTitle() : "", str1);
        }
        else {
          localAction = new LinkRequest(this.host, 0, this.defaultBase != null ? this.defaultBase : "", this.defaultTitle != null ? this.defaultTitle : "", str1);
        }

        this.host.setListener(2, localAction);

        if (str7 != null)
        {
          localAction.setMethod(str7);
        }

        this.linkTarget = 0;
        this.host.setListener(this.linkTarget, localAction);
      }
    }
    else if (paramInt == 115)
    {
      int i2 = 0;

      if ((paramList1 != null) && (paramList1.size() > 0))
      {
        for (int i11 = 0; i11 < paramList1.size(); i11++) {
          Object localObject1 = paramList1.get(i11);

          if (!(localObject1 instanceof TextRecord))
          {
            ItemSpec localRecord = (ItemSpec)localObject1;

            if (ItemSpec.getStyle(localRecord) == 8)
            {
              i2 = ItemSpec.getSize(localRecord);
            }
          }
        }
      }

      this.host.setDelay(i2);
    }
    else if (paramInt == 23)
    {
      if (this.canvas != null)
      {
        this.canvas.appendSpacer(100, 1, 12632256, this.yOffset);
      }
    }
    else
    {
      return;
    }

    if ((paramInt != 5) && (paramInt != 23) && (localObject != null))
    {
      this.pendingStyle = 32;
    }
    else
    {
      this.pendingStyle = 16;
    }
    this.yOffset = 4;
    this.indentSet = false;
    if ((paramInt != 5) && (paramInt != 23))
    {
      this.lineBreak = false;
    }
    else
    {
      this.lineBreak = true;
    }
  }

  private TextMeasurer selectFont(int paramInt1, int paramInt2)
  {
    if (paramInt2 == 16)
    {
      return BrowserUi.cellTable[paramInt1];
    }

    if (paramInt2 == 0)
    {
      return BrowserUi.cellTable[8 + paramInt1];
    }

    return BrowserUi.cellTable[16 + paramInt1];
  }

  private void parseColor(ObjectList paramList)
  {
    this.inlineColor = -1;

    for (int i = 0; (paramList != null) && (i < paramList.size()); i++) {
      Object localObject = paramList.get(i);

      if ((localObject instanceof ItemSpec))
        continue;
      if ((localObject instanceof TextRecord))
      {
        TextRecord localRecord = (TextRecord)localObject;

        if (TextRecord.getType(localRecord) == 20)
        {
          try
          {
            this.inlineColor = Integer.parseInt(TextRecord.getText(localRecord).substring(TextRecord.getText(localRecord).length() - 6), 16);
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

  private void readInputAttributes(ObjectList paramList)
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

    for (int i = 0; (paramList != null) && (i < paramList.size()); i++) {
      Object localObject = paramList.get(i);

      if ((localObject instanceof ItemSpec))
      {
        ItemSpec localRecord = (ItemSpec)localObject;

        if (ItemSpec.getStyle(localRecord) == 27)
        {
          this.inputType = ItemSpec.getSize(localRecord);
        }
        else if (ItemSpec.getStyle(localRecord) == 61)
        {
          this.width = ItemSpec.getSize(localRecord);
        }
        else if (ItemSpec.getStyle(localRecord) == 62)
        {
          this.height = ItemSpec.getSize(localRecord);
        }
        else if (ItemSpec.getStyle(localRecord) == 15)
        {
          this.checked = (ItemSpec.getSize(localRecord) > 0);
        }
        else if (ItemSpec.getStyle(localRecord) == 28)
        {
          this.disabled = (ItemSpec.getSize(localRecord) > 0);
        }
        else if (ItemSpec.getStyle(localRecord) == 66)
        {
          this.spacing = ItemSpec.getSize(localRecord);
        }
        else if (ItemSpec.getStyle(localRecord) == 68)
        {
          this.columns = ItemSpec.getSize(localRecord);
        }
        else if (ItemSpec.getStyle(localRecord) == 60)
        {
          this.size = ItemSpec.getSize(localRecord);
        }
      }
      else if ((localObject instanceof TextRecord))
      {
        TextRecord localRecord = (TextRecord)localObject;

        if (TextRecord.getType(localRecord) == 8)
        {
          this.value = TextRecord.getText(localRecord);
        }
        else if (TextRecord.getType(localRecord) == 9) {
          this.elementName = TextRecord.getText(localRecord);
        }
        else if (TextRecord.getType(localRecord) == 4)
        {
          this.actionUrl = TextRecord.getText(localRecord);
        }
        else if (TextRecord.getType(localRecord) == 3) {
          this.formName = TextRecord.getText(localRecord);
        }
      }
      else
      {
        throw ExceptionConstants.illegalArgument;
      }
    }
  }

  private void readStyleAttributes(ObjectList paramList)
  {
    this.inlineColor = -1;
    this.backgroundColor = -1;
    this.mode = -1;
    this.align = -1;
    this.verticalAlign = -1;

    for (int i = 0; (paramList != null) && (i < paramList.size()); i++) {
      Object localObject = paramList.get(i);

      if ((localObject instanceof ItemSpec))
      {
        ItemSpec localRecord = (ItemSpec)localObject;

        if (ItemSpec.getStyle(localRecord) == 35)
        {
          this.inlineColor = (ItemSpec.getSize(localRecord) & 0xFFFFFF);
        } else if (ItemSpec.getStyle(localRecord) == 3)
        {
          this.backgroundColor = (ItemSpec.getSize(localRecord) & 0xFFFFFF);
        }
        else if (ItemSpec.getStyle(localRecord) == 58)
        {
          this.mode = ItemSpec.getSize(localRecord);
        }
        else if (ItemSpec.getStyle(localRecord) == 43) {
          this.align = ItemSpec.getSize(localRecord);
        }
        else if (ItemSpec.getStyle(localRecord) == 50)
        {
          this.verticalAlign = ItemSpec.getSize(localRecord);
        }
      }
      else if ((localObject instanceof TextRecord))
      {
        TextRecord localRecord = (TextRecord)localObject;

        if (TextRecord.getType(localRecord) == 20)
        {
          try
          {
            this.inlineColor = Integer.parseInt(TextRecord.getText(localRecord).substring(TextRecord.getText(localRecord).length() - 6), 16);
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

    if ((b == 3) || (b == 56) || (b == 117))
    {
      ObjectList localList1 = readValueList();
      ObjectList localList2 = readValueList();
      boolean bool2 = true;
      for (int j = 0; j < localList1.size(); j++) {
        Object localObject1 = localList1.get(j);

        if ((localObject1 instanceof ItemSpec))
        {
          ItemSpec localRecord = (ItemSpec)localObject1;

          if ((ItemSpec.getStyle(localRecord) == 100) && (ItemSpec.getSize(localRecord) == 1))
          {
            bool2 = false;
            break;
          }
        }
      }

      String str = null;

      if (localList1.size() >= 2)
      {
        Object localObject2 = localList1.get(1);

        if (((localObject2 instanceof TextRecord)) && (TextRecord.getType((TextRecord)localObject2) == 95))
        {
          str = "http://" + this.host.imageHost + this.basePath + TextRecord.getText((TextRecord)localObject2);

          if (this.loader != null)
          {
            this.loader.addPage(-1, str, null);
          }
        }
      }

      StyleState localState = new StyleState(this, b, i, null);
      applyElement(localState, b, localList1, localList2);
      this.tokenStack.push(localState);

      for (int k = 0; k < i; k++) {
        parseToken();
      }

      if ((StyleState.hasLink(localState)) && (this.canvas != null)) {
        this.canvas.clearFloatingItem();
      }

      if ((StyleState.getListIndex(localState) >= 0) && (this.canvas != null)) {
        this.canvas.popScrollState();
      }

      this.tokenStack.pop();
      StyleState localState2 = (StyleState)this.tokenStack.peek();
      this.font = selectFont(StyleState.getFlags(localState2), StyleState.getFontStyle(localState2));
      this.textColor = StyleState.getColor(localState2);

      if (StyleState.getLinkIndex(localState2) >= 0)
      {
        this.defaultColor = StyleState.getLinkIndex(localState2);
      }
      else this.defaultColor = -1;

      this.targetName = StyleState.getHref(localState2);

      if ((this.url == null) && (str != null) && (this.loader != null) && (!this.loader.isEmpty()))
      {
        new Thread(this.loader).start();
      }

      if (this.paged)
      {
        int[] arrayOfInt = new int[1];

        if (listener != null) {
          listener.handle(this, 3, arrayOfInt);
        }

        if (this.pageList != null) {
          this.pageList.add(new Integer(arrayOfInt[0]));
        }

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

      if (bool2)
      {
        int m = readReversedInt(this.input);

        if ((m == 200) || (m == 210))
        {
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

  private void parseHeader(DataInputStream paramDataInputStream)
    throws IOException
  {
    if (this.stopped) {
      return;
    }
    byte b1 = paramDataInputStream.readByte();

    if (!profiling) bytesRead += 1;

    if (b1 != 1)
      throw new IllegalArgumentException("\u975e\u6cd5\u7684<header>\u6807\u7b7e");
    byte b2 = paramDataInputStream.readByte();

    if (!profiling) bytesRead += 1;
    readOptionalString();
    ObjectList localList1 = readValueList();
    readValueList();

    if (b2 != 1)
      throw new IllegalArgumentException("\u975e\u6cd5\u7684<header>\u6807\u7b7e");
    String str1 = null;
    String dummy = null;
    String text = null;
    String pageTitle = null;

    this.basePath = "";

    for (int i = 0; i < localList1.size(); i++) {
      Object localObject = localList1.get(i);

      if ((localObject instanceof TextRecord))
      {
        TextRecord localRecord = (TextRecord)localObject;

        if (TextRecord.getType(localRecord) == 96)
        {
          str1 = TextRecord.getText(localRecord);
        }
        else if (TextRecord.getType(localRecord) == 97)
        {
          text = TextRecord.getText(localRecord);
        }
        else if (TextRecord.getType(localRecord) == 98)
        {
          dummy = resolveBase(TextRecord.getText(localRecord));
        }
        else if (TextRecord.getType(localRecord) == 99)
        {
          this.basePath = TextRecord.getText(localRecord);
        }
        else if (TextRecord.getType(localRecord) == 93)
        {
          this.host.imageHost = TextRecord.getText(localRecord);
        }
        else if (TextRecord.getType(localRecord) == 14)
        {
          pageTitle = TextRecord.getText(localRecord);
        }
      }
    }

    if (this.canvas != null) {
      this.canvas.setMetadata(str1, text, dummy, pageTitle, null);
    }
    this.defaultTitle = text;
    this.defaultBase = dummy;
    this.defaultEncoding = pageTitle;

    if ((!this.stopped) && (listener != null))
    {
      listener.handle(this, 1, str1);
    }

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

  private void addPagination(boolean paramBoolean)
  {
    FormScreen localView = this.canvas != null ? this.canvas : this.fallbackCanvas;

    if (localView != null)
    {
      if (!paramBoolean)
      {
        localView.appendSpacer(100, 2, 12632256, 4);
      }

      if ((this.pageList != null) && (this.pageSize >= this.pageList.size() - 1))
      {
        localView.appendStringItem("\u041f\u0440\u0435\u0434.", BrowserUi.cell0x0, 255, 16, 4, "#@[pagination-prev]@#");
      }
      else if (this.pageSize > 0)
      {
        localView.appendStringItem("\u041f\u0440\u0435\u0434.", BrowserUi.cell0x0, 255, 16, 4, "#@[pagination-prev]@#");
        localView.appendStringItem("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439", BrowserUi.cell0x0, 255, 32, 8, "#@[pagination-next]@#");
      }
      else
      {
        localView.appendStringItem("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439", BrowserUi.cell0x0, 255, 32, 8, "#@[pagination-next]@#");
      }

      String[] arrayOfString1 = new String[1];
      String[] arrayOfString2 = new String[1];
      arrayOfString1[0] = Integer.toString(this.pageSize);
      arrayOfString2[0] = new StringBuffer().append("\u0421\u0435\u043a\u0446\u0438\u0438").append(Integer.toString(this.pageSize + 1)).append("\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430").toString();

      localView.beginLinkGroup(null, "#@[pagination-goto]@#");

      OptionMenu2 localSelect = localView.appendMultiChoice("#@[pagination-select]@#", arrayOfString1, arrayOfString2, null, 0, BrowserUi.cell0x0, 16, 4);

      if (paramBoolean)
        this.topPageSelect = localSelect;
      else {
        this.bottomPageSelect = localSelect;
      }
      localView.addLinkParameter("#@[pagination-select]@#", localSelect);

      ImageItem localButton = localView.appendChoiceGroup(4, "#@[pagination-go]@#", "Jump", null, BrowserUi.cell0x0, 0, 0, 2147483647, 32, 8);

      localView.addLinkParameter("#@[pagination-go]@#", localButton);
      localView.endLinkGroup();

      if (paramBoolean)
      {
        localView.appendSpacer(100, 2, 12632256, 4);
      }

      this.lineBreak = true;
    }
  }

  private void updatePagination()
  {
    if ((this.stopped) || (this.pageList == null) || (this.pageList.size() <= 0))
      return;
    int i = this.pageList.size();

    String[] arrayOfString1 = new String[i];
    String[] arrayOfString2 = new String[i];

    for (int j = 0; j < i; j++) {
      arrayOfString1[j] = Integer.toString(j);
      arrayOfString2[j] = new StringBuffer().append("\u0421\u0435\u043a\u0446\u0438\u0438").append(Integer.toString(j + 1)).append("\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430").toString();
    }

    if (this.topPageSelect != null)
    {
      this.topPageSelect.setItems(arrayOfString1, arrayOfString2, this.pageSize);
    }

    if (this.bottomPageSelect != null)
    {
      this.bottomPageSelect.setItems(arrayOfString1, arrayOfString2, this.pageSize);
    }

    if (i > 1)
    {
      FormScreen localView = this.canvas == null ? this.fallbackCanvas : this.canvas;

      if (localView != null)
        localView.lockInput();
    }
  }

  // reads a little-endian int
  static int readReversedInt(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i = paramDataInputStream.readInt();

    if (!profiling) bytesRead += 4;
    return (i & 0xFF) << 24 | ((i & 0xFF00) >>> 8 << 16 | (i & 0xFF0000) >>> 16 << 8 | (i & 0xFF000000) >>> 24);
  }

  static String readString(DataInputStream paramDataInputStream)
    throws IOException
  {
    String str = null;
    int i = readReversedInt(paramDataInputStream);

    if (i < 0)
    {
      throw new IOException("invalid string length: " + i);
    }
    byte[] arrayOfByte = readBytes(paramDataInputStream, i);

    if (!profiling) bytesRead += i;
    try
    {
      str = new String(arrayOfByte, "utf-8");
    }
    catch (Exception localException1)
    {
      try
      {
        str = new String(arrayOfByte, "gb2312");
      }
      catch (Exception localException2)
      {
        str = new String(arrayOfByte);
      }
    }

    return str;
  }

  // reads the given number of bytes, growing the buffer only as data arrives
  private static byte[] readBytes(DataInputStream paramDataInputStream, int paramInt)
    throws IOException
  {
    byte[] arrayOfByte = new byte[Math.min(paramInt, 4096)];

    if (paramInt <= arrayOfByte.length)
    {
      paramDataInputStream.readFully(arrayOfByte);
      return arrayOfByte;
    }

    ByteArrayOutputStream localOutput = new ByteArrayOutputStream(arrayOfByte.length);
    int i = paramInt;

    while (i > 0)
    {
      int j = Math.min(i, arrayOfByte.length);
      paramDataInputStream.readFully(arrayOfByte, 0, j);
      localOutput.write(arrayOfByte, 0, j);
      i -= j;
    }

    return localOutput.toByteArray();
  }

  private static String resolveBase(String paramString)
  {
    if ((null == paramString) || ("".equals(paramString)))
    {
      return "";
    }

    if (!paramString.startsWith("http://"))
    {
      return "";
    }

    String str = paramString.substring("http://".length());

    if (str.indexOf('?') > 0)
    {
      str = str.substring(0, str.indexOf('?'));
    }

    int i = str.lastIndexOf('/');

    if (i < 0)
    {
      return "http://" + str + "/";
    }

    return "http://" + str.substring(0, i) + "/";
  }

  public static boolean isNextLabel(String paramString)
  {
    if ((paramString.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439") == -1) && (paramString.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439") == -1) && (paramString.indexOf("\u0412 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u0440\u0430\u0437\u0434\u0435\u043b\u0435") == -1) && (paramString.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0433\u043b\u0430\u0432\u0430") == -1) && (paramString.indexOf("\u0412 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u0440\u0430\u0437\u0434\u0435\u043b\u0435") == -1) && (paramString.indexOf("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439") == -1) && (paramString.indexOf("\u041f\u043e\u0441\u043b\u0435 \u044d\u0442\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b") == -1) && (paramString.indexOf("\u041f\u043e\u0441\u043b\u0435 1") == -1))
    {
      return false;
    }
    return true;
  }

  public static boolean isPrevLabel(String paramString)
  {
    if ((paramString.indexOf("\u041f\u0440\u0435\u0434.") == -1) && (paramString.indexOf("\u041f\u0440\u0435\u0434.") == -1) && (paramString.indexOf("\u041d\u0430 \u043e\u0431\u0440\u0430\u0442\u043d\u043e\u043c.") == -1) && (paramString.indexOf("\u0412 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0439 \u0433\u043b\u0430\u0432\u0435") == -1) && (paramString.indexOf("\u0412 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u043c \u0440\u0430\u0437\u0434\u0435\u043b\u0435") == -1) && (paramString.indexOf("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0435 1") == -1) && (paramString.indexOf("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0439") == -1) && (paramString.indexOf("\u041d\u0430 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0443\u044e \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443") == -1))
    {
      return false;
    }
    return true;
  }

  static Stack getTokenStack(WmlPageParser paramWmlPageParser)
  {
    return paramWmlPageParser.tokenStack;
  }
}
