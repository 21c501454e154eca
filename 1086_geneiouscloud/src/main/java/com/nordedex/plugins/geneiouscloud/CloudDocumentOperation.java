/*
 * Base for cloud document operations: each host entry point funnels into one guarded path that
 * refuses to run while offline, asks the cloud service to log in, and only then calls the subclass
 * hook. Any ApiException escaping that path becomes a DocumentOperationException carrying the
 * message from ApiErrorHandler. The cloud service is fetched lazily from the shared provider and
 * cached per instance. Subclasses implement only the hook; the sequence selection is accepted but
 * not passed on.
 */
package com.nordedex.plugins.geneiouscloud;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class CloudDocumentOperation extends DocumentOperation {
    /**
     * Supplies the cloud service; it is read only on the first call to getCloudService.
     */
    protected GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider;
    private GeneiousCloudService cloudService;

    public CloudDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        this.cloudServiceProvider = cloudServiceProvider;
    }

    /**
     * Caches the provider's service on first use, so a service replaced in the provider later is
     * not seen by this instance.
     */
    public GeneiousCloudService getCloudService() {
        if (cloudService == null) {
            cloudService = cloudServiceProvider.getCloudService();
        }
        return cloudService;
    }

    /**
     * This and the other two performOperation overrides differ only in signature; each maps
     * ApiException to a DocumentOperationException with the translated message.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        try {
            return doCloudOperation(annotatedPluginDocuments, progressListener, options, sequenceSelection);
        } catch (ApiException e) {
            ApiErrorHandler.ApiError error = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(error.getMessage());
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        try {
            return doCloudOperation(annotatedPluginDocuments, progressListener, options);
        } catch (ApiException e) {
            ApiErrorHandler.ApiError error = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(error.getMessage());
        }
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback operationCallback) throws DocumentOperationException {
        try {
            doCloudOperation(annotatedPluginDocuments, progressListener, options, sequenceSelection, operationCallback);
        } catch (ApiException e) {
            ApiErrorHandler.ApiError error = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(error.getMessage());
        }
    }

    /**
     * Subclass hook, reached only after the offline check passed and tryLogIn returned true.
     */
    public abstract List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException;

    /**
     * The offline check comes first so no login is attempted without a connection.
     */
    public final List<AnnotatedPluginDocument> doCloudOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        if (GeneiousCloudServiceStateManager.isOffline()) {
            throw new DocumentOperationException("Unable to perform this action while offline. Please check your internet connection and try again.");
        }
        if (getCloudService().tryLogIn()) {
            return _doCloudOperation(documents, progressListener, options);
        }
        // A failed or declined login is not an error: the operation yields no documents.
        return Collections.emptyList();
    }

    /**
     * The sequence selection is dropped, so subclasses never see it.
     */
    public final List<AnnotatedPluginDocument> doCloudOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException, ApiException {
        return doCloudOperation(documents, progressListener, options);
    }

    /**
     * Runs the whole operation first, then hands each result to the callback; a failure means no
     * document is added.
     */
    public final void doCloudOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback operationCallback) throws ApiException, DocumentOperationException {
        List<AnnotatedPluginDocument> results = doCloudOperation(documents, progressListener, options);
        for (AnnotatedPluginDocument result : results) {
            operationCallback.addDocument(result, true, ProgressListener.EMPTY);
        }
    }
}
