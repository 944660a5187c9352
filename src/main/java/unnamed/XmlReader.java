package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull parser the loaders read their replies with: kXML2's KXmlParser, plus the names
 * some callers use for three of its methods. Event codes are XmlPullParser's (0 START_DOCUMENT,
 * 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT); errors are XmlPullParserException.
 */
public class XmlReader extends KXmlParser {

	public void open(InputStream is, String encoding) throws XmlPullParserException {
		setInput(is, encoding);
	}

	public int nextEvent() throws XmlPullParserException {
		return getEventType();
	}

	public String readText() {
		return getText();
	}
}
