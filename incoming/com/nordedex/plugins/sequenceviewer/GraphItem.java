package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.util.prefs.Preferences;

/**
 * A graph of a sequence, as offered for export.
 */
public class GraphItem extends SequenceGraphTrack {

    public GraphItem(boolean showAlways, int sequenceIndex, boolean multiSequence, SequenceGraph graph, Preferences preferences,
              SequenceGraph.SequencePropertyRetriever callback) {
        super(showAlways, sequenceIndex, multiSequence, graph, preferences, callback);
    }

    /** @return whether the graph values are calculated and up to date */
    public boolean isPrecalculated() {
        return !isCalculating() && !isOutdated();
    }

    /** @return whether the graph is chosen for export unless the user changes it: when it is shown */
    public boolean isSelectedByDefault() {
        return isVisible();
    }
}
