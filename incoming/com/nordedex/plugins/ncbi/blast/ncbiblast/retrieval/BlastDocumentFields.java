package com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Fields shared by documents retrieved for BLAST hits.
 */
public final class BlastDocumentFields {

    /** Id of the summary (search result) document a full document was retrieved for. */
    public static final DocumentField SUMMARY_ID_FIELD = DocumentField.createStringField("Summary ID",
            "Id of the search result this document was retrieved for", "summaryId", false, false);

    private BlastDocumentFields() {
    }
}
