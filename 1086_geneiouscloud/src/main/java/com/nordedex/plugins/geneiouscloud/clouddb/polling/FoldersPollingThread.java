/*
 * Mirrors the cloud folder tree under one root into child folder services on a background loop.
 * Each pass fetches every folder in the root's subtree in one request and groups them by parent
 * id. It then walks the local tree depth first, diffing each folder's local children against its
 * cloud children and applying removals, additions and renames. hasUpdated turns true after the
 * first pass that completes, and a folder stays locked while its whole subtree is processed.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudRootFolderService;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.CloudFileUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FoldersPollingThread extends CloudPollingThread {

    private final GeneiousCloudFolderService root;
    /**
     * Set after the first full pass and never reset.
     */
    private AtomicBoolean hasUpdated = new AtomicBoolean(false);

    public FoldersPollingThread(GeneiousCloudFolderService rootFolder) {
        super("FoldersPollingThread for " + rootFolder.getNameWithoutFileCount());
        this.root = rootFolder;
    }

    @Override
    public void run() {
        // An API error is warned about, and an InterruptedException, thrown once polling has
        // stopped, just ends the pass; the loop condition decides whether to go on.
        while (!isStopped.get()) {
            try {
                updateFolderHierarchyUnder(root);
                hasUpdated.set(true);
            } catch (ApiException a) {
                maybeWarnAboutException(a);
            } catch (InterruptedException ignored) {
            }
            try {
                // Sleeps the whole interval, with no early wake-up.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Groups every folder in the subtree by parent id; for example A under root, and B and C under
     * A, gives {root:[A], A:[B,C]}. Folders without children get no key.
     */
    private Map<String, List<Item>> getAllFoldersMap() throws ApiException {
        List<Item> allFoldersInFolder = CloudApiUtilities.getAllFoldersInFolderAndSubtree(root.getCloudFolderId(), false);
        Map<String, List<Item>> res = new HashMap<>();
        for(Item item : allFoldersInFolder) {
            res.putIfAbsent(item.getParentID(), new ArrayList<>());
            res.get(item.getParentID()).add(item);
        }

        return res;
    }


    public void updateFolderHierarchyUnder(GeneiousCloudFolderService folder) throws ApiException, InterruptedException {
        updateFolderHierarchyUnder(folder, getAllFoldersMap());
    }

    /**
     * Processes one folder and then recurses into its children while still holding its lock, so
     * ancestors stay locked during the descent. It throws InterruptedException when polling has
     * stopped.
     */
    private void updateFolderHierarchyUnder(GeneiousCloudFolderService folder, Map<String, List<Item>> foldersMap) throws ApiException, InterruptedException {
        synchronized (folder) {
            if(isStopped()) {//multiple calls could have been waiting on this lock so we must check if polling has been stopped
                String message = "User has been logged out while updating folders in " + root.getNameWithoutFileCount();
                LOGGER.info(message);
                throw new InterruptedException(message);
            }

            List<GeneiousCloudFolderService> childrenInGeneious = folder.getChildServicesAsCloudFolders();

            // A folder absent from the map has no cloud children, so all its local children are
            // treated as removed.
            List<Item> childrenOnCloud = foldersMap.getOrDefault(folder.getCloudFolderId(), new ArrayList<>());

            // With no local children, every cloud child is an addition and there is nothing to
            // remove or rename.
            if(childrenInGeneious == null || childrenInGeneious.size() == 0) {
                notify(folder, childrenOnCloud, Collections.emptyList(), Collections.emptyMap());
            } else if(childrenOnCloud != null) {
                List<Item> toAdd = new ArrayList<>();
                List<GeneiousCloudFolderService> toRemove = new ArrayList<>();
                Map<Item, GeneiousCloudFolderService> toRename = new LinkedHashMap<>();
                // The helper fills the three output collections in place.
                CloudFileUtilities.findFoldersToAddAndRemove(childrenInGeneious, childrenOnCloud, toAdd, toRemove, toRename);
                notify(folder, toAdd, toRemove, toRename);
            }

            // Re-reads the children after notify so that the recursion reaches newly added folders
            // and skips removed ones.
            childrenInGeneious = folder.getChildServicesAsCloudFolders();
            if(childrenInGeneious != null) {
                for(GeneiousCloudFolderService child : childrenInGeneious) {
                    updateFolderHierarchyUnder(child, foldersMap);
                }
            }
        }
    }

    /**
     * Applies removals first, then additions, then renames, so that names for new folders are
     * computed against the children left after removal.
     */
    private void notify(GeneiousCloudFolderService parent, List<Item> toAdd, List<GeneiousCloudFolderService> toRemove, Map<Item, GeneiousCloudFolderService> toRename) {

        for(GeneiousCloudFolderService child : toRemove) {
            parent.childFolderRemovedFromCloud(child);
        }

        String rootId = parent.getRootServiceUniqueId();

        Map<Item, String> namesToFolderInfo = CloudFileUtilities.getLegalNames(toAdd, parent.getChildServicesAsCloudFolders());
        for (Map.Entry<Item, String> entryToAdd : namesToFolderInfo.entrySet()) {
            // folders marked as hidden are not added
            if (entryToAdd.getValue().startsWith("~HideMe~")) {
                continue;
            }
            GeneiousCloudFolderService child = new GeneiousCloudFolderService(entryToAdd.getKey(), entryToAdd.getValue(), rootId);
            // Children of a non-root parent inherit its permissions; children of the root folder
            // service do not.
            if(!(parent instanceof GeneiousCloudRootFolderService)) {
                child.setPrincipalPermissionsOnThisAndChildren(parent.getPrincipalPermissions());
            }
            parent.childFolderAddedOnCloud(child);
        }

        if(!toRename.isEmpty()) {
            // Legal names for renamed folders are computed against the other children only, not
            // against the folders being renamed.
            List<GeneiousCloudFolderService> servicesWithUnchangingNames = parent.getChildServicesAsCloudFolders();
            servicesWithUnchangingNames.removeAll(toRename.values());
            Map<Item, String> legalNames = CloudFileUtilities.getLegalNames(new ArrayList<>(toRename.keySet()), servicesWithUnchangingNames);
            for (Map.Entry<Item, GeneiousCloudFolderService> foldersToRename : toRename.entrySet()) {
                Item info = foldersToRename.getKey();
                // Passes both the computed legal name and the raw name from the item's metadata.
                foldersToRename.getValue().setFolderName(legalNames.get(info), (String) info.getMetadata().get("name"));
            }
        }
    }

    public boolean hasUpdated() {
        return hasUpdated.get();
    }
}
