/*
 * Registers a plugin that contributes a single viewer for documents carrying chromatogram traces.
 * The plugin exposes one factory. For each selection of one nucleotide graph sequence, that
 * factory checks that four chromatogram traces and a non-empty sequence are present, then wraps a
 * ChromatographViewer for that document. The viewer's printable output comes from that same
 * component. Incoming sequence-selection messages are forwarded to it along with the sequence
 * length, and all other messages are declined.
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

    /**
     * Get the version of this plugin.
     *
     * @return the version of this plugin (string to be formated in the #.#.# format).
     */
    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * Returns the minimum API version needed to run this plugin.
     *
     * @return the oldest Geneious API that this plugin will run in.
     */
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * The most late published API version with which this plugin would like to interact with.
     *
     * @return the maximum API version.
     */
    @Override
    public int getMaximumApiVersion() {
        // Given as a bare major number, which matches the leading 4 of the minimum API string
        // above.
        return 4;
    }


    /**
     * A fresh anonymous factory is built on every call and returned as the only element of the
     * array.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory findFactory = new DocumentViewerFactory() {
            public String getName() {
                return "Chromatogram";
            }

            public String getDescription() {
                return "Shows raw chromatogram traces with base calls marked.";
            }

            public String getHelp() {
                // HTML help text shown for the viewer, concatenated into one string.
                return "<p>Displays raw chromatogram traces with base calls marked.</p>" +
                        "<h3>Chromatogram</h3>" +
                        "<p>The chromatogram shows the traces for the four different nucleotides as produced by the " +
                        "sequencer. Ideally, peaks would occur at regular spacing and in only one trace at a time, in which " +
                        "case the sequencer would call the corresponding base at that position. However, inaccuracies in " +
                        "the experimental setup mean that the positions at which bases are called (vertical black lines) " +
                        "are not equally spaced and that the correct base to call may not always be obvious - particularly " +
                        "towards the end of the sequence, where sequencing quality tends to degrade.</p>" +
                        "<h3>Base Calls</h3>" +
                        "<p>The base calls at the bottom of the viewer indicates not only which base was called at each " +
                        "position, but also how reliable this decision is: The more certain the base caller was of a " +
                        "specific nucleotide, the larger the nucleotide symbol gets displayed.</p>";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Both count bounds are 1, so the factory is offered only one document at a time;
                // createViewer reads just docList[0] on that basis.
                DocumentSelectionSignature sig = new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class,
                        1, 1);
                return new DocumentSelectionSignature[]{sig};
            }

            public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
                // The wrapped document is unwrapped and cast to the graph type named in the
                // selection signature, and it is captured by the anonymous viewer classes below.
                final NucleotideGraphSequenceDocument sequenceDocument = (NucleotideGraphSequenceDocument) docList[0].getDocumentOrNull();
                // Only documents with all four traces and a non-empty sequence can be shown
                if (!sequenceDocument.hasChromatogramValues(0) || !sequenceDocument.hasChromatogramValues(1) ||
                        !sequenceDocument.hasChromatogramValues(2) || !sequenceDocument.hasChromatogramValues(3) ||
                        sequenceDocument.getSequenceLength() == 0) {
                    // Returning null means no viewer is created for this document. For example, a
                    // sequence with only three trace channels, or with length zero, gets no
                    // chromatogram view.
                    return null;
                }
                return new DocumentViewer() {
                    // The Swing component is built once per viewer instance and reused by
                    // getComponent, printing and selection handling.
                    ChromatographViewer chromatographViewer = new ChromatographViewer(sequenceDocument);

                    public JComponent getComponent() {
                        return chromatographViewer;
                    }

                    public ExtendedPrintable getExtendedPrintable() {
                        return chromatographViewer.getExtendedPrintable();
                    }

                    public DocumentViewerMessageHandler getIncomingMessageHandler() {
                        // A new handler object is returned on each call, but every handler shares
                        // the same chromatographViewer and sequenceDocument.
                        return new DocumentViewerMessageHandler() {
                            public boolean handleMessage(Element message, String sender, boolean fromMultipleViewers) {
                                // No custom message is consumed; returning false reports that this
                                // viewer did not handle it.
                                return false;
                            }

                            public boolean setSequenceSelection(SequenceSelection selection, String sender) {
                                if (chromatographViewer != null) {
                                    // The sequence length is read from the document at each call
                                    // and passed along with the selection.
                                    chromatographViewer.setSelection(selection, sequenceDocument.getSequenceLength());
                                }
                                // True is returned whether or not the forwarding above ran, so the
                                // selection always counts as handled.
                                return true;
                            }
                        };
                    }
                };
            }

            public DocumentViewerFactory.ViewPrecedence getPrecedence() {
                // Sets how this chromatogram view ranks against other viewers offered for the same
                // document.
                return ViewPrecedence.MEDIUM_LOW;
            }
        };
        return new DocumentViewerFactory[]{findFactory};
    }
}
