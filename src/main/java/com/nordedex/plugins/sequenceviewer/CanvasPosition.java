/*
 * Names the regions of the sequence canvas, from whole-view edges and site numbers to residues,
 * names, annotations, graphs and tree.
 */
package com.nordedex.plugins.sequenceviewer;

/**
 * Positions on the sequence canvas.
 *
 */
public enum CanvasPosition {
    TOP_OF_ALL_SEQUENCES, BOTTOM_OF_ALL_SEQUENCES, TOP_OF_THIS_SEQUENCE, BOTTOM_OF_THIS_SEQUENCE,
    SITE_NUMBERS, PER_SEQUENCE_SITE_NUMBERS, RESIDUES, REVERSE_COMPLEMENT_RESIDUES, TRANSLATION_RESIDUES, NAMES, ABOVE_RESIDUES,
    BELOW_RESIDUES, ANNOTATION, GRAPH, MULTI_GRAPH, TREE
}
