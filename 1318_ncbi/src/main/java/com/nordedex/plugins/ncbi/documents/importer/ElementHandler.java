package com.nordedex.plugins.ncbi.documents.importer;

import org.jdom.Element;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Reads and responds to an Element in a NCBI XML file.
 */
abstract class ElementHandler {

    protected final String prefix;
    private final String expectedName;
    SimpleListenerManager listeners = new SimpleListenerManager();

    ElementHandler(String prefix, String expectedName) {
        this.prefix = prefix;
        this.expectedName = expectedName;
    }

    abstract void parseElement(Element e);

    abstract void reset();

    /**
     * Handles the element if it matches {@link #expectedName}.
     *
     * @param e Element to handle.
     * @return True if the element was handled; False if it was not recognised/handled.
     */
    boolean tryHandle(Element e) {
        if (!matches(e.getName(), expectedName)) {
            return false;
        }
        parseElement(e);
        listeners.fire();
        return true;
    }

    protected String getSeqTag() {
        return prefix + "Seq_";
    }

    protected boolean matches(String elementName, String expectedTag) {
        return elementName.equals(getSeqTag() + expectedTag);
    }
}
