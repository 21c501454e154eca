/*
 * Wraps a cloning document that holds either one sequence or a list of alternative sequences, and
 * keeps a cached list of its sequence documents that refreshSequences rebuilds from
 * currentDocument. Queries such as length, circularity and range answer from that single sequence
 * when there is exactly one, and otherwise fall back to the superclass or refuse.
 * reverseComplement replaces currentDocument and then must call refreshSequences so the cache
 * matches the new document. Subclasses supply createWrapper, which createWrapperAt uses to build a
 * per-sequence wrapper that shares this wrapper's left and right ends.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class CloningSequenceListWrapper<CSW extends CloningSequenceWrapper<? extends CloningOverhang>> extends CloningSequenceWrapper<CloningOverhang>{

    private List<SequenceDocument> sequences;

    protected final List<Map<Pair<Integer, Integer>,List<CutSite>>> cutSiteMaps =
            new ArrayList<>();

    public CloningSequenceListWrapper(AnnotatedPluginDocument document, List<RestrictionEnzyme> restrictionEnzymes) {
        super(document, restrictionEnzymes);
    }

    /**
     * Runs after super(e) returns, so it sees the state the superclass restored from the element.
     */
    public CloningSequenceListWrapper(Element e) throws XMLSerializationException {
        super(e);

        initializeAfterDeserialization();
    }

    /**
     * Rebuilds the sequence cache from currentDocument. A list yields its nucleotide sequences
     * when it has any and otherwise its amino acid sequences, so a list holding both keeps only
     * the nucleotides. A single sequence document becomes a one-element list. Any other document
     * type, or a list with no sequences, throws IllegalArgumentException.
     */
    @Override
    protected void refreshSequences() {
        if(SequenceListDocument.class.isAssignableFrom(currentDocument.getClass())) {
            SequenceListDocument list = (SequenceListDocument)(currentDocument);
            if(list.getNucleotideSequences().isEmpty() && list.getAminoAcidSequences().isEmpty()) {
                throw new IllegalArgumentException(document.getName() + " contains no sequences");
            }
            if (list.getNucleotideSequences().isEmpty()) {
                if (!list.getAminoAcidSequences().isEmpty()) {
                    List<AminoAcidSequenceDocument> aminoAcidSequences = list.getAminoAcidSequences();
                    if (this.sequences != null) {
                        this.sequences.clear();
                    }
                    this.sequences = aminoAcidSequences.stream().map(x -> (SequenceDocument) x).collect(Collectors.toList());
                } else {
                    throw new IllegalArgumentException(document.getName() + " contains mixed nucleotide and amino acid sequences.");
                }
            } else {
                List<NucleotideSequenceDocument> nucleotideSequences = list.getNucleotideSequences();
                if (this.sequences != null) {
                    this.sequences.clear();
                }
                this.sequences = nucleotideSequences.stream().map(x -> (SequenceDocument) x).collect(Collectors.toList());
            }
        } else if(SequenceDocument.class.isAssignableFrom(currentDocument.getClass())) {
            sequences = Collections.singletonList(((SequenceDocument) currentDocument));
        }
        else {
            throw new IllegalArgumentException("Can only handle nucleotide or amino acid sequences and sequence lists, but " + currentDocument.getClass().getSimpleName() + " provided.\n");
        }
    }

    @Override
    protected String describe() {
        if (getSequenceCount() > 1) {
            return getSequenceCount() + " sequences";
        } else {
            return super.describeSequence(getSequence(0));
        }
    }

    @Override
    public int[] getRangeAndLength() {
        int[] result;
        if(getSequenceCount() != 1) {
            throw new IllegalStateException("Tried to calculate range and length for a sequence list");
        }
        result = super.calculateRangeAndLength(getSequence(0));

        return result;
    }

    @Override
    public boolean isCircularSequence() {
        if(getSequenceCount() == 1) {
            return isCircularAt(0);
        } else {

            return false;

        }
    }

    @Override
    public int getLength() {
        if(getSequenceCount() == 1) {
            return getSequenceLengthAt(0);
        } else {
            return super.getLength();
        }
    }

    public boolean isCircularAt(int pos) {
        return isSequenceCircular(pos);
    }

    private boolean isSequenceCircular(int seqNo) {
        return  this.sequences.get(seqNo).isCircular();
    }

    @Override
    public boolean hasShortSequence() {
        for(SequenceDocument seq : this.sequences) {
            if(seq.getSequenceLength() < 40) {
                return true;
            }
        }
        return false;
    }

    private int getCoordinate(SequenceDocument seq) {
        return calculateRangeAndLength(seq)[2];
    }

    @Override
    public boolean hasLongSequence() {
        for(SequenceDocument seq : this.sequences) {
            if(getCoordinate(seq) > 50000) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reverseComplement() {
        if(SequenceUtilities.getAlphabet(sequences.get(0)) != SequenceDocument.Alphabet.NUCLEOTIDE) {
            Logs.info("Cannot reverse complement a non-nucleotide sequence.");
            return;
        }
        if(isList()) {
            DefaultSequenceListDocument list;
            if (currentDocument instanceof DefaultSequenceListDocument) {
                list = (DefaultSequenceListDocument)currentDocument;
            } else {
                list = DefaultSequenceListDocument.forBothSequenceTypes(this.sequences, ProgressListener.EMPTY);
            }
            try {
                this.currentDocument = list.createNewDocumentByTransformingSequences(SequenceDocument.Alphabet.NUCLEOTIDE, new SequenceDocument.Transformer() {
                        @Override
                        public SequenceDocument transformSequence(SequenceDocument sequenceDocument) {
                            return SequenceExtractionUtilities.reverseComplement(sequenceDocument);
                        }
                    }, ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                Logs.info("Failed to reverse complement sequence list. Exception: " + e.getMessage());
                return;
            }
        } else {
            this.currentDocument = SequenceExtractionUtilities.reverseComplement(this.sequences.get(0));
        }
        // The cache must be rebuilt from the new document before the flag flips. The flag is
        // toggled only on success, so two calls restore the original flag value.
        this.refreshSequences();
        this.reverseComplemented = !this.reverseComplemented;
    }

    public SequenceDocument getSequence(int pos) {
        return this.sequences.get(pos);
    }

    protected int getSequenceLengthAt(int pos) {
        return this.sequences.get(pos).getSequenceLength();
    }

    @Override
    public int getSequenceCount() {
        return this.sequences.size();
    }

    @Override
    public final boolean isSequenceList() {
        return true;
    }

    /**
     * The new wrapper gets this wrapper's end objects and is registered with each end's wrapper
     * registry, so both ends track it.
     */
    public CSW createWrapperAt(int position) {
        final CloningSequenceWrapper wrapper = createWrapper(getSequence(position));
        wrapper.setRightEnd(getRightEnd());
        wrapper.setLeftEnd(getLeftEnd());
        wrapper.getRightEnd().getWrappers().register(wrapper);
        wrapper.getLeftEnd().getWrappers().register(wrapper);
        return (CSW) wrapper;
    }

    protected abstract CSW createWrapper(SequenceDocument seq);

    /**
     * Range updates have no effect on a list wrapper.
     */
    @Override
    public void updateRange(int[] range) {
    }
}
