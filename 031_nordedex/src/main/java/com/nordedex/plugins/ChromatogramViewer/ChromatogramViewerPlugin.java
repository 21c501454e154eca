/*
 * Registers a Geneious plugin that contributes one document viewer factory for chromatogram
 * documents. The factory offers its viewer only for a selection matching its
 * NucleotideGraphSequenceDocument signature. It wraps the first selected document in a
 * ChromatographViewer panel and hands that panel out both as the on-screen component and, through
 * its ExtendedPrintable, for printing. The other methods return fixed names, descriptions,
 * versions and a low viewer precedence.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory.ViewPrecedence;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;

import javax.swing.JComponent;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Chromatogram Viewer";
    }

    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory factory = new DocumentViewerFactory() {

            public String getName() {
                return "Chromatogram";
            }

            public String getDescription() {
                return "Displays a chromatogram with sequence logos for chromatogram documents.";
            }

            public String getHelp() {
                return "";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Both bounds are 1, so the signature matches a selection of exactly one
                // NucleotideGraphSequenceDocument.
                DocumentSelectionSignature signature = new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1);
                return new DocumentSelectionSignature[]{signature};
            }

            // Relies on the selection signature for its input: documents[0] must exist and hold a
            // NucleotideGraphSequenceDocument, or the index or the cast in the initializer throws.
            public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
                return new DocumentViewer() {
                    public ChromatographViewer viewer;
                    {
                        // The instance initializer builds the panel once per viewer, so
                        // getComponent and getExtendedPrintable always refer to the same
                        // ChromatographViewer.
                        viewer = new ChromatographViewer((NucleotideGraphSequenceDocument)documents[0].getDocument());
                    }

                    public JComponent getComponent() {
                        return viewer;
                    }

                    public ExtendedPrintable getExtendedPrintable() {
                        return viewer.getExtendedPrintable();
                    }
                };
            }

            /**
             * @return the precedence applied to this viewer when searching for the best viewer for a document
             */
            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.LOW;
            }
        };
        return new DocumentViewerFactory[]{factory};
    }
}
