package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;

import java.io.IOException;

/**
 * Definitions shared by the contig sources of GenBank contig records.
 */
public final class ContigDefinitions {

    /** Set on a sequence list made from the components of a contig record. */
    public static final DocumentField CONTIG_FIELD = ContigSet.IS_WGS_LIST_FIELD;

    private ContigDefinitions() {
    }

    /**
     * A contig source whose components are downloaded one contig record at a time.
     */
    public interface ContigDownloader {
        /**
         * Downloads the components of the contig record and adds the result to the callback.
         *
         * @param contigCount how many contig records are being downloaded in all
         */
        void download(GenBankContigSummarySequence summary, NCBIGenBankService service, RetrieveCallback callback, int contigCount)
                throws IOException, DatabaseServiceException;
    }
}
