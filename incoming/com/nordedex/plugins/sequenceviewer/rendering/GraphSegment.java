package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Graphics2D;

/**
 * The part of a sequence graph to draw: its area on the canvas and the residues it covers.
 */
public class GraphSegment {
    public SequenceViewerManager viewer;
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
    /** Where the sequence starts and ends. */
    public int sequenceStart;
    public int sequenceEnd;
}
