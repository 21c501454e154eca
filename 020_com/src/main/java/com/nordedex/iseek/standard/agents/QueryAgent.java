/*
 * Repeatedly runs a stored query against a source database service and copies each new hit into a
 * writable destination, or only counts hits when countOnly is set. scheduleRun sets nextRunTime
 * and starts a java.util.Timer task that calls setEnabled(false), which hands searchTask to
 * AgentScheduler. searchTask calls performSearch, which streams results through a RetrieveCallback
 * into storeDocument and then reschedules. The retrievedDocs URN list is shared across runs to
 * skip documents already handled, and the enabled, searching, cancelRequested and stopped flags
 * coordinate the scheduler, search threads and stop(). Many state changes call runInBackground,
 * which notifies AgentManager on a new thread; toXML and fromXML persist the agent, and fromXML
 * then resolves the destination and source again.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.SearchRunner;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceDocumentHelper;
import com.nordedex.core.services.ServiceDocumentLinker;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.common.privateapi.RelevanceCalculator;
import com.nordedex.geneious.common.privateapi.RelevanceCalculators;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.NamedTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

/**
 * A QueryAgent will periodically search the specified DatabaseService for the
 * specified query and download the results into the specified destination.
 */
public class QueryAgent implements Agent {
    /**
     * One logger for all agents, used for malformed-URN warnings, low-memory stops and
     * duplicate-result notes.
     */
    static final Logger logger = Logger.getLogger(QueryAgent.class.getName());
    private Query query;

    /**
     * Source service that is searched; set by connectDatabase and nulled when the service id
     * cannot be found or the child service is removed, in which case performSearch returns false.
     */
    DatabaseService databaseService;
    /**
     * Writable service that receives results; getDatabaseService returns it, and
     * resolveDestination or fallBackToAncestor may replace it.
     */
    WritableDatabaseService destination;
    /**
     * Slash-separated unique id of the destination, kept beside the service object so the
     * destination can be found again after loading.
     */
    private String destinationId;

    /**
     * When true, storeDocument only increments docsNotStored; the finally block of performSearch
     * resets it, so it lasts for a single search.
     */
    boolean countOnly;
    int docsNotStored = 0;
    /**
     * URNs of every document already handled, passed to SearchRunner and checked in both _add
     * methods to skip repeats; a Vector, whose methods are synchronized.
     */
    Vector<URN> retrievedDocs = new Vector<URN>();
    /**
     * Set by cancel and stop; polled by the relevance wait loop and by the callback's _isCanceled.
     */
    boolean cancelRequested = false;
    /**
     * True while performSearch is working; stop() busy-waits on it and getQueryText reports it.
     */
    boolean searching;
    /**
     * Once true, runInBackground does nothing; the same object is the lock for that check-and-set.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Unique id of the source service; getTitle returns it and it is saved as serviceID.
     */
    private String serviceId;
    /**
     * Interval between searches in seconds, since scheduleRun adds it with Calendar.SECOND;
     * getResultCount returns it and setPriority changes it.
     */
    private int frequency;
    private Date lastRunTime;
    private Date nextRunTime;
    /**
     * isRunning returns this; when false, setEnabled, searchTask and setNextRunTime do nothing and
     * getNextRunTime returns null.
     */
    private boolean enabled;
    /**
     * Cleared when the source reports it cannot be searched; performSearch returns false while it
     * is false, and getDescription shows searchableMessage.
     */
    private boolean searchable = true;
    private String searchableMessage = null;
    /**
     * Non-null only in smart mode; when set, storeDocument hands documents to it instead of
     * copying them straight into the destination.
     */
    RelevanceCalculator relevanceCalculator;
    private boolean smart = false;
    /**
     * The latest Timer task; scheduleRun cancels it before creating a new one, so only the most
     * recent schedule fires.
     */
    private TimerTask scheduledTask;
    private WritableDatabaseService pendingDestination;

    /**
     * Construct a QueryAgent which will search the specified DatabaseService
     * via the specified query and place the results in the specified
     * destination.
     *
     * @param query the Query to run on each search.
     * @param service the DatabaseService to search.
     * @param destination the Database to download results to.
     * @param minutesBetweenRefresh seconds to wait after a search before running the next one.
     * @param countOnly true if we want to output the number of docs matching
     * the criteria and add no docs to the destination.
     */
    public QueryAgent(Query query, DatabaseService service,
                      WritableDatabaseService destination,
                      int minutesBetweenRefresh, boolean countOnly, boolean isSmart) {
        // The interval is stored before the check, and a value below 60, such as 30, throws before
        // any other field is set.
        this.frequency = minutesBetweenRefresh;
        if (minutesBetweenRefresh < 60) {
            throw new IllegalArgumentException("Minimum wait between successive queries is 60 seconds");
        }
        this.lastRunTime = null;
        this.query = query;
        this.destination = destination;
        this.destinationId = this.destination.getUniqueID();
        // setTitle resolves the source id into serviceId, connects the source service and notifies
        // AgentManager.
        setTitle(service.getUniqueID());
        if (query == null || destination == null || service.getUniqueID() == null) {
            throw new RuntimeException("Agent must be constructed with a valid database, destination and query");
        }
        this.countOnly = countOnly;
        this.smart = isSmart;
        // Smart mode builds a relevance calculator bound to the destination; it is disposed again
        // by clearResults.
        if(isSmart) {
            relevanceCalculator = RelevanceCalculators.create(this.destination);
        }
    }

    /**
     * Rebuilds an agent from saved values: the retrieved URN strings, the count of unstored
     * documents, the enabled flag and a search time.
     */
    public QueryAgent(Query query, String databaseServiceID,
                      WritableDatabaseService destination,
                      int minutesBetweenRefresh,
                      boolean countOnly,
                      ArrayList<String> retrievedDocURNs,
                      Date nextSearchTime, int docsNotStored, boolean enabled, Date lastSearchTime) {
        this.frequency = minutesBetweenRefresh;
        if (minutesBetweenRefresh < 60) {
            throw new IllegalArgumentException("Minimum wait between successive queries is 60 seconds");
        }
        this.query = query;
        this.destination = destination;
        this.destinationId = this.destination.getUniqueID();
        setTitle(databaseServiceID);
        this.countOnly = countOnly;
        this.retrievedDocs = new Vector<URN>();
        // A malformed stored URN is logged and skipped, so one bad entry does not stop the rest
        // loading.
        for (String s : retrievedDocURNs) {
            try {
                this.retrievedDocs.add(new URN(s));
            } catch (MalformedURNException e) {
                logger.warning("Old agent has a malformed urn");
                e.printStackTrace();
            }
        }
        this.lastRunTime = null;
        this.docsNotStored = docsNotStored;
        this.enabled = enabled;
        // nextRunTime takes the lastSearchTime argument.
        this.nextRunTime = lastSearchTime;
    }

    /**
     * Every field keeps its default here; fromXML sets the query, ids, times, destination and
     * source.
     */
    public QueryAgent() {

    }

    private boolean checkDestination() {
        // A destination with no parent service is treated as detached: the agent is disabled and
        // cancelled, the destination moves to the nearest writable ancestor, and false is
        // returned; otherwise true.
        if (getDatabaseService().getParentService() == null) {
            start2();
            fallBackToAncestor(destinationId);
            return false;
        }
        return true;
    }

    /**
     * Runs the query once and stores any new results in the destination.
     */
    protected boolean performSearch() {
        // Returns false for a missing or unsearchable source, so searchTask does not reschedule.
        if (databaseService == null || !searchable) {
            return false;
        }

        // Set once the search completes so the callback's Swing timer stops polling.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean result = new AtomicBoolean(true);

        // Only the removal of the destination from its parent matters here; that case runs
        // checkDestination, which relocates the destination and disables the agent.
        GeneiousServiceListener serviceListener = new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
            }

            public void nameChanged() {
            }

            public void setMessage(String message) {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void childServiceAdded(GeneiousService child) {
            }

            public void childServiceRemoved(GeneiousService child) {
                if(child == getDatabaseService()) {
                    checkDestination();
                }
            }
        };
        // A missing destination shows an error and returns true, so searchTask still schedules the
        // next run.
        if (getDatabaseService() == null) {
            Dialogs.showMessageDialog("Agent destinantion could not be loaded", "Agent Error",
                    null, Dialogs.DialogIcon.ERROR);
            return true;
        }


        WritableDatabaseService service = getDatabaseService();
        GeneiousService parent = service.getParentService();
        // A detached destination is relocated and false is returned, so searchTask does not
        // reschedule.
        if(parent == null) {
            checkDestination();
            return false;
        }
        try {
            final AtomicReference<DatabaseServiceException> errorRef = new AtomicReference<DatabaseServiceException>();

            cancelRequested = false;
            // The listener is removed in the finally block, which also runs on the early returns
            // inside this try.
            parent.addGeneiousServiceListener(serviceListener);
            checkDestination();

            if(cancelRequested) {
                return true;
            }
            searching = true;

            // Catches a disable or stop that happened between the scheduler queuing this run and
            // now.
            if (!isRunning() || stopped.get()) // In case service has been stopped after runInBackground was called
            {
                return false;
            }

            runInBackground(false);
            if (databaseService != null) {
                // The relevance calculator is disabled and polled every 100 ms until it is idle or
                // a cancel arrives; a 12-second wait logs a waiting note about twice.
                if (relevanceCalculator != null) {
                    relevanceCalculator.setEnabled(false);

                    long startTime = System.currentTimeMillis();

                    while (!cancelRequested && relevanceCalculator.isBusy()) {
                        if (startTime < System.currentTimeMillis() - 5000) {
                            DebugLog.log(" waiting for relevance calculations to complete ...");
                            startTime = System.currentTimeMillis();
                        }
                        ThreadUtilities.sleep(100);
                    }
                }
                // A cancel during the wait ends the search before the query is sent.
                if (cancelRequested) {
                    searching = false;
                    runInBackground(false);
                    return true;
                }

                // Receives each result from SearchRunner; both _add methods store new documents
                // and record their URNs in retrievedDocs.
                RetrieveCallback callback = new RetrieveCallback() {
                    private SimpleListenerManager listenerManager = new SimpleListenerManager();
                    // Polls every 150 ms once a cancel listener is added: after the search
                    // finishes it drops the listeners and stops, and on cancel it fires the
                    // listeners once, drops them and stops.
                    javax.swing.Timer timer = new NamedTimer("QueryAgentTimer", 150, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if (finished.get()) {
                                listenerManager = new SimpleListenerManager();
                                timer.stop();
                            } else if (isCanceled()) {
                                listenerManager.fire();
                                listenerManager = new SimpleListenerManager();
                                timer.stop();
                            }
                        }
                    });

                    
                    @Override
                    protected boolean _isCanceled() {
                        // Retrieval stops when SystemUtilities reports available memory below the
                        // 50 threshold passed in, or when cancel was requested.
                        if (SystemUtilities.isAvailableMemoryLessThan(50)) {
                            logger.info("Agent stopped retrieval because memory is low");
                            return true;
                        }
                        if (cancelRequested) {
                            searching = false;
                            runInBackground(false);
                            return true;
                        }
                        return false;
                    }

                    protected void _add(AnnotatedPluginDocument candidate, Map<String, Object> criteria) {
                        URN urn = candidate.getURN();
                        // A result without a URN is rejected with an exception, since duplicates
                        // are tracked by URN.
                        if (urn == null) {
                            throw new IllegalArgumentException("AnnotatedPluginDocument URN is null");
                        }
                        if (retrievedDocs.contains(urn)) {
                            logger.fine("service returning documents that agent already has");
                        } else {
                            // The URN is added after storeDocument even if storing recorded an
                            // error in errorRef, so that document is skipped on later runs.
                            ServiceDocumentHelper.attach(candidate, databaseService);

                            storeDocument(candidate);
                            
                            retrievedDocs.add(urn);
                            runInBackground(false);
                        }
                    }

                    @Override
                    public void setPropertyFields(List<DocumentField> fields, DocumentField defaultField) {
                        
                    }

                    private void storeDocument(AnnotatedPluginDocument candidate) {
                        // Links the document to the source; then, unless counting only, marks it
                        // unread and stores it only while the agent is enabled. A
                        // DatabaseServiceException is kept in errorRef and examined after the
                        // search instead of aborting it.
                        ServiceDocumentLinker.link(candidate, databaseService);
                        if (!countOnly) {
                            candidate.setUnread(true);
                            try
                            {
                                if (relevanceCalculator != null) {
                                    if (isRunning()) {
                                        relevanceCalculator.addDocument(candidate, ProgressListener.EMPTY);
                                    }
                                }
                                else
                                {
                                    WritableDatabaseService db = getDatabaseService();
                                    if (isRunning()) {
                                        db.addDocumentCopy(candidate, ProgressListener.EMPTY);
                                    }
                                }
                            }
                            catch (DatabaseServiceException e)
                            {
                                errorRef.set(e);
                            }
                        } else {
                            // In count-only mode each new hit adds one here, and the finally block
                            // then replaces the total with the size of retrievedDocs.
                            docsNotStored += 1;
                        }
                    }

                    // Plain documents are wrapped as annotated documents first; one without a URN
                    // is stored but not recorded, so it is not filtered out on later runs.
                    protected void _add(PluginDocument newDoc,
                                        Map<String, Object> criteria) {
                        if (!retrievedDocs.contains(
                                newDoc.getURN())) {
                            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(newDoc);
                            ServiceDocumentHelper.attach(annotatedDocument, databaseService);
                            storeDocument(annotatedDocument);
                            if (newDoc.getURN() != null) {
                                retrievedDocs.add(newDoc.getURN());
                            }
                            runInBackground(false);
                        }
                    }

                    public void issueWarning(String message, String title) {
                        // Warnings from the search are shown as information dialogs.
                        Dialogs.showMessageDialog(message, title,
                                null, Dialogs.DialogIcon.INFORMATION);
                    }

                    public void addSearchCancelledListener(SimpleListener listener) {
                        // Registering a listener starts the polling timer if it is not already
                        // running.
                        listenerManager.add(listener);
                        if (!timer.isRunning()) {
                            timer.start();
                        }
                    }

                    public void removeSearchCancelledListener(SimpleListener listener) {
                        listenerManager.remove(listener);
                    }
                };
                // retrievedDocArray passes SearchRunner an array copy of the URNs known so far.
                SearchRunner.search(databaseService, query, callback, retrievedDocArray());
            }

            logger.fine("agent.performAction complete, isSearching: false");
            // A storage error is reported only while the agent is enabled, and only if
            // checkDestination finds the destination still attached and the destination service is
            // not shutting down.
            DatabaseServiceException exception = errorRef.get();
            if(exception != null && isRunning())
            {
                DebugLog.log("agent save failed");
                exception.printStackTrace();
                searching = false;
                boolean databaseExists = checkDestination();
                if(databaseExists && !service.hasShutdownOrStartedShuttingDown()) {
                    ErrorReporter.report("Failed to save agent documents to Local Documents. Please check that your hard drive is not full or write protected.\n\n", exception);
                }
            }
        } catch (DatabaseServiceException ex) {
            // Network failures get a dialog with a proxy hint; other errors are reported, except
            // during tests.
            if (ex.isNetworkConnectionError()) {
                Dialogs.showMessageDialog("Failed to retrieve agent documents from external database '" +
                databaseService.getName() + "'.<br>" +
                        "This may be because you need to use a proxy server, you don't have an " +
                        "internet connection or the database server is temporarily unavailable. Proxy " +
                        "server settings are available in the preferences under \"General\".");
            } else {
                // searchTask sets lastRunTime before calling here, so on scheduled runs an error
                // caused by a JDOMException is not reported.
                if (lastRunTime == null || !(ex.getCause() instanceof JDOMException)) {
                    if (!TestGeneious.isRunningTest()) {
                        ErrorReporter.report("Could not run agent.", ex);
                    }
                }
            }
        } finally {
            if (countOnly) {
                // Example: in count-only mode with 40 URNs known after the search, docsNotStored
                // becomes 40.
                docsNotStored = retrievedDocs.size();
            }
            countOnly = false;
            searching = false;
            parent.removeGeneiousServiceListener(serviceListener);
            runInBackground(false);
        }

        // Reached only when no exception escapes the catch.
        finished.set(true);
        return result.get();
    }

    private URN[] retrievedDocArray() {
        return retrievedDocs.toArray(new URN[0]);
    }

    public void start2() {
        // Disables the agent and cancels any running search; checkDestination calls this before
        // relocating.
        enabled = false;
        cancel();
    }

    public void stop() {
        // If a search is running, requests cancel and blocks, polling every 100 ms, until
        // searching clears; it then clears nextRunTime and sends a final notification that also
        // marks the agent stopped. Stopped is set either way, and clearResults disposes any
        // relevance calculator.
        boolean stopping = false;
        if (searching) {
            stopping = true;
            cancelRequested = true;
        }
        while (searching) {
            ThreadUtilities.sleep(100);
        }
        if (stopping) {
            nextRunTime = null;
            runInBackground(true);
        }
        stopped.set(true);
        clearResults();
    }

    public void cancel() {
        cancelRequested = true;
        runInBackground(false);
    }

    /**
     * Reports whether a search is in progress.
     */
    public boolean isValid() {
        return searching;
    }

    public String getTitle() {
        return serviceId;
    }

    public String getDescription() {
        // Builds HTML, for example "<html><i>Source</i>: query</html>"; a missing source gets a
        // placeholder name, and an unsearchable one gets its message in parentheses after the
        // query.
        String queryText = query == null ? "" : query.toString();
        String serviceName;
        if (databaseService == null) {
            serviceName = "[unavailable folder(s) on contact]";
        } else if (!searchable) {
            serviceName = databaseService.getName();
            queryText += " (" + searchableMessage + ")";
        } else {
            serviceName = databaseService.getName();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        if (!serviceName.equals("")) {
            sb.append("<i>");
            sb.append(serviceName);
            sb.append("</i>: ");
        }
        sb.append(queryText);

        sb.append("</html>");
        return sb.toString();
    }

    public Query getQuery() {
        return query;
    }

    public WritableDatabaseService getDatabaseService() {
        return destination;
    }

    public String getDestinationPath() {
        return destination.getFullPath();
    }

    public String getQueryText() {
        // Precedence: an unavailable source, then the searching states (disabling before
        // cancelling), then the schedule. A next run that is null or within about one second shows
        // the scheduler's description of searchTask; a later one shows a formatted countdown.
        if (!isSearchable()) {
            return "Service unavailable";
        }
        if (searching) {
            if (!enabled) {
                return "Disabling...";
            }
            if (cancelRequested) {
                return "Cancelling...";
            }
            return "Searching...";
        } else {
            if (enabled) {
                Date nextRun = getNextRunTime();
                if (nextRun == null || nextRun.before(new Date(System.currentTimeMillis() + 999))) {
                    return AgentScheduler.getInstance().describe(searchTask);
                } else {
                    return "Next search in " + EdtUtilities
                            .formatDuration(nextRun, 13, 1);
                }
            } else {
                return "Disabled";
            }

        }
    }

    /**
     * Returns the live Vector, not a copy; toXML copies it before iterating.
     */
    public List<URN> getRetrievedDocs() {
        return retrievedDocs;
    }

    public int getDocsNotStored() {
        return docsNotStored;
    }

    public void searchDatabase(WritableDatabaseService destination, boolean isSmart) {
        // Smart results are kept only when the destination stays the same and smart mode is
        // requested. Example: the same destination with isSmart true keeps an existing calculator
        // and sets smart true; a new destination disposes it and builds a fresh one.
        if(this.destination != destination || !isSmart) {
            clearResults();
        }

        this.destination =  destination;
        this.destinationId = this.destination.getUniqueID();
        if(isSmart && relevanceCalculator == null) {
            relevanceCalculator = RelevanceCalculators.create(destination);
            // Smart becomes true only if a calculator was actually created.
            smart = relevanceCalculator != null;
        } else {
            smart = isSmart;
        }
        runInBackground(false);
    }

    public Element toXML() {
        // Writes the element names that fromXML reads: the interval as "frequency", the enabled
        // flag as "isRunning", the smart flag as "isSmart", and times as epoch milliseconds or the
        // text "null".
        Element root = new Element("agent");
        root.setAttribute("geneiousVersion", ApplicationInfo.getVersion());

        Element frequencyElement = new Element("frequency");
        frequencyElement.setText(getResultCount() + "");
        root.addContent(frequencyElement);

        Element nextTime = new Element("nextTime");
        Date nextRunTime = getNextRunTime();
        if (nextRunTime != null) {
            nextTime.setText(nextRunTime.getTime() + "");
        } else {
            nextTime.setText("null");
        }
        root.addContent(nextTime);

        Element lastTimeElement = new Element("lastTime");
        Date lastRunTime = getLastRunTime();
        if (lastRunTime != null) {
            lastTimeElement.setText(lastRunTime.getTime() + "");
        } else {
            lastTimeElement.setText("null");
        }
        root.addContent(lastTimeElement);

        Element running = new Element("isRunning");
        running.setText(isRunning() + "");
        root.addContent(running);

        root.setAttribute("agentVersion", "1.6");

        // save query
        Element queryElement = XMLSerializer.classToXML("query", getQuery());
        root.addContent(queryElement);

        // docs retrieved
        Element returnedDocsElement = new Element("docsRetrieved");
        // Iterates a copy so that appends from a running search do not disturb the loop.
        for (URN urn : new ArrayList<URN>(getRetrievedDocs())) {
            returnedDocsElement.addContent(urn.toXML("retrievedDoc"));
        }
        root.addContent(returnedDocsElement);

        // service
        Element databaseNameElement = new Element("serviceID");
        databaseNameElement.setText(serviceId);
        root.addContent(databaseNameElement);

        Element destinationElement = new Element("destination");
        destinationElement.setText(destinationId);
        root.addContent(destinationElement);

        Element docsNotStoredElement = new Element("docsNotStored");
        docsNotStoredElement.setText(getDocsNotStored() + "");
        root.addContent(docsNotStoredElement);

        Element isSmartElement = new Element("isSmart");
        isSmartElement.setText(isComplete() + "");
        root.addContent(isSmartElement);

        return root;
    }

    public void fromXML(Element agentRoot) {
        // Assumes the frequency, isRunning, lastTime, docsNotStored-or-absent, docsRetrieved,
        // destination, serviceID, query and nextTime elements exist; a missing required one
        // throws.
        frequency = Integer.parseInt(agentRoot.getChild("frequency").getText());
        enabled = Boolean.valueOf(agentRoot.getChild("isRunning").getText());

        String lastRunTimeString = agentRoot.getChild("lastTime").getText();
        if (!lastRunTimeString.equals("null")) {
            lastRunTime = new Date(Long.valueOf(lastRunTimeString));
        }

        Element docsNotStored = agentRoot.getChild("docsNotStored");
        // docsNotStored is optional; when absent, the current count is kept.
        if (docsNotStored != null) {
            this.docsNotStored = Integer.parseInt(docsNotStored.getText());
        }

        // docs retrieved
        for (Object child : agentRoot.getChild("docsRetrieved").getChildren()) {
            // Stored URNs are appended to any already present; a malformed one is printed and
            // trips an assertion only when assertions are enabled.
            if (child instanceof Element) {
                Element doc = (Element) child;
                try {
                    retrievedDocs.add(URN.fromXML(doc));
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    assert false : "failed to load agent retrieved doc urn: " + doc.getText() + "\nerror: " +
                            e.getMessage();
                }
            }
        }
        String dest = agentRoot.getChild("destination").getText();
        String dataStart = "data/";
        // Old paths are rewritten onto the local service. Example: "data/projects/a/b" becomes
        // "projects/a/b" and then the local service's id followed by "/a/b".
        if (dest.startsWith(dataStart)) {
            dest = dest.substring(dataStart.length());
        }
        if (dest.startsWith("projects")) {
            String path = dest.substring("projects".length());
            WritableDatabaseService localService = PrivateServices.getLocalService();
            dest = localService.getUniqueID() + path;
        }

        destinationId = dest;

        serviceId = agentRoot.getChild("serviceID").getText();
        assert(serviceId != null) : "Agent must have a uniqueServiceID";

        // After upgradeServiceId, an id ending in "gb" or "gp" gets a trailing "c"; for example
        // "xgb" becomes "xgbc".
        serviceId = ServiceManager.upgradeServiceId(serviceId);
        if(serviceId.endsWith("gb")) {
            serviceId = serviceId.substring(0, serviceId.length() - 2) + "gbc";
        }
        if(serviceId.endsWith("gp")) {
            serviceId = serviceId.substring(0, serviceId.length() - 2) + "gpc";
        }

        // assign query
        try {
            query = (Query) XMLSerializer.classFromXML(
                    agentRoot.getChild("query"), Query.class);
        } catch (XMLSerializationException e) {
            // A query that cannot be deserialized makes the whole load fail.
            throw new RuntimeException("could not load agent" + e);
        }

        String nextRunTimeString = agentRoot.getChild("nextTime").getText();
        if (!nextRunTimeString.equals("null")) {
            // setNextRunTime ignores the value when the agent is disabled, and schedules nothing
            // unless AgentManager.active is true.
            setNextRunTime(new Date(Long.valueOf(nextRunTimeString)));
        } else {
            setNextRunTime((Date)null);
        }

        Element isSmartElement = agentRoot.getChild("isSmart");
        if(isSmartElement != null) {
            // Only the exact text "true" turns smart mode on; an absent element leaves it as it
            // was.
            if(isSmartElement.getText().equals("true")) {
                smart = true;
            }
        }
        resolveDestination();
        if(isComplete()) {
            // The relevance calculator is created on a separate thread that polls every 50 ms
            // until the destination is no longer UNAVAILABLE.
            new Thread("initialize smart folder") {
                @Override
                public void run() {
                    while(destination.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
                        ThreadUtilities.sleep(50);
                    }
                    relevanceCalculator = RelevanceCalculators.create(destination);
                }
            }.start();
        }
        // Resolves serviceId into the source service and registers the searchable-status listener.
        connectDatabase();
    }

    private static GeneiousService findService(String destinationId) {
        // Returns null when no selectable service matches the id.
        SelectableService selectableService = ServiceManager.findSelectable(destinationId);
        if(selectableService == null) {
            return null;
        }
        return selectableService.getService();
    }

    final void resolveDestination() {
        // Walks each prefix of the id; for "root/a/b" it tries "root", then "root/a", then
        // "root/a/b". A missing or non-writable prefix ends the walk with destination null, an
        // UNAVAILABLE prefix becomes the destination and waits for it to start, and a full match
        // sets the destination and returns.
        String[] pathParts = destinationId.split("/");

        boolean available = false;
        for(int i = 0; i < pathParts.length; i++) {
            String[] pathNames = new String[i+1];
            System.arraycopy(pathParts, 0, pathNames, 0, i + 1);
            String possibleId = StringUtilities.join("/", Arrays.asList(pathNames));
            GeneiousService service = findService(possibleId);
            // For a top-level id keep trying until the service can be found
            while(!possibleId.contains("/") && service == null) {
                service = PluginUtilities.getGeneiousService(possibleId);
                ThreadUtilities.sleep(100);
            }
            if(service == null) {
                destination = null;
                break;
            }
            if(!(service instanceof WritableDatabaseService)) {
                destination = null;
                break;
            }
            if(service.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
                available = true;
                destination = (WritableDatabaseService) service;
                break;
            }
            if(possibleId.equals(destinationId)) {
                destination = (WritableDatabaseService) service;
                return;
            }
        }
        if(available) {
            // Ensures re-resolution runs once, whether the status listener or the immediate check
            // after adding it gets there first.
            final AtomicBoolean removedListener = new AtomicBoolean(false);
            final GeneiousServiceListener listener = new GeneiousServiceListener() {
                public void nameChanged() {

                }

                public void serviceTreeLabelChanged() {

                }

                public void iconsChanged() {

                }

                public void childServiceAdded(GeneiousService child) {

                }

                public void setMessage(String message) {

                }

                public void childServiceRemoved(GeneiousService child) {

                }

                public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
                    // Ignores updates that still say UNAVAILABLE; the first other status re-runs
                    // resolution and starts a ListenerRemovalThread with this listener and the
                    // current destination.
                    if(serviceStatus == GeneiousService.ServiceStatus.UNAVAILABLE) {
                        return;
                    } else if(removedListener.getAndSet(true)) {
                        return; // have already run
                    }
                    resolveDestination();
                    final WritableDatabaseService destination = QueryAgent.this.destination;
                    final GeneiousServiceListener listener = this;
                    new ListenerRemovalThread(this, "remove service listener", destination, listener).start();
                }
            };
            destination.addGeneiousServiceListener(listener);
            // Covers the service becoming available before the listener was in place.
            if(destination.getStatus(false) != GeneiousService.ServiceStatus.UNAVAILABLE && !removedListener.getAndSet(true)) { // In case the service became active while adding the listener.
                destination.removeGeneiousServiceListener(listener); // Make sure we can never run twice.
                resolveDestination();
            }
        }
        // With no writable match, the nearest writable ancestor, or the local service, is used
        // instead.
        if(destination == null) {
            fallBackToAncestor(destinationId);
        }
    }

    private void fallBackToAncestor(String possibleId) {
        // Tries the full id first, then cuts one segment at a time. Example: "L/x/y", then "L/x",
        // then "L"; if "L" is not writable, lastIndexOf gives -1 and the local service is used.
        while(true) {
            GeneiousService ancestor = PluginUtilities.getGeneiousService(possibleId);
            if (ancestor instanceof WritableDatabaseService) {
                destination = (WritableDatabaseService) ancestor;
                break;
            } else {
                int index = possibleId.lastIndexOf('/');
                if (index <= 0) {
                    destination = PrivateServices.getLocalService();
                    break;
                }
                possibleId = possibleId.substring(0, index);
            }
        }
        // The id is re-read from the chosen service so later resolutions and toXML use the new
        // location.
        destinationId = destination.getUniqueID();

        String message = "An agent's destination folder no longer exists. Setting destination to "
                + destination.getFullPath() + " and disabling agent."
                + "\n Edit this in the agents control panel if required.";

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Agent Destination Not Found", null, Dialogs.DialogIcon.INFORMATION);
        // The dialog is non-modal, so the caller is not blocked; the agent is disabled before it
        // is shown.
        options.setModal(false);
        enabled = false;
        runInBackground(false);
        Dialogs.showDialog(options, message);                     
    }
    /**
     * Schedules the agent's next search, replacing any search already scheduled.
     *
     * @param previousRunTime the time of the previous run or null
     */
    private void scheduleRun(Date previousRunTime) {
        // The next run is now plus the interval, unless previous plus the interval is still in the
        // future, in which case it is exactly previous plus the interval. With 3600 s: a previous
        // run 10 minutes ago gives a run in 50 minutes, and one 2 hours ago gives a run in 60
        // minutes.
        Calendar nextRunTime = new GregorianCalendar();
        Calendar lastIntendedRunTime = new GregorianCalendar();
        if (previousRunTime != null) {
            lastIntendedRunTime.setTime(previousRunTime);
            lastIntendedRunTime.add(Calendar.SECOND, frequency);
            if (lastIntendedRunTime.getTime().after(nextRunTime.getTime())) {
                nextRunTime.setTime(previousRunTime);                
            }
        }
        nextRunTime.add(Calendar.SECOND, frequency);

        this.nextRunTime = nextRunTime.getTime();
        Timer timer = new Timer("Timer: Run agent - " + getTitle() + "|" + getQuery());
        // Cancelling the old task keeps only the newest schedule active; each call creates a new
        // Timer.
        if(scheduledTask != null) {
            scheduledTask.cancel();
        }
        scheduledTask = new TimerTask() {

            @Override
            public void run() {
                // When due, asks setEnabled to queue searchTask, which happens only if the agent
                // is still enabled and not stopped.
                setEnabled(false);
            }
        };
        timer.schedule(scheduledTask, this.nextRunTime);
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    /**
     * Returns the time that the next search is due to be run or null.  It is null when the agent is disabled
     * or it has not been scheduled yet.
     *
     * @return the time that the next search is due to be run or null
     */
    public Date getNextRunTime() {
        if (!enabled) {
            return null;
        }
        return nextRunTime;
    }

    /**
     * Enables the agent and schedules its next search.
     */
    public void reset() {
        // With no next time, scheduleRun(now) gives now plus the interval; an overdue time queues
        // a search at once, and a future one is left as it is.
        enabled = true;
        if (nextRunTime == null) {
            scheduleRun(new Date());
        } else if (nextRunTime.before(new Date())) {
            setEnabled(false);
        }

        runInBackground(false);
    }

    private final Runnable searchTask =  new Runnable() {
        // Guards against a second run starting while one is in progress.
        private boolean running = false; // prevents a second run while this one is still in progress
        public void run() {
            if(!enabled) {
                return;
            }
            if(running) {
                return;
            }
            running = true;
            // Clearing nextRunTime makes getQueryText show the scheduler's description during the
            // run.
            nextRunTime = null;                    
            lastRunTime = new GregorianCalendar().getTime();                    
            boolean searched = performSearch();
            // Reschedules from the run's start time only if the agent is still enabled and
            // performSearch returned true.
            if (enabled && searched) {
                scheduleRun(lastRunTime);
            }
            runInBackground(false);
            running = false;
        }
    };

    public void setEnabled(boolean enabled) {
        // Does nothing when the agent is disabled or stopped; otherwise passes searchTask and the
        // argument to AgentScheduler.
        if(this.enabled && !stopped.get()) {
            AgentScheduler.getInstance().schedule(searchTask, enabled);
        }
    }

    /**
     * Returns the search interval in seconds, which is saved as "frequency".
     */
    public int getResultCount() {
        return frequency;
    }

    public void setPriority(int frequency) {
        // A new interval reschedules from the last run when the agent is enabled.
        this.frequency = frequency;
        if (enabled) {
            scheduleRun(lastRunTime);
        }
        runInBackground(false);
    }

    public void setNextRunTime(Date newRunTime) {
        // Null or a past time counts as expired and queues a search at once. A future time is
        // converted back into a previous run one interval earlier, so scheduleRun lands on it.
        // Example: with 3600 s and a target of 14:00, the previous run is 13:00 and the next run
        // is 14:00.
        if(!enabled) {
            return;
        }
        Date now = new Date();
        boolean intervalExpired = false;
        if (newRunTime == null) { //treat null as expired
            this.nextRunTime = null;
            intervalExpired = true;
        } else {
            intervalExpired = newRunTime.before(now);
        }
        // While AgentManager is not active, nothing is scheduled, although a null argument has
        // already cleared nextRunTime.
        if(!AgentManager.active) {
            return;
        }
        if (intervalExpired) {
            this.nextRunTime = newRunTime;
            setEnabled(false);
        } else {
            Calendar lastSearchTime = new GregorianCalendar();
            lastSearchTime.setTime(newRunTime);
            lastSearchTime.add(Calendar.SECOND, -1 * frequency);
            scheduleRun(lastSearchTime.getTime());
        }
    }

    public boolean isRunning() {
        return enabled;
    }

    public void runInBackground(boolean finished) {
        // The check and the set share one lock with the stopped flag, so after a finishing call
        // every later call does nothing; the finishing call itself still sends one notification.
        synchronized (stopped) {
            if (stopped.get()) {
                return;
            }
            if (finished) {
                stopped.set(true);
            }
        }
        new Thread() {
            @Override
            public void run() {
                AgentManager.runAgent(QueryAgent.this);
            }
        }.start();
    }

    private boolean connectDatabase() {
        // Also copies the selectable's searchable state and message and registers
        // databaseListener; an unknown id clears the source and returns false.
        SelectableService selectableService = ServiceManager.findSelectable(serviceId);
        if (selectableService != null) {
            GeneiousService service = selectableService.getService();
            assert(service instanceof DatabaseService);
            this.databaseService = (DatabaseService) service;

            searchable = selectableService.isSearchable();
            searchableMessage = selectableService.getSearchableMessage();

            this.databaseService.addDatabaseServiceListener(databaseListener);
            return true;
        } else {
            this.databaseService = null;
            return false;
        }
    }

    public DatabaseService getDatabaseService2() {
        return databaseService;
    }

    public void setTitle(String serviceID) {
        // Stores the found service's own unique id rather than the argument; an unknown id clears
        // the source but leaves serviceId unchanged.
        SelectableService selectableService = ServiceManager.findSelectable(serviceID);
        if (selectableService != null) {
            GeneiousService service = selectableService.getService();
            this.serviceId = service.getUniqueID();
            connectDatabase();
        } else {
            this.databaseService = null;
        }
        runInBackground(false);
    }

    public void setQuery(Query query) {
        // Replaces the query used by later searches and notifies AgentManager.
        this.query = query;
        runInBackground(false);
    }

    /**
     * Forwards searchable changes from the source, storing the message first so getDescription can
     * show it.
     */
    private DatabaseServiceListener databaseListener = new DatabaseServiceListener(){

        public void searchableStatusChanged(boolean searchable,
                                            String message) {
            searchableMessage = message;
            if (searchable) {
                onServiceAvailable();
            } else {
                onServiceUnavailable();
            }
        }
    };

    private void onServiceUnavailable() {
        // Cancels any running search and marks the source unsearchable until onServiceAvailable
        // runs.
        cancel();
        searchable = false;
        runInBackground(false);
    }

    private void onServiceAvailable() {
        // No-op when the source is present and searchable; otherwise marks it searchable,
        // reconnects if needed and, if the agent is enabled with nothing scheduled, queues a
        // search.
        if (isSearchable()) {
            return;
        }
        searchable = true;
        if (databaseService == null) {
            connectDatabase();
        }

        if (databaseService != null) {
            runInBackground(false);
            if (nextRunTime == null && enabled) {
                setEnabled(false);
            }
        }
    }

    public void onServiceStatusChanged(SelectableService service,
                                       GeneiousService.ServiceStatus status,
                                       GeneiousService.ServiceStatus status1) {

        // Only status changes of the source count; the last argument is tested, and only AVAILABLE
        // or BUSY counts as active.
        if (service.getService() == databaseService) {
            boolean active = status1 == GeneiousService.ServiceStatus.AVAILABLE
                    || status1 == GeneiousService.ServiceStatus.BUSY;
            if (active) {
                onServiceAvailable();
            } else {
                onServiceUnavailable();
            }
        }
    }

    public void onChildServiceAdded(SelectableService parent,
                                    SelectableService child) {
        // Any child added anywhere retries the connection while the source is missing.
        if (databaseService == null) {
            onServiceAvailable();
        }
    }

    public void onChildServiceRemoved(SelectableService parent,
                                      SelectableService child) {
        // Removal of the source itself cancels searching and drops the reference, so isSearchable
        // returns false.
        if (databaseService == child.getService()) {
            onServiceUnavailable();
            databaseService = null;
        }
    }

    public void onChildServiceMoved(SelectableService parent,
                                    SelectableService child) {
        //silently ignore services moving in the tree
    }

    /**
     * A QueryAgent is searchable if the database service exists and is searchable.
     *
     * @return true if the QueryAgent can perform searches.
     */
    public boolean isSearchable() {
        // Requires both a connected source and the searchable flag.
        return getDatabaseService2() != null && searchable;
    }

    public void clearResults() {
        // Disposes the relevance calculator and leaves smart mode; stop and searchDatabase call
        // this.
        if(relevanceCalculator != null) {
            RelevanceCalculators.dispose(relevanceCalculator);
            relevanceCalculator = null;
        }
        smart = false;
    }

    public boolean isComplete() {
        // Returns the smart flag, which toXML saves as "isSmart".
        return smart;
    }

    public void setPendingDestination(WritableDatabaseService pendingDestination) {
        // Only stored here and returned by getResultDatabaseService.
        this.pendingDestination = pendingDestination;
    }

    public WritableDatabaseService getResultDatabaseService() {
        return pendingDestination;
    }
}
