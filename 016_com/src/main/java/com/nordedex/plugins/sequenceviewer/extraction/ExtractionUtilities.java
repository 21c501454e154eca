/*
 * Holds static helpers for extraction. They convert 0-based intervals into 1-based annotation
 * intervals, wrapping positions on circular sequences and dropping or clamping them on linear
 * ones. Other helpers pick annotation and document names, test whether parts of a sequence hold
 * only gaps, and decide whether an extraction can skip its dialog.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.List;

public class ExtractionUtilities {
    private ExtractionUtilities() {}

    /**
     * keepWrapAround is passed on as isCircular. Intervals that toAnnotationInterval maps to null,
     * those starting past a linear sequence's end, are handed to a NullIgnoringList.
     */
    public static List<SequenceAnnotationInterval> toAnnotationIntervals(
            List<Interval> intervals, int circularLength, boolean keepWrapAround
    ) {
        List<SequenceAnnotationInterval> result = new NullIgnoringList<SequenceAnnotationInterval>();
        for (Interval interval : intervals) {
            result.add(toAnnotationInterval(interval, circularLength, keepWrapAround));
        }
        return result;
    }

    public static SequenceAnnotationInterval toAnnotationInterval(Interval interval, int sequenceLength, boolean isCircular) {
        // An interval whose from exceeds its toInclusive keeps its reversed direction after
        // conversion.
        SequenceAnnotationInterval.Direction direction = interval.getFrom() > interval.getToInclusive() ?
                SequenceAnnotationInterval.Direction.rightToLeft :
                SequenceAnnotationInterval.Direction.leftToRight;

        // On a circular sequence, an interval starting past the end is shifted back by whole
        // sequence lengths. For example, length 100 with min 230 and maxExclusive 250 becomes min
        // 30 and max 50. On a linear sequence, such an interval returns null.
        if (interval.getMin() >= sequenceLength) {
            if (isCircular) {
                int min = interval.getMin() % sequenceLength;
                // reduce max relative to min by rounded value of interval min
                int max = interval.getMaxExclusive() - (interval.getMin() - min);
                interval = new Interval(min, max);
            } else {
                return null;
            }
        }

        // Only linear sequences have the end clamped to the sequence length; circular ones may
        // extend past it.
        int max = interval.getMaxExclusive();
        if(!isCircular && max > sequenceLength) {
            max = sequenceLength;
        }
        // Converts to 1-based coordinates: a 0-based min of 30 becomes start 31, and a
        // maxExclusive of 50 is the inclusive end 50.
        return new SequenceAnnotationInterval(interval.getMin() + 1, max, direction);
    }

    /**
     * With includeProduct set, the value of the first "product" qualifier wins over the annotation
     * name; returns null for a null annotation.
     */
    public static String getAnnotationName(SequenceAnnotation annotation, boolean includeProduct) {
        if (annotation == null) {
            return null;
        }

        String result = annotation.getName();
        if (includeProduct) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().equals("product")) {
                    return qualifier.getValue();
                }
            }
        }
        return result;
    }

    /**
     * True when every character before the interval and from its exclusive end to the sequence end
     * is '-'.
     */
    public static boolean isGapOnlyOutside(Interval sequenceInterval, CharSequence sequence) {
        return isGapRange(0, sequenceInterval.getMin(), sequence) && isGapRange(sequenceInterval.getMaxExclusive(), sequence.length(), sequence);
    }

    /**
     * For a SequenceCharSequence, the range is narrowed to lie between its leading gaps and its
     * trailing-gap start, so those runs are not scanned. Bounds are capped at the length, and an
     * empty range counts as all gaps.
     */
    public static boolean isGapRange(int start, int end, CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence)sequence;
            start = Math.max(start, sequenceCharSequence.getLeadingGapsLength());
            end = Math.min(end, sequenceCharSequence.getTrailingGapsStartIndex());
        }

        int safeStart = Math.min(sequence.length(), start);
        int safeEnd = Math.min(sequence.length(), end);

        for (int i = safeStart; i < safeEnd; i++) {
            if (sequence.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the name of the one document that every index in the group belongs to, comparing
     * documents by reference. Returns null if they differ or the group has no indices. A
     * single-document lookup returns after the first index.
     */
    public static String getCommonDocumentName(DocumentLookup documentLookup, SelectedRegions.RegionGroup regionGroup) {
        AnnotatedPluginDocument lastDoc = null;
        for (Integer sequenceIndex : regionGroup.getSequenceIndices()) {
            AnnotatedPluginDocument doc = documentLookup.getDocument(sequenceIndex);
            if (lastDoc == null) {
                lastDoc = doc;
                if (documentLookup.isSingleDocument()) {
                    return lastDoc.getName();
                }
            } else if (doc != lastDoc) {
                return null;
            }
        }
        return lastDoc == null ? null : lastDoc.getName();
    }

    public interface DocumentLookup {
        boolean isSingleDocument();
        AnnotatedPluginDocument getDocument(int index);
    }

    /**
     * True only if the regions are valid for the viewer, the request is not a translation, and
     * every sequence comes from one shared sequence list document.
     */
    public static boolean canExtractWithoutDialog(ExtractType extractType, SequenceViewerController loader, SelectedRegions regionGroup) {
        return regionGroup.isValidFor(loader) && extractType != ExtractType.translate && allDocumentsAreSequenceLists(loader);
    }

    /**
     * An empty viewer passes, since the loop never runs.
     */
    private static boolean allDocumentsAreSequenceLists(SequenceViewerController loader) {
        AnnotatedPluginDocument lastDoc = null;
        for (int i = 0; i < loader.getSequenceCount(); i++) {
            AnnotatedPluginDocument doc = loader.getDocumentAt(i, false);
            if(!SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                return false;
            }
            if (lastDoc == null) {
                lastDoc = doc;
            } else if (doc != lastDoc) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for a two-entry list holding -1 and the given index, such as [-1, 4] with index 4;
     * [4, 5] or [-1, 4, 5] give false.
     */
    public static boolean containsOnlySelectedIndex(List<Integer> sequenceIndices, int index) {
        if(sequenceIndices.size() == 2 && sequenceIndices.contains(-1)) {
            Integer firstIndex = sequenceIndices.get(0);
            if(firstIndex == -1) {
                firstIndex = sequenceIndices.get(1);
            }
            return firstIndex == index;
        }
        return false;
    }
}
