/*
 * Keeps one shared download manager that owns the live DownloadTask objects and a newest-first
 * history of ItemInfo records, and stores both in record stores. getInstance builds it, loads the
 * stored settings and history, then replaces the directory, slice length and history limit with
 * values from BrowserSettings. addDownload creates a task, starts it or queues it so that at most
 * one runs at a time, and links it to a history record keyed by URL. Task callbacks refresh that
 * record, notify the CommandListener3 listener and call startQueued. In each record, title holds
 * the source URL, url the referrer, summary the file path, kind the percent done, timestamp the
 * total length and size the downloaded bytes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class DownloadManager {
  /**
   * Created lazily by getInstance and assigned nowhere else.
   */
  private static DownloadManager instance = null;
  
  /**
   * Live DownloadTask objects, paused or running; onTaskComplete removes a task once it is done.
   */
  private Vector tasks;
  
  /**
   * History of ItemInfo records with the newest inserted at index 0; saveList writes only the
   * first historyLimit of them.
   */
  private Vector records;
  
  private String directory;
  
  public static String downloadDir;
  
  public static String settingsPath;
  
  public static String tasksPath;
  
  /**
   * Bytes per request slice passed to each new DownloadTask. The default is 204800, and
   * getInstance overrides it with profile.maxSize * 1024, so 200 gives 204800.
   */
  private int sliceLength;
  
  private final int connectionsPerDownload = 1;
  
  private final int maxDownloads = 1;
  
  /**
   * A user-set folder is used only when networkType is 2 or more and the folder is non-empty. A
   * missing trailing slash is added to the setting itself, so /dl becomes /dl/. Otherwise
   * downloads go to storageRoot + downloads/.
   */
  public static void initPaths() {
    if (BrowserSettings.networkType >= 2 && BrowserSettings.downloadDir != null && BrowserSettings.downloadDir.length() > 0) {
      if (!BrowserSettings.downloadDir.endsWith("/"))
        BrowserSettings.downloadDir = String.valueOf(BrowserSettings.downloadDir) + "/"; 
      downloadDir = BrowserSettings.downloadDir;
    } else {
      downloadDir = String.valueOf(String.valueOf(String.valueOf(BrowserSettings.storageRoot))) + "downloads/";
    } 
    settingsPath = String.valueOf(String.valueOf(String.valueOf(BrowserSettings.storageRoot))) + "xdownloadsettings.cfg";
    tasksPath = String.valueOf(String.valueOf(String.valueOf(BrowserSettings.storageRoot))) + "xdownloadtasks.cfg";
  }
  
  private int historyLimit;
  
  CommandListener3 listener;
  
  public void setListener(CommandListener3 l) {
    listener = l;
  }
  
  /**
   * Returns -1 when the history is empty, so loops written as i <= getLastIndex() run zero times.
   */
  public int getLastIndex() {
    return records.size() - 1;
  }
  
  /**
   * Returns null for an index past the end; a negative index still reaches elementAt and throws.
   */
  public ItemInfo getRecord(int index) {
    ItemInfo record = (records.size() > index) ? (ItemInfo)records.elementAt(index) : null;
    return record;
  }
  
  /**
   * Titles are gathered first because removeDownload takes entries out of records, which would
   * shift indexes during a direct loop. kind holds the percent done, so 100 or more marks a
   * finished download.
   */
  public void removeFinished(boolean bDelete) {
    Vector titles = new Vector();
    for (int i = 0; i <= getLastIndex(); i++) {
      if (getRecord(i).kind >= 100)
        titles.addElement(getRecord(i).title); 
    } 
    for (int x = 0; x < titles.size(); x++)
      removeDownload(titles.elementAt(x).toString(), bDelete); 
  }
  
  /**
   * Uses the same two-pass removal as removeFinished, for records below 100 percent.
   */
  public void removeActive(boolean bDelete) {
    Vector titles = new Vector();
    for (int i = 0; i <= getLastIndex(); i++) {
      if (getRecord(i).kind < 100)
        titles.addElement(getRecord(i).title); 
    } 
    for (int x = 0; x < titles.size(); x++)
      removeDownload(titles.elementAt(x).toString(), bDelete); 
  }
  
  /**
   * Rebuilds a download from its record: it removes the download, deleting any partial file, and
   * adds it again with the same URL, referrer and file path.
   */
  public ItemInfo restartAt(boolean[] bError, int index, boolean bStart) {
    if (index < 0)
      return null; 
    ItemInfo record = getRecord(index);
    if (null == record)
      return null; 
    String oldTitle = record.title;
    String oldSummary = record.summary;
    String oldUrl = record.url;
    removeDownload(oldTitle, true);
    // Record fields map back to addDownload's parameters: title is the URL, url the referrer, and
    // summary the stored file path, which addDownload uses as is when it contains ':' after its
    // first character.
    return addDownload(new boolean[1], oldTitle, oldUrl, oldSummary, bStart, false);
  }
  
  /**
   * Creates the directory tree and persists the new value at once.
   */
  public void setDirectory(String dir) {
    this.directory = dir;
    com.pellanex.xbrowser.BrowserUtils.createDirectories(dir);
    saveConfig();
  }
  
  public String getDirectory() {
    return this.directory;
  }
  
  public void setSliceLength(int len) {
    this.sliceLength = len;
    saveConfig();
  }
  
  public int getSliceLength() {
    return this.sliceLength;
  }
  
  public void setConnections(int nConnections) {}
  
  public int getConnections() {
    return 1;
  }
  
  public int getMaxDownloads() {
    return 1;
  }
  
  /**
   * The count stays fixed at 1; the call only rewrites the config.
   */
  public void setMaxDownloads(int nCount) {
    saveConfig();
  }
  
  public void setHistoryLimit(int nLimit) {
    this.historyLimit = nLimit;
    saveConfig();
  }
  
  public int getHistoryLimit() {
    return this.historyLimit;
  }
  
  /**
   * Private, so getInstance is the only way to build one; load reads the stored settings and
   * history.
   */
  private DownloadManager() {
    load();
  }
  
  /**
   * initStoragePath runs before initPaths, which builds its paths from storageRoot. initPaths runs
   * after construction, so setDirectory replaces whatever directory the config held. Profile
   * values then override the stored ones, and each setter saves the config again.
   */
  public static DownloadManager getInstance() {
    if (instance == null) {
      BrowserSettings.initStoragePath();
      instance = new DownloadManager();
      initPaths();
      instance.setDirectory(downloadDir);
      // A missing profile is created with reset defaults so that its fields can be read below.
      if (null == BrowserSettings.profile) {
        BrowserSettings.profile = new ViewDefaults();
        BrowserSettings.profile.reset();
      } 
      if (instance.getHistoryLimit() != BrowserSettings.profile.minSize)
        instance.setHistoryLimit(BrowserSettings.profile.minSize); 
      if (instance.getSliceLength() != BrowserSettings.profile.maxSize * 1024)
        instance.setSliceLength(BrowserSettings.profile.maxSize * 1024); 
      if (instance.getConnections() != BrowserSettings.profile.borderWidth)
        instance.setConnections(BrowserSettings.profile.borderWidth); 
      if (instance.getMaxDownloads() != BrowserSettings.profile.padding)
        instance.setMaxDownloads(BrowserSettings.profile.padding); 
    } 
    return instance;
  }
  
  /**
   * Saves the config and history before releasing tasks, so the last progress written by
   * updateRecord is kept. Save failures are ignored so that every task is still released.
   */
  public void shutdown() {
    try {
      saveConfig();
      saveList();
    } catch (Exception exception) {}
    for (int i = 0; i < this.tasks.size(); i++) {
      DownloadTask downloadTask = (DownloadTask)this.tasks.elementAt(i);
      if (null != downloadTask)
        downloadTask.release(); 
    } 
    this.tasks.removeAllElements();
    this.records.removeAllElements();
  }
  
  /**
   * Sets defaults first; a config or list that is missing or fails to parse is replaced by writing
   * the current values back. Returns false only when the download directory cannot be created.
   */
  private boolean load() {
    this.tasks = new Vector();
    this.records = new Vector();
    this.directory = downloadDir;
    this.sliceLength = 204800;
    this.historyLimit = 50;
    this.listener = null;
    if (!loadConfig())
      saveConfig(); 
    if (!loadList())
      saveList(); 
    if (!com.pellanex.xbrowser.BrowserUtils.createDirectories(this.directory))
      return false; 
    return true;
  }
  
  /**
   * Returns the history record for the new task, or null after reporting through onTaskError: code
   * 4 for an empty URL, 3 for a duplicate (which also sets bError[0]), and 0 or 1 when the task
   * cannot be made. title1 is the referrer and title2 the wanted file name; bExisting also rejects
   * URLs that are already in the history.
   */
  public ItemInfo addDownload(boolean[] bError, String url, String title1, String title2, boolean start, boolean bExisting) {
    boolean bAutotitle;
    bError[0] = false;
    String referrer = title1;
    String title = title2;
    String title3 = title2;
    if (null == url || "".equalsIgnoreCase(url)) {
      onTaskError(null, 4);
      return null;
    } 
    if (indexOfTask(url) >= 0) {
      bError[0] = true;
      onTaskError(null, 3);
      return null;
    } 
    if (bExisting && indexOfRecord(url) >= 0) {
      bError[0] = true;
      onTaskError(null, 3);
      return null;
    } 
    if (null == title3 || "".equalsIgnoreCase(title3)) {
      // Derive a file name from the last path segment of the URL
      int length = url.length();
      String topic;
      int j;
      if (url.indexOf("http://") == 0) {
        topic = url.substring("http://".length());
        length = topic.length();
        j = topic.lastIndexOf('/');
      } else {
        topic = url;
        j = url.lastIndexOf('/');
      } 
      // A backslash later than the last slash wins, so backslash-separated paths are split too.
      int k = topic.lastIndexOf('\\');
      if (k >= 0 && (-1 == j || k > j))
        j = k; 
      // A URL that ends in a separator, or has none, falls back to index.htm.
      if (-1 != j && length - 1 != j) {
        title = topic.substring(j + 1);
        int l = title.indexOf('?');
        if (l > 0)
          title = title.substring(0, l); 
        l = title.indexOf('&');
        if (l > 0 && l < title.length() - 1)
          title = title.substring(l + 1); 
        l = title.indexOf('=');
        if (l > 0 && l < title.length() - 1)
          title = title.substring(l + 1); 
      } else {
        title = "index.htm";
      } 
    } 
    if (title == null || title.length() == 0)
      title = "index.html"; 
    int[] iError = new int[1];
    if (null == title3 || title3.length() == 0) {
      bAutotitle = true;
    } else {
      bAutotitle = false;
    } 
    // Auto-derived names of . or .. would name a directory, so they are replaced.
    if (bAutotitle && (".".equals(title) || "..".equals(title)))
      title = "index.htm"; 
    String filePath;
    // A caller-supplied name with ':' after its first character is taken as a full path; any other
    // name is placed in the download directory.
    if (!bAutotitle && title.indexOf(":") > 0) {
      filePath = title;
    } else {
      filePath = String.valueOf(this.directory) + title;
    } 
    // One connection per task. The constructor sets iError[0], and a zero there is treated below
    // as failure.
    DownloadTask task = new DownloadTask(iError, url, referrer, filePath, bAutotitle, 1, this.sliceLength);
    if (null == task) {
      onTaskError(null, 0);
      return null;
    } 
    if (0 == iError[0]) {
      onTaskError(null, 1);
      return null;
    } 
    task.setListener(this);
    this.tasks.addElement(task);
    ItemInfo found = null;
    // Only one download runs at a time: with nothing active the task starts, otherwise only
    // sendRequest(true) is called on it.
    if (start)
      if (countActive() < 1) {
        task.start();
      } else {
        task.sendRequest(true);
      }  
    int j = 0;
    // History is keyed by the URL held in title; an existing record is reused so that re-adding a
    // URL does not duplicate it.
    while (j < this.records.size()) {
      ItemInfo candidate = (ItemInfo)this.records.elementAt(j);
      if (candidate.title.equalsIgnoreCase(url)) {
        found = candidate;
        break;
      } 
      j++;
    } 
    if (null == found) {
      ItemInfo record2 = new ItemInfo();
      record2.kind = 0;
      record2.size = 0L;
      record2.timestamp = 0L;
      record2.title = url;
      record2.url = referrer;
      record2.summary = title;
      record2.thumbnail = task;
      // New records go to the front, so saveList, which keeps only the first historyLimit entries,
      // drops the oldest.
      this.records.insertElementAt(record2, 0);
      found = record2;
      saveList();
    } else {
      found.thumbnail = task;
    } 
    if (null != this.listener)
      this.listener.onItem(task); 
    return found;
  }
  
  /**
   * Callers treat a count of 1 or more as the single running slot being taken.
   */
  public int countActive() {
    int nTasks = 0;
    for (int i = 0; i < this.tasks.size(); i++) {
      DownloadTask task = (DownloadTask)this.tasks.elementAt(i);
      if (null == task ? false : task.isRunning())
        nTasks++; 
    } 
    return nTasks;
  }
  
  /**
   * Matches URLs case-insensitively and returns -1 when no task has the URL.
   */
  public int indexOfTask(String sourceUrl) {
    for (int i = 0; i < this.tasks.size(); i++) {
      DownloadTask cur = (DownloadTask)this.tasks.elementAt(i);
      if (null != cur ? (cur.getUrl() != null ? cur.getUrl().equalsIgnoreCase(sourceUrl) ? true : false : false) : false)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Starts the task if no other task runs, otherwise calls sendRequest(true). An out-of-range
   * index throws inside the try and returns false.
   */
  public boolean resume(int index) {
    if (index < 0)
      return false; 
    try {
      DownloadTask downloadTask = (DownloadTask)this.tasks.elementAt(index);
      if (null == downloadTask)
        return false; 
      if (countActive() < 1) {
        downloadTask.start();
      } else {
        downloadTask.sendRequest(true);
      } 
      if (null != this.listener)
        this.listener.onItem(downloadTask); 
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
  
  /**
   * Stopping frees the running slot, so startQueued may start another task. The record is saved
   * with the current progress first.
   */
  public boolean pause(int index) {
    if (index < 0)
      return false; 
    try {
      DownloadTask downloadTask = (DownloadTask)this.tasks.elementAt(index);
      if (null == downloadTask)
        return false; 
      downloadTask.stop();
      updateRecord(downloadTask, true);
      startQueued();
      if (null != this.listener)
        this.listener.onItem(downloadTask); 
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
  
  /**
   * Clears the record's link to the task before releasing it, so the history entry outlives the
   * task. The record is updated and saved before release, while the task can still report its
   * progress.
   */
  public boolean removeTask(int index) {
    if (index < 0)
      return false; 
    try {
      DownloadTask task = (DownloadTask)this.tasks.elementAt(index);
      if (null == task)
        return false; 
      for (int i = 0; i < this.records.size(); i++) {
        ItemInfo record = (ItemInfo)this.records.elementAt(i);
        if (record.thumbnail == task) {
          record.thumbnail = null;
          break;
        } 
      } 
      task.stop();
      updateRecord(task, true);
      task.release();
      this.tasks.removeElementAt(index);
      startQueued();
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
  
  /**
   * Removes the task if there is one, then the history record. With bDelete it also deletes the
   * file at the record's path and the companion file at that path + .cfg. Returns false when no
   * record matches, even if a task was removed.
   */
  public boolean removeDownload(String sourceUrl, boolean bDelete) {
    ItemInfo record = null;
    int index = indexOfTask(sourceUrl);
    if (index >= 0)
      removeTask(index); 
    int i;
    for (i = 0; i < this.records.size(); i++) {
      ItemInfo candidate = (ItemInfo)this.records.elementAt(i);
      if (null != candidate ? candidate.title.equalsIgnoreCase(sourceUrl) : false) {
        record = candidate;
        break;
      } 
    } 
    if (null == record)
      return false; 
    if (bDelete) {
      FileConnection fc = null;
      String filePath2 = record.summary;
      filePath2 = String.valueOf(filePath2) + ".cfg";
      try {
        // Mode 3 is Connector.READ_WRITE, which delete needs. Failures such as a missing file are
        // swallowed so that the record is still removed.
        fc = (FileConnection)Connector.open(filePath2, 3);
        if (null != fc) {
          boolean exists = fc.exists();
          if (exists == true)
            fc.delete(); 
        } 
        fc.close();
      } catch (Exception e) {}
      filePath2 = record.summary;
      try {
        fc = (FileConnection)Connector.open(filePath2, 3);
        boolean exists = fc.exists();
        if (exists == true)
          fc.delete(); 
        fc.close();
      } catch (Exception e) {}
    } 
    this.records.removeElement(record);
    saveList();
    return true;
  }
  
  public int indexOfRecord(String sourceUrl) {
    for (int i = 0; i < this.records.size(); i++) {
      ItemInfo cur = (ItemInfo)this.records.elementAt(i);
      if (null != cur ? (cur.title != null ? cur.title.equalsIgnoreCase(sourceUrl) ? true : false : false) : false)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Writes one key:value line per setting to the download.cfg record store, ending with a blank
   * line. Connection and download counts are always written as 1.
   */
  private boolean saveConfig() {
    StringBuffer configBuf = new StringBuffer();
    configBuf.append("Directory:");
    configBuf.append(this.directory);
    configBuf.append("\n");
    configBuf.append("SliceLen:");
    configBuf.append(this.sliceLength);
    configBuf.append("\n");
    configBuf.append("ConnPerDownload:");
    configBuf.append("1");
    configBuf.append("\n");
    configBuf.append("MaxDownloads:");
    configBuf.append("1");
    configBuf.append("\n");
    configBuf.append("History:");
    configBuf.append(this.historyLimit);
    configBuf.append("\n");
    configBuf.append("\n");
    try {
      com.pellanex.xbrowser.BrowserUtils.writeRecordStore("download.cfg", configBuf.toString().getBytes(), true);
    } catch (Exception e) {
      return false;
    } 
    return true;
  }
  
  /**
   * All five keys must be present, or false is returned and load writes fresh defaults. Each value
   * runs from just after its key to the next newline. A non-numeric number throws and returns
   * false, after earlier fields may already have been assigned.
   */
  private boolean loadConfig() {
    try {
      byte[] scratch = com.pellanex.xbrowser.BrowserUtils.readRecordStore("download.cfg", false);
      if (null == scratch || scratch.length == 0)
        return false; 
      String configBuf = new String(scratch);
      String directoryKey = "Directory:";
      String sliceKey = "SliceLen:";
      String connKey = "ConnPerDownload:";
      String maxDlKey = "MaxDownloads:";
      String historyKey = "History:";
      if (configBuf.indexOf(directoryKey) < 0 || configBuf.indexOf(sliceKey) < 0 || configBuf.indexOf(connKey) < 0 || configBuf.indexOf(maxDlKey) < 0 || configBuf.indexOf(historyKey) < 0)
        return false; 
      int s = -1;
      int eol = -1;
      if ((s = configBuf.indexOf(directoryKey)) >= 0) {
        eol = configBuf.indexOf("\n", s);
        if (eol > 0)
          this.directory = configBuf.substring(s + directoryKey.length(), eol); 
      } 
      if ((s = configBuf.indexOf(sliceKey)) >= 0) {
        eol = configBuf.indexOf("\n", s);
        if (eol > 0) {
          String slice = configBuf.substring(s + sliceKey.length(), eol);
          this.sliceLength = Integer.parseInt(slice);
        } 
      } 
      // Connection and download counts are fixed at 1; their stored values are read but not used
      if ((s = configBuf.indexOf(connKey)) >= 0) {
        eol = configBuf.indexOf("\n", s);
        if (eol > 0)
          configBuf.substring(s + connKey.length(), eol); 
      } 
      if ((s = configBuf.indexOf(maxDlKey)) >= 0) {
        eol = configBuf.indexOf("\n", s);
        if (eol > 0)
          configBuf.substring(s + maxDlKey.length(), eol); 
      } 
      if ((s = configBuf.indexOf(historyKey)) >= 0) {
        eol = configBuf.indexOf("\n", s);
        if (eol > 0) {
          String history = configBuf.substring(s + historyKey.length(), eol);
          this.historyLimit = Integer.parseInt(history);
        } 
      } 
    } catch (Exception e) {
      return false;
    } 
    return true;
  }
  
  // Each record is written as kind, timestamp, size, title, url and summary lines followed by a blank line
  private synchronized boolean saveList() {
    int historyCount = 0;
    StringBuffer listBuf = new StringBuffer();
    // Only the first historyLimit records are written, so older ones are gone after the next load.
    for (int i = 0; i < this.records.size() && 
      historyCount < this.historyLimit; i++) {
      historyCount++;
      ItemInfo cur = (ItemInfo)this.records.elementAt(i);
      listBuf.append(cur.kind);
      listBuf.append('\n');
      listBuf.append(cur.timestamp);
      listBuf.append('\n');
      listBuf.append(cur.size);
      listBuf.append('\n');
      listBuf.append(cur.title);
      listBuf.append('\n');
      listBuf.append(cur.url);
      listBuf.append('\n');
      listBuf.append(cur.summary);
      listBuf.append('\n');
      listBuf.append('\n');
    } 
    // The extra blank lines end the text, so loadList finds no further record there and stops.
    listBuf.append("\n\n");
    try {
      com.pellanex.xbrowser.BrowserUtils.writeRecordStore("download.list", listBuf.toString().getBytes(), true);
    } catch (Exception e) {
      return false;
    } 
    return true;
  }
  
  /**
   * Parses the text written by saveList by locating six newlines per record: kind, timestamp, size
   * and title must be non-empty, url may be empty, and summary must end with a blank line. Reading
   * stops at the first malformed record or after historyLimit records, keeping those already read.
   * A history of just two newlines loads nothing yet returns true.
   */
  private boolean loadList() {
    try {
      ItemInfo newInfo;
      byte[] scratch = com.pellanex.xbrowser.BrowserUtils.readRecordStore("download.list", false);
      if (null == scratch || scratch.length == 0)
        return false; 
      String listBuf = new String(scratch);
      String eol = "\n";
      String eor = "\n\n";
      if (listBuf.indexOf(eol) < 0 || listBuf.indexOf(eor) < 0)
        return false; 
      boolean bValid = true;
      // Existing records are cleared before parsing, so a partial parse leaves only what it read.
      this.records.removeAllElements();
      int start = 0;
      int period = listBuf.indexOf(eol);
      if (period <= 0)
        bValid = false; 
      int counterPeriod = listBuf.indexOf(eol, period + eol.length());
      if (counterPeriod <= period + eol.length())
        bValid = false; 
      int grandPeriod = listBuf.indexOf(eol, counterPeriod + eol.length());
      if (grandPeriod <= counterPeriod + eol.length())
        bValid = false; 
      int greatGrandPeriod = listBuf.indexOf(eol, grandPeriod + eol.length());
      if (greatGrandPeriod <= grandPeriod + eol.length())
        bValid = false; 
      int finalPeriod = listBuf.indexOf(eol, greatGrandPeriod + eol.length());
      if (finalPeriod < greatGrandPeriod + eol.length())
        bValid = false; 
      int finalEor = listBuf.indexOf(eor, finalPeriod + eol.length());
      if (finalEor <= finalPeriod + eol.length())
        bValid = false; 
      for (int historyCount = 0; bValid && historyCount < this.historyLimit; historyCount++) {
        newInfo = new ItemInfo();
        newInfo.kind = Integer.parseInt(listBuf.substring(start, period));
        newInfo.timestamp = Long.parseLong(listBuf.substring(period + eol.length(), counterPeriod));
        newInfo.size = Long.parseLong(listBuf.substring(counterPeriod + eol.length(), grandPeriod));
        newInfo.title = listBuf.substring(grandPeriod + eol.length(), greatGrandPeriod);
        newInfo.url = listBuf.substring(greatGrandPeriod + eol.length(), finalPeriod);
        newInfo.summary = listBuf.substring(finalPeriod + eol.length(), finalEor);
        this.records.addElement(newInfo);
        // The next record begins after the blank line, and its first newline must come after at
        // least one character.
        start = finalEor + eor.length();
        period = listBuf.indexOf(eol, finalEor + eor.length());
        if (period <= finalEor + eor.length())
          bValid = false; 
        counterPeriod = listBuf.indexOf(eol, period + eol.length());
        if (counterPeriod <= period + eol.length())
          bValid = false; 
        grandPeriod = listBuf.indexOf(eol, counterPeriod + eol.length());
        if (grandPeriod <= counterPeriod + eol.length())
          bValid = false; 
        greatGrandPeriod = listBuf.indexOf(eol, grandPeriod + eol.length());
        if (greatGrandPeriod <= grandPeriod + eol.length())
          bValid = false; 
        finalPeriod = listBuf.indexOf(eol, greatGrandPeriod + eol.length());
        if (finalPeriod < greatGrandPeriod + eol.length())
          bValid = false; 
        finalEor = listBuf.indexOf(eor, finalPeriod + eol.length());
        // The loop continues when the next record's end marker is found; otherwise the record is
        // marked invalid and the loop exits.
        if (finalEor > finalPeriod + eol.length())
          continue; 
        bValid = false;
      } 
    } catch (Exception e) {
      return false;
    } 
    return true;
  }
  
  /**
   * Copies the task's progress into the record whose title matches the task URL: kind gets the
   * percent, timestamp the total length, size the downloaded bytes and summary the file path.
   * bExtra also saves the list; onTaskUpdated passes false, so those updates stay in memory until
   * a later save.
   */
  private void updateRecord(DownloadTask task, boolean bExtra) {
    ItemInfo record = null;
    for (int i = 0; i < this.records.size(); i++) {
      ItemInfo cur = (ItemInfo)this.records.elementAt(i);
      if (cur != null && cur.title != null && cur.title.equalsIgnoreCase(task.getUrl())) {
        record = cur;
        break;
      } 
    } 
    if (null != record) {
      record.kind = task.getPercent();
      record.timestamp = task.getTotalLength();
      record.size = task.getDownloadedBytes();
      record.summary = task.getFilePath();
      if (bExtra)
        saveList(); 
    } 
  }
  
  /**
   * Fills the single running slot: while 1 - countActive() leaves room, it calls start and then
   * sendRequest(false) on tasks whose isFinished returns true.
   */
  private void startQueued() {
    int countCanStart = 1 - countActive();
    if (countCanStart <= 0)
      return; 
    for (int i = 0; i < this.tasks.size() && countCanStart > 0; i++) {
      DownloadTask downloadTask = (DownloadTask)this.tasks.elementAt(i);
      if (null != downloadTask ? downloadTask.isFinished() : false) {
        downloadTask.start();
        downloadTask.sendRequest(false);
        countCanStart--;
      } 
    } 
  }
  
  /**
   * Progress callback: updates the record in memory only, then notifies the listener.
   */
  public synchronized void onTaskUpdated(DownloadTask dt) {
    updateRecord(dt, false);
    if (null != this.listener)
      this.listener.onItem(dt); 
  }
  
  public synchronized void onTaskFinished(DownloadTask dt) {
    updateRecord(dt, true);
    if (null != this.listener)
      this.listener.onItem(dt); 
  }
  
  /**
   * Saves the final record and passes installable package paths (.sis, .sisx, .jad, .jar) to the
   * listener through onMessage. It plays a finish or fail sound depending on whether any bytes
   * arrived, then removes the task, keeping its history record, and lets a queued task start.
   */
  public synchronized void onTaskComplete(DownloadTask dt) {
    updateRecord(dt, true);
    if (null != dt) {
      String lcUrl = dt.getFilePath().toLowerCase();
      if (null != lcUrl && lcUrl.length() > 0) {
        if (null != this.listener && (lcUrl.endsWith(".sis") || lcUrl.endsWith(".sisx") || lcUrl.endsWith(".jad") || lcUrl.endsWith(".jar")))
          this.listener.onMessage(lcUrl); 
      } 
      if (dt.getDownloadedBytes() > 0L) {
        // connectionMode 2 plays a bundled sound resource; mode 1 passes no file and 1 for success
        // or -1 for failure; other modes pass null and 0.
        String soundFile = (BrowserSettings.connectionMode == 2) ? "/download/finish.mp3" : null;
        com.pellanex.xbrowser.BrowserUtils.playSound(soundFile, (BrowserSettings.connectionMode == 1) ? 1 : 0);
      } else {
        String soundFile = (BrowserSettings.connectionMode == 2) ? "/download/fail.mp3" : null;
        com.pellanex.xbrowser.BrowserUtils.playSound(soundFile, (BrowserSettings.connectionMode == 1) ? -1 : 0);
      } 
      if (null != this.listener)
        this.listener.onItem(dt); 
      int index = indexOfTask(dt.getUrl());
      if (index >= 0)
        removeTask(index); 
    } 
    startQueued();
  }
  
  /**
   * Code 3, used for duplicate URLs, skips the record update and the sound. A null dt comes from
   * rejected input in addDownload or validateUrl, so only the sound plays.
   */
  public synchronized void onTaskError(DownloadTask dt, int code) {
    if (code != 3) {
      if (null != dt) {
        updateRecord(dt, true);
        if (null != this.listener)
          this.listener.onItemAt(dt, code); 
      } 
      String soundFile = (BrowserSettings.connectionMode == 2) ? "/download/fail.mp3" : null;
      com.pellanex.xbrowser.BrowserUtils.playSound(soundFile, (BrowserSettings.connectionMode == 1) ? -1 : 0);
    } 
    startQueued();
  }
  
  /**
   * Checks a URL before a download is added, with the same error codes as addDownload. Returns the
   * file name that BrowserUtils extracts from it, or null when the URL is rejected.
   */
  public String validateUrl(boolean[] bError, String url, String referrer, boolean bCheckList) {
    bError[0] = false;
    if (url.length() < 1) {
      onTaskError(null, 4);
      return null;
    } 
    if (indexOfTask(url) != -1 || (bCheckList == true && indexOfRecord(url) != -1)) {
      bError[0] = true;
      onTaskError(null, 3);
      return null;
    } 
    if ((url.length() + getDirectory().length() + 1) < (getDirectory().length() + "index.htm".length() + 1)) {
      int minLength = getDirectory().length() + "index.htm".length() + 1;
    } 
    String title = com.pellanex.xbrowser.BrowserUtils.extractFileName(url);
    return title;
  }
}
