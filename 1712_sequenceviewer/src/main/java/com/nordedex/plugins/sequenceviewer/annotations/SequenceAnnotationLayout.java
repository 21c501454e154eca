/*
 * Assigns each annotation of a sequence to a row so that annotations in the same row never
 * overlap, then turns those rows into pixel sizes and offsets. layoutRows does the placement. When
 * the layout is not circular and the intervals already run strictly left to right, everything goes
 * into row 0. Otherwise types are ranked and each is packed into rows through getRowsForType,
 * placeGroup, placeAnnotation and tryPlace, and those rows are merged into the shared row list
 * directly or through PermutationFinder. computeSizes reads rowCount and rowIndices, so it must
 * run after layoutRows. The static factories build fixed one-row layouts that skip both steps.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.utilities.IntList;
import com.nordedex.utilities.IndexComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the layout of a set of annotations on a sequence, placing them into rows in which
 * annotations don't overlap.
 * <p/>
 * After the object is created, call layoutRows and then computeSizes.
 * You may then query to find the locations and sizes.
 */
public class SequenceAnnotationLayout extends AnnotationRenderable {

    /**
     * Indexed by position in annotations. Row numbers are local to one type while getRowsForType
     * runs, become global in layoutRows, and are shifted by one when a header row takes row 0.
     */
    private int[] rowIndices;  // The row of each annotation
    private SequenceAnnotationWrapper[] annotations;
    /**
     * How far tryPlace pulls each end of an annotation's occupied span inward; the amount is
     * capped at half the span, so with 0 the whole span is occupied.
     */
    private int maxGap;
    /**
     * A permutation of annotation positions in drawing order, filled by sortOrder at the end of
     * layoutRows.
     */
    private int[] order;
    /**
     * Both rowSizes and rowOffsets stay null until computeSizes or ofCount allocates them;
     * getRowCount reports 0 until then.
     */
    private int[] rowSizes;
    private int[] rowOffsets;
    private int totalSize;
    private int annotationCount;
    /**
     * Divided by the row count to get the per-row pixel cap used when compressRows is set; for
     * example, 20 rows give a cap of 2.
     */
    private static final int ROW_HEIGHT_BUDGET = 50;

    public static final int DEFAULT_INDEX = 0;
    private boolean circular;
    private int circularPeriod;
    private boolean compressRows;
    /**
     * When set, computeSizes adds extraSpacing pixels (spacingUnit times extraSpacing, with
     * spacingUnit 1) after the last row.
     */
    private final boolean hasExtraSpace;
    private boolean prioritizeFirst;
    private final int extraSpacing;
    private boolean reversed;
    private int spacingUnit;
    /**
     * Highest row index plus one, stored by computeRowCount; computeSizes sizes its arrays and its
     * compression cap from it.
     */
    private int rowCount;
    /**
     * Set by layoutRows; when true, row 0 is reserved for a header of height grip and ordinary
     * annotations start at row 1.
     */
    private boolean hasHeaderRow = false;
    /**
     * True when an annotation that hasLinkers reports as true sits in row 0 after layout;
     * isSimpleLayout reads it.
     */
    private boolean hasUnplacedLinkers = false;
    /**
     * When true, layoutRows and computeSizes return at once, so values set by a factory survive
     * untouched.
     */
    private boolean emptyLayout = false;
    private AnnotationPosition track;

    /**
     * Empty layout for track -1: emptyLayout is true, so rowSizes stays null and totalSize stays
     * 0.
     */
    public static SequenceAnnotationLayout EMPTY_LAYOUT = SequenceAnnotationLayout.ofTrack(-1);
    /**
     * Immutable one-element lists that share the single EMPTY_LAYOUT instance.
     */
    public static List<SequenceAnnotationLayout> SINGLETON_LAYOUTS = Collections.singletonList(SequenceAnnotationLayout.EMPTY_LAYOUT);
    public static List<AnnotationRenderable> SINGLETON_BASES = Collections.singletonList(SequenceAnnotationLayout.EMPTY_LAYOUT);

    /**
     * The argument becomes the track index of the position and the sequence index is
     * Integer.MIN_VALUE. With no annotations and emptyLayout set, later calls to layoutRows or
     * computeSizes change nothing.
     */
    public static SequenceAnnotationLayout ofTrack(int sequenceIndex){
        return new SequenceAnnotationLayout(
                Integer.MIN_VALUE,
                sequenceIndex,
                new SequenceAnnotationWrapper[0],
                false,
                0,
                false,
                true,
                false,
                0,
                false,
                true,
                0,
                0);
    }

    /**
     * Builds a one-row layout by hand without running layoutRows. The single row is minSpacing
     * pixels high at offset 0. A count of 2 puts both annotations in row 0 with drawing order 0
     * then 1. Any other count gets one-entry row and order arrays. The annotation slots start as
     * null and are filled by ofWrappers.
     */
    public static SequenceAnnotationLayout ofCount(int minSpacing, int count){

        SequenceAnnotationLayout layout = new SequenceAnnotationLayout(
                Integer.MIN_VALUE,
                -1,
                new SequenceAnnotationWrapper[0],
                false,
                0,
                false,
                true,
                false,
                0,
                false,
                true,
                minSpacing,
                0);

        layout.totalSize = minSpacing + 0;
        layout.rowSizes = new int[]{layout.totalSize};
        layout.rowIndices = (count == 2)? new int[]{0, 0} : new int[]{0};
        layout.order = (count == 2)? new int[]{0, 1} : new int[]{0};
        layout.rowOffsets = new int[]{0};
        layout.annotationCount = count;
        layout.annotations = new SequenceAnnotationWrapper[count];

        return layout;
    }

    /**
     * Each wrapper is stored in list order, so getAnnotation(i) returns wrappers.get(i) and shares
     * the row and order set up by ofCount.
     */
    public static SequenceAnnotationLayout ofWrappers(int minSpacing, List<SequenceAnnotationWrapper> wrappers) {
        SequenceAnnotationLayout layout = SequenceAnnotationLayout.ofCount(minSpacing, wrappers.size());
        for (int i = 0; i < wrappers.size(); i++) {
            SequenceAnnotationWrapper wrapper = wrappers.get(i);
            layout.annotations[i] = wrapper;
        }
        return layout;
    }

    /**
     * The annotations array is kept as passed, not copied. rowIndices and order are sized to it,
     * and minSpacing is forwarded to every style height computation.
     */
    public SequenceAnnotationLayout(int sequenceIndex, int trackIndex, SequenceAnnotationWrapper[] annotations, boolean circular, int circularPeriod, boolean compressRows, boolean prioritizeFirst, boolean hasExtraSpace, int extraSpacing,
                                    boolean reversed, boolean emptyLayout, int minSpacing, int maxGap) {
        this.circular = circular;
        this.circularPeriod = circularPeriod;
        this.compressRows = compressRows;
        this.prioritizeFirst = prioritizeFirst;
        this.hasExtraSpace = hasExtraSpace;
        this.extraSpacing = extraSpacing;
        this.reversed = reversed;
        annotationCount = annotations.length;
        this.annotations = annotations;
        this.maxGap = maxGap;
        rowIndices = new int[annotationCount];
        order = new int[annotationCount];
        this.emptyLayout = emptyLayout;
        this.track = new AnnotationPosition(sequenceIndex, trackIndex, Integer.MIN_VALUE);
        this.minSpacing = minSpacing;
    }

    /**
     * Returns the total number of annotations covered by this layout
     *        @return the count
     */
    public int getAnnotationCount() {
        return annotationCount;
    }

    /**
     * Returns the total size in pixels of all rows.
     *
     *        @return The total size in pixels
     */
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Gets the thickness of a row in pixels.
     *
     *      @param row The row index
     * @return The thickness in pixels of the given row
     */
    public int getRowSize(int row) {
        return rowSizes[row];
    }

    public int getRowOffset(int row) {
        return rowOffsets[row];
    }

    /**
     * Gets the centre in pixels of the row that the annotation is drawn in.
     *      @param annotationIndex The annotation index (in the list passed in to the constructor).
     * @return The centre of the drawn annotation in pixels.
     */
    public int getAnnotationStart(int annotationIndex) {
        // The bound is checked against rowIndices, which the constructor sizes to the annotation
        // count. The message carries the track and the empty flag to tell factory-built layouts
        // apart.
        if (annotationIndex < 0 || annotationIndex >= rowIndices.length)
            throw new IndexOutOfBoundsException("annotationIndex=" + annotationIndex + " but expected in range 0->" + (rowIndices.length - 1) + " trackIdentifier="+track +
                    " isFakeOrEmptyLayouter="+ emptyLayout +" annotationCount=" + annotationCount);
        return getAnnotationCenter(rowIndices[annotationIndex]);
    }

    /**
     * Gets the center location of a row in pixels, plus one when this layout belongs to a track.
     *
     *      @param row The row to get the center of
     * @return The centre of the row in pixels.
     */
    public int getAnnotationCenter(int row) {
        // Integer division halves the size. For example, offset 10 and size 7 give 13, or 14 when
        // the track index is 0 or more.
        return rowOffsets[row] + (rowSizes[row] / 2) + (getTrack().getTrackIndex() >= 0? 1 : 0);
    }

    /**
     * The size in pixels of the row that this annotation is drawn in.
     *
     *        @param annotationIndex The annotation index (in the list passed in to the constructor).
     * @return The size of the drawn annotation in pixels.
     */
    public int getAnnotationSize(int annotationIndex) {
        int row = rowIndices[annotationIndex];
        return rowSizes[row];
    }

    /**
     * Gets the row that annotation <i>k</i> will be rendered in.
     *
     *      @param annotationIndex The annotation index (in the list passed in to the constructor).
     * @return The row of the annotation.
     */
    public int getRowIndex(int annotationIndex) {
        return rowIndices[annotationIndex];
    }

    public SequenceAnnotationWrapper getAnnotation(int i) {
        return annotations[i];
    }

    /**
     * @return the index of the annotation at position i in drawing order
     */
    public int getSortedIndex(int i) {
        return order[i];
    }

    public SequenceAnnotationWrapper[] getAnnotations() {
        return annotations;
    }

    /**
     * Starts from 0, so a layout with no annotations still reports one row. The value is also
     * stored in rowCount for computeSizes.
     */
    private int computeRowCount() {
        int length = annotations.length;
        int max = 0;
        for (int i = 0; i < length; i++)
            max = Math.max(max, rowIndices[i]);
        return this.rowCount = max + 1;
    }

    private void sortOrder() {
        int length = annotations.length;

        // once we know how many rows, flip the rows (if asked)
        if (reversed) {
            for (int i = 0; i < length; i++)
                rowIndices[i] = rowCount - 1 - rowIndices[i];
        }

        // Display order: by row, then by decreasing start index.
        IntList indexList = new IntList(order.length);
        for (int i = 0; i < order.length; i++)
            indexList.add(i);
        // Within a row the comparator is bb minus aa. Annotations starting at 40 and at 5 in the
        // same row are therefore drawn 40 first.
        indexList.sort(new IndexComparators.IndexComparator() {
            @Override
            public int compare(final int a, final int b) {
                final int rowDifference = rowIndices[a] - rowIndices[b];
                if (rowDifference != 0) return rowDifference;
                final SequenceAnnotationWrapper aa = annotations[a];
                final SequenceAnnotationWrapper bb = annotations[b];
                return (bb.getMinIndex() - aa.getMinIndex());
            }
        });
        for (int i = 0; i < indexList.size(); i++)
            order[i] = indexList.get(i);
    }

    /**
     * Computes the size and offset of each row.
     */
    public void computeSizes(double scale, int grip, int baseThickness) {
        if (emptyLayout)
            return;
        // Leaves rowSizes null, so getRowCount stays 0 and getRowIntervals returns an empty list.
        if (annotationCount == 0 && !hasHeaderRow) {
            totalSize = 0;
            return;
        }
        rowSizes = new int[rowCount];
        rowOffsets = new int[rowCount];

        if (hasHeaderRow) {
            // The header starts at grip pixels. Excluded Region annotations placed in row 0 can
            // still enlarge it through the max below.
            rowSizes[0] = grip;
        }

        // If any annotation has an extension, every interval height grows by 2 pixels, so all rows
        // stay comparable.
        int greatestExtent = 0;
        for (int i = 0; i < annotationCount; i++) {
            if (annotations[i].hasExtension()) {
                greatestExtent = 2;
                break;
            }
        }

        for (int i = 0; i < annotationCount; i++) {
            final int row = rowIndices[i];
            final SequenceAnnotationWrapper annotation = annotations[i];
            final GlyphRenderer style = annotation.getStyle();
            final int intervalCount = annotation.getNumberOfIntervals();
            for (int j = 0; j < intervalCount; j++) {
                final SequenceAnnotationInterval interval = annotation.getInterval(j);
                // The first argument is true only for a special type drawn in line style while
                // prioritizeFirst is set.
                final int size = style.computeHeight(
                        prioritizeFirst && style.usesLineStyle() && annotation.isTypeSpecial(), baseThickness, scale, grip, interval, minSpacing) + greatestExtent;
                rowSizes[row] = Math.max(rowSizes[row], size);
            }
        }

        // Cap for every row except the last when compressing. 50/3 is 16 and is clamped to 4, and
        // 50/60 is 0 and is raised to 1. The last row always keeps its full size.
        int σ_R_h = ROW_HEIGHT_BUDGET / rowCount;

        if (compressRows) {
            if (σ_R_h < 1) σ_R_h = 1;
            if (σ_R_h > 4) σ_R_h = 4;
        } else {
            σ_R_h = Integer.MAX_VALUE;
        }

        // Uncompressed, each non-empty row adds its size plus one pixel and empty rows add
        // nothing, so sizes 10, 0, 8 give offsets 0, 11, 11 and total 20. Compressed with 3 rows
        // of 10 and cap 4 gives offsets 0, 4, 8 and total 18.
        totalSize = 0;
        for (int i = 0; i < rowCount; i++) {
            rowOffsets[i] = totalSize;
            if (compressRows) {
                if (i == rowCount - 1) {
                    totalSize += rowSizes[i];  // The last row keeps its full size.
                } else {
                    totalSize += Math.min(rowSizes[i], σ_R_h);
                }
            } else if(rowSizes[i] > 0) {
                totalSize += rowSizes[i] + 1;
            }
        }

        // spacingUnit is only ever set here, to 1, so it reads 0 when there is no extra space.
        if(hasExtraSpace) {
            spacingUnit = 1;
            totalSize += spacingUnit * extraSpacing;
        }
    }

    public int getSpacingUnit() {
        return spacingUnit;
    }

    /**
     * Ranking figures for one type, shared by its original-case and lower-case keys. count is
     * overwritten with the type's sort key rather than incremented. The linked fields add in the
     * other members of the type's group.
     */
    private static class CountAndHasLinkers {
        int count;
        long totalLength;
        boolean hasLinkers;
        int linkedCount;
        long linkedTotalLength;
        double averageLength;
        boolean linkedHasLinkers;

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
     * Maps each lower-case type to the lower-case list of its group, and every member of a group
     * maps to the same list. A type that appears in a later group is overwritten by that group.
     */
    private static Map<String, List<String>> typeGroups = new HashMap<String, List<String>>();
    /**
     * Lower-cased so it can be compared with the lower-case entries of sortedTypes in layoutRows.
     */
    private static final String EXCLUDED_TYPE = "Excluded Region".toLowerCase();

    /**
     * Case-insensitive lookup that returns null when the type belongs to no group.
     */
    private static List<String> getTypeGroup(String type) {
        type = type.toLowerCase();
        return typeGroups.get(type.toLowerCase());
    }

    public AnnotationPosition getTrack() {
        return track;
    }

    static {
        // Copies the built-in groups and adds five extra pairs after them. Because put replaces, a
        // type listed in both takes the later pair's list.
        List<SequenceAnnotationGroup> groups = new ArrayList<SequenceAnnotationGroup>(SequenceAnnotationGroup.getAnnotationGroups());
        groups.add(new SequenceAnnotationGroup("", new String[] {"exon", "intron"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"FR", "CDR"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"MIXCR-FR", "MIXCR-CDR"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"IGBLAST-FR", "IGBLAST-CDR"}));
        groups.add(new SequenceAnnotationGroup("", new String[] {"Geneious-FR", "Geneious-CDR"}));
        for (SequenceAnnotationGroup group : groups) {
            List<String> typesInGroup = new ArrayList<String>();
            for (String type : group.getAnnotationTypes()) {
                typesInGroup.add(type.toLowerCase());
            }

            for (String type : group.getAnnotationTypes()) {
                typeGroups.put(type.toLowerCase(), typesInGroup);
            }
        }
    }

    /**
     * A position counted either from the start or from the end. Ordering maps from-start values to
     * Integer.MIN_VALUE plus value in long arithmetic. From-start 5 therefore sorts as -2147483643
     * and precedes from-end 3, which sorts as 3.
     */
    public static class SignedPosition implements Comparable{
        private int value;
        private boolean fromStart;

        /**
         * Values 0 to 99 reuse one shared instance per direction; other values get a fresh object
         * each call. Compare instances with equals, not ==.
         */
        private static SignedPosition[] positiveCache = new SignedPosition[100];
        private static SignedPosition[] negativeCache = new SignedPosition[100];

        static {
            for (int i=0; i < positiveCache.length; i++) {
                positiveCache[i] = new SignedPosition(i, true);
                negativeCache[i] = new SignedPosition(i, false);
            }
        }

        /**
         * Not taken from the cache, since -1 is outside it, but it equals any other from-start
         * SignedPosition of -1.
         */
        public static SignedPosition SENTINEL = new SignedPosition(-1, true);

        private SignedPosition(int value, boolean fromStart){
            this.value = value;
            this.fromStart = fromStart;
        }

        private long toSortValue(){
            return fromStart? (long) Integer.MIN_VALUE + value : value;
        }

        /**
         * The difference is taken in long and reduced to its sign, so extreme values cannot
         * overflow the result.
         */
        public int compareWith(SignedPosition other) {
            long x = toSortValue() - other.toSortValue();
            return x > 0 ? 1 : (x < 0 ? -1 : 0);
        }

        public static SignedPosition of(int position, boolean fromStart) {
            if (position < 0 || position >= positiveCache.length) return new SignedPosition(position, fromStart);
            else return fromStart ? positiveCache[position] : negativeCache[position];
        }

        @Override
        public boolean equals(Object o) {
            if (this== o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SignedPosition that = (SignedPosition) o;

            if (value != that.value) return false;
            return fromStart == that.fromStart;
        }

        @Override
        public int hashCode() {
            int result = value;
            result = 31 * result + (fromStart ? 1 : 0);
            return result;
        }

        @Override
        public int compareTo(Object o) {
            return compareWith((SignedPosition)o);
        }
    }

    /**
     * Orders annotation positions by ascending minimum index; getRowsForType uses it when no
     * display groups are involved.
     */
    private IndexComparators.IndexComparator priorityComparator = (a, b) -> annotations[a].getMinIndex() - annotations[b].getMinIndex();
    /**
     * Sorts rows with the larger occupied length first. Ties fall back to the original index, so
     * equal rows keep their relative order.
     */
    private Comparator<IndexedRow> indexedRowComparator = (r1, r2) ->  {
        int p1 = -Long.compare(r1.row.getOccupiedLength(), r2.row.getOccupiedLength());
        if (p1 == 0) {
            p1 = r1.index - r2.index;
        }
        return p1;
    };
    private int minSpacing;

    /**
     * Pairs a row with its position before sorting, so reindexRows can map old row numbers to new
     * ones.
     */
    private static class IndexedRow {
        int index;
        AnnotationRow row;

        public IndexedRow(int index, AnnotationRow row) {
            this.index = index;
            this.row = row;
        }
    }

    /**
     * Rows are reordered fullest first, and the annotations listed in indexes get their row
     * numbers remapped. Lengths 10, 50, 30 reorder to old rows 1, 2, 0, so newIndex is 2, 0, 1 and
     * an annotation in old row 0 moves to row 2. Annotations outside indexes are left alone.
     */
    private void reindexRows(IntList indexes, List<AnnotationRow> rows) {
        List<IndexedRow> indexedRows = new ArrayList<IndexedRow>();
        for (int i = 0; i < rows.size(); i++) {
            AnnotationRow row = rows.get(i);
            indexedRows.add(new IndexedRow(i, row));
        }
        indexedRows.sort(indexedRowComparator);

        int[] newIndex = new int[rows.size()];
        for (int i = 0; i < indexedRows.size(); i++) {
            IndexedRow row = indexedRows.get(i);
            newIndex[row.index] = i;
            rows.set(i, row.row);
        }

        for (int i = 0; i < indexes.size(); i++) {
            int annotationIndex = indexes.get(i);
            rowIndices[annotationIndex] = newIndex[rowIndices[annotationIndex]];
        }

    }

    /**
     * Fills rowIndices, then sets the row count, the unplaced-linker flag and the drawing order;
     * computeSizes relies on all of these.
     */
    public void layoutRows(boolean hasHeaderRow) {
        if (emptyLayout) return;
        this.hasHeaderRow = hasHeaderRow;
        if (annotationCount == 0 && !hasHeaderRow) {
            return;
        }

        // The fast path applies only when not circular. Intervals are checked in array order, and
        // each must start past the previous end plus one. [1,10] then [11,20] gives lastEnd 11,
        // and 11 <= 11 fails the check.
        boolean alreadyFits = !circular;
        int lastEnd = Integer.MIN_VALUE;
        if (annotationCount > 10000) { // log large layouts
            DebugLog.log("layout " + annotationCount + " annotations");
        }
        for (int i = 0; i < annotationCount && alreadyFits; i++) {
            final SequenceAnnotationWrapper annotation = annotations[i];
            int intervals = annotation.getNumberOfIntervals();
            for (int j = 0; j < intervals; j++) {
                SequenceAnnotationInterval interval = annotation.getInterval(j);
                if (interval.getMinimumIndex() <= lastEnd)
                    alreadyFits = false;
                lastEnd = interval.getMaximumIndex() + 1;
                if (!alreadyFits)
                    break;
            }
        }
        if (alreadyFits) {
            for (int i = 0; i < annotationCount; i++)
                rowIndices[i] = 0;
        } else {
            // toDisplayType maps each original type to lower case. types keeps lower-case types in
            // first-seen order. counts stores one object under both spellings, so CDS and cds are
            // ranked as a single type.
            Map<String, String> toDisplayType = new HashMap<String, String>();
            Set<String> types = new LinkedHashSet<String>();
            final Map<String, CountAndHasLinkers> counts = new HashMap<String, CountAndHasLinkers>();
            for (int i = 0; i < annotationCount; i++) {
                SequenceAnnotationWrapper annotation = annotations[i];
                String type = annotation.getType();
                CountAndHasLinkers countAndHasLinkers = counts.get(type);
                if (countAndHasLinkers == null) {
                    String lowerType = type.toLowerCase();
                    countAndHasLinkers = counts.get(lowerType);
                    if (countAndHasLinkers == null) {
                        types.add(lowerType);
                        countAndHasLinkers = new CountAndHasLinkers();
                    }
                    counts.put(type, countAndHasLinkers);
                    counts.put(lowerType, countAndHasLinkers);
                }
                if (toDisplayType.get(type) == null) {
                    toDisplayType.put(type, type.toLowerCase());
                }
                countAndHasLinkers.count = annotation.getAnnotationType().sortKey;
                for (int j = 0; j < annotation.getNumberOfIntervals(); j++) {
                    countAndHasLinkers.totalLength += annotation.getInterval(j).getLength();
                }
                if (!countAndHasLinkers.hasLinkers && hasLinkers(annotation)) {
                    countAndHasLinkers.hasLinkers = true;
                }

            }

            // Holds only lower-case names, so every counts and processed lookup below uses the
            // lower-case key.
            List<String> sortedTypes = new ArrayList<String>(types);

            // Adds the figures of other group members present in this layout. averageLength is the
            // linked total divided by linkedCount, so 300 over 3 gives 100, and it is 0 when
            // linkedCount is not positive.
            for (String type : sortedTypes) {
                CountAndHasLinkers countAndHasLinkers = counts.get(type);
                countAndHasLinkers.linkedCount = countAndHasLinkers.count;
                countAndHasLinkers.linkedTotalLength = countAndHasLinkers.totalLength;
                countAndHasLinkers.linkedHasLinkers = countAndHasLinkers.hasLinkers;
                List<String> typeGroup = getTypeGroup(type);
                if (typeGroup != null) {
                    for (String linked : typeGroup) {
                        if (linked.equals(type)) {
                            continue;
                        }
                        CountAndHasLinkers linkedCoundAndHasLinkers = counts.get(linked);
                        if (linkedCoundAndHasLinkers != null) {
                            countAndHasLinkers.linkedCount += linkedCoundAndHasLinkers.count;
                            countAndHasLinkers.linkedTotalLength += linkedCoundAndHasLinkers.totalLength;
                            countAndHasLinkers.linkedHasLinkers |= linkedCoundAndHasLinkers.hasLinkers;
                        }
                    }
                }
                countAndHasLinkers.averageLength = countAndHasLinkers.linkedCount > 0 ? (double) countAndHasLinkers.linkedTotalLength/countAndHasLinkers.linkedCount : 0;
            }

            // Types without linkers anywhere in their group come first, then greater linked total
            // length, then greater average length, then a case-insensitive name. A linker-free
            // type of length 100 therefore precedes a linked type of length 1000.
            GeneralUtilities.sort(sortedTypes, new Comparator() {
                public int compareTypes(String o1, String o2) {
                    CountAndHasLinkers s1 = counts.get(o1);
                    CountAndHasLinkers s2 = counts.get(o2);
                    if (s1.linkedHasLinkers != s2.linkedHasLinkers) {
                        if (s1.linkedHasLinkers) {
                            return 1;
                        }
                        return -1;
                    }

                    long l = s1.linkedTotalLength - s2.linkedTotalLength;
                    if (l != 0) {
                        return l > 0 ? -1 : 1;
                    }

                    double diff = s1.averageLength - s2.averageLength;
                    if (diff != 0)
                        return (int) -Math.signum(diff);

                    return o1.compareToIgnoreCase(o2);
                }

                public int compare(Object o1, Object o2) {
                    return compareTypes((String)o1, (String)o2);
                }
            });

            // rows is the global row list being built. processed holds types already placed,
            // including linked types folded into another type's row.
            List<AnnotationRow> rows = new ArrayList<AnnotationRow>();
            Set<String> processed = new HashSet<String>();
            for (String type : sortedTypes) {
                // Excluded Region annotations never get a row here and keep their existing index,
                // 0 from the constructor unless set before. The header step below may move them.
                if (EXCLUDED_TYPE.equals(type)) {
                    continue;
                }
                if (processed.contains(type)) {
                    continue;
                }
                Set<String> collectedTypesToMerge = new HashSet<String>();
                collectedTypesToMerge.add(type);
                // When display groups link other types to this one, getRowsForType adds those
                // types to collectedTypesToMerge, and their annotations are placed along with this
                // type.
                List<AnnotationRow> rowsForType = getRowsForType(type, collectedTypesToMerge);
                // A type that fits in one row also absorbs the single rows of other, not yet
                // placed members of its type group, as long as they don't overlap its row.
                if (rowsForType.size() == 1) {
                    // we should also try merge with linked rows
                    AnnotationRow mergeRow = rowsForType.get(0);
                    List<String> typeGroup = getTypeGroup(type);
                    List<String> linkedTypes = new ArrayList<String>();
                    if (typeGroup != null) {
                        for (String linkedType : typeGroup) {
                            if (linkedType.equalsIgnoreCase(type) || !sortedTypes.contains(linkedType) || processed.contains(linkedType) || collectedTypesToMerge.contains(linkedType)) {
                                continue;
                            }
                            linkedTypes.add(linkedType);
                        }
                    }
                    if (linkedTypes.size() > 0) {
                        for (String linkedType : linkedTypes) {
                            // The null set keeps linker types out. This call also rewrites the
                            // linked type's rowIndices locally, and they are set again when the
                            // type is merged or processed later.
                            List<AnnotationRow> linkedRows = getRowsForType(linkedType, null);
                            if (linkedRows.size() != 1) {
                                continue;
                            }
                            if (!linkedRows.get(0).overlaps(mergeRow)) {
                                collectedTypesToMerge.add(linkedType);
                                mergeRow.tryMerge(linkedRows.get(0));
                                processed.add(linkedType);
                            }
                        }
                    }
                }

                processed.add(type);
                for (String typeToMerge : collectedTypesToMerge) {
                    processed.add(typeToMerge);
                }

                // For the first type, the local row numbers from getRowsForType already equal
                // global indices, so the rows are used as they are.
                if (rows.size() == 0) {
                    rows.addAll(rowsForType);
                } else {

                    // First fit: the row goes into the first existing row whose tryMerge succeeds,
                    // or becomes a new last row. Every annotation of a collected type is then
                    // pointed at that row.
                    if (rowsForType.size() == 1) {
                        // try to merge this row into the first existing row that takes it
                        AnnotationRow row = rowsForType.get(0);
                        int rowIndex = -1; // -1 indicates a new row will need to be made
                        for (int i = 0; i < rows.size(); i++) {
                            AnnotationRow candidateRow = rows.get(i);
                            if (candidateRow.tryMerge(row)) {
                                rowIndex = i;
                                break;
                            }
                        }
                        if (rowIndex == -1) {
                            rowIndex = rows.size();
                            rows.add(row);
                        }
                        // toDisplayType was filled for every annotation above, so each type is
                        // found and compared in lower case.
                        for (int k = 0; k < annotationCount; k++) {
                            String anntype = annotations[k].getType();
                            String lowerCase = toDisplayType.get(anntype);
                            if (lowerCase == null) {
                                throw new IllegalStateException("type='" + anntype + "'");
                            }
                            if (collectedTypesToMerge.contains(lowerCase)) {
                                rowIndices[k] = rowIndex;
                            }
                        }
                        continue;
                    }

                    // more than one row, so we need to find a new set of spare rows that will fit in, or make new rows
                    // as a first step at determining that, figure out all of the clashes between the new rows and existing rows
                    int numNeededRows = rowsForType.size(); // the number of rows that are needed to fit in all the new rows
                    int numExistingRows = rows.size();
                    boolean[][] clashes = new boolean[numExistingRows][numNeededRows];
                    // Despite the name, clashes[i][j] is true when existing row i and new row j
                    // don't overlap and so can share. The table is built only for five or fewer
                    // new rows. Above five, the search starts at rows.size() and the new rows are
                    // simply appended.
                    boolean needToPreprocessClashes = numNeededRows <= 5;
                    if (needToPreprocessClashes) {
                        for (int i = 0; i < numExistingRows; i++) {
                            for (int j = 0; j < numNeededRows; j++) {
                                clashes[i][j] = !rows.get(i).overlaps(rowsForType.get(j));
                            }
                        }
                    }

                    int startAtExistingRow = needToPreprocessClashes ? 0 : rows.size();
                    // Slides a window of numNeededRows consecutive slots starting at index. At
                    // index == rows.size() every slot is a new empty row, so a placement must be
                    // found by then.
                    for (int index = startAtExistingRow; index <= rows.size(); index++) {
                        int[] permutation;

                        if (needToPreprocessClashes) {
                            // Entry [i][j] says whether slot index+i can take new row j. Slots
                            // past the existing rows are always true.
                            boolean[][] clashesToTest = new boolean[numNeededRows][numNeededRows];
                            for (int i = 0; i < numNeededRows; i++) {
                                for (int j = 0; j < numNeededRows; j++) {
                                    if (index + i >= numExistingRows) {
                                        clashesToTest[i][j] = true; // rows past the existing ones will be new, empty rows
                                    } else {
                                        clashesToTest[i][j] = clashes[index + i][j];
                                    }
                                }
                            }
                            // permutation[j] names the new row that goes into slot index+j, as
                            // used when merging below; null means no assignment fits this window.
                            permutation = PermutationFinder.findPermutation(clashesToTest);
                        } else {
                            permutation = new int[numNeededRows];
                            for (int j = 0; j < numNeededRows; j++) {
                                permutation[j] = j;
                            }
                        }

                        if (permutation != null) {
                            // we've found a new 'place' for these new rows

                            // compute where the rows ended up going
                            int[] inverse = new int[permutation.length];
                            for (int j = 0; j < permutation.length; j++) {
                                inverse[permutation[j]] = j;

                            }

                            // move the annotations of the merged types to their new rows
                            for (int k = 0; k < annotationCount; k++) {
                                String anntype = annotations[k].getType();
                                String lowerCase = toDisplayType.get(anntype);
                                if (lowerCase == null) {
                                    throw new IllegalStateException("type='" + anntype + "'");
                                }
                                if (collectedTypesToMerge.contains(lowerCase)) {
                                    rowIndices[k] = (index + inverse[rowIndices[k]]);
                                }
                            }

                            // include new rows in the order given by the permutation
                            for (int j = 0; j < numNeededRows; j++) {
                                AnnotationRow rowToMerge = rowsForType.get(permutation[j]);
                                // Slots past the end are appended. Existing slots must accept the
                                // merge, because the clash table said the two rows don't overlap.
                                if (index + j >= rows.size()) {
                                    rows.add(rowToMerge);
                                } else {
                                    AnnotationRow existingRow = rows.get(index + j);
                                    boolean didMerge = existingRow.tryMerge(rowToMerge);
                                    if (!didMerge)
                                        throw new IllegalStateException("We should always be able to add the row");
                                }
                            }
                            break;
                        } else {
                            // didn't find a fit

                            if (index == rows.size()) {
                                throw new IllegalStateException("We are using all blank rows on this iteration - it should certainly fit!");
                            }
                        }
                    }
                }
            }
        }

        // Header rows push every annotation down one row, except those whose type is exactly
        // "Excluded Region", which take row 0. This comparison is case-sensitive.
        if (hasHeaderRow) {
            for (int i = 0; i < annotationCount; i++) {
                if ("Excluded Region".equals(annotations[i].getType())) {
                    rowIndices[i] = 0;
                } else {
                    rowIndices[i] = rowIndices[i] + 1;
                }
            }
        }
        // Counting comes before sortOrder, because reversal needs the count. The unplaced flag is
        // computed before the flip, so it checks row 0 as laid out.
        computeRowCount();
        updateUnplacedFlag();
        sortOrder();
    }

    /**
     * An annotation has linkers if it has several intervals, or if it belongs to a display group and is not a primer bind.
     */
    private boolean hasLinkers(SequenceAnnotationWrapper annotation) {
        // Primer binds with a single interval never count, whatever their group.
        return annotation.getNumberOfIntervals() > 1 || (!annotation.isPrimerBind() && annotation.getGroupForDisplay() != null);
    }

    /**
     * With a header row, only Excluded Region annotations remain in row 0, so only they can set
     * the flag.
     */
    private void updateUnplacedFlag() {
        hasUnplacedLinkers = false;
        for (int rowIndice = 0; rowIndice < annotationCount; rowIndice++) {
            int index = rowIndices[rowIndice];
            if(index == 0 && hasLinkers(annotations[rowIndice])) {
                hasUnplacedLinkers = true;
                break;
            }
        }
    }

    /**
     * Requires computeSizes to have produced a positive size. The layout must also have no linker
     * annotation in row 0 and belong to the default track -1.
     */
    public boolean isSimpleLayout() {
        return totalSize > 0 && !hasUnplacedLinkers && getTrack().getTrackIndex() == -1;
    }

    /**
     * Every interval must share the first interval's direction, and consecutive minimum indices
     * may step against that direction at most once. Equal minima count as forward. Left-to-right
     * minima 10, 50, 5 pass, while 10, 5, 50, 3 have two backward steps and fail. A single
     * interval passes and none fails.
     */
    public static boolean isDirectionallyConsistent(SequenceAnnotationWrapper annotation) {
        int numIntervals = annotation.getNumberOfIntervals();
        if(numIntervals < 1) {
            return false;
        }
        SequenceAnnotationInterval.Direction lastDirection = annotation.getInterval(0).getDirection();
        int forwardMoves = 0, backwardMoves = 0;
        for (int i = 1; i < numIntervals; i++) {
            SequenceAnnotationInterval currentInterval = annotation.getInterval(i);
            if(currentInterval.getDirection() != lastDirection) {
                return false;
            }
            if(currentInterval.getMinimumIndex() >= annotation.getInterval(i-1).getMinimumIndex()) {
                forwardMoves++;
            } else {
                backwardMoves++;
            }
        }
        if(lastDirection == SequenceAnnotationInterval.Direction.rightToLeft) {
            // going from high to low index: allow at most one move against the direction
            return forwardMoves <= 1;
        } else {
            return backwardMoves <= 1;
        }
    }

    public static boolean isForward(SequenceAnnotationWrapper annotation) {
        // An annotation with no intervals is not forward; otherwise any direction other than
        // rightToLeft counts as forward.
        if(annotation.getNumberOfIntervals() == 0) {
            return false;
        }
        // only the first interval is checked
        return annotation.getInterval(0).getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Reduces the annotation to one or two occupied spans, then either tests them against the row
     * or adds them. testOnly never changes the row. An annotation with no intervals always
     * succeeds and occupies nothing.
     */
    private boolean tryPlace(AnnotationRow row, SequenceAnnotationWrapper annotation, boolean testOnly) {
        final int intervalCount = annotation.getNumberOfIntervals();
        if (intervalCount == 0) {
            return true;
        }
        if (circular) {
            final SequenceAnnotationInterval first = annotation.getInterval(0);
            final List<SequenceAnnotationInterval> list = new ArrayList<SequenceAnnotationInterval>();

            boolean forward = isForward(annotation);

            int min, max;
            boolean directionallyConsistent = isDirectionallyConsistent(annotation);
            // Forward case: min comes from the first interval only. Each later interval is shifted
            // up a period while it starts before the previous one, but only for consistent
            // annotations. Period 100 with [90,99] then [1,10] moves the second to [101,110],
            // giving min 90 and max 110.
            if (forward) {
                max = min = Math.min(first.getMinimumIndex(), first.getMaximumIndex());
                int lastMin = min;
                for (int i = 0; i < intervalCount; i++) {
                    SequenceAnnotationInterval interval = annotation.getInterval(i);
                    int newMin = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
                    int newMax = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
                    while(directionallyConsistent && newMin < lastMin && circularPeriod > 0) {
                        newMin+=circularPeriod;
                        newMax+=circularPeriod;
                    }
                    max = Math.max(max, newMax);
                    lastMin = newMin;
                }
            } else {
                // Mirror of the forward case: max comes from the first interval, later intervals
                // are shifted down a period while they end above the previous one, and min tracks
                // the lowest start.
                max = min = Math.max(first.getMinimumIndex(), first.getMaximumIndex());
                int lastMax = max;
                for (int i = 0; i < intervalCount; i++) {
                    SequenceAnnotationInterval interval = annotation.getInterval(i);
                    int newMin = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
                    int newMax = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
                    while(directionallyConsistent && newMax > lastMax && circularPeriod > 0) {
                        newMax-=circularPeriod;
                        newMin-=circularPeriod;
                    }
                    min = Math.min(min, newMin);
                    lastMax = newMax;
                }
            }

            // Both loops bring min into 1..period and shift max with it. Min -5 with period 100
            // becomes 95. Neither loop runs when the period is 0.
            while(min < 1 && circularPeriod > 0) {
                max += circularPeriod;
                min += circularPeriod;
            }

            while(min > circularPeriod && circularPeriod > 0) {
                max -= circularPeriod;
                min -= circularPeriod;
            }

            // A span covering at least a full period occupies the whole circle, 1 to period.
            if(max - min + 1 >= circularPeriod) {
                list.add(new SequenceAnnotationInterval(1, circularPeriod));
            } else {
                // Trims f from both ends, then splits any part past the period into a wrapped
                // piece. Min 90, max 110, maxGap 0 and period 100 give [90,100] and [1,10].
                int f = Math.min(maxGap, (max - min) >> 1);
                int e = max - f, s = min + f;
                final int period = circularPeriod;
                if (e > period) {
                    list.add(new SequenceAnnotationInterval(s, circularPeriod));
                    list.add(new SequenceAnnotationInterval(1, e - period));
                } else {
                    list.add(new SequenceAnnotationInterval(s, e));
                }
            }

            // Now see if we can place the list.  To avoid just placing if we can't do all, break when we fail in a separate loop.
            for (SequenceAnnotationInterval interval : list) {
                if (row.intersects(interval.getMinimumIndex(), interval.getMaximumIndex()))
                    return false;
            }
            if (testOnly)
                return true;
            int size = list.size();
            for (int mm = 0; mm < size; mm++) {
                final SequenceAnnotationInterval interval = list.get(mm);
                // The intersection test above already passed, so add is expected to succeed for
                // every piece.
                if (!row.add(interval.getMinimumIndex(), interval.getMaximumIndex()))
                    throw new IllegalStateException();
            }
            return true;
        } else {
            // Linear case: the annotation occupies its bounding span trimmed by f at each end. Top
            // 10, bottom 30 and maxGap 5 give f = min(5, 10) = 5 and the span [15,25].
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int mm = 0; mm < intervalCount; mm++) {
                final SequenceAnnotationInterval interval = annotation.getInterval(mm);
                final int low = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
                final int high = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
                if (low < top)
                    top = low;
                if (high > bottom)
                    bottom = high;
            }
            int f = Math.min(maxGap, (bottom - top) >> 1);
            int e = bottom - f, s = top + f;
            if (testOnly)
                return !row.intersects(s, e);
            else
                return row.add(s, e);
        }
    }

    /**
     * Returns a new list. Between-base intervals are rebuilt with the maximum and minimum indices
     * passed in swapped order, and others are kept as they are.
     */
    private static List<SequenceAnnotationInterval> normalizeIntervals(List<SequenceAnnotationInterval> intervals) {
        final List<SequenceAnnotationInterval> normalized = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.isBetweenBases()) {
                normalized.add(new SequenceAnnotationInterval(interval.getMaximumIndex(), interval.getMinimumIndex()));
            } else {
                normalized.add(interval);
            }
        }
        return normalized;
    }

    /**
     * Builds local rows for one type, case-insensitively, and leaves the local row of each placed
     * annotation in rowIndices. Rows are returned fullest first after reindexRows.
     */
    private List<AnnotationRow> getRowsForType(String type, Set<String> collectedTypesToMerge) {
        Set<String> groupNames = null;
        IntList priority = new IntList();
        for (int i = 0; i < annotations.length; i++) {
            SequenceAnnotationWrapper annotation = annotations[i];
            if (type.equalsIgnoreCase(annotation.getType())) {
                String groupName = annotation.getGroupForDisplay();
                if (groupName != null) {
                    if (groupNames == null) {
                        groupNames = new LinkedHashSet<String>();
                    }
                    groupNames.add(groupName);
                }
                priority.add(i);
            }
        }

        boolean addLinkers = false;

        // Only when the type has display groups and the caller passed a set are other types that
        // share one of those group names pulled in. Their annotations join priority, and their
        // types are added to the caller's set.
        if (groupNames != null && collectedTypesToMerge != null) {
            Set<String> linkersTypes = new LinkedHashSet<String>();
            for (SequenceAnnotationWrapper annotation : annotations) {
                if (type.equalsIgnoreCase(annotation.getType())) {
                    continue;
                }
                String groupName = annotation.getGroupForDisplay();
                if (groupName != null) {
                    if (groupNames.contains(groupName)) {
                        linkersTypes.add(annotation.getType().toLowerCase());
                    }
                }
            }
            if (!linkersTypes.isEmpty()) {
                for (int i = 0; i < annotations.length; i++) {
                    String annType = annotations[i].getType().toLowerCase();
                    if (type.equalsIgnoreCase(annType)) {
                        continue;
                    }
                    if (linkersTypes.contains(annType)) {
                        priority.add(i);
                    }
                }
                collectedTypesToMerge.addAll(linkersTypes);
            }
            // sort by group name, annotations without a group first
            priority.sort(new IndexComparators.IndexComparator() {
                @Override
                public int compare(int a, int b) {
                    SequenceAnnotationWrapper annA = annotations[a];
                    SequenceAnnotationWrapper annB = annotations[b];
                    String groupNameA = annA.getGroupForDisplay();
                    String groupNameB = annB.getGroupForDisplay();
                    if (groupNameA == null && groupNameB == null) {
                        return 0;
                    }
                    if (groupNameA == null) {
                        return -1;
                    }
                    if (groupNameB== null) {
                        return 1;
                    }
                    int compare = groupNameA.compareTo(groupNameB);
                    if (compare != 0) {
                        return compare;
                    }
                    if (annA.getType().equals(annB.getType())) {
                        return 0;
                    }
                    // we need to make sure that annotations with the same group name but different type go together
                    SequenceAnnotationGroup groupA = SequenceAnnotationGroup.getAnnotationGroup(annA.getType());
                    SequenceAnnotationGroup groupB = SequenceAnnotationGroup.getAnnotationGroup(annB.getType());
                    if (groupA == groupB) {
                        return 0;
                    }
                    if (groupA == null) {
                        return 1;
                    } else if (groupB == null) {
                        return -1;
                    }
                    String groupName = groupA.getGroupName();
                    String groupName1 = groupB.getGroupName();
                    return groupName.compareTo(groupName1);
                }
            });
        } else {
            // Linkers are never added here for circular layouts. Their priority stays in array
            // order, while linear ones are sorted by start.
            addLinkers = !circular;
        }

        if (addLinkers) {
            priority.sort(priorityComparator);
        }

        List<AnnotationRow> rows = new ArrayList<AnnotationRow>();
        int groupStart = 0;
        String lastGroup = null;
        // Ungrouped annotations are placed one at a time. A run of consecutive annotations with
        // the same non-null group covers positions groupStart up to i and is placed together when
        // the group changes or the list ends. The annotation at i is then handled normally.
        for (int i = 0; i < priority.size(); i++) {
            int ia = priority.get(i);
            SequenceAnnotationWrapper ann = annotations[ia];
            String group = ann.getGroupForDisplay();
            if (lastGroup != null) {
                if (!lastGroup.equals(group)) {
                    placeGroup(rows, priority.toArray(groupStart, i), addLinkers);
                    lastGroup = null;
                } else {
                    continue;
                }
            }
            if (group != null) {
                groupStart = i;
                lastGroup = group;
            } else {
                placeAnnotation(rows, ia, addLinkers);
            }
        }
        if (lastGroup != null) {
            placeGroup(rows, priority.toArray(groupStart, priority.size()), addLinkers);
        }

        // Renumbers this type's rows fullest first, and the priority annotations follow their
        // rows.
        reindexRows(priority, rows);

        return rows;
    }

    /**
     * Checks on a scratch row whether the group members fit together without overlapping one
     * another. If not, each is placed alone by first fit. If so, the whole group goes into the
     * first row that takes all of them, with a new row appended when none does.
     */
    private void placeGroup(List<AnnotationRow> rows, int[] annotations, boolean addLinkers) {
        // check whether the whole group fits together in one row
        AnnotationRow row = new AnnotationRow();
        boolean added = true;
        for (int index : annotations) {
            if (!tryPlace(row, this.annotations[index], false)) {
                added = false;
                break;
            }
        }
        if (!added) {
            for (Integer index : annotations) {
                placeAnnotation(rows, index, addLinkers);
            }
            return;
        }
        // otherwise, put the whole group into the first row that takes it
        int i = 0;
        for (; i <= rows.size(); i++) {
            if (i == rows.size()) {
                rows.add(new AnnotationRow());
            }

            AnnotationRow testRow = rows.get(i);
            boolean toOld = true;
            // The test-only pass leaves testRow unchanged, so a partial fit never leaves stray
            // spans behind.
            for (int index : annotations) {
                if (!tryPlace(testRow, this.annotations[index], true)) {
                    toOld = false;
                    break;
                }
            }
            if (toOld) {
                for (int index : annotations) {
                    if (tryPlace(testRow, this.annotations[index], false)) {
                        rowIndices[index] = i;
                    } else {
                        throw new IllegalStateException("It worked when we tested adding it above");
                    }
                }
                return;
            }

            if (i == rows.size()) {
                throw new IllegalStateException("we should have added it to the new empty row!");
            }
        }

    }

    /**
     * First fit: tries rows in order and appends an empty row when none takes the annotation. A
     * new row is built with the addLinkers flag only from the eleventh row on, where i >= 10.
     */
    private void placeAnnotation(List<AnnotationRow> rows, int index, boolean addLinkers) {
        int i = 0;
        for (; i <= rows.size(); i++) {
            if (i == rows.size()) {
                rows.add(new AnnotationRow(addLinkers && i >= 10));
            }

            final AnnotationRow testRow = rows.get(i);

            if (tryPlace(testRow, annotations[index], false)) {
                rowIndices[index] = i;
                break;
            }
            if (i == rows.size()) {
                throw new IllegalStateException("we should have added it to the new empty row!");
            }

        }
    }

    /**
     * Same value as getRowSize: the pixel thickness of the row.
     */
    public int getRowLength(int row) {
        return rowSizes[row];
    }

    public int getRowCount() {
        // Counts rowSizes, not the rowCount field, so it stays 0 until computeSizes or ofCount has
        // run.
        return rowSizes != null ? rowSizes.length : 0;
    }

    /**
     * For each row, lists the ranges not covered by its annotations. Each annotation covers
     * getMinIndex()-1 to getMaxIndex(), and the spans are sorted by start. A gap is added only
     * where a span starts after the previous exclusive end. Every list ends with a range up to
     * Integer.MAX_VALUE, and a header row gets an empty list.
     */
    public List<List<Interval>> getRowIntervals() {
        List<List<Interval>> intervalsPerRow = new ArrayList<List<Interval>>();
        for (int i = 0; i < getRowCount(); i++) {
            intervalsPerRow.add(new ArrayList<Interval>());
        }

        for (int i = 0; i < annotations.length; i++) {
            SequenceAnnotationWrapper annotation = annotations[i];
            int rowIndex = getRowIndex(i);
            List<Interval> rowIntervals = intervalsPerRow.get(rowIndex);
            Interval interval = new Interval(annotation.getMinIndex()-1, annotation.getMaxIndex());
            rowIntervals.add(interval);
        }
        List<List<Interval>> freeRanges = new ArrayList<List<Interval>>();

        for (int i = 0; i < getRowCount(); i++) {
            List<Interval> inverse = new ArrayList<Interval>();
            if (i == 0 && hasHeaderRow) {
                freeRanges.add(inverse);
            } else {
                List<Interval> rowIntervals = intervalsPerRow.get(i);
                GeneralUtilities.sort(rowIntervals, new Comparator() {
                    public int compareIntervals(Interval o1, Interval o2) {
                        return o1.getMin() - o2.getMin();
                    }

                    public int compare(Object o1, Object o2) {
                        return compareIntervals((Interval)o1, (Interval)o2);
                    }
                });
                int last = Integer.MIN_VALUE;
                for (Interval interval : rowIntervals) {
                    int min = interval.getMin();
                    if (min > last) {
                        inverse.add(new Interval(last, min));
                    }
                    last = interval.getMaxExclusive();
                }
                inverse.add(new Interval(last, Integer.MAX_VALUE));


                freeRanges.add(inverse);
            }

        }
        return freeRanges;
    }

    /**
     * Leaves out the header row when one is reserved.
     */
    public int getVisibleRowCount() {
        if (hasHeaderRow) {
            return getRowCount() - 1;
        }
        return getRowCount();
    }

    /**
     * @return the location of the annotation in annotations
     */
    public int findAnnotationIndex(int annotationIndex) {
        // Linear scan that returns the first position whose wrapper has the given annotation
        // index, or -1 when none does.
        int length = annotations.length;
        for (int i = 0; i < length; i++)
            if (annotations[i].getAnnotationIndex() == annotationIndex)
                return i;
        return -1;
    }

    /**
     * Sums the pixel heights of the given layouts, so each needs computeSizes first.
     */
    public static int sumTotalSizes(List<SequenceAnnotationLayout> ls) {
        int size = ls.size();
        int sum = 0;
        for (int i = 0; i < size; i++) {
            sum += ls.get(i).getTotalSize();
        }
        return sum;
    }

    /**
     * Track indices must match. On the default track -1, the annotation's synthetic flag must also
     * equal includeAdhocAnnotations, while other tracks accept both kinds.
     */
    public boolean matchesTrack(SequenceAnnotationWrapper annotation, boolean includeAdhocAnnotations) {
        int trackIndex = getTrack().getTrackIndex();
        if (trackIndex != annotation.getTrackIndex()) {
            return false;
        }
        if (trackIndex == -1 && annotation.isSynthetic() != includeAdhocAnnotations) {
            return false;
        }
        return true;
    }

    /**
     * Same as getTotalSize, including any extra spacing.
     */
    @Override
    public int getSize() {
        return getTotalSize();
    }

    @Override
    public SequenceAnnotationLayout asLayout() {
        return this;
    }
}
