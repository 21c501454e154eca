/*
 * Provides the desktop root entry for the Geneious Biologics cloud database, and its name,
 * description, icon and always-enabled actions follow the login state held by
 * GeneiousCloudServiceStateManager. It listens for state changes. Entering LOGGED_IN starts
 * ConnectionMonitor and a polling CloudDatabaseSyncManager, while LOGGED_OUT or OFFLINE
 * disconnects and tears both down. Folder services report when they start or stop needing their
 * documents, and only those folders are handed to the sync manager while it exists. Log-in,
 * log-out and refresh actions run their service calls on new threads instead of the calling
 * thread.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.CloudDatabaseSyncManager;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.login.ConnectionMonitor;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager.LoginLogoutListener;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager.LoginState;
import com.nordedex.plugins.geneiouscloud.permissions.ManageSharingAction;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiCloudRootService extends AbstractCloudRootService implements LoginLogoutListener{
    public static final String UNIQUE_ID = "GuiCloudRootService";
    private static final Logger LOGGER = LoggerFactory.getLogger(GuiCloudRootService.class);

    /**
     * Loaded once from the classpath resource cloudDatabase16.png beside this class; it stays null
     * when the resource is absent, and getIcons then falls back to the standard folder icon.
     */
    private static Icons icon = null;

    static {
        URL resource = GuiCloudRootService.class.getResource("cloudDatabase16.png");
        if(resource !=  null){
            icon = new Icons(new ImageIcon(resource));
        }
    }


    private GeneiousCloudService  cloudService;
    private GuiCloudRootServicePanel panel;

    private GeneiousAction logOutAction;
    private GeneiousAction logInAction;
    /**
     * Non-null only between onLogin and onLogout or stopSyncingFilesAndFolders; the interest
     * callbacks test it for null to tell whether syncing is active.
     */
    private CloudDatabaseSyncManager syncManager;

    /**
     * setNewCloudService must run first because it registers the state listener and builds
     * logInAction and logOutAction, which getActionsAlwaysEnabled returns; the panel receives this
     * instance so its links can reach getCloudService.
     */
    public GuiCloudRootService(GeneiousCloudService cloudService) {
        setNewCloudService(cloudService);
        panel = new GuiCloudRootServicePanel(GuiCloudRootService.this);
    }

    @Override
    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public String getName() {
        // Offline is checked before the logged-out state, so OFFLINE gives "(Offline)", LOGGED_OUT
        // gives "(Logged out)", and any other state, such as LOGGING_IN, gives the plain name.
        if(GeneiousCloudServiceStateManager.isOffline()){
            return "Geneious Biologics (Offline)";
        }

        if(LoginState.LOGGED_OUT.equals(GeneiousCloudServiceStateManager.getCurrentState()))
            return "Geneious Biologics (Logged out)";
            return "Geneious Biologics";
    }

    @Override
    public String getDescription() {
        // The email is shown when logged in or offline; a ServiceDisconnectedException or a null
        // user falls through to the log-in prompt.
        if(getCloudService().isLoggedIn() || GeneiousCloudServiceStateManager.isOffline()){
            CurrentUserInfo user;

            try {
                user = getCloudService().getCurrentUserInfo();
            } catch (ServiceDisconnectedException e) {
                user = null;
            }

            if(user != null){
                return "Logged in as "+ user.getUser().getEmail();
            }
        }
        return "Log in to access Geneious Biologics services.";
    }

    @Override
    public String getHelp() {
        return "Cloud Connector service that allows you to access and edit your documents stored on Geneious Biologics";
    }

    @Override
    public Icons getIcons() {
        return icon == null ? StandardIcons.folder.getIcons() : icon;
    }

    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Only LOGGED_IN or LOGGED_OUT yields an action; transitional states and OFFLINE return an
        // empty list.
        LoginState currentState = GeneiousCloudServiceStateManager.getCurrentState();
        if(LoginState.LOGGED_IN.equals(currentState)) {
            actions.add(logOutAction);
        }
        if(LoginState.LOGGED_OUT.equals(currentState)) {
            actions.add(logInAction);
        }
        return actions;
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public void onStateChanged(LoginState oldState, LoginState newState) {
        // LOGGING_IN and LOGGING_OUT are ignored; LOGGED_OUT and OFFLINE both take the logout
        // path, so polling stops whenever the connection is gone.
        if (LoginState.LOGGED_IN.equals(newState)) {
            onLogin();
        } else if (LoginState.LOGGED_OUT.equals(newState) || LoginState.OFFLINE.equals(newState)) {
            onLogout();
        }
    }

    @Override
    public boolean shouldClearOnLogout() {
        return false;
    }

    /**
     * Both actions are rebuilt on every call. Their lambdas read the cloudService field, not a
     * captured local, so a click uses whichever service is current at that moment.
     */
    public void setNewCloudService(GeneiousCloudService newCloudService) {
        GeneiousCloudService oldServiceMaybe = this.cloudService;
        this.cloudService = newCloudService;
        setupListeners(oldServiceMaybe);

        GeneiousActionOptions options = new GeneiousActionOptions("Log out", "Log out from Geneious Biologics");
        options.setInPopupMenu(true);
        logOutAction = new GeneiousAction(options) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread(() -> {
                    try{
                        // A Canceled exception here means the user declined to log out, so it is
                        // swallowed and nothing changes.
                        cloudService.askUserToTryAndLogOut();
                    }catch (DocumentOperationException.Canceled canceled) {}
                }).start();
            }
        };
        options = new GeneiousActionOptions("Log in", "Log in to Geneious Biologics");
        options.setInPopupMenu(true);
        logInAction = new GeneiousAction(options) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread(() -> cloudService.tryLogIn()).start();
            }
        };
    }

    private void setupListeners(@Nullable GeneiousCloudService oldServiceMaybe) {
        GeneiousCloudServiceStateManager.registerListener(this);
        if(oldServiceMaybe !=  null){
            GeneiousCloudServiceStateManager.removeListener(this);
        }
    }

    public GeneiousCloudService getCloudService() {
        return cloudService;
    }



    /**
     * The monitor is initialised with the current service before a new sync manager is created and
     * begins polling, and that manager replaces whatever the field held.
     */
    private void onLogin() {
        ConnectionMonitor.getInstance().init(cloudService);

        syncManager = new CloudDatabaseSyncManager(this);
        syncManager.startPolling();
    }

    /**
     * Order: disconnect first, then destroy the monitor, then stop polling and clear the field, so
     * later interest callbacks become no-ops.
     */
    private void onLogout() {
        disconnect();
        ConnectionMonitor.getInstance().destroy();

        if(syncManager !=null) {
            syncManager.stopPolling();
            syncManager = null;
        }
    }

    @Override
    public void serviceInterestedInDocuments(CloudDatabaseService cloudDatabaseService) {
        if(syncManager == null){
            // not currently syncing
            return;
        }
        if(cloudDatabaseService.equals(getWorkspaceRootService())){
            return; // the workspace root is not synced as a folder
        }

        // From here the sync manager polls this folder's documents until
        // serviceNoLongerInterestedInDocuments is called for it.
        syncManager.startSyncingFolderDocuments(cloudDatabaseService);
    }

    @Override
    public void serviceNoLongerInterestedInDocuments(CloudDatabaseService cloudDatabaseService) {
        // After logout the manager is null, so the call is ignored.
        if (syncManager != null) {
            syncManager.stopSyncingFolderDocuments(cloudDatabaseService);
        }
    }

    @Override
    public List<GeneiousAction> getActionsForService(CloudDatabaseService databaseService) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        String folderId = databaseService.getFolderId();
        String parentFolderIdOrNull = databaseService.getParentFolderIdOrNull();

        // Permissions come from the folder ID and its parent's ID; Manage Sharing is offered only
        // when the list contains FULL.
        List<Item.PermissionsEnum> currentPerms = getPermissionsForFolder(folderId, parentFolderIdOrNull);
        if (currentPerms.contains(Item.PermissionsEnum.FULL)) {
            // sharing is only managed for folders directly under the workspace root
            if (databaseService.getParentService().equals(getWorkspaceRootService())) {
                actions.add(new ManageSharingAction(folderId, databaseService.getFolderName(), cloudService, databaseService.newPermissionsChangedListener()));
            }
        }
        // The refresh runs refreshWorkspaceDocuments on a new single-thread executor. Checked
        // exceptions are logged with a stack trace, and runtime exceptions are rethrown inside the
        // submitted task.
        GeneiousAction refreshAction = new GeneiousAction("Refresh Folders") {
            {setInPopupMenu(true);}

            @Override
            public void actionPerformed(ActionEvent e) {
                Executors.newSingleThreadExecutor().submit(() -> {
                    try {
                        refreshWorkspaceDocuments(databaseService);
                    } catch (Exception ex) {
                        if(ex instanceof RuntimeException){
                            throw (RuntimeException)ex;
                        }
                        LOGGER.warn("Exception caught while retrieving the folder contents of this service", ex);
                        ex.printStackTrace();
                    }
                });
            }
        };
        actions.add(refreshAction);
        // The label embeds the folder ID, and the action is added only when showDevOnlyTools
        // returns true.
        GeneiousAction showIdAction = new GeneiousAction("Copy ID to clipboard (" + databaseService.getFolderId() + ") - dev only") {
            {setInPopupMenu(true);}

            @Override
            public void actionPerformed(ActionEvent e) {
                StringSelection stringSelection = new StringSelection(databaseService.getFolderId());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
            }
        };
        if (showDevOnlyTools()) {
            actions.add(showIdAction);
        }

        return actions;
    }

    public static boolean showDevOnlyTools() {
        // True when not running from a distribution, or when the system property devForce is
        // exactly "1" (for example -DdevForce=1); any other value, or no value, gives false inside
        // a distribution.
        return  !PrivateApiUtilities.isRunningFromADistribution() || "1".equals(System.getProperty("devForce"));
    }

    /**
     * Unlike onLogout, this stops polling and drops the manager but neither disconnects nor
     * destroys the ConnectionMonitor.
     */
    public void stopSyncingFilesAndFolders() {
        if(syncManager != null) {
            syncManager.stopPolling();
            syncManager = null;
        }
    }
}
