/*
 * Stands in the service tree for an account's root folder while that account is not connected,
 * showing a panel with the stored reason and offering the account's actions. initialize marks the
 * account Disconnected, fetches and configures its actions, and registers the given listener on
 * the account. setFolderName uses that listener, so it must only be called after initialize.
 * Folder operations return nothing, or throw, because no folder data is available.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.serverDatabase.admin.AdminPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

/**
 * Represents a folder in a server database that is not currently connected (for some reason)
 */
final class DisconnectedServerDatabaseService extends GeneiousServiceWithPanel implements ServiceTreeNode {

    private GeneiousServiceListener listener;
    private String folderName;

    final ServerAccount account;
    /**
     * Stays empty until initialize replaces it with the account's actions.
     */
    private List<GeneiousAction> actionsAlwaysEnabled = Collections.emptyList();
    private final String reasonNotConnected;

    public DisconnectedServerDatabaseService(ServerAccount account, String folderName, String reasonNotConnected) {
        this.account = account;
        this.folderName = folderName;
        this.reasonNotConnected = reasonNotConnected;
    }

    /**
     * The status is set before the actions are fetched, so the actions are built against a
     * Disconnected account. The listener is stored before use because setFolderName relies on it.
     */
    protected void initialize(GeneiousServiceListener listener) {
        account.setConnectionStatus(ConnectionStatus.Disconnected);
        actionsAlwaysEnabled = account.getActions(false);
        ServerDatabaseService.configureActions(actionsAlwaysEnabled, 0.6, 0.01);
        this.listener = listener;
        account.addListener(this.listener);
    }

    @Override
    public GeneiousService resolveParentService() {
        return getParentService();
    }

    public JPanel getPanel() {
        return new CannotViewPanel("Disconnected", reasonNotConnected);
    }

    /**
     * Reuses the account's id, so the node keeps the same identity as the account whatever its
     * folder name.
     */
    public String getUniqueID() {
        return account.getUniqueId();
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return actionsAlwaysEnabled;
    }

    public int getType() {
        // Returns the same value that NoAccessServerDatabaseService treats as a root folder,
        // consistent with isRootFolder always returning true.
        return 1;
    }

    public int getGroup() {
        return AdminPermissions.DEFAULT_GROUP.id;
    }

    public void setFolderName(String name) {
        // Before initialize the listener is null, so this throws NullPointerException after the
        // name has already been changed.
        this.folderName = name;
        listener.serviceTreeLabelChanged();
    }

    public void setGroup(int group) {
        throw new UnsupportedOperationException("Cannot change the group of a DisconnectedServerDatabaseService.  It is always the root folder");
    }

    public void setFolderUrn(URN urn) {
        throw new IllegalStateException("Should not be setting folder view document on a disconnected service");
    }

    @Override
    public String getFolderName() {
        return folderName;
    }

    @Override
    public String getServiceTreeLabel(boolean showFolderAndDescription, boolean isRootFolder) {
        // Both label flags are ignored, and the root flag passed on is always true.
        return account.getServiceTreeLabel(getFolderName(), isRootFolder());   //ignoring the label options
    }

    public URN getFolderUrn() {
        // A disconnected node has no folder document, so callers must handle a null URN.
        return null;
    }

    @Override
    public String getName() {
        return folderName+" (disconnected)";
    }

    public List<GeneiousService> listChildServices() {
        return getChildServices();
    }

    @Override
    public List<Integer> listDocumentIds() {
        // Returns a new empty mutable list on every call, so callers may modify it without
        // affecting later results.
        return new ArrayList<>();
    }

    public String getDescription() {
        return "Disconnected: "+reasonNotConnected;
    }

    public String getHelp() {
        return "Disconnected: "+reasonNotConnected;
    }

    public boolean isRootFolder() {
        return true;
    }

    public Icons getIcons() {
        return StandardIcons.folder.getIcons();
    }

    public String getReasonNotConnected() {
        return reasonNotConnected;
    }

}
