// Stands for the maker's registration and profile service, /xmedia/check.php on UserServerHost.
// A client sending u=0 (or no u) is registered and gets a new user id (ids count up from
// first_user_id in data/check/users.properties); a known id is confirmed. The reply carries the
// navigation links and keywords of data/check/navigation.xml in a <nav> section; it makes no
// update offer (no <sv>) and no ad (no <av>). Reply shape as ProfileLoader reads it:
// <r><result>1</result><user><result>1</result><msg>ID</msg></user><nav>navigation.xml</nav></r>
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

class CheckHandler implements HttpHandler {

	private int nextUserId = -1;

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = ReplacementServer.query(ex);
		int user;
		try {
			user = Integer.parseInt(q.containsKey("u") ? q.get("u").trim() : "0");
		} catch (NumberFormatException e) {
			user = 0;
		}
		if (user <= 0)
			user = newUserId();
		String nav = new String(ReplacementServer.readData("check/navigation.xml"), "UTF-8").trim();
		if (nav.startsWith("<?xml"))
			nav = nav.substring(nav.indexOf("?>") + 2).trim();
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<r>\n<result>1</result>\n"
				+ "<user><result>1</result><msg>" + user + "</msg></user>\n"
				+ "<nav>\n" + nav + "\n</nav>\n</r>\n";
		ReplacementServer.reply(ex, 200, "text/xml; charset=utf-8", body.getBytes("UTF-8"));
	}

	private synchronized int newUserId() throws IOException {
		if (nextUserId < 0) {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(ReplacementServer.dataFile("check/users.properties"));
			try {
				p.load(in);
			} finally {
				in.close();
			}
			nextUserId = Integer.parseInt(p.getProperty("first_user_id", "1").trim());
		}
		return nextUserId++;
	}
}
