/*
 * Walks a JDOM tree and hands elements to a handler. Every child of an element bearing the
 * handler's scope name is processed and descended into; elsewhere only children in the required
 * list are. After a scope element's children are walked, onElementEnd runs.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class ElementWalker {

    public static void walkElements(Element from, ElementHandler handler) {
        walkElement(from, handler);
    }

    private static void walkElement(Element from, ElementHandler handler)  {
        final String rootName = handler.getElementName();
        boolean isRoot = from.getName().equals(rootName);
        for (Element child : ((List<Element>)from.getChildren())) {
            // A child outside the required list is skipped together with its whole subtree, unless
            // its parent is a scope element.
            if(isRoot || handler.getRequiredElements().contains(child.getName())) {
                handler.processElement(child);
                walkElement(child, handler);
            }
        }
        if(isRoot) {
            try {
                handler.onElementEnd();
            } catch (SAXException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
