/*
 * Saves one workspace document to the cloud, then chains to the next pending save. execute loads
 * the document's parts and sends its folder version to the client. processResponse refreshes the
 * saved document's local location and returns a new request built from the first pending update.
 * It returns an empty request when nothing is pending or that document is not found locally. An
 * empty request has no document, takes no lock and does nothing when executed, and hasDocument
 * tells the two kinds apart.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.RemoteObjectData;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;

import org.jdom.JDOMException;

public class DocumentSaveRequest extends WorkspaceRequest
{
    private @Nullable URN urn;
    private @Nullable DocumentContext document;

    /**
     * Builds the empty request: urn and document both stay null.
     */
    public DocumentSaveRequest() {
    }

    public DocumentSaveRequest(DocumentContext document, URN urn) {
        this.document = document;
        this.urn = urn;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        if (document != null) {
            lock.lockDocument(this.urn, false);
        }
    }

    @Override
    public void prepare(WorkspaceLocalDataManager workspaceDataMgr) throws RequestExecutionException
    {
    }

    public @Nullable Void saveDocument(CloudWorkspaceClient client) throws RequestExecutionException
    {
        DocumentContext document = this.document;
        if (document == null) {
            return null;
        }

        // Splits progress 80/20 between loading the parts and sending the versions; each
        // beginSubtask call below moves on to the next share.
        CompositeProgressListener compoundProgressListener = new CompositeProgressListener(
            getProgressListener(),
            new double[]{0.8, 0.2}
        );

        compoundProgressListener.beginSubtask();
        RemoteObjectData objectData = document.clientFolder;
        // A document without client folder data skips part loading and goes straight to the
        // version update.
        if (objectData != null) {
            try {
                objectData.loadParts(compoundProgressListener);
            } catch (IOException e) {
                throw new ClientException(e, "Unexpected error occurred");
            } catch (JDOMException e) {
                throw new ClientException(e, "Failed to parse document");
            } catch (DocumentPartMissingException e) {
                throw new ClientException(e, "Document is missing parts");
            }
        }

        compoundProgressListener.beginSubtask();
        // Map.of rejects null keys and values, so the folder's urn and version must both be set
        // here.
        client.setDocumentVersions(compoundProgressListener, Map.of(
            document.folder.urn,
            document.folder.version
        ));

        return null;
    }

    public DocumentSaveRequest finishSave(
        WorkspaceLocalDataManager workspaceDataMgr,
        Void response,
        CallbackRegistry callbacks
    ) throws RequestExecutionException {
        if (document != null) {
            // Acts on the document just saved, held in the field, before the local variable below
            // shadows it.
            workspaceDataMgr.refreshDocumentLocation(document, callbacks);
        }
        DocumentContext document = (DocumentContext) workspaceDataMgr
            .getPendingUpdates()
            .first()
            .orElse(null);
        // No pending update gives an empty request rather than null.
        if (document == null) {
            return new DocumentSaveRequest();
        }
        CloudLocalDocumentState state = workspaceDataMgr.getDocumentStateByUrn(document.folder.urn);
        // Any tag other than FOUND also gives an empty request; when the state is FOUND, the URN
        // for the next lock comes from the local state, not from the pending update.
        if (state.tag != CloudLocalDocumentState.Tag.FOUND) {
            return new DocumentSaveRequest();
        }
        return new DocumentSaveRequest(document, state.getDocument().getURN());
    }

    public boolean hasDocument() {
        return document != null;
    }

    @Override
    public Object processResponse(
        WorkspaceLocalDataManager workspaceDataMgr,
        Object response,
        CallbackRegistry callbacks
    ) throws RequestExecutionException {
        // The response is the null Void from saveDocument; the result depends only on the local
        // manager's state.
        return finishSave(workspaceDataMgr, (Void) response, callbacks);
    }

    @Override
    public @Nullable Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return saveDocument(client);
    }
}
