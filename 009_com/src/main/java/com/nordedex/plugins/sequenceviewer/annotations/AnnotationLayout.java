/*
 * Assigns each annotation of one track to a row and then turns those rows into pixel heights,
 * offsets and a total height for drawing. layout() must run first: when the track is unpacked and
 * its intervals never touch it puts everything in row 0; otherwise collectTypes gathers per-type
 * statistics, assignRows ranks the types, and findRowGroup, canPlace, placeGroup and
 * placeAnnotation build candidate rows that assignRows and placeRows fold into one shared row
 * list. The outcome is left in rowOfAnnotation, rowCount and sortedOrder. computeExtents reads
 * rowCount to fill rowExtents, rowOffsets, rowPadding and totalSize, which the position getters
 * then read. Layouts flagged empty skip both steps.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationPainter;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.utilities.IndexComparators;
import com.nordedex.utilities.IndexList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout of annotations onto the rows of a track.
 */
public class AnnotationLayout extends AnnotationRenderable {

    /**
     * Set from annotations.length in the constructor, but createWithRows overwrites it with its
     * blank row count.
     */
    private int annotationCount;
    private SequenceAnnotationWrapper[] annotations;
    /**
     * Row index for each annotation, parallel to annotations. During layout it briefly holds row
     * indices local to one candidate row list before assignRows or placeRows maps them onto the
     * shared rows.
     */
    private int[] rowOfAnnotation;
    /**
     * Pixel height of each row. Null until computeExtents or createWithRows fills it, which is why
     * getRowCount checks for null.
     */
    private int[] rowExtents;
    /**
     * Annotation indices in drawing order: by row, then by descending start within a row.
     */
    private int[] sortedOrder;
    /**
     * Upper limit on how far canPlace narrows each end of an annotation's span before testing it
     * against a row.
     */
    private int maxGap;
    private boolean reversed;
    private boolean capSpacing;
    private boolean packed;
    /**
     * Wrap length used by the packed branch of canPlace to unwrap and split coordinates; the
     * wrapping loops only run when it is positive.
     */
    private int period;
    private final boolean hasPadding;
    private final int padding;
    private int[] rowOffsets;
    private int[] rowPadding;
    /**
     * Set by computeRowCount as highest row plus one; stays 0 when layout returns before placing
     * anything.
     */
    private int rowCount;
    private int totalSize;
    private boolean circular;
    private AnnotationPosition trackId;
    private boolean empty;
    /**
     * Copied from layout's includePrimersTrack argument. When true, row 0 is reserved for
     * "Excluded Region" annotations and every other row is shifted down by one.
     */
    private boolean includeExcluded = false;
    
    /**
     * Set by updateOverflow when a linkable annotation ends up in row 0; hasRenderableRows then
     * returns false.
     */
    private boolean overflowing = false;
    /**
     * Pixel budget that computeExtents divides among the rows when capSpacing is on.
     */
    private static final int MAX_TRACK_SPAN = 50;
    private int trackIndex;
    private int gap;
    
    /**
     * Holds 0 and is used throughout both as the first row index and as a plain zero.
     */
    public static final int NO_ROW = 0;

    /**
     * Shared instance whose empty flag makes layout and computeExtents return at once.
     */
    public static AnnotationLayout EMPTY = createEmpty(-1);
    public static List<AnnotationLayout> EMPTY_LIST = Collections.singletonList(EMPTY);
    public static List<AnnotationRenderable> EMPTY_RENDERERS = Collections.singletonList(EMPTY);

    /**
     * Passes trackIndex as the trackId part of the AnnotationPosition and sets the empty flag, so
     * the result is never laid out.
     */
    public static AnnotationLayout createEmpty(int trackIndex) {
        return new AnnotationLayout(Integer.MIN_VALUE, trackIndex, new SequenceAnnotationWrapper[0], false, 0, false,
                true, false, 0, false, true, 0, NO_ROW);
    }
    /**
     * Builds a layout with one row whose extent and total size are start1. Every slot of
     * rowOfAnnotation points at that row; the row and sort arrays hold two entries when
     * blankRowCount is 2 and one otherwise. The annotation slots are left null for create to fill.
     */
    public static AnnotationLayout createWithRows(int start1, int blankRowCount) {
        AnnotationLayout fake = new AnnotationLayout(Integer.MIN_VALUE, -1, new SequenceAnnotationWrapper[0], false, 0, false,
                true, false, 0, false, true, start1, NO_ROW);

        fake.totalSize = start1 + NO_ROW;
        fake.rowExtents = new int[]{fake.totalSize};
        fake.rowOfAnnotation = blankRowCount == 2 ? new int[] {0, 0} : new int[] {0};
        fake.sortedOrder = blankRowCount == 2 ? new int[] {0, 1} : new int[] {0};
        fake.rowOffsets = new int[] {0};
        fake.rowPadding = new int[] {0};
        fake.annotationCount = blankRowCount;
        fake.annotations = new SequenceAnnotationWrapper[blankRowCount];

        return fake;
    }
    /**
     * Copies the list into the blank slots made by createWithRows, keeping the list order.
     */
    public static AnnotationLayout create(int start1, List<SequenceAnnotationWrapper> annotations) {
        AnnotationLayout fake = createWithRows(start1, annotations.size());
        for (int i = 0; i < annotations.size(); ++i) {
            SequenceAnnotationWrapper wrapper = annotations.get(i);
            fake.annotations[i] = wrapper;
        }
        return fake;
    }


    /**
     * Only stores settings and sizes the per-annotation arrays. Row extents, offsets and padding
     * stay unset until layout and computeExtents run, in that order.
     */
    public AnnotationLayout(int projectId, int trackId, SequenceAnnotationWrapper[] annotations,
                            boolean packed, int period,
                            boolean capSpacing, boolean circular, boolean hasPadding, int padding,
                            boolean reversed, boolean empty, int trackIndex,
                            int maxGap) {
        this.packed = packed;
        this.period = period;
        this.capSpacing = capSpacing;
        this.hasPadding = hasPadding;
        this.circular = circular;
        this.padding = padding;
        this.reversed = reversed;
        annotationCount = annotations.length;
        this.annotations = annotations;
        this.maxGap = maxGap;
        this.rowOfAnnotation = new int[annotationCount];
        this.sortedOrder = new int[annotationCount];
        this.empty = empty;
        this.trackId = new AnnotationPosition(projectId, trackId, Integer.MIN_VALUE);
        this.trackIndex = trackIndex;
    }

    public int getAnnotationCount() {
        return annotationCount;
    }
    
    public int getTotalSize() {
        return totalSize;
    }
    
    /**
     * Valid only after computeExtents has built rowExtents.
     */
    public int getRowExtent(int rowIndex) {
        return rowExtents[rowIndex];
    }

    public int getRowOffset(int rowIndex) {
        return rowOffsets[rowIndex];
    }

    @Override
    public int getLength2() {
        return getTotalSize();
    }

    /**
     * Returns the absolute position of an annotation relative to the top of the sequence view's annotation area.
     * @param annotationIndex the index of the annotation relative to all others
     * @param includePadding if true, then any extra space between rows will be included in the calculated position.
     * This is nice for putting labels that should appear to belong to a particular row of annotations.
     * @return the distance in pixels from the top of the annotation area to the center of the row this annotation is in
     */
    public int getAnnotationPosition(int annotationIndex, boolean includePadding) {
        // The bound comes from the row-lookup array, so an out-of-range index reports the track,
        // the empty flag and the count instead of failing inside the array access.
        if (annotationIndex < 0 || annotationIndex >= rowOfAnnotation.length) {
            throw new IndexOutOfBoundsException("annotationIndex=" + annotationIndex + " but expected in range 0->" + (rowOfAnnotation.length - 1) + " trackIdentifier=" + trackId + " isFakeOrEmptyLayouter=" + empty + " annotationCount=" + annotationCount);
        }
        return getRowPosition(rowOfAnnotation[annotationIndex], includePadding);
    }

    /**
     * Returns the absolute position of a row relative to the top of the sequence view's annotation area.
     * @param rowIndex the row index within this layouter
     * @param includePadding  if true, then any extra space between rows will be included in the calculated position.
     * This is nice for putting labels that should appear to belong to a particular row of annotations.
     * @return the distance in pixels from the top of the annotation area to the center of the row
     */
    public int getRowPosition(int rowIndex, boolean includePadding) {
        // The row's top offset plus half its height, plus its padding when asked for, plus one
        // pixel when the track id's track index is non-negative. Example: offset 10, extent 7,
        // padding 5 with padding included gives 10 + 3 + 5 = 18, or 19 for a non-negative track
        // index.
        return rowOffsets[rowIndex] + rowExtents[rowIndex] / 2 + (includePadding ? rowPadding[rowIndex] : NO_ROW) + (getTrackId().getTrackIndex() >= NO_ROW ? 1 : NO_ROW);
    }
    
    /**
     * Looks up the row first, so every annotation in a row reports that row's full height.
     */
    public int getAnnotationExtent(int annotationIndex) {
        int row = rowOfAnnotation[annotationIndex];
        return rowExtents[row];
    }
    
    public int getRowIndex(int annotationIndex) {
        return rowOfAnnotation[annotationIndex];
    }
    
    public SequenceAnnotationWrapper getAnnotation(int relativeIndex) {
        return annotations[relativeIndex];
    }

    /**
     * The argument is a position in drawing order and the result is the annotation index at that
     * position, not the other way round.
     */
    public int getSortedIndex(int annotationIndex) {
        return sortedOrder[annotationIndex];
    }
    
    public SequenceAnnotationWrapper[] getAnnotations() {
        return annotations;
    }
    
    /**
     * Takes the highest row number plus one, so a layout with no annotations still counts one row.
     */
    private void computeRowCount() {
        int count = annotations.length;
        int rowCount = NO_ROW;
        for(int i = NO_ROW; i < count; i++) {
            rowCount = Math.max(rowCount, rowOfAnnotation[i]);
        }
        this.rowCount = rowCount + 1;
    }

    /**
     * Must run after computeRowCount, because the row flip below depends on rowCount.
     */
    private void computeSortedOrder() {
        int count = annotations.length;
        // Sort the annotations once we know the rowCount of each annotation.
        if(reversed) { // Rather than doing a reverse sort, invert row numbers!
            // Flipping by rowCount - 1 - row reverses the row order in place. With three rows, row
            // 0 becomes 2 and row 2 becomes 0, so the sort below needs no reverse case.
            for(int i = 0; i < count; i++) {
                rowOfAnnotation[i] = rowCount - 1 - rowOfAnnotation[i];
            }
        }

        IndexList rowSorter = new IndexList(sortedOrder.length);
        for(int i = 0; i < sortedOrder.length; i++) {
            rowSorter.add(i);
        }
        // Sorts by row ascending, and within a row by getMinimumIndex2 descending, since the
        // second annotation's start is subtracted from the first's.
        rowSorter.sort((a1, a2) -> {
            int rowDiff = rowOfAnnotation[a1] - rowOfAnnotation[a2];
            
            if(rowDiff != 0) {
                return rowDiff;
            }
            SequenceAnnotationWrapper aw1 = annotations[a1];
            return annotations[a2].getMinimumIndex2() - aw1.getMinimumIndex2();
        });
        for(int i = 0; i < rowSorter.size(); i++) {
            int index = rowSorter.get(i);
            sortedOrder[i] = index;
        }
    }

    /**
     * Needs layout to have run, since rowCount sizes the arrays. Row heights come from each
     * interval's painter, padding is added for annotations with extensions, and rows are then
     * stacked into offsets and a total size.
     */
    public void computeExtents(double sf, int labelOffset, boolean includeRowPadding, int lineWidth) {
        if (empty) {
            return;
        }
        // With no annotations and no reserved excluded row, the height is zero and the row arrays
        // are left as they were.
        if (annotationCount == NO_ROW && !includeExcluded) {
            totalSize = 0;
            return;
        }
        // Rebuilt on every call, so a change of scale, label offset or line width gives fresh
        // heights.
        rowExtents = new int[rowCount];
        rowOffsets = new int[rowCount];
        if (includeExcluded) {
            // The reserved excluded-region row starts at least labelOffset tall even if it holds
            // nothing.
            rowExtents[0] = labelOffset;
        }
        rowPadding = new int[rowCount];
        Arrays.fill(rowPadding, 0);
        for(int i = 0; i < annotationCount; i++) {
            int row = rowOfAnnotation[i];
            SequenceAnnotationWrapper annot = annotations[i];
            AnnotationPainter painter = annot.getRenderStyle();
            int numIntervals = annot.getNumberOfIntervals();
            // Extra spacing of 5 pixels, plus the renderer's label size when the extension carries
            // a sequence. The largest such value in a row wins.
            if (includeRowPadding && annot.hasExtension()) {
                int padding = 5;
                if (annot.hasExtensionSequence()) {
                    padding += SequenceCanvasAnnotationRenderer.LabelKey();
                }
                rowPadding[row] = Math.max(padding, rowPadding[row]);
            }
            for(int ii = NO_ROW; ii < numIntervals; ii++) {
                SequenceAnnotationInterval interval = annot.getInterval(ii);
                // A row's height is the tallest height any painter asks for over all intervals of
                // all annotations in it. Text rendering counts for this only on circular tracks
                // whose annotation has a visible type.
                int y = painter.computeRowHeight(circular && painter.isTextRendered() && annot.hasVisibleType(), lineWidth, sf, labelOffset, interval, trackIndex);
                rowExtents[row] = Math.max(rowExtents[row], y);
            }
        }
        // Integer division then clamped to 1..4 when capSpacing is on. Examples: 20 rows gives
        // 50/20 = 2; 5 rows gives 10, clamped to 4; 60 rows gives 0, raised to 1. Without
        // capSpacing there is no cap.
        int maxSpan = MAX_TRACK_SPAN / rowCount;
        if(!capSpacing) {
            maxSpan = Integer.MAX_VALUE;
        }
        else {
            if(maxSpan < 1) {
                maxSpan = 1;
            }
            if(maxSpan > 4) {
                maxSpan = 4;
            }
        }
        totalSize = NO_ROW;
        // Each row's offset is the running total before it. Uncapped rows add their height plus
        // one pixel when non-empty, then their padding. Capped rows add at most maxSpan and ignore
        // padding, except the last row, which adds its full height.
        for(int i = NO_ROW; i < rowCount; i++) {
            rowOffsets[i] = totalSize;
            if(!capSpacing) {
                if(rowExtents[i] > 0) {
                    totalSize += rowExtents[i] + 1;
                }
                totalSize += rowPadding[i];
            }
            else {
                // Example with capSpacing and three 10-pixel rows: maxSpan is 4, so the offsets
                // are 0, 4 and 8 and the total is 4 + 4 + 10 = 18.
                if(i == rowCount - 1) {
                    totalSize += rowExtents[i];
                }
                else {
                    totalSize += Math.min(rowExtents[i], maxSpan);
                }
            }
        }
        // A fixed gap of one pixel per unit of padding is added below all rows.
        if (hasPadding) {
            gap = 1;
            totalSize += gap * padding;
        }
    }

    public int getGap() {
        return gap;
    }

    /**
     * Maps each lower-cased annotation type to the lower-cased list of all types in its group.
     * Members of one group share the same list object.
     */
    private static Map<String, List<String>> groupMembers = new HashMap<>();
    static {
        List<SequenceAnnotationGroup> groups = new ArrayList<>(SequenceAnnotationGroup.getAnnotationGroups());
        groups.add(new SequenceAnnotationGroup("", new String[] {"exon", "intron"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"FR", "CDR"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"MIXCR-FR", "MIXCR-CDR"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"IGBLAST-FR", "IGBLAST-CDR"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"Geneious-FR", "Geneious-CDR"}));
        // Adds the platform's groups plus five local type pairs. If a type appears in more than
        // one group, the group added later replaces the earlier entry.
        for(SequenceAnnotationGroup group : groups) {
            List<String> list = new ArrayList<>();
            for(String type : group.getAnnotationTypes()) {
                list.add(type.toLowerCase());
            }
            for(String type : group.getAnnotationTypes()) {
                groupMembers.put(type.toLowerCase(), list);
            }
        }
    }
    /**
     * Lower-cased so it can be compared with the lower-cased type names built in collectTypes and
     * used by assignRows.
     */
    private static final String EXCLUDED_REGION_TYPE = "Excluded Region".toLowerCase();

    /**
     * Returns null when the type belongs to no group.
     */
    private static List<String> getGroupMembers(String type) {
        type = type.toLowerCase();
        return groupMembers.get(type.toLowerCase());
    }


    public AnnotationPosition getTrackId() {
        return trackId;
    }

    /**
     * Statistics for one annotation type. The merged fields add in the statistics of the other
     * types in the same group so that grouped types rank together in assignRows.
     */
    private static class TypeStats {
        int count;
        long totalLength;
        boolean hasLinkers;
        int mergedCount; //store the counts for the merged types
        long mergedLength; // store the lengths for the merged types
        double averageLength;
        boolean mergedHasLinkers; // store whether the merged types have linkers

        @Override
        public String toString() {
            return "CountAndHasLinkers{" +
                    "count=" + count +
                    ", totalLength=" + totalLength +
                    ", hasLinkers=" + hasLinkers +
                    '}';
        }
    }

    /**
     * This lays out individual rows.
     */
    public void layout(boolean includePrimersTrack) {
        // Empty layouts keep their rows untouched.
        if (empty) {
            return;
        }
        // Recorded before the early return below so computeExtents and getFreeIntervals still
        // reserve row 0 when there are no annotations.
        this.includeExcluded = includePrimersTrack;
        if (annotationCount == NO_ROW && !includePrimersTrack) {
            return;
        }
        // Unpacked tracks may take a shortcut when no two intervals, checked in array order, touch
        // each other.
        boolean verySimpleCase = !packed;

        int previousEnd = Integer.MIN_VALUE;
        if (annotationCount > 10000) {
            Logs.fine("layout " + annotationCount + " annotations");
        }
        // The first interval uses the extension when there is one. Each interval must start beyond
        // the previous end plus one. Example: [1,10] then [11,20] fails, since 11 <= 11, while
        // [12,20] passes. One failure sends the whole track through full placement.
        for (int i = 0; i < annotationCount && verySimpleCase; ++i) {
            SequenceAnnotationWrapper annot = annotations[i];
            String extension = annot.getExtension();
            int count = annot.getNumberOfIntervals();
            for (int ii = NO_ROW; ii < count; ++ii) {
                SequenceAnnotationInterval interval = (ii == 0 && extension != null) ? annot.getIntervalOrExtension(0) : annot.getInterval(ii);
                if (interval.getMinimumIndex() <= previousEnd) {
                    verySimpleCase = false;
                    break;
                }
                previousEnd = interval.getMaximumIndex() + 1;
            }
        }
        // Every annotation shares row 0.
        if (verySimpleCase) {
            for (int i = 0; i < annotationCount; ++i) {
                rowOfAnnotation[i] = NO_ROW;
            }
        }
        else {
            // Maps each exact type name to its lower-case form and holds statistics keyed by both
            // forms. collectTypes fills them and assignRows reads them.
            HashMap<String, String> typeNames = new HashMap<>();
            HashMap<String, TypeStats> statsByTypeName = new HashMap<>();
            List<String> sortedTypesToPlace = collectTypes(typeNames, statsByTypeName);
            assignRows(typeNames, statsByTypeName, sortedTypesToPlace);
        }

        // An exact "Excluded Region" type takes row 0 and every other annotation moves down one
        // row.
        if (includePrimersTrack) {
            for (int i = NO_ROW; i < annotationCount; ++i) {
                if ("Excluded Region".equals(annotations[i].getType())) {
                    rowOfAnnotation[i] = NO_ROW;
                }
                else {
                    rowOfAnnotation[i]++;
                }
            }
        }

        // This order matters: rowCount is needed by the reversal in computeSortedOrder, and
        // updateOverflow tests row 0 before any reversal moves it.
        computeRowCount();
        updateOverflow();
        computeSortedOrder();
    }

    /**
     * Returns the distinct lower-cased types in the order they are first seen, with their
     * statistics filled in and merged across groups.
     */
    private List<String> collectTypes(Map<String, String> typeNames, Map<String, TypeStats> statsByTypeName) {
        // Insertion-ordered so the first-seen order survives into the sort in assignRows.
        Set<String> typeSet = new LinkedHashSet<>();
        for (int i = NO_ROW; i < annotationCount; ++i) {
            SequenceAnnotationWrapper annot = annotations[i];
            String type = annot.getType();
            // The same TypeStats is stored under both the exact and the lower-cased name, so "CDS"
            // and "cds" add to one entry and the type set gets only one lower-case key.
            TypeStats stats = statsByTypeName.get(type);
            if (stats == null) {
                String typeLower = type.toLowerCase();
                stats = statsByTypeName.get(typeLower);
                if (stats == null) {
                    typeSet.add(typeLower);
                    stats = new TypeStats();
                }
                statsByTypeName.put(type, stats);
                statsByTypeName.put(typeLower, stats);
            }
            // Every annotation's exact type is recorded here, which assignRows and placeRows rely
            // on when they turn types back into lower case.
            if (typeNames.get(type) == null) {
                typeNames.put(type, type.toLowerCase());
            }
            // Assigned rather than summed: the count is whatever the annotation's type object
            // reports, so the last annotation of a type decides it.
            stats.count = annot.getAnnotationType().count;
            // Total length adds up the lengths of all intervals of every annotation of the type.
            for (int ii = NO_ROW; ii < annot.getNumberOfIntervals(); ++ii) {
                SequenceAnnotationInterval interval = annot.getInterval(ii);
                stats.totalLength += interval.getLength();
            }
            if (!stats.hasLinkers && isLinkable(annot)) {
                stats.hasLinkers = true;
            }
        }

        // Merged values start from the type's own numbers and add those of every other group
        // member that has annotations here.
        List<String> sortedTypesToPlace = new ArrayList<>(typeSet);
        for (String typeLower : sortedTypesToPlace) {
            TypeStats stats = statsByTypeName.get(typeLower);

            stats.mergedCount = stats.count;
            stats.mergedLength = stats.totalLength; // Default to this type's values.
            stats.mergedHasLinkers = stats.hasLinkers;
            // Returns null when the type belongs to no group, which leaves the merged values equal
            // to the type's own.
            List<String> groupMembers = getGroupMembers(typeLower);   // Find types in the same group.
            if (groupMembers != null) {
                for (String groupMember : groupMembers) {  // For each type in the group, integrate the stats.
                    if (groupMember.equals(typeLower)) {
                        continue;
                    }
                    TypeStats groupStats = statsByTypeName.get(groupMember);
                    if (groupStats != null) { // Sometimes a group will have zero annotations.
                        stats.mergedCount += groupStats.count;
                        stats.mergedLength += groupStats.totalLength;
                        stats.mergedHasLinkers |= groupStats.hasLinkers;
                    }
                }
            }
            // Example: exon with count 4 and length 400 grouped with intron with count 2 and
            // length 600 gives both types merged count 6, merged length 1000 and average length
            // about 166.7. A merged count of zero gives 0 instead of dividing.
            stats.averageLength = stats.mergedCount > 0 ? (double) stats.mergedLength / (double) stats.mergedCount : 0.0;
        }
        return sortedTypesToPlace;
    }

    /**
     * Places each type, together with the types pulled in by display groups or grouping, into the
     * shared row list in ranked order, and writes final row indices into rowOfAnnotation.
     */
    private void assignRows(Map<String, String> typeNames, Map<String, TypeStats> statsByTypeName, List<String> sortedTypesToPlace) {
        // Types without linkers come first, then the larger features.
        GeneralUtilities.sort(sortedTypesToPlace, (t1, t2) -> {
            // Types whose merged group has no linkable annotation sort first. Then larger merged
            // length comes first, then larger average length, and finally a case-insensitive
            // comparison of the names.
            TypeStats stats1 = statsByTypeName.get(t1);
            TypeStats stats2 = statsByTypeName.get(t2);
            if(stats1.mergedHasLinkers != stats2.mergedHasLinkers) {
                return stats1.mergedHasLinkers ? 1 : -1;
            }
            long diff = stats1.mergedLength - stats2.mergedLength;
            if (diff != 0) {
                return diff > 0 ? -1 : 1;
            }
            double dDiff = stats1.averageLength - stats2.averageLength;
            if (dDiff != 0) {
                return (int) -Math.signum(dDiff);
            }
            return t1.compareToIgnoreCase(t2);
        });
        // The shared rows built so far, and the lower-cased types already placed in them.
        List<AnnotationRow> assignedRows = new ArrayList<>();
        Set<String> assignedTypes = new HashSet<>();
        for (String type : sortedTypesToPlace) {
            // Excluded regions are left out here; layout gives them row 0 when the reserved row is
            // used.
            if (EXCLUDED_REGION_TYPE.equals(type)) {
                continue;   // excluded regions get a fixed row.
            }
            if(assignedTypes.contains(type)) {
                continue;
            }
            Set<String> rowTypes = new HashSet<>();
            rowTypes.add(type);
            // This method will also modify the rowTypes parameter to add the grouped types it found.
            List<AnnotationRow> candidateRows = findRowGroup(type, rowTypes);
            // A type that fits in one row may absorb other members of its group that are present
            // and not yet placed, so a pair such as exon and intron can share one row.
            if(candidateRows.size() == 1) {
                AnnotationRow rowA = candidateRows.get(0);
                List<String> groupMembers = getGroupMembers(type);

                List<String> groupMembersToCheck = new ArrayList<>();
                if(groupMembers != null) {
                    for (String groupMemberType : groupMembers) {
                        // Only group members that occur in this track, are still unplaced and were
                        // not already pulled in by display groups are considered.
                        if(!groupMemberType.equalsIgnoreCase(type) && sortedTypesToPlace.contains(groupMemberType) && !assignedTypes.contains(groupMemberType) && !rowTypes.contains(groupMemberType)) {
                            groupMembersToCheck.add(groupMemberType);
                        }
                    }

                }
                if (groupMembersToCheck.size() > NO_ROW) {
                    for (String addOn : groupMembersToCheck) {
                        // Passing null stops display-group expansion, so each add-on's row covers
                        // that type alone. Its annotations are given row 0 of that lone row, which
                        // matches rowA's index.
                        List<AnnotationRow> addOnRows = findRowGroup(addOn, null); // Grouped types are not collected here.
                        if(addOnRows.size() == 1) {
                            AnnotationRow rowB = addOnRows.get(0);
                            // An add-on that clashes with rowA is left unplaced and gets its own
                            // turn later in the loop.
                            if (rowB.overlaps(rowA)) {
                                // We couldn't join them together into one row.
                                continue;
                            }
                            // We're joining them
                            rowTypes.add(addOn);
                            rowA.tryMerge(rowB);
                            assignedTypes.add(addOn);
                        }
                    }
                }
            }
            assignedTypes.add(type);
            assignedTypes.addAll(rowTypes);

            // The first placed type keeps its rows as they are: the indices findRowGroup wrote
            // already start at 0.
            if(assignedRows.size() == 0) { // Fast path for initial assignments
                assignedRows.addAll(candidateRows);
           }
           else if(candidateRows.size() == 1) {
                // A single candidate row goes into the first shared row whose tryMerge succeeds,
                // or is appended when none does.
                AnnotationRow otherRow = candidateRows.get(0);
                int firstAvailableRowIndex = -1;
                for (int i = 0; i < assignedRows.size(); i++) {
                    AnnotationRow currentRow = assignedRows.get(i);
                    if(currentRow.tryMerge(otherRow)) {
                        firstAvailableRowIndex = i;
                        break;
                    }
                }
                if(firstAvailableRowIndex == -1) {
                    firstAvailableRowIndex = assignedRows.size();
                    assignedRows.add(otherRow);
                }
                // Every annotation whose lower-cased type belongs to this placement is moved to
                // the chosen row. collectTypes recorded every annotation's type, so the lookup is
                // expected to find each one.
                for (int i = 0; i < annotationCount; i++) {
                    String annotationType = annotations[i].getType();
                    String annotationTypeLower = typeNames.get(annotationType);
                    if(annotationTypeLower == null) {
                        throw new IllegalStateException("type='" + annotationType + "'");
                    }
                    if(rowTypes.contains(annotationTypeLower)) {
                        rowOfAnnotation[i] = firstAvailableRowIndex;
                    }
                }
           }
            else {
                // Several candidate rows are matched against the shared rows together.
                placeRows(typeNames, assignedRows, rowTypes, candidateRows);
           }
        }
    }

    /**
     * Adds the given group of rows to the existing rows, matching each new row to a compatible existing row
     * or appending it as a new row.
     * @param typeNames lower case type name for each annotation type
     * @param assignedTypes the existing rows
     * @param placedTypes the lower case types whose annotations are being placed
     * @param intervalsA the rows being put somewhere
     */
    private void placeRows(Map<String, String> typeNames, List<AnnotationRow> assignedTypes, Set<String> placedTypes, List<AnnotationRow> intervalsA) {
        // The candidate rows are written to a window of consecutive shared rows starting at the
        // lowest position d where each can be assigned its own slot. Slots past the end of the
        // list count as blank rows.
        int q = intervalsA.size();
        int n = assignedTypes.size();
        boolean[][] constraintMatrix = new boolean[n][q];
        // The slot assignment is only tried for at most five candidate rows; larger sets skip the
        // compatibility matrix entirely.
        boolean solveBipartiteGraphs= q <= 5;

        // The first dimension of this is an existing row, the second a row being placed.
        if(solveBipartiteGraphs) {
            // A cell is true when that shared row and that candidate row do not overlap.
            for (int i = NO_ROW; i < n; i++) {
                AnnotationRow row1 = assignedTypes.get(i);
                // Calculate a matrix of what is allowed
                for (int j = NO_ROW; j < q; j++) {
                    AnnotationRow row2 = intervalsA.get(j);
                    constraintMatrix[i][j] = !row1.overlaps(row2);
                }
            }
        }

        // Without the assignment step the search begins at the end of the list, so every candidate
        // row is appended as a new row.
        int startIndex = solveBipartiteGraphs ? NO_ROW : assignedTypes.size();
        for (int d = startIndex; d <= assignedTypes.size(); d++) {   // index of the first existing row to match against
            int[] matching;
            if (solveBipartiteGraphs) {  // Matching is only done for small numbers of rows.
                boolean[][] blankRowConstraintMatrix = new boolean[q][q];
                for (int i = 0; i < q; i++) {
                    for (int j = 0; j < q; j++) {
                        // Example with 3 shared rows and 2 candidate rows at d = 2: slot 0 uses
                        // shared row 2's compatibility, and slot 1 lies past the end, so it is all
                        // true.
                        blankRowConstraintMatrix[i][j] = i + d >= n ? true : constraintMatrix[d + i][j];
                    }
                }
                // matching[j] names the candidate row put into slot d + j, or the result is null
                // when no full assignment exists for this d.
                matching = AssignmentSolver.solve(blankRowConstraintMatrix);
            }
            else {
                // Each row being placed goes into its own new row.
                matching = new int[q];
                for (int i = NO_ROW; i < q; i++) {
                    matching[i] = i;
                }
            }
            // No matching starting at this row, so try the next one.
            if (matching == null) {
                // When d equals the list size every slot is blank, so a null result there can only
                // come from the solver itself.
                if (d == assignedTypes.size()) {
                    throw new IllegalStateException("We are using all blank rows on this iteration - it should certainly fit!");
                }
                continue;
            }
            // Inverts the matching so a candidate-row index, which is what rowOfAnnotation holds
            // for these annotations, yields its slot offset.
            int[] invertedMatching = new int[matching.length];
            for (int i = NO_ROW; i < matching.length; i++) {
                int rowNo = matching[i];
                invertedMatching[rowNo] = i;
            }
            // Moves each placed annotation from its candidate-row index to its shared-row index d
            // plus the slot offset.
            for (int i = NO_ROW; i < annotationCount; i++) {
                String type = annotations[i].getType();
                String typeLower = typeNames.get(type);
                if(typeLower == null) {
                    throw new IllegalStateException("type='" + type + "'");
                }
                if(placedTypes.contains(typeLower)) {
                    int matchedRow = invertedMatching[rowOfAnnotation[i]];
                    rowOfAnnotation[i] = d + matchedRow;
                }
            }
            // Add constraint rows to assignedTypes.
            for (int j = NO_ROW; j < q; ++j) {
                // Slots beyond the list are appended in order; since d + j grows by one each time,
                // each append lands at exactly index d + j.
                AnnotationRow row2 = intervalsA.get(matching[j]);
                // Slots inside the list merge into the existing row. The compatibility check chose
                // them, so a failure here is treated as an inconsistent state.
                if(d + j >= assignedTypes.size()) {
                    assignedTypes.add(row2);
                }
                else {
                    AnnotationRow row1 = assignedTypes.get(d + j);
                    boolean success = row1.tryMerge(row2);
                    if(!success) {
                        throw new IllegalStateException("We should always be able to add the row");
                    }
                }
            }
            return;
        }
    }


    /**
     * An annotation counts as linkable when it has more than one interval, or when it has a
     * display group and is not a primer bind.
     */
    private boolean isLinkable(SequenceAnnotationWrapper annot) {
        return annot.getNumberOfIntervals() > 1 ||
                (!annot.isPrimerBind() && annot.getDisplayGroup() != null);
    }

    private void updateOverflow() {
        // Cleared first so a repeated layout does not keep the earlier result.
        overflowing = false;
        for(int i = NO_ROW; i < annotationCount; i++) {
            if(rowOfAnnotation[i] == NO_ROW && isLinkable(annotations[i])) {
                overflowing = true;
                return;
            }
        }
    }

    /**
     * Drawable only when some height was computed, nothing linkable sits in row 0, and the track
     * id's track index is -1.
     */
    public boolean hasRenderableRows() {
        return totalSize > NO_ROW
                && !overflowing
                && getTrackId().getTrackIndex() == -1;
    }

    /**
     * True when every interval has the first one's direction and the interval starts run in that
     * direction with at most one step back, allowing a single wrap. No intervals gives false and
     * one interval gives true.
     */
    public static boolean isMonotonic(SequenceAnnotationWrapper annot) {
        int intervalCount = annot.getNumberOfIntervals();
        if(intervalCount < 1) {
            return false;
        }
        SequenceAnnotationInterval.Direction dir = annot.getInterval(NO_ROW).getDirection();
        int positiveCount = NO_ROW;
        int negativeCount = NO_ROW;
        // A step that keeps the start the same counts as forward.
        for (int i = 1; i < intervalCount; i++) {
            SequenceAnnotationInterval interval1 = annot.getInterval(i);
            if(interval1.getDirection() != dir) {
                return false;
            }
            int diff = interval1.getMinimumIndex() - annot.getInterval(i - 1).getMinimumIndex();
            if(diff >= NO_ROW) {
                positiveCount++;
            }
            else {
                negativeCount++;
            }
        }
        // Example: left-to-right starts 900, 950 and 10 give steps of +50 and -890, one backward
        // step, so the annotation is monotonic. A second backward step would make it false.
        if(dir == SequenceAnnotationInterval.Direction.rightToLeft) {
            return positiveCount <= 1;
        }
        else {
            return negativeCount <= 1;
        }
    }

    /**
     * Only the first interval's direction decides; no intervals gives false.
     */
    public static boolean isLeftToRight(SequenceAnnotationWrapper annot) {
        if(annot.getNumberOfIntervals() == NO_ROW) {
            return false;
        }
        return annot.getInterval(NO_ROW).getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * @return if true, we can add the annotation to the given row without it intersecting with another annotation
     */
    private boolean canPlace(AnnotationRow row, SequenceAnnotationWrapper annot, boolean allowNew) {
        // With allowNew true this only tests the row; with false it also reserves the annotation's
        // span in the row. Both modes narrow the span by up to maxGap at each end, so neighbours
        // whose ends overlap slightly can still share a row.
        int intervalCount = annot.getNumberOfIntervals();
        // An annotation without intervals fits any row and reserves nothing.
        if(intervalCount == NO_ROW) {
            return true;
        }
        String extension = annot.getExtension();
        // Packed mode reduces the annotation to one unwrapped span inside the first period, split
        // in two if it crosses the period end.
        if(packed) {
            SequenceAnnotationInterval interval = annot.getIntervalOrExtension(NO_ROW);
            List<SequenceAnnotationInterval> splitIntervals = new ArrayList<>();

            // Only monotonic annotations are unwrapped; otherwise the intervals keep their raw
            // coordinates.
            boolean monotonic = isMonotonic(annot);
            int minPos;
            int maxPos;
            if (isLeftToRight(annot)) {
                // Starts from the first interval, or its extension, and shifts later intervals up
                // by the period while they start before the previous one. Example with period 1000
                // and intervals [900,980] then [20,60]: the second becomes [1020,1060], so the
                // span is 900 to 1060.
                minPos = Math.min(interval.getMinimumIndex(), interval.getMaximumIndex());
                maxPos = minPos;
                int previousMin = minPos;
                for (int i = NO_ROW; i < intervalCount; i++) {
                    SequenceAnnotationInterval interval1 = annot.getInterval(i);
                    int min = Math.min(interval1.getMaximumIndex(), interval1.getMinimumIndex());
                    int max = Math.max(interval1.getMaximumIndex(), interval1.getMinimumIndex());
                    // Normalize the coordinates so they are unwrapped.
                    while (monotonic && min < previousMin && period > NO_ROW) {
                        min += period;
                        max += period;
                    }
                    maxPos = Math.max(maxPos, max);
                    previousMin = min;
                }
            }
            else {
                // Mirror of the left-to-right case: later intervals are shifted down by the period
                // while they end past the previous one, and the lowest start is kept.
                maxPos = Math.max(interval.getMinimumIndex(), interval.getMaximumIndex());
                minPos = maxPos;
                int previousMax = maxPos;
                for (int i = NO_ROW; i < intervalCount; i++) {
                    SequenceAnnotationInterval interval1 = (i <= NO_ROW && extension != null) ? interval : annot.getInterval(i);
                    int min = Math.min(interval1.getMaximumIndex(), interval1.getMinimumIndex());
                    int max = Math.max(interval1.getMaximumIndex(), interval1.getMinimumIndex());
                    // Normalize the coordinates so they are unwrapped.
                    while (monotonic && max > previousMax && period > NO_ROW) {
                        max -= period;
                        min -= period;
                    }
                    minPos = Math.min(minPos, min);
                    previousMax = max;
                }
            }
            // Adjust the annotation to be within the first period.
            while (minPos < 1 && period > NO_ROW) {
                // Brings the span start into 1..period while keeping its length.
                minPos += period;
                maxPos += period;
            }
            while (minPos > period && period > NO_ROW) {
                minPos -= period;
                maxPos -= period;
            }
            // A span as long as the period or longer fills the whole period as a single interval.
            if(maxPos - minPos + 1 >= period) {
                // If the annotation covers the whole period then just use a single interval.
                splitIntervals.add(new SequenceAnnotationInterval(1, period) );
            }
            else {
                // Narrows each end by the smaller of maxGap and half the span. Example: span 900
                // to 1060 with maxGap 10 becomes 910 to 1050.
                int gap = Math.min(maxGap, (maxPos - minPos) >> 1);
                maxPos -= gap;
                minPos += gap;

                // A span crossing the period end is split. Continuing the example with maxGap 0
                // and period 1000, 900 to 1060 becomes [900,1000] and [1,60].
                if(maxPos > period) {
                    splitIntervals.add(new SequenceAnnotationInterval(minPos, period));
                    splitIntervals.add(new SequenceAnnotationInterval(1, maxPos - period));
                }
                else {
                    splitIntervals.add(new SequenceAnnotationInterval(minPos, maxPos));
                }
            }
            for(SequenceAnnotationInterval interval1 : splitIntervals) {
                if(row.intersects(interval1.getMinimumIndex(), interval1.getMaximumIndex())) {
                    return false;
                }
            }

            // Test mode stops here, before anything is added to the row.
            if(allowNew) {
                return true;
            }

            // Intersection was already ruled out above, so a failed add means the row's state
            // disagrees with its own check.
            int count = splitIntervals.size();
            for(int i = NO_ROW; i < count; i++) {
                SequenceAnnotationInterval interval1 = splitIntervals.get(i);
                if (!row.tryAdd(interval1.getMinimumIndex(), interval1.getMaximumIndex())) {
                    throw new IllegalStateException();
                }
            }
            return true;
        }
        // Unpacked mode uses one bounding span over all intervals, with the extension in place of
        // the first interval when present.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for(int i = NO_ROW; i < intervalCount; i++) {
            SequenceAnnotationInterval interval = (extension != null && i <= NO_ROW) ? annot.getIntervalOrExtension(0) : annot.getInterval(i);
            int min1 = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
            int max1 = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
            if(min1 < min) {
                min = min1;
            }
            if(max1 > max) {
                max = max1;
            }
        }
        // Same narrowing as the packed case: both ends move in by the smaller of the field maxGap
        // and half the span.
        int gap = Math.min(maxGap, (max - min) >> 1);
        int mimGap = gap;
        int maxGap = gap;

        max -= maxGap;
        min += mimGap;

        // In add mode the row's tryAdd result is returned directly.
        if(allowNew) {
            return !row.intersects(min, max);
        }
        else {
            return row.tryAdd(min, max);
        }
    }


    /**
     * Orders annotation indices by ascending getMinimumIndex2.
     */
    private IndexComparators.IndexComparator minimumIndexComparator = (i1, i2) -> annotations[i1].getMinimumIndex2() - annotations[i2].getMinimumIndex2();
    /**
     * Builds a private list of rows for one type, writes each annotation's index in that list into
     * rowOfAnnotation, and orders the rows by capacity. When placedTypes is given, types sharing a
     * display group with this type are pulled in and added to it.
     */
    private List<AnnotationRow> findRowGroup(String type, Set<String> placedTypes) {
        Set<String> candidateGroups = null;
        IndexList candidateAnnotations = new IndexList();
        // Collects this type's annotations, compared without case, and the set of display groups
        // they use.
        for(int i = 0; i < annotations.length; i++) {
            SequenceAnnotationWrapper annot = annotations[i];
            if(type.equalsIgnoreCase(annot.getType())) {
                String group = annot.getDisplayGroup();
                if(group != null) {
                    if(candidateGroups == null) {
                        candidateGroups = new LinkedHashSet<>();
                    }
                    candidateGroups.add(group);
                }
                candidateAnnotations.add(i);
            }
        }
        boolean defaultSort;
        // Display groups are only followed when the caller passes a set to receive the pulled-in
        // types.
        if(candidateGroups != null && placedTypes != null) {
            Set<String> typesInGroups = new LinkedHashSet<>();
            for(SequenceAnnotationWrapper annotationWrapper: annotations) {
                if(!type.equalsIgnoreCase(annotationWrapper.getType())) {
                    String group = annotationWrapper.getDisplayGroup();
                    if(group != null) {
                        if(candidateGroups.contains(group)){
                            typesInGroups.add(annotationWrapper.getType().toLowerCase());
                        }
                    }
                }
            }
            // Annotations of other types in the same display groups join the candidates, and their
            // lower-cased types are reported back to the caller.
            if(!typesInGroups.isEmpty()) {
                for(int i = 0; i < annotations.length; i++) {
                    String annotType = annotations[i].getType().toLowerCase();
                    if(!type.equalsIgnoreCase(annotType) && typesInGroups.contains(annotType)) {
                        candidateAnnotations.add(i);
                    }
                }
                placedTypes.addAll(typesInGroups);
            }
            // Candidates are sorted so each display group forms one contiguous run: ungrouped
            // first, then by group name, then by the name of the platform group of each type, with
            // types outside any group last.
            defaultSort = false;
            candidateAnnotations.sort((a1, a2) -> {
                SequenceAnnotationWrapper annot1 = annotations[a1];
                SequenceAnnotationWrapper annot2 = annotations[a2];
                String group1 = annot1.getDisplayGroup();
                String group2 = annot2.getDisplayGroup();

                if (group1 == null && group2 == null) return 0;
                if (group1 == null) {
                    return -1;
                }
                if (group2 == null) {
                    return 1;
                }

                int groupDiff = group1.compareTo(group2);
                if (groupDiff != 0) return groupDiff;

                // Groups are equal and non-null

                // Types are the same.
                if (annot1.getType().equals(annot2.getType())) return 0;

                SequenceAnnotationGroup type1 = SequenceAnnotationGroup.getAnnotationGroup(annot1.getType());
                SequenceAnnotationGroup type2 = SequenceAnnotationGroup.getAnnotationGroup(annot2.getType());
                if (type1 == type2) return 0;
                if (type1 == null) return 1;
                if (type2 == null) return -1;

                return type1.getGroupName().compareTo(type2.getGroupName());
            });
        }
        else {
            // Without display-group expansion, unpacked tracks sort by start; packed tracks keep
            // the array order.
            defaultSort = !packed;
        }

        if(defaultSort) {
            // When packed, the annotations are not sorted by starting coordinate.
            candidateAnnotations.sort(minimumIndexComparator);
        }

        // Walks the candidates, collecting each run of consecutive annotations with the same
        // display group and placing it as a unit, while ungrouped annotations are placed one by
        // one.
        ArrayList<AnnotationRow> rows = new ArrayList<>();
        String currentGroup = null;
        int groupStart = NO_ROW;
        for(int i = NO_ROW; i < candidateAnnotations.size(); i++) {
            int index = candidateAnnotations.get(i);
            SequenceAnnotationWrapper annot = annotations[index];
            String displayGroup = annot.getDisplayGroup();
            // A run ends at the first annotation from a different or null group; the run is placed
            // before that annotation is handled.
            if(currentGroup != null) {
                if (currentGroup.equals(displayGroup)) {
                    continue;
                }
                else {
                    int[] group1 = candidateAnnotations.toArray(groupStart, i);
                    placeGroup(rows, group1, defaultSort);
                    currentGroup = null;
                }
            }
            // A grouped annotation opens a new run, remembered from its position.
            if(displayGroup != null) {
                groupStart = i;
                currentGroup = displayGroup;
            }
            else {
                placeAnnotation(rows, index, defaultSort);
            }
        }
        // A run still open at the end is placed here.
        if(currentGroup != null) {
            int[] group2 = candidateAnnotations.toArray(groupStart, candidateAnnotations.size());
            placeGroup(rows, group2, defaultSort);
        }

        // Reorders the rows and remaps the row indices written above to match.
        sortRows(candidateAnnotations, rows);
        return rows;
    }

    /**
     * Orders rows by descending capacity, keeping the original order on ties, then rewrites the
     * row index of every candidate annotation to the new positions.
     */
    private void sortRows(IndexList candidateAnnotations, List<AnnotationRow> rows) {
        // Sort rows by capacity
        List<IndexedAnnotationRow> sorter = new ArrayList<>();
        for(int j = NO_ROW; j < rows.size(); j++) {
            AnnotationRow row = rows.get(j);
            sorter.add(new IndexedAnnotationRow(j, row));
        }
        sorter.sort(rowComparator);
        // Example: capacities 5, 9 and 7 give the new order old 1, old 2, old 0, so the inverted
        // list maps old 0 to 2, old 1 to 0 and old 2 to 1.
        int[] invertedIndexList = new int[rows.size()];
        for(int j = NO_ROW; j < sorter.size(); j++) {
            IndexedAnnotationRow indexedRow = sorter.get(j);
            invertedIndexList[indexedRow.index] = j;
            rows.set(j, indexedRow.row);
        }

        // Modify references in the annotations
        for(int i = NO_ROW; i < candidateAnnotations.size(); i++) {
            int index = candidateAnnotations.get(i);
            rowOfAnnotation[index] = invertedIndexList[rowOfAnnotation[index]];
        }
    }

    /**
     * Pairs a row with its position before sorting so sortRows can invert the permutation.
     */
    private static class IndexedAnnotationRow {
        int index;
        AnnotationRow row;

        public IndexedAnnotationRow(int index, AnnotationRow row) {
            this.index = index;
            this.row = row;
        }
    }
    /**
     * Larger capacity first; equal capacity falls back to the original index, which keeps the
     * order stable.
     */
    private Comparator<IndexedAnnotationRow> rowComparator = (r1, r2) -> {
        int capComparison = -Long.compare(r1.row.getCapacity(), r2.row.getCapacity());

        if(capComparison == NO_ROW) {
            return r1.index - r2.index;
        }
        else {
            return capComparison;
        }
    };

    /**
     * Places a display-group run in one row when possible, so linked parts stay together;
     * otherwise it falls back to placing each member on its own.
     */
    private void placeGroup(List<AnnotationRow> rows, int[] group, boolean sorted) {
        // Adding the run to a scratch row checks the members against each other; one clash means
        // they can never share a row.
        AnnotationRow emptyRow = new AnnotationRow();
        boolean possible = true;
        for(int index : group) {
            if(!canPlace(emptyRow, annotations[index], false)) {
                possible = false;
                break;
            }
        }
        if(!possible) {
            for(int index : group) {
                placeAnnotation(rows, index, sorted);
            }
            return;
        }

        // Scans rows from the top, appending an empty row at the end; since the run fits an empty
        // row, that append ends the search.
        for(int i = NO_ROW; i <= rows.size(); i++) {
            if(i == rows.size()) {
                rows.add(new AnnotationRow());
            }
            AnnotationRow row = rows.get(i);
            boolean allMatch = true;
            for(int index : group) {
                // Test-only checks per member against this row; clashes among the members
                // themselves were ruled out by the scratch row.
                if(!canPlace(row, annotations[index], true)) {
                    allMatch = false;
                    break;
                }
            }
            // Adds every member for real and gives them all this row index.
            if(allMatch) {
                for(int index : group) {
                    if(!canPlace(row, annotations[index], false)) {
                        throw new IllegalStateException("It worked when we tested adding it above");
                    }
                    rowOfAnnotation[index] = i;
                }
                return;
            }
            if(i == rows.size()) {
                throw new IllegalStateException("we should have added it to the new empty row!");
            }
        }
    }
    /**
     * First-fit: the annotation goes into the lowest row that accepts it, and a new row is
     * appended when none does.
     */
    private void placeAnnotation(List<AnnotationRow> rows, int index, boolean sorted) {
        for(int i = NO_ROW; i <= rows.size(); i++) {
            if(i == rows.size()) {
                // The new row's flag is true only when the candidates were sorted by start and
                // this is the eleventh row or later.
                rows.add(new AnnotationRow(sorted && i >= 10));
            }
            if(canPlace(rows.get(i), annotations[index], false)) {
                rowOfAnnotation[index] = i;
                break;
            }
            if(i == rows.size()) {
                throw new IllegalStateException("we should have added it to the new empty row!");
            }

        }
    }

    public int getRowSpan(int rowOfAnnotation) {
        return rowExtents[rowOfAnnotation];
    }

    /**
     * Counts the rows that computeExtents sized, and 0 before it has run.
     */
    public int getRowCount() {
        return rowExtents != null ? rowExtents.length : NO_ROW;
    }

    /**
     * For each row, returns the gaps between the annotations in it, from Integer.MIN_VALUE up to
     * the first one and from the last one up to Integer.MAX_VALUE.
     */
    public List<List<Interval>> getFreeIntervals() {
        List<List<Interval>> intervalsByRow = new ArrayList<>();
        for(int i = NO_ROW; i < getRowCount(); i++) {
            intervalsByRow.add(new ArrayList<>());
        }
        for(int annotationIndex = NO_ROW; annotationIndex < annotations.length; annotationIndex++) {
            SequenceAnnotationWrapper annot = annotations[annotationIndex];
            int rowIndex = getRowIndex(annotationIndex);
            Interval interval;
            // An annotation's occupied interval is its extension interval when it has one, else
            // getMinimumIndex2 minus one up to getMaximumIndex.
            if(annot.hasExtension()) {
                interval = annot.getIntervalOrExtension(NO_ROW).asInterval();
            }
            else {
                interval = new Interval(annot.getMinimumIndex2() - 1, annot.getMaximumIndex());
            }
            intervalsByRow.get(rowIndex).add(interval);
        }
        List<List<Interval>> freeIntervalsByRow = new ArrayList<>();
        for(int row = NO_ROW; row < getRowCount(); row++) {
            List<Interval> freeIntervals = new ArrayList<>();
            // The reserved excluded-region row gets an empty list, so nothing is offered there.
            if(row == NO_ROW && includeExcluded) {
                freeIntervalsByRow.add(freeIntervals);
            }
            else {
                List<Interval> intervals = intervalsByRow.get(row);
                GeneralUtilities.sort(intervals, Comparator.comparingInt(Interval::getMin));
                // Walks the intervals by start; a gap is recorded only when the next start lies
                // beyond the previous interval's exclusive end, so touching intervals leave no gap
                // between them.
                int nextStart = Integer.MIN_VALUE;
                for (Interval interval : intervals) {
                    int nextEnd = interval.getMin();
                    if (nextEnd > nextStart) {
                        freeIntervals.add(new Interval(nextStart, nextEnd));
                    }
                    nextStart = interval.getMaxExclusive();
                }
                // The space after the last interval, or the whole line for an empty row, is always
                // free.
                freeIntervals.add(new Interval(nextStart, Integer.MAX_VALUE));
                freeIntervalsByRow.add(freeIntervals);
            }
        }
        return freeIntervalsByRow;
    }

    /**
     * Leaves out the reserved excluded-region row when there is one.
     */
    public int getVisibleRowCount() {
        if(includeExcluded) {
            return getRowCount() - 1;
        }
        return getRowCount();
    }


    /**
     * Linear search comparing each annotation's getAnnotationIndex; -1 when none matches.
     */
    public int findIndexByPosition(int pos) {
        int len = annotations.length;
        for(int i = 0; i < len; i++) {
            if(annotations[i].getAnnotationIndex() == pos) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the total heights of the layouts in list order; an empty list gives 0.
     */
    public static int sumSizes(List<AnnotationLayout> layouters) {
        int count = layouters.size();
        int total = NO_ROW;
        for(int i = NO_ROW; i < count; i++) {
            total += layouters.get(i).getTotalSize();
        }
        return total;
    }

    /**
     * The annotation's track index must equal this layout's. For track -1 its wasSelected value
     * must also equal visible.
     */
    public boolean matchesTrack(SequenceAnnotationWrapper annot, boolean visible) {
        int index1 = getTrackId().getTrackIndex();
        if(index1 != annot.getTrackIndex()) {
            return false;
        }
        if(index1 == -1) {
            if(annot.wasSelected() != visible) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sortable key for a track index and direction. Every ascending key sorts before every
     * descending key, and within each direction keys follow the index.
     */
    public static class TrackKey implements Comparable {
        private int index;
        private boolean ascending;

        /**
         * Shared instances for indices 0 to 99 in each direction, so of() allocates only outside
         * that range.
         */
        private static TrackKey[] cachedAscending = new TrackKey[100];
        private static TrackKey[] cachedDescending = new TrackKey[100];

        static {
            for(int i = 0; i < cachedAscending.length; i++) {
                cachedAscending[i] = new TrackKey(i, true);
                cachedDescending[i] = new TrackKey(i, false);
            }
        }

        private TrackKey(int index, boolean ascending) {
            this.index = index;
            this.ascending = ascending;
        }

        /**
         * Ascending keys are shifted down by Integer.MIN_VALUE into the negative range. Example:
         * ascending 5 gives -2147483643, descending 5 gives 5.
         */
        private long getSortKey() {
            return ascending ? Integer.MIN_VALUE + (long)index : index;
        }

        /**
         * The difference is taken in long so keys at opposite ends of the int range cannot
         * overflow the comparison.
         */
        public int compareKey(TrackKey key) {
            long diff = getSortKey() - key.getSortKey();
            return diff > 0 ? 1 : (diff < 0 ? -1 : NO_ROW);
        }

        /**
         * A separate instance; of(-1, true) builds a new key that is equal to this one by equals
         * but is not the same object.
         */
        public static TrackKey NONE = new TrackKey(-1, true);

        /**
         * visible selects an ascending key. Indices outside 0..99, including negative ones, get a
         * fresh instance.
         */
        public static TrackKey of(int trackIndex, boolean visible) {
            return trackIndex >= 0 && trackIndex < cachedAscending.length ? (visible ? cachedAscending[trackIndex] : cachedDescending[trackIndex])
                    : new TrackKey(trackIndex, visible);
        }

        /**
         * Equality uses only index and direction, so cached and freshly built keys with the same
         * values are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TrackKey trackKey = (TrackKey) o;

            if (index != trackKey.index) return false;
            return ascending == trackKey.ascending;
        }

        /**
         * Combines index and direction the same way equals compares them.
         */
        @Override
        public int hashCode() {
            int result = index;
            result = 31 * result + (ascending ? 1 : NO_ROW);
            return result;
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((TrackKey)o);
        }
    }

    /**
     * This class is its own layout, so the renderable returns itself.
     */
    @Override
    public AnnotationLayout getLayout() {
        return this;
    }
}
