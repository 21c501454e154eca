/*
 * Adds one annotation to each sequence row covered by a list of row intervals, then commits the
 * annotation store once. execute first collects the row indices the intervals span, in first-seen
 * order. For each row it adds either the given annotation unchanged or, when per-selection
 * intervals are requested, a new annotation built from it that holds only that row's selected
 * regions. Each touched row is refreshed before the final commit.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.RegionPairList;

public class AnnotateIntervalsAction extends EditingAction {
    SequenceAnnotation annotation;
    private boolean perSelectionIntervals;
    List<Interval> intervals;

    public AnnotateIntervalsAction(SequenceAnnotation annotation, List<Interval> intervals, boolean perSelectionIntervals) {
        this.annotation = annotation;
        this.perSelectionIntervals = perSelectionIntervals;
        // A new list is built from the argument, so adding to or removing from the caller's list
        // afterwards doesn't change which intervals this action covers.
        this.intervals = new ArrayList<Interval>(intervals);
    }

    @Override
    public String toString() {
        return "Annotate "+intervals+" annotation="+annotation;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        Set<Integer> affectedRows = new LinkedHashSet<Integer>();
        for(Interval ival : intervals) {
            // Iterating an Interval yields row indices. The LinkedHashSet keeps each row once, so
            // intervals covering rows 2 to 4 and 3 to 5 give rows 2, 3, 4, 5.
            for(int savedSeq : ival) {
                affectedRows.add(savedSeq);
            }
        }
        RegionPairList regions = viewer.selection.getRegionPairs();
        for(int savedSeq : affectedRows) {
            SequenceAnnotation newAnn = annotation;
            if (perSelectionIntervals) {
                List<Interval> selIntervals = regions.getIntervalsAt(savedSeq);
                // A new annotation is constructed from the template and its interval list is
                // emptied. It is then filled with the intervals selected on this row only.
                newAnn = new SequenceAnnotation(newAnn);
                newAnn.getIntervals().clear();
                for(Interval ival : selIntervals) {
                    newAnn.addInterval(new SequenceAnnotationInterval(ival));
                }
            }
            viewer.annotations.addAnnotation(savedSeq, newAnn, true);
            viewer.editor.refreshRow(savedSeq);
        }
        // The commit runs once, after every row has been given its annotation and refreshed.
        viewer.annotations.commit();
        return null;
    }
}
