package com.nordedex.core.io;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Writes a string-to-string map as XML and reads it back. The element holds one
 * {@code <entry key="...">value</entry>} child per map entry.
 */
public class MapXmlSerializer {
    private static final String ENTRY = "entry";
    private static final String KEY = "key";

    private MapXmlSerializer() {
    }

    public static Element toXml(String elementName, Map<String, String> map) {
        Element element = new Element(elementName);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Element child = new Element(ENTRY);
            child.setAttribute(KEY, entry.getKey());
            child.setText(entry.getValue());
            element.addContent(child);
        }
        return element;
    }

    /**
     * @return the entries of the element, in order; empty if the element is null
     */
    public static Map<String, String> fromXml(Element element) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (element == null) {
            return map;
        }
        for (Object o : element.getChildren(ENTRY)) {
            Element child = (Element) o;
            map.put(child.getAttributeValue(KEY), child.getText());
        }
        return map;
    }
}
