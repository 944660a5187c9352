/*
 * Mutable request holder: URL, referer, method defaulting to GET, headers, params, body, response
 * handler and a response code that starts at -1.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public class HttpRequest
{
	public String url		= "";

	public String referer	= "";

	public String method	= HttpConnection.GET;

	public KeyValue[] headers;

	public KeyValue[] params= null;

	public byte[] body;

	public StreamHandler response;

	public int responseCode;

	public HttpRequest()
	{
		this.headers= null;
		this.response = null;
		this.responseCode = -1;
		this.body = null;
	}
}
