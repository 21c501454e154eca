package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * This class defines options for designing primers on an alignment document.  This includes things such as
 * using consensus sequence to determine the location for primers.
 */
public class DesignOnAlignmentOptions extends DesignOptions  {
    private final AlignmentOptions alignmentOptions;

    /**
     * The options to display if the alignment is going to be used to design primers
     * @param alignment  the alignment that we will use to design primer
     * @throws DocumentOperationException if unable to read the alignment
     */
    public DesignOnAlignmentOptions(AnnotatedPluginDocument alignment) throws DocumentOperationException {
        this(alignment, true, true, true);
    }

    public DesignOnAlignmentOptions(AnnotatedPluginDocument alignment,
                                    boolean allSelectionsCanBeOneRegionType,
                                    boolean wereSelectionsMadeOutsideConsensus,
                                    boolean atLeastOneSelectionMade) throws DocumentOperationException {
        // The alignment length is read from the document field, so this assumes the field is an
        // Integer and is present.
        super(((Integer) alignment.getFieldValue(DocumentField.SEQUENCE_LENGTH)).intValue(), toOligoDocument(alignment),
                allSelectionsCanBeOneRegionType, atLeastOneSelectionMade);
        // The type check runs after super(), which has already cast the document inside
        // toOligoDocument. A non-alignment therefore fails there first with a ClassCastException.
        if(!SequenceAlignmentDocument.class.isAssignableFrom(alignment.getDocumentClass())) {
            throw new IllegalArgumentException("You should have called this on an alignment, but you gave a " + alignment.getDocumentClass());
        }

        alignmentOptions = new AlignmentOptions(alignment, true, wereSelectionsMadeOutsideConsensus);
        addAlignmentOptions(alignmentOptions);
    }

    /**
     * This constructor is used for general options with no document, so AlignmentOptions receives
     * null.
     */
    public DesignOnAlignmentOptions() throws DocumentOperationException {
        alignmentOptions = new AlignmentOptions(null, true, true);
        addAlignmentOptions(alignmentOptions);
    }

    private void addAlignmentOptions(AlignmentOptions alignmentOptions) {
        addChildOptions("alignmentOptions", "", "", alignmentOptions);
    }

    private static boolean toOligoDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
        // This returns true when the alignment reports a non-zero circular length.
        return alignment.getCircularLength() != 0;
    }

    /**
     * Despite its name, this returns the alignment options object itself.
     */
    public AlignmentOptions isMinLengthUnset() {
        return alignmentOptions;
    }

    public boolean isWithinConsensus() {
        return alignmentOptions.isWithinConsensus();
    }
}
