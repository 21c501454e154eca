package com.nordedex.geneious.common;

import com.nordedex.core.documents.DocumentFieldHelper;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The fields an annotated document computes from its plugin document. The work is done by
 * {@link DocumentFieldHelper}; this class adds the field for the number of sequences a summary was made from.
 */
public final class DocumentFieldUtilities {
    private DocumentFieldUtilities() {
    }

    public static final DocumentField SIZE_FIELD = DocumentFieldHelper.SIZE_FIELD;

    public static final DocumentField MEMORY_SIZE_FIELD = DocumentFieldHelper.SIZE_IN_MEMORY_FIELD;

    /** The number of sequences a summary document was made from, an Integer. */
    public static final DocumentField ORIGINAL_SEQUENCE_COUNT_FIELD = DocumentField.createCustomField("Original Sequence Count",
            "The number of sequences the summarized document contained", "originalSequenceCount", Integer.class, false, false);

    /**
     * @param documentClass the class of document, or null for the fields of all kinds of documents
     */
    public static List<DocumentField> getDocumentFields(Class<? extends PluginDocument> documentClass) {
        return DocumentFieldHelper.getDocumentFields(documentClass);
    }

    /**
     * @param generatedData the XML of the plugin document, whose size becomes the document size
     */
    public static List<DocumentFieldAndValue> collectFieldValues(AnnotatedPluginDocument annotatedDocument, PluginDocument document,
                                                                 int nucleotidePreviewLength, Element generatedData, ProgressListener progress) {
        return DocumentFieldHelper.getExportFieldValues(annotatedDocument, document, nucleotidePreviewLength, generatedData, progress);
    }

    public static List<DocumentFieldAndValue> collectHiddenFieldValues(PluginDocument document) {
        return DocumentFieldHelper.getFieldValues(document);
    }

    /**
     * @return whether the user may override the field's value, which is so for editable fields only
     */
    public static boolean isUserEditable(DocumentField field) {
        return field.isEditable();
    }

    /**
     * Throws a RuntimeException describing the document if value is not of the field's value type.
     */
    public static void reportInvalidFieldValue(Object value, DocumentField field, PluginDocument document) {
        DocumentFieldHelper.checkFieldValueType(value, field, document);
    }

    /**
     * @return a description of what is wrong with the document, or null if it is valid
     */
    public static String validateDocument(PluginDocument document) {
        return DocumentFieldHelper.validateDocument(document);
    }
}
