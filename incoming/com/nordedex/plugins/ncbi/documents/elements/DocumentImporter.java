package com.nordedex.plugins.ncbi.documents.elements;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * Feeds a stored GenBank record (the children of its record element) to a document builder.
 */
public interface DocumentImporter {

    /**
     * Passes each child element of the record to the builder, then builds the document.
     *
     * @throws IllegalArgumentException if the record is not valid
     */
    static void importInto(Element record, GenBankSequenceBuilder builder) {
        for (Object child : record.getChildren()) {
            Element element = (Element) child;
            if (element.getName().equals("GeneiousOverrideProperties") || element.getName().equals("extraAnnotation")) {
                continue;
            }
            builder.handleElement(element);
        }
        try {
            builder.build();
        } catch (SAXException e) {
            throw new IllegalArgumentException("Invalid GenBank record: " + e.getMessage(), e);
        }
    }
}
