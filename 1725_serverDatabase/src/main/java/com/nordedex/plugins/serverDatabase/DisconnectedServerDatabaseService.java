/*
 * Stands in the service tree for a remote database that is not connected. It reports folder id 1,
 * the EVERYBODY group's sort order as user id, no URN, no folder ids, read-only state, and a panel
 * saying the content cannot be viewed. initialize marks the connection Disconnected, builds its
 * actions and stores the listener. setName relies on that listener, so it must come after
 * initialize.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.serverDatabase.admin.SpecialGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

final class DisconnectedServerDatabaseService extends GeneiousServiceWithPanel implements ServerDatabaseInfo {
    GeneiousServiceListener listener;
    private String folderName;
    final RemoteDatabase connection;
    /**
     * Empty until initialize runs, so the action list is empty before then.
     */
    private List<GeneiousAction> actions = Collections.emptyList();
    private final String serverName;

    public DisconnectedServerDatabaseService(RemoteDatabase connection, String folderName, String serverName) {
        this.connection = connection;
        this.folderName = folderName;
        this.serverName = serverName;
    }

    protected void initialize(GeneiousServiceListener listener) {
        // Status is set before building actions, and createActions receives false.
        connection.setStatus(ConnectionStatus.Disconnected);
        actions = connection.createActions(false);
        ServerDatabaseService.setPopupPositions(actions, 0.6, 0.01);
        this.listener = listener;
    }

    @Override
    public GeneiousService getGeneiousService() {
        return getParentService();
    }

    public JPanel getPanel() {
        return new CannotViewPanel("Disconnected", serverName);
    }

    @Override
    public String getUniqueID() {
        // Uses the connection's database id, so the id carries over between this node and its
        // connected form.
        return connection.getDatabaseId();
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return actions;
    }

    @Override
    public int getFolderId() {
        return 1;
    }

    @Override
    public int getUserId() {
        return SpecialGroup.EVERYBODY.sortOrder;
    }

    /**
     * Needs the listener stored by initialize so the tree label can be refreshed.
     */
    @Override
    public void setName(String name) {
        this.folderName = name;
        listener.serviceTreeLabelChanged();
    }

    /**
     * Rejected because this node always reports the root folder id 1.
     */
    @Override
    public void setFolderId(int id) {
        throw new UnsupportedOperationException("Cannot change the group of a DisconnectedServerDatabaseService.  It is always the root folder");
    }

    @Override
    public void setUrn(URN folderViewDocument) {
        throw new IllegalStateException("Should not be setting folder view document on a disconnected service");
    }

    @Override
    public String getFolderName() {
        return folderName;
    }

    @Override
    public URN getUrn() {
        return null;
    }

    /**
     * Example: folder name "Lab" is shown as "Lab (disconnected)".
     */
    @Override
    public String getName() {
        return folderName + " (disconnected)";
    }

    @Override
    public List<GeneiousService> getServices() {
        return getChildServices();
    }

    @Override
    public List<Integer> getFolderIds() {
        return new ArrayList<Integer>();
    }

    public String getDescription() {
        return "Disconnected: " + serverName;
    }

    public String getHelp() {
        return "Disconnected: " + serverName;
    }

    @Override
    public boolean isReadOnly2() {
        return true;
    }

    public Icons getIcons() {
        return StandardIcons.folder.getIcons();
    }
}
