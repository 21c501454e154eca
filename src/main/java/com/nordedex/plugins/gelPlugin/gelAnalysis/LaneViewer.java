package com.nordedex.plugins.gelPlugin.gelAnalysis;

import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import javax.swing.JComponent;

/**
 * A DocumentViewer showing a line graph of the profile of one lane of an image
 */
public class LaneViewer extends DocumentViewer {

    private ImageLane lane;
    private GeneiousImage image;

    public LaneViewer(ImageLane lane, GeneiousImage image) {
        this.lane = lane;
        this.image = image;
    }

    public JComponent getComponent() {
        // The profile is recomputed each time the component is requested.
        int[] average = SingleImageViewer.laneProfile(image.getImage(), lane);

        LineGraph graph = new LineGraph(average);
        // The peaks of the graph are written back to the lane as its indices.
        lane.setIndices(graph.getMaxima());
        return graph;
    }

}
