/*
 * Tracks which folders of a writable database service are shared, as a tree in which a top-level
 * share may hold nested shares, and delegates all storage to one SharedFolderStore per root
 * service. Callers get the manager through getInstance, which resolves copied services to their
 * root so that every copy sees the same state. Each non-private method is synchronized on the
 * instance, so multi-step changes such as unshareFolder, which calls shareFolder and the store
 * several times, do not interleave on one manager.
 */
package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.plugins.p2p.global.ServicePath;
import com.nordedex.plugins.p2p.global.SharedFolderPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SharedFolderManager2 {
    /**
     * Keyed by the root service reached through getParentService. Entries are created on first
     * request and then kept in this static map.
     */
    private static Map<WritableDatabaseService, SharedFolderManager2> instances = new HashMap<WritableDatabaseService, SharedFolderManager2>();

    private final SharedFolderStore storage;

    static synchronized SharedFolderManager2 getInstance(WritableDatabaseService forService) {
        /*
        This makes sure that any copied services are backed by the same shared folder manager object.
         */
        while(forService.getParentService() instanceof WritableDatabaseService) {
            forService = (WritableDatabaseService)forService.getParentService();
        }

        SharedFolderManager2 instance = instances.get(forService);
        if(instance == null) {
            instance = new SharedFolderManager2(forService);
            instances.put(forService, instance);
        }
        return instance;
    }

    private SharedFolderManager2(WritableDatabaseService databaseService) {
        this.storage = new SharedFolderStore(databaseService);
    }

    synchronized List<ServicePath> getSharedFolders()  {
        List<ServicePath> toReturn = new ArrayList<ServicePath>();
        for(FolderXml e : storage.getSharedFolders()) {
            toReturn.add(e.getServicePath());
        }
        return toReturn;
    }

    synchronized void shareFolder(ServicePath folderToShare) {
        // Detaches shares equal to this path or lying under it. Top-level matches leave the store,
        // and nested matches are removed from their parent share.
        List<FolderXml> toRemove = findNestedShares(folderToShare, null);
        for(FolderXml folderXml : toRemove) {
            FolderXml parent = folderXml.getParentFolder();
            if(parent == null) {
                storage.removeSharedFolders(Collections.singletonList(folderXml));
            } else {
                parent.removeChild(folderXml);
            }
        }
    }

    /**
     * Starts at top level when parentFolder is null. Example: with top-level shares /a/b and /a/c,
     * a call for /a collects both. A call for /a/b/x descends into the children of /a/b and
     * collects what matches there. An exact match returns only that share and discards anything
     * already collected in this loop.
     */
    private List<FolderXml> findNestedShares(ServicePath path, FolderXml parentFolder) {
        List<FolderXml> toRemove = new ArrayList<FolderXml>();
        List<FolderXml> folders;
        if(parentFolder == null) {
            folders = storage.getSharedFolders();
        } else {
            folders = parentFolder.getChildFolders();
        }
        for(FolderXml e : folders) {
            if(e.getServicePath().equals(path)) {
                //Exact match with an existing share, only that one is affected
                return Collections.singletonList(e);
            } else if(e.getServicePath().startsWith(path)) {
                //We're sharing a parent folder here, so get rid of the child shares
                toRemove.add(e);
            } else if(path.startsWith(e.getServicePath())) {
                //We're sharing something in a child folder. Look for that deeper
                toRemove.addAll(findNestedShares(path, e));
            }
        }
        return toRemove;
    }

    synchronized SharedFolderPath findShare(ServicePath path) {
        // The first share in store order whose path the requested path starts with wins. The
        // result pairs that share with the full requested path.
        for(ServicePath e : getSharedFolders()) {
            if(path.startsWith(e)) {
                return new SharedFolderPath(e, path);
            }
        }
        return null;
    }

    synchronized boolean isShared(ServicePath path) {
        for(ServicePath e : getSharedFolders()) {
            if(path.startsWith(e)) {
                return true;
            }
        }
        return false;
    }

    synchronized List<ServicePath> absorbNestedShares(final ServicePath parentFolder) {
        // A folder already covered by a share is left alone and null is returned, which callers
        // can tell apart from an empty list.
        if(isShared(parentFolder)) {
            return null;
        }

        final List<FolderXml> newNestedShares = new ArrayList<FolderXml>();
        for(FolderXml e : storage.getSharedFolders()) {
            if(e.getServicePath().startsWith(parentFolder)) {
                newNestedShares.add(e);
            }
        }
        // Top-level shares under the folder are removed and then attached as children of a new
        // top-level share, so they become nested. Each store call persists, so this writes twice.
        storage.removeSharedFolders(newNestedShares);
        storage.createSharedFolder(parentFolder, newNestedShares);

        return new ArrayList<ServicePath>() {{
            for(FolderXml f : newNestedShares) {
                add(f.getServicePath());
            }
        }};
    }

    synchronized List<ServicePath> unshareFolder(ServicePath path) {
        List<ServicePath> sharedServicePaths = getSharedFolders();
        // Only a top-level share can be unshared; a nested or unknown path returns null with no
        // change.
        if(!sharedServicePaths.contains(path)) {
            return null;
        }
        FolderXml sharedFolderElement = storage.findSharedFolder(path);
        final List<FolderXml> nestedSharedFolderElements = sharedFolderElement.getChildFolders();
        // Each child is first removed from this share through the exact-match branch of
        // findNestedShares. The share itself is removed next, and then the children are appended
        // at top level, so nested shares are promoted instead of being lost with their parent.
        for(FolderXml e : nestedSharedFolderElements) {
            shareFolder(e.getServicePath());
        }
        shareFolder(path);
        for(FolderXml e : nestedSharedFolderElements) {
            storage.addSharedFolder(e);
        }

        return new ArrayList<ServicePath>() {{
                for(FolderXml e : nestedSharedFolderElements) {
                    add(e.getServicePath());
                }
            }
        };
    }
}
