package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Finds the documents a document's XML refers to through serialized {@link URN}s.
 */
public class ReferencedDocumentUtilities {

    /**
     * Name of the attribute, set to "true", that marks a serialized URN as a weak reference
     * (one that does not keep the referenced document alive).
     */
    public static final String WEAK_REFERENCE_ATTRIBUTE = "weakReference";

    private ReferencedDocumentUtilities() {
    }

    /**
     * @param documentUrn the URN of the document itself (references to it are left out), or null
     * @param xml         the document's XML
     * @param weak        true for the weak references, false for the strong ones
     * @return the distinct URNs (as text) that the XML refers to, in document order
     */
    public static List<String> getReferencedDocuments(String documentUrn, Element xml, boolean weak) {
        Set<String> references = new LinkedHashSet<String>();
        if (xml != null) {
            collect(xml, weak, references);
            for (Iterator<?> iterator = xml.getDescendants(new ElementFilter()); iterator.hasNext(); ) {
                collect((Element) iterator.next(), weak, references);
            }
        }
        references.remove(documentUrn);
        return new ArrayList<String>(references);
    }

    private static void collect(Element element, boolean weak, Set<String> references) {
        String className = element.getAttributeValue("class");
        if (className == null) {
            className = element.getAttributeValue("type");
        }
        if (!"urn".equals(className) && !URN.class.getName().equals(className)) {
            return;
        }
        if (weak != "true".equals(element.getAttributeValue(WEAK_REFERENCE_ATTRIBUTE))) {
            return;
        }
        String text = element.getTextTrim();
        if (text.length() > 0) {
            references.add(text);
        }
    }
}
