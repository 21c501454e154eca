/*
 * An option value that stands for one choice of assembly reference. The choice can be none or
 * automatic, one sequence in a document, every sequence of a list document, a combination of other
 * values, or a renamed copy. Every value keeps a list of reference sequences alongside a list of
 * SequenceStatistics, in which mapping i belongs to reference i, together with the maximum and
 * total sequence length. compareWith orders the candidate values. getMappingForDocument looks up
 * statistics by source document, and addMapping adds statistics to a value that holds a single
 * reference.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PotentialReferenceSequenceValue extends Options.OptionValue implements Comparable {
    public static final String AUTOMATIC = "Automatic";
    public static final String NONE = "None";
    static final String NONE_NAME = "none";

    /**
     * Positions in this list line up with positions in mappings; the list is empty for a
     * no-reference value.
     */
    private List<AssemblerInput.ReferenceSequence> referenceSequences = new ArrayList<AssemblerInput.ReferenceSequence>();
    private final int maxLength;
    private boolean noReference;
    private long totalLength;
    /**
     * This list may be empty, and getMappingForDocument then returns fresh statistics instead of
     * an index into it.
     */
    private List<SequenceStatistics> mappings = new ArrayList<SequenceStatistics>();

    /**
     * Copies another value under its name plus a suffix. The reference sequence and mapping lists are shared with the copied value.
     */
    public PotentialReferenceSequenceValue(PotentialReferenceSequenceValue valueToCopy, String nameSuffix) {
        super(valueToCopy.getName() + nameSuffix, valueToCopy.getLabel(), valueToCopy.getDescription(),
                valueToCopy.isEnabled());
        // Because the lists are shared and not copied, statistics added through addMapping on
        // either value show up in both.
        this.referenceSequences = valueToCopy.referenceSequences;
        this.maxLength = valueToCopy.maxLength;
        this.noReference = valueToCopy.noReference;
        this.totalLength = valueToCopy.totalLength;
        this.mappings = valueToCopy.mappings;
    }

    public PotentialReferenceSequenceValue(String name, int sequenceLength, final AnnotatedPluginDocument annotatedPluginDocument,
                                                final int indexInDocument, boolean isGeneralOptions) {
        // A null name gives the name "none", the label "Automatic" for general options or "None"
        // otherwise, and a selection hint as the description. A non-null name serves as both the
        // name and the label, with the length text as the description.
        super(name == null ? NONE_NAME : name, name == null ? isGeneralOptions ? AUTOMATIC : NONE : name, name == null ?
                "To be able to choose a reference sequence, select both the reads and the reference sequence in the document table first"
                : describeLength(sequenceLength));
        // Only a null name makes the value a no-reference value; the length fields are still set
        // from sequenceLength in that case.
        this.noReference = name == null;
        if(!isNoReference()) {
            referenceSequences.add(new AssemblerInput.ReferenceSequence(annotatedPluginDocument, indexInDocument));
        }
        this.maxLength = sequenceLength;
        this.totalLength = sequenceLength;
    }

    public PotentialReferenceSequenceValue(AnnotatedPluginDocument sequenceListDocumentContainingMultipleReferenceSequences, int numberOfSequences) {
        super(sequenceListDocumentContainingMultipleReferenceSequences.getName(), describeDocument(sequenceListDocumentContainingMultipleReferenceSequences, numberOfSequences));
        this.noReference = false;
        int maxLength = 0;
        {
            Object maxLengthObj = sequenceListDocumentContainingMultipleReferenceSequences.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object totalLengthObj = sequenceListDocumentContainingMultipleReferenceSequences.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            // The stored document fields are used only when both have the expected types.
            // Otherwise the document is loaded and scanned; for example, lengths 100, 250 and 50
            // give a maxLength of 250 and a totalLength of 400.
            if(maxLengthObj instanceof Integer && totalLengthObj instanceof Long) {
                maxLength = (Integer) maxLengthObj;
                this.totalLength = (Long) totalLengthObj;
            } else {
                SequenceListDocument document;
                try {
                    document = (SequenceListDocument)sequenceListDocumentContainingMultipleReferenceSequences.getDocument();
                } catch (DocumentOperationException e) {
                    // The checked exception is wrapped because this constructor does not declare
                    // it.
                    throw new RuntimeDocumentOperationException(e);
                }
                for(NucleotideSequenceDocument doc : document.getNucleotideSequences()) {
                    int docLength = doc.getSequenceLength();
                    if(docLength > maxLength) {
                        maxLength = docLength;
                    }
                    totalLength += docLength;
                }
            }
        }
        this.maxLength = maxLength;
        final SequenceStatistics statistics = new SequenceStatistics();
        // These are fixed-size views of numberOfSequences elements, and each get builds a new
        // ReferenceSequence for that index of the list document.
        this.referenceSequences = new AbstractList<AssemblerInput.ReferenceSequence>(){

                public AssemblerInput.ReferenceSequence getReferenceSequence(int sequenceIndex) {
                    return new AssemblerInput.ReferenceSequence(sequenceListDocumentContainingMultipleReferenceSequences, sequenceIndex);
                }

                @Override
                public int size() {
                    return numberOfSequences;
                }

                @Override
                public AssemblerInput.ReferenceSequence get(int idx) {
                    return getReferenceSequence(idx);
                }
            };
        // Every index returns the same statistics object, so all sequences of the document share
        // one mapping.
        this.mappings = new AbstractList<SequenceStatistics>() {
            public SequenceStatistics getStatistics(int sequenceIndex) {
                return statistics;
            }

            @Override
            public int size() {
                return numberOfSequences;
            }

            @Override
            public SequenceStatistics get(int idx) {
                return getStatistics(idx);
            }
        };
    }

    public PotentialReferenceSequenceValue(List<PotentialReferenceSequenceValue> sequences, String name, String label) {
        super(name, label);
        this.noReference = false;
        int maxLength = 0;
        long totalLength = 0;
        // The combined maxLength is the largest maximum of the parts, and totalLength is the sum
        // of their totals.
        for(PotentialReferenceSequenceValue referenceSequenceValue : sequences) {
            maxLength = Math.max(maxLength, referenceSequenceValue.getMaxLength());
            totalLength += referenceSequenceValue.totalLength;
        }
        this.maxLength = maxLength;
        this.totalLength = totalLength;
        for(PotentialReferenceSequenceValue referenceSequenceValue : sequences) {
            referenceSequences.addAll(referenceSequenceValue.getReferenceSequences());
            List<SequenceStatistics> mappingsToAdd = referenceSequenceValue.mappings;
            // A part with one reference and no mappings gets a fresh statistics object, which
            // keeps the mappings aligned with referenceSequences. Any other count of references
            // without mappings breaks that alignment, so it is rejected.
            if(mappingsToAdd.isEmpty()) {
                if(referenceSequenceValue.getReferenceSequences().size() != 1) {
                    //this could only happen if there is a bug in the code that creates the individual reference sequences.  Indicates that we have added
                    //them to referenceSequences but not added the necessary mappings
                    throw new IllegalStateException();
                }
                mappingsToAdd = Collections.singletonList(new SequenceStatistics());
            }
            mappings.addAll(mappingsToAdd);

        }
    }

    /**
     * The first reference whose source document is the same object, compared by identity, supplies
     * the result; the fresh object returned for empty mappings is not stored. Null is returned for
     * a no-reference value or when no reference matches.
     */
    public SequenceStatistics getMappingForDocument(AnnotatedPluginDocument document) {
        if(isNoReference()) {
            return null;
        }
        int size = referenceSequences.size();
        for(int i = 0; i < size; i++) {
            if(referenceSequences.get(i).getSourceAnnotatedPluginDocument() == document) {
                return mappings.isEmpty() ? new SequenceStatistics() : mappings.get(i);
            }
        }
        return null;
    }

    /**
     * Exactly two values are joined as "label & label"; any other count gives the count followed
     * by "reference sequences", with a suffix for legacy references.
     */
    protected static String combinedLabel(List<PotentialReferenceSequenceValue> toCombine, boolean legacyReference) {
        return toCombine.size() == 2 ? toCombine.get(0).getLabel() + " & " + toCombine.get(1).getLabel() :
                StringUtilities.commaFormat(toCombine.size()) + " reference sequences" + (legacyReference ? " in selected contigs" : "");
    }

    static String describeDocument(AnnotatedPluginDocument seqListDoc, int size) {
        return seqListDoc.getName() + " ("+StringUtilities.commaFormat(size)+" sequences)";
    }

    static String describeLength(int length) {
        // A length of zero or less gives an empty description.
        return length > 0 ? "("+StringUtilities.commaFormat(length)+" bp)" : "";
    }

    public boolean isNoReference() {
        return this.noReference;
    }

    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        return referenceSequences;
    }

    @Override
    public int compareTo(Object other) {
        return compareWith((PotentialReferenceSequenceValue)other);
    }

    /**
     * Orders values with more reference sequences first, then values whose first reference sequence has no index
     * in its document, then values with a longer maximum sequence length.
     */
    public int compareWith(PotentialReferenceSequenceValue other) {
        // Example: a value with 3 references compared with one that has 1 gives 1 - 3 = -2, so the
        // value with more references sorts first. A value with an indexed first sequence returns 1
        // against one without, so it sorts after it. Last of all, other.maxLength - this.maxLength
        // puts the longer value first.
        int result = other.getSequenceCount() - (this.getSequenceCount());
        if(result != 0) {
            return result;
        } else {
            if(hasIndexedSequence() && !other.hasIndexedSequence()) {
                return 1;
            } else if(other.hasIndexedSequence() && !hasIndexedSequence()) {
                return -1;
            }
        }
        return other.maxLength - this.maxLength;
    }

    private int getSequenceCount() {
        return referenceSequences.size();
    }

    private boolean hasIndexedSequence() {
        // False for an empty list; otherwise it depends only on the first reference.
        return referenceSequences.size() > 0 && referenceSequences.get(0).getIndexOfSequenceInDocument() >= 0;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Total length of all reference sequences in this option.
     *
     * @return total length of all reference sequences.
     */
    public long getTotalLength() {
        return totalLength;
    }

    public void addMapping(SequenceStatistics statistics) {
        // Only a value with exactly one reference accepts a mapping, so that mapping stays at
        // index 0 beside it; each call appends one more.
        if(referenceSequences.size() != 1) {
            throw new IllegalStateException();
        }
        this.mappings.add(statistics);
    }
}
