/*
 * Adapts one built-in DocumentField to the MetadataField interface, reading and writing the value
 * directly on the AnnotatedPluginDocument. Enumerated fields are checked against their allowed
 * values, and all other fields pass validation. Equality and hashing use only the field code, so
 * two mappings with the same code behave as the same map key.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Mapping for a DocumentField.
 *
 */
class DocumentFieldMapping implements MetadataField {

    private DocumentField field;

    DocumentFieldMapping(DocumentField field) {
        this.field = field;
    }

    @Override
    public String getCode() {
        return field.getCode();
    }

    @Override
    public String getName() {
        return field.getName();
    }

    @Override
    public DocumentField getDocumentField() {
        return field;
    }

    @Override
    public Object getValue(AnnotatedPluginDocument annotatedPluginDocument) {
        // A document that does not list this field among its extended displayable fields reads as
        // null, without asking it for the value.
        if(annotatedPluginDocument.getExtendedDisplayableFields().indexOf(field) < 0) return null;
        return annotatedPluginDocument.getFieldValue(field);
    }

    @Override
    public void setValue(AnnotatedPluginDocument annotatedPluginDocument, Object value) {
        annotatedPluginDocument.setFieldValue(field, value);
    }

    @Override
    public List<String> validate(Object value) {
        // Non-enumerated fields are accepted without any check and give an empty error list.
        if(!field.isEnumeratedField() ) {
            return new ArrayList<String>();
        }
        boolean isValue = containsValue(field.getEnumerationValues(), value);
        // Both conditions must hold: the value's class must be assignable from the field's
        // declared type, and its toString must equal one of the allowed strings. For example,
        // "RNA" passes when the allowed values are DNA and RNA and the type is String.
        boolean valid = value.getClass().isAssignableFrom(field.getValueType()) && isValue;
        return valid ? new ArrayList<String>() : Collections.singletonList("Value must be one of " + Arrays.toString(field.getEnumerationValues()));
    }
    
    @Override
    public boolean isEnumerated() {
        return field.isEnumeratedField();
    }

    @Override
    public String[] getEnumerationValues() {
        return field.getEnumerationValues();
    }

    @Override
    public Class<?> getValueType() {
        return field.getValueType();
    }

    private boolean containsValue(String[] values, Object value) {
        for (String val : values) {
            if (value.toString().equals(val)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(@Nonnull Object o) {
        if(!(o instanceof DocumentFieldMapping)) {
            return false;
        }
        return ((DocumentFieldMapping)o).getCode().equals(getCode());
    }

    @Override
    public int hashCode() {
        // Uses only the code, matching equals.
        int result = getCode().hashCode();
        result *= 17;
        return result;
    }
}
