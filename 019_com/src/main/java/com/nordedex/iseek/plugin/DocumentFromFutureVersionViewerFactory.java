/*
 * Supplies the placeholder viewer for a single document that was last saved by a newer program
 * version. It works out a major version from the stored version string and chooses one of three
 * explanations. The result is wrapped in a fixed-size preview component returned through an
 * anonymous DocumentViewer. Highest precedence puts this viewer first among any viewers that
 * match.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.VersionNumberUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A viewer that is displayed when some document cannot be loaded because it is a future version
 * (Specifically, was saved by a Geneious version later than the one being used to open it)
 *
 */
public class DocumentFromFutureVersionViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "This viewer is displayed when viewing a document that was created or modified in a later " +
                "version of " + Program.name() + " than you are currently using.";
    }

    /**
     * DocumentViewerManager sorts by precedence order, so HIGHEST lists this viewer ahead of the
     * others.
     */
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    /**
     * The minimum and maximum are both 1, so only a selection of exactly one
     * DocumentFromFutureVersion matches. createViewer depends on this when it reads index 0.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The cast assumes the framework passes its own AnnotatedDocumentImplementation, which is
        // the only type here that exposes the last-modifying version.
        AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation)annotatedDocuments[0];

        String title = document.getName();
        Icon iconForDocuments = StandardIcons.document.getIcons().getIcon32();
        String futureVersion = document.getGeneiousVersionThatLastModifiedThisDocument();
        String majorVersion = futureVersion;
        // Only the last dot-component is dropped, and only when the string has two or more dots.
        // "3.5.2" has dots at indices 1 and 3, so it becomes "3.5". "4.0" has one dot (indexOf
        // equals lastIndexOf), so it stays "4.0". "4" has none (both -1), so it also stays "4".
        int dotIndex = futureVersion.lastIndexOf('.');
        if(futureVersion.indexOf('.') != dotIndex) {
            majorVersion = futureVersion.substring(0, dotIndex);
        }
        // 200 pixels fits the shorter explanations. The inconsistent-version text below raises it
        // to 250.
        int height = 200;
        String explanation;
        // The version test uses the major version, so any 3.5.x export reaches this branch before
        // the version comparison runs.
        if(majorVersion.equals("3.5")) {
            //Geneious 3.5 corrupted documents from later versions when exporting them
            explanation = "This document was created or modified by a later version of Geneious and then exported by Geneious "+futureVersion+". " +
                    "Unfortunately, due to an error Geneious 3.5 has corrupted the document and it cannot be restored. ";
        }else if(VersionNumberUtilities.compare(majorVersion, Program.version()) < 0) {
            //the current version is later than the version returned by getGeneiousVersionThatLastModifiedThisDocument()
            //this should never happen, so ask the user to report it
            height = 250;
            // This branch is reached when the stored major version compares below the running
            // program's version.
            explanation = "This document inconsistently states that it was stored by a previous (" + futureVersion +
                    ") and future version of Geneious. This should never happen. So that we know about the error " +
                    "and can fix it, please export the document and email it to " + Program.errorEmail() + ". " +
                    "It would also be helpful if you could tell us which version(s) of Geneious you have used in " +
                    "what order to modify the document.";
        } else {
            // The upgrade target shown is the major version, not the full string. "5.1.3" asks for
            // "5.1 or later".
            explanation = "This document was created or modified in a newer version of Geneious ("+futureVersion+") than you are currently using. " +
                    "You need to upgrade to version "+majorVersion+" or later in order to view or modify the document.";
        }

        // The preview is fixed at 450 pixels wide. It has a title and explanation but no subtitle
        // and no extra components.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(iconForDocuments, title, null, explanation, null, null, 450, height);
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    /**
     * Returns false for internal plugin document loading; the viewer only uses the name and
     * version from the annotated wrapper.
     */
    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
