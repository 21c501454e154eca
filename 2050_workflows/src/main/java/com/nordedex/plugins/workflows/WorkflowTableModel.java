/*
 * Single-column Swing table model over a private copy of the workflow element list. For each row
 * it precomputes lanes of arrows linking an element to earlier inputs and to the rows it spans
 * back over. rebuildArrows recomputes every row through computeArrows and records the widest lane
 * count. notifyDataChanged runs rebuildArrows before firing a whole-table event, and
 * setWorkflowElements, moveElement and insertElement all call it, so the arrow data stays in step
 * with the list. The selected row is stored here as plain state, and changing it fires no event.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
* Table model listing the elements of a workflow, together with the arrows drawn between them.
*/
public class WorkflowTableModel implements TableModel {

    /**
     * Owned copy: lists are copied on the way in and out, so outside changes take effect only
     * through this model's mutators.
     */
    private List<WorkflowElement> workflowElements;
    private List<TableModelListener> listeners;
    /**
     * Indexed by row, then lane, then the arrow pieces that occupy that lane at that row.
     */
    private List<List<List<ArrowType>>> rowArrows;
    /**
     * Largest lane count over all rows as of the last rebuild.
     */
    private int maxArrowLanes;
    private int selectedRow = -1;

    public WorkflowTableModel(List<WorkflowElement> workflowElements) {
        this.workflowElements = new ArrayList<WorkflowElement>(workflowElements);
        // Arrows are rebuilt directly rather than through notifyDataChanged, because listeners is
        // still null at this point and notifying would fail.
        rebuildArrows();
        listeners = new ArrayList<TableModelListener>();
    }

    public void setWorkflowElements(List<WorkflowElement> workflowElements) {
        this.workflowElements = new ArrayList<WorkflowElement>(workflowElements);
        notifyDataChanged();
    }

    private void rebuildArrows() {
        rowArrows = new ArrayList<List<List<ArrowType>>>();
        maxArrowLanes = 0;
        for(int i = 0; i < workflowElements.size(); i++) {
            List<List<ArrowType>> arrowsForRow = computeArrows(i);
            maxArrowLanes = Math.max(maxArrowLanes, arrowsForRow.size());
            rowArrows.add(arrowsForRow);
        }
    }

    public List<WorkflowElement> getWorkflowElements() {
        return new ArrayList<WorkflowElement>(workflowElements);
    }

    public boolean isInsertable(int row) {
        // The last row and any out-of-range row are never insertable; with 5 elements, only rows 0
        // to 3 qualify.
        if(row < 0 || row >= workflowElements.size() - 1) {
            return false;
        }
        // Beyond that, a row qualifies only when its element spans no rows back.
        return workflowElements.get(row).getRowsSpannedBack() == 0;
    }

    public void notifyDataChanged() {
        rebuildArrows();
        for(TableModelListener listener : listeners) {
            listener.tableChanged(new TableModelEvent(this));
        }
    }

    public int getRowCount() {
        return workflowElements.size();
    }

    public int getColumnCount() {
        return 1;
    }

    public String getColumnName(int columnIndex) {
        return "Workflow";
    }

    public Class<?> getColumnClass(int columnIndex) {
        return WorkflowElement.class;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return workflowElements.get(rowIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }

    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }

    public void moveElement(int indexToMove, int insertBeforeIndex) {
        WorkflowElement we = workflowElements.remove(indexToMove);
        // Removing the element first shifts later indices down by one, so a target after the
        // source is decremented. Moving row 1 before row 4 in a 5-row list places it at index 3,
        // directly before the element that was at 4.
        int targetIndex = (insertBeforeIndex > indexToMove ? insertBeforeIndex - 1 : insertBeforeIndex);
        workflowElements.add(targetIndex, we);
        notifyDataChanged();
    }

    public void insertElement(int indexAfter, WorkflowElement we) {
        // The new element takes index indexAfter, ahead of the element currently there; passing
        // the size appends it.
        workflowElements.add(indexAfter, we);
        notifyDataChanged();
    }

    /**
     * @return <code>true</code> iff the selection actually changed.
     */
    public boolean setSelectedRow(int row) {
        // No table event is fired; the return value tells the caller whether anything changed.
        if(row != selectedRow) {
            selectedRow = row;
            return true;
        }
        return false;
    }

    public int getSelectedRow() {
        return selectedRow;
    }


    /**
     * One arrow's piece at one row: whether the row is the arrow's start, middle or end, and how
     * many rows back it starts and forward it ends. computeArrows sets exactly one flag per piece,
     * except for the all-false placeholder in empty lanes.
     */
    public static class ArrowType {
        boolean hasStart;
        boolean hasMiddle;
        boolean hasEnd;

        int rowsFurtherBackItStarts;
        int rowsFurtherForwardItEnds;

        private ArrowType(boolean hasStart, boolean hasMiddle, boolean hasEnd, int rowsFurtherBackItStarts, int rowsFurtherForwardItEnds) {
            this.hasStart = hasStart;
            this.hasMiddle = hasMiddle;
            this.hasEnd = hasEnd;
            // Only the backward distance is checked; a negative value throws here.
            if(rowsFurtherBackItStarts < 0) {
                throw new IllegalArgumentException("numberOfRowsFurtherBackItStarts="+rowsFurtherBackItStarts);
            }
            this.rowsFurtherBackItStarts= rowsFurtherBackItStarts;
            this.rowsFurtherForwardItEnds= rowsFurtherForwardItEnds;
        }

        @Override
        public String toString() {
            return "ArrowType{" +
                    "hasStart=" + hasStart +
                    ", hasMiddle=" + hasMiddle +
                    ", hasEnd=" + hasEnd +
                    ", numberOfRowsFurtherBackItStarts=" + rowsFurtherBackItStarts +
                    ", numberOfRowsFurtherForwardItEnds=" + rowsFurtherForwardItEnds +
                    '}';
        }
    }

    public List<List<ArrowType>> getRowArrows(int row) {
        return rowArrows.get(row);
    }

    public int getMaxArrowLanes() {
        return maxArrowLanes;
    }

    /**
     * Rescans the whole element list on every call, and rebuildArrows calls it once per row. Lanes
     * are handed out like a stack, so a lane stays taken until every lane above it has closed.
     * Each lane at rowIndex lists every interval that uses it there, because one arrow can end and
     * another start in the same lane on the same row.
     */
    private List<List<ArrowType>> computeArrows(int rowIndex) {
        // Detect all arrows
        List<Interval> intervals = new ArrayList<Interval>();
        for(int fromIndex = 0; fromIndex < workflowElements.size(); fromIndex++) {
            WorkflowElement el = workflowElements.get(fromIndex);
            // Each input at an earlier row adds an interval from that row to one past fromIndex;
            // an input at row 1 into row 4 gives an arrow covering rows 1 to 4. Inputs at the same
            // or a later index add nothing.
            int[] inputs = el.getInputIndices(fromIndex);
            for (int input : inputs) {
                if(input < fromIndex) {
                    intervals.add(new Interval(input, fromIndex + 1));
                }
            }
            if(el.getRowsSpannedBack() > 0) {
                // A span-back element of n rows at row 5 covers rows 5-n through 6, one row past
                // the element itself.
                intervals.add(new Interval(fromIndex - el.getRowsSpannedBack(), fromIndex + 2));
            }
        }

        // Greedy align, processing intervals that start earlier and are longer first.
        int laneCount = 0;
        // Sorted by start ascending; on equal starts, the larger end comes first, so [2,6) is
        // placed before [2,4) and gets the lower lane.
        Collections.sort(intervals, new Comparator<Interval>() {
            public int compareIntervals(Interval intervalA, Interval intervalB) {
                int result = intervalA.getMin() - intervalB.getMin();
                if (result == 0) {
                    result = intervalB.getMaxExclusive() - intervalA.getMaxExclusive();
                }
                return result;
            }

            public int compare(Interval o1, Interval o2) {
                return compareIntervals(o1, o2);
            }
        });
        int[] lanesForRows = new int[intervals.size()];
        int currentMaxLaneCount = 0;
        for(int i = 0; i < intervals.size(); i++) {
            Interval intervalAtI = intervals.get(i);
            // Intervals that start at -1 take lanes before row 0 is processed, in sorted order;
            // all others keep lane 0 until their start row is reached.
            if(intervalAtI.getMin() == -1) {
                lanesForRows[i] = laneCount;
                laneCount++;
            }
        }

        int laneCountBeforeFreeing = laneCount;
        // Replays the lane allocation row by row up to rowIndex. At each row, the top lane is
        // released while its interval ends on that row, and this repeats until the top lane is
        // still open. Then each interval starting on the row gets the next lane. For example, A in
        // lane 0 covers rows 0 to 5 and B in lane 1 covers rows 1 to 2. At row 2, B's lane is
        // released and the count drops to 1.
        for(int i = 0; i <= rowIndex; i++) {
            // Find how many lanes we need by the time we reach rowIndex
            boolean laneFreeingInProgress = true;
            // Saved before freeing, so after the last pass it holds the lane count on entry to
            // rowIndex.
            laneCountBeforeFreeing = laneCount;
            while(laneFreeingInProgress) {
                laneFreeingInProgress = false;
                for(int j = 0; j < intervals.size(); j++) {
                    Interval interval = intervals.get(j);
                    if(interval.getMaxInclusive() == i && lanesForRows[j] == laneCount - 1) {
                        laneCount--;
                        laneFreeingInProgress = true;
                    }
                }
            }

            for(int j = 0; j < intervals.size(); j++) {
                Interval interval = intervals.get(j);
                // Release happens before assignment, so an interval starting on row i can reuse a
                // lane whose interval ended on row i.
                if(interval.getMin() == i) {
                    // Begins on this row
                    lanesForRows[j] = laneCount;
                    laneCount++;
                }
            }
            if(laneCount > currentMaxLaneCount) {
                currentMaxLaneCount = laneCount;
            }
        }

        List<List<ArrowType>> arrowsAtRowIndex = new ArrayList<List<ArrowType>>();
        // Taking the larger of the counts before and after this row's changes keeps lanes whose
        // arrows end at rowIndex in the output.
        int minimumLanes = Math.max(laneCountBeforeFreeing, laneCount);
        for(int laneIndex = 0; laneIndex < minimumLanes; laneIndex ++) {
            // For each lane, decide if it has an arrow or not at rowIndex.
            List<ArrowType> atLane = new ArrayList<ArrowType>();
            for(int j = 0; j < intervals.size(); j++) {
                boolean hasStart = false, hasMiddle = false, hasEnd = false;
                int numberOfRowsFurtherBackItStarts = 0, numberOfRowsFurtherForwardItEnds = 0;
                Interval interval = intervals.get(j);
                if(lanesForRows[j] == laneIndex && interval.contains(rowIndex)) {
                    // Start is checked first, then end; interior rows are marked middle.
                    if(interval.getMin() == rowIndex) {
                        hasStart = true;
                    } else if(interval.getMaxInclusive() == rowIndex) {
                        hasEnd = true;
                    } else {
                        hasMiddle = true;
                    }

                    // For an arrow covering rows 1 to 4 at rowIndex 3, this gives 2 rows back and
                    // 1 forward.
                    numberOfRowsFurtherBackItStarts= rowIndex - interval.getMin();
                    numberOfRowsFurtherForwardItEnds= interval.getMaxInclusive() - rowIndex;

                    atLane.add(new ArrowType(hasStart,hasMiddle,hasEnd, numberOfRowsFurtherBackItStarts, numberOfRowsFurtherForwardItEnds));
                }  // otherwise hasStart = hasMiddle = hasEnd = false
            }
            if(atLane.isEmpty()) {
                // A lane with no arrow at this row gets one all-false placeholder, so every lane
                // list is non-empty.
                atLane.add(new ArrowType(false,false,false,0, 0));
            }
            arrowsAtRowIndex.add(atLane);
        }
        return arrowsAtRowIndex;
    }
}
