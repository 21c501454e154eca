/*
 * Registers a plugin that contributes a single document viewer factory, offered only when exactly
 * one nucleotide graph sequence document is selected. When the host asks for a viewer, the factory
 * builds one ChromatographViewer panel from that document. The returned viewer hands that same
 * panel instance out both as its on-screen component and, through the panel's own printable, for
 * printing. The remaining methods return fixed names, description, help text, version bounds and
 * precedence to the host.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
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
        return "4.6.5";
    }

    /**
     * The minimum API version is given as a string, while the maximum is given only as a major
     * number, so any 4.x API from 4.6 upward falls within the pair.
     */
    public String getMinimumApiVersion() {
        return "4.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory viewerFactory = new DocumentViewerFactory() {
            public String getName() {
                return "Chromatogram";
            }

            public String getDescription() {
                return "Displays a chromatogram with sequence logos for chromatogram documents.";
            }

            public String getHelp() {
                // The help text is HTML. It explains the four-trace chromatogram, the vertical
                // lines at called bases and how logo letter size reflects call confidence.
                return "<p>Displays a chromatogram along with the nucleotide sequence in the form of a sequence logo.</p><h3>Chromatogram</h3>" +
                        "<p>The chromatogram shows the traces for the four different nucleotides as produced by the sequencer. " +
                        "Ideally, peaks would occur at regular spacing and in only one trace at a time, in which case the sequencer would call the corresponding base at that position. " +
                        "However, inaccuracies in the experimental setup mean that the positions at which bases are called (vertical black lines) are not equally spaced and that the correct base to call may not always be obvious - " +
                        "particularly towards the end of the sequence, where sequencing quality tends to degrade.</p>" +
                        "<h3>Sequence Logo</h3>" +
                "<p>The sequence logo graph at the bottom of the viewer indicates not only which base was called at each " +
                        "position, but also how reliable this decision is: The more certain we are of a specific nucleotide, the larger the nucleotide symbol gets " +
                        "displayed. This reliability information is also saved by the sequencer, which stored it in the file from which you have imported this chromatogram document.</p>";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // With a minimum and maximum count of 1, the viewer is offered only for a single
                // selected document of this type. That is why createViewer reads only
                // documents[0].
                DocumentSelectionSignature signature = new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1);
                return new DocumentSelectionSignature[]{signature};
            }

            public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
                return new DocumentViewer() {
                    // This field initialiser runs once, when the anonymous viewer is created. The
                    // cast relies on the selection signature above having limited the input to
                    // this document type.
                    ChromatographViewer viewer = new ChromatographViewer((NucleotideGraphSequenceDocument)documents[0].getDocumentOrNull());
                    public JComponent getComponent() {
                        return viewer;
                    }

                    // Printing is delegated to the same panel instance that is displayed, so the
                    // printed output reflects the current on-screen scale and option settings.
                    public ExtendedPrintable getExtendedPrintable() {
                        return viewer.getExtendedPrintable();
                    }
                };
            }

            public ViewPrecedence getPrecedence() {
                // Returns LOW precedence, the lowest of the precedence levels this factory could
                // report.
                return ViewPrecedence.LOW;
            }

            @Override
            public boolean isProOnly()
            {
                return true;
            }
        };
        return new DocumentViewerFactory[]{viewerFactory};
    }

}
