/*
 * Builds, for one annotated document, a map from each searchable DocumentField to the list of
 * values indexed under it. getSearchableFieldsAndValues fills the map in a fixed order: document
 * type names, non-null extended field values, the document's HTML reduced to plain text, sequence
 * annotation text, and finally DocumentField.ALL, which joins everything added before it. Every
 * value passes through addResult, which creates each field's list on first use and either
 * reconciles Author and String value types or rejects the document. Type names come from
 * getClassNames, which walks the document class's superclasses and interfaces.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.HtmlTextExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class DocumentSearching {

    /**
     * Receives the plain text extracted from the document's HTML rendering.
     */
    public static final DocumentField CONTENT_FIELD = DocumentField.createStringField(
            "Content", "text contents of a document", "content");

    /**
     * Collects annotation names and types and qualifier names and values from every sequence
     * reached through the document.
     */
    public static final DocumentField ANNOTATIONS_FIELD = DocumentField.createStringField("Sequence Annotations",
            "sequence annotation text", "sequenceAnnotations");

    /**
     * The LinkedHashMap keeps fields in insertion order, so the ALL text lists type names first
     * and annotation text last.
     */
    static Map<DocumentField, List<Object>> getSearchableFieldsAndValues(AnnotatedDocument document) throws IOException {
        Map<DocumentField, List<Object>> result = new LinkedHashMap<DocumentField, List<Object>>();
        StringBuilder classNamesBuffer = new StringBuilder();
        getClassNames(document.getDocumentClass(), classNamesBuffer);
        // Type names are joined with trailing commas: a class registered as A whose interface is
        // registered as B gives "A,B,".
        addResult(result, DocumentTypeManager.getDocumentTypeField(), classNamesBuffer.toString(), document);
        for (DocumentField field : document.getExtendedDisplayableFields()) {
            Object value = document.getExtendedFieldValue(field.getCode());
            if(value == null) {
                continue;
            }
            addResult(result, field, value, document);
        }

        PluginDocument pluginDocument = document.getDocumentOrThrow(false, ProgressListener.EMPTY, IOException.class);

        String htmlText = pluginDocument.toHTML();
        // A null HTML rendering is treated as empty text, so the extractor gets a non-null string
        // and CONTENT_FIELD still receives an entry.
        if (htmlText == null) {
            htmlText = "";
        }
        long time = System.currentTimeMillis();
        int sizeBefore = htmlText.length();
        htmlText = HtmlTextExtractor.extract(htmlText);
        long time2 = System.currentTimeMillis() - time;
        // Only conversions taking over 100 ms are logged, with the HTML length before extraction
        // and the text length after it.
        if (time2 > 100) {
            Logs.temp("took " + time2 + " to convert html to text " + sizeBefore + "," + htmlText.length() + ". but if another thread is running at the same time, this can take a while.");
        }
        addResult(result, CONTENT_FIELD, htmlText, document);

        if(pluginDocument instanceof AdditionalSearchContent) {
            for(AdditionalSearchContent.Result searchContent : ((AdditionalSearchContent)pluginDocument).getSearchContent()) {
                if(searchContent.searchField != null) {
                    addResult(result, searchContent.searchField, htmlText, document);
                }
            }
        }

        // These instanceof checks are independent, so a document matching several of the types
        // contributes annotations through each matching branch.
        if(pluginDocument instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) pluginDocument;
            addSequenceFields(sequence, result, document);
        }

        // For an alignment, each member sequence's annotations all go under the single
        // ANNOTATIONS_FIELD of this one document.
        if(pluginDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
            for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                SequenceDocument sequence = alignment.getSequence(i);
                addSequenceFields(sequence, result, document);
            }
        }

        if (pluginDocument instanceof SequenceAlignmentListDocument) {
            for (SequenceAlignmentDocument alignmentDocument : ((SequenceAlignmentListDocument)pluginDocument).getAlignments()) {
                for(int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                    SequenceDocument sequence = alignmentDocument.getSequence(i);
                    addSequenceFields(sequence, result, document);
                }
            }
        }

        // ALL must be built last: it joins the toString of every value already in the map, each
        // followed by a space, so anything added after this loop would be missing from it.
        StringBuilder allFields = new StringBuilder();
        for(List<Object> values : result.values()) {
            for (Object value : values) {
                allFields.append(value.toString()).append(" ");
            }
        }
        addResult(result, DocumentField.ALL, allFields.toString(), document);
        return result;
    }

    /**
     * For each annotation this adds its name and type, then each qualifier's name and value, as
     * separate entries under ANNOTATIONS_FIELD; a null annotation list adds nothing.
     */
    private static void addSequenceFields(SequenceDocument sequence, Map<DocumentField, List<Object>> result,
                                          AnnotatedDocument document) {
        List<SequenceAnnotation> sequenceAnnotations = sequence.getSequenceAnnotations();
        if(sequenceAnnotations != null) {
            for(SequenceAnnotation annotation : sequenceAnnotations) {
                addResult(result, ANNOTATIONS_FIELD, annotation.getName(), document);
                addResult(result, ANNOTATIONS_FIELD, annotation.getType(), document);
                for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                    addResult(result, ANNOTATIONS_FIELD, qualifier.getName(), document);
                    addResult(result, ANNOTATIONS_FIELD, qualifier.getValue(), document);
                }
            }
        }
    }

    /**
     * The field's list is created and stored before the type check, so a skipped Author-field
     * value still leaves an empty list for that field. The value must not be null, because its
     * class is read.
     */
    private static void addResult(Map<DocumentField, List<Object>> result, DocumentField field, Object value, AnnotatedDocument document) {
        List<Object> valueList = result.get(field);
        if(valueList == null) {
            valueList = new ArrayList<Object>();
            result.put(field, valueList);
        }
        // String values for Author fields are skipped, Author values for String fields are converted
        if(!field.getValueType().isAssignableFrom(value.getClass())) {
            if(Author.class.equals(field.getValueType()) && String.class.equals(value.getClass())) {
                return;
            }
            if(String.class.equals(field.getValueType()) && Author.class.equals(value.getClass())) {
                value = value.toString();
            }
            else {
                // Any other mismatch between the field's declared value type and the value's class
                // stops indexing of the whole document, with an error giving its name and URN.
                String error = "An invalid document has been encountered and it cannot be indexed:\n" +
                        "Name: " + document.getName() +
                        "\nURN: " + document.getURN() +
                        "\n\nDetails: Field: " + field + "\nActual value class: " + value.getClass();
                throw new RuntimeException(error);
            }
        }
        valueList.add(value);
    }

    /**
     * Recurses depth-first over the class, its superclass chain and all superinterfaces, stopping
     * at null, Object and PluginDocument; a name is appended only when DocumentTypeManager has a
     * type for that class.
     */
    private static void getClassNames(Class clazz, StringBuilder result) {
        if(clazz == null || clazz == Object.class || clazz == PluginDocument.class) {
            return;
        }
        else {
            if(DocumentTypeManager.hasTypeForClass(clazz)) {
                String name = DocumentTypeManager.getName(clazz)+",";
                // Without this check, an interface reached along several paths would add its name
                // more than once; the search looks for the name with its trailing comma anywhere
                // in the buffer.
                if(result.indexOf(name) < 0) {
                    result.append(name);
                }
            }
            getClassNames(clazz.getSuperclass(), result);
            for(Class interfaceClass : clazz.getInterfaces()) {
                getClassNames(interfaceClass, result);
            }
        }
    }
}
