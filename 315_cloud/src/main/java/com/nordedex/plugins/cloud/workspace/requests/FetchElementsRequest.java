/*
 * Fetches element providers for documents already present locally, optionally limited to a set of
 * element names and optionally recursive. prepare maps the record id of each FOUND URN to its
 * version. execute sends that map to the client and re-keys the UUID-keyed reply by URN.
 * handleResult returns the map unchanged. URNs not FOUND locally are dropped in prepare and never
 * requested, and execute needs prepare to have set versions first.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class FetchElementsRequest extends WorkspaceRequest {

    private final List<URN> urns;
    private final boolean recursive;
    /**
     * Maps record id to record version in the order of urns. It is set by prepare and read by
     * fetchElements.
     */
    private Map<UUID, Long> versions;
    @Nullable
    private final Set<String> elementNames;

    public FetchElementsRequest(List<URN> urns, @Nullable Collection<String> elementNames, boolean recursive, ProgressListener progressListener) {
        super(progressListener);
        this.urns = urns;
        // Null passes no name filter to the client. Otherwise this is a sorted TreeSet copy with
        // duplicate names collapsed, so later changes to the caller's collection don't reach it.
        this.elementNames = elementNames == null ? null : new TreeSet<>(elementNames);
        this.recursive = recursive;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
    }

    @Override
    public void prepare(WorkspaceLocalDataManager dataManager) throws RequestExecutionException {
        Map<UUID, Long> versionMap = new LinkedHashMap<>();
        for (URN urn : urns) {
            CloudLocalDocumentState state = dataManager.getDocumentStateByUrn(urn);
            // Any other state tag leaves the URN out of the request entirely.
            if (state.tag == CloudLocalDocumentState.Tag.FOUND) {
                // If two URNs share a record id, the later version wins because put replaces the
                // earlier one.
                versionMap.put(state.getRecord().entry.id, state.getRecord().entry.version);
            }
        }
        this.versions = versionMap;
    }

    /** @return the element providers of the locally known documents, keyed by document URN. */
    public Map<URN, Map<String, ElementProvider>> fetchElements(CloudWorkspaceClient client) throws RequestExecutionException {
        // No locally known documents, so the client isn't called at all.
        if (versions.isEmpty()) {
            return Map.of();
        }
        Map<UUID, Map<String, ElementProvider>> uuidMap = client.getElementProviders(
                getProgressListener(),
                versions,
                elementNames,
                recursive
        );
        Map<URN, Map<String, ElementProvider>> result = new LinkedHashMap<>();
        // Turns each UUID key back into a URN. LinkedHashMap keeps the client's iteration order,
        // so a reply keyed u1, u2 yields URN(u1), URN(u2) in that order.
        uuidMap.forEach((uuid, elements) -> result.put(UrnUtilities.makeFromUuid(uuid), elements));
        return result;
    }

    public Map<URN, Map<String, ElementProvider>> processElements(WorkspaceLocalDataManager dataManager, Map<URN, Map<String, ElementProvider>> elements, CallbackRegistry callbacks) throws RequestExecutionException {
        // Returns the fetched map as is; the data manager and callbacks are not used.
        return elements;
    }

    @Override
    public Object handleResult(WorkspaceLocalDataManager dataManager, Object result, CallbackRegistry callbacks) throws RequestExecutionException {
        return processElements(dataManager, (Map<URN, Map<String, ElementProvider>>) result, callbacks);
    }

    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchElements(client);
    }
}
