/*
 * Supplies the viewer shown for a single document whose stored version is newer than the running
 * application. createViewer reads the stored version string, trims it to its first two
 * dot-separated parts, and picks one of three messages. It uses a fixed corrupted-document text
 * for 3.5, an inconsistency text when the trimmed version compares lower than the current one, and
 * otherwise an upgrade notice. The message is wrapped in a preview panel, which an anonymous
 * viewer returns.
 */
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
        return "This viewer is displayed when viewing a document that was created or modified in a later version of "+ ApplicationInfo.getApplicationName() + " than you are currently using.";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }



    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
       // Both counts are 1, so this viewer matches a selection of exactly one such document, which
       // is why createViewer reads only document[0].
       return new DocumentSelectionSignature[]{new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1)};
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] document) {
        // The cast is needed to reach getStoredVersion; a document of another
        // AnnotatedPluginDocument implementation would throw ClassCastException here.
        final AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation) document[0];
        String docName = doc.getName();
        Icon docIcon = StandardIcons.document.getIcons().getIcon32();
        String originalVersionString = doc.getStoredVersion();
        String version = originalVersionString;
        // Trace: "3.5.2" has its first period at 1 and its last at 4, so it becomes "3.5"; "3.5"
        // has equal indexes and is kept; a string with no period gives -1 for both and is left
        // unchanged.
        int firstPeriod = version.indexOf('.');
        int lastPeriod = version.lastIndexOf('.');
        if(firstPeriod != lastPeriod) {
            version = version.substring(0, lastPeriod);
        }

        // The default height of 200 is raised to 250 only for the longer inconsistency text below.
        int height = 200;
        String text = null;
        // A trimmed version of 3.5 gets the corrupted-document text without any comparison against
        // the running version.
        if(version.equals("3.5")) {
            text = "This document was created or modified by a later version of Geneious and then exported by Geneious "+originalVersionString+"." +
                    " Unfortunately, due to an error Geneious 3.5 has corrupted the document and it cannot be restored. ";
        } else {
            String currentVersion = ApplicationInfo.getVersion();
            // A negative result gets the inconsistency text; zero or positive gets the upgrade
            // text, which names the trimmed version as the minimum to install.
            int compare = com.nordedex.utilities.VersionUtilities.compareVersions(version, currentVersion);
            if(compare < 0) {
                text = "This document inconsistently states that it was stored by a previous (";
                text += originalVersionString +") and future version of Geneious. This should never happen. " ;
                text += "So that we know about the error and can fix it, please export the document and email it to "+ ApplicationInfo.getSupportEmail() +". It would also be helpful if ";
                text += "you could tell us which version(s) of Geneious you have used in what order to modify the document.";
                height = 250;
            } else {
                text = "This document was created or modified in a newer version of Geneious (";
                text += originalVersionString +") than you are currently using. You need to upgrade to version " + version +" or later in order to view or modify the document.";
            }
        }
        // The preview is built once, and the returned viewer hands back this same instance on
        // every getComponent call.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(docIcon, docName, null, text, null, null, 450, height);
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
