package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Limits and counts the annotations shown on tracks, and names the fields annotations can be
 * filtered on.
 */
public final class AnnotationFilter {
    /** Fields every annotation can be filtered on. */
    private static final List<String> STANDARD_COLUMNS = Arrays.asList("Name", "Type", "Direction", "Track", "Sequence Name", "Length", "Minimum", "Maximum");

    private AnnotationFilter() {
    }

    /**
     * Counts of annotations: all of them, those shown, and those hidden by the filter.
     */
    public static class TypeCounts {
        public int total;
        public int visible;
        public int filtered;

        public void add(TypeCounts other) {
            total += other.total;
            visible += other.visible;
            filtered += other.filtered;
        }
    }

    /**
     * Which annotations a track shows: those overlapping a region, at most a maximum number.
     * Tracks report here how many they had to leave out.
     */
    public static class DisplayLimit {
        /** The region shown, or null for the whole sequence. */
        public final SequenceAnnotationInterval region;
        private final int maximum;
        private final Map<Integer, Integer> truncatedCounts = new TreeMap<Integer, Integer>();

        public DisplayLimit(SequenceAnnotationInterval region, int maximum) {
            this.region = region;
            this.maximum = maximum;
        }

        public int getMaximum() {
            return maximum;
        }

        /** Records that a sequence had more annotations to show than the maximum. */
        public void reportTruncated(int annotationCount, int sequenceIndex) {
            truncatedCounts.merge(sequenceIndex, annotationCount, Math::max);
        }

        /** @return annotation count by sequence index, for the sequences that were truncated */
        public Map<Integer, Integer> getTruncatedCounts() {
            return Collections.unmodifiableMap(truncatedCounts);
        }
    }

    /**
     * Cuts the list down to at most max annotations.
     *
     * @param longestFirst whether to keep the longest annotations rather than the first ones
     */
    public static void limit(List<SequenceAnnotationWrapper> annotations, boolean longestFirst, int max) {
        if (annotations.size() <= max) {
            return;
        }
        if (longestFirst) {
            annotations.sort((a, b) -> Integer.compare(b.getLength(), a.getLength()));
        }
        annotations.subList(max, annotations.size()).clear();
    }

    /** @return the fields annotations in the viewer can be filtered on: the standard ones, then qualifiers */
    public static List<String> getAvailableColumns(SequenceViewerManager manager) {
        Set<String> columns = new LinkedHashSet<String>(STANDARD_COLUMNS);
        for (AnnotationOptionsProvider type : manager.annotationsManager.getAnnotationTypes()) {
            columns.addAll(type.getQualifiers());
        }
        return new ArrayList<String>(columns);
    }
}
