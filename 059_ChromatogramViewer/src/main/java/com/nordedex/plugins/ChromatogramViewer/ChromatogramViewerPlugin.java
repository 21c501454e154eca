/*
 * Registers one document viewer that draws the chromatogram traces of a nucleotide graph sequence
 * document. The plugin supplies a single factory, and that factory's selection signature admits
 * one such document. createViewer checks that the trace data is usable and then wraps one
 * ChromatographViewer, which supplies both the on-screen Swing component and the printable.
 * Sequence selections sent to the viewer are passed on to it together with the sequence length,
 * while every other incoming message is declined.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import javax.swing.JComponent;

import org.jdom.Element;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Chromatogram Viewer";
    }

    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The upper bound is given as a bare major version number, while the lower bound above is a
     * dotted version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory factory = new DocumentViewerFactory() {

            public String getName() {
                return "Chromatogram";
            }

            public String getDescription() {
                return "Shows raw chromatogram traces with base calls marked.";
            }

            public String getHelp() {
                return "<p>Displays raw chromatogram traces with base calls marked.</p>" +
                        "<h3>Chromatogram</h3>" +
                        "<p>The chromatogram shows the traces for the four different nucleotides as produced by the sequencer. " +
                        "Ideally, peaks would occur at regular spacing and in only one trace at a time, in which case the sequencer would call the " +
                        "corresponding base at that position. However, inaccuracies in the experimental setup mean that the positions at " +
                        "which bases are called (vertical black lines) are not equally spaced and that the correct base to call may not always be obvious" +
                        " - particularly towards the end of the sequence, where sequencing quality tends to degrade.</p>" +
                        "<h3>Base Calls</h3>" +
                        "<p>The base calls at the bottom of the viewer indicates not only which base was called at each position, " +
                        "but also how reliable this decision is: The more certain the base caller was of a specific nucleotide, the larger the nucleotide symbol gets displayed.</p>";
            }

            // The two counts set both the minimum and the maximum selection size to one. This is
            // why createViewer reads only the first array entry.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                DocumentSelectionSignature signature = new DocumentSelectionSignature(
                        NucleotideGraphSequenceDocument.class, 1, 1);
                return new DocumentSelectionSignature[] { signature };
            }

            public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
                // The cast relies on the signature, which only admits
                // NucleotideGraphSequenceDocument selections.
                final NucleotideGraphSequenceDocument document = (NucleotideGraphSequenceDocument)docList[0].getDocumentOrNull();
                // All four trace channels, indices 0 through 3, must hold values and the sequence
                // must be non-empty. For example, a document with only three traces, or one of
                // length zero, fails this check.
                boolean showChromatographViewer = document.hasChromatogramValues(0) && document.hasChromatogramValues(1) &&
                        document.hasChromatogramValues(2) && document.hasChromatogramValues(3) && document.getSequenceLength() != 0;

                // Returning null means no chromatogram viewer is created for this document.
                if (!showChromatographViewer)
                    return null;

                return new DocumentViewer() {

                    // The viewer is built once, when the anonymous DocumentViewer is constructed.
                    // That same instance then backs the component, the printable and the selection
                    // updates.
                    ChromatographViewer chromatographViewer = new ChromatographViewer(document);

                    public JComponent getComponent() {
                        return this.chromatographViewer;
                    }

                    public ExtendedPrintable getExtendedPrintable() {
                        return this.chromatographViewer.getExtendedPrintable();
                    }

                    @Override
                    public DocumentViewerMessageHandler getIncomingMessageHandler() {
                        return new DocumentViewerMessageHandler() {

                            // Generic XML messages are never handled here, so false is returned
                            // for each of them.
                            public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                                return false;
                            }

                            // The incoming selection is forwarded together with the document's
                            // current sequence length. The method returns true whether or not the
                            // viewer field is set.
                            public boolean setSequenceSelection(final SequenceSelection newSelection,
                                                                String senderName) {
                                if (chromatographViewer != null)
                                    chromatographViewer.setSelection(newSelection, document.getSequenceLength());
                                return true;
                            }
                        };
                    }
                };
            }

            // Medium-low precedence ranks this viewer below higher-precedence viewers offered for
            // the same document.
            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.MEDIUM_LOW;
            }
        };

        return new DocumentViewerFactory[] { factory };
    }
}
