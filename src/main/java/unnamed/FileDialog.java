/*
 * Modal file browser over JSR-75 file connections: a path line, a scrollable list of roots,
 * directories and files, an optional file-name field, and three soft-key labels painted along the
 * bottom. open builds a single static instance, sizes it, animates it onto the screen, and dismiss
 * tears it down. The current location is held as directory segments in pathStack. reloadList turns
 * those segments into currentPath and refills the list. isLoaded handles key presses: it switches
 * between the list pane (1) and the name pane (2), enters and leaves directories, deletes entries
 * in menu mode, or reports a save to the listener with command 4010.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class FileDialog
  extends AbstractAnimatedWidget
  implements CommandListener2
{
  /**
   * Inset in pixels between the dialog edge and its children, and between stacked children;
   * setSize and the constructor both lay out from it.
   */
  private static int PADDING = 4;
  private static int SPACING = 4;
  
  BitmapImage dirIcon;
  BitmapImage dirIconDisabled;
  BitmapImage fileIcon;
  BitmapImage fileIconDisabled;
  
  /**
   * The one dialog currently open; open replaces it and dismiss clears it, whichever object
   * dismiss is called on.
   */
  private static FileDialog instance;
  
  private ScrollingText pathField;
  private ListContainer fileList;
  private ScrollBar scrollBar;
  private TextField nameField;
  
  /**
   * Path segments from the root downwards. The first is a root name without ":/", and later ones
   * are directory names as listed. An empty stack means the list shows the file-system roots.
   */
  private ObjectList pathStack;
  private String currentPath;
  private String fileMask;
  private String leftLabel;
  private String middleLabel;
  private String rightLabel;
  private boolean saveMode;
  private boolean dirsOnly;
  /**
   * Whether the focused pane is being operated (moving through the list or typing a name) rather
   * than just highlighted while up/down choose between panes.
   */
  private boolean editing;
  /**
   * True between the first and second left soft-key press when the target file exists; a second
   * press saves and the right key cancels.
   */
  private boolean confirmingOverwrite;
  /**
   * Caller-supplied value that open stores and getResult hands back, so a listener can tell which
   * request this dialog answers.
   */
  private int result;
  
  /**
   * 1 for the file list, 2 for the name field; setFocusedPane refuses 2 when there is no name
   * field.
   */
  private int focusedPane;
  private Shaker confirmPopup;
  
  private String parentDirName = "..";
  private String pathSeparatorText = "/";
  private char pathSeparator = 47;
  
  private String emptyText = "";
  private String hint = "";
  private String title = null;
  private boolean autoClose = true;
  
  private boolean menuMode = false;
  private ConfirmPopup deleteMenu = null;
  private ObjectList history = null;
  
  public ObjectList getHistory()
  {
    return this.history;
  }
  
  /**
   * In menu mode, shows the delete label only when an entry other than ".." is selected below a
   * root, and the open label only when that entry is a directory. Called after each selection move
   * so the soft keys match the highlighted row.
   */
  public void applyAnchor()
  {
    if (this.menuMode)
    {
      boolean isLeftDelete = false;
      if ((this.editing) && (1 == this.focusedPane) && (this.fileList.getComponentCount() > 0) && (this.fileList.getSelectedIndex() >= 0))
      {
        TitleItem titleItem = (TitleItem)this.fileList.getComponent(this.fileList.getSelectedIndex());
        // The pathStack check keeps delete off the roots list, where entries are drives rather
        // than files.
        if ((null != titleItem) && (null != titleItem.url) && (this.pathStack.size() > 0) && (!titleItem.url.equals("..")))
        {
          isLeftDelete = true;
          this.leftLabel = "Удалить";
        }
        if ((null != titleItem) && (titleItem.bracketed)) {
          this.middleLabel = "Открыть";
        } else {
          this.middleLabel = "";
        }
      }
      // Any case that did not qualify above clears the left label, so a stale delete label never
      // survives a move onto ".." or a root.
      if (!isLeftDelete) {
        this.leftLabel = "";
      }
    }
  }
  
  private FileDialog(String title, int w, int h, boolean saveMode, boolean dirsOnly, boolean autoClose, boolean menuMode, boolean withNameField, String startPath, String currentFilename, String fileMask, ObjectList history)
  {
    // Layout below works in dialog-local coordinates; open positions the dialog itself on screen.
    super(1, 0, 0, w, h, true);
    
    this.title = title;
    this.saveMode = saveMode;
    this.dirsOnly = dirsOnly;
    this.fileMask = fileMask;
    
    this.dirIcon = BitmapImage.loadFromPath("/icon/general/filedlg_dir.png");
    // Each faded icon is a rendered copy at alpha 100; the following setAlpha(255) puts the
    // original back to fully opaque.
    this.dirIconDisabled = this.dirIcon.setAlpha(100).render();
    this.dirIcon.setAlpha(255);
    this.fileIcon = BitmapImage.loadFromPath("/icon/general/filedlg_file.png");
    this.fileIconDisabled = this.fileIcon.setAlpha(100).render();
    this.fileIcon.setAlpha(255);
    
    int cursorY = PADDING;
    // The list must end above the bottom row that paint uses for the soft-key labels, which is one
    // text line plus padding on each side.
    int listBottom = h - PADDING - BrowserUi.cell0x8.lineHeight() - PADDING;
    
    // When a title is present, the path line moves down by one text line plus padding, because
    // paint draws the title at the top.
    this.pathField = new ScrollingText(2, PADDING, PADDING + ((this.title != null) && (this.title.length() > 0) ? BrowserUi.cell0x8.lineHeight() + PADDING : 0), w - PADDING - PADDING, BrowserUi.cell0x8.lineHeight(), true, "", null, null, BrowserUi.cell0x8, 0, 2, 0, 0, 2);
    this.pathField.setPaintColor(16777215);
    if (withNameField)
    {
      this.nameField = new TextField(1, w - PADDING - PADDING, 24, currentFilename, BrowserUi.cell0x8, 255, 0, false, 0);
      this.nameField.setEventHandler(this);
      this.nameField.setTextColor(16777215);
      this.nameField.x = PADDING;
      this.nameField.y = (listBottom - this.nameField.getHeight());
      this.nameField.setBackgroundHidden(true);
      this.nameField.setClearButtonColors(15921906, 10526880);
      this.nameField.setClearIconColor(10526880);
      this.nameField.scrollToCursor(16777215);
      
      // The name field sits just above the label row, so the list's bottom edge moves up by its
      // height plus a gap.
      listBottom = listBottom - this.nameField.getHeight() - PADDING;
    }
    cursorY = this.pathField.y + this.pathField.getHeight() + PADDING;
    this.fileList = new ListContainer(PADDING, cursorY, w - PADDING - PADDING, listBottom - cursorY, false, true, 1);
    this.fileList.setEventHandler(this);
    this.fileList.setPadding(0, 20, 20, 2, 2);
    this.scrollBar = new ScrollBar(w - 14, this.fileList.y, BrowserUi.scrollbarTop.getSourceWidth(), this.fileList.getHeight(), false, BrowserUi.scrollbarTop, BrowserUi.scrollbarBottom, BrowserUi.scrollbarMiddle);
    this.scrollBar.setEnabled(false);
    
    addComponent(this.pathField);
    addComponent(this.fileList);
    addComponent(this.scrollBar);
    if (this.nameField != null) {
      addComponent(this.nameField);
    }
    this.pathStack = new ObjectList();
    if (startPath.startsWith("file:///")) {
      startPath = startPath.substring(8);
    }
    setPath(startPath);
    
    this.autoClose = autoClose;
    this.menuMode = menuMode;
    this.history = history;
  }
  
  /**
   * Dialog size is the screen width minus 20 by 70% of the screen height. Both branches build a
   * new dialog. When one is already showing, its listener is detached first, so the replaced
   * dialog can no longer send commands to the old listener.
   */
  public static FileDialog open(String title, CommandListener2 listener, boolean saveMode, boolean dirsOnly, boolean autoClose, boolean menuMode, boolean withNameField, String startPath, String currentFilename, String fileMask, int result, ObjectList history)
  {
    if ((null != instance) && (instance.isShown()))
    {
      instance.setEventHandler(null);
      
      instance = null;
      
      instance = new FileDialog(title, DisplayManager.getWidth() - 20, DisplayManager.getHeight() * 7 / 10, saveMode, dirsOnly, autoClose, menuMode, withNameField, startPath, currentFilename, fileMask, history);
      instance.setEventHandler(listener);
    }
    else
    {
      instance = null;
      instance = new FileDialog(title, DisplayManager.getWidth() - 20, DisplayManager.getHeight() * 7 / 10, saveMode, dirsOnly, autoClose, menuMode, withNameField, startPath, currentFilename, fileMask, history);
      instance.setEventHandler(listener);
    }
    instance.result = result;
    
    // Horizontal offset centres the dialog, and vertical offset leaves 10 pixels below it. These
    // are passed to the show effect before the dialog is attached to the screen.
    int[] insets = { (DisplayManager.getWidth() - instance.getWidth()) / 2, DisplayManager.getHeight() - instance.getHeight() - 10, 4132 };
    instance.startShowEffect(4098, insets);
    instance.attachTo(DisplayManager.getScreen(), false, false);
    
    return instance;
  }
  
  public static FileDialog getInstance()
  {
    return instance;
  }
  
  public int getResult()
  {
    return this.result;
  }
  
  public boolean isSaveMode()
  {
    return this.saveMode;
  }
  
  /**
   * Works on the static instance rather than this. It first stops any delete confirmation that is
   * still animating, then detaches the listener before hiding so no further commands reach it. An
   * instance that was never attached to a container is only forgotten, not hidden.
   */
  public void dismiss()
  {
    if (instance != null)
    {
      if ((null != instance.deleteMenu) && (!instance.deleteMenu.isIdle()))
      {
        instance.deleteMenu.setEventHandler(null);
        instance.deleteMenu.finishHiding();
      }
      instance.deleteMenu = null;
      if (instance.container != null)
      {
        instance.setEventHandler(null);
        instance.startHideEffect(4113, null);
        instance.finishHiding();
      }
      instance = null;
    }
  }
  
  public String getFullPath()
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append("file:///" + (this.currentPath.startsWith("file:///") ? this.currentPath.substring(8) : this.currentPath));
    if (this.nameField != null) {
      sb.append(this.nameField.getText());
    }
    return sb.toString();
  }
  
  /**
   * Main key handler; it always returns true, so every key is consumed by the dialog while it is
   * open.
   */
  public boolean isLoaded(int key)
  {
    int action = BrowserUtils.translateKey(key);
    if ((this.nameField != null) && (this.nameField.isActive()) && (key != Platform.softKeyRight))
    {
      // in portrait the number-pad direction keys are remapped
      if (!DisplayManager.isLandscape())
      {
        if (key == 50) {
          key = 54;
        } else if (key == 52) {
          key = 50;
        } else if (key == 54) {
          key = 56;
        } else if (key == 56) {
          key = 52;
        }
      }
      // Keys the active name field does not consume (other than the right soft key, which falls
      // through to the cases below) end typing and return focus to the name pane without edit
      // mode.
      if (this.nameField.isLoaded(key)) {
        return true;
      }
      setFocusedPane(2, false);
      return true;
    }
    if (this.menuMode)
    {
      if (Platform.softKeyLeft == key)
      {
        // A non-empty left label here means applyAnchor found a deletable entry. Any previous
        // confirmation is stopped before a new one is created, and its answer arrives in
        // commandAction2 with command 258.
        if ((this.editing) && (1 == this.focusedPane) && (this.leftLabel.length() > 0))
        {
          if ((null != this.deleteMenu) && (!this.deleteMenu.isIdle()))
          {
            this.deleteMenu.setEventHandler(null);
            this.deleteMenu.finishHiding();
          }
          this.deleteMenu = null;
          this.deleteMenu = ConfirmPopup.create("", 1, "Удалить", 2, "Отмена", 2, this, "", false, 108, -1);
        }
      }
      else if (Platform.softKeyRight == key)
      {
        finishHiding();
        dismiss();
      }
      else if ((1 == action) || (6 == action))
      {
        if ((this.editing) && (1 == this.focusedPane))
        {
          this.fileList.moveSelection(6 == action);
          applyAnchor();
        }
      }
      else if (8 == action) {
        if (this.editing)
        {
          if ((1 == this.focusedPane) && (this.fileList.getComponentCount() > 0) && (this.fileList.getSelectedIndex() >= 0))
          {
            TitleItem titleItem = (TitleItem)this.fileList.getComponent(this.fileList.getSelectedIndex());
            if ((null != titleItem) && (titleItem.bracketed))
            {
              // The ".." row is only added when pathStack is non-empty, so removing its last
              // element here is always valid.
              if (titleItem.url.equals(".."))
              {
                String lastDir = (String)this.pathStack.get(this.pathStack.size() - 1);
                this.pathStack.removeAt(this.pathStack.size() - 1);
              }
              else
              {
                // Directory names from FileConnection.list end with a separator, which reloadList
                // relies on when it joins segments.
                String path = titleItem.url;
                this.pathStack.add(path);
              }
              reloadList();
            }
          }
        }
        else {
          setFocusedPane(this.focusedPane, true);
        }
      }
    }
    else if (key == Platform.softKeyLeft)
    {
      // In edit mode with a name field, the left key only leaves edit mode; saving is done from
      // the non-edit state or when there is no name field.
      if (this.editing)
      {
        if (null == this.nameField)
        {
          // The first press on an existing file switches to the overwrite question and shakes the
          // dialog. The second press finds confirmingOverwrite set and falls through to the save
          // branch.
          if ((this.saveMode) && (!this.confirmingOverwrite) && (fileExists()))
          {
            this.confirmingOverwrite = true;
            this.pathField.setText("Перезаписать файл?");
            this.leftLabel = "Сохран.";
            this.middleLabel = "";
            this.rightLabel = "Отмена";
            
            setTransition(null);
            this.confirmPopup = new Shaker(1, this.x, this.y, 8, 2, 0);
            setTransition(this.confirmPopup);
          }
          else
          {
            if (this.eventHandler != null) {
              // Command 4010 tells the listener to read getFullPath and getResult; the dialog
              // hides itself right after.
              this.eventHandler.commandAction2(this, 4010, null, 0);
            }
            finishHiding();
            dismiss();
          }
        }
        else {
          setFocusedPane(this.focusedPane, false);
        }
      }
      else if ((this.saveMode) && (!this.confirmingOverwrite) && (fileExists()))
      {
        this.confirmingOverwrite = true;
        this.pathField.setText("Перезаписать файл?");
        this.leftLabel = "Сохран.";
        this.middleLabel = "";
        this.rightLabel = "Отмена";
        
        setTransition(null);
        this.confirmPopup = null;
        this.confirmPopup = new Shaker(1, this.x, this.y, 8, 2, 0);
        setTransition(this.confirmPopup);
      }
      else
      {
        if (this.eventHandler != null) {
          this.eventHandler.commandAction2(this, 4010, null, 0);
        }
        finishHiding();
        dismiss();
      }
    }
    else if (key == Platform.softKeyRight)
    {
      // Cancelling the overwrite question restores the path line and the normal non-edit labels
      // but keeps the current focus.
      if (this.confirmingOverwrite)
      {
        this.confirmingOverwrite = false;
        this.pathField.setText(this.currentPath.startsWith("file:///") ? this.currentPath.substring(8) : this.currentPath);
        this.leftLabel = "Сохран.";
        this.middleLabel = "Изменить";
        this.rightLabel = "Закрыть";
      }
      else if ((this.editing) && (null != this.nameField))
      {
        setFocusedPane(this.focusedPane, false);
      }
      else
      {
        finishHiding();
        dismiss();
      }
    }
    else if ((!this.confirmingOverwrite) && ((action == 1) || (action == 6)))
    {
      if (this.editing) {
        if (this.focusedPane == 1) {
          this.fileList.moveSelection(action == 6);
        }
      }
      else
      {
        setFocusedPane(action == 6 ? 2 : 1, this.editing);
      }
    }
    else if ((!this.confirmingOverwrite) && (action == 8)) {
      if (this.editing)
      {
        if (this.focusedPane == 1)
        {
          if (this.fileList.getComponentCount() > 0)
          {
            TitleItem titleItem = (TitleItem)this.fileList.getComponent(this.fileList.getSelectedIndex());
            String path;
            // A directory row is entered, or ".." pops one level. A file row only copies its name
            // into the name field, so the user can save over it.
            if (titleItem.bracketed)
            {
              if (titleItem.url.equals(".."))
              {
                String lastDir = (String)this.pathStack.get(this.pathStack.size() - 1);
                this.pathStack.removeAt(this.pathStack.size() - 1);
                lastDir = null;
              }
              else
              {
                path = titleItem.url;
                this.pathStack.add(path);
              }
              reloadList();
            }
            else if (this.nameField != null)
            {
              this.nameField.setText(titleItem.url);
            }
          }
        }
        else if ((this.focusedPane == 2) && (null != this.nameField)) {
          setFocusedPane(this.focusedPane, false);
        }
      }
      else {
        setFocusedPane(this.focusedPane, true);
      }
    }
    return true;
  }
  
  /**
   * Reports every key as handled.
   */
  public boolean isPending(int key)
  {
    return true;
  }
  
  /**
   * Delegates to isLoaded so both entry points share one key handler.
   */
  public boolean isFailed(int key)
  {
    return isLoaded(key);
  }
  
  /**
   * Repeats the constructor layout for a new size. It resizes every list row to the list width
   * minus 4, recomputes the scroll range, and re-centres the dialog on the screen.
   */
  public void setSize(int w, int h)
  {
    super.setSize(w, h);
    
    int cursorY = PADDING;
    int listBottom = h - PADDING - BrowserUi.cell0x8.lineHeight() - PADDING;
    if (this.pathField != null) {
      this.pathField.setSize(w - PADDING - PADDING, this.pathField.getHeight());
    }
    if (this.nameField != null)
    {
      this.nameField.setSize(w - PADDING - PADDING, this.nameField.getHeight());
      this.nameField.y = (listBottom - this.nameField.getHeight());
      // An active name field is deactivated but kept in editing state, so it picks up the new
      // geometry without losing the text being typed.
      if (this.nameField.isActive())
      {
        this.nameField.setActive(false);
        this.nameField.setEditing(true, false, false);
      }
      listBottom = listBottom - this.nameField.getHeight() - PADDING;
    }
    cursorY = this.pathField.y + this.pathField.getHeight() + PADDING;
    if (this.fileList != null)
    {
      this.fileList.setSize(w - PADDING - PADDING, listBottom - cursorY);
      for (int i = 0; i < this.fileList.getComponentCount(); i++)
      {
        TitleItem titleItem = (TitleItem)this.fileList.getComponent(i);
        titleItem.setSize(this.fileList.getWidth() - 4, titleItem.getHeight());
      }
    }
    if (this.scrollBar != null)
    {
      this.scrollBar.x = (w - 14);
      this.scrollBar.y = this.fileList.y;
      this.scrollBar.setSize(this.scrollBar.getWidth(), this.fileList.getHeight());
      
      int contentHeight = this.fileList.getContentSize();
      // When everything fits, the thumb fills the whole bar. Otherwise the thumb is scaled:
      // content 400, list 200 and bar 200 give a range of 200 and a thumb of 200*200/400 = 100.
      if (contentHeight <= this.fileList.getHeight())
      {
        this.scrollBar.setRange(this.scrollBar.getHeight(), this.scrollBar.getHeight(), 0);
      }
      else
      {
        this.scrollBar.setRange(contentHeight - this.fileList.getHeight(), this.fileList.getHeight() * this.scrollBar.getHeight() / contentHeight, 0);
      }
    }
    this.x = ((DisplayManager.getWidth() - instance.getWidth()) / 2);
    this.y = (DisplayManager.getHeight() - instance.getHeight() - 10);
  }
  
  /**
   * The frame and background are painted first and the children over them. The title and soft-key
   * labels are drawn last so they stay on top.
   */
  protected void paint(GraphicsContext g)
  {
    BrowserUtils.drawFrame(g, 0, 0, this.width, this.height, false, BrowserUi.labelBorderFrames, 100);
    g.setColor(0);
    g.fillRoundRect(-2, -2, this.width + 4, this.height + 4, 4, 4);
    
    paintChildren(g);
    
    int padding = 4;
    g.setColor(16777215);
    if ((this.title != null) && (this.title.length() > 0)) {
      BrowserUi.cell0x8.drawString2(g, this.title, this.width / 2, padding, 17);
    }
    BrowserUi.cell0x8.drawString2(g, this.leftLabel, padding, this.height - padding - BrowserUi.cell0x8.lineHeight(), 20);
    BrowserUi.cell0x8.drawString2(g, this.middleLabel, this.width / 2, this.height - padding - BrowserUi.cell0x8.lineHeight(), 17);
    BrowserUi.cell0x8.drawString2(g, this.rightLabel, this.width - padding, this.height - padding - BrowserUi.cell0x8.lineHeight(), 24);
  }
  
  /**
   * Runs the full reset when the dialog is shown. It fills the list, focuses pane 1, and puts it
   * in edit mode right away in menu mode or when there is no name field to move to. It then drops
   * any pending overwrite question and selects the first row.
   */
  protected boolean needsReload()
  {
    reloadList();
    applyAnchor();
    this.middleLabel = "Изменить";
    setFocusedPane(1, (this.menuMode) || (null == this.nameField));
    this.confirmingOverwrite = false;
    if ((this.focusedPane == 1) && (this.fileList != null) && (this.fileList.getComponentCount() > 0)) {
      this.fileList.setSelectedIndex(0);
    }
    return false;
  }
  
  protected void paintBase(GraphicsContext g) {}
  
  protected void layoutContent() {}
  
  protected void onShow() {}
  
  protected void onHide() {}
  
  /**
   * Stores the path, creates the directory if it is missing or not a directory (errors ignored),
   * then fills pathStack from its segments. Segments are found by splitting on character code 47,
   * working from the end towards the start.
   */
  public void setPath(String newPath)
  {
    this.pathField.setText(newPath.startsWith("file:///") ? newPath.substring(8) : newPath);
    this.currentPath = newPath;
    try
    {
      FileConnection fc = (FileConnection)Connector.open("file:///" + newPath);
      if ((!fc.exists()) || (!fc.isDirectory())) {
        fc.mkdir();
      }
      fc.close();
    }
    catch (Exception exception) {}
    int nextSlash;
    // Each pass cuts at the last separator and prepends the segment before it. The text after the
    // final separator is dropped, so a directory path is expected to end with one. Tracing
    // "E:/Music/" gives "Music", then "E", so pathStack becomes ["E","Music"]. Empty segments
    // between two separators are skipped.
    for (int lastSlash = newPath.lastIndexOf(47); lastSlash > 0; lastSlash = nextSlash)
    {
      newPath = newPath.substring(0, lastSlash);
      nextSlash = newPath.lastIndexOf(47);
      if (nextSlash < newPath.length() - 1)
      {
        Object dirEntry = null;
        String dirName;
        if (nextSlash >= 0) {
          dirName = newPath.substring(nextSlash + 1);
        } else {
          // The first segment keeps only its first character, matching reloadList, which adds ":/"
          // back after a root name.
          dirName = newPath.substring(0, 1);
        }
        this.pathStack.insert(dirName, 0);
      }
    }
  }
  
  /**
   * Sets focus and edit state and recolours both borders, then rewrites the three soft-key labels.
   * Edit mode of pane 1 gives list labels, edit mode of pane 2 gives the rename/new-folder hint,
   * and any non-edit state gets the default save/change/close set (no save in menu mode).
   */
  public void setFocusedPane(int pane, boolean editMode)
  {
    if ((this.nameField == null) && (pane == 2)) {
      return;
    }
    this.focusedPane = pane;
    this.editing = editMode;
    if (pane == 1)
    {
      this.fileList.setBorder(1, editMode ? 12632256 : 8421504);
      if (this.nameField != null) {
        this.nameField.setBorder(1, 3158064);
      }
      if (editMode)
      {
        // In edit mode the middle key offers "open" only for a directory row. This reads the row
        // at the current selection, so the list is expected to have one selected.
        TitleItem titleItem = (TitleItem)this.fileList.getItems().get(this.fileList.getSelectedIndex());
        if ((null != titleItem) && (titleItem.bracketed)) {
          this.middleLabel = "Открыть";
        } else {
          this.middleLabel = "";
        }
        if (this.menuMode) {
          this.leftLabel = "";
        } else if (null == this.nameField) {
          this.leftLabel = "Сохран.";
        }
        if ((!this.menuMode) && (null != this.nameField)) {
          this.rightLabel = "Отмена";
        } else {
          this.rightLabel = "Закрыть";
        }
      }
    }
    else if (pane == 2)
    {
      this.fileList.setBorder(1, 3158064);
      if (this.nameField != null)
      {
        this.nameField.setBorder(1, editMode ? 12632256 : 8421504);
        if (!editMode)
        {
          if (this.nameField.isActive()) {
            this.nameField.setActive(false);
          }
        }
        else {
          // Activating the field hands keys to it; isLoaded forwards input there until the field
          // stops consuming keys.
          this.nameField.setActive(true);
        }
      }
      if (editMode)
      {
        this.leftLabel = "";
        this.middleLabel = "";
        this.rightLabel = "Изм. имя/ Созд. папку";
      }
    }
    if (!editMode)
    {
      if (this.menuMode) {
        this.leftLabel = "";
      } else {
        this.leftLabel = "Сохран.";
      }
      this.middleLabel = "Изменить";
      this.rightLabel = "Закрыть";
    }
  }
  
  /**
   * The list's event handler is detached while rows are removed and restored afterwards, so
   * removals do not reach commandAction2 and move the scroll bar mid-rebuild.
   */
  public void clearList()
  {
    CommandListener2 handler = this.fileList.getEventHandler();
    this.fileList.setEventHandler(null);
    if (this.fileList != null) {
      while (this.fileList.getComponentCount() > 0)
      {
        TitleItem titleItem = (TitleItem)this.fileList.getComponent(0);
        this.fileList.removeComponent(titleItem);
        titleItem = null;
      }
    }
    this.fileList.removeAll();
    
    this.fileList.setEventHandler(handler);
  }
  
  /**
   * Any command first stops the refresh timer if it is running. Commands are then routed by
   * source: the name field, the file list's scroll notifications, or the answer from the delete
   * confirmation.
   */
  public void commandAction2(Widget source, int commandId, Object param, int index)
  {
    if (BrowserUtils.isTimerRunning()) {
      BrowserUtils.setRefreshTimer(false);
    }
    if (source == this.nameField)
    {
      if (commandId == 515) {
        setFocusedPane(this.focusedPane, false);
      }
    }
    else if (source == this.fileList)
    {
      if (commandId == 261)
      {
        this.scrollBar.resetAnimation();
        if (index >= 0) {
          this.scrollBar.updateThumb(index);
        }
      }
      else if (commandId == 260)
      {
        this.scrollBar.setAnimating(true);
      }
      else if (commandId == 16385)
      {
        // Scroll range is recomputed from the live content size and the current scroll position,
        // so the thumb follows the list after its content changes.
        this.scrollBar.setRange(this.fileList.getContentSize() - this.fileList.getHeight(), this.scrollBar.getHeight() * this.fileList.getHeight() / this.fileList.getContentSize(), this.fileList.getScrollPosition());
      }
    }
    else if ((null != this.deleteMenu) && (source == this.deleteMenu) && (commandId == 258))
    {
      // Choice 1 deletes the selected entry using the current URL plus the row name, then removes
      // the row. The JSR-75 delete fails on a non-empty directory, which the catch reports with
      // the not-empty message for directory rows. The popup reference is cleared after any answer.
      if (this.deleteMenu.applyAnchor() == 1)
      {
        if ((this.fileList.getComponentCount() > 0) && (this.fileList.getSelectedIndex() >= 0))
        {
          TitleItem titleItem = (TitleItem)this.fileList.getComponent(this.fileList.getSelectedIndex());
          if (null != titleItem)
          {
            String path = this.currentPath;
            if ((null != path) && (null != titleItem.url))
            {
              String warning = "Будет удал. одноимен файл!";
              String emptyMsg = "Каталог не пуст!";
              
              String fullFilename = path + titleItem.url;
              try
              {
                FileConnection fconn = (FileConnection)Connector.open(fullFilename, 3);
                if ((null != fconn) && (fconn.isOpen()))
                {
                  fconn.delete();
                  fconn.close();
                }
                this.fileList.removeComponent(titleItem);
                titleItem = null;
              }
              catch (Exception exc)
              {
                InfoPopup.show(titleItem.bracketed ? emptyMsg : warning);
              }
            }
          }
        }
      }
      this.deleteMenu = null;
    }
  }
  
  /**
   * Rebuilds the list. An empty pathStack lists the roots with ":/" removed, so "E:/" shows as
   * "E". Otherwise it builds currentPath from the stack, adds a ".." row, and lists the directory
   * through the file mask.
   */
  public void reloadList()
  {
    clearList();
    if (this.pathStack.size() == 0) {
      try
      {
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements())
        {
          String rootName = (String)e.nextElement();
          if (rootName.endsWith(":/")) {
            rootName = rootName.substring(0, rootName.length() - 2);
          }
          TitleItem titleItem = new TitleItem(this, rootName, true, this.fileList.getWidth() - 4, BrowserUi.cell0x8, this);
          this.fileList.addComponent(titleItem);
        }
      }
      catch (Throwable e) {}
    } else {
      this.currentPath = "file:///";
      for (int stackIndex = 0; stackIndex < this.pathStack.size(); stackIndex++)
      {
        String pathElement = (String)this.pathStack.get(stackIndex);
        
        this.currentPath = (this.currentPath + pathElement);
        if ((stackIndex == 0) && (!pathElement.endsWith("/"))) {
          this.currentPath += ":";
        }
        if (!pathElement.endsWith("/")) {
          this.currentPath += "/";
        }
      }
      TitleItem titleItem = new TitleItem(this, "..", true, this.fileList.getWidth() - 4, BrowserUi.cell0x8, this);
      this.fileList.addComponent(titleItem);
      try
      {
        // Opened in Connector.READ mode; a missing path, or one that is not a directory, leaves
        // only the ".." row and skips the scroll-range update below.
        FileConnection fc = (FileConnection)Connector.open(this.currentPath, 1);
        if ((!fc.exists()) || (!fc.isDirectory()))
        {
          fc.close();
          return;
        }
        // A null or empty mask lists everything with "*"; the false argument leaves hidden files
        // out.
        Enumeration e = fc.list(this.fileMask == null ? "*" : this.fileMask.length() == 0 ? "*" : this.fileMask, false);
        while (e.hasMoreElements())
        {
          String file = (String)e.nextElement();
          FileConnection fc2 = null;
          boolean isDir = false;
          try
          {
            // Each entry is opened separately to test whether it is a directory; if that probe
            // fails, the entry is treated as a file.
            fc2 = (FileConnection)Connector.open(this.currentPath + file, 1);
            if (fc2.isDirectory()) {
              isDir = true;
            }
            fc2.close();
          }
          catch (Exception exception) {}finally { fc2 = null; }
          // In directories-only mode, file entries are left out entirely rather than shown
          // disabled.
          if (this.dirsOnly)
          {
            if (isDir)
            {
              titleItem = new TitleItem(this, file, true, this.fileList.getWidth() - 4, BrowserUi.cell0x8, this);
              this.fileList.addComponent(titleItem);
            }
          }
          else
          {
            titleItem = new TitleItem(this, file, isDir, this.fileList.getWidth() - 4, BrowserUi.cell0x8, this);
            this.fileList.addComponent(titleItem);
          }
        }
        this.pathField.setText(this.currentPath.startsWith("file:///") ? this.currentPath.substring(8) : this.currentPath);
        fc.close();
      }
      catch (Exception exception) {}
    }
    if (this.fileList.getComponentCount() > 0)
    {
      this.fileList.setSelectedIndex(0);
    }
    int contentHeight = this.fileList.getContentSize();
    // A list shorter than its view gets a full-height thumb; a longer one gets a thumb scaled by
    // view height over content height.
    this.scrollBar.setRange(contentHeight - this.fileList.getHeight(), contentHeight < this.fileList.getHeight() ? this.scrollBar.getHeight() : this.fileList.getHeight() * this.scrollBar.getHeight() / contentHeight, 0);
  }
  
  /**
   * True only when getFullPath names an existing non-directory. Any failure to open or query the
   * path counts as "does not exist", which lets the save go ahead without the overwrite question.
   */
  private boolean fileExists()
  {
    boolean result = false;
    FileConnection fc = null;
    String fileName = getFullPath();
    try
    {
      fc = (FileConnection)Connector.open(fileName, 1);
      if ((fc.exists()) && (!fc.isDirectory())) {
        result = true;
      }
      fc.close();
      fc = null;
    }
    catch (Exception exception) {}
    return result;
  }
  
  /**
   * Lets other classes in the package lay out with the same inset as the dialog.
   */
  static int getPadding()
  {
    return PADDING;
  }
}
