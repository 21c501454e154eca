/*
 * Groups NCBI database services under one parent service. The constructor reads a database
 * registry from a directory and builds one child service per recognized category, and initialize
 * announces those children plus BLAST entries to the listener. Searches, downloads of summary
 * documents and retrievals by URN fan out to the children, each on its own thread. A wrapper
 * callback merges their documents and progress into the caller's single callback and shares one
 * cancel flag among them. Search fields and listeners are merged or forwarded across the children,
 * and a preferences object edits the request interval, the BLAST location and GenBank naming.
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
import com.nordedex.plugins.ncbi.blast.NoLongerAvailableService;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;
import com.nordedex.plugins.ncbi.popset.PopSetService;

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

import org.jdom.Element;

public class NCBIServices extends DatabaseService
{
    /**
     * Created in the constructor; initialize announces the NCBI one as a child, while the local
     * one is only reachable through getLocalBlastServices.
     */
    private NcbiBlastServices ncbiBlastServices;
    private LocalBlastServices localBlastServices;

    @Override
    public String getName() {
        return "NCBI";
    }

    @Override
    public String getServiceTreeLabel(boolean greyed, boolean selected) {
        return getName();
    }

    @Override
    public String getDescription() {
        // The description is the configured NCBI base URL, looked up through UrlStrings under the
        // key NCBI_LOCATION on each call.
        return getNcbiLocation();
    }

    @Override
    public String getHelp() {
        return "NCBI (National Center for Biotechnology Information) provides a range of public databases.<br><br>Either " +
                "select one of the NCBI databases to search it, or use the search box provided here to search the contents " +
                "of all NCBI databases available in " + Program.name() + " (except BLAST).";
    }

    /**
     * Base URL for NCBI; NCBIStructureService prefixes its structure download URLs with it.
     */
    public static String getNcbiLocation() {
        return UrlStrings.get().getUrlString("NCBI_LOCATION");
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    @Override
    public String getUniqueID() {
        // Same text as getName, so the parent's ID is "NCBI" while children use prefixed IDs such
        // as "NCBI_structure".
        return getName();
    }

    /**
     * Child database services in registry order. Every fan-out below iterates this list, and it is
     * filled only in the constructor.
     */
    private ArrayList<NCBIDatabaseService> databaseServices = null;
    public NCBIServices(File directory) {
        // The registry must be loaded before names and infos are read from it.
        DatabaseRegistry.load(directory);
        final String[] databaseNames = DatabaseRegistry.getDatabaseNames();
        databaseServices = new ArrayList<NCBIDatabaseService>();
        ncbiBlastServices = new NcbiBlastServices(directory);
        localBlastServices = new LocalBlastServices();
        for(String ourName : databaseNames) {
            Logs.fine("Database " + ourName);
            DatabaseRegistry.DatabaseInfo info = DatabaseRegistry.getDatabaseInfo(ourName);
            // Names without registry info are logged and skipped.
            if(info == null) {
                Logs.fine("Can't handle database:" + ourName);
                continue;
            }
            NCBIDatabaseService dbs = null;
            // Each category maps to one service class; a category with no case here leaves dbs
            // null, and that database is not added.
            switch(info.category) {
                case GENBANK:
                    // For GenBank the variant is passed on, and the final flag is true only when
                    // the variant is "gbc".
                    dbs = new NCBIGenBankService(ourName, info.variant, true, info.variant.equals("gbc"));
                    break;
                case PUBMED:
                    dbs = new NCBIPubmedService();
                    break;
                case GENOME:
                    dbs = new NCBIGenomeService(ourName);
                    break;
                case GENE:
                    dbs = new NCBIGeneService(ourName);
                    break;
                case TAXONOMY:
                    dbs = new NCBITaxonomyService();
                    break;
                case PMC:
                    dbs = new NCBIPMCservice();
                    break;
                case POPSET:
                    dbs = new PopSetService(ourName, info.variant);
                    break;
                case STRUCTURE:
                    dbs = new NCBIStructureService();
                    break;
                case SNP:
                    dbs = new NCBIsnpService();
                    break;
            }
            if(dbs != null) {
                databaseServices.add(dbs);
            }
        }
    }

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Children are announced in list order, followed by the NCBI BLAST service and a BLAST
        // entry from NoLongerAvailableService.
        for(NCBIDatabaseService ds : databaseServices)
            listener.childServiceAdded(ds);
        listener.childServiceAdded(ncbiBlastServices);
        listener.childServiceAdded(new NoLongerAvailableService("BLAST"));
        // With no usable database from the registry, the parent still lists its BLAST children but
        // reports itself unavailable.
        if(databaseServices.size() == 0) {
            listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
        }

    }

    /**
     * Cache for getSearchFields, built on first use; later changes to the children's fields are
     * not picked up.
     */
    private QueryField[] searchFields = null;
    @Override
    public QueryField[] getSearchFields() {
        // Merges the children's fields in child order and keeps only the first QueryField seen for
        // each field code, so when two children offer the same code, the earlier child's field
        // wins.
        if(searchFields == null) {
            List<QueryField> qfList = new ArrayList<QueryField>();
            Set<String> defned = new HashSet<String>();
            for(NCBIDatabaseService ds : databaseServices) {
                for(QueryField gsf : ds.getSearchFields()) {
                    if(!defned.contains(gsf.field.getCode())) {
                        qfList.add(gsf);
                        defned.add(gsf.field.getCode());
                    }
                }
            }
            searchFields = qfList.toArray(new QueryField[qfList.size()]);
        }
        return searchFields;
    }

    @Override
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        // Listeners are registered on every child rather than on the parent, so events arrive from
        // the children.
        for(NCBIDatabaseService s : databaseServices)
            s.addDatabaseServiceListener(listener);
    }

    @Override
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        for(NCBIDatabaseService s : databaseServices)
            s.removeDatabaseServiceListener(listener);
    }


    /**
     * Runs several retrievers in parallel on the same URN list and funnels their results through
     * one shared callback; used whenever more than one child or source service must be queried.
     */
    private static class CompositeRetriever implements Retriever {
        private Retriever[] retrievers;
        CompositeRetriever(Retriever[] retrievers) {
            this.retrievers = retrievers;
        }
        /**
         * Thread body for one retriever. A DatabaseServiceException is kept in exception so the
         * caller can rethrow it after join, since run cannot throw it.
         */
        private static class RetrieveRunnable implements Runnable {
            private Retriever retriever;
            private RetrieveCallback callback;
            private URN[] urns;
            public DatabaseServiceException exception = null;
            RetrieveRunnable(Retriever r, RetrieveCallback c, URN[] urns) {
                this.retriever = r;
                this.callback = c;
                this.urns = urns;
            }
            public void run() {
                try{
                    retriever.retrieve(callback, urns);
                } catch(DatabaseServiceException e) {
                    exception = e;
                }
            }
        }

        /**
         * Adds the non-negative entries and returns -1 when the total is not above zero, so unset
         * slots (-1) are ignored; for example {5, -1, 3} gives 8, while {-1, -1} or {0, 0} gives
         * -1.
         */
        long sumPositive(long[] args) {
            long rc = 0L;
            for (long anArg : args) {
                if (anArg >= 0) {
                    rc += anArg;
                }
            }
            if(rc > 0L)
                return rc;
            return -1L;
        }

        // setStatus is called from several threads.  We squirrel the values per caller and report their sums
        // to the delegate.  Be careful about synchronization.
        private class ProgressCallback extends RetrieveCallback {
            /**
             * The caller's callback. All wrappers of one retrieve share it, the canceled flag and
             * the statuses array, and each wrapper writes only its own column index.
             */
            RetrieveCallback delegate;
            /**
             * Shared cancel flag, also used as the lock that serializes adds and status updates
             * across threads.
             */
            final AtomicBoolean canceled;
            /**
             * Rows hold soFar, soFarSuccessfullyProcessed, expectedToProcess and the estimated
             * flag as 1 or 0; columns are callers.
             */
            long[][] statuses;
            int index;
            ProgressCallback(RetrieveCallback delegate, AtomicBoolean canceled, long[][] statuses, int whichCaller) {
                this.delegate = delegate;
                this.canceled = canceled;
                this.index = whichCaller;
                this.statuses = statuses;
            }
            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResult) {
                // Once the delegate's add has returned true the flag stays set, so later documents
                // from any thread are dropped instead of reaching the delegate.
                synchronized(canceled) {
                    if(!canceled.get()) {  //don't call the delegate if it has previously returned true
                        if(delegate.add(document, searchResult))
                            canceled.set(true);
                    }
                }
            }

            @Override
            protected boolean _isCanceled() {
                // Every retriever polls the same flag, so a cancel triggered through one caller is
                // seen by all of them.
                return canceled.get();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void setPropertyFields(List<DocumentField> fields, DocumentField detailsField) {
                // Fails when assertions are enabled and otherwise does nothing; the fields are not
                // forwarded to the delegate.
                assert false;
            }

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResult) {
                synchronized(canceled) {
                    if(!canceled.get()) {  //don't call the delegate if it has previously returned true
                        if(delegate.add(document, searchResult))
                            canceled.set(true);
                    }
                }
            }

            @Override
            protected void _setStatus(String message, long soFar,
                                      boolean countIsEstimated, long expectedToFetch, long soFarSuccessfullyProcessed, long expectedToProcess) {
                synchronized(canceled) {
                    // Stores this caller's latest counts, then reports the column sums. For
                    // example, caller 0 at soFar 10 and caller 1 at 4 report 14, and the count is
                    // marked estimated if any caller says so. The message is replaced by null and
                    // expectedToFetch by -1.
                    statuses[0][index] = soFar;
                    statuses[1][index] = soFarSuccessfullyProcessed;
                    statuses[2][index] = expectedToProcess;
                    statuses[3][index] = countIsEstimated ? 1 : 0;
                    if(delegate.setStatus(null, sumPositive(statuses[0]), sumPositive(statuses[3]) > 0,
                            -1, sumPositive(statuses[1]), sumPositive(statuses[2]))) {
                        canceled.set(true);
                    }
                }
            }

            @Override
            public void issueWarning(String warningMessage, String warningTitle) {
                // Warnings are passed straight to the delegate without taking the lock.
                delegate.issueWarning(warningMessage, warningTitle);
            }
        }

        @Override
        public void retrieve(RetrieveCallback callback, URN[] urns)
                throws DatabaseServiceException {
            // One wrapper callback and one thread per retriever; all threads are started before
            // any join.
            ArrayList<RetrieveRunnable> thingies = new ArrayList<RetrieveRunnable>();
            ArrayList<Thread> threads = new ArrayList<Thread>();
            AtomicBoolean canceled = new AtomicBoolean(false);
            // Every status slot starts at -1, so callers that have not reported yet are left out
            // of the sums.
            long[][] statuses = new long[4][retrievers.length];
            for(long[] row : statuses) {
                for(int j=0; j<row.length; j++)
                    row[j] = -1;
            }
            int k = 0;
            for(Retriever r : retrievers) {
                final ProgressCallback progressCallback = new ProgressCallback(callback, canceled, statuses, k++);
                RetrieveRunnable ul = new RetrieveRunnable(r, progressCallback, urns);
                thingies.add(ul);
                Thread t = new Thread(ul, "NCBI callback retrieve");
                threads.add(t);
                t.start();
            }
            // Waits for all threads; an interrupt aborts the wait and is rethrown as a
            // DatabaseServiceException while unjoined threads may still be running.
            for(Thread t : threads) {
                try {
                    t.join();
                } catch(InterruptedException e) {
                   throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }
            // Only after every thread has finished is the first stored exception, in retriever
            // order, rethrown.
            for(RetrieveRunnable ul : thingies) {
                if(ul.exception != null)
                    throw ul.exception;
            }
        }
    }

    @Override
    public void retrieve(Query ourQuery, RetrieveCallback callback,
                         URN[] urnsToDownload) throws DatabaseServiceException {
        // Query search across the qualifying children, merged by CompositeRetriever.
        createRetriever(ourQuery).retrieve(callback, urnsToDownload);
    }

    public Retriever createRetriever(Query ourQuery) {
        List<Retriever> retrieversList = new ArrayList<Retriever>();
        for (NCBIDatabaseService service : databaseServices) {
            // A child is included when the license is pro or the child reports isProOnly; the
            // factory builds a retriever for that child and the query.
            if(License.isProVersion() || service.isProOnly()) {
                retrieversList.add(Retriever.factory.create(service, ourQuery));
            }
        }
        return new CompositeRetriever(retrieversList.toArray(new Retriever[retrieversList.size()]));
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] summaryDocuments, RetrieveCallback callback,
                         URN[] existingDocumentUrns) throws DatabaseServiceException {
        // Groups the documents by source service first; see
        // createRetriever(AnnotatedPluginDocument[]).
        createRetriever(summaryDocuments).retrieve(callback, existingDocumentUrns);
    }
    /**
     * Fetches GenBank records by accession from every child database in parallel. Only URNs whose
     * assigner is "genbank" contribute IDs; other URNs are ignored.
     */
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        List<String> ids = new ArrayList<String>();
        for(URN u : urns) {
            if(u.assigner.equals("genbank"))
                ids.add(u.element);
        }
    	List<RetrieveThread> ts = new ArrayList<RetrieveThread>();
        for(final NCBIDatabaseService ds : databaseServices) {
            String dbId = ds.getUniqueID();
            // Derives the Entrez database name from the child ID: "NCBI_nucleotide_gbc" becomes
            // "nucleotide_gbc", and dropping the four-character suffix "_gbc" then gives
            // "nucleotide".
            String dbName = dbId.substring("NCBI_".length());
            if(dbId.equals("NCBI_nucleotide_gbc") || dbId.equals("NCBI_protein_gpc") || dbId.equals("NCBI_popset_gpc"))
                dbName = dbName.substring(0, dbName.length() - 4);
            IdListFetcher idListFetcher = new IdListFetcher(ids);
            // Each response is parsed as a GBSet of GBSeq elements, and every element becomes a
            // NucleotideGenbankDocument, whichever child database it came from.
            EntrezFetchRetriever docRetriever = new EntrezFetchRetriever(callback, dbName, false, "GBSet", "GBSeq", null) {
                @Override
                public PluginDocument parseDocument(Element node) {
                    return new NucleotideGenbankDocument(node, -1, true);
                }
            };
            RetrieveThread th = new RetrieveThread(new DocumentRetriever(idListFetcher, docRetriever,  new URN[0]));
            ts.add(th);
            th.start();
        }
        // Joins threads in start order and throws as soon as a joined thread holds an exception,
        // so in that case threads later in the list are not waited for.
        for(RetrieveThread t : ts) {
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
            if(t.exception != null)
                throw t.exception;
        }
    }

    /**
     * Thread that runs one DocumentRetriever and keeps its DatabaseServiceException for the
     * joining thread to check.
     */
    private static class RetrieveThread extends Thread {
        private final DocumentRetriever documentRetriever;
        private DatabaseServiceException exception = null;
        RetrieveThread(DocumentRetriever dr) {
            documentRetriever = dr;
        }
        @Override
        public void run() {
            try{
                documentRetriever.retrieve();
            } catch(DatabaseServiceException e) {
                exception = e;
            }
        }
    }

    /**
     * Groups the documents by the source service each summary names, builds one retriever per
     * available service and combines them. Documents whose loaded document is null or does not
     * know its source are left out.
     */
    public Retriever createRetriever(AnnotatedPluginDocument[] existingDocumentUrns) throws DatabaseServiceException {
        List<Retriever> retrieversList = new ArrayList<Retriever>();
        String errorMessage = "";
        Map<String, List<AnnotatedPluginDocument>> docsBySource = new HashMap<String, List<AnnotatedPluginDocument>>();
        for (final AnnotatedPluginDocument apd : existingDocumentUrns) {
            PluginDocument pd = apd.getDocumentOrNull();
            // A combined alignment-and-sequence document is unwrapped so that its sequence
            // document's source is used.
            if(pd instanceof CombinedAlignmentAndSequenceDocument)
                pd = ((CombinedAlignmentAndSequenceDocument)pd).getSequenceDocument();
            if (pd instanceof KnowsSourceSummaryDocument) {
                KnowsSourceSummaryDocument summaryDoc = (KnowsSourceSummaryDocument)pd;
                List<AnnotatedPluginDocument> l = docsBySource.get(summaryDoc.getSourceID());
                if(l == null) {
                    l = new ArrayList<AnnotatedPluginDocument>();
                    docsBySource.put(summaryDoc.getSourceID(), l);
                }
                l.add(apd);
            }
        }

        for (Map.Entry<String, List<AnnotatedPluginDocument>> e : docsBySource.entrySet()) {
            List<AnnotatedPluginDocument> theseDocs = docsBySource.get(e.getKey());
            if(theseDocs.size() == 0)
                continue;
            AnnotatedPluginDocument[] documents = theseDocs.toArray(new AnnotatedPluginDocument[theseDocs.size()]);
            DatabaseService service = (DatabaseService) PluginUtilities.getGeneiousService(e.getKey());
            // A source service that cannot be found adds a block naming each affected document to
            // errorMessage instead of failing at once.
            if(service == null) {
                String errStr = errorMessage + "The following documents could not be downloaded because the " +
                        e.getKey() + " service is unavailable.\n";
                for (AnnotatedPluginDocument apd : e.getValue()) {
                    errStr += "\t* " + apd.getName() + "\n";
                }
                errorMessage = errStr + "\n\n";
            } else {
                Retriever retriever = Retriever.factory.create(service, documents);
                // A null retriever from the factory is skipped without an error.
                if(retriever != null)
                    retrieversList.add(retriever);
            }
        }

        // When some services are missing but others are usable, the missing ones are reported in a
        // dialog and the download proceeds; when none are usable, the accumulated message is
        // thrown.
        if (!errorMessage.equals("")) {
            if (retrieversList.size() > 0) {
                Dialogs.showMessageDialog(errorMessage, "Download Failed");
            } else {
                throw new DatabaseServiceException(errorMessage, false);
            }
        }

        // A single retriever is returned unwrapped, avoiding the extra thread that
        // CompositeRetriever would start.
        if(retrieversList.size() == 1)
            return retrieversList.get(0);
        if(retrieversList.size() > 0)
            return new CompositeRetriever(retrieversList.toArray(new Retriever[retrieversList.size()]));
        // Reached when no document named a source or no source service gave a retriever;
        // errorMessage is always empty here, because a non-empty one with no retrievers was
        // already thrown.
        throw new DatabaseServiceException("Could not identify the service(s) to download these summary documents from: " + errorMessage, false);
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument sourceDocument,
                                     AnnotatedPluginDocument[] possibleSummaryDocuments) {
        // Asks each child in order and returns the first non-negative index. A child that throws
        // UnsupportedOperationException is skipped, and -1 means no child found a match.
        for (NCBIDatabaseService dataService : databaseServices) {
            try  {
                int index = dataService.locateSummaryDocument(sourceDocument, possibleSummaryDocuments);
                if(index < 0)
                    continue;
                return index;
            } catch(UnsupportedOperationException e) {
                // Ignore
            }
        }
        return -1;  //not found
    }

    @Override
    public GeneiousPreferences getPreferences() {
        return preferences;
    }
    /**
     * Settings for the NCBI services: request throttling, the BLAST database location and the
     * GenBank field used for document names.
     */
    private GeneiousPreferences preferences = new GeneiousPreferences() {
        @Override
        public GeneiousPreference[] getPreferences() {
            // Rebuilt on each call, so the shown defaults are the current interval and name field.
            List<GeneiousPreference> results = new ArrayList<GeneiousPreference>();
            results.add(new GeneiousStringPreference("minimumRequestInterval", "Minimum time between requests to server (sec):",
                    Integer.toString(JdomRetriever.ncbiRetriever.getMinimumRequestInterval())));
            results.add(NcbiBlastServices.databaseLocationPreference);
            results.add(new GeneiousComboBoxPreference("fieldForName", "Genbank field to use as document name:",
                    AbstractGenbankDocument.NameField.toStrings(), AbstractGenbankDocument.getNameField().toString()));
            return results.toArray(new GeneiousPreference[results.size()]);
        }

        @Override
        public String setValue(String key, String value) {
            // Each setValue returns null on success or a message explaining the rejection; keys
            // are checked independently, and unknown keys return null.
            if(key.equals("minimumRequestInterval")) {
                try {
                    int interval = Integer.parseInt(value);
                    // Values must be whole seconds of at least 3: "2" is rejected with a message,
                    // "abc" returns the NumberFormatException message, and "5" is applied to the
                    // shared JDOM retriever.
                    if(interval < 3)
                        return "Minimum time between requests must be at least 3 seconds";
                    JdomRetriever.ncbiRetriever.setMinimumRequestInterval(interval);
                } catch(NumberFormatException e) {
                    return e.getMessage();
                }
            }
            if(key.equals("NcbiBlastDatabaseLocation")) {
                try {
                    // Constructing a URL only checks syntax; a malformed value is rejected before
                    // the location is changed.
                    new URL(value);
                    NcbiBlastServices.setDatabaseLocation(value);
                } catch(MalformedURLException e) {
                    return "Could not find BLAST databases at " + value;
                }
            }
            if(key.equals("fieldForName")) {
                // fromName gives null for an unrecognized name, which is reported instead of
                // changing the setting.
                AbstractGenbankDocument.NameField nf = AbstractGenbankDocument.NameField.fromName(value);
                if(nf == null) {
                    return "Field to use for name is not recognized";
                }
                AbstractGenbankDocument.setNameField(nf);
            }
            return null;
        }

        @Override
        public String setValue(String key, boolean value) {
            // There are no boolean preferences, so this accepts every call and changes nothing.
            return null;
        }
    };

    public LocalBlastServices getLocalBlastServices() {
        // The constructor already creates the instance; this only creates one if the field is
        // null.
        if (localBlastServices == null) {
            localBlastServices = new LocalBlastServices();
        }
        return localBlastServices;
    }
}
