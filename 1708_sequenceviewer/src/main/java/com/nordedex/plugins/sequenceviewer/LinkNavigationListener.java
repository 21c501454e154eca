/*
 * Handles tooltip hyperlinks of the form name:interval by selecting that interval on the named
 * sequence and zooming to it. A name prefixed with "ungapped_" carries coordinates without gaps,
 * which are converted to gapped alignment positions. An unknown name shows a message, and an
 * interval that cannot be parsed is silently ignored.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.HyperlinkDispatcher;

class LinkNavigationListener implements HyperlinkDispatcher.LinkHandler {
    final SequenceViewerToolTips svtt;

    LinkNavigationListener(SequenceViewerToolTips svtt) {
        this.svtt = svtt;
    }

    /**
     * Splits the link at its first colon; for example, ungapped_seqA:<interval> names sequence
     * seqA with ungapped coordinates. A link without a colon does nothing.
     */
    public void handleLink(String url) {

        int thirdSlash = url.indexOf(":");

        if(thirdSlash < 0) {
            return;
        }

        String sequenceName = url.substring(0,thirdSlash);
        boolean ungapped = sequenceName.startsWith("ungapped_");
        if (ungapped) {
            sequenceName = sequenceName.substring("ungapped_".length());
        }
        String locationString = url.substring(thirdSlash+1);

        
        // An assembly may not list the reference by that name, so the message tells the user to
        // pick the contig by hand.
        final int sequenceIndex = svtt.viewer.sequenceNames.indexOf(sequenceName, true);
        if(sequenceIndex < 0) {
            String message = "Can't find sequence '"+sequenceName + "'";
            if(svtt.viewer.isAssembly()) {
                message += ". You need to manually select the contig that contains that reference sequence and then navigate to correct location.";
            }
            Dialogs.showMessageDialog(message);
            return;
        }
        try {
            Interval interval = new Interval(locationString);
            if(ungapped && svtt.viewer.isAlignment()) {
                // Each end is converted separately and the gapped end is made exclusive with +1; a
                // leftward interval is reversed afterwards to keep its direction.
                int startCoordinate = svtt.viewer.sequences.toGappedIndex(sequenceIndex, interval.getMin(), true, null);
                int endCoordinate = svtt.viewer.sequences.toGappedIndex(sequenceIndex, interval.getMaxInclusive(), true, null);
                Interval gappedInterval = new Interval(startCoordinate, endCoordinate+1);

                if (interval.isDirectedLeft()) {
                    gappedInterval = gappedInterval.reverse();
                }
                interval = gappedInterval;
            }

            final Interval intervalFinal = interval;
            // The selection is changed on the event dispatch thread and skipped if the selection
            // model rejects it.
            ThreadUtilities.invokeLater(new Runnable() {
                public void run() {
                    SelectedRegion newSelection = new SelectedRegion(new Interval(sequenceIndex), intervalFinal);
                    if(!svtt.viewer.selectionModel.isSelectable(newSelection)) {
                        return;
                    }
                    svtt.viewer.selectionModel.setSelection(new SequenceViewerSelectionState(newSelection), true, true);
                    svtt.viewer.zoomController.zoomToSelection(ZoomController.AllowedZoom.ANY);
                    svtt.viewer.updateView();
                }
            });
        } catch (NumberFormatException e) {  // e.g. [99)
        } catch (IllegalArgumentException e) {
            // Not a valid interval, so don't show dialog
        }
    }
}
