/*
 * Shows a one-line strip of recent entries taken from UpdateManager.keywordList, followed by a
 * search button, at the full screen width. refreshHistory rebuilds the parallel title and url
 * lists, and addHistoryEntry packs titles left to right until the space before the button is used
 * up, so only titles that fit become selectable. selectedIndex runs from 0 to the number of
 * titles, and the top value means the search button. Left and right move the selection. Select
 * either navigates the owning page to the chosen url or opens the search screen.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.DisplayManager;
import unnamed.FlagQuery;
import unnamed.GraphicsContext;
import unnamed.GroupComponent;
import unnamed.ObjectList;
import unnamed.TextUtils;
import unnamed.UpdateManager;

class HistoryBar extends GroupComponent implements FlagQuery {

  private BitmapImage searchButton;
  private BitmapImage searchButtonHl;
  private int selectedIndex;
  /**
   * Pixels already used by packed titles; set to width once no further title may be added.
   */
  private int textOffset;
  /**
   * historyTitles and historyUrls are parallel: index i of one matches index i of the other, since
   * addHistoryEntry always adds to both together.
   */
  private ObjectList historyTitles;
  private ObjectList historyUrls;
  private boolean selected;
  private BitmapImage currentButton;
  private final HomePage homePage;

  private HistoryBar(HomePage owner) {
    super(1, 0, 0, 0, 0);
    this.homePage = owner;

    this.searchButton = BitmapImage.loadFromPath("/homepage/search_btn.png");
    this.searchButtonHl = BitmapImage.loadFromPath("/homepage/search_btn_hl.png");
    // This setSize runs the overriding method, which calls refreshHistory before the lists exist;
    // the null check there makes that call do nothing, and refreshHistory runs again below.
    this.setSize(DisplayManager.getWidth(), Math.max(BrowserUi.cell0x8.lineHeight(), searchButtonHl.getSourceHeight()));

    this.historyTitles = new ObjectList();
    this.historyUrls = new ObjectList();
    this.selectedIndex = 0;
    this.currentButton = searchButton;
    this.textOffset = 0;
    this.selected = false;

    this.refreshHistory();
  }

  /**
   * Available width is the bar minus 10-pixel margins on each side and the button: a 240-wide bar
   * with a 30-wide button leaves 190. A title that fits whole advances textOffset by its width
   * plus a 4-pixel gap. A shortened or null result sets textOffset to width, which exceeds the
   * available width, so every later entry is rejected.
   */
  private void addHistoryEntry(String title, String url) {
    int maxWidth = this.width - 10 - 10 - this.searchButton.getSourceWidth();

    if (this.textOffset < maxWidth) {
      // If the remaining room cannot hold even "a..", nothing is added and packing stops.
      if (maxWidth - this.textOffset < BrowserUi.cell0x8.stringWidth("a..")) {
        this.textOffset = this.width;
        return;
      }

      String fitted = TextUtils.ellipsize(BrowserUi.cell0x8, title, maxWidth - this.textOffset, "..");

      if (fitted != null && fitted.equals(title)) {
        this.textOffset += BrowserUi.cell0x8.stringWidth(title) + 4;
      } else {
        this.textOffset = this.width;
      }

      // A shortened title is still stored with its url; only a null result is dropped.
      if (fitted != null) {
        this.historyTitles.add(fitted);
        this.historyUrls.add(url);
      }
    }
  }

  /**
   * Re-packs titles whenever the size changes, since how many fit depends on the width.
   */
  public void setSize(int width, int height) {
    super.setSize(width, height);
    this.refreshHistory();
  }

  /**
   * Clears both lists and textOffset, then re-adds each keyword entry in order, replacing a null
   * title or url with an empty string. It returns early if the lists are not yet created, or after
   * clearing if there is no keyword list.
   */
  public void refreshHistory() {
    if (historyTitles == null || historyUrls == null) {
      return;
    }
    for (int i = 0; i < historyTitles.size(); ++i) {
      String title = (String) historyTitles.get(i);
      title = null;
    }

    historyTitles.clear();

    for (int i = 0; i < historyUrls.size(); ++i) {
      String url = (String) historyUrls.get(i);
      url = null;
    }

    historyUrls.clear();

    this.textOffset = 0;

    String title = null;
    String url = null;
    if (UpdateManager.keywordList == null) return;

    for (int i = 0; i < UpdateManager.keywordList.count; i++) {
      title = UpdateManager.keywordList.keys[i];
      url = UpdateManager.keywordList.values[i];
      this.addHistoryEntry(title == null ? "" : title, url == null ? "" : url);
    }

    url = title = null;
  }

  /**
   * Losing focus always shows the plain button; gaining it highlights the button only when the
   * selection is on it, and otherwise leaves the current button unchanged.
   */
  private void setFocus(boolean active) {
    this.selected = active;
    if (!this.selected) {
      this.currentButton = searchButton;
    } else if (this.selectedIndex == this.historyTitles.size()) {
      this.currentButton = searchButtonHl;
    }
  }

  protected boolean update() {
    return false;
  }

  protected void paint(GraphicsContext g) {
    // Titles start at x 10 and advance by width plus 4, the same spacing addHistoryEntry used to
    // decide what fits.
    int left = 10;

    for (int i = 0; i < this.historyTitles.size(); ++i) {
      String caption = (String) this.historyTitles.get(i);
      int captionWidth = BrowserUi.cell0x8.stringWidth(caption);
      int textHeight = BrowserUi.cell0x8.lineHeight();

      // The selected title gets a white rounded box 2 pixels larger on each side, with black text;
      // the other titles are drawn in white.
      if (this.selected && i == this.selectedIndex) {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(left - 2, (this.height - textHeight) / 2 - 2, captionWidth + 4, textHeight + 4, 4, 4);
        g.setColor(0x000000);
      } else {
        g.setColor(0xFFFFFF);
      }

      BrowserUi.cell0x8.drawString2(g, caption, left, this.height / 2, 6);

      left += captionWidth + 4;
    }

    this.currentButton.draw(g, this.width - 10 - this.searchButton.getSourceWidth() / 2, this.height / 2, 3);
  }

  /**
   * Left and right clamp selectedIndex to 0..title count: with 3 titles, right from index 3 stays
   * on 3, the button. Select on the button opens the search screen; on a title it navigates to the
   * url at the same index. Other keys return false.
   */
  public boolean isLoaded(int keyCode) {
    boolean handled = false;
    int translated = BrowserUtils.translateKey(keyCode);

    // 2 moves left, 5 moves right, 8 selects
    if (translated == 5 || translated == 2) {
      this.selectedIndex += translated == 5 ? 1 : -1;
      this.selectedIndex = Math.max(0, Math.min(this.historyTitles.size(), this.selectedIndex));

      if (this.selectedIndex == this.historyTitles.size()) {
        this.currentButton = searchButtonHl;
      } else {
        this.currentButton = searchButton;
      }

      handled = true;
    } else if (translated == 8) {
      if (this.selectedIndex >= this.historyTitles.size()) {
        XBrowser.self.showSearchScreen();
      } else {
        String url = (String) this.historyUrls.get(this.selectedIndex);
        if (url != null) {
          homePage.navigator.navigate(false, url, 0);
        }
      }
      handled = true;
    }

    return handled;
  }

  /**
   * Repeated keys behave exactly like presses.
   */
  public boolean isFailed(int keyCode) {
    return this.isLoaded(keyCode);
  }

  public boolean isPending(int keyCode) {
    return false;
  }

  HistoryBar(HomePage owner, Placeholder unused) {
    this(owner);
  }

  /**
   * Static accessors give same-package classes the private selection state and the list objects
   * themselves.
   */
  static int getSelectedIndex(HistoryBar bar) {
    return bar.selectedIndex;
  }

  static ObjectList getHistoryTitles(HistoryBar bar) {
    return bar.historyTitles;
  }

  static ObjectList getHistoryUrls(HistoryBar bar) {
    return bar.historyUrls;
  }

  static void setFocus(HistoryBar bar, boolean active) {
    bar.setFocus(active);
  }
}
