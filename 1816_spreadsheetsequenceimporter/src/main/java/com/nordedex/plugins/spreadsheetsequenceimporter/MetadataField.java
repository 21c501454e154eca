/*
 * Common contract for a metadata target that a spreadsheet column can fill, implemented for plain
 * document fields and for note fields. It exposes the code and name, reading and writing a value
 * on a document, validation that returns error messages, and enumeration and type details. Static
 * factories create each implementation.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * @see DocumentFieldMapping
 * @see DocumentNoteFieldMapping
 */
public interface MetadataField {
    String getCode();
    String getName();
    DocumentField getDocumentField();
    @Nullable Object getValue(AnnotatedPluginDocument annotatedPluginDocument);
    void setValue(AnnotatedPluginDocument annotatedPluginDocument, Object value);
    /**
     * @param value The value to validate
     * @return a list of validation errors if any (empty if there are no errors)
     */
    List<String> validate(Object value);
    
    /**
     * Only replacing a real value counts as a change: a null current value, or one whose string
     * form is empty, returns false. Otherwise newValue.equals decides, so newValue must not be
     * null here. For example, a current 5 and a new "5" differ, because an Integer never equals a
     * String.
     */
    default boolean isChanged(@Nonnull AnnotatedPluginDocument annotatedPluginDocument, Object newValue) {
        Object currentValue = getValue(annotatedPluginDocument);
        if(currentValue == null) return false;

        boolean isChanged;
        if(String.valueOf(currentValue).isEmpty()) {
            isChanged = false;
        }
        else {
            isChanged = !newValue.equals(currentValue);
        }

        return isChanged;
    }

    static DocumentFieldMapping forDocumentField(final DocumentField field) {
        return new DocumentFieldMapping(field);
    }

    static DocumentNoteFieldMapping forNoteField(String noteType, final DocumentNoteField noteField) {
        return new DocumentNoteFieldMapping(noteType, noteField);
    }

    boolean isEnumerated();
    String[] getEnumerationValues();
    Class<?> getValueType();
}
