/*
 * Checks SiteRecord's stored byte form and its static record list. A record read from hand-made
 * bytes must write back identical bytes. A history entry and a bookmark of one URL merge into one
 * record whose flag bits are released one at a time. List tests start with clearRecords because
 * the list is static.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The site record (bookmark and history entry) as it is stored in USERINFO, and its flag rules. */
public class SiteRecordStoreTest {

	/**
	 * Writes the fields in the order SiteRecord.read expects. writeUTF puts a two-byte length
	 * before each string, and the creation time is fixed so the round trip can compare it.
	 */
	static byte[] stored(int flags, String host, String url, String alias, String locale, int type) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(flags);
		out.writeLong(1234567890123L);
		out.writeUTF(host);
		out.writeUTF(url);
		out.writeByte(0); // no icon
		out.writeUTF(alias);
		out.writeUTF(locale);
		out.writeUTF(""); // category
		out.writeUTF(""); // query
		out.writeInt(type);
		return bytes.toByteArray();
	}

	@Test
	public void recordBytesReadAndWrittenBack() throws Exception {
		byte[] data = stored(3, "Site", "http://site.example/index.wml", "", "ru", 1);
		SiteRecord r = SiteRecord.read(new DataInputStream(new ByteArrayInputStream(data)));
		assertEquals(3, r.getFlags());
		assertEquals(1234567890123L, r.getCreated());
		assertEquals("Site", r.getHostName());
		assertEquals("http://site.example/index.wml", r.getUrl());
		assertNull(r.getIcon());
		assertNull(r.getAlias()); // empty strings come back as null
		assertEquals("ru", r.getLocale());
		assertEquals(1, r.getType());
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		r.write(new DataOutputStream(again));
		// read turns the empty alias into null, so write must restore an empty string for the
		// bytes to match.
		assertArrayEquals(data, again.toByteArray());
	}

	@Test
	public void oneRecordIsBookmarkAndHistoryUntilBothAreReleased() {
		SiteRecord.clearRecords();
		String url = "http://site.example/news.wml";
		SiteRecord.addHistory("News", url, null, url, null, null, null, 0);
		SiteRecord r = SiteRecord.addSearchEngine("News", url, null, "", "", "", "", 0);
		assertSame(SiteRecord.getRecord(0), r);
		assertNull(SiteRecord.getRecord(1));
		// Flags 3 means both bits are set on the one record. Releasing bit 1 leaves 2 and returns
		// false, because the record is still held; releasing 2 frees it.
		assertEquals(3, r.getFlags());
		assertNull("a second bookmark of the address is refused", SiteRecord.addSearchEngine("News", url, null, "", "", "", "", 0));
		assertFalse(SiteRecord.releaseRecord(r, 1));
		assertEquals(2, r.getFlags());
		assertTrue(SiteRecord.releaseRecord(r, 2));
		assertNull(SiteRecord.getRecord(0));
	}

	@Test
	public void historyKeepsTheNewestFifty() {
		SiteRecord.clearRecords();
		for (int i = 0; i < 51; i++) {
			SiteRecord.addHistory("P" + i, "http://site.example/" + i, null, "http://site.example/" + i, null, null, null, 0);
		}
		// Fifty-one additions drop the oldest entry, /0, so slot 0 holds /1, which also shows the
		// list keeps oldest first.
		assertEquals("http://site.example/1", SiteRecord.getRecord(0).getUrl());
	}
}
