/*
 * Stores an attribute's text unchanged as the value for its target document field.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.DocumentField;

class StringAttributeField extends TypedFieldHandler<String> {

    StringAttributeField(String entityName, String attributeName, DocumentField targetField) {
        super(entityName, attributeName, targetField);
    }

    @Override
    void setText(String text) {
        setValue(text);
    }
}
