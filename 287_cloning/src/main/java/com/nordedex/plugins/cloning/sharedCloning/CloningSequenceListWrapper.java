/*
 * Wraps a document that holds either one sequence or a list of sequences and exposes its members
 * by index. loadSequences fills the member list from the wrapped document, and reverseComplement
 * replaces that document and then calls it again so the list stays in step. When exactly one
 * member is present, label, range, circularity and length come from that member; with more, range
 * is refused and circularity is false. getWrapper turns one member into a separate wrapper through
 * the subclass factory createWrapper and gives it this wrapper's enzymes and cloning options.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class CloningSequenceListWrapper<CSW extends CloningSequenceWrapper> extends CloningSequenceWrapper {
    /**
     * Members of the wrapped document, set by loadSequences and replaced on each reload.
     */
    private List<SequenceDocument> sequences;

    public CloningSequenceListWrapper(AnnotatedPluginDocument adoc, List selectedEnzymes) {
        super(adoc, selectedEnzymes);

    }

    public CloningSequenceListWrapper(Element element) throws XMLSerializationException {
        super(element);
        initAfterDeserialization();
    }

    @Override
    protected void loadSequences() {
        // A list must hold at least one sequence. Nucleotide sequences are taken whenever any
        // exist, so amino acid sequences are used only when a list has no nucleotide ones; a plain
        // sequence becomes a one-element list, and any other document is rejected.
        if (SequenceListDocument.class.isAssignableFrom(sequenceDocument.getClass())) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) sequenceDocument;
            if (sequenceListDocument.getNucleotideSequences().isEmpty() && sequenceListDocument.getAminoAcidSequences().isEmpty()) {
                throw new IllegalArgumentException(annotatedDocument.getName() + " contains no sequences");
            }
            if (!sequenceListDocument.getNucleotideSequences().isEmpty()) {
                List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
                if (sequences != null) {
                    sequences.clear();
                }
                sequences = nucleotideSequences.stream().map(sequence -> (SequenceDocument) sequence).collect(Collectors.toList());
            } else if (!sequenceListDocument.getAminoAcidSequences().isEmpty()) {
                List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
                if (sequences != null) {
                    sequences.clear();
                }
                sequences = aminoAcidSequences.stream().map(sequence -> (SequenceDocument) sequence).collect(Collectors.toList());
            } else {
                throw new IllegalArgumentException(annotatedDocument.getName() + " contains mixed nucleotide and amino acid sequences.");
            }
        } else if (SequenceDocument.class.isAssignableFrom(this.sequenceDocument.getClass())) {
            sequences = Collections.singletonList((SequenceDocument) this.sequenceDocument);
        } else {
            throw new IllegalArgumentException("Can only handle nucleotide or amino acid sequences and sequence lists, but " + this.sequenceDocument.getClass().getSimpleName() + " provided.\n");
        }
    }

    @Override
    protected String getSummaryLabel() {
        // For example three members give "<br>3 sequences", while one member gives that member's
        // own label.
        if (getSequenceCount() > 1) {
            return "<br>" + getSequenceCount() + " sequences";
        } else {
            return super.buildSequenceLabel(getSequence(0));
        }
    }

    @Override
    public int[] getRangeAndLength()
    {
        // Range and length are computed only for one member, so a list of two or more throws
        // IllegalStateException.
        if(getSequenceCount() == 1)
        {
            return super.calculateRangeAndLength(getSequence(0));
        }
        else
        {
            throw new IllegalStateException("Tried to calculate range and length for a sequence list");
        }
    }

    @Override
    public boolean isCircular2()
    {
        // A list of two or more is never reported as circular.
        if(getSequenceCount() == 1)
        {
            return isCircularAt(0);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int getLength2()
    {
        // With more than one member the superclass length is used.
        if(getSequenceCount() == 1)
        {
            return getSequenceLength2(0);
        }
        else
        {
            return super.getLength2();
        }
    }

    public boolean isCircularAt(int index)
    {
        return isCircularIndex(index);
    }

    private boolean isCircularIndex(int index)
    {
        return sequences.get(index).isCircular();
    }

    @Override
    public boolean hasShortSequence()
    {
        // True when any member is shorter than 40 residues.
        for(SequenceDocument sequence : sequences)
        {
            if(sequence.getSequenceLength() < 40)
            {
                return true;
            }
        }
        return false;
    }

    private int getLengthOf(SequenceDocument sequence)
    {
        return calculateRangeAndLength(sequence)[2];
    }

    @Override
    public boolean hasLargeSequence()
    {
        // True when any member's length, taken as the third entry of calculateRangeAndLength's
        // result, exceeds 50000.
        for(SequenceDocument sequence : sequences)
        {
            if(getLengthOf(sequence) > 50000)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reverseComplement() {
        // A list is reverse complemented member by member into a new list document, reusing the
        // existing DefaultSequenceListDocument or building one from the members; if the
        // transformation fails the wrapper keeps its document and its orientation flag.
        if (holdsSequenceList()) {
            DefaultSequenceListDocument sequenceList = sequenceDocument instanceof DefaultSequenceListDocument ? (DefaultSequenceListDocument) sequenceDocument : DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY);
            try {
                sequenceDocument = sequenceList.createNewDocumentByTransformingSequences(SequenceDocument.Alphabet.NUCLEOTIDE,
                        new SequenceDocument.Transformer() {
                            @Override
                            public SequenceDocument transformSequence(SequenceDocument seq) {
                                return SequenceExtractionUtilities.reverseComplement(seq);
                            }
                        }, ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                Logs.info("Failed to reverse complement sequence list. Exception: " + e.getMessage());
                return;
            }

        } else {
            // A single sequence is reverse complemented directly.
            sequenceDocument = SequenceExtractionUtilities.reverseComplement(sequences.get(0));
        }
        // Reloading rebuilds the member list from the new document, and the flag flips so two
        // calls restore the recorded orientation.
        loadSequences();
        reverseComplemented = !reverseComplemented;
    }

    public SequenceDocument getSequence(int sequence)
    {
        return sequences.get(sequence);
    }

    protected int getSequenceLength2(int sequence) {
        return sequences.get(sequence).getSequenceLength();
    }

    @Override
    public int getSequenceCount() {
        return sequences.size();
    }

    @Override
    public final boolean isSequenceList()
    {
        return true;
    }

    public CSW getWrapper(int insert) {
        // The new wrapper gets the same enzymes and options so it is processed with this wrapper's
        // settings.
        CSW newWrapper = createWrapper(getSequence(insert));
        newWrapper.setSelectedEnzymes(getSelectedEnzymes());
        newWrapper.setCloningOptions(getCloningOptions());
        return newWrapper;
    }

    protected abstract CSW createWrapper(SequenceDocument sequence);

    /**
     * Empty, so range changes have no effect on a list wrapper.
     */
    @Override
    public void applyRange(int[] newRange)
    {
    }

    protected final List<Map<Pair<Integer,Integer>, List<PrimerSegment>>> siteMaps = new ArrayList<Map<Pair<Integer, Integer>, List<PrimerSegment>>>();
}
