/*
 * Keeps one static list of site records shared by two roles, search engine and history; each
 * record's flags show which roles it holds. addSearchEngine and addHistory either add a role flag
 * to a record found by findIndex or append a new record, increase that role's counter, then call
 * trim. releaseRecord and trim remove a record only when its last flag is cleared. write and read
 * serialize one record in a fixed field order, and search matches a query against each record's
 * host part.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class SiteRecord {
	// bit 1: search engine entry, bit 2: history entry
	private int flags;
	private long created;
	public String hostName;
	public String url;
	public BitmapImage icon;
	public String alias;
	public String locale;
	public String category;
	public String query;
	public int type;
	/**
	 * Each record appears once; role membership lives in its flags rather than in separate lists.
	 */
	static ObjectList records;
	/**
	 * Counts records flagged for each role; trim and releaseRecord decrement them as flags are
	 * cleared.
	 */
	static int historyCount;
	static int searchEngineCount;
	/**
	 * Created empty by setBuffered(true) and closed and dropped by setBuffered(false).
	 */
	public ByteArrayOutputStream buffer;
	public ObjectList cache;
	public int cacheSize;
	public boolean buffered;
	public int pageIndex;
	public int matchIndex;

	private SiteRecord() {
		this.buffer = null;
		this.cache = null;
		this.cacheSize = 0;
	}

	/**
	 * Sets pageIndex and matchIndex to -1; the private constructor used by read leaves them at 0.
	 */
	SiteRecord(int flags, long created, String hostName, String url, BitmapImage icon, String alias, String locale, String category,
			String query, int type) {
		this.buffer = null;
		this.cache = null;
		this.cacheSize = 0;
		this.flags = flags;
		this.created = created;
		this.hostName = hostName;
		this.url = url;
		this.icon = icon;
		this.alias = alias;
		this.locale = locale;
		this.category = category;
		this.query = query;
		this.type = type;
		this.buffered = false;
		this.pageIndex = -1;
		this.matchIndex = -1;
	}

	public int getFlags() {
		return flags;
	}

	public long getCreated() {
		return created;
	}

	public String getHostName() {
		return hostName;
	}

	public String getUrl() {
		return url;
	}

	public BitmapImage getIcon() {
		return icon;
	}

	public String getAlias() {
		return alias;
	}

	public String getLocale() {
		return locale;
	}

	public String getCategory() {
		return category;
	}

	public String getQuery() {
		return query;
	}

	public int getType() {
		return type;
	}

	public void setHostName(String hostName) {
		this.hostName = null;
		this.hostName = hostName;
	}

	public void setUrl(String url) {
		this.url = null;
		this.url = url;
	}

	/**
	 * Discards any existing buffer first and ignores close failures, so true always yields a fresh
	 * empty buffer.
	 */
	public void setBuffered(boolean buffered) {
		if (this.buffer != null) {
			try {
				this.buffer.close();
			} catch (Exception x) {
			}

			this.buffer = null;
		}

		if (buffered)
			this.buffer = new ByteArrayOutputStream();
	}

	public void clearCache() {
		this.cache = null;
		this.cacheSize = 0;
	}

	/**
	 * Field order must match read exactly. Null strings are written as empty, and read turns empty
	 * back into null, so the two cannot be told apart after a round trip.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(flags);
		dos.writeLong(created);
		dos.writeUTF(hostName == null ? "" : hostName);
		dos.writeUTF(url == null ? "" : url);
		ObjectStreamCodec.getInstance().writeImage(icon, dos);
		dos.writeUTF(alias == null ? "" : alias);
		dos.writeUTF(locale == null ? "" : locale);
		dos.writeUTF(category == null ? "" : category);
		dos.writeUTF(query == null ? "" : query);
		dos.writeInt(type);
	}

	/**
	 * Every empty string field is restored as null. An IOException while reading the icon
	 * propagates; any other exception is printed, leaves icon null and reading continues.
	 */
	public static SiteRecord read(DataInputStream dis) throws IOException {
		String s = null;
		SiteRecord record = new SiteRecord();

		record.flags = dis.readInt();
		record.created = dis.readLong();

		s = dis.readUTF();
		record.hostName = s.length() == 0 ? null : s;

		s = dis.readUTF();
		record.url = s.length() == 0 ? null : s;

		try {
			record.icon = (BitmapImage) ObjectStreamCodec.getInstance().readObject(dis);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception x) {
			x.printStackTrace();
		}

		s = dis.readUTF();
		record.alias = s.length() == 0 ? null : s;

		s = dis.readUTF();
		record.locale = s.length() == 0 ? null : s;

		s = dis.readUTF();
		record.category = s.length() == 0 ? null : s;

		s = dis.readUTF();
		record.query = s.length() == 0 ? null : s;

		record.type = dis.readInt();

		return record;
	}

	public static void clearRecords() {
		records.clear();
		searchEngineCount = 0;
		historyCount = 0;
	}

	public static void addHistory(String hostName, String url, BitmapImage icon, String alias, String locale, String category,
			String query, int type) {
		// Empty aliases are ignored; alias must be non-null.
		if (null == records || alias.length() == 0)
			return;

		SiteRecord record = null;
		// Looks up by alias and locale. A record already flagged as history is left unchanged and
		// not counted again.
		int index = findIndex(alias, locale);
		if (index != -1) {
			record = (SiteRecord) records.get(index);

			if ((record.flags & 2) == 2)
				return;

			record.flags |= 2;
		} else {
			long tm = (new Date()).getTime();
			record = new SiteRecord(2, tm, hostName, url, icon, alias, locale, category, query, type);
			records.add(record);
			record = null;
		}

		// Incremented both for a new record and for an existing one that gains the history flag.
		++historyCount;

		trim(2);
	}

	/**
	 * Returns the record that gained the engine role, or null when url is null or the matching
	 * record is already an engine.
	 */
	public static SiteRecord addSearchEngine(String hostName, String url, BitmapImage icon, String alias, String locale, String category,
			String query, int type) {
		if (null == url)
			return null;

		// Matches url against each record's alias or url in any locale, taking the first hit.
		int index = findIndex(url, null);
		SiteRecord record = -1 == index ? null : (SiteRecord) records.get(index);

		// For the same host, with a stored null host compared as empty, the existing record is
		// reused: it gets url as alias if it had none and takes a new icon if one is given.
		// hostName must be non-null here.
		if (null != record && hostName.equals(null == record.hostName ? "" : record.hostName)) {
			if (null == record.alias || record.alias.length() == 0)
				record.alias = url;

			if (null != icon)
				record.icon = icon;

			if ((record.flags & 1) == 1)
				return null;

			record.flags |= 1;
		} else {
			// A different host still blocks the add when the found record is already an engine;
			// otherwise a separate record is appended, so two records can share a url.
			if (null != record && (record.flags & 1) == 1)
				return null;

			long tm = (new Date()).getTime();
			// A missing alias defaults to the url.
			record = new SiteRecord(1, tm, hostName, url, icon, alias == null ? url : alias, locale, category, query, type);
			records.add(record);
		}

		++searchEngineCount;

		trim(1);

		return record;
	}

	/**
	 * An out-of-range index gives null instead of throwing.
	 */
	public static SiteRecord getRecord(int index) {
		return index >= 0 && index < records.size() ? (SiteRecord) records.get(index) : null;
	}

	/**
	 * Type 1 releases the engine role and type 2 the history role; any other type returns false
	 * with no change. Returns true only when the record lost its last role and was removed.
	 */
	public static boolean releaseRecord(SiteRecord record, int type) {
		int index = records.indexOf(record);
		if (index == -1)
			return false;

		if (type == 1)
			--searchEngineCount;
		else if (type == 2)
			--historyCount;
		else
			return false;

		// XOR clears the bit only because the test confirms it is set; without the test it would
		// set it instead.
		if ((record.flags & type) == type)
			record.flags ^= type;

		if (0 == record.flags) {
			records.removeAt(index);
			return true;
		}

		return false;
	}

	public static int[][] search(String query) {
		if (null == query || query.length() == 0)
			return (int[][]) null;

		ObjectList results = new ObjectList();
		String host = null;
		String url = null;
		String alias = null;
		int idx = -1;

		for (int i = 0; i < records.size(); i++) {
			SiteRecord record = (SiteRecord) records.get(i);

			idx = -1;

			if (null != record.hostName) {
				host = record.hostName;
				if (host.startsWith("http://"))
					host = host.substring("http://".length());
				else if (host.startsWith("https://"))
					host = host.substring("https://".length());

				if (host.indexOf('/') != -1)
					host = host.substring(0, host.indexOf('/'));

				idx = host.indexOf(query);
				if (idx != -1)
					results.add(new int[] { i, 0, idx });

				host = null;
			}

			// Alias and url are tried only when the earlier field gave no match, so each record
			// yields at most one result.
			if (-1 == idx && null != record.alias) {
				alias = record.alias;
				if (alias.startsWith("http://"))
					alias = alias.substring("http://".length());
				else if (alias.startsWith("https://"))
					alias = alias.substring("https://".length());

				if (alias.indexOf('/') != -1)
					alias = alias.substring(0, alias.indexOf('/'));

				idx = alias.indexOf(query);
				if (idx != -1)
					results.add(new int[] { i, 1, idx });

				alias = null;
			}

			if (-1 == idx && null != record.url) {
				url = record.url;
				if (url.startsWith("http://"))
					url = url.substring("http://".length());
				else if (url.startsWith("https://"))
					url = url.substring("https://".length());

				if (url.indexOf('/') != -1)
					url = url.substring(0, url.indexOf('/'));

				idx = url.indexOf(query);
				if (idx != -1)
					results.add(new int[] { i, 1, idx });

				url = null;
			}
		}

		if (results.size() > 0) {
			int[][] r = new int[results.size()][];
			for (int i = 0; i < results.size(); i++)
				r[i] = (int[]) results.get(i);

			return r;
		}

		return (int[][]) null;
	}

	/**
	 * Registers ten built-in engines with no icon. A later call finds each one already flagged as
	 * an engine, so a repeat adds nothing.
	 */
	public static void addDefaultSearchEngines() {
		addSearchEngine("Masyaka", "http://masyaka.ru", null, null, null, null, null, 1);
		addSearchEngine("Jambo", "http://wap.Jambo.ru", null, null, null, null, null, 1);
		addSearchEngine("Mail", "http://wap.mail.ru", null, null, null, null, null, 1);
		addSearchEngine("Rambler", "http://wap.rambler.ru", null, null, null, null, null, 1);
		addSearchEngine("Google", "http://www.google.com/xhtml?client=ms-opera_mb_no&channel=bm&hl=ru", null, null, null, null,
				null, 1);
		addSearchEngine("wikipedia.ru",
				"http://ru.wikipedia.org/w/index.php?title=%D0%A1%D0%BB%D1%83%D0%B6%D0%B5%D0%B1%D0%BD%D0%B0%D1%8F%3ASearch&search=&fulltext=%D0%9D%D0%B0%D0%B9%D1%82%D0%B8",
				null, null, null, null, null, 1);

		addSearchEngine("Konon", "http://konon.mobi", null, null, null, null, null, 1);
		addSearchEngine("Bing", "http://mobile.ru.msn.com/device/default.aspx", null, null, null, null, null, 1);

		addSearchEngine("Spaces", "http://spaces.ru", null, null, null, null, null, 1);
		addSearchEngine("SEclub", "http://seclub.org", null, null, null, null, null, 1);
	}

	/**
	 * Case-insensitive match of the first argument against each record's alias or url. With a null
	 * locale the first such record wins; otherwise the record's locale must also match, ignoring
	 * case. Returns -1 when none match.
	 */
	private static int findIndex(String alias, String locale) {
		int index = -1;

		for (int i = 0; i < records.size(); i++) {
			SiteRecord record = (SiteRecord) records.get(i);

			if (null != record.alias && record.alias.equalsIgnoreCase(alias)
					|| null != record.url && record.url.equalsIgnoreCase(alias)) {
				if (null == locale)
					return i;
				else if (locale.equalsIgnoreCase(record.locale))
					return i;
			}
		}

		return index;
	}

	// drops the flag from the first record carrying it once the limit is exceeded
	private static void trim(int type) {
		if (null == records)
			return;

		// Nothing changes until a counter exceeds 30 engines or 50 history entries. Each call then
		// drops one role from the flagged record nearest the list start, the oldest, since new
		// records are appended.
		if (type == 1 && searchEngineCount <= 30 || type == 2 && historyCount <= 50)
			return;

		for (int i = 0; i < records.size(); i++) {
			SiteRecord record = (SiteRecord) records.get(i);
			if ((record.flags & type) == 0)
				continue;

			record.flags ^= type;
			if (type == 1)
				--searchEngineCount;
			else
				--historyCount;
			// Removal inside the loop is followed by break, so the shifted indices are never
			// revisited.
			if (0 == record.flags) {
				records.removeAt(i);
				record = null;
			}

			break;
		}
	}

	static {
		records = new ObjectList();
		historyCount = 0;
		searchEngineCount = 0;
	}
}
