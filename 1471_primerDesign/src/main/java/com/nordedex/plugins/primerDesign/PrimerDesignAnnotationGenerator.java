/*
 * Adds a "Design Primers..." item to the shared primer submenu and rejects selections that offer
 * nothing long enough to design on. A selection of either one or more nucleotide sequences or a
 * single alignment is accepted. getOptions counts candidate targets across both kinds and calls
 * super.getOptions only when at least one qualifies, so the options dialog never opens for an
 * all-short selection.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.List;

class PrimerDesignAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerDesignAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Nests this item under the parent actionOptions given to the constructor; 0.44 sets its
        // place in the popup menu, just before the test item at 0.45.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Design Primers...", "Design new primers for sequences", IconUtilities.getIcons("primers16.png", "primers24.png"))
                        .setInPopupMenu(true, 0.44)
                        .setProOnly(true)
        );
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Either signature can match: at least one nucleotide document with no upper limit, or
        // exactly one alignment.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // Counts sequences longer than 150 bp; a sequence of exactly 150 bp does not count.
        int validSequences = 0;

        for (AnnotatedPluginDocument document : annotatedDocuments) {
            PluginDocument doc = document.getDocument();
            // Each member of an alignment counts on its own: for an alignment holding sequences of
            // 120, 200 and 90 bp the count becomes 1 and design proceeds.
            if(doc instanceof SequenceAlignmentDocument) {
                List<SequenceDocument> sequences = ((SequenceAlignmentDocument)doc).getSequences();
                for (SequenceDocument sequenceDocument : sequences) {
                    if(sequenceDocument.getSequenceLength() > 150) {
                        validSequences++;
                    }
                }
            }
            // This test is separate from the alignment test above, so a plain nucleotide document
            // is counted here by its own length.
            if(doc instanceof NucleotideSequenceDocument && ((NucleotideSequenceDocument)doc).getSequenceLength() > 150) {
                validSequences++;
            }
        }

        // With zero qualifying sequences the operation stops with a DocumentOperationException
        // carrying the message for the user, instead of returning options.
        if(validSequences == 0) {
            throw new DocumentOperationException("None of the selected sequences are valid targets for primer design because they are all too short (150 bp or less).");
        }
        return super.getOptions(annotatedDocuments, selectionRange);
    }

    @Override
    public String getHelp() {
        return "<html>Select one or more nucleotide sequence documents to design primers for them.<br>" +
                "Select an alignment document to design primers for the sequences in the alignment.</html>";
    }
}
