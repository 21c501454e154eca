/*
 * Offers the BLAST databases hosted on Geneious Server as child search services of this super
 * service. The constructor sets up a JAX-WS port for url + "/services/GeneiousServerBlast" and a
 * RemoteBlastServer factory. initialize either applies the database list saved in Preferences or
 * fetches it from the server and then starts a daemon thread that re-fetches it every 30 seconds.
 * updateDatabases compares the server's list with the cached one, and on any change applyDatabases
 * replaces all child services and saves the new list. addDatabase and removeDatabase call the
 * server and then block until the poll thread has finished another refresh, which they detect
 * through updateCount.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.server.stubs.CurrentProgress;
import com.nordedex.plugins.ncbi.blast.server.stubs.GeneiousServerBlast;
import com.nordedex.plugins.ncbi.blast.server.stubs.GeneiousServerBlastService;
import com.nordedex.plugins.ncbi.blast.server.stubs.RemoteDatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.server.stubs.ServerBlastDatabase;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GeneiousServerBlastSuperService extends SequenceDatabaseSuperService {

    /**
     * The server connection that provides this service's ID and name, progress listeners, and the
     * import of finished uploads.
     */
    private GeneiousServerService service;

    /**
     * Create a Geneious Server BLAST super service which connects to the GeneiousServerBlast service at the specified URL
     * @param service GeneiousServerService
     * @param url the base URL for Geneious Server.  The full URL will be this, plus "/services/GeneiousServerBlast"
     */
    public GeneiousServerBlastSuperService(GeneiousServerService service, String url) {
        this(service, url, false);
    }

    /**
     * Create a Geneious Server BLAST super service which connects to the GeneiousServerBlast service at the specified URL.
     * @param service GeneiousServerService
     * @param url the base URL for Geneious Server.  The full URL will be this, plus "/services/GeneiousServerBlast"
     * @param loadFromPreferences whether to start with the databases saved in preferences
     */
    public GeneiousServerBlastSuperService(GeneiousServerService service, String url, boolean loadFromPreferences) {
        this.service = service;
        // The port is stored in blastPort; _shutdown clears it, which is how the other methods
        // tell that the connection is gone.
        GeneiousServerBlast port = new GeneiousServerBlastService().getGeneiousServerBlastPort();
        Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
        // Sets the endpoint, keeps the HTTP session across calls, and streams request bodies in
        // 8192-byte chunks so that large database uploads are not buffered whole.
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url + "/services/GeneiousServerBlast");
        requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        requestContext.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);

        serviceFactory = new RemoteBlastServer(this, port, service);
        blastPort.set(port);

        if(loadFromPreferences) {
            // A list loaded here lets initialize show child services without contacting the server
            // first.
            databases = loadDatabasesFromPreferences();
        }
    }

    private List<BlastDatabase> loadDatabasesFromPreferences() {
        List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
        Preferences prefs = getPreferences();
        FastSaxBuilder builder = new FastSaxBuilder();
        try {
            // Each key is a database name whose value is that database's XML, as written by
            // saveDatabasesToPreferences; entries that fail to parse are skipped, and a storage
            // error returns whatever was read up to that point.
            for(String key : prefs.keys()) {
                String value = prefs.get(key, null);
                if(value == null) {
                    continue;
                }
                try {
                    Element e = builder.build(new StringReader(value)).getRootElement();
                    databases.add(new BlastDatabase(e));
                } catch (JDOMException e) {
                    //ignore
                } catch (IOException e) {
                    //ignore
                }
            }
        } catch (BackingStoreException e) {
            //ignore
        }
        return databases;
    }

    private void saveDatabasesToPreferences() throws BackingStoreException {
        Preferences prefs = getPreferences();
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        for(BlastDatabase database : databases) {

            // Keyed by database name, so two databases with the same name end up in a single
            // entry.
            prefs.put(database.databaseName, outputter.outputString(database.toXML()));
        }
        // Flushing writes the entries to the backing store now rather than at some later time.
        prefs.flush();
    }

    private Preferences getPreferences() {
        // Uses the "databases" child of this package's user node.
        return Preferences.userNodeForPackage(GeneiousServerBlastSuperService.class).node("databases");
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        this.serviceListener = listener;
        // databases is only non-null here if it was loaded from Preferences; that list is applied
        // without contacting the server, and no poll thread is started on this path.
        if(databases != null) {
            applyDatabases(serviceFactory, databases);
        }
        else {
            refreshDatabases();
        }
    }

    public void refreshDatabases() {
        try {
            // Server and database errors are reported, while a WebServiceException such as an
            // unreachable server is silently ignored; polling starts in every case.
            updateDatabases(blastPort.get(), serviceFactory);
        } catch (RemoteDatabaseServiceException e) {
            ErrorReporter.report("Unable to initialize Geneious Server BLAST", e);
        } catch (DatabaseServiceException e) {
            ErrorReporter.report("Unable to initialize Geneious Server BLAST", e);
        } catch (WebServiceException e) {
            //ignore
        }
        startPolling();
    }

    @Override
    protected void _shutdown() {
        // With the port cleared, updateDatabases returns without doing anything and addDatabase or
        // removeDatabase throw "Not connected".
        blastPort.set(null);
        if(pollThread != null) {
            pollThread.interrupt();
        }
    }

    @Override
    public String getUniqueID() {
        // Built from the server connection's ID, so each server gets its own BLAST service ID.
        return service.getUniqueID() + "_GeneiousServerBlast";
    }

    @Override
    public String getName() {
        return service.getName();
    }

    public String getDescription() {
        return "Provides the ability to BLAST against databases on Geneious Server";
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    @Override
    public boolean isSetUp() {
        return true;
    }

    private AtomicReference<GeneiousServerBlast> blastPort = new AtomicReference<GeneiousServerBlast>();
    private GeneiousServiceListener serviceListener;
    private RemoteBlastServer serviceFactory;
    /**
     * Number of completed poll refreshes; waitForDatabaseRefresh waits for it to go up. The poll
     * thread also uses it as a lock.
     */
    private final AtomicInteger updateCount = new AtomicInteger(0);
    /**
     * Stays null until databases are loaded or fetched, and initialize uses that null to decide
     * whether to fetch from the server.
     */
    private List<BlastDatabase> databases = null;
    private Thread pollThread;

    private void updateDatabases(GeneiousServerBlast port, RemoteBlastServer serviceFactory) throws RemoteDatabaseServiceException, DatabaseServiceException {
        if(port == null) {
            return;
        }
        List<BlastDatabase> remoteDbs = new ArrayList<BlastDatabase>();
        Set<String> found = new HashSet<String>();
        // The unique ID from the factory is the duplicate key; a duplicate throws before anything
        // is applied, so the services already shown stay as they are.
        for(ServerBlastDatabase db : port.getDatabases()) {
            BlastDatabase blastDatabase = new BlastDatabase(db.getNiceName(), db.getName(), db.isProtein(), db.isNucleotide(), db.getDescription());
            String dbUrl = blastDatabase.getUniqueId(serviceFactory);
            if(found.contains(dbUrl)) {
                throw new DatabaseServiceException("Duplicate database retrieved from server" + dbUrl, false);
            }
            found.add(dbUrl);
            remoteDbs.add(blastDatabase);
        }

        boolean changed;
        // The first successful fetch always counts as a change.
        if(databases == null) {
            databases = new ArrayList<BlastDatabase>(remoteDbs);
            changed = true;
        }
        else {
            // A change is a different size, or any remote database missing from the cache; for
            // example, cached [A,B] against remote [A,C] has equal sizes, but C is not found, so
            // it counts as changed.
            changed = databases.size() != remoteDbs.size();
            if(!changed) {
                for(BlastDatabase db : remoteDbs) {
                    if(!databases.contains(db)) {
                        changed = true;
                    }
                }
            }
        }

        if(changed) {
            applyDatabases(serviceFactory, remoteDbs);
        }
    }

    private synchronized void applyDatabases(RemoteBlastServer serviceFactory, List<BlastDatabase> remoteDbs) {
        // Every existing child is removed before the new ones are added, so even a single changed
        // database replaces the full set of services.
        for(GeneiousService child : getChildServices()) {
            serviceListener.childServiceRemoved(child);
        }
        // The factory builds the new children from the remote list together with every known BLAST
        // program.
        for(GeneiousService s : serviceFactory.createServices(remoteDbs, BlastProgram.getPrograms())) {
            serviceListener.childServiceAdded(s);
        }

        // The in-memory list is replaced first, so a failure to save it below still leaves the new
        // list in use.
        databases = remoteDbs;
        try {
            saveDatabasesToPreferences();
        }
        catch(BackingStoreException ignore) {

        }
    }

    private void startPolling() {
        pollThread = new Thread("Poll for updates to Geneious Server BLAST databases") {
            @Override
            public void run() {
                try {
                    // The loop sleeps 30 seconds, refreshes, and only then increments updateCount;
                    // any exception caught below ends the loop, and polling does not restart after
                    // that.
                    while(blastPort != null) {
                        ThreadUtilities.sleep(30000);
                        synchronized (updateCount) {
                            updateDatabases(blastPort.get(), serviceFactory);
                            updateCount.incrementAndGet();
                        }
                    }
                } catch (RemoteDatabaseServiceException e) {
                    ErrorReporter.report("Failed to update list of BLAST databases from Geneious Server, the database list may be out of date.\n\n" + e.getMessage(), e);
                } catch (DatabaseServiceException e) {
                    ErrorReporter.report("Failed to update list of BLAST databases from Geneious Server, the database list may be out of date.\n\n" + e.getMessage(), e);
                } catch (WebServiceException e) {
                    //ignore
                }
            }
        };
        // Daemon, so this thread does not keep the JVM running.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType type) {
        return true;
    }

    public void addDatabase(File databaseSequenceFile, String dbName, Options options, ProgressListener progressListener, DatabaseService.SequenceSearchQueryType databaseType) throws DatabaseServiceException {

        GeneiousServerBlast port = blastPort.get();
        if(port == null) {
            throw new DatabaseServiceException("Not connected to Geneious Server.  Please log into Geneious Server", false);
        }

        // The enum's toString value is sent as the database type.
        String type = databaseType.toString();
        try {
            progressListener.setMessage("Adding database...");
            progressListener.setIndeterminateProgress();
            // The server returns a name that identifies the upload, and importResults uses it for
            // progress tracking and for the import.
            importResults(port.addBlastDatabaseFromFile(new DataHandler(new FileDataSource(databaseSequenceFile)), dbName, type), progressListener);
        } catch (RemoteDatabaseServiceException e) {
            throw ServerExceptions.toDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * The steps run in order: listen for progress, block until the upload is processed, import the
     * results into the local database, then wait until the poll thread's refresh shows the new
     * database.
     */
    private void importResults(String dbName, ProgressListener progressListener) throws DocumentOperationException {
        ImportProgressListener downloadProgressListener = new ImportProgressListener(progressListener);

        service.addProgressListener(dbName, downloadProgressListener);
        downloadProgressListener.waitUntilFinished();
        service.importResults(PrivateServices.getLocalDatabase(), dbName);
        waitForDatabaseRefresh(progressListener);
    }

    private void waitForDatabaseRefresh(ProgressListener progressListener) {
        progressListener.setIndeterminateProgress();
        progressListener.setMessage("Updating database list from server...");
        // Takes a snapshot of the count before waking the poll thread, then checks once a second
        // until at least one more refresh has completed; if the count was 5, it returns once it
        // reaches 6.
        int old = updateCount.get();
        // Wake the poll thread so it refreshes the list immediately
        pollThread.interrupt();
        while(updateCount.get() <= old) {
            ThreadUtilities.sleep(1000);
        }
    }

    public void addDatabase(AnnotatedPluginDocument[] seqs, String dbName, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        GeneiousServerBlast port = blastPort.get();
        if(port == null) {
            throw new DatabaseServiceException("Not connected to Geneious Server.  Please log into Geneious Server", false);
        }

        try {
            progressListener.setMessage("Adding database...");
            progressListener.setIndeterminateProgress();
            // The documents are converted to the server's own form before they are uploaded.
            importResults(port.addBlastDatabaseFromDocuments(RemoteBlastServer.toServerDocuments(Arrays.asList(seqs)), dbName), progressListener);
        } catch (RemoteDatabaseServiceException e) {
            throw ServerExceptions.toDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Polls the server every 2 seconds for the add-database progress of dbName and copies the
     * message, title and progress onto the listener, stopping when the server returns no progress.
     */
    private static class AddDatabaseMonitor extends Thread {
        private String dbName;
        private GeneiousServerBlast port;
        private ProgressListener progressListener;
        private DatabaseServiceException error;

        private AddDatabaseMonitor(String dbName, GeneiousServerBlast port, ProgressListener progressListener) {
            this.dbName = dbName;
            this.port = port;
            this.progressListener = progressListener;
        }

        @Override
        public void run() {

            CurrentProgress cp = null;
            do {
                // A failed call leaves cp at its previous value: after an earlier success the loop
                // tries again, and a later success does not clear error; if the very first call
                // fails, cp is still null and the loop ends.
                try {
                    cp = port.getAddDatabaseProgress(dbName);
                    if(cp != null) {
                        if(cp.getMessage() != null) {
                            progressListener.setMessage(cp.getMessage());
                        }
                        if(cp.getTitle() != null) {
                            progressListener.setTitle(cp.getTitle());
                        }
                        if(cp.isIndeterminate()) {
                            progressListener.setIndeterminateProgress();
                        }
                        else {
                            progressListener.setProgress(cp.getProgress());
                        }

                        // The thread only sleeps after a progress report, so the loop ends as soon
                        // as the server returns null.
                        ThreadUtilities.sleep(2000);
                    }
                } catch (RemoteDatabaseServiceException e) {
                    error = ServerExceptions.toDatabaseServiceException(e);
                } catch (WebServiceException e) {
                    error = new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
                }
            }
            while(cp != null);

            // Set after the loop, once error has its final value, so that awaitCompletion can read
            // error safely when it sees the flag.
            finished.set(true);
        }

        private AtomicBoolean finished = new AtomicBoolean(false);

        public void awaitCompletion() throws DatabaseServiceException {
            // Starts the thread itself, so it must be called only once; starting a Thread a second
            // time throws IllegalThreadStateException.
            start();
            while(!finished.get()) {
                ThreadUtilities.sleep(1000);
            }
            throwIfFailed();
        }

        private void throwIfFailed() throws DatabaseServiceException {
            if(error !=null) {
                throw error;
            }
        }
    }

    public void removeDatabase(String dbUrn, ProgressListener progressListener) throws DatabaseServiceException {
        GeneiousServerBlast port = blastPort.get();
        if(port == null) {
            throw new DatabaseServiceException("Not connected to Geneious Server.  Please log into Geneious Server", false);
        }
        // Probes the login before anything is removed; a failed probe shows up as a cancellation.
        checkConnection();
        // The removal waits for the poll thread to refresh the list, so it refuses to run when
        // there is no poll thread.
        if(pollThread == null) {
            throw new DatabaseServiceException("Unable to remove database.  User not logged in.", false);
        }
        // Assumes dbUrn begins with "GeneiousServer_"; only that prefix's length is cut off,
        // without checking it. For example, "GeneiousServer_mydb.nt" becomes "mydb.nt" and then
        // "mydb".
        String dbName = dbUrn.substring("GeneiousServer_".length());
        if(dbName.endsWith(".nt") || dbName.endsWith(".aa")) {
            dbName = dbName.substring(0, dbName.length() - 3);
        }
        progressListener.setMessage("Removing database " + dbName);
        progressListener.setIndeterminateProgress();
        try {
            port.removeDatabase(dbName);
            waitForDatabaseRefresh(progressListener);
        } catch (RemoteDatabaseServiceException e) {
            throw ServerExceptions.toDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
        }
    }

    private void checkConnection() throws DatabaseServiceException {
        try {
            // An empty name with a no-op listener is used purely as a connection test; a
            // DocumentOperationException is turned into a retrieval-cancelled exception.
            service.addProgressListener("", ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new DocumentRetrievalCanceledException();
        }
    }
}
