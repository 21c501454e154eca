/*
 * Resolves slash-separated folder paths under a root workspace service into FolderSpec results,
 * one per input path and in input order. beforeExecute builds a tree of PathNode objects grouped
 * by depth and records a result for every prefix already known locally. lookup then sends the
 * whole tree to the cloud service and queues each returned item. processItem creates a folder
 * through the manager for each item and stores its spec under the item's name. Finally,
 * collectResults reads one spec per input path from resultsByPath, the map all these steps share.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.DocumentLockSet;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.folder.FolderSpec;
import com.nordedex.plugins.cloud.workspace.model.FolderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import jebl.util.ProgressListener;

public final class PathLookupRequest extends WorkspaceRequest {
    private final CloudWorkspaceService service;
    private final List<String> paths;
    /**
     * Nodes grouped by depth: index i holds the nodes for the (i+1)th path segment, with each
     * distinct prefix appearing once.
     */
    private final List<List<PathNode>> pathNodes = new ArrayList<>();
    /**
     * Each node is keyed by its prefix with a trailing slash, such as "a/b/", so paths that share
     * a prefix share nodes.
     */
    private final Map<String, PathNode> nodesByPath = new HashMap<>();
    /**
     * Filled by buildPathTree for prefixes found locally, and by processItem under each item's
     * name.
     */
    private final Map<String, FolderSpec> resultsByPath;

    public PathLookupRequest(CloudWorkspaceService service, String path) {
        this(service, List.of(path), ProgressListener.EMPTY);
    }

    public PathLookupRequest(CloudWorkspaceService service, List<String> path, ProgressListener progressListener) {
        super(progressListener);
        this.service = service;
        this.paths = path;
        this.resultsByPath = new HashMap<>(path.size());
    }

    @Override
    public void applyLock(WorkspaceItemLock pathLock) {
        // no lock is needed
    }

    private void buildPathTree(CloudWorkspaceService rootService, List<String> paths) {
        // Both collections are cleared so that a repeated beforeExecute does not keep nodes from
        // an earlier run.
        pathNodes.clear();
        nodesByPath.clear();
        UUID rootId = rootService.getCloudFolderId();
        StringBuilder path = new StringBuilder();
        for (String pathItem : paths) {
            path.setLength(0);
            // For "a/b" the parts are ["a","b"], which gives the keys "a/" and then "a/b/" and
            // adds nodes to depth lists 0 and 1; a later "a/c" reuses the "a/" node. A trailing
            // slash adds no part, because split drops trailing empty strings.
            String[] pathParts = pathItem.split("/");
            for (int i = pathNodes.size(); i < pathParts.length; ++i) {
                pathNodes.add(new ArrayList<>());
            }
            // Each path starts from a fresh root node that carries the root folder id and shared
            // flag. Root nodes are never stored in nodesByPath.
            PathNode parent = new PathNode(rootId, rootService.isShared());
            CloudWorkspaceService currentService = rootService;
            for (int i = 0; i < pathParts.length; ++i) {
                String part = pathParts[i];
                path.append(part).append("/");
                String pathKey = path.toString();
                Optional<CloudWorkspaceService> nextService = Optional.empty();
                // Once a segment has no local child folder, currentService becomes null, and every
                // deeper segment of that path is treated as unknown locally.
                if (currentService != null) {
                    nextService = currentService.findChildFolder(part);
                }

                PathNode node = nodesByPath.get(pathKey);
                if (node == null) {
                    if (nextService.isEmpty()) {
                        node = new PathNode(part, parent, pathKey);
                        nodesByPath.put(pathKey, node);
                        pathNodes.get(i).add(node);
                    } else {
                        node = new PathNode(part, parent, pathKey);
                        nodesByPath.put(pathKey, node);
                        pathNodes.get(i).add(node);
                        // A prefix found locally gets the local folder id and an immediate result,
                        // so collectResults can return it without any searched item for it.
                        node.uuid = nextService.get().getCloudFolderId();
                        assert !resultsByPath.containsKey(pathKey);
                        resultsByPath.put(pathKey, FolderSpec.forExistingLocal(nextService.get()));
                    }
                }
                parent = node;
                currentService = nextService.orElse(null);
            }
        }
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
        buildPathTree(service, paths);
    }

    public Void lookup(CloudService cloudService) throws RequestExecutionException {
        // The depth lists are passed to the search, and reading stops when hasNext returns false
        // for the cancelable.
        LazyStream stream = cloudService.searchItems(
                getProgressListener(),
                pathNodes
        );
        while (stream.hasNext(getCancelable())) {
            enqueueItem((FolderItem) stream.next().getValue());
        }
        return null;
    }

    protected void processItem(
            CloudWorkspaceManager2 manager,
            DocumentLockSet locked,
            TaskQueue taskList,
            FolderItem item
    ) throws RequestExecutionException {
        CloudWorkspaceService service = manager.createFolder(item.folder, taskList);
        FolderSpec result;
        // A folder whose service has no parent service is wrapped with createNew, and any other
        // with create; both take the item's parent id.
        if (service.getParentService() == null) {
            result = FolderSpec.createNew(item.folder.parentId, service);
        } else {
            result = FolderSpec.create(item.folder.parentId, service);
        }
        assert !resultsByPath.containsKey(item.name);
        resultsByPath.put(item.name, result);
    }

    public List<FolderSpec> collectResults(CloudWorkspaceManager2 manager, Void produced, TaskQueue taskList) throws RequestExecutionException {
        List<FolderSpec> results = new ArrayList<>();
        CloudWorkspaceService rootService = manager.getRootService();
        // Input paths are normalized to the trailing-slash key form, so "a/b" and "a/b/" both look
        // up "a/b/".
        for (String p: paths) {
            if (!p.endsWith("/")) {
                p += "/";
            }
            FolderSpec result = resultsByPath.get(p);
            // When assertions are enabled, each result must belong to the manager's root service.
            assert result.service.getDatabaseRoot() == rootService: "Got unexpected root service: " + result.service.getDatabaseRoot() + ", expected: " + rootService;
            Objects.requireNonNull(result, "Missing result for path: " + p);
            results.add(result);
        }
        return results;
    }

    @Override
    protected void processItem(
            CloudWorkspaceManager2 manager,
            DocumentLockSet locked,
            TaskQueue taskList,
            Object item
    ) throws RequestExecutionException {
        processItem(manager, locked, taskList, (FolderItem) item);
    }

    @Override
    public Object processResult(CloudWorkspaceManager2 manager, Object produced, TaskQueue taskList) throws RequestExecutionException {
        return collectResults(manager, (Void) produced, taskList);
    }

    @Override
    public Object executeRemote(CloudService cloudService) throws RequestExecutionException {
        return lookup(cloudService);
    }

    /**
     * A segment of the path tree. name is the segment, path is the slash-terminated prefix, uuid
     * is the folder id once known, and shared is inherited from the parent all the way down from
     * the root.
     */
    public static class PathNode {
        public final String name;
        public final PathNode parent;
        public final boolean shared;
        public final String path;
        public UUID uuid;

        /**
         * Root node: empty name and path, no parent, and uuid set to the root folder id.
         */
        private PathNode(UUID rootId, boolean shared) {
            this.name = "";
            this.parent = null;
            this.shared = shared;
            this.path = "";
            this.uuid = rootId;
        }

        /**
         * Standalone node whose parent is a new root of its own. Its path is just its name, with
         * no trailing slash.
         */
        public PathNode(String name, UUID rootId, boolean shared) {
            this.name = name;
            this.path = name;
            this.shared = shared;
            this.parent = new PathNode(rootId, shared);
        }

        public PathNode(String name, PathNode parent, String path) {
            this.name = name;
            this.parent = parent;
            this.path = path;
            this.shared = parent.shared;
        }
    }
}
