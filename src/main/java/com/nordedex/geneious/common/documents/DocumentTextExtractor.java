package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The searchable text of a document: the values of its searchable fields, e.g. its document types as
 * "Sequence,Nucleotide Sequence,".
 */
public final class DocumentTextExtractor {
    private DocumentTextExtractor() {
    }

    /**
     * @return the document's searchable field values separated by spaces; empty if the document couldn't be read
     */
    public static String extractText(AnnotatedPluginDocument document) {
        Map<DocumentField, List<Object>> fieldsAndValues;
        try {
            fieldsAndValues = document.getSearchableFieldsAndValues();
        } catch (IOException e) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (List<Object> values : fieldsAndValues.values()) {
            for (Object value : values) {
                if (value != null) {
                    text.append(value).append(' ');
                }
            }
        }
        return text.toString();
    }
}
