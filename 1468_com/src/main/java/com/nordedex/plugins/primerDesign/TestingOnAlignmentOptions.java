/*
 * Primer test options for an alignment: the testing length comes from the document's
 * SEQUENCE_LENGTH field, and an AlignmentOptions child with its coverage option hidden is added
 * after the parent's children. The no-argument constructor uses length 1, circular sequences and a
 * null alignment.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class TestingOnAlignmentOptions extends TestingOptions {

    private final AlignmentOptions alignmentOptions;

    public TestingOnAlignmentOptions(AnnotatedPluginDocument alignment, boolean wereSelectionsMadeOutsideConsensus) throws DocumentOperationException {
        // The super call must come first, so the parent's options are built before a non-alignment
        // document is rejected with IllegalArgumentException.
        super((Integer)alignment.getFieldValue(DocumentField.SEQUENCE_LENGTH), false);
        if(!SequenceAlignmentDocument.class.isAssignableFrom(alignment.getDocumentClass())) {
            throw new IllegalArgumentException("You should have called this on an alignment, but you gave a " + alignment.getDocumentClass());
        }
        this.alignmentOptions = new AlignmentOptions(alignment, false, wereSelectionsMadeOutsideConsensus);
        addOptionChildren();
    }

    public TestingOnAlignmentOptions() throws DocumentOperationException {
        super(1, true);
        alignmentOptions = new AlignmentOptions(null, false, true);
        addOptionChildren();
    }

    private void addOptionChildren() {
        hideSequenceLengthOption(alignmentOptions);
        addChildOptions("alignmentOptions", "", "", alignmentOptions);
    }

    /**
     * Coverage is forced to 1 while disabled, and is hidden so the user cannot change it.
     */
    private static void hideSequenceLengthOption(AlignmentOptions alignmentOptions) {
        final IntegerOption coverageOption = alignmentOptions.getCoverageOption();
        coverageOption.setDisabledValue(1);
        coverageOption.setEnabled(false);
        coverageOption.setVisible(false);
    }

    @Override
    public AlignmentOptions getAlignmentOptions() {
        return alignmentOptions;
    }
}
