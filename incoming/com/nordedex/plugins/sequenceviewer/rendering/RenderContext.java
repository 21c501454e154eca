package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Graphics2D;

/**
 * Where and what an annotation graph draws: the area on the canvas and the residues and rows it
 * covers.
 */
public class RenderContext {
    public SequenceViewerManager manager;
    public Graphics2D graphics;
    public GeneiousGraphics2D geneiousGraphics;
    /** The area drawn in, in pixels. */
    public int left;
    public int right;
    public int top;
    public int bottom;
    /** The first and last residue drawn. */
    public int startResidue;
    public int endResidue;
    /** The number of rows drawn and the first of them. */
    public int rowCount;
    public int rowOffset;
}
