/*
 * Supplies the viewer shown for a single document saved by a newer version than the running build.
 * It builds a fixed preview whose message depends on the document's version string: a trimmed
 * version of "3.5" gets a corruption notice; a version older than the running build gets an
 * inconsistency notice with a taller panel; anything else asks the user to upgrade.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import javax.swing.Icon;
import javax.swing.JComponent;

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
        return "This viewer is displayed when viewing a document that was created or modified in a later version of " +
                BuildInfo.getProductName() + " than you are currently using.";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        // Requests the highest view precedence for these documents.
        return ViewPrecedence.HIGHEST;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches only a selection of exactly one DocumentFromFutureVersion.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1),
        };
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The cast assumes every matched document is an AnnotatedDocumentImplementation; the
        // signature guarantees exactly one element.
        final AnnotatedDocumentImplementation documentImplementation = (AnnotatedDocumentImplementation)annotatedDocuments[0];
        String title = documentImplementation.getName();
        Icon mainIcon = StandardIcons.document.getIcons().getIcon32();
        String version = documentImplementation.getVersionString();

        String fullExceptionMessage;
        String shortVersion = version;
        // Drops the last component only when there are at least two dots: "3.5.2" becomes "3.5",
        // while "3.5" and "7" stay unchanged because indexOf equals lastIndexOf.
        int lastIndex = shortVersion.lastIndexOf('.');
        if(shortVersion.indexOf('.') != lastIndex) {
            shortVersion = shortVersion.substring(0, lastIndex);
        }
        int desiredHeight = 200;
        // Any 3.5.x version takes this branch before the version comparison is made.
        if(shortVersion.equals("3.5")) {
            fullExceptionMessage = "This document was created or modified by a later version of Geneious and then " +
                    "exported by Geneious " + version + ". Unfortunately, due to an error Geneious 3.5 has corrupted " +
                    "the document and it cannot be restored. ";
        }else if(com.nordedex.utilities.VersionUtilities.compareVersions(shortVersion, BuildInfo.getVersion()) < 0) {
            fullExceptionMessage = "This document inconsistently states that it was stored by a previous (" + version +
                    ") and future version of Geneious. This should never happen. " +
                    "So that we know about the error and can fix it, please export the document and email it to " +
                    BuildInfo.getSupportEmailAddress() + ". It would also be helpful if " +
                    "you could tell us which version(s) of Geneious you have used in what order to modify the document.";
            desiredHeight = 250;
        } else {
            // For example, version "8.1.4" asks the user to upgrade to "8.1" or later.
            fullExceptionMessage = "This document was created or modified in a newer version of Geneious (" + version +
                    ") than you are currently using. You need to upgrade to version " + shortVersion + " or later in order to view " +
                    "or modify the document.";
        }
        // The preview is 450 pixels wide, with the height chosen above.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(
                mainIcon, title, null, fullExceptionMessage, null, null, 450, desiredHeight
        );

        // The viewer only exposes the prebuilt preview; nothing is recomputed when it is shown.
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
