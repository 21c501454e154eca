/*
 * Mirrors the cloud folder tree below a root folder as GeneiousCloudFolderService children. run
 * repeatedly walks the tree from root, sleeping for interval between passes. At each level, while
 * holding the folder's monitor, it fetches the cloud children and compares them with the Geneious
 * children through CloudFileUtilities. The result is applied as adds, removals, renames and
 * permission changes, and then the walk moves into each current child that is not an experiment.
 * Experiment folders are created but never walked into.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.plugins.geneiouscloud.clouddb.ExperimentFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.CloudFileUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FoldersPollingThread extends CloudPollingThread {

    private final GeneiousCloudFolderService root;
    /**
     * Set after a call to updateFolderHierarchyUnder on root returns normally, and never reset.
     */
    private AtomicBoolean hasUpdated = new AtomicBoolean(false);

    public FoldersPollingThread(GeneiousCloudFolderService rootFolder) {
        super("FoldersPollingThread for " + rootFolder.getNameWithoutFileCount());
        this.root = rootFolder;
    }

    @Override
    public void run() {
        // An ApiException is passed to maybeWarnAboutException and polling continues. A stop shows
        // up as InterruptedException and ends the pass, after which the while check exits.
        while (!isStopped.get()) {
            try {
                updateFolderHierarchyUnder(root);
                hasUpdated.set(true);
            } catch (ApiException a) {
                maybeWarnAboutException(a);
            } catch (InterruptedException e) {
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Monitors are taken parent first, then child, as the recursion goes down. A cloud listing
     * failure at one folder warns and leaves that subtree unchanged, while its siblings are still
     * processed. The InterruptedException thrown once stopped passes up through every level.
     */
    public void updateFolderHierarchyUnder(GeneiousCloudFolderService folder) throws ApiException, InterruptedException {
        synchronized (folder) {
            if (isStopped()) {
                String message = "User has been logged out while updating folders in " + root.getNameWithoutFileCount();
                LOGGER.info(message);
                throw new InterruptedException(message);
            }
            List<GeneiousCloudFolderService> childrenInGeneious = folder.getChildServicesAsCloudFolders();
            List<FolderInfo> childrenOnCloud = null;
            try {
                childrenOnCloud = CloudApiUtilities.getAllFoldersInFolder(folder.getCloudFolderId(), false);
            } catch (ApiException a) {
                maybeWarnAboutException(a);
                return;
            }

            // With no Geneious children, every cloud child is added. The full comparison runs only
            // when both lists are present.
            if (childrenInGeneious == null || childrenInGeneious.size() == 0) {
                notify(folder, childrenOnCloud, Collections.<GeneiousCloudFolderService>emptyList(), Collections.<FolderInfo, GeneiousCloudFolderService>emptyMap(), Collections.<GeneiousCloudFolderService, List<FolderInfo.PermissionsEnum>>emptyMap());
            } else if (childrenOnCloud != null){

                List<FolderInfo> toAdd = new ArrayList<>();
                List<GeneiousCloudFolderService> toRemove = new ArrayList<>();
                Map<FolderInfo, GeneiousCloudFolderService> toRename = new LinkedHashMap<>();
                Map<GeneiousCloudFolderService, List<FolderInfo.PermissionsEnum>> toChangePermission = new LinkedHashMap<>();

                CloudFileUtilities.findFoldersToAddAndRemove(childrenInGeneious, childrenOnCloud, toAdd, toRemove, toRename, toChangePermission);

                notify(folder, toAdd, toRemove, toRename, toChangePermission);
            }

            // The children are read again so that folders just added are walked in this same pass
            // and removed ones are skipped.
            childrenInGeneious = folder.getChildServicesAsCloudFolders();  //children have probably been added or removed
            if (childrenInGeneious != null) {
                for (GeneiousCloudFolderService child : childrenInGeneious) {
                    if (!child.getFolderType().equals(FolderInfo.KindEnum.EXPERIMENT)) {
                        updateFolderHierarchyUnder(child);
                    }
                }
            }
        }
    }

    /**
     * Removals run first so that getLegalNames chooses names for new folders against only the
     * remaining children. Renames are then checked against the children that keep their names, and
     * permissions are set last.
     */
    private void notify(GeneiousCloudFolderService parent, List<FolderInfo> toAdd, List<GeneiousCloudFolderService> toRemove, Map<FolderInfo, GeneiousCloudFolderService> toRename, Map<GeneiousCloudFolderService, List<FolderInfo.PermissionsEnum>> toChangePermission) {
        for (GeneiousCloudFolderService child : toRemove) {
            parent.childFolderRemovedFromCloud(child);
        }

        String rootId = parent.getRootServiceUniqueId();

        Map<FolderInfo, String> namesToFolderInfo = CloudFileUtilities.getLegalNames(toAdd, parent.getChildServicesAsCloudFolders());

        for (Map.Entry<FolderInfo, String> namedFolderInfo : namesToFolderInfo.entrySet()) {
            GeneiousCloudFolderService newChildFolder;
            // New children take the parent's root id and shared flag; only the EXPERIMENT kind
            // gets an ExperimentFolderService.
            switch (namedFolderInfo.getKey().getKind()) {
                case EXPERIMENT:
                    newChildFolder = new ExperimentFolderService(namedFolderInfo.getKey(), namedFolderInfo.getValue(), rootId, parent.isShared());
                    break;
                default:
                    newChildFolder = new GeneiousCloudFolderService(namedFolderInfo.getKey(), namedFolderInfo.getValue(), rootId, parent.isShared());
            }
            parent.childFolderAddedOnCloud(newChildFolder);
        }

        if (!toRename.isEmpty()) {
            List<GeneiousCloudFolderService> servicesWithUnchangingNames = parent.getChildServicesAsCloudFolders();
            servicesWithUnchangingNames.removeAll(toRename.values());

            Map<FolderInfo, String> legalNames = CloudFileUtilities.getLegalNames(new ArrayList<>(toRename.keySet()), servicesWithUnchangingNames);

            for (Map.Entry<FolderInfo,GeneiousCloudFolderService> foldersToRename : toRename.entrySet()) {
                FolderInfo info = foldersToRename.getKey();
                // Both the legal name chosen above and the raw cloud name are passed to
                // setFolderName.
                foldersToRename.getValue().setFolderName(legalNames.get(info), info.getName());
            }
        }

        for (Map.Entry<GeneiousCloudFolderService, List<FolderInfo.PermissionsEnum>> entry : toChangePermission.entrySet()) {
            entry.getKey().setPermissions(entry.getValue());
        }
    }

    public boolean hasUpdated() {
        return hasUpdated.get();
    }

}
