/*
 * Holds the browser's settings as static fields and keeps them in the device record store.
 * loadSettings first installs built-in defaults. It then overwrites them field by field from
 * record 1 of the "USERINFO" store. saveSettings writes the same fields in the same order, so the
 * two methods must always change together. Both methods also call loadShortcuts or saveShortcuts,
 * which keep the toolbar layout in a separate store, and load or save PageViewStats. clampLayout
 * fits the initial* layout values to the DisplayManager screen size, and initStoragePath picks the
 * storage root and download folder and creates the directories.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.XBrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class BrowserSettings {
	/**
	 * Created on demand by loadSettings or saveSettings when null. Its five ints sit near the end
	 * of the USERINFO record.
	 */
	public static ViewDefaults profile = null;
	public static PageViewStats pvStats = null;
	public static int userId = 0; //用户ID，未注册用户该值为-1.
	public static boolean settingsChanged =false;
    private static String userName = ""; //用户名称，未记录时为空串
	/**
	 * Set by loadSettings to true only when the stored userId is greater than 0. It is left
	 * unchanged when no record could be read.
	 */
	public static boolean hasUser = false; //该标志表示否是一个注册用户或者是本地用户
	public static boolean firstRun = false; //第一次运行
	public static int homeMode = 0; //主页模式，访问方式
	public static boolean saveHistory = true; //是否保存浏览历史
	public static int maxHistory = 50; //最大历史保存条数 默认为50条
	public static String downloadDir = null;
	public static String homeUrl = ""; //主页链接
	public static int tabCount = 0;	// 当前打开开的标签总数
	public static int bookmarkCount = 0; //书签总数
	public static int historyCount = 0; //历史纪录总数
	public static int cacheSize = 0; //缓存总大小
	public static boolean clearOnExit = true;
	public static int layoutMode = 0; //布局模式
	public static int scrollMode = 0; //滚动条模式
	public static int networkType = 0; //为1时数据存放在e:盘，否则在c:盘
	public static int connectionMode = 0; //连接方式
	/**
	 * Set by initStoragePath. loadSettings uses it as the fallback download folder and passes it
	 * to HttpFetcher.loadCookies, so it is null there unless initStoragePath ran first.
	 */
	public static String storageRoot = null; //存储路径前缀
	public static boolean showImages = false; //显示图片
	public static String serverToken = "";	//服务器分配的token
	/**
	 * A null value means the host has not been read yet. loadSettings fills this field and
	 * userServerHost from the application properties only on its first call.
	 */
	public static String serverHost = null; //服务器地址
	public static String userServerHost = ""; //用户服务器地址
	public static String keywordInUseKey = "keyword.inuse";
	public static String navlinkInUseKey = "navlink.inuse";
	/**
	 * Name of the record store that loadShortcuts and saveShortcuts use for the toolbar button
	 * layout.
	 */
	public static String shortcutCfgKey  = "XBROWSER_SHORTCUT_CFG";
	//是否显示工具栏
	public static boolean showToolbar = false;
	//是否全屏显示
	public static boolean  fullScreen = false;
	//toolbar的机型
	public static int toolbarMode = 0;
	public static boolean enableCookies = false;
	public static boolean enableScripts = false; 
	
	//字体设置
	public static int fontStyle;
	
	//使用的指令表
	public static int defaultIndex = 0;
	// 设定的超时时间
	public static int timeoutMs = 5000;
	// 布局数据
	public static int dialogWidth = 130,dialogHeight = 130;//模式对话框宽度、高度
	/**
	 * clampLayout treats an initial X or Y at or below -65535 as a request to centre the element
	 * on screen.
	 */
	public static int dialogX = -65535,dialogY = -65535;//位置
	public static int buttonWidth = 60,buttonHeight = 60;//模式按钮宽度、高度
	/**
	 * A default of 65535 is at or beyond any screen edge, so clampLayout pulls the menu back
	 * inside. For example, with width 240 and button width 60, X becomes 240 - 60 - 4 = 176.
	 */
	public static int menuX = 65535,menuY = 65535;//位置
	public static int itemWidth = 76,itemHeight = 29;//选项项宽度、高度
	public static int scrollX = 65535,scrollY = 65535;//滚动条位置
	public static int backgroundColor = 0xFFFFFF;//背景颜色
	public static int margin = 4,focusIndex = 0,selectedIndex = 0;
	public static int offsetX = 0,lineSpacing = 1,marginTop = 0;
	public static int gridCols = 1,gridRows = 3,gridScale = 1,gridStep = 3;
	public static int gridInset = 1,gridDepth = 3,gridBorder = 1,gridCorner = 3;
	// 选项背景颜色
	public final static int[] colorPalette = { 0xFFFFFF, 0xE0E0E0, 0xAAAAAA, 0x101010,
		0x1010FF, 0x80, 0xFFFF00, 0x40FF40, 0xFFDA9B,  0x00B7B7 };
	
	/**
	 * The initial* copies take the current defaults when the class is initialised, because static
	 * initialisers run in textual order. clampLayout falls back to the unprefixed fields whenever
	 * an initial value is out of range.
	 */
	public static int initialDefaultIndex = BrowserSettings.defaultIndex;
	public static int initialTimeoutMs = BrowserSettings.timeoutMs;
	public static int initialDialogWidth = BrowserSettings.dialogWidth;
	// 对话框的起始位置高度
	public static int initialDialogHeight = BrowserSettings.dialogHeight;
	// 对话框的起始位置X坐标位置
	public static int initialDialogX = BrowserSettings.dialogX;
	// 对话框的起始位置Y坐标位置
	public static int initialDialogY = BrowserSettings.dialogY;
	// 起始按钮宽度
	public static int initialButtonWidth = BrowserSettings.buttonWidth;
	public static int initialButtonHeight = BrowserSettings.buttonHeight;
	public static int initialMenuX = BrowserSettings.menuX;
	public static int initialMenuY = BrowserSettings.menuY;
	public static int initialItemWidth = BrowserSettings.itemWidth;
	public static int initialItemHeight = BrowserSettings.itemHeight;
	public static int initialScrollX = BrowserSettings.scrollX;
	public static int initialScrollY = BrowserSettings.scrollY;
	public static int initialBackground = BrowserSettings.backgroundColor;
	public static int initialFocusIndex = BrowserSettings.focusIndex;
	public static int initialSelectedIndex = BrowserSettings.selectedIndex;
	// 其它属性
	public static int initialMargin = BrowserSettings.margin;
	public static int initialOffsetX = BrowserSettings.offsetX;//X方向偏移
	public static int initialLineSpacing = BrowserSettings.lineSpacing;//行间距
	public static int initialMarginTop = BrowserSettings.marginTop;//上边缘
	public static int initialGridCols = BrowserSettings.gridCols;
	public static int initialGridRows = BrowserSettings.gridRows;
	public static int initialGridScale = BrowserSettings.gridScale;
	public static int initialGridStep = BrowserSettings.gridStep;
	public static int initialGridInset = BrowserSettings.gridInset;
	public static int initialGridDepth = BrowserSettings.gridDepth;
	public static int initialGridBorder = BrowserSettings.gridBorder;
	public static int initialGridCorner = BrowserSettings.gridCorner;
	// 选项颜色值
	public static int currentColor = colorPalette[0];
	// 颜色值的个数
	public static int colorCount = 10;
	//排序方式
	public static int sortOrder = 0;		
	//显示方式
	public static int displayMode = 0;
	
	public static int cursorPos = 0;
	public static int scrollPos = 0;
	
	/**
	 * Out-of-range indices are ignored and currentColor stays as it was. For example, index 3
	 * selects 0x101010.
	 */
	public static void setColorIndex(int newColor) {
		if (newColor < 0 || newColor >= BrowserSettings.colorCount) {
			return;
		}
		currentColor = colorPalette[newColor];
	}
	
	/**
	 * Searches the palette linearly for currentColor. If the stored colour is not in the palette,
	 * currentColor is reset to the first entry and 0 is returned.
	 */
	public static int getColorIndex() {
		int i = 0;
		for(i = 0; i < BrowserSettings.colorCount; i++) {
			if (colorPalette[i] == currentColor) {
				return i;
			}
		}
		currentColor = BrowserSettings.colorPalette[0];
		return 0; //default value.
	}
	
	/**
	 * Sizes that are zero, negative or larger than the screen dimension revert to the field
	 * defaults. Positions far off the left or top edge snap to 0 or 4. Positions at or past the
	 * right or bottom edge are pulled back so the element ends inside the screen. For example, on
	 * a 240-wide screen a scroll X of 300 becomes 240 - 76 = 164.
	 */
	public static void clampLayout() {
		if (BrowserSettings.initialDialogWidth <= 0 || BrowserSettings.initialDialogWidth > DisplayManager.getWidth())
			BrowserSettings.initialDialogWidth = BrowserSettings.dialogWidth;
		if (BrowserSettings.initialDialogHeight <= 0 || BrowserSettings.initialDialogHeight > DisplayManager.getHeight())
			BrowserSettings.initialDialogHeight = BrowserSettings.dialogHeight;
		if (BrowserSettings.initialButtonWidth <= 0 || BrowserSettings.initialButtonWidth > DisplayManager.getWidth())
			BrowserSettings.initialButtonWidth = BrowserSettings.buttonWidth;
		if (BrowserSettings.initialButtonHeight <= 0 || BrowserSettings.initialButtonHeight > DisplayManager.getHeight())
			BrowserSettings.initialButtonHeight = BrowserSettings.buttonHeight;
		if (BrowserSettings.initialItemWidth <= 0 || BrowserSettings.initialItemWidth > DisplayManager.getWidth())
			BrowserSettings.initialItemWidth = BrowserSettings.itemWidth;
		if (BrowserSettings.initialItemHeight <= 0 || BrowserSettings.initialItemHeight > DisplayManager.getHeight())
			BrowserSettings.initialItemHeight = BrowserSettings.itemHeight;
		if (BrowserSettings.initialScrollX +  DisplayManager.getWidth() < 0)
			BrowserSettings.initialScrollX = 0;
		else if (BrowserSettings.initialScrollX >= DisplayManager.getWidth())
			BrowserSettings.initialScrollX = DisplayManager.getWidth() - BrowserSettings.initialItemWidth;
		if (BrowserSettings.initialScrollY + DisplayManager.getHeight() < 0)
			BrowserSettings.initialScrollY = 4;
		else if (BrowserSettings.initialScrollY >= DisplayManager.getHeight())
			BrowserSettings.initialScrollY = DisplayManager.getHeight() - BrowserSettings.initialItemHeight - 4;
		// Centring uses the already clamped width. For example, a 240-wide screen and a 130-wide
		// dialog give X = (240 - 130) / 2 = 55.
		if (BrowserSettings.initialDialogX <= -65535  )
			BrowserSettings.initialDialogX = (DisplayManager.getWidth() - BrowserSettings.initialDialogWidth)/2;
		else if (BrowserSettings.initialDialogX + DisplayManager.getWidth() < 0)
			BrowserSettings.initialDialogX = 4;
		else if (BrowserSettings.initialDialogX >= DisplayManager.getWidth())
			BrowserSettings.initialDialogX = DisplayManager.getWidth() - BrowserSettings.initialDialogWidth - 4;
		if (BrowserSettings.initialDialogY <= -65535  )
			BrowserSettings.initialDialogY = (DisplayManager.getHeight() - BrowserSettings.initialDialogHeight)/2;
		if (BrowserSettings.initialDialogY + DisplayManager.getHeight() < 0)
			BrowserSettings.initialDialogY = 4;
		else if (BrowserSettings.initialDialogY >= DisplayManager.getHeight())
			BrowserSettings.initialDialogY = DisplayManager.getHeight() - BrowserSettings.initialDialogHeight - 4;
		if (BrowserSettings.initialMenuX <= -65535  )
			BrowserSettings.initialMenuX = (DisplayManager.getWidth() - BrowserSettings.initialButtonWidth)/2;
		else if (BrowserSettings.initialMenuX + DisplayManager.getWidth() < 0)
			BrowserSettings.initialMenuX = 4;
		else if (BrowserSettings.initialMenuX >= DisplayManager.getWidth())
			BrowserSettings.initialMenuX = DisplayManager.getWidth() - BrowserSettings.initialButtonWidth - 4;
		if (BrowserSettings.initialMenuY <= -65535  )
			BrowserSettings.initialMenuY = (DisplayManager.getHeight() - BrowserSettings.initialButtonHeight)/2;
		if (BrowserSettings.initialMenuY + DisplayManager.getHeight() < 0)
			BrowserSettings.initialMenuY = 4;
		else if (BrowserSettings.initialMenuY >= DisplayManager.getHeight())
			BrowserSettings.initialMenuY = DisplayManager.getHeight() - BrowserSettings.initialButtonHeight - 4;
	}

	/**
	 * 加载默认或者最后一次使用的配置
	 */
	public static void loadSettings() {
		// Both hosts come from the application properties, with a fixed host as the fallback when
		// a property is absent.
		if(serverHost == null) {
			serverHost = XBrowser.self.getAppProperty("ServerHost");
			if(serverHost == null) serverHost = "server.example";
			userServerHost = XBrowser.self.getAppProperty("UserServerHost");
			if (userServerHost == null) userServerHost = "server.example";
		}
    	RecordStore rdst = null;
    	// These defaults are set before the store is opened, so they stay in effect when the store
    	// is missing or its record cannot be read.
    	BrowserUi.themeIndex = -1; //default ui
    	userId = -1;
    	homeMode = 2;
    	layoutMode = 1;
    	scrollMode = 2;
    	toolbarMode = 1;
    	fontStyle = 1;
    	networkType = 0;
    	initialDefaultIndex = 0;
        connectionMode = 0;
        showImages = true;
        saveHistory = true;
        showToolbar = true;
        fullScreen = false;
        enableCookies = true;
        enableScripts = true; 
        downloadDir = null;
        tabCount = 0;
    	bookmarkCount = 0;
    	historyCount = 0;
    	try {
    		// Opening with false does not create the store, so a first run fails here and goes to
    		// the catch block. Every read below must follow exactly the order in which
    		// saveSettings writes.
    		rdst = RecordStore.openRecordStore("USERINFO", false);
    		byte[] data = rdst.getRecord(1);
    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
    		DataInputStream dis = new DataInputStream(bais);
    		userId = dis.readInt();
    		homeUrl = dis.readUTF();
    		userName = dis.readUTF();
    		serverToken = dis.readUTF();
    		homeMode = dis.readInt();
    		scrollMode = dis.readInt();
    		layoutMode = dis.readInt();
    		BrowserUi.themeIndex = dis.readInt();
    		toolbarMode = dis.readInt();
    		networkType = dis.readInt();
    		initialDefaultIndex = dis.readInt();
            connectionMode = dis.readInt();
            showImages = dis.readBoolean();
            saveHistory = dis.readBoolean();
            showToolbar = dis.readBoolean();
            enableScripts = dis.readBoolean();
            fullScreen = dis.readBoolean();
            enableCookies = dis.readBoolean();
    		maxHistory = dis.readInt();
    		downloadDir = dis.readUTF();
    		// saveSettings writes a null folder as an empty string, so an empty value here falls
    		// back to storageRoot.
    		if(downloadDir == null || downloadDir.length() == 0){
    			downloadDir = BrowserSettings.storageRoot;
    		}
    		tabCount = dis.readInt();
    		bookmarkCount = dis.readInt();
    		historyCount = dis.readInt();
    		cacheSize = dis.readInt();
    		BrowserSettings.currentColor = dis.readInt();
    		fontStyle = dis.readInt();
    		displayMode = dis.readInt();
    		cursorPos = dis.readInt();
    		scrollPos = dis.readInt();
    		if(null == profile) {
        		profile = new ViewDefaults();
        	}
    		// The profile block is read inside its own try. A short or failed read here resets the
    		// profile and keeps the fields read before it.
    		try {
    			profile.offset = dis.readInt();
    			profile.minSize = dis.readInt();
    			profile.maxSize = dis.readInt();
    			profile.borderWidth = dis.readInt();
    			profile.padding = dis.readInt();
    		} catch(Exception ee) {
    			profile.reset();
    		}
    		hasUser = (userId > 0) ? true : false;
    		//search engines
    		SiteRecord.clearRecords();
    		SiteRecord.searchEngineCount = dis.readInt();
    		SiteRecord.historyCount = dis.readInt();
    		int totalSites = dis.readInt();
    		for(int ls=0;ls<totalSites;ls++) {
    			SiteRecord record = SiteRecord.read(dis);
    			SiteRecord.records.add(record);
    		}
    		screenOrientation = dis.readInt();
    		dis.close();
    		bais.close();
    		bais = null;
    		data = null;
    	} catch(Exception e) {
    		// Any failure, including a missing store, keeps whatever fields were read before the
    		// failure and adds the default search engines.
    		e.printStackTrace();
    		SiteRecord.addDefaultSearchEngines();
    	} finally {
    		try {
    			if(rdst != null) {
        			rdst.closeRecordStore();
        			rdst = null;
        			System.gc();
        		}
    		} catch(Exception ee) {}
    	}
    	// The profile is still null here when the store could not be opened, so it is built from
    	// its reset values.
    	if(null == profile) {
    		profile = new ViewDefaults();
    		profile.reset();
    	}
    	// Cookies, shortcuts and page-view statistics are loaded whether or not the USERINFO
    	// record was read.
    	HttpFetcher.loadCookies(storageRoot);
    	BrowserSettings.loadShortcuts();
    	if(BrowserSettings.pvStats == null) {
    		pvStats = new PageViewStats();
    	}
    	BrowserSettings.pvStats.load();
	}
	
	/**
	 * 应用保存的主题设置
	 */
	public static void flushPendingMode() {
		// A theme index of -1 means no saved theme, and the fixed built-in theme is applied.
		// Otherwise the field holds -1 while the saved index is passed to setTheme.
		if(BrowserUi.themeIndex == -1) {
			BrowserUi.setTheme(2456026);
		} else {
			int physicalTheme = BrowserUi.themeIndex;
			BrowserUi.themeIndex = -1;
			BrowserUi.setTheme(physicalTheme);
		}		
	}
	
	/**
	 * Serialises the fields in exactly the order loadSettings reads them. Null strings are written
	 * as empty strings so that writeUTF gets a value.
	 */
	public static void saveSettings() {
		RecordStore rdst = null;
        try{
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bos );
            dos.writeInt( userId );
            dos.writeUTF( (homeUrl == null)? "" : homeUrl );
            dos.writeUTF( (userName == null) ? "" : userName); 
            dos.writeUTF( (serverToken == null)? "" : serverToken );
            dos.writeInt( homeMode );
            dos.writeInt( scrollMode );
            dos.writeInt( layoutMode );
            dos.writeInt( BrowserUi.themeIndex );
            dos.writeInt( toolbarMode );
            dos.writeInt( networkType );
            dos.writeInt( initialDefaultIndex );
            dos.writeInt( connectionMode );
            dos.writeBoolean( showImages );
            dos.writeBoolean( saveHistory );
            dos.writeBoolean( showToolbar );
            dos.writeBoolean(enableScripts);
            dos.writeBoolean(fullScreen);
            dos.writeBoolean(enableCookies);
            dos.writeInt( maxHistory );
            dos.writeUTF(downloadDir == null ? "" : downloadDir);
            dos.writeInt( tabCount );
            dos.writeInt( bookmarkCount );
            dos.writeInt( historyCount );
            dos.writeInt( cacheSize );
            dos.writeInt( currentColor );
            dos.writeInt( fontStyle );
            dos.writeInt( displayMode);
        	dos.writeInt(cursorPos);
        	dos.writeInt(scrollPos);
        	// Creating a missing profile here makes sure the record always contains the five
        	// profile ints that loadSettings expects.
        	if(null == profile) {
        		profile = new ViewDefaults();
        	}
        	dos.writeInt(profile.offset);
        	dos.writeInt(profile.minSize);
        	dos.writeInt(profile.maxSize);
        	dos.writeInt(profile.borderWidth);
        	dos.writeInt(profile.padding);
        	//serialize search engines
        	dos.writeInt(SiteRecord.searchEngineCount);
        	dos.writeInt(SiteRecord.historyCount);
        	dos.writeInt(SiteRecord.records.size());
        	SiteRecord record = null;
        	for(int ls=0;ls<SiteRecord.records.size();ls++) {	
        		record = (SiteRecord) SiteRecord.records.get(ls);
        		record.write(dos);
        	}
        	dos.writeInt(screenOrientation);
            byte[] tmp = bos.toByteArray();
            rdst = RecordStore.openRecordStore("USERINFO", true);
            // In an empty store, addRecord creates the first record, which gets ID 1 in the record
            // store API. Later saves overwrite record 1.
            if(rdst.getNumRecords() == 0) {
            	rdst.addRecord(tmp, 0, tmp.length);
            } else {
            	rdst.setRecord(1, tmp, 0, tmp.length);
            }
        } catch(Exception e) {
        	// A failure is only printed. The shortcuts and statistics below are still saved.
        	e.printStackTrace();
        } finally {
        	try {
        		if(rdst != null) {
    			rdst.closeRecordStore();
    		}
        	} catch(Exception e) {}
        }
        saveShortcuts();
        if(BrowserSettings.pvStats != null) {
        	BrowserSettings.pvStats.save();
        }
	}
	
	/**
	 * 设置用户名
	 * @param name
	 */
	public static void setUserName(String name) {
		userName = name;
	}
	
	/**
	 * 获取用户名
	 * @return
	 */
	public static String getUserName() {
		return userName;
	}
	
	/**
	 * 初始化数据存储目录
	 */
	public static boolean initStoragePath() {
		// A networkType of 1 selects the e: drive and any other value selects c:. The platform
		// code returned by Platform.detectPlatform then picks the folder under that drive.
		if(BrowserSettings.networkType == 1) {
			if (Platform.detectPlatform() == 4100) {
				BrowserSettings.storageRoot = "file:///e:/go_java/";
			} else if (Platform.detectPlatform() == 4101) {
				BrowserSettings.storageRoot = "file:///e:/predefgallery/predefphotos/go_java/";
			} else {
				BrowserSettings.storageRoot = "file:///e:/other/go_java/";
			}
		} else {
			if (Platform.detectPlatform() == 4100) {
				BrowserSettings.storageRoot = "file:///c:/data/go_java/";
			} else if (Platform.detectPlatform() == 4101) {
				BrowserSettings.storageRoot = "file:///c:/predefgallery/predefphotos/go_java/";
			} else {
				BrowserSettings.storageRoot = "file:///c:/other/go_java/";
			}
		}
		// A missing, empty or over-256-character download folder is replaced by the downloads
		// subfolder of the storage root.
		if(BrowserSettings.downloadDir == null || BrowserSettings.downloadDir.length() <= 0  || BrowserSettings.downloadDir.length() > 256){
			BrowserSettings.downloadDir = storageRoot;
			BrowserSettings.downloadDir += "downloads/";
		}
		boolean createFlag = false;
		// Returns the result of creating the storage-root directories. The download subfolder
		// itself is not created here.
		createFlag = BrowserUtils.createDirectories(BrowserSettings.storageRoot);
		return createFlag;
	}

	/**
	 * Reads an int count followed by that many int triples, which are applied to the toolbar
	 * registry through moveButton in stored order.
	 */
	public static void loadShortcuts() {
		
		ToolbarRegistry hot = ToolbarRegistry.getInstance();
		ByteArrayInputStream buffer = null;
		DataInputStream input = null;
		try {
			buffer = new ByteArrayInputStream(BrowserUtils.readRecordStore(shortcutCfgKey, false));
			input = new DataInputStream(buffer);
			System.out
					.println("Open ShortCut Cfg file Succeed! Load setting from it!");
			// The buttons are cleared before the saved layout is applied, so only the stored
			// entries remain.
			hot.resetButtons();// all cleared!
			int sep = -1;
			int bt  = -1;
			int target = -1;
			int size = input.readInt();
			while (size > 0) {
				sep = input.readInt();
				bt  = input.readInt();
				target = input.readInt();
				// A stored button value that is not accepted by BrowserUtils.isHashCode is passed
				// to moveButton as -1.
				hot.moveButton(sep,
						BrowserUtils.isHashCode(bt) ? bt
								: -1, target);
				size--;
			} 
		} catch (Exception e) {
			System.out.print("loadShortCut exception: " + e.getMessage()
					+ " Create default list!");
			// A missing store, short data or any other exception rebuilds the default buttons.
			// This can happen after some moves have already been applied.
			hot.initButtons();
		} 
	}
	
	/**
	 * Writes the button count, then category, mode and key code for each button. loadShortcuts
	 * reads these back as its three ints per entry.
	 */
	public static void saveShortcuts() {

		ToolbarRegistry hot = ToolbarRegistry.getInstance();

		try {
			int  seq = 0;
			KeyLabel bt = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			
			os.writeInt(hot.getButtonCount());
			while (hot.getButtonCount() > seq) {
				bt = hot.getButtonAt(seq);
				if (null == bt) {
					break;
				}
				os.writeInt(bt.getCategory());
				os.writeInt(bt.getMode());
				os.writeInt(bt.getKeyCode());

				bt = null;
				seq ++;
				}

			byte[] buffer = baos.toByteArray();
			BrowserUtils.writeRecordStore(shortcutCfgKey, buffer, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 屏幕方向: 0 竖屏, 1 横屏, 2 重力感应 (设置界面和启动时读取, 存在 USERINFO 末尾)
	public static int screenOrientation = 0;
	// 设置保存后交给 EventScheduler.setTimeScale
	public static int scheduleSetting = 1;
}
