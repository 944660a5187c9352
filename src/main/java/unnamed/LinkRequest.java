package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

/**
 * Request to open a link, reload, go back or submit a form, performed through
 * the loader.
 */

public class LinkRequest {

	private LoadProgressHandler loader;
	String url = null;
	private int action;
	String postData = null;
	String method = null;
	boolean replace = false;

	/**
	 * Create a link request.
	 * 
	 * @param loader Loader to manage loading links.
	 * @param action Action to perform.
	 * @param target Target browsing context (frame).
	 * @param sourceUrl Full link (source) URL.
	 * @param url Full target URL.
	 */
	public LinkRequest(LoadProgressHandler loader, int action, String sourceUrl, String target, String url) {
		this.action = action;
		this.loader = loader;

		if (null != url) {
			// wtai and mailto links are kept as given; any other URL is resolved against
			// sourceUrl. A null url leaves the request with nothing to open.
			if (url.indexOf("wtai://") == 0 || url.indexOf("mailto:") == 0) {
				this.url = url;
			} else {
				this.url = BrowserUtils.resolveUrl(url, sourceUrl);
			}
		}
	}

	/**
	 * Append a parameter for POST method form submission.
	 * 
	 * @param name Parameter name.
	 * @param value Parameter value.
	 */
	public void appendParam(String name, String value) {
		// Pairs are joined as name=value with an ampersand between; nothing is escaped here. An
		// empty postData counts as having no parameters.
		boolean firstParam = true;
		if (null != postData && postData.length() != 0) {
			firstParam = false;
		} else {
			postData = "";
		}
		if (!firstParam) {
			postData += "&";
		}
		postData += name + "=" + value;
	}

	/**
	 * Set the method to use for form/frame requests. If not set, default is
	 * used.
	 * 
	 * @param method HTTP method (<code>GET</code> or <code>POST</code>).
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Set if current page should be replaced with new page.
	 * 
	 * @param replace <code>true</code> to replace the current page.
	 */
	public void setReplace(boolean replace) {
		this.replace = replace;
	}

	/**
	 * Perform specific action: 0 navigate, 1 reload, 2 go back, 3 submit.
	 */
	public void perform(Object parent, int aIndex) {
		// Action values other than 0 to 3 do nothing.
		switch (action) {
			case 0:
				navigate(parent, aIndex);
				break;
			case 1:
				reload(parent, aIndex);
				break;
			case 2:
				goBack(parent, aIndex);
				break;
			case 3:
				submitPost(parent, aIndex);
				break;
			default:
		}
	}

	/**
	 * Navigate to a new link. Uses the currently selected link URL in this
	 * collection.
	 * 
	 * @param parent not used.
	 * @param aIndex not used.
	 */
	void navigate(Object parent, int aIndex) {
		if (null != url) {
			loader.openLink(url, replace);
		}
	}

	/**
	 * Reload currently selected link.
	 * 
	 * @param parent not used.
	 * @param aIndex not used.
	 */
	void reload(Object parent, int aIndex) {
		loader.reload();
	}

	/**
	 * Invoke Goback request to browser?
	 * 
	 * @param parent not used.
	 * @param aIndex not used.
	 */
	void goBack(Object parent, int aIndex) {
		loader.goBack();
	}

	/**
	 * Submits a form using HTTP POST.
	 */
	void submitPost(Object parent, int aIndex) {
		// The current load is stopped before submitting, whether or not a URL is set.
		loader.stopLoading();
		// Free memory before loading the new page
		System.gc();
		if (null != url) {
			// Without post data open the link directly.
			if (postData == null) {
				loader.openLink(url, replace);
			} else {
				// The charset is always utf-8 and the method falls back to post when none was set.
				loader.submitForm(url, "utf-8", (null != method ? method : "post"), postData, 0, true, replace);
			}
		}
	}
}
