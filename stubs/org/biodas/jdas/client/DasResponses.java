// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.client;

import org.biodas.jdas.exceptions.DASClientException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Sends DAS requests (HTTP GET) and reads the XML answers, shared by the clients.
 */
final class DasResponses {
    private DasResponses() {
    }

    /**
     * @param dasUrl the data source, e.g. http://server/das/source
     * @param command the DAS command, e.g. "features"
     * @param segments the segments to ask for (id:start,stop or id); none adds no segment parameter
     * @return the root element of the answer
     */
    static Element fetch(String dasUrl, String command, List<String> segments) throws DASClientException {
        StringBuilder url = new StringBuilder(dasUrl);
        if (!dasUrl.endsWith("/")) {
            url.append('/');
        }
        url.append(command);
        char separator = '?';
        for (String segment : segments) {
            url.append(separator).append("segment=").append(segment);
            separator = ';';
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            // the answers name a DTD on the DAS site; it is not needed to read them
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            try (InputStream in = new URL(url.toString()).openStream()) {
                return builder.parse(in).getDocumentElement();
            }
        } catch (IOException e) {
            throw new DASClientException("Could not read " + url + ": " + e.getMessage(), e);
        } catch (SAXException e) {
            throw new DASClientException("The answer of " + url + " is not valid XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new DASClientException("No XML parser: " + e.getMessage(), e);
        }
    }

    /** @return the child elements of parent with the given name, in document order */
    static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /** @return the first child element with the given name, or null */
    static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /** @return the attribute's value, or null when the element does not have it */
    static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** @return the whole number written in text, or null when text is null */
    static BigInteger number(String text) {
        return text == null ? null : new BigInteger(text.trim());
    }

    /** @return the number in the named child element's text, or null when there is no such child */
    static BigInteger childNumber(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? null : number(child.getTextContent());
    }
}
