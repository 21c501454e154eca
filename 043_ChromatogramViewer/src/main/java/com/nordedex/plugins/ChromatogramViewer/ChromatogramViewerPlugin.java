/*
 * Registers a plugin that supplies one document viewer factory, which turns a single nucleotide
 * graph document into a chromatogram view. The factory checks that the document has all four trace
 * channels and at least one base. It then wraps a ChromatographViewer in an anonymous
 * DocumentViewer that returns the panel for display, hands out the panel's printable, and passes
 * selection changes from other viewers into the panel.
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


    @Override
    public String getName() {
        return "Chromatogram Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "11.1.5";
    }

    @Override
     public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A fresh factory array is built on each call, and it holds only the chromatogram factory.
        return new DocumentViewerFactory[]{new ChromatogramViewerFactory()};
    }


    @SuppressWarnings({"ClassNameSameAsAncestorName"})
    private class ChromatogramViewerFactory extends DocumentViewerFactory {

        public String getName() {
            return "Chromatogram";
        }

        public String getDescription() {
            return "Shows raw chromatogram traces with base calls marked.";
        }

        @Override
        public String getHelp() {
            return
                    "<p>Displays raw chromatogram traces with base calls marked.</p>" +
                    "<h3>Chromatogram</h3>" +
                    "<p>The chromatogram shows the traces for the four different nucleotides as produced by the sequencer. " +
                    "Ideally, peaks would occur at regular spacing and in only one trace at a time, in which case the sequencer would call the corresponding base at that position. " +
                    "However, inaccuracies in the experimental setup mean that the positions at which bases are called (vertical black lines) are not equally spaced and that the correct base to call may not always be obvious - particularly towards the end of the sequence, where sequencing quality tends to degrade.</p>" +
                    "<h3>Base Calls</h3>" +
                    "<p>The base calls at the bottom of the viewer indicates not only which base was called at each position, but also how reliable this decision is: The more certain the base caller was of a specific nucleotide, the larger the nucleotide symbol gets displayed.</p>";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Both bounds are 1, which matches createViewer reading only docList[0].
            DocumentSelectionSignature signature = new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1);

            return new DocumentSelectionSignature[]{signature};
        }


        public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
            // The document is cast straight to NucleotideGraphSequenceDocument, relying on the
            // selection signature to have limited input to that type.
            final NucleotideGraphSequenceDocument documentOrNull = (NucleotideGraphSequenceDocument) docList[0].getDocumentOrNull();
            // all four traces and at least one base are needed to draw the chromatogram
            if (!documentOrNull.hasChromatogramValues(0) || !documentOrNull.hasChromatogramValues(1) || !documentOrNull.hasChromatogramValues(2) || !documentOrNull.hasChromatogramValues(3) ||
                    documentOrNull.getSequenceLength() == 0) {
                // Returning null instead of a viewer means the chromatogram is not drawn for
                // documents lacking any trace channel 0 to 3 or having zero length.
                return null;
            }

            // Each createViewer call builds one ChromatographViewer, which this wrapper then
            // reuses for its component, its printable and its selection updates.
            return new DocumentViewer() {
                final ChromatographViewer chromatographViewer = new ChromatographViewer(documentOrNull);

                public JComponent getComponent() {
                    return chromatographViewer;
                }

                public ExtendedPrintable getExtendedPrintable() {
                    return chromatographViewer.getExtendedPrintable();
                }

                public DocumentViewerMessageHandler getIncomingMessageHandler() {
                    // A new handler object is made on every call, but every handler writes to the
                    // same chromatographViewer.
                    return new DocumentViewerMessageHandler() {
                        public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                            // XML messages are not acted on, and returning false reports them as
                            // unhandled.
                            return false;
                        }

                        // The document length is passed along so the panel can size and clamp its
                        // per-base selection array, and true is returned whether or not anything
                        // was marked.
                        public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
                            if (chromatographViewer != null) {
                                chromatographViewer.setSelection(newSelection, documentOrNull.getSequenceLength());
                            }
                            return true;
                        }
                    };
                }
            };
        }


        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.MEDIUM_LOW;
        }
    }
}
