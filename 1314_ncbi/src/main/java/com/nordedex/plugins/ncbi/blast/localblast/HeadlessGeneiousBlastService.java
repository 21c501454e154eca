/*
 * Sequence-search service that runs local BLAST without the GUI. sequenceSearch accepts only the
 * options from getSequenceSearchOptions, resolves the program by name and the database by name
 * from LocalDatabaseRegistry, builds a search through the SearchRunner's engine, adds extended
 * parameters, and runs it with a callback that stamps each result with a hidden query index.
 * retrieve groups result documents by program and has the runner retrieve each group. Browsing by
 * query is accepted but does nothing, the search-field array is empty, and the program listing is
 * null.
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
import com.nordedex.plugins.ncbi.blast.BlastSearch;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseRegistry;
import com.nordedex.plugins.ncbi.blast.server.ServerRequestBuilder;

import java.util.List;
import java.util.Map;

public class HeadlessGeneiousBlastService extends SequenceSearchDatabaseService {

    /**
     * One runner, built with this service, serves both searching and retrieval.
     */
    private SearchRunner runner = new SearchRunner(this);

    @Override
    public void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException {
        Options options = input.getOptions();
        // Only getSequenceSearchOptions makes HeadlessBlastOptions, whose fields are read below.
        if(!(options instanceof HeadlessBlastOptions)) {
            throw new IllegalArgumentException("Options must retrieved from getSequenceSearchOptions()");
        }
        HeadlessBlastOptions blastOptions = (HeadlessBlastOptions)options;

        // A null limit leaves the input's own max hits unchanged.
        Integer hitLimit = (Integer)blastOptions.queryLimitOption.getValue();
        if(hitLimit != null) {
            input.setMaxHits(hitLimit);
        }

        BlastProgram program = null;
        // The loop does not break, so if two programs share a name the last one wins.
        for(BlastProgram p : BlastProgram.getPrograms()) {
            if(p.programName.equals(input.getProgram())) {
                program = p;
            }
        }
        if(program == null) {
            throw new DatabaseServiceException("Unsupported program, " + input.getProgram(), false);
        }

        // The database is chosen by name through the options
        String databaseName = (String)blastOptions.databaseOption.getValue();
        // Prints the install location and every detected database name to standard output, which
        // shows why a name failed to match.
        System.out.println("Searching " + BlastInstall.getInstance().getLocation() + " for specified database: " + databaseName);
        BlastDatabase database = null;
        for (BlastDatabase db : LocalDatabaseRegistry.getDatabases()) {
            System.out.println("Detected database: " + db.name);
            // Exact, case-sensitive name match; as with programs, the last match wins.
            if (db.name.equals(databaseName)) {
                database = db;
            }
        }
        if(database == null) {
            throw new DatabaseServiceException("Unsupported database, " + blastOptions.databaseOption.getValue(), false);
        }

        // Gets input.getMaxHits(), which already holds the hit limit if one was set.
        BlastSearch search = runner.getRunner().createSearch(
                blastOptions,
                program, database, input.getMaxHits(), false);

       ((BlastCommandBuilder)search).setExtendedOptions(ServerRequestBuilder.toExtendedOptions((Map) blastOptions.parametersOption.getValue()));

        // The maxHits argument here comes from maxHitsOption, apart from the limit given to
        // createSearch; each option value is unboxed, so a null one throws NullPointerException.
        runner.runSearch(
                input.getQueries(),
                search,
                database,
                program,
                wrapCallback(input.getCallback()),
                ((Integer)blastOptions.maxHitsOption.getValue()).intValue(),
                ((Boolean)blastOptions.urlIncludesDescriptionOption.getValue()).booleanValue(),
                ((Boolean)blastOptions.additionalPageOption.getValue()).booleanValue(),
                ((Boolean)blastOptions.maskLowercaseOption.getValue()).booleanValue());
    }

    /**
     * The hidden integer field that QueryIndexCallback writes on every result document.
     */
    public static DocumentField QUERY_INDEX_FIELD = DocumentField.createIntegerField("queryIndex",
            "The index in the list of query sequences", "queryIndex");


    /**
     * Adds a field to the document properties that describes the index of the query in the query list
     *
     * @param callback The callback that need the query index field added to it
     */
    private RetrieveCallback wrapCallback(RetrieveCallback callback) {
        return new QueryIndexCallback(callback);
    }

    /**
     * Counter starts at -1 and goes up once per setPropertyFields call, so results after the first
     * call get 0, after the second 1, and results added before any call get -1.
     */
    private static class QueryIndexCallback extends RetrieveCallback {
        private RetrieveCallback delegate;
        private QueryIndexCallback(RetrieveCallback callback) {
            super(callback);
            this.delegate = callback;
        }

        protected void _add(PluginDocument document, Map<String, Object> properties) {
            // A plain document is wrapped as an annotated document so the hidden field can be set
            // on it.
            _add(DocumentUtilities.createAnnotatedPluginDocument(document), properties);
        }

        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            // The field is set and saved before the document is passed on through the delegate's
            // public add.
            document.setHiddenFieldValue(QUERY_INDEX_FIELD, queryIndex);
            document.save();
            delegate.add(document, properties);
        }

        private int queryIndex = -1;

        @Override
        public void setPropertyFields(List<DocumentField> fields, DocumentField indexField) {
            super.setPropertyFields(fields, indexField);
            // The increment happens after the superclass records the fields, so results added from
            // then on carry the new index.
            queryIndex++;
        }
    }

    public Options getSequenceSearchOptions(String programName) {
        return new HeadlessBlastOptions();
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] searchResults, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // Results from different programs are retrieved in separate batches with the same callback
        // and URNs.
        for(Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : BlastSequenceSearchService.groupByProgram(searchResults).entrySet()) {
            AnnotatedPluginDocument[] docs = entry.getValue().toArray(new AnnotatedPluginDocument[entry.getValue().size()]);
            runner.retrieveDocuments(entry.getKey(), docs, callback, urns);
        }
    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // No browse allowed
    }

    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType type) {
        return null;  // Not supported
    }

    @Override
    public String getUniqueID() {
        return "HeadlessGeneiousBlastService";
    }

    @Override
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
