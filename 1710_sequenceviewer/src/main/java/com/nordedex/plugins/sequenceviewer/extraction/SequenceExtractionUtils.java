/*
 * Static helpers for the sequence viewer's extraction code. They convert zero-based intervals into
 * one-based annotation intervals, wrapping or clipping them against the sequence length, and test
 * sequence ranges for gaps. They also pick a translation frame from full-length CDS/ORF
 * annotations that carry a codon start, and make sure an annotation is present on a document. Two
 * searches use the viewer's current annotation selection and sequence data to find a pair of
 * selected restriction sites, or primer binding sites, that exactly bound a single selected
 * interval. The only shared state is the NO_FRAME marker, which findCodonFrameOption returns and
 * resolveFrameOption checks by identity.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.CutSiteInfo;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IndexList;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

public class SequenceExtractionUtils {

    /**
     * All members are static, so this class is never instantiated.
     */
    private SequenceExtractionUtils() {
    }

    /**
     * Each interval goes through toAnnotationInterval, which returns null for an interval starting
     * past the end of a linear sequence; those results are added to a NullIgnoringList.
     */
    public static List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> intervals, int sequenceLength, boolean isCircular) {
        List<SequenceAnnotationInterval> annotationIntervals = new NullIgnoringList<>();
        for (Interval interval : intervals) {
            annotationIntervals.add(toAnnotationInterval(interval, sequenceLength, isCircular));
        }
        return annotationIntervals;
    }

    public static SequenceAnnotationInterval toAnnotationInterval(Interval interval, int sequenceLength, boolean isCircular) {
        // Direction comes from the original interval before any wrapping, so a reversed interval
        // (from greater than toInclusive) stays rightToLeft after being rebuilt.
        final SequenceAnnotationInterval.Direction direction = interval.getFrom() > interval.getToInclusive() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        // Only intervals that start at or beyond the end are changed here; a circular interval
        // that starts inside and runs past the origin is kept as is.
        if (interval.getMin() >= sequenceLength) {
            if (isCircular) {
                // The interval is shifted back by (min - offset), a multiple of the length. For
                // example, length 100, min 250 and maxExclusive 260 give offset 50 and a second
                // argument of 260 - 200 = 60.
                int offset = interval.getMin() % sequenceLength;
                int length = interval.getMaxExclusive() - (interval.getMin() - offset);
                interval = new Interval(offset, length);
            } else {
                return null;
            }
        }

        int max = interval.getMaxExclusive();
        // Linear sequences have their end clipped to the length, while circular ones may keep an
        // end past the origin.
        if (!isCircular && max > sequenceLength) {
            max = sequenceLength;
        }

        // Zero-based half-open becomes one-based inclusive, so min 4 with maxExclusive 10 becomes
        // 5..10.
        return new SequenceAnnotationInterval(interval.getMin() + 1, max, direction);
    }

    /**
     * Returns the annotation name, unless isPreferProduct is set and a "product" qualifier exists,
     * in which case the first such qualifier's value wins; a null annotation gives null.
     */
    public static String getDisplayName(SequenceAnnotation a, boolean isPreferProduct) {
        if (a == null)
            return null;

        String name = a.getName();
        if (isPreferProduct) {
            for (SequenceAnnotationQualifier qual : a.getQualifiers()) {
                if (qual.getName().equals("product")) {
                    name = qual.getValue();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Returns true if the supplied interval is equivalent to non gaps only, in other words the interval value
     * is strictly inside the non gap region of the sequence.
     *
     * @param interval The interval to check
     * @param sequence The sequence
     * @return true if the supplied interval is equivalent to non gaps only
     */
    public static boolean isOutsideGapsOnly(Interval interval, CharSequence sequence) {
        // Both flanks must be all '-'. For "--ACG--" with min 2 and maxExclusive 5, positions 0..1
        // and 5..6 are checked and the result is true.
        return isGapRange(0, interval.getMin(), sequence) && isGapRange(interval.getMaxExclusive(), sequence.length(), sequence);
    }

    /**
     * Checks to see whether a given interval within a document is all gaps.
     *
     * @param from The start (in sequence/zero based coordinates, not document coordinates)
     * @param to   The end (exclusive)
     * @param seq  The sequence to check
     * @return true if the entire interval consists of gaps (ie only the "-" characters)
     */
    public static boolean isGapRange(int from, int to, CharSequence seq) {
        // For a SequenceCharSequence the scan is narrowed to the span between its reported leading
        // and trailing gaps; if that leaves from >= to, nothing is scanned and the result is true.
        if (seq instanceof SequenceCharSequence) {
            SequenceCharSequence scs = (SequenceCharSequence)seq;
            from = Math.max(from, scs.getLeadingGapsLength());
            to = Math.min(to, scs.getTrailingGapsStartIndex());
        }

        // Both bounds are clamped to the length, so a range starting at or past the end, or an
        // empty range, returns true.
        from = Math.min(seq.length(), from);
        to = Math.min(seq.length(), to);
        for (int i = from; i < to; i++) {
            if (seq.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null as soon as any sequence lacks a full-width CDS/ORF annotation. A sequence whose
     * full-width annotation has no codon start gives NO_FRAME and is not counted in found.
     */
    public static TranslationOptions.FrameOptionValue resolveFrameOption(SequenceViewerManager context, boolean isAllowQuestionIfMultiple) {
        int found = 0;
        Map<Integer, TranslationOptions.FrameOptionValue> translateFrames = new HashMap<>();
        for (int i = 0; i < context.getSequenceCount(true); i++) {
            TranslationOptions.FrameOptionValue frameOpt = findCodonFrameOption(context.getSequence(i), false);
            if (frameOpt == null) {
                return null;
            } else if (frameOpt != NO_FRAME) {
                translateFrames.put(frameOpt.getFrameIndex(), frameOpt);
                found++;
            }
        }

        // Mixed means some but not all sequences have a frame; for example, three sequences with
        // two found. The explanatory dialog only appears when asked for and not under tests or
        // headless runs.
        boolean isMixed = found >= 1 && found != context.getSequenceCount(true);
        if (isMixed && isAllowQuestionIfMultiple && !TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            Dialogs.showMessageDialog("<html><b>Only some sequences are annotated with <tt>codon_start</tt> properties.</b><br><br>You are attempting to translate sequences in a list. Some (but not all) sequences contain full-length annotations with <tt>codon_start</tt> properties to specify where the first codon begins. If you select the \"By annotation\" translation frame, the annotated <tt>codon_start</tt> will be used if available, but other sequences will be translated beginning with the first base.</html>", "Codon Start Found for Some Sequences", null, Dialogs.DialogIcon.INFORMATION);
        }

        // No sequence supplied a codon start, so no frame can be chosen.
        if (translateFrames.isEmpty()) {
            return null;
        }

        // Frames are keyed by frame index, so duplicates collapse. Two sequences both in frame 2
        // give that frame; frames 1 and 3, or any mixed case, give BY_ANNOTATION.
        if (translateFrames.size() == 1 && !isMixed) {
            return Iterables.getOnlyElement(translateFrames.entrySet()).getValue();
        }
        return TranslationOptions.FrameOptionValue.BY_ANNOTATION;
    }

    /**
     * Passing true for isIncludePartial makes this return null, never NO_FRAME, when no full-width
     * annotation carries a codon start.
     */
    public static TranslationOptions.FrameOptionValue getCodonFrameOption(SequenceDocument sequence) {
        return findCodonFrameOption(sequence, true);
    }

    /**
     * A marker value compared by identity in resolveFrameOption, meaning "full-width annotation
     * found but no codon start".
     */
    private static final TranslationOptions.FrameOptionValue NO_FRAME = new TranslationOptions.FrameOptionValue("none", "none", "");

    /**
     * CDS annotations are searched before ORF ones, and the first full-width annotation with a
     * codon start other than -1 decides the result. Full width means its one-based min index is at
     * most 1 and its max index reaches the sequence length.
     */
    private static TranslationOptions.FrameOptionValue findCodonFrameOption(SequenceDocument sequence, boolean isIncludePartial) {
        boolean fullWidthFound = false;
        String[] searches = {"CDS", "ORF"};
        for (String search : Arrays.asList(searches)) {
            for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequence, search, true)) {
                int start = annotation.getCodonStart();

                boolean isSelectionFullWidth = getMinIndex(annotation) <= 1 && getMaxIndex(annotation) >= sequence.getSequenceLength();
                fullWidthFound |= isSelectionFullWidth;
                if (start != -1 && isSelectionFullWidth) {
                    final boolean isReverse = annotation.getIntervals().stream()
                            .allMatch(i -> i.getDirection().isDirectedLeft());
                    // The reverse frame list is used only if every interval points left; codon
                    // start 1..3 selects list entry 0..2.
                    return TranslationOptions.FrameOptionValue.getFrameValues(isReverse).get(start - 1);
                }
            }
        }
        // NO_FRAME is returned only when a full-width annotation existed but had no codon start
        // and the caller excludes partial results.
        if (fullWidthFound && !isIncludePartial) {
            return NO_FRAME;
        }
        return null;
    }

    private static int getMinIndex(SequenceAnnotation annotation) {
        // An annotation with no intervals yields Integer.MAX_VALUE here (and MIN_VALUE below), so
        // it can never count as full width.
        OptionalInt opt = annotation.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getMinimumIndex).min();
        if(opt.isPresent()) {
            return opt.getAsInt();
        }
        return Integer.MAX_VALUE;
    }

    private static int getMaxIndex(SequenceAnnotation annotation) {
        OptionalInt opt = annotation.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getMaximumIndex).max();
        if(opt.isPresent()) {
            return opt.getAsInt();
        }
        return Integer.MIN_VALUE;
    }


    /**
     * Returns the same document if the annotation is already among its annotations or on one of
     * its tracks. Otherwise it returns an editable copy with the annotation added, so callers must
     * use the returned document.
     */
    public static SequenceDocument ensureAnnotationInDocument(SequenceDocument cloneSeq, SequenceAnnotation annotation) {
        if (cloneSeq.getSequenceAnnotations().contains(annotation)) {
            return cloneSeq;
        }

        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(cloneSeq);
        if(trackManager != null) {
            for (SequenceTrack track : trackManager.getTracks()) {
                // The type count is checked first, so a track's annotation list is only fetched
                // when that track holds annotations of this type.
                if(track.getSequenceAnnotationTypeCount(annotation.getType()) > 0) {
                    if(track.getSequenceAnnotations(ProgressListener.EMPTY).contains(annotation)) {
                        return cloneSeq;
                    }
                }
            }
        }
        DefaultSequenceDocument extractedEdit = SequenceUtilities.createSequenceCopyEditable(cloneSeq);
        extractedEdit.addSequenceAnnotation(annotation);
        return extractedEdit;
    }

    public static SequenceAnnotation adjustAnnotationForGaps(SequenceDocument sequence, SequenceAnnotation sequenceAnnotation) {
        // The single annotation is wrapped in a list for the batch gap-removal call, and the first
        // entry of the adjusted list is returned.
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(sequence, Collections.singletonList(sequenceAnnotation)).get(0);
    }

    public static boolean canExtract(ExtractType t, SequenceViewerManager context, SelectedRegions regions) {
        // All three must hold: the regions suit the context, the type is plain extract, and
        // extraction is enabled in the context.
        return regions.isValidFor(context) && t == ExtractType.extract && context.isExtractionEnabled(true);
    }

    /**
     * Maps sequence indices to their documents. When useFirstDocument is true,
     * getSingleDocumentName returns the first document's name without comparing the rest.
     */
    public interface DocumentLookup {
        boolean useFirstDocument();
        
        AnnotatedPluginDocument getDocument(int index);
    }

    /**
     * Returns the name of the one document behind all the selected sequence indices. It returns
     * null when the list is empty or when two indices map to different document objects, compared
     * by identity.
     */
    public static String getSingleDocumentName(DocumentLookup documentLookup, SelectedRegions.RegionSpan selectedAnnotation) {
        AnnotatedPluginDocument current = null;
        IndexList list = selectedAnnotation.getSequenceIndices();
        for (int i = 0; i < list.size(); i++) {
            Integer doc = list.get(i);
            AnnotatedPluginDocument next = documentLookup.getDocument(doc);
            if (current == null) {
                current = next;
                if (documentLookup.useFirstDocument()) {
                    return current.getName();
                }
            } else if (next != current) {
                return null;
            }
        }
        return current == null ? null : current.getName();

    }

    /**
     * @param pair  The pair to check
     * @param index The index to check for
     * @return true if and only if the pair has size 2 and contains only the given index and -1.  false otherwise
     */
    public static boolean isPairWithIndex(IndexList pair, int index) {
        // For index 5, both [-1, 5] and [5, -1] give true, and [-1, -1] gives false. Comparing the
        // Integer with the int index unboxes it, so values are compared, not references.
        boolean pairWithIndex = pair.size() == 2 && pair.contains(-1);
        if (pairWithIndex) {
            Integer i = pair.get(0);
            if (i == -1) {
                i = pair.get(1);
            }
            pairWithIndex = i == index;
        }
        return pairWithIndex;
    }

    /**
     * An empty list counts as all right-to-left.
     */
    public static boolean allRightToLeft(List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs exactly two selected restriction sites and one non-empty selected interval. Returns
     * [reverse, forward]: reverse is the site whose cut lies just before the selection start, and
     * forward is the site whose cut equals the selection end. Anything else gives an empty list.
     */
    public static List<SequenceAnnotationWrapper> findFlankingWrappersWithFlag(SequenceViewerManager context, SelectedRegions.SingleSequenceSelection sel, boolean ignoreCutSites) {
        List<SequenceAnnotationWrapper> wrappers = context.annotationSelection.getSelectedAnnotations();
        if (wrappers.size() != 2 || !wrappers.stream().allMatch(SequenceAnnotationWrapper::isRestrictionSite)) {
            return Collections.emptyList();
        }
        int sequenceIndex = sel.getSequenceIndex();

        List<Interval> intervals = sel.getIntervals();
        if (intervals.size() != 1 || intervals.get(0).getLength() == 0) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval extractInterval = new SequenceAnnotationInterval(intervals.get(0));

        SequenceAnnotationWrapper reverse = null;
        SequenceAnnotationWrapper forward = null;

        // In a circular view, a selection ending past the length of sequence 0 wraps the origin,
        // so cut indices are shifted by that length. For example, length 1000 and a cut at 50
        // match a selection ending at 1050.
        boolean spansDocumentOrigin = context.isCircularView() && extractInterval.getMaximumIndex() > context.sequenceData.getSequenceLength(0);

        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (wrapper.getNumberOfIntervals() != 1) {
                continue;
            }

            try {
                // Unless ignoreCutSites is set, a site whose recognition pattern also occurs
                // elsewhere in the selection is skipped; the start passed is zero-based (min - 1).
                if (!ignoreCutSites && hasCutSiteMatch(wrapper.getSequenceAnnotation(), extractInterval.getMinimumIndex() - 1, extractInterval.getMaximumIndex(), context, sequenceIndex)) {
                    continue;
                }
                CutPosition cutPosition = com.nordedex.plugins.cloning.CutSiteUtilities.getCutSiteInfo(wrapper.getSequenceAnnotation()).getCutPositions().get(0);
                int index = computeCutIndex(wrapper.getInterval(0), cutPosition);
                int maxIndexAccountForOrigin = index + (spansDocumentOrigin ? context.sequenceData.getSequenceLength(0) : 0);
                // The selection must begin one past the cut index; a cut index of 99 matches a
                // selection min of 100.
                if (extractInterval.getMinimumIndex() == index + 1) {
                    reverse = wrapper;
                } else if (extractInterval.getMaximumIndex() == maxIndexAccountForOrigin) {
                    forward = wrapper;
                }
            } catch (DocumentOperationException e) {
                // A site whose cut information cannot be read is logged and skipped rather than
                // aborting the search.
                DebugLog.log(e.getMessage());
                continue;
            }
            if (reverse != null && forward != null) {
                break;
            }
        }
        if (reverse == null || forward == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(reverse, forward);
    }

    /**
     * For a left-pointing site the cut is counted back from the maximum, and for a right-pointing
     * one forward from the minimum. Min 101 with forwardIndex 1 gives 101, and max 106 with
     * backwardIndex 5 also gives 101.
     */
    private static int computeCutIndex(SequenceAnnotationInterval interval, CutPosition position) {
        int index;
        if (interval.getDirection().isDirectedLeft()) {
            index = interval.getMaximumIndex() - position.backwardIndex;
        } else {
            index = interval.getMinimumIndex() + position.forwardIndex - 1;
        }
        return index;
    }

    /**
     * Returns true if the recognition pattern starts anywhere from annotationStart to
     * annotationEnd other than at the excluded cut-derived positions. The reverse pattern is also
     * tried for non-palindromic sites. If cut information cannot be read, it returns false.
     */
    public static boolean hasCutSiteMatch(SequenceAnnotation annotation, int annotationStart, int annotationEnd, SequenceViewerManager context, int sequenceIndex) {
        // leadingGaps holds this sequence's full length; it is the threshold for wrapping past the
        // origin.
        int leadingGaps = context.sequenceData.getSequenceLength(sequenceIndex);
        CutSiteInfo coloredCutSite;
        try {
            coloredCutSite = com.nordedex.plugins.cloning.CutSiteUtilities.getCutSiteInfo(annotation);
        } catch (DocumentOperationException e) {
            DebugLog.log(e.getMessage());
            return false;
        }
        final boolean spansDocumentOrigin = context.isCircular(sequenceIndex) && annotationEnd >= leadingGaps;
        String upperSeq;
        if (spansDocumentOrigin) {
            // append the start of the sequence so matches across the origin are found
            final String sequence = context.sequenceData.getSequenceString(sequenceIndex).toUpperCase();
            // The sequence is extended by its first (end - length) characters, so with length 1000
            // and end 1050 the string has 1050 characters and positions keep their numbering.
            upperSeq = sequence + sequence.substring(0, annotationEnd - leadingGaps);
        } else {
            // Only characters before annotationEnd are searched, so any match must end by
            // annotationEnd.
            upperSeq = context.sequenceData.getCharSequence(sequenceIndex).subSequence(0, annotationEnd).toString().toUpperCase();
        }
        Set<Integer> cutSitePositions = new HashSet<>();
        Set<Integer> arrowPositions = new HashSet<>();
        final SequenceAnnotationInterval interval = annotation.getInterval();
        // Each pattern has two excluded start positions, one measured from each end of the region,
        // using the first cut position and the annotation's own interval length.
        arrowPositions.add(coloredCutSite.getCutPositions().get(0).backwardIndex + annotationStart - interval.getLength());
        arrowPositions.add(coloredCutSite.getCutPositions().get(0).backwardIndex + annotationEnd - interval.getLength());
        cutSitePositions.add(annotationEnd - coloredCutSite.getCutPositions().get(0).forwardIndex);
        cutSitePositions.add(annotationStart - coloredCutSite.getCutPositions().get(0).forwardIndex);
        // annotationEnd + 1 is passed so that a match starting exactly at annotationEnd still
        // counts.
        boolean found = findUnmatchedPattern(coloredCutSite.getRecognitionSite().getForwardPattern(), annotationStart, annotationEnd + 1, upperSeq, cutSitePositions);

        if (!found && !coloredCutSite.getRecognitionSite().isPalindromic()) {
            found = findUnmatchedPattern(coloredCutSite.getRecognitionSite().getReversePattern(), annotationStart, annotationEnd + 1, upperSeq, arrowPositions);
        }
        return found;
    }

    private static boolean findUnmatchedPattern(String pattern, int annotationStart, int annotationEnd, String upperSeq, Set<Integer> positionsToIgnore) {
        // The pattern is compiled as a Java regex on each call.
        Matcher matcher = Pattern.compile(pattern).matcher(upperSeq);
        while (matcher.find(annotationStart)) {
            if (matcher.start() < annotationEnd) {
                if (!positionsToIgnore.contains(matcher.start())) {
                    //found a match that was not the cut site
                    return true;
                } else {
                    // Restarting one past an excluded match means overlapping occurrences are
                    // still found.
                    annotationStart = matcher.start() + 1;
                }
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Needs exactly two selected primer binding sites and at most one selected interval. Returns
     * [forward, reverse], the opposite order to the restriction-site search. Forward is a
     * right-pointing primer starting at the selection minimum; reverse is a left-pointing primer
     * ending at the selection maximum.
     */
    public static List<SequenceAnnotationWrapper> findFlankingWrappers(SequenceViewerManager context, SelectedRegions.SingleSequenceSelection sel) {
        List<SequenceAnnotationWrapper> wrappers = context.annotationSelection.getSelectedAnnotations();
        if (wrappers.size() != 2 || !wrappers.stream().allMatch(SequenceAnnotationWrapper::isPrimerBindingSite)) {
            return Collections.emptyList();
        }

        List<Interval> intervals = sel.getIntervals();
        if (intervals.size() > 1 || wrappers.size() != 2) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval extractInterval = new SequenceAnnotationInterval(intervals.get(0));

        SequenceAnnotationWrapper reverse = null;
        SequenceAnnotationWrapper forward = null;
        boolean spansDocumentOrigin = context.isCircularView() && extractInterval.getMaximumIndex() > context.sequenceData.getSequenceLength(0);


        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (wrapper.getNumberOfIntervals() != 1) {
                continue;
            }
            // When the selection wraps the origin, the primer's end is shifted by the length of
            // sequence 0 so it can be compared with a selection end past that length.
            int wrapperEndInExtractedSeq = wrapper.getInterval(0).getMaximumIndex() + (spansDocumentOrigin ? context.sequenceData.getSequenceLength(0) : 0);
            if (extractInterval.getMinimumIndex() == wrapper.getInterval(0).getMinimumIndex() && wrapper.getAnnotationDirection().isDirectedRight()) {
                forward = wrapper;
            } else if (extractInterval.getMaximumIndex() == wrapperEndInExtractedSeq && wrapper.getAnnotationDirection().isDirectedLeft()) {
                reverse = wrapper;
            }
            if (reverse != null && forward != null) {
                break;
            }
        }
        if (forward == null || reverse == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(forward, reverse);
    }


}
