/*
 * Runs BLAST searches when Geneious has no user interface. sequenceSearch checks that the options
 * came from getSequenceSearchOptions, then looks up the requested program and database by name and
 * parses the extra parameter text. It hands the search to a LocalBlastRetriever through a callback
 * wrapper, which stamps each result with a hidden query index before passing it on. retrieve(hits,
 * ...) groups earlier hits by program and asks the same retriever for their sequences. The
 * Query-based retrieve does nothing, and getSearchFields returns an empty array.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseRegistry;
import com.nordedex.plugins.ncbi.blast.server.ParameterParser;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

/**
 * Allows BLAST searches to be performed when Geneious is running in headless mode.
 */
public class HeadlessGeneiousBlastService extends SequenceSearchDatabaseService {
    /**
     * One retriever, built with this service, is shared by sequenceSearch and retrieve.
     */
    private LocalBlastRetriever searcher = new LocalBlastRetriever(this);

    public void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException {
        Options _options = input.getOptions();
        // Any other Options type is rejected, because the fields of HeadlessBlastOptions are read
        // directly below.
        if(!(_options instanceof HeadlessBlastOptions)) {
            throw new IllegalArgumentException("Options must retrieved from getSequenceSearchOptions()");
        }
        HeadlessBlastOptions options = (HeadlessBlastOptions)_options;

        BlastProgram program = null;
        // The loop has no break, so if two programs share a name the last one wins; the database
        // loop below behaves the same way.
        for(BlastProgram p : BlastProgram.getPrograms()) {
            if(p.programName.equals(input.getProgram())) {
                program = p;
            }
        }
        if(program == null) {
            throw new DatabaseServiceException("Unsupported program, " + input.getProgram(), false);
        }        
        String dbName = options.databaseOption.getValue();
        // Prints the database location and each detected database name to standard output, which
        // shows why a name did not match.
        System.out.println("Searching "+DatabaseContext.getFiles().getLocation() + " for specified database: "+dbName);
        BlastDatabase database = null;
        for(BlastDatabase db : DatabaseRegistry.getDatabases()) {
            System.out.println("Detected database: "+db.name);
            if(db.name.equals(dbName)) {
                database = db;
            }
        }
        if(database == null) {
            throw new DatabaseServiceException("Unsupported database, " + options.databaseOption.getValue(), false);
        }
        // Turns the free-text parameters option into a multimap from parameter name to one or more
        // values.
        Multimap<String, String> params = ParameterParser.parse(options.parametersOption.getValue());
        searcher.retrieveHits(input.getQueries(), params, database, program, wrapCallback(input.getCallback()),
                (Integer)options.maxHitsOption.getValue(),
                (Integer)options.maxRetrievedHitsOption.getValue(),
                options.retrieveHitSequencesOption.getValue(),
                options.includeAnnotationsOption.getValue(),
                options.createAlignmentOption.getValue()
        );
    }

    /**
     * This is a hidden integer field that CallbackWrapper writes on every result, so callers can
     * tell which query sequence a hit belongs to.
     */
    public static DocumentField queryIndexField = DocumentField.createIntegerField(
            "queryIndex", "The index in the list of query sequences", "queryIndex");

    private RetrieveCallback wrapCallback(RetrieveCallback callback) {
        return new CallbackWrapper(callback);
    }

    /**
     * Tags each retrieved document with the index of the query it was found for.
     */
    private static class CallbackWrapper extends RetrieveCallback {
        private RetrieveCallback delegate;

        private CallbackWrapper(RetrieveCallback callback) {
            super(callback);
            // The delegate is kept so that tagged documents can be forwarded with add().
            this.delegate = callback;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> insets) {
            // Plain documents are wrapped as annotated ones so that they take the same tagging
            // path as annotated results.
            _add(DocumentUtilities.createAnnotatedPluginDocument(document), insets);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> insets) {
            // Writes the current query counter and saves the document before forwarding it; the
            // tag is the index of the most recent setPropertyFields call.
            document.setHiddenFieldValue(queryIndexField, queryIndex);
            document.save();
            delegate.add(document, insets);
        }

        /**
         * Starts at -1 so the first setPropertyFields call makes it 0 and the third makes it 2.
         * The tag is right only if that call comes once per query, before that query's documents
         * are added.
         */
        private int queryIndex = -1;
        @Override
        public void setPropertyFields(List<DocumentField> fields, DocumentField mainField) {
            super.setPropertyFields(fields, mainField);
            queryIndex++;
        }
    }

    /**
     * The program argument is ignored; every call returns a new options object.
     */
    public Options getSequenceSearchOptions(String program) {
        return new HeadlessBlastOptions();
    }

    public Map<String, String> getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType type) {
        return null;
    }

    public void retrieve(AnnotatedPluginDocument[] hits, RetrieveCallback callback, URN[] urnsToExcludeFromResults) throws DatabaseServiceException {
        // groupByProgram splits the hits so each batch goes to the retriever with its own program.
        // For example, three blastn hits and one blastp hit make two calls.
        for (Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : BlastSequenceSearchService.groupByProgram(hits).entrySet()) {
            AnnotatedPluginDocument[] hitsForProgram = entry.getValue().toArray(new AnnotatedPluginDocument[entry.getValue().size()]);
            searcher.retrieveSequences(entry.getKey(), hitsForProgram, callback, urnsToExcludeFromResults);
        }
    }

    /**
     * Has no body, so a query search returns no results and does not call the callback.
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToExcludeFromResults) throws DatabaseServiceException {
    }

    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public String getUniqueID() {
        return "HeadlessGeneiousBlastService";
    }

    public String getName() {
        return "HeadlessGeneiousBlastService";
    }

    public String getDescription() {
        return "Provides the ability to run BLAST with a headless version of Geneious";
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return null;
    }
}
