/*
 * Shows the top-level cloud node in the service tree and rebuilds its contents whenever the login
 * state changes. It registers itself with GeneiousCloudServiceStateManager; on login it replaces
 * the CloudDatabaseUpdateManager singleton, initializes CloudApiUtilities with the authenticated
 * API manager and adds a GeneiousCloudRootFolderService child built from the current user info. On
 * logout or going offline it removes that child and destroys the update manager, stopping its
 * polling threads. The name, description and offered actions are worked out from the current login
 * state each time they are asked for.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.plugins.geneiouscloud.ApiErrorHandler;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.login.OrganizationMetadata;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Top level service for the cloud databases.
 *
 * Only listens to logout and login and create and destroys {@link GeneiousCloudRootFolderService}s on call back
 */
public class GeneiousCloudDBRootService extends GeneiousServiceWithPanel implements GeneiousCloudServiceStateManager.LoginLogoutListener {

    /**
     * Stays null when the image resource can't be found, in which case getIcons falls back to the
     * standard folder icon.
     */
    private static Icons icon = null;
    public static final String UNIQUE_ID = "GeneiousCloudDBRootService";
    private GeneiousCloudService cloudService;
    private GeneiousCloudDBRootServiceMainPanel panel;

    private GeneiousCloudRootFolderService rootSharedWorkspaceService = null;
    private GeneiousAction logOutAction;
    private GeneiousAction logInAction;

    static {
        URL resource = GeneiousCloudDBRootService.class.getResource("cloudDatabase16.png");
        if(resource != null) {
            icon = new Icons(new ImageIcon(resource));
        }
    }

    public GeneiousCloudDBRootService(GeneiousCloudService cloudService) {
        setNewCloudService(cloudService);
        panel = new GeneiousCloudDBRootServiceMainPanel(this);
    }

    protected void initialize(GeneiousServiceListener listener) {
        // The child exists only if a login has already happened; if not, onLogin adds it to the
        // listener later.
        if(rootSharedWorkspaceService != null) {
            listener.childServiceAdded(rootSharedWorkspaceService);
        }
    }
    GeneiousCloudService getCloudService() {
        return cloudService;
    }

    public void setNewCloudService(GeneiousCloudService newCloudService) {
        GeneiousCloudService oldServiceMaybe = this.cloudService;
        this.cloudService = newCloudService;
        // On the first call there is no earlier service, so removal is skipped; on later calls
        // this listener is removed and then registered again.
        setupListeners(oldServiceMaybe);

        GeneiousActionOptions options = new GeneiousActionOptions("Log out", "Log out from cloud service");
        options.setInPopupMenu(true);
        logOutAction = new GeneiousAction(options){
            @Override
            public void actionPerformed(ActionEvent e) {
                // The logout request runs on its own thread so the action handler returns without
                // waiting for it; a cancel by the user is ignored and API errors are shown in a
                // dialog.
                new Thread(() -> {
                    try {
                        cloudService.askUserToTryAndLogOut();
                    } catch (DocumentOperationException.Canceled ignore) {
                    } catch (ApiException ex) {
                        ApiErrorHandler.showDialog(ex);
                    }
                }).start();
            }
        };

        options = new GeneiousActionOptions("Log in", "Log into cloud service");
        options.setInPopupMenu(true);
        logInAction = new GeneiousAction(options){
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cloudService field is read when the action fires, so a service swapped in
                // later by setNewCloudService is the one that logs in.
                new Thread(() -> GeneiousCloudDBRootService.this.cloudService.tryLogIn()).start();
            }
        };
    }

    private void setupListeners(@Nullable GeneiousCloudService oldServiceMaybe) {
        if(oldServiceMaybe != null) {
            GeneiousCloudServiceStateManager.removeListener(this);
        }
        GeneiousCloudServiceStateManager.registerListener(this);
    }

    private void onLogin() {
        // Order matters: the old child leaves the tree and the old manager is stopped and
        // destroyed before a fresh manager is initialized, so getInstance works before the new
        // root folder service is created.
        if(rootSharedWorkspaceService != null) {
            getGeneiousServiceListener().childServiceRemoved(rootSharedWorkspaceService);
        }
        if(CloudDatabaseUpdateManager.isInitialized()) {
            CloudDatabaseUpdateManager.stopUpdatingAndDestroyInstance();
        }
        CloudDatabaseUpdateManager.initialize();

        CloudApiUtilities.initialize(this.cloudService.getAuthenticatedApiManager());

        CurrentUserInfo currentUserInfo = this.cloudService.getCurrentUserInfo();
        // When no user info is available, no new root folder service is created or added to the
        // tree.
        if(currentUserInfo != null) {
            OrganizationMetadata.update(currentUserInfo);
            rootSharedWorkspaceService = new GeneiousCloudRootFolderService(currentUserInfo);
            if (getGeneiousServiceListener() != null) {
                getGeneiousServiceListener().childServiceAdded(rootSharedWorkspaceService);
            }
            if (getGeneiousServiceListener() != null) {
                getGeneiousServiceListener().iconsChanged();
            }
        }
    }

    private void onLogout() {
        if(rootSharedWorkspaceService != null) {
            getGeneiousServiceListener().childServiceRemoved(rootSharedWorkspaceService);
            rootSharedWorkspaceService = null;
        }
        if (getGeneiousServiceListener() != null) {
            getGeneiousServiceListener().iconsChanged();
        }
        // This call checks for itself whether a manager exists, so it is fine on a logout that
        // follows no login.
        CloudDatabaseUpdateManager.stopUpdatingAndDestroyInstance();
    }

    @Override
    public void onStateChanged(GeneiousCloudServiceStateManager.LoginState oldState, GeneiousCloudServiceStateManager.LoginState newState) {
        // OFFLINE is handled the same way as LOGGED_OUT; every other state is ignored here.
        if(GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(newState)) {
            onLogin();
        }
        else if(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT.equals(newState)
                || GeneiousCloudServiceStateManager.LoginState.OFFLINE.equals(newState)) {
            onLogout();
        }
    }

    @Override
    public boolean shouldClearOnLogout() {
        return false;
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public String getName() {
        // Offline is tested first, so an offline session is labelled offline rather than logged
        // out.
        if(GeneiousCloudServiceStateManager.isOffline()) {
            return "Cloud (Offline)";
        }
        else if(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT.equals(GeneiousCloudServiceStateManager.getCurrentState())) {
            return "Cloud (Logged out)";
        }
        return "Cloud";
    }

    @Override
    public String getDescription() {
        // The user's email is also shown while offline, whenever the cloud service still returns
        // user info.
        if(getCloudService().isLoggedIn() || GeneiousCloudServiceStateManager.isOffline()) {
            CurrentUserInfo user = getCloudService().getCurrentUserInfo();
            if (user != null) {
                return "Logged in as " + user.getUser().getEmail();
            }
        }
        return "Log in to access Geneious Cloud Services.";
    }

    @Override
    public String getHelp() {
        return "Cloud Databases allows you to review all your documents stored in cloud";
    }

    @Override
    public Icons getIcons() {
        return icon == null ? StandardIcons.folder.getIcons() : icon;
    }

    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<>();
        GeneiousCloudServiceStateManager.LoginState currentState = GeneiousCloudServiceStateManager.getCurrentState();
        // Only LOGGED_IN offers log out and only LOGGED_OUT offers log in; any other state, such
        // as offline, gets an empty list.
        if(GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(currentState)) {
            actions.add(logOutAction);
        }
        if(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT.equals(currentState)) {
            actions.add(logInAction);
        }
        return actions;
    }
}
