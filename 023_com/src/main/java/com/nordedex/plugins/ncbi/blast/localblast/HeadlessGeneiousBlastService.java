/*
 * Runs BLAST searches and hit retrievals for a headless host, finding a program and a database by
 * name and handing the work to a shared DatabaseSearchBase. sequenceSearch accepts only the
 * options object built by getSequenceSearchOptions. It resolves the program from BlastProgram's
 * list and the database from LocalDatabaseRegistry, then searches through a callback wrapper. That
 * wrapper stamps each result with a hidden query index, saves it, and forwards it to the caller's
 * callback. Retrieval of existing hit documents groups them by program before delegating to the
 * same searcher.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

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

import java.util.List;
import java.util.Map;

import unnamed.LocalDatabaseRegistry;

public class HeadlessGeneiousBlastService extends SequenceSearchDatabaseService{

    private DatabaseSearchBase sequenceSearcher = new DatabaseSearchBase(this);

    @Override
    public void sequenceSearch(SequenceSearchInput sequenceSearchInput) throws DatabaseServiceException{
        Options options = sequenceSearchInput.getOptions();
        // Any other Options type is rejected because the fields read below exist only on
        // HeadlessBlastOptions.
        if(!(options instanceof HeadlessBlastOptions)) {
            throw new IllegalArgumentException("Options must retrieved from getSequenceSearchOptions()");
        }
        HeadlessBlastOptions opts = (HeadlessBlastOptions) options;
        BlastProgram selectedProgram = null;
        // The loop does not stop at a match, so if several programs share the requested name the
        // last one wins; no match at all ends in a DatabaseServiceException.
        for (BlastProgram program : BlastProgram.getPrograms()) {
            if(program.programName.equals(sequenceSearchInput.getProgram())) {
                selectedProgram = program;
            }
        }
        if(selectedProgram == null) {
            throw new DatabaseServiceException("Unsupported program, " + sequenceSearchInput.getProgram(), false);
        }
        String databaseOptionValue = opts.databaseOption.getValue();
        System.out.println("Searching " + LocalBlastEnvironment.getFileDatabase().getLocation() + " for specified database: " + databaseOptionValue);
        BlastDatabase database = null;
        // Databases come straight from the registry rather than from a renamed list, so with
        // duplicate names the last one listed is used. Each name seen is printed, which shows why
        // a requested name did not match.
        for (BlastDatabase captionDatabase : LocalDatabaseRegistry.getDatabases()) {
            System.out.println("Detected database: " + captionDatabase.name);
            if(captionDatabase.name.equals(databaseOptionValue)) {
                database = captionDatabase;
            }
        }
        if(database == null) {
            throw new DatabaseServiceException("Unsupported database, " + opts.databaseOption.getValue(), false);
        }
        //noinspection unchecked
        sequenceSearcher.search(sequenceSearchInput.getQueries(), opts.extendedOptions.getValue(), database, selectedProgram, wrapCallback(sequenceSearchInput.getCallback()), opts.maxHits.getValue(), opts.extendRange.getValue(), opts.fullyAnnotateHits.getValue(), opts.filterBasedOnHitOrNot.getValue(), opts.queryCentricOnly.getValue());
    }


    /**
     * Hidden integer field that AnnotatingRetrieveCallback stamps on every result document it
     * passes on.
     */
    public static DocumentField queryIndexField = DocumentField.createIntegerField("queryIndex", "The index in the list of query sequences", "queryIndex");


    private RetrieveCallback wrapCallback(RetrieveCallback callback) {
        return new AnnotatingRetrieveCallback(callback);
    }

    /**
     * Both _add overloads end in the annotated one, so every result, plain or annotated, gets the
     * query index, is saved with it, and only then reaches the wrapped callback.
     */
    private static class AnnotatingRetrieveCallback extends RetrieveCallback {
        private RetrieveCallback callback;
        private AnnotatingRetrieveCallback(RetrieveCallback callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        protected void _add(PluginDocument pluginDocument, Map<String, Object> stringObjectMap) {
            _add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument), stringObjectMap);
        }

        @Override
        protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> stringObjectMap) {
            annotatedPluginDocument.setHiddenFieldValue(queryIndexField, propertyFieldCount);
            annotatedPluginDocument.save();
            callback.add(annotatedPluginDocument, stringObjectMap);
        }

        /**
         * Starts at -1 and rises by one on each setPropertyFields call, so documents added after
         * the first call are stamped 0, after the second 1, and before any call -1.
         */
        private int propertyFieldCount = -1;
        @Override
        public void setPropertyFields(List<DocumentField> documentFields, DocumentField sequenceField) {
            super.setPropertyFields(documentFields, sequenceField);
            propertyFieldCount++;
        }

    }


    @Override
    public Options getSequenceSearchOptions(String prefix) {
        return new HeadlessBlastOptions();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void retrieve(AnnotatedPluginDocument[] annotatedPluginDocuments, RetrieveCallback retrieveCallback, URN[] urns) throws DatabaseServiceException {
        // Documents are split by the program that produced them, so each batch reaches the
        // searcher with a single program.
        for (Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : BlastSequenceSearchService.groupDocumentsByProgram(annotatedPluginDocuments).entrySet()) {
            sequenceSearcher.retrieve(entry.getKey(), entry.getValue().toArray(new AnnotatedPluginDocument[entry.getValue().size()]), retrieveCallback, urns);
        }

    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public void retrieve(Query query, RetrieveCallback retrieveCallback, URN[] urns) throws DatabaseServiceException {

    }

    @Override
    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType sequenceSearchQueryType) {
        return null;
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
