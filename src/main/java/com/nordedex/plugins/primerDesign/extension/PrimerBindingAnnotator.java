package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;

import java.util.Locale;

/**
 * Gives a primer binding annotation the details of the primer that binds there.
 */
public class PrimerBindingAnnotator {

    /**
     * Adds the primer's sequence and its GC content as the "Sequence" and "%GC" qualifiers, replacing any
     * already there.
     */
    public static void annotate(SequenceAnnotation annotation, OligoSequenceDocument primer) {
        String residues = primer.getSequenceString().toUpperCase(Locale.ROOT);
        int gc = 0;
        for (int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            if (c == 'G' || c == 'C' || c == 'S') {
                gc++;
            }
        }
        annotation.removeQualifier("Sequence");
        annotation.removeQualifier("%GC");
        annotation.addQualifier("Sequence", residues);
        if (residues.length() > 0) {
            annotation.addQualifier("%GC", String.format(Locale.ROOT, "%.1f", 100.0 * gc / residues.length()));
        }
    }
}
