package com.nordedex.core.documents;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Writes lists of {@link Field}s to XML and reads them back, one child element per field.
 */
final class FieldXmlSerializer {
    private FieldXmlSerializer() {
    }

    /**
     * @param name   the name of the element to create
     * @param fields the fields, each written as a child with {@link Field#toXML()}
     * @return an element holding the fields in order
     */
    static Element toElement(String name, List<Field> fields) {
        Element element = new Element(name);
        for (Field field : fields) {
            element.addContent(field.toXML());
        }
        return element;
    }

    /**
     * @param element an element written by {@link #toElement(String, List)}
     * @return the fields it holds, in order
     */
    static List<Field> fromElement(Element element) {
        List<Field> fields = new ArrayList<Field>();
        for (Object child : element.getChildren()) {
            Field field = new Field();
            field.fromXML((Element) child);
            fields.add(field);
        }
        return fields;
    }
}
