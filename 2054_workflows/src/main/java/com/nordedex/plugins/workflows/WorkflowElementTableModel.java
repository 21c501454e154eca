/*
 * Serves a list of workflow elements to a one-column Swing table and precomputes, for every row,
 * the arrow pieces drawn beside it. The constructor and every refresh, including those from
 * setElements and moveRow, rebuild a per-row list of arrow columns. Each column holds ArrowType
 * pieces that mark whether an arrow starts, passes through or ends on that row. Registered
 * listeners get a whole-table change event after each rebuild. The selected row is only stored
 * here; moves and element replacement leave it unchanged.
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

public class WorkflowElementTableModel implements TableModel{
    /**
     * Private copy of the caller's list; moveRow edits it in place, and getElements hands out
     * copies.
     */
    private List<WorkflowElement> elements;
    private List<TableModelListener> listeners;
    private int maxArrowColumns;
    /**
     * Indexed by row, then by arrow column, then by the arrows drawn in that column on that row.
     */
    private List<List<List<ArrowType>>> rowArrows;
    private int selectedRow = -1;

    public WorkflowElementTableModel(List<WorkflowElement> elements) {
        this.elements = new ArrayList<WorkflowElement>(elements);
        // Arrow building reads only elements, so it can run before the listener list is created.
        rebuildArrows();
        this.listeners = new ArrayList<TableModelListener>();
    }

    public void setElements(List<WorkflowElement> elements){
        this.elements = new ArrayList<WorkflowElement>(elements);
        refresh();
    }

    private void rebuildArrows() {
        rowArrows = new ArrayList<List<List<ArrowType>>>();
        maxArrowColumns = 0;
        for (int row = 0; row < elements.size(); row++) {
            List<List<ArrowType>> arrows = buildRowArrows(row);
            // Ends as the widest row; for example, rows needing 1, 3 and 2 columns give 3.
            maxArrowColumns = Math.max(maxArrowColumns, arrows.size());
            rowArrows.add(arrows);
        }
    }

    public List<WorkflowElement> getElements() {
        return new ArrayList<WorkflowElement>(elements);
    }

    public boolean isMovable(int rowIndex){
        // The last row and out-of-range indices are never movable; other rows are movable only
        // when the element's b() returns 0.
        if(rowIndex < 0 || rowIndex >= elements.size() - 1){
            return false;
        }
        return elements.get(rowIndex).b() == 0;
    }

    public void refresh() {
        rebuildArrows();
        for(TableModelListener listener : listeners){
            listener.tableChanged(new TableModelEvent(this));
        }
    }

    public int getRowCount() {
        return elements.size();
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
        return elements.get(rowIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }

    public void moveRow(int rowIndex, int newRowPosition) {
        WorkflowElement toMove = elements.remove(rowIndex);
        // Removing first shifts later rows up, so a forward target is decremented: in five rows,
        // moving row 1 to position 4 reinserts it at index 3, just before the element that was at
        // row 4.
        int actualNewRowPosition = newRowPosition;
        if(newRowPosition > rowIndex){
            actualNewRowPosition--;
        }
        elements.add(actualNewRowPosition, toMove);
        refresh();
    }

    /**
     * @param selectedRow the new selected row
     * @return true if the selectedRow is actually different to its current value, false otherwise
     */
    public boolean setSelectedRow(int selectedRow){
        if(selectedRow != this.selectedRow){
            this.selectedRow = selectedRow;
            return true;
        }
        return false;
    }

    public int getSelectedRow(){
        return selectedRow;
    }

    public static class ArrowType{
        /**
         * Exactly one flag is set for a real arrow piece (start wins when an arrow begins and ends
         * on the same row); none is set for the empty placeholder.
         */
        boolean hasStart, hasMiddle, hasEnd;
        int rowsBackToStart, rowsForwardToEnd;

        private ArrowType(boolean hasStart, boolean hasMiddle, boolean hasEnd, int rowsBackToStart, int rowsForwardToEnd) {
            this.hasStart = hasStart;
            this.hasMiddle = hasMiddle;
            this.hasEnd = hasEnd;
            // Only the back distance is checked; the forward distance is stored unchecked.
            if(rowsBackToStart < 0){
                throw new IllegalArgumentException("numberOfRowsFurtherBackItStarts=" + rowsBackToStart);
            }

            this.rowsBackToStart = rowsBackToStart;
            this.rowsForwardToEnd = rowsForwardToEnd;
        }

        public String toString() {
            return "ArrowType{" +
                    "hasStart=" + hasStart +
                    ", hasMiddle=" + hasMiddle +
                    ", hasEnd=" + hasEnd +
                    ", numberOfRowsFurtherBackItStarts=" + rowsBackToStart +
                    ", numberOfRowsFurtherForwardItEnds=" + rowsForwardToEnd +
                    '}';
        }
    }

    /**
     * @param row The row number
     * @return A list of arrows for the given row, where each inner list represents one column of arrows
     */
    public List<List<ArrowType>> getArrowsForRow(int row){
        return rowArrows.get(row);
    }

    /**
     *
     * @return The maximum number of arrow columns in any row
     */
    public int getMaxArrowColumns(){
        return maxArrowColumns;
    }

    private List<List<ArrowType>> buildRowArrows(int rowNumber) {

        //we will assume that every element has a target (except the last one), and every element with grouping > 0 has a source.  This
        //means implicitly that every row with a grouping will require another row with an arrow going through it

        List<Interval> arrows = new ArrayList<Interval>();
        // Each call rebuilds the full interval list from all elements, so the arrow set is the
        // same for every row and only the row being laid out differs.
        for (int i = 0; i < elements.size(); i++) {
            WorkflowElement element = elements.get(i);
            int firstRowWithTarget = element.a(i);
            if(firstRowWithTarget < i){
                arrows.add(new Interval(firstRowWithTarget, i + 1));
            }
            if(element.b() > 0){
                arrows.add(new Interval(i - element.b(), i + 2));
            }
        }

        int maxNumberRowsNeeded = 0;

        // Orders arrows by start row, and on equal starts puts the larger exclusive end first, so
        // longer arrows get lower column numbers.
        Collections.sort(arrows, new Comparator() {
            public int compareIntervals(Interval o1, Interval o2) {
                int result = o1.getMin() - o2.getMin();
                if(result == 0){
                    result = o2.getMaxExclusive() - o1.getMaxExclusive();
                }
                return result;
            }

            public int compare(Object o1, Object o2) {
                return compareIntervals((Interval)o1, (Interval)o2);
            }
        });

        int[] arrowStreams = new int[arrows.size()];
        int streamCount = 0;

        //our arrows starting off the top get their own column
        for (int x = 0; x < arrows.size(); x++) {
            Interval arrowSpan = arrows.get(x);
            // Arrows starting at -1 begin above the first row and take the lowest columns before
            // the row loop, which starts at row 0.
            if(arrowSpan.getMin() == -1){
                arrowStreams[x] = streamCount;
                streamCount++;
            }
        }

        int lastStreamCount = streamCount;
        // Replays column allocation from row 0 down to the requested row, so each row's layout
        // depends on every row above it.
        for (int row = 0; row <= rowNumber; row++) {
            boolean canRemoveColumns = true;
            lastStreamCount = streamCount;
            // Frees columns only from the top, while the highest used column belongs to an arrow
            // ending on this row. With columns 0–2 in use and the arrows in 1 and 2 ending here,
            // the count falls to 1; if only column 1's arrow ends, nothing is freed.
            while(canRemoveColumns){
                canRemoveColumns = false;
                for (int i = 0; i < arrows.size(); i++) {
                    Interval arrow = arrows.get(i);
                    if(arrow.getMaxInclusive() == row && arrowStreams[i] == streamCount - 1){
                        streamCount--;
                        canRemoveColumns = true;
                    }
                }
            }

            // Arrows beginning on this row take the next free columns in sorted order, possibly
            // reusing numbers just freed.
            for (int i = 0; i < arrows.size(); i++) {
                Interval arrow = arrows.get(i);
                if(arrow.getMin() == row){
                    arrowStreams[i] = streamCount;
                    streamCount++;
                }
            }
            if(streamCount > maxNumberRowsNeeded){
                maxNumberRowsNeeded = streamCount;
            }
        }

        List<List<ArrowType>> rowArrows = new ArrayList<List<ArrowType>>();
        // lastStreamCount is the count before this row's freeing, so arrows ending on this row
        // still get drawn; for example, 3 columns before and 2 after still yields 3 columns.
        int totalColumnsUsedByThisRow = Math.max(lastStreamCount, streamCount);
        for (int j = 0; j < totalColumnsUsedByThisRow; j++) {
            List<ArrowType> column = new ArrayList<ArrowType>();
            for (int i = 0; i < arrows.size(); i++) {
                boolean hasStart = false;
                boolean hasEnd = false;
                boolean hasMiddle = false;
                int numberOfRowsFurtherBackItStarts = 0;
                int numberOfRowsFurtherForwardItEnds = 0;

                Interval arrow = arrows.get(i);

                // A column collects each arrow assigned to it that covers this row; for example,
                // an arrow from row 1 to row 4, seen from row 3, is a middle piece with 2 rows
                // back and 1 forward.
                if (arrowStreams[i] == j) {
                    if (arrow.contains(rowNumber)) {
                        if (arrow.getMin() == rowNumber) {
                            hasStart = true;
                        } else if(arrow.getMaxInclusive() == rowNumber) {
                            hasEnd = true;
                        } else{
                            hasMiddle = true;
                        }
                        numberOfRowsFurtherBackItStarts = rowNumber - arrow.getMin();
                        numberOfRowsFurtherForwardItEnds = arrow.getMaxInclusive() - rowNumber;
                        column.add(new ArrowType(hasStart, hasMiddle, hasEnd, numberOfRowsFurtherBackItStarts, numberOfRowsFurtherForwardItEnds));
                    }
                }

            }
            if(column.isEmpty()){
                // A column with no arrow on this row gets an all-false placeholder, so every
                // column index still has an entry.
                column.add(new ArrowType(false, false, false, 0, 0));
            }
            rowArrows.add(column);

        }
        return rowArrows;
    }

    
}
