/*
 * Defines a document operation offered as the "Geneious Account Login" action; its cloud step
 * returns an empty list, so running it creates no documents.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.CloudDocumentOperation;
import com.nordedex.plugins.geneiouscloud.GeneiousCloudPlugin;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousCloudLoginDocumentOperation extends CloudDocumentOperation {

    /**
     * Passes the provider to the base class.
     */
    public GeneiousCloudLoginDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        super(cloudServiceProvider);
    }

    @Override
    public List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        // Returns an immutable empty list whatever the input documents or options.
        return Collections.emptyList();
    }

    public GeneiousActionOptions getActionOptions() {
        // Label shown for the action.
        return new GeneiousActionOptions("Geneious Account Login");
    }

    public String getHelp() {
        // Returning null gives the operation no help text.
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // An empty array declares no document selection signatures.
        return new DocumentSelectionSignature[0];
    }
}
