/*
 * Attaches a migrate-to-Cloud action to each writable database service root that also implements
 * UserAndPermissionsProvider. It covers both the roots present when addServiceActions runs and
 * those added later through a root listener. Each action is stored in a map keyed by a weak
 * reference to its service, so onLoginStateChanged can later enable or disable the actions and
 * reword their descriptions. When an action fires, a background thread loads the service's
 * usernames into fresh MigrationToolOptions and hands those options to the operation performer for
 * the migration tool operation. Each action's initial enabled state comes from the service's
 * permission check and then from the client's login state.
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
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CloudMigrationActions {

    /**
     * Weak keys keep this map from holding a service alive, and updateActions skips entries whose
     * referent is gone rather than removing them. WeakReference uses identity equality, so each
     * put adds a new entry.
     */
    private final Map<WeakReference<WritableDatabaseService>, GeneiousAction> actionsByService = new HashMap<>();

    public void addServiceActions(CloudWorkspaceClient client) {
        // Covers roots registered after this call, while the stream below covers roots already
        // present. Both paths create, attach and record an action the same way.
        PluginUtilities.addWritableDatabaseServiceRootListener(new PluginUtilities.WritableDatabaseServicesListener() {
            @Override public void serviceAdded(WritableDatabaseService added) {
                if(added instanceof UserAndPermissionsProvider) {
                    GeneiousAction newAction = createAction(added, client);
                    added.addAdditionalAction(newAction);
                    actionsByService.put(new WeakReference<>(added), newAction);
                }
            }
        });

        PluginUtilities.getWritableDatabaseServiceRoots().stream().filter(service -> service instanceof UserAndPermissionsProvider).forEach(service -> {
            GeneiousAction newAction = createAction(service, client);
            service.addAdditionalAction(newAction);
            actionsByService.put(new WeakReference<>(service), newAction);
        });
    }

    /**
     * Only the two listed states change the actions; any other ConnectionLoginState leaves them as
     * they are.
     */
    public void onLoginStateChanged(ConnectionLoginState newState) {
        if(newState == ConnectionLoginState.LOGGED_IN) {
            updateActions(true, "Migrate documents from this database to Geneious Cloud");
        }
        else if(newState == ConnectionLoginState.LOGGED_OUT) {
            updateActions(false, "You must be logged into Cloud to migrate a database to cloud");
        }
    }

    private void updateActions(boolean enabled, String description) {
        for(Map.Entry<WeakReference<WritableDatabaseService>, GeneiousAction> entry : actionsByService.entrySet()) {
            WeakReference<WritableDatabaseService> weakRef = entry.getKey();
            GeneiousAction action = entry.getValue();
            WritableDatabaseService service = weakRef.get();
            // Actions whose service was collected or is shutting down are left untouched.
            if (service != null && !service.hasShutdownOrStartedShuttingDown()) {
                action.setEnabled(enabled);
                action.setDescription(description);
            }
        }
    }

    private GeneiousAction createAction(WritableDatabaseService service, CloudWorkspaceClient client) {
        UserAndPermissionsProvider userPermissionProvider = (UserAndPermissionsProvider) service;
        GeneiousActionOptions options = MigrationToolOperation.getInstance().getActionOptions();
        options.setInPopupMenu(true);
        GeneiousAction action = new GeneiousAction(options) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Runnable runnable = () -> {
                    MigrationToolOptions options = new MigrationToolOptions();
                    options.restorePreferences();
                    options.setSourceDatabaseName(service.getFolderName());

                    try {
                        // One line per username, each followed by empty columns
                        String usernames = String.join(",,,\n", userPermissionProvider.getAllUsernames()) + ",,,";

                        // The username list always becomes the default mapping, but it replaces
                        // the current mapping only if restorePreferences left it unset, so a saved
                        // mapping is kept.
                        if (options.isUserMappingUnset()) {
                            options.setUserMapping(usernames);
                        }
                        options.setDefaultUserMapping(usernames);
                    } catch (DatabaseServiceException ex) {
                        Dialogs.showMessageDialog("<html><strong>Could not load users from " + service.getName() + ".</strong><br/><br/>" +
                                "There was a problem loading users from this shared database, please check your connection and try again. Error: " + ex.getMessage() + "<br/><br/>" +
                                "If this problem persists, please contact the Geneious support team.", "Migration to Geneious Cloud Failed");
                        // Returns before the options are shown, so no migration is offered without
                        // a user list.
                        return;
                    }

                    OperationPerformerUtilities.showOptionsAndRunOperation(
                            new OperationPerformerConfig(MigrationToolOperation.getInstance(), Collections.emptyList())
                                    .withActionName("Migrate to Geneious Cloud")
                                    .withInitialOptions(options)
                    );
                };
                // The work runs on a new named thread, so fetching usernames and opening the
                // options do not run on the thread that delivered the action event.
                Thread thread = new Thread(runnable, "Cloud migration operation thread");
                thread.start();
            }
        };

        // hasPermissionsToAllData returns null when access is sufficient and otherwise a reason,
        // which becomes the disabled action's description. This permission reason takes priority
        // over the login check below.
        String noPermissionsDescription = userPermissionProvider.hasPermissionsToAllData();
        if(noPermissionsDescription != null) {
            action.setEnabled(false);
            action.setDescription(noPermissionsDescription);
        }
        else if(client.getLoginState() != ConnectionLoginState.LOGGED_IN) {
            action.setEnabled(false);
            action.setDescription("You must be logged into Cloud to migrate a database to cloud");
        }
        return action;
    }

}
