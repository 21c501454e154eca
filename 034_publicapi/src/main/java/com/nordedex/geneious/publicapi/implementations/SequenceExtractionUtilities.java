/*
 * Builds new sequence documents from chosen intervals of a source sequence: plain sub-ranges,
 * reverse complements, gap-stripped copies and translations. Every public entry point ends up in
 * extractIntervals(SequenceDocument, ExtractionOptions). That method slices each interval out of
 * the source text, joins the pieces, and re-maps the source annotations into the coordinates of
 * the joined result. It also adds "extracted region" or "translated region" annotations that
 * record where each piece came from, and copies a few taxonomy fields. Circular sources are
 * handled by working on four back-to-back copies of the sequence and shifting intervals into that
 * span. Conversions between gapped and ungapped positions go through SequenceGapInformation,
 * wrapped by createGaps so that positions pass through unchanged when gaps are kept.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated, and
 * no method keeps state between calls.
 */
public class SequenceExtractionUtilities {

    private SequenceExtractionUtilities() {}

    /**
     * Appended by getReversedSequenceName and also used as the extraction type in generated names
     * when every extracted interval was reverse complemented. It has a leading space, unlike the
     * older form below.
     */
    public static final String REVERSED_NAME_SUFFIX = " (reversed)";
    /**
     * Recognised only when stripping a suffix; new names always get the spaced form above.
     */
    private static final String OLD_REVERSED_NAME_SUFFIX = "(reversed)";

    /**
     * Toggles the reversed marker. For example, "pUC19" becomes "pUC19 (reversed)", and both
     * "pUC19 (reversed)" and "pUC19(reversed)" become "pUC19". The spaced suffix must be tested
     * first: it also ends with the unspaced one, so the reverse order would strip only
     * "(reversed)" and leave a trailing space. A null name throws NullPointerException from
     * endsWith.
     */
    public static String getReversedSequenceName(String sequenceName) {
        if (sequenceName.endsWith(SequenceExtractionUtilities.REVERSED_NAME_SUFFIX)) {
            return sequenceName.substring(0, sequenceName.length() - SequenceExtractionUtilities.REVERSED_NAME_SUFFIX.length());
        }
        if (sequenceName.endsWith(SequenceExtractionUtilities.OLD_REVERSED_NAME_SUFFIX)) {
            return sequenceName.substring(0, sequenceName.length() - SequenceExtractionUtilities.OLD_REVERSED_NAME_SUFFIX.length());
        }
        return sequenceName + SequenceExtractionUtilities.REVERSED_NAME_SUFFIX;
    }

    /**
     * When false, invalid extracted-region annotations and qualifier length mismatches trip an
     * assert, and the mismatch is also printed. When true, those checks are skipped and the code
     * goes straight to its recovery path.
     */
    private static boolean TESTING_INVALID_INTERVALS = false;

    /**
     * Separator placed between "Extracted region" or "Translated region" and the source name in
     * provenance annotation names; getPreviousExtractionName splits on the same text to recover
     * that name.
     */
    private static final String FROM_TEXT = " from ";

    /**
     * Returns null when getGeneticCode finds no usable code, including when the annotation itself
     * is null; that check comes before annotation.getIntervals() is touched. Otherwise the
     * annotation's intervals are extracted with annotations dropped, reverse complement allowed
     * and gaps removed, and the translated residue string is returned.
     */
    public static String translate(SequenceDocument sequence, SequenceAnnotation annotation) {
        GeneticCode code = getGeneticCode(annotation);
        if (code == null) return null;
        SequenceDocument document = extractIntervals(sequence, null, code, 0, true, annotation.getIntervals(), true, true);
        return document.getSequenceString();
    }

    /**
     * Extracts one forward interval covering the whole sequence with gap removal on. The result
     * keeps the source name because that name is passed as the override, and it keeps annotations
     * because residuesOnly is false.
     */
    public static SequenceDocument removeGaps(SequenceDocument sequence) {
        int length = sequence.getSequenceLength();
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        intervals.add(new SequenceAnnotationInterval(1, length, SequenceAnnotationInterval.Direction.leftToRight));
        return extractIntervals(sequence, sequence.getName(), null, 0, false, intervals, false, true);
    }

    /**
     * Extracts the specified intervals from the given sequence.  Depending on the implementation of the sequence
     * the resulting extracted sequence may include annotations positioned relative to the sequence.
     *
     *
     * @param sequence            The sequence to extract from
     * @param intervalsToExtract List of intervals to extract
     * @return A new document containing the extracted intervals
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequence, SequenceAnnotationInterval... intervalsToExtract) {
        // Unlike the Interval overload below, this keeps gap characters (removeGaps false).
        // Reverse complementing of right-to-left intervals is allowed, and source annotations are
        // carried over.
        return extractIntervals(sequence, null, null, 0, false, Arrays.asList(intervalsToExtract), true, false);
    }

    /**
     * Extracts the specified intervals from the given sequence using the default extraction options.
     *
     * @param sequence   The sequence to extract from
     * @param intervalsToExtract The intervals to extract
     * @return A new document containing the extracted intervals
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequence, Interval... intervalsToExtract) {
        // Uses the ExtractionOptions defaults: reverse complement allowed, gaps removed,
        // annotations carried over, no translation and no forced truncation at the outer ends.
        return extractIntervals(sequence, new ExtractionOptions(intervalsToExtract));
    }

    /**
     * Maps annotation intervals from gapped to ungapped coordinates. A start that sits on a gap
     * moves to the next residue, and an end that sits on a gap moves to the previous residue. An
     * interval whose mapped start lands exactly one past its mapped end is kept as a zero-length
     * marker between two residues. Otherwise a gapped endpoint marks that end truncated, keeping
     * any truncation the interval already had. Annotations that lose every interval are left out
     * of the result.
     */
    public static List<SequenceAnnotation> adjustAnnotationsForGapRemoval(CharSequence sequenceWithGaps, List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
        SequenceGapInformation sequenceGapInformation = new SequenceGapInformation(sequenceWithGaps);
        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation value = new SequenceAnnotation(annotation.getName(), annotation.getType());
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                int oldMin = interval.getMinimumIndex() - 1;
                int oldMax = interval.getMaximumIndex() - 1;
                int min = 1 + sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(oldMin);
                int max = 1 + sequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(oldMax);
                // Intervals lying entirely within a gap disappear
                if (min <= max + 1) {
                    // A zero-length result is a marker between residues, not a cut-off feature, so
                    // a gap under its ends must not set the truncation flags.
                    boolean betweenResidues = min == max + 1;
                    boolean oldMinWasGap = hasGapAt(sequenceWithGaps, oldMin);
                    boolean oldMaxWasGap = hasGapAt(sequenceWithGaps, oldMax);
                    boolean truncatedAtMin = interval.isTruncatedAtMinimumIndex() || (oldMinWasGap && !betweenResidues);
                    boolean truncatedAtMax = interval.isTruncatedAtMaximumIndex() || (oldMaxWasGap && !betweenResidues);
                    value.addInterval(new SequenceAnnotationInterval(min, max, interval.getDirection(), truncatedAtMin, truncatedAtMax));
                }
            }
            // Qualifiers are copied only onto annotations that kept at least one interval.
            if (!value.getIntervals().isEmpty()) {
                value.setQualifiers(annotation.getQualifiers());
                results.add(value);
            }
        }
        return results;
    }

    /**
     * Indexes outside the text, such as -1 before the first column or length past the last, count
     * as not a gap; only the '-' character is treated as a gap here. The same helper is used for
     * both the start and the end of an interval.
     */
    private static boolean hasGapAt(CharSequence sequenceWithGaps, int oldMin) {
        return oldMin >= 0 && oldMin < sequenceWithGaps.length() && sequenceWithGaps.charAt(oldMin) == '-';
    }

    /**
     * The reverse of adjustAnnotationsForGapRemoval: moves each ungapped interval onto gapped
     * columns. Every annotation is kept, with its qualifiers and truncation flags. An empty input
     * returns Collections.emptyList(), which callers cannot add to.
     */
    public static List<SequenceAnnotation> adjustAnnotationsForGaps(CharSequence sequenceWithGaps, List<SequenceAnnotation> annotations) {
        if (annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> cacheAnnotations = new ArrayList<SequenceAnnotation>();
        sequenceWithGaps.length();
        SequenceGapInformation sequenceGapInformation = new SequenceGapInformation(sequenceWithGaps);
        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation value = new SequenceAnnotation(annotation.getName(), annotation.getType());
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                int min = 1 + sequenceGapInformation.getGappedIndex(interval.getMinimumIndex() - 1);
                int max = 1 + sequenceGapInformation.getGappedIndex(interval.getMaximumIndex() - 1);
                // A zero-length interval (maximum one below minimum) is re-anchored just after the
                // mapped residue before it. A gap run that follows that residue then does not
                // widen the marker into a range.
                boolean isAnnotationBetweenResidues = interval.getMaximumIndex() == interval.getMinimumIndex() - 1;
                if (isAnnotationBetweenResidues) {
                    min = max + 1;
                }
                value.addInterval(new SequenceAnnotationInterval(min, max, interval.getDirection(),
                        interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
            }
            value.setQualifiers(annotation.getQualifiers());
            cacheAnnotations.add(value);
        }
        return cacheAnnotations;
    }

    /**
     * spacesBefore[i] is read as the number of gap columns before ungapped residue i+1. Indexes
     * below 1 are returned as given, and indexes past the ungapped length reuse the last residue's
     * gap count. For spacesBefore {0,0,2,2}, index 3 maps to 3+2 = 5 and index 6 maps to 2+6 = 8.
     * An empty array with an index of 1 or more throws ArrayIndexOutOfBoundsException.
     */
    private static int getGappedIndex(int oldIndex, int[] spacesBefore) {
        int gaplessLength = spacesBefore.length;
        if (oldIndex < 1) {
            return oldIndex;
        }
        if (oldIndex > gaplessLength) {
            return spacesBefore[gaplessLength - 1] + oldIndex;
        }
        return oldIndex + spacesBefore[oldIndex - 1];
    }

    public static DefaultSequenceDocument reverseComplement(SequenceDocument sequenceToReverse) {
        return reverseComplement(sequenceToReverse, true);
    }

    /**
     * Reverse complements every row of an alignment while keeping the columns aligned. The gapped
     * text of each row is reverse complemented directly, so gaps move with their columns. The
     * gap-stripped copy from removeGaps supplies the ungapped sequence and also the nucleotide
     * type check. Since that copy's class is chosen by extractIntervals, the exception depends on
     * what extraction produced for the row. Row order and the referenced sequences are passed
     * through unchanged, and the alignment name is toggled with getReversedSequenceName.
     */
    public static SequenceAlignmentDocument reverseComplement(SequenceAlignmentDocument alignmentToReverse) {
        int numberOfSequences = alignmentToReverse.getNumberOfSequences();
        CharSequence[] alignmentCharSequences = new CharSequence[numberOfSequences];
        SequenceDocument[] gaplessSequences = new SequenceDocument[numberOfSequences];
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(numberOfSequences);
        for (int i = 0; i < numberOfSequences; i++) {
            SequenceDocument sequence = alignmentToReverse.getSequence(i);
            gaplessSequences[i] = removeGaps(alignmentToReverse.getSequence(i));
            if (!(gaplessSequences[i] instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("Cannot reverse complement non-nucleotide alignments");
            }
            alignmentCharSequences[i] = SequenceUtilities.reverseComplement(sequence.getCharSequence());
            referencedSequences.add(alignmentToReverse.getReferencedSequence(i));
        }
        return new DefaultAlignmentDocument(gaplessSequences, referencedSequences, alignmentCharSequences, null, null,
                getReversedSequenceName(alignmentToReverse.getName()), ProgressListener.EMPTY);
    }

    /**
     * An empty sequence is copied rather than extracted, and only renamed when asked. Any other
     * length becomes one full-length right-to-left interval with reverse complement allowed and
     * gaps kept, so annotations are mirrored onto the reversed strand.
     */
    public static DefaultSequenceDocument reverseComplement(SequenceDocument sequenceToReverse, boolean appendReversedToName) {
        int length = sequenceToReverse.getSequenceLength();
        if (length == 0) {
            DefaultSequenceDocument document = DefaultAlignmentDocument.createSequenceCopy(sequenceToReverse);
            if (appendReversedToName) {
                document.setName(getReversedSequenceName(sequenceToReverse.getName()));
            }
            return document;
        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(1);
        intervals.add(new SequenceAnnotationInterval(1, length, SequenceAnnotationInterval.Direction.rightToLeft));
        return extractIntervals(sequenceToReverse,
                appendReversedToName ? getReversedSequenceName(sequenceToReverse.getName()) : sequenceToReverse.getName(),
                null, 0, false, intervals, true, false);
    }

    /**
     * Mutable, chainable option holder read directly by extractIntervals: each setter returns
     * this. extractIntervals reads the first interval unconditionally, so an empty interval list
     * ends in IndexOutOfBoundsException. The list and array constructors copy their input into a
     * new list, while the two-int constructor stores an unmodifiable singleton list.
     */
    public static class ExtractionOptions {
        /**
         * When null, extractIntervals builds the name from the source name, an annotation exactly
         * matching the result length if one exists, and the extraction type.
         */
        private String overrideName = null;
        private boolean allowReverseComplement = true;
        private boolean removeGaps = true;
        private GeneticCode geneticCode = null;
        /**
         * Offset applied to the first interval that actually yields residues; a negative value
         * trips the assertion in extractIntervals when assertions are enabled.
         */
        private int translationFrame = 0;
        /**
         * When true, no source annotations are copied; provenance and origin annotations are still
         * added.
         */
        private boolean residuesOnly = false;
        private List<SequenceAnnotationInterval> intervals;
        /**
         * When true, annotation intervals crossing the outer ends of the whole extraction are
         * clipped and marked truncated. Ends shared between consecutive intervals are clipped
         * either way.
         */
        private boolean truncateAnnotationsIfNecessary = false;

        public ExtractionOptions(int extractFrom, int extractTo) {
            intervals = Collections.singletonList(new SequenceAnnotationInterval(extractFrom, extractTo));
        }

        public ExtractionOptions(List<SequenceAnnotationInterval> intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        }

        public ExtractionOptions(SequenceAnnotationInterval... intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(Arrays.asList(intervals));
        }

        public ExtractionOptions(Interval... intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>();
            for(Interval interval : intervals) {
                this.intervals.add(new SequenceAnnotationInterval(interval));
            }
        }

        public ExtractionOptions setOverrideName(String overrideName) {
            this.overrideName = overrideName;
            return this;
        }

        public ExtractionOptions setRemoveGaps(boolean removeGaps) {
            this.removeGaps = removeGaps;
            return this;
        }

        public ExtractionOptions setAllowReverseComplement(boolean allowReverseComplement) {
            this.allowReverseComplement = allowReverseComplement;
            return this;
        }

        public ExtractionOptions setResiduesOnly(boolean residuesOnly) {
            this.residuesOnly = residuesOnly;
            return this;
        }

        /**
         * The frame moves the start of a left-to-right interval forward, or the end of a
         * right-to-left interval back, by that many residues before translating with the given
         * code. A null code means no translation.
         */
        public ExtractionOptions setTranslation(GeneticCode geneticCode, int translationFrame) {
            this.geneticCode = geneticCode;
            this.translationFrame = translationFrame;
            return this;
        }

        public ExtractionOptions setTruncateAnnotationsIfNecessary(boolean truncateAnnotationsIfNecessary) {
            this.truncateAnnotationsIfNecessary = truncateAnnotationsIfNecessary;
            return this;
        }
    }

    /**
     * Converts 1-based gapped positions to ungapped ones. The plain methods return the position
     * unchanged when gaps are being kept. The EvenIfNotRemovingGaps variants always map, because
     * provenance qualifiers describe ungapped source positions. skipForward chooses the next
     * residue rather than the previous one when a position falls on a gap.
     */
    private interface Gaps {
        int ungappedResidue(int residueIndex);

        int ungappedResidueEvenIfNotRemovingGaps(int residueIndex);

        int ungappedResidue0Based(int residueIndex);

        int ungappedResidue(int residueIndex, boolean skipForward);

        int ungappedResidueEvenIfNotRemovingGaps(int residueIndex, boolean skipForward);
    }

    /**
     * @deprecated use extractIntervals(SequenceDocument sourceDocument, ExtractionOptions extractionOptions) instead
     */
    @Deprecated
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sourceDocument, String overrideName, GeneticCode geneticCode, int translationFrame, boolean residuesOnly, List<SequenceAnnotationInterval> intervals, boolean allowReverseComplement, boolean removeGaps) {
        // Maps the positional arguments onto ExtractionOptions one by one;
        // truncateAnnotationsIfNecessary keeps its default of false.
        ExtractionOptions extractionOptions = new ExtractionOptions(intervals);
        extractionOptions.setOverrideName(overrideName);
        extractionOptions.setTranslation(geneticCode, translationFrame);
        extractionOptions.setResiduesOnly(residuesOnly);
        extractionOptions.setAllowReverseComplement(allowReverseComplement);
        extractionOptions.setRemoveGaps(removeGaps);
        return extractIntervals(sourceDocument, extractionOptions);
    }

    /**
     * An empty list returns true, because no interval contradicts the check.
     */
    private static boolean areAllIntervalsReversed(List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extracts the specified intervals of the sequence.  If an override name is set it is used as the name of the
     * new document, otherwise a name is generated automatically.  If residuesOnly is set, annotations on the
     * source sequence are not carried over to the extraction.
     * @param sourceDocument The document to be extracted from
     * @param extractionOptions options are set on the extractionOptions object
     * @return a new document consisting of the requested material. The result is an amino acid sequence if the
     * source is one or a translation was requested, otherwise a nucleotide sequence.
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sourceDocument,
                                                           ExtractionOptions extractionOptions) {
        // Kept in a local because it is reset to zero after the first non-empty interval, which
        // leaves the caller's options unchanged.
        int translationFrame = extractionOptions.translationFrame;
        final GeneticCode geneticCode = extractionOptions.geneticCode;
        assert translationFrame >= 0;

        final boolean isCircular = sourceDocument.isCircular();

        CharSequence sequence = CharSequenceUtilities.asUpperCase(sourceDocument.getCharSequence());
        final int sequenceLength = sequence.length();
        // With four copies in a row, an interval that crosses the origin (for example 95..105 on a
        // 100-residue circle) becomes one contiguous substring. sequenceLength keeps the
        // single-copy length, while sequence.length() from here on is four times that.
        if(isCircular) {
            sequence = CharSequenceUtilities.repeatedCharSequence(sequence, 4);
        }
        // Built over the possibly repeated text so that a gapped position in any copy can be
        // mapped.
        final Gaps sequenceGaps = createGaps(sequence, extractionOptions.removeGaps);

        String sequenceName = sourceDocument.getName();
        String description = sourceDocument.getDescription();

        List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> extractionAnnotationsToAdd = new ArrayList<SequenceAnnotation>();

        boolean isTranslation = geneticCode != null;

        List<CharSequence> extractedCharSequence = new ArrayList<CharSequence>();     // String results
        int extractedCharSequenceTotalLength = 0;

        // Length of output already produced, in untranslated residues. It offsets annotation
        // positions of later intervals and is advanced only after the current interval's
        // annotations are placed.
        int upto = 0;
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(extractionOptions.intervals);
        // Reversed intervals that won't be reverse complemented are extracted in reverse order
        if (SequenceExtractionUtilities.areAllIntervalsReversed(intervals) && !extractionOptions.allowReverseComplement) {
            Collections.reverse(intervals);
        }

        // Starts true and is ANDed for each interval that yields residues. It picks the "
        // (reversed)" naming, so it stays true if every interval is skipped as empty.
        boolean reverseComplementingAllIntervalsSoFar = true;

        // So that annotations can be added without clobbering ones on the
        // original sequence ones, map each annotation added to its twin on the
        // original sequence. The twins can then be combined by adding new intervals.
        List<SequenceAnnotation> annotationsOnOriginalSequence = sourceDocument.getSequenceAnnotations();

        // Provenance annotations from earlier extractions. They are used to split the new
        // provenance records at old boundaries and to express positions in the ancestor's
        // coordinates.
        List<SequenceAnnotation> extractedRegionAnnotationsOnOriginalSequence = SequenceUtilities.getAnnotationsOfType(sourceDocument, "extracted region");

        // Keyed by source annotation, so an annotation overlapping several extracted intervals
        // ends up as one result annotation with several intervals instead of several copies.
        Map<SequenceAnnotation, SequenceAnnotation> annotationMapping = new HashMap<SequenceAnnotation, SequenceAnnotation>();

        for(int i = 0; i < intervals.size(); i++) {
            final SequenceAnnotationInterval intervalToExtract = intervals.get(i);
            final boolean isFirstExtractionInterval = i == 0;
            final boolean isLastExtractionInterval = i == intervals.size() - 1;

            // intervalToExtract contains 1-based start and stop points.  These
            // need to be converted to 0-based, hence the '-1' in the next two lines.
            int minIndexToExtract = intervalToExtract.getMinimumIndex() - 1;
            int maxIndexToExtract = intervalToExtract.getMaximumIndex() - 1;

            // Shift circular extraction intervals so that they lie within the repeated copies of the sequence
            if (isCircular) {
                // Shifts by whole sequence lengths until the interval fits inside the four copies.
                // With length 100, 0-based -6..4 becomes 94..104, and 259..359 becomes 259..359
                // minus 100, that is 159..259 for the start and end after one shift.
                while(maxIndexToExtract > sequenceLength*3) {
                    maxIndexToExtract -= sequenceLength;
                    minIndexToExtract -= sequenceLength;
                }
                while(minIndexToExtract < 0) {
                    minIndexToExtract += sequenceLength;
                    maxIndexToExtract += sequenceLength;
                }

            }

            SequenceAnnotationInterval.Direction extractionDirection = intervalToExtract.getDirection();

            // The frame is applied only if at least two residues would remain. With frame 1, a
            // left-to-right interval 1..9 becomes 0-based 1..8, that is residues 2..9. A
            // right-to-left interval loses residues from its high end instead, because that end is
            // read first.
            if(extractionDirection.equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                if (minIndexToExtract + translationFrame < maxIndexToExtract) {
                    minIndexToExtract += translationFrame;
                }
            } else if(extractionDirection.equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                if (maxIndexToExtract - translationFrame > minIndexToExtract) {
                    maxIndexToExtract -= translationFrame;
                }
            } else {
                if(translationFrame != 0) {
                    throw new IllegalArgumentException("Translation frame != 0 for undirected extraction - don't know what to do");
                }
            }

            // Clamp to the sequence; this can leave the extracted region empty
            minIndexToExtract = Math.max(minIndexToExtract, 0);
            // Clamping uses the repeated length for circular sources. An interval that lies
            // entirely outside ends up with min above max and is skipped.
            maxIndexToExtract = Math.min(maxIndexToExtract, sequence.length() - 1);
            if(minIndexToExtract > maxIndexToExtract) {
                continue;  // Nothing to extract
            }

            // Reset only after an interval actually yields residues, so a skipped empty first
            // interval passes the frame on to the next one.
            translationFrame = 0;  // The frame only applies to the first extracted interval

            final boolean isRightToLeft = extractionDirection.equals(SequenceAnnotationInterval.Direction.rightToLeft);
            // Right-to-left intervals are reverse complemented only when allowed. Non-nucleotide
            // sources are just reversed, because complementing means nothing for them.
            final boolean doReverseComplementThisInterval = isRightToLeft && extractionOptions.allowReverseComplement;
            reverseComplementingAllIntervalsSoFar &= doReverseComplementThisInterval;

            // Do the actual extraction here
            CharSequence sequenceText = sequence.subSequence(minIndexToExtract, maxIndexToExtract + 1);   // +1 because String.subSequence() extracts up-to-but-not-including the end index
            if(extractionOptions.removeGaps) {
                sequenceText = SequenceUtilities.removeGaps(sequenceText);
            }
            if(doReverseComplementThisInterval) {
                if (sourceDocument instanceof NucleotideSequenceDocument) {
                    sequenceText = SequenceUtilities.reverseComplement(sequenceText);
                } else {
                    sequenceText = CharSequenceUtilities.reverse(sequenceText);
                }
            } else if(isRightToLeft) {
                // The text was left in forward order, so the direction recorded in the provenance
                // annotation is flipped to match what the piece actually contains.
                extractionDirection = extractionDirection.reverse();
            }

            // The extracted region annotations are used to assign the correct
            // name to the extracted region and also can be used to merge two
            // adjacent extracted regions (which although adjacent can have
            // different names).
            List<SequenceAnnotation> originalExtractionAnnotations = new ArrayList<SequenceAnnotation>();
            // Earlier provenance is ignored for translations. An extracted-region annotation
            // counts only if it has exactly one interval within 1..sequence.length(); for circular
            // sources that is the repeated length. Others are dropped, and when the testing flag
            // is off an assert fails if assertions are enabled.
            if (!isTranslation) {
                for (SequenceAnnotation annotation : extractedRegionAnnotationsOnOriginalSequence) {
                    List<SequenceAnnotationInterval> annoIntervals = annotation.getIntervals();
                    boolean isValidExtractionAnnotation = annoIntervals.size() == 1 && annoIntervals.get(0).getMinimumIndex() >= 1 &&
                            annoIntervals.get(0).getMaximumIndex() <= sequence.length();
                    if (isValidExtractionAnnotation) {
                        originalExtractionAnnotations.add(annotation);
                    } else {
                        if (!TESTING_INVALID_INTERVALS) {
                            String message = "Found invalid sequence extraction annotation. This should only happen when dealing with sequences created prior to 3.5. " +
                                    "Sequence length=" + sequence.length() + " Annotation intervals=" + Arrays.toString(annoIntervals.toArray());
                            assert false : message;
                        }
                    }
                }
            }

            // Output offset where this piece will start, taken before the piece's length is added.
            int extractionResultStart = extractedCharSequenceTotalLength;
            // Receives the frame-shifted, clamped 1-based interval. The circular length is passed
            // so that provenance positions can be wrapped back into one copy; zero signals a
            // linear source.
            List<SequenceAnnotation> extractionAnnotationsToAddForThisInterval = createExtractionAnnotations(
                    new SequenceAnnotationInterval(minIndexToExtract+1, maxIndexToExtract+1, extractionDirection),
                    originalExtractionAnnotations, sequenceGaps, extractionResultStart, sequenceName, isTranslation,
                    isCircular ? sequenceLength : 0);

            extractedCharSequence.add(sequenceText);
            extractedCharSequenceTotalLength += sequenceText.length();

            if(!extractionOptions.residuesOnly) {
                for(SequenceAnnotation annotation : annotationsOnOriginalSequence) {
                    String type = annotation.getType();
                    if (type.equals("extracted region")) {
                        continue;
                    }
                    // Restriction sites and intervals of length one or less are left out of
                    // translations. An annotation left with no intervals is skipped entirely.
                    if (isTranslation) {
                        if (type.equals("restriction site")) {
                            continue; // Restriction site on translated region make no sense
                        }
                        annotation = removePointIntervals(annotation);
                        if (annotation == null) {
                            continue;  // Nothing is left after removing the point intervals
                        }

                    }
                    // Look in annotationMapping to see if there is another
                    // intervals belonging to the same annotation (ie. pair
                    // up types and names)
                    SequenceAnnotation newAnnotation = annotationMapping.get(annotation);
                    boolean annotationAlreadyExists = true;
                    if(newAnnotation == null) {
                        newAnnotation = new SequenceAnnotation(annotation.getName(), type);
                        annotationAlreadyExists = false;
                    }

                    int intervalCount = 0;
                    List<SequenceAnnotationInterval> annotationIntervals = annotation.getIntervals();

                    // On a long circular extraction the same feature can appear in two copies of
                    // the sequence. Splitting gives each appearance its own interval so that both
                    // are placed.
                    if(isCircular) {
                        // Split intervals that intersect the extraction more than once so each piece is handled separately
                        annotationIntervals = splitIntervalsToHandleIntervalsIntersectingTheExtractionTwice(sequenceLength, minIndexToExtract, maxIndexToExtract, annotationIntervals);
                    }
                    for (SequenceAnnotationInterval annotationInterval : annotationIntervals) {
                        int minIndex = annotationInterval.getMinimumIndex() - 1;
                        int maxIndex = annotationInterval.getMaximumIndex() - 1;
                        boolean truncateMin = annotationInterval.isTruncatedAtMinimumIndex();
                        boolean truncateMax = annotationInterval.isTruncatedAtMaximumIndex();

                        boolean truncateMinIndexIfNecessary = extractionOptions.truncateAnnotationsIfNecessary;
                        boolean truncateMaxIndexIfNecessary = extractionOptions.truncateAnnotationsIfNecessary;
                        // Ends shared between consecutive intervals are always clipped. For a
                        // non-first interval, the end that joins the previous piece is the minimum
                        // for forward pieces and the maximum for reverse complemented pieces,
                        // since the high end is output first. For example, with forward intervals
                        // 1..10 and 21..30 and an annotation 5..25, the first piece gets 5..10
                        // truncated at its maximum and the second gets 21..25 truncated at its
                        // minimum. Both halves join the same result annotation.
                        if(!isFirstExtractionInterval) {
                            if(doReverseComplementThisInterval) {
                                truncateMaxIndexIfNecessary = true;
                            } else {
                                truncateMinIndexIfNecessary = true;
                            }
                        }

                        if(!isLastExtractionInterval) {
                            if(doReverseComplementThisInterval) {
                                truncateMinIndexIfNecessary = true;
                            } else {
                                truncateMaxIndexIfNecessary = true;
                            }
                        }

                        if(truncateMinIndexIfNecessary && minIndex < minIndexToExtract) {
                            minIndex = minIndexToExtract;
                            truncateMin = true;
                        }
                        if(truncateMaxIndexIfNecessary && maxIndex > maxIndexToExtract) {
                            maxIndex = maxIndexToExtract;
                            truncateMax = true;
                        }

                        // Moves the annotation up by whole lengths until it reaches the
                        // extraction. With length 100 and extraction 94..104, an annotation at
                        // 0..2 moves to 100..102, which lies inside.
                        if(isCircular) {
                            // Move the annotation to the copy of the sequence that reaches the extraction
                            while (minIndex < 0) {
                                minIndex += sequenceLength;
                                maxIndex += sequenceLength;
                            }
                            while (minIndex < minIndexToExtract && maxIndex < minIndexToExtract) {
                                minIndex += sequenceLength;
                                maxIndex += sequenceLength;
                            }
                        }

                        // Non-overlapping intervals are skipped without counting, so an annotation
                        // that misses every extracted interval is never added.
                        if(minIndex > maxIndexToExtract || minIndexToExtract > maxIndex) {
                            continue;
                        }

                        // Both ends go through the gap mapper, where a gap column maps to the
                        // previous residue. The ungapped length is kept, and the start is made
                        // relative to the extraction start so the interval sits within this piece.
                        minIndex = sequenceGaps.ungappedResidue0Based(minIndex);
                        maxIndex = sequenceGaps.ungappedResidue0Based(maxIndex);
                        final int annotationLength = maxIndex - minIndex;

                        minIndex -= sequenceGaps.ungappedResidue0Based(minIndexToExtract);
                        maxIndex = minIndex + annotationLength;

                        intervalCount++;

                        SequenceAnnotationInterval.Direction annotationDirection = annotationInterval.getDirection();

                        if(doReverseComplementThisInterval) {
                            // Mirrors positions within the piece: p becomes n-1-p. For n = 10,
                            // relative 2..5 becomes 7..4, and swapping gives 4..7. The truncation
                            // flags swap along with the ends, and the direction flips.
                            int extractionLength = (sequenceGaps.ungappedResidue0Based(maxIndexToExtract) - sequenceGaps.ungappedResidue0Based(minIndexToExtract)) + 1;
                            minIndex = (extractionLength - 1) - minIndex;
                            maxIndex = (extractionLength - 1) - maxIndex;
                            int tmp = minIndex; minIndex = maxIndex; maxIndex = tmp;
                            boolean tmpPast = truncateMin; truncateMin = truncateMax; truncateMax = tmpPast;
                            annotationDirection = annotationDirection.reverse();

                        }

                        // Shifts from piece-relative to whole-output coordinates.
                        minIndex += upto;
                        maxIndex += upto;

                        // Nucleotide to codon positions. For 0-based 4..12, the start is
                        // mid-codon, so it is marked truncated and 4/3 gives 1; the end also stops
                        // mid-codon (13 % 3 != 0), so it is marked truncated and 12/3 gives 4. The
                        // partial codons are then dropped, giving 2..3, which are the two whole
                        // codons covering 6..11. Both steps are skipped when only one codon is
                        // covered, so a feature never becomes empty.
                        if(isTranslation) {
                            // Convert nucleotide positions to amino acid positions, marking partial codons as truncated
                            boolean minStartsMidCodon = minIndex % 3 != 0;
                            truncateMin |= minStartsMidCodon;
                            minIndex /= 3;

                            boolean maxEndsMidCodon = (maxIndex + 1) % 3 != 0;
                            truncateMax |= maxEndsMidCodon;
                            maxIndex /= 3;

                            if(minStartsMidCodon && maxIndex != minIndex) {
                                minIndex++;
                            }

                            if(maxEndsMidCodon && maxIndex != minIndex) {
                                maxIndex--;
                            }
                        }

                        newAnnotation.addInterval(new SequenceAnnotationInterval(
                                minIndex + 1, maxIndex + 1, // +1 converts to one-based
                                annotationDirection, truncateMin, truncateMax));
                    }

                    // Qualifiers are copied once, when the result annotation is first created and
                    // placed. For editing-history annotation types, the "Original Bases" value is
                    // reverse complemented (nucleotide sources) or reversed, and a name equal to
                    // the old value follows it.
                    if(!annotationAlreadyExists && intervalCount > 0) {
                        boolean isEditingAnnotation = "Editing History Deletion".equals(type) ||
                                "Editing History Insertion".equals(type) ||
                                "Editing History Replacement".equals(type);
                        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                            String qualifierValue = qualifier.getValue();
                            if(isEditingAnnotation && "Original Bases".equals(qualifier.getName())) {
                                if (sourceDocument instanceof NucleotideSequenceDocument) {
                                    qualifierValue = SequenceUtilities.reverseComplement(qualifierValue).toString();
                                } else {
                                    qualifierValue = CharSequenceUtilities.reverse(qualifierValue).toString();
                                }
                                // If a name was edited then it will be named the same as the original bases qualifier.
                                // Since we are reversing we need to reverse the name too.
                                if(qualifier.getValue().equals(newAnnotation.getName())) {
                                    newAnnotation.setName(qualifierValue);
                                }
                            }
                            newAnnotation.addQualifier(qualifier.getName(), qualifierValue);
                        }
                        annotationsToAdd.add(newAnnotation);
                        annotationMapping.put(annotation, newAnnotation);
                    }
                }
            }

            // Adds this piece's length after its annotations are placed, so the next interval's
            // annotations start where this piece ends.
            upto += sequenceText.length();

            extractionAnnotationsToAdd.addAll(extractionAnnotationsToAddForThisInterval);
        }

        // Pieces are joined before translating, so a codon can span the join between two
        // intervals.
        CharSequence result = CharSequenceUtilities.concatenate(extractedCharSequence);
        if(geneticCode != null) {
            result = SequenceUtilities.asTranslation(result, geneticCode);
        }

        String extractionName = null; // we will auto generate it unless an override is supplied, a null extractionName is the trigger for auto naming to commence

        // Judged only from the first requested interval covering 1..sequenceLength, whatever the
        // other intervals are.
        final boolean isEntireSequenceExtracted =
                extractionOptions.intervals.get(0).getFrom() == 1 &&
                        extractionOptions.intervals.get(0).getTo() == sequenceLength;

        if(extractionOptions.overrideName != null) {
            extractionName = extractionOptions.overrideName;
        } else {
            // Use the name of an annotation covering exactly the extracted length
            if (!isEntireSequenceExtracted) {
                for (SequenceAnnotation anno : annotationsToAdd) {
                    int annoLength = 0;
                    for (SequenceAnnotationInterval interval : anno.getIntervals()) {
                        annoLength += Math.max(interval.getTo(), interval.getFrom()) - Math.min(interval.getTo(), interval.getFrom()) + 1;
                    }
                    if (annoLength == result.length()) {
                        extractionName = anno.getName();
                    }
                }
            }

            final String extractionType;
            if(reverseComplementingAllIntervalsSoFar) {
                extractionType = REVERSED_NAME_SUFFIX;
            } else {
                extractionType = geneticCode != null ? "translation" : "extraction";
            }
            // A plain extraction of the entire sequence gets no type appended
            final boolean appendType = geneticCode != null || reverseComplementingAllIntervalsSoFar || !isEntireSequenceExtracted;
            extractionName = getExtractionName(extractionType, extractionName, sequenceName, appendType);
            if(!isEntireSequenceExtracted) {
                extractionName = DocumentUtilities.getUniqueNameForDocument(extractionName);
            }
        }

        final DefaultSequenceDocument resultDocument;
        // The result is amino acid whenever the source is or a translation was requested.
        // Chromatogram-backed nucleotide sources get a graph rebuilt for the extracted intervals,
        // which is checked for validity before use.
        if (sourceDocument instanceof AminoAcidSequenceDocument || geneticCode != null) {
            resultDocument = new DefaultAminoAcidSequence(extractionName, description, result, null);
        }
        else {
            if (extractionOptions.intervals.size() >= 1 && sourceDocument instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraph nucleotideGraph = createNucleotideGraphForExtraction(sourceDocument, extractionOptions, isCircular, sequence, sequenceLength);
                DefaultNucleotideGraphSequence graph = new DefaultNucleotideGraphSequence(extractionName, description, result, null, nucleotideGraph);
                DefaultNucleotideGraphSequence.checkChromatogramValidity(graph);
                resultDocument = graph;
            } else {
                resultDocument = new DefaultNucleotideSequence(extractionName, description, result, null);
            }
        }
        // Transferred annotations go on first and provenance annotations after them. The origin
        // marker then replaces any origin annotation the result already had.
        for (SequenceAnnotation sequenceAnnotation : annotationsToAdd) {
            resultDocument.addSequenceAnnotation(sequenceAnnotation);
        }

        for (SequenceAnnotation sequenceAnnotation : extractionAnnotationsToAdd) {
            resultDocument.addSequenceAnnotation(sequenceAnnotation);
        }
        addOriginAnnotation(sourceDocument, resultDocument, extractionOptions);

        copyDocumentFieldsForExtraction(sourceDocument, resultDocument, geneticCode != null);

        return resultDocument;
    }

    /**
     * Builds the chromatogram for the extraction from the requested intervals. On a circular
     * source each interval is cut at copy boundaries and every piece is shifted back into
     * 1..length. For length 100 and a forward interval 95..105, the pieces are 95..100 and then
     * 1..5. Pieces are walked in descending order when they will be reverse complemented, so the
     * graph pieces follow the output order.
     */
    private static NucleotideGraph createNucleotideGraphForExtraction(SequenceDocument sourceDocument, ExtractionOptions extractionOptions, boolean circular, CharSequence sequence, int sequenceLength) {
        List<NucleotideGraph> graphs = new ArrayList<NucleotideGraph>();
        List<SequenceAnnotationInterval> intervalsToExtractFromGraph = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : extractionOptions.intervals) {
            if(circular) {
                boolean inForwardDirection = !interval.getDirection().isDirectedLeft() || !extractionOptions.allowReverseComplement;
                int roundCircleMin = (interval.getMinimumIndex() / sequenceLength) - 1;
                int roundCircleMax = (interval.getMaximumIndex() / sequenceLength) + 1;
                int roundCircleFrom = inForwardDirection ? roundCircleMin : roundCircleMax;
                int roundCircleDirection = inForwardDirection ? 1 : -1;
                for(int i = roundCircleFrom; roundCircleMin <= i && i <= roundCircleMax; i+= roundCircleDirection) {
                    int circleMin = (i * sequenceLength) + 1;
                    int circleMax = circleMin + sequenceLength - 1;
                    SequenceAnnotationInterval truncatedInterval = truncateIntervalToRange(circleMin, circleMax, interval);
                    if(truncatedInterval != null) {
                        intervalsToExtractFromGraph.add(truncatedInterval.offsetBy(-(circleMin - 1)));
                    }
                }
            } else {
                SequenceAnnotationInterval truncatedInterval = truncateIntervalToRange(1, sequenceLength, interval);
                if(truncatedInterval != null) {
                    intervalsToExtractFromGraph.add(truncatedInterval);
                }
            }
        }
        for (SequenceAnnotationInterval interval : intervalsToExtractFromGraph) {
            PartialNucleotideGraph partialGraph = new PartialNucleotideGraph(sequence, (NucleotideGraph) sourceDocument, interval, extractionOptions.allowReverseComplement, extractionOptions.removeGaps);
            graphs.add(partialGraph);
        }

        final NucleotideGraph nucleotideGraph;
        // A single piece is used as it is; otherwise the pieces are chained in list order.
        if(graphs.size() == 1) {
            nucleotideGraph = graphs.get(0);
        } else {
            nucleotideGraph = new ConcatenatedNucleotideGraph(graphs);
        }
        return nucleotideGraph;
    }

    /**
     * Returns null when the interval misses the range. The result keeps the direction but not the
     * truncation flags.
     */
    private static SequenceAnnotationInterval truncateIntervalToRange(int truncateToMin, int truncateToMax, SequenceAnnotationInterval interval) {
        int min = interval.getMinimumIndex();
        int max = interval.getMaximumIndex();
        if(min < truncateToMin) {
            min = truncateToMin;
        }
        if(max > truncateToMax) {
            max = truncateToMax;
        }
        if(min > max) {
            return null;
        }

        return new SequenceAnnotationInterval(min, max, interval.getDirection());
    }

    /**
     * Removes any intervals of length one or less from a copy of the given annotation
     *
     * @param annotation The annotation to remove intervals from
     * @return The copy with the intervals removed or null if there were no intervals left after that
     */
    private static SequenceAnnotation removePointIntervals(SequenceAnnotation annotation) {
        // Works on a new SequenceAnnotation built from the argument and iterates over a snapshot
        // list, so removing intervals does not disturb the loop. Zero-length markers count as
        // point intervals too.
        annotation = new SequenceAnnotation(annotation);
        for(SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals())) {
            if(interval.getLength() <= 1) {
                annotation.getIntervals().remove(interval);
            }
        }
        return annotation.getIntervals().isEmpty() ? null : annotation;
    }

    /**
     * Only circular sources get an origin marker. Existing "origin" annotations on the result are
     * replaced only when a new origin is found; otherwise the result is left untouched.
     */
    private static void addOriginAnnotation(SequenceDocument originalDocument, EditableSequenceDocument extractedDocument, ExtractionOptions options) {
        if(!originalDocument.isCircular()) return;
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(extractedDocument.getSequenceAnnotations());
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(extractedDocument, "origin"));
        SequenceAnnotation originAnnotation = getOriginAnnotation(originalDocument, options);
        if(originAnnotation == null) return;
        annotations.add(originAnnotation);
        extractedDocument.setAnnotations(annotations);
    }

    /**
     * Walks the requested intervals in order and adds up their lengths. The first interval
     * reaching past the sequence end contains the origin. For length 100 and a single interval
     * 95..105, six bases (95..100) come before it, so the marker is the zero-length interval 7..6,
     * between result residues 6 and 7.
     */
    private static SequenceAnnotation getOriginAnnotation(SequenceDocument document, ExtractionOptions options) {
        if(!document.isCircular()) return null;

        int resultLength = 0;
        for(SequenceAnnotationInterval interval : options.intervals) {
            if(overlapsOrigin(interval, document.getSequenceLength())) {
                int baseBeforeOriginInThisInterval = document.getSequenceLength() - interval.getMinimumIndex() + 1;
                int baseBeforeOriginInExtractedSequence = resultLength + baseBeforeOriginInThisInterval;
                SequenceAnnotationInterval originInterval = getZeroLengthIntervalStartingAfter(baseBeforeOriginInExtractedSequence);
                return new SequenceAnnotation("origin", "origin", originInterval);
            }
            resultLength += interval.getLength();
        }
        return null;
    }

    /**
     * A zero-length interval is written as minimum one above maximum: for index 6 that is 7..6,
     * which marks the boundary after residue 6.
     */
    private static SequenceAnnotationInterval getZeroLengthIntervalStartingAfter(int index) {
        return new SequenceAnnotationInterval(index+1, index, SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * True when the interval reaches past the first copy, which means it crosses the origin or
     * lies in a later copy.
     */
    private static boolean overlapsOrigin(SequenceAnnotationInterval interval, int length) {
        return interval.getMaximumIndex() > length;
    }

    /**
     * Splits annotation intervals on a circular sequence that intersect the extracted region more than once into
     * one interval per intersection, each truncated to the extracted region.
     *
     * @param sequenceLength                   The full sequence length
     * @param minIndexToExtract                The 0-based position where the extracted region starts
     * @param maxIndexToExtract                The 0-based position where the extracted region ends
     * @param annotationIntervals              The annotation intervals used to build the extracted document
     * @return                                 The intervals, with those intersecting more than once split up
     */
    private static List<SequenceAnnotationInterval> splitIntervalsToHandleIntervalsIntersectingTheExtractionTwice(int sequenceLength, int minIndexToExtract, int maxIndexToExtract, List<SequenceAnnotationInterval> annotationIntervals) {
        // Moves the interval's start into the non-negative range, then tests copies shifted by -2
        // to +2 lengths against the extraction. With length 100, extraction 90..209 and an
        // annotation at 0..9, the copies at 100..109 and 200..209 both overlap, so two pieces
        // (1-based 101..110 and 201..210) are returned. Clipped ends are marked truncated. The
        // pieces are listed in ascending copy order for left-directed intervals and descending
        // otherwise. Intervals with one or no overlap are returned unchanged.
        List<SequenceAnnotationInterval> results = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval annotationInterval : annotationIntervals) {
            int intervalMinIndex = annotationInterval.getMinimumIndex() - 1;
            int intervalMaxIndex = annotationInterval.getMaximumIndex() - 1;
            while(intervalMinIndex < 0) {
                intervalMinIndex += sequenceLength;
                intervalMaxIndex += sequenceLength;
            }
            List<Integer> intersectingIndices = new ArrayList<Integer>();
            for (int i = -2; i < 3; i++) {
                int minIndex = intervalMinIndex + (sequenceLength * i);
                int maxIndex = intervalMaxIndex + (sequenceLength * i);
                if (minIndex <= maxIndexToExtract && minIndexToExtract <= maxIndex) {
                    intersectingIndices.add(i);
                }
            }
            if (intersectingIndices.size() > 1) {
                if (!annotationInterval.getDirection().isDirectedLeft()) {
                    Collections.reverse(intersectingIndices);
                }
                for (Integer index : intersectingIndices) {
                    int minIndex = intervalMinIndex + (sequenceLength * index);
                    int maxIndex = intervalMaxIndex + (sequenceLength * index);
                    boolean beginsBeforeMinimumIndex = annotationInterval.isTruncatedAtMinimumIndex();
                    boolean endsAfterMaximumIndex = annotationInterval.isTruncatedAtMaximumIndex();
                    if (minIndex < minIndexToExtract) {
                        minIndex = minIndexToExtract;
                        beginsBeforeMinimumIndex = true;
                    }
                    if (maxIndex > maxIndexToExtract) {
                        maxIndex = maxIndexToExtract;
                        endsAfterMaximumIndex = true;
                    }
                    results.add(new SequenceAnnotationInterval(minIndex + 1, maxIndex + 1, annotationInterval.getDirection(), beginsBeforeMinimumIndex, endsAfterMaximumIndex));

                }
            } else {
                results.add(annotationInterval);
            }
        }
        return results;
    }

    /**
     * Builds a name for an extracted sequence.
     *
     * @param extractionType the type of extraction, e.g. "translation" or "extraction"
     * @param annotationName If an annotation spans all of the extraction this should be its name, otherwise pass null.
     * @param sequenceName the name of the source sequence
     * @param appendExtractionType If false don't append the extraction type
     * @return A name for the given extraction
     */
    public static String getExtractionName(String extractionType, String annotationName, String sequenceName, boolean appendExtractionType) {
        // Make a default name
        String extractionName = sequenceName;  // open with sequence name
        // An annotation name is added after " - " when given. For example ("extraction", "gag",
        // "seq", true) gives "seq - gag extraction".
        if(annotationName != null) {           // possibly append the annotation name
            extractionName += " - " + annotationName;
        }
        if(appendExtractionType) {
            extractionName += " " + extractionType;  // append type of extraction
        }

        return extractionName;
    }

    /**
     * Copies organism, taxonomy, common name, the "Taxa ID" field and, except for translations,
     * molecule type. A value is copied only when the source has one and the target has none. The
     * field is registered as displayable on the target if its code is not already listed there.
     */
    private static void copyDocumentFieldsForExtraction(SequenceDocument source, DefaultSequenceDocument target, boolean isTranslation) {
        List<DocumentField> fieldsToCopy = new LinkedList<DocumentField>(); // The fields to carry over to the extracted document
        fieldsToCopy.add(DocumentField.ORGANISM_FIELD);
        if(!isTranslation) {
            fieldsToCopy.add(DocumentField.MOLECULE_TYPE_FIELD);
        }
        fieldsToCopy.add(DocumentField.TAXONOMY_FIELD);
        fieldsToCopy.add(DocumentField.COMMON_NAME_FIELD);
        fieldsToCopy.add(DocumentField.createStringField("Taxa ID", "Taxa ID", "TaxID"));

        Set<String> targetDisplayableFieldCodes = new HashSet<String>();
        for(DocumentField field : target.getDisplayableFields()) {
            targetDisplayableFieldCodes.add(field.getCode());
        }
        for(DocumentField fieldToCopy : fieldsToCopy) {
            String fieldCodeName = fieldToCopy.getCode();
            Object sourceValue = source.getFieldValue(fieldCodeName);
            Object targetValue = target.getFieldValue(fieldCodeName);
            if(sourceValue != null && targetValue == null) {
                if(!targetDisplayableFieldCodes.contains(fieldCodeName)) {
                    target.addDisplayableField(fieldToCopy);   // Make note that this is a displayable field to add
                }
                target.setFieldValue(fieldCodeName, sourceValue); //actually add this field
            }
        }

    }

    /**
     * A "Genetic code" qualifier whose value matches a code's toString is returned at once.
     * Failing that, the last transl_table value that parses as an integer selects the code with
     * that NCBI table number. Unparseable values are ignored, and -1 serves as the not-found
     * marker. A null annotation or no match gives null.
     */
    public static GeneticCode getGeneticCode(SequenceAnnotation annotation) {
        int ncbiTranslationTableNumber = -1;
        if (annotation != null) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().equals("Genetic code")) {
                    String value = qualifier.getValue();
                    for (GeneticCode code : GeneticCode.getGeneticCodes()) {
                        if (code.toString().equals(value)) {
                            return code;
                        }
                    }
                }
                if(qualifier.getName().equals("transl_table")) {
                    try {
                        ncbiTranslationTableNumber = Integer.parseInt(qualifier.getValue());
                    } catch(NumberFormatException ex) {}
                }
            }
        }
        if(ncbiTranslationTableNumber != -1) {
            // If we only found an NCBI translation table number then we translate using the code with that number
            for(GeneticCode geneticCode : GeneticCode.getGeneticCodes()) {
                if(geneticCode.getNcbiTranslationTableNumber() == ncbiTranslationTableNumber) {
                    return geneticCode;
                }
            }
        }
        return null;
    }

    /**
     * Closes over the text and the flag, so every mapping is relative to the same, possibly
     * repeated, sequence used for slicing.
     */
    private static Gaps createGaps(final CharSequence sequence, final boolean removeGaps) {
        final SequenceGapInformation gapInformation = new SequenceGapInformation(sequence);
        return new Gaps() {
            // 0-based wrapper: shifts to 1-based, maps, and shifts back.
            public int ungappedResidue0Based(int residueIndex) {
                return ungappedResidue(residueIndex + 1) - 1;
            }

            public int ungappedResidue(int residueIndex) {
                if(!removeGaps) {
                    return residueIndex;
                }
                return ungappedResidueEvenIfNotRemovingGaps(residueIndex);
            }

            // The index is clamped into the text, so positions before the start or past the end
            // use the first or last column. A gap maps to the residue before it, and the result is
            // never below 1, so leading gaps map to residue 1.
            public int ungappedResidueEvenIfNotRemovingGaps(int residueIndex) {
                int gapsBeforeIndex = residueIndex - 1;
                if(gapsBeforeIndex < 0) {
                    gapsBeforeIndex = 0;
                }
                if(gapsBeforeIndex >= sequence.length()) {
                    gapsBeforeIndex = sequence.length() - 1;
                }
                return Math.max(1, gapInformation.getUngappedIndexOfThisOrPreviousResidue(gapsBeforeIndex)+1);
            }

            public int ungappedResidue(int residueIndex, boolean skipForward) {
                if(!removeGaps) {
                    return residueIndex;
                }
                return ungappedResidueEvenIfNotRemovingGaps(residueIndex, skipForward);
            }

            // No clamping here: the position is shifted to 0-based and skipForward picks the next
            // or previous residue when it falls on a gap.
            public int ungappedResidueEvenIfNotRemovingGaps(int residueIndex, boolean skipForward) {
                residueIndex--;  // Account for base-1 schemes
                int result = skipForward ? gapInformation.getUngappedIndexOfThisOrNextResidue(residueIndex) :
                        gapInformation.getUngappedIndexOfThisOrPreviousResidue(residueIndex);
                return result + 1;
            }
        };
    }


    /**
     * Builds the provenance annotations for one extracted interval. The interval is split at the
     * boundaries of earlier extracted regions and at the circular origin. Each sub-range gets its
     * place in the output (0-based start and end, offset by where this piece begins, and divided
     * into codons for translations). It also gets a qualifier interval in source coordinates, or
     * in the coordinates of the earlier extraction's source when the sub-range lies inside one.
     */
    private static List<SequenceAnnotation> createExtractionAnnotations(SequenceAnnotationInterval intervalToExtract, List<SequenceAnnotation> originalExtractionAnnotations, Gaps sequenceGaps, final int offsetExtractionAnnotationInterval, String sequenceName, boolean translation, int sequenceLengthIfCircular) {
        int extractionRangeStart = intervalToExtract.getMinimumIndex();
        int extractionRangeTo = intervalToExtract.getMaximumIndex();

        // Split the extraction at the boundaries of extracted regions on the original sequence
        List<Integer> extractionPositions = buildExtractionSplitPositions(extractionRangeStart, extractionRangeTo, originalExtractionAnnotations, sequenceLengthIfCircular);

        // Convert to gapless positions
        extractionRangeStart = sequenceGaps.ungappedResidue(extractionRangeStart, true);
        extractionRangeTo = sequenceGaps.ungappedResidue(extractionRangeTo, false);

        List<SequenceAnnotation> extractionAnnotationsToAddForThisInterval = new ArrayList<SequenceAnnotation>();
        for(int i = 0; i < extractionPositions.size()-1; i++){
            int subIntervalMinIndex = extractionPositions.get(i);
            int subIntervalMaxIndex = extractionPositions.get(i+1) - 1;
            SequenceAnnotation originalExtractionAnnotation = getOriginalExtractionAnnotation(originalExtractionAnnotations, subIntervalMinIndex, subIntervalMaxIndex);

            int subIntervalGaplessMinIndex = sequenceGaps.ungappedResidue(subIntervalMinIndex, true);
            int subIntervalGaplessMaxIndex = sequenceGaps.ungappedResidue(subIntervalMaxIndex, false);

            // Sub-ranges lying entirely in gaps map to an empty range and get no annotation.
            if(subIntervalGaplessMaxIndex >= subIntervalGaplessMinIndex) {
                // Reversed pieces are written high end first, so their position is measured from
                // the extraction end. For an extraction 11..30 read leftward, sub-range 21..30
                // starts at 30-30 = 0 and ends at 9: the first ten output residues.
                int startExtraction = subIntervalGaplessMinIndex - extractionRangeStart;
                if(intervalToExtract.getDirection().isDirectedLeft()) {
                    startExtraction = extractionRangeTo - subIntervalGaplessMaxIndex;
                }
                int endExtraction = startExtraction + subIntervalGaplessMaxIndex - subIntervalGaplessMinIndex;
                startExtraction = startExtraction + offsetExtractionAnnotationInterval;
                endExtraction = endExtraction + offsetExtractionAnnotationInterval;
                // Nucleotide counts become codons. Start 0 and end 29 (30 bases) give 0..9, ten
                // amino acids, and a partial codon at the end is dropped by the integer division.
                if(translation) {
                    int difference = endExtraction - startExtraction;
                    startExtraction = startExtraction / 3;
                    endExtraction = startExtraction + ((difference + 1)  / 3) - 1;
                }

                String nameToUseForExtraction = sequenceName;
                SequenceAnnotationInterval.Direction newQualifierDirection = intervalToExtract.getDirection();
                int newQualifierMinIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMinIndex, true);
                int newQualifierMaxIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMaxIndex, false);
                // Positions in later copies wrap back into one copy: with length 100, 103 becomes
                // ((103-1) % 100) + 1 = 3.
                if(sequenceLengthIfCircular > 0) {
                    newQualifierMinIndex = ((newQualifierMinIndex - 1) % sequenceLengthIfCircular) + 1;
                    newQualifierMaxIndex = ((newQualifierMaxIndex - 1) % sequenceLengthIfCircular) + 1;
                }

                int originalCircularSequenceLength = sequenceLengthIfCircular;
                // Inside an earlier extraction, positions are re-expressed in that extraction's
                // recorded source coordinates. Its current interval and its "Extracted interval"
                // qualifier must have the same ungapped length. If they do not, the qualifier is
                // trimmed from the end matching the extraction direction.
                if(originalExtractionAnnotation != null) {
                    SequenceAnnotationInterval originalInterval = originalExtractionAnnotation.getIntervals().get(0);
                    int originalIntervalMinIndex = originalInterval.getMinimumIndex();
                    int originalIntervalMaxIndex = originalInterval.getMaximumIndex();
                    originalIntervalMinIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(originalIntervalMinIndex, true);
                    originalIntervalMaxIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(originalIntervalMaxIndex, false);
                    String originalQualifier = originalExtractionAnnotation.getQualifierValue("Extracted interval");
                    try {
                        int originalIntervalLengthWithGapsRemoved = originalIntervalMaxIndex - originalIntervalMinIndex + 1;
                        SequenceAnnotationInterval originalQualifierInterval = new SequenceAnnotationInterval(originalQualifier);

                        if (originalQualifierInterval.getLength() != originalIntervalLengthWithGapsRemoved) {
                            if (!TESTING_INVALID_INTERVALS) {
                                System.out.println("originalQualifierInterval=" + originalQualifierInterval.getLength() + "  originalIntervalLengthWithGapsRemoved=" + originalIntervalLengthWithGapsRemoved);
                                assert false;
                            }
                            int min = originalQualifierInterval.getMinimumIndex();
                            int max = originalQualifierInterval.getMaximumIndex();
                            if(intervalToExtract.getDirection().isDirectedLeft()) {
                                originalQualifierInterval = new SequenceAnnotationInterval(max - originalIntervalLengthWithGapsRemoved + 1,  max);
                            } else {
                                originalQualifierInterval = new SequenceAnnotationInterval(min,  min + originalIntervalLengthWithGapsRemoved - 1);
                            }
                        }

                        // These are the distances the sub-range sits inside the old annotation.
                        // With old 11..30 recorded as 101..120 and a sub-range 16..25, both are 5,
                        // giving 106..115. A left-directed old record takes the distances from the
                        // opposite ends and flips the direction.
                        int leftEndAdjustment = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMinIndex, true) - originalIntervalMinIndex;
                        int rightEndAdjustment = originalIntervalMaxIndex - sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMaxIndex, false);
                        if(leftEndAdjustment < 0 || rightEndAdjustment < 0) {
                            throw new RuntimeException("New extraction interval must be smaller than original extraction interval because it has been split up.");
                        }

                        if(originalQualifierInterval.getDirection().isDirectedLeft()) {
                            newQualifierDirection = newQualifierDirection.reverse();
                            newQualifierMaxIndex = originalQualifierInterval.getMaximumIndex() - leftEndAdjustment;
                            newQualifierMinIndex = originalQualifierInterval.getMinimumIndex() + rightEndAdjustment;
                        } else {
                            newQualifierMinIndex = originalQualifierInterval.getMinimumIndex() + leftEndAdjustment;
                            newQualifierMaxIndex = originalQualifierInterval.getMaximumIndex() - rightEndAdjustment;
                        }
                        // The name comes from the old annotation's "... from X" name. The old
                        // circular length, when present and numeric, replaces the current one.
                        nameToUseForExtraction = getPreviousExtractionName(originalExtractionAnnotation.getName());
                        try {
                            String originalCircularLengthString = originalExtractionAnnotation.getQualifierValue("Original Circular Sequence Length");
                            if(originalCircularLengthString.length() > 0) {
                                originalCircularSequenceLength = Integer.parseInt(originalCircularLengthString);
                            }
                        } catch(NumberFormatException ex) {
                            // Carry on
                        }
                    } catch(NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                int gaplessStartExtraction = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMinIndex, true);
                // No annotation is added for a plain forward extraction starting at the first residue of a linear sequence
                if((originalCircularSequenceLength > 0) || translation || (offsetExtractionAnnotationInterval != 0) || newQualifierMinIndex != 1 || gaplessStartExtraction != 1 || newQualifierDirection != SequenceAnnotationInterval.Direction.leftToRight) {
                    // An inverted qualifier range would describe no residues, so no annotation is
                    // created for it.
                    if(newQualifierMinIndex <= newQualifierMaxIndex) {
                        SequenceAnnotation extractionAnnotation = createExtractionAnnotation(new SequenceAnnotationInterval(newQualifierMinIndex, newQualifierMaxIndex, newQualifierDirection), translation, nameToUseForExtraction, startExtraction, endExtraction, originalCircularSequenceLength);
                        extractionAnnotationsToAddForThisInterval.add(extractionAnnotation);
                    }
                }
            }
        }
        return extractionAnnotationsToAddForThisInterval;
    }

    /**
     * The first annotation whose first interval fully contains the range wins, so list order
     * decides between overlapping regions.
     */
    private static SequenceAnnotation getOriginalExtractionAnnotation(List<SequenceAnnotation> originalExtractionAnnotations, int minIndex, int maxIndex) {
        for(SequenceAnnotation annotation : originalExtractionAnnotations) {
            if(!annotation.getIntervals().isEmpty()) {
                SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                if(minIndex >= interval.getMinimumIndex() && maxIndex <= interval.getMaximumIndex()) {
                    return annotation;
                }
            }
        }
        return null;
    }


    /**
     * Always contains the start and one past the end, plus each earlier region's from and to+1
     * when they fall strictly inside. For a circular extraction crossing the sequence end,
     * length+1 is added too. With length 100 and extraction 95..105, this gives 95, 101 and 106,
     * that is sub-ranges 95..100 and 101..105. Positions are sorted before returning.
     */
    private static List<Integer> buildExtractionSplitPositions(int extractionRangeStart, int extractionRangeTo, List<SequenceAnnotation> originalExtractionAnnotations, int sequenceLengthIfCircular) {
        List<Integer> splitPositions = new ArrayList<Integer>();
        splitPositions.add(extractionRangeStart);
        splitPositions.add(extractionRangeTo + 1);
        for(SequenceAnnotation annotation : originalExtractionAnnotations) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(intervals.size() > 0) {
                SequenceAnnotationInterval interval = intervals.get(0);
                int value = interval.getFrom();
                if(!splitPositions.contains(value) && value > extractionRangeStart && value <= extractionRangeTo) {
                    splitPositions.add(value);
                }
                value = interval.getTo() + 1;
                if(!splitPositions.contains(value) && value > extractionRangeStart && value <= extractionRangeTo) {
                    splitPositions.add(value);
                }
            }
        }

        if(sequenceLengthIfCircular > 0 &&
                (
                        (extractionRangeStart < 1 && extractionRangeTo >= 1) ||
                        (extractionRangeStart <= sequenceLengthIfCircular && extractionRangeTo > sequenceLengthIfCircular)) &&
                !splitPositions.contains(sequenceLengthIfCircular + 1)) {
            splitPositions.add(sequenceLengthIfCircular + 1);
        }

        GeneralUtilities.sort(splitPositions);
        return splitPositions;
    }

    /**
     * Returns the text after the first " from ", so "Extracted region from seqA" gives "seqA". It
     * returns null when the separator is missing or at the very start.
     */
    private static String getPreviousExtractionName(String description) {
        int index = description.indexOf(FROM_TEXT);
        if(index <= 0) {
            return null;
        }
        return description.substring(index + FROM_TEXT.length());
    }

    /**
     * The qualifier text written here is what createExtractionAnnotations later parses back into
     * an interval. Only type "extracted region" is read back, so translated-region records are
     * never inherited. The output range is 0-based and converted to 1-based here.
     */
    private static SequenceAnnotation createExtractionAnnotation(SequenceAnnotationInterval qualifierInterval, boolean translation, String sequenceName, int startExtractionResidue, int endExtractionResidue, int sequenceLengthIfCircular) {
        String qualifierIntervalText = qualifierInterval.toString(false);
        SequenceAnnotation extractionAnnotation = new SequenceAnnotation(
                (translation ? "Translated" : "Extracted") + " region" + FROM_TEXT + sequenceName,
                translation ? "translated region" : "extracted region");
        extractionAnnotation.addQualifier(translation ? "Translated interval" : "Extracted interval", qualifierIntervalText);
        extractionAnnotation.addInterval(startExtractionResidue + 1, endExtractionResidue + 1);
        if(sequenceLengthIfCircular > 0) {
            extractionAnnotation.addQualifier("Original Circular Sequence Length", ""+sequenceLengthIfCircular);
        }
        return extractionAnnotation;
    }

    /**
     * Reverses character order with StringBuilder.reverse, which keeps surrogate pairs together.
     */
    private static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

}
