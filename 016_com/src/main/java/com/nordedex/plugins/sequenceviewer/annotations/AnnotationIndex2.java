/*
 * Assigns each sequence annotation to a display row so that annotations sharing a row do not
 * overlap, then turns those rows into pixel heights and offsets. setIncludeOrigin does the row
 * assignment: it packs annotations type by type into IntervalRow lists through rowsForType,
 * placeGroup, placeSingle and canPlace, and merges each type's rows into the rows built so far. It
 * then derives rowCount, moves grouped or multi-interval rows out of row 0 and builds the sorted
 * order. layout must run after that, because it sizes its arrays from rowCount and reads rowOf,
 * and the getters then read rowOf, rowExtents and rowOffsets. The static groupTypes map, shared by
 * all instances, lets types from the same annotation group share a row.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import unnamed.AnnotationRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances keep per-annotation data indexed like the annotations array (rowOf) and per-row data
 * indexed by row number (rowExtents, rowOffsets).
 */
public class AnnotationIndex2 {


    /**
     * Row number for each annotation, indexed like the annotations array; while one type is being
     * packed it briefly holds indices into that type's own row list before being remapped.
     */
    private int[] rowOf;

    /**
     * Held by reference as passed in; every index in rowOf and sortedOrder refers to a position in
     * this array.
     */
    private SequenceAnnotation2[] annotations;
    //maps the sorted index to the true annotation index.
    private int[] sortedOrder;
    // the height of each row in pixels
    //these values do not include extraspace
    private int[] rowExtents;
    // the y offset at which each row starts
    private int[] rowOffsets;
    /**
     * Pixel height of all rows together plus any reserved spacing, set by layout; zero means there
     * is nothing to draw.
     */
    private int totalLength;
    private int annotationCount;
    /**
     * When true, setIncludeOrigin always uses the multi-row packing and canPlace wraps positions
     * by period.
     */
    private boolean circular;
    /**
     * Length used to wrap positions on a circular sequence; the wrapping loops are skipped when it
     * is zero or negative.
     */
    private int period;
    /**
     * In compact mode layout caps the height of every row except the last.
     */
    private boolean compact;
    private final boolean reserveSpace;
    private boolean allowLabels;
    private final int spacing;
    private boolean reversed;
    /**
     * Set to 1 by layout only when reserveSpace is true; the space added to totalLength is this
     * value times spacing.
     */
    private int extraSpace;
    /**
     * One more than the highest row number in rowOf, set by computeRowCount; layout sizes its
     * arrays from it.
     */
    private int rowCount;
    /**
     * When true, row 0 is kept for the origin and for Excluded Region annotations, and every other
     * annotation moves down one row.
     */
    private boolean includeOrigin = false;
    /**
     * Set by adjustFirstRow when every row holds a grouped or multi-interval annotation; isVisible
     * then reports false.
     */
    private boolean overflow = false;
    /**
     * Shared placeholder with no annotations; layout and setIncludeOrigin return at once for it,
     * so its state stays as constructed.
     */
    public static AnnotationIndex2 EMPTY = new AnnotationIndex2(new SequenceAnnotation2[0], false, 0, false, true, false, 0, false);

    /**
     * Only stores settings and sizes the per-annotation arrays; no rows exist until
     * setIncludeOrigin runs.
     */
    public AnnotationIndex2(SequenceAnnotation2[] annotations, boolean circular, int period,
                            boolean compact, boolean allowLabels, boolean reserveSpace, int spacing,
                            boolean reversed) {
        this.circular = circular;
        this.period = period;
        this.compact = compact;
        this.reserveSpace = reserveSpace;
        this.allowLabels = allowLabels;
        this.spacing = spacing;
        this.reversed = reversed;
        this.annotationCount = annotations.length;

        this.annotations = annotations;

        rowOf = new int[annotationCount];
        sortedOrder = new int[annotationCount];
    }

    public int getCount() {
        return annotationCount;
    }

    public int getTotalLength() {
        return totalLength;
    }

    /**
     * Reads rowExtents with the argument used directly as a row number, so it returns the same
     * value as getRowExtent.
     */
    public int getRowWidth(int sortedIndex) {
        return rowExtents[sortedIndex];
    }

    /**
     * Middle of the annotation's row in pixels, e.g. a row starting at 11 with extent 8 gives 15;
     * needs layout to have run.
     */
    public int getCenterOffset(int index) {
        int row = rowOf[index];
        return rowOffsets[row] + rowExtents[row] / 2;
    }

    /**
     * Height of the row holding the annotation, the same for all annotations in that row.
     */
    public int getWidth(int index) {
        int row = rowOf[index];
        return rowExtents[row];
    }

    public int getRow(int index) {
        return rowOf[index];
    }

    public SequenceAnnotation2 getAnnotation(int index) {
        return annotations[index];
    }

    /**
     * Returns the annotation index found at the given position of the order built by sortIndices.
     */
    public int getSortedIndex(int sortedIndex) {
        return sortedOrder[sortedIndex];
    }

    /**
     * Highest row number plus one, so rowOf {0, 2, 1} gives 3 and an empty array gives 1; the
     * result is also cached in rowCount.
     */
    private int computeRowCount() {
        int rowCount = 0;
        int count = annotations.length;
        for (int i = 0; i < count; i++) {
            rowCount = Math.max(rowCount, rowOf[i]);
        }
        rowCount++;

        this.rowCount = rowCount;
        return rowCount;
    }

    /**
     * Optionally flips the rows, then orders annotation indices by row and, inside a row, by
     * falling priority.
     */
    private void sortIndices() {
        int count = annotations.length;

        if (reversed) {
            for (int i = 0; i < count; i++) {
                // With rowCount 3, rows 0, 1, 2 become 2, 1, 0; rowCount must already be computed
                // for this to stay in range.
                rowOf[i] = this.rowCount - 1 - rowOf[i];
            }
        }

        // Boxed indices are needed because the comparator works on Integer objects.
        Integer[] order = new Integer[sortedOrder.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }


        // Rows are small non-negative numbers, so their difference cannot overflow; ties put the
        // higher priority first.
        GeneralUtilities.sort(order, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) {
                int row1 = rowOf[i];
                int row2 = rowOf[j];
                if (row1 - row2 != 0) {
                    return row1 - row2;
                }

                SequenceAnnotation2 annot = annotations[i];
                SequenceAnnotation2 annot2 = annotations[j];
                return annot2.getPriority() - annot.getPriority();
            }
        });


        // sortedOrder[k] now holds the annotation index at position k, which getSortedIndex
        // returns.
        for (int i = 0; i < order.length; i++) {
            sortedOrder[i] = order[i];
        }
    }

    /**
     * Works out each row's pixel height from the renderers and stacks the rows into offsets; it
     * relies on setIncludeOrigin having set rowOf and rowCount first.
     */
    public void layout(double baseWidth, int rowHeight, int height) {
        if (this == EMPTY) {
            return;
        }
        if (annotationCount == 0 && !includeOrigin) {
            //there are no annotations. do nothing
            totalLength = 0;
            return;
        }

        // Fresh arrays on each call, so extents from an earlier layout are not carried over.
        rowExtents = new int[rowCount];
        rowOffsets = new int[rowCount];


        if (includeOrigin) {
            // The origin row starts with a full row height even if no annotation lands in it.
            rowExtents[0] = rowHeight;
        }
        for (int i = 0; i < annotationCount; i++) {
            int row = rowOf[i];
            SequenceAnnotation2 annot = annotations[i];
            AnnotationRenderer renderer = annot.getRenderer();
            List<SequenceAnnotationInterval> intervals = annot.getIntervals();
            for (int j = 0; j < intervals.size(); j++) {
                SequenceAnnotationInterval interval = intervals.get(j);
                // A row is as tall as the largest offset any of its intervals asks for; labels
                // count only when labels are allowed, the renderer is visible and the annotation
                // has a label.
                int offset = renderer.getLayoutOffset(allowLabels && renderer.isVisible() && annot.hasLabel(),
                        height, baseWidth, rowHeight, interval);
                rowExtents[row] = Math.max(rowExtents[row], offset);
            }
        }
        int maxheight;
        // In compact mode the cap shrinks as rows grow: 5 rows give 10, clamped to 4; 20 rows give
        // 2; 100 rows give 0, raised to 1.
        maxheight = 50 / rowCount;
        if (compact) {
            if (maxheight < 1) {
                maxheight = 1;
            }
            if (maxheight > 4) {
                maxheight = 4;
            }
        } else {
            // Without compact mode the cap is not read by the loop below.
            maxheight = Integer.MAX_VALUE;
        }

        totalLength = 0;
        // Each row starts where the rows above it end.
        for (int i = 0; i < rowCount; i++) {
            rowOffsets[i] = totalLength;

            //we always okay to include the last row, otherwise
            //we're projecting space for something we never use
            if (compact) {
                if (i == rowCount - 1) {
                    totalLength += rowExtents[i];
                } else {
                    totalLength += Math.min(rowExtents[i], maxheight);
                }
            } else {
                // Rows with no height take no space, and every other row gets one extra pixel as a
                // gap; extents {10, 0, 8} give offsets 0, 11, 11 and a total of 20.
                if (rowExtents[i] > 0) {
                    totalLength += rowExtents[i] + 1;
                }
            }
        }
        // The reserved space is spacing pixels added after the rows, reported through
        // getExtraSpace.
        if (reserveSpace) {
            extraSpace = 1;
            totalLength += extraSpace * spacing;
        }
    }

    public int getExtraSpace() {
        return extraSpace;
    }

    /**
     * Maps a lower-cased annotation type to the lower-cased types of its group; all types of one
     * group share the same list instance.
     */
    private static Map<String, List<String>> groupTypes = new HashMap<String, List<String>>();

    static {
        List<SequenceAnnotationGroup> groups = new ArrayList<SequenceAnnotationGroup>(SequenceAnnotationGroup.getAnnotationGroups());
        groups.add(new SequenceAnnotationGroup("", new String[]{"exon", "intron"}));
        // Each type of each group from getAnnotationGroups is keyed to one list holding every type
        // of that group, lower-cased.
        for (SequenceAnnotationGroup group : SequenceAnnotationGroup.getAnnotationGroups()) {
            List<String> unmodifiable = new ArrayList<String>();
            for (String type : group.getAnnotationTypes()) {
                unmodifiable.add(type.toLowerCase());
            }

            for (String type : group.getAnnotationTypes()) {
                groupTypes.put(type.toLowerCase(), unmodifiable);
            }
        }
    }

    /**
     * Compared against lower-cased types, so any casing of this type is skipped during row
     * packing.
     */
    private static final String EXCLUDED_REGION_TYPE = "Excluded Region".toLowerCase();

    /**
     * Returns null when the type belongs to no known group.
     */
    private static List<String> getSharedTypes(String type) {
        String name = type.toLowerCase();
        return groupTypes.get(name.toLowerCase());
    }

    /**
     * Assigns every annotation its row as well as storing the flag, and must run before layout
     * reads rowOf and rowCount.
     */
    public void setIncludeOrigin(boolean includeOrigin) {
        if (this == EMPTY) {
            return;
        }

        this.includeOrigin = includeOrigin;
        // With no annotations and no origin, rowOf and rowCount are left as they are, and layout
        // then reports zero length.
        if (annotationCount == 0 && !includeOrigin) {
            return;
        }


        // Circular sequences always use the packing path below.
        boolean linear = !circular;
        {
            int lastMax = Integer.MIN_VALUE;
            //all annotations fit in one row only if no interval starts at or before the end of the previous one
            for (int i = 0; i < annotationCount; i++) {
                if (!linear) {
                    break;
                }
                SequenceAnnotation2 annotation = annotations[i];
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // lastMax is one past the previous end, so a gap of one position is needed:
                    // 1-10 then 11-20 forces packing, 1-10 then 12-20 does not. Intervals are
                    // checked in array order, so input out of order also forces packing.
                    if (interval.getMinimumIndex() <= lastMax) {
                        linear = false;
                        break;
                    } else {
                        lastMax = interval.getMaximumIndex() + 1;
                    }
                }
            }
        }
        if (linear) {
            for (int i = 0; i < annotationCount; i++) {
                rowOf[i] = 0;
            }
        } else {
            // Types are handled one at a time in sorted lower-case order, so types earlier in that
            // order claim rows first.
            Set<String> types = new HashSet<String>();
            for (int i = 0; i < annotationCount; i++) {
                types.add(annotations[i].getType().toLowerCase());
            }
            List<String> sorted = new ArrayList<String>();
            sorted.addAll(types);
            GeneralUtilities.sort(sorted);

            List<IntervalRow> rows = new ArrayList<IntervalRow>();
            Set<String> seen = new HashSet<String>();

            for (String type : sorted) {
                // Excluded Region annotations are never packed; their rowOf keeps its current
                // value, and the exact type name is set to row 0 below when the origin is
                // included.
                if (EXCLUDED_REGION_TYPE.equals(type)) {
                    continue;
                }

                // A type already merged into an earlier type's rows is not packed again.
                if (seen.contains(type)) {
                    continue;
                }
                Set<String> extra = new HashSet<String>();
                extra.add(type);

                // rowsForType may add group-linked types to extra and sets rowOf of all
                // annotations it packs to indices into rowsForType.
                List<IntervalRow> rowsForType = rowsForType(type, extra);
                // When a type fits in a single row, other not yet placed types of the same
                // annotation group may join that row if they also fit in one row and do not
                // overlap it.
                if (rowsForType.size() == 1) {
                    IntervalRow onlyOne = rowsForType.get(0);

                    List<String> shared = getSharedTypes(type);
                    List<String> tryExtra = new ArrayList<String>();
                    if (shared != null) {
                        for (String sharedType : shared) {
                            if (!sharedType.equalsIgnoreCase(type)) {
                                if (sorted.contains(sharedType) && !seen.contains(sharedType) && !extra.contains(sharedType)) {
                                    tryExtra.add(sharedType);
                                }
                            }
                        }
                    }

                    if (tryExtra.size() > 0) {
                        for (String extraType : tryExtra) {
                            // Passing null keeps rowsForType from pulling in further group-linked
                            // types; it still sets the extra type's rowOf to 0, matching onlyOne's
                            // index. If the merge is refused, the type stays unseen and is packed
                            // again on its own turn.
                            List<IntervalRow> extraRows = rowsForType(extraType, null);
                            if (extraRows.size() == 1) {
                                //we can add it as well
                                if (!extraRows.get(0).overlapsRow(onlyOne)) {
                                    extra.add(extraType);
                                    onlyOne.addRow(extraRows.get(0));
                                    seen.add(extraType);
                                }
                            }
                        }
                    }
                }


                // Mark the type and everything merged with it so later iterations skip them.
                seen.add(type);
                for (String extraType : extra) {
                    seen.add(extraType);
                }
                // The first packed type becomes the starting rows as they are, so its indices are
                // already final.
                if (rows.size() == 0) {
                    rows.addAll(rowsForType);
                    continue;
                }

                //we do something fancy to see if we can fit all the rows for the given type anywhere
                //consecutively in the given rows
                int optionSize = rowsForType.size();
                int rowSize = rows.size();
                // overlaps[i][j] is true when existing row i and candidate row j can share a row,
                // since it stores the negated overlap test.
                boolean[][] overlaps = new boolean[rowSize][optionSize];

                for (int i = 0; i < rowSize; i++) {
                    for (int j = 0; j < optionSize; j++) {
                        overlaps[i][j] = !rows.get(i).overlapsRow(rowsForType.get(j));
                    }
                }

                //sets of 5 or fewer rows may start at any existing row; larger sets
                //always go below the existing rows
                boolean separate = optionSize > 5;
                // For example, 3 existing rows and 7 candidate rows give firstIndex 3, so all
                // candidates go into new rows; with 2 candidates every start from 0 to 3 is tried.
                int firstIndex;
                if (!separate) {
                    firstIndex = 0;
                } else {
                    firstIndex = rows.size();
                }
                for (int startRow = firstIndex; startRow <= rows.size(); startRow++) {
                    // Slot i is row startRow + i, and entry [i][j] says whether candidate j may go
                    // into that slot.
                    boolean[][] innerOverlap = new boolean[optionSize][optionSize];
                    for (int i = 0; i < optionSize; i++) {
                        for (int j = 0; j < optionSize; j++) {
                            if (startRow + i >= rowSize) {
                                //past the end of the existing rows a new empty row is added,
                                //which fits any row
                                innerOverlap[i][j] = true;
                            } else {
                                innerOverlap[i][j] = overlaps[startRow + i][j];
                            }
                        }
                    }

                    // A non-null result is read below as ordering[i] being the candidate placed in
                    // slot i.
                    int[] ordering = PermutationMatcher.findPermutation(innerOverlap);

                    //we've found a way to reorder the rows so that no
                    //two intervals from the same annotation overlap.  Go ahead and add them
                    if (ordering != null) {
                        // reverse turns a candidate index back into its slot, e.g. ordering {2, 0,
                        // 1} gives reverse {1, 2, 0}.
                        int[] reverse = new int[ordering.length];
                        for (int i = 0; i < ordering.length; i++) {
                            reverse[ordering[i]] = i;
                        }

                        // The annotations of the types just packed hold indices into rowsForType,
                        // so only they are remapped to global rows.
                        for (int i = 0; i < annotationCount; i++) {
                            if (!extra.contains(annotations[i].getType().toLowerCase())) {
                                continue;
                            }
                            rowOf[i] = startRow + reverse[rowOf[i]];
                        }
                        for (int i = 0; i < optionSize; i++) {
                            IntervalRow originalRow = rowsForType.get(ordering[i]);
                            if (startRow + i >= rows.size()) {
                                rows.add(originalRow);
                            } else {
                                // Merging is expected to succeed because each slot was chosen only
                                // where the two rows do not overlap.
                                if (!rows.get(startRow + i).addRow(originalRow)) {
                                    throw new IllegalStateException("We should always be able to add the row");
                                }
                            }
                        }
                        break;
                    }
                    // Once startRow equals rows.size() every slot is a new row, so a permutation
                    // must exist, and reaching this point without one is treated as an error.
                    if (startRow == rows.size()) {
                        throw new IllegalStateException("We are using all blank rows on this iteration - it should certainly fit!");
                    }
                }
            }
        }
        // The origin takes row 0: annotations whose type is exactly Excluded Region go there, and
        // everything else moves down one row.
        if (includeOrigin) {
            for (int i = 0; i < annotationCount; i++) {
                if ("Excluded Region".equals(annotations[i].getType())) {
                    rowOf[i] = 0;
                } else {
                    rowOf[i]++;
                }
            }
        }
        // Order matters: adjustFirstRow and sortIndices both need the fresh rowCount, and
        // sortIndices must see the final row numbers.
        computeRowCount();
        adjustFirstRow();
        sortIndices();
    }

    /**
     * A row is marked when it holds any annotation with more than one interval or a group name; if
     * row 0 is marked it trades places with the first unmarked row, e.g. with rows 0 and 1 marked
     * and row 2 clear, rows 0 and 2 swap.
     */
    private void adjustFirstRow() {
        //we prefer not to put annotations with several intervals or a group in the first row
        overflow = false;
        boolean[] forbidden = new boolean[rowCount];
        for (int i = 0; i < annotationCount; i++) {
            // Rows already marked are skipped, since one such annotation is enough.
            if (!forbidden[rowOf[i]]) {
                SequenceAnnotation2 annotation = annotations[i];
                if (annotation.getIntervals().size() > 1 || annotation.getGroupName() != null) {
                    forbidden[rowOf[i]] = true;
                }
            }
        }

        if (forbidden[0]) {
            // Searches from row 1 upward; toSwap stays -1 when every row is marked.
            int toSwap = -1;
            for (int i = 1; i < rowCount; i++) {
                if (!forbidden[i]) {
                    toSwap = i;
                    break;
                }
            }

            if (toSwap >= 0) {
                //we just swap row 0 and toSwap
                for (int i = 0; i < annotationCount; i++) {
                    int row = rowOf[i];
                    if (row == 0) {
                        rowOf[i] = toSwap;
                    } else if (row == toSwap) {
                        rowOf[i] = 0;
                    }
                }
            } else {
                //we actually have too much annotation to handle, so just skip it altogether
                overflow = true;

            }
        }

    }

    /**
     * False before layout, when layout found nothing to show, or when adjustFirstRow could not
     * clear row 0.
     */
    public boolean isVisible() {
        return totalLength > 0 && !overflow;
    }


    /**
     * An empty list counts as not left to right; otherwise only the first interval's direction
     * decides.
     */
    public static boolean isLeftToRight(List<SequenceAnnotationInterval> intervals) {
        if (intervals.isEmpty()) {
            return false;
        }
        return intervals.get(0).getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Reduces the annotation to the span it covers and checks or claims that span in the row: with
     * test true it only checks, with test false it adds the span, and callers read false as no
     * room. An annotation with no intervals fits anywhere and takes no space.
     */
    private boolean canPlace(IntervalRow row, SequenceAnnotation2 annotation, boolean test) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if (intervals.isEmpty()) {
            return true;
        }

        if (circular) {
            SequenceAnnotationInterval first = intervals.get(0);
            List<SequenceAnnotationInterval> region = new ArrayList<SequenceAnnotationInterval>();
            int start;
            int end;
            // Intervals are unwrapped in list order: each is shifted up by period until it starts
            // no earlier than the previous one, so with period 100 the intervals 90-100 then 1-10
            // become 90-100 and 101-110, giving start 90 and end 110.
            if (isLeftToRight(intervals)) {
                start = Math.min(first.getMinimumIndex(), first.getMaximumIndex());
                end = start;
                int lastStart = start;
                for (SequenceAnnotationInterval interval : intervals) {
                    int min = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
                    int max = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
                    while (min < lastStart && period > 0) {
                        min += period;
                        max += period;
                    }
                    end = Math.max(end, max);
                    lastStart = min;
                }
            } else {
                // Right-to-left annotations are unwrapped the other way, shifting each interval
                // down by period until it ends no later than the previous one, while tracking the
                // lowest start.
                end = Math.max(first.getMinimumIndex(), first.getMaximumIndex());
                start = end;
                int lastEnd = end;
                for (SequenceAnnotationInterval interval : intervals) {
                    int min = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
                    int max = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
                    while (max > lastEnd && period > 0) {
                        min -= period;
                        max -= period;
                    }
                    start = Math.min(start, min);
                    lastEnd = max;
                }
            }
            //move to region 1 to period
            while (start < 1 && period > 0) {
                start += period;
                end += period;
            }

            // Both shifts move start and end together, so the span length is kept while start
            // lands in 1 to period.
            while (start > period && period > 0) {
                start -= period;
                end -= period;
            }

            // A span of at least one full period covers the whole circle; a span past period is
            // split at the origin, so 90-110 with period 100 becomes 90-100 and 1-10.
            if (end - start + 1 >= period) {
                region.add(new SequenceAnnotationInterval(1, period));
            } else if (end > period) {
                region.add(new SequenceAnnotationInterval(start, period));
                region.add(new SequenceAnnotationInterval(1, end - period));
            } else {
                region.add(new SequenceAnnotationInterval(start, end));
            }

            for (SequenceAnnotationInterval interval : region) {
                if (row.overlaps(interval.getMinimumIndex(), interval.getMaximumIndex())) {
                    return false;
                }
            }
            // In test mode the row is left untouched.
            if (test) {
                return true;
            } else {
                for (SequenceAnnotationInterval interval : region) {
                    if (!row.addInterval(interval.getMinimumIndex(), interval.getMaximumIndex())) {
                        throw new IllegalStateException();
                    }
                }
                return true;
            }

        } else {
            // On a linear sequence the annotation blocks one continuous span that includes the
            // gaps between its intervals, e.g. 5-10 and 20-30 block 5-30.
            int start = Integer.MAX_VALUE;
            int end = Integer.MIN_VALUE;
            for (SequenceAnnotationInterval interval : intervals) {
                int min = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
                int max = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
                if (min < start) {
                    start = min;
                }
                if (max > end) {
                    end = max;
                }
            }
            if (test) {
                return !row.overlaps(start, end);
            } else {
                return row.addInterval(start, end);
            }
        }

    }

    /**
     * Packs the annotations of one type into a fresh list of rows and sets their rowOf to indices
     * in that list. When extraTypes is not null and any of them has a group, every annotation of
     * any other type sharing one of those groups is packed too, and those types are added to
     * extraTypes.
     */
    private List<IntervalRow> rowsForType(String type, Set<String> extraTypes) {
        List<IntervalRow> rows = new ArrayList<IntervalRow>();
        Set<String> groups = null;
        List<Integer> forType = new ArrayList<Integer>();
        for (int i = 0; i < annotations.length; i++) {
            SequenceAnnotation2 annot = annotations[i];
            if (type.equalsIgnoreCase(annot.getType())) {
                String group = annot.getGroupName();
                if (group != null) {
                    if (groups == null) {
                        groups = new HashSet<String>();
                    }
                    groups.add(group);
                }
                forType.add(i);
            }
        }

        if (groups != null && extraTypes != null) {
            Set<String> extra = new HashSet<String>();

            for (SequenceAnnotation2 annotation : annotations) {
                if (type.equalsIgnoreCase(annotation.getType())) {
                    continue;
                }

                String group = annotation.getGroupName();
                if (group != null && groups.contains(group)) {
                    extra.add(annotation.getType().toLowerCase());
                }
            }

            if (!extra.isEmpty()) {
                // All annotations of a linked type are added, not only those in the shared groups.
                for (int i = 0; i < annotations.length; i++) {
                    String extraType = annotations[i].getType().toLowerCase();
                    if (type.equalsIgnoreCase(extraType)) {
                        continue;
                    }

                    if (extra.contains(extraType)) {
                        forType.add(i);
                    }
                }
                extraTypes.addAll(extra);
            }
            // Sorting by group name, with ungrouped annotations first, makes each group a
            // consecutive run for the loop below, and the stable sort keeps array order within a
            // group. Without this branch forType stays in array order, so members of one group
            // form a run only where they are adjacent.
            Collections.sort(forType, new Comparator<Integer>() {
                public int compare(Integer o1, Integer o2) {
                    SequenceAnnotation2 a1 = annotations[o1];
                    SequenceAnnotation2 a2 = annotations[o2];
                    String a1Group = a1.getGroupName();
                    String a2Group = a2.getGroupName();
                    if (a1Group == null && a2Group == null) {
                        return 0;
                    } else if (a1Group == null) {
                        return -1;
                    } else if (a2Group == null) {
                        return 1;
                    } else {
                        return (a1Group).compareTo(a2Group);
                    }
                }
            });
        }

        String currentGroup = null;
        int groupStart = 0;

        // Walks runs of equal group name: a run is placed as one unit by placeGroup when it ends,
        // and ungrouped annotations are placed one by one.
        for (int i = 0; i < forType.size(); i++) {
            int thisIndex = forType.get(i);
            String group = annotations[thisIndex].getGroupName();

            if (currentGroup != null) {
                if (currentGroup.equals(group)) {
                    continue;
                } else {
                    // The annotation that ended the run still goes through the checks below on the
                    // same pass, so it is not skipped.
                    placeGroup(rows, forType.subList(groupStart, i));
                    currentGroup = null;
                }
            }

            if (group != null) {
                currentGroup = group;
                groupStart = i;
            } else {
                placeSingle(rows, thisIndex);
            }
        }
        // The last run has no following annotation to end it, so it is placed here.
        if (currentGroup != null) {
            placeGroup(rows, forType.subList(groupStart, forType.size()));
        }

        return rows;
    }

    /**
     * Keeps all members of a group in one row when they fit together, using the first existing or
     * new row that can take every member.
     */
    private void placeGroup(List<IntervalRow> rows, List<Integer> group) {
        // A scratch row checks that the members fit alongside each other, so afterwards each
        // member only needs checking against the target row on its own.
        IntervalRow test = new IntervalRow();
        boolean mustSeparateRows = false;
        for (int i : group) {
            if (!canPlace(test, annotations[i], false)) {
                mustSeparateRows = true;
            }
        }

        //if they can't all be placed in the same row with each other, then we just place them normally
        if (mustSeparateRows) {
            for (int i : group) {
                placeSingle(rows, i);
            }
            return;
        }

        // The loop may append one empty row, which always takes a group that already fitted in the
        // scratch row.
        for (int row = 0; row <= rows.size(); row++) {
            if (row == rows.size()) {
                rows.add(new IntervalRow());
            }
            IntervalRow theRow = rows.get(row);

            boolean canPlaceInRow = true;
            for (int i : group) {
                if (!canPlace(theRow, annotations[i], true)) {
                    canPlaceInRow = false;
                }
            }

            if (canPlaceInRow) {
                for (int i : group) {
                    if (!canPlace(theRow, annotations[i], false)) {
                        throw new IllegalStateException("It worked when we tested adding it above");
                    }
                    rowOf[i] = row;
                }
                return;
            }
            if (row == rows.size()) {
                throw new IllegalStateException("we should have added it to the new empty row!");
            }

        }
    }

    /**
     * First fit: the annotation goes into the lowest row with room, a new row is appended when
     * none has room, and canPlace claims the span there.
     */
    private void placeSingle(List<IntervalRow> rows, int annotationIndex) {
        for (int i = 0; i <= rows.size(); i++) {
            if (i == rows.size()) {
                rows.add(new IntervalRow());
            }
            if (canPlace(rows.get(i), annotations[annotationIndex], false)) {
                rowOf[annotationIndex] = i;
                break;
            }
            if (i == rows.size()) {
                throw new IllegalStateException("we should have added it to the new empty row!");
            }
        }

    }

    /**
     * Indexed by row number; valid only after layout has built rowExtents.
     */
    public int getRowExtent(int row) {
        return rowExtents[row];
    }

    /**
     * Zero until layout builds rowExtents, including when layout returns early because there is
     * nothing to place.
     */
    public int getRowCount() {
        return rowExtents != null ? rowExtents.length : 0;
    }

    /**
     * Leaves out the origin row when it is included.
     */
    public int getVisibleRowCount() {
        if (includeOrigin) {
            return getRowCount() - 1;
        } else {
            return getRowCount();
        }
    }
}
