/*
 * Builds a search index entry for one document as an ordered map from each field to the values
 * found for it. The document-type field comes first, then each non-null extended field. Unless
 * only the handle is wanted, the loaded document then adds its HTML as plain text, any extra
 * search fields, and the names and annotation text of every contained sequence. Last, an ALL entry
 * joins every gathered value. Each value passes through addResult, which checks it against the
 * field's value type. validateFieldValue is a separate check that sorts a single value into use,
 * report as text, or skip.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.utilities.HtmlTextExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Utilities to handle document searching
 */
public class DocumentSearching {

    /**
     * Holds the plain text taken from the document's HTML.
     */
    public static final DocumentField CONTENT_FIELD = DocumentField.createStringField("Content", "text contents of a document", "content");
    /**
     * Collects the names, types, qualifier names and qualifier values of the annotations on every
     * contained sequence.
     */
    public static final DocumentField ANNOTATIONS_FIELD = DocumentField.createStringField("Sequence Annotations", "sequence annotation text", "sequenceAnnotations");

    /**
     * @param document a lazy document handle. This document may need to be loaded from disk
     *
     * @return a map of the search-able fields and values, including DocumentTypeManager.getDocumentTypeField()
     * @throws IOException if there was an error trying to load the document.
     */
    static Map<DocumentField, List<Object>> getSearchableFieldsAndValues(AnnotatedDocument document) throws IOException {
        // Loads the full document and reports no progress.
        return getSearchableFieldsAndValues(document, false, ProgressListener.EMPTY);
    }

    /**
     * @param annotatedDocumentOnly true to use only what the document handle holds (type and extended
     *                              fields) without loading the document
     * @param progressListener      reports progress of loading the document
     */
    static Map<DocumentField, List<Object>> getSearchableFieldsAndValues(AnnotatedDocument document, boolean annotatedDocumentOnly, ProgressListener progressListener) throws IOException {
        // Insertion order is kept, so the type field stays first and addAllContent joins the
        // values in the order they were added.
        Map<DocumentField, List<Object>> fieldsAndValues = new LinkedHashMap<DocumentField, List<Object>>();

        DocumentField documentTypeField = DocumentTypeManager.getDocumentTypeField();
        addResult(fieldsAndValues, documentTypeField, DocumentTypeManager.getValueToIndexForDocumentTypeField(document), document);

        List<DocumentField> extendedFields = document.getExtendedDisplayableFields();
        for (DocumentField extendedField : extendedFields) {
            final Object value = document.getExtendedFieldValue(extendedField.getCode());
            // addResult calls value.getClass(), so null values have to be skipped here.
            if(value == null) {
                continue;
            }
            addResult(fieldsAndValues, extendedField, value, document);
        }

        // When loading is skipped, ALL is still built from the type field and the extended fields
        // alone.
        if (!annotatedDocumentOnly) {
            addLoadedDocumentFields(document, fieldsAndValues, progressListener);
        }
        addAllContent(fieldsAndValues, document);
        return fieldsAndValues;
    }

    private static void addLoadedDocumentFields(AnnotatedDocument document, Map<DocumentField, List<Object>> fieldsAndValues, ProgressListener progressListener) throws IOException {
        PluginDocument pluginDocument = document.getDocumentOrThrow(false, progressListener, IOException.class);
        String html = pluginDocument.toHTML();
        // A document with no HTML is treated as empty text, so extraction still has a string to
        // work on.
        if(html == null) {
            html = "";
        }
        long start = System.currentTimeMillis();
        int length = html.length();
        String htmlToText = HtmlTextExtractor.extract(html);
        long time = System.currentTimeMillis() - start;
        // Only extractions slower than 100 ms are logged.
        if(time > 100) {
            Logs.temp("took " + time + " to convert html to text " + length + "," + htmlToText.length() + ". but if another thread is running at the same time, this can take a while.");
        }
        addResult(fieldsAndValues, CONTENT_FIELD, htmlToText, document);

        if(pluginDocument instanceof AdditionalSearchContent) {
            AdditionalSearchContent.Result[] additionalResults = ((AdditionalSearchContent)pluginDocument).getSearchContent();
            for (AdditionalSearchContent.Result additionalResult : additionalResults) {
                if(additionalResult.searchField != null) {
                    // The value indexed under each extra field is the document's extracted HTML
                    // text, not anything read from the result itself.
                    addResult(fieldsAndValues, additionalResult.searchField, htmlToText, document);
                }
            }
        }
        
        // These type checks are independent, so a document of several of these types has its
        // sequences added once for each matching type.
        if(pluginDocument instanceof SequenceDocument) {
            SequenceDocument sequenceDocument = (SequenceDocument)pluginDocument;
            addSequenceFields(sequenceDocument, fieldsAndValues, document);
        }

        if(pluginDocument instanceof SequenceListDocument) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument)pluginDocument;
            for (NucleotideSequenceDocument nucleotideSequenceDocument : sequenceListDocument.getNucleotideSequences()) {
                addSequenceFields(nucleotideSequenceDocument, fieldsAndValues, document);
            }
            for(AminoAcidSequenceDocument aminoAcidSequenceDocument : sequenceListDocument.getAminoAcidSequences()) {
                addSequenceFields(aminoAcidSequenceDocument, fieldsAndValues, document);
            }
        }
        if(pluginDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)pluginDocument;
            // Sequences are read by index from 0 up to the count.
            for(int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                addSequenceFields(alignmentDocument.getSequence(i), fieldsAndValues, document);
            }
        }
        if(pluginDocument instanceof SequenceAlignmentListDocument) {
            SequenceAlignmentListDocument alignmentListDocument = (SequenceAlignmentListDocument)pluginDocument;
            for (SequenceAlignmentDocument alignmentDocument : alignmentListDocument.getAlignments()) {
                for(int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                    addSequenceFields(alignmentDocument.getSequence(i), fieldsAndValues, document);
                }
            }
        }

    }

    private static void addAllContent(Map<DocumentField, List<Object>> fieldsAndValues, AnnotatedDocument document) {
        // All content
        StringBuilder allContent = new StringBuilder();
        // Joins each value's toString with a trailing space. For example, the values "x" and 12
        // give "x 12 ". ALL is not in the map yet, so it never includes itself.
        for(List<Object> data : fieldsAndValues.values()) {
            for(Object datumOb : data) {
                allContent.append(datumOb.toString()).append(" ");
            }
        }
        addResult(fieldsAndValues, DocumentField.ALL, allContent.toString(), document);
    }

    /**
     * Adds the sequence name under NAME_FIELD when it is present, then the annotation text under
     * ANNOTATIONS_FIELD.
     */
    private static void addSequenceFields(SequenceDocument sequenceDocument, Map<DocumentField, List<Object>> fieldsAndValues, AnnotatedDocument annotatedDocument) {
        String name = sequenceDocument.getName();
        if(name != null) {
            addResult(fieldsAndValues, DocumentField.NAME_FIELD, name, annotatedDocument);
        }

        List<SequenceAnnotation> sequenceAnnotations = sequenceDocument.getSequenceAnnotations();
        if(sequenceAnnotations != null) {
            for(SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
                addResult(fieldsAndValues, ANNOTATIONS_FIELD, sequenceAnnotation.getName(), annotatedDocument);
                addResult(fieldsAndValues, ANNOTATIONS_FIELD, sequenceAnnotation.getType(), annotatedDocument);
                for(SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
                    addResult(fieldsAndValues, ANNOTATIONS_FIELD, qualifier.getName(), annotatedDocument);
                    addResult(fieldsAndValues, ANNOTATIONS_FIELD, qualifier.getValue(), annotatedDocument);
                }
            }
        }
    }

    private static void addResult(Map<DocumentField, List<Object>> fieldsAndValues, DocumentField field, Object value, AnnotatedDocument document) {
        List<Object> results = fieldsAndValues.get(field);
        // The list is created before the type check, so a field whose only value is skipped still
        // appears with an empty list.
        if (results == null) {
            results = new ArrayList<Object>();
            fieldsAndValues.put(field, results);
        }
        // The value's class must be assignable to the field's value type. For example, a String
        // for a String field is added as is.
        if (!field.getValueType().isAssignableFrom(value.getClass())) {
            /*
             * A legacy document may hold a String where the field type is Author; such values are skipped.
             * An Author value for a String field is indexed using its toString.
             */
            if (Author.class.equals(field.getValueType()) && String.class.equals(value.getClass())) {
                return;
            }
            else if(String.class.equals(field.getValueType()) && Author.class.equals(value.getClass())) {
                value = value.toString();
            }
            else {
                // Any other mismatch throws, so indexing of this document stops with its name,
                // URN, field and value class in the message.
                throw new RuntimeException("An invalid document has been encountered and it cannot be indexed:\n" +
                        "Name: "+document.getName()+"\n" +
                        "URN: "+document.getURN()+"\n" +
                        "\n" +
                        "Details: Field: " + field + "\nActual value class: " + value.getClass());
            }
        }
        results.add(value);
    }

    /**
     * The outcome of checking a field value against its field: the field and value to use, and
     * whether to use them, report them or skip them.
     */
    public static final class FieldValueValidationResult {
        public enum WhatToDo {
            /** the (possibly converted) value fits the field */
            USE,
            /** the value does not fit; it is kept as text in a text field of the same code and reported */
            ERROR,
            /** the value cannot be kept at all */
            IGNORE
        }

        /**
         * The result cannot change after it is built. When the outcome is ERROR, field is a new
         * text field and not the one that was passed in.
         */
        private final WhatToDo whatToDo;
        private final DocumentField field;
        private final Object value;

        /**
         * Package-private, so only code in this package, such as validateFieldValue, builds these
         * results.
         */
        FieldValueValidationResult(WhatToDo whatToDo, DocumentField field, Object value) {
            this.whatToDo = whatToDo;
            this.field = field;
            this.value = value;
        }

        public WhatToDo getWhatToDo() {
            return whatToDo;
        }

        public DocumentField getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Checks that the value is of the field's value type. Numbers of another number type are
     * converted; other values that do not fit are turned into text (ERROR), and arrays, which have no
     * text form, are skipped (IGNORE).
     */
    public static FieldValueValidationResult validateFieldValue(DocumentField field, Object value) {
        Class<?> type = field.getValueType();
        // A null value, a field with no value type, or a value that already fits is used
        // unchanged.
        if (value == null || type == null || type.isInstance(value)) {
            return new FieldValueValidationResult(FieldValueValidationResult.WhatToDo.USE, field, value);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            Object converted = null;
            // Narrows or widens with Java's primitive conversions. For example, Long 5 for an
            // Integer field gives Integer 5, Double 2.7 gives 2, and 300 for a Byte field gives
            // 44.
            if (type == Integer.class) converted = number.intValue();
            else if (type == Long.class) converted = number.longValue();
            else if (type == Double.class) converted = number.doubleValue();
            else if (type == Float.class) converted = number.floatValue();
            else if (type == Short.class) converted = number.shortValue();
            else if (type == Byte.class) converted = number.byteValue();
            // converted stays null when the field type is not one of these six boxed types, and
            // the value falls through to the array and text checks.
            if (converted != null) {
                return new FieldValueValidationResult(FieldValueValidationResult.WhatToDo.USE, field, converted);
            }
        }
        // Checked after the number case, so only non-numeric or unconvertible values get here.
        if (value.getClass().isArray()) {
            return new FieldValueValidationResult(FieldValueValidationResult.WhatToDo.IGNORE, field, value);
        }
        // Builds a String field with the same name, description and code. For example, a Date
        // value for an Integer field becomes ERROR with the date's text.
        DocumentField textField = DocumentField.createStringField(field.getName(), field.getDescription(), field.getCode());
        return new FieldValueValidationResult(FieldValueValidationResult.WhatToDo.ERROR, textField, value.toString());
    }
}
