/*
 * Shows a fixed preview, in place of the real content, for a selected document that was saved by a
 * newer release of the application than the one running. The factory claims exactly one such
 * document at the highest precedence, so its viewer is the one used for it. `createViewer` trims
 * the document's stored version to major.minor and picks one of three messages. It then wraps an
 * icon, the document name and that message in a preview panel, which the returned viewer hands
 * back each time it is asked for its component.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.VersionUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The view created will display a message explaining that this document cannot be loaded in this version of Geneious,
 * and of the version required for this document to load.
 */
public class DocumentFromFutureVersionViewerFactory extends DocumentViewerFactory {
    @Override
    public String getName() {
        return "Unloadable Document";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return "This viewer is displayed when viewing a document that was created or modified in a later version of " + AppBuild.getProductName() + " than you are currently using.";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        // The highest precedence lets this explanatory view win over any other viewer that also
        // accepts the document.
        return ViewPrecedence.HIGHEST;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // This matches only a selection of exactly one document whose type is
        // `DocumentFromFutureVersion` (minimum 1, maximum 1), so `docList[0]` in `createViewer` is
        // always present.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1)};
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        // The cast assumes the annotated document is the concrete implementation class, which
        // carries the stored version string.
        final AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation)docList[0];
        String name = document.getName();
        Icon icon = StandardIcons.document.getIcons().getIcon32();
        String version = document.getGeneiousVersion();
        String strippedGeneiousVersion = version;
        // Drops the last version component only when the string has two or more dots. For example,
        // "4.8.2" has its first dot at 1 and its last at 3, so it becomes "4.8". "4.8" and "5"
        // keep their value because the first and last dot indexes are equal (both -1 for "5").
        int lastDotIndex = strippedGeneiousVersion.lastIndexOf('.');
        if(strippedGeneiousVersion.indexOf('.') != lastDotIndex) {
            strippedGeneiousVersion = strippedGeneiousVersion.substring(0, lastDotIndex);
        }
        String message;
        int height = 200;
        // Release 3.5 gets its own message, checked before the version comparison. A document
        // re-exported by that release cannot be restored, whatever version it claims.
        if(strippedGeneiousVersion.equals("3.5")) {
            message = "This document was created or modified by a later version of Geneious and then exported by Geneious " + version + ". Unfortunately, due to an error Geneious 3.5 has corrupted the document and it cannot be restored. ";
        }
        else if(VersionUtilities.compare(strippedGeneiousVersion, AppBuild.getVersion()) < 0) {
            // The taller panel leaves room for this case's longer message.
            height = 250;
            message = "This document inconsistently states that it was stored by a previous (" + version + ") and future version of Geneious. " +
                    "This should never happen. So that we know about the error and can fix it, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON +
                    " and send us the document. It would also be helpful if you could tell us which version(s) of Geneious you have used in what order to modify the document.";
        }
        else {
            message = "This document was created or modified in a newer version of Geneious (" + version + ") than you are currently using. You need to upgrade to version " + strippedGeneiousVersion + " or later in order to view or modify the document.";
        }
        // The preview panel is 450 wide. The height is 200, or 250 for the inconsistent-version
        // message.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, null, message, null, null, 450, height);

        // One preview instance is built per `createViewer` call and returned on every
        // `getComponent` call of that viewer.
        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        // The view needs only the annotated document's name and stored version, so it asks for no
        // internal plugin document to be loaded.
        return false;
    }
}
