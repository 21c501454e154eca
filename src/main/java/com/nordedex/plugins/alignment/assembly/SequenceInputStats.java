/*
 * Accumulates read statistics for one assembly input: sequence count, shortest and longest length,
 * nucleotide total, and how many sequences have qualities or mates. Alignments and sequence lists
 * are read from cached document fields when the required fields are present with the expected
 * types. Otherwise the document is loaded and each sequence goes through addSequence. A reference
 * index names one sequence to leave out, so the totals describe only the reads that would be
 * assembled against it.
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

class SequenceInputStats {
    long sequenceCount;
    /**
     * Starts at Integer.MAX_VALUE in both constructors so that the first length lowers it; an
     * input with no sequences keeps that value.
     */
    long minLength;
    long maxLength;
    long qualityCount;
    long pairedCount;
    long nucleotideCount;

    SequenceInputStats() {
        this.minLength = 2147483647L;
    }

    /**
     * An index of -1 keeps every sequence; a non-negative index drops that sequence from the
     * counts.
     */
    public SequenceInputStats(AnnotatedPluginDocument input, int referenceSequenceIndex) throws DocumentOperationException {
        this.minLength = 2147483647L;
        if (DocumentType.isSequence(input)) {
            this.addSequence((SequenceDocument)input.getDocument(), false);
        } else if (DocumentType.isAlignment(input)) {
            Object indexValue = input.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            Object lengthValue = input.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            Object minValue = input.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object maxValue = input.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object nucSeqValue = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            Object nucValue = input.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object pairValue = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object qualityValue = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            // All eight fields must be present with exactly these types, with the nucleotide count
            // as a Long, before the cached route is used.
            if (lengthValue instanceof Integer && indexValue instanceof Integer && minValue instanceof Integer && nucSeqValue instanceof Integer && maxValue instanceof Integer && nucValue instanceof Long && pairValue instanceof Integer && qualityValue instanceof Integer) {
                int refIndex = (Integer)indexValue;
                int refLength = (Integer)lengthValue;
                this.maxLength = Math.max((Integer)maxValue, this.maxLength);
                this.minLength = Math.min((Integer)minValue, this.minLength);
                this.nucleotideCount += (Long)nucValue;
                this.qualityCount += (long)(Integer)qualityValue;
                this.pairedCount += (long)(Integer)pairValue;
                this.sequenceCount += (long)(Integer)nucSeqValue;
                // The cached counts include the reference row, so it is removed here. For example,
                // 5 sequences and 12,000 nucleotides with a 3,000-long reference give 4 reads and
                // 9,000 nucleotides. The cached index must equal the requested one, or an
                // IllegalStateException is thrown.
                if (referenceSequenceIndex >= 0) {
                    if (refIndex < 0) {
                        throw new IllegalStateException();
                    }

                    if (refIndex != referenceSequenceIndex) {
                        throw new IllegalStateException();
                    }

                    this.nucleotideCount -= (long)refLength;
                    --this.sequenceCount;
                } else if (refIndex >= 0) {
                    if (refLength < this.minLength) {
                        this.minLength = (long)refLength;
                    }

                    if (refLength > this.maxLength) {
                        this.maxLength = (long)refLength;
                    }
                }
            } else {
                PluginDocument alignmentDoc = input.getDocument();
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)alignmentDoc;
                int number = alignment.getNumberOfSequences();

                // Loaded alignments skip the reference row and count each sequence without gap
                // characters.
                for(int i = 0; i < number; ++i) {
                    if (i != referenceSequenceIndex) {
                        this.addSequence(alignment.getSequence(i), true);
                    }
                }

                // Mates are counted over every row, including an excluded reference.
                this.pairedCount += (long)countPairedSequences(alignmentDoc, number);
            }
        } else {
            Object minValue = input.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object maxValue = input.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object nucValue = input.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object pairedValue = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object qualityValue = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            Object countValue = input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if (minValue instanceof Integer && maxValue instanceof Integer && nucValue instanceof Long && pairedValue instanceof Integer && qualityValue instanceof Integer) {
                this.maxLength = Math.max((Integer)maxValue, this.maxLength);
                this.minLength = Math.min((Integer)minValue, this.minLength);
                this.nucleotideCount += (Long)nucValue;
                this.qualityCount += (long)(Integer)qualityValue;
                this.pairedCount += (long)(Integer)pairedValue;
                this.sequenceCount += (long)(Integer)countValue;
            } else {
                PluginDocument sequencesDoc = input.getDocument();
                List contents = ((SequenceListDocument)sequencesDoc).getNucleotideSequences();
                int i = 0;

                for(int size = contents.size(); i < size; ++i) {
                    // List members keep their full length, because gaps are excluded only for
                    // alignment rows.
                    if (i != referenceSequenceIndex) {
                        this.addSequence((SequenceDocument)contents.get(i), false);
                    }
                }

                this.pairedCount += (long)countPairedSequences(sequencesDoc, contents.size());
            }
        }

    }

    /**
     * Counts sequences whose mate index is non-negative; documents that are not PairedReads give
     * zero.
     */
    private static int countPairedSequences(PluginDocument pairedDoc, int numSequences) {
        int pairedCount = 0;
        if (pairedDoc instanceof PairedReads) {
            PairedReads sequencesPaired = (PairedReads)pairedDoc;

            for(int i = 0; i < numSequences; ++i) {
                if (sequencesPaired.getMateIndex(i) >= 0) {
                    ++pairedCount;
                }
            }
        }

        return pairedCount;
    }

    /**
     * Skips null entries. Qualities are counted only for graph sequences that report them.
     */
    private void addSequence(SequenceDocument contents, boolean excludeGaps) {
        if (contents != null) {
            ++this.sequenceCount;
            int len = contents.getSequenceLength();
            if (excludeGaps) {
                // Gaps are counted over the whole length, so a length of 500 with 20 gaps counts
                // as 480.
                len -= contents.getCharSequence().countGaps(0, len);
            }

            this.nucleotideCount += (long)len;
            this.minLength = Math.min(this.minLength, len);
            this.maxLength = Math.max(this.maxLength, len);
            if (contents instanceof NucleotideGraphSequenceDocument && ((NucleotideGraphSequenceDocument)contents).hasSequenceQualities()) {
                ++this.qualityCount;
            }

        }
    }
}
