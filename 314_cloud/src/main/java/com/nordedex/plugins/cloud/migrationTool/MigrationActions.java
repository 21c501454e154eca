/*
 * Adds a migrate-to-cloud action to each shared database root (a writable root that is also a
 * UserAndPermissionsProvider) and keeps the action's enabled state in step with the cloud login
 * state. registerActions covers roots that already exist and, through a listener, roots added
 * later. It records each action in a map keyed by a weak reference to its service.
 * updateActionStates walks that map to enable or disable the actions. Running an action prepares
 * MigrationToolOptions for the chosen database on a new thread and hands them to the operation
 * performer.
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
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MigrationActions {
    /**
     * Weak keys let a database service be garbage-collected. WeakReference uses identity equality,
     * so every put adds a new entry. Cleared entries are never removed here; setActionsEnabled
     * skips them.
     */
    private final Map<WeakReference<WritableDatabaseService>, GeneiousAction> actionsByService = new HashMap<>();

    public void registerActions(CloudClient connection) {
        // With the tool disabled, no listener is added and the map stays empty, so later
        // updateActionStates calls do nothing.
        if (!MigrationToolOperation.isEnabled()) {
            return;
        }

        // Handles roots added after this call. Roots that exist now are handled by the stream
        // below.
        PluginUtilities.addWritableDatabaseServiceRootListener(new PluginUtilities.WritableDatabaseServicesListener() {
            @Override
            public void serviceAdded(WritableDatabaseService s) {
                if (!(s instanceof UserAndPermissionsProvider)) {
                    return;
                }
                GeneiousAction action = createMigrationAction(s, connection);
                s.addAdditionalAction(action);
                actionsByService.put(new WeakReference<>(s), action);
            }
        });

        // Applies the same filter and setup to the roots present now.
        PluginUtilities.getWritableDatabaseServiceRoots().stream()
                .filter(s -> s instanceof UserAndPermissionsProvider)
                .forEach(s -> {
                    GeneiousAction action = createMigrationAction(s, connection);
                    s.addAdditionalAction(action);
                    actionsByService.put(new WeakReference<>(s), action);
                });
    }

    public void updateActionStates(ConnectionLoginState loginState) {
        // Login states other than these two leave the actions as they are.
        if (loginState == ConnectionLoginState.LOGGED_IN) {
            setActionsEnabled(true, "Migrate documents from this database to Geneious Cloud");
        } else if (loginState == ConnectionLoginState.LOGGED_OUT) {
            setActionsEnabled(false, "You must be logged into Cloud to migrate a database to cloud");
        }
    }

    private void setActionsEnabled(boolean enabled, String reason) {
        for (Map.Entry<WeakReference<WritableDatabaseService>, GeneiousAction> entry : this.actionsByService.entrySet()) {
            WeakReference<WritableDatabaseService> service = entry.getKey();
            GeneiousAction action = entry.getValue();

            WritableDatabaseService databaseService = service.get();
            // Actions of collected or shutting-down services are left untouched.
            if (databaseService == null || databaseService.hasShutdownOrStartedShuttingDown()) {
                continue;
            }

            action.setEnabled(enabled);
            action.setDescription(reason);
        }
    }

    /**
     * Builds the action for one shared database. Its starting state checks permissions before
     * login, so a permissions message takes precedence over the login message.
     */
    private GeneiousAction createMigrationAction(WritableDatabaseService service, CloudClient connection) {
        UserAndPermissionsProvider asProvider = (UserAndPermissionsProvider)service;
        GeneiousActionOptions actionOptions = MigrationToolOperation.getInstance().getActionOptions();
        actionOptions.setInPopupMenu(true);
        GeneiousAction gAction = new GeneiousAction(actionOptions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Loading user names and showing the options dialog run on a new thread, not on
                // the thread that delivered the action event.
                Runnable runnable = () -> {
                    MigrationToolOptions options = new MigrationToolOptions();
                    options.restorePreferences();
                    options.setDatabaseName(service.getFolderName());
                    try {
                        // Each username becomes a line with three empty fields to fill in. For
                        // users alice and bob the text is "alice,,,\nbob,,,", matching the
                        // username, first name, last name, email layout described in
                        // MigrationToolOptions.
                        String defaultMapping = String.join(",,,\n", asProvider.getAllUsernames()) + ",,,";
                        // A mapping restored from preferences is kept and only a blank one is
                        // replaced. The default is always reset to the current user list.
                        if (options.isUserMappingBlank()) {
                            options.setUserMappings(defaultMapping);
                        }
                        options.setDefaultUserMappings(defaultMapping);
                    } catch (DatabaseServiceException ex) {
                        Dialogs.showMessageDialog("<html><strong>Could not load users from " + service.getName() + ".</strong><br/>" +
                                "<br/>There was a problem loading users from this shared database, please check your connection and try again. " +
                                "Error: " + ex.getMessage() +
                                "<br/><br/>If this problem persists, please contact the Geneious support team.",
                                "Migration to Geneious Cloud Failed");
                        // If the users cannot be loaded, the dialog is shown and the operation is
                        // not started.
                        return;
                    }

                    // The operation gets an empty document list, with the prepared options as its
                    // initial options.
                    OperationPerformerConfig operationPerformerConfig = new OperationPerformerConfig(MigrationToolOperation.getInstance(),
                            Collections.emptyList()).withActionName("Migrate to Geneious Cloud").withInitialOptions(options);
                    OperationPerformerUtilities.showOptionsAndRunOperation(operationPerformerConfig);
                };

                new Thread(runnable, "Cloud migration operation thread").start();
            }
        };

        // A non-null string from hasPermissionsToAllData is treated as the reason the action is
        // unavailable and shown as its description.
        String permissionsError = asProvider.hasPermissionsToAllData();
        if (permissionsError != null) {
            gAction.setEnabled(false);
            gAction.setDescription(permissionsError);
        } else if (connection.getLoginState() != ConnectionLoginState.LOGGED_IN) {
            gAction.setEnabled(false);
            gAction.setDescription("You must be logged into Cloud to migrate a database to cloud");
        }

        return gAction;
    }
}
