package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * The factory that holds a bunch of information about the viewer itself, such as its name, description and help text.
 */
final class RNAFoldViewerFactory extends DocumentViewerFactory{

    /**
     * Fixed at construction and passed to every viewer this factory creates. It picks the DNA or
     * RNA name and help text, and which sequences those viewers accept.
     */
    private final boolean isDna;

    private final String name;
    private final String help;
    private final DocumentSelectionSignature selectionSignature;

    /**
     * Construct a new viewer for either DNA or RNA
     *
     * @param dna true to create a DNA viewer, false for an RNA viewer
     */
    public RNAFoldViewerFactory(boolean dna){
        isDna = dna;
        if(isDna) {
            name = "DNA Fold";
            help = "The DNA Secondary Structure Viewer calculates a secondary structure for your DNA sequence using the " +
                    "<b>Vienna</b> tools.  Selected regions of the sequence view will be highlighted in the fold viewer.";
        }
        else {
            name = "RNA Fold";
            help = "The RNA Secondary Structure Viewer calculates a secondary structure for your RNA sequence using the " +
                    "<b>Vienna</b> tools.  Selected regions of the sequence view will be highlighted in the fold viewer.";
        }

        // Accepts one or two nucleotide sequences. RNAFoldViewer only reads the first two
        // documents and treats a second one as the partner strand.
        selectionSignature = new DocumentSelectionSignature(NucleotideSequenceDocument.class,
                                                                 1, 2);

    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{selectionSignature};
    }

    public String getHelp() {
        return help;
    }

    public String getDescription() {
        return "Vienna RNAFold";
    }

    public String getName() {
        return name;
    }

    /**
     * The viewer checks the sequence type and length again when it builds its panel, so a viewer
     * created here may still show nothing.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocument){
        return new RNAFoldViewer(annotatedDocument, isDna);
    }

    public boolean isProOnly(){
        return true;
    }
}
