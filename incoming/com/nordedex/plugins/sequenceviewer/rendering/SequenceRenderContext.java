package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.Graphics2D;

/**
 * The part of a sequence to draw a graph for: its area on the canvas and the residues it covers.
 */
public class SequenceRenderContext {
    public SequenceViewer2 viewer;
    public Graphics2D graphics;
    public GeneiousGraphics2D geneiousGraphics;
    /** The area drawn in, in pixels. */
    public int left;
    public int right;
    public int top;
    public int bottom;
    /** The first and last residue drawn. */
    public int firstResidue;
    public int lastResidue;
    /** Offset of the drawing from the area, in pixels. */
    public int xOffset;
    public int yOffset;
}
