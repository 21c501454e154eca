/*
 * Keeps a sequence viewer's selection as an ordered list of regions, each pairing a column
 * interval with a row interval, plus an optional selected annotation location and a left and right
 * range. The class's own edits to the list go through addRegions, directly or through setRegions
 * and replaceLastRegions; it records the size of the latest batch, resets the cached fake
 * annotations and rebuilds a column-to-rows index once there are ten or more regions. Point
 * queries such as getIntervalsAt, isSelectedAt and selectsAt read that index when it exists and
 * otherwise scan the list. moveRegion and applyEdit shift region rows around inserted or removed
 * rows, and clipToView trims regions to the view and drops a stale annotation. toXML writes the
 * regions and annotation, and only the Element constructor reads them back.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationHit;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.EditableSequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Representation of the selections that relate to a sequence. It abstracts the linear intervals
 * of the view into a list of {@link SelectedRegion}.
 */
public final class SequenceViewerSelectionState implements XMLSerializable {
    /**
     * Ordered and may hold duplicates and empty regions; the last lastAddedCount entries are the
     * most recent batch passed to addRegions.
     */
    private List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
    /**
     * Column to the row intervals of every region covering that column; non-null only when the
     * last rebuildIndex saw ten or more regions.
     */
    private Map<Integer, List<Interval>> regionIndex = null;
    /**
     * Size of the batch given to the latest addRegions call; replaceLastRegions and
     * getLastAddedRegions use it to find the tail of regions.
     */
    private int lastAddedCount = 0;
    private AnnotationLocation selectedAnnotation = null;

    /**
     * Set only through setRanges. When leftRange is non-null, getSelectedCount returns the region
     * count, and a non-null rightRange replaces the result of getMergedIntervals; neither takes
     * part in equals or hashCode.
     */
    private Interval leftRange;
    private Interval rightRange;

    @Override
    public String toString() {
        // Regions joined inside brackets, then the annotation or "(null)", then the batch count,
        // e.g. "[r1, r2](null) #=2".
        return "[" + StringUtilities.join(", ", regions) + "]" +
                (selectedAnnotation != null ? selectedAnnotation.toString() : "(null)") + " #=" + lastAddedCount;
    }

    public SequenceViewerSelectionState() {
    }
    /**
     * Goes through addRegions so lastAddedCount and the index match the given list.
     */
    public SequenceViewerSelectionState(List<SelectedRegion> selectedRegions) {
        addRegions(selectedRegions);
    }

    public SequenceViewerSelectionState(List<SelectedRegion> regions, AnnotationLocation annotation) {
        addRegions(regions);
        this.selectedAnnotation = annotation;
    }

    /**
     * lastAddedCount becomes the number of regions passed.
     */
    public SequenceViewerSelectionState(SelectedRegion... selectedRegions) {
        addRegions(Arrays.asList(selectedRegions));
    }

    /**
     * The list is a new list of the same region objects, while the index map is the same object as
     * in that. rebuildIndex always builds a fresh map, so a later edit on either state does not
     * alter the other's index. The fake annotation cache starts empty.
     */
    public SequenceViewerSelectionState(SequenceViewerSelectionState that) {
        this.regions = new ArrayList<SelectedRegion>(that.regions);
        this.selectedAnnotation = that.selectedAnnotation;
        this.lastAddedCount = that.lastAddedCount;
        this.regionIndex = that.regionIndex;
        this.leftRange = that.leftRange;
        this.rightRange = that.rightRange;
    }

    /**
     * Builds an Interval between the two points, oriented by which side is greatest.
     *
     * @param left   One point in the row.
     * @param right  The other point in the row.
     * @return  The interval.
     */
    public static Interval rangeInterval(int left, int right) {
        // Only a right-to-left pair is moved down by one: rangeInterval(2, 5) gives Interval(2,
        // 5), while rangeInterval(5, 2) gives Interval(4, 1).
        if(left > right) {
            left--;
            right--;
        }
        return new Interval(left, right);
    }

    /**
     * Takes a pair of points that "bracket" the positions wanted (rather than designate them) and returns
     * the interval between them.
     * <p/>
     * {@link #rangeInterval(int, int)} is for points that designate positions on the sequence.
     * <p/>
     * Can return directed ranges.
     *
     * @param left  One point.
     * @param right    The other point.
     * @return  The interval.
     */
    public static Interval rangeIntervalOffset(int left, int right) {
        // The far point is pushed one step outward in its own direction: (2, 5) gives Interval(2,
        // 6) and (5, 2) gives Interval(5, 1).
        if(left>right) {
            return new Interval(left, right - 1);
        }
        else {
            return new Interval(left, right + 1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        SequenceViewerSelectionState that = (SequenceViewerSelectionState)o;

        // Equality uses lastAddedCount, the annotation and the region list in order; the ranges
        // and the index are ignored, so states that differ only in ranges are equal.
        if(lastAddedCount != that.lastAddedCount) {
            return false;
        }
        if(selectedAnnotation != null ? !selectedAnnotation.equals(that.selectedAnnotation) : that.selectedAnnotation != null) {
            return false;
        }
        if(regions != null ? !regions.equals(that.regions) : that.regions != null) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Built from the same three fields equals compares, keeping the two consistent.
        int result = regions != null ? regions.hashCode() : 0;
        result = 31 * result + lastAddedCount;
        result = 31 * result + (selectedAnnotation != null ? selectedAnnotation.hashCode() : 0);
        return result;
    }

    /**
     * @return a copy of the list of current selected regions
     */
    public List<SelectedRegion> getRegionsCopy() {
        return new ArrayList<SelectedRegion>(regions);       
    }

    /**
     * @return a count of how many sequence positions are selected. If the same sequence position is selected twice
     *     it is only counted once
     */
    public int getSelectedCount() {
        // A single region is counted by its column length without building a set. Several regions
        // are counted as distinct columns, so regions covering columns 0–2 and 2–4 count 5
        // positions, with column 2 counted once.
        if(regions.size() == 0) {
            return 0;
        }
        else if(regions.size() == 1) {
            return regions.get(0).getColumnInterval().getLength();
        }
        else if(leftRange != null) {
            return regions.size();
        }
        Set<Integer> set = new HashSet<Integer>();
        for(SelectedRegion region : regions) {
            for(Integer integer : region.getColumnInterval()) {
                set.add(integer);
            }
        }
        return set.size();
    }

    public SelectedRegion getFirstSelectedRegion() {
        // Returns the first non-empty region in list order, or null when none is non-empty.
        for(SelectedRegion selectedRegion : regions) {
            if(selectedRegion.isNotEmpty()) {
                return selectedRegion;
            }
        }
        return null;
    }

    public List<SelectedRegion> getSelectedRegions() {
        List<SelectedRegion> selected = new ArrayList<SelectedRegion>();
        for(SelectedRegion selectedRegion : regions) {
            if(selectedRegion.isNotEmpty()) {
                selected.add(selectedRegion);
            }
        }
        return selected;
    }

    /**
     * Returns the live list rather than a copy, unlike getRegionsCopy.
     */
    public List<SelectedRegion> getRegions() {
        return regions;
    }

    public boolean hasSelectedRegion() {
        // Returns true as soon as any region is non-empty; an empty list or a list of only empty
        // regions gives false.
        if(regions.isEmpty()) {
            return false;
        }
        for(SelectedRegion regions : regions) {
            if(regions.isNotEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the row intervals for this selection state
     */
    public List<Interval> getIntervals() {
        // Unique row intervals in first-seen order, through intervalsOf.
        return intervalsOf(regions);
    }

    /**
     * @param pos the column
     * @return list of the row intervals selected at the specified column.
     */
    public List<Interval> getIntervalsAt(int pos) {
        // The indexed path hands back the index's own list for that column; a column with no entry
        // gives an empty list.
        if(regionIndex != null) {
            List<Interval> list = regionIndex.get(pos);
            if(list != null) {
                return list;
            }
            return Collections.emptyList();
        }

        // The result list is only created once a region matches, so a miss returns the shared
        // empty list. Row intervals appear in region order, repeats included.
        List<Interval> ret = null;
        for(int i = 0; i < regions.size(); i++) {
            SelectedRegion region = regions.get(i);
            if(region.getColumnInterval().contains(pos)) {
                if(ret == null) {
                    ret = new ArrayList<Interval>();
                }
                ret.add(region.getRowInterval());
            }
        }
        return ret != null ? ret : Collections.<Interval>emptyList();
    }

    /**
     * Take a list of selected regions, removing the column part of them, and return a list of the unique row (y) intervals.
     */
    public static List<Interval> intervalsOf(List<SelectedRegion> selectedRegions) {
        // The LinkedHashSet removes equal row intervals and keeps the order in which they first
        // appear.
        Set<Interval> set = new LinkedHashSet<Interval>();
        for(SelectedRegion selectedRegion : selectedRegions) {
            set.add(selectedRegion.getRowInterval());
        }
        return new ArrayList<Interval>(set);
    }

    /**
     * Take a list of SelectedRegions, removing the row (y) part of them, and return a list of the unique column (x) intervals.
     */
    public static List<Interval> firstIntervalsOf(List<SelectedRegion> selectedRegions) {
       // Same as intervalsOf but keeps the column intervals.
       Set<Interval> set = new LinkedHashSet<Interval>();
       for(SelectedRegion selectedRegion : selectedRegions) {
           set.add(selectedRegion.getColumnInterval());
       }
       return new ArrayList<Interval>(set);
   }

    public void setRegions(List<SelectedRegion> regions) {
        // The list is cleared in place before the argument is read, so passing the list returned
        // by getRegions would leave the state empty. Only rightRange is reset; leftRange is kept.
        this.regions.clear();
        this.rightRange = null;
        // After this, lastAddedCount equals the size of the whole new list.
        addRegions(regions);
    }

    public static List<SelectedRegion> crossProduct(List<Interval> column, List<Interval> row) {
        // Builds one region per column and row pair, columns in the outer loop: columns [a, b] and
        // rows [r, s] give (a,r), (a,s), (b,r), (b,s). Either list empty gives an empty result.
        List<SelectedRegion> ret = new ArrayList<SelectedRegion>();
        for(Interval i1 : column) {
            for(Interval i2 : row) {
                ret.add(new SelectedRegion(i1, i2));
            }
        }
        return ret;
    }

    public void addRegions(List<SelectedRegion> selectedRegions) {
        // Appends rather than replaces; lastAddedCount is set even for an empty batch, which makes
        // getLastAddedRegions empty.
        regions.addAll(selectedRegions);
        lastAddedCount = selectedRegions.size();
        // The fake annotations are built from the regions, so they go stale on any change.
        clearAnnotationCache();
        // The index covers every region, not just the new batch, so the cost grows with the total
        // number of selected columns.
        rebuildIndex();
    }

    private void rebuildIndex() {
        // large selections get an index from column to the selected row intervals
        if(regions.size() >= 10) {
            regionIndex = new HashMap<Integer, List<Interval>>();
            for(SelectedRegion region : regions) {
                for(Integer i : region.getColumnInterval()) {
                    List<Interval> rows = regionIndex.get(i);
                    if(rows == null) {
                        rows = new ArrayList<Interval>();
                        regionIndex.put(i, rows);
                    }
                    rows.add(region.getRowInterval());
                }
            }
        }
        else {
            regionIndex = null;
        }
    }

    /**
     * Replaces the most recently added regions with the specified regions and clears the ranges.
     */
    public void replaceLastRegions(List<SelectedRegion> regions) {
        // Example: five regions with lastAddedCount 2 keep the first three, then the new regions
        // are appended. When the count is zero, or larger than the list, nothing is removed and
        // the new regions are just appended.
        if(lastAddedCount > 0 && lastAddedCount <= this.regions.size()) {
            int index = this.regions.size() - lastAddedCount;
            List<SelectedRegion> newSelection = new ArrayList<SelectedRegion>();
            for(int i = 0; i < index; i++) {
                newSelection.add(this.regions.get(i));
            }
            // A new list replaces the field rather than trimming it in place, so a list obtained
            // earlier through getRegions keeps the old content.
            this.regions = newSelection;
        }
        addRegions(regions);
        // Both ranges are cleared after the regions are added; setRegions clears only the right
        // one.
        setRanges(null, null);
    }

    public List<SelectedRegion> getLastAddedRegions() {
        // A view backed by the live list, covering its last lastAddedCount entries.
        return regions.subList(regions.size() - lastAddedCount, regions.size());
    }

    public boolean isSelectedAt(int x) {
        if(regionIndex != null) {
            // Any index entry means some region covers the column, even if its rows are empty.
            return regionIndex.get(x) != null;
        }
        for(int i = 0; i < regions.size(); i++) {
            if(regions.get(i).getColumnInterval().contains(x)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param x the column
     * @param y the row
     * @return true if specified x,y position is selected.
     */
    public boolean selectsAt(int x, int y) {
        // Both paths need a region whose column interval holds x and whose row interval holds y.
        if(regionIndex != null) {
            List<Interval> ys = regionIndex.get(x);
            if(ys != null) {
                for(Interval i : ys) {
                    if(i.contains(y)) {
                        return true;
                    }
                }
            }
            return false;
        }
        for(SelectedRegion region : regions) {
            if(region.getColumnInterval().contains(x) && region.getRowInterval().contains(y)) {
               return true; 
            }
        }
        return false;
    }

    public AnnotationLocation getSelectedAnnotation() {
        return selectedAnnotation;
    }

    public void setSelectedAnnotation(AnnotationLocation selectedAnnotation) {
        this.selectedAnnotation = selectedAnnotation;
    }

    public Iterable<Integer> getSelectedPositions() {
        // Walks the unique column intervals in first-seen order.
        return Interval.createIteratableForIntervalList(getFirstIntervals());
    }

    public List<Interval> getFirstIntervals() {
        return firstIntervalsOf(regions);
    }

    /**
     * Discards regions that lie outside the columns of the view and clips the rows of regions that span
     * columns without content. Also drops an annotation selection that is no longer valid.
     *
     * @param context
     *     Used to know what regions are contiguous.
     */
    public void clipToView(SequenceViewerContext context) {
        // Rebuilds the list rather than editing it, then swaps it in only if something changed.
        List<SelectedRegion> iv = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : regions) {
            Interval x = region.getColumnInterval();
            Interval y = region.getRowInterval();
            // A region that runs before the start column or past the end column is dropped whole,
            // not clipped. With start 0 and end 100, a region whose columns end exclusively at 101
            // is dropped.
            if(x.getMin() < context.getStartColumn() || x.getMaxExclusive() > context.getEndColumn()) {
                // drop the region and clear the annotation selection
                selectedAnnotation = null;
                continue;
            }
            boolean overlapsContent = true;
            // One column without content is enough to clip the region's rows to the row count.
            for(int pos : x) {
                if(!context.hasContentAt(pos)) {
                    overlapsContent = false;
                    break;
                }
            }
            if(!overlapsContent) {
                y = y.clipToRange(0, context.rowCount);
            }
            iv.add(new SelectedRegion(x, y));
        }
        // Skipping an unchanged list keeps rightRange and lastAddedCount as they were, since
        // setRegions resets both.
        if(!iv.equals(regions)) {
            setRegions(iv);
        }

        // validate any annotation selection
        if(selectedAnnotation != null) {
            // A negative track means the annotation is addressed by sequence only, and its index
            // must be below that sequence's annotation count.
            if(selectedAnnotation.getTrack() < 0) {
                int length = context.annotations.getAnnotationCount(selectedAnnotation.getSequenceIndex(), true);
                if(length <= selectedAnnotation.getAnnotationIndex()) {
                    selectedAnnotation = null;
                }
            }
            else {
                // On a track the annotation needs a valid hit holding more annotations than its
                // index.
                AnnotationHit hit = context.annotations.findHit(selectedAnnotation);
                if(hit == null || !hit.isValid() || selectedAnnotation.getAnnotationIndex() >= hit.getAnnotationCount()) {
                    selectedAnnotation = null;
                }
            }
        }
    }

    /**
     * Shifts the rows of the selection to make room for the rows of the specified region.
     */
    public void moveRegion(SelectedRegion selectedRegion, int endX, int from, int to) {
        // The given region's rows are the newly inserted rows. An empty region changes nothing,
        // and the whole-selection case of trySelectAllReplace is tried first.
        if(!selectedRegion.isNotEmpty()) {
            return;
        }
        if(hasSelectedRegion()) {
            if(trySelectAllReplace(from, to, endX)) {
                return;
            }
        }
        Interval toMoveInRow = selectedRegion.getRowInterval();
        int min = toMoveInRow.getMin();
        int length = toMoveInRow.getLength();
        List<SelectedRegion> toCheckSelection = new ArrayList<SelectedRegion>();
        for(SelectedRegion otherRegion : regions) {
            // Each region is split at the moved region's columns, and a piece is only shifted when
            // its columns lie wholly inside those columns.
            toCheckSelection.addAll(otherRegion.splitAtColumns(selectedRegion.getColumnInterval()));
        }
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for(SelectedRegion existingRegion : toCheckSelection) {
            if(!selectedRegion.getColumnInterval().contains(existingRegion.getColumnInterval())) {
                // not in intersection on the x-axis
                newRegions.add(existingRegion);
            }
            else {
                // y-axis
                Interval rowToCheck = existingRegion.getRowInterval();
                // Example with inserted rows starting at 3 and length 2: rows 0 to 2 stay put,
                // rows 5 to 8 become 7 to 10, and rows 1 to 6 grow to 1 to 8.
                if(rowToCheck.getMaxExclusive() <= min) {                    
                    // before
                    newRegions.add(existingRegion);
                }
                else if(rowToCheck.getMin() >= min) {
                    // after
                    Interval newRow = new Interval(rowToCheck.getFrom() + length, rowToCheck.getToExclusive() + length);
                    newRegions.add(new SelectedRegion(existingRegion.getColumnInterval(), newRow));
                }
                else {
                    // enveloping
                    if(rowToCheck.isDirectedLeft()) {
                        // For a left-directed span, from grows by the length while toExclusive
                        // stays; the right-directed case extends toExclusive instead.
                        Interval newRow = new Interval(rowToCheck.getFrom() + length, rowToCheck.getToExclusive());
                        newRegions.add(new SelectedRegion(existingRegion.getColumnInterval(), newRow));
                    }
                    else {
                        Interval newRow = new Interval(rowToCheck.getFrom(), rowToCheck.getToExclusive() + length);
                        newRegions.add(new SelectedRegion(existingRegion.getColumnInterval(), newRow));
                    }
                }
            }
        }
        // setRegions clears rightRange and sets lastAddedCount to the whole list size.
        setRegions(new ArrayList<SelectedRegion>(newRegions));
    }


    private boolean trySelectAllReplace(int from, int to, int x) {
        // Applies only to a single region whose rows are exactly 0 to from, whose columns start at
        // or before 0 and end exclusively at x; its rows then become 0 to to.
        if(regions.size() != 1) {
            return false;
        }
        SelectedRegion region = regions.get(0);
        if(!region.getRowInterval().equals(new Interval(0, from))) {
            return false;
        }
        Interval row = new Interval(0, to);
        Interval column = region.getColumnInterval();
        if(column.getMaxExclusive() != x || column.getMin() > 0) {
            return false;
        }
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        newRegions.add(new SelectedRegion(column, row));
        // When from equals to the region already matches, so true is returned without calling
        // setRegions, leaving rightRange and lastAddedCount untouched. Example: rows 0 to 10 with
        // to = 12 become rows 0 to 12.
        if(from != to) {
            setRegions(newRegions);
        }
        return true;
    }

    /**
     * Adjusts the selected regions after the rows of the specified region were removed and replaces
     * the current regions with the result.
     *
     * @param enveloping   The region whose rows were removed.
     * @param amino        If true then rows are wrapped by size and period.
     * @param min          Passed as the column end to the select all check.
     * @param size         Row count compared with the enveloping rows, and the period when amino is set.
     * @param period       Upper bound for rows of regions in column -1, and the wrap length when amino is set.
     */
    void applyEdit(SelectedRegion enveloping, boolean amino, int min, int size, int period) {
        // The whole-selection shortcut is only tried when the enveloping rows differ in length
        // from size.
        if(enveloping.getRowInterval().getLength() != size) {
            if(trySelectAllReplace(size, period, min)) {
                return;
            }
        }
        // Without amino both values are zero, which turns off the periodic splitting, matching and
        // wrapping below.
        int contigPeriod = amino ? size : 0;
        int contigAdjustment = amino ? period : 0;
        // An empty enveloping region leaves the selection unchanged, but only after the shortcut
        // above was tried.
        if(!enveloping.isNotEmpty()) {
            return;
        }
        List<SelectedRegion> toCheckSelection = new ArrayList<SelectedRegion>();
        for(SelectedRegion otherRegion : regions) {
            toCheckSelection.addAll(otherRegion.splitAtColumns(enveloping.getColumnInterval()));
        }
        // The set drops identical regions that wrapping can produce, while keeping the first-seen
        // order.
        Set<SelectedRegion> newRegions = new LinkedHashSet<SelectedRegion>();
        for(SelectedRegion existingRegion : toCheckSelection) {
            if(!enveloping.getColumnInterval().contains(existingRegion.getColumnInterval())) {
                // not in intersection on the x-axis
                newRegions.add(existingRegion);
            }
            else {
                // y-axis
                Interval rowToCheck = enveloping.getRowInterval();
                // Splits the piece's rows at the removed rows so each part can be judged on its
                // own.
                List<SelectedRegion> rowsList = existingRegion.splitAtRows(rowToCheck);
                // check periodic correspondence
                if(contigPeriod > 0) {                    
                    // Also splits at the removed rows shifted by -4 to 4 periods: with period 3
                    // and removed rows at 6, boundaries also fall at -6, -3, 9, 12, 15 and 18.
                    for(int i = -4; i <= 4; i++) {
                        List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();
                        for(SelectedRegion selectedRegion : rowsList) {
                            List<SelectedRegion> selectedRegions = selectedRegion.splitAtRows(rowToCheck.offsetBy(i * contigPeriod));
                            newSelectedRegions.addAll(selectedRegions);
                        }
                        rowsList = newSelectedRegions;
                    }
                }
                for(SelectedRegion existingRowRegion : rowsList) {
                    // A part equal to the removed rows, in either direction or shifted by whole
                    // periods, becomes a zero-length row interval at the removed rows' start, so a
                    // caret stays there.
                    if(matchesWithPeriod(existingRowRegion.getRowInterval(), rowToCheck, contigPeriod)) {
                        newRegions.add(
                            wrapToPeriod(
                                new SelectedRegion(existingRegion.getColumnInterval(), new Interval(rowToCheck.getMin(),
                                                                                 rowToCheck.getMin())),
                                contigAdjustment
                            )
                        );
                        continue;
                    }
                    // The removed rows, or one of their periodic copies, is the outer interval
                    // here; a part lying wholly inside one is dropped.
                    if(containsWithPeriod(rowToCheck, existingRowRegion.getRowInterval(), contigPeriod)) {
                        continue;
                    }
                    // deal with empty gap column or intersects intersection
                    int delta = 0;
                    int length = rowToCheck.getLength();
                    if(contigPeriod > 0) {
                        int edge = existingRowRegion.getRowInterval().getMin();
                        // increase to get up above enveloping
                        while(edge < 0) {
                            edge += contigPeriod;
                            delta += length;
                        }
                        // reduce to get down below enveloping
                        while(edge > rowToCheck.getMin()) {
                            edge -= contigPeriod;
                            delta -= length;
                        }
                    } 
                    else {
                        if(existingRowRegion.getRowInterval().getMin() > rowToCheck.getMin()) {
                            delta = -length;
                        }
                    }
                    newRegions.add(
                        wrapToPeriod(existingRowRegion.offsetRows(delta), contigAdjustment)
                    );
                }
            }
        }
        List<SelectedRegion> list = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : newRegions) {
            // Only regions in exactly column -1 are bounded by period. With period 10, rows 8 to
            // 14 are clipped to 0 to 10, while rows 12 to 15 are dropped because they start past
            // period.
            if(region.getColumnInterval().getMin() == -1 && region.getColumnInterval().getMaxInclusive() == -1) {
                if(region.getRowInterval().getMaxExclusive() > period) {
                    if(region.getRowInterval().getMin() <= period) {
                        list.add(
                            new SelectedRegion(region.getColumnInterval(), region.getRowInterval().clipToRange(0, period))
                        );
                    }
                    // else discard this region
                }
                else {
                    list.add(region);
                }
            }
            else {
                list.add(region);
            }
        }
        // Replaces all regions; rightRange is cleared and lastAddedCount becomes the list size.
        setRegions(list);
    }

    private static SelectedRegion wrapToPeriod(SelectedRegion selectedRegion, int contigAdjustment) {
        // Moves the rows by whole multiples until the start lies in 0 to contigAdjustment: with 5,
        // a start of 7 becomes 2 and -3 becomes 2. A zero adjustment leaves the region as is.
        if(contigAdjustment > 0) {
            while(selectedRegion.getRowInterval().getMin() < 0) {
                selectedRegion = selectedRegion.offsetRows(contigAdjustment);
            }
            while(selectedRegion.getRowInterval().getMin() >= contigAdjustment) {
                selectedRegion = selectedRegion.offsetRows(-contigAdjustment);
            }
        }
        return selectedRegion;
    }

    private static boolean matchesWithPeriod(Interval existingRowRegion, Interval rowToCheck, int contigPeriod) {
        // Matches exactly or with reversed direction, then tries shifts of -4 to 4 periods; rows
        // farther away than that never match.
        if(existingRowRegion.equals(rowToCheck) || existingRowRegion.equals(rowToCheck.reverse())) {
            return true;
        }
        if(contigPeriod > 0) {
            for(int i = -4; i <= 4; i++) {
                Interval j = existingRowRegion.offsetBy(i * contigPeriod);
                if(j.equals(rowToCheck) || j.equals(rowToCheck.reverse())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsWithPeriod(Interval existingRowRegion, Interval rowToCheck, int contigPeriod) {
        // The first argument is the outer interval, and it is the one shifted by -4 to 4 periods.
        if(existingRowRegion.contains(rowToCheck)) {
            return true;
        }
        if(contigPeriod > 0) {
            for(int i = -4; i <= 4; i++) {
                Interval j = existingRowRegion.offsetBy(i * contigPeriod);
                if(j.contains(rowToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Interval getSpanOfIntervals() {
        // Span of the unique row intervals, or Interval(0, 0) when there are none.
        return spanOf(getIntervals());
    }

    /**
     * @return  A sorted list of intervals.
     */
    public List<Interval> getMergedIntervals(int sequenceLength) {
        // A set right range is returned alone, ignoring the regions.
        if(rightRange != null) {
            return Collections.singletonList(rightRange);
        }

        List<Interval> iv = new ArrayList<Interval>();
        for(SelectedRegion selectedRegion : regions) {
            Interval b = selectedRegion.getRowInterval();
            if(b.getLength() > 0) {
                // A positive sequenceLength enables wrapping: with length 100, rows 95 to 105
                // become 95 to 100 and 0 to 5. Empty row intervals are skipped.
                if(sequenceLength > 0 && b.getMaxInclusive() >= sequenceLength) {
                    iv.add(new Interval(b.getMin(), sequenceLength));
                    iv.add(new Interval(0, b.getMaxExclusive() - sequenceLength));
                }
                else {
                    iv.add(new Interval(b.getMin(), b.getMaxExclusive()));
                }
            }
        }
        return Interval.merge(iv);
    }

    /**
     * @return a sorted list of intervals of values that are not selected within the interval 0 to sequenceLength.
     */
    public List<Interval> getGaps(boolean wrap, int sequenceLength) {
        // Without wrap, length 0 is passed so no interval is split at the sequence end.
        List<Interval> merged = new ArrayList<Interval>(getMergedIntervals(!wrap ? 0 : sequenceLength));
        // Sorted by start, then by length, before walking for gaps.
        GeneralUtilities.sort(merged, new Comparator<Interval>() {
            public int compare(Interval o1, Interval o2) {
                int ret = o1.getMin() - o2.getMin();
                if(ret != 0) {
                    return ret;
                }
                return o1.getLength() - o2.getLength();
            }
        });

        List<Interval> gapList = new ArrayList<Interval>();
        // Example with length 10 and merged intervals 2–4 and 6–8: the gaps are 0–2, 4–6 and 8–10.
        int last = 0;
        for(Interval iv :  merged) {
            if(last < iv.getMin()) {
                gapList.add(new Interval(last, iv.getMin()));
            }
            last = iv.getMaxExclusive();
        }
        if(last < sequenceLength) {
            gapList.add(new Interval(last, sequenceLength));
        }

        return gapList;
    }

    /**
     * @return  the interval corresponding to the left and right most selected positions
     */
    public Interval getBounds() {
        // Uses column intervals only; with no regions the untouched sentinels MAX_VALUE and
        // MIN_VALUE are returned.
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for(SelectedRegion selectedRegion : regions) {
            Interval a = selectedRegion.getColumnInterval();
            if(a.getMin() < left) {
                left = a.getMin();
            }
            if(a.getMaxExclusive() > right) {
                right = a.getMaxExclusive();
            }
        }
        return new Interval(left, right);
    }

    /**
     * @return The minimum interval that spans the specified set of sequence intervals.
     */
    public static Interval spanOf(List<Interval> intervals) {
        Interval result = null;
        // The first interval is taken as is, and later ones widen it by min and exclusive max: 2–5
        // and 7–9 give 2–9.
        for (Iterator<Interval> regionIterator = intervals.iterator(); regionIterator.hasNext();)
        {
            Interval interval = regionIterator.next();
            if (result == null) {
                result = interval;
            } else if (!result.equals(interval) && !result.contains(interval)) {
                result = new Interval(Math.min(result.getMin(), interval.getMin()),
                    Math.max(result.getMaxExclusive(), interval.getMaxExclusive()));
            }
        }
        // An empty list gives Interval(0, 0) rather than null.
        if(result == null) {
            result = new Interval(0, 0);
        }
        return result;
    }

    /**
     * @return the span of the column intervals most recently added.
     */
    public Interval getLastAddedSpan() {
        List<SelectedRegion> addedRegions = getLastAddedRegions();
        // Span of the unique column intervals in the latest batch.
        return spanOf(firstIntervalsOf(addedRegions));
    }

    /**
     * @return the span of the row intervals most recently added.
     */
    public Interval getLastAddedRowSpan() {
        List<SelectedRegion> addedRegions = getLastAddedRegions();
        return spanOf(intervalsOf(addedRegions));
    }

    // Resets the cached fake annotations
    private void clearAnnotationCache() {
        // Called from addRegions, since every fake annotation is derived from the regions.
        cachedPosition = Integer.MIN_VALUE;
        hasCachedNegative = false;
        negativeAnnotation = null;
        cachedPositionAnnotation = null;
    }

    /**
     * One slot for the last column other than -1; column -1 has its own slot so both can stay
     * cached together.
     */
    private EditableSequenceAnnotation cachedPositionAnnotation = null;
    private int cachedPosition = Integer.MIN_VALUE;
    /**
     * True once column -1 was computed, even when the answer was null, which separates a cached
     * null from no cache.
     */
    private boolean hasCachedNegative = false;
    private EditableSequenceAnnotation negativeAnnotation = null;

    /**
     * @return a fake annotation which is suitable to use wherever a read only annotation is used
     */
    public EditableSequenceAnnotation getAnnotationAt(int x) {
        // Uses the cache first, and a miss on a column other than -1 is not cached. Only one other
        // column is held, so alternating columns rebuild the annotation each time.
        if(x == -1 && hasCachedNegative) {
            return negativeAnnotation;
        }
        else if(cachedPosition == x) {
            return cachedPositionAnnotation;
        }

        boolean found = false;
        for(SelectedRegion region : regions) {
            // The annotation is only built when some region at this column has non-empty rows.
            if(region.getColumnInterval().contains(x) && region.getRowInterval().getLength() > 0) {
                found = true;
                break;
            }
        }

        if(!found) {
            if(x == -1) {
                hasCachedNegative = true;
                negativeAnnotation = null;
            }
            return null;
        }

        // One interval per region at this column with non-empty rows, added in region order.
        SequenceAnnotation annotation = new SequenceAnnotation(FAKE_TYPE.ID, FAKE_TYPE.ID);
        for(SelectedRegion region : regions) {
            if(region.getColumnInterval().contains(x)) {
                Interval interval = region.getRowInterval();
                if(interval.getLength() > 0) {
                    annotation.addInterval(new SequenceAnnotationInterval(interval));
                }
            }
        }

        EditableSequenceAnnotation fake = new EditableSequenceAnnotation(annotation, -1, -5, x, null, FAKE_TYPE);
        fake.setHighlighted(true);

        if(x == -1) {
            negativeAnnotation = fake;
            hasCachedNegative = true;
        }
        else {
            cachedPosition = x;
            cachedPositionAnnotation = fake;
        }
        return fake;
    }

    public boolean overlapsRange(int x, int from, int to) {
        for(SelectedRegion region : regions) {
            if(region.getColumnInterval().contains(x)) {
                Interval column = region.getRowInterval();
                // Inclusive test against from and to: rows 5 to 9 inclusive overlap from 9 to 12
                // but not from 10 to 12.
                if(column.getLength() > 0 && column.getMin() <= to && column.getMaxInclusive() >= from) {
                    return true;
                }
            }
        }
        return false;
    }

    public SequenceViewerSelectionState(Element e) throws XMLSerializationException {
        // Regions are loaded through addRegions, so lastAddedCount becomes the loaded region
        // count.
        addRegions(XMLSerializer.listFromXML(e.getChild("selectedRegions"), SelectedRegion.class));

        String annotationSourceString = e.getChildText("annotationSequence");
        // annotationSequence marks an annotation. Its annotationNumber must then be present, since
        // Integer.parseInt throws NumberFormatException on null; a missing track gives -1.
        if(annotationSourceString != null) {
            int annotationSource = Integer.parseInt(annotationSourceString);
            int annotationSerial = Integer.parseInt(e.getChildText("annotationNumber"));
            String annotationTrackString = e.getChildText("annotation_Track");
            int annotationTrack = annotationTrackString != null ? Integer.parseInt(annotationTrackString) : -1;

            // A negative number means no annotation is restored.
            if(annotationSerial >= 0) {
                selectedAnnotation = new AnnotationLocation(annotationSource, annotationTrack, annotationSerial);
                // With assertions enabled a mismatch fails here first; otherwise it is just
                // dropped below.
                checkSelectionValid();
                if(!isAnnotationValid()) {
                    selectedAnnotation = null;
                }
            }
        }
    }

    private void checkSelectionValid() {
        // Only acts when Java assertions are enabled; otherwise it does nothing.
        if(!isAnnotationValid()) {
            assert false : "Selected annotation is " + selectedAnnotation + " but selected regions=" + regions;
        }
    }

    private boolean isAnnotationValid() {
        // No annotation counts as valid. Otherwise the regions must span exactly one column, equal
        // to the annotation's sequence index.
        if(selectedAnnotation != null) {
            Interval bounds = getBounds();
            if(bounds.getLength() != 1 || bounds.getMin() != selectedAnnotation.getSequenceIndex()) {
                return false;
            }
        }
        return true;
    }

    public Element toXML() {
        Element e = new Element("SequenceViewerSelectionState");
        checkSelectionValid();
        List<SelectedRegion> toUse = regions;
        // Over 10000 regions an empty list is written, so reloading yields no regions. The ranges
        // and lastAddedCount are never written.
        if(regions.size() > 10000) {
            // very large selections are not stored
            toUse = Collections.emptyList();
        }
        e.addContent(XMLSerializer.listToXML("selectedRegions", toUse));

        if (selectedAnnotation != null) {
            Element annotationSequence = new Element("annotationSequence");
            annotationSequence.setText(selectedAnnotation.getSequenceIndex()+"");
            e.addContent(annotationSequence);

            Element annotationNumberElement = new Element("annotationNumber");
            annotationNumberElement.setText(selectedAnnotation.getAnnotationIndex() + "");
            e.addContent(annotationNumberElement);

            // These element names must match the ones the Element constructor reads.
            Element annotationTrackElement = new Element("annotation_Track");
            annotationTrackElement.setText(selectedAnnotation.getTrack() + "");
            e.addContent(annotationTrackElement);
        }
        return e;
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        // State is only read through the Element constructor.
        throw new UnsupportedOperationException("use constructor");
    }

    /**
     * Sets the left and right ranges of the selection.
     */
    public void setRanges(Interval left, Interval right) {
        // Does not touch regions or the index, only what getSelectedCount and getMergedIntervals
        // return.
        this.leftRange = left;
        this.rightRange = right;
    }

    public Interval getLeftRange() {
        return leftRange;
    }

    public Interval getRightRange() {
        return rightRange;
    }

    /**
     * Shared type for every fake annotation from getAnnotationAt, whose ID is used as both names
     * of the annotation.
     */
    private static final AnnotationType.AnnotationTypeSpec FAKE_TYPE = new AnnotationType.AnnotationTypeSpec("Fake", "Fake", Color.BLACK, false, true, false);
}
