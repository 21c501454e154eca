/*
 * Adds up length and count statistics for assembly input documents: minimum and maximum sequence
 * length, number of sequences, the number with qualities, the number with mates, and total
 * nucleotides. The constructor reads these from the document's cached field values when every
 * needed field is present with the expected type. Otherwise it loads the document and walks its
 * sequences through addSequence and addLength. A non-negative assumedPairedIndex names one
 * sequence index to leave out of the totals. The no-argument constructor gives an empty collector
 * whose package-visible fields can be filled in directly.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

/**
 * A helper class to collect some statistics about assembly inputs.
 */
class SequenceStatsCollector {
    /**
     * minLength starts at Integer.MAX_VALUE so that the first length seen replaces it, and it
     * stays at that value if nothing is added; the long type keeps large nucleotide totals from
     * overflowing.
     */
    long minLength = Integer.MAX_VALUE, maxLength, qualityCount, mateCount, sequenceCount, totalNucleotides;

    SequenceStatsCollector() {}

    /**
     * Sequences, alignments and everything else, treated as a sequence list, each take their own
     * path; assumedPairedIndex is the index to exclude, and a negative value excludes nothing.
     */
    public SequenceStatsCollector(AnnotatedPluginDocument input, int assumedPairedIndex) throws DocumentOperationException {
        if(DocumentType.isSequence(input)) {
            Object typeObject = input.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            if (typeObject instanceof Integer) {
                int length = (Integer) typeObject;
                boolean hasQualities = false;
                // A quality count above zero means the sequence has qualities; without that field,
                // only graph sequence documents are loaded to ask them directly.
                typeObject = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
                if (typeObject instanceof Integer) {
                    hasQualities = ((Integer) typeObject).intValue() > 0;
                } else if (NucleotideGraphSequenceDocument.class.isAssignableFrom(input.getDocumentClass())) {
                    hasQualities = (((NucleotideGraphSequenceDocument) input.getDocument()).hasSequenceQualities());
                }
                addLength(length, hasQualities);
            } else {
                // Without a cached length, the document is loaded and measured with gaps included.
                addSequence((SequenceDocument) input.getDocument(), false);
            }
        }
        else if(DocumentType.isAlignment(input)) {
            Object typeObject2 = input.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            Object typeObject3 = input.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            Object typeObjectMin = input.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object typeObjectMax = input.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object typeObject4 = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            Object typeObject5 = input.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object typeObject6 = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object typeObject7 = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            // All eight fields must be present with exactly these types, with the nucleotide count
            // as a Long, or the slower path that loads the alignment is used.
            if(typeObject3 instanceof Integer && typeObject2 instanceof Integer && typeObjectMin instanceof Integer &&
                    typeObject4 instanceof Integer && typeObjectMax instanceof Integer && typeObject5 instanceof Long &&
                    typeObject6 instanceof Integer && typeObject7 instanceof Integer)
            {
                int contigReferenceSequenceIndex = (Integer)typeObject2;
                int contigReferenceSequenceLength = (Integer)typeObject3;
                maxLength = Math.max((Integer)typeObjectMax, maxLength);
                minLength = Math.min((Integer)typeObjectMin, minLength);

                totalNucleotides += (Long)typeObject5;
                qualityCount += (Integer)typeObject7;
                mateCount += (Integer)typeObject6;
                sequenceCount += (Integer)typeObject4;

                // The alignment's contig reference must be the excluded index, or an
                // IllegalStateException is thrown; its length and one sequence are then
                // subtracted, so 11 sequences and 5000 nucleotides with a reference of length 1000
                // become 10 and 4000.
                if(assumedPairedIndex >= 0) {
                    if(contigReferenceSequenceIndex < 0) {
                        throw new IllegalStateException();
                    } else {
                        if(contigReferenceSequenceIndex != assumedPairedIndex) {
                            throw new IllegalStateException();
                        }
                    }
                    totalNucleotides -= contigReferenceSequenceLength;
                    --sequenceCount;
                }
                else if(contigReferenceSequenceIndex >= 0) {
                    if(contigReferenceSequenceLength < minLength)
                        minLength = contigReferenceSequenceLength;

                    if(contigReferenceSequenceLength > maxLength)
                        maxLength = contigReferenceSequenceLength;
                }
            }
            else {
                // Loads the alignment and adds each row except the excluded one, counting only
                // non-gap characters.
                PluginDocument pluginDoc = input.getDocument();
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDoc;
                int seqCount = alignment.getNumberOfSequences();
                for(int seqNumber = 0; seqNumber < seqCount; ++seqNumber) {
                    if(seqNumber == assumedPairedIndex) {
                        continue;
                    }
                    addSequence(alignment.getSequence(seqNumber), true);
                }
                // Mates are counted over every row, including the excluded index.
                mateCount += countMates(pluginDoc, seqCount);
            }
        }
        else {
            Object typeObjectMin = input.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object typeObjectMax = input.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object typeObjectTotal = input.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object typeObjectPaired = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object typeObjectQua = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            Object typeObjecSeqCount = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);

            // When the cached fields for lists are present, they are added directly; otherwise the
            // list is loaded below.
            if(typeObjectMin instanceof Integer && typeObjectMax instanceof Integer && typeObjectTotal instanceof Long &&
                    typeObjectPaired instanceof Integer && typeObjectQua instanceof Integer)
            {
                maxLength = Math.max((Integer)typeObjectMax, maxLength);
                minLength = Math.min((Integer)typeObjectMin, minLength);
                totalNucleotides += (Long)typeObjectTotal;
                qualityCount += (Integer)typeObjectQua;
                mateCount += (Integer)typeObjectPaired;
                sequenceCount += (Integer)typeObjecSeqCount;
            }
            else {
                // Loads the document as a sequence list and adds its nucleotide sequences except
                // the excluded index, with gaps counted in the length.
                PluginDocument pluginDoc = input.getDocument();
                SequenceListDocument list = (SequenceListDocument)pluginDoc;
                List<com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument>
                        selectedSequences = list.getNucleotideSequences();


                int seqCount = selectedSequences.size();
                for(int i = 0; i < seqCount; ++i) {
                    if(i == assumedPairedIndex) {
                        continue;
                    }
                    SequenceDocument doc = selectedSequences.get(i);
                    addSequence(doc, false);
                }
                mateCount += countMates(pluginDoc, selectedSequences.size());
            }
        }
    }

    /**
     * Counts indices from 0 to nSequences - 1 that have a mate index of at least 0; documents that
     * are not PairedReads give zero.
     */
    private static int countMates(PluginDocument pluginDoc, int nSequences) {
        int result = 0;
        if(pluginDoc instanceof PairedReads) {
            PairedReads pairedReads = (PairedReads)pluginDoc;
            for(int i = 0; i < nSequences; ++i) {
                if(pairedReads.getMateIndex(i) >= 0) {
                    ++result;
                }
            }
        }
        return result;
    }

    /**
     * Null documents are ignored; with excludeGaps set, gaps across the whole sequence are
     * subtracted, so a length of 10 with 3 gaps counts as 7.
     */
    private void addSequence(SequenceDocument doc, boolean excludeGaps) {
        if(doc == null) {
            return;
        }
        int length = doc.getSequenceLength();
        if(excludeGaps) {
            length -= doc.getCharSequence().countGaps(0, length);
        }
        addLength(length, doc instanceof NucleotideGraphSequenceDocument &&
                ((NucleotideGraphSequenceDocument)doc).hasSequenceQualities());
    }

    /**
     * Each call counts exactly one sequence and widens the minimum and maximum range to include
     * its length.
     */
    private void addLength(int length, boolean hasQualities) {
        ++sequenceCount;
        if(hasQualities) {
            ++qualityCount;
        }
        totalNucleotides += length;
        minLength = Math.min(minLength, length);
        maxLength = Math.max(maxLength, length);
    }
}
