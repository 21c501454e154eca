/*
 * Base for document operations that need the cloud service. Each of the three performOperation
 * entry points routes into doCloudOperation, which calls tryLogIn before handing off to the
 * subclass's _doCloudOperation. An ApiException thrown along the way is turned into a
 * DocumentOperationException carrying the translated message. The service is fetched lazily from
 * the provider and cached. Sequence selections are accepted but ignored, and the callback variant
 * passes each result to the callback.
 */
package com.nordedex.plugins.geneiouscloud;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class CloudDocumentOperation extends DocumentOperation {
    /**
     * Holds the provider rather than the service, so the service is only looked up when an
     * operation first needs it.
     */
    protected GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider;
    /**
     * Cached after the first non-null lookup. Once set, any later change in what the provider
     * returns is not seen by this operation.
     */
    private GeneiousCloudService cloudService;

    public CloudDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        this.cloudServiceProvider = cloudServiceProvider;
    }

    /**
     * Get the GeneiousCloudService, fetching it from the provider on first use.
     *
     * @return The cloud service
     */
    public GeneiousCloudService getCloudService() {
        // If the provider returns null, the field stays null and the provider is asked again on
        // the next call.
        if (cloudService == null) {
            cloudService = cloudServiceProvider.getCloudService();
        }
        return cloudService;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        // Only ApiException is caught here; a DocumentOperationException from the subclass
        // propagates unchanged.
        try {
            return doCloudOperation(annotatedDocuments, progressListener, options, sequenceSelection);
        } catch (ApiException e) {
            ApiErrorHandler.ApiError ae = ApiErrorHandler.translateToError(e);
            // Only the translated message is kept; the title and the original exception are not
            // attached to the new exception.
            throw new DocumentOperationException(ae.getMessage());
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        try {
            return doCloudOperation(annotatedDocuments, progressListener, options);
        } catch (ApiException e) {
            ApiErrorHandler.ApiError ae = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(ae.getMessage());
        }
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selectedIntervals, final OperationCallback callback) throws DocumentOperationException {
        try {
            doCloudOperation(annotatedDocuments, progressListener, options, selectedIntervals, callback);
        } catch (ApiException e) {
            ApiErrorHandler.ApiError ae = ApiErrorHandler.translateToError(e);
            throw new DocumentOperationException(ae.getMessage());
        }
    }


    /**
     * Subclasses implement the actual work. It is only called after tryLogIn has succeeded.
     */
    public abstract List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException;

    public final List<AnnotatedPluginDocument> doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                                ProgressListener progressListener,
                                                                Options options) throws DocumentOperationException, ApiException {
        // If login is not achieved, the result is an empty list with no error, so the operation
        // simply produces no documents.
        if (getCloudService().tryLogIn()) {
            return _doCloudOperation(annotatedDocuments, progressListener, options);
        } else {
            return Collections.emptyList();
        }
    }

    public final List<AnnotatedPluginDocument> doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                                ProgressListener progressListener,
                                                                Options options,
                                                                SequenceSelection selectedIntervals)
            throws DocumentOperationException, ApiException {
        // The selection is discarded; this overload behaves exactly like the three-argument one.
        return doCloudOperation(annotatedDocuments, progressListener, options);
    }

    public final void doCloudOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                       ProgressListener progressListener,
                                       Options options,
                                       SequenceSelection intervals,
                                       OperationCallback callback)
            throws ApiException, DocumentOperationException {
        // All results are computed before any is passed to the callback, so nothing reaches the
        // callback if the operation throws part-way through.
        List<AnnotatedPluginDocument> results = doCloudOperation(annotatedDocuments, progressListener, options);
        for (AnnotatedPluginDocument result : results) {
            // Each document is added with an empty progress listener, so adding results reports no
            // progress.
            callback.addDocument(result, true, ProgressListener.EMPTY);
        }
    }
}
