/*
 * Shows the browser's downloads as two side-by-side lists: one of transfers still in progress and
 * one of finished files. Both lists are filled from DownloadManager records when the screen is
 * built. Keys, soft keys and menu commands drive it. LEFT and RIGHT slide between the lists, FIRE
 * starts or pauses a transfer, plays audio or previews a picture, and menus delete, retry, locate
 * or describe entries. DownloadManager calls onItem and onItemAt back to refresh rows and move
 * finished transfers across. Leaving the screen is two-stage: pendingAction records the
 * destination, and showDownloads retracts the progress bar, whose closing event performs the
 * navigation.
 */
package com.pellanex.xbrowser;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.BitmapImage;
import unnamed.BookmarkDialog;
import unnamed.BrowserSettings;
import unnamed.CommandListener2;
import unnamed.CommandListener3;
import unnamed.ComponentPanel;
import unnamed.ConfirmPopup;
import unnamed.CurveMotion;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.DownloadTask;
import unnamed.FileDialog;
import unnamed.HelpScreen;
import unnamed.IconCommandScreen;
import unnamed.InfoPopup;
import unnamed.ItemInfo;
import unnamed.ListContainer;
import unnamed.ObjectList;
import unnamed.Platform;
import unnamed.QuestionDialog;
import unnamed.SmsSender;
import unnamed.TextField;
import unnamed.TextItem;
import unnamed.TextSegment;
import unnamed.TextUtils;
import unnamed.ThemeConfig;
import unnamed.ToolbarRegistry;
import unnamed.TransitionScreen;
import unnamed.Widget;

/**
 * Panel that owns both lists and the shared images that the row views read through the static
 * accessors at the end of the class. It receives widget events through commandAction2 and download
 * progress through onItem and onItemAt.
 */
public class DownloadScreen extends ComponentPanel 
implements CommandListener2, CommandListener3
{
	public DownloadScreen()
	{
        // The panel stays hidden while it is assembled; onHide makes it visible once the lists and
        // menus are in place.
        super(30);
        super.setVisible(false);
        
        // Runs before the lists exist, so only the orientation-specific images and the progress
        // offsets are set up here; the null checks in onShow skip the list resizing.
        this.onShow();
        
        // Both lists start at x 0 with the full screen size; onHide then shifts the finished-file
        // list one screen width to the right so only one list is on screen at a time.
        downloadingList = new ListContainer(0,0,getWidth(),getHeight(),false,false,1);
        downloadingList.setEventHandler(this);
        // Top and bottom padding equal the progress bar height, keeping rows out from under the
        // bar at both edges.
        downloadingList.setPadding(1, BrowserUi.progressBar.getHeight(), 0, BrowserUi.progressBar.getHeight(),2);
        
        downloadedList = new ListContainer(0,0,getWidth(),getHeight(),false,false,1);
        downloadedList.setEventHandler(this);
        downloadedList.setPadding(1, BrowserUi.progressBar.getHeight(), 0, BrowserUi.progressBar.getHeight(),2);
             
        DownloadItemView item;
        FileItem fitem;
        // Records are read by increasing index until getRecord returns null, so a manager with no
        // records leaves both lists empty.
        int i = 0;
        ItemInfo download = DownloadManager.getInstance().getRecord(i);
        while(download != null)
        {
            // records below 100 are still downloading, the rest are finished files
            if(download.kind < 100)
            {
                item = new DownloadItemView(this, download, null);
                downloadingList.addComponent(item);
            }
            else
            {
                fitem = new FileItem(this, download, null);
                // The player and its URL are static, so a track started from an earlier instance
                // of this screen may still be playing; its row is given the pause arrow so FIRE on
                // it stops playback instead of starting it again.
                if( playingUrl!=null && playingUrl.equalsIgnoreCase(download.summary) && mediaPlayer!=null 
                        && mediaPlayer.getState() == Player.STARTED )
                    FileItem.setArrowIcon(fitem, pauseIcon); 
                downloadedList.addComponent(fitem);
            }
            
            ++i;
            download = DownloadManager.getInstance().getRecord(i);
        }
       
        // -1 means no destination chosen; the progress bar's closing event then falls to the
        // default case and returns to the browser screen.
        pendingAction = -1;
	}
	
	
	/**
	 * Despite its name, this performs the setup that makes the screen usable. It adds the lists,
	 * selects the first row of each, labels the progress bar for the in-progress list, registers
	 * as the DownloadManager listener and fills the address, tab and navigation menus before
	 * making the panel visible.
	 */
	public void onHide()
	{
	    setBackground(BrowserUi.backgroundImage,4098);
	    
        addComponent(downloadingList);
        if( downloadingList.getComponentCount() > 0 )
            downloadingList.setSelectedIndex(0); 
        
        // Places the finished-file list one screen width to the right, off screen; switchList
        // later slides it in.
        downloadedList.x += this.getWidth();
        addComponent(downloadedList);
        if( downloadedList.getComponentCount() > 0 )
            downloadedList.setSelectedIndex(0); 
        // currentList decides which list receives keys, menu commands and item-info queries; the
        // screen always opens on the in-progress list.
        currentList = downloadingList;
        
        BrowserUi.progressBar.setLabel("Загрузка");
        BrowserUi.progressBar.setSideTexts(false, null, true, "Скачанные");
        BrowserUi.progressBar.enterRow(this, false);
        
        // From here on onItem and onItemAt receive progress for the rows in downloadingList;
        // onDestroy removes this listener again.
        DownloadManager.getInstance().setListener(this);
        
        BrowserUi.navigationBar.showWithIcons(this, IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
        
        BrowserUi.addressMenu.applyAnchor();
        BrowserUtils.showPoundMenu(32768);
        BrowserUi.addressMenu.setEventHandler(this);
        
        BrowserUi.tabMenu.applyAnchor();
        ToolbarRegistry toolbarRegistry = ToolbarRegistry.getInstance();
        // The delete command shows its toolbar button code as a shortcut when a ToolbarRegistry
        // exists; otherwise it is added with -1.
        if(null != toolbarRegistry)
        {
            int shortcut = toolbarRegistry.getButtonCode(36);
            BrowserUi.tabMenu.addItem(36, BrowserUi.menuLabelTexts[36], shortcut, null, true);
        }
        else
            BrowserUi.tabMenu.addItem(36, BrowserUi.menuLabelTexts[36], -1, null, true);
        BrowserUi.tabMenu.addItem(42, "Удалить все", -1, null, true);
        BrowserUi.tabMenu.addItem(43, BrowserUi.menuLabelTexts[43], -1, null, true);
        BrowserUi.tabMenu.addItem(44, BrowserUi.menuLabelTexts[44], -1, null, true);
        BrowserUi.tabMenu.addItem(45, "Удалить все", -1, null, true);
        BrowserUi.tabMenu.setEventHandler(this);
        
        super.setVisible(true);
        
        HelpScreen.show(this,2,134217728);
        // The last argument is 1 when the current list has at least one row and 0 when it is
        // empty.
        HelpScreen.show(this,5,768,
                (null!=currentList&&currentList.getComponentCount()>=1)?1:0);
	}
	
	/**
	 * Detaches this screen from every shared BrowserUi widget and from DownloadManager before
	 * dropping its own references. Without this, those long-lived objects would keep delivering
	 * events to a screen that has been torn down.
	 */
	public void onDestroy()
	{   
        BrowserUi.tabMenu.setEventHandler((CommandListener2)null);
        BrowserUi.addressMenu.setEventHandler((CommandListener2)null);
        BrowserUi.progressBar.setSideTexts(false, null, false, null);
        
        DownloadManager.getInstance().setListener((CommandListener3)null);
		
        // The images and lists are released here, but the static player and playingUrl are left
        // alone, so playback can outlive the screen.
        downloadingList = null;
        downloadedList = null;
        currentList = null;
        confirmDialog = null;
        
        backgroundImage = null;
        dimmedBackground = null;
        progressImage = null;
        
        appIcon = null;
        musicIcon = null;
        otherIcon = null;
        picIcon = null;
        videoIcon = null;
        deleteIcon = null;
        failIcon = null;
        pauseIcon = null;
        startIcon = null;
        pendingIcon = null;
        
        if(BrowserUi.tabBar != null)
        {
            BrowserUi.tabBar.setEventHandler((CommandListener2)null);
            BrowserUi.tabBar.applyAnchor();
        }
        
        HelpScreen.close();
        
        // Hands control back to XBrowser for cleanup of the previous screen; this must come last,
        // after the handlers above are cleared.
        XBrowser.self.CleanupPrevScreen();
	}
	
	/**
	 * Soft keys are matched on the raw keyCode, and other keys on the game action from
	 * BrowserUtils.translateKey. Keys that match nothing else are either a hash prefix or mapped
	 * through the toolbar registry to a menu command, which is then dispatched through
	 * commandAction2.
	 */
	public void onKeyPressed(int keyCode)
	{
        int key = BrowserUtils.translateKey(keyCode);
        if( keyCode == Platform.softKeyRight )
        {
            // suppressInput makes commandAction2 ignore a later closing event from the SMS form;
            // showSmsForm resets it to false.
            suppressInput = true;
            pendingAction = -1;
            // With pendingAction at -1, the progress bar's closing event takes the default branch
            // and opens the browser screen with mode 0.
            showDownloads();
        }
        else if( keyCode == Platform.softKeyLeft )
        {    
            // displayMode 1 builds the main menu, with a subtype chosen by list and emptiness:
            // in-progress with rows gives SUBTYPE_ALT, in-progress empty gives SUBTYPE_LARGE,
            // finished with rows gives SUBTYPE_EXTRA and finished empty gives SUBTYPE_SMALL.
            if(BrowserSettings.displayMode == 1)
            {
                BrowserUi.buildMainMenu(BrowserUi.MENU_DOWNLOADS, 
                        (currentList==downloadingList) ? 
                        (currentList.getComponentCount()>0?BrowserUi.SUBTYPE_ALT:BrowserUi.SUBTYPE_LARGE):
                        (currentList.getComponentCount()>0?BrowserUi.SUBTYPE_EXTRA:BrowserUi.SUBTYPE_SMALL),this);
            }
            else if(BrowserSettings.displayMode == 0)
            {
                if(null==BrowserUi.tabBar)
                {
                    BrowserUi.showHistoryScreen();
                }
                
                // Clearing the handler before applyAnchor and setting it again afterwards means
                // this screen is the only listener for the tab bar's commands.
                BrowserUi.tabBar.setEventHandler((CommandListener2)null);
                BrowserUi.tabBar.applyAnchor();
                BrowserUi.tabBar.setEventHandler((CommandListener2)this);
                // The tab bar is filled only while it is empty, so repeated presses do not add
                // duplicate entries. Item ids are the commands handled in the tabBar branch of
                // commandAction2, and 102 and 103 are sub-entries under item 8.
                if(BrowserUi.tabBar.getItemCount() == 0)
                {
                    BrowserUi.tabBar.addItem(13, "Адрес...", BrowserUi.menuIcons[13]);
                    BrowserUi.tabBar.addItem(5, "Домашняя станица", BrowserUi.menuIcons[5]);
                    BrowserUi.tabBar.addItem(11, "Сервис", BrowserUi.menuIcons[11]);
                    BrowserUi.tabBar.addItem(1, "Закладки", BrowserUi.menuIcons[1]);
                    BrowserUi.tabBar.addItem(4, "История", BrowserUi.menuIcons[4]);
                    BrowserUi.tabBar.addItem(8, "Фоновое окно", BrowserUi.menuIcons[8]);
                    BrowserUi.tabBar.addEntryTo(8, 102, "Открыть", BrowserUi.subMenuIcons[2]);
                    BrowserUi.tabBar.addEntryTo(8, 103, "Новое окно", BrowserUi.subMenuIcons[3]);
                    BrowserUi.tabBar.addItem(12, "Перейти на стр.", BrowserUi.menuIcons[12]);
                    BrowserUi.tabBar.addItem(15, "Отправить СМС", BrowserUi.menuIcons[15]);
                    BrowserUi.tabBar.addItem(14, "Помощь", BrowserUi.menuIcons[14]);
                    BrowserUi.tabBar.addItem(7, "Настройки", BrowserUi.menuIcons[7]);
                    BrowserUi.tabBar.addItem(9, "Выход", BrowserUi.menuIcons[9]);
                    
                    BrowserUi.tabBar.setPendingIndex(5);
                }
                    
                // The tab bar is entered only when idle, so pressing the soft key while it is
                // already animating or open does nothing more.
                if(BrowserUi.tabBar.isIdle())
            	    BrowserUi.tabBar.enter(this);
            }
            
            // Returns at once so a left soft key press never falls through to the FIRE or arrow
            // handling below.
            return;
        }
        else if (key == Canvas.FIRE)
        {
            if( currentList==downloadingList && downloadingList.getComponentCount()>0 )
            {
                int index = downloadingList.getSelectedIndex();
                DownloadItemView item = (DownloadItemView)downloadingList.getComponent(index);
                // FIRE toggles the selected transfer: checkFinished true starts it again,
                // otherwise it is paused.
                if( DownloadItemView.checkFinished(item) )
                {
                    DownloadItemView.startDownload(item);
                }
                else
                {
                    DownloadItemView.pauseDownload(item);
                }
            }
            else if( currentList==downloadedList && downloadedList.getComponentCount()>0 )
            {
                int index = downloadedList.getSelectedIndex();
                FileItem item = (FileItem)downloadedList.getComponent(index);
                // Rows are classified by comparing their icon with this screen's own icon
                // instances, so the comparison is by reference.
                if( FileItem.getIcon(item)==musicIcon )
                {
                    // Every other row is reset to the start arrow first, so at most one row shows
                    // the pause arrow, matching the single static player.
                    for( int i=0; i<downloadedList.getComponentCount(); i++ )
                    {
                        if( i!=index )
                        {
                            FileItem item2 = (FileItem)downloadedList.getComponent(i);
                            FileItem.setArrowIcon(item2, startIcon);
                        }
                    }
                    if( FileItem.getArrowIcon(item)==startIcon )
                    {
                        playAudio(FileItem.getEntry(item).summary);
                        FileItem.setArrowIcon(item, pauseIcon);
                    }
                    else
                    {
                        if(mediaPlayer != null) 
                        {
                            // Stop is used rather than close, so the player and playingUrl are
                            // kept; a later play goes through playAudio, which closes this player
                            // before creating a new one.
                            try { mediaPlayer.stop(); } 
                            catch (Exception e) { }
                        }
                        FileItem.setArrowIcon(item, startIcon);
                    }
                }
                else if( FileItem.getIcon(item)==picIcon )
                {
                    
                    FileConnection fc = null;
                    DataInputStream dis = null;
                    try {
                        String url = FileItem.getEntry(item).summary;
                        fc = (FileConnection)Connector.open(url, Connector.READ);
                        if(fc.exists()) 
                        {
                            dis = fc.openDataInputStream();
                            BitmapImage bitmap = null;
                            // JPEG files are decoded through BitmapImage.decode with 640 and 640
                            // as its last two arguments; every other extension goes through
                            // loadFromStream.
                            if( url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".jpeg") )
                                bitmap = BitmapImage.decode(dis, "image/jpg", false, 640,640);
                            else
                                bitmap = BitmapImage.loadFromStream(dis);
                            previewView = new TransitionScreen(bitmap);
                            previewView.setEventHandler(this);
                            // The preview is attached over this panel; its closing event (258)
                            // comes back to commandAction2, which restores the background and
                            // enables the lists again.
                            previewView.attachTo(this, false, false);
                            HelpScreen.show(this,8,0,0);
                            bitmap = null;
                            
                            // The current screen is captured as the background while the preview
                            // is up, and both lists are disabled so keys do not move them
                            // underneath it.
                            BitmapImage src = this.snapshot();
                            downloadingList.setEnabled(false);
                            downloadedList.setEnabled(false);
                            setBackground(src,4097);
                            src = null;
                        }
                        else
                        {
                            InfoPopup.show("Файл не существует");
                        }
                    } catch (Exception e) {
                        InfoPopup.show("Не удалось открыть файл");
                    } finally {
                        // Each close is wrapped on its own so that a failing stream close does not
                        // skip closing the connection.
                        try { if(dis != null) dis.close(); } catch (Exception e) { }
                        try { if(fc != null) fc.close(); } catch (Exception e) { }
                    }

                }
            }
        }
        else if(key == Canvas.UP
                || key == Canvas.DOWN)
        {
            // UP and DOWN move one row in the visible list only; the hidden list keeps its
            // selection.
            currentList.moveSelection(key==Canvas.DOWN);
        }
        else if(key == Canvas.LEFT
            || key == Canvas.RIGHT )
        {
            // RIGHT moves to the finished-file list and LEFT back to the in-progress list;
            // switchList ignores a move toward the list already shown.
            switchList(key==Canvas.RIGHT, key==Canvas.RIGHT?"Скачанные":"Загрузка");
        }
        else if( BrowserUtils.isHashCode(keyCode) 
                && !BrowserUtils.isHashCode(DisplayManager.getKeyCode()) )
        {
            BrowserUtils.setListener(this);
            BrowserUtils.setRefreshTimer(true);
        }else{
        
            // Shortcut 22 opens the per-item tab menu, handled as command 22 below.
            if(BrowserUtils.isShortcutActive(keyCode, 22))
            {
                this.commandAction2(BrowserUi.addressMenu, 259, null, 22);
            }
            else
            {
                int toolBarId = -1;
                // Toolbar 35 is searched when the previous key was hash, so a hash-then-key pair
                // can map to a different command from the key pressed alone, which searches with
                // -1.
                if(BrowserUtils.isHashCode(DisplayManager.getKeyCode()))
                    toolBarId = 35;
                
                int shortcut = BrowserUtils.toShortcutCode(keyCode);
                int commandId = ToolbarRegistry.getInstance().findCommandId(toolBarId, shortcut);
                
                // A key with no match still reaches commandAction2 with whatever id findCommandId
                // returned; ids with no case there fall through to the default branch and do
                // nothing.
                this.commandAction2(BrowserUi.addressMenu, 259, null, commandId);
            }
        }
	}
	
    /**
     * Releasing UP or DOWN moves the visible list's selection one step in the same direction as
     * onKeyPressed does.
     */
    public void onKeyUp(int keyCode) 
    {
        int key = BrowserUtils.translateKey(keyCode);
        if(key == Canvas.UP
          || key == Canvas.DOWN)
        {
            currentList.moveSelection(key==Canvas.DOWN);
        }
    }
	
	/**
	 * Receives events from every attached widget and tells them apart first by source, then by
	 * event code. Code 258 is handled as a close from the confirm dialog, progress bar, preview
	 * and SMS form, and 259 as a chosen command from the tab bar and menus. 257 and 16385 swap the
	 * navigation bar icons.
	 */
	public void commandAction2(Widget source, int event, Object data, int command)
	{
        // Any event cancels the refresh timer started by a hash key in onKeyPressed.
        if( BrowserUtils.isTimerRunning() )
            BrowserUtils.setRefreshTimer(false);
        
	    if(36865 == event)
	    {
	        BrowserUi.showMenu(BrowserUi.addressMenu,8193);
	    }
	    else if( source==confirmDialog && event == 258 )
        {
            // Only a result of 1 proceeds, the id given to the first button in
            // ConfirmPopup.create; any other result just drops the dialog at the end of this
            // branch.
            if( confirmDialog.applyAnchor() == 1 )
            {
                if( currentList==downloadingList && downloadingList.getSelectedIndex() >= 0 )
                {
                    // pendingMenuAction was stored when the menu command opened this dialog; 36
                    // deletes the selected entry and 42 deletes the whole list.
                    if (pendingMenuAction == 36)
                    {
                        DownloadItemView item = (DownloadItemView)downloadingList.getComponent(downloadingList.getSelectedIndex()); 
                        if ( null != item 
                                && null != DownloadItemView.getDownload(item) 
                                && null != DownloadItemView.getDownload(item).title )
                        {
                            // Entries are removed from the manager by title, and the checkbox
                            // state is passed on as the second argument; the row is removed from
                            // the view only when the download and its title are both present.
                            DownloadManager.getInstance().removeDownload(DownloadItemView.getDownload(item).title, confirmDialog.isChecked());
                            downloadingList.removeComponent(item);
                        }
                    }
                    else if (pendingMenuAction == 42)
                    {
                        DownloadManager.getInstance().removeFinished(confirmDialog.isChecked());
                        downloadingList.removeAll();
                    }
                    else if ( confirmDialog.getPopupType() == 43 )
                    {
                        DownloadItemView item = (DownloadItemView)downloadingList.getComponent(downloadingList.getSelectedIndex()); 
                        if ( null != item 
                                && null != DownloadItemView.getDownload(item) 
                                && null != DownloadItemView.getDownload(item).title )
                        {
                            // One-element array used as an out-parameter: when restartAt returns
                            // null, exists[0] chooses between the two failure messages.
                            boolean[] exists = new boolean[1];
                            // A row whose title is no longer in the manager gives a negative index
                            // and is left untouched.
                            int index = DownloadManager.getInstance().indexOfRecord(DownloadItemView.getDownload(item).title);
                            if ( index >= 0 )
                            {
                            	ItemInfo download = DownloadManager.getInstance().restartAt(exists, index, true);
                            	if ( null == download )
                            	{
    	                        	if( exists[0] )
    	                        	    InfoPopup.show("Уже существует");
    	                        	else
                                        InfoPopup.show("Ошибка загрузки");
    	                        	downloadingList.removeComponent(item);
                            	}
                            	else
                            	{
                            		// On success the same row is reused and filled from the fresh
                            		// record instead of creating a new view.
                            		item.update(download, true);
                            	}
                            }
                        }
                    }
                }
                else if( currentList==downloadedList && downloadedList.getSelectedIndex() >= 0 )
                {
                    if (pendingMenuAction == 36)
                    {
                        FileItem item = (FileItem)downloadedList.getComponent(downloadedList.getSelectedIndex()); 
                        // If the entry being deleted is the track now playing, the player is
                        // stopped and closed first and its URL cleared, so playback does not
                        // continue from a deleted entry.
                        if ( null != item 
                                && FileItem.getIcon(item) == musicIcon
                                && null != mediaPlayer
                                && null != playingUrl
                                && null != FileItem.getEntry(item).summary
                                && playingUrl.equalsIgnoreCase(FileItem.getEntry(item).summary) )
                        {
                            try {
                                mediaPlayer.stop();
                                mediaPlayer.close();
                                mediaPlayer = null; 
                            } catch (Exception e) { }
                            playingUrl = null;
                            FileItem.setArrowIcon(item, startIcon);
                        }
                        
                        if ( null != item 
                                && null != FileItem.getEntry(item) 
                                && null != FileItem.getEntry(item).title )
                        {
                            DownloadManager.getInstance().removeDownload(FileItem.getEntry(item).title, confirmDialog.isChecked());
                            downloadedList.removeComponent(item);
                        }
                    }
                    else if (pendingMenuAction == 42)
                    {
                        // Clearing the whole finished-file list stops and closes any playing track
                        // first, whichever row it belongs to.
                        if(null != mediaPlayer && null != playingUrl)  
                        {
                            try {
                                mediaPlayer.stop();
                                mediaPlayer.close();
                                mediaPlayer = null; 
                            } catch (Exception e) { }
                            playingUrl = null;
                        }
                        // The finished-file list calls removeActive on the manager, while the
                        // in-progress list above calls removeFinished.
                        DownloadManager.getInstance().removeActive(confirmDialog.isChecked());
                        downloadedList.removeAll();
                    }
                    else if ( confirmDialog.getPopupType() == 43 )
                    {
                        FileItem item = (FileItem)downloadedList.getComponent(downloadedList.getSelectedIndex());
                        if ( null != item 
                                && null != FileItem.getEntry(item)
                                && null != FileItem.getEntry(item).title 
                                && null != FileItem.getEntry(item).summary )
                        {
                            if ( FileItem.getIcon(item) == musicIcon
                                    && null != mediaPlayer
                                    && null != playingUrl
                                    && null != FileItem.getEntry(item).summary
                                    && playingUrl.equalsIgnoreCase(FileItem.getEntry(item).summary) )
                            {
                                try {
                                    mediaPlayer.stop();
                                    mediaPlayer.close();
                                    mediaPlayer = null; 
                                } catch (Exception e) { }
                                playingUrl = null;
                                FileItem.setArrowIcon(item, startIcon);
                            }
                            
                            boolean[] exists = new boolean[1];
                            int index = DownloadManager.getInstance().indexOfRecord(FileItem.getEntry(item).title);
                            if ( index >= 0 )
                            {
                                ItemInfo download = DownloadManager.getInstance().restartAt(exists, index, true);
                                // The finished row is removed before the result is checked, so it
                                // disappears even when the restart fails and only a popup reports
                                // why.
                                downloadedList.removeComponent(item);
                                item = null;
                            	if ( null == download )
                            	{
    	                        	if( exists[0] )
    	                        	    InfoPopup.show("Уже существует");
    	                        	else
                                        InfoPopup.show("Ошибка загрузки");
                            	}
                            	else
                            	{
                            		InfoPopup.show("Доб. в загрузки");
                            		// A restarted file becomes a new in-progress row at the top of
                            		// the other list, which gets its first row selected if it had
                            		// no selection.
                            		DownloadItemView view = new DownloadItemView(this,download,null);
                                    downloadingList.insertComponent(view,0);
                                    if( -1 == downloadingList.getSelectedIndex() )
                                        downloadingList.setSelectedIndex(0); 
                            	}
                            }
                        }
                    }
                }
            }
            
            // The dialog reference is dropped after every close, whichever button was chosen.
            confirmDialog = null;
        }
	    else if( source==BrowserUi.progressBar && event == 258 )
        {
            // The handler is cleared first so this navigation runs only once for the bar retracted
            // by showDownloads.
            BrowserUi.progressBar.setEventHandler((CommandListener2)null);
            
            // pendingAction was set before showDownloads. Each code opens one destination: case 16
            // stays put, and -1 or any unlisted code opens the browser screen with mode 0.
            switch(pendingAction)
            {
                case 8: XBrowser.self.gotoBrowserScreen(-3, "", 0); BrowserUi.statusBar.finish(false, ""); break;
                case 11: XBrowser.self.gotoBrowserScreen(1, "", 0); break;
                case 12: XBrowser.self.showSearchScreen(); break;
                case 13: XBrowser.self.gotoBrowserScreen(2, "", 0); break;
                case 14: XBrowser.self.showBookmarkScreen(); break;
                case 15: XBrowser.self.showHistoryScreen(); break;
                case 16: break;
                case 17: XBrowser.self.showSettingScreen(true); break;
                case 18: XBrowser.self.gotoBrowserScreen(-2, "", 0); break;
                case 19: XBrowser.self.gotoBrowserScreen(3, "", 0); break;
                case 20: XBrowser.self.gotoBrowserScreen(4, "", 0); break;
                default: XBrowser.self.gotoBrowserScreen(0, "", 0); break;
            }
        }
	    else if( source== BrowserUi.tabBar && event== 259 )
        {
        	// Tab bar ids are translated into pendingAction codes before leaving. For example, id
        	// 1 stores 14, which later opens bookmarks, and id 4 stores 15 for history. Ids 9, 14
        	// and 15 act at once without leaving the screen.
        	switch (command)
            {
                case 1: this.pendingAction = 14; showDownloads(); break;
                case 4: this.pendingAction = 15; showDownloads(); break;
                case 5: this.pendingAction = 11; showDownloads(); break;
                case 7: this.pendingAction = 17; showDownloads(); break;
                case 9: BrowserUi.showExitDialog(); break;
                case 11: this.pendingAction = 13; showDownloads(); break;
                case 12: this.pendingAction = 19; showDownloads(); break;
                case 13: this.pendingAction = 8; showDownloads(); break;
                case 14: HelpScreen.show(this, 1, 0); break;
                case 15: showSmsForm(); break;
                case 102: this.pendingAction = 20; showDownloads(); break;
                case 103: this.pendingAction = 18; showDownloads(); break;
                default: break;
            }
        }
	    else  if( source== previewView ) 
	    {
	        // Closing the preview restores the normal background, reactivates the panel and
	        // re-enables both lists disabled when the preview opened.
	        if( event==258 )
	        {
	            setBackground(BrowserUi.backgroundImage,4098);
	            this.activate();
                downloadedList.setEnabled(true);
                downloadingList.setEnabled(true);
	        }
	    }
        else if(source==BrowserUi.addressMenu || source==BrowserUi.tabMenu || source==BrowserUi.mainMenu)
        {
            if (event == 259)
            {
                // The three menus share one command space: 0 to 4 are navigation, 5 to 20 are
                // exits and tools, 22 to 45 act on list entries, and 1016, 1017 and 1020 are
                // start, pause and play on the selected row.
                switch (command)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                {
                    // navigation commands are replayed as key presses
                    int key = (1 == command)?Canvas.DOWN:
                       ( 2 == command)?Canvas.LEFT:
                       ( 3 == command)?Canvas.RIGHT:
                       ( 4 == command)?Canvas.FIRE:Canvas.UP;
                    this.onKeyPressed(key);
                    break;
                }
                case 5: BrowserUi.showExitDialog(); break;
                case 6: HelpScreen.show(this, 1, 0); break;
                case 7: showSmsForm(); break;
                // Destination commands are stored as pendingAction unchanged and performed when
                // the progress bar closes, using the same codes as the switch in the progressBar
                // branch.
                case 8: this.pendingAction = command; showDownloads(); break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                    this.pendingAction = command; showDownloads(); break;
                case 22:
                    // The per-item menu is rebuilt each time and shown only when the visible list
                    // has rows.
                    if( null != currentList && currentList.getComponentCount() > 0 )
                    {
                        BrowserUi.tabMenu.applyAnchor();
                        ToolbarRegistry toolbarRegistry = ToolbarRegistry.getInstance();
                        if(null != toolbarRegistry)
                        {
                            int shortcut = toolbarRegistry.getButtonCode(36);
                            BrowserUi.tabMenu.addItem(36, BrowserUi.menuLabelTexts[36], shortcut, null, true);
                        }
                        else
                            BrowserUi.tabMenu.addItem(36, BrowserUi.menuLabelTexts[36], -1, null, true);
                        BrowserUi.tabMenu.addItem(42, BrowserUi.menuLabelTexts[42], -1, null, true);
                        BrowserUi.tabMenu.addItem(43, BrowserUi.menuLabelTexts[43], -1, null, true);
                        // The folder command (44) is offered only for the finished-file list, and
                        // only when it has a selected row.
                        if( currentList == downloadedList && 0 <= downloadedList.getSelectedIndex() )
                            BrowserUi.tabMenu.addItem(44, BrowserUi.menuLabelTexts[44], -1, null, true);
                        BrowserUi.tabMenu.addItem(45, BrowserUi.menuLabelTexts[45], -1, null, true);
                        BrowserUi.tabMenu.setEventHandler(this);
                        BrowserUi.showMenu(BrowserUi.tabMenu, 8194);
                    }
                    break;
                case 36:
                case 42:
                    // The command is remembered before the dialog opens, because the dialog's
                    // close event is handled separately and needs to know which deletion to run.
                    pendingMenuAction = command;
                    
                    if( currentList.getComponentCount() > 0 )
                    {
                        confirmDialog = ConfirmPopup.create(command==36?"Задач.":"Спис.", 
                            1,"Удалить",2,"Отмена",2,
                            this,"Загруж. файлы", false, 108, 36);
                    }
                    break;
                    
                case 43:
                    pendingMenuAction = command;
                    if( currentList.getComponentCount() > 0 )
                    {
                        confirmDialog = ConfirmPopup.create("Повтор. загруз, уже скач. файлы будут удалены!", 1,
                                "Да", 2, "Нет", 2, this, null, false,114, command);
                    }
                    break;
                    
                // Takes the selected row's stored path from the visible list and opens a folder
                // dialog at it; nothing opens if that path is null.
                case 44:
                    if( currentList.getComponentCount() > 0 )
                    {
                        String path = null;
                        if( currentList == downloadingList )
                        {
                            DownloadItemView item = (DownloadItemView)downloadingList.getComponent(downloadingList.getSelectedIndex()); 
                            path = DownloadItemView.getDownload(item).summary;
                        }
                        else if( currentList == downloadedList )
                        {
                            FileItem item = (FileItem)downloadedList.getComponent(downloadedList.getSelectedIndex());
                            path = FileItem.getEntry(item).summary;
                        }
                        
                        if( null != path)
                        {
                        	FileDialog.open("Открыть папку", this, false, false, false, true, false, path, "", "", 108, null); 
                        }
                    }
                    break;
                case 45:
                    if( currentList.getComponentCount() > 0 )
                    {
                        showItemInfo();
                    }
                    
                    break;
                
                // Start only: unlike FIRE, this never pauses, and does nothing unless
                // checkFinished reports the row as stopped.
                case 1016:
                {
                    if( currentList==downloadingList && downloadingList.getComponentCount() > 0 )
                    {
                        int index = downloadingList.getSelectedIndex();
                        DownloadItemView item = (DownloadItemView)downloadingList.getComponent(index);
                        if( DownloadItemView.checkFinished(item) )
                        {
                            DownloadItemView.startDownload(item);
                        }
                    }
                    break;
                }
                   
                // Pause only: acts when checkFinished is false, the same condition on which FIRE
                // pauses.
                case 1017: 
                {
                    if( currentList==downloadingList && downloadingList.getComponentCount() > 0 )
                    {
                        int index = downloadingList.getSelectedIndex();
                        DownloadItemView item = (DownloadItemView)downloadingList.getComponent(index);
                        if( !DownloadItemView.checkFinished(item) )
                        {
                            DownloadItemView.pauseDownload(item);
                        }
                    }
                    break;
                }
                                    
                // Same play, stop and preview behaviour as FIRE on the finished-file list, reached
                // from a menu instead of the key.
                case 1020: 
                {
                    if( currentList==downloadedList && downloadedList.getComponentCount()>0 )
                    {
                        int index = downloadedList.getSelectedIndex();
                        FileItem item = (FileItem)downloadedList.getComponent(index);
                        if( FileItem.getIcon(item)==musicIcon )
                        {
                            for( int i=0; i<downloadedList.getComponentCount(); i++ )
                            {
                                if( i!=index )
                                {
                                    FileItem item2 = (FileItem)downloadedList.getComponent(i);
                                    FileItem.setArrowIcon(item2, startIcon);
                                }
                            }
                            if( FileItem.getArrowIcon(item)==startIcon )
                            {
                                playAudio(FileItem.getEntry(item).summary);
                                FileItem.setArrowIcon(item, pauseIcon);
                            }
                            else
                            {
                                if(mediaPlayer != null) 
                                {
                                    try { mediaPlayer.stop(); } 
                                    catch (Exception e) { }
                                }
                                FileItem.setArrowIcon(item, startIcon);
                            }
                        }
                        else if( FileItem.getIcon(item)==picIcon )
                        {
                            FileConnection fc = null;
                            DataInputStream dis = null;
                            try {
                                String url = FileItem.getEntry(item).summary;
                                fc = (FileConnection)Connector.open(url, Connector.READ);
                                if(fc.exists()) 
                                {
                                    dis = fc.openDataInputStream();
                                    BitmapImage bitmap = null;
                                    if( url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".jpeg") )
                                        bitmap = BitmapImage.decode(dis, "image/jpg", false, 640,640);
                                    else
                                        bitmap = BitmapImage.loadFromStream(dis);
                                    previewView = new TransitionScreen(bitmap);
                                    previewView.setEventHandler(this);
                                    previewView.attachTo(this, false, false);
                                    HelpScreen.show(this,8,0,0);
                                    bitmap = null;
                                    
                                    BitmapImage src = this.snapshot();
                                    downloadingList.setEnabled(false);
                                    downloadedList.setEnabled(false);
                                    setBackground(src,4097);
                                    src = null;
                                    
                                } else {
                                    InfoPopup.show("Файл не существует");
                                }
                            } catch (Exception e) {
                                InfoPopup.show("Не удалось открыть файл");
                            } finally {
                                try { if(dis != null) dis.close(); } catch (Exception e) { }
                                try { if(fc != null) fc.close(); } catch (Exception e) { }
                            }

                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
            else if (event == 257)
            {
                // 257 and 16385 switch the left navigation icon between select and menu, so it
                // matches the menu state these events report.
                BrowserUi.navigationBar.showWithIcons(this,IconCommandScreen.selectIcon, IconCommandScreen.closeIcon);
                
            }
            else if (event == 16385)
            {
                BrowserUi.navigationBar.showWithIcons(this,IconCommandScreen.menuIcon, IconCommandScreen.closeIcon);
                
            }
        }
        else if(source==smsForm && event==258 && ! suppressInput )
        {
            if(smsForm.getSelectedIndex() == 1)
            {
                SmsSender sender = new SmsSender(smsForm.getItem(8193).getText(), smsForm.getItem(3).getText()); 
                (new Thread(sender)).start(); 
            }
        }
	}

    /**
     * Called at construction and again when the display may have changed. It reloads the
     * background and progress images for the current orientation, recomputes the centred progress
     * offset and resizes every row to the new background width. It also puts the hidden list back
     * one screen width off to the side.
     */
    public void onShow() 
    {
        // A confirm dialog still on screen is closed without notifying this panel and forgotten,
        // so its pending action is abandoned.
        if( confirmDialog != null && !confirmDialog.isIdle() )
        {
            confirmDialog.setEventHandler((CommandListener2)null);
            confirmDialog.finishHiding();
            confirmDialog = null;
        }
        
        backgroundImage = null;
        progressImage = null;
        dimmedBackground = null;
        
        // Landscape loads the files ending in _p and portrait the files ending in _l.
        if( DisplayManager.isLandscape() )
        {
            backgroundImage = BitmapImage.loadFromPath("/download/bg_p.png");
            progressImage = BitmapImage.loadFromPath("/download/progress_p.png");
        }
        else
        {
            backgroundImage = BitmapImage.loadFromPath("/download/bg_l.png");
            progressImage = BitmapImage.loadFromPath("/download/progress_l.png");
        }
        
        // Alpha is set back to 0xFF afterwards because here, unlike the field initializer,
        // setAlpha is called on backgroundImage itself rather than on a copy.
        dimmedBackground = backgroundImage.setAlpha(110).render();
        backgroundImage.setAlpha(0xFF);
        
        // Centres the progress image inside the dimmed background. For example, a 240-wide
        // background and a 200-wide progress image give progressX = (240-200)/2 = 20.
        progressX = (dimmedBackground.getSourceWidth()-progressImage.getSourceWidth())/2;
        progressY = (dimmedBackground.getSourceHeight()-progressImage.getSourceHeight())/2;
        
        if( downloadingList != null )
        {
            downloadingList.setSize(getWidth(), getHeight());
            for( int i=0; i<downloadingList.getComponentCount(); i++ )
            {
                DownloadItemView item =  (DownloadItemView)downloadingList.getComponent(i);
                // Each row's width follows the dimmed background width, while its height is kept.
                item.setSize(dimmedBackground.getSourceWidth(), item.getHeight());
            }
        }
        
        if( downloadedList != null )
        {
            downloadedList.setSize(getWidth(), getHeight());
            for( int i=0; i<downloadedList.getComponentCount(); i++ )
            {
                FileItem item =  (FileItem)downloadedList.getComponent(i);
                item.setSize(dimmedBackground.getSourceWidth(), item.getHeight());
            }
        }
        
        if( currentList != null )
        {
            // The hidden list is moved to one screen width away, left of the screen for the
            // in-progress list and right of it for the finished list, so a rotation does not leave
            // it partly visible.
            if( currentList == downloadedList )
                downloadingList.x = -getWidth();
            else
                downloadedList.x = getWidth();
        }
        
        if( previewView != null && previewView.isShown() )
        {
            previewView.setSize(DisplayManager.getWidth(), DisplayManager.getHeight());
        }
    }

    /**
     * DownloadManager progress callback. A row is matched by reference between its record's
     * thumbnail and the task. When refreshView reports true, the row leaves the in-progress list
     * and a new FileItem for the same record is inserted at the top of the finished list.
     * synchronized keeps this and onItemAt from changing the lists at the same time.
     */
    public synchronized void onItem(DownloadTask task) 
    {
        for( int i=0; i<downloadingList.getComponentCount(); i++ )
        {
            DownloadItemView item = (DownloadItemView)downloadingList.getComponent(i);
            if( DownloadItemView.getDownload(item).thumbnail != null 
                    && DownloadItemView.getDownload(item).thumbnail == task )
            {
                if( DownloadItemView.refreshView(item) )
                {
                    downloadingList.removeComponent(item);
                    FileItem fitem = new FileItem(this, DownloadItemView.getDownload(item), null);
                    downloadedList.insertComponent(fitem,0);
                    // The finished list gets its first row selected only if it had no selection,
                    // so an existing choice is not moved.
                    if( downloadedList.getSelectedIndex() == -1 )
                        downloadedList.setSelectedIndex(0);
                }
            }
        }
    }

    /**
     * DownloadManager failure callback for the row whose thumbnail is this task. The row is always
     * refreshed, and then a popup is chosen by reason: 1, then 0 or 2, then 3 and 4 each get their
     * own message. Any other reason only refreshes the row.
     */
    public synchronized void onItemAt(DownloadTask task, int reason) 
    {
        for( int i=0; i<downloadingList.getComponentCount(); i++ )
        {
            DownloadItemView item = (DownloadItemView)downloadingList.getComponent(i);
            if( DownloadItemView.getDownload(item).thumbnail != null 
                    && DownloadItemView.getDownload(item).thumbnail == task )
            {
                DownloadItemView.refreshView(item);
                if( reason == 1 )
                {
                    InfoPopup.show("Ошибка");
                }
                else if( reason == 2 || reason == 0 )
                {
                    InfoPopup.show("Ошибка загрузки");
                }
                else if( reason == 3 )
                {
                    InfoPopup.show("Скачать ссылку");
                }
                else if( reason == 4 )
                {
                    InfoPopup.show("Ссылка недейств.");
                }
            }
        }
        
    }

    public void onMessage(String url) {
        
    }

    /**
     * Starts leaving the screen: it hides the panel and navigation bar, drops its components and
     * retracts the progress bar. The bar's later closing event (258) reaches commandAction2 and
     * performs pendingAction, so that field must be set before this is called.
     */
    private void showDownloads() 
    {
        this.setVisible(false);
        BrowserUi.navigationBar.finishHiding();
        removeAll();
        downloadingList.removeAll();
        BrowserUi.progressBar.setEventHandler(this);
        BrowserUi.progressBar.exitRow(true);
    }

    /**
     * Sizes below 1 MiB are shown in kilobytes and all others in megabytes, both with 1024 as the
     * base. For example, 1536 bytes gives 1.5 and is formatted as 1.5 followed by the kilobyte
     * unit.
     */
    private String formatSize(long size)
    {
        final float KB = 1024, MB = 1024 * 1024;
        
        if( size < MB)
            return formatFloat(size / KB, 2) + "кБ";
        else
            return formatFloat(size / MB, 2) + "мБ";
    }
    
    /**
     * Builds the text from the integer part and at most two digits cut from Float.toString of the
     * fractional part, without rounding. For example, 2.25 gives iv 2, fstr "0.25" and the
     * substring "25", so the result is "2.25"; 1.5 gives "1.5".
     */
    private String formatFloat(float v, int accuracy)
    {
        int iv = (int)v;
        
        String fstr = Float.toString(v - iv);
        
        return Integer.toString(iv) + "." + fstr.substring(2, Math.min(4, fstr.length()));
    }

    /**
     * Slides both lists horizontally with CurveMotion: up=true brings the finished list to the
     * centre and pushes the in-progress list off to the left, and up=false reverses this. It
     * returns at once when the requested list is already current, so repeated presses do nothing.
     */
    private void switchList(boolean up, String label2) 
    {
        if( currentList==downloadedList && up || currentList==downloadingList && !up )        
            return;
        
        // The help hint is chosen from the list being left, 768 for the in-progress list and 769
        // for the finished one, before currentList changes.
        HelpScreen.show(this,5,(currentList == downloadingList)?768:769,
                (null!=currentList&&currentList.getComponentCount()>=1)?1:0);
        
        if( up ) 
        {
            // Targets are computed from the centres. With a 240-wide screen and 240-wide lists,
            // the in-progress list goes to -120-120 = -240 and the finished list to 120-120 = 0.
            // Each motion's starting speed is a quarter of the distance it has to cover.
            CurveMotion animI0 = new CurveMotion( 1, 2, 
                    downloadingList.x, downloadingList.y, -getWidth() / 2 - downloadingList.getWidth() / 2, downloadingList.y, 10,
                    -(getWidth() / 2 + downloadingList.getWidth() / 2 - downloadingList.x) * 0.25f, 0);
            downloadingList.setTransition(animI0);

            CurveMotion animI1 = new CurveMotion( 1, 2, 
                    downloadedList.x, downloadedList.y, getWidth() / 2 - downloadedList.getWidth() / 2, downloadedList.y, 10,
                    (getWidth() / 2 - downloadedList.getWidth() / 2 - downloadedList.x) * 0.25f, 0);
            downloadedList.setTransition(animI1);
            currentList = downloadedList;
             
            BrowserUi.progressBar.setSideTexts(true, "Назад", false, null);
        } else 
        {
            
            // Going back puts the in-progress list at 0 and the finished list at 3*240/2-120 = 240
            // for the same 240-wide example, which is the off-screen position onHide gives it.
            CurveMotion animI0 = new CurveMotion( 1, 2, 
                    downloadingList.x, downloadingList.y, getWidth() / 2 - downloadingList.getWidth() / 2, downloadingList.y, 10,
                    (getWidth() / 2 - downloadingList.getWidth() / 2 - downloadingList.x) * 0.25f, 0);
            downloadingList.setTransition(animI0);

            CurveMotion animI1 = new CurveMotion( 1, 2, 
                    downloadedList.x, downloadedList.y, getWidth() * 3 / 2 - downloadedList.getWidth() / 2, downloadedList.y, 10,
                    (getWidth() * 3 / 2 - downloadedList.getWidth() / 2 - downloadedList.x) * 0.25f, 0);
            downloadedList.setTransition(animI1);
            currentList = downloadingList;
            BrowserUi.progressBar.setSideTexts(false, null, true, "Скачанные");
        }
        
        
        BrowserUi.progressBar.setLabel(label2);
    }

    /**
     * Static because the player outlives any one screen instance. It stops and closes any earlier
     * player, then opens the file and creates, realizes and starts a new player at volume 100.
     * Errors end in a popup, and a null URL returns at once without touching the current player.
     */
    static private void playAudio(String url) 
    {
        if(url == null)
        {
            return;
        }
        
        if(mediaPlayer != null) 
        {
            try
            {
                mediaPlayer.stop();
                mediaPlayer.close();
                mediaPlayer = null;
            }
            catch (Exception e)
            {
            }
        }

        // The URL is recorded before the file is opened, so it stays set even when opening or
        // playback fails.
        playingUrl = url;
        String str = url;
        FileConnection fc = null;
        
        try 
        {
            // The content type comes from the upper-cased suffix: WAV gives audio/x-wav, MID gives
            // audio/midi, and anything else is played as audio/mpeg.
            String audioType = "audio/mpeg";
            if(url.toUpperCase().endsWith("WAV"))
                audioType = "audio/x-wav";
            else if(url.toUpperCase().endsWith("MID"))
                audioType = "audio/midi";
            
            fc = (FileConnection)Connector.open(str, Connector.READ);
            if(fc.exists()) 
            {
                mediaPlayer = Manager.createPlayer(fc.openDataInputStream(), audioType);
                
                mediaPlayer.realize();
                // Volume is raised to 100 only if the player offers a VolumeControl; otherwise
                // playback starts at its default level.
                VolumeControl volume = (VolumeControl)mediaPlayer.getControl("VolumeControl");
                if(volume != null) 
                {
                    volume.setLevel(100);
                }
                
                mediaPlayer.start();
            } else 
            {
                InfoPopup.show("Файл не существует");
            }
        } catch (Exception e) 
        {
        	InfoPopup.show("Не удалось открыть файл");
        }
        finally
        {
            // The player's stream keeps the file open until the player closes it.
            try { if(fc != null) fc.close(); } catch (Exception e) { }
        }
    }

    /**
     * Fills info for the selected row of the visible list: stored path as title, record title as
     * subtitle, plus progress and status texts for transfers or the size label and a fixed status
     * word for finished files. An empty list leaves info as cleared.
     */
    public void fillItemInfo(StatusInfo info)
    {
        info.clear();
        
        if( null==currentList || currentList.getComponentCount()<1 )
            return;
        
        if( currentList==downloadingList )
        {
            int index = downloadingList.getSelectedIndex();
            DownloadItemView item = (DownloadItemView)downloadingList.getComponent(index);
            
            info.title = DownloadItemView.getDownload(item).summary;
            info.subtitle = DownloadItemView.getDownload(item).title;
            info.statusText = DownloadItemView.getProgressText(item);
            info.detailText = DownloadItemView.getStatusText(item);
        }
        else if( currentList==downloadedList )
        {
            int index = downloadedList.getSelectedIndex();
            FileItem item = (FileItem)downloadedList.getComponent(index);
            
            info.title = FileItem.getEntry(item).summary;
            info.subtitle = FileItem.getEntry(item).title;
            info.statusText = FileItem.getSizeLabel(item);
            info.detailText = "загружен";
        }
        
        // A path without the file URL prefix is treated as relative and prefixed with the
        // configured storage root.
        if(!info.title.startsWith("file:///"))
            info.title = BrowserSettings.storageRoot + info.title;
    }

    /**
     * Shows a dialog with the path, link, size and status of the selected row. Path and link are
     * wrapped to the content width, and the dialog height is reduced to fit. When the full text
     * would be taller than the screen, the path and link are truncated so that all four fields
     * still fit.
     */
    public void showItemInfo()
    {
        if( null==currentList || currentList.getComponentCount()<1 )
            return;
        
        StatusInfo info = new StatusInfo(this);
        fillItemInfo(info);
        
        if( null == info.title )
            return;
        
        String path = "Путь файла: ";
        String url =  "Ссылка: ";
        String size = "Вес файла: ";
        String status = "Статус: ";
        
        
        int indent = 16;
        ThemeConfig theme = QuestionDialog.createDefaultTheme();
        ObjectList components = new ObjectList();
        
        // Screens wider than 240 keep a 20-pixel margin on each side and narrower ones 10. For
        // example, width 320 gives bgwidth 280 and contentWidth 280-16-4 = 260.
        int bgwidth = getWidth()>240?(getWidth()-40):(getWidth()-20);
        int bgheight = getHeight() - 8; 
        int contentWidth = bgwidth - indent - 4;
        int fixHeight = QuestionDialog.measureTextHeight(theme)
            + QuestionDialog.measureButtonWidth(theme)
            + theme.marginBottom * 3 + theme.bodyFont.lineHeight()*2 + 2;
        
        
        int pathWrap = theme.bodyFont.stringWidth(info.title);
        int urlWrap = theme.bodyFont.stringWidth(info.subtitle);

        ObjectList pathLines = null;
        ObjectList urlLines = null;
        int pathCount, urlCount;
        
        // A count of 1 means the text fits on one line and is not wrapped; 0 marks it for
        // wrapping, after which it holds the number of wrapped lines.
        pathCount = (pathWrap> contentWidth)? 0 : 1;
        urlCount = (urlWrap> contentWidth)? 0 : 1;
        
        if( 0==pathCount )
        {
            pathLines = TextUtils.wrapLines(theme.bodyFont, info.title, 
                    contentWidth, 0, -1, pathWrap);
            pathCount = pathLines.size();
        }
        
        if( 0==urlCount )
        {
            urlLines = TextUtils.wrapLines(theme.bodyFont, info.subtitle, 
                    contentWidth, 0, -1, urlWrap);
            urlCount = urlLines.size();
        }
        
        // The two extra lines are for the size and status rows, which are always shown on a single
        // line.
        int contentHeight = theme.bodyFont.lineHeight() * (pathCount + urlCount + 2) + fixHeight;
        
        if( contentHeight < bgheight )
        {
            bgheight = contentHeight;
        }
        else
        {
            // split the available lines between the path and the link, truncating what does not fit
            int avaliableCount = ( bgheight - fixHeight - theme.bodyFont.lineHeight()*2 )/theme.bodyFont.lineHeight();
            
            // In the split below, -1 means the text is shown whole, and a positive value is the
            // number of lines it is truncated to.
            int pathC = pathCount<=1?-1:pathCount;
            int urlC = urlCount<=1?-1:urlCount;
            // With fewer than three lines available, each text that needed wrapping is cut to its
            // first line.
            if( avaliableCount<3 )
            {
                pathC = pathC<1?-1:1;
                urlC = urlC<1?-1:1;
            }
            else
            {
                if( pathC <= 0 )
                {
                    pathC = -1;
                    urlC = avaliableCount - 1;    
                }
                else if( urlC <= 0 )
                {
                    urlC = -1;
                    pathC = avaliableCount - 1;
                }
                else if( pathC <= avaliableCount/2+1 )
                {
                    if( avaliableCount - pathC < urlC )
                        urlC = avaliableCount - pathC;
                    else
                        urlC = -1;
                    pathC = -1;
                    
                }
                else if( urlC <= avaliableCount/2+1 )
                {
                    if( avaliableCount - urlC < pathC )
                        pathC = avaliableCount - urlC;
                    else
                        pathC = -1;
                    urlC = -1;
                }
                else
                {
                    // When both are long, the path gets the larger half. For example, 7 available
                    // lines give the path 4 and the link 3.
                    pathC = avaliableCount/2+1;
                    urlC = avaliableCount - pathC;
                }
            }
            
            if( pathC > 0 && null != pathLines )
            {
                TextSegment line = (TextSegment)pathLines.get(pathC-1);
                // The text is cut at the offset given by startX+startY of the last line kept, and
                // BrowserUtils.truncateText then shortens it for the body font.
                info.title = BrowserUtils.truncateText(info.title.substring(0,line.startX+line.startY), theme.bodyFont);
            }
            
            if( urlC > 0 && null != urlLines )
            {
                TextSegment line = (TextSegment)urlLines.get(urlC-1);
                info.subtitle = BrowserUtils.truncateText(info.subtitle.substring(0,line.startX+line.startY),theme.bodyFont);
            }
        }
        
        if( null != pathLines )
        {
            TextSegment line;
            for( int i=0; i<pathLines.size(); i++ )
            {
                line = (TextSegment)pathLines.get(i);
                line = null;
            }
            pathLines.clear();
            pathLines = null;
        }
        
        if( null != urlLines )
        {
            TextSegment line;
            for( int i=0; i<urlLines.size(); i++ )
            {
                line = (TextSegment)urlLines.get(i);
                line = null;
            }
            urlLines.clear();
            urlLines = null;
        }
        
        TextItem labelPath = new TextItem(path, theme.titleFont,theme.captionSize,"");
        TextItem txtPath = new TextItem(info.title, theme.bodyFont, theme.labelSize, "");
        
        TextItem labelUrl = new TextItem(url, theme.titleFont,theme.captionSize,"");
        TextItem txtUrl = new TextItem(info.subtitle, theme.bodyFont, theme.labelSize, "");
        
        TextItem labelSize = new TextItem(size, theme.titleFont,theme.captionSize,"");
        TextItem txtSize = new TextItem(info.statusText, theme.bodyFont, theme.labelSize, "");
        
        TextItem labelStatus = new TextItem(status, theme.titleFont,theme.captionSize,"");
        TextItem txtStatus = new TextItem(info.detailText, theme.bodyFont, theme.labelSize, "");
        
        txtPath.layoutLines(contentWidth, 0, 0);
        txtUrl.layoutLines(contentWidth, 0, 0);
        
        labelPath.x = 0;
        labelPath.y = 0;
        components.add(labelPath);
        
        // Path and link values are indented 16 pixels under their own labels, while size and
        // status values sit on the label's row, starting just after the label text width.
        txtPath.x = labelPath.x + indent;
        txtPath.y = labelPath.y + labelPath.getHeight();
        components.add(txtPath);
 
        
        
        labelUrl.x = 0;
        labelUrl.y = txtPath.y + txtPath.getHeight() + theme.marginBottom;
        components.add(labelUrl);
        
        txtUrl.x = labelUrl.x + indent;
        txtUrl.y = labelUrl.y + labelUrl.getHeight();
        components.add(txtUrl);
        

        labelSize.x = 0;
        labelSize.y = txtUrl.y + txtUrl.getHeight() + theme.marginBottom;
        components.add(labelSize);
        
        txtSize.x = labelSize.x + theme.titleFont.stringWidth(size);
        txtSize.y = labelSize.y;
        components.add(txtSize);
        
        
        labelStatus.x = 0;
        labelStatus.y = txtSize.y + txtSize.getHeight() + theme.marginBottom;
        components.add(labelStatus);
        
        txtStatus.x = labelStatus.x +  theme.titleFont.stringWidth(status);
        txtStatus.y = labelStatus.y;
        components.add(txtStatus);
        
        // The dialog is shown with the component list built here; afterwards only the local list
        // is cleared.
        QuestionDialog.show( 
                null, 
                components, 
                bgwidth,
                bgheight, 
                "Инфо",
                0, 
                1, 
                "", 
                "", 
                theme);
        components.clear();
    }

    /**
     * Builds the SMS form with a number field (item 8193) and a message field (item 3), which are
     * the same ids commandAction2 reads when the form closes. The form is 90% of the screen width
     * and is centred by its show effect.
     */
    public void showSmsForm()
    {
        smsForm = new BookmarkDialog(getWidth() * 9/10, 200, "СМС", BrowserUi.cell1x8,null,false,8,0xFFFFFF);
        smsForm.setEventHandler(this);
        smsForm.setBackgroundColor(0x0);
        
        smsForm.addLabel(0,4,BrowserUi.cell1x8.lineHeight()+10,50,40,"Номер");
        smsNumberField = smsForm.getItem(8193);
        // The number field starts at x 60 and is 70 pixels narrower than the form; the message
        // field below it is 60 pixels wider than the number field, giving it the form width minus
        // 10.
        smsNumberField.setSize(smsForm.getWidth()-70,smsNumberField.getHeight());
        smsNumberField.x = 60;
        smsNumberField.y = BrowserUi.cell1x8.lineHeight()+10;
        styleForm(smsNumberField, false);
        
        smsForm.addTextField(3,60,100,true,"");
        smsTextField = smsForm.getItem(3);
        smsTextField.setSize(smsNumberField.getWidth()+60,100);
        smsTextField.x = 4;
        smsTextField.y = smsNumberField.y+smsNumberField.getHeight()+8;
        styleForm(smsTextField,true);
        
        smsForm.startShowEffect(4098, new int[]{(this.getWidth()-smsForm.getWidth())/2,
                (this.getHeight()-smsForm.getHeight())/2,4131});
        smsForm.attachTo(this,false,false);
        // Re-enables handling of the form's closing event, which a right soft key press disables.
        suppressInput = false; 
        
    }

    /**
     * Applies the dark colour scheme shared by both SMS fields; only the editable message field
     * also gets selection lines.
     */
    private void styleForm(TextField field, boolean edit)
    {
        field.setClearButtonColors(0xF2F2F2,0xA0A0A0);
        field.scrollToCursor(0xFFFFFF);
        field.setClearIconColor(0xA0A0A0);
        field.setBackgroundColors(0x202020,0x404040);
        field.setTextColor(0xFFFFFF);
        field.setDropdownColors(BrowserUi.themeIndex,0x000000);
        if(edit)
            field.setSelectionLines(true, 0x303030, 0x303030);
    }

    /**
     * Default images loaded when the object is created; onShow replaces the background and
     * progress images with orientation-specific ones.
     */
    private BitmapImage backgroundImage = BitmapImage.loadFromPath("/download/bg.png");
    private BitmapImage progressImage = BitmapImage.loadFromPath("/download/progress.png");
    /**
     * Unlike onShow, this dims a copy, so backgroundImage keeps full opacity without being reset.
     */
    private BitmapImage dimmedBackground = new BitmapImage(backgroundImage).setAlpha(110).render();
    
    private BitmapImage deleteIcon = BitmapImage.loadFromPath("/download/delete.png");
    private BitmapImage pauseIcon = BitmapImage.loadFromPath("/download/pause.png");
    private BitmapImage startIcon = BitmapImage.loadFromPath("/download/start.png");
    private BitmapImage pendingIcon = BitmapImage.loadFromPath("/download/pending.png");
    private BitmapImage failIcon = BitmapImage.loadFromPath("/download/fail.png");
    
    
    private BitmapImage appIcon = BitmapImage.loadFromPath("/download/app.png");
    private BitmapImage musicIcon = BitmapImage.loadFromPath("/download/music.png");
    private BitmapImage otherIcon = BitmapImage.loadFromPath("/download/other.png");
    private BitmapImage picIcon = BitmapImage.loadFromPath("/download/pic.png");
    private BitmapImage videoIcon = BitmapImage.loadFromPath("/download/video.png");
    
    
    /**
     * Initial centring of the progress image; onShow recomputes it after it changes the images.
     */
    private int progressX = (dimmedBackground.getSourceWidth()-progressImage.getSourceWidth())/2;
    private int progressY = (dimmedBackground.getSourceHeight()-progressImage.getSourceHeight())/2;
    
    private ListContainer downloadingList;
    private ListContainer downloadedList;
    /**
     * Always refers to one of the two lists above; keys and menu commands act on whichever list it
     * names.
     */
    private ListContainer currentList;
    /**
     * Destination code performed when the progress bar finishes closing; -1 selects the default
     * browser screen.
     */
    private int pendingAction = -1;
    /**
     * Which deletion (36 or 42) the open confirm dialog performs; the retry dialog is recognised
     * by its popup type instead.
     */
    private int pendingMenuAction = -1;
    private ConfirmPopup confirmDialog;
    /**
     * When true, commandAction2 ignores the SMS form's closing event.
     */
    private boolean suppressInput = false;
    
    /**
     * Shared by every instance, so playback and the playing URL survive the screen being rebuilt;
     * the constructor reads them to mark the playing row.
     */
    private static Player mediaPlayer;
    private static String playingUrl;

    private TransitionScreen previewView;
    private BookmarkDialog smsForm;
    private TextField smsNumberField;
    private TextField smsTextField;

    // accessors used by the rows
    static BitmapImage getDimmedBackground(DownloadScreen screen) { return screen.dimmedBackground; }
    static BitmapImage getBackgroundImage(DownloadScreen screen) { return screen.backgroundImage; }
    static BitmapImage getProgressImage(DownloadScreen screen) { return screen.progressImage; }
    static int getProgressX(DownloadScreen screen) { return screen.progressX; }
    static int getProgressY(DownloadScreen screen) { return screen.progressY; }
    static BitmapImage getDeleteIcon(DownloadScreen screen) { return screen.deleteIcon; }
    static BitmapImage getPauseIcon(DownloadScreen screen) { return screen.pauseIcon; }
    static BitmapImage getStartIcon(DownloadScreen screen) { return screen.startIcon; }
    static BitmapImage getPendingIcon(DownloadScreen screen) { return screen.pendingIcon; }
    static BitmapImage getFailIcon(DownloadScreen screen) { return screen.failIcon; }
    static BitmapImage getAppIcon(DownloadScreen screen) { return screen.appIcon; }
    static BitmapImage getMusicIcon(DownloadScreen screen) { return screen.musicIcon; }
    static BitmapImage getOtherIcon(DownloadScreen screen) { return screen.otherIcon; }
    static BitmapImage getPicIcon(DownloadScreen screen) { return screen.picIcon; }
    static BitmapImage getVideoIcon(DownloadScreen screen) { return screen.videoIcon; }
    /**
     * Lets the row views format byte counts with this screen's size format, in kilobytes or
     * megabytes.
     */
    static String formatSizeFor(DownloadScreen screen, long size) { return screen.formatSize(size); }
    static String formatFloatFor(DownloadScreen screen, float v, int accuracy) { return screen.formatFloat(v, accuracy); }
}
