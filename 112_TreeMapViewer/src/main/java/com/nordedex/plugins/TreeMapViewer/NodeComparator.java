/*
 * Orders nodes by descending value of the viewer's g method, returning b's value minus a's so
 * larger values sort first.
 */
package com.nordedex.plugins.TreeMapViewer;

import java.util.Comparator;

import jebl.evolution.graphs.Node;

class NodeComparator implements Comparator {
    private TreeMapViewer treeMapViewer;

    public NodeComparator(TreeMapViewer treeMapViewer) {
        this.treeMapViewer = treeMapViewer;
    }

    public int compare(Object a, Object b) {
        Node aNode = (Node)a;
        Node bNode = (Node)b;
        return treeMapViewer.g(bNode) -treeMapViewer.g(aNode);
    }
}
