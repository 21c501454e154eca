/*
 * Wraps one sequence of a parent Golden Gate wrapper, taking the parent's first enzyme, its uuid,
 * its reversed state and its sequence flag at construction. The parent URN and the original,
 * untransformed sequence come from the parent's source document, and sequenceIndex selects the
 * member when that document is a list. The wrapper always reports exactly one sequence.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.UUID;

/**
 * A class to make one wrapper wrap a particular sequence in a list document
 */
public class GoldenGateSingleSequenceWrapper extends GoldenGateSequenceWrapper {

    private final GoldenGateSequenceWrapper parentWrapper;
    private final int sequenceIndex;

    public GoldenGateSingleSequenceWrapper(final AnnotatedPluginDocument input, final GoldenGateSequenceWrapper parentWrapper,
                                             int sequenceInList, UUID uuid) {
        // The parent must already hold an enzyme, because only its first enzyme is taken here.
        super(input, (RestrictionEnzyme) parentWrapper.getEnzymes().get(0));
        this.parentWrapper = parentWrapper;
        this.sequenceIndex = sequenceInList;
        this.uuid = uuid;
        // reversed and sequenceFlag are copied once here, so later changes on the parent are not
        // reflected in this wrapper.
        reversed = parentWrapper.isReversed();
        sequenceFlag = parentWrapper.getSequenceFlag();
    }

    @Override
    public URN getParentUrn() {
        AnnotatedPluginDocument sourceDoc = parentWrapper.getSourceAnnotatedDocument();
        return sourceDoc == null ? null : sourceDoc.getURN();
    }

    @Override
    public SequenceDocument getSequence() throws DocumentOperationException {
        // Returns the original sequence from the parent wrapper's document
        AnnotatedPluginDocument parentDoc = getParentDocument();
        // When the parent has no source document, the result is null. For a list, sequenceIndex
        // counts positions in the full nucleotide list.
        if (parentDoc == null) {
            return null;
        }
        PluginDocument parentDocument = parentDoc.getDocument();
        if (SequenceListDocument.class.isAssignableFrom(parentDocument.getClass())) {
            return ((SequenceListDocument)parentDocument).getNucleotideSequences().get(sequenceIndex);
        }
        return (SequenceDocument) parentDocument;
    }

    @Override
    protected AnnotatedPluginDocument getParentDocument() {
        return parentWrapper.getSourceAnnotatedDocument();
    }

    @Override
    public int getNumberOfSequences() {
        return 1;
    }
}
