/*
 * Creates an entry that starts with the level and count of the entry on top of the WmlPageLoader's
 * stack, or zeros when that stack is empty, and with an empty label.
 */
package unnamed;

class HistoryEntry {
  public int level;
  
  public int count;
  
  public String label;
  
  private final WmlPageLoader loader;
  
  private HistoryEntry(WmlPageLoader loader) {
    this.loader = loader;
    this.label = "";
    if (!WmlPageLoader.getStack(loader).empty()) {
      HistoryEntry fromStack = (HistoryEntry)WmlPageLoader.getStack(loader).peek();
      this.count = fromStack.count;
      this.level = fromStack.level;
    } 
  }
  
  HistoryEntry(WmlPageLoader loader, Owner owner1) {
    this(loader);
  }
}
