/*
 * Adds a chromatogram viewer to the host application by supplying one viewer factory. The factory
 * accepts a selection of exactly one nucleotide graph sequence document. It builds a viewer only
 * when that document has all four trace channels and a non-empty sequence. Each viewer wraps one
 * ChromatographViewer built from the document and hands it out as both the display component and
 * the print source. It also forwards sequence selections from other viewers to it and ignores all
 * other messages.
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
    /**
     * @return the name of the plugin
     */
    public String getName() {
        return "Chromatogram Viewer";
    }

    /**
     * @return a short description of the plugin
     */
    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    /**
     * @return a version string
     */
    public String getVersion() {
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Returns a fresh array holding one anonymous factory on each call; the factory has no fields
     * of its own, so separate instances share no state.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new DocumentViewerFactory() {
                    public String getName() {
                        return "Chromatogram";
                    }

                    public String getDescription() {
                        return "Shows raw chromatogram traces with base calls marked.";
                    }

                    // HTML fragment shown as help text; it explains that vertical lines mark
                    // called base positions and that symbol size grows with the base caller's
                    // certainty.
                    public String getHelp() {
                        return
                                "<p>Displays raw chromatogram traces with base calls marked.</p>" +
                                "<h3>Chromatogram</h3>" +
                                "<p>The chromatogram shows the traces for the four different nucleotides as produced by the sequencer. Ideally, peaks would occur at regular spacing " +
                                "and in only one trace at a time, in which case the sequencer would call the corresponding base at that position. However, inaccuracies in the experimental setup " +
                                "mean that the positions at which bases are called (vertical black lines) are not equally spaced and that the correct base to call may not always be obvious - " +
                                "particularly towards the end of the sequence, where sequencing quality tends to degrade.</p>" +
                                "<h3>Base Calls</h3>" +
                                "<p>The base calls at the bottom of the viewer indicates not only which base was called at each position, but also how reliable this decision is: " +
                                "The more certain the base caller was of a specific nucleotide, the larger the nucleotide symbol gets displayed.</p>";
                    }

                    // A minimum and maximum of 1 mean the factory is offered only when exactly one
                    // document of the graph sequence type is selected.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1)
                        };
                    }

                    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docs) {
                        // The signature admits a single document, so docs[0] is the only entry,
                        // and the cast relies on the class named in that signature.
                        final NucleotideGraphSequenceDocument document = (NucleotideGraphSequenceDocument)docs[0].getDocumentOrNull();

                        // Indices 0 to 3 are the four trace channels checked one by one; a missing
                        // channel or a zero-length sequence makes createViewer return null, so no
                        // viewer is built for that document.
                        if(!document.hasChromatogramValues(0) || !document.hasChromatogramValues(1) || !document.hasChromatogramValues(2) || !document.hasChromatogramValues(3) ||
                                document.getSequenceLength()==0) {
                            return null;
                        }

                        return new DocumentViewer() {
                            // Assigned once by the instance initializer below and never reassigned
                            // afterwards.
                            ChromatographViewer chromatographViewer;

                            public JComponent getComponent() {
                                return chromatographViewer;
                            }

                            public ExtendedPrintable getExtendedPrintable() {
                                return chromatographViewer.getExtendedPrintable();
                            }

                            {
                                // This instance initializer runs while the anonymous viewer is
                                // constructed inside createViewer, so the component exists before
                                // getComponent or getExtendedPrintable can be called on the
                                // returned viewer.
                                chromatographViewer =  new ChromatographViewer(document);
                            }

                            // A new handler is built on each call; every handler captures the same
                            // enclosing viewer, so all of them drive the same chromatogram.
                            public DocumentViewerMessageHandler getIncomingMessageHandler() {
                                return new DocumentViewerMessageHandler() {
                                    public boolean handleMessage(Element message, String senderID, boolean senderChanged) {
                                        // Returning false reports that generic messages are not
                                        // handled by this viewer.
                                        return false;
                                    }

                                    /**
                                     * Passes the new selection on to the chromatogram.
                                     *
                                     * @param newSelection   the selection to show
                                     * @param sourceViewerID the name of the sending viewer
                                     * @return always true
                                     */
                                    public boolean setSequenceSelection(SequenceSelection newSelection, String sourceViewerID) {
                                        if(chromatographViewer!=null) {
                                            // The document's full sequence length is passed along
                                            // with the selection, read from the document captured
                                            // when the viewer was created.
                                            chromatographViewer.setSelection(newSelection, document.getSequenceLength());
                                        }
                                        // True is returned even when the chromatogram field is
                                        // null, so the sender always sees the selection as
                                        // accepted.
                                        return true;
                                    }
                                };
                            }
                        };
                    }

                    // Fixed precedence returned for every document, independent of its content or
                    // length.
                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.MEDIUM_LOW;
                    }
                }
        };
    }
}
