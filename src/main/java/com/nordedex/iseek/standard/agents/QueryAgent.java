package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.DocumentRetriever;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.privateapi.SmartFolder;
import com.nordedex.geneious.common.privateapi.SmartFolderFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The <code>Agent</code> class
 * <p/>
 * A single agent that stores query results automatically in the database. The
 * query parameters and search results are saved so that they can be updated
 * later.
 * <p/>
 */
public class QueryAgent implements Agent
{
    /**
     * Shared with AgentRetrieveCallback, which logs through this logger.
     */
    static final Logger log = Logger.getLogger(QueryAgent.class.getName());

    private Query query;

    DatabaseService databaseService;

    /**
     * The databases in which to store the results returned by <a
     * href="#databaseService">databaseService</a> in response to <a
     * href="#query">query</a>
     *
     * @noinspection FieldMayBeFinal
     */
    WritableDatabaseService destination;

    private String destinationId;

    /**
     * true to only record retrieved documents without storing them, false to store everything
     *
     */
    boolean onlyStoreNew;

    /**
     * records how many documents were retrieved from the service that were NOT
     * stored in the database.
     *
     * @noinspection WeakerAccess
     */
    int docsNotStored = 0;

    /**
     * a list containing the ids of all documents retrieved so far, in order to
     * avoid loading them twice
     *
     */
    Vector<URN> docsAlreadyRetrieved = new Vector<URN>();

    /**
     * set to true to cancel the current search
     */
    boolean isCancelled = false;

    /**
     * is true whilst the agent is adding results into the database
     *
     * @noinspection FieldCanBeLocal
     */
    boolean isSearching;

    /**
     * set this to true to ensure that all attempts to fire status changed will be ignored
     */
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);

    /**
     * Written as the agentVersion attribute by toXML.
     */
    static final public double AGENT_VERSION = 1.6;

    /**
     * the id of the service that this agent runs queries on
     *
     * @noinspection WeakerAccess
     */
    private String serviceID;

    /**
     * the number of seconds between successive searches
     */
    private int frequency;

    /**
     * the last time that this agent successfully performed its action
     */
    private Date lastTime;

    /**
     * the next time this agent is due to run
     */
    private Date nextTime;

    /**
     * the minimum number of seconds that the user must choose as a frequency
     */
    private static final long MIN_FREQUENCY = 60;

    private boolean isEnabled;

    private boolean serviceAvailable = true;

    private String serviceNotAvailableMessage = null;

    SmartFolder smartFolder;

    /**
     * Used to stop old schedule actions from running
     */
    private TimerTask timerTask;

    /**
     * The hidden folder in which this agent is stored
     */
    private WritableDatabaseService hiddenFolderThatAgentIsStoredIn;

    /**
     * <code>Agent</code> constructor.
     * <p/>
     * Sets the variables that specify the what agent does.
     *
     * @param frequency    the number of seconds to wait between successive queries.
     * @param query        the query to send to the service.
     */
    public QueryAgent(final Query query, final DatabaseService service,
                      final WritableDatabaseService destination,
                      final int frequency, final boolean onlyStoreNew, final boolean startAsSmartFolder)
    {
        this.frequency = frequency;

        // Frequency is in seconds and must be at least MIN_FREQUENCY (60) here. fromXML and
        // setFrequency assign it without this check.
        if (frequency < MIN_FREQUENCY) {
            throw new IllegalArgumentException("Minimum wait between successive queries is " + MIN_FREQUENCY + " seconds");
        }

        this.lastTime = null;

        // assign fields
        this.query = query;
        this.destination = destination;
        this.destinationId = destination.getUniqueID();
        // setService looks the id up in ServiceManager. If no service is found, databaseService
        // stays null and the agent reports "Service unavailable".
        this.setService(service.getUniqueID());

        if (query == null || destination == null || service.getUniqueID() == null) {
            throw new RuntimeException("Agent must be constructed with a valid database, destination and query");
        }

        this.onlyStoreNew = onlyStoreNew;
        // A smart folder is only created on request. isSmart and toXML rely on smartFolder being
        // non-null only in that case.
        if(startAsSmartFolder) {
            smartFolder = SmartFolderFactory.getSmartFolderFor(this.destination);
        }
    }

    /**
     * Creates an agent from previously saved values.
     */
    public QueryAgent(final Query query, final String serviceId,
                      final WritableDatabaseService destination,
                      final int frequency, final boolean onlyStoreNew,
                      final ArrayList<String> retrievedIds,
                      final Date date, final int docsNotStored,
                      final boolean isEnabled, final Date nextTime)
    {
        this.frequency = frequency;

        if (frequency < MIN_FREQUENCY) {
            throw new IllegalArgumentException("Minimum wait between successive queries is " + MIN_FREQUENCY + " seconds");
        }


        Date lastTime = null;

        // assign fields
        this.query = query;
        this.destination = destination;
        this.destinationId = destination.getUniqueID();
        this.setService(serviceId);
        this.onlyStoreNew = onlyStoreNew;
        this.docsAlreadyRetrieved = new Vector<URN>();
        // A malformed stored URN is logged and skipped, so the restored list can be shorter than
        // retrievedIds.
        for (final String urnText : retrievedIds) {
            try {
                docsAlreadyRetrieved.add(new URN(urnText));
            } catch (MalformedURNException e) {
                log.warning("Old agent has a malformed urn");
                e.printStackTrace();
            }
        }
        this.lastTime = lastTime;
        this.docsNotStored = docsNotStored;
        this.isEnabled = isEnabled;
        this.nextTime = nextTime;
    }

    /**
     * For XML de-serialization.
     */
    public QueryAgent()
    {
    }


    /**
     * A destination without a parent service has been removed. The agent is disabled, and
     * handleMissingDestination points destination at the nearest existing ancestor or the primary
     * local database.
     */
    private boolean verifyDestinationValid() {
        if(getDestination().getParentService() == null) {
            disable();
            handleMissingDestination(destinationId);
            return false;
        }
        return true;
    }

    /**
     * Query the service with which this database is set up to interact
     *
     * @return true if the next action should be scheduled.
     */
    protected boolean performAction()
    {
        // make sure that there is a service available
        if (databaseService == null || !serviceAvailable) {
            // Returning false tells agentAction not to schedule another run.
            return false;
        }

        // Both flags are shared with the callback. pollTimer stops once finished is set.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean success = new AtomicBoolean(true);

        // detects when the destination folder is removed while the agent is running
        final GeneiousServiceListener agentDestinationListener = new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus status) {}
            public void nameChanged() {}
            public void serviceTreeLabelChanged() {}
            public void iconsChanged() {}
            public void childServiceAdded(GeneiousService child) {}
            public void setMessage(String message) {}

            // Catches removal of the destination folder while a search is still storing into it.
            public void childServiceRemoved(GeneiousService child) {
                if (child == getDestination()) {
                    verifyDestinationValid();
                }
            }
        };

        if(getDestination() == null) {
            Dialogs.showMessageDialog("Agent destinantion could not be loaded", "Agent Error", null, Dialogs.DialogIcon.ERROR);
            // Returns true so the agent keeps being rescheduled even though this run did nothing.
            return true;
        }
        WritableDatabaseService destinationCopy = getDestination();

        GeneiousService destinationService = destinationCopy.getParentService();
        if(destinationService == null) {
            verifyDestinationValid();
            return false;
        }

        try
        {
            final AtomicReference failure = new AtomicReference();

            isCancelled = false;
            // Added before the work starts and always removed in the finally block, including on
            // early returns.
            destinationService.addGeneiousServiceListener(agentDestinationListener);

            verifyDestinationValid();

            if (isCancelled)
            {
                return true;
            }

            isSearching = true;
            // This early return still runs the finally block, which clears isSearching and
            // onlyStoreNew.
            if(!isEnabled() || isShutdown.get())
            {
                return false;
            }
            fireStatusChanged(false);

            if (databaseService != null)
            {
                if(smartFolder != null)
                {
                    // Waits for relevance recalculation to finish or for the search to be
                    // cancelled. It polls every 100 ms and logs at most once every 5 seconds.
                    smartFolder.updateRelevance(false);
                    long lastMessageTime = System.currentTimeMillis();
                    while(!isCancelled && smartFolder.isUpdatingRelevance()) {
                        if(lastMessageTime < System.currentTimeMillis() - 5000) {
                            Logs.temp(" waiting for relevance calculations to complete ...");
                            lastMessageTime = System.currentTimeMillis();
                        }
                        ThreadUtilities.sleep(100);
                    }
                }

                if(isCancelled)
                {
                    isSearching = false;
                    fireStatusChanged(false);
                    return true;
                }

                AgentRetrieveCallback callback = new AgentRetrieveCallback(this, failure, finished);
                // Already retrieved URNs are passed to the retriever. The callback still checks
                // each document against the list itself.
                DocumentRetriever.retrieveWithCancel(databaseService, query, callback,getDocsAlreadyRetrievedIDs());
            }
            log.fine("agent.performAction complete, isSearching: false");
            // failure is set by the callback when storing a document throws. It is only reported
            // while the agent is enabled and its destination still exists.
            if(failure.get() != null && isEnabled()) {
                Logs.temp("agent save failed");
                ((DatabaseServiceException)failure.get()).printStackTrace();
                isSearching = false;
                if(verifyDestinationValid() && !destinationCopy.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.displayExceptionMessage("Failed to save agent documents to Local Documents. Please check that your hard drive is not full or write protected.\n\n", (Throwable)failure.get());
                }
            }
        }
        catch (DatabaseServiceException e)
        {
            if(e.isNetworkConnectionError()) {
                Dialogs.showMessageDialog("Failed to retrieve agent documents from external database '" + databaseService.getName() + "'.<br>" +
                        "This may be because you need to use a proxy server, you don't have an " +
                        "internet connection or the database server is temporarily unavailable. Proxy " +
                        "server settings are available in the preferences under \"General\".");
            }
            else {
                // A JDOM parse error is only shown on the first run, when lastTime is null. A
                // network error is always shown in its own dialog.
                if (lastTime == null || !(e.getCause() instanceof JDOMException))
                {
                    if(!TestGeneious.isRunningTest()) {
                        ErrorUtilities.displayExceptionMessage("Could not run agent.", e);
                    }
                }
            }
        }
        finally
        {
        	// onlyStoreNew applies to a single run. Everything retrieved during that run counts as
        	// not stored, then the flag is cleared so later runs store their results.
        	if(onlyStoreNew) {
        		docsNotStored = docsAlreadyRetrieved.size();
        	}
            onlyStoreNew = false;
            isSearching = false;
            destinationService.removeGeneiousServiceListener(agentDestinationListener);
            fireStatusChanged(false);
        }

        finished.set(true);
        return success.get();
    }

    /**
     * @return an array containing the urns of all annotated plugin documents
     *         retrieved from the service so far.
     */
    private URN[] getDocsAlreadyRetrievedIDs() {
        return docsAlreadyRetrieved.toArray(new URN[0]);
    }

    /**
     * Disables the agent and cancels any running search.
     *
     * @noinspection WeakerAccess
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void disable()
    {
        isEnabled = false;
        cancelSearch();
    }

    /**
     * Stops any running search and shuts the agent down.
     */
    public void shutdown()
    {
        // Blocks the caller, polling every 100 ms, until the running search clears isSearching.
        // The callback clears it when it sees isCancelled.
        boolean wasRunning = false;
        if (isSearching)
        {
            wasRunning = true;
            isCancelled = true;
        }
        while (isSearching) {
            ThreadUtilities.sleep(100);
        }
        if (wasRunning)
        {
            nextTime = null;
            // Passing true marks the agent as shut down, so this is the last status event it
            // sends.
            fireStatusChanged(true);
        }
        stopBeingSmart();
        isShutdown.set(true);
    }

    /**
     * cancels the current search operation.
     *
     * @noinspection WeakerAccess
     */
    public void cancelSearch()
    {
        isCancelled = true;
        fireStatusChanged(false);
    }

    /**
     * <code>Agent</code> accessor.
     *
     * @return true if the agent is currently querying the service that its main
     *         documentQuery is directed at.
     * @noinspection WeakerAccess
     */
    public boolean isSearching()
    {
        return isSearching;
    }

    /**
     * @return the number of documents that this agent has retrieved from the
     *         service and saved in the database.
     */
    public int getNumberOfDocsRetrieved()
    {
        // For example, 30 retrieved URNs with 10 not stored gives 20.
        return docsAlreadyRetrieved.size() - docsNotStored;
    }

    public String getServiceID() {
        return serviceID;
    }

    /**
     * @return a description of what the agent is searching for.
     */
    public String getDescription()
    {
        String createdQuery;
        if (query == null)
        {
            createdQuery = "";
        }
        else
        {
            createdQuery = query.toString();
        }
        String serviceName;
        if (databaseService == null)
        {
            serviceName = "[unavailable folder(s) on contact]";
        }
        else if (!serviceAvailable)
        {
            serviceName = databaseService.getName();
            createdQuery += " (" + serviceNotAvailableMessage + ")";
        }
        else
        {
            serviceName = databaseService.getName();
        }
        final StringBuilder toReturn = new StringBuilder("<html>");
        if (!serviceName.equals(""))
        {
            toReturn.append("<i>");
            toReturn.append(serviceName);
            toReturn.append("</i>: ");
        }
        toReturn.append(createdQuery);
        toReturn.append("</html>");
        return toReturn.toString();
    }

    /**
     * <code>Agent</code> accessor.
     */
    public Query getQuery()
    {
        return query;
    }

    /**
     * @return the destination in which this agent stores its results.
     */
    public WritableDatabaseService getDestination()
    {
        return destination;
    }

    /**
     * @return the full path of the destination in which this agent stores its results.
     */
    public String getDestinationName()
    {
        return destination.getFullPath();
    }

    /**
     * @return the current status of the agent, such as "Service unavailable", "Disabling...",
     *         "Cancelling...", "Searching...", the time until the next search or "Disabled".
     */
    public String getStatus() {

        if(!isServiceAvailable()) {
            return "Service unavailable";
        }
        else if (isSearching)
        {
            if (!isEnabled) {
                return "Disabling...";
            }
            if (isCancelled) {
                return "Cancelling...";
            }
            return "Searching...";
        }
        if (isEnabled)
        {
            final Date next = getNextTime();

            // A next time within the coming 999 ms counts as due, so the scheduler's own status is
            // shown instead of a zero countdown.
            if(next == null || next.before(new Date(System.currentTimeMillis() + 999))) {
                return AgentScheduler.getInstance().getStatus(agentAction);
            }

            return "Next search in " + Utils.getNiceTimeDifference(next, Calendar.SECOND, 1);
        }
        return "Disabled";
    }

    /**
     * Used to check if an agent has already retrieved a document
     *
     * @return A list of document uris, this should be used read-only.
     */
    public List<URN> getDocsAlreadyRetrieved()
    {
        return docsAlreadyRetrieved;
    }

    /**
     * accessor
     *
     * @return the number of documents that this agent has retrieved from the
     *         service, but chosen not to store.
     */
    public int getDocsNotStored()
    {
        return docsNotStored;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setDestination(final WritableDatabaseService destination, final boolean startAsSmartFolder)
    {
        // The smart folder is dropped when the destination changes or smart mode is not requested.
        // It is kept only for the same destination with smart mode still requested.
        if(this.destination != destination || !startAsSmartFolder) {
            stopBeingSmart();
        }
        this.destination = destination;
        destinationId = destination.getUniqueID();
        if(startAsSmartFolder && smartFolder == null) {
            smartFolder = SmartFolderFactory.getSmartFolderFor(destination);
        }
        fireStatusChanged(false);
    }

    /**
     * <code>XMLSerializable</code> interface implementation.
     */
    public Element toXML()
    {
        Element results;
        results = new Element("agent");
        results.setAttribute("geneiousVersion", Program.nameAndVersion());

        // save the frequency of the agent
        final Element frequencyElement = new Element("frequency");
        frequencyElement.setText(getFrequency() + "");
        results.addContent(frequencyElement);

        // save the next time this agent runs
        final Element nextTimeElement = new Element("nextTime");
        final Date nextTimeDate = getNextTime();
        if (nextTimeDate != null){
            nextTimeElement.setText("" + nextTimeDate.getTime());
        } else {
            // The literal text "null" marks a missing time; fromXML checks for exactly this
            // string.
            nextTimeElement.setText("null");
        }
        results.addContent(nextTimeElement);

        // save the time that this agent last successfully ran
        final Element lastTimeElement = new Element("lastTime");
        final Date lastTimeDate = getLastTime();
        if (lastTimeDate != null){
            lastTimeElement.setText("" + lastTimeDate.getTime());
        } else {
            lastTimeElement.setText("null");
        }
        results.addContent(lastTimeElement);

        final Element running = new Element("isRunning");
        running.setText(String.valueOf(isEnabled()));
        results.addContent(running);

        results.setAttribute("agentVersion", AGENT_VERSION + "");
        results.addContent(XMLSerializer.classToXML("query", getQuery()));
        Element docsRetrieved = new Element("docsRetrieved");
        // Iterates over a snapshot, because a running retrieval can add to the Vector at the same
        // time.
        for (URN doc : new ArrayList<URN>(getDocsAlreadyRetrieved())) {
            docsRetrieved.addContent(doc.toXML("retrievedDoc"));
        }
        results.addContent(docsRetrieved);

        Element service = new Element("serviceID");
        service.setText(serviceID);
        results.addContent(service);

        Element destElement = new Element("destination");
        WritableDatabaseService destination = getDestination();
        // With no destination, "Documents" is written instead of an id.
        destElement.setText(destination != null ? destination.getUniqueID() : "Documents");
        results.addContent(destElement);

        Element dontStore = new Element("docsNotStored");
        dontStore.setText(String.valueOf(getDocsNotStored()));
        results.addContent(dontStore);

        Element smartidEl = new Element("isSmart");
        smartidEl.setText(""+isSmart());
        results.addContent(smartidEl);

        return results;
    }

    /**
     * <code>XMLSerializable</code> interface implementation.
     */
    public void fromXML(final Element urlRoot)
    {
        // load the frequency with which the query is executed
        frequency = Integer.parseInt(urlRoot.getChild("frequency").getText());

        // Any text other than "true" (ignoring case) loads as disabled. This must be read before
        // setNextTime below, which returns early while disabled.
        isEnabled = Boolean.valueOf(urlRoot.getChild("isRunning").getText());

        // load the last time at which the agent was run successfully
        String lastTimeString = urlRoot.getChild("lastTime").getText();
        if (!lastTimeString.equals("null")) {
            lastTime = new Date(Long.valueOf(lastTimeString));
        }

        final Element dontStore = urlRoot.getChild("docsNotStored");
        // Saves without this element keep the default of 0.
        if(dontStore != null)
        {
            docsNotStored = Integer.parseInt(dontStore.getText());
        }

        final Element retrieved = urlRoot.getChild("docsRetrieved");
        for (Object nextDoc : retrieved.getChildren()) {
            if (nextDoc instanceof Element) {
                Element child2 = (Element) nextDoc;
                try {
                    docsAlreadyRetrieved.add(URN.fromXML(child2));
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    // With assertions disabled, the bad entry is simply skipped after printing the
                    // stack trace.
                    assert false: "failed to load agent retrieved doc urn: " + child2.getText() + "\nerror: " + e.getMessage();
                }
            }
        }


        String destinationExpression = urlRoot.getChild("destination").getText();

        final String oldPrefix = "data/";
        // Removes the legacy "data/" prefix before the path is resolved.
        if(destinationExpression.startsWith(oldPrefix)) {
            destinationExpression = destinationExpression.substring(oldPrefix.length());
        }

        // A leading "projects" is replaced by the primary local database id and the rest of the
        // path is kept. For example, "projects/a/b" becomes "<id>/a/b".
        if (destinationExpression.startsWith("projects"))
        {
            String afterProjects = destinationExpression.substring("projects".length());
            WritableDatabaseService primaryLocalDatabaseService = PrivateApiUtilities.getPrimaryLocalDatabaseService();
            destinationExpression = primaryLocalDatabaseService.getUniqueID() + afterProjects;
        }
        final GeneiousService viewDoc = PluginUtilities.getGeneiousService(destinationExpression);
        if (viewDoc instanceof WritableDatabaseService)
        {
            destination = (WritableDatabaseService) viewDoc;
        }
        // handleMissingDestination always assigns destination, so the getUniqueID call below has a
        // target.
        if(destination == null) {
            handleMissingDestination(destinationExpression);
        }
        destinationId = destination.getUniqueID();

        serviceID = urlRoot.getChild("serviceID").getText();        
        assert serviceID != null : "Agent must have a uniqueServiceID";
        // Legacy suffixes are renamed after normalising. For example, an id ending "gb" becomes
        // one ending "gbc", and "gp" becomes "gpc".
        serviceID = ServiceManager.normaliseServiceId(serviceID);
        // rename legacy service id suffixes
        if (serviceID.endsWith("gb")) {
            serviceID = serviceID.substring(0, serviceID.length() - 2) + "gbc";
        }
        if (serviceID.endsWith("gp")) {
            serviceID = serviceID.substring(0, serviceID.length() - 2) + "gpc";
        }

        try
        {
            query = (Query) XMLSerializer.classFromXML(urlRoot.getChild("query"), Query.class);
        }
        catch (XMLSerializationException e)
        {
            throw new RuntimeException("could not load agent" + e);
        }

        String next = urlRoot.getChild("nextTime").getText();

        if (!next.equals("null")) {
            setNextTime(new Date(Long.valueOf(next)));
        } else {
            setNextTime(null);
        }

        Element smartidEl =  urlRoot.getChild("isSmart");
  
        if(smartidEl != null && smartidEl.getText().equals("true")) {
            // Needs destination to be resolved first, which is why it comes after the destination
            // handling.
            smartFolder = SmartFolderFactory.getSmartFolderFor(destination);
        }

        // Runs last so the service lookup uses the normalised and renamed serviceID.
        loadDatabaseService();        
    }

    /**
     * Walks up the path one segment at a time. For example, "a/b/c" tries "a/b/c", then "a/b",
     * then "a". When no '/' remains past position 0, it falls back to the primary local database.
     * The agent is disabled and a non-modal dialog is shown.
     */
    private void handleMissingDestination(String oldPath) {
        String tryPath = oldPath;
        while(true) {
            GeneiousService viewDoc = PluginUtilities.getGeneiousService(tryPath);
            if (viewDoc instanceof WritableDatabaseService)
            {
                destination = (WritableDatabaseService) viewDoc;
                break;
            }
            int index = tryPath.lastIndexOf('/');
            if(index <= 0) {
                destination = PrivateApiUtilities.getPrimaryLocalDatabaseService();
                break;
            }
            tryPath = tryPath.substring(0, index);
        }
        String message = "An agent's destination folder no longer exists. Setting destination to " +
                destination.getFullPath() + " and disabling agent." + "\n Edit this in the agents control panel if required.";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Agent Destination Not Found", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setModal(false);
        isEnabled = false;
        Dialogs.showDialog(dialogOptions, message);
    }

    /**
     * Works out the upcoming action based on the given date. If the given date is
     * null then it uses the current time
     *
     * @param date the  date on which to base the next time
     */
    private void scheduleNextAction(Date date) {
        // The next run is date + frequency if that is still in the future, otherwise now +
        // frequency. With frequency 3600: a date 10 minutes ago gives date + 1 h, and a date 2
        // hours ago gives now + 1 h.
        Calendar latest = new GregorianCalendar();
        Calendar lastStartTime = new GregorianCalendar();
        // figure out what time the next action should happen
        if (date != null) {
            lastStartTime.setTime(date);
            lastStartTime.add(Calendar.SECOND, frequency);

            if (lastStartTime.getTime().after(latest.getTime())) {
                latest.setTime(date);
            }
        }
        latest.add(Calendar.SECOND, frequency);
        nextTime = latest.getTime();

        // A new non-daemon Timer is created on each call. The previous task is cancelled so only
        // the latest scheduled run fires.
        Timer time = new Timer(false);
        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new TimerTask() {
            public void run()
            {
                runAction(false);
            }
        };
        time.schedule(timerTask, nextTime);
    }

    /**
     * accessor
     *
     * @return the last successful search date/time
     */
    public Date getLastTime()
    {
        return lastTime;
    }

    /**
     * accessor
     *
     * @return the next time at which this agent is due to run
     */
    public Date getNextTime()
    {
        // A disabled agent reports no next time, and toXML then saves "null".
        if (!isEnabled) {
            return null;
        }
        return nextTime;
    }

    public void enable()
    {
        isEnabled = true;
        // schedule an action to happen at the right time
        if (nextTime == null) {
            // No run pending: start a fresh period from now instead of running immediately.
            scheduleNextAction(new Date()); // forget the passed time, update now
        } else if (nextTime.before(new Date())) {
            // run now, it is time to update
            runAction(false);
        }
        fireStatusChanged(false);
    }

    /**
     * The running flag stops overlapping runs. nextTime is cleared during the run, and lastTime is
     * the start time, so the next run is scheduled one period after this start.
     */
    private final Runnable agentAction = new Runnable()
    {
        // true while the action is running
        private boolean running = false;

        public void run()
        {
            if (!isEnabled)
            {
                return;
            }
            if (running)
            {
                return;
            }
            running = true;
            nextTime = null; // stop it looking like an agent waiting for action (when it is in fact running)
            lastTime = new GregorianCalendar().getTime();
            // do the actual action - this could take some time
            boolean success = performAction();
            if (isEnabled && success)
            {
                // schedule the next action
                scheduleNextAction(lastTime);
            }
            fireStatusChanged(false);
            running = false;
        }
    };

    public void runAction(boolean immediate)
    {
        if (!isEnabled || isShutdown.get()) {
            return;
        }
        // The scheduler decides when agentAction actually runs; immediate is passed through to it.
        AgentScheduler.getInstance().schedule(agentAction, immediate);
    }

    /**
     * accessor
     *
     * @return the minimum number of seconds between successive searches
     */
    public int getFrequency()
    {
        return frequency;
    }

    /**
     * accessor for use when user edits the agent's frequency values
     *
     * @param freq the number of seconds between successive searches
     */
    public void setFrequency(final int freq)
    {
        frequency = freq;
        if (isEnabled)
        {
            // update the agent's next search time
            scheduleNextAction(lastTime);
        }
        fireStatusChanged(false);
    }

    /**
     * User can edit the time of the next scheduled action, so this can alter the next time to run
     * Setting it in the past will cause it to run now.
     *
     * @param nextTime time of the next scheduled action for this agent, or null to run immediately.
     */
    public void setNextTime(Date nextTime) {
        // Disabled agents ignore this, so callers must enable first.
        if (!isEnabled) {
            return;
        }
      
        Date now = new Date();
        boolean runImmediately = false;
        if (nextTime == null)
        {
            this.nextTime = null;
            runImmediately = true;
        }
        else if (nextTime.before(now))
        {
            runImmediately = true;
        }
        // When AgentStore is disabled, nothing is scheduled. A null request has already cleared
        // nextTime by this point.
        if(!AgentStore.enabled) {
            return;
        }
        if (runImmediately)
        {
            this.nextTime = nextTime;
            runAction(false);
        }
        else
        {
            // schedule relative to one period before the requested time
            Calendar lastTime = new GregorianCalendar();
            lastTime.setTime(nextTime);
            lastTime.add(Calendar.SECOND, -1 * frequency);
            scheduleNextAction(lastTime.getTime());
        }
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    /**
     * Fires a status changed event.
     *
     */
    public void fireStatusChanged(boolean isBeingShutdown)
    {
        // Checking and setting the shutdown flag happen under one lock so only one shutdown event
        // gets through. The notification itself is sent outside the lock.
        synchronized (isShutdown)
        {
            if (isShutdown.get())
            {
                return;
            }
            if (isBeingShutdown)
            {
                isShutdown.set(true);
            }
        }
        AgentStore.notifyAgentLoaded(this);
    }

    /**
     * Attempts to retrieve the database service corresponding to the ID of this Agent's database service.
     *
     * @return true if the database service was found
     */
    private boolean loadDatabaseService() {
        Service service = ServiceManager.findService(serviceID);
        if(service != null) {
            final GeneiousService s = service.getInternalService();
            assert s instanceof DatabaseService;
            databaseService = (DatabaseService)s;
            // Availability and its message are taken from the service when it is found. After
            // that, databaseListener keeps them current.
            serviceAvailable = service.isCurrentlySearchable();
            serviceNotAvailableMessage = service.getNotSearchableMessage();
            databaseService.addDatabaseServiceListener(databaseListener);
            return true;
        }
        databaseService = null;
        return false;
    }

    public DatabaseService getService() {
        return databaseService;
    }

    /**
     * Sets the service of this agent to the one with the given id.
     *
     * @param serviceId the id of the database service to use
     */
    public void setService(String serviceId) {
        Service service = ServiceManager.findService(serviceId);
        if(service != null) {
            serviceID = service.getInternalService().getUniqueID();
            loadDatabaseService();
        }
        else {
            databaseService = null;
        }

        fireStatusChanged(false);
    }

    /**
     * Set method to update the current query and inform any listeners, (not associated with
     * serialisation)
     *
     * @param query the query to set
     */
    public void setQuery(Query query) {
        this.query = query;
        fireStatusChanged(false);
    }

    private DatabaseServiceListener databaseListener = new DatabaseServiceListener() {
        // The reason is stored even when the service becomes searchable again.
        public void searchableStatusChanged(boolean isSearchable, String reason)
        {
            serviceNotAvailableMessage = reason;
            if(isSearchable) {
                permanentlyEnable();
            }
            else {
                permanentlyDisable();
            }            
        }
    };

    private void permanentlyDisable() {
        cancelSearch();
        serviceAvailable = false;
        fireStatusChanged(false);
    }

    private void permanentlyEnable() {
        // Does nothing if the service is already available, so repeated events do not trigger
        // extra runs.
        if(isServiceAvailable()) {
            return;
        }
        serviceAvailable = true;
        if (databaseService == null) {
            loadDatabaseService();
        }
        if (databaseService != null)
        {
            fireStatusChanged(false);
            // A run only starts when none is pending and the agent is enabled.
            if(nextTime == null && isEnabled)
            {
                runAction(false);
            }
        }
    }

    /**
     * ServiceManager.ServiceListener
     *
     * @param service   the service being changed
     * @param oldStatus previous status of the service
     * @param newStatus new status of the service
     * @noinspection SimplifiableIfStatement
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public void serviceChanged(final Service service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus)
    {
        if (service.getInternalService() == databaseService)
        {
            // A BUSY service still counts as online.
            boolean serviceNowOnline = newStatus == GeneiousService.ServiceStatus.AVAILABLE ||
                    newStatus == GeneiousService.ServiceStatus.BUSY;
            if (serviceNowOnline)
            // bring the agent back
            {
                permanentlyEnable();
            }
            else
            // set the agent offline until the service can be found again
            {
                permanentlyDisable();
            }
        }
    }

    public void serviceAdded(Service addedService, Service topLevelService)
    {
        if (databaseService == null)
        {
            permanentlyEnable();
        }
    }

    public void serviceRemoved(Service removedService, Service topLevelService)
    {
        // Compares against the top-level service, so removing a parent of the agent's service also
        // disables the agent.
        if (databaseService == topLevelService.getInternalService()) {
            permanentlyDisable();
            databaseService = null;
        }
    }

    public void serviceRenamed(Service renamedService, Service topLevelService)
    {
    }
    
    public boolean isServiceAvailable() {
        return getService() != null && serviceAvailable;
    }

    public void stopBeingSmart() {
        if(smartFolder != null) {
            SmartFolderFactory.removeSmartFolder(smartFolder);
            smartFolder = null;
        }
    }

    public boolean isSmart() {
        return smartFolder != null;
    }

    public void setHiddenFolderThatAgentIsStoredIn(WritableDatabaseService hiddenFolderThatAgentIsStoredIn) {
        this.hiddenFolderThatAgentIsStoredIn = hiddenFolderThatAgentIsStoredIn;
    }

    public WritableDatabaseService getHiddenFolderThatAgentIsStoredIn() {
        return hiddenFolderThatAgentIsStoredIn;
    }

    /**
     * @return true while the agent's service is available, so the agent can run its search
     */
    public boolean isActive() {
        return isServiceAvailable();
    }
}
