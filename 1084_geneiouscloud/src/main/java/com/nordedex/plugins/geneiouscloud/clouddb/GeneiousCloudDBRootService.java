/*
 * Adds a "Cloud" workbench service whose only child, a root folder service, exists only while a
 * cloud login is active. The class registers itself as a login/logout listener on a
 * GeneiousCloudService. On each login it restarts the cloud database update manager, initializes
 * the API utilities with the authenticated manager, and builds a fresh root folder service for the
 * current user, which it hands to the service listener. Logout removes that child and drops it. A
 * login can arrive before initialize supplies the listener, so initialize announces any child
 * already built. The panel is created lazily and follows the loggedIn flag.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.net.URL;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Service to allow access to workspace stored in cloud.
 */
public class GeneiousCloudDBRootService extends GeneiousServiceWithPanel implements GeneiousCloudService.LoginLogoutListener {

    /**
     * Stays null if the PNG resource is not found; getIcons then falls back to the standard folder
     * icon.
     */
    private static Icons icon = null;

    static{
        URL url = GeneiousCloudDBRootService.class.getResource("cloudDatabase16.png");
        if(url != null){
            icon = new Icons(new ImageIcon(url));
        }
    }

    private GeneiousCloudService cloudService;
    private GeneiousCloudDBRootServiceMainPanel panel;
    /**
     * Null while logged out; a new instance replaces it on every login.
     */
    private GeneiousCloudRootFolderService rootSharedWorkspaceService = null;
    /**
     * Null until initialize runs, which is why onLogin and onLogout check it before notifying.
     */
    private GeneiousServiceListener geneiousServiceListener;
    private boolean loggedIn = false;

    public GeneiousCloudDBRootService(GeneiousCloudService cloudService) {
        this.setNewCloudService(cloudService);
    }

    @Override
    protected void initialize(GeneiousServiceListener serviceListener) {
        this.geneiousServiceListener = serviceListener;
        // Covers a login that happened before initialize: the child built then was never
        // announced.
        if(rootSharedWorkspaceService != null) {
            serviceListener.childServiceAdded(rootSharedWorkspaceService);
        }
    }

    GeneiousCloudService getCloudService() {
        return cloudService;
    }

    public void setNewCloudService(final GeneiousCloudService newCloudService){
        // Null on the first call, which comes from the constructor.
        GeneiousCloudService oldServiceMaybe = cloudService;
        this.cloudService = newCloudService;
        setupListeners(newCloudService, oldServiceMaybe);
    }

    private void setupListeners(GeneiousCloudService newService, @Nullable GeneiousCloudService oldServiceMaybe){
        newService.addLoginLogoutListener(this);
        if(oldServiceMaybe != null) {
            oldServiceMaybe.removeLoginLogoutListener(this);
        }
    }

    @Override
    public void onLogin() {
        if(panel != null){
            panel.setLoggedin(true);
        }
        // On a repeated login without a logout in between, the previous child is withdrawn before
        // it is replaced.
        if(rootSharedWorkspaceService != null && geneiousServiceListener != null) {
            geneiousServiceListener.childServiceRemoved(rootSharedWorkspaceService);
        }
        if (CloudDatabaseUpdateManager.isInitialized()) {
            //stop the existing update loop before reinitializing
            CloudDatabaseUpdateManager.stopUpdatingAndDestroyInstance();
        }
        CloudDatabaseUpdateManager.initialize();
        // The update manager and the API utilities are set up before the child service is built
        // and announced.
        CloudApiUtilities.initialize(cloudService.getAuthenticatedApiManager());
        rootSharedWorkspaceService = new GeneiousCloudRootFolderService(cloudService.getCurrentUserInfo());
        if(geneiousServiceListener != null) {
            geneiousServiceListener.childServiceAdded(rootSharedWorkspaceService);
        }
        // Read by getPanel when the panel is created after a login event has already passed.
        loggedIn = true;
    }

    @Override
    public void onLogout() {
        if(panel != null){
            panel.setLoggedin(false);
        }
        if(rootSharedWorkspaceService != null) {
            if(geneiousServiceListener != null) {
                geneiousServiceListener.childServiceRemoved(rootSharedWorkspaceService);
            }
            rootSharedWorkspaceService = null;
        }
        loggedIn = false;
    }

    @Override
    public boolean shouldClearOnLogout() {
        return false;
    }

    @Override
    public JPanel getPanel() {
        // Built on first request, with its state copied from loggedIn, because earlier login
        // events found no panel to update.
        if(panel == null) {
            panel = new GeneiousCloudDBRootServiceMainPanel(this);
            panel.setLoggedin(loggedIn);
        }
        return panel;
    }

    @Override
    public String getUniqueID() {
        return "GeneiousCloudDBRootService";
    }

    @Override
    public String getName() {
        return "Cloud";
    }

    @Override
    public String getDescription() {
        return "Review your documents stored in cloud.";
    }

    @Override
    public String getHelp() {
        return "Cloud Databases allows you to review all your documents stored in cloud";
    }

    @Override
    public Icons getIcons() {
        return icon == null ? StandardIcons.folder.getIcons() : icon;
    }
}
