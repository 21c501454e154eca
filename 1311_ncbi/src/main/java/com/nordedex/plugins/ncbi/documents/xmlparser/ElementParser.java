/*
 * Base for parsers that each react to one element name. handleElement checks the name, lets the
 * subclass parse the element, then notifies the registered listeners.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import org.jdom.Element;
import org.virion.jam.util.SimpleListenerManager;

abstract class ElementParser {

    private final String localName;
    protected final String prefix;
    
    SimpleListenerManager listeners = new SimpleListenerManager();

    ElementParser(String prefix, String localName) {
        this.prefix = prefix;
        this.localName = localName;
    }

    abstract void parseElement(Element element);

    abstract void reset();

    boolean handleElement(Element element) {
        if(!matchesName(element.getName(), localName)) {
            return false;
        }
        parseElement(element);
        // Listeners fire only after parseElement has stored its result.
        listeners.fire();
        return true;
    }

    protected String getElementPrefix() {
        return prefix + "Seq_";
    }

    /**
     * With prefix "INSD" and target "locus", an element matches only when it is named exactly
     * "INSDSeq_locus".
     */
    protected boolean matchesName(String localName, String target) {
        return localName.equals(getElementPrefix() + target);
    }
}
