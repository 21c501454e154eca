/*
 * Combines the individual NCBI database services into one parent service. The constructor builds a
 * child service for each configured database. initialize announces those children, plus the
 * optional BLAST service, to the listener, and then watches server events to add, reconnect or
 * remove server BLAST services. A cross-database search fans out to the children through
 * MultiRetriever, which runs one thread per child retriever and merges documents, progress and
 * cancellation into the caller's callback. Document downloads are grouped by each summary's source
 * service, and the preferences object updates static settings held by NcbiBlastServices, NameField
 * and NCBIProperties.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.ApplicationInfo;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;
import com.nordedex.plugins.ncbi.blast.server.GeneiousServerBlastSuperService;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetchJob;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSetRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.XmlDocumentRetriever;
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
 * Parent database service whose children are listed in databaseServices; most search, listener and
 * lookup calls are delegated to those children.
 */
public class NCBIServices extends DatabaseService {

    /**
     * Preference keys for the BLAST database location and the use-default checkbox; the setValue
     * methods below match on these exact keys.
     */
    public static final String blastDatabaseLocationKey = "NcbiBlastDatabaseLocation2";
    public static final String useDefaultBlastLocationKey = "UseDefaultNcbiBlastDatabaseLocation2";
    private final NcbiBlastServices blastServices;
    private LocalBlastServices localBlastServices;

    /**
     * Filled once in the constructor, and only when text search is enabled. If it stays empty,
     * initialize reports the service unavailable and searches produce no child retrievers.
     */
    private final ArrayList<NCBIDatabaseService> databaseServices;
    /**
     * Decides whether initialize announces blastServices; blastServices is null exactly when this
     * is false.
     */
    private final boolean ncbiBlastEnabled;
    public static final String ncbiName = "NCBI";

    @Override
    public String getName() {
        return ncbiName;
    }
    @Override
    public String getServiceTreeLabel(final boolean compactTree, final boolean showServerUrl) {
        return getName();
    }
    @Override
    public String getDescription() {
        return "A collection of NCBI Services";
    }

    @Override
    public String getHelp() {
        return "NCBI (National Center for Biotechnology Information) provides a range of public databases.<br><br>" +
                "Either select one of the NCBI databases to search it, or use the search box provided here to search the contents of all NCBI databases available in " +
                ApplicationInfo.getApplicationName() + " (except BLAST).";
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    @Override
    public String getUniqueID() {
        return getName();
    }

    /**
     * NCBIProperties must be initialized first, because createDatabaseServices reads its database
     * names and entries.
     */
    public NCBIServices(File pluginUserDirectory, final boolean enableNcbiBlast, final boolean enableNcbiTextSearch) {
        NCBIProperties.initialize(pluginUserDirectory);
        this.ncbiBlastEnabled = enableNcbiBlast;
        this.databaseServices = new ArrayList<NCBIDatabaseService>();
        this.localBlastServices = new LocalBlastServices();
        if(enableNcbiTextSearch) {
            createDatabaseServices();
        }
        if(enableNcbiBlast) {
            blastServices = new NcbiBlastServices(pluginUserDirectory);
        }else {
            blastServices = null;
        }
    }

    /**
     * Builds one child for each database name that has a properties entry, choosing the service
     * class by the entry's category; a category without a case here adds nothing.
     */
    private void createDatabaseServices() {
        for (String databaseName : NCBIProperties.getDatabaseNames()) {
            Logs.fine("Database "+databaseName);
            NCBIProperties.DatabaseEntry databaseEntry = NCBIProperties.getDatabaseEntry(databaseName);
            if(databaseEntry != null) {
                switch (databaseEntry.category) {
                    case GENBANK:
                        boolean gbc = databaseEntry.name.equals("gbc");
                        NCBIGenBankService genBankService = new NCBIGenBankService(databaseName, databaseEntry.name, true);
                        // The GenBank service for the entry named gbc is also stored in the static
                        // GenBankSequenceBuilder.service field, where other code can reach it.
                        if(gbc) GenBankSequenceBuilder.service = genBankService;
                        databaseServices.add(genBankService);
                        break;
                    case PUBMED:
                        databaseServices.add(new NCBIPubmedService());
                        break;
                    case GENE:
                        databaseServices.add(new NCBIGeneService(databaseName));
                        break;
                    case TAXONOMY:
                        databaseServices.add(new NCBITaxonomyService());
                        break;
                    case POPSET:
                        databaseServices.add(new PopSetService(databaseName, databaseEntry.name));
                        break;
                    case STRUCTURE:
                        databaseServices.add(new NCBIStructureService());
                        break;
                }
            }else {
                // Names without an entry are logged and skipped, so construction does not fail.
                Logs.fine("Can't handle database:"+databaseName);
            }
        }
    }

    /**
     * Announces each child to the listener in list order, then the BLAST service if it is enabled.
     * With no text-search children the whole service is marked unavailable, even when BLAST is
     * still added.
     */
    public void initialize(GeneiousServiceListener listener) {
        for (DatabaseService service : databaseServices) {
            listener.childServiceAdded(service);
        }
        if (ncbiBlastEnabled) {
            listener.childServiceAdded(blastServices);
        }

        if(databaseServices.size() == 0) {
            listener.statusChanged(ServiceStatus.UNAVAILABLE);
        }
        // Server BLAST services are not added here; they are added later, as server events arrive.
        registerServerListener(listener);
    }
    /**
     * Remembers which BLAST super service was added for each server, so that loggedOut can shut it
     * down and remove it.
     */
    private Map<GeneiousServerService, GeneiousServerBlastSuperService> superServicesByServer = new HashMap<GeneiousServerService, GeneiousServerBlastSuperService>();
    private void registerServerListener(final GeneiousServiceListener listener) {
        GeneiousServerService.registerGeneiousServerListener(new GeneiousServerService.GeneiousServerListener() {

                @Override
                public void loggedIn(GeneiousServerService service, String url) {
                    // If a child with the same unique ID already exists, for example one added by
                    // initialized, that child is reconnected instead of a second one being added.
                    final GeneiousServerBlastSuperService superService = new GeneiousServerBlastSuperService(service, false);
                    for (GeneiousService geneiousService : getChildServices()) {
                        if(geneiousService.getUniqueID().equals(superService.getUniqueID())) {
                            ((GeneiousServerBlastSuperService)geneiousService).reconnect();
                            return;
                        }
                    }
                    listener.childServiceAdded(superService);
                    superServicesByServer.put(service, superService);
                }

                @Override
                public void loggedOut(GeneiousServerService service) {
                    // Only servers recorded in the map are handled; an unknown server is ignored.
                    GeneiousServerBlastSuperService superService = superServicesByServer.get(service);
                    if(superService != null) {
                        superService.shutdown();
                        listener.childServiceRemoved(superService);
                    }
                }

                @Override
                public void initialized(GeneiousServerService service) {
                    addSuperService(service, listener);
                }
            });

    }

    /**
     * Runs on server initialization. It skips adding when a child with the same unique ID is
     * already present and only logs that case.
     */
    private void addSuperService(final GeneiousServerService serverService, final GeneiousServiceListener listener) {
        final GeneiousServerBlastSuperService superService = new GeneiousServerBlastSuperService(serverService, true);
        if(!getChildServices().stream().anyMatch(geneiousService -> geneiousService.getUniqueID().equals(superService.getUniqueID()))) {
            listener.childServiceAdded(superService);
            superServicesByServer.put(serverService, superService);
        }else {
            Logs.info("Already added super service "+superService.getName()+", preferences probably set to log in on startup");
        }
    }

    /**
     * Lazily built union of the children's search fields; it is null until the first
     * getSearchFields call.
     */
    private QueryField[] searchFields = null;

    @Override
    public QueryField[] getSearchFields() {
        // Computed once and then cached; databaseServices does not change after construction, so
        // the cached array stays valid.
        if (searchFields == null) {
            List<QueryField> fieldList = new ArrayList<QueryField>();
            Set<String> stringSet = new HashSet<String>();
            for (DatabaseService databaseService : databaseServices) {
                for (QueryField queryField : databaseService.getSearchFields()) {
                    // Fields are deduplicated by field code, so the first child in list order that
                    // offers a code supplies its QueryField. For example, if two GenBank children
                    // both offer the same code, only the first child's field is kept.
                    if (!stringSet.contains(queryField.field.getCode())) {
                        fieldList.add(queryField);
                        stringSet.add(queryField.field.getCode());
                    }
                }
            }
            searchFields = fieldList.toArray(new QueryField[0]);
        }
        return searchFields;
    }

    /**
     * Attaches the supplied listener to all child database services.
     *
     * @param listener the listener to be notified of changes in searching and retrieving.
     */
    @Override
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        for (DatabaseService databaseService : databaseServices) {
            databaseService.addDatabaseServiceListener(listener);
        }
    }

    /**
     * Removes the supplied listener from the list to be notified about changes in searching and retrieving in any of
     * the child database services.
     *
     * @param listener the listener to remove from all the child services
     */
    @Override
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        for (DatabaseService databaseService : databaseServices) {
            databaseService.removeDatabaseServiceListener(listener);
        }
    }

    /**
     * Presents several retrievers as one. Each runs on its own thread, and each callback is
     * wrapped so that documents and progress reach the single caller callback.
     */
    private static class MultiRetriever implements Retriever {
        private Retriever[] retrievers;

        MultiRetriever(Retriever[] retrievers) {
            this.retrievers = retrievers;
        }

        @Override
        public long getEstimatedSize() {
            // The combined size is not estimated, so -1 is reported.
            return -1;
        }

        /**
         * Runnable that records a DatabaseServiceException in error instead of letting it end the
         * thread, so that retrieve can rethrow it after joining.
         */
        private static class RetrieveTask implements Runnable {
            private Retriever retriever;
            private RetrieveCallback callback;
            private URN[] urns;
            /**
             * Read by the coordinating thread after join, which makes the write from the worker
             * thread visible.
             */
            public DatabaseServiceException error = null;

            RetrieveTask(Retriever retriever, RetrieveCallback callback, URN[] urns) {
                this.retriever = retriever;
                this.callback = callback;
                this.urns = urns;
            }

            @Override
            public void run() {
                try {
                    retriever.retrieve(callback, urns);
                }
                catch (DatabaseServiceException e) {
                    error = e;
                }
            }
        }

        /**
         * Sums the non-negative entries, treating negative ones as unknown, and returns -1 when
         * the sum is not positive. For example, {-1, 5, 3} gives 8, while {-1, -1} or {0, -1}
         * gives -1.
         */
        long sumKnownSizes(long[] nums) {
            long k = 0;
            for(long a : nums) {
                if(a >= 0)
                    k += a;
            }
            return k > 0 ? k : -1;
        }

        /**
         * Per-retriever wrapper. All wrappers of one retrieve call share the cancelled flag and
         * statusCounters, and the flag object also serves as the lock that serializes calls into
         * the delegate.
         */
        private class AggregatingCallback extends RetrieveCallback {
            final AtomicBoolean cancelled;
            RetrieveCallback delegate;
            int index;
            long[][] statusCounters;

            AggregatingCallback(RetrieveCallback callback, AtomicBoolean cancelled, long[][] statusCounters, int index) {
                this.delegate = callback;
                this.cancelled = cancelled;
                this.index = index;
                this.statusCounters = statusCounters;
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                // The lock stops concurrent threads from calling the delegate at the same time. A
                // true result from delegate.add is taken as a stop request and sets the shared
                // flag, which cancels every sibling wrapper.
                synchronized (cancelled) {
                    if(!cancelled.get() && delegate.add(document, searchResultProperties)) {
                        cancelled.set(true);
                    }
                }
            }

            @Override
            protected boolean _isCanceled() {
                // Child retrievers poll this, so a single cancellation stops all threads.
                return cancelled.get();
            }

            @Override
            public void setPropertyFields(List<DocumentField> documentFields, DocumentField defaultSortField) {
                assert(false);
            }

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                synchronized (cancelled) {
                    if(!cancelled.get() && delegate.add(document, searchResultProperties)) {
                        cancelled.set(true);
                    }
                }
            }

            @Override
            protected void _setStatus(String message, long count, boolean approximated,
                                      long predictedTime, long current, long total) {
                // Rows are count, current, total and approximated, with one column per retriever.
                // Only this wrapper's column is updated, and then the totals across all retrievers
                // are passed on.
                synchronized (cancelled) {
                    statusCounters[0][index] = count;
                    statusCounters[1][index] = current;
                    statusCounters[2][index] = total;
                    statusCounters[3][index] = approximated ? 1 : 0;

                    // Approximated is reported if any retriever set it, because that row sums to 1
                    // for each approximating retriever. For example, counts {10, -1, 4} with one
                    // approximate retriever give a count of 14 and approximated true; the message
                    // is dropped and the predicted time is passed as -1.
                    if(delegate.setStatus(
                            null, sumKnownSizes(statusCounters[0]), sumKnownSizes(statusCounters[3]) > 0, -1, sumKnownSizes(statusCounters[1]), sumKnownSizes(statusCounters[2])))
                    {
                        cancelled.set(true);
                    }
                }
            }

            @Override
            public void issueWarning(String warning, String title) {
                // Warnings are passed straight through to the delegate, without taking the lock.
                delegate.issueWarning(warning, title);
            }
        }

        /**
         * Runs every retriever in its own thread and combines their results and status into the given callback.
         */
        @Override
        public void retrieve(RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
            ArrayList<RetrieveTask> tasks = new ArrayList<RetrieveTask>();
            ArrayList<Thread> threads = new ArrayList<Thread>();
            // Shared by all wrappers; once it is set, further documents from any thread are
            // discarded.
            AtomicBoolean cancelled = new AtomicBoolean(false);
            // count, current bytes, total bytes, approximated
            long[][] statusCounters = new long[4][retrievers.length];
            // Every counter starts at -1, so retrievers that have not reported yet count as
            // unknown and are left out of the sums.
            for(long[] a : statusCounters)
                for(int i=0; i<a.length; i++)
                    a[i] = -1;
            // Create and start threads

            int index = 0;
            for (Retriever retriever : retrievers) {

                // index gives each wrapper its own column in statusCounters.
                AggregatingCallback aggregatingCallback = new AggregatingCallback(callback, cancelled, statusCounters, index++);
                RetrieveTask task = new RetrieveTask(retriever, aggregatingCallback, urns);
                tasks.add(task);
                Thread thread = new Thread(task, "NCBI callback retrieve");
                threads.add(thread);
                thread.start();
            }

            // Join and collect any errors along the way

            for (Thread thread : threads) {
                try {
                    // All threads are joined before any task error is examined, so no retriever is
                    // still writing to the callback when a task error is thrown.
                    thread.join();
                } catch(InterruptedException e) {
                    // An interruption while waiting is rethrown at once as a
                    // DatabaseServiceException.
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }

            // Only the first error in retriever order is thrown; any later errors are dropped.
            for (RetrieveTask task : tasks) {
                if(task.error != null) {
                    throw task.error;
                }
            }
        }
    }


    /**
     * {@inheritDoc} From <code>DatabaseService</code>
     */
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // Searches the selected children with the same query through one MultiRetriever.
        createQueryRetriever(query).retrieve(callback, urns);
    }

    /**
     * Create one retriever for a given query, aggregate the results and settings.
     * @param query The query to create the retriever for
     */
    private Retriever createQueryRetriever(Query query) {
        List<Retriever> retrievers = new ArrayList<Retriever>();
        for (DatabaseService databaseService : databaseServices) {
            if (!License.isProVersion() && !databaseService.isProOnly())
                continue;
            // Each child gets its own retriever for the query, and the combined retriever runs
            // them concurrently.
            retrievers.add(Retriever.RetrieverFactory.createForQuery(databaseService, query));
        }
        return new MultiRetriever(retrievers.toArray(new Retriever[0]));
    }

/**
     * {@inheritDoc} From <code>DatabaseService</code>
     */
    @Override
    public void retrieve(AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // Downloads full documents for summaries, grouped by the service that each summary came
        // from.
        createDocumentRetriever(annotatedDocuments).retrieve(callback, urns);
    }
    
    /**
     * Fetches the GenBank URNs from every child database service, each in its own thread.
     */
    public void retrieve(URN[] targetURNs, final RetrieveCallback callback) throws DatabaseServiceException {
        // Only URNs whose assigner is genbank are fetched, using their element as the ID; all
        // other URNs are skipped without notice.
        List<String> ids = new ArrayList<String>();
        for(URN urn : targetURNs) {
            if (!urn.assigner.equals("genbank")) 
                    continue;
            ids.add(urn.element);
        }
        
        List<RetrieveThread> retrievers = new ArrayList<RetrieveThread>();
        // Every child service receives the full ID list, and each fetch runs on its own thread.
        for (final NCBIDatabaseService databaseService : databaseServices) {

            String uniqueId = databaseService.getUniqueID();

            // The child's unique ID minus its NCBI_ prefix names the database. For the three
            // listed IDs a further four characters are cut, so NCBI_nucleotide_gbc becomes
            // nucleotide_gbc and then nucleotide.
            String dbName = uniqueId.substring("NCBI_".length());
            if(uniqueId.equals("NCBI_nucleotide_gbc") || uniqueId.equals("NCBI_protein_gpc") || uniqueId.equals("NCBI_popset_gpc")) {
                dbName = dbName.substring(0, dbName.length()-4);
            }
            IdSetRequest request = new IdSetRequest(ids);
            // Database names containing protein request the gp format and all others request gb.
            // Each request step is handled by a new GenBankSequenceBuilder that delivers to the
            // shared callback.
            XmlDocumentRetriever xmlRetriever = new XmlDocumentRetriever(callback, dbName, false, dbName.contains("protein") ? "gp" : "gb") {

                @Override
                protected RetrievalStep createRequest(FetchRequest request) {
                    return new GenBankSequenceBuilder("GB", this);
                }
            };
            final RetrieveThread retrieveThread = new RetrieveThread(new DocumentFetchJob(request, xmlRetriever, new URN[0]));
            retrievers.add(retrieveThread);
            retrieveThread.start();
        }
        // Threads are joined in start order, and the first recorded error ends the loop, so later
        // threads are not waited for in that case.
        for (RetrieveThread retriever : retrievers) {
            try {
                retriever.join();
            } catch (InterruptedException e) {
                throw new DatabaseServiceException(e,e.getMessage(), false);
            }
            if(retriever.error != null) {
                throw retriever.error;
            }
        }
    }
    
    /**
     * Thread that runs one DocumentFetchJob and keeps its DatabaseServiceException for the joining
     * thread.
     */
    private static class RetrieveThread extends Thread {
        private final DocumentFetchJob retriever;
        private DatabaseServiceException error = null;

        RetrieveThread(DocumentFetchJob retriever) {
            this.retriever = retriever;
        }

        @Override
        public void run() {
            try {
                retriever.execute();
            }
            catch (DatabaseServiceException e) {
                this.error = e;
            }
        }
    }

    /**
     * Groups the documents by the source service ID that their underlying document reports, builds
     * one retriever for each available service, and combines them.
     */
    private Retriever createDocumentRetriever(AnnotatedPluginDocument[] variations) throws DatabaseServiceException {
        List<Retriever> retrievers = new ArrayList<Retriever>();
        String errorString = "";

        Map<String, List<AnnotatedPluginDocument>> servicesToDocuments = new HashMap<String, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument variation : variations) {
            PluginDocument document = variation.getDocumentOrNull();
            // An alignment combined with a sequence is grouped by its sequence document. Documents
            // that are not loaded, or that do not know their source service, are left out.
            if(document instanceof CombinedAlignmentAndSequenceDocument) {
                document = ((CombinedAlignmentAndSequenceDocument)document).getSequenceDocument();
            }
            
            if(document instanceof KnowsSourceSummaryDocument) {
                String service = ((KnowsSourceSummaryDocument) document).getSourceServiceId();
                List<AnnotatedPluginDocument> docs = servicesToDocuments.get(service);
                if(docs == null) {
                    docs = new ArrayList<AnnotatedPluginDocument>();
                    servicesToDocuments.put(service, docs);
                }
                docs.add(variation);
            }
        }
        for (String serviceID : servicesToDocuments.keySet()) {
            AnnotatedPluginDocument[] docsToUse = servicesToDocuments.get(serviceID).toArray(new AnnotatedPluginDocument[0]);
            if (docsToUse.length == 0) continue;
            DatabaseService service = (DatabaseService) PluginUtilities.getGeneiousService(serviceID);
            if (service == null) {
                // An unavailable service does not stop the download by itself; its documents are
                // listed in errorString.
                errorString += "The following documents could not be downloaded because the " + serviceID + " service is unavailable.\n";
                for (AnnotatedPluginDocument variation : servicesToDocuments.get(serviceID)) {
                    errorString += "\t* " + variation.getName() + "\n";
                }
                errorString += "\n\n";
            } else {
                Retriever retriever = Retriever.RetrieverFactory.createForDocuments(service, docsToUse);
                // A null retriever from the factory is dropped without adding anything to
                // errorString.
                if(retriever != null){
                    retrievers.add(retriever);
                }
            }
        }
        // With partial success the errors are shown in a dialog and the remaining documents are
        // still downloaded; with no retriever at all the errors are thrown.
        if (!errorString.equals("")) {
            if (retrievers.size() > 0) {
                Dialogs.showMessageDialog(errorString, "Download Failed");
            } else {
                throw new DatabaseServiceException(errorString, false);
            }
        }
        // A single retriever is used directly, without the thread-per-retriever wrapper.
        if (retrievers.size() == 1) {
            return retrievers.get(0);
        } else if (retrievers.size() > 0) {
            return new MultiRetriever(retrievers.toArray(new Retriever[0]));
        }
        // Reached when nothing was grouped or every factory call returned null; in that case
        // errorString is empty.
        throw new DatabaseServiceException("Could not identify the service(s) to download these summary documents from: " + errorString, false);
    }

    /**
     * {@inheritDoc} From <code>DatabaseService</code>
     */
    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument actualDocument, AnnotatedPluginDocument[] summaries) {
        // Asks each child in order and returns the first non-negative index. Children that throw
        // UnsupportedOperationException are skipped, and -1 means no child found a match.
        for (DatabaseService databaseService : databaseServices) {
            try {
                int index = databaseService.locateSummaryDocument(actualDocument, summaries);
                if(index >= 0) {
                    return index;
                }
            } catch (UnsupportedOperationException e) {
                // Just ignore and keep searching
            }
        }
        return -1;
    }

    public GeneiousPreferences getPreferences() {
        return preferences;
    }
    /**
     * Field initializers run in declaration order, so these preferences exist before the
     * preferences object below lists them.
     */
    GeneiousPreferences.GeneiousCheckBoxPreference useDefaultBlastLocationPreference = new GeneiousPreferences.GeneiousCheckBoxPreference(useDefaultBlastLocationKey, "Use Default BLAST Location", false);
    GeneiousPreferences.GeneiousStringPreference blastLocationPreference = new GeneiousPreferences.GeneiousStringPreference(blastDatabaseLocationKey, "BLAST Database Location:", NcbiBlastServices.getDefaultDatabaseLocation());
    /**
     * Makes the location field depend on the use-default checkbox, tied to the checkbox value
     * false.
     */
    GeneiousPreferences.GeneiousDependentPreference blastLocationDependentPreference = new GeneiousPreferences.GeneiousDependentPreference("NcbiBlastDatabaseDependent", "usd default", new GeneiousPreferences.GeneiousPreference[]{blastLocationPreference}, useDefaultBlastLocationPreference, Collections.singletonList("false"));
    GeneiousPreferences.GeneiousComboBoxPreference nameFieldPreference = new GeneiousPreferences.GeneiousComboBoxPreference("fieldForName", "Genbank field to use as document name:", NameField.toStrings(), NameField.getDefaultName());
    GeneiousPreferences.GeneiousStringPreference apiKeyPreference = new GeneiousPreferences.GeneiousStringPreference("NCBI_API_KEY", "NCBI API Key:", "");
    private GeneiousPreferences preferences = new GeneiousPreferences() {
        public GeneiousPreferences.GeneiousPreference[] getPreferences() {
            return new GeneiousPreferences.GeneiousPreference[]{NCBIServices.this.blastLocationDependentPreference, NCBIServices.this.nameFieldPreference, NCBIServices.this.apiKeyPreference};
        }

        // Returns null on success or an error message to show. Each key is checked independently,
        // and an unknown key is accepted with null.
        @Override
        public String setValue(String key, String value) {
            if(key.equals(blastDatabaseLocationKey)) {
                try {
                    // The value must parse as a URL; otherwise nothing is stored and the error
                    // text is returned.
                    new URL(value);
                    NcbiBlastServices.setDatabaseLocation(value);
                    blastLocationPreference.setCurrentValue(value);
                } catch (MalformedURLException e) {
                    return "Could not find BLAST databases at "+value;
                }
            }
            if (key.equals("fieldForName")) {
                // An unrecognized name returns an error and leaves the current name field
                // unchanged.
                NameField newField = NameField.fromName(value);
                if (newField == null) {
                    return "Field to use for name is not recognized";
                }
                NameField.setNameField(newField);
                nameFieldPreference.setCurrentValue(newField);
            }
            if(key.equals("NCBI_API_KEY")) {
                // The key is stored in NCBIProperties as well as in the preference.
                NCBIProperties.setApiKey(value);
                apiKeyPreference.setCurrentValue(value);
            }
            return null;

        }

        @Override
        public String setValue(String key, boolean value) {
            // Checking the box also resets the location to the default through the string setter
            // above, which applies the same URL check.
            if(key.equals(useDefaultBlastLocationKey)) {
                NcbiBlastServices.setUseDefaultLocation(value);
                useDefaultBlastLocationPreference.setCurrentValue(value);
                if(value) {
                    setValue(blastDatabaseLocationKey, NcbiBlastServices.getDefaultDatabaseLocation());
                }
            }
            return null;
        }
    };


    /**
     * The constructor normally creates this already; it is created here only if the field is null.
     */
    public LocalBlastServices getLocalBlastServices() {
        if (localBlastServices == null) {
            localBlastServices = new LocalBlastServices();
        }
        return localBlastServices;

    }

    /**
     * Releases NCBIProperties, the counterpart of the initialize call made in the constructor.
     */
    protected void _shutdown() {
        NCBIProperties.shutdown();
    }
}
