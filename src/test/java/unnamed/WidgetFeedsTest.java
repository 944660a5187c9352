/*
 * Runs each widget loader on the test thread against a ReplacementServer started once for the
 * class, then reads its saved store back and checks fields. Setup first points MIDletBridge at a
 * proxy MicroEmulator that only supplies an in-memory record store manager, then initialises
 * Platform with an empty MIDlet; both must be in place before any loader saves. One Calls object
 * per test gathers the callbacks, so done shows which loader finished and how often.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import testsupport.Phone;
import xbserver.ReplacementServer;

/**
 * Each widget feed loader fetches its feed from the replacement server (through the HTTP proxy
 * setting, as on the phone), parses it and saves it; the store read back holds the feed's data.
 * The RecordStores live in memory.
 */
public class WidgetFeedsTest {

	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Phone.serve();
		// The dynamic proxy returns rms for getRecordStoreManager and null for every other method.
		// A method with a primitive return type would then throw NullPointerException, so only the
		// record store lookup is usable.
		final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("getRecordStoreManager") ? rms : null;
					}
				}));
		// BrowserUtils (the RecordStore helpers) needs the platform detected from a MIDlet.
		Platform.init(new javax.microedition.midlet.MIDlet() {
			protected void startApp() { }
			protected void pauseApp() { }
			protected void destroyApp(boolean unconditional) { }
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Records which callback a loader made. */
	static class Calls implements ItemListener, ItemActionListener, LoadListener, LoadListener2, SelectionListener {
		String done = "", error = "";
		public void onComplete(WeatherLoader l) { done += "weather"; }
		public void onError(WeatherLoader l, String m) { error += m; }
		public void onComplete(UpdateChecker l) { done += "apps"; }
		public void onError(UpdateChecker l, String m) { error += m; }
		public void onComplete(FinanceDataLoader l) { done += "finance"; }
		public void onError(FinanceDataLoader l, String m) { error += m; }
		public void onImageLoaded(FinanceDataLoader l, BitmapImage b) { }
		public void onComplete(FeedLoader l) { done += "astro"; }
		public void onError(FeedLoader l, String m) { error += m; }
		/**
		 * For NewsLoader, onCancel is the callback the news test expects on success, and
		 * onItemSelected collects messages into error.
		 */
		public void onCancel(NewsLoader l) { done += "news"; }
		public void onItemSelected(NewsLoader l, String m) { error += m; }
		public void onIconSelected(NewsLoader l, BitmapImage b) { }
	}

	@Test
	public void weatherOfTwoCities() throws Exception {
		Calls calls = new Calls();
		// run fetches, parses and saves before it returns, so the next loader and the assertions
		// see finished data.
		WeatherLoader beijing = new WeatherLoader("010", calls);
		beijing.run();
		WeatherLoader guangzhou = new WeatherLoader("020", calls);
		guangzhou.run();
		assertEquals("weatherweather", calls.done);

		assertEquals(3, WeatherStore.getCount(beijing.widget));
		ImageSlot snow = beijing.widget.getEntry(0);
		assertEquals(8, snow.index);
		assertEquals(-2, snow.size);
		assertEquals(6, snow.priority);
		assertEquals(8, beijing.widget.getEntry(2).priority);
		Calendar today = Calendar.getInstance();
		// version packs today's month, counted from 1, into the high 16 bits and the day into the
		// low bits. For example, 5 March gives (3 << 16) + 5 = 196613.
		assertEquals(((today.get(Calendar.MONTH) + 1) << 16) + today.get(Calendar.DATE), beijing.widget.version);

		assertEquals(4, WeatherStore.getCount(guangzhou.widget));
		assertEquals(25, guangzhou.widget.getEntry(0).index);
		assertEquals(2, guangzhou.widget.getEntry(0).priority);
		assertEquals(1, guangzhou.widget.getEntry(1).priority);
		assertEquals(4, guangzhou.widget.getEntry(3).priority);
		// The loaders also saved into the X_WEATHER_DATA record store.
		assertNotNull(com.pellanex.xbrowser.BrowserUtils.readRecordStore("X_WEATHER_DATA", false));
	}

	@Test
	public void news() {
		Calls calls = new Calls();
		new NewsLoader(calls).run();
		assertEquals("news", calls.done);
		NewsStore store = NewsStore.load();
		assertEquals(3, store.stories.size);
		assertEquals("Весенняя ярмарка соберёт тысячу участников", store.stories.titles[1]);
		assertEquals("http://news.example/widgets/GoNews/article.aspx?id=1", store.stories.urls[1]);
		assertEquals("http://news.example/widgets/GoNews/pic/garden.png", store.headline);
		assertEquals("Цветущие сады на окраине города", store.sourceName);
		assertEquals(3, store.categories.count);
		assertEquals("Культура: в музее открылась выставка", store.categories.keys[2]);
		assertEquals(2, store.tags.type);
		assertEquals("http://news.example/widgets/GoNews/article.aspx?id=8", store.tags.values[1]);
	}

	@Test
	public void horoscopeOfOneSign() {
		Calls calls = new Calls();
		new FeedLoader(5, calls).run();
		assertEquals("astro", calls.done);
		// The loader built with 5 is read back with load(4), and the saved URL carries aid=5.
		SavedData leo = SavedData.load(4);
		assertEquals("85%", leo.userName);
		assertEquals("Золотой", leo.city);
		assertEquals("Стрелец", leo.locale);
		assertEquals("Мелодия дня для Льва", leo.sessionId);
		assertEquals("http://astro.3g.cn/index.aspx?aid=5", leo.timezone);
		assertEquals("Ваша энергия заметна всем вокруг.", leo.deviceId);
	}

	@Test
	public void financeOfOneIndex() {
		Calls calls = new Calls();
		new FinanceDataLoader("lz", calls).run();
		assertEquals("finance", calls.done);
		FinanceStore store = FinanceStore.load();
		assertEquals(2, store.accountCount);
		assertEquals("Банки лидируют по обороту", store.accounts[1].value);
		assertEquals("http://finance.example/widgets/news.aspx?st=lz&n=1", store.accounts[1].name);
		assertEquals(2, store.itemCount);
		assertEquals("3050.12", store.items[0].price);
		assertEquals("3030.22", store.items[0].low);
		assertEquals("399001", store.items[1].symbol);
		assertEquals("http://finance.example/widgets/chart.aspx?st=lz", store.title);
		// The chart image was saved too, into X_FINANCE_PIC, and it is not empty.
		assertTrue(com.pellanex.xbrowser.BrowserUtils.readRecordStore("X_FINANCE_PIC", false).length > 0);
	}

	@Test
	public void appCatalogue() {
		Calls calls = new Calls();
		new UpdateChecker(calls).run();
		assertEquals("apps", calls.done);
		DownloadStore store = DownloadStore.load();
		assertEquals(3, store.count);
		assertEquals("Программы", store.entries[1].title);
		assertEquals(2, store.entries[1].count);
		assertEquals("Словарь", store.entries[1].keys[1]);
		assertEquals("http://portal.example/widgets/AppDownload/app.aspx?id=3", store.entries[1].values[1]);
		assertEquals(1, store.entries[2].count);
	}
}
