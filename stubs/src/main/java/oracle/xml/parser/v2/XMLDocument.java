/*
 * Stand-in for the vendor's XML parser: a parsed document, as DOMParser.getDocument() gives it.
 * Its node name is "#document".
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

public interface XMLDocument extends XMLNode, Document {
}
