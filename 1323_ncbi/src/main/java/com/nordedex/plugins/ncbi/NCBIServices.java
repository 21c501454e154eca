/*
 * Builds one child database service for each NCBI database listed by NcbiDatabases, then presents
 * them, plus the NCBI BLAST service, as children of a single "NCBI" service. A search or a
 * download of summary documents is fanned out to the children through a composite retriever. It
 * runs each child's retriever on its own thread and merges their progress into one callback.
 * Geneious Server BLAST services are added when the user logs in, and are saved to Java
 * preferences so they can be restored on the next start. The constructor must run first, because
 * it initializes NcbiDatabases and fills the child list that every other method reads.
 */
package com.nordedex.plugins.ncbi;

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
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;
import com.nordedex.plugins.ncbi.blast.server.GeneiousServerBlastSuperService;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.plugins.ncbi.genome.NCBIGenomeService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrieveRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetrieveRunner;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import unnamed.Logger;
import unnamed.DocumentRetrieveTask;
import unnamed.GenBankRetrieveTask;
import unnamed.NcbiSettings;

public class NCBIServices extends DatabaseService {

    /**
     * Preference key for the BLAST database location. It is used both in the preference list and
     * in setValue, so the two always agree.
     */
    public static final String DATABASE_LOCATION_KEY = "NcbiBlastDatabaseLocation2";
    /**
     * Registered as a child in initialize, after all database services.
     */
    private NcbiBlastServices blastServices;
    /**
     * Created in the constructor; getLocalBlastServices recreates it only if it is null.
     */
    private LocalBlastServices localBlastServices;
    public static final String SERVICE_NAME = "NCBI";

    public String getName() {
        return SERVICE_NAME;
    }

    public String getServiceTreeLabel(boolean hasChildren, boolean hasParent) {
        return getName();
    }

    /**
     * The description is whatever NCBI_LOCATION setting NcbiSettings currently holds, so it can
     * differ between calls.
     */
    public String getDescription() {
        return getNcbiLocation();
    }

    public String getHelp() {
        return "NCBI (National Center for Biotechnology Information) provides a range of public databases." +
               "<br>" +
               "<br>Either select one of the NCBI databases to search it, or use the search" +
               " box provided here to search the contents of all NCBI databases available in " + com.nordedex.geneious.common.ProductInfo.getProductName() + " (except BLAST).";
    }

    public static String getNcbiLocation() {
        return NcbiSettings.getInstance().getString("NCBI_LOCATION");
    }

    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    public String getUniqueID() {
        return getName();
    }

    /**
     * Stays null until the constructor fills it; getDatabaseServices asserts this.
     */
    private ArrayList<NCBIDatabaseService> databaseServices=null;

    private List<NCBIDatabaseService> getDatabaseServices() {
        assert(databaseServices != null);
        return databaseServices;
    }

    /**
     * NcbiDatabases.init must come before getDatabaseNames and findEntry. A name with no entry is
     * logged and skipped. An entry whose type has no case below leaves newService null, so nothing
     * is added for it. Children keep the order of the database names, and that order later decides
     * search-field precedence and lookup order.
     */
    public NCBIServices(File dataDir) {
        NcbiDatabases.init(dataDir);
        String[] databases = NcbiDatabases.getDatabaseNames();
        databaseServices = new ArrayList<NCBIDatabaseService>();

        blastServices = new NcbiBlastServices(dataDir);
        localBlastServices = new LocalBlastServices();

        for(String database : databases) {
            Logger.info("Database "+database);
            NcbiDatabases.DatabaseEntry entry = NcbiDatabases.findEntry(database);

            if(entry != null) {

                NCBIDatabaseService newService = null;

                switch(entry.type) {
                    case GENBANK:
                        // Only the entry with code "gbc" is published in the static
                        // GenBankRetrieveTask.genBankService; if several entries had that code,
                        // the last one would win.
                        boolean primary = entry.code.equals("gbc");
                        newService = new NCBIGenBankService(database, entry.code, true);
                        if(primary) {
                            GenBankRetrieveTask.genBankService = newService;
                        }
                        break;
                    case PUBMED:
                        newService = new NCBIPubmedService();
                        break;
                    case GENOME:
                        newService = new NCBIGenomeService(database);
                        break;
                    case GENE:
                        newService = new NCBIGeneService(database);
                        break;
                    case TAXONOMY:
                        newService = new NCBITaxonomyService();
                        break;
                    case POPSET:
                        newService = new PopSetService(database, entry.code);
                        break;
                    case STRUCTURE:
                        newService = new NCBIStructureService();
                        break;
                    case SNP:
                        newService = new NCBIsnpService();
                        break;
                }

                if(newService != null) databaseServices.add(newService);

            } else {
                Logger.info("Can't handle database:"+database);
            }
        }
    }

    /**
     * Children are announced in list order, followed by the BLAST service. The status becomes
     * UNAVAILABLE only when no database service was built, even though BLAST is still added.
     * Server BLAST handling is set up last.
     */
    public void initialize(GeneiousServiceListener listener) {

        for(DatabaseService discoveredService : databaseServices) {
            listener.childServiceAdded(discoveredService);
        }

        listener.childServiceAdded(blastServices);
        if(databaseServices.size() == 0) {            
            listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
        }
       addServiceListeners(listener);
    }

    /**
     * Key names stored in each per-server preference node (see getPreferencesNode).
     */
    private static String SERVICE_ID_KEY = "serviceId";
    private static String URL_KEY = "url";

    /**
     * Each child of this "GeneiousServer" node is named after a server BLAST super-service and
     * holds its service ID and URL under SERVICE_ID_KEY and URL_KEY.
     */
    private Preferences getPreferencesNode() {
        return Preferences.userNodeForPackage(NCBIServices.class).node("GeneiousServer");
    }

    /**
     * Links each server service to the BLAST super-service created for it. Filled on login and on
     * restore, and read on logout.
     */
    private Map<GeneiousServerService, GeneiousServerBlastSuperService> serverBlastServices = new HashMap<GeneiousServerService, GeneiousServerBlastSuperService>();
    /**
     * Cached server services are restored only when the server client plugin is active. The
     * login/logout listener, however, is registered in every case.
     */
    private void addServiceListeners(GeneiousServiceListener serviceListener) {
        if(isGeneiousServerPluginActive()) {
            Preferences preferences = getPreferencesNode();
            try {
                // Nodes are restored one after another, and each restore can wait up to 90 seconds
                // for its service, so this loop can block for a long time.
                for(String childNode : preferences.childrenNames()) {
                    restoreServerService(serviceListener, preferences.node(childNode));
                }
            } catch (BackingStoreException e) {
                // A failure to read the cache only shows a message; the listener below is still
                // registered, so logging in again recreates the service.
                Dialogs.showMessageDialog("Unable to restore Geneious Server BLAST database services from cache." +
                        "  Log into Geneious Server to use Geneious Server BLAST");
            }
        }
        GeneiousServerService.registerGeneiousServerListener(new GeneiousServerService.GeneiousServerListener() {
            // If a child with the same unique ID already exists, only its database list is
            // refreshed. The method then returns without adding a duplicate child or rewriting
            // preferences.
            public void loggedIn(final GeneiousServerService service, final String url) {
                GeneiousServerBlastSuperService superService = new GeneiousServerBlastSuperService(service, url);
                for (GeneiousService child : getChildServices()) {
                    if (child.getUniqueID().equals(superService.getUniqueID())) {
                        ((GeneiousServerBlastSuperService) child).refreshDatabases();
                        return;
                    }
                }
                serviceListener.childServiceAdded(superService);
                serverBlastServices.put(service, superService);
                try {
                    // Stored under a node named after the super-service, which is exactly what
                    // restoreServerService reads back on the next start.
                    Preferences preferences = getPreferencesNode().node(superService.getName());
                    preferences.put(SERVICE_ID_KEY, service.getUniqueID());
                    preferences.put(URL_KEY, url);
                    // Flushing writes the node to the backing store now, so the details survive a
                    // restart even if the application exits abnormally.
                    preferences.flush();
                } catch (BackingStoreException e) {
                    Dialogs.showMessageDialog("Unable to save server BLAST details to preferences.  You will be unable to resume searches",
                            "Unable to save details", null, Dialogs.DialogIcon.ERROR);
                }
            }
            // A service that was never mapped is ignored. The preference node is left in place, so
            // the service is restored again on the next start.
            public void loggedOut(GeneiousServerService service) {
                GeneiousServerBlastSuperService superService = serverBlastServices.get(service);
                if (superService != null) {
                    superService.shutdown();
                    serviceListener.childServiceRemoved(superService);
                }
            }
        });
    }

    /**
     * The plugin is detected by an exact match on its display name.
     */
    private boolean isGeneiousServerPluginActive() {
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if (plugin.getName().equals("Geneious Server client plugin")) {
                return true;
            }
        }
        return false;
    }
    /**
     * A node missing either key is skipped silently. Otherwise the service is looked up once a
     * second for up to 90000 ms (90 seconds) before giving up.
     */
    private void restoreServerService(GeneiousServiceListener serviceListener, Preferences preferences) {
        String serviceId = preferences.get(SERVICE_ID_KEY, null);
        String url = preferences.get(URL_KEY, null);
        if (serviceId == null || url == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        GeneiousService service = PluginUtilities.getGeneiousService(serviceId);
        while(service == null && System.currentTimeMillis() - startTime < 90000) {
            ThreadUtilities.sleep(1000);
            service = PluginUtilities.getGeneiousService(serviceId);
        }
        // A null service also fails this instanceof test. The node's keys are cleared but the node
        // itself remains, so on the next start the null-key check above returns early without
        // showing the dialog again.
        if (!((Object) service instanceof GeneiousServerService)) {
            Dialogs.showMessageDialog("Geneious could not find the service for " + serviceId + ".  " +
                    "Perhaps you uninstalled or disabled the Geneious Server Plugin.  This means that " +
                    "any incomplete searches that you had running last time will not be resumed." );
            try {
                preferences.clear();
                preferences.flush();
            } catch (BackingStoreException e1) {
                //do nothing
            }
            return;
        }

        // Unlike the login path, the restored super-service is built with a third argument of
        // true, and preferences are not rewritten because they already hold these values.
        GeneiousServerBlastSuperService superService = new GeneiousServerBlastSuperService((GeneiousServerService) (Object) service, url, true);
        serviceListener.childServiceAdded(superService);
        serverBlastServices.put((GeneiousServerService) (Object) service, superService);
    }


    /**
     * Computed once on first request and then cached, so fields from children added later would
     * not appear.
     */
    private QueryField[] searchFields = null;

    /**
     * Merges every child's query fields, keeping only the first field seen for each field code.
     * For example, if the first and third children both offer code X, only the first child's field
     * is returned.
     */
    public QueryField[] getSearchFields() {
        if (searchFields == null) {
            List<QueryField> newSearchFields = new ArrayList<QueryField>();
            // We need to make sure we don't return the same field twice.
            Set<String> fieldNames = new HashSet<String>();
            for(DatabaseService service : databaseServices) {
                QueryField[] serviceQueryFields = service.getSearchFields();
                for (QueryField f : serviceQueryFields) {
                    if (!fieldNames.contains(f.field.getCode())) {
                        newSearchFields.add(f);
                        fieldNames.add(f.field.getCode());
                    }
                }
            }
            searchFields = newSearchFields.toArray(new QueryField[newSearchFields.size()]);
        }
        return searchFields;
    }

    /**
     * Adds the listener to every NCBI database service.
     *
     * @param listener The listener.
     */
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        for(DatabaseService ds : databaseServices) {
            ds.addDatabaseServiceListener(listener);
        }
    }

    /**
     * Mirrors addDatabaseServiceListener, removing the listener from every child.
     */
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        for(DatabaseService ds : databaseServices) {
            ds.removeDatabaseServiceListener(listener);
        }
    }

    /**
     * Adds up getRecordCount of every child, casting each one to NCBIDatabaseService.
     */
    public long getTotalCount() {
        long total = 0;
        for(DatabaseService ds : getDatabaseServices()) {
            total += ((NCBIDatabaseService)ds).getRecordCount();
        }
        return total;
    }

    /**
     * Runs several retrievers at once against one outer callback, sharing a cancel flag and a
     * progress table between them.
     */
    private static class CompositeRetriever implements Retriever {

        private Retriever[] retrievers;

        CompositeRetriever(Retriever[] retrievers) {
            this.retrievers = retrievers;
        }

        /**
         * The combined count is not known in advance, so -1 is reported.
         */
        public long getCount() {
            return -1;
        }

        /**
         * Runnable.run cannot throw the checked exception, so it is stored in ex and inspected by
         * retrieve2 after join.
         */
        private static class RetrieveTask implements Runnable {
            private Retriever retriever;
            private RetrieveCallback callback;
            private URN[] urns;
            public DatabaseServiceException ex = null;
            RetrieveTask(Retriever retriever, RetrieveCallback callback, URN[] urns) {
                this.retriever = retriever;
                this.callback = callback;
                this.urns = urns;
            }
            public void run() {
                try {
                    retriever.retrieve2(callback,urns);
                } catch (DatabaseServiceException e) {
                    ex = e;
                }
            }
        }

        /**
         * Negative entries mean "not reported" and are skipped. A total of 0 is also returned as
         * -1. For example, {-1, 40, 60} gives 100, while {-1, -1} and {0, 0} both give -1.
         */
        long sumKnown(long[] values) {
            long total = 0;
            for(long v : values) {
                if(v >= 0) {
                    total += v;
                }
            }
            return total > 0 ? total : -1;
        }

        /**
         * One per child retriever: index selects this child's column in statusArrays. The shared
         * cancelled flag doubles as the lock, so calls from different threads reach the outer
         * callback one at a time.
         */
        private class ProgressCallback extends RetrieveCallback {
            final AtomicBoolean cancelled;
            RetrieveCallback callback;
            long[][] statusArrays;
            int index;

            ProgressCallback(RetrieveCallback callback, AtomicBoolean cancelled, long[][] statusArrays, int index) {
                this.callback = callback;
                this.cancelled = cancelled;
                this.index = index;
                this.statusArrays = statusArrays;
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResult) {
                synchronized (cancelled) {
                    // A true result from the outer add is treated as a stop request. Setting the
                    // shared flag makes every sibling's _isCanceled return true and drops any
                    // documents added afterwards.
                    if(!cancelled.get() && callback.add(document, searchResult)) {
                        cancelled.set(true);
                    }
                }
            }

            protected boolean _isCanceled() {
                return cancelled.get();
            }

            public void setPropertyFields(List<DocumentField> fields, DocumentField uniqueIdField) {
                assert false;
            }

            protected void _add(PluginDocument document, Map<String, Object> searchResult) {
                synchronized (cancelled)  {
                    if(!cancelled.get() && callback.add(document, searchResult)) {
                        cancelled.set(true);
                    }
                }
            }

            /**
             * Rows hold fraction complete, total records, records loaded and a root-record flag (1
             * or 0) for this child. The outer callback gets the sums from sumKnown, a null message
             * and offset -1. For example, two children each at 50 pass 100, and the root flag is
             * passed if any child set it.
             */
            protected void _setStatus(String message, long fractionComplete, boolean rootRecordAdded, long currentOffset, long totalRecords, long numberLoaded) {
                synchronized (cancelled) {
                    statusArrays[0][index] = fractionComplete;
                    statusArrays[1][index] = totalRecords;
                    statusArrays[2][index] = numberLoaded;
                    statusArrays[3][index] = rootRecordAdded ? 1 : 0;

                    if(callback.setStatus(null, sumKnown(statusArrays[0]), sumKnown(statusArrays[3])>0, -1, sumKnown(statusArrays[1]), sumKnown(statusArrays[2]))) {
                        cancelled.set(true);
                    }
                }
            }

            /**
             * Warnings are passed straight through without taking the lock.
             */
            public void issueWarning(String message, String solution) {
                callback.issueWarning(message, solution);
            }
        }

        /**
         * Every status cell starts at -1 so children that have not reported yet are ignored by
         * sumKnown. One thread is started per retriever, and all threads are joined before any
         * stored exception is checked. The first failure in retriever order is then rethrown.
         */
        public void retrieve2(RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
            ArrayList<RetrieveTask> tasks = new ArrayList<RetrieveTask>();
            ArrayList<Thread> threads = new ArrayList<Thread>();
            AtomicBoolean cancelled = new AtomicBoolean(false);

            // Four rows (fraction, total, loaded, root flag), with one column per retriever.
            long statusArrays[][] = new long[4][retrievers.length];
            for(long[] statusArray : statusArrays) {
                for(int i=0; i<statusArray.length; i++) {
                    statusArray[i] = -1;
                }
            }

            int i = 0;
            for (Retriever retriever : retrievers) {
                ProgressCallback newCallback = new ProgressCallback(callback, cancelled, statusArrays, i);
                i++;

                RetrieveTask retrieveTask = new RetrieveTask(retriever, newCallback, urns);
                tasks.add(retrieveTask);

                Thread retrieveThread = new Thread(retrieveTask, "NCBI callback retrieve");
                threads.add(retrieveThread);
                retrieveThread.start();
            }


            for(Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }

            for(RetrieveTask task : tasks) {
                if(task.ex != null) {
                    throw task.ex;
                }
            }
        }
    }

    /**
     * Runs synchronously: it returns only after every child's retrieval thread has finished.
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[] knownURNs) throws DatabaseServiceException {
        Retriever retriever = createRetriever(query);
        retriever.retrieve2(callback, knownURNs);
    }

    /**
     * Skips pro-only children when the license is not the pro version. Always returns a composite,
     * even for zero or one retriever; with zero, retrieve2 starts no threads and returns at once.
     */
    public Retriever createRetriever(Query query) {
        List<Retriever> retrievers = new ArrayList<Retriever>();
        for(DatabaseService ds : databaseServices) {
            if(!License.isProVersion() && ds.isProOnly()) continue;
            Retriever retriever = Retriever.Factory.create(ds, query);
            retrievers.add(retriever);
        }
        return new CompositeRetriever(retrievers.toArray(new Retriever[retrievers.size()]));
    }

    @Override
    public void retrieve(final AnnotatedPluginDocument[] urns, RetrieveCallback callback, URN[] knownURNs) throws DatabaseServiceException {
        Retriever r = createRetrieverForDocuments(urns);
        r.retrieve2(callback, knownURNs);
    }

    
    /**
     * Only the element of URNs with assigner "genbank" is used; all others are ignored. Each child
     * gets its own thread with the same ID list.
     */
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        List<String> gbURNs = new ArrayList<String>();

        for(URN urn : urns) {
            if(urn.assigner.equals("genbank")) {
                gbURNs.add(urn.element);
            }
        }

        List<RetrieveThread> retrieveThreads = new ArrayList<RetrieveThread>();

        for(NCBIDatabaseService service : databaseServices) {
            String uniqueID = service.getUniqueID();
            // The "NCBI_" prefix is removed. For the three IDs listed, a four-character suffix is
            // also removed, e.g. "NCBI_nucleotide_gbc" becomes "nucleotide_gbc" and then
            // "nucleotide"; "_gpc" has the same length as "_gbc", so this works for both.
            String code = uniqueID.substring("NCBI_".length());
            if (uniqueID.equals("NCBI_nucleotide_gbc") || uniqueID.equals("NCBI_protein_gpc") || uniqueID.equals("NCBI_popset_gpc")) {
                code = code.substring(0, code.length()-"_gpc".length());
            }

            IdSource idSource = new IdSource(gbURNs);
            // The format is "gp" when the code contains "protein", otherwise "gb". Every request
            // produces a GenBankRetrieveTask with "GB", whatever the request holds.
            DocumentRetriever documentRetriever = new DocumentRetriever(callback, code, false, code.contains("protein") ? "gp" : "gb") {
                @Override
                protected DocumentRetrieveTask createRetrieveTask(RetrieveRequest request) {
                    return new GenBankRetrieveTask("GB", this);
                }
            };
            RetrieveThread retrieveThread = new RetrieveThread(new DocumentRetrieveRunner(idSource, documentRetriever, new URN[0]));
            retrieveThreads.add(retrieveThread);
            retrieveThread.start();
        }

        // Threads are joined in start order. The first stored exception is thrown at once, before
        // any later threads are joined.
        for(RetrieveThread retrieveThread : retrieveThreads) {
            try {
                retrieveThread.join();
            } catch (InterruptedException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
            if(retrieveThread.ex != null) throw retrieveThread.ex;
        }
    }
    
    /**
     * Same exception-capture pattern as RetrieveTask, but as a Thread subclass; ex is read only
     * after join.
     */
    private static class RetrieveThread extends Thread {
        private final DocumentRetrieveRunner task;
        private DatabaseServiceException ex = null;
        RetrieveThread(DocumentRetrieveRunner task) {
            this.task = task;
        }

        public void run() {
            try {
                task.retrieve();
            } catch (DatabaseServiceException e) {
                ex = e;
            }
        }
    }


    /**
     * Groups the documents by the service ID of their source summary document, unwrapping combined
     * alignment documents to their sequence document. Documents that do not know their source,
     * including null ones, are skipped. If no document qualifies, the map is empty and the final
     * else throws.
     */
    public Retriever createRetrieverForDocuments(final AnnotatedPluginDocument[] urns) throws DatabaseServiceException {
        List<Retriever> retrievers = new ArrayList<Retriever>();
        String exceptionMessage = "";

        Map<Object, List<AnnotatedPluginDocument>> docsByServiceName = new HashMap<Object, List<AnnotatedPluginDocument>>();

        for (AnnotatedPluginDocument urn : urns) {
            Object document = urn.getDocumentOrNull();
            if(document instanceof CombinedAlignmentAndSequenceDocument) {
                document = ((CombinedAlignmentAndSequenceDocument)document).getSequenceDocument();
            }
            if (!(document instanceof KnowsSourceSummaryDocument)) {
                continue;
            }
            KnowsSourceSummaryDocument ncbiDocument = (KnowsSourceSummaryDocument) document;

            List<AnnotatedPluginDocument> docsForService = docsByServiceName.get(ncbiDocument.getServiceId());
            if(docsForService == null) {
                docsForService = new ArrayList<AnnotatedPluginDocument>();
                docsByServiceName.put(ncbiDocument.getServiceId(), docsForService);
            }
            docsForService.add(urn);
        }

        for(Map.Entry<Object, List<AnnotatedPluginDocument>> entry : docsByServiceName.entrySet()) {
            List<AnnotatedPluginDocument> docs = docsByServiceName.get(entry.getKey());
            if(docs.size() == 0) continue;
            AnnotatedPluginDocument[] docsArray = docs.toArray(new AnnotatedPluginDocument[docs.size()]);

            // A missing service does not stop the others; the names of its documents are collected
            // into exceptionMessage instead.
            DatabaseService newService = (DatabaseService)PluginUtilities.getGeneiousService((String)entry.getKey());
            if(newService == null) {
                exceptionMessage += "The following documents could not be downloaded because the "+entry.getKey()+" service is unavailable.\n";
                for(AnnotatedPluginDocument adoc : entry.getValue()) {
                    exceptionMessage += "\t* "+adoc.getName()+"\n";
                }
                exceptionMessage += "\n\n";
                continue;
            }

            // A null from the factory drops that group without any message.
            Retriever retriever = Retriever.Factory.create(newService, docsArray);
            if (retriever != null) {
                retrievers.add(retriever);
            }
        }

        // When some groups could be retrieved, the failures are only shown in a dialog and the
        // rest continue. When none could, the collected message is thrown instead.
        if (!exceptionMessage.equals("")) {
            if (retrievers.size() > 0) {
                Dialogs.showMessageDialog(exceptionMessage, "Download Failed");
            } else {
                throw new DatabaseServiceException(exceptionMessage, false);
            }
        }

        // A single retriever is returned directly, without a composite wrapper or extra thread.
        if (retrievers.size() == 1) {
            return retrievers.get(0);
        } else if (retrievers.size() > 0) {
            return new CompositeRetriever(retrievers.toArray(new Retriever[retrievers.size()]));
        } else {
            throw new DatabaseServiceException("Could not identify the service(s) to download these summary documents from: " + exceptionMessage, false);
        }
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] urns) {
        int index;
        for(DatabaseService ds : databaseServices) {
            try {
                index = ds.locateSummaryDocument(doc, urns);
                if(index >= 0) return index;
            } catch(UnsupportedOperationException e) {
                // No harm done. 
            }
        }
        return -1;
    }

    public GeneiousPreferences getPreferences() {
        return preferences;
    }

    /**
     * Three string-style preferences. The request interval defaults to 3 seconds and the BLAST
     * location defaults to the current setting.
     */
    private GeneiousPreferences preferences = new GeneiousPreferences() {
        public GeneiousPreference[] getPreferences() {
            return new GeneiousPreference[]{                        
                    new GeneiousStringPreference("minimumRequestInterval", "Minimum time between requests to server (sec):", Integer.toString(3)),
                    new GeneiousStringPreference(DATABASE_LOCATION_KEY, "BLAST Database Location:", NcbiBlastServices.getDatabaseLocation()),
                    new GeneiousComboBoxPreference("fieldForName", "Genbank field to use as document name:", NameField.toStrings(), NameField.getDefaultName())
            };
        }

        // Returns an error message, or null on success. Each key is checked on its own, and
        // unknown keys are accepted and ignored. For example, "2" for the interval is rejected as
        // below 3, and "abc" returns the parse error's message. A location is only checked for URL
        // syntax before being stored.
        public String setValue(String key, String value) {
            if (key.equals("minimumRequestInterval")) {
                try {
                    int val = Integer.parseInt(value);
                    if (val < 3) {
                        return "Minimum time between requests must be at least 3 seconds";
                    }
                    RequestThrottle.setMinimumInterval(val);
                } catch (NumberFormatException e) {
                    return e.getMessage();
                }
            }
            if(key.equals(NCBIServices.DATABASE_LOCATION_KEY)) {
                try {
                    new URL(value);
                    NcbiBlastServices.setDatabaseLocation(value);
                } catch (MalformedURLException e) {
                    return "Could not find BLAST databases at "+value;
                }
            }
            if(key.equals("fieldForName")) {
                NameField field = NameField.fromName(value);
                if(field == null) {
                    return "Field to use for name is not recognized";
                }
                NameField.setNameField(field);
            }
            return null;
        }

        // No boolean preferences exist, so every boolean value is accepted without effect.
        public String setValue(String key, boolean value) {
            return null;
        }
    };

    /**
     * Creates the local BLAST services only if the field is null.
     */
    public LocalBlastServices getLocalBlastServices() {
        if (localBlastServices == null) {
            localBlastServices = new LocalBlastServices();
        }
        return localBlastServices;
    }

    /**
     * The superclass shuts down first; NcbiDatabases.shutdown is the counterpart of the init call
     * made in the constructor.
     */
    protected void _shutdown() {
        super._shutdown();
        NcbiDatabases.shutdown();
    }
}
