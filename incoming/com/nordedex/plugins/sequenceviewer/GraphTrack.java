package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.util.prefs.Preferences;

/**
 * A graph of a sequence, as hovered over in the viewer.
 */
public class GraphTrack extends SequenceGraphTrack {

    public GraphTrack(boolean showAlways, int sequenceIndex, boolean multiSequence, SequenceGraph graph, Preferences preferences,
              SequenceGraph.SequencePropertyRetriever callback) {
        super(showAlways, sequenceIndex, multiSequence, graph, preferences, callback);
    }

    /** @return the graph, which holds the values */
    public SequenceGraph getGraphValues() {
        return getGraph();
    }

    /** @return whether the graph is shown */
    public boolean isShowingValues() {
        return isVisible();
    }
}
