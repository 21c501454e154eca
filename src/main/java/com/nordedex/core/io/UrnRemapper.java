package com.nordedex.core.io;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Rewrites document references (URNs) according to a mapping from old to new URNs, for example
 * after documents have been imported with new URNs.
 */
public class UrnRemapper {

    private UrnRemapper() {
    }

    /**
     * @return the URN the given one maps to, or the given URN if it is not mapped
     */
    public static URN remapUrn(URN urn, Map<URN, URN> urnMap) {
        URN mapped = urnMap.get(urn);
        return mapped == null ? urn : mapped;
    }

    /**
     * Replaces, throughout the element and its descendants, every text and attribute value that is
     * exactly the string form of a mapped URN by the string form of its new URN.
     */
    public static void remapElement(Element element, Map<URN, URN> urnMap) {
        Map<String, String> byString = new HashMap<String, String>();
        for (Map.Entry<URN, URN> entry : urnMap.entrySet()) {
            byString.put(entry.getKey().toString(), entry.getValue().toString());
        }
        remap(element, byString);
    }

    private static void remap(Element element, Map<String, String> byString) {
        String replacement = byString.get(element.getTextTrim());
        if (replacement != null) {
            element.setText(replacement);
        }
        for (Object o : element.getAttributes()) {
            Attribute attribute = (Attribute) o;
            String value = byString.get(attribute.getValue());
            if (value != null) {
                attribute.setValue(value);
            }
        }
        for (Object child : (List<?>) element.getChildren()) {
            remap((Element) child, byString);
        }
    }
}
