/*
 * Adds an alignment child option set to the design options so primers can be designed on one
 * alignment document. The document constructor takes length and circularity from the alignment,
 * rejects documents that are not alignments, and binds the alignment options to that document. The
 * no-argument constructor builds document-free alignment options for the general options.
 * usesConsensus forwards to those alignment options.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class DesignOnAlignmentOptions extends DesignOptions{
    private final AlignmentOptions alignmentOptions;

    public DesignOnAlignmentOptions(AnnotatedPluginDocument alignment) throws DocumentOperationException {
        // All three selection flags default to true.
        this(alignment, true, true, true);
    }

    public DesignOnAlignmentOptions(AnnotatedPluginDocument alignment, boolean allSelectionsCanBeOneRegionType, boolean wereSelectionsMadeOutsideConsensus, boolean atLeastOneSelectionMade)
            throws DocumentOperationException {
        // Java requires the super call first, so the length field and circularity are read before
        // the alignment type check below.
        super(((Integer)alignment.getFieldValue(DocumentField.SEQUENCE_LENGTH)).intValue(), isCircular(alignment),allSelectionsCanBeOneRegionType, atLeastOneSelectionMade);
        if(!SequenceAlignmentDocument.class.isAssignableFrom(alignment.getDocumentClass())) {
            throw new IllegalArgumentException("You should have called this on an alignment, but you gave a " + alignment.getDocumentClass());
        }
        // Passes this object as the owner, and true together with the outside-consensus flag, to
        // the alignment options.
        alignmentOptions = new AlignmentOptions(this, alignment, true, wereSelectionsMadeOutsideConsensus);
        addAlignmentOptions(alignmentOptions);
    }

    public DesignOnAlignmentOptions() throws DocumentOperationException {
        super();
        alignmentOptions = new AlignmentOptions(null, true, true);
        addAlignmentOptions(alignmentOptions);
    }

    private void addAlignmentOptions(AlignmentOptions alignmentOptions) {
        addChildOptions("alignmentOptions", "", "", alignmentOptions);
    }

    private static boolean isCircular(AnnotatedPluginDocument alignment) throws DocumentOperationException {
        // Any nonzero circular length counts as circular.
        return ((SequenceAlignmentDocument)alignment.getDocument()).getCircularLength() != 0;
    }

    public AlignmentOptions getAlignmentOptions() {
        return alignmentOptions;
    }

    public boolean usesConsensus() {
        return alignmentOptions.isUsingConsensus();
    }
}
