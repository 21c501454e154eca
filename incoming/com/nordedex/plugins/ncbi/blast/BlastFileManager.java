package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.List;

/**
 * The back end of a kind of BLAST (NCBI web BLAST, local BLAST, ...): runs searches and retrieves their
 * results for the {@link BlastService}s it creates, one per program.
 */
public interface BlastFileManager {

    /**
     * Builds the search parameters of a program from a query, and lists the options the user can set.
     */
    interface ParamsFactory {
        List<ExtendedSearchOption> extendedOptions(BlastProgram program);

        BlastSearchParams createParams(Query query, BlastProgram program, BlastDatabase database, int extendTo) throws DatabaseServiceException;
    }

    /** @return the help text of the service for the program and its databases */
    String helpText(BlastProgram program, List<BlastDatabase> databases);

    /** @return the start of the unique ids of this back end's services */
    String idPrefix();

    ParamsFactory paramsFactory();

    void runSearch(SequenceSelectionWithDocuments queries, BlastSearchParams params, BlastDatabase database, BlastProgram program,
                   RetrieveCallback callback, int maxHits, boolean getHitAnnotations, boolean alignmentAndSequence, boolean autoAlign)
            throws DatabaseServiceException, DocumentOperationException;

    /**
     * @return the index in summaryDocuments of the summary of actualDocument, or -1 if there is none
     */
    int locateSummary(AnnotatedPluginDocument actualDocument, AnnotatedPluginDocument[] summaryDocuments);

    void retrieveSummaries(BlastProgram program, AnnotatedPluginDocument[] summaries, BlastService service,
                           RetrieveCallback callback, URN[] urnsNotToRetrieve) throws DatabaseServiceException;

    boolean isProOnly();

    /** @return a service for each program, searching the databases that suit it */
    List<GeneiousService> createChildServices(List<BlastDatabase> databases, List<BlastProgram> programs);
}
