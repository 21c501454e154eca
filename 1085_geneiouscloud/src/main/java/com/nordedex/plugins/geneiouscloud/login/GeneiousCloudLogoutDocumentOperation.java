/*
 * Cloud document operation behind the "Geneious Biologics Logout" action. It takes no documents
 * and checks the cloud service's login state. If the user is not logged in, it tells them and
 * still calls logout; otherwise it asks the service to run the logout with the user. It always
 * returns no documents.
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
    public List<AnnotatedPluginDocument> _doCloudOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException, ApiException {
        // The dialog is shown before logout() runs, so the user sees the message even if that call
        // fails.
        if (!getCloudService().isLoggedIn()) {
            Dialogs.showMessageDialog("You have already been logged out or are in the process of being logged out.", "Already Logged Out", null, Dialogs.DialogIcon.INFORMATION);
            // Log out anyway to clear any leftover session.
            getCloudService().logout();
        } else {
            // Any prompt and its outcome are handled inside the service. This method returns the
            // empty list whichever choice the user makes.
            getCloudService().askUserToTryAndLogOut();
        }
        return Collections.emptyList();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Geneious Biologics Logout");
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The empty array declares no selection signature, so logout describes no required
        // documents.
        return new DocumentSelectionSignature[0];
    }
}
