// Stand-in for the weather widget feed (WeatherLoader): GET weather.example
// /foryou/weather/Widgets/readXML.aspx?cid=<city code>. The forecast rows of that city come from
// data/weather.txt; day names are today's date plus the row's day offset (M月D日).
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class WeatherFeedHandler implements HttpHandler {

	public void handle(HttpExchange ex) throws IOException {
		String cid = ReplacementServer.query(ex).get("cid");
		List<String[]> days = new ArrayList<String[]>();
		String city = null;
		// cid, city, day offset, high, low, weather, wind
		for (String[] r : FeedFiles.rows("weather.txt")) {
			if (r[0].equals(cid)) {
				city = r[1];
				days.add(r);
			}
		}
		if (city == null) {
			FeedFiles.notFound(ex, "city " + cid);
			return;
		}
		StringBuilder b = new StringBuilder();
		b.append("<x><city name=\"").append(FeedFiles.esc(city)).append("\" cid=\"").append(FeedFiles.esc(cid)).append("\">");
		b.append("<days count=\"").append(days.size()).append("\">\n");
		for (String[] r : days) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, Integer.parseInt(r[2]));
			b.append("<day><dayname>").append(c.get(Calendar.MONTH) + 1).append('\u6708').append(c.get(Calendar.DATE)).append('\u65e5')
					.append("</dayname><temperature>").append(r[3]).append('\u2103').append('/').append(r[4]).append('\u2103')
					.append("</temperature><weather>").append(FeedFiles.esc(r[5])).append("</weather><wind>")
					.append(FeedFiles.esc(r[6])).append("</wind><pic1/><pic2/></day>\n");
		}
		b.append("</days></city></x>\n");
		FeedFiles.xml(ex, b);
	}
}
