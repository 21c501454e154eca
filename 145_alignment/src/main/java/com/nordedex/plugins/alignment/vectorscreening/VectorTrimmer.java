package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class VectorTrimmer {

    /**
     * Prefix of the service name of a locally installed BLAST database.  See getBlastService().
     */
    public static final String LOCAL_BLAST_PREFIX = "localblast_";

    /**
     * Suffix of the service name of a locally installed BLAST database.
     */
    public static final String BLAST_DB_SUFFIX = ".nt";

    /**
     * BLASTs the given queries against a vector database and builds vector annotations for each of them.
     *
     * @param vectorDbService database service on which to search.  Must be a BLAST database.
     * @param queryDocs the documents to BLAST.
     * @param queries the sequences that correspond directly to queryDocs.
     * @param options the options that define how hits are classified and annotated.
     * @param progressListener used to report/allow canceling
     * @return the list of annotations for each of the queries.
     */
    public static List<List<SequenceAnnotation>> trimVectors(DatabaseService vectorDbService, List<AnnotatedPluginDocument> queryDocs, List<? extends SequenceDocument> queries, VectorScreeningOptions options, ProgressListener progressListener) throws DatabaseServiceException, DocumentOperationException {
        // One subtask per query, started by the collector as each query's results begin.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, queries.size());

        BlastHitCollector callback = new BlastHitCollector(compositeProgress, queries, options);
        String searchOperation = "blastn";
        Options advancedOptions = configureBlastOptions(vectorDbService, searchOperation);
        vectorDbService.batchSequenceSearch(queryDocs, searchOperation, advancedOptions, callback);
        // A canceled search leaves partial results, so it is reported as a cancellation rather
        // than returned.
        if(callback.isCanceled()) {
            throw new DocumentRetrievalCanceledException();
        }
        List<List<SequenceAnnotation>> results = callback.getResults();
        // The collector yields one list per query, so any other count means BLAST results and
        // queries have fallen out of step; failing here keeps annotations from being attached to
        // the wrong sequence.
        if(results.size() != queries.size()) {
            throw new IllegalStateException("Passed in "+queries.size()+" sequences; got back "+results.size()+" results." +
                    "  There are "+queryDocs.size()+" queries and the type of the first one is "+queryDocs.get(0).getDocumentClass().getSimpleName());
        }
        // Per-sequence BLAST errors do not abort the run; the affected sequences are collected
        // into one dialog and the others still get results.
        if(callback.getWarnings().size() > 0) {
            StringBuilder sb = new StringBuilder("<html><b>Vector trimming failed on some sequences.</b>" +
                    "<br><br>BLAST returned the following errors for these sequences:<br><br>");
            for(String warning : callback.getWarnings()) {
                sb.append("\u2022 Sequence ").append(warning).append(".<br>");
            }
            sb.append("</html>");
            Dialogs.showMessageDialog(sb.toString(), "Vector Trim");
        }
        return results;
    }

    private static Options configureBlastOptions(DatabaseService vectorDbService, String searchOperation) {
        Options advancedOptions = vectorDbService.getSequenceSearchOptions(searchOperation);
        //restrict the search to vector hits ("VectorTrim" tag)
        if(!advancedOptions.setValue("OTHER_ADVANCED", "VectorTrim")) {
            throw new RuntimeException("Couldn't set OTHER_ADVANCED to VectorTrim");
        }
        // This runs only when assertions are enabled, so without them maxHits keeps the service
        // default.
        assert advancedOptions.setValue("maxHits", Integer.MAX_VALUE);
        return advancedOptions;
    }

    public static DatabaseService getBlastService(String blastDbName) {
        // Builds a name such as "localblast_" + name + ".nt"; a missing service is not checked for
        // here.
        return (DatabaseService) (Object) PluginUtilities.getGeneiousService(LOCAL_BLAST_PREFIX +blastDbName+ BLAST_DB_SUFFIX);
    }

}
