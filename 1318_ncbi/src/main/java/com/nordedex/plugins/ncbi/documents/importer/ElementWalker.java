/*
 * Replays a JDOM tree into a GenBankRecordHandler. Every child of an element named as the
 * handler's target is passed to handleRootElement and then walked in turn. Outside a target, only
 * children whose names are in the handler's copied list are passed on and descended into. When a
 * target element's children are done, onTargetEnd builds and emits that record.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * Walks an XML tree using a {@link GenBankRecordHandler}.
 */
public class ElementWalker {
    public static void walk(Element element, GenBankRecordHandler handler) {
        walkChildren(element, handler);
    }

    private static void walkChildren(Element root, GenBankRecordHandler handler) {
        boolean isEventRoot = root.getName().equals(handler.getTargetName());
        List<Element> children = root.getChildren();
        for (Element e : children) {
            if(isEventRoot || handler.copyElementNames().contains(e.getName())) {
                handler.handleRootElement(e);
                walkChildren(e, handler);
            }
        }
        if(isEventRoot) {
            try {
                handler.onTargetEnd();
            } catch (SAXException e) {
                // onTargetEnd declares SAXException, but walk declares no checked exceptions, so
                // the exception is wrapped unchecked.
                throw new RuntimeException(e);
            }
        }
    }
}
