/*
 * Adapts a list of workflow elements to a one-column Swing table and works out, for each row, the
 * connector arrows drawn beside it. Every change to the list goes through updateArrows, which
 * calls computeArrows once per row to rebuild the cached arrows and the widest column count.
 * refreshTable then sends each registered listener a whole-table change event. getArrowsForRow and
 * getArrowColumnCount are only current after that rebuild. The highlighted row is separate state
 * that changes no data and fires no event.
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

public class WorkflowTableModel implements TableModel {

    /**
     * Private copy of the caller's list; getElements hands out another copy, so outside edits only
     * take effect through setElements.
     */
    private List<WorkflowElement> elements;
    private List<TableModelListener> listeners;
    /**
     * Each column's list holds one ArrowType per edge that occupies that column at the row, or a
     * single empty placeholder.
     */
    private List<List<List<ArrowType>>> arrows;//for each row, contains a list of columns, each of which would have an arrow
    /**
     * Widest arrow layout of any row, so every row can be drawn to the same width.
     */
    private int arrowColumnCount;

    public WorkflowTableModel(List<WorkflowElement> elements) {
        this.elements = new ArrayList<WorkflowElement>(elements);
        // Only the arrows are built here, because listeners is still null and refreshTable would
        // fail on it.
        updateArrows();

        this.listeners = new ArrayList<TableModelListener>();
    }

    public void setElements(List<WorkflowElement> elements) {
        this.elements = new ArrayList<WorkflowElement>(elements);
        refreshTable();
    }

    private void updateArrows() {
        arrows = new ArrayList<List<List<ArrowType>>>();
        arrowColumnCount = 0;
        for (int j = 0; j < elements.size(); j++) {
            List<List<ArrowType>> arrowsForRow = computeArrows(j);
            arrowColumnCount = Math.max(arrowColumnCount, arrowsForRow.size());
            arrows.add(arrowsForRow);
        }
    }

    public List<WorkflowElement> getElements() {
        return new ArrayList<WorkflowElement>(elements);
    }

    /**
     * Returns false for out-of-range rows, for the last row, and for any element with a nonzero
     * back-reference distance.
     */
    public boolean isRowMovable(int i) {
        if(i < 0 || i >= elements.size() - 1) return false;
        return elements.get(i).getBackReferenceDistance() == 0;
    }

    /**
     * Must follow any change to elements, because the arrows are cached and would otherwise still
     * describe the old order.
     */
    public void refreshTable() {
        updateArrows();

        for (TableModelListener listener : listeners) {
            listener.tableChanged(new TableModelEvent(this));
        }
    }

    public int getRowCount() {
        return elements.size();
    }

    public int getColumnCount() {
        return 1;
    }

    public String getColumnName(int i) {
        return "Workflow";
    }

    public Class<?> getColumnClass(int i) {
        return WorkflowElement.class;
    }

    public boolean isCellEditable(int i, int j) {
        return false;
    }

    /**
     * The column index is ignored; the single column holds the whole element.
     */
    public Object getValueAt(int i, int j) {
        return elements.get(i);
    }

    public void setValueAt(Object o, int i, int j) {
        //ignore
    }

    public void addTableModelListener(TableModelListener tableModelListener) {
        this.listeners.add(tableModelListener);
    }

    public void removeTableModelListener(TableModelListener tableModelListener) {
        this.listeners.remove(tableModelListener);
    }

    /**
     * newRow is a gap index in the original order. For example, moving row 1 to 4 removes it,
     * which shifts rows 2 to 4 up, then inserts it at 3, just before the element that was at row
     * 4. Moving row 4 to 1 inserts at 1 unchanged.
     */
    public void moveRow(int currentRow, int newRow) {
        WorkflowElement element = elements.remove(currentRow);
        int insertAt = (newRow > currentRow) ? newRow - 1 : newRow;
        elements.add(insertAt, element);

        refreshTable();
    }

    private int highlightedRow = -1;

    /**
     * Returns whether the value changed, so the caller can decide to repaint; no listener is
     * notified here.
     */
    public boolean setHighlightedRow(int row) {
        if(row != highlightedRow) {
            highlightedRow = row;
            return true;
        }
        return false;
    }

    public int getHighlightedRow() {
        return highlightedRow;
    }

    /**
     * One edge's segment in one cell: whether the edge starts, passes through or ends at this row,
     * and how many rows away each end is.
     */
    public static class ArrowType {
        boolean hasStart, hasMiddle, hasEnd;
        int rowsFurtherBackItStarts;
        int rowsFurtherForwardItEnds;

        private ArrowType(boolean hasStart, boolean hasMiddle, boolean hasEnd, int rowsFurtherBackItStarts, int rowsFurtherForwardItEnds) {
            this.hasStart = hasStart;
            this.hasMiddle = hasMiddle;
            this.hasEnd = hasEnd;
            // Only the backward distance is checked; a negative forward distance is accepted.
            if(rowsFurtherBackItStarts < 0) {
                throw new IllegalArgumentException("numberOfRowsFurtherBackItStarts=" + rowsFurtherBackItStarts);
            }
            this.rowsFurtherBackItStarts = rowsFurtherBackItStarts;
            this.rowsFurtherForwardItEnds = rowsFurtherForwardItEnds;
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

    public List<List<ArrowType>> getArrowsForRow(int i) {
        return arrows.get(i);
    }

    public int getArrowColumnCount() {
        return arrowColumnCount;
    }

    /**
     * Rebuilds and sorts every edge in the workflow, then replays column allocation from row 0 to
     * forRow, because a row's columns depend on all earlier allocations.
     */
    private List<List<ArrowType>> computeArrows(int forRow) {
        List<Interval> edges = new ArrayList<Interval>();
        for (int i=0; i < elements.size(); i++) {
            WorkflowElement to = elements.get(i);
            // A source before this row becomes an edge with i + 1 as its exclusive end, so row 3
            // fed by row 1 covers rows 1 to 3; a source index of -1 also passes the test.
            for (int from : to.getSourceIndices(i)) {
                if(from < i) {//don't include if backwards because not a forward reference
                    Interval edge = new Interval(from, i + 1);
                    edges.add(edge);
                }
            }

            // Back references reach one row past the element: row 5 with distance 2 gives the
            // interval 3 to 7 exclusive, which is rows 3 to 6.
            if(to.getBackReferenceDistance() > 0) {
                edges.add(new Interval(i - to.getBackReferenceDistance(), i + 1 + 1));
            }
        }
        int maxColumns = 0;

        // Earlier starts sort first, and for equal starts the longer edge goes first, so (0,5)
        // precedes (0,3) and takes the lower column.
        Collections.sort(edges, new Comparator() {
            public int compareIntervals(Interval i1, Interval i2) {
                int result = i1.getMin() - i2.getMin();
                if(result == 0) {
                    result = i2.getMaxExclusive() - i1.getMaxExclusive();
                }
                return result;
            }
            public int compare(Object o1, Object o2) {
                return compareIntervals((Interval) o1, (Interval) o2);
            }
        });

        int[] edgesToNumberedColumns = new int[edges.size()];
        int numColumns = 0;
        for (int i=0; i < edges.size(); i++) {
            Interval edge = edges.get(i);
            // Edges starting at -1 are already open before row 0, so they claim the first columns.
            if(edge.getMin() == -1) {
                int column = numColumns;
                numColumns++;
                edgesToNumberedColumns[i] = column;
            }
        }
        int columnAtRowZero = numColumns;
        for (int row=0; row <= forRow; row++) {
            if(true) {//allow reuse of columns
                boolean columnRemoved = true;
                // Records the width before any freeing at this row, so edges that end at forRow
                // still get a column in the output.
                columnAtRowZero = numColumns;
                // Columns are freed like a stack, only while the top column belongs to an edge
                // ending at this row; the loop repeats so a run of such columns all pop.
                while(columnRemoved) {
                    columnRemoved = false;
                    for (int i=0; i < edges.size(); i++) {
                        if(edges.get(i).getMaxInclusive() == row && edgesToNumberedColumns[i] == numColumns - 1) {
                            numColumns--;
                            columnRemoved = true;
                        }
                    }
                }
            }

            // New edges take fresh columns after those freed at this row. An edge starting here
            // can therefore share a column with one ending here, which is why each column holds a
            // list.
            for (int i=0; i < edges.size(); i++) {
                Interval edge = edges.get(i);
                if(edge.getMin() == row) {
                    int column = numColumns;
                    numColumns++;
                    edgesToNumberedColumns[i] = column;
                }
            }
            if(numColumns > maxColumns) {
                maxColumns = numColumns;
            }
        }

        List<List<ArrowType>> result = new ArrayList<List<ArrowType>>();
        // The output width is the larger of the widths before and after freeing at forRow.
        for (int column=0; column < Math.max(columnAtRowZero, numColumns); column++) {
            List<ArrowType> forColumn = new ArrayList<ArrowType>();
            for (int edgeNum=0; edgeNum < edges.size(); edgeNum++) {
                boolean hasStart = false;
                boolean hasMiddle = false;
                boolean hasEnd = false;
                int rowsFurtherBackItStarts = 0;
                int rowsFurtherForwardItEnds = 0;
                Interval edge = edges.get(edgeNum);
                // Edges that have not started yet still hold the default column 0, so
                // contains(forRow) filters them out.
                if(edgesToNumberedColumns[edgeNum] == column && edge.contains(forRow)) {
                    if(edge.getMin() == forRow) {
                        hasStart = true;
                    } else if(edge.getMaxInclusive() == forRow) {
                        hasEnd = true;
                    } else {
                        hasMiddle = true;
                    }
                    rowsFurtherBackItStarts = forRow - edge.getMin();
                    rowsFurtherForwardItEnds = edge.getMaxInclusive() - forRow;
                    ArrowType arrowType = new ArrowType(hasStart, hasMiddle, hasEnd, rowsFurtherBackItStarts, rowsFurtherForwardItEnds);
                    forColumn.add(arrowType);
                }
            }
            // The placeholder keeps every column list non-empty, so each row reports its full
            // width.
            if(forColumn.isEmpty()) {
                forColumn.add(new ArrowType(false, false, false, 0, 0));
            }
            result.add(forColumn);
        }

        return result;
    }

}
