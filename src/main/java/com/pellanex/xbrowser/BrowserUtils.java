/*
 * Static helpers for the browser: key-code normalisation and shortcut matching against
 * ToolbarRegistry, the pound-key menu, a one-shot refresh timer with a listener, border and bar
 * drawing from image pieces, URL encoding, decoding and relative resolution, sound, colour tests,
 * single-record RecordStore storage, directory creation and a few dialogs. Key handling runs from
 * toShortcutCode, which reduces a raw code to an ASCII digit, star, hash or menuKey, into
 * isShortcutActive and translateKey, which read the registry bindings. refreshTask and listener
 * are shared static state: setRefreshTimer and resetListener both cancel and clear the task, but
 * only resetListener notifies the listener.
 */
package com.pellanex.xbrowser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapImage;
import unnamed.BookmarkDialog;
import unnamed.CommandListener2;
import unnamed.DisplayManager;
import unnamed.DownloadManager;
import unnamed.FileDialog;
import unnamed.GraphicsContext;
import unnamed.GraphicsUtil;
import unnamed.InfoPopup;
import unnamed.KeyLabel;
import unnamed.ObjectList;
import unnamed.Platform;
import unnamed.RandomUtil;
import unnamed.TextEditor;
import unnamed.TextField;
import unnamed.TextMeasurer;
import unnamed.ToolbarRegistry;
import unnamed.UrlValidator;

public class BrowserUtils {
	/**
	 * Fixed at class load: Platform.softKeyRight when Platform.detectPlatform() reports 4101,
	 * otherwise -8. toShortcutCode, isShortcutActive, showPoundMenu and translateKey all compare
	 * against this one value.
	 */
	public static final int menuKey = (Platform.detectPlatform()==4101) ? 
			Platform.softKeyRight : (-8);
	public static boolean isMenuKey(int keyCode) {
		return menuKey==keyCode;
	}
	/**
	 * True for the ASCII codes 48 to 57 (digits 0 to 9), 42 (star), 35 (hash) and for menuKey,
	 * which are the only codes toShortcutCode maps to something other than -1.
	 */
	public static boolean isKnownKey(int keyCode) {
		return isKey0(keyCode) || isKey1(keyCode) || isKey2(keyCode) ||
		       isKey3(keyCode) || isKey4(keyCode) || isKey5(keyCode) ||
		       isKey6(keyCode) || isKey7(keyCode) || isKey8(keyCode) ||
		       isKey9(keyCode) || isStarKey(keyCode) || isHashKey(keyCode) ||
		       isMenuKey(keyCode);
	}
	public static boolean isHashCode(int keyCode) {
		return isHashKey(keyCode);
	}
	/**
	 * 判断键值是否匹配某个功能快捷键的绑定值
	 * @param keyCode 完成键盘事件转换得到的键码
	 * @param function 从零起的功能快捷键ToolbarRegistry id号
	 */
	public static boolean isShortcutActive(int keyCode,int function) {
		// Stays false unless the registry exists, holds an entry for this function id, and that
		// entry is valid and bound to keyCode.
		boolean keyMatched=false;
		ToolbarRegistry manager=ToolbarRegistry.getInstance();
		if (null!=manager) {
			KeyLabel entry=manager.getButton(function);
			
			if (entry==null) {
                return false;
            }

			// Together these two checks require DisplayManager's key code and the entry's mode to
			// agree on being hash (35). If DisplayManager reports 35 and the entry's mode is 0,
			// the entry can't match, and the reverse also fails.
			if (isHashCode(DisplayManager.getKeyCode()) && !isHashCode(entry.getMode())) {
				return false;
			}
			if (!isHashCode(DisplayManager.getKeyCode()) && isHashCode(entry.getMode())) {
				return false;
			}
			if (null!=entry && entry.isValid()) {
				// The entry stores a unified code in the form toShortcutCode returns. For example,
				// a stored 50 matches only when keyCode is 50.
				switch (entry.getKeyCode()) {
				case 48:keyMatched=isKey0(keyCode);break;
				case 49:keyMatched=isKey1(keyCode);break;
				case 50:keyMatched=isKey2(keyCode);break;
				case 51:keyMatched=isKey3(keyCode);break;
				case 52:keyMatched=isKey4(keyCode);break;
				case 53:keyMatched=isKey5(keyCode);break;
				case 54:keyMatched=isKey6(keyCode);break;
				case 55:keyMatched=isKey7(keyCode);break;
				case 56:keyMatched=isKey8(keyCode);break;
				case 57:keyMatched=isKey9(keyCode);break;
				default:
					if (entry.getKeyCode()==42) {
						keyMatched=isStarKey(keyCode);
					} else if (entry.getKeyCode()==35) {
						keyMatched=isHashKey(keyCode);
					} else if (entry.getKeyCode()==menuKey) {
						keyMatched=isMenuKey(keyCode);
					} else {
						// A bound code outside the digits, star, hash and menuKey is only logged,
						// and keyMatched stays false.
						System.out.println("Function %d isn't defined shortcut!"+function);
					}
				    break;
				}
			}
		}
		return keyMatched;
	}
	/**
	 * 将真实的键码转换为统一的快捷功能键码
	 * @param keyCode 系统提供的实际键码
	 * @return -1,48-57,42,35,menuKey
	 */
	public static int toShortcutCode(int keyCode) {
		// 非横屏时轮换2/4/6/8键
		if (!DisplayManager.isLandscape()) {
			// In portrait the 2/4/6/8 keys rotate before mapping: 4 becomes 2, 2 becomes 6, 6
			// becomes 8 and 8 becomes 4. Pressing 4 (52) therefore returns 50. In landscape the
			// code passes through unchanged.
			if (keyCode == 52) {
				keyCode = 50;
			}
			else if (keyCode == 50) {
				keyCode = 54;
			}
			else if (keyCode == 54) {
				keyCode = 56;
			}
			else if (keyCode == 56) {
				keyCode = 52;
			}
		}
		// -1 is returned for any code that is not a digit, star, hash or menuKey.
		int code=-1;
		if (isKey0(keyCode)) {
			code=48;
		} else if (isKey1(keyCode)) {
			code=49;
		} else if (isKey2(keyCode)) {
			code=50;
		} else if (isKey3(keyCode)) {
			code=51;
		} else if (isKey4(keyCode)) {
			code = 52;
		} else if (isKey5(keyCode)) {
			code = 53;
		} else if (isKey6(keyCode)) {
			code = 54;
		} else if (isKey7(keyCode)) {
			code = 55;
		} else if (isKey8(keyCode)) {
			code = 56;
		} else if (isKey9(keyCode)) {
			code = 57;
		} else if (isStarKey(keyCode)) {
			code = 42;
		} else if (isHashKey(keyCode)) {
			code = 35;
		} else if (isMenuKey(keyCode)) {
			code = menuKey;
		} 
		return code;
	}
	/**
	 * 显示#号命令菜单项 
	 * @param maskValidSet 按位标记各功能项是否可用, 位序号为category-ToolbarRegistry.defaultId
	 */
	public static void showPoundMenu(int maskValidSet) {
		// The menu's anchor is applied before any items are added.
		BrowserUi.addressMenu.applyAnchor();
		ObjectList matchedList = new ObjectList();
		ToolbarRegistry manager=ToolbarRegistry.getInstance();
		if (null==manager) {
			System.out.println("Global shortcut list is empty!");
			return;
		}
		KeyLabel entryKey1 = null;

        // Looks up the entries whose first lookup value is 35, trying key codes 0 to 9, star, hash
        // and menuKey in a fixed order. Missing bindings are skipped, so the menu order follows
        // this key order.
        entryKey1 = manager.findButton(35, 48);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 49);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 50);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 51);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 52);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 53);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 54);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 55);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 56);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 57);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 42);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, 35);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		entryKey1 = manager.findButton(35, BrowserUtils.menuKey);
		if (null!=entryKey1) {
			matchedList.add(entryKey1);
		}
		if (matchedList.size()>0) {
			for (int i=0;i<matchedList.size();i++) {
				KeyLabel item = (KeyLabel)matchedList.get(i);
				int category = item.getCategory();
				int eventCode = manager.getButtonCode(category);
		        boolean mask;
				// A category equal to ToolbarRegistry.defaultId + 2 tests bit 2, so it is shown as
				// enabled only when maskValidSet has the value 4 set.
				if (category<ToolbarRegistry.defaultId) { //category小于defaultId时始终显示
		        	mask = true;
		        } else {
		        	mask = (maskValidSet & (1<<(category-ToolbarRegistry.defaultId)))!=0;
		        }
		        // Each item is added with its category, its source text, the event code the
		        // registry gives for that category, and the computed enabled flag.
		        BrowserUi.addressMenu.addItem(category,item.getSource(),eventCode,null,mask);
			}
		} else {
			System.out.println("Pound Menu is empty!");
		}
		matchedList.clear();
		matchedList=null;
	}
	/**
	 * 启动或停止定时器
	 */
	public static void setRefreshTimer(boolean enable) {
		// Any pending task is cancelled and replaced, so only one scheduled run is outstanding.
		// Each call creates a new java.util.Timer that runs the task once after 2000 ms.
		if (enable) {
			if (null==refreshTask) {
				refreshTask = new RefreshTask();
			} else {
				refreshTask.cancel();
				refreshTask = new RefreshTask();
			}
			new java.util.Timer().schedule(refreshTask,2000); //2秒后执行
		} else {
			// Disabling resets the DisplayManager delay to -1 and drops the listener without
			// notifying it, then cancels and clears the task.
			DisplayManager.setDelay(-1);
			listener=null;
			if (null!=refreshTask) {
				refreshTask.cancel();
			}
			refreshTask=null;
		}
	}
	/**
	 * 查询定时器是否已启动且未被停止
	 */
	public static boolean isTimerRunning() {
		// This only reports whether refreshTask is non-null. It becomes false after
		// setRefreshTimer(false) or resetListener.
		return refreshTask!=null;
	}
	private static CommandListener2 listener = null;
	public static void setListener(CommandListener2 li) {
		listener = li;
	}
	/**
	 * Unlike setRefreshTimer(false), this notifies the listener through commandAction2 with code
	 * 36865 and keeps the listener reference. The steps run in a fixed order: reset the delay,
	 * notify the listener, then cancel the task.
	 */
	public static void resetListener() {
		DisplayManager.setDelay(-1);
		if (null!=listener) {
			listener.commandAction2(null, 36865, null, 0);
		}
		if (null!=refreshTask) {
			refreshTask.cancel();
		}
		refreshTask = null;
	}
	
	private static RefreshTask refreshTask = null;
	
	static public boolean isKey1(int keyCode) {
		return 49 == keyCode;
	}
	static public boolean isKey2(int keyCode) {
		return 50 == keyCode;
	}
	static public boolean isKey3(int keyCode) {
		return 51 == keyCode;
	}
	static public boolean isKey4(int keyCode) {
		return 52 == keyCode;
	}
	static public boolean isKey5(int keyCode) {
		return 53 == keyCode;
	}
	static public boolean isKey6(int keyCode) {
		return 54 == keyCode;
	}
	static public boolean isKey7(int keyCode) {
		return 55 == keyCode;
	}
	static public boolean isKey8(int keyCode) {
		return 56 == keyCode;
	}
	static public boolean isKey9(int keyCode) {
		return 57 == keyCode;
	}
	static public boolean isKey0(int keyCode) {
		return 48 == keyCode;
	}
	static public boolean isStarKey(int keyCode) {
		return 42 == keyCode;
	}
	static public boolean isHashKey(int keyCode) {
		return 35 == keyCode;
	}
	public static void sendMenuKey() {
		// Passes menuKey to TextEditor.setDefaults with the remaining arguments false, 0 and 0.
		TextEditor.setDefaults(menuKey,false,0,0);
	}
	/**
	 * 判断文本 是否类似一个URL地址
	 */
	public static boolean isUrlLike(String text) {
		if (text==null || text.length()==0) {
            return false;
        }
		String test=text.toLowerCase();
		if (test.startsWith("http://") ||
				test.startsWith("www") ||
				test.startsWith("/") ||
				test.startsWith("./") ||
				test.startsWith("../")) {
            return true;
        }
		return UrlValidator.isValidHttpUrl(text);
	}
	public static boolean hasFreeMemory() {
		// Free heap must be at least 10000 bytes.
		return Runtime.getRuntime().freeMemory()>=10000;
	}
	/**
	 * 根据边框样式矩形框图填充指定区域
	 * @param origin_x 左上角X坐标
	 * @param origin_y 左上角Y坐标
	 * @param boundWidth 边框内部区域的宽度
	 * @param boundHeight 边框内部区域的高度
	 * @param itemIncluded TURE 坐标区域包含边框尺寸 FALSE 坐标区域不包括边框尺寸
	 * @param frame 前8个元素为边框样式
	 * @param style_size 边框样式数, 不大于0时不绘制
	 */
	public static void drawFrame(GraphicsContext g,int origin_x,int origin_y, int boundWidth,int boundHeight,
				boolean itemIncluded,BitmapImage[] frame, int style_size) 
	{
		if (style_size<= 0) {
            return;
        }
		if (itemIncluded==false) {
			// The frame slots follow the drawing positions: 0 top-left, 1 top edge, 2 top-right, 3
			// right edge, 4 bottom-right, 5 bottom edge, 6 bottom-left, 7 left edge. When
			// itemIncluded is false, the box grows by the sizes of corners 0 and 4 and its origin
			// moves up-left by corner 0, so the given rectangle stays inside the border. With 5 px
			// corners, a width of 100 becomes 110 and an x of 20 becomes 15.
			boundWidth += frame[0].getSourceWidth()+frame[4].getSourceWidth(); //元素坐标包含了边框总宽
			boundHeight += frame[0].getSourceHeight()+frame[4].getSourceHeight();
			origin_x = origin_x-frame[0].getSourceWidth();
			origin_y = origin_y-frame[0].getSourceHeight();
		}
		// All pieces are drawn relative to the translated origin. The matching negative translate
		// at the end must stay, or every later draw on g is shifted. frame must hold at least 8
		// images; style_size is only tested for being positive.
		g.translate(origin_x, origin_y);
		frame[0].draw(g,0,0,Graphics.TOP|Graphics.LEFT);
		GraphicsUtil.tileImage(g,
		           frame[0].getSourceWidth(),
		           0,
		           boundWidth-frame[0].getSourceWidth()-frame[2].getSourceWidth(),
		           frame[1].getSourceHeight(),
		           frame[1]);
		frame[2].draw(g,boundWidth-frame[2].getSourceWidth(),0,Graphics.TOP|Graphics.LEFT);
		
		GraphicsUtil.tileImage(g,
		            boundWidth-frame[3].getSourceWidth(),
		            frame[2].getSourceHeight(),
		            frame[3].getSourceWidth(),
		            boundHeight-frame[2].getSourceHeight()-frame[4].getSourceHeight(),
		            frame[3]);

		frame[4].draw(g,
		            boundWidth-frame[4].getSourceWidth(),
		            boundHeight-frame[4].getSourceHeight(),
		            Graphics.TOP|Graphics.LEFT);
		GraphicsUtil.tileImage(g,
		        frame[6].getSourceWidth(),
		        boundHeight-frame[5].getSourceHeight(),
		        boundWidth-frame[6].getSourceWidth()-frame[4].getSourceWidth(),
		        frame[5].getSourceHeight(),
		        frame[5]);

		frame[6].draw(g, 0, boundHeight-frame[6].getSourceHeight(),Graphics.TOP|Graphics.LEFT);
		GraphicsUtil.tileImage(g,0,frame[0].getSourceHeight(),
		        frame[7].getSourceWidth(),
		        boundHeight-frame[0].getSourceHeight()-frame[6].getSourceHeight(),
		        frame[7]);
		g.translate(-origin_x, -origin_y);
	}
    /**
     * 根据边框样式 绘制横/竖条
     * @param length 条的长度
     * @param frame 前3个元素为首端、中段、尾端样式
     * @param horizontal 方向 true横条 false竖条
     */
	public static void drawBar (GraphicsContext g,int origin_x,int origin_y, int length,
			BitmapImage[] frame,boolean horizontal) 
	{
		// frame[0] is the start cap, frame[1] is tiled between the caps, and frame[2] is the end
		// cap. For a horizontal bar of length 50 with 4 px caps, the middle tile spans 42 px
		// starting at origin_x + 4.
		frame[0].draw(g,origin_x,origin_y, Graphics.TOP|Graphics.LEFT);
		if (horizontal) {
			GraphicsUtil.tileImage(g,
			           origin_x+frame[0].getSourceWidth(),
			           origin_y,
			           length-frame[0].getSourceWidth()-frame[2].getSourceWidth(),
			           frame[1].getSourceHeight(),
			           frame[1]);
			frame[2].draw(g,origin_x+length-frame[2].getSourceWidth(),origin_y,
					Graphics.TOP|Graphics.LEFT);
		} else {
			GraphicsUtil.tileImage(g,
			           origin_x,
			           origin_y+frame[0].getSourceHeight(),
			           frame[1].getSourceWidth(),
			           length-frame[0].getSourceHeight()-frame[2].getSourceHeight(),
			           frame[1]);
			
			frame[2].draw(g,origin_x,origin_y+length-frame[2].getSourceHeight(),
					Graphics.TOP|Graphics.LEFT);
		}
	}
	/**
	 * 对网址地址进行编码 使用UTF8编码
	 * @param value 字符
	 * @param encoding 未使用, 始终按UTF8编码
	 */
	static public String encodeUrl(String value, String encoding) {
		byte[] bv = null;
		String result=null;
		encoding = "utf-8";
		if (encoding==null || encoding.length()==0) {
            encoding = "utf-8";
        }
		try {
			bv = value.getBytes(encoding);
		} 
		catch (UnsupportedEncodingException uee) {
			bv = value.getBytes();
		}
		
		// Capacity is three characters per byte, the size of the longest output, a %XX escape.
		StringBuffer buf = new StringBuffer(bv.length * 3);
		int cur = 0;
		while (cur<bv.length) {
			// Java bytes are signed, so every non-ASCII UTF-8 byte is negative, fails the range
			// tests and falls through to the escape branch, where b&0xff recovers 0 to 255. For
			// example, é (bytes C3 A9) becomes %c3%a9 in lower-case hex.
			byte b = bv[cur];
			if ((b>='A' && b<='Z') ||
			    (b>='a' && b<='z') ||
			    (b>='0' && b<='9') ||
			    b=='-' || b=='_' || b=='.' || b=='~') {
				buf.append((char)b);
			} else if (b==' ') {
				buf.append("%20");
			} else if (b=='/') {
				buf.append("%2f");
			} else {
				buf.append('%');
				// Single-digit values are zero-padded, so byte 0x0A becomes %0a rather than %a.
				if ((b&0xff)<0x10) {
					buf.append('0');
				}
				buf.append(Integer.toHexString(b&0xff));
			}
			cur++;
		}
		result = buf.toString();
		return result;
	}
	static public String encodeUrlKeepReserved(String value, String encoding) {
		byte[] utf8 = null;
		String result = null;
		try {
			if (encoding == null || encoding.length() == 0)
				encoding = "utf-8";
			try {
				utf8 = value.getBytes(encoding);
			} catch (UnsupportedEncodingException uee) {
				utf8 = value.getBytes();
			}
			StringBuffer buf = new StringBuffer(utf8.length * 3);
			int cur = 0;
			while (cur < utf8.length) {
				byte b = utf8[cur];

				// Reserved delimiters, '%' and backslash are copied as they are, so existing
				// escapes and the URL structure survive. Only other bytes are escaped, in
				// upper-case hex: a space becomes %20 and é becomes %C3%A9.
				if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')
						|| (b >= '0' && b <= '9') || b == '.' || b == '-'
						|| b == '%' || b == '_' || b == '!' || b == '~'
						|| b == '*' || b == '\'' || b == '(' || b == ')'
						|| b == '=' || b == '#' || b == '?' || b == '/'
						|| b == '$' || b == ',' || b == '+' || b == ':'
						|| b == ';' || b == '&' || b == '\\') {
					buf.append((char) b);
				}

				else {
					buf.append('%');
					if ((b & 0xff) < 0x10) {
						buf.append('0');
					}
					buf.append(Integer.toHexString(b & 0xff).toUpperCase());
				}

				cur++;
			}
			result = buf.toString();
		} catch (Exception e) {
			// Any failure, such as a null value, yields null rather than an exception.
			result = null;
		}
		return result;
	}
	/**
	 * 将相对路径转化为绝对形式的文档路径
	 * @param href  相对路径字符串
	 * @param currentPath 当前文档路径, 不以"/"结尾时补上"/"
	 */
	public static String resolveUrl(String href,String currentPath) {
		// An absolute href is always returned unchanged. A relative href with a null currentPath
		// is also returned as is.
		String result = href;
		if (href.startsWith("http://") || href.startsWith("https://")) 
		{
			if (currentPath == null) {
                return href;
            }
		} else if (currentPath != null) {
			// A trailing slash is appended when missing, so currentPath always names a directory
			// and the slash searches below always find one.
			if (currentPath.lastIndexOf('/') != currentPath.length() - 1)
			{
				currentPath = new StringBuffer()
						.append(currentPath).append("/").toString();
			}
			if (href.startsWith("/")) 
			{
				String base = null;
				if (currentPath.startsWith("http://")) 
					base = currentPath
							.substring(0, currentPath.indexOf('/', 7) + 1);
				else if (currentPath.startsWith("https://"))
					base = currentPath.substring(0,
							currentPath.indexOf('/', 8) + 1);
				else
					base = currentPath.substring(0,
							currentPath.indexOf('/') + 1);
				result = new StringBuffer()
						.append(base).append(href.substring(1)).toString();
			}

			else if (href.startsWith("./"))
			{
				result = new StringBuffer()
						.append(currentPath).append(href.substring(2)).toString();
			}

			else if (href.startsWith("../")) 
			{
				int lastSubPathIndex = currentPath.lastIndexOf('/',
						currentPath.length() - 2);
				if (lastSubPathIndex > 6) {
					currentPath = currentPath.substring(0,
							lastSubPathIndex + 1);
					result = resolveUrl(href.substring(3), currentPath);
				} else
					result = new StringBuffer()
							.append(currentPath)
							.append(href.substring(3)).toString();
			} else
				result = new StringBuffer()
						.append(currentPath).append(href).toString();
		}

		return result;
	}
    /**
     * 播放声音 vibrate=0不振动
     * @param filePath 文件路径
     * @param vibrate 振动参数, 0为不振动
     */
	public static void playSound(String filePath,int vibrate) {
		try {
			if (null!=filePath) {
				javax.microedition.media.Player player = null;
				String type="audio/mpeg";
				// The MIME type is chosen from a case-insensitive file suffix and defaults to
				// audio/mpeg. The file is read as a class resource.
				if (filePath.toUpperCase().endsWith("WAV")) {
					type = "audio/x-wav";
				}
				else if (filePath.toUpperCase().endsWith("MID")) {
					type = "audio/midi";
				}
				player=javax.microedition.media.Manager.createPlayer(
						BrowserUtils.class.getResourceAsStream(filePath),type);
				// The player is realised and prefetched before its VolumeControl is requested, and
				// the level is set to 100, the maximum, when that control exists.
				player.realize();
				player.prefetch();
				javax.microedition.media.control.VolumeControl VoluemControl = 
					(javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
				if(VoluemControl != null) {
                    VoluemControl.setLevel(100);
                }
				player.start();
			}
			// Vibration runs even when filePath is null. Any exception from the player is
			// swallowed and also skips the vibration.
			if (vibrate!=0) {
				new VibrateThread(vibrate).start();
			}
		} catch (Exception e) {
		}
	}
	/**
     * 根据两个颜色判别是否相近
     * Red<=24，Green<=16，Blue<=64
     */
	public static boolean isSimilarColor(int color1,int color2) {
    	// Each channel is compared separately. For 0x102030 against 0x283040, the differences are
    	// red 24, green 16 and blue 16, all within limits, so the colours count as similar.
    	return 
    	   Math.abs(((color1&0xff0000)>>16) - ((color2&0xff0000)>>16))<=24 &&
    	   Math.abs(((color1&0x00ff00)>>8) - ((color2&0x00ff00)>>8))<=16 &&
    	   Math.abs((color1&0x0000ff) - (color2&0x0000ff))<=64;  
    }
	public static boolean isDarkColor(int color) {
		// Uses weighted luma with weights 299, 587 and 114, divided by 1000. 0x7f7f7f gives 127
		// and counts as dark; 0x808080 gives 128 and does not.
		return (((color&0xff0000)>>16)*299+
		         ((color&0x00ff00)>>8)*587+
		          (color&0x0000ff)*114)/1000<=127;
	}
	/**
	 * 读取持久化文件 记录 
	 */
	public static byte[] readRecordStore(String fileName,boolean allow_create) 
	{
		javax.microedition.rms.RecordStore rs=null;
		byte[] result=null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(fileName,allow_create);
			// Only record id 1 is read. A missing store (when creation is not allowed), an empty
			// store or any other failure returns null. The store is closed in every case.
			result=rs.getRecord(1);
		}
		catch (Exception ee) {
		}
		finally {
			try {
				if (rs!=null) rs.closeRecordStore();
			}
			catch (Exception e2) {}
		}
		return result;
	}
	/**
	 * 读取当前流数据为byte[]数组
	 */
	public static byte[] readStream(InputStream is) throws java.io.IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int read;
		// The stream is read one byte at a time until -1 and is left open for the caller.
		while ((read=is.read())!=-1) {
			bos.write(read);
		}
		byte[] result = bos.toByteArray();
		bos.close();
		return result;
	}
	/**
	 * 将记录写入持久化文件
	 */
	public static boolean writeRecordStore(String fileName,byte[] record_data,boolean allow_create) 
	{
		javax.microedition.rms.RecordStore rs=null;
		boolean result=false;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(fileName,allow_create);
			// Stores a single record: the first write into an empty store adds it, and later
			// writes overwrite record 1, matching what readRecordStore reads. Store exceptions are
			// printed and return false.
			if (rs.getNumRecords()==0) {
				rs.addRecord(record_data,0,record_data.length);
			} else {
				rs.setRecord(1,record_data,0,record_data.length);
			}
			result=true;
		} catch (javax.microedition.rms.RecordStoreFullException rsfe) {
			result=false;
			rsfe.printStackTrace();
		} 
		catch (javax.microedition.rms.RecordStoreException ree) {
			result=false;
			ree.printStackTrace();
		} 
		finally {
			try {
				if (rs!=null) rs.closeRecordStore();
			}
			catch (Exception e2) {}
		}
		return result;
	}
	/**
	 * 由JS1前缀、当前时间毫秒数及两段随机数字组成
	 */
	public static String generateSessionId() {
		long now=System.currentTimeMillis();
		String result_time1 = new StringBuffer().append("JS1").append(now).toString();
		// r1 lies between 0 and 99999998, so r1+100000000 always has 9 digits. r2 lies between 0
		// and 98, so r2+100 always has 3 digits. With now=1000, r2=5 and r1=42, the result is
		// JS11000105100000042.
		int r1 = java.lang.Math.abs(RandomUtil.random.nextInt()) % 99999999;
		int r2 = java.lang.Math.abs(RandomUtil.random.nextInt()) % 99;
		String result = new StringBuffer().append(result_time1)
				.append(String.valueOf(r2 + 100)).append(String.valueOf(r1 + 100000000))
				.toString();
		return result;
	}
	
	public static boolean createDirectories(String absFilePath) {
		if (absFilePath==null || absFilePath.length()==0) {
			return false;
		}
		javax.microedition.io.file.FileConnection fd =null;
		try {
			String path=absFilePath.replace('\\', '/');
			if (path.startsWith("file:///")) {
				path=path.substring(8);
			}
			if (!path.endsWith("/")) {
                path=new StringBuffer().append(path).append("/").toString();
            }
			
			int i = path.indexOf(":/");
			if (i<0) {
				return false;
			}
			// Starts at the first slash after the root and creates each prefix in turn. For E:/a/b
			// the loop opens E:/a/ and then E:/a/b/, creating each only if it is missing or not a
			// directory; the root itself is never created. Any exception shows a popup and returns
			// false.
			int slashPoint = path.indexOf('/',i+2);
			while (slashPoint>0)
			{
				String sub = path.substring(0,slashPoint);
				fd = (javax.microedition.io.file.FileConnection)
				javax.microedition.io.Connector.open(
						new StringBuffer().append("file:///").append(sub).append("/").toString(),
						javax.microedition.io.Connector.READ_WRITE);
				if (false==fd.exists() || false==fd.isDirectory()) {
					fd.mkdir();
				}
				fd.close();fd=null;
				slashPoint = path.indexOf('/',slashPoint+1);
			}
			return true;
		}
		catch (Exception e) {
			InfoPopup.show("Нет доступа к файлу");
		}
		return false;
	}	
	
	/**
	 * 将按键码或绑定的快捷功能转换为方向/确认动作码
	 * @param keyCode 手机代码
	 * @return 2,5,1,6,8 或负键码转换后的动作码 其余原样返回
	 */
	public static int translateKey(int keyCode) 
	{
		int code = -1;
		// The first match wins. A physical key or a registry binding for functions 2, 3, 0, 1 and
		// 4 maps to 2, 5, 1, 6 and 8 respectively. Other negative codes, except menuKey, go
		// through Platform.getGameAction2; everything else is returned unchanged.
		if (keyCode == Platform.keyPound || isShortcutActive(keyCode,2)) {
			code = 2;
		} else if (keyCode == Platform.keyDown || isShortcutActive(keyCode,3)) {
			code = 5;
		} else if(keyCode == Platform.keyClear || isShortcutActive(keyCode,0)) {
			code = 1;
		} else if (keyCode==Platform.keyLeft || isShortcutActive(keyCode,1)) {
			code = 6;
		} else if (keyCode==Platform.keyRight || isShortcutActive(keyCode,4)) {
			code = 8;
		} else if (keyCode<0 && keyCode!=menuKey) {
			code=Platform.getGameAction2(keyCode);
		} else {
			code=keyCode;
		}
		return code;
	}
	public static void showInputDialog(String info,String value,CommandListener2 callback) {
		// The dialog is 90% of the screen width and 200 tall. Field 8193 sits at x=60 beside its
		// label, and field 3 below it holds info and value joined together.
		BookmarkDialog dialog = new BookmarkDialog(DisplayManager.getWidth()*9/10,200,
				"СМС",BrowserUi.cell1x8,null,false,
				8,0x00ffffff);
		
		dialog.setEventHandler(callback);
		dialog.setBackgroundColor(0);
		dialog.addLabel(0,4,BrowserUi.cell1x8.lineHeight()+10,50,40,"Номер");
		TextField tf = dialog.getItem(8193);
		tf.setSize(dialog.getWidth()-70, tf.getHeight());
		tf.x=60;
		tf.y=BrowserUi.cell1x8.lineHeight()+10;
		applyFieldStyle(tf,false);
		
		StringBuffer texts = new StringBuffer();
		texts.append(info);
		texts.append(value);
		
		dialog.addTextField(3,60,100,true,texts.toString());
		TextField textArea = dialog.getItem(3);
		textArea.setSize(tf.getWidth()+60, 100);
		textArea.x=4;textArea.y=tf.y+tf.getHeight()+8;
		applyFieldStyle(textArea,true);
		
		// The show effect receives coordinates that centre the dialog on the screen. The dialog is
		// attached to the browser screen only after all fields are laid out.
		dialog.startShowEffect(4098,new int[]{
				(DisplayManager.getWidth()-dialog.getWidth())/2, 
				(DisplayManager.getHeight()-dialog.getHeight())/2,
				4131
			});
		dialog.attachTo(XBrowser.self.scrBrowser,false,false);
	}
	/**
	 * Gives the field dark backgrounds, white text and grey clear-button colours. Only editable
	 * fields also get selection lines.
	 */
	private static void applyFieldStyle(TextField tf,boolean editable) {
		tf.setClearButtonColors(0xf2f2f2, 0xa0a0a0);
		tf.scrollToCursor(0xffffff);
		tf.setClearIconColor(0xa0a0a0);
		tf.setBackgroundColors(0x202020, 0x404040);
		tf.setTextColor(0xFFFFFF);
		tf.setDropdownColors(BrowserUi.themeIndex, 0);

		if (editable) {
			tf.setSelectionLines(true, 0x303030,0x303030);
		}
	}
	
	/**
	 * 检测字符串中的%编码: 发现三字节UTF8序列时返回false, 否则返回true
	 */
	public static boolean isUtf8Encoded(String value) {
		// Only the first escape whose byte value is 228 to 233 decides the result. The method
		// returns false when the escapes at i+3 and i+6 are both continuation bytes (128 to 191),
		// and true otherwise or when no such escape exists. %E4%B8%AD gives 228, 184 and 173, so
		// it returns false. Each '%' must be followed by two hex digits, or parsing throws.
		char[] src = value.toCharArray();
		int i=0;
		while (i<src.length) {
			if (src[i]=='%') {
				int val = Integer.parseInt(value.substring(i+1,i+1+2),16);
				if ( (val>127 && val>=228 && val<=233) ) {
					if (i+2+6>src.length-1) {
						return true;
					}
					int val2 = Integer.parseInt(value.substring((i+2+2),(i+2+2)+2),16);
					int val3 = Integer.parseInt(value.substring((i+2+5),(i+2+5)+2),16);
					if ((val2<128 || val2>191) || (val3<128 || val3>191)) {
						return true;
					}
					return false;
				}
			}
			i++;
		}
		return true;
	}
	public static String decodeUrl(String value) {
		// '+' becomes a space. When isUtf8Encoded returns true, each escape with its high bit set
		// is read together with the next escape as a two-byte gb2312 pair, and the six raw
		// characters are kept if that charset is unsupported.
		boolean utf8=isUtf8Encoded(value);
		
		StringBuffer buf = new StringBuffer();
		int i=0;
		while (i<value.length()) {
			char src_char=value.charAt(i);
			if (src_char=='+') {
				buf.append(" ");
			} else if (src_char=='%') {
				char high = (char)Integer.parseInt(value.substring(i+1,i+1+2),16);
				if (utf8 && (high & 0x80)!=0) {
					char low = (char)Integer.parseInt(value.substring(i+2+2,(i+2+2)+2),16);
					byte[] lowhighword = new byte[2];
					lowhighword[0]=(byte)high;
					lowhighword[1]=(byte)low;
					String gb2312_word=value.substring(i,i+3+3);
					try {
						gb2312_word = new String(lowhighword,"gb2312");
					}
					catch (Exception exp) {
						//如果不支持则保持原样
					}
					buf.append(gb2312_word);
					// This adds 5, plus the loop's increment, to skip exactly the six characters
					// %XX%XX.
					i += 2*3-1;
				} else {
					// Decodes a UTF-8 sequence by its lead byte. Sequences of one to four bytes
					// advance 3, 6, 9 or 12 characters, counting the loop's increment. For %C3%A9:
					// (0x03<<6)|(0xA9&0x3F) gives 0xE9, which is é. A stray continuation byte
					// becomes '?'.
					char result=0;
					if ((high & 0x80)==0) {
						result |= high;
						i += 2;
					} else if ((high & 0xE0) == 0xC0) {
						result |= (high & 0x1F) << 6;
						int val2 = Integer.parseInt(value.substring((i+2+2),(i+2+2)+2),16);
						val2 &= 0x3f;
						result |= (val2 & 0x3F) << 0;
						i += 5;
					} else if ((high & 0xF0) == 0xE0) {
						result |= (high & 0x0F) << 12;
						int val2 = Integer.parseInt(value.substring((i+2+2),(i+2+2)+2),16);
						val2 &= 0x3f;
						result |= (val2 & 0x3F) << 6;
						
						int val3 = Integer.parseInt(value.substring((i+2+5),(i+2+5)+2),16);
						val3 &= 0x3f;
						result |= (val3 & 0x3F) << 0;
						
						i += 8;
					} else if ((high & 0xF8) == 0xF0) {
						result |= (high & 0x07) << 18;
						int val2 = Integer.parseInt(value.substring((i+2+2),(i+2+2)+2),16);
						val2 &= 0x3f;
						result |= (val2 & 0x3F) << 12;
						
						int val3 = Integer.parseInt(value.substring((i+2+5),(i+2+5)+2),16);
						val3 &= 0x3f;
						result |= (val3 & 0x3F) << 6;
						
						int val4 = Integer.parseInt(value.substring((i+2+8),(i+2+8)+2),16);
						val4 &= 0x3f;
						result |= (val4 & 0x3F) << 0;
						
						i += 11;
					} else {
						result |= '?';
						i += 2;
					}
					buf.append(result);
				}
			} else {
				buf.append(src_char);
			}
			i++;
		}
		return buf.toString();
	}
	public static boolean addBookmark(FileDialog fd) {
		if (null==fd) {
            return false;
        }
		String fullPath = fd.getFullPath();
		boolean success=false;
		boolean[] isExistsReturn = new boolean[1];
		// History entry 0 is the name and optional entry 1 is the URL. The download goes to
		// fullPath, or to "" when that is null.
		ObjectList history = fd.getHistory();
		if (null!=history && history.size()>0) {
			String name = (String) history.get(0);
			String url = null;
			if (history.size()>1) {
                url = (String) history.get(1);
            }
			//download the url response data
			if (null!=name) {
				String fileDir = (null!=fullPath)?fullPath:"";
				// Success means addDownload returned non-null. isExistsReturn is its
				// out-parameter, and it decides whether a failure shows the already-exists message
				// or the generic error.
				success =null!=(DownloadManager.getInstance().addDownload(isExistsReturn,name,(null!=url)?url:"" 
						,fileDir,true,true));
			}
		}
		if (false==success) {
			if (isExistsReturn[0]) {
                InfoPopup.show("Уже существует");
            } else {
                InfoPopup.show("Ошибка загрузки");
            }
		} else {
            InfoPopup.show("Добавлен");
        }
		return success;
	}
    /**
     * Replaces the end of <i>s</i> with an ellipsis, removing trailing
     * characters until the removed part is at least as wide as the ellipsis.
     * Returns null if <i>s</i> is empty or <i>measurer</i> is null.
     * 
     * @param s
     *            the string to truncate
     * @param measurer
     *            the TextMeasurer
     * @return the truncated String
     */
    public static String truncateText(String s, TextMeasurer measurer) {
        String ellipsis = "...";
        int length = 1;
        int s_length = s.length();

        if (length > s_length || measurer==null) {
            return null;
        }
        int e_width = measurer.stringWidth(ellipsis);
        String substring = s.substring(s_length - length, s_length);
        int width = measurer.stringWidth(substring);
        // The removed suffix grows one character at a time until it is at least as wide as the
        // ellipsis or covers the whole string. If "..." is 9 px wide and each character is 4 px,
        // then "abcdef" becomes "abc...". At least one character is always removed, even when s
        // already fits.
        while (length < s_length && e_width > width) {
            length++;
            substring = s.substring(s_length - length, s_length);
            width = measurer.stringWidth(substring);
        } //end while

		String ret = new StringBuffer().append(s.substring(0, s_length - length)).append(ellipsis)
				.toString();
        return ret;
    } //end truncateText
	
    public static String extractFileName(String url) {
    	url = decodeUrl(url);
		String result="";
		String sub=url;
		int begin=0;
		int n=url.length();
		int url_filename_loc=-1;
		if (url.indexOf("http://")==0) {
			sub = url.substring("http://".length());
			n=sub.length();url_filename_loc=sub.lastIndexOf('/');
		} else {
			url_filename_loc=url.lastIndexOf('/');
		}
		int r=sub.indexOf('\\');
		// A backslash after the last slash takes over as the separator.
		if (r>=0 && (-1==url_filename_loc || r>url_filename_loc)) {
            url_filename_loc=r;
        }
		// No separator, or a separator as the last character, gives index.htm. Otherwise the text
		// after the separator is cut at the first '?' and then reduced to what follows the first
		// '&' and the first '='. For example, get.php&file=a.zip becomes a.zip.
		if (-1 != url_filename_loc && !((n-1)==url_filename_loc)) {
			result = sub.substring(url_filename_loc+1);
			int q = result.indexOf('?');
			if (q>0) {
                result=result.substring(0,q);
            }
			q=result.indexOf('&');
			if (q>0 && q<(result.length()-1)) {
                result=result.substring(q+1);
            }
			q=result.indexOf('=');
			if (q>0 && q<(result.length()-1)) {
                result=result.substring(q+1);
            }
		} else {
			result="index.htm";
		}
		// An empty remainder, such as a name that begins with '?', falls back to index.html.
		if (result==null || result.length()==0) {
            result = "index.html";
        }
		return result;
	}

}
