/*
 * Adds a "migrate to cloud" action to each writable database root that also implements
 * UserAndPermissionsProvider. It covers both the roots present when addMigrationActions runs and
 * any added later through a root listener. Each action is stored in a map keyed by a weak
 * reference to its service, so a login state change can enable or disable them together. Running
 * an action collects the database's usernames into MigrationToolOptions on a new thread, then
 * shows the migration operation's options dialog. onLoginStateChanged only affects actions that
 * addMigrationActions has already created.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.nordedex.geneious.privateApi.OperationPerformerConfig;
import com.nordedex.geneious.privateApi.OperationPerformerUtilities;
import com.nordedex.geneious.privateApi.plugin.UserAndPermissionsProvider;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.CloudSession;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MigrationActionProvider {

    /**
     * Keys are weak references, so the map does not keep services alive. WeakReference does not
     * override equals, so each put adds a new entry. The map is only ever iterated, never searched
     * by key.
     */
    private final Map<WeakReference<WritableDatabaseService>, GeneiousAction> actions = new HashMap<>();

    public void addMigrationActions(final CloudSession session) {
        // When the migration operation is not supported, no listener is registered and no action
        // is created. The actions map then stays empty and onLoginStateChanged has nothing to
        // update.
        if (!MigrationToolOperation.isSupported()) {
            return;
        }

        // The listener handles roots added later; the stream below handles roots that already
        // exist when this method is called.
        PluginUtilities.addWritableDatabaseServiceRootListener(new PluginUtilities.WritableDatabaseServicesListener() {
            @Override
            public void serviceAdded(WritableDatabaseService service) {
                if(service instanceof UserAndPermissionsProvider) {
                    GeneiousAction action = createMigrationAction(service, session);
                    service.addAdditionalAction(action);
                    actions.put(new WeakReference<>(service), action);
                }
            }
        });

        PluginUtilities.getWritableDatabaseServiceRoots().stream()
                .filter(root -> root instanceof UserAndPermissionsProvider)
                .forEach(service -> {
                    GeneiousAction action = createMigrationAction(service, session);
                    service.addAdditionalAction(action);
                    actions.put(new WeakReference<>(service), action);
                });
    }

    /**
     * Only LOGGED_IN and LOGGED_OUT change the actions; any other state leaves their enabled flag
     * and description as they were.
     */
    public void onLoginStateChanged(ConnectionLoginState state) {
        if (state == ConnectionLoginState.LOGGED_IN) {
            updateActionsState(true, "Migrate documents from this database to Geneious Cloud");
        } else if (state == ConnectionLoginState.LOGGED_OUT) {
            updateActionsState(false, "You must be logged into Cloud to migrate a database to cloud");
        }
    }

    /**
     * Services whose weak reference has been cleared, or that have started shutting down, are
     * skipped, but their entries stay in the map.
     */
    private void updateActionsState(boolean enabled, String description) {
        for (Map.Entry<WeakReference<WritableDatabaseService>, GeneiousAction> serviceActionEntry : actions.entrySet()) {
            WeakReference<WritableDatabaseService> serviceWeakReference = serviceActionEntry.getKey();
            GeneiousAction action = serviceActionEntry.getValue();
            WritableDatabaseService service = serviceWeakReference.get();
            if (service != null && !service.hasShutdownOrStartedShuttingDown()) {
                action.setEnabled(enabled);
                action.setDescription(description);
            }
        }
    }

    /**
     * The service is cast to UserAndPermissionsProvider, so callers must pass only services that
     * implement it, as both callers in addMigrationActions check.
     */
    private GeneiousAction createMigrationAction(WritableDatabaseService service, CloudSession session) {
        UserAndPermissionsProvider asProvider = (UserAndPermissionsProvider) service;

        GeneiousActionOptions ops = MigrationToolOperation.getInstance().getActionOptions();
        ops.setInPopupMenu(true);
        GeneiousAction action = new GeneiousAction(ops) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The task runs on a new thread started in actionPerformed, so the username query
                // and the options dialog do not run on the thread that delivered the ActionEvent.
                Runnable task = () -> {
                    MigrationToolOptions options = new MigrationToolOptions();
                    options.restorePreferences();  // Restore previous form state

                    // Add the name of the Shared Database to the options
                    options.setDatabaseName(service.getFolderName());

                    // Fill in list of usernames from the Shared Database
                    try {
                        // Each username is followed by three commas, and names are separated by
                        // newlines. For users ann and bob the string is "ann,,,\nbob,,,"; with no
                        // users it is just ",,,".
                        String usernamesString = String.join(",,,\n", asProvider.getAllUsernames()) + ",,,";
                        // resetUsers is called only when the options ask for it; setUsers then
                        // receives the same string in either case.
                        if (options.shouldResetUsers()) {
                            options.resetUsers(usernamesString);
                        }
                        options.setUsers(usernamesString);
                    } catch (DatabaseServiceException error) {
                        Dialogs.showMessageDialog(
                                "<html><strong>Could not load users from " + service.getName() + ".</strong><br/><br/>" +
                                        "There was a problem loading users from this shared database, please check your connection and try again. " +
                                        "Error: " + error.getMessage() +
                                        "<br/><br/>If this problem persists, please contact the Geneious support team."
                                , "Migration to Geneious Cloud Failed"
                        );
                        // Returning here skips the options dialog, so no migration starts when the
                        // usernames cannot be read.
                        return;
                    }

                    OperationPerformerUtilities.showOptionsAndRunOperation(
                            new OperationPerformerConfig(MigrationToolOperation.getInstance(), Collections.emptyList())
                                    .withActionName("Migrate to Geneious Cloud")
                                    .withInitialOptions(options)
                    );
                };
                new Thread(task, "Cloud migration operation thread").start();
            }
        };

        // Configure the action
        String hasPermissionMessage = asProvider.hasPermissionsToAllData();
        // A non-null message from hasPermissionsToAllData disables the action and becomes its
        // description, and this check takes precedence over the login check. When both checks
        // pass, the action keeps the enabled state and description it got from ops.
        if (hasPermissionMessage != null) {
            action.setEnabled(false);
            action.setDescription(hasPermissionMessage);
        } else if(session.getLoginState() != ConnectionLoginState.LOGGED_IN) {
            action.setEnabled(false);
            action.setDescription("You must be logged into Cloud to migrate a database to cloud");
        }
        return action;
    }
}
