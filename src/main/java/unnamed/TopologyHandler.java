package unnamed;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import org.jdom.Element;

/**
 * A variant of the StringAttributeField which also reads the value from a "value" attribute:
 *
 * <Seqdesc_moltype value="dna" />
 *
 */
public class TopologyHandler extends StringAttributeField {
    TopologyHandler(String sequenceType, String attribute, DocumentField field) {
        super(sequenceType, attribute, field);
    }

    @Override
    void handleElement(Element element) {
        // An element with a value attribute uses that attribute and ignores its text; without one
        // it falls back to the trimmed text.
        String value = element.getAttributeValue("value");
        if(value == null) {
            super.handleElement(element);
        } else {
            super.setText(value);
        }
    }
}
