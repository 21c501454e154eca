/*
 * Registers the text viewer with the host as a single viewer factory, supplying its name,
 * description, version range and the document kinds it accepts. The host reads the factory's
 * selection signatures and, for a matching selection, calls createViewer. That call passes the
 * documents to the static helper that builds a SequenceTextViewer. The second static helper builds
 * a viewer straight from sequence documents and skips the step that unpacks alignments.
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
     * Each signature pairs one accepted document class (nucleotide sequence, amino acid sequence
     * or alignment) with the arguments 1 and 1. The array of all three is what the factory
     * reports.
     */
    static final DocumentSelectionSignature nucleotideSignature = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1);
    static final DocumentSelectionSignature aminoAcidSignature = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, 1);
    static final DocumentSelectionSignature alignmentSignature = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
    static final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{ nucleotideSignature, aminoAcidSignature, alignmentSignature };

    /**
     * The plugin and its factory share this name, so both report the same one.
     */
    static final String viewerName = "Sequence Text View";
    private static final String viewerDescription = "Provides a text view of sequences and alignments.";


    public String getName() {
        return viewerName;
    }

    public String getDescription() {
        return viewerDescription;
    }



    public String getVersion() {
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * Each call builds a new factory and array. The factory holds no state of its own and reads
     * only the shared static fields.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        final DocumentViewerFactory factory1 = new DocumentViewerFactory() {
            public String getName() {
                return viewerName;
            }

            public String getDescription() {
                return viewerDescription;
            }

            // The help text reuses the description string.
            public String getHelp() {
                return viewerDescription;
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
                return createViewerForDocuments(docList);
            }

            @Override
            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.LOW;
            }
        };

        final DocumentViewerFactory[] toReturn = new DocumentViewerFactory[1];
        toReturn[0] = factory1;
        return toReturn;
    }

    public static DocumentViewer createViewerForDocuments(AnnotatedPluginDocument... annotatedDocuments) {
        return new SequenceTextViewer(annotatedDocuments);
    }
    /**
     * Takes sequences directly, so alignment documents are not expanded on this path.
     */
    public static DocumentViewer createViewerForSequences(SequenceDocument... sequenceDocuments) {
        return new SequenceTextViewer(sequenceDocuments);
    }
}
