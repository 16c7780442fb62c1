/*
 * Parses XML from a stream into a DOM Document, with the parser set not to load external content.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reading XML documents.
 */
public final class XPaths {
    private XPaths() {
    }

    /**
     * Parses a document; external entities and DTDs are not loaded.
     */
    public static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // With this feature on, any document that has a DOCTYPE fails to parse; a parser that
            // does not know the feature makes setFeature throw ParserConfigurationException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            // Configuration errors and parse errors both reach the caller as IOException, with the
            // cause kept.
            throw new IOException(e);
        }
    }
}
