/*
 * Deletes the alignment columns covered by the selected annotation, interval by interval, until
 * the annotation itself is gone. Each pass takes the wrapper's first interval. An interval between
 * bases, or the same one just handled, is removed from the wrapper. Otherwise its columns are
 * deleted from the annotation's row, or from every row when the row index is -1. If the wrapper is
 * still present when the loop ends, an exception reports the viewer state.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

public class DeleteAnnotationResidues extends EditAction {

    public String toString() {
        return "delete annotation residues";
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        SequenceAnnotationWrapper wrapper = context.selection.getSelectedAnnotation();
        // Having no selection is only a warning, not an error.
        if(wrapper == null) {
            context.rows.showWarning("No selected annotation");
            return null;
        }
        if(wrapper.getNumberOfIntervals() == 0) {
            throw new IllegalStateException("Should not have been able to select an annotation with no intervals: " + wrapper.getSequenceAnnotation() + context.describeState());
        }

        int row = wrapper.getSequenceIndex();
        SequenceAnnotationInterval currentInterval = null;

        // Interval 0 is read again on each pass because deleting columns changes the wrapper's
        // intervals.
        while(!wrapper.isRemoved() && wrapper.getNumberOfIntervals() > 0) {
            SequenceAnnotationInterval interval = wrapper.getInterval(0);
            // An interval still unchanged after its columns were deleted is removed directly, so
            // the same columns are never deleted twice and the loop moves on.
            if(interval.isBetweenBases() || interval.equals(currentInterval)) {
                wrapper.removeInterval(interval);
                if(wrapper.getNumberOfIntervals() == 0) {
                    context.annotations.deleteAnnotation(wrapper);
                }
            }
            else {
                currentInterval = interval;
                // Interval indices are 1-based and deleteColumns takes 0-based columns, hence the
                // -1 on both ends. The flag is true only for a real row whose interval starts at
                // or before the row offset plus one, e.g. offset 0 and interval start 1.
                boolean partialAlignmentReal = row >= 0 && interval.getMinimumIndex() <= context.sequences.getOffset(row) + 1;

                int first = row;
                int last = row;
                // Row -1 stands for an annotation on all sequences, so rows 0 to count-1 all lose
                // the columns.
                if(row == -1) {
                    first = 0;
                    last = context.getSequenceCount() - 1;
                }
                context.sequences.beginResidueEdit();
                context.rows.deleteColumns(first, last, interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, context.columnLimit, partialAlignmentReal);
                if(row == -1) {
                    // After an all-rows deletion, the selection becomes a caret at the first
                    // deleted column across all rows.
                    context.selection.selectRegions(new SelectedRegion[]{new SelectedRegion(-1, 0, interval.getMinimumIndex() - 1, interval.getMinimumIndex() - 1)});
                }
            }
        }
        if(!wrapper.isRemoved()) {
            throw new IllegalStateException("Annotation didn't get removed " + wrapper.getSequenceAnnotation() + context.describeState());
        }
        context.rows.sequenceChanged(row);
        return null;
    }
}
