package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.util.prefs.Preferences;

/**
 * A graph drawn in a row of the viewer.
 */
public class GraphLayer extends SequenceGraphTrack {

    public GraphLayer(boolean showAlways, int sequenceIndex, boolean multiSequence, SequenceGraph graph, Preferences preferences,
              SequenceGraph.SequencePropertyRetriever callback) {
        super(showAlways, sequenceIndex, multiSequence, graph, preferences, callback);
    }

    /** @return where the graph is drawn relative to its sequence */
    public SequenceGraph.Location getLocation() {
        return getDefaultLocation();
    }

    /** @return the graph, which holds the values */
    public SequenceGraph getValues() {
        return getGraph();
    }

    /** @return what handles mouse events over the graph: the graph itself */
    public SequenceGraph getMouseHandler() {
        return getGraph();
    }
}
