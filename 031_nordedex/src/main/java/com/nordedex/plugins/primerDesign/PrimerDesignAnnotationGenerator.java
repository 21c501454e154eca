/*
 * Offers the "Design Primers..." action for nucleotide sequences or a single alignment, and
 * refuses to open its options unless at least one selected sequence is longer than 150 bp. The
 * framework reads getSelectionSignatures to decide when the action is available, then calls
 * getOptions with the selected documents. After the length check, building the options is left to
 * the PrimerAnnotationGenerator superclass. getActionOptions places the entry as a submenu item
 * under the inherited actionOptions, the parent entry that PrimerDesignPlugin passes to all three
 * of its generators.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.List;

class PrimerDesignAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerDesignAnnotationGenerator(GeneiousActionOptions options) {
        super(options);
    }

    /**
     * Nests the design entry under the inherited parent actionOptions, with its own label, tooltip
     * text, icons and Tools main-menu location.
     */
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                                       new NordedexActionOptions("Design Primers...",
                                                                   "Design new primers for sequences",
                                                                   IconUtilities.getIcons("primer16.png", "primer24.png"),
                                                                   null,
                                                                   GeneiousActionOptions.MainMenu.Tools,
                                                                   false,
                                                                   false,
                                                                   null, true, 0.44
                                       ));
    }

    /**
     * Either signature enables the action: one or more nucleotide sequence documents, or exactly
     * one alignment document.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        // Counts sequences longer than 150 bp, whether selected directly or held in an alignment,
        // and a length of exactly 150 does not count. For example, an alignment holding sequences
        // of 120 and 400 bp gives one valid target, so the options open.
        int validTargets = 0;
        for(AnnotatedPluginDocument doc : documents) {
            PluginDocument pdoc = doc.getDocument();
            if(pdoc instanceof SequenceAlignmentDocument) {
                for(SequenceDocument s : ((SequenceAlignmentDocument)pdoc).getSequences()) {
                    if(s.getSequenceLength() > 150) {
                        validTargets++;
                    }
                }
            }
            // This test is separate from the alignment branch, so a plain nucleotide document is
            // counted by its own length.
            if(pdoc instanceof NucleotideSequenceDocument) {
                if(((NucleotideSequenceDocument)pdoc).getSequenceLength() > 150) {
                    validTargets++;
                }
            }
        }
        // Throwing here stops the options from opening when no sequence is long enough for primer
        // design, and the message states the 150 bp cutoff.
        if(validTargets == 0) {
            throw new DocumentOperationException("None of the selected sequences are valid targets for primer design because they are all too short (150 bp or less).");
        }
        // Uses the two-argument superclass getOptions, whereas the test generator calls the form
        // that takes an extra true flag.
        return super.getOptions(documents, selectionRange);
    }

    /**
     * The text is HTML so the br tag puts the two usage sentences on separate lines.
     */
    public String getHelp() {
        return "<html>Select one or more nucleotide sequence documents to design primers for them.<br>" +
                        "Select an alignment document to design primers for the sequences in the alignment.</html>";
    }
}
