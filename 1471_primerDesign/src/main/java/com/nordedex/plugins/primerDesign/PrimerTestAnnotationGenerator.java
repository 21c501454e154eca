/*
 * Adds a "Test Primers..." item to the shared primer submenu and checks a nucleotide-only
 * selection before any options are shown. getOptions first requires at least one sequence longer
 * than 150 bp to act as a target. It then asks the parent generator for options, passing an extra
 * true flag. Finally it refuses to proceed when the returned Primer3Options reports no primers to
 * test with.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class PrimerTestAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerTestAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Only nucleotide sequence documents are accepted, with no upper limit on the count;
        // alignments are not accepted here.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // 0.45 places this item just after the design item at 0.44 in the popup menu.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Test Primers...", "Test existing primers on a sequence", IconUtilities.getIcons("primerTest16.png"))
                        .setInPopupMenu(true, 0.45)
                        .setProOnly(true)
        );
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        int validSequences = 0;

        for (AnnotatedPluginDocument document : annotatedDocuments) {
            // The cast holds because the selection signature admits only nucleotide sequence
            // documents. Sequences of 150 bp or less are not counted as targets.
            if(((NucleotideSequenceDocument)document.getDocument()).getSequenceLength() > 150) {
                validSequences++;
            }
        }

        if(validSequences == 0) {
            throw new DocumentOperationException("At least one target sequence must be selected to test on");
        }
        Options options = super.getOptions(annotatedDocuments, selectionRange, true);

        // This check is skipped while TestGeneious reports a test run, and also when the parent
        // returns options of another type.
        if(!TestGeneious.isRunningTest() && options instanceof Primer3Options && ((Primer3Options)options).noPrimersAvailable()) {
            throw new DocumentOperationException("<html>No primers available to test with.  Primers are available for testing if they meet one of the following conditions:" +
                    "<ul><li>They are annotated on your sequence</li><li>" +
                    "They are in your primer database</li><li>" +
                    "They are selected (selected sequences under 150bp in length will be treated as primers)</li></ul><html>");
        }

        return options;
    }

    @Override
    public String getHelp() {
        return "Select one or more target sequences and one or more primer/probe sequences to test against the target(s).";
    }
}
