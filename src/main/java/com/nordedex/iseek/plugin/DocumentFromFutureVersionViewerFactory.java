package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.VersionNumberUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A viewer factory for documents that were stored by a later version of Geneious than the one running.
 *
 */
public class DocumentFromFutureVersionViewerFactory extends DocumentViewerFactory {
    /**
     * Returns the name of this viewer factory, which will normally be used in the GUI to represent this viewer
     */
    @Override
    public String getName() {
        return "Unloadable Document";
    }

    /**
     * returns a description of this viewer factory for use in the GUI
     */
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return "This viewer is displayed when viewing a document that was created or modified in a later version of " +
                ApplicationInfo.getProductName() + " than you are currently using.";
    }

    /**
     * Returns the precedence of this viewer
     * 
     * @return the precedence of this viewer
     */
    @Override
    public ViewPrecedence getPrecedence() {
        // Highest precedence so this explanation replaces any other viewer that might claim the
        // unloadable document.
        return ViewPrecedence.HIGHEST;
    }

    /**
     * Returns all the selection signatures for this viewer.
     *
     * @return the signature for this factory
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches exactly one document of this type; multi-document selections never reach
        // createViewer.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1)
        };
    }

    /**
     * Creates a viewer for a group of documents which <i>match</i> this viewer factory, based on
     * whether the {@link #getSelectionSignatures()} match the array of the documents.
     *
     * @param annotatedDocuments the selection of documents which this factory has already agreed to display
     * @return the viewer itself
     */
    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // Safe to index 0 because the signature guarantees exactly one document.
        AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation) annotatedDocuments[0];
        String name = doc.getName();
        Icon icon = StandardIcons.document.getIcons().getIcon32();
        String fullVersion = doc.getGeneiousVersion();
        String shortVersion = fullVersion;
        // Despite the name this is the last dot; if it differs from the first, the final component
        // is dropped, so "4.1.2" becomes "4.1" while "4.1" stays unchanged.
        int firstDot = shortVersion.lastIndexOf('.');
        if (shortVersion.indexOf('.') != firstDot) {
            shortVersion = shortVersion.substring(0, firstDot);
        }
        int height = 200;
        String message;
        // Documents reporting version 3.5 get their own message saying they cannot be restored.
        if (shortVersion.equals("3.5")) {
            message = "This document was created or modified by a later version of " +
                "Geneious and then exported by Geneious " + fullVersion + "." +
                " Unfortunately, due to an error Geneious 3.5 has corrupted the document and it cannot be restored. ";
        } else if (VersionNumberUtilities.compare(shortVersion, ApplicationInfo.getVersion()) < 0) {
            height = 250;
            message = "This document inconsistently states that it was stored by a previous ("+fullVersion+") and future version of Geneious. " +
                "This should never happen. " +
                "So that we know about the error and can fix it, please export the document and email it to " +
                ApplicationInfo.getSupportEmail() + ". " +
                "It would also be helpful if you could tell us which version(s) of Geneious you have used in what order " +
                "to modify the document.";
        } else {
            // Normal case: the user is told to upgrade to at least the shortened version.
            message = "This document was created or modified in a newer version of " +
                "Geneious (" + fullVersion + ") than you are currently using." +
                " You need to upgrade to version " + shortVersion
                +" or later in order to view or modify the document.";
        }

        final SpecialDocumentPreview preview = new SpecialDocumentPreview(
            icon, name, null, message, null, null, 450, height);

        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        // The viewer only reads the name and stored version, so the document contents are not
        // loaded.
        return false;
    }


}
