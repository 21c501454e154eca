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

/**
 * A DocumentOperation that calls a method that might throw an ApiException.
 * The ApiException gets caught and turned into a DocumentOperationException with an appropriate message.
 */
public abstract class CloudDocumentOperation extends DocumentOperation {
    /**
     * Supplies the cloud service on first use rather than at construction, because the plugin
     * creates its service in initialize and that may happen after this operation is built.
     */
    protected GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider;
    private GeneiousCloudService cloudService;

    public CloudDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        this.cloudServiceProvider = cloudServiceProvider;
    }

    /**
     * Asks the provider only while no service is cached. A null from the provider is not cached,
     * so the next call asks again.
     */
    public GeneiousCloudService getCloudService() {
        if(cloudService == null) {
            cloudService = cloudServiceProvider.getCloudService();
        }
        return cloudService;
    }

    /**
     * Each performOperation variant turns an ApiException into a DocumentOperationException
     * carrying the translated message. The original exception is not attached as the cause.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        try {
            return doCloudOperation(annotatedDocuments, progressListener, options, sequenceSelection);
        } catch(ApiException e) {
            ApiErrorHandler.ApiError apiError = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(apiError.getMessage());
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        try {
            return doCloudOperation(annotatedDocuments, progressListener, options);
        } catch(ApiException e) {
            ApiErrorHandler.ApiError apiError = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(apiError.getMessage());
        }
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        try {
            doCloudOperation(annotatedDocuments, progressListener, options, sequenceSelection, callback);
        } catch(ApiException e) {
            ApiErrorHandler.ApiError apiError = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(apiError.getMessage());
        }
    }

    /**
     * This is the actual implementation that subclasses should write.
     *
     * @see #doCloudOperation(AnnotatedPluginDocument[], ProgressListener, Options)
     */
    public abstract List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException;

    /**
     * Checks that we are online and logged in, then delegates to
     * {@link #_doCloudOperation(AnnotatedPluginDocument[], ProgressListener, Options)}
     * so that we can do common handling for each of the 3 performOperation variants
     *
     * @param annotatedDocuments The selected documents
     * @param progressListener Your chance to provide feedback to the user about the operations progress
     * @param options The options for the operation
     * @return The documents that should be added to the Geneious tree, or an empty list if not logged in
     * @throws DocumentOperationException If offline or something goes wrong
     * @throws ApiException If something goes wrong
     */
    public final List<AnnotatedPluginDocument> doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        // The offline check comes before any login attempt, so no login prompt or network call is
        // made while offline.
        if (GeneiousCloudServiceStateManager.isOffline()) {
            throw new DocumentOperationException("Unable to perform this action while offline. Please check your internet connection and try again.");
        }
        GeneiousCloudService cloudService = getCloudService();
        // If the user is not logged in and tryLogIn fails, the result is an empty list rather than
        // an exception, so callers see a silent no-op.
        if(!cloudService.isLoggedIn()) {
            if(!cloudService.tryLogIn()) {
                return Collections.emptyList();
            }
        }

        // Subclass code runs only when online and logged in; every public entry point reaches it
        // through here.
        return _doCloudOperation(annotatedDocuments, progressListener, options);
    }

    /**
     * @see #_doCloudOperation(AnnotatedPluginDocument[], ProgressListener, Options)
     */
    public final List<AnnotatedPluginDocument> doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException, ApiException {
        // the sequence selection is ignored
        return doCloudOperation(annotatedDocuments, progressListener, options);
    }

    /**
     * @see #_doCloudOperation(AnnotatedPluginDocument[], ProgressListener, Options)
     */
    public final void doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws ApiException, DocumentOperationException {
        // runs the list-returning variant and passes each result document to the callback
        List<AnnotatedPluginDocument> resultDocuments = doCloudOperation(annotatedDocuments, progressListener, options);
        // Results are passed to the callback only after the whole operation has finished. Each
        // document goes in one at a time with an empty progress listener, so the callback reports
        // no progress of its own.
        for(AnnotatedPluginDocument resultDocument : resultDocuments) {
            callback.addDocument(resultDocument, true, ProgressListener.EMPTY);
        }
    }
}
