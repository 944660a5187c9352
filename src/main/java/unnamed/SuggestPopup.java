/*
 * Builds the drop-down of URL suggestions for typed text. suggest clears the list and adds rows in
 * this order: domain endings after a trailing dot, prefix completions for www, wap, bbs and blog,
 * matching SiteRecord entries, and a search row holding the UTF-8-encoded text. fillDefaults then
 * always appends Web and Wap rows and resizes the popup to the content, capped at three rows.
 * setSize keeps the list, the scrollbar and each item's width in step and recomputes the thumb
 * range. commandAction2 passes list scroll events to the scrollbar.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;

public class SuggestPopup extends GroupComponent implements CommandListener2 {
    private ListContainer list;
    private int maxHeight;
    private int rowHeight;
    private ScrollBar scroll;
    private int itemWidth;

    /**
     * The list sits 2 px inside the popup and items are 12 px narrower than it. A row is two text
     * lines plus 7, so a line height of 12 gives rows of 31 and a maximum height of 97. The height
     * starts at 0 until fillDefaults sets it.
     */
    public SuggestPopup(int x, int y, int width) {
        super(1,x,y,width,0);

        itemWidth = width - 6 - 6;
        rowHeight = BrowserUi.cell0x8.lineHeight()*2 + 7;
        maxHeight = 3*rowHeight+2+2;
        this.list = new ListContainer(2,2,width-2-2,rowHeight,false,false,1);
        this.list.setSmoothScroll(false);
        this.list.setEventHandler(this);
        this.list.setPadding(0,10,10,0,0);
        this.addComponent(this.list);

        int w = BrowserUi.scrollbarTop.getSourceWidth();
        this.scroll = new ScrollBar(width-w-1,1,w,rowHeight-2,false,BrowserUi.scrollbarTop,BrowserUi.scrollbarBottom,BrowserUi.scrollbarMiddle);
        this.scroll.setEnabled(false);
        this.addComponent(this.scroll);

        this.fillDefaults();
    }

    /**
     * Returns the first row's URL whatever the selection is, or null for an empty list.
     */
    public String getSelectedUrl() {
        String url = null;
        if (this.list.getItems().size() != 0) {
            url = TwoLineItem.getUrl((TwoLineItem)this.list.getItems().get(0));
        }

        return url;
    }

    public boolean isEmpty() {
        boolean empty = false;
        if (this.list.getItems().size() == 0) {
            empty = true;
        }

        return empty;
    }

    /**
     * For null or empty text, only the two default rows are added.
     */
    public void suggest(String text) {
        this.list.removeAll();
        if(text != null && text.length() > 0) {

            // suggest domain endings after a trailing dot
            if (text.lastIndexOf('.') == text.length() - 1) {
                // This checks for "com" anywhere in the text, so "mail.com." gets only the ru and
                // net endings, while "abc." gets all six.
                if(text.indexOf("com") != -1 && text.indexOf("com.cn") == -1 && text.indexOf("ru") == -1){
                    this.addItem(null, text + "ru", BrowserUi.pageIcon, 0);
                    this.addItem(null, text + "net", BrowserUi.pageIcon, 0);
                }else {
                    this.addItem(null, text + "com", BrowserUi.pageIcon, 0);
                    this.addItem(null, text + "net", BrowserUi.pageIcon, 0);
                    this.addItem(null, text + "ru", BrowserUi.pageIcon, 0);
                    this.addItem(null, text + "com.cn", BrowserUi.pageIcon, 0);
                    this.addItem(null, text + "org", BrowserUi.pageIcon, 0);
                    this.addItem(null, text + "org.cn", BrowserUi.pageIcon, 0);
                }
            }

            //show default web and wap
            if (text.startsWith("w") && text.length() < 2) {
                this.addItem(null, "www.", BrowserUi.pageIcon, 0);
                this.addItem(null, "wap.", BrowserUi.pageIcon, 0);
            }
            if (text.startsWith("ww") && text.length() <= 3) {
                this.addItem(null, "www.", BrowserUi.pageIcon, 0);
            }
            if (text.startsWith("www") && text.length() == 3 || text.startsWith("www.") && text.length() == 4) {
                this.addItem(null, "www.", BrowserUi.pageIcon, 0);
            }

            //show default bbs and blog
            if (text.startsWith("b") && text.length() < 2) {
                this.addItem(null, "bbs.", BrowserUi.pageIcon, 0);
                this.addItem(null, "blog.", BrowserUi.pageIcon, 0);
            }
            if (text.startsWith("bb") && text.length() < 3) {
                this.addItem(null, "bbs.", BrowserUi.pageIcon, 0);
            }
            if (text.startsWith("bbs") && text.length() == 3 || text.startsWith("bbs.") && text.length() == 4) {
                this.addItem(null, "bbs.", BrowserUi.pageIcon, 0);
            }
            if (text.startsWith("bl") && text.length() < 3) {
                this.addItem(null, "blog.", BrowserUi.pageIcon, 0);
            }
            if (text.startsWith("blo") && text.length() < 4) {
                this.addItem(null, "blog.", BrowserUi.pageIcon, 0);
            }
            if (text.startsWith("blog") && text.length() == 4 || text.startsWith("blog.")  && text.length() == 5) {
                this.addItem(null, "blog.", BrowserUi.pageIcon, 0);
            }

            // show matching site records
            int[][] matched = SiteRecord.search(text);
            ObjectList sorted = new ObjectList();
            int evali = 0;
            Integer evalObj = null;
            if(matched != null) {
                for(int i = 0; i < matched.length; ++i) {
                    int numb = matched[i][2];
                    evalObj = new Integer(matched[i][0]);
                    if(numb >= evali) {
                        sorted.add(evalObj);
                    } else if(sorted.size()<2) {
                        sorted.insert(evalObj, 0);
                    } else {
                        sorted.insert(evalObj, sorted.size() - 2);
                    }

                    evali = numb;
                    evalObj = null;
                }
            }
            if (sorted.size()>0) {
                for (int i = 0; i < sorted.size(); ++i) {
                    SiteRecord record = SiteRecord.getRecord(((Integer) sorted.get(i)).intValue());
                    // A record with no icon falls back to the page icon.
                    this.addItem(record.getHostName(),record.getUrl(),record.getIcon()==null?BrowserUi.pageIcon:record.getIcon(),record.getFlags());
                    record = null;
                    evalObj = null;
                }
            }

            evalObj = null;
            matched = null;
            String encodedStr = BrowserUtils.encodeUrl(text, "utf-8");
            encodedStr = "" + encodedStr;

            // search entry with the encoded input
            this.addItem("" + text + "", encodedStr, BrowserUi.searchIcon, 0);
            text = null;
            encodedStr = null;
            matched = null;
        }

        this.fillDefaults();
    }

    /**
     * With false and the selection at index 0 or below, this returns false without moving.
     * Otherwise it passes the flag to moveSelection and returns true.
     */
    public boolean setListOpen(boolean open) {
        if(!open && this.list.getSelectedIndex() <= 0) {
            return false;
        } else {
            this.list.moveSelection(open);
            return true;
        }
    }

    /**
     * Indexes the items with the list's selected index, so it needs a valid selection.
     */
    public String getCurrentUrl() {
        return TwoLineItem.getUrl((TwoLineItem)this.list.getItems().get(this.list.getSelectedIndex()));
    }

    public void showList() {
        this.setEnabled(true);
    }

    public void hideList() {
        this.setEnabled(false);
    }

    /**
     * A width change resizes the list, moves the scrollbar to width-8 and resizes every item; the
     * height is always applied. When the content fits, the thumb fills the track. Otherwise, for
     * content 150, list 93 and track 95, the range is 57 and the thumb is 93*95/150=58.
     */
    public void setSize(int width, int height) {
        if(width != this.width) {
            itemWidth = width - 6 - 6;

            this.list.setSize(width-2-2,this.list.getHeight());
            this.scroll.x = width-8;
            if (list != null) {
                for (int i = 0; i < list.getComponentCount(); i++) {
                    TwoLineItem item = (TwoLineItem)list.getComponent(i);
                    item.setSize(itemWidth, item.getHeight());
                }
            }
        }

        this.list.setSize(this.list.getWidth(),height-2-2);
        this.scroll.setSize(this.scroll.getWidth(),height-2);
        int m = this.list.getContentSize();
        if(m <= this.list.getHeight()) {
            this.scroll.setRange(this.scroll.getHeight(),this.scroll.getHeight(),0);
        } else {
            this.scroll.setRange(m-this.list.getHeight(),this.list.getHeight()*this.scroll.getHeight()/m,0);
        }

        this.scroll.resetAnimation();
        this.scroll.setAnimating(true);
        // The superclass size is set last, after the children have been laid out for the new
        // bounds.
        super.setSize(width,height);
    }

    /**
     * For list event 261, a code of 0 or more moves the thumb to that position and a code of -1
     * forwards 261 to this popup's handler. Event 260 restarts the scrollbar animation.
     */
    public void commandAction2(Widget component, int cmd, Object info, int code) {
        // list change
        if (component == list) {
            if(cmd == 261) {
                scroll.resetAnimation();
                if (code>=0)
                    scroll.updateThumb(code);
                if(this.eventHandler != null && code == -1) {
                    this.eventHandler.commandAction2(this, 261, null, 0);
                }
            }else if (cmd==260){
                scroll.setAnimating(true);
            }
        }
    }

    protected void paint(GraphicsContext g) {
        BrowserUtils.drawFrame(g,2,2,width-4,height-4,false, BrowserUi.labelBorderFrames,100);
        g.setColor(0xffffff);
        // The white fill covers the whole bounds, and the children are painted over it.
        g.fillRect(0,0,this.width,this.height);
        super.paint(g);
    }

    protected boolean update(){
        return false;
    }

    public void addItem(String left, String right, BitmapImage icon, int category) {
        TwoLineItem item = new TwoLineItem(this,itemWidth,rowHeight,left,right,icon, category, null);
        this.list.addComponent(item);
        item.detach();
    }

    /**
     * Two default rows of 31 give content 62 and a height of 66; more rows are capped at
     * maxHeight.
     */
    private void fillDefaults() {
        this.addItem("Web", "www.", BrowserUi.searchIcon, 0);
        this.addItem("Wap", "wap.", BrowserUi.searchIcon, 0);

        int h = this.list.getContentSize();
        h += 1+1+1+1;
        this.setSize(this.width,Math.min(h,this.maxHeight));
    }

    static ListContainer getList(SuggestPopup popup) {
        return popup.list;
    }
}
