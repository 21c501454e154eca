/*
 * Paints a viewer graph track over a range of columns by cutting the range into segments and
 * passing each one to the track's paintSegment. paintGraph splits the range at wrapped-line
 * boundaries. paintRange turns the columns into pixel bounds and, unless the track paints the
 * whole range at once, walks the columns and starts a new segment each time the running x position
 * reaches a new pixel. createSegment pads a segment's columns out to the sliding window, paints
 * the previous segment using the new segment's width and column count, and returns the new
 * segment. Each segment is therefore painted one step late, and paintRange paints the final one
 * itself.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.CanvasCoordinates;
import com.nordedex.plugins.sequenceviewer.GraphTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class GraphRenderer {
    /**
     * Static scratch point reused by createSegment for column positions; its contents are only
     * meaningful right after toColumnPoint fills it.
     */
    private static Point2D.Double tmpPoint = new Point2D.Double();

    /**
     * Carries the viewer, both graphics objects, the track and its index down through the painting
     * calls.
     */
    public static final class PaintContext {
        final SequenceViewer2 viewer;
        final Graphics2D graphics;
        private GeneiousGraphics2D geneiousGraphics;
        final GraphTrack track;
        final int trackIndex;

        public PaintContext(SequenceViewer2 viewer, Graphics2D graphics, GeneiousGraphics2D geneiousGraphics, GraphTrack track, int trackIndex) {
            this.viewer = viewer;
            this.graphics = graphics;
            this.geneiousGraphics = geneiousGraphics;
            this.track = track;
            this.trackIndex = trackIndex;
        }
    }

    // When lines are wrapped, paints each line's part of the range separately.
    static void paintGraph(PaintContext context, int firstColumn, int lastColumn) {
        if (context.viewer.wrapLines) {
            int wrapWidth = context.viewer.displayOptions.wrapWidth;
            int lineEnd;
            for (; firstColumn <= lastColumn; firstColumn = lineEnd + 1) {
                // Ends the range at the last column of the current wrapped line. With wrapWidth 60
                // and firstColumn 75: 75 + 60 - 1 - 15 = 119, so columns 75 to 119 are painted and
                // the next pass starts at 120.
                lineEnd = Math.min(firstColumn + wrapWidth - 1 - firstColumn % wrapWidth, lastColumn);
                paintRange(context, firstColumn, lineEnd);
            }
        } else {
            paintRange(context, firstColumn, lastColumn);
        }
    }

    static void paintRange(PaintContext context, int firstColumn, int lastColumn) {
        GraphTrack track = context.track;
        SequenceViewer2 viewer = context.viewer;
        int sequenceIndex = track.getSequenceIndex();
        // An index of -2 is replaced by getSequenceLength(), which fails the range check below, so
        // the clamp to one sequence's length is skipped for it.
        if (sequenceIndex == -2) {
            sequenceIndex = viewer.getSequenceLength();
        }
        if (sequenceIndex >= 0 && sequenceIndex < viewer.getSequenceLength()) {
            int sequenceLength = viewer.sequences.getLength(sequenceIndex);
            // Keeps the range inside this sequence so the graph does not run past the end of its
            // row.
            if (lastColumn >= sequenceLength) {
                lastColumn = sequenceLength - 1;
            }
        }
        Point2D start = viewer.coordinates.toTrackPoint(sequenceIndex, firstColumn, CanvasCoordinates.CanvasPosition.GRAPH, context.trackIndex, null);
        Point2D end = viewer.coordinates.toTrackPoint(sequenceIndex, lastColumn, CanvasCoordinates.CanvasPosition.GRAPH, context.trackIndex, null);
        int height = context.track.getHeight();
        // The track is centred on the graph position's y, moved by the track's own offset.
        int top = (int) start.getY() - height / 2 + context.track.getYOffset();
        int bottom = top + height - 1;
        double halfResidueWidth = viewer.zoom.residueWidth / 2.0;
        // Widening by half a residue on each side makes the pixel range cover whole residue cells,
        // not just their centres.
        int left = (int) Math.round(start.getX() - halfResidueWidth);
        int right = (int) Math.round(end.getX() + halfResidueWidth);
        // For example, left 0 and right 99 over columns 0 to 999 give 100 / 1000 = 0.1 pixels per
        // column.
        double pixelsPerColumn = (double) (right - left + 1) / (lastColumn - firstColumn + 1);
        double residueWidth = viewer.zoom.residueWidth;
        int segmentLeft = left;
        int segmentStart = firstColumn;
        double x = left;
        GraphSegment previous = null;
        if (context.track.paintsWholeRange()) {
            // The last two arguments, residueWidth and 1, take the places that createSegment fills
            // with the previous segment's width and column count.
            GraphSegment segment = new GraphSegment(viewer, context.geneiousGraphics, context.graphics, left, top, right, bottom, firstColumn, lastColumn, (int) residueWidth, 1);
            context.track.paintSegment(segment, residueWidth, segment.right - segment.left + 1, segment.lastColumn - segment.firstColumn + 1);
        } else {
            // one segment per pixel column
            for (int column = firstColumn; column <= lastColumn; column++) {
                // Clamped so rounding in x cannot produce a pixel past the right edge.
                int pixel = Math.min((int) x, right);
                // Crossing into a new pixel closes the open segment at column - 1, ending one
                // pixel before the new one.
                if (pixel > segmentLeft) {
                    previous = createSegment(context, segmentStart, column - 1, top, bottom, segmentLeft, pixel - 1, previous, residueWidth);
                    segmentLeft = pixel;
                    segmentStart = column;
                } else if (pixelsPerColumn < 0.1) {
                    // skip ahead over columns that fall into the same pixel
                    int columnsInPixel = (int) ((pixel + 1.0 - x) / pixelsPerColumn);
                    if (columnsInPixel > 3) {
                        x += (columnsInPixel - 3) * pixelsPerColumn;
                        column += columnsInPixel - 3;
                    }
                }
                x += pixelsPerColumn;
            }
            // The final segment runs to the right edge. Creating it also paints the one before it,
            // and it is then painted here if it was returned.
            GraphSegment last = createSegment(context, segmentStart, lastColumn, top, bottom, segmentLeft, right, previous, residueWidth);
            if (last != null) {
                context.track.paintSegment(last, residueWidth, last.right - last.left + 1, last.lastColumn - last.firstColumn + 1);
            }
        }
    }

    // Paints the previous segment and returns a new one for the given columns, or null if it can't be painted yet.
    private static GraphSegment createSegment(PaintContext context, int firstColumn, int lastColumn, int top, int bottom, int left, int right, GraphSegment previous, double residueWidth) {
        GraphTrack track = context.track;
        SequenceViewer2 viewer = context.viewer;
        int previousRight = previous != null ? previous.right : -1;
        int sequenceIndex = track.getSequenceIndex();
        // In wrapped mode the bounds are recomputed from the column's centre plus and minus half a
        // residue. At the start of a wrapped line, the previous segment's right edge is ignored
        // because it lies on the line before.
        if (viewer.wrapLines) {
            int centre = (int) viewer.coordinates.toColumnPoint(0, firstColumn, tmpPoint).getX();
            int residuePixels = (int) viewer.zoom.residueWidth;
            left = centre - residuePixels / 2;
            right = centre + residuePixels / 2;
            if (firstColumn % viewer.displayOptions.wrapWidth == 0) {
                previousRight = -1;
            }
        }
        int windowSize = viewer.displayOptions.slidingWindowSize;
        // Graphs without sliding-window support use a window of one column, so no padding is
        // added.
        if (!track.getGraph().supportsSlidingWindows()) {
            windowSize = 1;
        }
        // For example, a window of 10 over columns 5 to 7 gives padding 7, split 3 before and 4
        // after, so data columns 2 to 11 are used.
        int padding = windowSize - (lastColumn - firstColumn + 1);
        if (padding < 0) {
            padding = 0;
        }
        int paddingBefore = padding / 2;
        int paddingAfter = padding / 2 + padding % 2;
        int dataStart = firstColumn - paddingBefore;
        boolean clipped = false;
        // A window cut off at either end of the data marks the segment as clipped; the previous
        // segment is still painted, but the new one is not returned.
        if (dataStart < 0) {
            dataStart = 0;
            clipped = true;
        }
        int dataEnd = lastColumn + paddingAfter;
        if (dataEnd >= viewer.totalLength) {
            dataEnd = viewer.totalLength;
            clipped = true;
        }
        // Clamping to the sequence's own length does not mark the segment as clipped.
        if (sequenceIndex >= 0 && sequenceIndex < viewer.getSequenceLength()) {
            int sequenceLength = viewer.sequences.getLength(sequenceIndex);
            if (dataEnd >= sequenceLength) {
                dataEnd = sequenceLength - 1;
            }
        }
        assert dataEnd >= dataStart;
        if (dataEnd < dataStart) {
            // Returns before the previous segment is painted.
            return null;
        }
        // line up with the previous segment without overlapping it
        if (previousRight >= 0) {
            if (previousRight == left - 2) {
                left--;
            }
            if (previousRight == left) {
                left++;
            }
        }
        int width = right - left + 1;
        int columns = dataEnd - dataStart + 1;
        int previousWidth = width;
        int previousColumns = columns;
        if (previous != null) {
            // The previous segment is painted with the new segment's width and column count passed
            // alongside it.
            track.paintSegment(previous, residueWidth, width, columns);
            previousWidth = previous.right - previous.left + 1;
            previousColumns = previous.lastColumn - previous.firstColumn + 1;
        }
        if (clipped) {
            return null;
        }
        // The new segment stores the previous segment's width and column count, or its own when it
        // is the first.
        return new GraphSegment(viewer, context.geneiousGraphics, context.graphics, left, top, right, bottom, dataStart, dataEnd, previousWidth, previousColumns);
    }
}
