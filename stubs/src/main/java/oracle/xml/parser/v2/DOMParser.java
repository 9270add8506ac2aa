/*
 * Stand-in for the vendor's XML parser: a DOM parser on the JDK's. The document and its nodes are
 * handed out as XMLDocument and XMLNode; a syntax error is a SAXParseException.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser {

    private int validationMode = 0;
    private XMLDocument document = null;

    /** 0 parses without validating; any other value validates against the document's DTD. */
    public void setValidationMode(int mode) {
        validationMode = mode;
    }

    public void parse(InputStream in) throws IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validationMode != 0);
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        // errors are thrown, not printed
        builder.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        document = (XMLDocument) XMLNode.wrap(builder.parse(in), Node.class);
    }

    public XMLDocument getDocument() {
        return document;
    }
}
