/*
 * run() opens profileUrl through HttpFetcher and pulls its XML with KXmlParser. Each start tag,
 * end tag and cleaned text node goes to the handler of its top-level section (result, sv, nav, av
 * or user). A stack of open tag names tells text handlers which element they are in, while section
 * and subSection carry the parse position between events. Parsed values land in the public fields
 * and in navigation and keywords, which are saved after a successful parse before the listener is
 * told. commandAction2 later acts on the sv data by opening or downloading profileInfo.url.
 */
package unnamed;

import com.pellanex.xbrowser.XBrowser;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import org.kxml2.io.KXmlParser;

/**
 * Fetches a profile over HTTP and parses its XML into update, navigation,
 * keyword and user data.
 */
public class ProfileLoader implements CommandListener2, Runnable {
	/**
	 * Section ids held in section while inside the matching top-level element; 0 means outside all
	 * of them.
	 */
	static final byte RESULT = 0x01;
	static final byte SV = 0x02;
	static final byte NAV = 0x03;
	static final byte AV = 0x04;
	static final byte MISC = 0x05;

	public  boolean	resultOk	= false;//获取的Profile结果是否有效

	public  ImageInfo    profileInfo     = new ImageInfo(); // Profile 更新信息
	/**
	 * Static, so every loader reads and writes the same code; only onUserText sets it.
	 */
	public  static  int error_code	= -1;//profile保存错误码，默认为-1
	
	public  NavLinkProfile navigation = new NavLinkProfile();

	public  KeywordProfile keywords = new KeywordProfile();

	public String url = null;//客户端自动升级升级包URL
	public String version = null;//客户端自动升级升级包版本
	
	private InputStream responseStream;
	private HttpFetcher connection;
	private KXmlParser parser = new KXmlParser();
	/**
	 * Names of the currently open elements, pushed on each start tag and popped on each end tag,
	 * so peek() gives the element whose text is being read.
	 */
	private Stack tagStack = new Stack();
	private ItemCallback listener = null;

	private String profileUrl = null;
	private int section = 0;
	/**
	 * Position inside nav: 0 top level, 1 keywords, 2 tab, 3 group in a tab, 4 more in a tab, 5
	 * group in more.
	 */
	private int subSection = 0; // nav段内的解析状态
	/**
	 * Set only after a successful parse, so later run() calls return at once, while a failed run
	 * can be retried.
	 */
	private boolean finished = false;
	
	/**
	 * Stays -1 until a user result element is parsed; onUserText reads it when msg arrives.
	 */
	private int resultCode = -1;//用于user.profile
	public int statusCode = -1;//用于av.profile
	private int resultValue = -1;

	public boolean loaded = false;
	
	private ConfirmPopup eventState;


	/**
	 * Reacts only to events from eventState, and acts on sv data, so it is meaningful only after a
	 * parse has filled profileInfo.
	 */
	public void commandAction2(Widget source, int event, Object eventData,
			int absX) {
		// 对于更新的ImageInfo，只能处理url不为空且不为空文件名的情况
		if (source == eventState) {
			if (event == 258) {
				if (eventState.applyAnchor() == 1) {
					 // Needs an sv result of 1 or 2 and a url longer than ten characters; anything
					 // else is ignored.
					 if (profileInfo.index == 1 || profileInfo.index == 2)
					 {
						 if (profileInfo.url != null&&profileInfo.url.length() > 10)//结构信息不完整，不理它
						 {
							 // An http URL ending in jad goes to the platform request, and
							 // exceptions from that request are only printed; any other URL is
							 // queued as a download.
							 if(profileInfo.url.startsWith("http://")&&profileInfo.url.endsWith("jad"))
							 {
								 try
								 {
									 XBrowser.self.platformRequest(profileInfo.url);
								 } catch (Exception e) {e.printStackTrace();}
							 }
							 else
							 {
						// A one-element array passed to addDownload; its contents are not read
						// here.
						boolean resulk[] = new boolean[1];
						DownloadManager.getInstance().addDownload(resulk, profileInfo.url, "", "", true, true);//添加下载任务
							 }
					 }
					 }
				} else if (eventState.applyAnchor() == 2) {
				 }
			}
		}
	}
	
	public static int getErrorCode()
	{
		return error_code;
	}

	public ProfileLoader(String url, ItemCallback cb) {

		this.profileUrl = url;
		listener = cb;
	}

	public void setListener(ItemCallback cb) {
		listener = cb;
	}

	public void clearProfiles() {
		if (keywords != null&&"keyword.profile" != null) {
			keywords.save();// 加载后，会自动保存一份到本地
		}
		if (navigation != null&&"navlink.profile" != null) {
			navigation.save();// 加载后，会自动保存一份到本地
		}
	}

	/**
	 * Runs the fetch once. On success it saves the profiles and calls onItemChanged; on failure it
	 * calls onItemSelected with a message and leaves finished false.
	 */
	public void run() {
		if (finished)
			return;

		boolean ok = fetchAndParse();
		// Adds a fixed 1024 to the shared traffic counter whether or not the fetch succeeded.
		HttpFetcher.totalTraffic += 1024;
		if (ok) {
			finished = true;
			clearProfiles();
			if (listener != null)
				listener.onItemChanged(this);
		} else {
			if (listener != null)
				listener.onItemSelected(this, "更新Profile失败");
		}
	}

	/**
	 * Returns false for a null or empty URL, a null response stream, or any parse exception other
	 * than the skipped &nbsp; case. Every exit after the connection opens calls saveCookiesAsync
	 * first.
	 */
	private boolean fetchAndParse() {
		try {
			if (null == profileUrl || profileUrl.length() == 0)
				return false;
		connection = new HttpFetcher();
		responseStream = connection.openStream(profileUrl, "Get", null,
				null, null, null);

		if (responseStream == null) {
			connection.saveCookiesAsync();
			return false;
		}

		parser.setInput(responseStream, null);

		int event = parser.getEventType();
		// Event numbers are the XmlPullParser constants: 0 start document, 1 end document, 2 start
		// tag, 3 end tag, 4 text.
		while (event != 1) { // 1: end of document
			try {
				switch (event) {
				case 0: // start of document
				default:
					break;
				case 2: // start tag
					onStartElement();
					break;
				case 3: // end tag
					onEndElement();
					break;
				case 4: // text
					String t = parser.getText();
					if (t != null && t.length() > 0) {

						// Drops CR and LF, keeps only the first space of each run and trims. For
						// example, space, a, space, newline, two spaces, b, space becomes "a b",
						// because a removed line break does not end a space run.
						StringBuffer sb = new StringBuffer();
						boolean dually = false;
						char[] buf = t.toCharArray();
						for (int i = 0; i < buf.length; i++) {// 过滤掉换行和重复的空格
							if (buf[i] != '\r' && buf[i] != '\n') {// 过滤掉换行字符
								if (buf[i] != ' '
										|| (buf[i] == ' ' && dually == false)) {
									sb.append(buf[i]);
								}
								if (buf[i] == ' ') {
									dually = true;
								} else {
									dually = false;
								}
							}
						}
						t = sb.toString().trim();// 去掉数据前后的空格
						if (t != null && t.length() > 0) {
							// Whitespace-only text never reaches the section handlers.
							dispatchText(t);
						}
					}
					break;
				}
				event = parser.next();
			} catch (Exception e) {
				String s = e.getMessage();
				// When the error message mentions &nbsp; after its first character, event becomes
				// -1, which the switch ignores, and the next parser.next() resumes parsing; any
				// other error ends the parse as a failure.
				if (s != null && s.indexOf("&nbsp;") > 0) {
					event = -1;
					continue; // 未编码的&nbsp;：跳过并继续解析
				}
				connection.saveCookiesAsync();
				return false;
			}
		} 
		} catch (Exception e) {
			connection.saveCookiesAsync();
			return false;
		}
		connection.saveCookiesAsync();
		return true;

	}

	/**
	 * Pushes the tag before dispatching so handlers and the matching end tag see it. Attribute
	 * names are lower-cased and null values dropped, so lookups must use lower-case keys.
	 */
	public void onStartElement() {
		tagStack.push(parser.getName());

		Hashtable attributes = new Hashtable();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeValue(i) != null)
				attributes.put(parser.getAttributeName(i).toLowerCase(), parser
						.getAttributeValue(i));
		}

		// A new section starts only from outside any section, so nested elements never switch it.
		// Unknown top-level tags leave section at 0 and are only tracked on the stack.
		if (section == 0) {
			if (parser.getName().equalsIgnoreCase("result")) {
				section = RESULT;
			} else if (parser.getName().equalsIgnoreCase("sv")) {
				section = SV;
			} else if (parser.getName().equalsIgnoreCase("nav")) {
				section = NAV;
			} else if (parser.getName().equalsIgnoreCase("av")) {
				section = AV;
			} else if (parser.getName().equalsIgnoreCase("user")) {
				section = MISC;
			}
		}

		switch (section) {
		case RESULT:
			onResultStart(parser.getName(), attributes);
			break;

		case SV:
			onSvStart(parser.getName(), attributes);
			break;

		case NAV:
			onNavStart(parser.getName(), attributes);
			break;

		case AV:
			onAvStart(parser.getName(), attributes);
			break;

		case MISC:
			onUserStart(parser.getName(), attributes);
			break;
		}
	}

	/**
	 * Pops the name pushed by the matching start tag. Closing the element that opened the current
	 * section resets section to 0 without calling that section's end handler.
	 */
	public void onEndElement() {
		String tag = tagStack.pop().toString();

		if (section == RESULT && tag.equalsIgnoreCase("result")
				|| section == SV && tag.equalsIgnoreCase("sv")
				|| section == NAV && tag.equalsIgnoreCase("nav")
				|| section == AV && tag.equalsIgnoreCase("av")
				|| section == MISC && tag.equalsIgnoreCase("user")) {
			section = 0;
			return;
		}

		switch (section) {
		case RESULT:
			onResultEnd(tag);
			break;

		case SV:
			onSvEnd(tag);
			break;

		case NAV:
			onNavEnd(tag);
			break;

		case AV:
			onAvEnd(tag);
			break;

		case MISC:
			onUserEnd(tag);
			break;
		}
	}

	/**
	 * Text outside every section is dropped.
	 */
	public void dispatchText(String text) {
		if (section == RESULT)
			onResultText(text);
		else if (section == SV)
			onSvText(text);
		else if (section == NAV)
			onNavText(text);
		else if (section == AV)
			onAvText(text);
		else if (section == MISC)
			onUserText(text);
	}

	public void onResultStart(String tagname, Hashtable attributes) {
	}

	public void onSvStart(String tagname, Hashtable attributes) {
	}

	/**
	 * Builds navigation and keywords from nav children, using subSection as a state machine. Start
	 * tags fill the slot at the current count, and the matching end tags in onNavEnd advance it.
	 * For example, the first link in a tab writes names[0], and its end tag moves selectedIndex to
	 * 1 for the next link.
	 */
	public void onNavStart(String tagname, Hashtable attributes) {
		// The ver attribute of the navigation element is stored in navigation.cityId.
		if (tagname.equalsIgnoreCase("navigation") && subSection == 0) {
			if (attributes.containsKey("ver"))
				navigation.cityId = attributes.get("ver").toString();
			return;
		}

		if (tagname.equalsIgnoreCase("keywords") && subSection == 0) {
			subSection = 1;
			return;
		}

		// subSection moves to the tab state even when five tabs are already stored, so the caps
		// below then drop the tab's contents.
		if (tagname.equalsIgnoreCase("tab") && subSection == 0) {
			subSection = 2; // tab
			if (attributes.containsKey("name")) {
				if (navigation.cityCount >= 5)
					return;
				navigation.cities[navigation.cityCount].text = attributes.get(
						"name").toString();
			}
			return;
		}

		// Group name and href go to the entry at the tab's current count; past 20 groups the state
		// still changes but nothing is stored.
		if (tagname.equalsIgnoreCase("group") && subSection == 2) {
			subSection = 3; // group
			if (!(navigation.cityCount < 5
					&& navigation.cities[navigation.cityCount].count < 20))
				return; // 超过了最大保存个数
			if (attributes.containsKey("name"))
				navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].title = attributes
						.get("name").toString();
			if (attributes.containsKey("href"))
				navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].url = attributes
						.get("href").toString();
			return;
		}

		// A group inside more fills header.days at header.count, capped at 20.
		if (tagname.equalsIgnoreCase("group") && subSection == 4) {
			subSection = 5; // extra/more/group
			if (!(navigation.cityCount < 5
					&& navigation.cities[navigation.cityCount].header.count < 20))
				return; // 超过了最大保存个数
			if (attributes.containsKey("name"))
				navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].title = attributes
						.get("name").toString();
			if (attributes.containsKey("href"))
				navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].url = attributes
						.get("href").toString();
			return;
		}

		if (tagname.equalsIgnoreCase("more") && subSection == 2) {
			subSection = 4; // extra, more
			return;
		}

		// Other tags are matched against the current state; each case checks its cap first and
		// returns silently when full.
		switch (subSection) {
		case 0:
			break;

		// Keywords are capped at ten; the name and href of a title go to keys and values at
		// keywords.count.
		case 1:
			// keyword
			if (keywords.count >= 10)
				return;
			if (tagname.equalsIgnoreCase("title")) {
				if (attributes.containsKey("name"))
					keywords.keys[keywords.count] = attributes.get("name")
							.toString();
				if (attributes.containsKey("href"))
					keywords.values[keywords.count] = attributes.get("href")
							.toString();
				return;
			}
			break;

		// Up to ten links per tab, stored at selectedIndex.
		case 2: // tab
			if (!(navigation.cityCount < 5
					&& navigation.cities[navigation.cityCount].selectedIndex < 10))
				return; // 超过了最大保存个数
			if (tagname.equalsIgnoreCase("link")) {
				if (attributes.containsKey("name"))
					navigation.cities[navigation.cityCount].names[navigation.cities[navigation.cityCount].selectedIndex] = attributes
							.get("name").toString();
				if (attributes.containsKey("href"))
					navigation.cities[navigation.cityCount].values[navigation.cities[navigation.cityCount].selectedIndex] = attributes
							.get("href").toString();
				return;
			}
			break;

		// Up to ten links per group, stored in historyTitles and historyUrls at the entry's
		// visitCount.
		case 3: // group
			if (!(navigation.cityCount < 5
					&& navigation.cities[navigation.cityCount].count < 20 && navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].visitCount < 10))
				return; // 超过了最大保存个数
			if (tagname.equalsIgnoreCase("link")) {
				if (attributes.containsKey("name"))
					navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].historyTitles[navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].visitCount] = attributes
							.get("name").toString();
				if (attributes.containsKey("href"))
					navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].historyUrls[navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].visitCount] = attributes
							.get("href").toString();
				return;
			}
			break;

		// An extra element inside more supplies the header's name and iconName.
		case 4: // extra/more
			if (navigation.cityCount >= 5)
				return; // 超过了最大保存个数
			if (tagname.equalsIgnoreCase("extra")) {
				if (attributes.containsKey("name"))
					navigation.cities[navigation.cityCount].header.name = attributes
							.get("name").toString();
				if (attributes.containsKey("href"))
					navigation.cities[navigation.cityCount].header.iconName = attributes
							.get("href").toString();
				return;
			}
			break;

		// Same as case 3, but for groups inside more, stored under header.days.
		case 5: // extra/more/group
			if (!(navigation.cityCount < 5
					&& navigation.cities[navigation.cityCount].header.count < 20 && navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].visitCount < 10))
				return; // 超过了最大保存个数
			if (tagname.equalsIgnoreCase("link")) {
				if (attributes.containsKey("name"))
					navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].historyTitles[navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].visitCount] = attributes
							.get("name").toString();
				if (attributes.containsKey("href"))
					navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].historyUrls[navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].visitCount] = attributes
							.get("href").toString();
				return;
			}
			break;
		}
	}

	public void onAvStart(String tagname, Hashtable attributes) {
	}

	public void onUserStart(String tagname, Hashtable attributes) {
	}

	public void onResultEnd(String tag) {
	}

	public void onSvEnd(String tag) {
	}

	/**
	 * Mirrors onNavStart: closing tags advance the counters that start tags wrote at and step
	 * subSection back to the enclosing state. Each counter stops at its cap, so items past the cap
	 * are never written.
	 */
	public void onNavEnd(String tag) {
		switch (subSection) {
		case 0: // nav
			break;

		case 1: // keywords
			if (tag.equalsIgnoreCase("keywords")) {
				subSection = 0;
				break;
			}
			if (tag.equalsIgnoreCase("title")
					&& keywords.count < 10)
				keywords.count++;
			break;

		case 2: // tab
			// Closing a tab returns to the nav level and moves on to the next of at most five tab
			// slots.
			if (tag.equalsIgnoreCase("tab")) {
				subSection = 0; // nav
				if (navigation.cityCount < 5)
					navigation.cityCount++;
				break;
			}
			if (tag.equalsIgnoreCase("link")
					&& navigation.cities[navigation.cityCount].selectedIndex < 10)
				navigation.cities[navigation.cityCount].selectedIndex++;
			break;

		case 3: // group
			// Closing a group counts it and returns to the tab state; closing a link advances that
			// group's visitCount, up to ten.
			if (tag.equalsIgnoreCase("group")) {
				if (navigation.cities[navigation.cityCount].count < 20)
					navigation.cities[navigation.cityCount].count++;
				subSection = 2; // tab
				break;
			}
			if (tag.equalsIgnoreCase("link")
					&& navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].visitCount < 10)
				navigation.cities[navigation.cityCount].entries[navigation.cities[navigation.cityCount].count].visitCount++;
			break;

		case 4: // extra/more
			// Only the end of more leaves this state; an extra end tag changes nothing.
			if (tag.equalsIgnoreCase("more")) {
				subSection = 2; // tab
				break;
			}
			break;

		case 5: // extra/more/group
			// Closing a group inside more counts it in header.count and returns to the more state.
			if (tag.equalsIgnoreCase("group")) {
				subSection = 4; // extra/more
				if (navigation.cities[navigation.cityCount].header.count < 20)
					navigation.cities[navigation.cityCount].header.count++;
				break;
			}
			if (tag.equalsIgnoreCase("link")
					&& navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].visitCount < 10)
				navigation.cities[navigation.cityCount].header.days[navigation.cities[navigation.cityCount].header.count].visitCount++;
			break;
		}
	}

	public void onAvEnd(String tag) {
	}

	public void onUserEnd(String tag) {
	}

	/**
	 * Sets resultOk only for text directly inside a result element that equals 1; other text
	 * leaves it unchanged.
	 */
	public void onResultText(String t) {
		Object startTag = tagStack.peek();
		if (startTag.toString().equalsIgnoreCase("result") && t.equalsIgnoreCase("1")) {
			resultOk = true;
		}

	}

	/**
	 * Maps the text of each sv child to a profileInfo field by the innermost tag name; a result
	 * that is not a number leaves profileInfo.index as it was.
	 */
	public void onSvText(String t) {
	
		Object startTag = tagStack.peek();
		String tag = startTag.toString();
		if(tag.equalsIgnoreCase("result")){
			try {
				profileInfo.index = Integer.parseInt(t);
			} catch(Exception e) {
			}
		}else if (tag.equalsIgnoreCase("msg")) {
			profileInfo.name = t;
		}else if (tag.equalsIgnoreCase("url")){
			profileInfo.url = t;
		}else if(tag.equalsIgnoreCase("launch_data")){
			profileInfo.path = t;
		}else if(tag.equalsIgnoreCase("version")){
			profileInfo.label = t;
		}else if(tag.equalsIgnoreCase("desc")){
			profileInfo.hint = t;
		}
	}

	/**
	 * Only top-level nav text is read: the number in a result element goes to resultValue, and
	 * text inside keywords or tabs is ignored.
	 */
	public void onNavText(String t) {
		Object startTag = tagStack.peek();

		switch (subSection) {
		case 0: // nav

			String tag = startTag.toString();
			if (tag.equalsIgnoreCase("result")) {
				try {
					resultValue = Integer.parseInt(t);
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	/**
	 * The av result goes to statusCode, and url and version text go to the public fields read by
	 * the caller.
	 */
	public void onAvText(String t) {
		Object startTag = tagStack.peek();
		String tag = startTag.toString();
		if(tag.equalsIgnoreCase("result")){
			try {
				statusCode = Integer.parseInt(t);
			} catch (Exception e) {
			}
		}else if (tag.equalsIgnoreCase("url")) {
			url = t;
		}else if (tag.equalsIgnoreCase("version")) {
			version = t;
		}
	}

	/**
	 * Depends on result arriving before msg. If the result is 0 or less, or none has arrived yet
	 * (-1), error_code takes that value; otherwise the msg text is parsed as the code. For
	 * example, result 3 then msg 17 gives 17, and result 0 then any msg gives 0.
	 */
	public void onUserText(String t) {
		Object startTag = tagStack.peek();
		String tag = startTag.toString();
		if(tag.equalsIgnoreCase("msg")){
			if(resultCode <= 0){
				ProfileLoader.error_code = resultCode;
			}else{
				try {
					ProfileLoader.error_code = Integer.parseInt(t);
				} catch(Exception e) {
				}
			}
		}else if(tag.equalsIgnoreCase("result")){
			try {
				resultCode = Integer.parseInt(t);
			} catch (Exception e) {
			}
		}

	}

}
