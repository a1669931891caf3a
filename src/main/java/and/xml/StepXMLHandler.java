/*
 * Routes SAX parse events either to a nested handler of the same type or to this handler's own
 * no-op "N" hooks, which subclasses override. When a child is set, document, start-element and
 * text events go to the child alone, while endElement reaches both the child and endElementN.
 * Element names are recorded before delegation, and blank text chunks are dropped.
 */
package and.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that forwards events to a child handler when one is set,
 * and otherwise passes them to its own overridable "N" methods.
 */
public class StepXMLHandler extends DefaultHandler {

    private StepXMLHandler childHandler;
    /**
     * Holds the qName of the most recent startElement, including ones forwarded to the child; only
     * clearLastQName or the next start element changes it.
     */
    private String lastQName;

    public StepXMLHandler getChildHandler() {
        return childHandler;
    }

    public void setChildHandler(StepXMLHandler childHandler) {
        this.childHandler = childHandler;
    }

    @Override
    public void startDocument() throws SAXException {
        if (childHandler != null) {
            childHandler.startDocument();
        } else
            startDocumentN();
    }

    public void startDocumentN() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
        if (childHandler != null) {
            childHandler.endDocument();
        } else
            endDocumentN();
    }

    public void endDocumentN() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Recorded before the child check so this handler still sees names of elements the child
        // is handling.
        this.lastQName = qName;
        if (this.childHandler != null) {
            this.childHandler.startElement(uri, localName, qName, attributes);
        } else {
            startElementN(uri, localName, qName, attributes);
        }
    }

    public void startElementN(String uri, String localName, String qName,
                              Attributes attributes) throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (this.childHandler != null) {
            this.childHandler.endElement(uri, localName, qName);
        }
        // endElementN runs even when a child handler is set
        endElementN(uri, localName, qName);

    }

    public void endElementN(String uri, String localName, String qName)
            throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Example: a chunk "\n  abc \n" becomes "abc" after removing newlines and trimming; only
        // this cleaned string reaches charactersN.
        String str = new String(ch, start, length);
        str = str.replace("\n", "").trim();
        // blank chunks are ignored
        if (!"".equals(str)) {
            if (this.childHandler != null) {
                // The child receives the original range, not the cleaned string, and applies the
                // same cleaning itself.
                this.childHandler.characters(ch, start, length);
            } else {
                charactersN(str);
            }
        }
    }

    public void charactersN(char[] ch, int start, int length)
            throws SAXException {
    }

    public void charactersN(String str) throws SAXException {

    }

    public String getLastQName() {
        return lastQName;
    }

    /**
     * After this, getLastQName returns null until the next startElement.
     */
    public void clearLastQName() {
        lastQName = null;
    }
}
