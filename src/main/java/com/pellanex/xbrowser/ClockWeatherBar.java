/*
 * Draws a full-width bar with the date, the time and the stored weather, laid out one way in
 * landscape and another in portrait. The date text is built once, when the bar is created. update
 * checks the clock at most every 500 ms and rebuilds the time text only when the hour or minute
 * has changed, so its result tells the caller whether a repaint is needed. Weather is read from
 * the "X_WEATHER_DATA" record store at creation and again whenever the owner calls reloadWeather.
 */
package com.pellanex.xbrowser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import unnamed.DisplayManager;
import unnamed.Widget;
import unnamed.GraphicsContext;

class ClockWeatherBar extends Widget {
	private String dateText;
	private String timeText;
	private String temperatureText;
	private String weatherText;
	private long refreshIntervalMs;
	private long lastRefreshMs;
	/**
	 * Both start at -1, which no Calendar hour or minute equals, so the first refreshTime always
	 * builds timeText.
	 */
	private int lastHour;
	private int lastMinute;
	private final HomePage owner4;

	private ClockWeatherBar(HomePage owner) {
		super(1, 0, 0, 0, 0);

		this.owner4 = owner;
		this.refreshIntervalMs = 500L;
		this.lastHour = -1;
		this.lastMinute = -1;

		setSize(DisplayManager.getWidth(), clockHeight());

		Calendar calendar = Calendar.getInstance();
		// Calendar months are counted from 0, hence the +1: month field 2 is shown as 3.
		this.dateText = new StringBuffer().append(calendar.get(2) + 1).append(
				" (мес.) / ").append(calendar.get(5)).append(" (чис.)")
				.toString();

		// Both calls must run here, before any paint, because they give timeText, temperatureText
		// and weatherText their first values.
		refreshTime();
		loadWeather();

		this.lastRefreshMs = System.currentTimeMillis();
	}

	protected boolean update() {
		long currentTime = System.currentTimeMillis();
		boolean updated = false;
		if (currentTime - this.lastRefreshMs > this.refreshIntervalMs) {
			this.lastRefreshMs = currentTime;
			updated = refreshTime();
		}
		return updated;
	}

	protected void paint(GraphicsContext g) {
		g.setColor(16777215);
		if (!DisplayManager.isLandscape()) {
			BrowserUi.cell0x8
					.drawString2(g, this.dateText, 32, this.height, 36);
			BrowserUi.cell0x8.drawString2(g, this.temperatureText,
					this.width - 41, 0, 17);
			BrowserUi.cell0x8.drawString2(g, this.weatherText, this.width - 41,
					BrowserUi.cell0x8.lineHeight(), 17);
			BrowserUi.cell0x8.drawString2(g, this.timeText, this.width - 32,
					this.height, 40);
		} else {
			BrowserUi.cell0x8.drawString2(g, this.dateText, 11, 4, 20);
			// The weather text is measured so that the temperature can be right-aligned 6 pixels
			// to its left.
			int weatherWidth = BrowserUi.cell0x8.stringWidth(this.weatherText);
			BrowserUi.cell0x8.drawString2(g, this.weatherText, this.width - 11,
					4, 24);
			BrowserUi.cell0x8.drawString2(g, this.temperatureText, this.width
					- 11 - weatherWidth - 6, 4, 24);
			BrowserUi.cell0x8.drawString2(g, this.timeText, this.width / 2,
					this.height, 33);
		}
	}

	private boolean refreshTime() {
		boolean updated = false;

		Calendar calendar = Calendar.getInstance();
		int hourOfDay = calendar.get(11);
		if (this.lastHour != hourOfDay) {
			this.lastHour = hourOfDay;
			updated = true;
		}

		int minute = calendar.get(12);
		if (this.lastMinute != minute) {
			this.lastMinute = minute;
			updated = true;
		}

		int amPmIndex = calendar.get(9);
		if (updated) {
			// The hour comes from the 24-hour field, and hour and minute are both zero-padded:
			// hour 9, minute 5 and AM_PM 0 give "09:05AM".
			this.timeText = new StringBuffer().append(hourOfDay < 10 ? "0" : "")
					.append(hourOfDay).append(":")
					.append(minute < 10 ? "0" : "").append(minute).append("")
					.append(amPmIndex == 0 ? "AM" : "PM").toString();
		}

		return updated;
	}

	private void loadWeather() {
		this.temperatureText = "";
		this.weatherText = "";

		byte[] payload = BrowserUtils.readRecordStore("X_WEATHER_DATA", false);
		if (payload != null) {
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(payload));
				// Fields are read in their stored order, and only the two temperatures and the
				// description are kept. A short or malformed payload throws and is caught below,
				// which leaves whatever text was set before the failure.
				in.readInt();
				in.readUTF();
				in.readInt();
				int maxTemp = in.readInt();
				int minTemp = in.readInt();

				in.readInt();
				String desc = in.readUTF();

				StringBuffer tempDisplay = new StringBuffer();
				// Shows the larger of the two values: max 12 and min 20 give "20℃".
				tempDisplay.append(maxTemp > minTemp ? maxTemp : minTemp);
				tempDisplay.append('℃');
				this.temperatureText = tempDisplay.toString();

				if (desc != null) {
					// Long descriptions are shortened to the part after the change marker
					int descStart = desc.indexOf(36716);
					// A description of four characters or fewer is kept whole; otherwise the text
					// from the marker onward, marker included, is kept.
					if ((desc.length() > 4) && (descStart != -1)) {
						desc = desc.substring(descStart);
					}
					this.weatherText = desc;
				}
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
	}

    ClockWeatherBar(HomePage owner, Placeholder placeholder) {
		this(owner);
	}

	/** The bar's height for the orientation now. */
	static int clockHeight() {
		// Landscape fits one small line next to the main line, while portrait needs two: with line
		// heights 16 and 12 that is 30 or 42 pixels.
		return (DisplayManager.isLandscape() ? BrowserUi.cell0x0
				.lineHeight()
				+ BrowserUi.cell0x8.lineHeight() + 2
				: BrowserUi.cell0x0.lineHeight() + BrowserUi.cell0x8.lineHeight()
						* 2 + 2);
	}

	static void reloadWeather(ClockWeatherBar bar) {
		bar.loadWeather();
	}
}
