/*
 * Manages the shared-database child services: connection identifiers are stored as one
 * comma-joined string in Java user preferences, restored in initialize, and each becomes either a
 * connected ServerDatabaseService or a DisconnectedServerDatabaseService reported through the
 * listener. Every connection attempt goes through addService, which calls the RemoteDatabase
 * connector and returns its error text. Attempts start at startup, from the panel's new and edit
 * actions, from retry loops, or when a Geneious Server login arrives. Preference access is guarded
 * by the static preferencesLock, and listener remove and add pairs by the serviceIdFilter monitor.
 * initialize sets the listener that every add and remove path uses.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.webservice.client.DatabaseServiceClient;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerConnectionOptions;
import com.nordedex.utilities.Filter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

import unnamed.ServerLogger;

final class ServerDatabaseConnectionService extends GeneiousServiceWithPanel {
    /**
     * Set in initialize and null before it; all child service additions and removals are reported
     * through it.
     */
    GeneiousServiceListener listener;
    private final File dataFolder;
    
    /**
     * Accepts only identifiers not used by any current child service. Its monitor also serializes
     * listener remove and add pairs in disconnectService and addService, so a duplicate check
     * cannot interleave with a swap.
     */
    private final Filter<String> serviceIdFilter = new Filter<String>() {
        @Override
        public boolean accept(String identifier) {
            return !hasService(identifier);
        }
    };

    /**
     * Identifiers are joined and split on this string, so saveIdentifiers rejects any identifier
     * that contains it.
     */
    public static final String separator = ",";
    
    /**
     * Handed to each RemoteDatabase built in connect. Connect and remove run on their own threads
     * behind a progress frame; edit, disconnect and retry delegate to this service.
     */
    private ConnectionCallback connectionCallback = new ConnectionCallback() {
        @Override
        public void connect(final String serviceId) {
            ProgressFrame pf = new ProgressFrame("Connecting to Shared Database", "Connecting...");

            (new ConnectThread(this, "Connecting " + serviceId, pf, serviceId)).start();
        }

        @Override
        public String edit(final String serviceId) {
            return editConnection(serviceId);
        }

        @Override
        public void disconnect(final String serviceId) {
            disconnectService(serviceId);
        }

        @Override
        public void retry(final String serviceId, final long retryDelay) {
            retryConnection(serviceId, retryDelay);
        }

        @Override
        public void remove(final String serviceId) {
            ProgressFrame pf = new ProgressFrame("Removing Shared Database", "Removing...");

            (new RemoveDatabaseThread(this, "Connecting " + serviceId, pf, serviceId)).start();
        }
    };
    
    /**
     * Static, so every instance shares one lock for the package's preferences node.
     */
    private static final Object preferencesLock = new Object();
    
    /**
     * Looks up the user preferences node for this class's package on each call.
     */
    private Preferences preferences() {
        return Preferences.userNodeForPackage(getClass());
    }


    /**
     * Returns null on success or an error message. The disconnected service is replaced by a new
     * one built on the same RemoteDatabase, and a connection is attempted.
     */
    final String reconnectService(String localId) {
        GeneiousService service = getService(localId);
        if(service == null) {
            return "Database for ID " + localId + " does not exist.";
        }
        if(!(service instanceof DisconnectedServerDatabaseService)) {
            return "Database for ID " + localId + " is not disconnected";
        }
        // The existing RemoteDatabase is reused, so the new service keeps the same connection
        // settings.
        DisconnectedServerDatabaseService disconnectedService = (DisconnectedServerDatabaseService) service;
        RemoteDatabase connection = disconnectedService.connection;

        return addService(disconnectedService.getFolderName(), connection, true, disconnectedService);
    }

    /**
     * Returns true only when this call moved a connected service to the disconnected state. It
     * returns false for an unknown id, for a service that is already disconnected or
     * disconnecting, or for a DisconnectedServerDatabaseService, and throws for any other service
     * type.
     */
    final boolean disconnectService(String uniqueId) {
        GeneiousService geneiousService = getService(uniqueId);
        if(geneiousService instanceof ServerDatabaseService) {
            ServerDatabaseService serviceToDisconnect = (ServerDatabaseService) geneiousService;
            // Status is checked and set to Disconnecting under the context lock, so of two
            // concurrent calls only one goes on to shut down and swap the service.
            synchronized (serviceToDisconnect.sharedDatabaseContext) {
                if(serviceToDisconnect.sharedDatabaseContext.getStatus() == ConnectionStatus.Disconnected ||
                        serviceToDisconnect.sharedDatabaseContext.getStatus() == ConnectionStatus.Disconnecting) {
                    return false;
                }
                serviceToDisconnect.sharedDatabaseContext.setStatus(ConnectionStatus.Disconnecting);
            }
            serviceToDisconnect.shutdown();
            DisconnectedServerDatabaseService replacement = new DisconnectedServerDatabaseService(
                    serviceToDisconnect.sharedDatabaseContext, serviceToDisconnect.getFolderName(),
                    "This account is currently disconnected.");
            // The remove and add happen under the same monitor as addService, so no other add can
            // slip in between them.
            synchronized (serviceIdFilter) {
                listener.childServiceRemoved(serviceToDisconnect);
                listener.childServiceAdded(replacement);
            }
            return true;
        }
        else if(!(geneiousService instanceof DisconnectedServerDatabaseService) && geneiousService != null) {
            throw new IllegalStateException("Service should have been a ServerDatabaseService or a DisconnectedServerDatabaseService");
        }
        return false;
    }

    /**
     * A retry thread starts only if this call did the disconnect, so repeated retries for one id
     * do not start several loops. With retryDelay 5000 it tries to reconnect every five seconds
     * until a try returns null.
     */
    private void retryConnection(final String localId, final long retryDelay) {
        if(disconnectService(localId)) {
            new Thread("Connection retry for shared database: " + localId) {
                @Override
                public void run() {
                    String error;
                    do {
                        error = null;
                        // If the service is gone or no longer disconnected, error stays null and
                        // the loop ends.
                        if(getService(localId) instanceof DisconnectedServerDatabaseService) {
                            error = reconnectService(localId);
                            if(error != null) {
                                ThreadUtilities.sleep(retryDelay);
                            }
                        }
                    } while (error != null);
                }
            }.start();
        }
    }

    public ServerDatabaseConnectionService(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public JPanel getPanel() {
        return new ServerDatabaseMainPanel(this);        
    }

    /**
     * An empty stored string gives an empty list; "a,b" gives [a, b]. The split list is
     * fixed-size, so callers copy it before changing it.
     */
    private List<String> getExistingIdentifiers() {
        synchronized (preferencesLock) {
            String identifiersString = preferences().get("existing_identifiers", "");
            if (identifiersString.equals("")) {
                return Collections.emptyList();
            }
            return Arrays.asList(identifiersString.split(Pattern.quote(separator)));
        }
    }

    /**
     * Every identifier is checked before anything is written, so a bad entry leaves the stored
     * list unchanged. Callers that already hold preferencesLock can re-enter it because Java
     * monitors are reentrant.
     */
    private void saveIdentifiers(Iterable<String> identifiers) {
        for (String identifier : identifiers) {
            if(identifier.contains(separator)) {
                throw new IllegalArgumentException("Identifier must not contain "+separator+", but got " + identifier);
            }
        }
        synchronized (preferencesLock) {
            preferences().put("existing_identifiers", StringUtilities.join(separator, identifiers));
        }
    }
    
    /**
     * Returns the identifier unchanged.
     */
    private String toUniqueId(String oldId) {
        return oldId;
    }
    
    /**
     * The LinkedHashSet keeps the stored order and drops duplicates, and the list is rewritten
     * only when the identifier is new. The identifier is returned so it can serve as the
     * preference key.
     */
    private String addIdentifier(String newuri) {
        synchronized (preferencesLock) {
            Set<String> idents = new LinkedHashSet<String>(getExistingIdentifiers());
            if(!idents.contains(newuri)) {
                idents.add(newuri);
                saveIdentifiers(idents);
            }
        }
        return newuri;
    }
    
    /**
     * An identifier is kept only if the options restored under it report the same selected method
     * text. If "x" restores to text "y", "x" is dropped and the shortened list is written back.
     */
    private List<ConnectionOptions> loadConnectionOptions() {
        synchronized (preferencesLock) {
            Set<String> idents = new LinkedHashSet<String>(getExistingIdentifiers());
            List<ConnectionOptions> options = new LinkedList<ConnectionOptions>();
            List<String> toRemove = new LinkedList<String>();
            for (String ident : idents) {
                String newId = toUniqueId(ident);
                if (newId == null) {
                    toRemove.add(ident);
                    continue;
                }
                ConnectionOptions connectionOptions = createOptions(newId, null);

                if(connectionOptions.getSelectedMethodText().equals(ident)) {
                    options.add(connectionOptions);
                }
                else {
                    toRemove.add(ident);
                }
            }
            if(idents.removeAll(toRemove)) {
                saveIdentifiers(idents);   
            }
            return options;
        }
    }
    
    /**
     * The selected method text is both the list entry and the key the options are saved under. A
     * failed flush only shows an information dialog, and the connection can still be used in this
     * session.
     */
    private void saveConnection(ConnectionOptions connOptions) {
        String name = connOptions.getSelectedMethodText();
        synchronized (preferencesLock) {
            connOptions.savePreferences(addIdentifier(name));
        }
        
        try {
            preferences().flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(ProductInfo.getProductName() + " was unable to save the details of the " +
                    "database.  This will mean that you will have to enter these details in again the next time " +
                    "you wish to use this database, however you can still use it now without any problems.", 
                    "Could not save database details", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        }
        
    }

    /**
     * Options not marked connect-on-startup are added at once as disconnected services. The others
     * connect one after another on this thread while a helper thread shows progress. Any that
     * throws is reported and its identifier removed from the stored list.
     */
    @SuppressWarnings("unchecked")
    protected void initialize(GeneiousServiceListener listener) {
        this.listener = listener;

        List<ConnectionOptions> allOptions = loadConnectionOptions();
        final List<ConnectionOptions> remainingConnections = new ArrayList<ConnectionOptions>();
        final List<String> toDelete = new ArrayList<String>();
        if(!allOptions.isEmpty()) {
            for (ConnectionOptions options : allOptions) {
                if(options.isConnectOnStartup()) {
                    remainingConnections.add(options);
                }
                else {
                    try {
                        connect(options, false);
                    }
                    catch (DatabaseServiceException e) {
                        ErrorReporter.showErrorDialog("Could not set up Shared Database for "+ options.getSelectedMethodDetails() +".  This will be removed." +
                                                "\n\nReason: " + e.getMessage(), e);
                        toDelete.add(options.getSelectedMethodText());
                    }
                }
            }

            // count is the number of startup connections, setUpCount the number already started,
            // and reference holds the progress listener once the window exists.
            final int count = remainingConnections.size();
            final AtomicReference<CompositeProgressListener> reference = new AtomicReference<CompositeProgressListener>();
            final AtomicInteger setUpCount = new AtomicInteger(0);

            // The helper polls every 500 ms until the main frame is visible, then opens a progress
            // window only if connections remain. It begins one subtask per connection already
            // started, so with count 3 and one started, the bar opens on the first of three
            // subtasks.
            Thread showProgressWindowRunnable = new Thread() {
                @Override
                public void run() {
                    if (count > 0) {
                        AbstractFrame frame = GuiUtilities.getMainFrame();
                        while (frame != null && !frame.isVisible()) {
                            ThreadUtilities.sleep(500);
                        }

                        synchronized (setUpCount) {
                            if (setUpCount.get() < count) {
                                ProgressFrame progressFrame = new ProgressFrame("Connecting to Shared Databases", "");
                                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, count);
                                for (int i = 0; i < setUpCount.get(); i++) {
                                    compositeProgressListener.beginSubtask();
                                }
                                reference.set(compositeProgressListener);
                            }
                        }
                    }
                }
            };

            showProgressWindowRunnable.start();

            // Progress is reported only once the window exists. Cancelling stops the loop: the
            // remaining connections are not added as services now, but they stay stored for the
            // next start.
            for (ConnectionOptions opts : remainingConnections) {
                CompositeProgressListener compositeProgressListener = reference.get();
                if (compositeProgressListener != null) {
                    if (compositeProgressListener.isCanceled()) {
                        break;
                    } else {
                        compositeProgressListener.beginSubtask("Connecting to " + opts.getSelectedMethodDetails());
                    }
                }

                // Counted before connecting, so the helper thread treats this connection as
                // already started.
                setUpCount.incrementAndGet();
                try {
                    connect(opts, true);
                }
                catch (DatabaseServiceException e) {
                    ErrorReporter.showErrorDialog("Could not set up Shared Database for "+opts.getSelectedMethodDetails()+".  This will be removed." +
                                            "\n\nReason: " + e.getMessage(), e);
                    toDelete.add(opts.getSelectedMethodText());
                }
            }

            // Only identifiers whose setup threw are removed; the list is rewritten even when none
            // failed.
            List<String> identifiers = new ArrayList<String>(getExistingIdentifiers());
            identifiers.removeAll(toDelete);
            saveIdentifiers(identifiers);

            // Closes the progress window if the helper thread created one.
            if (reference.get() != null) {
                reference.get().setComplete();
            }
        }


        // A Geneious Server login adds a shared-database service for that server; a logout shuts
        // that service down and removes it.
        GeneiousServerService.registerGeneiousServerListener(new GeneiousServerService.GeneiousServerListener() {
            public void loggedIn(final GeneiousServerService serverService, String hostAndPort) {
                // Builds connection options that point at the logged-in host.
                ServerConnectionOptions connectionOptions = new ServerConnectionOptions("");
                connectionOptions.hostOption.setValue(hostAndPort);

                try {
                    DatabaseServiceClient serviceClient = (DatabaseServiceClient) connectionOptions.createAccessor(new ServerLoginHandler(this));
                    RemoteDatabase connection = new RemoteDatabase(serverService, serviceClient);
                    // Nothing is replaced. A returned error is thrown when running under tests and
                    // otherwise shown in a dialog with the server's message as details.
                    final String errorMessage = addService(serverService.getName(), connection, true, null);
                    if (errorMessage != null) {
                        if (TestGeneious.isRunningTest()) {
                            throw new IllegalStateException("Database Unavailable, message from Geneious Server: " + errorMessage);
                        }
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION);
                        options.setMoreOptionsButtonText("Show Details", "Hide Details");
                        Dialogs.showMoreOptionsDialog(options, unavailableMessage(), "<strong>Message from Geneious Server</strong>:\n" + errorMessage);
                    }
                }
                catch (DatabaseServiceException e) {
                    if (TestGeneious.isRunningTest()) {
                        throw new IllegalStateException("Database Unavailable, DatabaseServiceException: " + e.getMessage());
                    }
                    ErrorReporter.showErrorDialog(unavailableMessage(), e, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION, false);
                }
            }

            public void loggedOut(GeneiousServerService serverService) {
                // The service id is derived from the server service, so the logout finds the
                // service its login added; if none exists, nothing happens.
                GeneiousService service = getService(RemoteDatabase.createDatabaseId(serverService));
                if(service != null) {
                    service.shutdown();    
                    ServerDatabaseConnectionService.this.listener.childServiceRemoved(service);
                }
            }
        });
    }

    final String unavailableMessage() {
        return "The Geneious Shared Database is unavailable.  You will be unable to access shared documents.  However " +
                "other operations and functions will behave as normal.\n\nReconnect to Geneious Server to try again.";
    }

    /**
     * Synchronized, so two connects for the same options cannot both pass the hasService check. An
     * existing service gives null, meaning no error, and no new service is added.
     */
    private synchronized String connect(ConnectionOptions options, boolean connectOnStartup) throws DatabaseServiceException {
        if(hasService(options.getSelectedMethodText())) {
            return null;
        }
        RemoteDatabase connection = new RemoteDatabase(options, connectionCallback);

        return addService(options.getSelectedMethodDetails(), connection, connectOnStartup, null);
    }

    /**
     * Returns null when the service connected and was added. It returns the connector's message
     * when connecting failed but a disconnected service was added, and "Database already exists"
     * when the id is taken and nothing was added. With connect false, no connection is tried, the
     * error stays null, and a disconnected service is added.
     */
    final String addService(String serviceName, RemoteDatabase remoteDatabase, boolean connect, GeneiousService serviceToReplace) {
        GeneiousService service;
        String error = null;
        if (connect) {
            error = remoteDatabase.connector.connect();
            if (error == null) {
                service = new ServerDatabaseService(remoteDatabase, serviceName);
            } else {
                service = new DisconnectedServerDatabaseService(remoteDatabase, serviceName, error);
            }
        }
        else {
            service = new DisconnectedServerDatabaseService(remoteDatabase, serviceName, "This account isn't configured " +
                    "to connect on startup.");
        }

        // The replaced service is removed before the filter check, so a service reconnecting under
        // its own id passes the check.
        synchronized(serviceIdFilter) {
            if(serviceToReplace != null) {
                listener.childServiceRemoved(serviceToReplace);
            }
            if (serviceIdFilter.accept(service.getUniqueID())) {
                listener.childServiceAdded(service);
                return error;
            }
            else {
                return "Database already exists";
            }
        }
    }
    @Override
    public String getUniqueID() {
        return "ServerDatabaseConnectionService";
    }

    @Override
    public String getName() {
        return "Shared Databases";
    }

    public String getDescription() {
        return "Store your documents in a relational database instead of on your hard drive.";
    }

    /**
     * Lists each DatabaseVendor description in order, joined for reading, inside an HTML ordered
     * list of setup steps.
     */
    String getSetupInstructions() {
        List<String> stringList = new LinkedList<String>();
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            stringList.add(vendor.description);
        }
        return "<ol>" +
                "<li>Install your desired database system; " + ProductInfo.getProductName() + " supports " + StringUtilities.humanJoin(stringList) + " database systems.</li>" +
                "<li>Create your database using the database system you installed. The charset used by the database " +
                        "must be UTF-8.</li>" +
                "<li>You can now use the \"Connect to a database\" button and " +
                "enter your details to start using the database.  If your database has not been set up, " +
                ProductInfo.getProductName() + " will ask if you want to set up the database.  In order " +
                "for this to succeed you must have CREATE rights on the database." +
                "<li>The database is now set up for your own use.  However if you want other users to use it to you " +
                "will need to set up a database user account for each person who should get access to your database.  " +
                "Each user must have SELECT, UPDATE, INSERT and DELETE rights on all tables.</li>" +
                "</ol>";
    }

    
    public String getHelp() {
        return "Shared Databases allows you to store your documents in any number of relational (SQL) databases.  To " +
                "enable " + ProductInfo.getProductName() + " to use a relational database follow these steps:" +
                getSetupInstructions() +
                "For more information on how to use the various features of this plugin please see the manual.";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    public boolean isProOnly() {
        return true;
    }






    /**
     * Returns true only when connect reported no error. An exception is shown in a dialog on the
     * client, and only logged otherwise. Progress is set to 1.0 whatever the outcome, which closes
     * out the indeterminate display.
     */
    private boolean connectWithProgress(ConnectionOptions options, boolean connectOnStartup, final ProgressListener progress) {
        progress.setIndeterminateProgress();
        String error = null;
        try {
            error = connect(options, connectOnStartup);
        } catch (DatabaseServiceException e) {
            if (Geneious.isClient()) {
                ErrorReporter.showErrorDialog(e.getMessage(), e);
            } else {
                ServerLogger.logError(e.getMessage());
            }
            error = e.getMessage();
        }
        progress.setProgress(1.0);
        if (error != null) {
            return false;
        } else {
            return true;
        }
    }
        
    
    /**
     * Linear scan of the child services by unique id.
     */
    private boolean hasService(String serviceId) {
        for (GeneiousService service : getChildServices()) {
            if(service.getUniqueID().equals(serviceId)) {
                return true;
            }
        }
        return false;
    }

    
    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        GeneiousAction otherAction = new GeneiousAction("Connect to a set up database",
                "Create a connection to a new relational database",
                null, null, null, true, false, null) {
            @Override
            public void actionPerformed(ActionEvent event) {
                addNewConnection();
            }
        };
        actions.add(otherAction);
        return actions;
    }


    
    /**
     * The filter lets the dialog keep the old identifier while rejecting those of other services.
     * On OK, the old service is removed and the new options saved, then a background thread
     * reconnects, connecting only if the old service was connected. The selected text is returned
     * even when the dialog is cancelled.
     */
    String editConnection(final String oldIdentifier) {
        Filter<String> identifierFilter = new Filter<String>() {
            public boolean accept(String identifier) {
                return oldIdentifier.equals(identifier) || serviceIdFilter.accept(identifier);
            }
        };

        // Preloads the dialog with the values saved under the old identifier.
        final ConnectionOptions options = createOptions(toUniqueId(oldIdentifier), identifierFilter);
        
        if (Dialogs.showOptionsDialog(options, "Shared Database Account", false)) {
            try {
                // Removal also drops the identifier from the stored list; saveConnection then adds
                // the possibly new identifier.
                final boolean connectNow = removeService(oldIdentifier);
                saveConnection(options);
                final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getSelectedMethodDetails() + " with edited details", "Connecting with edited details...");
                
                new Thread("Connecting shaared database with new details") {                    
                    @Override
                    public void run() {
                        connectWithProgress(options, connectNow, progressFrame);
                    }
                    
                }.start();
                
            } catch (BackingStoreException e) {
                ErrorReporter.showErrorDialog("Error saving account details to preferences.", e);
            } catch (DatabaseServiceException e) {
                Dialogs.showMessageDialog("Failed to edit database details: " + e.getMessage(), "Failed to Edit Database Details");
            }
        }
        
        return options.getSelectedMethodText();
    }
    
    /**
     * Restores the options saved under this id. When the selected method summary comes back empty,
     * the selected method's own options are restored as well. A null filter is passed when loading
     * stored connections.
     */
    private ConnectionOptions createOptions(String uniqueId, Filter<String> identifierFilter) {
        ConnectionOptions options = new ConnectionOptions("", dataFolder, identifierFilter);
        options.restorePreferences(uniqueId, true);
        if(options.getSelectedMethodSummary().length() == 0) {
            options.getSelectedMethodOptions().restorePreferences(uniqueId, true);
        }
        return options;
    }

    /**
     * Returns the first child service with this id, or null.
     */
    final GeneiousService getService(String uniqueId) {
        GeneiousService serviceToRemove = null;
        for (GeneiousService genieousService : getChildServices()) {
            if(genieousService.getUniqueID().equals(uniqueId)) {
                serviceToRemove = genieousService;
                break;
            }
        }
        return serviceToRemove;
    }

    /**
     * @return true if the removed service was connected, false if it was a disconnected service
     */
    boolean removeService(String uniqueId) throws BackingStoreException, DatabaseServiceException {
        // Throws when no service has this id. Otherwise the id is removed from the stored list and
        // flushed before the service is shut down and reported as removed.
        GeneiousService serviceToRemove = getService(uniqueId);
        if(serviceToRemove == null) {
            throw new DatabaseServiceException("Service does not exist for unique ID: " + uniqueId, false);
        }
        synchronized (preferencesLock) {
            Set<String> existingIdentifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            existingIdentifiers.remove(uniqueId);
            saveIdentifiers(existingIdentifiers);
            preferences().flush();
            serviceToRemove.shutdown();
            listener.childServiceRemoved(serviceToRemove);
        }
        return !(serviceToRemove instanceof DisconnectedServerDatabaseService);
    }

    /**
     * A new connection is always attempted at once on a background thread. The options are saved
     * after the attempt whatever its result, so a failed connection stays listed for the next
     * start.
     */
    void addNewConnection() {
        final ConnectionOptions options = new ConnectionOptions("", dataFolder, serviceIdFilter);
        if (Dialogs.showOptionsDialog(options, "Set up a new database connection", true)) {
            final ProgressFrame progress = new ProgressFrame("Connecting to ", "Connecting...");
            new Thread("Create new shared database") {
                @Override
                public void run() {
                    connectWithProgress(options, true, progress);
                    saveConnection(options);
                }
            }.start();
        }
    }
}
