/*
 * Assigns each annotation of one track to a display row and then turns those rows into pixel
 * widths, offsets and a total extent. setPrimary does the placement and must run before
 * computeLayout, because computeLayout reads the rowCount it leaves behind. If every interval
 * starts past the end of the one before, all annotations share row 0. Otherwise types are ordered
 * and each type's annotations are packed first-fit into rows. Those rows are then matched onto the
 * rows already built. The per-annotation rows array is the shared state that placement writes and
 * that the row, center and free-interval queries read.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.rendering.Layouter;
import com.nordedex.utilities.IntList;
import com.nordedex.utilities.IndexComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AnnotationIcon;
import com.nordedex.geneious.common.logging.ActivityLog;

public class AnnotationGroup extends Layouter {
    /**
     * Row index of each annotation, indexed like annotations; written during placement and then
     * shifted, flipped or remapped as a whole.
     */
    private int[] rows;
    private EditableAnnotation[] annotations;

    /**
     * Annotation indices ordered by row and then by descending start; filled by sortRows.
     */
    private int[] sortedOrder;

    /**
     * Width in pixels of each row, indexed by row and rebuilt on every computeLayout call.
     */
    private int[] rowWidths;
    /**
     * Starting pixel offset of each row, i.e. the sum of the space used by all earlier rows.
     */
    private int[] rowOffsets;
    /**
     * Pixel extent of the whole group including any reserved space; zero for an empty non-primary
     * group.
     */
    private int totalExtent;
    private int annotationCount;
    /**
     * Pixel budget shared among rows when row sizes are capped; each non-last row gets
     * MAX_EXTENT/rowCount, clamped to 1..4.
     */
    private static final int MAX_EXTENT = 50;
    public static final int FIRST_ROW = 0;
    private boolean circular;
    /**
     * Length of a circular sequence, used to shift interval coordinates by whole turns; wrapping
     * is skipped when it is not positive.
     */
    private int period;
    private boolean capRowSizes;
    /**
     * When set, setPrimary and computeLayout return at once, so the group keeps whatever rows and
     * extent it was built with.
     */
    private boolean placeholder;
    /**
     * Identifies the track; its track index decides the center offset, whether the group can float
     * and which annotations are on it.
     */
    private AnnotationPosition trackKey;

    /**
     * Builds a placeholder group with no annotations, so both layout passes return early and the
     * extent stays 0.
     */
    public static AnnotationGroup empty(int groupIdentifier) {
        return new AnnotationGroup(Integer.MIN_VALUE, groupIdentifier, new EditableAnnotation[0], false, 0, false, true, false, 0, false, true, 0);

    }
    /**
     * Shared empty instances; since they are placeholders, layout calls never change them.
     */
    public static AnnotationGroup EMPTY_GROUP = empty(-1);
    public static List<AnnotationGroup> EMPTY_GROUPS = Collections.singletonList(EMPTY_GROUP);
    public static List<Layouter> EMPTY_LAYOUTS = Collections.<Layouter>singletonList(EMPTY_GROUP);

    private boolean primary = false;
    private boolean topRowBlocked = false;
    /**
     * When set, computeLayout adds reservedSize pixels once to the total extent.
     */
    private final boolean reserveSpace;
    private final int reservedSize;
    /**
     * Number of reserved slots counted by computeLayout; 1 once reserveSpace has applied, else 0.
     */
    private int reserveCount;
    private boolean reversed;
    /**
     * Highest assigned row plus one; set by computeRowCount and read by sortRows and
     * computeLayout, so it must be at least 1 before computeLayout divides by it.
     */
    private int rowCount;
    /**
     * Passed to the icon width calculation so dynamic icons may size themselves from the interval.
     */
    private boolean useIntervalWidth;
    private int labelSpacing;

    /**
     * Builds a one-row placeholder whose extent and single row width are set to trackIdentifier.
     * The rows and sortedOrder arrays hold two zero-based entries when annotationCount is 2 and
     * one otherwise, and the annotation array is sized to the count but left empty for the caller
     * to fill.
     */
    public static AnnotationGroup create(int trackIdentifier, int annotationCount) {
        AnnotationGroup result = new AnnotationGroup(Integer.MIN_VALUE, -1, new EditableAnnotation[0], false, 0, false, true, false, 0, false, true, trackIdentifier);
        result.totalExtent = trackIdentifier+0;
        result.rowWidths = new int[] {result.totalExtent};
        result.rows = annotationCount == 2 ? new int[] {0, 0} : new int[] {0};
        result.sortedOrder = annotationCount == 2 ? new int[] {0, 1} : new int[] {0};
        result.rowOffsets = new int[] {0};
        result.annotationCount = annotationCount;
        result.annotations = new EditableAnnotation[annotationCount];
        return result;
    }

    /**
     * Copies the list into the slots made by create in list order, so annotation i of the list is
     * index i of the group.
     */
    public static AnnotationGroup create(int trackIdentifier, List<EditableAnnotation> annotations) {
        AnnotationGroup result = create(trackIdentifier, annotations.size());
        for (int i = 0, annsSize = annotations.size(); i < annsSize; i++) {
            EditableAnnotation annotation = annotations.get(i);
            result.annotations[i] = annotation;
        }
        return result;
    }

    /**
     * Row and order arrays are sized to the annotations but stay zero until setPrimary fills them.
     * The track key pairs keyIndex with groupIdentifier.
     */
    public AnnotationGroup(int keyIndex, int groupIdentifier, EditableAnnotation[] annotations, boolean circular, int period, boolean capRowSizes,
            boolean useIntervalWidth, boolean reserveSpace, int reservedSize, boolean reversed, boolean placeholder, int labelSpacing) {
        this.circular = circular;
        this.period = period;
        this.capRowSizes = capRowSizes;
        this.reserveSpace = reserveSpace;
        this.useIntervalWidth = useIntervalWidth;
        this.reservedSize = reservedSize;
        this.reversed = reversed;
        annotationCount = annotations.length;
        this.annotations = annotations;
        rows = new int[annotationCount];
        sortedOrder = new int[annotationCount];
        this.placeholder = placeholder;
        trackKey = new AnnotationPosition(keyIndex, groupIdentifier, Integer.MIN_VALUE);
        this.labelSpacing = labelSpacing;
    }

    public int getAnnotationCount() {
        return annotationCount;
    }

    public int getTotalExtent() {
        return totalExtent;
    }

    public int getRowWidth(int rowIndex) {
        return rowWidths[rowIndex];
    }
    public int getRowOffset(int rowIndex) {
        return rowOffsets[rowIndex];
    }

    /**
     * Checks the index against rows.length and reports the track key, placeholder flag and count,
     * so a bad index from a stale layout is easy to trace.
     */
    public int getAnnotationCenter(int annotationIndex) {
        if(annotationIndex < 0 || annotationIndex >= rows.length) {
            throw new IndexOutOfBoundsException("annotationIndex="+annotationIndex+
                    " but expected in range 0->"+(rows.length-1)+" trackIdentifier="+ trackKey+
             " isFakeOrEmptyLayouter="+placeholder+" annotationCount="+annotationCount);
        }
        return getRowCenter(rows[annotationIndex]);
    }

    /**
     * Centre of a row is its offset plus half its width, plus one on tracks with a non-negative
     * index; for offset 10 and width 7 that gives 13, or 14 on such a track.
     */
    public int getRowCenter(int rowIndex) {
        return rowOffsets[rowIndex] + rowWidths[rowIndex]/2 + (getTrackKey().getTrackIndex() >= 0 ? 1 : 0);
    }

    public int getAnnotationRowWidth(int annotationIndex) {
        return rowWidths[rows[annotationIndex]];
    }

    public int getRowOf(int annotationIndex) {
        return rows[annotationIndex];
    }

    public EditableAnnotation getAnnotation(int index) {
        return annotations[index];
    }

    public int getSortedIndex(int index) {
        return sortedOrder[index];
    }

    public EditableAnnotation[] getAnnotations() {
        return annotations;
    }

    /**
     * A single pass for the largest row; with no annotations the result is still 1, so later
     * arrays are never empty.
     */
    private int computeRowCount() {
        int l = annotations.length;
        int rowCount = 0;
        for(int i=0; i<l; i++) {
            rowCount = Math.max(rowCount, rows[i]);
        }
        rowCount++;
        this.rowCount = rowCount;
        return rowCount;
    }

    /**
     * Flips rows when reversed, which uses rowCount, so computeRowCount must run first; with
     * rowCount 3, row 0 becomes 2 and row 2 becomes 0. It then rebuilds sortedOrder ordered by row
     * ascending and, within a row, by start index descending.
     */
    private void sortRows() {
        int l = annotations.length;
        if(reversed) {
            for(int i=0; i<l; i++) {
                rows[i] = rowCount-1-rows[i];
            }
        }
        IntList order = new IntList(sortedOrder.length);
        for(int i=0; i<sortedOrder.length; i++) {
            order.add(i);
        }
        order.sort(new IndexComparators.IndexComparator() {
            public int compare(int indexA, int indexB) {
                int rowA = rows[indexA];
                int rowB = rows[indexB];



                int r = rowA - rowB;
                if(r != 0) return r;
                EditableAnnotation a = annotations[indexA];
                EditableAnnotation b = annotations[indexB];

                return b.getMinIndex() - a.getMinIndex();
            }
        });

        for(int i=0; i<order.size(); i++) {
            sortedOrder[i] = order.get(i);
        }
    }

    /**
     * Does nothing for placeholders, and gives an empty non-primary group a zero extent. Otherwise
     * it takes each row's width as the widest icon among all intervals in it. It then stacks the
     * rows into offsets and a total, capping non-last rows when capRowSizes is set.
     */
    public void computeLayout(double basesPerPixel, int margin, int maxIndex) {
        if(placeholder) {
            return;
        }
        if(annotationCount == 0 && !primary) {
            totalExtent = 0;
            return;
        }
        // Arrays are sized from rowCount set by setPrimary, so placement must come first.
        rowWidths = new int[rowCount];
        rowOffsets = new int[rowCount];

        // The primary group's row 0 is at least margin wide, even though it only holds excluded
        // regions.
        if(primary) {
            rowWidths[0] = margin;
        }

        for(int i=0; i<annotationCount; i++) {
            int rowIndex = rows[i];
            EditableAnnotation annotation = annotations[i];
            AnnotationIcon labeler = annotation.getIcon();
            int intervals = annotation.getNumberOfIntervals();

            for(int j=0; j<intervals; j++) {
                SequenceAnnotationInterval interval = annotation.getInterval(j);

                // The icon sizes itself from the interval only when interval width is enabled, the
                // icon is dynamic and the annotation's type is editable; otherwise it gets the
                // fixed-size path.
                int width = labeler.calculateWidth(useIntervalWidth && labeler.isDynamic() && annotation.isTypeEditable(), maxIndex, basesPerPixel, margin, interval, labelSpacing);
                rowWidths[rowIndex] = Math.max(rowWidths[rowIndex], width);
            }
        }

        //cap row  sizes - don't put huge annotations rows
        int maxSize = MAX_EXTENT/rowCount;
        // With capping, 5 rows give 50/5 = 10, clamped to 4 pixels, and 60 rows give 0, raised to
        // 1. Without capping no limit applies.
        if(capRowSizes) {
            if(maxSize < 1) maxSize = 1;
            if(maxSize > 4) maxSize = 4;
        }else {
            maxSize = Integer.MAX_VALUE;
        }
        //always need last one to be large enough
        totalExtent = 0;

        // Each row's offset is the extent used so far. Capped layouts add min(width, cap) for
        // every row but the last, which adds its full width. Uncapped layouts add width+1 for
        // non-empty rows and skip empty ones without moving the offset.
        for(int row=0; row<rowCount; row++) {
            rowOffsets[row] = totalExtent;
            if(capRowSizes) {
                if(row == rowCount-1) {
                    totalExtent += rowWidths[row];
                }else {
                    totalExtent += Math.min(rowWidths[row], maxSize);
                }
            }else {
                if(rowWidths[row] > 0) {
                    totalExtent += rowWidths[row]+1;
                }
            }
        }

        // Reserved space is added after the rows, so it does not shift any row offset.
        if(reserveSpace) {
             reserveCount = 1;
            totalExtent += reserveCount*reservedSize;
        }
    }

    public int getReserveCount() {
        return reserveCount;
    }

    /**
     * Maps each lowercase annotation type to the lowercase type list of its
     * SequenceAnnotationGroup; all types of one group share the same list instance.
     */
    private static Map<String, List<String>> TYPE_GROUPS = new HashMap<String, List<String>>();
    static {
        List<SequenceAnnotationGroup> groups = new ArrayList<SequenceAnnotationGroup>(SequenceAnnotationGroup.getAnnotationGroups());
        groups.add(new SequenceAnnotationGroup("", new String[] {"exon", "intron"}));
        for(SequenceAnnotationGroup group : SequenceAnnotationGroup.getAnnotationGroups()) {
            List<String> types = new ArrayList<String>();
            for(String type : group.getAnnotationTypes()) {
                types.add(type.toLowerCase());
            }
            for(String type : group.getAnnotationTypes()) {
                TYPE_GROUPS.put(type.toLowerCase(), types);
            }
        }
    }
    /**
     * Case-insensitive lookup; returns null for a type that belongs to no known group.
     */
    private static List<String> typeGroup(String type) {
        type = type.toLowerCase();
        return TYPE_GROUPS.get(type.toLowerCase());
    }

    /**
     * Lowercased so it can be compared with the lowercase type names that placement iterates.
     */
    private static final String EXCLUDED_TYPE = "Excluded Region".toLowerCase();

    public AnnotationPosition getTrackKey() {
        return trackKey;
    }

    /**
     * Per-type placement data: the sort rank from the annotation type and whether any annotation
     * of the type is multi-part.
     */
    private static class TypeInfo {
        int rank;
        boolean stackable;
    }
    


    /**
     * Records the primary flag and assigns every annotation a row, then recomputes rowCount, the
     * blocked-top-row flag and sortedOrder. A primary group shifts all rows down by one so that
     * row 0 holds only excluded regions.
     */
    public void setPrimary(boolean primary) {
        if(placeholder) {
            return;
        }
        this.primary = primary;
        if(annotationCount == 0 && !primary) {

            return;
        }
        // Index a following interval must lie beyond for the layout to stay on one row.
        int start = Integer.MIN_VALUE;


        boolean simple = !circular;
        // Only logs the size of very large layouts; placement proceeds the same way.
        if(annotationCount > 10000) {

            ActivityLog.log("layout "+annotationCount+" annotations");
        }
        // The one-row shortcut needs every interval, in array order across annotations, to start
        // at least two past the previous interval's end; circular sequences never take it.
        for(int i=0; i<annotationCount && simple; i++) {
            EditableAnnotation annotation = annotations[i];
            int intervals = annotation.getNumberOfIntervals();
            for(int j=0; j<intervals; j++) {

                SequenceAnnotationInterval interval = annotation.getInterval(j);
                int s = interval.getMinimumIndex();

                // After an interval 1..5 start is 6, so a next interval beginning at 6 ends the
                // shortcut while one beginning at 7 keeps it.
                if(s <= start) {
                    simple = false;
                    break;
                }
                start = interval.getMaximumIndex()+1;
            }
        }
        if(simple) {
            for(int i=0; i<annotationCount; i++) {
                rows[i] = 0;
            }
        }else {
            // typeToLower caches each original type's lowercase form. infos is keyed by both
            // spellings so differently-cased types share one TypeInfo, and types gets each
            // lowercase name once.
            Map<String, String> typeToLower = new HashMap<String, String>();
            Set<String> types = new HashSet<String>();
            final Map<String, TypeInfo> infos = new HashMap<String, TypeInfo>();
            for(int i=0; i<annotationCount; i++) {

                EditableAnnotation annotation = annotations[i];
                String type = annotation.getType();
                TypeInfo info = infos.get(type);
                if(info == null) {
                    String lowerType = type.toLowerCase();
                    info = infos.get(lowerType);
                    if(info == null) {
                        types.add(lowerType);
                        info = new TypeInfo();
                    }
                    infos.put(type, info);
                    infos.put(lowerType, info);
                }
                if(typeToLower.get(type) == null) {
                    typeToLower.put(type, type.toLowerCase());
                }
                // Rank is overwritten for every annotation, so it ends up as the rank of the last
                // annotation of that type in array order.
                info.rank = annotation.getAnnotationType().sortRank;
                // One multi-part annotation is enough to mark the whole type stackable.
                if(!info.stackable && isMultiPart(annotation)) {
                    info.stackable = true;
                }
            }


            List<String> allTypes = new ArrayList<String>();
            allTypes.addAll(types);
            // Orders types so non-stackable ones come first, then by ascending rank, then by name
            // ignoring case; placement follows this order, so earlier types claim rows nearer the
            // top.
            GeneralUtilities.sort(allTypes, new Comparator() {
                public int compareTypes(String a, String b) {
                    
                    TypeInfo infoA = infos.get(a);
                    TypeInfo infoB = infos.get(b);
                    if(infoA.stackable != infoB.stackable) {
                        if(infoA.stackable) {
                            return 1;
                        }else {
                            return -1;
                        }

                    }

                    int r = infoA.rank - infoB.rank;
                    if(r != 0) return r;
                    return a.compareToIgnoreCase(b);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareTypes((String)o1, (String)o2);
                }
            });

            // Local rows of occupied ranges, distinct from the per-annotation row field, which is
            // reached as AnnotationGroup.this.rows.
            List<AnnotationRow> rows = new ArrayList<AnnotationRow>();

            // Types already placed, either alone or folded into an earlier type's row.
            Set<String> done = new HashSet<String>();
            for(String type : allTypes) {
                if(EXCLUDED_TYPE.equals(type)) {
                    continue;
                }
                if(done.contains(type)) {

                }else {
                    Set<String> inThisGroup = new HashSet<String>();
                    inThisGroup.add(type);
                    // May add other types to inThisGroup when they share display groups with this
                    // type, so they are placed together.
                    List<AnnotationRow> fitRows = groupRowsForType(type, inThisGroup);
                    // Only a type that fits in a single row tries to absorb other types from its
                    // annotation group into that same row.
                    if(fitRows.size() == 1) {
                        AnnotationRow singleRow = fitRows.get(0);
                        List<String> similarTypes = typeGroup(type);

                        List<String> similarTypesInUse = new ArrayList<String>();
                        if(similarTypes != null) {
                            for(String s : similarTypes) {
                                if(s.equalsIgnoreCase(type)) {
                                    continue;
                                }
                                if(allTypes.contains(s)) {
                                    if(!done.contains(s) && !inThisGroup.contains(s)) {
                                        similarTypesInUse.add(s);
                                    }
                                }
                            }
                        }
                        if(similarTypesInUse.size() > 0) {
                            for(String similar : similarTypesInUse) {

                                // Passing null keeps the probe from pulling in display-group
                                // partners. The probe writes row 0 for each annotation it places,
                                // which matches singleRow's index 0 in fitRows.
                                List<AnnotationRow> similarRows = groupRowsForType(similar, null);
                                // A similar type is merged only if all of it fits in one row that
                                // does not overlap the row built so far.
                                if(similarRows.size() == 1 && !similarRows.get(0).conflictsWith(singleRow)) {
                                    inThisGroup.add(similar);
                                    singleRow.tryAdd(similarRows.get(0));
                                    done.add(similar);
                                }
                            }



                        }
                    }
                    done.add(type);
                    for(String s : inThisGroup) {
                        done.add(s);
                    }


                    // The first placed type's rows are taken as they are.
                    if(rows.size() == 0) {
                        rows.addAll(fitRows);
                    }else {

                        int newRowCount = fitRows.size();
                        int oldRowCount = rows.size();
                        // fits[i][j]: existing row i can take new row j
                        boolean[][] fits = new boolean[oldRowCount][newRowCount];


                        // Up to five new rows are matched against existing rows; larger sets skip
                        // matching and are appended below everything placed so far.
                        boolean simpleMatch = newRowCount <= 5;
                        if(simpleMatch) {

                            for(int i=0; i<oldRowCount; i++) {
                                for(int j=0; j<newRowCount; j++) {
                                    boolean fit = !rows.get(i).conflictsWith(fitRows.get(j));

                                    fits[i][j] = fit;

                                }
                            }
                        }
                        // Tries to overlay the new rows onto existing rows starting at
                        // matchOffset. Slots beyond the existing rows count as empty and always
                        // fit, so at matchOffset == rows.size() any match succeeds. For example,
                        // with 3 existing and 2 new rows, offset 2 uses fits[2][j] for the first
                        // slot and all true for the second.
                        for(int matchOffset=simpleMatch ? 0 : rows.size(); matchOffset<= rows.size(); matchOffset++) {
                            int[] match;
                            if(simpleMatch) {
                                boolean[][] sub = new boolean[newRowCount][newRowCount];
                                for(int i=0; i<newRowCount; i++) {
                                    for(int j=0; j<newRowCount; j++) {
                                        if(matchOffset+i >= oldRowCount) {
                                            sub[i][j] = true;
                                        }else {
                                            sub[i][j] = fits[matchOffset+i][j];
                                        }
                                    }
                                }
                                // Returns null when no assignment exists; otherwise match[n] is
                                // the fitRows index placed into slot n, as the loop below reads
                                // it.
                                match = MatchingSolver.solve(sub);
                            }else {

                                match = new int[newRowCount];
                                for(int i=0; i<match.length; i++) {
                                    match[i] = i;
                                }
                            }
                            if(match != null) {
                                // Inverse mapping from fitRows index to slot, used to renumber the
                                // annotations.
                                int[] inverse = new int[match.length];
                                for(int i=0; i<match.length; i++) {
                                    inverse[match[i]] = i;
                                }
                                // Annotations in this group still hold their fitRows index from
                                // groupRowsForType; they are moved to matchOffset plus their slot.
                                // Every type was stored in typeToLower above, so the lookup finds
                                // each one.
                                for(int i=0; i<annotationCount; i++) {
                                    String annotationType = annotations[i].getType();
                                    String s = typeToLower.get(annotationType);
                                    if(s == null) {
                                        throw new IllegalStateException("type='"+annotationType+"'");
                                    }
                                    if(inThisGroup.contains(s)) {
                                        AnnotationGroup.this.rows[i] = matchOffset + inverse[AnnotationGroup.this.rows[i]];
                                    }
                                }
                                for(int n=0; n<newRowCount; n++) {
                                    AnnotationRow row = fitRows.get(match[n]);
                                    if(matchOffset+n >= rows.size()) {
                                        rows.add(row);
                                    }else {
                                        boolean added = rows.get(matchOffset+n).tryAdd(row);
                                        if(!added) throw new IllegalStateException("We should always be able to add the row");
                                    }
                                }
                                // The first offset that works is kept, so new rows sit as close to
                                // the top as the existing rows allow.
                                break;
                            }else {
                                if(matchOffset == rows.size()) {
                                    throw new IllegalStateException("We are using all blank rows on this iteration - it should certainly fit!");
                                }
                            }
                        }
                    }
                }

            }

        }
        // The match on the literal "Excluded Region" is case-sensitive here, unlike the lowercase
        // check during placement.
        if(primary) {

            for(int i=0; i<annotationCount; i++) {
                if("Excluded Region".equals(annotations[i].getType())) {
                    rows[i] = 0;
                }else {
                    rows[i]+=1;
                }
            }
        }

        // Row count must be known before sortRows flips reversed rows, and the top-row check sees
        // rows before any flip.
        computeRowCount();
        updateTopRowBlocked();
        sortRows();
    }

    /**
     * Multi-part means more than one interval or membership in a display group.
     */
    private boolean isMultiPart(EditableAnnotation annotation) {
        return annotation.getNumberOfIntervals() > 1 || annotation.getDisplayGroup() != null;
    }

    /**
     * Marks the top row as blocked when any annotation in row 0 is multi-part.
     */
    private void updateTopRowBlocked() {
        topRowBlocked = false;
        for(int i=0; i<annotationCount; i++) {
            if(rows[i] == 0) {
                if(isMultiPart(annotations[i])) {
                    topRowBlocked = true;
                    return;
                }
            }
        }
        
    }

    /**
     * A group may float only if it takes space, its top row has no multi-part annotation and it is
     * on track -1.
     */
    public boolean canFloat() {
        return totalExtent > 0 && !topRowBlocked && getTrackKey().getTrackIndex() == -1;
    }

    /**
     * For an interval between bases the maximum index is treated as the start and the minimum as
     * the end; otherwise the natural order applies.
     */
    private static int startIndex(SequenceAnnotationInterval interval) {
        if(interval.isBetweenBases()) {
            return interval.getMaximumIndex();
        }else {
            return interval.getMinimumIndex();
        }
    }
    private static int endIndex(SequenceAnnotationInterval interval) {
        if(interval.isBetweenBases()) {
            return interval.getMinimumIndex();
        }else {
            return interval.getMaximumIndex();
        }
    }
    /**
     * True when all intervals share one direction and the interval starts run in that direction
     * with at most one step the other way, as a single wrap on a circular sequence would give.
     * Forward annotations allow one decrease; rightToLeft ones allow one non-decrease. No
     * intervals gives false.
     */
    public static boolean isMonotonic(EditableAnnotation annotation) {
        int intervals = annotation.getNumberOfIntervals();
        if(intervals < 1) return false;
        SequenceAnnotationInterval.Direction initial = annotation.getInterval(0).getDirection();
        int fails = 0;
        int backwards = 0;
        for(int i=1; i<intervals; i++) {
            SequenceAnnotationInterval interval = annotation.getInterval(i);
            if(interval.getDirection() != initial) {
                return false;
            }
            if(interval.getMinimumIndex() >= annotation.getInterval(i-1).getMinimumIndex()) {
                fails++;
            }else {
                backwards++;
            }
        }
        if(initial == SequenceAnnotationInterval.Direction.rightToLeft) {
            return fails <= 1;
        }else {
            return backwards <= 1;
        }
    }

    /**
     * An annotation with no intervals counts as not forward; any direction other than rightToLeft
     * counts as forward.
     */
    public static boolean isForward(EditableAnnotation annotation) {
        if(annotation.getNumberOfIntervals() == 0) {
            return false;
        }
        return annotation.getInterval(0).getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * With test set, only reports whether the annotation would fit; otherwise it also claims the
     * ranges in the row. An annotation with no intervals always fits and claims nothing.
     */
    private boolean canPlaceInRow(AnnotationRow row, EditableAnnotation annotation, boolean test) {
        int intervals = annotation.getNumberOfIntervals();
        if(intervals == 0) {

            return true;
        }
        // On a circular sequence the intervals are unrolled by whole periods into one continuous
        // span, then folded back into one or two ranges within 1..period.
        if(circular) {
            SequenceAnnotationInterval interval = annotation.getInterval(0);
            List<SequenceAnnotationInterval> intervals2 = new ArrayList<SequenceAnnotationInterval>();
            boolean monotonic = isMonotonic(annotation);
            int newStart;
            int newEnd;
            // shift each interval by whole periods so it follows on from the previous one
            if(isForward(annotation)) {
                int prevStart;
                // Forward example with period 100 and intervals 90..100 then 1..10: the second
                // starts before 90, so it becomes 101..110, giving the span 90..110.
                newStart = Math.min(interval.getMinimumIndex(), interval.getMaximumIndex());
                newEnd = prevStart = newStart;
                for(int i=0; i<intervals; i++) {
                    SequenceAnnotationInterval i2 = annotation.getInterval(i);
                    int start = Math.min(i2.getMaximumIndex(), i2.getMinimumIndex());
                    int end = Math.max(i2.getMaximumIndex(), i2.getMinimumIndex());
                    // Shifts only monotonic annotations, and only while period is positive, so the
                    // loop cannot run forever.
                    while(monotonic && start < prevStart && period > 0) {
                        start+= period;
                        end+= period;
                    }
                    newEnd = Math.max(newEnd, end);
                    prevStart = start;
                }
            }else {
                int prevEnd;
                newEnd = Math.max(interval.getMinimumIndex(), interval.getMaximumIndex());
                newStart = prevEnd = newEnd;
                for(int i=0; i<intervals; i++) {
                    SequenceAnnotationInterval i2 = annotation.getInterval(i);
                    int start = Math.min(i2.getMaximumIndex(), i2.getMinimumIndex());
                    int end = Math.max(i2.getMaximumIndex(), i2.getMinimumIndex());
                    while(monotonic && end > prevEnd && period > 0) {
                        start-= period;
                        end-= period;
                    }
                    newStart = Math.min(newStart, start);
                    prevEnd = end;
                }
            }

            // bring the start back into the range 1..period
            while(newStart < 1 && period > 0) {
                newStart+= period;
                newEnd+= period;
            }
            // Brings a start beyond one period back down by whole periods.
            while(newStart > period && period > 0) {
                newStart-=period;
                newEnd-= period;
            }
            // A span as long as the period covers the whole circle. A span past the end splits in
            // two, so 90..110 with period 100 becomes 90..100 and 1..10.
            if((newEnd-newStart)+1 >= period) {
                intervals2.add(new SequenceAnnotationInterval(1, period));
            }else if(newEnd > period){
                intervals2.add(new SequenceAnnotationInterval(newStart, period));

                intervals2.add(new SequenceAnnotationInterval(1, newEnd-period));

            }else{

                intervals2.add(new SequenceAnnotationInterval(newStart, newEnd));
            }
            // All pieces are tested before any is added, so a failed placement leaves the row
            // untouched.
            for(SequenceAnnotationInterval i : intervals2) {
                if(row.overlapsRange(i.getMinimumIndex(), i.getMaximumIndex())) return false;
            }


            if(test) return true;
            int l = intervals2.size();
            for(int i=0; i<l; i++) {
                SequenceAnnotationInterval ts = intervals2.get(i);
                if(!row.addRange(ts.getMinimumIndex(), ts.getMaximumIndex())) {
                    // addRange follows a passed overlap check for every piece, so failure here
                    // means the row changed its mind.
                    throw new IllegalStateException();
                }
            }
            return true;
        }else {
            // On a linear sequence the annotation claims one range from its lowest to its highest
            // index, gaps between intervals included.
            int start = Integer.MAX_VALUE;
            int end = Integer.MIN_VALUE;

            for(int i=0; i<intervals; i++) {
                SequenceAnnotationInterval interval = annotation.getInterval(i);
                int s = Math.min(interval.getMaximumIndex(), interval.getMinimumIndex());
                int e = Math.max(interval.getMaximumIndex(), interval.getMinimumIndex());
                if(s < start) {
                    start = s;
                }
                if(e > end) {
                    end = e;
                }
            }
            
            // Test mode only checks for overlap; commit mode returns whatever addRange reports.
            if(test) {
                return !row.overlapsRange(start, end);
            }else {
                return row.addRange(start, end);
            }
        }
    }

    /**
     * Swaps the ends of between-bases intervals so each returned interval runs from maximum to
     * minimum index; other intervals are passed through.
     */
    private static List<SequenceAnnotationInterval> toForwardIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> forward = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval i : intervals) {
            if(i.isBetweenBases()) {
                forward.add(new SequenceAnnotationInterval(i.getMaximumIndex(), i.getMinimumIndex()));
            }else {
                forward.add(i);
            }
        }
        return forward;
    }

    /**
     * Packs every annotation of a type into rows and sets each one's row field to its index in the
     * returned list. When inThisGroup is given and the type uses display groups, annotations of
     * other types in the same display groups are placed alongside it and their types are added to
     * the set.
     */
    private List<AnnotationRow> groupRowsForType(String type, Set<String> inThisGroup) {
        Set<String> multiPartTypes = null;
        IntList indices = new IntList();
        {
            for(int i=0; i<annotations.length; i++) {
                EditableAnnotation annotation = annotations[i];
                if(type.equalsIgnoreCase(annotation.getType())) {
                    String part = annotation.getDisplayGroup();
                    if(part != null) {
                        if(multiPartTypes == null) {
                            multiPartTypes = new HashSet<String>();
                        }
                        multiPartTypes.add(part);
                    }
                    indices.add(i);
                }
            }
        }


        // Sorting by start is used only when display groups are not being merged and the sequence
        // is linear; the flag is also passed on to new rows.
        boolean sort = false;
        {

            // Collects the lowercase types of other annotations that share any display group with
            // this type.
            if(multiPartTypes != null && inThisGroup != null) {


                Set<String> otherParts = new HashSet<String>();
                for(EditableAnnotation ann : annotations) {
                    if(type.equalsIgnoreCase(ann.getType())) continue;
                    String g = ann.getDisplayGroup();
                    if(g != null && multiPartTypes.contains(g)) {
                        otherParts.add(ann.getType().toLowerCase());
                    }
                }
                
                if(!otherParts.isEmpty()) {
                    for(int i=0; i<annotations.length; i++) {
                        String lowerType = annotations[i].getType().toLowerCase();
                        if(!type.equalsIgnoreCase(lowerType) && otherParts.contains(lowerType)) {
                            indices.add(i);
                        }
                    }

                    inThisGroup.addAll(otherParts);
                }
                // Orders indices so ungrouped annotations come first, then by display group name.
                // Within a group, types with no annotation group go after those with one, and the
                // rest order by annotation group name, keeping each group's parts contiguous.
                indices.sort(new IndexComparators.IndexComparator() {
                    public int compare(int indexA, int indexB) {
                        EditableAnnotation a = annotations[indexA];
                        EditableAnnotation b = annotations[indexB];
                        String da = a.getDisplayGroup();
                        String db = b.getDisplayGroup();
                        if(da == null && db == null) return 0;
                        if(da==null) return -1;
                        if(db==null) return 1;
                        
                        int adg = da.compareTo(db);
                        if(adg != 0) return adg;
                        if(a.getType().equals(b.getType())) {
                            return 0;
                        }
                        SequenceAnnotationGroup ag = SequenceAnnotationGroup.getAnnotationGroup(a.getType());
                        SequenceAnnotationGroup bg = SequenceAnnotationGroup.getAnnotationGroup(b.getType());

                        if(ag == bg) return 0;
                        if(ag == null) return 1;
                        if(bg == null) return -1;
                        return ag.getGroupName().compareTo(bg.getGroupName());
                    }
                });
            }else {
                // Without display-group merging, linear sequences are sorted by start so first-fit
                // packing fills rows left to right.
                sort = !circular;
            }
        }
        if(sort) {
            indices.sort(new IndexComparators.IndexComparator() {
                public int compare(int indexA, int indexB) {
                    EditableAnnotation a = annotations[indexA];
                    EditableAnnotation b = annotations[indexB];
                    return a.getMinIndex() - b.getMinIndex();
                }
            });
        }

        // Walks the indices once. Consecutive entries with the same display group form a run
        // placed together, and entries without a group are placed one at a time.
        List<AnnotationRow> rows = new ArrayList<AnnotationRow>();
        String currentDisplayGroup = null;
        int groupStart = 0;

        for(int i=0; i<indices.size(); i++) {
            int currentIndex = indices.get(i);
            String displayGroup = annotations[currentIndex].getDisplayGroup();
            // A run ends at the first entry whose display group differs, including an ungrouped
            // one.
            if(currentDisplayGroup != null) {
                if(currentDisplayGroup.equals(displayGroup)) {
                    continue;
                }else {
                    placeGroup(rows, indices.subArray(groupStart, i), sort);
                    currentDisplayGroup = null;
                }
            }
            if(displayGroup != null) {
                groupStart = i;
                currentDisplayGroup = displayGroup;
            }else {
                
                placeSingle(rows, currentIndex, sort);
            }
        }
        // Flushes the run still open when the indices end.
        if(currentDisplayGroup != null) {
            placeGroup(rows, indices.subArray(groupStart, indices.size()), sort);
        }

        return rows;
    }

    /**
     * First checks that the group's parts fit together in a fresh row; if they do not, each part
     * is placed alone. Otherwise it scans rows from the top, testing the whole group before
     * committing, and appends an empty row when none fits.
     */
    private void placeGroup(List<AnnotationRow> rows, int[] group, boolean sort) {
        AnnotationRow intoRow = new AnnotationRow();
        boolean ok = true;
        for(int i : group) {
            if(!canPlaceInRow(intoRow, annotations[i], false)) {
                ok = false;
                break;
            }
        }
        if(!ok) {
            for(int i : group) {

                placeSingle(rows, i, sort);
            }
            return;
        }
        // The loop runs one past the last row so a new empty row is always tried last.
        for(int i=0; i<=rows.size(); i++) {
            if(i == rows.size()) {
                rows.add(new AnnotationRow());
            }
            AnnotationRow row = rows.get(i);
            ok = true;
            for(int index : group) {
                if(!canPlaceInRow(row, annotations[index], true)) {
                    ok = false;
                    break;
                }
            }
            if(ok) {
                for(int index : group) {
                    if(!canPlaceInRow(row, annotations[index], false)) {
                        throw new IllegalStateException("It worked when we tested adding it above");
                    }
                    this.rows[index] = i;
                }
                return;
            }else {

                if(i == rows.size()) {
                    throw new IllegalStateException("we should have added it to the new empty row!");
                }
            }
        }
    }

    /**
     * First-fit: the annotation goes into the first row it fits. Past the end a new row is
     * created, flagged true only when sorting applies and it is the eleventh row or later.
     */
    private void placeSingle(List<AnnotationRow> rows, int index, boolean sort) {
        
        for(int i=0; i<=rows.size(); i++) {
            if(i == rows.size()) {
                rows.add(new AnnotationRow(sort && i >= 10));
            }
            if(canPlaceInRow(rows.get(i), annotations[index], false)) {
                this.rows[index] = i;

                

                break;
            }else {
                
                if(i == rows.size()) {
                    throw new IllegalStateException("we should have added it to the new empty row!");
                }
            }
        }
    }

    /**
     * Same value as getRowWidth.
     */
    public int getRowSize(int rowIndex) {
        return rowWidths[rowIndex];
    }

    /**
     * Counts the rows from the last computeLayout, or from create; 0 before any widths exist.
     */
    public int getRowCount() {
        return rowWidths != null ? rowWidths.length : 0;
    }

    /**
     * For each row, lists the gaps between the annotations placed in it, with an open gap from
     * Integer.MIN_VALUE before the first and up to Integer.MAX_VALUE after the last. The primary
     * group's row 0 yields an empty list.
     */
    public List<List<Interval>> getFreeIntervals() {
        List<List<Interval>> rows = new ArrayList<List<Interval>>();
        for(int i=0; i<getRowCount(); i++) {
            rows.add(new ArrayList<Interval>());
        }
        for(int i=0; i<annotations.length; i++) {
            EditableAnnotation annotation = annotations[i];
            int row = getRowOf(i);
            // Each annotation occupies from one below its minimum index to its maximum index.
            Interval interval = new Interval(annotation.getMinIndex()-1, annotation.getMaxIndex());
            rows.get(row).add(interval);
        }
        List<List<Interval>> freeRows = new ArrayList<List<Interval>>();
        for(int i=0; i<getRowCount(); i++) {
            List<Interval> freeRow = new ArrayList<Interval>();
            if(i == 0 && primary) {
                freeRows.add(freeRow);
            }else {
                List<Interval> intervals = rows.get(i);
                GeneralUtilities.sort(intervals, new Comparator() {
                    public int compareIntervals(Interval o1, Interval o2) {
                        return o1.getMin() - o2.getMin();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareIntervals((Interval)o1, (Interval)o2);
                    }
                });
                // Intervals are sorted by minimum, and a gap is recorded only where the next one
                // starts past the previous exclusive end; touching or overlapping intervals leave
                // no gap.
                int prevMax = Integer.MIN_VALUE;
                for(Interval interval : intervals) {
                    int min = interval.getMin();
                    if(min > prevMax) {
                        freeRow.add(new Interval(prevMax, min));
                    }
                    prevMax = interval.getMaxExclusive();
                }
                freeRow.add(new Interval(prevMax, Integer.MAX_VALUE));
                freeRows.add(freeRow);
            }
        }
        return freeRows;
    }

    @Override
    public int getExtent() {
        return getTotalExtent();
    }

    @Override
    public AnnotationGroup asAnnotationGroup() {
        return this;
    }

    /**
     * A primary group's row 0 is reserved for excluded regions and is not counted as visible.
     */
    public int getVisibleRowCount() {
        if(primary) {
            return getRowCount()-1;
        }else {
            return getRowCount();
        }
    }

    /**
     * Linear search that returns the first annotation whose position equals the index, or -1.
     */
    public int findAnnotationIndexAt(int sequenceIndex) {
        int l = annotations.length;
        for(int i=0; i<l; i++) {
            if(annotations[i].getPosition() == sequenceIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds up getTotalExtent of each layout, giving the combined pixel extent of the list.
     */
    public static int totalAnnotationCount(List<AnnotationGroup> layouts) {
        int total = 0;
        for(int i=0, layoutsSize = layouts.size(); i<layoutsSize; i++) {
            AnnotationGroup layout = layouts.get(i);
            total+=layout.getTotalExtent();
        }
        return total;
    }

    /**
     * The annotation must be on the same track index; on track -1 its strand must also match
     * reverseStrand.
     */
    public boolean isOnTrack(EditableAnnotation a, boolean reverseStrand) {
        int track = getTrackKey().getTrackIndex();
        if(track != a.getTrackIndex()) {
            return false;
        }
        if(track == -1) {
            if(a.isReverse() != reverseStrand) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Comparable key of a position and a direction. Every forward key sorts before any reverse key
     * with a non-negative position, and within a direction keys sort by position.
     */
    public static class SortKey implements Comparable {
        private int index;
        private boolean forward;
        /**
         * Cached keys for positions 0..99 in each direction, so common positions reuse one
         * instance.
         */
        private static SortKey[] FORWARD_KEYS = new SortKey[100];
        private static SortKey[] REVERSE_KEYS = new SortKey[100];

        static {
            for(int i=0; i<FORWARD_KEYS.length; i++) {
                FORWARD_KEYS[i] = new SortKey(i, true);
                REVERSE_KEYS[i] = new SortKey(i, false);
            }
        }
        private SortKey(int index, boolean forward) {
            this.index = index;
            this.forward = forward;
        }
        /**
         * Forward keys map to Integer.MIN_VALUE plus the index; forward 5 gives -2147483643 while
         * reverse 5 gives 5.
         */
        private long toLong() {
            if(forward) {
                return ((long)Integer.MIN_VALUE)+index;
            }else {
                return index;
            }
        }
        /**
         * Subtracts as long so the gap between a forward and a reverse key cannot overflow, and
         * reduces the result to -1, 0 or 1.
         */
        public int compareKey(SortKey other) {
            long r = this.toLong() - other.toLong();
            return r > 0 ? 1 : r < 0 ? -1 : 0;
        }

        /**
         * Positions outside 0..99 get a new key each call, so identity comparison is not reliable;
         * equals compares by value.
         */
        public static SortKey of(int position, boolean forward) {
            if(position < 0 || position >= FORWARD_KEYS.length) {
                return new SortKey(position, forward);
            }
            return forward ? FORWARD_KEYS[position] : REVERSE_KEYS[position];
        }

        /**
         * Key at position -1, forward, so it sorts just below forward position 0.
         */
        public static SortKey NONE = new SortKey(-1, true);

        /**
         * Two keys are equal when both position and direction match, whether cached or newly
         * built.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            SortKey that = (SortKey)o;

            if(index != that.index) return false;
            if(forward != that.forward) return false;

            return true;
        }

        /**
         * Combines position and direction in the usual 31-multiplier way, consistent with equals.
         */
        @Override
        public int hashCode() {
            int result = index;
            result = 31 * result + (forward ? 1 : 0);
            return result;
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((SortKey)o);
        }
    }
}
