/*
 * Implementations draw using a single paint-parameters object.
 */
package com.nordedex.plugins.sequenceviewer;

public interface SequenceViewerPainter {
    void paint(SequenceViewerPainter$PaintParameters parameters);
}
