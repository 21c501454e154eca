/*
 * Exposes the BLAST databases hosted on a Geneious Server as a sequence database super-service,
 * with one child search service for each database and program. The constructor configures a SOAP
 * port for the server address. initialize builds the child services from the server's database
 * list and starts a daemon thread that re-reads that list every 30 seconds. addDatabase and
 * removeDatabase send changes through the same port, follow server-side progress with
 * AddDatabaseMonitor, and then block until the poller finishes another refresh. The serverBlast
 * reference is shared by every method; clearing it in _shutdown ends polling and makes later
 * changes fail as not connected.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.nordedex.geneious.common.q;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.server.stubs.CurrentProgress;
import com.nordedex.plugins.ncbi.blast.server.stubs.GeneiousServerBlast;
import com.nordedex.plugins.ncbi.blast.server.stubs.GeneiousServerBlastService;
import com.nordedex.plugins.ncbi.blast.server.stubs.RemoteDatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.server.stubs.ServerBlastDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class GeneiousServerBlastSuperService extends SequenceDatabaseSuperService {
    private GeneiousServerService serverService;

    public GeneiousServerBlastSuperService(GeneiousServerService serverService, String address) {
        this.serverService = serverService;
        // The port's request context is configured before the port is stored or handed to
        // GeneiousServerSearch, so every call through it goes to the address with
        // "/services/GeneiousServerBlast" appended directly.
        GeneiousServerBlast blastPort = new GeneiousServerBlastService().getGeneiousServerBlastPort();
        BindingProvider bindingProvider = (BindingProvider) blastPort;
        Map<String, Object> context = bindingProvider.getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address + "/services/GeneiousServerBlast");
        // Keeps the HTTP session across calls, since this one port object is reused for every
        // request.
        context.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        // Sets the JAX-WS reference implementation's HTTP chunk size to 8192 bytes, so large
        // uploads such as sequence files and exported documents are streamed in chunks.
        context.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);

        // The search helper gets the same configured port and uses it for search and retrieval
        // jobs.
        blastSearch = new GeneiousServerSearch(this, blastPort, serverService);
        serverBlast.set(blastPort);
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        // Stored so that the poll thread can later report child services added and removed to the
        // same listener.
        this.listener = listener;
        try {
            // A remote failure here is passed to q.a, and polling still starts afterwards, so the
            // list can be built on a later cycle.
            updateChildServices(serverBlast.get(), blastSearch, listener);
        } catch (RemoteDatabaseServiceException e) {
            q.a("Unable to initialize Geneious Server BLAST", e);
        }
        startPolling();
    }

    /**
     * A null serverBlast ends the poll loop at its next check and makes add and remove calls throw
     * the not-connected error. pollThread is still null if initialize never ran.
     */
    protected void _shutdown() {
        serverBlast.set(null);
        if (pollThread != null) {
            pollThread.interrupt();
        }
    }

    @Override
    public String getUniqueID() {
        // Derived from the server's own ID, so each server gets a distinct ID; for example, "S1"
        // gives "S1_GeneiousServerBlast".
        return serverService.getUniqueID() + "_GeneiousServerBlast";
    }

    public String getName() {
        return serverService.getName();
    }

    public String getDescription() {
        return "Provides the ability to BLAST against databases on Geneious Server";
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    /**
     * Always true; the connection is checked per operation through serverBlast instead.
     */
    public boolean isSetUp() {
        return true;
    }

    /**
     * A null value means shut down or not connected. The poll loop and every modifying method read
     * it.
     */
    private AtomicReference<GeneiousServerBlast> serverBlast = new AtomicReference<GeneiousServerBlast>();
    private GeneiousServiceListener listener;
    private GeneiousServerSearch blastSearch;
    /**
     * Counts finished poll refreshes. It is also the lock that the poller holds while refreshing,
     * and waitForDatabaseUpdate waits for it to rise.
     */
    private final AtomicInteger updateCount = new AtomicInteger(0);
    /**
     * Null until the first update, which seeds it from the fetched list.
     */
    private List<BlastDatabase> databases = null;

    /**
     * Fetches the server's database list and converts each entry to a BlastDatabase. When
     * anyChanges ends up true, it removes every current child service from the listener and adds
     * those that blastSearch builds from the fetched list and all BLAST programs. It does nothing
     * when the port passed in is null.
     */
    private void updateChildServices(GeneiousServerBlast serverBlast, GeneiousServerSearch blastSearch, GeneiousServiceListener listener) throws RemoteDatabaseServiceException {
        if(serverBlast != null) {
            List<BlastDatabase> updatedDatabases = new ArrayList<BlastDatabase>();
            for (ServerBlastDatabase serverDatabase : serverBlast.getDatabases()) {
                BlastDatabase database = new BlastDatabase(serverDatabase.getNiceName(), serverDatabase.getName(), serverDatabase.isProtein(), serverDatabase.isNucleotide(), serverDatabase.getDescription());
                updatedDatabases.add(database);
            }
            // On the first call the stored list is seeded from the fetched one, so the sizes match
            // and the decision falls to the loop below.
            if (databases == null) {
                databases = new ArrayList<BlastDatabase>(updatedDatabases);
            }
            // Differing sizes count as a change on their own; for example, 3 stored and 4 fetched
            // sets anyChanges and skips the loop.
            boolean anyChanges = databases.size() != updatedDatabases.size();
            if(!anyChanges) {
                // With equal sizes, anyChanges is set once any fetched database is found by
                // contains, which relies on BlastDatabase.equals.
                for (BlastDatabase database : updatedDatabases) {
                    if(databases.contains(database)) {
                        anyChanges = true;
                    }
                }
            }
            if(anyChanges) {
                // All existing children are removed before the replacements are added.
                for (GeneiousService currentService : getChildServices()) {
                    listener.childServiceRemoved(currentService);
                }
                for (GeneiousService newService : blastSearch.createChildServices(updatedDatabases, BlastProgram.getPrograms())) {
                    listener.childServiceAdded(newService);
                }
            }
        }
    }

    private Thread pollThread;

    private void startPolling() {
        pollThread = new Thread("Poll for updates to Geneious Server BLAST databases") {
            @Override
            public void run() {
                try {
                    // The check runs only after each refresh. After shutdown, one more cycle may
                    // run; it passes a null port, so the update does nothing, but the count still
                    // rises.
                    while (serverBlast.get() != null) {
                        ThreadUtilities.sleep(30 * 1000);
                        // The refresh and the increment happen under the updateCount lock, so a
                        // higher count means a whole refresh has finished.
                        synchronized (updateCount) {
                            updateChildServices(serverBlast.get(), blastSearch, listener);
                            updateCount.incrementAndGet();
                        }
                    }
                } catch (RemoteDatabaseServiceException e) {
                    // Either exception ends the loop and the thread, so the database list is not
                    // refreshed again after it.
                    q.a("Failed to update list of BLAST databases from Geneious Server, the database list may be out of date.\n\n" + e.getMessage(), e);
                } catch (WebServiceException e) {
                    // connection gone: stop polling
                }
            }
        };
        // A daemon thread, so the polling does not keep the JVM running.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    @Override
    public boolean supportsModifyingDatabases(SequenceSearchQueryType sequenceType) {
        return true;
    }

    /**
     * Uploads a sequence file, waits for the server to build the database, and then waits for a
     * poll refresh so the list is reread before returning.
     */
    @Override
    public void addDatabase(File sequenceFile, String niceName, Options options, ProgressListener progressListener, SequenceSearchQueryType expectedSequenceType) throws DatabaseServiceException {
        GeneiousServerBlast serverBlast = this.serverBlast.get();
        if(serverBlast == null) {
            throw new DatabaseServiceException("Not connected to Geneious Server.  Please log into Geneious Server", false);
        }

        String sequenceType;
        // Only nucleotide and protein queries map to a jebl SequenceType name for the server. Any
        // other type throws IllegalArgumentException before any network call.
        if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE) {
            sequenceType = SequenceType.NUCLEOTIDE.getName();
        }
        else if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.PROTEIN) {
            sequenceType = SequenceType.AMINO_ACID.getName();
        }
        else {
            throw new IllegalArgumentException("Unsupported expectedSequenceType");
        }

        try {
            progressListener.setMessage("Adding database...");
            progressListener.setIndeterminateProgress();
            // The returned id names the server-side add job that AddDatabaseMonitor polls.
            String id = serverBlast.addBlastDatabaseFromFile(new DataHandler(new FileDataSource(sequenceFile)), niceName, sequenceType);
            new AddDatabaseMonitor(id, serverBlast, progressListener).waitForCompletion();
            waitForDatabaseUpdate(progressListener);
        } catch (RemoteDatabaseServiceException e) {
            throw RemoteExceptionTranslator.translate(e);
        } catch (WebServiceException e) {
            throw new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
        }
    }

    /**
     * Records the current refresh count, interrupts the poll thread to bring on the next refresh,
     * then checks once a second until the count rises. For example, with 7 recorded, it returns
     * once the poller reaches 8. initialize must have run first, or pollThread is null.
     */
    private void waitForDatabaseUpdate(ProgressListener progressListener) {
        progressListener.setIndeterminateProgress();
        progressListener.setMessage("Updating database list from server...");
        int updateCount = this.updateCount.get();
        pollThread.interrupt();
        // There is no timeout; the loop exits only once the poll thread increments the counter.
        while (this.updateCount.get() <= updateCount) {
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Same flow as the file variant, except the documents are exported to a Geneious-format file
     * by GeneiousServerSearch.exportDocuments and no sequence type is sent.
     */
    @Override
    public void addDatabase(AnnotatedPluginDocument[] sequenceDocuments, String niceName, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        GeneiousServerBlast serverBlast = this.serverBlast.get();
        if(serverBlast == null) {
            throw new DatabaseServiceException("Not connected to Geneious Server.  Please log into Geneious Server", false);
        }

        try {
            progressListener.setMessage("Adding database...");
            progressListener.setIndeterminateProgress();

            String id = serverBlast.addBlastDatabaseFromDocuments(GeneiousServerSearch.exportDocuments(Arrays.asList(sequenceDocuments)), niceName);
            new AddDatabaseMonitor(id, serverBlast, progressListener).waitForCompletion();
            waitForDatabaseUpdate(progressListener);
        } catch (RemoteDatabaseServiceException e) {
            throw RemoteExceptionTranslator.translate(e);
        } catch (WebServiceException e) {
            throw new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
        }
    }


    /**
     * Polls the server for the progress of one add job on its own thread while the caller blocks
     * in waitForCompletion. It copies each message, title and progress value to the listener.
     * Exceptions are stored in failure and rethrown on the caller's thread.
     */
    private static class AddDatabaseMonitor extends Thread {
        /**
         * Monitors the progress of a database getting added on the server.
         *
         * @param id           the id for the job to check for, as returned by {@link GeneiousServerBlast#addBlastDatabaseFromDocuments(com.nordedex.plugins.ncbi.blast.server.stubs.ExportedDocumentsData, String)}
         *                     or {@link GeneiousServerBlast#addBlastDatabaseFromFile(javax.activation.DataHandler, String, String)}
         * @param serverBlast  the interface from which to request progress
         * @param progress     the progress to update.
         */
        private AddDatabaseMonitor(String id, GeneiousServerBlast serverBlast, ProgressListener progress) {
            this.databaseId = id;
            this.blast = serverBlast;
            listener = progress;
        }

        private String databaseId;
        private GeneiousServerBlast blast;
        private ProgressListener listener;
        /**
         * Written by the monitor thread before finished is set. The caller reads it only after
         * seeing finished true, and the AtomicBoolean makes that write visible.
         */
        private DatabaseServiceException failure;


        @Override
        public void run() {
            CurrentProgress progressState = null;
            // The loop ends when the server returns null progress, which the monitor takes as the
            // end of the job.
            do {
                try {
                    progressState = blast.getAddDatabaseProgress(databaseId);
                    if(progressState != null) {
                        if(progressState.getMessage() != null) {
                            listener.setMessage(progressState.getMessage());
                        }
                        if(progressState.getTitle() != null) {
                            listener.setTitle(progressState.getTitle());
                        }
                        if(progressState.isIndeterminate()) {
                            listener.setIndeterminateProgress();
                        }
                        else {
                            // The progress value is passed through unchanged.
                            listener.setProgress(progressState.getProgress());
                        }
                        // The 2-second pause applies only between successful non-null polls.
                        ThreadUtilities.sleep(2 * 1000);
                    }
                } catch (RemoteDatabaseServiceException e) {
                    failure = RemoteExceptionTranslator.translate(e);
                } catch (WebServiceException e) {
                    failure = new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
                }
            } while (progressState != null);
            // Set only after the loop, so waitForCompletion cannot return while progress is still
            // being copied.
            finished.set(true);
        }


        private AtomicBoolean finished = new AtomicBoolean(false);

        /**
         * Blocks until the operation completes.
         *
         * @throws DatabaseServiceException if the operation failed
         */
        public void waitForCompletion() throws DatabaseServiceException {
            // The thread is started here, so a monitor can be waited on only once; a second start
            // throws IllegalThreadStateException.
            start();
            // Completion is noticed up to one second after the monitor finishes.
            while(!finished.get()) {
                ThreadUtilities.sleep(1000);
            }
            throwIfFailed();
        }

        private void throwIfFailed() throws DatabaseServiceException {
            if(failure != null) {
                throw failure;
            }
        }
    }


    /**
     * Strips the "GeneiousServer_" prefix, the same one GeneiousServerSearch.getDatabasePrefix
     * returns, to get the server's database name. For example, "GeneiousServer_nr" becomes "nr".
     * Only the prefix's length is removed, without checking it, and a URN shorter than the prefix
     * throws StringIndexOutOfBoundsException.
     */
    @Override
    public void removeDatabase(String databaseUrn, ProgressListener progressListener) throws DatabaseServiceException {
        GeneiousServerBlast serverBlast = this.serverBlast.get();
        if(serverBlast == null) {
            throw new DatabaseServiceException("Not connected to Geneious Server.  Please log into Geneious Server", false);
        }

        String databaseName = databaseUrn.substring("GeneiousServer_".length());
        progressListener.setMessage("Removing database " + databaseName);
        progressListener.setIndeterminateProgress();
        try {
            serverBlast.removeDatabase(databaseName);
            // Waits for a refresh so the list is fetched again after the removal before returning.
            waitForDatabaseUpdate(progressListener);
        } catch (RemoteDatabaseServiceException e) {
            throw RemoteExceptionTranslator.translate(e);
        } catch (WebServiceException e) {
            throw new DatabaseServiceException(e, "Connection to Geneious Server lost", true);
        }
    }

}
