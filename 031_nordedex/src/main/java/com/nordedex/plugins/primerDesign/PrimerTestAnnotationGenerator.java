/*
 * Offers the "Test Primers..." action, which needs at least two nucleotide sequence documents.
 * getOptions sorts the selection by length: a sequence over 150 bp is a target, and a shorter one
 * counts as a primer or probe. Primer or probe binding annotations on targets also count as usable
 * oligos. If a condition is not met, it throws a DocumentOperationException that describes each
 * one. Otherwise it asks the PrimerAnnotationGenerator superclass for options with its extra flag
 * set to true.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.List;

public class PrimerTestAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerTestAnnotationGenerator(GeneiousActionOptions options) {
        super(options);
    }

    /**
     * Needs two or more nucleotide sequence documents with no upper bound. Alignments are not
     * accepted here.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE),
        };
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                                       new NordedexActionOptions("Test Primers...",
                                                                   "Test existing primers on a sequence",
                                                                   IconUtilities.getIcons("primerTest16.png"),
                                                                   null,
                                                                   GeneiousActionOptions.MainMenu.Tools,
                                                                   false,
                                                                   false,
                                                                   null, true, 0.45
                                       ));
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        int numTargets = 0;
        int numOliegosEnablingPrimerTesting = 0;
        for (AnnotatedPluginDocument document : documents) {
            // The cast depends on the selection signature, which admits only nucleotide sequence
            // documents.
            NucleotideSequenceDocument pdoc = (NucleotideSequenceDocument) document.getDocument();
            // A sequence over 150 bp is a target, and each of its primer_bind, primer_bind_reverse
            // or DNA probe bind annotations counts as one usable oligo.
            if(pdoc.getSequenceLength() > 150) {
                numTargets++;
                List<SequenceAnnotation> annotations = pdoc.getSequenceAnnotations();
                for (SequenceAnnotation annotation : annotations) {
                    if(annotation.getType().equals("DNA probe bind") || annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse")) {
                        numOliegosEnablingPrimerTesting++;
                    }
                }
            } else {
                // A sequence of 150 bp or less is treated as a primer or probe in its own right.
                numOliegosEnablingPrimerTesting++;
            }
        }

        // Both failures are reported together, one bullet line each. Example: three 500 bp
        // sequences with no binding annotations give numTargets 3 and zero oligos, so only the
        // primer line appears.
        if(numTargets == 0 || !(numOliegosEnablingPrimerTesting >= 1)) {
            String message = "";
            if(numTargets == 0){
                message += "* At least one target sequence must be selected to test on\n";
            }
            if(!(numOliegosEnablingPrimerTesting >= 1)){
                message += "* At least one primer must be selected; primers can be either a sequence of 150 bp or less or a primer annotation.";
            }
            throw new DocumentOperationException(message);
        }
        // Checked after the counts. A single long target that carries its own primer annotations
        // passes both counts but still fails here, because target and primers would all come from
        // one document.
        if(documents.length <= 1) {
            throw new DocumentOperationException("Testing cannot be done with all primers coming from the target");
        }
        // Passes true through the three-argument superclass getOptions, where the design generator
        // uses the two-argument form.
        return super.getOptions(documents, selectionRange, true);
    }


    /**
     * Plain text with no HTML wrapper, unlike the design generator's help.
     */
    public String getHelp() {
        return "Select one or more target sequences and one or more primer/probe sequences to test against the target(s).";
    }
}
