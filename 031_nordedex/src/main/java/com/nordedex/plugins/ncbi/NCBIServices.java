/*
 * Combines the per-database NCBI services into one summary database service. The constructor loads
 * NCBIProperties from the given location and creates one child service for each database whose
 * category it recognises. Children that are also summary services are kept in a second list, and
 * the service is marked available once at least one child exists. Searches fan out: each child
 * supplies a retriever, and an aggregate runs them all on separate threads that share one abort
 * flag and one progress table. Search fields, field listeners and record counts are merged from
 * the children, and summary-document lookups go to the summary children in order.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetriever;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.SummaryDatabaseService;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousStringPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousService.ServiceStatus;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.ncbi.utilities.JDomURLRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

public class NCBIServices implements SummaryDatabaseService {

    /**
     * Child database services in the order their database names were read; filled only by the
     * constructor and then read by initialize, the search methods and the record count.
     */
    private ArrayList services = null;
    /**
     * Children that also implement SummaryDatabaseService, in the same order as services; the
     * summary-document methods ask them in this order and stop at the first usable answer.
     */
    private ArrayList summaryServices = null;
    /**
     * Merged search fields, built on the first getSearchFields call and returned unchanged on
     * every later call.
     */
    private QueryField[] searchFields = null;
    /**
     * Stays UNAVAILABLE unless the constructor creates at least one child service.
     */
    private ServiceStatus status = ServiceStatus.UNAVAILABLE;
    /**
     * In seconds; the preference setter rejects any value below 3 before storing it here.
     */
    private int minimumRequestInterval = 6;
    /**
     * The preference setter stores only the values 1 or 2 here.
     */
    private int requestsPerInterval = 2;

    /**
     * @return The name of this service.
     */
    public String getName() {
          return "NCBI";
    }

    /**
     * @return The name that this service should be displayed as in the service tree.
     */
    public String getServiceTreeLabel(boolean couldHaveBeenExpanded, boolean expanded) {
          return getName();
    }

    /**
     * @return A description of what this service is / does.
     */
      public String getDescription() {
          // The description is the NCBI host URL string, not prose.
          return getNCBIHostName();
      }

      /**
     * @return Information about how to use this service.
     */
    public String getHelp() {
          return "NCBI (National Center for Biotechnology Information) provides a range of public databases. " +
                     "<br> <br>Either select one of the NCBI databases to search it, or use the " +
                    "search box provided here to search the contents of all NCBI databases available in " + Program.getApplicationName();
    }

    /**
     * Shared base URL; NCBIStructureService builds its record URLs by appending paths to it.
     */
    public static String getNCBIHostName() {
        return "http://www.ncbi.nih.gov/";
    }


/**
     * @return An image for this service.
     *
     */
    public Icons getIcons() {
          return NCBIPlugin.getNCBIIcons();
      }

    /**
     * @return A unique string for this service.
     */
      public String getUniqueID() {
          return getName();
      }

      /**
     * @return The status of this service.
  */
    public ServiceStatus getStatus() {
          return status;
      }

      /*
    @return The list of the services that make up this service
  */
    private List getServices() {
        // The assert is checked only when assertions are enabled; the constructor always assigns
        // services, so it is non-null after construction.
        assert(services!=null);
        return services;
    }

    /**
     * Creates an NCBIServices service
     *
     */
    public NCBIServices(File loc) {

        // Shows the two rate settings as strings built from the current field values; setValue
        // parses, range-checks, stores and pushes them to JDomURLRetriever.
        GeneiousPreferences p = new GeneiousPreferences() {
            public GeneiousPreference[] getPreferences() {
                GeneiousPreference maxTime = new GeneiousStringPreference("minimumRequestInterval",
                            "Minimum time between requests to NCBI server (sec)", Integer.toString(getMinimumRequestInterval(NCBIServices.this)));
                GeneiousPreference numberOfRequests = new GeneiousStringPreference("numberOfRequestsPerInterval",
                            "Maximum number of requests each time interval specified above",
                            Integer.toString(getRequestsPerInterval(NCBIServices.this)));
                return new GeneiousPreference[] { maxTime, numberOfRequests };
            }

            // Returns null on success and an error message otherwise; an id that matches neither
            // key is accepted with no change. For example, "2" for minimumRequestInterval returns
            // the error text, while "10" stores 10 and sets the retriever window to 10 seconds.
            public String setValue(String id, String value) {
                if(id.equals("minimumRequestInterval")) {
                    try {
                        int v = Integer.parseInt(value);
                        if(v < 3) {
                            return "Time interval must be at least 3 seconds";
                        }
                        setMinimumRequestInterval(NCBIServices.this, v);
                        // Reads the stored value back, so the retriever window always equals what
                        // the field now holds.
                        JDomURLRetriever.setWindowSeconds(getMinimumRequestInterval(NCBIServices.this));
                    } catch (NumberFormatException e) {
                        // Non-numeric text such as "abc" returns the parse exception's message and
                        // leaves both the field and the retriever unchanged.
                        return e.getMessage();
                    }
                }

                if(id.equals("numberOfRequestsPerInterval")) {
                    try {
                        int v = Integer.parseInt(value);
                        if(v < 1 || v > 2) {
                            return "The number of requests per interval must be either 1 or 2";
                        }
                        setRequestsPerInterval(NCBIServices.this, v);
                        // Pushes the accepted count to the shared retriever so that later requests
                        // use the new limit.
                        JDomURLRetriever.setRequestsPerWindow(getRequestsPerInterval(NCBIServices.this));
                    } catch (NumberFormatException e) {
                        return e.getMessage();
                    }
                }
                return null;
            }

            // No boolean preferences exist, so every boolean value is accepted without effect.
            public String setValue(String id, boolean value) {
                return null;
            }
        };


        Logs.registerComponent("com.nordedex.iseek.application", "NCBI Service");

        NCBIProperties.load(loc);
        // Generate a service for each database
        String[] DBnames = NCBIProperties.getDatabaseNames();

        services = new ArrayList();
        summaryServices = new ArrayList();

        for(String name : DBnames) {
            Logs.debug("Database " + name);
            NCBIProperties.Database db;
            // A name that has no Database entry is logged and skipped.
            if((db = NCBIProperties.getDatabase(name)) != null) {
                NCBIDatabaseService service = null;

                // Only GenBank and genome children receive the configured name; the others use
                // their own fixed database names. A category not handled here leaves service null,
                // so that database is dropped without a log message.
                switch(db.category) {
                    case GENBANK:    service = new NCBIGenBankService(name, db.sequenceType);         break;
                    case PUBMED:     service = new NCBIPubmedService();                              break;
                    case GENOME:     service = new NCBIGenomeService(name);                          break;
                    case TAXONOMY:   service = new NCBITaxonomyService();                            break;
                    case PMC:        service = new NCBIPMCservice();                                 break;
                    case STRUCTURE:  service = new NCBIStructureService();                           break;
                }

                if(service != null) {
                    services.add(service);
                    // The same child object goes into both lists, so summary lookups and aggregate
                    // searches reach the same instance.
                    if(service instanceof SummaryDatabaseService)
                        summaryServices.add((SummaryDatabaseService)service);
                }

            } else {
                Logs.debug("Can't handle database:"+name);
            }
        }

        if (services.size() > 0) {
              status = ServiceStatus.AVAILABLE;
          }

    }

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Children are announced in constructor order. The BLAST service is added as a further
        // child but is never put in services, so it takes no part in merged search fields, record
        // counts or aggregate retrieval.
        for(Object s : services) {
            listener.childServiceAdded((DatabaseService)s);
        }

        // initialise BLAST remote services
        listener.childServiceAdded(new NCBIBlastServices());
    }

    /**
     * @return The fields that the user should be able to use when searching this service.
     */
      public QueryField[] getSearchFields() {
        // The cache is filled once, so any later change to a child's fields is not reflected here.
        // Fields are de-duplicated by field code, and the first child in order wins: if both the
        // first and second child offer code X, only the first child's QueryField is kept.
        if(searchFields == null) {
            List fieldList = new ArrayList();
            Set fieldSet = new HashSet();

            // Collect the search fields of all databases, skipping fields whose code was already added.

            for(Object service : services) {
                DatabaseService s = (DatabaseService)service;
                QueryField[] s_fields = s.getSearchFields();
                for(QueryField q : s_fields) {
                    if(!fieldSet.contains(q.field.code)) {
                        fieldList.add(q);
                        fieldSet.add(q.field.code);
                    }
                }
            }

            searchFields = (QueryField[])fieldList.toArray(new QueryField[0]);
        }
        return searchFields;
    }

    /**
     * Passes the listener on to every child database service.
     *
     * @param listener a listener that is called when the fields returned by #getSearchFields() change.
     */
    @Override
    public void setFieldChangedListener(SimpleListener listener) {
        // Each child registers the same listener, so a field change in any child reaches the one
        // caller.
        for(Object service : services) {
            DatabaseService s = (DatabaseService)service;
            s.setFieldChangedListener(listener);
        }
    }

    /**
     * @return the sum of the record counts of all child database services.
     */
    @Override
    public long getRecordCount() {
        long count = 0;
        // Each cast succeeds because the constructor adds only NCBIDatabaseService instances to
        // services.
        for (Object service : getServices()) {
            NCBIDatabaseService s = (NCBIDatabaseService)service;
            count += s.getRecordCount();
        }
        return count;
    }

    /**
     * Builds one retriever per child in services order, so array index i matches child i; the
     * aggregate later runs them in parallel.
     */
    public DocumentRetriever getDocumentRetriever(Query query) {
        DocumentRetriever[] r = new DocumentRetriever[services.size()];
        for (int i = 0; i < r.length; i++) {
            DatabaseService s = (DatabaseService)services.get(i);
            r[i] = s.getDocumentRetriever(query);
        }
        return new AggregateDocumentRetriever(r);
    }

    /**
     * Runs every child retriever on its own thread, each wrapped in a CallBack. All callbacks
     * share one abort flag and one progress table, so the caller sees one merged stream of
     * documents and status.
     */
    private static class AggregateDocumentRetriever implements DocumentRetriever {
        private DocumentRetriever[] retrievers;

        AggregateDocumentRetriever(DocumentRetriever[] retrievers) {
            this.retrievers = retrievers;
        }

        @Override
        public long predictedTimeToRetrive() {
            // A value of -1 reports that no time prediction is available.
            return -1;
        }

        /**
         * Wraps the caller's callback for one child. Its add and setStatus calls reach the
         * delegate while holding the abortFlag lock, which serialises them across the child
         * threads.
         */
        private class CallBack implements DocumentRetriever.Callback {
            private DocumentRetriever.Callback delegate;
            /**
             * A one-element array shared by all callbacks of one retrieve call; it serves both as
             * the lock and as the abort marker.
             */
            public final boolean[] abortFlag;
            /**
             * The shared table is indexed as counts[row][child]: row 0 holds docsSoFar, row 1
             * currentQuery and row 2 totalQueries.
             */
            public long[][] counts;
            public int index;

            public CallBack(DocumentRetriever.Callback delegate,
                                   boolean[] abortFlag,
                                   long[][] counts,
                                   int index) {
                this.delegate = delegate;
                this.abortFlag = abortFlag;
                this.index = index;
                this.counts = counts;
            }

            /**
             * Once any child's delegate.add has returned ABORT, every later add from any child
             * returns ABORT without forwarding. The document that triggered the abort is also
             * answered with ABORT.
             */
            public Action add(PluginDocument document) {
                synchronized (abortFlag) {
                    // If no-one else has previously aborted,
                    // continue accepting documents and if we get abort telling us to stop,
                    // set the flag
                    if(!abortFlag[0]) {
                        if(delegate.add(document) == Action.ABORT) {
                            abortFlag[0] = true;
                        } else {
                            return Action.NONE;
                        }
                    }
                }
                return Action.ABORT;
            }

            /**
             * Records this child's progress and then reports the column sums, with a null message
             * and -1 for total records. For example, if counts[0] is {5, -1}, 5 documents are
             * reported. ABORT is returned once any child has aborted.
             */
            public Action setStatus (String status,
                                     long docsSoFar,
                                     boolean indeterminate,
                                     long totalRecords,
                                     long currentQuery,
                                     long totalQueries) {
                Action a = null;

                synchronized (abortFlag) {
                    counts[0][index] = docsSoFar;
                    counts[1][index] = currentQuery;
                    counts[2][index] = totalQueries;
                    delegate.setStatus(null,
                            sumPredictedTimes(counts[0]),
                            indeterminate,
                            -1,
                            sumPredictedTimes(counts[1]),
                            sumPredictedTimes(counts[2]));
                    a = abortFlag[0]?Action.ABORT:Action.NONE;
                }

                return a;
            }

            public void issueWarning(String warningMessage, String warningTitle) {
                delegate.issueWarning(warningMessage, warningTitle);
            }
        }

        /**
         * Skips negative entries, which are children that have not reported yet, and reports a
         * zero total as -1. For example, {3, -1, 4} gives 7, and {0, -1} gives -1.
         */
        public static long sumPredictedTimes(long[] times) {
            long sum = 0;
            for(long l : times) {
                if(l >= 0)
                    sum += l;
            }
            return sum > 0 ? sum : -1;
        }

        /**
         * Runs one child retriever on its thread and stores either its status or the
         * DocumentRetrieverException it threw, for the joining thread to inspect after join.
         */
        class RetrieveTask implements Runnable {
            private DocumentRetriever retriever;
            private DocumentRetriever.Callback callback;
            private URN[] requestUrns;
            public Status status;
            public DocumentRetrieverException failure = null;

            RetrieveTask(DocumentRetriever r, DocumentRetriever.Callback c, URN[] urns) {
                retriever = r;
                callback = c;
                requestUrns = urns;
            }

            public void run() {
                try {
                    status = retriever.retrieve(callback, requestUrns);
                } catch (DocumentRetrieverException e) {
                    failure = e;
                }
            }
        }

        public DocumentRetriever.Status retrieve(DocumentRetriever.Callback callback, URN[] metaUrns) throws DocumentRetrieverException {
            java.util.ArrayList tasks = new java.util.ArrayList();
            java.util.ArrayList threads = new java.util.ArrayList();

            boolean[] abortFlag = new boolean[] { false };

            // Every cell starts at -1, meaning that child has not reported, so sumPredictedTimes
            // ignores it until the child reports.
            long[][] counts = new long[3][retrievers.length];
            for(long[] a : counts)
                for(int i = 0; i < a.length; i++)
                    a[i] = -1;

            int index = 0;
            for(DocumentRetriever r : retrievers) {
                // The index gives each callback its own column in counts.
                CallBack cb = new CallBack(callback, abortFlag, counts, index++);
                RetrieveTask task = new RetrieveTask(r, cb, metaUrns);
                tasks.add(task);
                Thread t = new Thread(task);
                threads.add(t);
                t.start();
            }

            // wait for threads to finish
            DocumentRetriever.Status overallStatus = DocumentRetriever.Status.SUCCESS;
            // Waits for all threads in start order. An interrupt during one join marks the result
            // FAILED, but the remaining threads are still joined.
            for(Object o: threads) {
                Thread t = (Thread)o;
                try {
                    t.join();
                } catch (InterruptedException e) {
                    overallStatus = DocumentRetriever.Status.FAILED;
                }
            }

            // throw an exception if (any sub-)thread threw one
            for(Object o : tasks) {
                RetrieveTask task = (RetrieveTask)o;
                if(task.failure != null) {
                    throw task.failure;
                }
            }

            // After clean joins, the first non-SUCCESS status in retriever order becomes the
            // overall result.
            if(overallStatus == DocumentRetriever.Status.SUCCESS) {
                // If thread joining succeeded, check if any of the sub-threads were aborted etc.
                for(Object o : tasks) {
                    RetrieveTask task = (RetrieveTask)o;
                    if(task.status != DocumentRetriever.Status.SUCCESS) {
                        return task.status;
                    }
                }
            }

            return overallStatus;
        }
    }

    /**
     * Returns the first non-null retriever among the summary children, or null if none gives one.
     * The assert fails only when assertions are enabled and more than one summary child exists.
     */
    public DocumentRetriever getDocumentRetriever(PluginDocument[] pds) throws Exception {
        if(summaryServices.size() > 1)
            assert(false);

        // There should only ever be one of these, so only take the first that says OK
        for(Object o : summaryServices) {
            SummaryDatabaseService service = (SummaryDatabaseService)o;
            DocumentRetriever dr = service.getDocumentRetriever(pds);

            if(dr != null)
                return dr;
        }
        return null;
    }

    /**
     * Returns the first non-negative position any summary child reports, or -1 when none finds the
     * document.
     */
    public int locateSummaryDocument(PluginDocument doc, PluginDocument[] docs) {
        for(Object o : summaryServices) {
            SummaryDatabaseService service = (SummaryDatabaseService)o;
            int p = service.locateSummaryDocument(doc, docs);
            if(p >= 0)
                return p;
        }
        return -1;
    }

    /**
     * @return The preferences of this service; always <code>null</code>.
     */
    public GeneiousPreferences getPreferences() {
        return null;
    }
    /**
     * @return true if it is ok to shut down.
     */
    public boolean canShutdown() {
        return true;
    }
    /**
     * Called on shutdown; nothing to do.
     */
    public void shutdown() {
    }
    /**
     * Called to get actions that should always exist for the service.
     */
    public List getActionsAlwaysEnabled() {
        return null;
    }


    /**
      * Called to get actions that should only be enabled when the service is selected.
      */
    public List getActionsEnabledWhenServiceSelected() {
        return null;
    }

    /**
     * These static accessors take the instance explicitly, which lets the anonymous preferences
     * class reach the private fields through NCBIServices.this. The setters store and return the
     * value without any range check; the checks are done in setValue.
     */
    public static int getMinimumRequestInterval(NCBIServices n) {
        return n.minimumRequestInterval;
    }

    public static int getRequestsPerInterval(NCBIServices n) {
        return n.requestsPerInterval;
    }

    public static int setMinimumRequestInterval(NCBIServices n, int val) {
        return (n.minimumRequestInterval = val);
    }

    public static int setRequestsPerInterval(NCBIServices n, int val) {
        return (n.requestsPerInterval = val);
    }

}
