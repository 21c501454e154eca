/*
 * Stands in the service tree for a database account that could not connect, showing the reason in
 * its panel, description and help. initialize marks the account Disconnected, fetches and orders
 * its actions and stores the listener that setFolderName later notifies, so initialize must run
 * first. It reports fixed ids that place it at the root under the Everybody group, has no children
 * or URN, and rejects being moved or given a URN.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.serverDatabase.admin.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

final class DisconnectedServerDatabaseService extends GeneiousServiceWithPanel implements ServerFolderNode {

    private String serviceName;
    final DatabaseAccount account;
    /**
     * Empty until initialize fills it.
     */
    private List<GeneiousAction> actions = Collections.emptyList();
    private GeneiousServiceListener listener;
    private final String reasonNotConnected;

    public DisconnectedServerDatabaseService(DatabaseAccount account, String serviceName, String reasonNotConnected) {
        this.account = account;
        this.serviceName = serviceName;
        this.reasonNotConnected = reasonNotConnected;
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        account.setStatus(ConnectionStatus.Disconnected);
        // Takes the account's actions with false passed, then has
        // ServerDatabaseService.orderActions order them using 0.6 and 0.01.
        actions = account.getActions(false);
        ServerDatabaseService.orderActions(actions, 0.6, 0.01);
        // The listener is only set here; setFolderName dereferences it.
        this.listener = listener;
    }

    @Override
    public GeneiousService getService() {
        return getParentService();
    }

    @Override
    public JPanel getPanel() {
        return new CannotViewPanel("Disconnected", reasonNotConnected);
    }

    @Override
    public String getUniqueID() {
        return account.getDatabaseId();
    }

    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return actions;
    }

    @Override
    public int getId() {
        // Fixed id 1 with the Everybody group as parent makes this node act as the root folder.
        return 1;
    }

    @Override
    public int getParentId() {
        return Group.EVERYBODY.id;
    }

    @Override
    public void setFolderName(String name) {
        this.serviceName = name;
        // Tells the tree to redraw, since getName is built from serviceName.
        listener.serviceTreeLabelChanged();
    }

    @Override
    public void setParentId(int id) {
        throw new UnsupportedOperationException("Cannot change the group of a DisconnectedServerDatabaseService.  It is always the root folder");
    }

    @Override
    public void setUrn(URN urn) {
        throw new IllegalStateException("Should not be setting folder view document on a disconnected service");
    }

    @Override
    public String getFolderName() {
        return serviceName;
    }

    @Override
    public URN getUrn() {
        return null;
    }

    @Override
    public String getName() {
        // The suffix marks the node as disconnected in the tree label.
        return serviceName + " (disconnected)";
    }

    @Override
    public List<GeneiousService> getServices() {
        return getChildServices();
    }

    @Override
    public List<Integer> getChildIds() {
        // A fresh empty list each call, since a disconnected service has no child folders.
        return new ArrayList<Integer>();
    }


    @Override
    public String getDescription() {
        return "Disconnected: " + reasonNotConnected;
    }

    @Override
    public String getHelp() {
        return "Disconnected: " + reasonNotConnected;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    public Icons getIcons() {
        return StandardIcons.folder.getIcons();
    }

    public String getReasonNotConnected() {
        return reasonNotConnected;
    }
}
