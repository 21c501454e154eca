/*
 * Turns a clicked hyperlink of the form name:interval into a selection of that interval on the
 * named sequence. A name prefixed with "ungapped_" marks coordinates that, in a circular view, are
 * converted to alignment columns first. The selection and zoom are deferred to a
 * RegionSelectionTask queued through ThreadUtilities.invokeLater.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.HyperlinkSupport;

class HyperlinkClickHandler implements HyperlinkSupport.ClickListener {
    final SequenceViewerToolTips toolTips;

    HyperlinkClickHandler(SequenceViewerToolTips toolTips) {
        this.toolTips = toolTips;
    }

    @Override
    public void hyperlinkClicked(String link) {
        // Splitting on the last colon lets the name itself contain colons, e.g. "a:b:x" gives name
        // "a:b" and interval text "x".
        int sep = link.lastIndexOf(':');
        // Text without any colon is not a link of this form and is ignored.
        if (sep < 0) return;
        String name = link.substring(0, sep);
        boolean ungapped = name.startsWith("ungapped_");
        if (ungapped) name = name.substring("ungapped_".length());
        String interval = link.substring(sep + 1);
        int sequenceNumber = toolTips.manager.sequenceLookup.findSequence(name, true);
        // A negative result means no sequence matched the name; the user is told and nothing is
        // selected.
        if (sequenceNumber < 0) {
            String message = "Can't find sequence '" + name + "'";
            if (toolTips.manager.isContigMode()) {
                message+= ". You need to manually select the contig that contains that reference sequence and then navigate to correct location.";
            }
            Dialogs.showMessageDialog(message);
            return;
        }
        try {
            Interval range = new Interval(interval);
            if (ungapped && toolTips.manager.isCircular()) {
                // Both ends are mapped to columns separately, and one is added to the inclusive
                // end column so the new interval still covers it.
                int min = toolTips.manager.coordinates.toColumn(sequenceNumber, range.getMin(), true, null);
                int max = toolTips.manager.coordinates.toColumn(sequenceNumber, range.getMaxInclusive(), true, null);
                Interval columnRange = new Interval(min, max + 1);
                // Rebuilding from min and max loses the direction, so a leftward link is reversed
                // to keep it.
                if (range.isDirectedLeft()) {
                    columnRange = columnRange.reverse();
                }
                range = columnRange;
            }
            ThreadUtilities.invokeLater(new RegionSelectionTask(this, sequenceNumber, range));
        }
        catch (NumberFormatException e) { }
        catch (IllegalArgumentException e) { }
    }
}
