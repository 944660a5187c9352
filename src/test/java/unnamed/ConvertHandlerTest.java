/*
 * Runs the replacement server's ConvertHandler.transcode on small HTML and WML strings and parses
 * the result with PageTestSupport into a FormScreen. It then checks the title, text items, links
 * resolved against the page URL, form fields and table layout. Phone.start runs once first, so the
 * emulated phone is up before any parsing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Phone;
import xbserver.ConvertHandler;

/** The transcoder of the replacement server on a small HTML page, read back by WmlPageParser. */
public class ConvertHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void htmlPageBecomesTitleTextLinksImageAndForm() throws Exception {
		String html = "<html><head><title>Shop</title><style>p{}</style></head><body>"
				+ "<h1>Welcome</h1><img src=\"img/logo.png\" alt=\"Logo\"><p>Some <b>bold</b> text&nbsp;here<br>"
				+ "<a href=\"/b.html?x=1&amp;y=2\">Books</a></p>"
				+ "<form action=\"result.html\" method=\"POST\">Name: <input type=text name=q value=\"hi\">"
				+ "<select name=c><option value=r>Red<option value=g selected>Green</select>"
				+ "<input type=checkbox name=news value=yes checked>"
				+ "<input type=radio name=s value=small checked><input type=radio name=s value=large>"
				+ "<input type=submit value=Send></form></body></html>";
		// The third argument names the server; the last tells whether the input is WML.
		FormScreen screen = PageTestSupport.parse(ConvertHandler.transcode(html, "http://site.example/shop/index.html", "server.example", false));

		assertEquals("Shop", screen.getTitle());
		assertEquals("Welcome|Some|bold|text here|Books>http://site.example/b.html?x=1&y=2|Name:|", Phone.texts(screen));
		ImageBlock image = (ImageBlock) Phone.first(screen, ImageBlock.class);
		assertTrue(image != null);

		ChoiceRow q = (ChoiceRow) Phone.first(screen, ChoiceRow.class);
		Node form = screen.findLinkForItem(q);
		// "result.html" is relative, so it resolves under /shop/ of the page URL, and POST comes
		// back in lower case as the prefix.
		assertEquals("http://site.example/shop/result.html", form.name);
		assertEquals("post", form.prefix);
		StringBuffer keys = new StringBuffer();
		for (int i = 0; i < form.children.size(); i++) {
			NamedValue nv = (NamedValue) form.children.get(i);
			// substring(8) drops the 8-character "unnamed." package prefix from each value's class
			// name.
			keys.append(nv.key).append(':').append(nv.value.getClass().getName().substring(8)).append(' ');
		}
		// Each radio input becomes its own "s" entry, and the submit button is an ImageItem under
		// the key "submit".
		assertEquals("q:ChoiceRow c:OptionMenu2 news:OptionItem s:ItemGroup2 s:ItemGroup2 submit:ImageItem ", keys.toString());
		assertEquals("g", ((OptionMenu2) ((NamedValue) form.children.get(1)).value).getSelectedValue());
		assertTrue(((OptionItem) ((NamedValue) form.children.get(2)).value).isChecked());
	}

	@Test
	public void htmlAndWmlTableBecomeRowsOfCells() throws Exception {
		String html = "<html><body><p>Top</p><table><tr><td>A</td><td>B</td></tr><tr><td>C</td><td>D</td></tr></table></body></html>";
		String wml = "<wml><card title=\"T\"><p>Top</p><p><table columns=\"2\"><tr><td>A</td><td>B</td></tr><tr><td>C</td><td>D</td></tr></table></p></card></wml>";
		for (String page : new String[] { html, wml }) {
			// page == wml compares references, so it is true only on the loop's second pass.
			FormScreen screen = PageTestSupport.parse(ConvertHandler.transcode(page, "http://site.example/t", "server.example", page == wml));
			assertEquals("Top|A|B|C|D|", Phone.texts(screen));
			// Component 1 is taken as the "Top" text and components 2 to 5 as cells A to D.
			Widget top = screen.getComponent(1), a = screen.getComponent(2), b = screen.getComponent(3), c = screen.getComponent(4), d = screen.getComponent(5);
			// a row a line, its cells side by side, the table set in from the text around it
			assertTrue(a.y == b.y && b.x > a.x && c.y > a.y && c.y == d.y && c.x == a.x && a.x > top.x);
		}
	}
}
