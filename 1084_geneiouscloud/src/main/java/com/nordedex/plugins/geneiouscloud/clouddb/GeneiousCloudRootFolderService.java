/*
 * Represents the shared workspace as a top-level cloud folder built from the current user's shared
 * workspace folder. On initialization it registers with CloudDatabaseUpdateManager so its
 * subfolders are refreshed. It draws a folder icon with a share overlay and reports a document
 * count made only from its child folders.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The root Folder Service for the shared workspace. Has a custom icon.
 */
public class GeneiousCloudRootFolderService extends GeneiousCloudFolderService {

    public GeneiousCloudRootFolderService(CurrentUserInfo currentUserInfo) {
        super(currentUserInfo.getSharedWorkspaceFolder(), "Shared workspace", null, true);
    }

    @Override
    protected void initialize(GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);
        // Registration comes after the base initialization has run, putting this root on the
        // manager's list of folders whose subfolders are updated.
        CloudDatabaseUpdateManager.getInstance().addFolderToUpdateSubfoldersFor(this);
    }

    @Override
    public boolean canModifySubFolders() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        // Reports read-only even though canModifySubFolders returns true; the two answers are
        // separate.
        return true;
    }

    @Override
    protected String getRootUniqueId() {
        // The root's unique id is simply its own cloud folder id.
        return getCloudFolderId();
    }

    @Override
    protected Icons _getIcons() {
        Icons icons = StandardIcons.folder.getIcons();
        List<Icons> overlayIcons = new ArrayList<>();
        overlayIcons.add(StandardIcons.shareOverlay.getIcons());
        return new OverlayIcons(icons, overlayIcons.toArray(new Icons[overlayIcons.size()]));
    }

    @Override
    public int getDocumentCount(boolean includeDescendants) {
        int childrenCount = 0;
        // Sums the children's counts and passes includeDescendants through, counting none of its
        // own documents. For example, children holding 3 and 5 give 8, and no children give 0.
        for(GeneiousCloudFolderService child: getChildServicesAsCloudFolders()){
            childrenCount += child.getDocumentCount(includeDescendants);
        }
        return childrenCount;
    }

    @Override
    public String getDescription() {
        return "Files and folders shared within your organization or subgroups.";
    }
}
