/*
 * Menu action that logs out of the cloud service without taking or producing documents. If the
 * service reports it is not logged in, it shows an information dialog and still calls logout.
 * Otherwise it hands over to askUserToTryAndLogOut.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.components.Dialogs;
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

public class GeneiousCloudLogoutDocumentOperation extends CloudDocumentOperation {

    public GeneiousCloudLogoutDocumentOperation(GeneiousCloudPlugin.CloudServiceProvider cloudServiceProvider) {
        super(cloudServiceProvider);
    }


    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Returns an empty array, so the operation declares no document selection it accepts.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        if (!getCloudService().isLoggedIn()) {
            Dialogs.showMessageDialog("You have already been logged out or are in the process of being logged out.",
                    "Already Logged Out", null, Dialogs.DialogIcon.INFORMATION);
            // Called after the dialog is closed, so the service's logout runs even on this
            // already-logged-out path.
            getCloudService().logout();
        } else {
            getCloudService().askUserToTryAndLogOut();
        }
        // Either branch returns an empty list, since logging out creates no documents.
        return Collections.emptyList();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Geneious Account Logout");
    }

    @Override
    public String getHelp() {
        return null;
    }
}
