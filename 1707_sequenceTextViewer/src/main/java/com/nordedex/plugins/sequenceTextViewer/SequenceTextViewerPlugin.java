/*
 * Registers a plugin offering a text viewer for a single nucleotide sequence, amino acid sequence
 * or alignment. The host gets the viewer factory from getDocumentViewerFactories. That factory
 * matches a selection against SIGNATURES and hands the chosen documents to the static
 * createViewer, which wraps them in a SequenceTextViewer. The same static entry points can also be
 * called directly with either annotated or plain sequence documents.
 */
package com.nordedex.plugins.sequenceTextViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public final class SequenceTextViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * The two numeric arguments are the minimum and maximum document counts, so each signature
     * accepts a selection of exactly one document of that class.
     */
    final static DocumentSelectionSignature nucleotideSignature = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1);
    final static DocumentSelectionSignature aminoAcidSignature = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, 1);
    final static DocumentSelectionSignature alignmentSignature = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
    /**
     * The factory returns this one shared array on every call, so any caller that edits its
     * elements changes what every later selection is matched against.
     */
    final static DocumentSelectionSignature [] SIGNATURES = new DocumentSelectionSignature[] {nucleotideSignature, aminoAcidSignature, alignmentSignature};

    final static String NAME = "Sequence Text View";
    private static final String DESCRIPTION ="Provides a text view of sequences and alignments.";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() { return 4; }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public DocumentViewerFactory [] getDocumentViewerFactories() {
        DocumentViewerFactory factory = new DocumentViewerFactory() {
            public String getName() {
                return SequenceTextViewerPlugin.NAME;
            }

            public String getDescription() {
                return SequenceTextViewerPlugin.DESCRIPTION;
            }

            // Help text reuses the description string, so changing DESCRIPTION changes both.
            public String getHelp() {
                return SequenceTextViewerPlugin.DESCRIPTION;
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return SIGNATURES;
            }

            // Forwards to the AnnotatedPluginDocument overload, whose varargs parameter takes the
            // host's array unchanged.
            public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
                return SequenceTextViewerPlugin.createViewer(docList);
            }

            @Override
            public ViewPrecedence getPrecedence() {
                // LOW asks the host to rank this viewer below other viewers offered for the same
                // document.
                return ViewPrecedence.LOW;
            }
        };
        return new DocumentViewerFactory[] {factory};
    }

    public static DocumentViewer createViewer(AnnotatedPluginDocument ... documents) {
        return new SequenceTextViewer(documents);
    }

    /**
     * Overload for callers holding SequenceDocument objects rather than annotated wrappers.
     */
    public static DocumentViewer createViewer(SequenceDocument ... documents) {
        return new SequenceTextViewer(documents);
    }


}
