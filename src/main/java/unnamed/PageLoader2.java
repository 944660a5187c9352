/*
 * A Runnable that loads a page through a conversion server and hands the response to a
 * ParseListener. run first tries a cached copy from the record store, keyed by the bookmark's
 * alias and locale. Without a usable cache entry, it requests convertUrl by GET (mode 0) or
 * submitUrl by POST (mode 1). The response begins with a status integer: 200 passes the stream to
 * onStream, 2002 stores an error text and calls onStream with null, and anything else, or a
 * failure, calls onText with a retry message. cancel may run on another thread; it closes the
 * shared stream and clears the listener, and run checks both before each callback.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PageLoader2 implements Runnable
{
	/**
	 * Only the first constructor fills these server addresses, so a POST loader depends on a GET
	 * loader having been created earlier.
	 */
	private static String convertUrl = null;
	private static String submitUrl = null;

	/**
	 * Shared by run and cancel; cancel closes it to stop a read in progress.
	 */
	private InputStream      stream;
	private String           body;
	private String           url;
	private String           referer;
	private ParseListener listener;
	private boolean          cancelled;
	private HttpFetcher      connection;
	private SiteRecord       bookmark;
	private boolean          useCache;
	private boolean          gzipped;
	private boolean          fromCache;
	/**
	 * 0 sends a GET to the convert script with body holding only the encoded URL; 1 sends body as
	 * a POST form to the submit script.
	 */
	private int requestMode;
	/**
	 * 1 is sent as "www" and 2 as "wap".
	 */
	private int protocol;
	private String errorText;

	// Public Constructor
	//--------------------------------------------------------------------------------
	public PageLoader2(String url, String referer, int protocol, ParseListener listener, SiteRecord bookmark, boolean useCache)
	{
		try
		{
			if (convertUrl == null)
			{
				convertUrl = "http://" + BrowserSettings.serverHost + "/cgi-bin/convert.cgi?";
				submitUrl = "http://" + BrowserSettings.serverHost + "/cgi-bin/submit.cgi?";
			}

			stream     = null;
			cancelled  = false;
			connection = null;
			gzipped    = false;
			fromCache  = false;
			errorText  = null;

			this.url      = url;
			this.referer  = referer;

			try
			{
				// In GET mode body is only the encoded URL; run adds the protocol and user id
				// parameters itself.
				body = BrowserUtils.encodeUrl(url, "utf-8");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (protocol == 0)
			{
				if (url.startsWith("http://wap."))
				{
					this.protocol = 2;
				}
				else
				{
					this.protocol = 1;
				}
			}
			else
				this.protocol = protocol;

			this.listener = listener;
			this.bookmark = bookmark;
			this.useCache = useCache;

			this.requestMode = 0;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//--------------------------------------------------------------------------------


	// Public Constructor
	//--------------------------------------------------------------------------------
	public PageLoader2(String url, String charset, String method, String postData, String referer, int protocol, ParseListener listener, SiteRecord bookmark)
	{
		try
		{
			stream     = null;
			cancelled  = false;
			connection = null;
			gzipped    = false;
			fromCache  = false;
			errorText  = null;

			if (protocol == 0)
			{
				if (url.startsWith("http://wap."))
				{
					this.protocol = 2;
				}
				else
				{
					this.protocol = 1;
				}
			}
			else
				this.protocol = protocol;

			// Builds the form fields url, charset, method, postdata, protocal and uid. An empty,
			// null or utf-8 charset (any case) is sent as "noencoding", and an empty method as
			// "get".
			body = "url=" + BrowserUtils.encodeUrl(url, "utf-8");
			body += "&charset=" + ((charset == null || charset.length() <= 0)?"noencoding":(charset.equalsIgnoreCase("utf-8")?"noencoding":charset));

			String loadMethod = "get";

			if (method == null || method.length() <= 0)
				loadMethod = "get";
			else
				loadMethod = method;

			body += "&method=" + loadMethod;

			String postDataEncoded = BrowserUtils.encodeUrl(postData, "utf-8");

			body += "&postdata=" + postDataEncoded;
			body += "&protocal=" +
				    (this.protocol == 1 ? "www" : "wap") +
					"&uid=" +
				    (BrowserSettings.userId);
		}
		catch (Exception ex)
		{

		}

		// getUrl reports the target with postData appended after "?" or "&"; for example, "a?b=1"
		// and "c=2" give "a?b=1&c=2".
		this.url = url + (url.indexOf("?") >= 0 ? "&" : "?") + postData;
		this.referer  = referer;
		this.listener = listener;
		this.bookmark = bookmark;

		this.requestMode = 1;
	}
	//--------------------------------------------------------------------------------

	public String getUrl()
	{
		return url;
	}

	public boolean isGzipped()
	{
		return gzipped;
	}


	public boolean isFromCache()
	{
		return fromCache;
	}


	public String getReferer()
	{
		return referer;
	}

	/**
	 * Sets the flag before closing anything, so run sees the cancellation even if its read fails
	 * because the stream was closed. The listener is dropped so no callback follows.
	 */
	public void cancel()
	{
		cancelled = true;
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception ex)
			{
			}
			stream = null;
		}
		if (connection != null)
		{
			connection.saveCookiesAsync();
			connection = null;
		}
		if (bookmark != null) bookmark.setBuffered(false);
		listener = null;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		try
		{
			if (useCache)
			{
				int hash;
				byte[] cacheData = null;
				String ceKey;
				final boolean format = false;
				InputStream cacheStream = null;

				ceKey = "page";
				int flags;
				int formatChanged;

				// Uses the bookmark's alias, or alias plus locale when a locale is set, to build
				// the key "page_<hash>_cache". bookmark must be non-null here and also on the
				// network path, which reads bookmark.buffer.
				hash = bookmark.alias.hashCode();
				if (bookmark.locale != null) hash = (bookmark.alias + bookmark.locale).hashCode();
				cacheData = BrowserUtils.readRecordStore(ceKey + "_" + hash + "_cache", format);
				if (cacheData != null)
				{
					cacheStream = new ByteArrayInputStream(cacheData);
				}
				if (cacheStream != null)
				{
					// First byte: compression flag, second byte: zero for a usable entry
					flags = cacheStream.read();
					// A nonzero second byte discards the entry and falls through to the network.
					formatChanged = cacheStream.read();

					if (formatChanged == 0)
					{
						// A nonzero first byte means the rest of the entry is gzip-compressed.
						if (flags != 0)
							stream = new java.util.zip.GZIPInputStream(cacheStream);
						else
							stream = cacheStream;

						fromCache = true;
					}
					else
					{
						cacheStream.close();
						stream = null;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			// The network is used whenever the cache gave no stream, including when reading the
			// cache threw.
			if (stream == null)
			{
				connection = new HttpFetcher();

				KeyValue[] extraHeaders = null;

				if (referer != null)
				{
					KeyValue refererHd = new KeyValue("Referer", referer);
					extraHeaders = new KeyValue[]{refererHd};
				}

				if (requestMode == 0)
				{
					// Example query: url=<encoded>&protocal=www&uid=<id>, appended directly after
					// the "?" in convertUrl.
					String tmp = "url=" + body + "&" +
				        	     "protocal=" + (protocol == 1 ? "www" : "wap") + "&" +
								 "uid=" + (BrowserSettings.userId);

					stream = connection.openStream(convertUrl + (tmp == null ? "" : tmp), "GET", extraHeaders, null, null, bookmark.buffer);
				}
				else
				{
					stream = connection.openStream(submitUrl, "POST", extraHeaders, null, body.getBytes(), bookmark.buffer);
				}

				// Falls back to the X_Enc header. gzipped only records the encoding; the stream is
				// not unwrapped here.
				String contentEncoding = connection.getResponseHeader("Content-Encoding");

				if (contentEncoding == null)
				{
					contentEncoding = connection.getResponseHeader("X_Enc");
				}

				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
				{
					gzipped = true;
				}
			}

			// Counts every load that reaches this point, cached or not, clamped between 0 and
			// 100000.
			BrowserSettings.tabCount = Math.max(0, Math.min(BrowserSettings.tabCount + 1, 100000));
			if (stream != null)
			{
				DataInputStream dis = new DataInputStream(stream);
				// The first integer of the response is the status code, read with the parser's
				// reversed byte order.
				int responseCode = WmlPageParser.readReversedInt(dis);

				if (responseCode == 200)
				{
					if (!cancelled && listener != null)
						listener.onStream(this, dis, responseCode);
				}
				else
				{
					if (responseCode == 2002)
					{
						// For code 2002 the error text follows the code in the stream; the
						// listener receives a null stream.
						this.errorText = WmlPageParser.readString(dis);

						if (!cancelled && listener != null)
							listener.onStream(this, null, responseCode);
					}
					else
					{
						if (!cancelled && listener != null)
							listener.onText(this, "Нажмите - \"Обновить\"");
					}
				}
			}
			else
			{
				// openStream returned no stream, so a network error is reported.
				if (!cancelled && listener != null)
					listener.onText(this, "Нажмите - \"Обновить\"" + "(ошибка сети)");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			if (!cancelled && listener != null)
			{
				String message = "";
				// IOExceptions get the network-error tag; the exception class and message are
				// appended in every case.
				if (ex instanceof IOException)
				{
					message = "(ошибка сети)";
				}
				message = message + ex.getClass().getName() + " : " + ex.getMessage();
				listener.onText(this, "Нажмите - \"Обновить\"" + message);
			}
		}
		finally
		{
			// The stream is closed as soon as the callbacks return, so a listener must finish
			// reading inside onStream.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception ex)
				{
				}
				stream = null;
			}
			if (connection != null)
			{
				// Cookies are saved whether the load succeeded, failed or was cancelled, unless
				// cancel already cleared the connection.
				connection.saveCookiesAsync();
				connection = null;
			}
		}
	}
}
