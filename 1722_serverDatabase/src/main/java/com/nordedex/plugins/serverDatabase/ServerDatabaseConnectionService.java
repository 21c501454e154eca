/*
 * Keeps the shared database accounts as child services of one parent service, storing their
 * identifiers as one comma-joined list in the user's Java preferences and each account's options
 * under its own identifier. On initialize, stored options are loaded and pruned, and each account
 * is added either as a live ServerDatabaseService or as a DisconnectedServerDatabaseService.
 * Accounts that throw while being set up are dropped from storage, and a Geneious Server listener
 * adds or removes an account as a server session logs in or out. Disconnecting, retrying, editing
 * and removing all work by removing the current child service and adding a replacement for the
 * same account through the GeneiousServiceListener. These swaps are made while holding the
 * uniqueIdFilter lock, and a duplicate unique ID is refused at that point.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ServerLog;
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
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.webservice.client.GeneiousDatabaseConnection;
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

@SuppressWarnings("unused")
final class ServerDatabaseConnectionService extends GeneiousServiceWithPanel {
    /**
     * Null until initialize runs, so none of the methods that add or remove child services may be
     * called before then.
     */
    GeneiousServiceListener listener;
    private final File dataDirectory;
    /**
     * Accepts an ID only when no current child service has it; the same object is also the lock
     * held around each remove/add pair, so a uniqueness check and the add that follows it cannot
     * interleave with another swap.
     */
    private final Filter<String> uniqueIdFilter = new Filter<String>() {
        public boolean accept(String s) {
            return !hasChildService(s);
        }
    };
    /**
     * Identifiers are stored joined by this string, which is why saveIdentifiers rejects any
     * identifier containing it: such an identifier would split into two on the next load.
     */
    public static final String identifierSeparator = ",";
    /**
     * Handed to every DatabaseAccount built in connect, so account-level actions (connect, edit,
     * disconnect, timeout, remove) come back to this service.
     */
    private DatabaseAccountOperations connectionCallbacks = new DatabaseAccountOperations() {
        public void connect(String uniqueIdentifier) {
            ProgressFrame progress = new ProgressFrame("Connecting to Shared Database", "Connecting...");
            // Connecting runs on its own thread behind a progress frame, so the calling thread is
            // not blocked while the database answers.
            new ConnectAccountThread(this, "Connecting " + uniqueIdentifier, progress, uniqueIdentifier).start();
        }

        public String editAccount(String uniqueIdentifier) {
            return editConnection(uniqueIdentifier);
        }

        public void disconnect(String uniqueIdentifier) {
            disconnectService(uniqueIdentifier, false);
        }

        public void setTimeout(final String uniqueIdentifier, final long millis) {
            // A timeout reported by the account turns it into a disconnected entry and starts a
            // background loop that retries every millis milliseconds.
            retryConnection(uniqueIdentifier, millis);
        }

        @Override
        public void removeDatabase(String uniqueIdentifier) {
            ProgressFrame progress = new ProgressFrame("Removing Shared Database", "Removing...");
            new RemoveDatabaseThread(this, "Connecting " + uniqueIdentifier, progress, uniqueIdentifier).start();
        }
    };

    /**
     * Static and shared, because every instance reads and writes the same preferences node; it
     * guards each read-modify-write of the identifier list so concurrent updates don't drop
     * entries.
     */
    private static final Object preferencesLock = new Object();

    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(getClass());
    }

    /**
     * Returns null when the account is connected again, otherwise a message; it only acts on a
     * child that is currently disconnected, and passes that child to createService so it is
     * replaced in place and its earlier message is kept if the attempt fails again.
     */
    final String reconnectDatabase(String uniqueID) {
        GeneiousService existingService = getChildService(uniqueID);
        if(existingService == null) return "Database for ID " + uniqueID + " does not exist.";
        if(!(existingService instanceof DisconnectedServerDatabaseService)) {
            return "Database for ID " + uniqueID + " is not disconnected";
        }
        DisconnectedServerDatabaseService existingDatabase = (DisconnectedServerDatabaseService) existingService;
        DatabaseAccount connection = existingDatabase.account;
        String message = createService(existingDatabase.getFolderName(), connection, true, existingDatabase);
        return message;
    }

    /**
     * Returns true only when a live service was actually moved to the disconnected state; false
     * means nothing changed.
     */
    private boolean disconnectService(String uniqueIdentifier, boolean retry) {
        GeneiousService existingService = getChildService(uniqueIdentifier);
        if(existingService instanceof ServerDatabaseService) {
            ServerDatabaseService existingDatabase = (ServerDatabaseService) existingService;
            // The status is checked and set under the account's own lock, so when a timeout and a
            // user disconnect arrive together only one of them passes and shuts the service down.
            synchronized (existingDatabase.account) {
                if(existingDatabase.account.getStatus() == ConnectionStatus.Disconnected || existingDatabase.account.getStatus() == ConnectionStatus.Disconnecting) {
                    return false;
                }
                existingDatabase.account.setStatus(ConnectionStatus.Disconnecting);
            }
            existingDatabase.shutdown();
            String name = existingDatabase.getFolderName();
            String message;
            // retry is true only on the timeout path, so only that path tells the user a reconnect
            // will happen by itself.
            if(retry) {
                message = "<b>You have been disconnected from " + name + ".</b><br><br>"
                        + "Geneious will automatically reconnect when the connection becomes available.";
            } else {
                message = "This account is currently disconnected.";
            }
            DisconnectedServerDatabaseService disconnected = new DisconnectedServerDatabaseService(existingDatabase.account, name, message);
            // The removal and the addition are made under the lock that createService also holds,
            // so no other swap can slip in between them.
            synchronized (uniqueIdFilter) {
                listener.childServiceRemoved(existingDatabase);
                listener.childServiceAdded(disconnected);
            }
            return true;
        } else {
            // An absent or already disconnected child needs no work; any other service type breaks
            // the assumption that every child is one of these two kinds.
            if(existingService instanceof DisconnectedServerDatabaseService || existingService == null) return false;
            throw new IllegalStateException("Service should have been a ServerDatabaseService or a DisconnectedServerDatabaseService");
        }
    }

    /**
     * The retry thread is started only when this call did the disconnecting, so concurrent
     * timeouts for one account start a single loop.
     */
    private void retryConnection(final String uniqueIdentifier, final long millis) {
        if(disconnectService(uniqueIdentifier, true)) {
            new Thread("Connection retry for shared database: " + uniqueIdentifier) {
                public void run() {
                    String message;
                    // The loop ends when reconnectDatabase returns null, or when the child is no
                    // longer a disconnected service (for example the user removed it or it
                    // reconnected elsewhere), because message then stays null; each failed attempt
                    // waits millis before the next.
                    do {
                        message = null;
                        GeneiousService existingService = getChildService(uniqueIdentifier);
                        if(existingService instanceof DisconnectedServerDatabaseService) {
                            message = reconnectDatabase(uniqueIdentifier);
                            if(message != null) {
                                ThreadUtilities.sleep(millis);
                            }
                        }
                    } while(message != null);
                }
            }.start();
        }
    }

    public ServerDatabaseConnectionService(File dataDirForUser) {
        this.dataDirectory = dataDirForUser;
    }

    public JPanel getPanel() {
        return new ServerDatabaseMainPanel(this);
    }

    /**
     * An empty stored value gives an empty list rather than a list holding one empty string. The
     * separator is quoted because split takes a regex, and the list from Arrays.asList is
     * fixed-size, so callers copy it before changing it.
     */
    private List<String> getExistingIdentifiers() {
        synchronized (preferencesLock) {
            final String identifiers = getPreferences().get("existing_identifiers", "");
            if(identifiers.equals("")) {
                return Collections.emptyList();
            }
            return Arrays.asList(identifiers.split(Pattern.quote(identifierSeparator)));
        }
    }

    /**
     * Every identifier is checked before anything is written, so one bad identifier leaves the
     * stored list untouched.
     */
    private void saveIdentifiers(Iterable<String> identifiers) {
        for (String identifier : identifiers) {
            if(identifier.contains(identifierSeparator)) {
                throw new IllegalArgumentException("Identifier must not contain " + identifierSeparator + ", but got " + identifier);
            }
        }
        synchronized (preferencesLock) {
            getPreferences().put("existing_identifiers", StringUtilities.join(identifierSeparator, identifiers));
        }
    }

    private String toStoredIdentifier(String uniqueIdentifier) {
        return uniqueIdentifier;
    }

    /**
     * Copying into a LinkedHashSet keeps the stored order and drops duplicates; the list is
     * rewritten only when the identifier is new, and the argument is returned so a caller can save
     * options under it in one expression.
     */
    private String addIdentifier(String uniqueIdentifier) {
        synchronized (preferencesLock) {
            Set<String> update = new LinkedHashSet<String>(getExistingIdentifiers());
            if(!update.contains(uniqueIdentifier)) {
                update.add(uniqueIdentifier);
                saveIdentifiers(update);
            }
        }
        return uniqueIdentifier;
    }

    /**
     * Restores options for each stored identifier and drops any identifier whose restored options
     * report a different unique ID. The stored list is rewritten only when something was dropped,
     * all under the preferences lock.
     */
    private List<ConnectionOptions> loadConnectionOptions() {
        List<ConnectionOptions> toReturn;
        synchronized (preferencesLock) {
            Set<String> update = new LinkedHashSet<String>(getExistingIdentifiers());
            toReturn = new LinkedList<ConnectionOptions>();
            List<String> toRemove = new LinkedList<String>();
            for (String existing : update) {
                String remapped = toStoredIdentifier(existing);
                if(remapped == null) {
                    toRemove.add(existing);
                    continue;
                }
                ConnectionOptions connectionOptions = restoreConnectionOptions(remapped, null);
                if(!connectionOptions.getUniqueId().equals(existing)) {
                    toRemove.add(existing);
                    continue;
                }
                toReturn.add(connectionOptions);
            }
            if(update.removeAll(toRemove)) {
                saveIdentifiers(update);
            }
        }
        return toReturn;
    }

    /**
     * The identifier is registered before the options are saved under it, so a later
     * loadConnectionOptions finds them. A failed flush only warns the user, since the account
     * still works for the current session.
     */
    private void saveConnectionOptions(ConnectionOptions connectionOptions) {

        String uniqueIdentifier = connectionOptions.getUniqueId();
        synchronized (preferencesLock) {
            connectionOptions.savePreferences(addIdentifier(uniqueIdentifier));
        }
        try {
            getPreferences().flush();
        }
        catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(ApplicationInfo.getApplicationName() + " was unable to save the details of the database.  This will mean that you will have to " +
                    "enter these details in again the next time you wish to use this database, however you can still use it now without any " +
                    "problems.", "Could not save database details", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Loads the stored accounts, adds each one as a child service, then drops from storage any
     * account whose setup threw, and finally registers for Geneious Server login and logout.
     */
    protected void initialize(GeneiousServiceListener gsl) {
        this.listener = gsl;

        final List<ConnectionOptions> accounts = loadConnectionOptions();
        final List<String> accountsToRemove = new ArrayList<String>();
        final List<ConnectionOptions> deferredConnects = new ArrayList<ConnectionOptions>();
        if (!accounts.isEmpty()) {

            for (final ConnectionOptions options : accounts) {
                // Options with the deferred flag are queued for the second loop, which connects
                // them with automatic true. The rest go through connect with automatic false,
                // which createService turns into a disconnected entry carrying the not-configured
                // message.
                if (options.isDeferredConnect()) {
                    deferredConnects.add(options);
                    continue;
                }
                try {
                    connect(options, false);
                }
                catch (final DatabaseServiceException e) {
                    ErrorUtilities.reportError("Could not set up Shared Database for " + options.getDisplayName() + ".  This will be removed." +
                            "\n\nReason: " + e.getMessage(), e);
                    accountsToRemove.add(options.getUniqueId());
                }
            }

            // A background thread polls every 500 ms until the main frame is visible, then creates
            // a progress frame only if deferred connects are still pending. Example: with 3
            // pending and 1 already started when the frame appears, it calls beginSubtask once, so
            // the next connect begins the second subtask.
            final int pendingCount = deferredConnects.size();
            final AtomicReference<CompositeProgressListener> pgl = new AtomicReference<CompositeProgressListener>();
            final AtomicInteger subTasksCompleted = new AtomicInteger(0);

            new Thread() {
                public void run() {
                    if (pendingCount > 0) {
                        AbstractFrame applicationFrame = GuiUtilities.getMainFrame();
                        while (applicationFrame != null && !applicationFrame.isVisible()) {
                            ThreadUtilities.sleep(500);
                        }

                        // Reading the counter and publishing the new frame happen under the
                        // counter's lock, so the frame's starting position matches the count at
                        // that moment.
                        synchronized (subTasksCompleted) {
                            if (subTasksCompleted.get() < pendingCount) {
                                ProgressFrame pf = new ProgressFrame("Connecting to Shared Databases", "");
                                CompositeProgressListener newFrame = new CompositeProgressListener(pf, pendingCount);
                                for (int i = 0; i < subTasksCompleted.get(); i++) {
                                    newFrame.beginSubtask();
                                }
                                pgl.set(newFrame);
                            }
                        }
                    }
                }
            }.start();

            for (final ConnectionOptions options : deferredConnects) {
                // The progress frame may not exist yet, and connects go ahead without it.
                // Cancelling stops the remaining connects; those accounts are simply not added
                // this session and stay in storage, because they never reach accountsToRemove.
                CompositeProgressListener progress = pgl.get();
                if (progress != null) {
                    if(progress.isCanceled()) break;
                    progress.beginSubtask("Connecting to " + options.getDisplayName());
                }
                subTasksCompleted.incrementAndGet();

                try {
                    connect(options, true);
                }
                catch (DatabaseServiceException e) {
                    ErrorUtilities.reportError("Could not set up Shared Database for " + options.getDisplayName() + ".  This will be removed." +
                            "\n\nReason: " + e.getMessage(), e);
                    accountsToRemove.add(options.getUniqueId());
                }
            }

            // Only the accounts whose setup threw in either loop are removed, and the list is
            // written back once both loops are done.
            List<String> identifiers = new ArrayList<String>(getExistingIdentifiers());
            identifiers.removeAll(accountsToRemove);
            saveIdentifiers(identifiers);
            if(pgl.get() != null){
                pgl.get().setComplete();
            }
        }

        // A server login adds that server's shared database as a child service, and a logout shuts
        // it down and removes it.
        GeneiousServerService.registerGeneiousServerListener(new GeneiousServerService.GeneiousServerListener() {
            public void loggedIn(GeneiousServerService gsService, String serverUrl) {
                // Servers without shared database support are ignored.
                if(!gsService.supportsSharedDatabase()) return;
                ServerConnectionOptions options = new ServerConnectionOptions("");
                options.serverUrlOption.setValue(serverUrl);
                try {
                    // Connection problems go to a SilentExceptionHandler here; a failure reaches
                    // the user through the error message that createService returns.
                    GeneiousDatabaseConnection connection = (GeneiousDatabaseConnection) options.createConnection(new SilentExceptionHandler(this));
                    DatabaseAccount account = new DatabaseAccount(gsService, connection);
                    // A null result means the service was added live and nothing needs to be
                    // reported.
                    String errorMessage = createService(gsService.getName(), account, true, null);
                    if(errorMessage == null) return;
                    // Under test the message is printed instead of shown in a modal dialog.
                    if(!TestGeneious.isRunningTest()) {
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION);
                        dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
                        Dialogs.showMoreOptionsDialog(dialogOptions, getUnavailableMessage(), "<strong>Message from Geneious Server</strong>:\n" + errorMessage);
                    }
                    else {
                        System.out.println("Database Unavailable, message from Geneious Server: " + errorMessage);
                    }
                } catch (DatabaseServiceException e) {
                    // Under test a failure to build the connection is raised as an exception
                    // instead of being shown in a dialog.
                    if(TestGeneious.isRunningTest()) throw new IllegalStateException("Database Unavailable, DatabaseServiceException: " + e.getMessage());
                    ErrorUtilities.showErrorDialog(getUnavailableMessage(), e, "Database Unavailable", null, Dialogs.DialogIcon.INFORMATION, false);
                }
            }

            public void loggedOut(GeneiousServerService gsService) {
                // The child's ID is derived from the server service, matching the ID of the
                // account built at login.
                GeneiousService database = getChildService(DatabaseAccount.databaseIdFor(gsService));
                if(database != null) {
                    database.shutdown();
                    ServerDatabaseConnectionService.this.listener.childServiceRemoved(database);
                }
            }

            public void initialized(GeneiousServerService gsService) {
                // Do nothing
            }
        });
    }

    final String getUnavailableMessage() {
        return "The Geneious Shared Database is unavailable. " +
                " You will be unable to access shared documents. " +
                " However other operations and functions will behave as normal.\n\n" +
                "Reconnect to Geneious Server to try again.";
    }

    /**
     * Synchronized so two connects for the same options cannot both pass the presence check; an
     * account that is already present gives null, which callers treat as success.
     */
    private synchronized String connect(final ConnectionOptions options, boolean automatic) throws DatabaseServiceException {
        final String uniqueIdentifier = options.getUniqueId();
        if(hasChildService(uniqueIdentifier)) return null;
        DatabaseAccount account = new DatabaseAccount(options, connectionCallbacks, null);
        return createService(options.getDisplayName(), account, automatic, null);
    }
    
    /**
     * Builds the child service for an account and puts it in place of existingService, if one is
     * given. It returns null on success, the connection error when an automatic connect fails, or
     * "Database already exists" when the ID is taken.
     */
    final String createService(String name, DatabaseAccount account, boolean automatic, GeneiousService existingService) {
        boolean wasDisconnected = existingService != null && existingService instanceof DisconnectedServerDatabaseService;
        // When a disconnected service is being replaced, its message is carried over; otherwise
        // the not-configured text is used.
        String defaultStatus = wasDisconnected ? ((DisconnectedServerDatabaseService)existingService).getMessage() : "This account isn't configured to connect on startup.";
        String errorMessage = null;
        GeneiousService newService;
        if(automatic) {
            errorMessage = account.accessor.getConnectionError();
            if(errorMessage == null) {
                newService = new ServerDatabaseService(account, name);
            }
            else {
                // A failed reconnect keeps the earlier message (for example the
                // automatic-reconnect notice) instead of showing the raw connection error.
                newService = new DisconnectedServerDatabaseService(account, name, wasDisconnected ? defaultStatus : errorMessage);
            }
        }
        else {
            newService = new DisconnectedServerDatabaseService(account, name, defaultStatus);
        }

        synchronized (uniqueIdFilter) {
            // The old service is removed before the uniqueness check, so its replacement with the
            // same ID passes the filter.
            if(existingService != null) {
                listener.childServiceRemoved(existingService);
            }
            if(!uniqueIdFilter.accept(newService.getUniqueID())) {
                return "Database already exists";
            }
            listener.childServiceAdded(newService);
            return errorMessage;
        }
    }

    public String getUniqueID()  {
        return "ServerDatabaseConnectionService";
    }

    public String getName() {
        return "Shared Databases";
    }

    public String getDescription() {
        return "Store your documents in a relational database instead of on your hard drive.";
    }

    /**
     * Builds the HTML setup steps. Experimental vendors are left out, except MariaDB when the
     * SharedDatabase.enableMariaDb preference is true (it defaults to false).
     */
    String getSetupInstructions() {
        List<String> descriptions = new LinkedList<String>();
        boolean experimental = UserEditablePreferences.getBooleanSettingIfNotPresent("SharedDatabase.enableMariaDb", false);
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            if(!vendor.experimental || (vendor == DatabaseVendor.MARIADB && experimental)) {
                descriptions.add(vendor.description);
            }
        }
        return "<ol>" +
                    "<li>Install your desired database system; " + ApplicationInfo.getApplicationName() + " supports " + StringUtilities.humanJoin(descriptions) + " database systems.</li>" +
                    "<li>Create your database using the database system you installed. The charset used by the database must be UTF-8.</li>" +
                    "<li>You can now use the \"" + ServerDatabaseMainPanel.CONNECT_BUTTON_LABEL + "\" button and enter your details to start using the database.  If your database has not been set up, " + ApplicationInfo.getApplicationName() + " will " +
                        "ask if you want to set up the database.  In order for this to succeed you must have CREATE rights on the database." +
                    "<li>The database is now set up for your own use.  However if you want other users to use it to you will need " +
                        "to set up a database user account for each person who should get access to your database.  Each user " +
                        "must have SELECT, UPDATE, INSERT and DELETE rights on all tables.</li>" +
                "</ol>";
    }

    public String getHelp() {
        return "Shared Databases allows you to store your documents in any number of relational (SQL) databases.  To enable " + ApplicationInfo.getApplicationName() + " to " +
                "use a relational database follow these steps:" +
                getSetupInstructions() +
                "For more information on how to use the various features of this plugin please see the manual.";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    /**
     * Returns true only when connect returned null. An exception counts as a failure and is
     * reported in a dialog on a client, or written to the server log otherwise; the progress is
     * set to complete in every case.
     */
    private boolean connectWithProgress(ConnectionOptions options, boolean automatic, ProgressListener progress) {
        progress.setIndeterminateProgress();
        String error;
        try {
            error = connect(options, automatic);
        }
        catch (DatabaseServiceException e) {
            if(Geneious.isClient()) {
                ErrorUtilities.reportError(e.getMessage(), e);
            }
            else {
                ServerLog.error(e.getMessage());
            }
            error = e.getMessage();
        }

        progress.setProgress(1.0);
        return error == null;
    }

    private boolean hasChildService(String uniqueIdentifier) {
        for (GeneiousService geneiousService : getChildServices()) {
            if(geneiousService.getUniqueID().equals(uniqueIdentifier)) return true;
        }
        return false;
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        actions.add(new GeneiousAction("New database connection...", "Create a connection to a new relational database",
                null, null, null, true, false, null) {
            public void actionPerformed(ActionEvent e) {
                createNewConnection();
            }
        });
        return actions;
    }

    /**
     * Shows the options dialog for an existing account. If it is confirmed, the old service is
     * removed, the edited options are saved and a reconnect starts on its own thread; the unique
     * ID held by the options is returned, and it may differ from the one passed in.
     */
    String editConnection(final String uniqueIdentifier) {
        Filter<String> uniquenessFilter = new Filter<String>() {
            public boolean accept(String s) {
                // The account may keep its own current ID; any other ID must not belong to an
                // existing child.
                return uniqueIdentifier.equals(s) || uniqueIdFilter.accept(s);
            }
        };
        final ConnectionOptions options = restoreConnectionOptions(toStoredIdentifier(uniqueIdentifier), uniquenessFilter);
        if(Dialogs.showOptionsDialog(options, "Shared Database Account", false)) {
            try {
                // wasConnected is then used as the automatic flag, so an account that was live
                // reconnects and one that was disconnected comes back disconnected.
                boolean wasConnected = removeService(uniqueIdentifier);
                saveConnectionOptions(options);
                final ProgressFrame progressFrame = new ProgressFrame("Connecting to " + options.getDisplayName() + " with edited details", "Connecting with edited details...");
                new Thread("Connecting shaared database with new details") {
                    public void run() {
                        connectWithProgress(options, wasConnected, progressFrame);
                    }
                }.start();
            } catch (BackingStoreException e) {
                ErrorUtilities.reportError("Error saving account details to preferences.", e);
            } catch (DatabaseServiceException e) {
                Dialogs.showMessageDialog("Failed to edit database details: " + e.getMessage(), "Failed to Edit Database Details");
            }
        }
        return options.getUniqueId();
    }

    /**
     * Restores stored options for the identifier; when no URL was restored, the nested database
     * options are restored under the same identifier instead.
     */
    private ConnectionOptions restoreConnectionOptions(String uniqueIdentifier, Filter<String> uniquenessFilter) {
        ConnectionOptions options = new ConnectionOptions("", dataDirectory, uniquenessFilter);
        options.restorePreferences(uniqueIdentifier, true);
        if(options.getUrl().length() == 0) {
            options.getDatabaseOptions().restorePreferences(uniqueIdentifier, true);
        }
        return options;
    }

    /**
     * Returns the first child with a matching ID, or null when there is none.
     */
    final GeneiousService getChildService(String uniqueIdentifier) {
        GeneiousService toReturn = null;
        for (GeneiousService geneiousService : getChildServices()) {
            if(geneiousService.getUniqueID().equals(uniqueIdentifier)) {
                toReturn = geneiousService;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Throws when no child has the ID. Otherwise it drops the ID from storage, flushes, shuts the
     * service down and removes it, all under the preferences lock, and returns true when the
     * removed service was live rather than disconnected.
     */
    boolean removeService(String uniqueID) throws BackingStoreException, DatabaseServiceException {
        GeneiousService serviceBeingRemoved = getChildService(uniqueID);
        if (serviceBeingRemoved == null) {
            throw new DatabaseServiceException("Service does not exist for unique ID: " + uniqueID, false);
        }

        synchronized (preferencesLock) {
            Set<String> identifiers = new LinkedHashSet<String>(getExistingIdentifiers());
            identifiers.remove(uniqueID);
            saveIdentifiers(identifiers);
            getPreferences().flush();
            serviceBeingRemoved.shutdown();
            listener.childServiceRemoved(serviceBeingRemoved);
        }
        return !(serviceBeingRemoved instanceof DisconnectedServerDatabaseService);
    }
    
    /**
     * Shows a blank options dialog that refuses IDs already in use. Once it is confirmed, a thread
     * tries to connect and then saves the options after the attempt.
     */
    void createNewConnection() {
        final ConnectionOptions options = new ConnectionOptions("", dataDirectory, uniqueIdFilter);
        if(Dialogs.showOptionsDialog(options, capitalizeWords("New database connection"), true)) {
            final ProgressFrame progress = new ProgressFrame("Connecting to ", "Connecting...");
            new Thread("Create new shared database") {
                public void run() {
                    connectWithProgress(options, true, progress);
                    saveConnectionOptions(options);
                }
            }.start();
        }
    }

    /**
     * Uppercases the first character and every character that follows whitespace, leaving the rest
     * as given; "New database connection" becomes "New Database Connection".
     */
    private static String capitalizeWords(String str) {
        StringBuilder toReturn = new StringBuilder();
        boolean thisIsStartOfWord = true;
        for (char c : str.toCharArray()) {
            if(thisIsStartOfWord) {
                toReturn.append(Character.toUpperCase(c));
            }
            else {
                toReturn.append(c);
            }
            thisIsStartOfWord = Character.isWhitespace(c);
        }
        return toReturn.toString();
    }
}
