package com.nordedex.geneious.common;

import com.nordedex.saxbuilder.FastSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * SAX handler that passes each completed element whose path matches one of the given patterns to an
 * {@link ElementHandler} and then detaches it, so a large file can be read without keeping it all in memory.
 * A pattern is a path of element names separated by '/', where '*' matches any single name,
 * e.g. "geneious/*" matches every child of the root element "geneious".
 */
public class DefaultSaxHandler extends FastSAXHandler {

    /**
     * Receives each matched element once it is complete.
     */
    public interface ElementHandler {
        void handleElement(Element element);
    }

    private final List<String[]> patterns = new ArrayList<String[]>();
    private final ElementHandler handler;

    public DefaultSaxHandler(List<String> patterns, ElementHandler handler, long maximumExpectedSize) {
        super(maximumExpectedSize);
        for (String pattern : patterns) {
            this.patterns.add(pattern.split("/"));
        }
        this.handler = handler;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        Element element = getCurrentElement();
        super.endElement(namespaceURI, localName, qName);
        if (matches(element)) {
            handler.handleElement(element);
            element.detach();
        }
    }

    private boolean matches(Element element) {
        List<String> path = new ArrayList<String>();
        for (Element e = element; e != null; e = e.getParentElement()) {
            path.add(0, e.getName());
        }
        for (String[] pattern : patterns) {
            if (pattern.length != path.size()) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < pattern.length && match; i++) {
                match = pattern[i].equals("*") || pattern[i].equals(path.get(i));
            }
            if (match) {
                return true;
            }
        }
        return false;
    }
}
