/*
 * Loads one pending document and sends its version to the cloud service, then builds the next
 * request to run. For an empty request, fetchDocument does nothing; otherwise it loads the remote
 * folder if there is one and sends the descriptor's id and version. prepare refreshes the document
 * just handled, then builds a new request from the first pending update. It returns an empty
 * request when nothing is pending or that document's state is not FOUND. hasDocument tells an
 * empty request from a loaded one.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;

import org.jdom.JDOMException;

public class DocumentFetchRequest extends WorkspaceRequest {
    @Nullable
    private FolderContext item;
    @Nullable
    private URN urn;

    /**
     * Builds an empty request with no item and no URN; prepare returns one of these when there is
     * nothing to fetch.
     */
    public DocumentFetchRequest() {
    }

    public DocumentFetchRequest(
            FolderContext item,
            URN urn
    ) {
        super();
        this.item = item;
        this.urn = urn;
    }

    @Override
    public void applyLock(WorkspaceItemLock pathLock) {
        // Only a request that carries an item locks the document URN, passing false as the second
        // argument; an empty request takes no lock.
        if (item != null) {
            pathLock.lockDocument(urn, false);
        }
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
    }

    @Nullable
    public Void fetchDocument(CloudService cloudService) throws RequestExecutionException {
        if (item == null) {
            return null;
        }
        FolderContext item = this.item;

        // Progress is split 0.8 to loading the remote folder and 0.2 to the version update. Each
        // beginSubtask call moves to the next share.
        final CompositeProgressListener pl = new CompositeProgressListener(
                getProgressListener(),
                new double[] { 0.8, 0.2 }
        );
        pl.beginSubtask();

        if (item.remoteFolder != null) {
            // Each of the three load failures is wrapped in a ClientException with its own
            // message.
            try {
                item.remoteFolder.load(pl);
            } catch (IOException e) {
                throw new ClientException(e, "Unexpected error occurred");
            } catch (JDOMException e) {
                throw new ClientException(e, "Failed to parse document");
            } catch (DocumentPartMissingException e) {
                throw new ClientException(e, "Document is missing parts");
            }
        }
        pl.beginSubtask();
        cloudService.updateVersions(pl, Map.of(item.descriptor.id, item.descriptor.version));
        return null;
    }

    public DocumentFetchRequest prepare(CloudWorkspaceManager2 manager, Void value, TaskQueue taskList) throws RequestExecutionException {
        if (item != null) {
            manager.refreshDocument(item, taskList);
        }
        FolderContext document = manager.getPendingUpdates().first().orElse(null);
        if (document == null) {
            return new DocumentFetchRequest();
        }
        CloudLocalDocumentState state = manager.getDocumentState(document.descriptor.id);
        if (state.tag != CloudLocalDocumentState.Tag.FOUND) {
            return new DocumentFetchRequest();
        }
        return new DocumentFetchRequest(document, state.getDocument().getURN());
    }

    public boolean hasDocument() {
        return item != null;
    }

    @Override
    public Object processResult(CloudWorkspaceManager2 manager, Object value, TaskQueue taskList) throws RequestExecutionException {
        return prepare(manager, (Void) value, taskList);
    }

    @Override
    @Nullable
    public Object executeRemote(CloudService cloudService) throws RequestExecutionException {
        return fetchDocument(cloudService);
    }
}
