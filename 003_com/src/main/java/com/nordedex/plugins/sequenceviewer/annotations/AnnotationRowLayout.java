/*
 * Assigns every annotation a row so that annotations sharing a row never overlap, then measures
 * each row's extent and offset for drawing. packRows must run before computeLayout. packRows packs
 * each lowercase type into its own rows by first fit and tries to fold grouped types into a type
 * that needs one row. It then fits those rows into existing or blank rows through
 * AssignmentSolver, optionally reserves row 0 for excluded regions, and calls sortRows.
 * computeLayout reads the shared rows array and rowCount to fill per-row extents, offsets and the
 * total length, which the getters expose.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AnnotationGlyph;

/*
 * Packs rows - attempts to lay out annotations to fit into as few rows as possible without overlapping,
 * stuffing as many annotations side by side as possible
 */
public class AnnotationRowLayout {
    /**
     * Row index of each annotation, indexed like the annotations array. It holds type-local
     * indices during packing and global indices once packRows finishes.
     */
    private int[] rows;
    private EditableAnnotation[] annotations;
    /**
     * After sortRows, position i holds the annotation index that comes i-th in draw order: by row,
     * then by descending minimum start.
     */
    private int[] sortedOrder;
    /**
     * Largest glyph length found in each row, plus the decoration size seeded into row 0 when
     * excluded regions are shown.
     */
    private int[] rowExtents;
    /**
     * Running sum of the preceding rows' contributions, giving where each row begins along the
     * layout.
     */
    private int[] rowOffsets;
    /**
     * Sum of all row contributions plus any spacer, or 0 when there are no annotations.
     */
    private int totalLength;
    private int annotationCount;
    private boolean circular;
    private int circularLength;
    private boolean compact;
    private final boolean hasSpacer;
    private boolean strandAware;
    private final int spacerHeight;
    private boolean reversed;
    /**
     * Stays 0 unless a spacer is configured, in which case computeLayout sets it to 1.
     */
    private int spacerRows;
    /**
     * Number of rows produced by packing, set by sortRows. computeLayout depends on it.
     */
    private int rowCount;
    /**
     * Set by packRows. When true, row 0 is reserved for excluded-region annotations and every
     * other row is shifted down by one.
     */
    private boolean excludeRegions = false;

    public static AnnotationRowLayout EMPTY = new AnnotationRowLayout(new EditableAnnotation[0], false, 0, false, true, false, 0, false);

    /**
     * The annotations array is kept without copying. rows and sortedOrder get one slot per
     * annotation, while row-dependent arrays wait for computeLayout.
     */
    public AnnotationRowLayout(EditableAnnotation[] annotations, boolean circular, int circularLength, boolean compact, boolean strandAware, boolean hasSpacer, int spacerHeight, boolean reversed) {
        this.circular = circular;
        this.circularLength = circularLength;
        this.compact = compact;
        this.hasSpacer = hasSpacer;
        this.strandAware = strandAware;
        this.spacerHeight = spacerHeight;
        this.reversed = reversed;
        annotationCount = annotations.length;
        this.annotations = annotations;

        rows = new int[annotationCount];
        sortedOrder = new int[annotationCount];
    }

    public int getAnnotationCount() {
        return annotationCount;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int getRowExtent(int row) {
        return rowExtents[row];
    }

    /**
     * Returns the midpoint of the annotation's row using integer division, e.g. offset 10 and
     * extent 7 give 13.
     */
    public int getAnnotationCenter(int annotationIndex) {
        int row = rows[annotationIndex];
        return rowOffsets[row] + rowExtents[row] / 2;
    }

    public int getAnnotationExtent(int annotationIndex) {
        int row = rows[annotationIndex];
        return rowExtents[row];
    }

    public int getAnnotationRow(int annotationIndex) {
        return rows[annotationIndex];
    }

    public EditableAnnotation getAnnotation(int annotationIndex) {
        return annotations[annotationIndex];
    }

    /**
     * Reads sortedOrder directly, so it only has meaning after packRows has called sortRows.
     */
    public int getSortedIndex(int actualIndex) {
        return sortedOrder[actualIndex];
    }

    /**
     * rowCount is derived here as the highest row index plus one, so every row index from 0 up to
     * the highest row is counted even if some have no annotation.
     */
    private void sortRows() {
        int rowCount = annotations.length;
        int maxRow = 0;
        for(int i = 0; i < rowCount; i++) {
            maxRow = Math.max(maxRow, rows[i]);
        }
        maxRow++;
        // Mirrors row order, e.g. with 3 rows, row 0 becomes 2 and row 2 becomes 0.
        if(reversed) {
            for (int i = 0; i < rowCount; i++) {
                rows[i] = maxRow - rows[i] - 1;
            }
        }

        Integer[] sortedOrder2 = new Integer[sortedOrder.length];
        for(int i = 0; i < sortedOrder2.length; i++){
            sortedOrder2[i] = i;
        }
        // Orders annotations by row first, then by descending minimum start within a row.
        Arrays.sort(sortedOrder2, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                int rowIndexComparison = rows[o1] - rows[o2];
                if(rowIndexComparison != 0) {
                    return rowIndexComparison;
                }
                EditableAnnotation ann1 = annotations[o1];
                return annotations[o2].getMinStart() - ann1.getMinStart();
            }
        });

        for(int i = 0; i < sortedOrder2.length; i++) {
            sortedOrder[i] = sortedOrder2[i];
        }
        this.rowCount = maxRow;
    }

    /**
     * Needs packRows first, since the extent and offset arrays are sized by the rowCount that
     * sortRows sets. With no annotations it only zeroes totalLength, so getRowCount stays 0.
     */
    public void computeLayout(double modelViewScale, int modelDecorationSize, int width) {
        if(annotationCount == 0) {
             totalLength = 0;
            return;
        }


        rowExtents = new int[rowCount];
        rowOffsets = new int[rowCount];
        // The excluded-region row has no packed annotations sized here, so it starts at the
        // decoration size.
        if (excludeRegions) {
            rowExtents[0] = modelDecorationSize;
        }

        for(int i = 0; i < annotationCount; i++) {
            int row = rows[i];
            EditableAnnotation annotation = annotations[i];
            AnnotationGlyph glyph = annotation.getKind();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // A row's extent is the largest getLength result over all intervals of the
                // annotations in it. The boolean argument is true only when strand awareness is
                // on, the glyph is filled and the annotation is locked.
                int length = glyph.getLength(strandAware && glyph.isFilled() && annotation.isLocked(), width, modelViewScale, modelDecorationSize, interval);
                rowExtents[row] = Math.max(rowExtents[row], length);
            }
        }

        // In compact mode, every row but the last is capped at 50 divided by rowCount, clamped to
        // between 1 and 4. For example, 20 rows give 2, 5 rows give 10 clamped to 4, and 100 rows
        // give 0 raised to 1.
        int maxLengthRemaining = 50 / rowCount;
        int compactRowLimit;
        if(compact) {
            compactRowLimit = maxLengthRemaining;
            if (compactRowLimit < 1) {
                compactRowLimit = 1;
            }
            if (compactRowLimit > 4) {
                compactRowLimit = 4;
            }
        }else {
            compactRowLimit = Integer.MAX_VALUE;
        }

        totalLength = 0;
        // Each row's offset is the total before it. In compact mode the last row always adds its
        // full extent. Otherwise a non-empty row adds its extent plus one unit of gap, and an
        // empty row adds nothing but still receives an offset.
        for(int row = 0; row < rowCount; row++) {
            rowOffsets[row] = totalLength;
            if(compact) {
                if(row == rowCount-1) {
                    totalLength += rowExtents[row];
                } else {
                    totalLength += Math.min(rowExtents[row], compactRowLimit);
                }
            }else {
                if(rowExtents[row] > 0) {
                    totalLength += rowExtents[row] + 1;
                }
            }
        }

        // The spacer is added once, after all rows, so it does not affect any rowOffsets entry.
        if(hasSpacer) {
            spacerRows = 1;
            totalLength += spacerRows * spacerHeight;
        }
    }

    public int getSpacerRows() {
        return spacerRows;
      }

    private static Map<String, List<String>> groupsByType = new HashMap<String, List<String>>();
    private static final String excludedRegionType;
    static {
        List<SequenceAnnotationGroup> groups = new ArrayList<SequenceAnnotationGroup>(SequenceAnnotationGroup.getAnnotationGroups());
        groups.add(new SequenceAnnotationGroup("", new String[]{"exon", "intron"}));
        // Maps each lowercase type to a shared lowercase list of all types in its group. A type
        // listed in several groups ends up mapped to the last group visited.
        for (SequenceAnnotationGroup sequenceAnnotationGroup : SequenceAnnotationGroup.getAnnotationGroups()) {
            List<String> groupTypes = new ArrayList<String>();

            for (String type : sequenceAnnotationGroup.getAnnotationTypes()) {
                groupTypes.add(type.toLowerCase());
            }

            for (String type : sequenceAnnotationGroup.getAnnotationTypes()) {
                groupsByType.put(type.toLowerCase(), groupTypes);
            }
        }

        excludedRegionType = "Excluded Region".toLowerCase();
    }

    /**
     * @param type The type to get the group of.  Note this method is case insensitive
     * @return A list of annotation types that are grouped with this annotation, including the type argument
     */
    private static List<String> getGroupTypes(String type) {
        // Returns null when the type belongs to no group, so callers must check for it.
        type = type.toLowerCase();
        return groupsByType.get(type.toLowerCase());
    }

    /**
     * Records the excluded-region flag even for an empty layout, which affects getVisibleRowCount
     * and computeLayout.
     */
    public void packRows(boolean outOfOrderIntervals) {
        this.excludeRegions = outOfOrderIntervals;
        if(annotationCount == 0) {
            return;
        }
        // need to set the type of all the annotations properly - should not be null!
        Set<String> allTypes = new HashSet<String>();
        // Types are lowercased so that differently cased spellings share one entry, then sorted so
        // packing visits them in a fixed order.
        for(int i = 0; i < annotationCount;i++) {
            allTypes.add(annotations[i].getType().toLowerCase());
        }
        // generate all types of annotations - sorted
        List<String> allTypesList = new ArrayList<String>();
        allTypesList.addAll(allTypes);        
        Collections.sort(allTypesList);


        List<AnnotationRow> allRows = new ArrayList<AnnotationRow>();
        Set<String> assignedTypes = new HashSet<String>();
        for(String type : allTypesList) {

            // do not pack Excluded regions
            if (excludedRegionType.equals(type)) {
                continue;
            }

            if(assignedTypes.contains(type)) {
                //we've already changed the type lookup to the group of this type, and packed the row along with this type
                continue;
            }

            Set<String> currentTypeGroup = new HashSet<String>(); // exon, intron, CDS
            currentTypeGroup.add(type);

            // assignRows writes type-local row indices into rows for this type's annotations. They
            // are remapped to global rows once a fit is found.
            List<AnnotationRow> toPack = assignRows(type);

            // merge these rows with the groups if possible
            if(toPack.size() == 1) {
                AnnotationRow newRow = toPack.get(0);
                List<String> groupTypes = getGroupTypes(type);
                List<String> typesInGroup = new ArrayList<String>();
                if(groupTypes != null) {
                    for(String eachType : groupTypes) {
                        if(!eachType.equalsIgnoreCase(type) && allTypesList.contains(eachType) && !assignedTypes.contains(eachType)) {
                            // this type is grouped with the current type and is to be displayed
                            typesInGroup.add(eachType);
                        }
                    }
                }

                if(typesInGroup.size() > 0) {
                    for(String each : typesInGroup) {
                        // try to merge each of these types with the group
                        List<AnnotationRow> eachTypesRow = assignRows(each);
                        if(eachTypesRow.size() == 1) {
                            // A group type that fails to merge stays unassigned and is packed
                            // later in its own iteration, which rewrites its row indices.
                            if(!eachTypesRow.get(0).conflictsWith(newRow)) {
                                // merge the two rows, if we can
                                currentTypeGroup.add(each);
                                newRow.merge(eachTypesRow.get(0));
                                assignedTypes.add(each);
                            }
                        }
                    }
                }

            }

            // dont lookup this type again, even if it could have gone into multiple groups
            assignedTypes.add(type);

            // The first packed type starts at row 0, so its local indices are already global.
            if(allRows.size() == 0) {
                // all initial types
                allRows.addAll(toPack);
                continue;
            }

            // try to fit this guy in them
            int typeCount = toPack.size();
            int rowCount = allRows.size();
            // An entry is true when the existing row and the new type row have no conflict and
            // could share a line.
            boolean[][] matrix = new boolean[rowCount][typeCount];
            for(int ro = 0; ro < rowCount; ro++) {
                for(int ty = 0; ty < typeCount; ty++) {
                    matrix[ro][ty] = !allRows.get(ro).conflictsWith(toPack.get(ty));
                }
            }
            // with more than 5 rows to place, only try the blank rows after the existing ones

            for(int rowStart = typeCount <= 5 ? 0 : allRows.size(); rowStart <= allRows.size(); rowStart++) {

                // Each window covers typeCount slots starting at rowStart. Slots past the existing
                // rows are blank and accept anything. For example, with 3 existing rows and 2 new
                // ones, rowStart 2 pairs existing row 2 with a blank row 3. With more than 5 new
                // rows only the all-blank window is tried.
                boolean[][] base = new boolean[typeCount][typeCount];
                for(int ro = 0; ro < typeCount; ro++) {
                    for(int ty = 0; ty < typeCount; ty++) {
                        base[ro][ty] = rowStart + ro >= rowCount ? true : matrix[rowStart + ro][ty];
                    }
                }

                // The result is read as window slot i receiving toPack row assignment[i], with
                // null meaning this window has no fit.
                int[] assignment = AssignmentSolver.solve(base);
                if(assignment != null) {
                    // Inverts the mapping so a type-local row index gives its window slot. Only
                    // annotations of the current group are remapped, since earlier types already
                    // hold global rows.
                    int[] reverseAssignment = new int[assignment.length];
                    for(int i = 0; i < assignment.length; i++) {
                        reverseAssignment[assignment[i]] = i;
                    }
                    for(int i = 0; i < annotationCount; i++) {
                        if(currentTypeGroup.contains(annotations[i].getType().toLowerCase())) {
                            rows[i] = rowStart + reverseAssignment[rows[i]];
                        }
                    }
                    for(int i = 0; i < typeCount; i++) {
                        int index = assignment[i];
                        AnnotationRow row = toPack.get(index);
                        if(rowStart + i >= allRows.size()) {
                            allRows.add(row);
                        }else {
                            boolean added = allRows.get(rowStart+i).merge(row);
                            if(!added) {
                                throw new IllegalStateException("We should always be able to add the row");
                            }
                        }
                    }
                    // done
                    break;
                }

                // The last window uses only blank rows, so a null result there ends packing with
                // an exception.
                if(rowStart == allRows.size()) {
                    throw new IllegalStateException("We are using all blank rows on this iteration - it should certainly fit!");
                }
                
            }
        }

        // if excluding regions, adjust grouping to create row 0 for excluded region. All others should be shifted by 1 and / or merged
        if (outOfOrderIntervals) {
            // Runs after packing, so excluded-region annotations, which were never packed, land in
            // row 0 and all others move down one row.
            for (int i = 0; i < annotationCount; i++){
                if ("Excluded Region".equals(annotations[i].getType())) {
                    rows[i] = 0;
                } else {
                    rows[i]++;
                }
            }

        }
        // Flips rows if reversed, fixes rowCount and builds the draw order.
        sortRows();
    }

    /**
     * For between-bases intervals the start and end come from swapped ends, so start is the
     * maximum index and end is the minimum.
     */
    private static int getStart(SequenceAnnotationInterval i) {
        if(i.isBetweenBases()) {
            return i.getMaximumIndex();
        }
        return i.getMinimumIndex();
        
    }

    private static int getEnd(SequenceAnnotationInterval i) {
        if(i.isBetweenBases()) {
            return i.getMinimumIndex();
        }
        return i.getMaximumIndex();
    }

    /**
     * Returns whether the annotation fit. A rejected annotation leaves the row unchanged because
     * every interval is checked before any is added.
     */
    private boolean tryAddToRow(AnnotationRow row, EditableAnnotation annotation) {
        List<SequenceAnnotationInterval> intervalList = annotation.getIntervals();
        if (circular) {
            List<SequenceAnnotationInterval> newTempIntervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval sequenceAnnotationInterval : intervalList) {
                int end = getEnd(sequenceAnnotationInterval);
                // On a circular sequence, an interval running past the length also occupies its
                // wrapped part from position 1. For example, with length 1000, end 1150 adds 1 to
                // 150, and any end beyond 2000 claims the whole 1 to 1000. Original intervals are
                // kept too.
                if(end > circularLength) {
                    if(end > 2 * circularLength) {
                        newTempIntervals.add(new SequenceAnnotationInterval(1, circularLength));
                    }else {
                        newTempIntervals.add(new SequenceAnnotationInterval(1, end-circularLength));
                    }
                }
            }
            newTempIntervals.addAll(intervalList);
            intervalList = newTempIntervals;
        }
        // Between-bases intervals are rebuilt with swapped ends before
        // SequenceAnnotationInterval.merge combines the list.
        intervalList = SequenceAnnotationInterval.merge(normalizeIntervals(intervalList), true);

        for (SequenceAnnotationInterval interval : intervalList) {
            if(row.intersects(getStart(interval), getEnd(interval))) {
                return false;
            }
        }
        for (SequenceAnnotationInterval interval : intervalList) {
            boolean added = row.add(getStart(interval), getEnd(interval));
            if(!added) {
                throw new IllegalStateException("It should be added because it not intersect above");
            }
        }
        return true;
    }

    private static List<SequenceAnnotationInterval> normalizeIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> normalized = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval i : intervals) {
            if(i.isBetweenBases()) {
                normalized.add(new SequenceAnnotationInterval(i.getMaximumIndex(), i.getMinimumIndex()));
            }else {
                normalized.add(i);
            }
        }
        return normalized;
    }

    /**
     * First-fit packing of one type, matched case-insensitively. Each annotation takes the lowest
     * existing row it fits in, otherwise a new empty row is appended. Returns the rows, with each
     * annotation's index recorded in rows.
     */
    private List<AnnotationRow> assignRows(String type) {
        List<AnnotationRow> preExistingRows = new ArrayList<AnnotationRow>();
        for(int i = 0; i < annotations.length; i++) {
            EditableAnnotation annotation = annotations[i];
            if(!type.equalsIgnoreCase(annotation.getType())) {
                continue;
            }
            // find first matching row
            for(int rowIndex = 0; rowIndex <= preExistingRows.size(); rowIndex++) {
                // A new row is created only when every existing row has rejected the annotation.
                if(rowIndex == preExistingRows.size()) {
                    preExistingRows.add(new AnnotationRow());
                }
                AnnotationRow row = preExistingRows.get(rowIndex);
                if(tryAddToRow(row, annotation)) {
                    rows[i] = rowIndex;
                    break;
                }
                if(rowIndex == preExistingRows.size()) {
                    throw new IllegalStateException("we should have added it to the new empty row!");
                }
            }
        }
        return preExistingRows;
    }

    /**
     * Returns the same extent as getRowExtent.
     */
    public int getRowSize(int row) {
        return rowExtents[row];
    }

    /**
     * Returns 0 until computeLayout has run on a non-empty layout.
     */
    public int getRowCount() {
        return rowExtents != null ? rowExtents.length : 0;
    }

    public int getVisibleRowCount() {
        // Leaves out row 0, which is reserved for excluded regions.
        if (excludeRegions) {
            return getRowCount() - 1;
        }
        return getRowCount();
    }
}
