/*
 * Acts as the top-level NCBI database service: the constructor builds one child service for each
 * database that NcbiDatabaseInfo describes, and most calls then fan out over that list. Searches
 * and downloads go through NcbiRetriever objects. When several children are involved,
 * CompositeRetriever runs each one on its own thread and merges their documents, cancellation and
 * progress into the caller's single RetrieveCallback. Retrieval by GenBank URN skips retrievers
 * and starts one DocumentRetriever2 thread per child. The child list is filled once in the
 * constructor and read by the other methods, and the preferences write their values into shared
 * static settings.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SingleIdCollection;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.XmlRetriever;
import com.nordedex.plugins.ncbi.popset.PopSetService;
import com.nordedex.plugins.ncbi.pubmed.NCBIPubmedService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.GenBankDocumentBuilder;

/**
 * BLAST is registered as a child in initialize but is not part of databaseServices, so searches,
 * listeners and retrieval skip it.
 */
public class NCBIServices extends DatabaseService {
    private NcbiBlastServices blastService;
    private LocalBlastServices localBlastService;

    /**
     * Serves both as the display name and, through getUniqueID, as the service ID.
     */
    public String getName() {
        return "NCBI";
    }

    @Override
    public String getServiceTreeLabel(boolean isUpdate, boolean isDatabaseSearch) {
        return getName();
    }

    public String getDescription() {
        return getLocation();
    }

    /**
     * The returned text is an HTML fragment, so the br tags act as line breaks; the program name
     * is filled in on each call.
     */
    public String getHelp() {
        return "NCBI (National Center for Biotechnology Information) provides a range of public databases.<br><br>" +
               "Either select one of the NCBI databases to search it, or use the search box provided here to search the contents of all NCBI databases available in " +
               Program.name() + " (except BLAST).";
    }

    /**
     * Looked up under the NCBI_LOCATION key on every call instead of being stored;
     * NCBIStructureService builds its view links from this value.
     */
    public static String getLocation() {
        return UrlStrings.get().getUrlString("NCBI_LOCATION");
    }

    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcon();
    }

    @Override
    public String getUniqueID() {
        return getName();
    }


    /**
     * Child services in the order the constructor built them; that order decides which service
     * wins in getSearchFields and locateSummaryDocument.
     */
    private ArrayList<NCBIDatabaseService> databaseServices = null;

    /**
     * The cache directory goes to NcbiDatabaseInfo before any names or info are read. A name with
     * no info is logged and skipped, and a category with no case in the switch leaves dbService
     * null, so nothing is added; the list can therefore end up empty.
     */
    public NCBIServices(File cacheDir) {
        NcbiDatabaseInfo.setCacheDir(cacheDir);
        String[] dbNames = NcbiDatabaseInfo.getDatabaseNames();
        databaseServices = new ArrayList<NCBIDatabaseService>();
        blastService = new NcbiBlastServices(cacheDir);
        localBlastService = new LocalBlastServices();
        for (String dbName : dbNames) {
            Logs.fine("Database " + dbName);
            NcbiDatabaseInfo.DatabaseInfo dbInfo = NcbiDatabaseInfo.getDatabase(dbName);
            if (dbInfo != null) {
                NCBIDatabaseService dbService = null;
                switch(dbInfo.category) {
                    case GENBANK:
                        // The last argument is true only for the database whose code is "gbc".
                        dbService = new NCBIGenBankService(dbName, dbInfo.code, true, dbInfo.code.equals("gbc"));
                        break;
                    case PUBMED:
                        dbService = new NCBIPubmedService();
                        break;
                    case GENOME:
                        dbService = new NCBIGenomeService(dbName);
                        break;
                    case GENE:
                        dbService = new NCBIGeneService(dbName);
                        break;
                    case TAXONOMY:
                        dbService = new NCBITaxonomyService();
                        break;
                    case POPSET:
                        dbService = new PopSetService(dbName, dbInfo.code);
                        break;
                    case STRUCTURE:
                        dbService = new NCBIStructureService();
                        break;
                    case SNP:
                        dbService = new NCBIsnpService();
                        break;
                }
                if (dbService != null) databaseServices.add(dbService);
            } else {
                Logs.fine("Can't handle database:" + dbName);
            }
        }
    }

    /**
     * Each database child is announced before BLAST. The service is marked unavailable when there
     * is no database child, even though BLAST has already been added; the local BLAST service is
     * not announced here.
     */
    public void initialize(GeneiousServiceListener listener) {
        for (NCBIDatabaseService service : databaseServices) {
            listener.childServiceAdded(service);
        }
        listener.childServiceAdded(blastService);
        if (databaseServices.size() == 0) {
            listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
        }
    }

    private QueryField[] searchFieldsCache = null;

    /**
     * Built on the first call as the union of all children's fields, keeping the first field met
     * for each code and dropping later ones with the same code. Later calls return the same array,
     * so the children are read only once.
     */
    public QueryField[] getSearchFields() {
        if (searchFieldsCache == null) {
            List<QueryField> allFields = new ArrayList<QueryField>();
            HashSet<String> names = new HashSet<String>();
            for (NCBIDatabaseService service : databaseServices) {
                for (QueryField field : service.getSearchFields()) {
                    if (!names.contains(field.field.getCode())) {
                        allFields.add(field);
                        names.add(field.field.getCode());
                    }
                }
            }
            searchFieldsCache = allFields.toArray(new QueryField[allFields.size()]);
        }
        return searchFieldsCache;
    }

    /**
     * Listeners go to each database child but not to BLAST; removal mirrors this, so a remove must
     * use the same listener object that was added.
     */
    @Override
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        for (NCBIDatabaseService service : databaseServices) {
            service.addDatabaseServiceListener(listener);
        }
    }

    @Override
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        for (NCBIDatabaseService service : databaseServices) {
            service.removeDatabaseServiceListener(listener);
        }
    }

    /**
     * Runs several retrievers at once against one caller callback, so the caller sees a single
     * stream of documents and one combined progress figure.
     */
    private static class CompositeRetriever implements NcbiRetriever {
        private NcbiRetriever[] retrievers;

        CompositeRetriever(NcbiRetriever[] retrievers) {
            this.retrievers = retrievers;
        }

        /**
         * Stores the retriever's DatabaseServiceException in exception instead of letting it end
         * the thread, so retrieve2 can rethrow it after join, which makes the field visible to the
         * joining thread. Unchecked exceptions are not caught here and are never recorded in
         * exception.
         */
        private static class RetrieveRunnable implements Runnable {
            private NcbiRetriever retriever;
            private RetrieveCallback callback;
            public DatabaseServiceException exception = null;
            private URN[] urns;

            RetrieveRunnable(NcbiRetriever retriever, RetrieveCallback callback, URN[] urns) {
                this.retriever = retriever;
                this.callback = callback;
                this.urns = urns;
            }

            public void run() {
                try {
                    retriever.retrieve2(callback, urns);
                } catch (DatabaseServiceException e) {
                    exception = e;
                }
            }
        }

        /**
         * Adds the entries that are zero or more, leaving out the -1 that marks a retriever with
         * nothing reported; a zero or empty total becomes -1. For example, {-1, 5, 3} gives 8,
         * while {-1, -1} and {0, 0} both give -1.
         */
        long sumValues(long[] values) {
            long sum = 0L;
            for(long value : values) {
                if(value >= 0) sum+=value;
            }
            return sum > 0 ? sum : -1;
        }

        /**
         * One instance per child retriever. All instances share the cancelled flag and the
         * statusCounts table, and index is the column this retriever writes. The shared flag
         * doubles as the lock, so calls into delegate from different threads never overlap.
         */
        private class ProgressCallback extends RetrieveCallback {
            final AtomicBoolean cancelled;
            RetrieveCallback delegate;
            long[][] statusCounts;
            int index;

            ProgressCallback(RetrieveCallback delegate, AtomicBoolean cancelled, long[][] statusCounts, int index) {
                this.delegate = delegate;
                this.cancelled = cancelled;
                this.index = index;
                this.statusCounts = statusCounts;
            }

            /**
             * Once any delegate.add returns true the flag is set, and from then on documents from
             * every retriever are dropped.
             */
            protected void _add(AnnotatedPluginDocument annotatedDoc, Map<String, Object> searchResultProperties) {
                synchronized (cancelled) {
                    if (!cancelled.get()) {
                        boolean shouldCancel = delegate.add(annotatedDoc, searchResultProperties);
                        if (shouldCancel) {
                            cancelled.set(true);
                        }
                    }
                }
            }

            /**
             * Read without the lock; AtomicBoolean makes the latest set visible, so each retriever
             * sees a cancel caused by any other.
             */
            protected boolean _isCanceled() {
                return cancelled.get();
            }

            /**
             * Property fields are not passed on to delegate; with assertions enabled, any call
             * fails here.
             */
            public void setPropertyFields(List<DocumentField> fields, DocumentField labelField) {
                assert false;
            }

            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                synchronized (cancelled) {
                    if (!cancelled.get()) {
                        boolean shouldCancel = delegate.add(document, searchResultProperties);
                        if (shouldCancel) {
                            cancelled.set(true);
                        }
                    }
                }
            }

            /**
             * Rows hold total, added, removed and an indeterminate flag. This retriever updates
             * its own column, then the delegate gets sums over all columns, with no message and
             * progress -1. For example, totals {10, -1} and added {4, -1} report total 10 and
             * added 4. The combined status is indeterminate if any retriever reported it so, and a
             * true return from setStatus cancels every retriever.
             */
            @Override
            protected void _setStatus(String message, long total, boolean isIndeterminate, long progress, long added, long removed) {
                synchronized (cancelled) {
                    statusCounts[0][index] = total;
                    statusCounts[1][index] = added;
                    statusCounts[2][index] = removed;
                    statusCounts[3][index] = isIndeterminate ? 1 : 0;
                    boolean shouldCancel = delegate.setStatus(
                            null,
                            sumValues(statusCounts[0]),
                            sumValues(statusCounts[3]) > 0,
                            -1,
                            sumValues(statusCounts[1]),
                            sumValues(statusCounts[2]));
                    if(shouldCancel) cancelled.set(true);
                }
            }

            /**
             * Warnings go straight through, without the lock or the cancel check.
             */
            @Override
            public void issueWarning(String warningHeading, String warningBody) {
                delegate.issueWarning(warningHeading, warningBody);
            }
        }

        /**
         * Starts one thread per retriever, waits for all of them, then throws the first stored
         * exception in retriever order, so a failure surfaces only after every thread has
         * finished. If the waiting thread is interrupted, the interruption is wrapped and thrown
         * at once, without waiting for the remaining threads.
         */
        public void retrieve2(RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
            ArrayList<RetrieveRunnable> runnables = new ArrayList<RetrieveRunnable>();
            ArrayList<Thread> threads = new ArrayList<Thread>();
            AtomicBoolean cancelled = new AtomicBoolean(false);
            // Every cell starts at -1, so sumValues leaves out the columns of retrievers that have
            // not reported yet.
            long[][] statusCounts = new long[4][retrievers.length];
            for(long[] statuses : statusCounts) {
                for(int i=0; i<statuses.length; i++) {
                    statuses[i]=-1;
                }
            }
            int i=0;
            for (NcbiRetriever retriever : retrievers) {
                // i is this retriever's column in statusCounts, matching its position in
                // retrievers.
                RetrieveCallback progressCallback = new ProgressCallback(callback, cancelled, statusCounts, i);
                i++;
                RetrieveRunnable retrieveTask = new RetrieveRunnable(retriever, progressCallback, urns);
                runnables.add(retrieveTask);
                Thread retrieveThread = new Thread(retrieveTask, "NCBI callback retrieve");
                threads.add(retrieveThread);
                retrieveThread.start();
            }
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }
            for (RetrieveRunnable runnable : runnables) {
                if (runnable.exception != null) throw runnable.exception;
            }
        }
    }

    /**
     * A query search runs on the children chosen in createRetrieverForQuery, all under one
     * CompositeRetriever.
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        NcbiRetriever retriever = createRetrieverForQuery(query);
        retriever.retrieve2(callback, urns);
    }

    public NcbiRetriever createRetrieverForQuery(Query query) {
        List<NcbiRetriever> retrievers = new ArrayList<NcbiRetriever>();
        for (DatabaseService service : databaseServices) {
            // Outside the pro version a child is used only if its isProOnly() returns true; in the
            // pro version every child is used.
            if (!License.isProVersion() && !service.isProOnly()) continue;
            retrievers.add(NcbiRetriever.FACTORY.createForQuery(service, query));
        }
        // Always wraps the list, even with zero or one retriever; with zero, retrieve2 starts no
        // threads and returns at once.
        return new CompositeRetriever(retrievers.toArray(new NcbiRetriever[retrievers.size()]));
    }

    /**
     * Documents are first grouped by their source service in createRetrieverForDocuments, which
     * can throw before any download starts.
     */
    @Override
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urn) throws DatabaseServiceException {
        NcbiRetriever retriever = createRetrieverForDocuments(documents);
        retriever.retrieve2(callback, urn);
    }

    /**
     * Only URNs whose assigner is "genbank" contribute IDs; all others are ignored. Every database
     * child then gets the same ID list and its own thread.
     */
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        List<String> ids = new ArrayList<String>();
        for (URN urn : urns) {
            if (urn.assigner.equals("genbank")) {
                ids.add(urn.element);
            }
        }

        List<RetrieverThread> threads = new ArrayList<RetrieverThread>();
        for (NCBIDatabaseService service : databaseServices) {
            String fullName = service.getUniqueID();
            // Expects each child ID to start with "NCBI_"; for example, "NCBI_structure" becomes
            // "structure".
            String ncbiName = fullName.substring("NCBI_".length());
            // These three IDs end in a four-character suffix that is cut off:
            // "NCBI_nucleotide_gbc" gives "nucleotide_gbc", then "nucleotide".
            if(fullName.equals("NCBI_nucleotide_gbc")||fullName.equals("NCBI_protein_gpc")||fullName.equals("NCBI_popset_gpc")) {
                ncbiName = ncbiName.substring(0, ncbiName.length()-4);
            }
            SingleIdCollection collection = new SingleIdCollection(ids);
            // Names that contain "protein" use the "gp" format and all others use "gb". Each
            // record is parsed by a GenBankDocumentBuilder that writes straight to callback.
            DocumentFetcher documentFetcher = new DocumentFetcher(callback, ncbiName, false, ncbiName.contains("protein") ? "gp" : "gb") {
                @Override
                protected NcbiFilteredSaxHandler createElementHandler(RetrieveCallback callback, IdBatch batch) {
                    return new GenBankDocumentBuilder("GB", callback);
                }
            };
            // No URNs are passed here; the IDs come only from collection.
            DocumentRetriever2 retriever = new DocumentRetriever2(collection, documentFetcher, new URN[0]);
            RetrieverThread thread = new RetrieverThread(retriever);
            threads.add(thread);
            thread.start();
        }
        // The error check runs as each thread is joined, so an earlier thread's error is thrown
        // before later threads are waited for.
        for (RetrieverThread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
            if (thread.error != null) {
                throw thread.error;
            }
        }
    }

    /**
     * Keeps the DatabaseServiceException from retrieveAll in error so that the joining thread can
     * rethrow it.
     */
    private static class RetrieverThread extends Thread {
        private final DocumentRetriever2 documentRetriever;
        private DatabaseServiceException error = null;

        RetrieverThread(DocumentRetriever2 documentRetriever) {
            this.documentRetriever = documentRetriever;
        }

        public void run() {
            try {
                documentRetriever.retrieveAll();
            } catch (DatabaseServiceException e) {
                error = e;
            }
        }
    }

    @SuppressWarnings({
                              "unchecked"
                      })
    public NcbiRetriever createRetrieverForDocuments(AnnotatedPluginDocument[] documents) throws DatabaseServiceException {
        List<NcbiRetriever> retrievers = new ArrayList<NcbiRetriever>();
        String message = "";
        Map<String, List<AnnotatedPluginDocument>> docsByService = new HashMap<String, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pdoc = document.getDocumentOrNull();
            // A combined alignment-and-sequence document is grouped by its sequence part.
            if (pdoc instanceof CombinedAlignmentAndSequenceDocument) {
                pdoc = ((CombinedAlignmentAndSequenceDocument) pdoc).getSequenceDocument();
            }
            if (pdoc instanceof KnowsSourceSummaryDocument) {
                KnowsSourceSummaryDocument summaryDoc = (KnowsSourceSummaryDocument) pdoc;
                List<AnnotatedPluginDocument> docs = docsByService.get(summaryDoc.getSourceID());
                if (docs == null) {
                    docs = new ArrayList<AnnotatedPluginDocument>();
                    docsByService.put(summaryDoc.getSourceID(), docs);
                }
                docs.add(document);
            }
        }
        for (Map.Entry<String, List<AnnotatedPluginDocument>> entry : docsByService.entrySet()) {
            List<AnnotatedPluginDocument> docs = docsByService.get(entry.getKey());
            if (docs.size() == 0) continue;
            AnnotatedPluginDocument[] docsArray = docs.toArray(new AnnotatedPluginDocument[docs.size()]);
            // The group key is used as a service ID; a null lookup means the service is not
            // loaded.
            DatabaseService service = (DatabaseService) PluginUtilities.getGeneiousService(entry.getKey());
            if (service == null) {
                message += "The following documents could not be downloaded because the " + entry.getKey() + " service is unavailable.\n";
                for (AnnotatedPluginDocument document : entry.getValue()) {
                    message += "\t* " + document.getName() + '\n';
                }
                message += "\n\n";
                continue;
            }
            // When the factory returns null, that group is dropped without adding anything to
            // message.
            NcbiRetriever retriever = NcbiRetriever.FACTORY.createForDocuments(service, docsArray);
            if (retriever != null) {
                retrievers.add(retriever);
            }
        }
        if (!message.equals("")) {
            if (retrievers.size() > 0) {
                Dialogs.showMessageDialog(message, "Download Failed");
            } else {
                throw new DatabaseServiceException(message, false);
            }
        }
        if (retrievers.size() == 1) {
            return retrievers.get(0);
        }
        if (retrievers.size() > 0) {
            return new CompositeRetriever(retrievers.toArray(new NcbiRetriever[retrievers.size()]));
        } else {
            // Reached with no retrievers and an empty message, for example when no document knew
            // its source, so nothing follows the colon.
            throw new DatabaseServiceException("Could not identify the service(s) to download these summary documents from: " + message, false);
        }
    }

    /**
     * Children are asked in order, and the first result of zero or more wins; an
     * UnsupportedOperationException counts as a miss. A return of -1 means no child located the
     * document.
     */
    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] downloadedDocuments) {
        for (NCBIDatabaseService service : databaseServices) {
            try {
                int res = service.locateSummaryDocument(doc, downloadedDocuments);
                if (res < 0) continue;
                return res;
            } catch (UnsupportedOperationException e) {
                // do nothing
            }
        }
        return -1;
    }

    public GeneiousPreferences getPreferences() {
        return preferences;
    }

    /**
     * Defaults are read each time getPreferences is called, so the interval and name field shown
     * are the current shared values.
     */
    private GeneiousPreferences preferences = new GeneiousPreferences() {
        public GeneiousPreference[] getPreferences() {
            return new GeneiousPreference[]{
                    new GeneiousStringPreference("minimumRequestInterval", "Minimum time between requests to server (sec):", Integer.toString(XmlRetriever.remoteRetriever.getMinimumRequestInterval())),
                    NcbiBlastServices.blastLocationPreference,
                    new GeneiousComboBoxPreference("fieldForName", "Genbank field to use as document name:", NameField.toStrings(), NameField.getNameField().toString())
            };
        }

        // Each key is checked by its own if. A non-null return is an error text for the user; null
        // means the value was accepted or the key is unknown.
        public String setValue(String key, String value) {
            if (key.equals("minimumRequestInterval")) {
                try {
                    int interval = Integer.parseInt(value);
                    // Values under 3 are refused: "2" returns the message, while "5" is applied.
                    if (interval < 3) {
                        return "Minimum time between requests must be at least 3 seconds";
                    }
                    XmlRetriever.remoteRetriever.setMinimumRequestInterval(interval);
                } catch (NumberFormatException e) {
                    return e.getMessage();
                }
            }
            if (key.equals("NcbiBlastDatabaseLocation")) {
                try {
                    // Only the URL syntax is checked; the server is not contacted before
                    // setBlastUrl.
                    new URL(value);
                    NcbiBlastServices.setBlastUrl(value);
                } catch (MalformedURLException e) {
                    return "Could not find BLAST databases at " + value;
                }
            }
            if (key.equals("fieldForName")) {
                NameField field = NameField.fromName(value);
                if (field == null) {
                    return "Field to use for name is not recognized";
                } else {
                    NameField.setNameField(field);
                }
            }
            return null;
        }

        // Boolean values are accepted and ignored.
        public String setValue(String key, boolean value) {return null;}
    };

    /**
     * Builds a new instance only when the field is null; the constructor has already set one.
     */
    public LocalBlastServices getLocalBlastServices() {
        if (localBlastService == null) {
            localBlastService = new LocalBlastServices();
        }
        return localBlastService;
    }

}
