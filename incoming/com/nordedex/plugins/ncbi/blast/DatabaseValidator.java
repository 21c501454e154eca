package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Helpers for the query sequences of a local BLAST search.
 */
public final class DatabaseValidator {

    private DatabaseValidator() {
    }

    /**
     * @param queryIndices 0-based indices of queries (BLAST iterations)
     * @param sequences    the queries of the search
     * @param inSet        true to keep the queries whose index is in queryIndices, false to keep the others
     * @return a sequence list of the kept queries
     */
    public static DefaultSequenceListDocument filterSelection(Set<Integer> queryIndices, SequenceSelectionWithDocuments sequences, boolean inSet) throws DocumentOperationException {
        List<SequenceDocument> all = sequences.getSequences();
        List<SequenceDocument> kept = new ArrayList<SequenceDocument>();
        for (int i = 0; i < all.size(); i++) {
            if (queryIndices.contains(i) == inSet) {
                kept.add(all.get(i));
            }
        }
        DefaultSequenceListDocument list = DefaultSequenceListDocument.forBothSequenceTypes(kept, ProgressListener.EMPTY);
        list.setName(inSet ? "Queries with hits" : "Queries without hits");
        return list;
    }

    /**
     * @return the residues of the sequence without gaps, as written to a BLAST query file
     */
    public static String getSequenceString(SequenceDocument sequence) {
        return SequenceUtilities.removeGaps(sequence.getCharSequence()).toString();
    }
}
