/*
 * Static helpers for the assembly code. They build a reverse-complement form of an alignment,
 * score the overlap between two aligned rows, compare contigs with their reference sequences, and
 * prepare read data for assembly. splitForAssembly decides which 'trimmed' annotations apply,
 * generating fresh ones through generateTrimAnnotations when asked, and splits a sequence into a
 * leading trim, an untrimmed core and a trailing trim. getTrimmedStart and getTrimmedIntervals
 * work together to find the first base that is neither a gap nor trimmed. trimToCommonExtent and
 * addTerminalGaps reshape lists of aligned rows, and createSequencesForDocument expands a document
 * into one SequenceEntry per read; no state is shared between calls.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.EditableSequenceConverter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class AssemblyUtilities {
    /**
     * Private so the class is reached only through its static methods.
     */
    private AssemblyUtilities() {
    }

    /**
     * Builds a new alignment that keeps the referenced sequences, name, options and score of the
     * input. The document list holds each original sequence with its gaps removed, while the
     * parallel char array holds the reverse complement of each gapped row, so entry i of one pairs
     * with entry i of the other. The casts require 'alignment_options' to hold a String and
     * 'alignment_score' a Double, or null; any other type throws ClassCastException.
     */
    public static SequenceAlignmentDocument reverseComplementAlignment(SequenceAlignmentDocument seqAlignment) throws DocumentOperationException {
        List<SequenceDocument> originalSequences = seqAlignment.getSequences();
        List<SequenceDocument> reverseComplementSequences = new ArrayList<SequenceDocument>();
        CharSequence[] originalForReverseComplementSequences = new CharSequence[originalSequences.size()];

        for(int i = 0; i < originalSequences.size(); i++) {
            SequenceDocument seqDoc = originalSequences.get(i);
            reverseComplementSequences.add(SequenceExtractionUtilities.removeGaps(seqDoc));
            originalForReverseComplementSequences[i] = SequenceUtilities.reverseComplement(seqDoc.getCharSequence());
        }

        return new DefaultAlignmentDocument(
            reverseComplementSequences.toArray(new SequenceDocument[reverseComplementSequences.size()]),
            seqAlignment.getReferencedSequences(), originalForReverseComplementSequences,
            (String)seqAlignment.getFieldValue("alignment_options"),
            (Double)seqAlignment.getFieldValue("alignment_score"),
            seqAlignment.getName(), ProgressListener.EMPTY);
    }

    private static final char GAP = '-';

    /**
     * True when either of the first two rows has a gap at index, so the column is not a
     * base-to-base overlap; the array needs at least two rows and index must lie within both.
     */
    private static boolean isGapColumn(CharSequence[] pairwiseGroupedBases, final int index) {
        return pairwiseGroupedBases[0].charAt(index) == GAP || pairwiseGroupedBases[1].charAt(index) == GAP;
    }

    /**
     * Decides whether two equal-length aligned rows overlap by at least minLength columns and have
     * at least minPercentSimilarity percent similar columns. Leading and trailing columns where
     * either row has a gap are dropped first; gap columns inside the overlap remain and are scored
     * like any other column.
     */
    public static boolean hasSimilarityAtLeast(final CharSequence[] pairwiseGroupedBases, final int minLength, final int minPercentSimilarity) {
        assert pairwiseGroupedBases[0].length() == pairwiseGroupedBases[1].length();
        final int length = pairwiseGroupedBases[0].length();
        int firstIndex = 0;
        int lastIndex = length - 1;

        // Skips leading gap columns; if every column is a gap column there is no overlap, and the
        // result is true only when both thresholds are zero.
        while(isGapColumn(pairwiseGroupedBases, firstIndex)) {
            if(firstIndex == lastIndex) {
                return minLength == 0 && minPercentSimilarity == 0;
            } else {
                ++firstIndex;
            }
        }

        // The lastIndex > firstIndex guard stops at the non-gap column already found, so the
        // overlap is at least one column long.
        while(lastIndex > firstIndex && isGapColumn(pairwiseGroupedBases, lastIndex)) {
            --lastIndex;
        }

        final int overlapLength = (lastIndex + 1) - firstIndex;

        if(overlapLength < minLength) {
            return false;
        }

        // Rounded to the nearest whole column: an overlap of 37 at 80% gives 29.6, so 30 similar
        // columns are needed; a percentage of 0 gives 0, so the first column returns true.
        final int minMatches = Math.round((overlapLength * minPercentSimilarity) / 100.0f);
        int matches = 0;

        for(int index = firstIndex; index <= lastIndex; ++index) {
            char firstBase = Character.toUpperCase(pairwiseGroupedBases[0].charAt(index));
            char secondBase = Character.toUpperCase(pairwiseGroupedBases[1].charAt(index));

            char[] bases;
            int[] counts;

            // A mismatched column is presented as one of each base and a matched column as one
            // base counted twice; case was already ignored by the upper-casing above.
            if(secondBase != firstBase) {
                bases = new char[] {firstBase, secondBase};
                counts = new int[] {1, 1};
            } else {
                bases = new char[] {firstBase};
                counts = new int[] {2};
            }

            // The library's similarity value for the column is cast to int before it is added.
            matches += (int)SequenceAlignmentStatistics.getSimilarity(bases, counts, SequenceType.NUCLEOTIDE);

            // Returns as soon as the threshold is reached, so the remaining columns are not
            // scored.
            if(matches >= minMatches) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when exactly one of the two contigs lacks its reference among its rows. A null contig
     * counts the same as one that contains its reference, and two nulls give false. Example: the
     * left contig holds leftReference (false) and the right contig lacks rightReference (true), so
     * the result is true. A non-null contig needs a non-null reference, since its characters are
     * read.
     */
    public static boolean differsInSequenceSets(SequenceAlignmentDocument leftContig, SequenceAlignmentDocument rightContig, SequenceDocument leftReference, SequenceDocument rightReference) {
        if(leftContig == null && rightContig == null) {
            return false;
        }

        boolean leftValue = leftContig != null;
        boolean rightValue = rightContig != null;

        if(leftContig != null) {
            leftValue = isUniqueInAlignment(leftContig, leftReference);
        }

        if(rightContig != null) {
            rightValue = isUniqueInAlignment(rightContig, rightReference);
        }

        return leftValue ^ rightValue;
    }

    /**
     * Compares the candidate's residues with every row after removing gaps from both and ignoring
     * case; returns false on the first identical row, and true for an alignment with no rows.
     */
    private static boolean isUniqueInAlignment(SequenceAlignmentDocument contig, SequenceDocument candidate) {
        CharSequence candidateSequence = SequenceUtilities.removeGaps(candidate.getCharSequence());

        for(SequenceDocument sequence : contig.getSequences()) {
            if(CharSequenceUtilities.equalsIgnoreCase(candidateSequence, SequenceUtilities.removeGaps(sequence.getCharSequence()))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the 0-based index of the first character that is neither a gap nor inside a
     * 'trimmed' interval, or the sequence length if there is none. Intervals are 1-based, so
     * position index is tested as index + 1, and an interval's maximum index is the 0-based index
     * just past it.
     */
    static int getTrimmedStart(SequenceDocument sequence) {
        SequenceCharSequence sequenceCharacters = sequence.getCharSequence();

        List<SequenceAnnotationInterval> trimmedIntervals = getTrimmedIntervals(sequence);
        // Merged intervals are copied into a LinkedList because the source list is read-only and
        // heads are removed repeatedly below.
        List<SequenceAnnotationInterval> mergedTrimmedIntervals = new LinkedList<SequenceAnnotationInterval>(SequenceAnnotationInterval.merge(trimmedIntervals, true));

        int index = sequenceCharacters.getLeadingGapsLength();

        // Drops intervals that end at or before the leading gaps, since they cannot affect the
        // scan.
        while(!mergedTrimmedIntervals.isEmpty() && mergedTrimmedIntervals.get(0).getMaximumIndex() <= index) {
            mergedTrimmedIntervals.remove(0);
        }

        // Only the head interval is checked, so intervals are consumed in list order. Example:
        // three leading gaps and a trimmed interval 4..10 give index 3; the interval contains
        // position 4, so index jumps to 10 and scanning resumes at the eleventh character.
        while(index < sequenceCharacters.length()) {
            if(!mergedTrimmedIntervals.isEmpty() && mergedTrimmedIntervals.get(0).contains(index + 1)) {
                // Clamped to the length in case an interval extends past the end.
                index = Math.min(sequenceCharacters.length(), mergedTrimmedIntervals.get(0).getMaximumIndex());
                mergedTrimmedIntervals.remove(0);
            } else if(sequenceCharacters.charAt(index) == '-') {
                ++index;
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * Gathers the intervals of every 'trimmed' annotation, unmerged, into a read-only list.
     */
    private static List<SequenceAnnotationInterval> getTrimmedIntervals(SequenceDocument sequence) {
        List<SequenceAnnotationInterval> trimmedIntervals = new ArrayList<SequenceAnnotationInterval>();
        List<SequenceAnnotation> trimmedAnnotations = SequenceUtilities.getAnnotationsOfType(sequence, "trimmed", false);

        for(SequenceAnnotation annotation : trimmedAnnotations) {
            trimmedIntervals.addAll(annotation.getIntervals());
        }

        return Collections.unmodifiableList(trimmedIntervals);
    }

    /**
     * Trims the referenced sequence using the specified options, and divides it into three segments:
     *   - The trimmed region, if any, before the first untrimmed base
     *   - The untrimmed region
     *   - The trimmed region, if any, after the last untrimmed base
     *
     * @param referencedSequence      A reference to a sequence which may be contained directly in the contig, or may be contained within another document, which it indexes.
     * @param trimming                The options which specify whether or not the sequence will be trimmed before alignment.
     * @param isOtherAlignmentTrimmed If true, the trim options are ignored.
     *
     * @return The regions of the sequence, split into the leading trimmed region, the untrimmed region, and the trailing trimmed region.
     *
     * @throws DocumentOperationException If the trim options are not satisfied, i.e if the reference sequence contains
     *         a trimmed region which is not at the end of the sequence.
     */
    static AssemblySequenceData splitForAssembly(final SequenceAlignmentDocument.ReferencedSequence referencedSequence, final TrimOptionsForAssembly trimming, boolean isOtherAlignmentTrimmed) throws DocumentOperationException {
        // trimAnnotations are the trims used to split the sequence here, newTrimAnnotations any
        // trims generated now, and oldTrimAnnotations the existing trims recorded in the result;
        // the last two are handed to AssemblySequenceData.
        List<SequenceAnnotation> trimAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> newTrimAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> oldTrimAnnotations = new ArrayList<SequenceAnnotation>();

        AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
        SequenceDocument referencedSequenceDocument = referencedSequence.getSequenceDocument(SequenceDocument.Alphabet.NUCLEOTIDE);

        final AnnotatedPluginDocument wrapper;
        // Trim generation needs an AnnotatedPluginDocument holding just this sequence. A sequence
        // document is used directly, while a sequence from a list is made editable if needed and
        // wrapped in a new document.
        if (DocumentType.isSequence(referencedDocument)) {
            wrapper = referencedDocument;
        } else {
            assert DocumentType.isSequenceList(referencedDocument);
            if (!(referencedSequenceDocument instanceof EditableSequenceDocument)) {
                // Convert to an editable sequence document
                referencedSequenceDocument = EditableSequenceConverter.toEditable(referencedSequenceDocument);
            }
            wrapper = DocumentUtilities.createAnnotatedPluginDocument(referencedSequenceDocument);
        }

        // The alignment has already been trimmed
        boolean isCurrentAlignmentTrimmed = isOtherAlignmentTrimmed || trimming.getMethod() == TrimOptionsForAssembly.Method.None;
        // If the other alignment is trimmed or the method is None, no trims are applied and the
        // whole sequence is the core. With TrimNow and an untrimmed other alignment, freshly
        // generated trims are used for splitting. With any other method, the existing 'trimmed'
        // annotations are applied. Existing trims are recorded as old only in the first two cases.
        boolean shouldTrimSequences = !isOtherAlignmentTrimmed && trimming.getMethod() == TrimOptionsForAssembly.Method.TrimNow;
        List<SequenceAnnotation> existingTrimAnnotations = SequenceUtilities.getAnnotationsOfType(referencedSequenceDocument, "trimmed", false);
        if(shouldTrimSequences || isCurrentAlignmentTrimmed) {
            oldTrimAnnotations.addAll(existingTrimAnnotations);
        }
        if (shouldTrimSequences) {
            newTrimAnnotations = generateTrimAnnotations(wrapper, trimming);
            trimAnnotations.addAll(newTrimAnnotations);
        } else if (!isCurrentAlignmentTrimmed){
            trimAnnotations.addAll(existingTrimAnnotations);
        }

        final SequenceCharSequence baseSequence = referencedSequenceDocument.getCharSequence();

        // With no applicable trims nothing is split off, and the full sequence becomes the core.
        if(trimAnnotations.isEmpty()) {
            return new AssemblySequenceData("", "", baseSequence, referencedSequence, newTrimAnnotations, oldTrimAnnotations);
        }

        StringBuilder before = new StringBuilder();
        StringBuilder gapStripped = new StringBuilder();
        StringBuilder after = new StringBuilder();
        boolean hasStarted = false;
        boolean hasFinished = false;

        // Classifies each position in order: trimmed positions before the first untrimmed one go
        // to the leading part, untrimmed ones to the core, and trimmed ones after the core to the
        // trailing part. Example: on a 30-base sequence with trims 1..5 and 20..30, positions 1-5
        // lead, 6-19 form the core and 20-30 trail.
        for(int basePosition = 0; basePosition < baseSequence.length(); ++basePosition) {
            char base = baseSequence.charAt(basePosition);
            boolean baseIsNonTrimmed = true;

            for(SequenceAnnotation annotation : trimAnnotations) {
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // basePosition is 0-based and annotation intervals are 1-based.
                    if(interval.contains(basePosition + 1)) {
                        baseIsNonTrimmed = false;
                    }
                    if(!baseIsNonTrimmed) {
                        break;
                    }
                }
                if(!baseIsNonTrimmed) {
                    break;
                }
            }

            if(baseIsNonTrimmed) {
                // An untrimmed base after the trailing part has begun means a trim sits inside the
                // sequence, for example 10..12 on a 30-base sequence, so the split is refused. A
                // fully trimmed sequence puts every base in the leading part and does not throw.
                if(hasFinished) {
                    throw new DocumentOperationException("Cannot assemble because the sequence "+referencedDocument.getName()+" contains a trim region which is not at the end of the sequence. Remove such trims before assembling.");
                }
                hasStarted = true;
                gapStripped.append(base);
            } else if(hasStarted) {
                hasFinished = true;
                after.append(base);
            } else {
                before.append(base);
            }
        }

        return new AssemblySequenceData(before.toString(), after.toString(), gapStripped.toString(), referencedSequence, newTrimAnnotations, oldTrimAnnotations);
    }

    /**
     * Runs the trim annotation generator on the single wrapped document with a selection from 0 to
     * its sequence length, and returns the annotation list produced for that document; the cast of
     * that list is unchecked, hence the suppressed warning.
     */
    @SuppressWarnings({"unchecked"})
    private static List<SequenceAnnotation> generateTrimAnnotations(AnnotatedPluginDocument wrappedOriginalDocument, TrimOptionsForAssembly trimming) throws DocumentOperationException {
        SequenceDocument originalForTrim = (SequenceDocument)wrappedOriginalDocument.getDocument();
        int originalLength = originalForTrim.getSequenceLength();
        SequenceAnnotationGenerator.SelectionRange selection = new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, originalLength);
        return (List<SequenceAnnotation>)new TrimAnnotationGenerator(false).generateAnnotations(
            new AnnotatedPluginDocument[] {wrappedOriginalDocument}, selection,
            ProgressListener.EMPTY, trimming.getTrimOptions()).get(0);
    }

    /**
     * Returns null when the field is absent or holds something other than a String.
     */
    public static String getAlignmentOptions(SequenceAlignmentDocument doc) {
        Object fieldValue = doc.getFieldValue("alignment_options");
        if (fieldValue instanceof String) {
            return (String)fieldValue;
        }
        return null;
    }

    /**
     * Toggles once per occurrence of ' (reversed)', so an odd count means reversed: two
     * occurrences give false and three give true. The first search starts at position 1 and each
     * later one just past the previous match, so a match at position 0 is not counted.
     */
    static boolean isReversed(String padding) {
        boolean isReverse = false;
        int index = 0;
        while (index != -1) {
            index = padding.indexOf(" (reversed)", index+1);
            if (index != -1) {
                isReverse = !isReverse;
            }
        }
        return isReverse;
    }

    /**
     * Crops every row to the columns between the smallest leading-gap length and the largest
     * trailing-gap start across all rows, so every result has the same length. Example: '--ACGT--'
     * and '---AC-' give an end of 6 and a start of 2; the first is cut to '--ACGT' and then
     * 'ACGT', and the second keeps length 6 and becomes '-AC-'. An empty list gives an empty list.
     */
    static List<CharSequence> trimToCommonExtent(List<CharSequence> trimmedSequences) {
        final List<CharSequence> reTrimmedSequences = new ArrayList<CharSequence>();
        int endOfTrimmedIndex = 0;
        int startOfTrimmedIndex = Integer.MAX_VALUE;

        for(CharSequence sequence : trimmedSequences) {
            endOfTrimmedIndex = Math.max(endOfTrimmedIndex, SequenceUtilities.getTrailingGapsStartIndex(sequence));
            startOfTrimmedIndex = Math.min(startOfTrimmedIndex, SequenceUtilities.getLeadingGapsLength(sequence));
        }

        for(CharSequence sequence : trimmedSequences) {
            // Longer rows are cut at the common end and shorter ones get gaps added up to it, so
            // the subSequence from the common start below is always in range.
            if(sequence.length() > endOfTrimmedIndex) {
                sequence = sequence.subSequence(0, endOfTrimmedIndex);
            } else if(sequence.length() < endOfTrimmedIndex) {
                sequence = SequenceCharSequence.withTerminalGaps(0, sequence, endOfTrimmedIndex - sequence.length());
            }
            sequence = sequence.subSequence(startOfTrimmedIndex, sequence.length());
            reTrimmedSequences.add(sequence);
        }

        return reTrimmedSequences;
    }

    /**
     * Pairs each sequence with the count at the same position, passed as the first gap count of
     * withTerminalGaps with a second count of zero; terminalGapsCounts must be at least as long as
     * the list.
     */
    static List<CharSequence> addTerminalGaps(int[] terminalGapsCounts, List<CharSequence> gapStrippedDuringAlignment) {
        List<CharSequence> result = new ArrayList<CharSequence>();
        int index = 0;
        for (CharSequence sequence : gapStrippedDuringAlignment) {
            result.add(SequenceCharSequence.withTerminalGaps(terminalGapsCounts[index], sequence, 0));
            index++;
        }
        return result;
    }

    /**
     * A plain sequence gives one entry with index -1. An alignment gives one entry per row, and a
     * sequence list one per nucleotide sequence, indexed from 0. Any other document type fails the
     * assertion when assertions are enabled.
     */
    static List<SequenceEntry> createSequencesForDocument(AnnotatedPluginDocument wrapped) throws DocumentOperationException {
        if(DocumentType.isSequence(wrapped)) {
            return Collections.singletonList(new SequenceEntry(wrapped, -1));
        } else if(DocumentType.isAlignment(wrapped)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)wrapped.getDocument();
            int readCount = alignment.getSequences().size();
            return createSequencesOfCount(wrapped, readCount);
        } else {
            assert DocumentType.isSequenceList(wrapped);
            int readCount = ((SequenceListDocument)wrapped.getDocument()).getNucleotideSequences().size();
            return createSequencesOfCount(wrapped, readCount);
        }
    }

    private static List<SequenceEntry> createSequencesOfCount(AnnotatedPluginDocument document, int readCount) throws DocumentOperationException {
        List<SequenceEntry> sequences = new ArrayList<SequenceEntry>();
        for (int i = 0; i < readCount; i++) {
            sequences.add(new SequenceEntry(document, i));
        }
        return sequences;
    }
}
