/*
 * Static helpers for extracting regions in the sequence viewer. They turn zero-based selection
 * intervals into one-based annotation intervals, name annotations, test whether stretches of a
 * sequence are all '-' gaps, work out which document a set of positions belongs to, and choose a
 * translation frame from full-length CDS or ORF annotations. Frame choice goes from getFrameOption
 * or getDefaultFrameOption into findCodonFrame. findCodonFrame returns the NO_FRAME sentinel to
 * tell a full-length annotation without codon_start apart from having no full-length annotation at
 * all. The class holds no state and cannot be instantiated.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.TranslationOptions.FrameOptionValue;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntList;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

public class ExtractionUtils {
    private ExtractionUtils() {}

    /**
     * Converts each selection interval in order. An interval lying wholly past the end of a
     * non-circular sequence comes back from toAnnotationInterval as null and is passed to the
     * NullIgnoringList as is.
     */
    public static List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> selection, int sequenceLength, boolean circular) {
        List<SequenceAnnotationInterval> intervals = new NullIgnoringList<>();
        for (Interval insn : selection) {
            intervals.add(toAnnotationInterval(insn, sequenceLength, circular));
        }
        return intervals;
    }

    /**
     * Turns a zero-based interval with an exclusive end into a one-based annotation interval: the
     * start is getMin()+1 and the end is the exclusive maximum, so min 0 with exclusive max 10
     * becomes 1..10.
     */
    public static SequenceAnnotationInterval toAnnotationInterval(Interval interval, int sequenceLength, boolean circular) {
        SequenceAnnotationInterval.Direction direction;

        // Direction is read from the original interval before any wrapping, so a reversed
        // selection keeps rightToLeft after being shifted.
        if (interval.getFrom() > interval.getMaxInclusive()) {
            direction = SequenceAnnotationInterval.Direction.rightToLeft;
        } else {
            direction = SequenceAnnotationInterval.Direction.leftToRight;
        }

        // A start at or beyond the end is only valid on a circular sequence; there both ends move
        // back by the same whole number of sequence lengths. Example with length 100: min 105 and
        // exclusive max 110 give newMin 5 and newMax 10.
        if (interval.getMin() >= sequenceLength) {
            if (!circular) {
                return null;
            }
            int newMin = interval.getMin() % sequenceLength;
            int newMax = interval.getMaxExclusive() - (interval.getMin() - newMin);
            interval = new Interval(newMin, newMax);
        }

        // On a linear sequence the end is clipped to the length, so min 90 with exclusive max 120
        // on length 100 gives 91..100. Circular ends may run past the length.
        int max = interval.getMaxExclusive();
        if (!circular && max > sequenceLength) {
            max = sequenceLength;
        }
        return new SequenceAnnotationInterval(interval.getMin() + 1, max, direction);
    }

    /**
     * Returns null for a null annotation. When tryAndUseProduct is set, the value of the first
     * qualifier named exactly "product" is used in place of the annotation name.
     */
    public static String getAnnotationName(SequenceAnnotation annotation, boolean tryAndUseProduct) {
        if (annotation == null) {
            return null;
        }
        String name = annotation.getName();
        if (tryAndUseProduct) {
            // Look for a 'product' qualifier.  If found, this is the name we return
            for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                if (q.getName().equals("product")) {
                    return q.getValue();
                }
            }
        }

        return name;
    }

    /**
     * True when every character before the selection, and every character from its exclusive end
     * to the sequence end, is a '-' gap. An empty stretch on either side counts as all gaps.
     */
    public static boolean hasGapsOutside(Interval selectedInterval, CharSequence seq) {
        return isGapRange(0, selectedInterval.getMin(), seq)
                && isGapRange(selectedInterval.getMaxExclusive(), seq.length(), seq);
    }

    /**
     * Checks positions i (inclusive) to j (exclusive) for '-' only. Any other character returns
     * false, and an empty or inverted range returns true.
     */
    public static boolean isGapRange(int i, int j, CharSequence chars) {
        if (chars instanceof SequenceCharSequence) {
            SequenceCharSequence sequence = (SequenceCharSequence)chars;
            // For a SequenceCharSequence the range is narrowed to skip its leading and trailing
            // gap regions, which are not read. Example: with 3 leading gaps, a query of 0..5 reads
            // only positions 3 and 4.
            i = Math.max(i, sequence.getLeadingGapsLength());
            j = Math.min(j, sequence.getTrailingGapsStartIndex());
        }
        // Both bounds are clamped to the text length, so a j past the end never reads out of
        // range.
        int startInRange = Math.min(chars.length(), i);
        int endInRange = Math.min(chars.length(), j);
        for (int pos = startInRange; pos < endInRange; pos++) {
            if (chars.charAt(pos) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether an indexed region belongs to a single document.
     * For use with {@link com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions.IndexedRegion}
     *
     * @param documentLookup Used to look-up documents by position.
     * @param region The region to query
     * @return The name of a document if all positions in the region belong to it.  Otherwise <code>null</code>.
     */
    public static String getSingleDocumentName(DocumentLookup documentLookup, SelectedRegions.IndexedRegion region) {
        AnnotatedPluginDocument thisDocument = null;
        IntList positions = region.getPositions();
        for(int i = 0; i < positions.size(); i++) {
            AnnotatedPluginDocument document = documentLookup.getDocument(positions.get(i));
            if(thisDocument == null) {
                thisDocument = document;
                // When the lookup reports a single document, the first position decides the answer
                // and the rest are not checked.
                if(documentLookup.isSingleDocument()) {
                    return thisDocument.getName();
                }
            } else if(document != thisDocument) {
                return null;
            }
        }
        // An empty position list leaves thisDocument null and returns null.
        return thisDocument == null ? null : thisDocument.getName();
    }

    /**
     * Maps region positions to the documents they come from. isSingleDocument lets
     * getSingleDocumentName stop after the first lookup.
     */
    public interface DocumentLookup {
        boolean isSingleDocument();

        AnnotatedPluginDocument getDocument(int pos);
    }

    /**
     * Picks one translation frame for all sequences the manager holds. A sequence with no
     * full-length CDS or ORF makes the whole answer null. Sequences that have a full-length
     * annotation but no codon_start are skipped and counted as missing.
     */
    public static FrameOptionValue getFrameOption(SequenceViewerManager manager, boolean displayWarnings) {
        Map<String, FrameOptionValue> values = new HashMap<>();
        int count = 0;
        for (int i = 0; i < manager.getSequenceCount(true); i++) {
            SequenceDocument sequence = manager.getSequenceDocument(i);
            FrameOptionValue value = findCodonFrame(sequence, false);
            if (value == null) {
                return null;
            } else if (value == NO_FRAME) {
                continue;
            }
            values.put(value.getName(), value);
            count++;
        }
        // someMissing means at least one sequence gave a frame but not all did. This can only come
        // from NO_FRAME sequences, because a null result has already returned.
        boolean someMissing = count >= 1 && count != manager.getSequenceCount(true);

        // The notice is shown only in an interactive session, never during tests or headless runs.
        if (someMissing && displayWarnings && !TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            Dialogs.showMessageDialog("<html><b>Only some sequences are annotated with <tt>codon_start</tt> properties.</b><br><br>You are attempting to translate " +
                            "sequences in a list. Some (but not all) sequences contain full-length annotations with <tt>codon_start</tt> properties to specify where the first " +
                            "codon begins. If you select the \"By annotation\" translation frame, the annotated <tt>codon_start</tt> will be used if available, but " +
                            "other sequences will be translated beginning with the first base.</html>",
                    "Codon Start Found for Some Sequences", null, Dialogs.DialogIcon.INFORMATION);
        }

        // Frames are keyed by name, so equal frames collapse. Frames 1, 1, 1 return that frame,
        // while 1, 1, 2, or any missing sequence, give BY_ANNOTATION.
        if (values.isEmpty()) {
            return null;
        } else if (values.size() == 1 && !someMissing) {
            return Iterables.getOnlyElement(values.entrySet()).getValue();
        }
        return FrameOptionValue.BY_ANNOTATION;
    }

    /**
     * Single-sequence default. Strict mode returns null instead of NO_FRAME when a full-length
     * annotation has no codon_start.
     */
    public static FrameOptionValue getDefaultFrameOption(SequenceDocument sequence) {
        return findCodonFrame(sequence, true);
    }

    /**
     * Sentinel compared by identity in getFrameOption. Neither public frame method ever returns
     * it.
     */
    private static final FrameOptionValue NO_FRAME =  new FrameOptionValue("none", "none", "");

    /**
     * Scans CDS annotations, then ORF annotations, and returns the frame of the first one that has
     * a codon_start and spans the whole sequence (minimum index at most 1, maximum at least the
     * length). codon_start 1 to 3 picks element 0 to 2 of the frames for the annotation's
     * direction, which is leftward only when every interval points left.
     */
    private static FrameOptionValue findCodonFrame(SequenceDocument sequence, boolean strict) {
        boolean found = false;
        for (String type : Arrays.asList("CDS", "ORF")) {
            for (SequenceAnnotation orf : SequenceUtilities.getAnnotationsOfType(sequence, type, true)) {
                int start = orf.getCodonStart();

                boolean fullLength = getMinIndex(orf) <= 1 && getMaxIndex(orf) >= sequence.getSequenceLength();
                found |= fullLength;

                if (start != -1 && fullLength) {
                    List<FrameOptionValue> frames = FrameOptionValue.getFramesInDirection(orf.getIntervals().stream().allMatch(i -> i.getDirection().isDirectedLeft()));
                    return frames.get(start - 1);
                }
            }
        }
        // With no usable frame, returns NO_FRAME if some full-length annotation was seen and
        // strict is off, otherwise null.
        return found && !strict ? NO_FRAME : null;
    }

    /**
     * An annotation with no intervals gives MAX_VALUE here and MIN_VALUE in getMaxIndex, so it can
     * never count as full-length.
     */
    private static int getMinIndex(SequenceAnnotation annotation) {
        OptionalInt min = annotation.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getMinimumIndex).min();
        if (min.isPresent()) {
            return min.getAsInt();
        }
        return Integer.MAX_VALUE;
    }

    private static int getMaxIndex(SequenceAnnotation annotation) {
        OptionalInt max = annotation.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getMaximumIndex).max();
        if (max.isPresent()) {
            return max.getAsInt();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * True only for the plain extract type on a sequence list, when the regions cover the whole
     * sequence.
     */
    public static boolean shouldExtract(
            ExtractType type, SequenceViewerManager sequenceHolder, SelectedRegions regions) {
        return regions.coversWholeSequence(sequenceHolder) && type == ExtractType.extract
                && sequenceHolder.isSequenceListDocument(true);
    }

    /**
     * True only for a two-entry list holding one gap marker -1 and one position equal to frame,
     * for example [-1, 2] with frame 2. If both entries are -1, -1 is compared to frame.
     */
    public static boolean isSingleFrame(IntList positions, int frame) {
        if(positions.size() == 2 && positions.contains(-1)) {
            Integer pos = positions.get(0);
            if(pos == -1) {
                pos = positions.get(1);
            }

            return pos == frame;
        }
        return false;
    }

    /**
     * An empty list returns true.
     */
    public static boolean allRightToLeft(List<SequenceAnnotationInterval> annotationIntervals) {
        for (SequenceAnnotationInterval interval : annotationIntervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) return false;
        }
        return true;
    }
}
