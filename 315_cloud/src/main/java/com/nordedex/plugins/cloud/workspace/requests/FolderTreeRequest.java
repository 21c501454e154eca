/*
 * Resolves slash-separated folder paths under a root workspace service into one FolderAddEvent per
 * path. prepare must run first: it splits each path into a tree of FolderNode objects, grouped by
 * depth in levels and indexed by slash-terminated path in nodesByPath. For every segment already
 * present among the local child folders, it records a result at once. execute sends levels to
 * queryItems and hands each returned FolderRename to applyUpdate. processResponseItem creates that
 * folder locally and stores its result in resultsByPath, and processResponse returns the results
 * in the order the paths were given.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.ItemStream;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.DocumentCallback;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.FolderRename;
import com.nordedex.plugins.cloud.workspace.events.FolderAddEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import jebl.util.ProgressListener;

public final class FolderTreeRequest extends WorkspaceRequest
{
    private final CloudWorkspaceService service;
    private final List<String> paths;
    /**
     * Index i holds every distinct node at depth i across all paths; this nested list is what
     * fetchTree sends to queryItems.
     */
    private final List<List<FolderNode>> levels = new ArrayList<>();
    /**
     * Keys end in a slash, for example "a/b/", so a prefix shared by several paths maps to a
     * single node.
     */
    private final Map<String, FolderNode> nodesByPath = new HashMap<>();
    /**
     * Filled by buildTree for folders already known locally and by processRename for folders from
     * the server's answer; read by collectResults.
     */
    private final Map<String, FolderAddEvent> resultsByPath;

    public FolderTreeRequest(
        CloudWorkspaceService service,
        String path
    ) {
        this(
            service,
            List.of(path),
            ProgressListener.EMPTY
        );
    }

    public FolderTreeRequest(
        CloudWorkspaceService service,
        List<String> paths,
        ProgressListener progressListener
    ) {
        super(progressListener);
        this.service = service;
        this.paths = paths;
        this.resultsByPath = new HashMap<>(paths.size());
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {

    }

    private void buildTree(
        CloudWorkspaceService root,
        List<String> paths
    ) {
        // Clearing lets a repeated prepare rebuild the tree instead of adding duplicate nodes.
        levels.clear();
        nodesByPath.clear();
        UUID rootId = root.getCloudFolderId();
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            sb.setLength(0);
            // split drops trailing empty strings, so "a/b" and "a/b/" both give [a, b].
            String[] nodes = path.split("/");
            // Grows levels to the deepest path seen so far, so levels.get(i) below stays in range.
            for (int i = levels.size(); i < nodes.length; i++) {
                levels.add(new ArrayList<>());
            }

            // Each path starts from a fresh node for the root folder id; only the nodes below it
            // are shared between paths.
            FolderNode parent = new FolderNode(rootId, root.isShared());
            CloudWorkspaceService parentService = root;
            for (int i = 0; i < nodes.length; i++) {
                String nodeName = nodes[i];
                sb.append(nodeName).append("/");
                String nodePath = sb.toString();
                Optional<CloudWorkspaceService> childService = Optional.empty();
                // Once a segment is missing locally, parentService becomes null, so every deeper
                // segment of that path is treated as new.
                if (parentService != null) {
                    childService = parentService.getChildFolder(nodeName);
                }

                // Example: for paths "a/b" then "a/c", the second path finds "a/" here and reuses
                // it as the parent, so levels ends as [[a], [b, c]].
                FolderNode node = nodesByPath.get(nodePath);
                if (node == null) {
                    if (childService.isEmpty()) {
                        parent = node = new FolderNode(nodeName, parent, nodePath);
                        nodesByPath.put(nodePath, node);
                        levels.get(i).add(node);
                    } else {
                        // Folder already exists locally, so its result is known without a server query
                        parent = node = new FolderNode(nodeName, parent, nodePath);
                        nodesByPath.put(nodePath, node);
                        levels.get(i).add(node);
                        // Only locally known nodes get a folderId here; new nodes keep null.
                        node.folderId = childService.get().getCloudFolderId();
                        assert !resultsByPath.containsKey(nodePath);
                        resultsByPath.put(
                            nodePath,
                            FolderAddEvent.createLocal(childService.get())
                        );
                    }
                } else {
                    parent = node;
                }
                parentService = childService.orElse(null);
            }
        }
    }

    @Override
    public void prepare(WorkspaceLocalDataManager workspaceDataMgr) throws RequestExecutionException
    {
        buildTree(service, paths);
    }

    public Void fetchTree(
        CloudWorkspaceClient client
    ) throws RequestExecutionException {
        ItemStream queryResults = client.queryItems(
            getProgressListener(),
            levels
        );
        while (queryResults.hasNext(getCancelable())) {
            FolderRename rename = (FolderRename) queryResults.next().getValue();
            applyUpdate(rename);
        }
        return null;
    }

    protected void processRename(
        WorkspaceLocalDataManager workspaceDataMgr,
        DocumentCallback onInMemoryStateChanged,
        CallbackRegistry callbacks,
        FolderRename rename
    ) throws RequestExecutionException {
        // The folder is created locally first, and the service returned decides which kind of
        // event is recorded.
        CloudWorkspaceService newService = workspaceDataMgr.createFolder(rename.folder, callbacks);
        FolderAddEvent value;
        // A service with no parent gets createNewFolder, any other gets create, both with the
        // folder's parent id.
        if (newService.getParentService() == null) {
            value = FolderAddEvent.createNewFolder(rename.folder.parentId, newService);
        } else {
            value = FolderAddEvent.create(rename.folder.parentId, newService);
        }
        assert !resultsByPath.containsKey(rename.newName);
        // Stored under rename.newName, which collectResults only finds if it equals a requested
        // path with its trailing slash.
        resultsByPath.put(rename.newName, value);
    }

    public List<FolderAddEvent> collectResults(
        WorkspaceLocalDataManager workspaceDataMgr,
        Void ignored,
        CallbackRegistry callbacks
    ) throws RequestExecutionException {
        List<FolderAddEvent> results = new ArrayList<>();
        CloudWorkspaceService root = workspaceDataMgr.getRootService();
        for (String path : paths) {
            // Adds the slash that the keys of nodesByPath and resultsByPath carry, so "a/b" is
            // looked up as "a/b/".
            if (!path.endsWith("/")) {
                path += "/";
            }
            FolderAddEvent event = resultsByPath.get(path);
            assert event.service.getDatabaseRoot() == root:
                "Got unexpected root service: " + event.service.getDatabaseRoot() + ", expected: " + root;
            // requireNonNull turns a missing result into a NullPointerException that names the
            // path.
            results.add(Objects.requireNonNull(event, "Missing result for path: " + path));
        }
        return results;
    }

    @Override
    protected void processResponseItem(
        WorkspaceLocalDataManager workspaceDataMgr,
        DocumentCallback onInMemoryStateChanged,
        CallbackRegistry callbacks,
        Object rename
    ) throws RequestExecutionException {
        processRename(workspaceDataMgr, onInMemoryStateChanged, callbacks, (FolderRename) rename);
    }

    @Override
    public Object processResponse(
        WorkspaceLocalDataManager workspaceDataMgr,
        Object response,
        CallbackRegistry callbacks
    ) throws RequestExecutionException {
        return collectResults(workspaceDataMgr, (Void) response, callbacks);
    }

    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchTree(client);
    }

    /**
     * One folder segment in the request tree; shared comes from the parent, and folderId is null
     * unless the root constructor or buildTree sets it.
     */
    public static class FolderNode
    {
        public final String name;
        public final FolderNode parent;
        public final boolean shared;
        public final String path;
        public UUID folderId;

        /**
         * Root node: empty name and path, no parent, holding the root folder's id.
         */
        private FolderNode(
            UUID folderId,
            boolean shared
        ) {
            this.name = "";
            this.parent = null;
            this.shared = shared;
            this.path = "";
            this.folderId = folderId;
        }

        /**
         * Makes a top-level node whose parent is a new root node built from folderId. Its own
         * folderId stays null, and its path is its bare name, without the trailing slash that
         * buildTree uses.
         */
        public FolderNode(
            String name,
            UUID folderId,
            boolean shared
        ) {
            this.name = name;
            this.path = name;
            this.shared = shared;
            this.parent = new FolderNode(folderId, shared);
        }

        public FolderNode(
            String name,
            FolderNode parent,
            String path
        ) {
            this.name = name;
            this.parent = parent;
            this.path = path;
            this.shared = parent.shared;
        }
    }
}
