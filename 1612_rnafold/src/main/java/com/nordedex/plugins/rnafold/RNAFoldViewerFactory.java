/*
 * Defines a viewer kind for one nucleotide sequence document, in a DNA or an RNA flavour chosen at
 * construction. That flag picks the name and help text and is passed, together with the working
 * directory and config file, to each RNAFoldViewer that createViewer makes.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.io.File;

final class RNAFoldViewerFactory extends DocumentViewerFactory {
    private final boolean dnaMode;
    private final String name;
    private final String help;
    private final DocumentSelectionSignature selectionSignature;
    File workingDir;
    File configFile;

    /**
     * The dna flag sets both the displayed name and the mode each viewer is built in.
     */
    public RNAFoldViewerFactory(boolean dna, File workingDir, File configFile) {
        this.dnaMode = dna;
        this.workingDir = workingDir;
        this.configFile = configFile;
        if (dna) {
            name = "DNA Fold";
            help = "The DNA Secondary Structure Viewer calculates a secondary structure for your DNA sequence using the <b>Vienna</b> tools.  " +
                    "Selected regions of the sequence view will be highlighted in the fold viewer.";

        } else {
            name = "RNA Fold";
            help = "The RNA Secondary Structure Viewer calculates a secondary structure for your RNA sequence using the <b>Vienna</b> tools.  " +
                    "Selected regions of the sequence view will be highlighted in the fold viewer.";
        }
        // The two 1 arguments bound the selection to a single document, matching createViewer's
        // use of index 0.
        selectionSignature =
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1);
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
     * Only the first document is used; a sequence whose alphabet or length doesn't suit the mode
     * is turned away later, when buildView returns null.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        return new RNAFoldViewer(annotatedDocuments[0], dnaMode, workingDir, configFile);
    }

    /**
     * Reports the viewer as available only in the pro tier.
     */
    public boolean isProOnly() {
        return true;
    }
}
