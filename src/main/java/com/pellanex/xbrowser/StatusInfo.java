/*
 * Holds four text values for a status on the download screen; the constructor and clear both set
 * all four to null.
 */
package com.pellanex.xbrowser;

public class StatusInfo {
	public String title;
	public String subtitle;
	public String statusText;
	public String detailText;
	private final DownloadScreen owner;

	public StatusInfo(DownloadScreen owner) {
		this.owner = owner;
		this.title = null;
		this.subtitle = null;
		this.statusText = null;
		this.detailText = null;
	}

	public void clear() {
		this.title = null;
		this.subtitle = null;
		this.statusText = null;
		this.detailText = null;
	}
}
