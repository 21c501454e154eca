/*
 * Orders tree nodes by the weighting the viewer gives them, heaviest first.
 */
package com.nordedex.plugins.TreeMapViewer;

import java.util.Comparator;

import jebl.evolution.graphs.Node;

// used for ordering nodes by weight
class NodeComparator implements Comparator {
    private TreeMapViewer viewer;

    public NodeComparator(TreeMapViewer viewer) {
        this.viewer = viewer;
    }

    public int compare(Object o, Object o1) {
        Node n1 = (Node)o;
        Node n2 = (Node)o1;
        // Subtracting the first node's weight from the second's puts heavier nodes first; weights
        // 5 and 2 give 2-5 = -3.
        return viewer.getWeighting(n2)-viewer.getWeighting(n1);
    }
}
