/*
 * Runs BLAST searches against locally installed databases for callers with no user interface, and
 * takes every setting from a HeadlessBlastOptions object. sequenceSearch finds the requested
 * program by name, and finds the database by name among those that BlastDatabaseLister reports. It
 * then builds search arguments through a LocalBlastRetrievalService and passes results through a
 * wrapping callback. That callback stamps each hit document with a hidden index counter, saves it
 * and forwards it to the caller's callback. Document retrieval groups the input documents by
 * program and searches each group separately.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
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
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseLister;
import com.nordedex.plugins.ncbi.blast.server.ServerSearchImplementation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HeadlessGeneiousBlastService extends SequenceSearchDatabaseService {
    /**
     * One searcher, given this service as its owner, serves both sequence searches and document
     * retrieval.
     */
    private LocalBlastRetrievalService searcher = new LocalBlastRetrievalService(this);

    /**
     * Precondition: the options must be the object returned by getSequenceSearchOptions; any other
     * type throws IllegalArgumentException before any lookup is done.
     */
    @Override
    public void sequenceSearch(SequenceSearchInput searchOptions) throws DatabaseServiceException {
        Options options = searchOptions.getOptions();
        if(!(options instanceof HeadlessBlastOptions)) {
            throw new IllegalArgumentException("Options must retrieved from getSequenceSearchOptions()");
        }
        HeadlessBlastOptions blastOptions = (HeadlessBlastOptions)options;
        // A null max-hits value leaves the input's existing limit in place, and getMaxHits later
        // passes that limit to createSearchOptions.
        Integer maxHits = blastOptions.maxHitsOption.getValue();
        if(maxHits != null) {
            searchOptions.setMaxHits(maxHits);
        }
        BlastProgram program = null;
        // Programs are matched on exact programName, and the first match wins; if none matches,
        // the method throws DatabaseServiceException.
        for (BlastProgram blastProgram : BlastProgram.getPrograms()) {
            if(blastProgram.programName.equals(searchOptions.getProgram())) {
                program = blastProgram;
                break;
            }
        }
        if(program == null) {
            throw new DatabaseServiceException("Unsupported program, " + searchOptions.getProgram(), false);
        }
        String databaseName = blastOptions.databaseOption.getValue();
        System.out.println("Searching " + BlastInstallSettings.getInstance().c() + " for specified database: " + databaseName);
        BlastDatabase database = null;
        // Database names are compared with equals and the first match is used; the println calls
        // only write to standard output.
        for (BlastDatabase blastDatabase : BlastDatabaseLister.getLocalDatabases()) {
            System.out.println("Detected database: " + blastDatabase.databaseName);
            if(blastDatabase.databaseName.equals(databaseName)) {
                database = blastDatabase;
                break;
            }
        }
        if(database == null) {
            throw new DatabaseServiceException("Unsupported database, " + blastOptions.databaseOption.getValue(), false);
        }
        // The cast relies on createSearchOptions returning a LocalBlastArguments here; the
        // converted free-text parameters are applied on top of the options it built.
        BlastSearchOptions displayOptions = searcher.getExtendedOptions().createSearchOptions(blastOptions, program, database, searchOptions.getMaxHits(), false);
        ((LocalBlastArguments)displayOptions).setOptions(ServerSearchImplementation.convertParameters(blastOptions.parametersOption.getValue()));
        // Results pass through wrapCallback, so every hit that reaches the caller's callback
        // carries queryIndexField.
        searcher.search(searchOptions.getQueries(), displayOptions, database, program, wrapCallback(searchOptions.getCallback()), blastOptions.searchIntegerOption.getValue(), blastOptions.firstSearchFlagOption.getValue(), blastOptions.secondSearchFlagOption.getValue(), blastOptions.thirdSearchFlagOption.getValue());
    }

    /**
     * Hidden integer field set on each result document, with its value taken from
     * IndexingCallback.hitIndex.
     */
    public static DocumentField queryIndexField = DocumentField.createIntegerField("queryIndex", "The index in the list of query sequences", "queryIndex");

    private RetrieveCallback wrapCallback(RetrieveCallback callback) {
        return new IndexingCallback(callback);
    }

    /**
     * Decorates a callback: plain documents become annotated ones, and each one gets the current
     * index, is saved, and is forwarded to the wrapped callback.
     */
    private static class IndexingCallback extends RetrieveCallback {
        private RetrieveCallback delegate;

        private IndexingCallback(RetrieveCallback callback) {
            super(callback);
            delegate = callback;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            // Wraps the plain document so that both overloads share the stamping path below.
            _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            // The document is saved after the field is set, so the hidden value is stored before
            // the delegate receives it.
            document.setHiddenFieldValue(queryIndexField, hitIndex);
            document.save();
            delegate.add(document, searchResultProperties);
        }

        /**
         * Starts at -1, so the first setPropertyFields call moves it to 0; for example, after two
         * calls any added document is stamped with 1.
         */
        private int hitIndex = -1;
        public void setPropertyFields(List<DocumentField> propertyFields, DocumentField defaultSortField) {
            super.setPropertyFields(propertyFields, defaultSortField);
            hitIndex++;
        }
    }

    @Override
    public Options getSequenceSearchOptions(String program) {
        // The program argument is ignored, and each call returns fresh HeadlessBlastOptions.
        return new HeadlessBlastOptions();
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Each program group is searched in its own searcher call, and urnsToNotRetrieve is passed
        // to every group.
        for (Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : BlastSequenceSearchService.groupByProgram(documents).entrySet()) {
            AnnotatedPluginDocument[] docsToSearch = entry.getValue().toArray(new AnnotatedPluginDocument[entry.getValue().size()]);
            searcher.searchDocuments(entry.getKey(), docsToSearch, callback, urnsToNotRetrieve);
        }
    }

    @Override
    public QueryField[] getSearchFields() {
        // Returns an empty array, so this service offers no query fields.
        return new QueryField[0];
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {

    }

    @Override
    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType queryType) {
        return Collections.emptyMap();
    }

    @Override
    public String getUniqueID() {
        return "HeadlessGeneiousBlastService";
    }

    @Override
    public String getName() {
        return "HeadlessGeneiousBlastService";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to run BLAST with a headless version of Geneious";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return null;
    }
}
