package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;

/**
 * Questions about the reads in documents.
 */
public final class s {

    private s() {
    }

    /**
     * @return whether any of the documents holds reads paired with a mate (a document whose mate count is not
     * known counts as paired)
     */
    public static boolean b(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            Object count = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if (!(count instanceof Number) || ((Number) count).longValue() > 0) {
                return true;
            }
        }
        return false;
    }
}
