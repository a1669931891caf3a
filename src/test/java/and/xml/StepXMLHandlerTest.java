/*
 * Checks that StepXMLHandler passes SAX events to the subclass hooks and, once a child handler is
 * set, forwards the events that follow to it. Recorder logs each event it sees, prefixed with its
 * own name. It turns routing on at the start of <child> and off at its end, so the two logs show
 * which handler saw what.
 */
package and.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;

public class StepXMLHandlerTest {

	/** Records what reaches it; on <child> it hands the next events to a child handler. */
	static class Recorder extends StepXMLHandler {
		final StringBuilder log = new StringBuilder();
		final String name;
		Recorder child;

		Recorder(String name) {
			this.name = name;
		}

		@Override
		public void startElementN(String uri, String localName, String qName, Attributes attributes) {
			log.append(name).append('<').append(qName).append(' ');
			if (qName.equals("child") && child != null)
				setChildHandler(child);
		}

		@Override
		public void endElementN(String uri, String localName, String qName) {
			log.append(name).append('>').append(qName).append(' ');
			if (qName.equals("child"))
				setChildHandler(null);
		}

		@Override
		public void charactersN(String str) {
			log.append(name).append('"').append(str).append("\" ");
		}
	}

	@Test
	public void eventsGoToTheChildHandlerWhenSet() throws Exception {
		Recorder root = new Recorder("R");
		root.child = new Recorder("C");
		String xml = "<root>\n  <child><item> text </item>\n</child>\t<tail/></root>";
		SAXParserFactory.newInstance().newSAXParser()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), root);
		// The parent still logs the ends of item and child, while the text inside item reaches
		// only the child.
		assertEquals("R<root R<child R>item R>child R<tail R>tail R>root ", root.log.toString());
		// Whitespace-only text between tags reaches neither log, and " text " arrives trimmed.
		assertEquals("C<item C\"text\" C>item C>child ", root.child.log.toString());
		// The test expects tail, the last element opened, rather than root, the last one closed.
		assertEquals("tail", root.getLastQName());
	}
}
