// Stand-in for the finance widget feed (FinanceDataLoader): GET finance.example
// /widgets/caijingwidgets.aspx?st=<lz|sz|hz|dz|lj|sj|hj> answers that index's news links, quotes and
// chart from data/finance.txt. The chart (PictureUrl, /widgets/chart.aspx?st=..) is a PNG drawn from
// the index's chart values; the news links lead to /widgets/news.aspx?st=..&n=.. pages.
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

class FinanceFeedHandler implements HttpHandler {

	static final String BASE = "http://finance.example/widgets/";

	public void handle(HttpExchange ex) throws IOException {
		String st = ReplacementServer.query(ex).get("st");
		// news: kind, st, title, text; stock: kind, st, id, name, now, yesterday, open, max, min; chart: kind, st, values
		List<String[]> news = new ArrayList<String[]>();
		List<String[]> stocks = new ArrayList<String[]>();
		String[] chart = null;
		for (String[] r : FeedFiles.rows("finance.txt")) {
			if (!r[1].equals(st)) continue;
			if (r[0].equals("news")) news.add(r);
			else if (r[0].equals("stock")) stocks.add(r);
			else if (r[0].equals("chart")) chart = r[2].split(",");
		}
		String path = ex.getRequestURI().getPath();
		if (news.isEmpty() && stocks.isEmpty()) {
			FeedFiles.notFound(ex, "index " + st);
		} else if (path.equals("/widgets/caijingwidgets.aspx")) {
			StringBuilder b = new StringBuilder("<Finance>\n");
			for (int i = 0; i < news.size(); i++) {
				b.append("<NewsInfo><Url>").append(FeedFiles.esc(BASE + "news.aspx?st=" + st + "&n=" + i)).append("</Url><Title>")
						.append(FeedFiles.esc(news.get(i)[2])).append("</Title></NewsInfo>\n");
			}
			String[] tags = { "StockId", "StockName", "NowPrice", "YesToday", "OpenPrice", "MaxPrice", "MinPrice" };
			for (String[] s : stocks) {
				b.append("<StockInfo>");
				for (int i = 0; i < tags.length; i++) {
					b.append('<').append(tags[i]).append('>').append(FeedFiles.esc(s[2 + i])).append("</").append(tags[i]).append('>');
				}
				b.append("</StockInfo>\n");
			}
			if (chart != null) {
				b.append("<PictureUrl>").append(FeedFiles.esc(BASE + "chart.aspx?st=" + st)).append("</PictureUrl>\n");
			}
			FeedFiles.xml(ex, b.append("</Finance>\n"));
		} else if (path.equals("/widgets/news.aspx")) {
			String[] r = FeedFiles.rowAt(ex, news, "n");
			if (r != null) FeedFiles.article(ex, r[2], r[3]);
		} else if (path.equals("/widgets/chart.aspx") && chart != null) {
			ReplacementServer.reply(ex, 200, "image/png", chartPng(chart));
		} else {
			FeedFiles.notFound(ex, path);
		}
	}

	/** A 160x80 line chart of the values, scaled between their minimum and maximum. */
	static byte[] chartPng(String[] values) throws IOException {
		double[] v = new double[values.length];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < v.length; i++) {
			v[i] = Double.parseDouble(values[i].trim());
			min = Math.min(min, v[i]);
			max = Math.max(max, v[i]);
		}
		int w = 160, h = 80;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.RED);
		for (int i = 1; i < v.length; i++) {
			g.drawLine(x(i - 1, v.length, w), y(v[i - 1], min, max, h), x(i, v.length, w), y(v[i], min, max, h));
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	private static int x(int i, int n, int w) {
		return 4 + i * (w - 8) / Math.max(1, n - 1);
	}

	private static int y(double value, double min, double max, int h) {
		return h - 4 - (int) ((value - min) * (h - 8) / Math.max(1e-9, max - min));
	}
}
