/*
 * Represents a folder that the user's database role cannot access. Its type, group, name and
 * last-modified time are copied from FolderInfo when the node is built. It shows a not-authorized
 * panel and exposes no child services or documents. initialize registers the node once with the
 * account's tree cache, and it must run before setFolderName because that method uses the stored
 * listener.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Represents a folder in a server database that you do not have access to.
 */
final class NoAccessServerDatabaseService extends GeneiousServiceWithPanel implements ServiceTreeNode {

    /**
     * A value of 1 marks a root folder, as isRootFolder shows.
     */
    final int type;
    private int group;
    private String folderName;
    GeneiousServiceListener listener;
    boolean initialized = false;
    private ServerAccount account;
    private Timestamp lastModified;
    private URN folderUrn;

    public NoAccessServerDatabaseService(FolderInfoProvider t, ServerAccount account) {
        FolderInfo treeInfo = t.getFolderInfo();
        this.type = treeInfo.type;
        this.group = treeInfo.group;
        this.folderName = treeInfo.folderName;
        this.lastModified = treeInfo.lastModified;
        this.account = account;
    }

    protected void initialize(GeneiousServiceListener listener) {
        // Repeated calls do nothing, so the node is registered with the tree cache only once.
        if(initialized) {
            return;
        }
        this.listener = listener;
        // The loop body runs exactly once, because initialized becomes true at the end of the
        // first pass.
        while(!initialized) {
            account.getTreeCache().registerService(this, lastModified, getUniqueID(), false, false);
            initialized = true;
        }
    }

    @Override
    public GeneiousService resolveParentService() {
        return getParentService();
    }

    public JPanel getPanel() {
        return new CannotViewPanel("Not Authorized", "Your database role does not have permission to access this folder.");
    }

    public String getUniqueID() {
        // The parent service must already be set. For example, a parent id of "acct/root" and
        // folder "Data" give "acct/root/Data".
        return getParentService().getUniqueID() + "/" + folderName;    //non-unique if sibling folders share a name
    }

    public int getType() {
        return type;
    }

    public int getGroup() {
        return group;
    }

    public void setFolderName(String name) {
        // Before initialize the listener is null, so this throws NullPointerException after the
        // name has already been changed.
        this.folderName = name;
        listener.serviceTreeLabelChanged();
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setFolderUrn(URN urn) {
        this.folderUrn = urn;
    }

    @Override
    public String getFolderName() {
        return folderName;
    }

    public URN getFolderUrn() {
        return folderUrn;
    }

    public String getName() {
        return folderName+" (Unauthorized)";
    }

    public List<GeneiousService> listChildServices() {
        return new ArrayList<>();
    }

    @Override
    public List<Integer> listDocumentIds() {
        return new ArrayList<>();
    }

    public String getDescription() {
        return "You do not have access to the documents in this folder";
    }

    public String getHelp() {
        return "You do not have access to this folder";
    }

    public boolean isRootFolder() {
        return type == 1;
    }

    public Icons getIcons() {
        return StandardIcons.folderNoEntry.getIcons();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getServiceTreeLabel(boolean u, boolean s) {
        // Both label flags are ignored, and the label is always the plain folder name without the
        // "(Unauthorized)" suffix that getName adds.
        return folderName;
    }

    public boolean showInServiceTree() {
        // Whether the node appears in the tree follows the account's setting rather than anything
        // about the folder.
        return account.showInTree();
    }

}
