/*
 * Stands in for a server folder that the account cannot open. It shows in the service tree under
 * the folder's name with a no-entry overlay, reports no children or services, and its panel only
 * states that access is denied. Its id, parent id, name and timestamp come from the folder record
 * in the constructor, and initialize registers it with the account's folder tree the first time it
 * runs.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

final class NoAccessServerDatabaseService extends GeneiousServiceWithPanel implements ServerFolderNode {
    final int accessLevel;
    private int sortOrder;
    private String folderName;
    GeneiousServiceListener listener;
    boolean initialized = false;
    private DatabaseAccount account;
    private Timestamp timestamp;
    private URN urn;

    public NoAccessServerDatabaseService(FolderTree folderTreeInfo, DatabaseAccount account) {
        Folder f = folderTreeInfo.getFolder();
        // accessLevel holds the folder's id and sortOrder holds its groupId; getId and getParentId
        // return them, and setParentId writes sortOrder.
        this.accessLevel = f.id;
        this.sortOrder = f.groupId;
        this.folderName = f.name;
        this.timestamp = f.modified;
        this.account = account;
    }

    protected void initialize(GeneiousServiceListener listener) {
        if(initialized) {
            return;
        }
        this.listener = listener;
        // The loop body runs once, because initialized becomes true at its end; the early return
        // above turns later calls into no-ops.
        while(!initialized) {
            account.getFolderTree().addService(this, timestamp, getUniqueID(), false, false);
            initialized = true;
        }
    }

    public GeneiousService getService() {
        return getParentService();
    }

    public JPanel getPanel() {
        return new CannotViewPanel("Not Authorized", "Your database role does not have permission to access this folder.");
    }

    @Override
    public String getUniqueID() {
        // Built from the parent's id and the folder name, so renaming through setFolderName also
        // changes this id.
        return getParentService().getUniqueID() + "/" + folderName;
    }

    public int getId() {
        return accessLevel;
    }

    public int getParentId() {
        return sortOrder;
    }

    public void setFolderName(String name) {
        this.folderName = name;
        // initialize must have run first, because listener is set only there.
        listener.serviceTreeLabelChanged();
    }

    public void setParentId(int parentId) {
        this.sortOrder = parentId;
    }

    public void setUrn(URN urn) {
        this.urn = urn;
    }

    public String getFolderName() {
        return folderName;
    }

    public URN getUrn() {
        return urn;
    }

    @Override
    public String getName() {
        return folderName + " (Unauthorized)";
    }

    public List<GeneiousService> getServices() {
        return new ArrayList<GeneiousService>();  //Always no services because we can't get to them!
    }

    public List<Integer> getChildIds() {
        return new ArrayList<Integer>();
    }

    public String getDescription() {
        return "You do not have access to the documents in this folder";
    }

    public String getHelp() {
        return "You do not have access to this folder";
    }

    public boolean isVisible() {
        // True only when the folder id is 1.
        return accessLevel == 1;
    }

    public Icons getIcons() {
        Icons baseIcon = StandardIcons.folder.getIcons();
        return new OverlayIcons(baseIcon, IconUtilities.getIcons("noEntry16_overlay.png"));
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return folderName;
    }

    public boolean showInServiceTree() {
        // Whether the folder appears at all depends on the account's setting for inaccessible
        // folders.
        return account.isShowingInaccessible();
    }
}
