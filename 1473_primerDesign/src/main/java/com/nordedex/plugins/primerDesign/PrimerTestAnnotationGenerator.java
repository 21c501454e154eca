/*
 * Offers the action that tests existing primers against target sequences. It accepts one or more
 * nucleotide sequences, requires that at least one of them is not an oligo, and then asks the base
 * class for options with the first flag set to true.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class PrimerTestAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerTestAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature sequenceSelection = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] {sequenceSelection};
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Its popup weight 0.45 sits between the design entry at 0.44 and the characteristics
        // entry at 0.46.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Test with Saved Primers...", "Test existing primers on a sequence",
                IconUtilities.getIcons("primerTest16.png")).setInPopupMenu(true, 0.45).setProOnly(true));
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        int notOligoCount = 0;
        for(AnnotatedPluginDocument document : documents) {
            // The check uses the declared class from getDocumentClass. For example, three oligos
            // give a count of 0 and fail, while two oligos and one plain sequence give 1 and
            // proceed.
            if(!OligoSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                notOligoCount++;
            }
        }
        if(notOligoCount == 0) {
            throw new DocumentOperationException("At least one target sequence must be selected to test on");
        }
        return super.getOptionsFor(true, documents, selectionRange);
    }

    @Override
    public String getHelp() {
        return "Select one or more target sequences and one or more primer/probe sequences to test against the target(s).";
    }
}
