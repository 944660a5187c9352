/*
 * Builds page byte streams in memory, parses them with PageTestSupport.parse and checks the
 * FormScreen that comes back. The two hand-built tests reset the shared static buffer, then fill
 * it through i32 and str in the exact order the parser reads fields. The third test takes its
 * bytes from ConvertHandler.transcode on a WML deck instead. Phone.start runs once before any
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Phone;
import xbserver.ConvertHandler;

/** WmlPageParser on the service's page bytes: one built by hand, one transcoded from a WML card. */
public class WmlPageParserTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Shared by i32, str and both hand-built tests, so each of those tests calls reset first;
	 * otherwise the bytes of an earlier test would stay in front of its own.
	 */
	private static ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Writes v as four bytes, lowest first, since OutputStream.write keeps only the low 8 bits of
	 * each shifted value: 200 gives C8 00 00 00.
	 */
	private static void i32(int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >>> 24);
	}

	/**
	 * Prefixes the UTF-8 byte count, not the char count, so a multibyte character adds more than
	 * one to the length; "T" is written as i32(1) followed by its one byte.
	 */
	private static void str(String s) throws Exception {
		byte[] b = s.getBytes("UTF-8");
		i32(b.length);
		out.write(b);
	}

	@Test
	public void handBuiltPageGivesTitleTextLinkAndSelect() throws Exception {
		out.reset();
		i32(200);
		out.write(0);
		// header 01 01, no string, [1:(96,"T")], [0]
		out.write(1); out.write(1); out.write(1);
		i32(1); out.write(96); out.write(2); str("T");
		i32(0);
		// last card: tag 3, 3 children, [1:(100,1)]
		out.write(0); out.write(3); i32(3); out.write(1);
		i32(1); out.write(100); out.write(1); i32(1);
		i32(0);
		// text leaf
		out.write(1); out.write(20); out.write(2); str("Hello   world"); i32(0); i32(0);
		// link leaf 21 with its href in list1
		out.write(1); out.write(21); out.write(2); str("Next"); i32(1); out.write(3); out.write(2); str("http://site.example/b.wml"); i32(0);
		// select container 10 named "c" with two options; the second is selected by value
		out.write(2); out.write(10); i32(2); out.write(1);
		i32(2); out.write(9); out.write(2); str("c"); out.write(8); out.write(2); str("g");
		i32(0);
		out.write(1); out.write(24); out.write(2); str("Red"); i32(1); out.write(8); out.write(2); str("r"); i32(0);
		out.write(1); out.write(24); out.write(2); str("Green"); i32(1); out.write(8); out.write(2); str("g"); i32(0);

		FormScreen screen = PageTestSupport.parse(out.toByteArray());
		assertEquals("T", screen.getTitle());
		// Runs of spaces collapse to one, and a link shows as its text, then ">", then its href,
		// with each leaf followed by "|".
		assertEquals("Hello world|Next>http://site.example/b.wml|", Phone.texts(screen));
		OptionMenu2 select = (OptionMenu2) Phone.first(screen, OptionMenu2.class);
		assertNotNull(select);
		// The option whose value matches the container's "g" entry is the one selected, not the
		// first option.
		assertEquals("g", select.getSelectedValue());
		assertEquals(select, screen.findParameter("c").value);
	}

	@Test
	public void emptyCollapsibleBlockToggles() throws Exception {
		out.reset();
		i32(200);
		out.write(0);
		out.write(1); out.write(1); out.write(1);
		i32(0);
		i32(0);
		// last card: tag 3, 2 children, [1:(100,1)]
		out.write(0); out.write(3); i32(2); out.write(1);
		i32(1); out.write(100); out.write(1); i32(1);
		i32(0);
		// block 4 with [1:(101,1)] holding only an empty block 7: a check box with nothing under it
		out.write(2); out.write(4); i32(1); out.write(1);
		i32(1); out.write(101); out.write(1); i32(1);
		i32(0);
		out.write(2); out.write(7); i32(0); out.write(1); i32(0); i32(0);
		out.write(1); out.write(20); out.write(2); str("After"); i32(0); i32(0);

		FormScreen screen = PageTestSupport.parse(out.toByteArray());
		CheckBoxItem box = (CheckBoxItem) Phone.first(screen, CheckBoxItem.class);
		assertNotNull(box);
		assertTrue(box.isLoaded(53));
		assertTrue(box.isChecked());
	}

	@Test
	public void wmlCardTranscodedKeepsInputsAndPostfields() throws Exception {
		String wml = "<?xml version=\"1.0\"?><wml><card id=\"f\" title=\"Form &amp; more\"><p>Name: <input name=\"name\" value=\"Bo\"/><br/>"
				+ "<anchor>Send<go href=\"result.wml\" method=\"post\"><postfield name=\"n\" value=\"$(name)\"/></go></anchor><br/>"
				+ "<a href=\"index.wml\">Home</a></p></card><card id=\"x\"><p>second card</p></card></wml>";
		FormScreen screen = PageTestSupport.parse(ConvertHandler.transcode(wml, "http://site.example/form.wml", "server.example", true));
		assertEquals("Form & more", screen.getTitle());
		assertEquals("Name:|Send>#@[wm#@l_submit]@#|Home>http://site.example/index.wml|", Phone.texts(screen));
		ChoiceRow input = (ChoiceRow) screen.findParameter("name").value;
		assertNotNull(input);
		// The go link is found by its postfield value; the returned Node holds the resolved target
		// in name, the method in prefix, and the postfield name in value.key.
		Node go = screen.findLinkForItem("$(name)");
		assertEquals("http://site.example/result.wml", go.name);
		assertEquals("post", go.prefix);
		assertEquals("n", go.value.key);
	}
}
