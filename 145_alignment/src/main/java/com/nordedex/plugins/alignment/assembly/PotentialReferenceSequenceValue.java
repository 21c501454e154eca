/*
 * An option value in a reference-sequence chooser. It can be a placeholder, a single sequence, a
 * whole sequence list, or a combination of other values. Each value keeps its reference sequences
 * and a parallel list of SequenceStatsCollector mappings indexed the same way, and getMapping
 * finds a document's slot to return its collector. maxLength and totalLength feed the label text
 * and the ordering in compareValue.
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

class PotentialReferenceSequenceValue extends Options.OptionValue implements Comparable{

    public static final String AUTOMATIC = "Automatic";
    public static final String NONE = "None";
    /**
     * Indexed in step with mappings whenever mappings is not empty.
     */
    private List<AssemblerInput.ReferenceSequence> referenceSequences = new ArrayList<AssemblerInput.ReferenceSequence>();
    private final int maxLength;
    static final String NONE_NAME = "none";
    private boolean placeholder;
    private long totalLength;
    /**
     * Starts empty for single-sequence values and is filled by addMapping.
     */
    private List<SequenceStatsCollector> mappings = new ArrayList<SequenceStatsCollector>();

    /**
     * Copies under a suffixed name but shares the same list objects with other, so a mapping added
     * through either value is seen by both.
     */
    public PotentialReferenceSequenceValue(PotentialReferenceSequenceValue other, String nameSuffix) {
        super(other.getName() + nameSuffix, other.getLabel(), other.getDescription(), other.isEnabled());
        referenceSequences = other.referenceSequences;
        maxLength = other.maxLength;
        placeholder = other.placeholder;
        totalLength = other.totalLength;
        mappings = other.mappings;
    }

    /**
     * Allowed only for exactly one reference sequence, so the added mapping lines up with index 0.
     */
    public void addMapping(SequenceStatsCollector statsCollector) {
        if(referenceSequences.size() != 1) {
            throw new IllegalStateException();
        }
        mappings.add(statsCollector);
    }

    /**
     * A null name makes a placeholder named "none" with no reference sequences; it is labelled
     * "Automatic" in general options and "None" elsewhere, and its description is selection help.
     * Otherwise the name is the label, and the description is the length text, which is empty when
     * maxLength is 0 or less.
     */
    public PotentialReferenceSequenceValue(final String name, int maxLength, final AnnotatedPluginDocument doc, int indexOfDocument, boolean isGeneralOptions) {

        super(name == null ? NONE_NAME : name, name == null ? isGeneralOptions ? AUTOMATIC : NONE : name, name == null ? "To be able to choose a reference sequence, select both the reads and the reference sequence in the document table first"
                                                                                                                       : describeLength(maxLength));
        this.placeholder = name == null;
        if(!isPlaceholder()) {
            referenceSequences.add(new AssemblerInput.ReferenceSequence(doc, indexOfDocument));
        }

        this.maxLength = maxLength;
        // A single sequence's total length is its own length.
        this.totalLength = maxLength;
    }



    /**
     * Takes the cached maximum and nucleotide count fields when both have the expected types.
     * Otherwise it loads the list and scans it, so lengths 100, 250 and 80 give maxLength 250 and
     * totalLength 430.
     */
    public PotentialReferenceSequenceValue(final AnnotatedPluginDocument sequenceListDocument, final int numberOfSequences) {
        super(sequenceListDocument.getName(), describeDocument(sequenceListDocument, numberOfSequences));
        this.placeholder = false;
        Object maxLengthObj = sequenceListDocument.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
        Object totalLengthObj = sequenceListDocument.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
        int maxl = 0;
        if (maxLengthObj instanceof Integer && totalLengthObj instanceof Long) {
            maxl = (Integer)maxLengthObj;
            this.totalLength = (Long)totalLengthObj;
        }
        else {
            SequenceListDocument seqDocument;
            try {
                seqDocument = (SequenceListDocument) sequenceListDocument.getDocument();
            } catch (DocumentOperationException e) {
                // The load failure is rethrown unchecked, since this constructor declares no
                // checked exceptions.
                throw new RuntimeDocumentOperationException(e);
            }
            for (NucleotideSequenceDocument sequence : seqDocument.getNucleotideSequences()) {
                int length = sequence.getSequenceLength();
                if (length > maxl) {
                    maxl = length;
                }
                this.totalLength += length;
            }
        }
        this.maxLength = maxl;
        final SequenceStatsCollector defaultMapping = new SequenceStatsCollector();
        // A view of numberOfSequences entries that builds a fresh ReferenceSequence for the index
        // on each get, so no per-sequence objects are held.
        this.referenceSequences = new AbstractList<AssemblerInput.ReferenceSequence>() {
            public AssemblerInput.ReferenceSequence referenceAt(int index) {
                return new AssemblerInput.ReferenceSequence(sequenceListDocument, index);
            }

            public int size() {
                return numberOfSequences;
            }

            public AssemblerInput.ReferenceSequence get(int index) {
                return referenceAt(index);
            }
        };
        // Every index returns the one shared collector, so statistics for all sequences in the
        // list gather in the same object.
        this.mappings = new AbstractList<SequenceStatsCollector>() {
            public SequenceStatsCollector mappingAt(int index) {
                return defaultMapping;
            }

            public int size() {
                return numberOfSequences;
            }

            public SequenceStatsCollector get(int index) {
                return mappingAt(index);
            }
        };
    }

    /**
     * maxLength is the largest of the parts and totalLength their sum; parts (500, 500) and (300,
     * 900) give 500 and 1400. References and mappings are appended part by part in the same order,
     * so index i refers to the same sequence in both lists.
     */
    public PotentialReferenceSequenceValue(List<PotentialReferenceSequenceValue> refs, String combinedName, String combinedLabel) {
        super(combinedName, combinedLabel);
        this.placeholder = false;

        int maxLength = 0;
        long totalLength = 0;
        for(PotentialReferenceSequenceValue val : refs) {
            maxLength = Math.max(maxLength, val.getMaxLength());
            totalLength += val.totalLength;
        }
        this.maxLength = maxLength;
        this.totalLength = totalLength;

        for(PotentialReferenceSequenceValue val : refs) {
            referenceSequences.addAll(val.getReferenceSequences());

            List<SequenceStatsCollector> mappings = val.mappings;
            // A part with no mappings must hold exactly one sequence; it gets a fresh collector to
            // keep both lists the same length.
            if(mappings.isEmpty()) {
                if(val.getReferenceSequences().size() != 1) {
                    throw new IllegalStateException();
                }
                mappings = Collections.singletonList(new SequenceStatsCollector());
            }
            this.mappings.addAll(mappings);
        }
    }

    /**
     * Matches the source document by identity (==) and takes the first matching index. It returns
     * null for a placeholder or when nothing matches. With no mappings it hands back a new
     * collector that this value does not keep.
     */
    public SequenceStatsCollector getMapping(AnnotatedPluginDocument desiredDoc) {
        if(isPlaceholder()) {
            return null;
        }

        int size = referenceSequences.size();
        for(int i=0; i < size; i++) {
            if(referenceSequences.get(i).getSourceAnnotatedPluginDocument() == desiredDoc) {
                return mappings.isEmpty() ? new SequenceStatsCollector() : mappings.get(i);
            }
        }
        return null;
    }

    /**
     * @param options The potential reference sequences
     * @param referencesOnlyFromContigs Whether to append " in selected contigs" to the summary
     * @return A summary for the option label
     */
    protected static String formatSummary(List<PotentialReferenceSequenceValue> options, boolean referencesOnlyFromContigs) {
        int selectedOptions = options.size();
        String label;
        // Exactly two options are joined by their labels as "A & B"; any other count gives a
        // count-based phrase instead.
        if(selectedOptions == 2)   {
            label = options.get(0).getLabel() + " & " + options.get(1).getLabel();
        }
        else {
            label = StringUtilities.commaFormat(options.size()) + " reference sequences";
            label += referencesOnlyFromContigs ? " in selected contigs" : "";
        }
        return label;
    }

    static String describeDocument(AnnotatedPluginDocument doc, int numberOfSequences) {
        return doc.getName() + " (" + StringUtilities.commaFormat(numberOfSequences) + " sequences)";
    }

    static String describeLength(int maxLength) {
        return maxLength > 0 ? "(" + StringUtilities.commaFormat(maxLength) + " bp)" : "";
    }



    public boolean isPlaceholder() {
        return placeholder;
    }

    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        return referenceSequences;
    }

    /**
     * Orders values with more sequences first. Ties put values whose first sequence has no
     * document index (index below 0) before those that have one, then longer maxLength first;
     * counts 3 and 1 give 1 - 3 = -2 for the larger value.
     */
    public int compareValue(PotentialReferenceSequenceValue val) {
        int sequenceCountDifference = val.countSequences() - this.countSequences();
        if(sequenceCountDifference != 0) {
            return sequenceCountDifference;
        }
        if(hasDocumentSequences() && !val.hasDocumentSequences()) {
            return 1;
        }
        else if(val.hasDocumentSequences() && !hasDocumentSequences()) {
            return -1;
        }
        return val.maxLength - this.maxLength;
    }

    private int countSequences() {
        return referenceSequences.size();
    }

    private boolean hasDocumentSequences() {
        // Judged by the first entry only; an index of 0 or more marks a sequence within a
        // document.
        return referenceSequences.size() > 0 && (referenceSequences.get(0).getIndexOfSequenceInDocument() >= 0);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public int compareTo(Object o) {
        return compareValue((PotentialReferenceSequenceValue)o);
    }
}
