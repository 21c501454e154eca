/*
 * Accumulates summary figures for a sequence, sequence list or alignment document: sequence count,
 * minimum and maximum length, sequences with quality, sequences with mates, and total nucleotides.
 * Each branch prefers precomputed document field values, which it uses only when every field it
 * needs is present with the expected type. Otherwise it loads the document and walks its
 * sequences. Individual sequences pass through addSequence into addSequenceLength, which updates
 * all the counters together. Counters start at zero, except minLength.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

class SequenceStatistics {

    /**
     * minLength starts at Integer.MAX_VALUE so the first real length always replaces it; an
     * instance that sees no sequences keeps that value.
     */
    long sequenceCount, minLength = Integer.MAX_VALUE, maxLength, qualitySequenceCount, mateCount, totalNucleotides;

    /**
     * Leaves every counter empty; only the document constructor fills them in.
     */
    SequenceStatistics() {
    }

    /**
     *
     * @param pluginDocument The document to gather statistics on.  This may be a SequenceListDocument, SequenceDocument
     *                       or SequenceAlignmentDocument.
     * @param excludeIndex The index of a sequence within the document to exclude, -1 to include all sequences.
     *                     In a contig, this would be the reference sequence of the contig.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    public SequenceStatistics(AnnotatedPluginDocument pluginDocument, int excludeIndex) throws DocumentOperationException {
        if (DocumentType.isSequence(pluginDocument)) {
            Object sequenceLength = pluginDocument.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            // A length field lets a single sequence be counted without loading its document.
            if(sequenceLength instanceof Integer) {
                int length = (Integer)sequenceLength;
                Object qualityCount = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
                if(qualityCount instanceof Integer) {
                    // The document-wide quality count stands in for this one sequence: any value
                    // above zero marks it as having quality.
                    addSequenceLength(length, ((Integer)qualityCount) > 0 /* Doesn't check that per sequence */);
                }
                else if(NucleotideGraphSequenceDocument.class.isAssignableFrom(pluginDocument.getDocumentClass())) {
                    // Without a quality field, the document is loaded only when it is a graph
                    // document, just to ask whether it has qualities.
                    addSequenceLength(length, ((NucleotideGraphSequenceDocument)pluginDocument.getDocument()).hasSequenceQualities());
                }
                else {
                    addSequenceLength(length, false);
                }
            }
            else {
                // No usable length field, so the document is loaded; its gaps are counted as
                // nucleotides.
                addSequence((SequenceDocument)pluginDocument.getDocument(), false);
            }
        }
        else if(DocumentType.isAlignment(pluginDocument)) {
            Object referenceIndexField = pluginDocument.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            Object referenceLengthField = pluginDocument.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            Object minLengthField = pluginDocument.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object maxLengthField = pluginDocument.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object sequenceCountField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            Object nucleotidesField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object mateCountField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object qualityCountField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            // All eight fields must be present with these exact types (nucleotides is a Long); a
            // missing or mistyped field sends the whole alignment to the slow path below.
            if(referenceLengthField instanceof Integer
                    && referenceIndexField instanceof Integer
                    && minLengthField instanceof Integer
                    && sequenceCountField instanceof Integer
                    && maxLengthField instanceof Integer
                    && nucleotidesField instanceof Long
                    && mateCountField instanceof Integer
                    && qualityCountField instanceof Integer) {
                int referenceIndex = (Integer)referenceIndexField;
                int contigLength = (Integer)referenceLengthField;
                // max and min merge the stored values with whatever this instance already holds,
                // which for a new instance is 0 and Integer.MAX_VALUE.
                maxLength = Math.max((int)(Integer)maxLengthField, maxLength);
                minLength = Math.min((int)(Integer)minLengthField, minLength);
                totalNucleotides += (Long)nucleotidesField;
                qualitySequenceCount += ((Integer)qualityCountField);
                mateCount += (Integer)mateCountField;
                sequenceCount += (Integer)sequenceCountField;
                // On this path only the contig's recorded reference can be excluded; any other
                // excludeIndex, or an alignment with no reference, throws IllegalStateException.
                if (excludeIndex >= 0) {
                    if (referenceIndex < 0) {
                        throw new IllegalStateException();
                    }
                    if (referenceIndex != excludeIndex) {
                        throw new IllegalStateException();
                    }

                    // Only the totals are corrected. For 10 sequences, 5000 nucleotides and a
                    // reference of length 1200, this gives 9 and 3800, while min, max, quality and
                    // mate counts keep the reference's contribution.
                    totalNucleotides -= contigLength;
                    sequenceCount--;
                } else if(referenceIndex >= 0) {
                    if (contigLength < minLength) {
                        minLength = contigLength;
                    }
                    if (contigLength > maxLength) {
                        maxLength = contigLength;
                    }
                }
            }
            else {
                PluginDocument document = pluginDocument.getDocument();
                SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument)document;
                int numSequences = alignmentDoc.getNumberOfSequences();
                // Each row except excludeIndex is added with its gaps removed, so only residues
                // count toward the lengths.
                for(int i = 0; i < numSequences; ++i) {
                    if (i != excludeIndex){
                        addSequence(alignmentDoc.getSequence(i), true);
                    }
                }
                // Mates are counted over every row, the excluded index included.
                mateCount += countPairedReads(document, numSequences);
            }
        }
        else { //Sequence list document
            Object minLengthField = pluginDocument.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object maxLengthField = pluginDocument.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object nucleotidesField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object mateCountField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object qualityCountField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            Object sequenceCountField = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            // Sequence lists need six fields; there is no reference index or length here.
            if(minLengthField instanceof Integer
                    && maxLengthField instanceof Integer
                    && nucleotidesField instanceof Long
                    && mateCountField instanceof Integer
                    && qualityCountField instanceof Integer
                    && sequenceCountField instanceof Integer) {
                maxLength = Math.max((int)(Integer)maxLengthField, maxLength);
                minLength = Math.min((int)(Integer)minLengthField, minLength);
                totalNucleotides += (Long)nucleotidesField;
                qualitySequenceCount += ((Integer)qualityCountField);
                mateCount += (Integer)mateCountField;
                sequenceCount += (Integer)sequenceCountField;
            }
            else {
                PluginDocument document = pluginDocument.getDocument();
                List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)document).getNucleotideSequences();
                int numSequences = sequences.size();
                for(int i = 0; i < numSequences; ++i) {
                    if (i != excludeIndex){
                        // List entries are counted with their gaps included, unlike alignment
                        // rows.
                        addSequence(sequences.get(i), false);
                    }
                }
                mateCount += countPairedReads(document, sequences.size());
            }
        }
    }

    /**
     * Documents that are not PairedReads contribute 0. Otherwise each of the first numSequences
     * indices with a mate index ≥ 0 adds one, so a pair whose reads both report each other adds 2.
     */
    private static int countPairedReads(PluginDocument document, int numSequences) {
        int count = 0;
        if(document instanceof PairedReads) {
            PairedReads withMates = (PairedReads)document;
            for(int i = 0; i < numSequences; ++i) {
                if(withMates.getMateIndex(i) >= 0) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * A null sequence is ignored and leaves every counter unchanged.
     */
    private void addSequence(SequenceDocument sequence, boolean ignoreGaps) {
        if(sequence == null) {
            return;
        }
        int length = sequence.getSequenceLength();
        if(ignoreGaps) {
            // With ignoreGaps set, a row of length 100 containing 12 gaps is counted as 88.
            length -= sequence.getCharSequence().countGaps(0, length);
        }
        addSequenceLength(length,
                sequence instanceof NucleotideGraphSequenceDocument && ((NucleotideGraphSequenceDocument)sequence).hasSequenceQualities());
    }

    /**
     * Updates every counter together for one sequence, so the count, totals and range stay
     * consistent with each other.
     */
    private void addSequenceLength(int length, boolean hasQuality) {
        ++sequenceCount;
        if(hasQuality) {
            ++qualitySequenceCount;
        }
        totalNucleotides += length;
        minLength = Math.min(minLength, length);
        maxLength = Math.max(maxLength, length);
    }
}
