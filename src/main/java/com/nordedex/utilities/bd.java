package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Counts the read pairs of a document.
 */
public final class bd {

    private bd() {
    }

    /**
     * @return the number of pairs: half the nucleotide sequences that have a mate; 0 when not known
     */
    public static long a(AnnotatedPluginDocument document) {
        Object count = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        return count instanceof Number ? ((Number) count).longValue() / 2 : 0;
    }
}
