/*
 * Stands in the folder tree for a folder the current database role may not open. It presents a
 * locked folder with no services, no folder ids and a panel explaining the denial. It is built
 * from an entry's FolderRecord. initialize adds it once to the remote database's folder tree and
 * stores the listener that setName notifies. Whether it is shown at all follows the remote
 * database's showsInaccessibleFolders setting.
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

final class NoAccessServerDatabaseService extends GeneiousServiceWithPanel implements ServerDatabaseInfo {
    /**
     * Folder id taken from the record; fixed for the object's life.
     */
    final int id;
    private int groupId;
    private String name;
    GeneiousServiceListener listener;
    boolean initialized = false;
    private RemoteDatabase remoteDatabase;
    private Timestamp modified;
    private URN urn;

    public NoAccessServerDatabaseService(EntryRecord record, RemoteDatabase remoteDatabase) {
        FolderRecord r = record.getRecord();
        this.id = r.id;
        this.groupId = r.groupId;
        this.name = r.name;
        this.modified = r.modified;
        this.remoteDatabase = remoteDatabase;
    }

    /**
     * Registers the node only on the first call, and the loop body runs exactly once. setName
     * needs the listener stored here, so initialize must run first.
     */
    protected void initialize(GeneiousServiceListener listener) {
        if(initialized) {
            return;
        }
        this.listener = listener;
        while(!initialized) {
            remoteDatabase.getFolderTree().addNode(this, modified, getUniqueID(), false, false);
            initialized = true;
        }
    }

    @Override
    public GeneiousService getGeneiousService() {
        return getParentService();
    }

    public JPanel getPanel() {
        return new CannotViewPanel("Not Authorized", "Your database role does not have permission to access this folder.");
    }

    @Override
    public String getUniqueID() {
        // Built from the parent's id and the current name, so renaming changes this id.
        return getParentService().getUniqueID()+"/"+name;
    }

    @Override
    public int getFolderId() {
        return id;
    }

    @Override
    public int getUserId() {
        return groupId;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        listener.serviceTreeLabelChanged();
    }

    @Override
    public void setFolderId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public void setUrn(URN urn) {
        this.urn = urn;
    }

    @Override
    public String getFolderName() {
        return name;
    }

    @Override
    public URN getUrn() {
        return urn;
    }

    @Override
    public String getName() {
        // The suffix appears in the name but not in the tree label, which shows the plain name.
        return name+" (Unauthorized)";
    }

    @Override
    public List<GeneiousService> getServices() {
        return new ArrayList<GeneiousService>();
    }

    @Override
    public List<Integer> getFolderIds() {
        return new ArrayList<Integer>();
    }

    public String getDescription() {
        return "You do not have access to the documents in this folder";
    }

    public String getHelp() {
        return "You do not have access to this folder";
    }

    @Override
    public boolean isReadOnly2() {
        // Read-only only for folder id 1.
        return this.id == 1;
    }

    @Override
    public Icons getIcons() {
        Icons icons = StandardIcons.folder.getIcons();

        // Standard folder icon with a no-entry overlay on top.
        return new OverlayIcons(icons, new Icons[]{
            IconUtilities.getIcons("noEntry16_overlay.png")
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String getServiceTreeLabel(boolean selected, boolean isLeaf) {
        return name;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public boolean showInServiceTree() {
        return remoteDatabase.showsInaccessibleFolders();
    }
}
