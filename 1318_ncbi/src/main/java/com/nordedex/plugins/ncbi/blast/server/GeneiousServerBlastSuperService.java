/*
 * Exposes the BLAST databases of a Geneious Server as child services, which a
 * GeneiousServerBlastService builds from the databases and the BLAST programs, and keeps that list
 * current. The list can start from XML cached in Java Preferences under a node per server.
 * Otherwise initialize fetches the list from the server and starts a daemon thread that refetches
 * it every 30 seconds. Each change to the children goes through replaceChildServices, which swaps
 * them through the listener given to initialize and rewrites the cache. Adding or removing a
 * database calls the server, then waitForRefresh interrupts the poller and blocks until
 * updateCount shows one more completed pass.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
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
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseKeys;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.ws.WebServiceException;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GeneiousServerBlastSuperService extends SequenceDatabaseSuperService {

    private GeneiousServerService serverService;
    private GeneiousServiceListener serviceListener;
    private GeneiousServerBlastService blastService;

    /**
     * With useCache the cached list is loaded now. It is non-null even when empty, so initialize
     * then publishes it without contacting the server or starting the poller.
     */
    public GeneiousServerBlastSuperService(GeneiousServerService serverService, boolean useCache) {
        this.serverService = serverService;
        blastService = new GeneiousServerBlastService(this, serverService);
        if(useCache) {
            databases = loadDatabases();
        }
    }

    /**
     * Each preference key holds one database serialized as XML by saveDatabases. Entries that fail
     * to parse are skipped, and if the key list cannot be read the result is empty.
     */
    private List<BlastDatabase> loadDatabases() {
        List<BlastDatabase> savedDatabases = new ArrayList<BlastDatabase>();
        Preferences prefs = getPreferences();
        FastSaxBuilder builder = new FastSaxBuilder();
        try {
            for (String key : prefs.keys()) {
                String xmlString = prefs.get(key, null);
                if (xmlString != null) {
                    try {
                        Element root = builder.build(new StringReader(xmlString)).getRootElement();
                        savedDatabases.add(new BlastDatabase(root));
                    } catch (JDOMException ignore) {
                        // ignore database
                    } catch (IOException ignore) {
                        // ignore database
                    }
                }
            }
        } catch (BackingStoreException e) {
            // ignore, no databases
        }
        
        return savedDatabases;
    }

    /**
     * Entries are keyed by database name, so a database whose name already has an entry overwrites
     * it; flush then writes the changes to the backing store.
     */
    private void saveDatabases() throws BackingStoreException {
        Preferences prefs = getPreferences();
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        for (BlastDatabase db : databases) {
            prefs.put(db.databaseName, outputter.outputString(db.toXML()));
        }
        prefs.flush();
    }

    private Preferences getPreferences() {
        Preferences prefs = Preferences.userNodeForPackage(GeneiousServerBlastSuperService.class);
        // Runs of whitespace become _space_, so My Server becomes My_space_Server. The id
        // GeneiousServerWebService keeps using the package node itself rather than a child node.
        String uniqueID = serverService.getUniqueID().replaceAll("\\s+", "_space_");
        if(!"GeneiousServerWebService".equals(uniqueID)) {
            prefs = prefs.node(uniqueID);
        }
        return prefs.node("databases");
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        // The listener must be stored before replaceChildServices runs, because that method
        // reports every removal and addition to it.
        this.serviceListener = listener;
        if(databases != null) {
            replaceChildServices(blastService, databases);
        }else {
            refreshDatabases();
        }
    }

    public void refreshDatabases() {
        try {
            // A DatabaseServiceException is reported to the user and a WebServiceException is
            // dropped. In both cases polling still starts, so a failed first fetch can be made up
            // 30 seconds later.
            updateDatabases(serverService.getBlastDatabases(), blastService);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Unable to initialize Geneious Server BLAST", e);
        } catch (WebServiceException e) {
           // ignore
        }
        startPolling();
    }

    @Override
    protected void _shutdown() {
        // pollThread is null when initialize used the cached list.
        if (pollThread != null) pollThread.interrupt();
    }

    @Override
    public String getUniqueID() {
        return serverService.getUniqueID() + "_GeneiousServerBlast";
    }

    @Override
    public String getName() {
        return serverService.getName();
    }

    @Override
    public String getDescription() {
        return "Provides the ability to BLAST against databases on Geneious Server";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getDefaultIcons();
    }

    @Override
    public boolean isSetUp() {
        return true;
    }

    /**
     * Counts finished poll passes. waitForRefresh reads it before interrupting the poller and
     * waits until it grows. Each poll pass holds this object's monitor while it fetches and
     * applies the list.
     */
    private final AtomicInteger updateCount = new AtomicInteger(0);

    /**
     * Null until loaded from the cache or first fetched; after that, it holds the list most
     * recently passed to replaceChildServices.
     */
    private List<BlastDatabase> databases = null;
    private Thread pollThread;

    private void updateDatabases(List<BlastDatabase> newDatabases, GeneiousServerBlastService blastService) throws DatabaseServiceException {
        // A null list from the server leaves the current databases and children untouched.
        if(newDatabases == null) {
            return;
        }
        // Two databases with the same key reject the whole list before any child service changes.
        Set<String> seenDatabases = new HashSet<String>();
        for(BlastDatabase database : newDatabases) {
            String key = DatabaseKeys.keyFor(blastService, database);
            if(seenDatabases.contains(key)) {
                throw new DatabaseServiceException("Duplicate database retrieved from server" + key, false);
            }
            seenDatabases.add(key);
        }
        final boolean needsUpdating;
        // The first fetched list is always published.
        if(databases == null) {
            databases = new ArrayList<BlastDatabase>(newDatabases);
            needsUpdating = true;
        }else {
            // Lists of equal size are compared with contains, so order does not matter. Old A, B
            // and new B, A cause no change, while old A, B and new A, C trigger a replacement.
            needsUpdating = databases.size() != newDatabases.size();
            boolean changed = false;
            if(!needsUpdating) {  // check all databases are equal
                for(BlastDatabase database : newDatabases) {
                    if(!databases.contains(database)) {
                        changed = true;
                    }
                }
            }
            // changed can only be true when needsUpdating is false, so at most one of the two
            // replacements runs per call.
            if(changed) {
                replaceChildServices(blastService, newDatabases);
            }
        }
        if(needsUpdating) {
            replaceChildServices(blastService, newDatabases);
        }
    }

    /**
     * Synchronized so that the poller and initialize cannot interleave their removals and
     * additions. Every current child is removed before the new set is added, and then the list is
     * cached.
     */
    private synchronized void replaceChildServices(GeneiousServerBlastService blastService, List<BlastDatabase> newDatabases) {
        for (GeneiousService service : getChildServices()) {
            serviceListener.childServiceRemoved(service);
        }
        for (GeneiousService service : blastService.getServices(newDatabases, BlastProgram.getPrograms())) {
            serviceListener.childServiceAdded(service);
        }
        this.databases = newDatabases;
        // A failed cache write leaves the in-memory list in place; only the stored copy is stale.
        try {
            saveDatabases();
        } catch (BackingStoreException e) {
            // ignore, next connection will contact server
        }
    }

    private void startPolling() {
        // Each pass sleeps 30 seconds, then fetches and applies the list and increments
        // updateCount while holding its monitor. The loop ends when the server returns null.
        // Either exception also ends the thread, and only a DatabaseServiceException is reported.
        pollThread = new Thread("Poll for updates to Geneious Server BLAST databases") {
            @Override
            public void run() {
                try {
                    List<BlastDatabase> serverDatabases;
                    do {
                        ThreadUtilities.sleep(30000);
                        synchronized (updateCount) {
                            serverDatabases = serverService.getBlastDatabases();
                            updateDatabases(serverDatabases, blastService);
                            updateCount.incrementAndGet();
                        }
                    } while (serverDatabases != null);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.reportError("Failed to update list of BLAST databases from Geneious Server, the database list may be out of date.\n\n" + e.getMessage(), e);
                } catch (WebServiceException e) {
                    // ignore
                }
            }
        };
        // Daemon, so the poller does not keep the JVM alive.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType queryType) {
        return serverService.supportsModifyingBlastDatabases(queryType);
    }

    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return serverService.supportsAddingBlastDatabasesFromDocumentsOrFiles();
    }

    @Override
    public void addDatabase(File databaseFile, String withName, Options algorithmInfoOptions, ProgressListener progress, DatabaseService.SequenceSearchQueryType queryType) throws DatabaseServiceException {
        // Throws before any server call when the server cannot add databases.
        if(!supportsAddingDatabasesFromDocumentsOrFiles()) {
            throw new UnsupportedOperationException();
        }
        // The server returns an id, which is used to track and import the result of adding the
        // database.
        String id = serverService.addBlastDatabase(databaseFile, withName, progress, queryType);
        try {
            importAndRefresh(id, progress);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private void importAndRefresh(String id, ProgressListener progress) throws DocumentOperationException {
        // The listener is attached to the id and started before the import. Results go into the
        // local database itself rather than into a hidden folder.
        ImportProgressListener importProgress = new ImportProgressListener(progress);
        serverService.addProgressListener(id, importProgress);
        importProgress.start();
        serverService.importResults(PrivateServices.getLocalDatabase(), id);
        // Blocks until the poller has picked up the server's new database list.
        waitForRefresh(progress);
    }

    private void waitForRefresh(ProgressListener progress) {
        progress.setIndeterminateProgress();
        progress.setMessage("Updating database list from server...");
        // Takes the snapshot before interrupting the poll thread so that it can start a pass
        // early. The loop then checks once a second until a pass finished after the snapshot has
        // been counted.
        int tasks = updateCount.get();
        pollThread.interrupt();
        while (updateCount.get() <= tasks) { // wait for task to finish
            ThreadUtilities.sleep(1000);
        }
    }

    public void addDatabase(AnnotatedPluginDocument[] documents, String withName, Options algorithmInfoOptions, ProgressListener progress) throws DatabaseServiceException {
        // Follows the same add, import and wait sequence as the File overload, uploading documents
        // instead of a file.
        if(!serverService.supportsAddingBlastDatabasesFromDocumentsOrFiles()) {
            throw new UnsupportedOperationException("Service " + serverService.getName() + " doesn't support adding BLAST databases");
        }
        String id = serverService.addBlastDatabase(documents, withName, progress);
        try {
            importAndRefresh(id, progress);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public void removeDatabase(String databaseId, ProgressListener progress) throws DatabaseServiceException {
        if(!serverService.supportsAddingBlastDatabasesFromDocumentsOrFiles()) {
            throw new UnsupportedOperationException("Service " + serverService.getName() + " doesn't support removing BLAST databases");
        }
        if(pollThread == null) {
            // We are not logged in.
            throw new DatabaseServiceException("Unable to remove database.  User not logged in.", false);
        }

        // The display name drops the server's BLAST prefix and any trailing .nt or .aa. With
        // prefix X_, the id X_nr.aa shows as nr; an id shorter than the prefix makes substring
        // throw.
        String displayName = databaseId.substring(serverService.getUniqueBlastPrefix().length());
        if (displayName.endsWith(".nt") || displayName.endsWith(".aa")) {
            displayName = displayName.substring(0, displayName.length() - 3);
        }
        progress.setMessage("Removing database " + displayName);
        progress.setIndeterminateProgress();
        // Removal uses the full id, and waitForRefresh then blocks until the poller has refetched
        // the list.
        serverService.removeBlastDatabase(databaseId);
        waitForRefresh(progress);
    }
}
