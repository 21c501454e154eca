/*
 * Holds a selection over rows and columns of the viewer plus an annotation index and offset, with
 * -1 in every field meaning nothing is set. Start and end may be stored in either order; the min,
 * max and last getters put them in order. Column values act as boundaries between characters, so
 * the last selected column is one below the larger of the two. clampTo pulls a stored state back
 * inside the manager's current sequence count, alignment length and annotation lists.
 */
package com.nordedex.plugins.sequenceviewer;

public final class SequenceViewerSelectionState {

    private int rowStart;
    private int rowEnd;
    private int columnStart;
    private int columnEnd;
    private int annotationIndex;
    private int annotationOffset;

    /**
     * Prints the ordered ranges, for example rows 5 and 2 with columns 7 and 3 give "2-5,3-6"
     * followed by index:offset.
     */
    public String toString() {
        return ""+getMinRow()+"-"+getMaxRow()+","+getMinColumn()+"-"+getLastColumn()+","+annotationIndex+":"+annotationOffset;
    }

    public SequenceViewerSelectionState() {
        this.rowStart = -1;
        this.rowEnd = -1;
        this.columnStart = -1;
        this.columnEnd = -1;
        this.annotationIndex = -1;
        this.annotationOffset = -1;
    }

    public SequenceViewerSelectionState(SequenceViewerSelectionState c) {
        rowStart = c.rowStart;
        rowEnd = c.rowEnd;
        columnStart = c.columnStart;
        columnEnd = c.columnEnd;
        annotationIndex = c.annotationIndex;
        annotationOffset = c.annotationOffset;
    }

    public SequenceViewerSelectionState(int rowStart, int rowEnd, int columnStart, int columnEnd, int annotationIndex, int annotationOffset) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.columnStart = columnStart;
        this.columnEnd = columnEnd;
        this.annotationIndex = annotationIndex;
        this.annotationOffset = annotationOffset;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof SequenceViewerSelectionState) {
            SequenceViewerSelectionState s = ((SequenceViewerSelectionState)obj);
            if(rowStart != s.rowStart) {
                return false;
            }
            if(rowEnd != s.rowEnd) {
                return false;
            }
            if(columnStart != s.columnStart) {
                return false;
            }
            if(columnEnd != s.columnEnd) {
                return false;
            }
            if(annotationIndex != s.annotationIndex) {
                return false;
            }
            if(annotationOffset != s.annotationOffset) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The plain sum keeps this consistent with equals, but it collides for states holding the
        // same values in other fields, such as rowStart and rowEnd swapped.
        return rowStart+rowEnd+columnStart+columnEnd+annotationIndex+annotationOffset;
    }

    public int getRowStart() {
        return rowStart;
    }

    public int getRowEnd() {
        return rowEnd;
    }

    public int getMinRow() { return(Math.min(rowStart, rowEnd)); }
    public int getMaxRow() { return(Math.max(rowStart, rowEnd)); }

    public void setRowStart(int rowStart) {
        this.rowStart = rowStart;
    }

    public void setRowEnd(int rowEnd) {
        this.rowEnd = rowEnd;
    }

    public void setColumnStart(int columnStart) {
        this.columnStart = columnStart;
    }

    public int getColumnStart() {
        return columnStart;
    }

    public int getColumnEnd() {
        return columnEnd;
    }

    public int getMinColumn() { return(Math.min(columnStart, columnEnd)); }

    /**
     * Equal start and end mean no column is selected, so this returns one below getMinColumn; for
     * example 4 and 4 give 3. Columns 7 and 3 give 6.
     */
    public int getLastColumn() {
        if(columnStart == columnEnd) { return(columnStart - 1); }
        return(Math.max(columnStart, columnEnd) - 1);
    }

    public void setColumnEnd(int columnEnd) {
        this.columnEnd = columnEnd;
    }

    public int getAnnotationIndex() {
        return annotationIndex;
    }

    public void setAnnotationIndex(int annotationIndex) {
        this.annotationIndex = annotationIndex;
    }

    public int getAnnotationOffset() {
        return annotationOffset;
    }

    public void setAnnotationOffset(int annotationOffset) {
        this.annotationOffset = annotationOffset;
    }

    public void clampTo(SequenceViewerManager selectionManager) {
        // If either row is past the last sequence, both rows become -2, which differs from the -1
        // of an unset state.
        if(rowStart >= selectionManager.getSequenceCount() || rowEnd >= selectionManager.getSequenceCount()) {
            rowStart = -2;
            rowEnd = -2;
        }
        // A column may equal alignmentLength because it marks the boundary after the last
        // character; negative values are left alone.
        if(columnStart > selectionManager.alignmentLength) {
            columnStart = selectionManager.alignmentLength;
        }
        if(columnEnd > selectionManager.alignmentLength) {
            columnEnd = selectionManager.alignmentLength;
        }
        // The annotation is dropped when the offset is not inside the annotation list at that
        // index; an offset of -1 with a valid index is kept.
        if(annotationIndex >= 0) {
            if(selectionManager.annotations.getAnnotations(annotationIndex).size() <= annotationOffset) {
                annotationIndex = -1;
                annotationOffset = -1;
            }
        }
    }
}
