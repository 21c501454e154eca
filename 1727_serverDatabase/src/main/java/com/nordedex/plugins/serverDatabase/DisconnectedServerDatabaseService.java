/*
 * Stands in the service tree for a database account whose connection failed. It shows the folder
 * name marked as disconnected and a panel explaining the reason. initialize must run before
 * setFolderName, because it stores the listener that setFolderName notifies. initialize also marks
 * the account Disconnected and builds the actions list; until then getActionsAlwaysEnabled returns
 * an empty list. Children come from the base service's child list.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

final class DisconnectedServerDatabaseService extends GeneiousServiceWithPanel implements ServiceNode {
    final DatabaseAccount serverDatabase;
    private String folderName;
    private List<GeneiousAction> actions = Collections.emptyList();
    GeneiousServiceListener listener;
    private final String reason;

    public DisconnectedServerDatabaseService(DatabaseAccount serverDatabase, String folderName, String reason) {
        this.serverDatabase = serverDatabase;
        this.folderName = folderName;
        this.reason = reason;
    }

    protected void initialize(GeneiousServiceListener listener) {
        serverDatabase.setStatus(ConnectionStatus.Disconnected);
        // The actions built here replace the empty default and are what getActionsAlwaysEnabled
        // returns from then on.
        actions = serverDatabase.createActions(false);
        this.listener = listener;
    }

    public GeneiousService getParent() {
        return getParentService();
    }

    public JPanel getPanel() {
        // A new panel is built on each call, showing the reason passed to the constructor.
        return new CannotViewPanel("Disconnected", reason);
    }

    @Override
    public String getUniqueID() {
        return serverDatabase.getDatabaseId();
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return actions;
    }

    public int getDisplayOrder() {
        return 1;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
        listener.serviceTreeLabelChanged();
    }

    public String getFolderName() {
        return folderName;
    }

    public String getName() {
        // For example, folder name Lab gives the tree label Lab (disconnected).
        return folderName + " (disconnected)";
    }

    public List<GeneiousService> listChildren() {
        return getChildServices();
    }

    public List<Integer> getIds() {
        // A new empty ArrayList on every call, so no ids are ever reported.
        return new ArrayList<Integer>();
    }

    public String getDescription() {
        return "Failed to connect to this database.";
    }

    public String getHelp() {
        return "Failed to connect to this database.";
    }

    public Icons getIcons() {
        return StandardIcons.folder.getIcons();
    }
}
