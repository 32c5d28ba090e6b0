/*
 * Wraps the JDK DOM parser: getDomElement turns feed text into a Document, and getValue reads one
 * field from an item element of that Document.
 */
package eu.belronor.roggenbuck.ungamekey;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a feed without namespaces, so tags such as "g:price" are matched as written.
 */
public class XMLParser {

    /** Gives null when the text is no XML. */
    public Document getDomElement(String xml) {
        try {
            // The factory's default is not namespace-aware, which is why prefixed tags keep their
            // full names.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }
    }

    /** The text, CDATA included, of the item's first element named name, or "" when there is none. */
    public String getValue(Element item, String name) {
        NodeList n = item.getElementsByTagName(name);
        // The search covers all descendants in document order, not only direct children, and
        // getTextContent joins the text of every node beneath the match.
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }
}
