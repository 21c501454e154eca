/*
 * Stands in as a service tree folder node for a folder that the current database role may not
 * open. It reports no document ids, shows a "Not Authorized" panel instead of contents, and labels
 * itself with the folder name plus "(Unauthorized)". The folder id doubles as the display order.
 * The unique id joins the parent service's id and the folder name, so renaming the folder changes
 * that id.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Placeholder service in place of destination services that the user does not have permission to use
 */
final class NoAccessServerDatabaseService extends GeneiousServiceWithPanel implements ServiceNode {

    final int folderId;
    private String folderName;
    GeneiousServiceListener listener;
    boolean initialized = false;

    public NoAccessServerDatabaseService(int folderId, String folderName) {
        this.folderId = folderId;
        this.folderName = folderName;
    }

    /**
     * Only the first call stores the listener; later calls return at once and keep the first
     * listener.
     */
    protected void initialize(GeneiousServiceListener listener) {
        if(initialized) {
            return;
        }
        this.listener = listener;
        initialized = true;
    }

    public GeneiousService getParent() {
        return getParentService();
    }

    @Override
    public JPanel getPanel() {
        return new CannotViewPanel("Not Authorized", "Your database role does not have permission to access this folder.");
    }

    @Override
    public String getUniqueID() {
        // For example, a parent id "db" and folder name "Reads" give "db/Reads".
        return getParentService().getUniqueID() + "/" + folderName;
    }

    public int getDisplayOrder() {
        return folderId;
    }

    /**
     * Needs initialize to have run first, because the listener told of the label change is only
     * set there.
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
        listener.serviceTreeLabelChanged();
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public String getName() {
        return folderName + " (Unauthorized)";
    }

    public List<GeneiousService> listChildren() {
        return getChildServices();
    }

    /**
     * A new empty list on each call, so no documents are reported for this folder.
     */
    public List<Integer> getIds() {
        return new ArrayList<Integer>();
    }

    public String getDescription() {
        return "You do not have access to the documents in this folder";
    }

    public String getHelp() {
        return "You do not have access to this folder";
    }

    public Icons getIcons() {
        return StandardIcons.folder.getIcons();
    }

    public boolean isInitialized() {
        return initialized;
    }
}
