/*
 * Cloud document operation behind the "Geneious Biologics Login" action. It takes no document
 * selection, supplies no help text and produces no documents itself.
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

    public GeneiousCloudLoginDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        super(cloudServiceProvider);
    }

    @Override
    public List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        // Nothing is created or changed here. The shared immutable empty list is returned, so
        // callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Geneious Biologics Login");
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The empty array declares no selection signature, so the action describes no required
        // documents.
        return new DocumentSelectionSignature[0];
    }
}
