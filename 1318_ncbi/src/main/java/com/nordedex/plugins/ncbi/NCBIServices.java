/*
 * Acts as the top-level NCBI database service. The constructor reads database names from
 * NCBIProperties and builds one child NCBIDatabaseService for each recognised category. initialize
 * then announces those children, the NCBI BLAST service and, later, server BLAST services to the
 * listener. Queries and summary-document downloads are spread over the children through
 * MultiServiceRetriever, which runs one thread per child and passes their results and progress
 * through a shared lock into the caller's callback. URN retrieval runs one GenBank batch download
 * per child, each on its own thread. Preferences for the BLAST location, the GenBank name field
 * and the NCBI API key are applied through an anonymous GeneiousPreferences, whose setValue
 * methods push values into static settings.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousCheckBoxPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousComboBoxPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousDependentPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousStringPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.ncbi.blast.ncbiblast.alternativeblast.AlternativeBlastServices;
import com.nordedex.plugins.ncbi.blast.server.GeneiousServerBlastSuperService;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.plugins.ncbi.documents.importer.GenBankRecordHandler;
import com.nordedex.plugins.ncbi.genome.NCBIGenomeService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractNcbiRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentBatchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListSource;
import com.nordedex.plugins.ncbi.popset.PopSetService;
import com.nordedex.plugins.ncbi.pubmed.NCBIPubmedService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * NCBI database service
 *
 */
public class NCBIServices extends DatabaseService {

    /**
     * Preference key whose value is the current BLAST database location
     */
    public static final String DATABASE_LOCATION_KEY = "NcbiBlastDatabaseLocation2";

    /**
     * Preference key whose value indicates whether default BLAST database location
     * is currently being used
     */
    public static final String USE_DEFAULT_LOCATION_KEY = "UseDefaultNcbiBlastDatabaseLocation2";
    /**
     * Created in the constructor. initialize registers it as a child service after all the
     * database children.
     */
    private NcbiBlastServices blastServices;
    /**
     * Set in the constructor. getLocalBlastServices creates a new one only while this field is
     * null.
     */
    private LocalBlastServices localBlastServices;

    /**
     * Serves both as the display name and, through getUniqueID, as the service identifier, so
     * changing it also changes the ID.
     */
    public static final String NCBI_SERVICE_NAME = "NCBI";

    @Override
    public String getName() {
        return NCBI_SERVICE_NAME;
    }

    /**
     * Ignores both flags and always shows the plain service name.
     */
    public String getServiceTreeLabel(boolean grouped, boolean top) {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "A collection of NCBI Services";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelp() {
        // Program.name() is evaluated on each call, so the application's current name is put into
        // the text.
        return "NCBI (National Center for Biotechnology Information) provides a range of public databases.<br><br>" +
                "Either select one of the NCBI databases to search it, or use the search box provided here to search the contents of all NCBI databases available in " +
                Program.name() + " (except BLAST).";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    /**
     * Primary ID for the service
     */
    @Override
    public String getUniqueID() {
        // Same value as getName, so the ID is "NCBI". The child IDs handled in retrieve(URN[]) are
        // expected to start with "NCBI_".
        return getName();
    }

    /**
     * Filled once in the constructor and not reassigned in the code shown. Search fields,
     * listeners, record counts, queries, URN retrieval and summary lookup all iterate over it in
     * insertion order.
     */
    private ArrayList<NCBIDatabaseService> databaseServices = null;

    /**
     * Return a list of all services that represent NCBI databases.
     * (Does not include BLAST)
     *
     * @return An assigned list of database services.
     */
    private List<NCBIDatabaseService> getDatabaseServices() {
        // The assert fires only when assertions are enabled. The constructor always assigns the
        // list, so the assert holds on any constructed instance.
        assert (databaseServices != null);
        return databaseServices;
    }

    public NCBIServices(File pluginUserDirectory) {
        // The properties directory must be set before any database names or DatabaseInfo are read
        // from NCBIProperties below.
        NCBIProperties.setPropertiesDirectory(pluginUserDirectory);

        String[] names = NCBIProperties.getDatabaseNames();
        databaseServices = new ArrayList<NCBIDatabaseService>();
        blastServices = new NcbiBlastServices(pluginUserDirectory);
        localBlastServices = new LocalBlastServices();
        alternativeBlastServices = new AlternativeBlastServices(pluginUserDirectory);

        // Each configured name yields at most one child. A name with no DatabaseInfo goes to the
        // else branch, and a category the switch does not list leaves serv null; in both cases no
        // service is added.
        for (String name : names) {
            com.nordedex.geneious.common.b.b.b("Database " + name);
            NCBIProperties.DatabaseInfo dbInfo = NCBIProperties.getDatabaseInfo(name);
            if (dbInfo != null) {
                NCBIDatabaseService serv = null;
                switch (dbInfo.category) {
                    case GENBANK:
                        // The GenBank entry whose short name is "gbc" is also stored in the static
                        // GenBankRecordHandler.geneiousService. If several entries had that short
                        // name, the last one in name order would be stored.
                        boolean gbc = dbInfo.shortName.equals("gbc");
                        serv = new NCBIGenBankService(name, dbInfo.shortName, true);
                        if (gbc) GenBankRecordHandler.geneiousService = serv;
                        break;
                    case PUBMED:
                        serv = new NCBIPubmedService();
                        break;
                    case GENOME:
                        serv = new NCBIGenomeService(name);
                        break;
                    case GENE:
                        serv = new NCBIGeneService(name);
                        break;
                    case TAXONOMY:
                        serv = new NCBITaxonomyService();
                        break;
                    case POPSET:
                        serv = new PopSetService(name, dbInfo.shortName);
                        break;
                    case STRUCTURE:
                        serv = new NCBIStructureService();
                        break;
                    default:
                        break;
                }

                if (serv != null) {
                    databaseServices.add(serv);
                }
            } else {
                com.nordedex.geneious.common.b.b.b("Can't handle database:" + name);
            }
        }
    }

    /**
     * Must run after the constructor. Children are announced in list order, then the NCBI BLAST
     * service, then the server listener is registered. With no database children the status
     * becomes UNAVAILABLE, but BLAST is still added. The local and alternative BLAST services are
     * not announced here.
     */
    public void initialize(final GeneiousServiceListener listener) {
        for (NCBIDatabaseService serv : databaseServices) {
            listener.childServiceAdded(serv);
        }

        listener.childServiceAdded(blastServices);

        if (databaseServices.size() == 0) {
            listener.statusChanged(ServiceStatus.UNAVAILABLE);
        }
        addServerListener(listener);
    }

    /**
     * Maps each server connection to the BLAST super service created for it, so that loggedOut can
     * find the service to shut down and remove.
     */
    private Map<GeneiousServerService, GeneiousServerBlastSuperService> serverSuperServices = new HashMap<GeneiousServerService, GeneiousServerBlastSuperService>();

    private void addServerListener(final GeneiousServiceListener listener) {
        GeneiousServerService.registerGeneiousServerListener(new GeneiousServerService.GeneiousServerListener() {
            public void loggedIn(GeneiousServerService db, String username) {
                // The new service is built first only to obtain its unique ID. If a child with
                // that ID already exists, that child is refreshed and this instance is dropped
                // without being announced or put in the map.
                GeneiousServerBlastSuperService service = new GeneiousServerBlastSuperService(db, false);
                for (GeneiousService service1 : getChildServices()) {
                    if (service1.getUniqueID().equals(service.getUniqueID())) {
                        ((GeneiousServerBlastSuperService) service1).refresh();
                        return;
                    }
                }
                listener.childServiceAdded(service);
                serverSuperServices.put(db, service);
            }

            public void loggedOut(GeneiousServerService db) {
                // A server that never got a service through this map is ignored.
                GeneiousServerBlastSuperService service = serverSuperServices.get(db);
                if (service != null) {
                    service.shutdown();
                    listener.childServiceRemoved(service);
                }
            }

            public void initialized(GeneiousServerService service) {
                // Uses the same listener captured when initialize ran.
                addServerService(service, listener);
            }
        });
    }

    private void addServerService(GeneiousServerService serverService, GeneiousServiceListener listener) {
        // Built with true here, whereas loggedIn passes false.
        GeneiousServerBlastSuperService service = new GeneiousServerBlastSuperService(serverService, true);
        boolean alreadyAdded = false;
        // Duplicates are detected by comparing unique IDs with the current child services. A
        // server already added on login is therefore not added a second time.
        for (GeneiousService alreadyAddedService : getChildServices()) {
            if (alreadyAddedService.getUniqueID().equals(service.getUniqueID())) {
                alreadyAdded = true;
                break;
            }
        }
        if (!alreadyAdded) {
            listener.childServiceAdded(service);
            serverSuperServices.put(serverService, service);
        } else {
            com.nordedex.geneious.common.b.b.c("Already added super service " + service.getName() + ", preferences probably set to log in on startup");
        }
    }


    /**
     * Cache for getSearchFields, built on the first call and not rebuilt afterwards.
     */
    private QueryField[] searchFields = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryField[] getSearchFields() {
        // Merges the children's fields in list order and keeps only the first field seen for each
        // field code. For example, if the first and second children both offer a field with code
        // "A", only the first child's QueryField is kept.
        if (searchFields == null) {
            List<QueryField> qfs = new ArrayList<QueryField>();
            Set<String> ids = new HashSet<String>();

            for (DatabaseService dbs : databaseServices) {
                QueryField[] dbsfields = ((DatabaseService) dbs).getSearchFields();
                for (QueryField f : dbsfields) {
                    if (!ids.contains(f.field.getCode())) {
                        qfs.add(f);
                        ids.add(f.field.getCode());
                    }
                }
            }

            searchFields = qfs.toArray(new QueryField[qfs.size()]);
        }

        return searchFields;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        // The same listener is attached to every child, so it receives events from each database.
        // It has to be removed through removeDatabaseServiceListener to detach it from all of
        // them.
        for (DatabaseService service : databaseServices) {
            ((DatabaseService) service).addDatabaseServiceListener(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        for (DatabaseService service : databaseServices)
            ((DatabaseService) service).removeDatabaseServiceListener(listener);
    }

    /**
     * Returns the sum of the record counts of all database services.
     *
     * @return total number of records
     */
    public long getTotalDatabaseSize() {
        // Adds each child's getRecordCount after casting it to NCBIDatabaseService. For example,
        // children with 100 and 250 records give 350.
        long count = 0;
        for (DatabaseService service : getDatabaseServices()) {
            count += ((NCBIDatabaseService) service).getRecordCount();
        }

        return count;
    }

    /**
     * A RetrieverAction that runs a number of other RetrieverActions in parallel and
     * passes the results through to the caller callback
     *
     */
    private static class MultiServiceRetriever implements RetrieveAction {
        /**
         * One sub-action per service. retrieve2 runs all of them concurrently and they share one
         * cancel flag.
         */
        private RetrieveAction[] retrievers;

        MultiServiceRetriever(RetrieveAction[] retrievers) {
            this.retrievers = retrievers;
        }

        /**
         * The combined size is not computed.
         * @return -1
         */
        public long getSize() {
            // Always -1, meaning unknown, whatever sizes the sub-actions report.
            return -1;
        }

        /**
         * Runnable wrapper that lets retrieve2 run a sub-action on its own thread and afterwards
         * inspect any exception it recorded.
         */
        private static class RetrieveTask implements Runnable {
            private RetrieveAction retriever;
            private RetrieveCallback callback;
            private URN[] urns;
            /**
             * Written by the worker thread and read by retrieve2 only after Thread.join, and join
             * makes the write visible to the reader.
             */
            public DatabaseServiceException exception = null;

            RetrieveTask(RetrieveAction retriever, RetrieveCallback callback, URN[] urns) {
                this.retriever = retriever;
                this.callback = callback;
                this.urns = urns;
            }

            /**
             * Do the actual retrieve and catch and save any exception
             */
            public void run() {
                // Only DatabaseServiceException is caught. An unchecked exception ends the thread
                // without being recorded in this field.
                try {
                    retriever.retrieve2(callback, urns);
                } catch (DatabaseServiceException e) {
                    exception = e;
                }
            }
        }

        /**
         * Adds only non-negative entries, so -1 counts as "not reported", and a total of 0 is
         * turned into -1 (unknown). For example, {5, -1, 3} gives 8, {-1, -1} gives -1, and {0, 0}
         * also gives -1.
         */
        long sumSizes(long[] sizes) {
            long sum = 0;
            for (long size : sizes) if (size >= 0) sum += size;
            return sum > 0 ? sum : -1;
        }

        /**
         * Each sub-action gets its own instance, with its own column index into the shared sizes
         * table. All instances lock on the same cancelledFlag, so calls into the delegate never
         * overlap.
         */
        private class ProgressCallback extends RetrieveCallback {
            final AtomicBoolean cancelledFlag;
            RetrieveCallback delegate;
            long[][] sizes;
            /**
             * Column of sizes that this sub-action's progress figures are written to.
             */
            int index;

            /** Serializes access to the delegate callback across the sub retrievers.
             */
            ProgressCallback(RetrieveCallback delegate, AtomicBoolean cancelledFlag, long[][] sizes, int index) {
                this.delegate = delegate;
                this.cancelledFlag = cancelledFlag;
                this.index = index;
                this.sizes = sizes;
            }

            /**
             * A true result from delegate.add is treated as a cancel request and sets the shared
             * flag. From then on, adds from every sub-action are dropped. The check sits inside
             * the lock, so no document gets through once the flag is set.
             */
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                synchronized (cancelledFlag) {
                    if (!cancelledFlag.get()) {
                        if (delegate.add(document, searchResultProperties)) {
                            cancelledFlag.set(true);
                        }
                    }
                }
            }

            /**
             * Reads the flag without the lock; AtomicBoolean makes the latest value visible to
             * every thread.
             */
            protected boolean _isCanceled() {
                return cancelledFlag.get();
            }

            public void setPropertyFields(List<DocumentField> resultFields, DocumentField titleField) {
                assert (false);
            }

            /**
             * Same locking and cancel handling as the AnnotatedPluginDocument overload.
             */
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                synchronized (cancelledFlag) {
                    if (!cancelledFlag.get()) {
                        if (delegate.add(document, searchResultProperties)) {
                            cancelledFlag.set(true);
                        }
                    }
                }
            }

            /**
             * Stores this sub-action's figures in its own column, then reports totals across all
             * columns. The approximate row holds 1 or 0, so its sum is positive when any
             * sub-action is approximate. For example, document counts 10 and 20 with flags 0 and 1
             * report 30 documents, approximate. The status text itself is replaced by null.
             */
            protected void _setStatus(String status, long numDocuments, boolean numDocumentsIsApproximate,
                                      long estimatedSecondsRemaining,
                                      long totalNumberOfBytesRetrieved,
                                      long estimatedTotalNumberOfBytesToRetrieve) {
                synchronized (cancelledFlag) {
                    sizes[0][index] = numDocuments;
                    sizes[1][index] = totalNumberOfBytesRetrieved;
                    sizes[2][index] = estimatedTotalNumberOfBytesToRetrieve;
                    sizes[3][index] = numDocumentsIsApproximate ? 1 : 0;
                    if (delegate.setStatus(null,
                            sumSizes(sizes[0]),
                            sumSizes(sizes[3]) > 0,
                            -1,            // time remaining is not calculated
                            sumSizes(sizes[1]),
                            sumSizes(sizes[2]))) {

                        cancelledFlag.set(true);
                    }
                }
            }

            /**
             * Forwarded directly, without taking the shared lock or checking the cancel flag.
             */
            public void issueWarning(String warning, String moreInformation) {
                delegate.issueWarning(warning, moreInformation);
            }
        }

        public void retrieve2(RetrieveCallback callback, URN[] urnsAlreadyDownloaded) throws DatabaseServiceException {
            ArrayList<RetrieveTask> tasks = new ArrayList<RetrieveTask>();
            ArrayList<Thread> threads = new ArrayList<Thread>();
            AtomicBoolean cancelledFlag = new AtomicBoolean(false);
            // Every cell starts at -1, so sumSizes ignores a sub-action that has not reported yet
            // instead of counting it as 0.
            long[][] sizes = new long[4][retrievers.length]; // { numDocuments, bytesRetrieved, totalBytes, approximateFlag }
            for (long[] row : sizes) for (int i = 0; i < row.length; ++i) row[i] = -1;
            int progressIndex = 0;
            for (RetrieveAction retriever : retrievers) {
                // progressIndex follows the order of retrievers, giving each sub-action a distinct
                // column from 0 to length - 1.
                ProgressCallback progressCallback = new ProgressCallback(callback, cancelledFlag, sizes, progressIndex++);

                RetrieveTask task = new RetrieveTask(retriever, progressCallback, urnsAlreadyDownloaded);
                tasks.add(task);
                // Every sub-action starts at once, so N sub-actions run on N concurrent threads.
                Thread thread = new Thread(task, "NCBI callback retrieve");
                threads.add(thread);
                thread.start();
            }

            // Waits for all threads before checking for errors. An interrupt stops the waiting and
            // is rethrown as a DatabaseServiceException, while the remaining threads keep running.
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }

            // Rethrow any exceptions (thrown in the threads above).
            for (RetrieveTask task : tasks) {
                // Only the first recorded exception, in task order, is thrown; later ones are not
                // reported. Documents already passed to the callback stay delivered.
                if (task.exception != null) {
                    throw task.exception;
                }
            }
        }
    }


    /**
     * Retrieve the documents indicated by the Query. Optionally filter out
     * some URNs, so we don't download them twice.
     *
     * @param query
     * @param callback
     * @param urnsToNotRetrieve
     * @throws DatabaseServiceException
     */
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Always goes through MultiServiceRetriever, even when only one child takes part.
        RetrieveAction retriever = createQueryRetriever(query);
        retriever.retrieve2(callback, urnsToNotRetrieve);

    }

    /**
     * Runs the query on each NCBI database service.
     * @param query Peer document query
     * @return RetrieveAction that performs the query on the application supplied databases
     */
    private RetrieveAction createQueryRetriever(final Query query) {
        // Create a retrieve action for each database service.
        List<RetrieveAction> retrievers = new ArrayList<RetrieveAction>();
        // Children marked pro-only are skipped unless the licence is the pro version.
        for (DatabaseService service : getDatabaseServices()) {
            if (!License.isProVersion() && service.isProOnly()) {
                continue;
            }
            RetrieveAction retriever = RetrieveAction.RetrieveActions.ofQuery(service, query);
            retrievers.add(retriever);
        }

        // If every child is skipped, the array is empty and retrieve2 starts no threads and
        // returns without adding anything.
        return new MultiServiceRetriever(retrievers.toArray(new RetrieveAction[retrievers.size()]));
    }

    /**
     * Downloads the full documents for the given summary documents.
     *
     * @param docs
     * @param callback
     * @param urnsToNotRetrieve
     * @throws DatabaseServiceException
     */
    @Override
    public void retrieve(AnnotatedPluginDocument[] docs, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // createDocumentRetriever may throw before any download starts, for example when no source
        // service for the documents can be found.
        RetrieveAction retriever = createDocumentRetriever(docs);
        retriever.retrieve2(callback, urnsToNotRetrieve);
    }

    /**
     * Retrieves the GenBank documents for the given URNs from every NCBI database service.
     *
     * @param urns An array of the URNs that are to be retrieved.
     * @throws DatabaseServiceException This will be thrown if any errors occur
     * during the retrieval of the URNs.
     */
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        // Only URNs whose assigner is exactly "genbank" contribute their element as an ID; all
        // others are ignored.
        List<String> ids = new ArrayList<String>();
        for (URN urn : urns) {
            if (urn.assigner.equals("genbank")) {
                ids.add(urn.element);
            }
        }

        List<RetrieveThread> retrieveThreads = new ArrayList<RetrieveThread>();

        // Each child gets its own thread that requests the full ID list from its database, so
        // every ID is requested from every NCBI database service.
        for (NCBIDatabaseService service : databaseServices) {
            String uniqueId = service.getUniqueID();
            // Expects each child ID to begin with "NCBI_"; a shorter ID would make substring
            // throw. For example, "NCBI_nucleotide_gbc" becomes "nucleotide_gbc", and the strip
            // below then gives "nucleotide".
            String dbName = uniqueId.substring("NCBI_".length());
            // strip the four character suffix ("_gbc" / "_gpc")
            if (uniqueId.equals("NCBI_nucleotide_gbc") ||
                    uniqueId.equals("NCBI_protein_gpc") ||
                    uniqueId.equals("NCBI_popset_gpc")) {
                dbName = dbName.substring(0, dbName.length() - 4);
            }
            // A separate IdListSource is built for each child over the same ids list.
            IdListSource source = new IdListSource(ids);
            // The last argument is "gp" for database names that contain "protein" and "gb" for all
            // others.
            AbstractNcbiRetriever retriever = new AbstractNcbiRetriever(callback, dbName, false, dbName.contains("protein") ? "gp" : "gb") {
                @Override
                protected ElementTextHandler createTask(FetchRequest request) {
                    return new GenBankRecordHandler("GB", this);  // Tell the handler pretend the document is a GENBANK one, even when it actually might be a genPept one
                }
            };
            // The empty URN array excludes nothing from this download.
            RetrieveThread retrieveThread = new RetrieveThread(new DocumentBatchRetriever(source, retriever, new URN[0]));
            retrieveThreads.add(retrieveThread);
            retrieveThread.start();
        }

        // Threads are joined in start order, and the first failure found is thrown at once,
        // without waiting for the later threads. An interrupt is wrapped the same way as in
        // MultiServiceRetriever.
        for (RetrieveThread retrieveThread : retrieveThreads) {
            try {
                retrieveThread.join();
            } catch (InterruptedException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
            if (retrieveThread.exception != null) {
                throw retrieveThread.exception;
            }
        }
    }

    /**
     * Thread subclass that keeps the exception from download so that retrieve can rethrow it after
     * join.
     */
    private static class RetrieveThread extends Thread {
        private final DocumentBatchRetriever retriever;
        private DatabaseServiceException exception = null;
        RetrieveThread(DocumentBatchRetriever retriever) {
            this.retriever = retriever;
        }

        public void run() {
            try {
                retriever.download();
            } catch (DatabaseServiceException e) {
                exception = e;
            }
        }
    }

    /**
     * Create a RetrieverAction that downloads the documents represented
     * by the 'real' NCBI services. (The objects passed in are the summaryDocuments
     * that were created by an initial query)
     *
     * @param docs
     * @return retriever
     * @throws DatabaseServiceException
     */
    private RetrieveAction createDocumentRetriever(AnnotatedPluginDocument[] docs)
            throws DatabaseServiceException {
        /* Create retrieve action for "real" service from summary docs.  We
         * map the docs to their corresponding "real" service
         *
         */
        List<RetrieveAction> retrievers = new ArrayList<RetrieveAction>();
        // Collects one message block per unavailable service. It stays empty when every grouped
        // service was found.
        String downloadWarning = "";
        HashMap<String, List<AnnotatedPluginDocument>> serviceDocs = new HashMap<String, List<AnnotatedPluginDocument>>();
        // Groups the summary documents by the ID of the service that produced them, unwrapping a
        // combined alignment to its sequence document first. A document that is not a
        // KnowsSourceSummaryDocument, including one whose getDocumentOrNull returns null, joins no
        // group and is not downloaded.
        for (AnnotatedPluginDocument doc : docs) {
            Object plainDoc = doc.getDocumentOrNull();
            if (plainDoc instanceof CombinedAlignmentAndSequenceDocument) {
                plainDoc = ((CombinedAlignmentAndSequenceDocument) plainDoc).getSequenceDocument();
            }
            if (plainDoc instanceof KnowsSourceSummaryDocument) {
                String serviceId = ((KnowsSourceSummaryDocument)plainDoc).getSourceServiceId();
                List<AnnotatedPluginDocument> collection = serviceDocs.get(serviceId);
                if (collection == null) {
                    collection = new ArrayList<AnnotatedPluginDocument>();
                    serviceDocs.put(serviceId, collection);
                }
                collection.add(doc);
            }

        }

        for (String key : serviceDocs.keySet()) {
            List<AnnotatedPluginDocument> collection = serviceDocs.get(key);
            if (collection.size() == 0) {
                continue;
            }
            AnnotatedPluginDocument[] docsInAService =
                    collection.toArray(new AnnotatedPluginDocument[collection.size()]);
            // A missing service does not fail at once. Its ID and the names of its documents are
            // added to the warning, and the loop moves on to the next group.
            DatabaseService service = (DatabaseService) PluginUtilities.getGeneiousService(key);
            if (service == null) {
                downloadWarning += "The following documents could not be downloaded because the " +
                        key + " service is unavailable.\n";
                collection = serviceDocs.get(key);
                for (AnnotatedPluginDocument doc : collection) {
                    downloadWarning += "\t* " + doc.getName() + "\n";
                }
                downloadWarning += "\n\n";
                continue;
            }
            // A null result drops the group without adding to the warning.
            RetrieveAction retriever = RetrieveAction.RetrieveActions.ofDocuments(service, docsInAService);
            if (retriever != null) {
                retrievers.add(retriever);
            }
        }
        // If some groups failed and nothing can be downloaded, the warning becomes the exception.
        // If other groups can still be downloaded, the warning is shown in a dialog and the
        // download goes ahead.
        if (!downloadWarning.equals("")) {
            if (retrievers.size() <= 0) {
                throw new DatabaseServiceException(downloadWarning, false);
            } else {
                Dialogs.showMessageDialog(downloadWarning, "Download Failed");
            }
        }


        // A single retriever is returned directly, without the extra thread; two or more are
        // combined.
        if (retrievers.size() == 1) {
            return retrievers.get(0);
        } else if (retrievers.size() > 0) {
            return new MultiServiceRetriever(retrievers.toArray(new RetrieveAction[retrievers.size()]));
        }

        // Reached only when no group produced a retriever. downloadWarning is always empty here,
        // because a non-empty warning with no retrievers has already thrown above.
        throw new DatabaseServiceException("Could not identify the service(s) to download these summary documents from: " + downloadWarning, false);
    }

    /**
     * Returns the first non-negative index any child reports, in list order. Children that throw
     * UnsupportedOperationException are skipped, and -1 means that no child located the document.
     */
    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] searchDocs) {
        // Find the service that can handle this document.
        for (DatabaseService dbs : databaseServices) {
            try {
                int specificSearchIndex = ((DatabaseService) dbs).locateSummaryDocument(doc, searchDocs);

                if (specificSearchIndex >= 0) {
                    return specificSearchIndex;
                }
            } catch (UnsupportedOperationException e) {
                // ignore
            }
        }

        return -1;
    }

    public GeneiousPreferences getPreferences() {
        return preferences;
    }

    /**
     * Prefence whether to use the default BLAST database location
     */
    GeneiousPreferences.GeneiousCheckBoxPreference useDefaultLocationPreference =
            new GeneiousCheckBoxPreference(USE_DEFAULT_LOCATION_KEY, "Use Default BLAST Location", false);

    /**
     * Preference for specifying an alternate BLAST database location
     */
    GeneiousPreferences.GeneiousStringPreference blastLocationPreference =
            new GeneiousStringPreference(DATABASE_LOCATION_KEY, "BLAST Database Location:", NcbiBlastServices.getDefaultLocation());

    /**
     * The above two preferences are mutually exclusive. If you are using the
     * default location, then the BLAST database location must by hidden. If you
     * aren't using the default location, then the BLAST database location must
     * be showing.
     */
    GeneiousPreferences.GeneiousDependentPreference blastLocationDependentPreference =
            new GeneiousDependentPreference("NcbiBlastDatabaseDependent",
                    "usd default", new GeneiousPreferences.GeneiousPreference[]{blastLocationPreference},
                    useDefaultLocationPreference, Collections.singletonList("false"));

    /**
     * Offers the strings from NameField.toStrings(); setValue maps the chosen string back to a
     * field with NameField.fromName.
     */
    GeneiousComboBoxPreference fieldForNamePreference = new GeneiousComboBoxPreference("fieldForName", "Genbank field to use as document name:", NameField.toStrings(), NameField.getDefaultName());

    /**
     * Starts empty. setValue stores whatever string it is given into NCBIProperties without
     * checking it.
     */
    GeneiousStringPreference apiKeyPreference = new GeneiousStringPreference("NCBI_API_KEY", "NCBI API Key:", "");

    /**
     * The checkbox and the location field are listed only through
     * blastLocationDependentPreference, so just three entries appear.
     */
    private GeneiousPreferences preferences = new GeneiousPreferences() {
        public GeneiousPreferences.GeneiousPreference[] getPreferences() {
            return new GeneiousPreferences.GeneiousPreference[]{
                    blastLocationDependentPreference,
                    fieldForNamePreference,
                    apiKeyPreference
            };
        }

        /**
         * Apply a changed string preference (BLAST database location, name field or API key)
         */
        public String setValue(String pref, String value) {
            // The location is accepted only if java.net.URL can parse it, so a plain path with no
            // scheme is rejected with the message below and nothing is changed. A returned string
            // reports an error; null means the value was applied.
            if (pref.equals(DATABASE_LOCATION_KEY)) {
                try {
                    new URL(value);
                    NcbiBlastServices.setDatabaseLocation(value);
                    blastLocationPreference.setCurrentValue(value);
                } catch (MalformedURLException e) {
                    return "Could not find BLAST databases at " + value; // pass the message back to the user.
                }
            }
            // The checks are separate ifs, but each key matches only one of them, so at most one
            // branch runs.
            if (pref.equals("fieldForName")) {
                NameField field = NameField.fromName(value);
                if(field == null) {
                    return "Field to use for name is not recognized";
                }
                NameField.setNameField(field);
                fieldForNamePreference.setCurrentValue(field);
            }
            if(pref.equals("NCBI_API_KEY")) {
                NCBIProperties.setApiKey(value);
                apiKeyPreference.setCurrentValue(value);
            }
            return null;
        }

        /**
         * Set whether to use the default BLAST database location, and
         * update the current value of that preference
         * If we're switching to default mode, set the current location
         * to the default
         */
        public String setValue(String pref, boolean value) {
            // Turning the option on also resets the location to the default through the string
            // setValue, which applies the same URL check. Turning it off leaves the stored
            // location unchanged.
            if (pref.equals(USE_DEFAULT_LOCATION_KEY)) {
                NcbiBlastServices.setUsingDefaultLocation(value);
                NCBIServices.this.useDefaultLocationPreference.setCurrentValue(value);
                if (value) {
                    setValue(DATABASE_LOCATION_KEY,
                            NcbiBlastServices.getDefaultLocation());
                }
            }
            return null;
        }
    };

    public LocalBlastServices getLocalBlastServices() {
        // Creates an instance only while the field is null, then reuses it.
        if (localBlastServices == null) {
            localBlastServices = new LocalBlastServices();
        }
        return localBlastServices;
    }

    private AlternativeBlastServices alternativeBlastServices;

    public AlternativeBlastServices getAlternativeBlastServices(File pluginDir) {
        // While the field is null, each call returns a new instance that is not stored. The
        // constructor sets the field, so after construction the shared instance is returned.
        if (alternativeBlastServices == null) {
            return new AlternativeBlastServices(pluginDir);
        } else {
            return alternativeBlastServices;
        }
    }

    /**
     * Shuts down the NCBI properties along with the service
     */
    @Override
    protected void _shutdown() {
        // The parent shutdown runs before NCBIProperties is shut down.
        super._shutdown();
        NCBIProperties.shutdown();
    }
}
