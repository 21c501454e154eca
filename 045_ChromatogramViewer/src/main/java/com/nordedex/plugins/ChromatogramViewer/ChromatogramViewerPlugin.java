/*
 * Registers a plugin that contributes one document viewer for nucleotide sequence documents that
 * carry chromatogram traces. The plugin returns a single factory that accepts a selection of that
 * document type. For each selection, it builds a ChromatographViewer only when all four trace
 * channels hold values and the sequence is non-empty; otherwise it returns null and offers no
 * view. Selection changes sent from other viewers are forwarded to the chromatogram view, while
 * all other incoming messages are declined.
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

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Chromatogram Viewer";
    }

    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The maximum is given as a bare major number, which matches the major part of the minimum
     * version string "4.202004".
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The anonymous factory captures nothing from the plugin, so every viewer it creates
        // depends only on the documents handed to createViewer.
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
                        "<p>The chromatogram shows the traces for the four different nucleotides as produced by the sequencer. Ideally, peaks would occur at regular spacing and in only one trace at a time, in which case the sequencer would call the corresponding base at that position. " +
                        "However, inaccuracies in the experimental setup mean that the positions at which bases are called (vertical black lines) are not equally spaced and that the correct base to call may not always be obvious -" +
                        " particularly towards the end of the sequence, where sequencing quality tends to degrade.</p>" +
                        "<h3>Base Calls</h3>" +
                        "<p>The base calls at the bottom of the viewer indicates not only which base was called at each position, but also how reliable this decision is: " +
                        "The more certain the base caller was of a specific nucleotide, the larger the nucleotide symbol gets displayed.</p>";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // createViewer reads only virtualDoc[0] and casts it to this class, so it depends
                // on the selection meeting this signature.
                DocumentSelectionSignature signature = new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1);
                return new DocumentSelectionSignature[]{signature};
            }

            public DocumentViewer createViewer(final AnnotatedPluginDocument[] virtualDoc) {
                final NucleotideGraphSequenceDocument document = (NucleotideGraphSequenceDocument) virtualDoc[0].getDocumentOrNull();
                // Only offer the viewer when all four traces exist and the sequence is not empty
                if (document.hasChromatogramValues(0) && document.hasChromatogramValues(1) && document.hasChromatogramValues(2) && document.hasChromatogramValues(3) && document.getSequenceLength() != 0) {
                    return new DocumentViewer() {

                        // The view is built once, when the DocumentViewer is constructed, so
                        // getComponent, printing and selection updates all share the same
                        // instance.
                        ChromatographViewer viewer = new ChromatographViewer(document);

                        public JComponent getComponent() {
                            return viewer;
                        }

                        public ExtendedPrintable getExtendedPrintable() {
                            // Printing is delegated to the chromatogram component rather than
                            // implemented here.
                            return viewer.getExtendedPrintable();
                        }

                        public DocumentViewerMessageHandler getIncomingMessageHandler() {
                            // A new handler is created on each call; it keeps no state of its own
                            // and reaches the view through the enclosing viewer field.
                            return new DocumentViewerMessageHandler() {
                                public boolean handleMessage(Element messageFromOther, String factoryName, boolean messageWasClickedUpon) {
                                    // Returning false reports that generic messages from other
                                    // viewers are not acted on here.
                                    return false;
                                }

                                public boolean setSequenceSelection(SequenceSelection newSelection, String factoryId) {
                                    if (viewer != null) {
                                        // The document's sequence length travels with each
                                        // selection, so the view receives the full length
                                        // alongside the selected range.
                                        viewer.setSelection(newSelection, document.getSequenceLength());
                                    }
                                    // True is returned whether or not the selection was applied.
                                    return true;
                                }
                            };
                        }

                    };
                }
                else{
                    // No viewer is offered when any of the four traces lacks values or the
                    // sequence is empty; for example, a document with only three traces gets null
                    // here.
                    return null;
                }
            }

            public ViewPrecedence getPrecedence() {
                // MEDIUM_LOW ranks this viewer below higher-precedence views when several viewers
                // accept the same document.
                return ViewPrecedence.MEDIUM_LOW;
            }
        };

        return new DocumentViewerFactory[]{factory};
    }
}
