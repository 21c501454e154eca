/*
 * Declares a plugin that contributes one document viewer factory, which offers a
 * ChromatogramViewer only when the selection is a single document whose class passes two type
 * checks.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Chromatogram Viewer";
    }

    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "5.5.7";
    }

    public String getMinimumApiVersion() {
        return "4.57";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory factory = new SequenceListViewerFactory() {

            // Ignores the selection and returns a new viewer on each call.
            public DocumentViewer createViewer(AnnotatedPluginDocument[] selectedDocuments) {
                return new ChromatogramViewer();
            }

            // Only a single nucleotide document whose class is compatible with chromatogram documents
            public boolean canCreateViewer(AnnotatedPluginDocument[] selectedDocuments) {
                // An empty selection or more than one document gets no viewer.
                if (selectedDocuments.length != 1) {
                    return false;
                }
                AnnotatedPluginDocument apd = selectedDocuments[0];
                Class documentClass = apd.getDocumentClass();
                // The document class must be a nucleotide sequence type and also the chromatogram
                // document class or one of its supertypes, so a class from an unrelated branch of
                // nucleotide types is rejected.
                return NucleotideSequenceDocument.class.isAssignableFrom(documentClass)
                        && documentClass.isAssignableFrom(ChromatogramUtilities.getDocumentClass());
            }
        };

        // The plugin exposes exactly this one factory.
        return new DocumentViewerFactory[] {factory};
    }
}
