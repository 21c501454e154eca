/*
 * Adapts a platform document field to the importer's MetadataField interface, so a column can be
 * read, written and checked the same way whether it maps to a plain document field or a note
 * field. Reads and writes go straight to the document through the wrapped field, validate only
 * checks enumerated fields, and equality and hashing rest on the field code alone.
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
 * Provides a new {@link MetadataField} implementation specific to a {@link DocumentField} implementation.
 *
 */
final class DocumentFieldAdapter implements MetadataField {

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
        // The field is only read when the document lists it among its extended displayable fields;
        // otherwise null is returned, the same as an unset value.
        if(document.getExtendedDisplayableFields().indexOf(field) < 0) {
            return null;
        }
        return document.getFieldValue(field);
    }

    @Override
    public void setValue(AnnotatedPluginDocument document, Object value) {
        document.setFieldValue(field, value);
    }

    @Override
    public List<String> validate(Object value) {
        // Non-enumerated fields are never rejected here, and an empty list means the value passed.
        if(!field.isEnumeratedField()) {
            return new ArrayList<>();
        }
        boolean exists = containsValue(field.getEnumerationValues(), value);
        boolean isValueAssignableToType = value.getClass().isAssignableFrom(field.getValueType());
        if(isValueAssignableToType && exists) {
            return new ArrayList<>();
        }
        // A value fails when its string form matches no enumeration value or the type check fails,
        // and the single message lists all allowed values, e.g. "Value must be one of [A, B]".
        return Collections.singletonList("Value must be one of " + Arrays.toString(field.getEnumerationValues()));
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

    /**
     * Checks whether the string form of the value is one of the possible enum values.
     * @param possibleValues possible enum values
     * @param value the value to find
     * @return true if the value is found, false otherwise.
     */
    private boolean containsValue(String[] possibleValues, Object value) {
        for(String anEnum :  possibleValues) {
            if(value.toString().equals(anEnum)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(@Nonnull Object obj) {
        if(!(obj instanceof DocumentFieldAdapter)) {
            return false;
        }
        // Adapters with the same field code are equal even if they wrap different field objects;
        // hashCode uses the same code, so the two stay consistent.
        return ((DocumentFieldAdapter)obj).getCode().equals(getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode() * 17;
    }
}
