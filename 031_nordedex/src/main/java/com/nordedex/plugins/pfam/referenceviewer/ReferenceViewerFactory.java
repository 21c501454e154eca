/*
 * Offers a viewer for a single document that implements HasReferences. The selection signature
 * admits one such document. createViewer pulls that document's reference list, and the viewer's
 * component wraps a ReferenceViewerPanel over the list in a scroll pane.
 */
package com.nordedex.plugins.pfam.referenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ReferenceViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Reference View";
    }

    public String getDescription() {
        return "Displays references from a Pfam domain or clan document";
    }

    public String getHelp() {
        return null;
    }

    /**
     * A minimum and maximum of 1 mean the viewer applies only when exactly one HasReferences
     * document is selected, which is what lets createViewer read documents[0] and cast it without
     * checks.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(HasReferences.class, 1, 1)};
    }

    @Override
    public DocumentViewerFactory.ViewPrecedence getPrecedence() {
        return DocumentViewerFactory.ViewPrecedence.LOW;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {

        // The list is fetched once, when the viewer is created; every call to getComponent builds
        // a new panel over this same list.
        final List references = ((HasReferences) documents[0].getDocument()).getReferences();
        return new DocumentViewer() {
            public JComponent getComponent() {
                return new JScrollPane(new ReferenceViewerPanel(references));
            }
        };
    }
}
