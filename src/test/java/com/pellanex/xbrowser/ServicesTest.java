/*
 * Drives the home page, its rotary menu and the six-panel service carousel by key presses against
 * the stub server. It checks each panel's shown text, the requests recorded by Phone.requests()
 * and the record stores the panels write. Tests run in name order in one session and each begins
 * with toHome or toService, so it does not depend on the screen the previous one left. Test g,
 * however, relies on the city, sign and data that tests a to f stored: it restarts the program and
 * asserts that no feed is fetched. Helpers read private fields by name through Phone.field and
 * poll with time limits, and waitPage here reads the current tab.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.Phone;
import unnamed.BaseView;
import unnamed.FormScreen;
import unnamed.HelpScreen;
import unnamed.ImageBlock;
import unnamed.ListContainer;
import unnamed.LoadProgressHandler;
import unnamed.TextItem;
import unnamed.Widget;

/**
 * Search and the "Service" carousel (weather, news, finance, horoscope, app catalogue,
 * ad), each driven by keys from the program's start against the replacement server; then the
 * widgets' stores after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {

	/**
	 * Starts the program directly and waits for the home screen, since these tests begin from home
	 * rather than from a page.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.waitForHome(30000);
		Phone.pause(1000);
	}

	static BrowserScreen browser() {
		// Gives null until XBrowser.self exists, rather than failing on the missing instance.
		return XBrowser.self == null ? null : XBrowser.self.getBrowserScreen();
	}

	static int count(String hostPath) {
		// Each recorded request is compared whole with hostPath, so only exact matches count.
		int n = 0;
		for (String r : Phone.requests()) {
			if (r.equals(hostPath)) {
				n++;
			}
		}
		return n;
	}

	static void waitRequest(final String hostPath, final int before) throws Exception {
		// Waits up to 10 seconds for the count to exceed before. Before is taken by the caller
		// ahead of its key press, so a request from an earlier test is not mistaken for the new
		// one.
		Phone.waitFor(hostPath, new Phone.Check() {
			public boolean ok() {
				return count(hostPath) > before;
			}
		}, 10000);
	}

	static boolean atHome() throws Exception {
		// Home means pageScreen exists, is the BrowserScreen's currentScreen by identity, and the
		// browser is visible.
		return browser().pageScreen != null && Phone.field(browser(), BrowserScreen.class, "currentScreen") == browser().pageScreen
				&& browser().isVisible();
	}

	/** Back to the home page with the right soft key (from the browser or the carousel). */
	static void toHome() throws Exception {
		// At most 10 presses of the right soft key, each followed by up to 2 seconds of waiting;
		// the final assert fails if home is never reached.
		for (int i = 0; i < 10 && !atHome(); i++) {
			Phone.press(Phone.SOFT_RIGHT);
			try {
				Phone.waitFor("the home page", new Phone.Check() {
					public boolean ok() throws Exception {
						return atHome();
					}
				}, 2000);
			} catch (AssertionError e) {
				// a load stopped or a page back: once more
			}
		}
		assertTrue("the home page", atHome());
		Phone.pause(500);
	}

	/** A fresh "Service" carousel from the home page's menu; a help tip is closed. */
	static void toService() throws Exception {
		toHome();
		// The rotary menu's "Сервис".
		Phone.menu(11);
		Phone.waitFor("the service carousel", new Phone.Check() {
			public boolean ok() {
				return browser().listScreen != null;
			}
		}, 5000);
		Phone.pause(500);
		// When the screen's listener is a HelpScreen, the tip is up and the right soft key closes
		// it.
		if (Phone.screen().getListener() instanceof HelpScreen) {
			Phone.press(Phone.SOFT_RIGHT);
		}
	}

	/** The carousel's panel at index i (0 weather, 1 news, 2 finance, 3 horoscope, 4 apps, 5 ad). */
	static Widget panel(int i) throws Exception {
		// Panels are read by position from HomeScreen2's private menuContainer on listScreen.
		return ((ListContainer) Phone.field(browser().listScreen, HomeScreen2.class, "menuContainer")).getComponent(i);
	}

	/** The text of every TextItem in a form, '|' after each. */
	static String texts(FormScreen form) {
		// For example, two items give "a|b|"; the '|' lets a search match the end of an item.
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.getComponentCount(); i++) {
			if (form.getComponent(i) instanceof TextItem) {
				b.append(((TextItem) form.getComponent(i)).getText()).append('|');
			}
		}
		return b.toString();
	}

	static boolean hasImage(FormScreen form) {
		return Phone.first(form, ImageBlock.class) != null;
	}

	static LoadProgressHandler tab() {
		return browser().homeScreen.getCurrentTab();
	}

	/** Waits until the browser shows a loaded page with this title. */
	static void waitPage(final String title) throws Exception {
		Phone.waitFor("page " + title, new Phone.Check() {
			public boolean ok() {
				// Loaded means listScreen and pageScreen are both gone and the current tab has a
				// page view with this title that is not loading. The limit is 15 seconds.
				return browser().listScreen == null && browser().pageScreen == null && tab() != null
						&& tab().getPageView() != null && title.equals(tab().getPageView().getTitle()) && !tab().isLoading();
			}
		}, 15000);
	}

	static void waitText(final FormScreen form, final String text) throws Exception {
		Phone.waitFor(text, new Phone.Check() {
			public boolean ok() {
				return texts(form).indexOf(text) >= 0;
			}
		}, 10000);
	}

	/** Moves the focus down the panel's list until the focused link is this one, then presses FIRE. */
	static void openLink(BaseView view, String url) throws Exception {
		// At most 20 DOWN presses, taking the view's title as the focused link's URL; the assert
		// fails if it never matches.
		for (int i = 0; i < 20 && !url.equals(view.getTitle()); i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(url, view.getTitle());
		Phone.press(Phone.FIRE);
	}

	static DataInputStream record(String name) {
		// The named store is read whole; a missing store fails the test, and otherwise the bytes
		// are read in the order they were written.
		byte[] b = BrowserUtils.readRecordStore(name, false);
		assertNotNull(name, b);
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void a_weatherOfChosenCityAndRefresh() throws Exception {
		toService();
		final unnamed.WeatherScreen weather = (unnamed.WeatherScreen) panel(0);
		// The region header has the focus: its menu, region 2 (Guangdong), its city 2 (Shenzhen, 0755).
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		final ListContainer days = (ListContainer) Phone.field(weather, unnamed.WeatherScreen.class, "forecastList");
		// Waits until the selected entry of cityNames is the expected city and the forecast list
		// holds one day.
		Phone.waitFor("the forecast of Shenzhen", new Phone.Check() {
			public boolean ok() throws Exception {
				return "\u0428\u044d\u043d\u044c\u0447\u0436\u044d\u043d\u044c".equals(((unnamed.ObjectList) Phone.field(weather, unnamed.WeatherScreen.class, "cityNames")).get(
						((Integer) Phone.field(weather, unnamed.WeatherScreen.class, "selectedIndex")).intValue()))
						&& days.getComponentCount() == 1;
			}
		}, 10000);
		DataInputStream in = record("X_WEATHER_DATA");
		// Skips an int and a string at the head of the weather record, then expects 2, 26 and 20;
		// 26 matches the temperature the clock bar shows below.
		in.readInt();
		in.readUTF();
		assertEquals(2, in.readInt());
		assertEquals(26, in.readInt());
		assertEquals(20, in.readInt());

		// Up to "Обновить" and FIRE: the same city is asked again.
		int before = count("weather.example/foryou/weather/Widgets/readXML.aspx");
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		waitRequest("weather.example/foryou/weather/Widgets/readXML.aspx", before);

		// The home page's clock bar shows today's weather of the chosen city.
		Phone.pause(500);
		toHome();
		// The clock bar's private text fields show what was drawn, without reading the screen.
		Object bar = Phone.field(browser().pageScreen, HomePage.class, "clockBar");
		assertEquals("26\u2103", Phone.field(bar, ClockWeatherBar.class, "temperatureText"));
		assertEquals("\u041e\u0431\u043b\u0430\u0447\u043d\u043e, \u042f\u0441\u043d\u043e", Phone.field(bar, ClockWeatherBar.class, "weatherText"));
	}

	@Test
	public void b_newsHeadlineOpensInBrowser() throws Exception {
		toService();
		// Each RIGHT moves the carousel one panel; one press reaches the news panel.
		Phone.press(Phone.RIGHT);
		BaseView news = (BaseView) panel(1);
		Phone.press(Phone.FIRE);
		waitText(news.getFocusOwner(), "\u0412 \u0433\u043e\u0440\u043e\u0434\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c \u043d\u043e\u0432\u0430\u044f \u043b\u0438\u043d\u0438\u044f \u043c\u0435\u0442\u0440\u043e");
		assertTrue("the picture headline", hasImage(news.getFocusOwner()));
		// Exactly one request for the headline picture.
		assertEquals(1, count("news.example/widgets/GoNews/pic/garden.png"));
		// The third top headline: "Синоптики обещают тёплые выходные".
		openLink(news, "http://news.example/widgets/GoNews/article.aspx?id=2");
		waitPage("\u0421\u0438\u043d\u043e\u043f\u0442\u0438\u043a\u0438 \u043e\u0431\u0435\u0449\u0430\u044e\u0442 \u0442\u0451\u043f\u043b\u044b\u0435 \u0432\u044b\u0445\u043e\u0434\u043d\u044b\u0435");
	}

	@Test
	public void c_financeOfChosenIndex() throws Exception {
		toService();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		BaseView finance = (BaseView) panel(2);
		// The index selector has the focus: its menu, the second index (sz).
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		waitText(finance.getFocusOwner(), "\u0422\u0435\u0445\u043d\u043e\u043b\u043e\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0441\u0435\u043a\u0442\u043e\u0440 \u0434\u043e\u0440\u043e\u0436\u0430\u0435\u0442");
		// The field named updateDate holds the value the stub serves for this index.
		assertEquals("10210.55", Phone.field(finance, unnamed.FinanceWidget.class, "updateDate"));
		Phone.waitFor("the chart", new Phone.Check() {
			public boolean ok() {
				// A chart request must be seen before its stored picture can be checked.
				return count("finance.example/widgets/chart.aspx") > 0;
			}
		}, 5000);
		assertNotNull(BrowserUtils.readRecordStore("X_FINANCE_PIC", false));
	}

	@Test
	public void d_horoscopeOfNextSignAndItsSite() throws Exception {
		toService();
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
		}
		BaseView astro = (BaseView) panel(3);
		// The sign is read before it changes, so the expected next one can be derived.
		int sign = ((Integer) Phone.field(astro, unnamed.HoroscopeWidget.class, "signIndex")).intValue();
		// Up to the sign, right to the next one, FIRE to fetch it.
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// The signs wrap: sign 11 gives next 0.
		int next = (sign + 1) % 12;
		String[] row = null;
		for (String line : new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/xbserver/data/horoscope.txt").toPath()), "UTF-8").split("\n")) {
			// Rows in the data file are numbered from 1, so next 0 matches the row starting "1"
			// and a tab.
			if (line.startsWith((next + 1) + "\t")) {
				row = line.split("\t");
			}
		}
		// Columns 3 and 11 of that row are the texts expected right after the two labels.
		waitText(astro.getFocusOwner(), "\u041b\u044e\u0431\u043e\u0432\u044c:" + row[3]);
		assertTrue(texts(astro.getFocusOwner()).indexOf("\u041e\u0431\u0437\u043e\u0440:" + row[11]) >= 0);
		// the new sign's picture has slid in to its place, 120 px from the right edge
		final Widget signImage = (Widget) Phone.field(astro, unnamed.HoroscopeWidget.class, "signImage");
		final int place = astro.getWidth() - 120;
		// The picture slides, so its x is polled for up to 3 seconds instead of read once.
		Phone.waitFor("the sign's picture at " + place, new Phone.Check() {
			public boolean ok() {
				return signImage.x == place;
			}
		}, 3000);
		Phone.press(Phone.DOWN);
		openLink(astro, "http://astro.3g.cn/index.aspx?");
		waitPage("\u0413\u043e\u0440\u043e\u0441\u043a\u043e\u043f");
	}

	@Test
	public void e_appCatalogueLinkOpens() throws Exception {
		toService();
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.RIGHT);
		}
		BaseView apps = (BaseView) panel(4);
		// Up to "Обновить", FIRE.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		waitText(apps.getFocusOwner(), "\u041a\u0430\u043b\u044c\u043a\u0443\u043b\u044f\u0442\u043e\u0440");
		assertTrue(texts(apps.getFocusOwner()).indexOf("\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b") >= 0);
		// The app in row 2 of apps.txt: "Калькулятор".
		openLink(apps, "http://portal.example/widgets/AppDownload/app.aspx?id=2");
		waitPage("\u041a\u0430\u043b\u044c\u043a\u0443\u043b\u044f\u0442\u043e\u0440");
	}

	@Test
	public void f_adPanelOpensGameAd() throws Exception {
		toService();
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.RIGHT);
		}
		// The first FIRE on the ad panel sets HomeScreen2's progressDialog; the second, after a
		// pause, opens the game's page.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game ad", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.field(browser().listScreen, HomeScreen2.class, "progressDialog") != null;
			}
		}, 5000);
		Phone.pause(1000);
		Phone.press(Phone.FIRE);
		waitPage("\u041f\u0443\u0442\u0435\u0448\u0435\u0441\u0442\u0432\u0438\u0435 \u043d\u0430 \u0417\u0430\u043f\u0430\u0434: \u0438\u0433\u0440\u0430");
	}

	@Test
	public void g_panelsShowStoredDataAfterRestart() throws Exception {
		// Restarts the program on the same stores; the request count taken before toService lets
		// the last assert show the panels drew only stored data.
		Phone.restart();
		Phone.waitForHome(30000);
		Phone.pause(1000);
		int before = Phone.requests().size();
		toService();
		unnamed.WeatherScreen weather = (unnamed.WeatherScreen) panel(0);
		assertEquals("\u0428\u044d\u043d\u044c\u0447\u0436\u044d\u043d\u044c", ((unnamed.ObjectList) Phone.field(weather, unnamed.WeatherScreen.class, "cityNames")).get(
				((Integer) Phone.field(weather, unnamed.WeatherScreen.class, "selectedIndex")).intValue()));
		assertEquals(1, ((ListContainer) Phone.field(weather, unnamed.WeatherScreen.class, "forecastList")).getComponentCount());
		assertTrue(texts(((BaseView) panel(1)).getFocusOwner()).indexOf("\u0412\u0435\u0441\u0435\u043d\u043d\u044f\u044f \u044f\u0440\u043c\u0430\u0440\u043a\u0430") >= 0);
		assertTrue(hasImage(((BaseView) panel(1)).getFocusOwner()));
		assertEquals("10210.55", Phone.field(panel(2), unnamed.FinanceWidget.class, "updateDate"));
		assertTrue(texts(((BaseView) panel(3)).getFocusOwner()).indexOf("\u041b\u044e\u0431\u043e\u0432\u044c:") >= 0);
		// The label followed directly by '|' would mean an empty value, so this shows the
		// horoscope text came back from the store.
		assertFalse(texts(((BaseView) panel(3)).getFocusOwner()).indexOf("\u041b\u044e\u0431\u043e\u0432\u044c:|") >= 0);
		assertTrue(texts(((BaseView) panel(4)).getFocusOwner()).indexOf("\u041a\u0430\u043b\u044c\u043a\u0443\u043b\u044f\u0442\u043e\u0440") >= 0);
		List<String> requests = Phone.requests();
		// The message lists any requests made after the restart.
		assertEquals("no feed asked for: " + requests.subList(before, requests.size()), before, requests.size());
	}

	/** From the home page up to the keyword bar, whose search button opens "Поиск". */
	static void toSearch() throws Exception {
		toHome();
		// At most 6 UP presses, stopping once the home page is in MODE_KEYWORDS.
		for (int i = 0; i < 6 && browser().pageScreen.getMode() != HomePage.MODE_KEYWORDS; i++) {
			Phone.press(Phone.UP);
		}
		// Three RIGHT presses reach the bar's search button.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(SearchHomeScreen.class, 5000);
		Phone.pause(500);
	}

	@Test
	public void h_searchShowsQueryOnEnginePage() throws Exception {
		toSearch();
		// The query "adg" in the box, the third engine (Google), then the search button.
		Phone.press(Phone.FIRE);
		Phone.type("234");
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.DOWN);
		}
		// The count is taken just before the search button, so only this search's request counts.
		int before = count("links.example/link2.aspx");
		Phone.press(Phone.FIRE);
		waitRequest("links.example/link2.aspx", before);
		waitPage("Search");
		assertTrue(texts(tab().getPageView()), texts(tab().getPageView()).indexOf("Results for: adg") >= 0);
	}

	@Test
	public void i_searchWithSpaces() throws Exception {
		for (String query : new String[] { "tea ssi.", "green tea" }) {
			toSearch();
			// the query goes in through the box's own API (typing is TextInputTest's); Google, then search
			((unnamed.ChoiceRow) Phone.first((FormScreen) Phone.field(Phone.screen(), SearchHomeScreen.class, "menuList"), unnamed.ChoiceRow.class)).setText(query);
			for (int i = 0; i < 3; i++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			for (int i = 0; i < 6; i++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			waitPage("Search");
			// The '|' after the query makes the match end there, so a query cut at the space or
			// the dot would fail.
			waitText(tab().getPageView(), "Results for: " + query + "|");
		}
	}
}
