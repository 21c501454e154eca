/*
 * Paints the selection layer of the sequence viewer: coloured backgrounds behind selected
 * residues, grey guide lines around selected and unselected residue columns, hover and selection
 * column markers, and a dashed rectangle while a wrapped drag is in progress. Every decision reads
 * state from the one controller given to the constructor, and residue indices are turned into
 * canvas points through its coordinate mapper. When wrapping is on, a residue range is first cut
 * into one piece per display line, so each row gets its own rectangle or guide pair. Mapper
 * results are written into two static scratch points that all instances share.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController.ClickTarget;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.RenderUtils;

/**
 * SequenceViewer renderer implementation.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "unchecked"})
public class SequenceViewerRenderer2 {

    // Controller whose selection, viewport, editing and control models drive every painting
    // decision; it is set once in the constructor.
    private SequenceViewerController viewer;
    
    /**
     * Create a new instance of SequenceViewerRenderer2.
     */
    public SequenceViewerRenderer2(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    // Fills the selection colour behind the selected residues of each visible sequence span,
    // clipped to that span's start and end. It does nothing when the render pass does not draw
    // selection.
    void paintSelectionBackground(List<SequenceViewerRenderer.SequenceSpan> sequenceSpans, RegionPainter.RenderPass renderPass, SelectionController selection) {
        if (!renderPass.drawSelection) {
            return;
        }

        // False only while editing, when the pass does not force selection and nothing is
        // selected; an active selection drag (isSelecting) turns it back to true.
        boolean paintSelection = !(viewer.editingModel.isEditing() && !renderPass.forceSelection && !selection.isSomethingSelected()) || viewer.viewRefresher.isSelecting();
        if (!paintSelection) {
            return;
        }
        SequenceViewerSelectionState selectionState = viewer.selectionModel.getSelectionState();
        // draw on a second cycle the selection rows under sequences if the last row intersects the other side of the ruler
        for (int repeat = 0; repeat <= 3; ++repeat) {

            // Pass 0 paints the selection where it lies. Passes 1 to 3 shift it back by repeat
            // times the sequence length, so residues past the end show at the start, and only
            // sequences with wrap-around take those passes. Example: length 100 and selection min
            // 95, maxExclusive 105 gives, on pass 1, mappedMin -5 and mappedMax 4, which clamp to
            // 0..4 for a span starting at 0.
            for (SequenceViewerRenderer.SequenceSpan sequenceSpan : sequenceSpans) {
                
                if (!viewer.hasWrapAround(sequenceSpan.sequenceIndex) && repeat > 0) {
                    continue;
                }
                List<Interval> selectedResiduesForSequence = selectionState.getSelectedResiduesForSequence(sequenceSpan.sequenceIndex);
                if(selectedResiduesForSequence.isEmpty()) {
                    continue;
                }

                for (Interval selectedResidues : selectedResiduesForSequence) {
                    // With repeat 0 this only trims the interval to the sequence's non-gap
                    // residues in contig view; elsewhere it is returned unchanged.
                    selectedResidues = clipToResidues(sequenceSpan.sequenceIndex, selectedResidues, 0);
                    final int mappedMin = selectedResidues.getMin() - (repeat * viewer.sequenceStore.getSequenceLength(sequenceSpan.sequenceIndex));
                    final int mappedMax = selectedResidues.getMaxExclusive() - 1 - (repeat * viewer.sequenceStore.getSequenceLength(sequenceSpan.sequenceIndex));
                    // Clamping can leave clampedMin above clampedMax; fillWrappedSpan skips those
                    // cases, except one past, which it draws as a thin marker.
                    int clampedMin = Math.max(sequenceSpan.start, mappedMin);
                    int clampedMax = Math.min(sequenceSpan.end, mappedMax);
                    // Rows with a negative index are filled whenever they are selected. Real
                    // sequences are filled only when bases are not hidden.
                    if(selection.isSequenceSelected(sequenceSpan.sequenceIndex) && (sequenceSpan.sequenceIndex < 0 || !(Boolean)viewer.controls.layout.hideBases.getValue())) {
                        fillWrappedSpan(viewer, renderPass.graphics, sequenceSpan.sequenceIndex, clampedMin, clampedMax, viewer.sequencePainter.colorScheme.getSelectionColor(renderPass));
                    }
                }
            }
        }
    }

    // In contig view, for a real sequence, narrows the range to the interval from leadingGaps
    // minus repeat up to trailingGapsStart plus repeat. Example: 10 leading gaps, trailing gaps
    // starting at 50 and range [5,60) give [10,50). Any other case returns the range as given.
    private Interval clipToResidues(int sequenceIndex, Interval range, int repeat) {
        if(sequenceIndex >= 0 && viewer.viewportModel.isContigView()) {
            SequenceCharSequence sequence = viewer.sequenceStore.getSequence(sequenceIndex);
            int leadingGapsLength = sequence.getLeadingGapsLength();
            int trailingGapsStartIndex = sequence.getTrailingGapsStartIndex();
            if(leadingGapsLength - repeat > range.getMin() || trailingGapsStartIndex + repeat < range.getMaxExclusive()) {
                int maxRemainder = Math.max(range.getMin(), leadingGapsLength - repeat);
                int minRemainder = Math.min(range.getMaxExclusive(), trailingGapsStartIndex + repeat);
                return new Interval(maxRemainder, minRemainder);
            }
        }
        return range;
    }

    // Draws an inclusive residue range as one rectangle per display line when wrap is on. Example
    // with 60 residues per line and range 50..130: fills 50..59, then 60..119, and the loop stops
    // at 120, whose line end 179 passes 130, so the final call fills 120..130.
    private static void fillWrappedSpan(SequenceViewerController viewer, GeneiousGraphics2D g, int sequenceNumber, int clampedMin, int clampedMax, Color color) {
        // A range with clampedMin equal to clampedMax+1 is let through on purpose; fillSpanRow
        // draws it as a narrow bar.
        if (clampedMin > clampedMax+1) {
            return;
        }
        if(viewer.controls.layout.wrap.getBoolean().booleanValue()) {
            int sequenceStart = clampedMin;
            for (int i = clampedMin; i <= clampedMax; i++) {
                int lineEnd = i - (i % viewer.viewportModel.residuesPerLine) + viewer.viewportModel.residuesPerLine - 1;
                if(lineEnd >= clampedMax) {
                    break;
                }
                fillSpanRow(viewer, g, sequenceNumber, sequenceStart, lineEnd, color);
                sequenceStart = lineEnd+1;
                // Jumping i to the line end means the loop increment lands on the first residue of
                // the next line.
                i = lineEnd;
            }
            clampedMin = sequenceStart;
        }
        fillSpanRow(viewer, g, sequenceNumber, clampedMin, clampedMax, color);
    }

    // Maps both ends to canvas points and widens them by half a residue width on each side. The
    // row is residueHeight+2 pixels tall and starts rowHeight/2 above the first residue's y, using
    // integer division. Two scratch points are used so both mapped ends stay valid at the same
    // time.
    private static void fillSpanRow(SequenceViewerController viewer, GeneiousGraphics2D g, int sequenceNumber, int clampedMin, int clampedMax, Color color) {
        Point2D mappedMin = viewer.coordinateMapper.getPosition(sequenceNumber, clampedMin, scratchPointA);
        Point2D mappedMax = viewer.coordinateMapper.getPosition(sequenceNumber, clampedMax, scratchPointB);
        int rowHeight = viewer.viewportModel.residueHeight + 2;
        final double rightOffset = viewer.viewportModel.residueWidth / 2.0;
        int x1 = (int)Math.round(mappedMin.getX() - rightOffset);
        int x2 = (int)Math.round(mappedMax.getX() + rightOffset);
        int y1 = (int)Math.round(mappedMin.getY() - rowHeight/2);
        int y2 = y1 + rowHeight - 1;
        boolean doRect = true;
        if(y2 < y1) {
            fillColumnBlock(g, x2, x2, y2 - rowHeight + 1, y2, color);
            y2 = y1 + rowHeight - 1;
            x2 = x1;
            if(clampedMin == viewer.gapOffset) {
                doRect = false;
            }
        }
        // For an empty range (min one past max), both x values collapse to their midpoint. The
        // long cast keeps the sum from overflowing int, and fillColumnBlock then draws a
        // 2-pixel-wide bar there.
        if(clampedMin == clampedMax+1) {
            x1 = x2 = (int)((long)x1+x2)/2;
        }
        if(doRect) {
            fillColumnBlock(g, x1, x2, y1, y2, color);
        }
    }

    // Fills from one pixel left of x1 to one pixel right of x2, so the width is x2-x1+2. Example:
    // x1 10 and x2 20 give a rect at x 9, 12 pixels wide. The height y2-y1 leaves out row y2.
    private static void fillColumnBlock(GeneiousGraphics2D g, int x1, int x2, int y1, int y2, Color color) {
        g.setColor(color);
        g.fillRect(x1 - 1, y1, (x2 + 1) - (x1 - 1), y2 - y1);
    }

    // Splits a range into one piece per line the same way as fillWrappedSpan, but any range with
    // min above max is dropped, with no one-past case.
    private static void drawWrappedGridLines(SequenceViewerController viewer, GeneiousGraphics2D g, int minSeq, int maxSeq, int clampedMin, int clampedMax) {
        if (clampedMin > clampedMax) {
            return;
        }
        if(viewer.controls.layout.wrap.getBoolean().booleanValue()) {
            int sequenceStart = clampedMin;
            for (int i = clampedMin; i <= clampedMax; i++) {
                int lineEnd = i - (i % viewer.viewportModel.residuesPerLine) + viewer.viewportModel.residuesPerLine - 1;
                if(lineEnd >= clampedMax) {
                    break;
                }
                drawResidueGuides(viewer, g, minSeq, maxSeq, sequenceStart, lineEnd);
                sequenceStart = lineEnd+1;
                i = lineEnd;
            }
            clampedMin = sequenceStart;
        }
        drawResidueGuides(viewer, g, minSeq, maxSeq, clampedMin, clampedMax);
    }

    // In circular view the range is capped at one repeat of gapOffset residues. Example: gapOffset
    // 100 and range 10..250 become 10..109. The x bounds come from sequence 0, extended by half a
    // residue width.
    private static void drawResidueGuides(SequenceViewerController viewer, GeneiousGraphics2D g, int minSeq, int maxSeq, int clampedMin, int clampedMax) {
        if(viewer.layoutRenderer.isCircularView()) {
            final int repeatLength = viewer.gapOffset;
            if(clampedMax >= clampedMin + repeatLength) {
                clampedMax = clampedMin + repeatLength - 1;
            }
        }
        Point2D mappedMin = viewer.coordinateMapper.getPosition(0, clampedMin, scratchPointA);
        Point2D mappedMax = viewer.coordinateMapper.getPosition(0, clampedMax, scratchPointB);

        final double rightOffset = viewer.viewportModel.residueWidth / 2.0;
        int x1 = (int)Math.round(mappedMin.getX() - rightOffset);
        int x2 = (int)Math.round(mappedMax.getX() + rightOffset);
        
        // -2 marks a range that spans all sequences
        if (minSeq == -2) {
            // minSeq -2 marks the unselected-background case: one filled block from under the site
            // numbers to the bottom of all sequences. Edges that come within 5 pixels of the
            // viewport edges are snapped to those edges.
            int startY = (int)viewer.coordinateMapper.getPosition(0, clampedMin, CanvasLayout.CanvasPosition.UNDER_SITE_NUMBERS, scratchPointA).getY();
            int endY = (int)viewer.coordinateMapper.getPosition(0, clampedMax, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPointA).getY();
            g.setColor(ColorPalette.unselectedBackground);
            if(x1 <= viewer.viewportModel.getLeftEdge() + 5) {
                x1 = viewer.viewportModel.getLeftEdge();
            }
            if(x2 >= viewer.viewportModel.getRightEdge() - 5) {
                x2 = viewer.viewportModel.getRightEdge() -1;
            }
            g.fillRect(x1, startY, x2 - x1 + 1, endY - startY + 1);
        } else {
            // Selected case: grey vertical guide lines at x1 and x2, starting under the site
            // numbers.
            int startY = (int)viewer.coordinateMapper.getPosition(0, clampedMin, CanvasLayout.CanvasPosition.UNDER_SITE_NUMBERS, scratchPointA).getY();
            g.setColor(Color.GRAY);
            // When original residue positions are shown, each row's guide stops just above that
            // sequence's top and restarts below its per-sequence site numbers, so the lines do not
            // cross those number strips.
            if((Boolean)viewer.controls.properties.showOriginalResiduePositions.getValue()) {
                for (int index = minSeq; index <= maxSeq; ++index) {
                    //draw left and right limits for each row
                    int endY = (int)viewer.coordinateMapper.getPosition(index, clampedMin, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPointA).getY() - 1;
                    g.drawLine(x1, startY, x1, endY);
                    g.drawLine(x2, startY, x2, endY);
                    startY = (int)viewer.coordinateMapper.getPosition(index, clampedMin, CanvasLayout.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchPointA).getY();
                }
            }
            // The last segment runs from the current startY down to the bottom of all sequences.
            int endY = (int)viewer.coordinateMapper.getPosition(0, clampedMax, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPointA).getY();
            g.drawLine(x1, startY, x1, endY);
            g.drawLine(x2, startY, x2, endY);
            // With more than one sequence, a grey and black double border is also drawn around the
            // selected sequences: a top edge two pixels above minSeq, vertical pairs per row, and
            // a bottom edge at maxSeq's bottom. In each pair the black line sits one pixel left of
            // or above the grey one.
            if (viewer.getSequenceCount() > 1) {
                //between sequences
                startY = (int)viewer.coordinateMapper.getPosition(minSeq, clampedMin, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPointA).getY();
                g.setColor(Color.GRAY);
                // x1 - 1 + 1 is x1, so the grey top edge spans x1..x2 while the black one spans
                // x1-1..x2-1.
                g.drawLine(x1 - 1 + 1, startY + 1 - 2, x2, startY + 1 - 2);
                g.setColor(Color.BLACK);
                g.drawLine(x1 - 1, startY - 2, x2 - 1, startY - 2);
                if((Boolean)viewer.controls.properties.showOriginalResiduePositions.getValue()) {
                    for (int index = minSeq; index <= maxSeq; ++index) {
                        endY = (int)viewer.coordinateMapper.getPosition(index, clampedMin, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPointA).getY() - 2;
                        g.setColor(Color.GRAY);
                        g.drawLine(x1, startY, x1, endY);
                        g.drawLine(x2, startY, x2, endY);
                        g.setColor(Color.BLACK);
                        g.drawLine(x1 - 1, startY, x1 - 1, endY);
                        g.drawLine(x2 - 1, startY, x2 - 1, endY);
                        startY = (int)viewer.coordinateMapper.getPosition(index, clampedMin, CanvasLayout.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchPointA).getY();
                    }
                }

                //final sequence selection, draw two lines below it
                endY = (int)viewer.coordinateMapper.getPosition(maxSeq, clampedMax, CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPointA).getY();
                // Vertical pairs close the final row down to maxSeq's bottom, then the two bottom
                // lines are drawn at endY and endY-1.
                g.setColor(Color.GRAY);
                g.drawLine(x1, startY, x1, endY);
                g.drawLine(x2, startY, x2, endY);
                g.setColor(Color.BLACK);
                g.drawLine(x1 - 1, startY, x1 - 1, endY);
                g.drawLine(x2 - 1, startY, x2 - 1, endY);
                g.setColor(Color.GRAY);
                g.drawLine(x1 - 1 + 1, endY, x2, endY);
                g.setColor(Color.BLACK);
                g.drawLine(x1 - 1, endY - 1, x2 - 1, endY - 1);
            }
        }
    }

    // The hover marker (onlySelected true) uses lightGray for its full-height line and darkGray
    // for its sequence part. Selection markers use mediumGray, then the scheme's selection colour.
    private static final Color lightGray = new Color(220,220,220);
    private static final Color mediumGray = new Color(190,190,190);
    private static final Color darkGray = new Color(150,150,150);

    /**
     * Draws a vertical marker line at the given residue column for the given range of sequences.
     */
    private void drawColumnMarker(RegionPainter.RenderPass renderPass, int column, int clampedMin, int clampedMax, boolean onlySelected) {
        // A negative column draws nothing.
        if(column < 0) {
            return;
        }
        final double rightOffset = viewer.viewportModel.residueWidth / 2.0;
        // Draws at the left edge of the column, offset by minus half a residue width. When wrap is
        // on this happens only for columns below gapOffset.
        if(!viewer.controls.layout.wrap.getBoolean().booleanValue() || column < viewer.gapOffset) {
            drawColumnLine(column, renderPass, onlySelected, clampedMin, clampedMax, -rightOffset);
        }
        // With wrap on, a column that starts a line, or equals gapOffset, also gets a line at the
        // right edge of the previous column, so the marker shows at both line ends. Column 0 is
        // excluded unless gapOffset is 0. Example: line length 60 and column 120 also draw after
        // column 119.
        if(viewer.controls.layout.wrap.getBoolean().booleanValue() && (column > 0 || viewer.gapOffset == 0) && ((column % viewer.viewportModel.getLineLength() == 0) || column == viewer.gapOffset)) {
            drawColumnLine(column-1, renderPass, onlySelected, clampedMin, clampedMax, rightOffset);
        }

    }

    // Draws three layers at one x. First a thin line from under the site numbers to the bottom of
    // all sequences. Then a line spanning only rows clampedMin..clampedMax, which are sequence
    // indices here because the mapper takes them as its first argument. Last, when allowed, a
    // 3-pixel bar over those rows' residue area.
    private void drawColumnLine(int column, RegionPainter.RenderPass renderPass, boolean onlySelected, int clampedMin, int clampedMax, double rightOffset) {
        Point2D mappedPoint1 = viewer.coordinateMapper.getPosition(0, column, CanvasLayout.CanvasPosition.UNDER_SITE_NUMBERS, scratchPointA);
        int x = (int)Math.round(mappedPoint1.getX() + rightOffset);
        int y1 = (int)mappedPoint1.getY();
        Point2D mappedPoint2 = viewer.coordinateMapper.getPosition(0, column, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPointA);
        int y2 = (int)mappedPoint2.getY();

        GeneiousGraphics2D g = renderPass.graphics;

        g.setColor(onlySelected ? lightGray : mediumGray);
        g.drawLine(x, y1, x, y2);

        g.setColor(onlySelected ? darkGray : viewer.sequencePainter.colorScheme.getSelectionColor(renderPass));
        g.drawLine(x, (int)viewer.coordinateMapper.getPosition(clampedMin, column, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPointA).getY(),
                   x, (int)viewer.coordinateMapper.getPosition(clampedMax, column, CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPointA).getY());

        // False only for a selection marker (not onlySelected) while editing without
        // forceSelection. The hover marker always gets its bar, in the darkGray set just above.
        boolean drawSites = !(!onlySelected && viewer.editingModel.isEditing() && !renderPass.forceSelection);
        if(drawSites) {
            if(!onlySelected) {
                g.setColor(viewer.sequencePainter.colorScheme.getSelectionColor(renderPass));
            }
            int topY = (int)viewer.coordinateMapper.getPosition(clampedMin, column, CanvasLayout.CanvasPosition.ABOVE_RESIDUES, scratchPointA).getY();
            int height = (int)viewer.coordinateMapper.getPosition(clampedMax, column, CanvasLayout.CanvasPosition.BELOW_RESIDUES, scratchPointA).getY() - topY + 1;
            g.fillRect(x - 1, topY, 3, height);
        }
    }

    // Reused output points for mapper calls; each result is overwritten by the next call that
    // passes the same point, and all instances share them.
    private static Point2D.Double scratchPointA = new Point2D.Double();
    private static Point2D.Double scratchPointB = new Point2D.Double();

    // For the TOP, ALL and MAIN regions it draws the hover column marker, then the selection
    // column markers. After that it draws the ordering cursor point, the helper's paint and, last,
    // the drag rectangle.
    void paintOverlay(RegionPainter.RenderPass renderPass) {
        if((renderPass.region == RegionPainter.RenderPass.Region.TOP || renderPass.region == RegionPainter.RenderPass.Region.ALL || renderPass.region == RegionPainter.RenderPass.Region.MAIN)) {
            int residue = viewer.selectionModel.getHoverEndResidue();
            int sequence = viewer.selectionModel.getHoverSequence();
            // The hover marker needs a drawn selection, a pass that is not exporting, a hover
            // residue of 0 or more and a hover sequence other than -2; it spans only the hovered
            // sequence.
            if(renderPass.drawSelection && !renderPass.exporting && residue >= 0 && sequence != -2) {
                boolean paintMarker = viewer.viewRefresher.isMouseInView();
                if(paintMarker) {
                    drawColumnMarker(renderPass, residue, sequence, sequence, true);
                }
            }

            if(renderPass.drawSelection) {
                // Markers at the first residue of each region in a copied selection state are
                // drawn only when isSomethingSelected returns false.
                boolean paintMarker = !viewer.selectionModel.isSomethingSelected();
                if(paintMarker) {
                    for (SelectedRegion region  : viewer.selectionModel.copySelectionState().getSelectedRegions()) {
                        drawColumnMarker(renderPass, region.getSelectedResidues().getMin(), region.getSelectedSequences().getMin(), region.getSelectedSequences().getMaxExclusive()-1, false);
                    }
                }
            }
        }
        // While the ordering helper is active and the mouse is in view, a point is drawn at the
        // mouse position, except when exporting.
        if(!renderPass.exporting && viewer.viewRefresher.isMouseInView() && viewer.orderingHelper.isActive()) {
            Point mousePositionInView = viewer.viewRefresher.getMousePositionInView(true);
            renderPass.graphics.drawPoint(mousePositionInView.x, mousePositionInView.y);
        }
        viewer.rendererHelper.paint(renderPass.paintArea);
        // Painted last, so the dashed rectangle lies over everything before it.
        drawSelectionRectangle(renderPass);
    }

    // One-pixel dash: 3 pixels on, 2 off, starting at phase 0.
    private static final BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 1.0f, new float[]{3, 2}, 0F);
    
    // Only a wrapped drag target is outlined, from the top of its sequence at the start residue to
    // the bottom at the end residue. The antialiasing setting is read before and restored after
    // drawing.
    private void drawSelectionRectangle(RegionPainter.RenderPass renderPass) {
        ClickTarget dragRect = viewer.viewRefresher.getDragTarget(false);
        if(dragRect != null && dragRect.isWrapped()) {
            SequenceViewerGeneiousGraphicsImplementation g = renderPass.graphics;
            g.setColor(Color.BLACK);
            boolean restoreValue = RenderUtils.isAntialiased(g);
            RenderUtils.setAntialiased(g, true);
            g.setStroke(dashedStroke);
            Point2D p1 = viewer.coordinateMapper.getPosition(dragRect.getSequenceNumber(), dragRect.getStart(), CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            Point2D p2 = viewer.coordinateMapper.getPosition(dragRect.getSequenceNumber(), dragRect.getEnd(), CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);
            int x1 = (int)p1.getX();
            int x2 = (int)p2.getX();
            int y1 = (int)p1.getY();
            int y2 = (int)p2.getY();
            // min and abs keep the rectangle's height positive whichever point is higher.
            g.drawRect(x1, Math.min(y1, y2), x2 - x1, Math.abs(y2 - y1));
            RenderUtils.setAntialiased(g, restoreValue);
        }
    }

    // Draws grey guides for every selected region intersected with each visible residue range.
    // Breaking out of the labelled block when selection is not drawn ends the method just as a
    // return does.
    void paintSelectedRegions(List<SequenceViewerRenderer.ResidueRange> ranges, RegionPainter.RenderPass renderPass,  SelectionController selection, List<Rectangle> visibleSelection) {
        parseMainPaintKey:
        {
            if (!renderPass.drawSelection) {
                break parseMainPaintKey;
            }
            if (!selection.isSomethingSelected()) {
                return;
            }

            // Shift per wrap pass; it is the controller's gap offset, not a sequence length.
            final int repeatLength = viewer.getGapOffset();
            List<SelectedRegion> allSelectedRegions = viewer.selectionModel.getSelectionState().getSelectedRegionsReference();
            if (viewer.viewportModel.isContigView()) {
                // In contig view, regions are regrouped by residue interval, with sequence bounds
                // spanning their display order.
                allSelectedRegions = getMappedSelectedRegions();
            }
            for (int repeat = 0; repeat <= 3; ++repeat) {

                //draw on second repeat if the last row extends below the other side of the ruler
                if (repeat > 0 && (!viewer.hasWrapAround(selection.getBoundingSelectedSequences().getMin()) || viewer.layoutRenderer.isCircularView())) {
                    continue;
                }

                for (SequenceViewerRenderer.ResidueRange residueRange : ranges) {
                    for (SelectedRegion selectedRegion : allSelectedRegions) {
                        Interval selectedResidues = selectedRegion.getSelectedResidues();
                        Interval selectedSequences = selectedRegion.getSelectedSequences();
                        // Single-sequence regions that the sequence painter already outlined in
                        // this range are skipped.
                        if (selectedSequences.getLength() == 1 && viewer.sequencePainter.isAlreadyOutlined(selectedSequences.getMin(), visibleSelection, residueRange.start, residueRange.end, null)) {
                            continue;
                        }
                        final int mappedMin = selectedResidues.getMin() - (repeat * repeatLength);
                        final int mappedMax = selectedResidues.getMaxExclusive() - 1 - (repeat * repeatLength);
                        int clampedMin;
                        int clampedMax;
                        // Circular view skips clamping to the visible range; drawResidueGuides
                        // caps the span to one repeat instead.
                        if(viewer.layoutRenderer.isCircularView()) {
                            clampedMin = mappedMin;
                            clampedMax = mappedMax;
                        } else {
                            clampedMin = Math.max(residueRange.start, mappedMin);
                            clampedMax = Math.min(residueRange.end, mappedMax);
                        }
                        if (clampedMin > clampedMax) {
                            continue;
                        }
                        int minSeq = selectedSequences.getMin();
                        int maxSeq = selectedSequences.getMaxExclusive() - 1;
                        // When display order puts maxSeq above minSeq, the bounds are swapped so
                        // guides run top to bottom on screen.
                        if(viewer.viewportModel.isContigView() && viewer.contigOrdering.toDisplayIndex(minSeq) > viewer.contigOrdering.toDisplayIndex(maxSeq)) {
                            minSeq = selectedSequences.getMaxExclusive() - 1;
                            maxSeq = selectedSequences.getMin();
                        }
                        drawWrappedGridLines(viewer, renderPass.graphics, minSeq, maxSeq, clampedMin, clampedMax);
                    }
                }
            }

        }
    }

    // Fills the unselected background over each bounding unselected residue interval that overlaps
    // a visible range. It uses the -2 sentinel so the block spans all sequences, and does nothing
    // when nothing is selected.
    void paintUnselectedRegions(List<SequenceViewerRenderer.ResidueRange> ranges, RegionPainter.RenderPass renderPass, SelectionController selection) {
        if (!renderPass.drawSelection) {
            return;
        }
        if (!selection.isSomethingSelected()) {
            return;
        }
        for (SequenceViewerRenderer.ResidueRange residueRange : ranges) {
            int rangeMin = residueRange.start;
            int rangeMax = residueRange.end;
            for (Interval unselectedResidues : selection.getSelectionState().getBoundingUnselectedResidues(viewer.hasWrapAround(0), viewer.getGapOffset())) {
                // Overlap test: an interval is skipped only when it lies wholly past either end.
                // Example: range 100..199 keeps 150..300 and drops 200..250.
                if (unselectedResidues.getMin() > rangeMax || unselectedResidues.getMaxInclusive() < rangeMin) {
                    continue;
                }
                drawWrappedGridLines(viewer, renderPass.graphics, -2, -2, unselectedResidues.getMin(), unselectedResidues.getMaxInclusive());
            }
        }
    }

    // Groups the selected regions by residue Interval. For each group it collects the display
    // indices of all its sequences into one spanning interval, then maps both ends back to
    // sequence indices. The HashMap gives no fixed output order.
    private List<SelectedRegion> getMappedSelectedRegions() {
        Map<Interval, Interval> map = new HashMap<Interval, Interval>();
        for (SelectedRegion selectedRegion : viewer.selectionModel.getSelectionState().getSelectedRegionsReference()) {
            Interval r = selectedRegion.getSelectedResidues();
            for (Integer selectedSequence : selectedRegion.getSelectedSequences()) {
                int mappedIndex = viewer.contigOrdering.toDisplayIndex(selectedSequence);
                Interval existing = map.get(r);
                if(existing == null) {
                    map.put(r, new Interval(mappedIndex));
                } else {
                    if(!existing.contains(mappedIndex)) {
                        // An index already inside the interval leaves it unchanged; otherwise the
                        // interval grows to include it. Example: display indices 3 then 7 give
                        // [3,8).
                        map.put(r, new Interval(Math.min(mappedIndex, existing.getMin()), Math.max(mappedIndex + 1, existing.getMaxExclusive())));
                    }
                }
            }
        }
        List<SelectedRegion> allSelectedRegions = new ArrayList<SelectedRegion>();
        for (Map.Entry<Interval, Interval> entry : map.entrySet()) {
            Interval selectedSequences = entry.getValue();
            int minSeq = viewer.contigOrdering.toSequenceIndex(selectedSequences.getMin());
            int maxSeq = viewer.contigOrdering.toSequenceIndex(selectedSequences.getMaxInclusive());
            // The mapped ends may come back in either order, so they are sorted, giving an
            // interval from the lower to the higher sequence index inclusive.
            allSelectedRegions.add(new SelectedRegion(new Interval(Math.min(minSeq, maxSeq), Math.max(minSeq, maxSeq)+1), entry.getKey()));
        }
        return allSelectedRegions;
    }
}
