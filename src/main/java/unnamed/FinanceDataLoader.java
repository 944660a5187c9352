/*
 * A Runnable that, on its own thread, downloads an XML finance summary for a query and parses it
 * into a FinanceStore. It then saves the store and tells the LoadListener whether this succeeded.
 * Next it downloads the picture named by the PictureUrl element, decodes it and passes it to the
 * listener, then stores the raw bytes under "X_FINANCE_PIC". fetch pulls KXmlParser events and
 * keeps a stack of open tag names plus inNews/inStock flags. onText writes text into the current
 * account or item slot chosen by the innermost tag. Closing NewsInfo or StockInfo advances the
 * slot count, capped at 6 and 2.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;
import org.kxml2.io.KXmlParser;

/**
 * Загрузчик данных к сервису - Финансовая сводка
 */
public class FinanceDataLoader implements Runnable {

	// Входные данные
	private String url = "";

	private LoadListener listener = null;

	public FinanceDataLoader(String url, LoadListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	public FinanceStore data = new FinanceStore();

	private InputStream stream;
	private HttpFetcher connection;

	private KXmlParser parser = new KXmlParser();

	private Stack tagStack = new Stack();
	private boolean inNews = false;
	private boolean inStock = false;
	/**
	 * Static, so the type is shared by every loader; each picture request overwrites it, and it
	 * starts as "image/gif".
	 */
	private static String contentType = "image/gif";

	public void resetData() {
		if (data != null && "X_FINANCE_DATA" != null) {
			data.save();
		}
	}

	public void run() {
		try {
			boolean result = fetch(url);
			// Adds 1024 to the shared byte total on every run, whether or not the fetch succeeded.
			HttpFetcher.totalBytesRead += 1024;

			if (result) {
				resetData();
				if (listener != null) {
					listener.onComplete(this);
				}
			} else {
				if (listener != null) {
					listener.onError(this, "Ошибка обновления");
				}
			}

			// Runs after either outcome; with no PictureUrl captured, the listener gets a null
			// image.
			if (null == data.title)	{
				listener.onImageLoaded(this, null);
				return;
			}

			HttpFetcher http = new HttpFetcher();
			InputStream is = http.openStream(data.title, "Get", null, null,
					null, null);

			if (null == is) {
				http.saveCookiesAsync();
				listener.onImageLoaded(this, null);
				return;
			}
			contentType = HttpFetcher.getContentType();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads 500-byte chunks until read returns 0 or less, or throws; bytes already read
			// are kept.
			byte[] buf = new byte[500];
			int dataSize = 0;
			while (true) {
				try {
					dataSize = is.read(buf, 0, 500);
				} catch (Exception exp) {
					break;
				}
				if (dataSize <= 0) {
					break;
				}

				bos.write(buf, 0, dataSize);
			}
			byte[] imageData = bos.toByteArray();

			// Decodes using the content type reported for this request.
			BitmapImage image = BitmapImage.load(new ByteArrayInputStream(imageData),
					contentType, false);
			listener.onImageLoaded(this, image);
			bos = null;
			BrowserUtils.writeRecordStore("X_FINANCE_PIC", imageData, true);
			imageData = null;
			buf = null;

			is = null;
			http.saveCookiesAsync();
			http = null;
			System.gc();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private boolean fetch(String searchUrl) {
		try {
			connection = new HttpFetcher();

			// Counts the request, clamped to 0–100000, so at 100000 it stays 100000.
			BrowserSettings.historyCount = Math.max(0, Math.min(
					BrowserSettings.historyCount + 1, 100000));
			// The query string is appended to the URL as given.
			stream = connection.openStream(new StringBuffer().append(
					"http://finance.example/widgets/caijingwidgets.aspx?st=")
					.append(searchUrl).toString(), "Get", null, null, null,
					null);
			if (stream == null) {
				connection.saveCookiesAsync();
				return false;
			}

			parser.setInput(stream, null);
			// XmlPull event codes: 0 start of document, 1 end, 2 start tag, 3 end tag, 4 text.
			int eventType = parser.getEventType();
			// 1 - конец документа
			while (eventType != 1) {
				try {

					switch (eventType) {
					case 0:
						// Just ignore.
						break;
					case 2:
						onStartTag();
						break;
					case 3:
						onEndTag();
						break;
					case 4:
						String text = parser.getText();
						if (text != null && text.length() > 0) {
							// Drops CR and LF, collapses space runs to one space, then trims; "
							// 12.5\n  " becomes " 12.5 " and then "12.5".
							StringBuffer resultBuffer = new StringBuffer();
							boolean blanked = false;
							char[] textChars = text.toCharArray();
							for (int i = 0; i < textChars.length; i++) {
								if (textChars[i] != '\r'
										&& textChars[i] != '\n') {

									if (textChars[i] != ' '
											|| (textChars[i] == ' ' && blanked == false)) {
										resultBuffer.append(textChars[i]);
									}
									if (textChars[i] == ' ') {
										blanked = true;
									} else {
										blanked = false;
									}
								}
							}

							String stext = resultBuffer.toString().trim();
							// Text that is empty after trimming never reaches onText.
							if (stext != null && stext.length() > 0) {
								onText(stext);
							}
						}
					}
					eventType = parser.next();
				} catch (Exception e) {
					String error = e.getMessage();
					// Parsing continues only when the message has "&nbsp;" after its first
					// character. Any other error fails the fetch.
					if (error != null && error.indexOf("&nbsp;") > 0) {
						eventType = -1;
					} else {
						connection.saveCookiesAsync();
						return false;
					}
				}

			}
		} catch (Exception err) {
			connection.saveCookiesAsync();
			return false;
		}
		// Every exit path of fetch calls saveCookiesAsync on the connection.
		connection.saveCookiesAsync();
		return true;
	}

	public void onStartTag() {
		// Each start tag is pushed so that onText's peek sees the innermost open element and
		// onEndTag's pop matches it.
		tagStack.push(parser.getName());

		if (parser.getName().equalsIgnoreCase("NewsInfo")) {
			inNews = true;
		} else if (parser.getName().equalsIgnoreCase("StockInfo")) {
			inStock = true;
		}

	}

	public void onEndTag() {
		String name = tagStack.pop().toString();
		if (name.equalsIgnoreCase("NewsInfo")
				&& inNews == true) {
			// After 6 news entries the count stops, and onText's guards then drop any further
			// entries; stock entries stop the same way at 2.
			if (data.accountCount < 6) {
				data.accountCount++;
			}
			inNews = false;
		} else if (name
				.equalsIgnoreCase("StockInfo")
				&& inStock == true) {
			if (data.itemCount < 2) {
				data.itemCount++;
			}
			inStock = false;
		}
	}

	public void onText(String text) {
		// News fields are checked before stock fields; PictureUrl is captured only when inside
		// neither block.
		String nodeName = tagStack.peek().toString();
		if (inNews == true) {
			if (nodeName.equalsIgnoreCase("Url")) {
				if( data.accountCount < 6 ) data.accounts[data.accountCount].name = text;
			} else if (nodeName.equalsIgnoreCase("Title")) {
				if( data.accountCount < 6 ) data.accounts[data.accountCount].value = text;
			}
		} else if (inStock == true) {
			if (nodeName.equalsIgnoreCase("StockId")) {
				if( data.itemCount < 2 ) data.items[data.itemCount].symbol = text;
			} else if (nodeName.equalsIgnoreCase("StockName")) {
				if( data.itemCount < 2 )data.items[data.itemCount].name = text;
			} else if (nodeName.equalsIgnoreCase("NowPrice")) {
				if( data.itemCount < 2 )data.items[data.itemCount].price = text;
			} else if (nodeName.equalsIgnoreCase("YesToday")) {
				if( data.itemCount < 2 )data.items[data.itemCount].change = text;
			} else if (nodeName.equalsIgnoreCase("OpenPrice")) {
				if( data.itemCount < 2 )data.items[data.itemCount].changePercent = text;
			} else if (nodeName.equalsIgnoreCase("MaxPrice")) {
				if( data.itemCount < 2 )data.items[data.itemCount].high = text;
			} else if (nodeName.equalsIgnoreCase("MinPrice")) {
				if( data.itemCount < 2 )data.items[data.itemCount].low = text;
			}
		} else {
			if (nodeName.equalsIgnoreCase("PictureUrl")) {
				data.title = text;
			}
		}
	}

	static String getContentType() {
		return contentType;
	}

}
