package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;

/**
 * Questions about paired reads in documents.
 */
public final class PairedReadUtilities {
    private PairedReadUtilities() {
    }

    /**
     * @return whether any of the documents holds reads paired with a mate (read from its count of paired sequences)
     */
    public static boolean containsPairedReads(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            Object count = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if (count instanceof Number && ((Number) count).longValue() > 0) {
                return true;
            }
        }
        return false;
    }
}
