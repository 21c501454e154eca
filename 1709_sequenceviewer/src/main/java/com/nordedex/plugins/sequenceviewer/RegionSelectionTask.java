/*
 * Runnable that selects one interval on one sequence, zooms to fit that selection and refreshes
 * the view. HyperlinkClickHandler creates it and queues it to run later.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

class RegionSelectionTask implements Runnable {
    final int sequenceIndex;
    final Interval interval;
    final HyperlinkClickHandler owner;

    RegionSelectionTask(HyperlinkClickHandler owner, int sequenceIndex, Interval interval) {
        this.owner = owner;
        this.sequenceIndex = sequenceIndex;
        this.interval = interval;
    }

    @Override
    public void run() {
            // The region's row interval is just the single sequence index, paired with the linked
            // range.
            SelectedRegion region = new SelectedRegion(new Interval(sequenceIndex), interval);
            // If the selection model refuses the region, the selection, zoom and view are all left
            // unchanged.
            if( !owner.toolTips.manager.selection.canSelect(region))
                return;

            owner.toolTips.manager.selection.setState(new SequenceViewerSelectionState(region), true, true);

            //Zoom to the selection.
            owner.toolTips.manager.zoom.zoomWithin(SequenceViewerZoom.AllowedZoom.ANY);
            owner.toolTips.manager.refreshView();
    }
}
