/*
 * Adapts a built-in document field to the FieldValueExtractor interface, so that reading, writing,
 * validating and describing the field all go through the wrapped DocumentField. Reads give null
 * for fields the document does not display, and adapters are compared by field code alone.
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
 * Wraps a {@link DocumentField} so that it can be used as a {@link FieldValueExtractor}.
 */
final class DocumentFieldAdapter implements FieldValueExtractor {

    private final DocumentField field;

    DocumentFieldAdapter(DocumentField field) {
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
    public Object getValue(AnnotatedPluginDocument document) {
        // getFieldValue is consulted only when the field is among the document's extended
        // displayable fields; otherwise null is returned.
        if(document.getExtendedDisplayableFields().indexOf(field) < 0) {
            return null;
        }
        return document.getFieldValue(field);
    }

    @Override
    public void setValue(AnnotatedPluginDocument document, Object value) {
        document.setFieldValue(field, value);
    }

    /**
     * Returns an empty list when the value is acceptable and a single message otherwise. Fields
     * without an enumeration accept anything. Enumerated ones need the value's toString to match
     * an option exactly, case included, and the type check to pass; for example, "Circular" fails
     * against the options "circular" and "linear".
     */
    @Override
    public List<String> validate(Object value) {
        if(!field.isEnumeratedField()) {
            return new ArrayList<String>();
        }
        boolean conformsToConstraint = containsValue(field.getEnumerationValues(), value);
        boolean isLegalType = value.getClass().isAssignableFrom(field.getValueType());
        
        if(conformsToConstraint && isLegalType) {
            return new ArrayList<String>();
        }
        else {
            return Collections.singletonList("Value must be one of "+Arrays.toString(field.getEnumerationValues()));
        }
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
    
    private boolean containsValue(String[] options, Object value) {
        for (String option : options) {
            if(value.toString().equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equality and hashCode use only the field code, so two adapters wrapping different field
     * objects with the same code act as the same map key.
     */
    @Override
    public boolean equals(@Nonnull Object o) {
        if(!(o instanceof DocumentFieldAdapter)) {
            return false;
        }
        DocumentFieldAdapter fieldAdapter = (DocumentFieldAdapter)o;
        return fieldAdapter.getCode().equals(this.getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode() * 17;
    }

}
