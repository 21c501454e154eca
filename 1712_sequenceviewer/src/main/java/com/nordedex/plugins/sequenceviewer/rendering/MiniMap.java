/*
 * Draws a compact whole-sequence strip: a residue row, then one density row per shown annotation
 * type, with overlays for view ranges, selected regions and a mouse selection in progress. The
 * canvas's paint passes MINI_MAP paint parameters to viewer.painterState.paint, and paint2 and
 * paintOverlays draw the content and the overlays; each turns viewer.locations' simple mode on
 * only while drawing. Presses and drags on the canvas share pressPoint, dragPoint and dragged, and
 * on release they become zoomTo calls. A handle below the canvas sets trackHeight and
 * overrideHeight, which updateLayout, the row counting and the row painting all read.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationIndex;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeIndex;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class MiniMap {

    /**
     * Horizontal offset of the content; lane n of a density row is drawn at x = n + MARGIN - 1,
     * two pixels in.
     */
    static final int MARGIN = 3;
    /**
     * Canvas height fixed by the resize handle during a drag; -1 means none, and any value of 0 or
     * more also makes decreaseTrackHeight refuse to shrink.
     */
    private int overrideHeight = -1;

    private void paintSequence(SequenceViewerPainter.PaintParameters pp) {
        // Painted in this order, so the black residue bar and the annotation rows are drawn over
        // whatever paintRange leaves.
        viewer.painterState.paintRange(-2, 0, viewer.graphics.getVisibleResidues() - 1, pp);
        paintResidueBackground(pp);
        paintTracks(pp);
    }

    private void paintTracks(SequenceViewerPainter.PaintParameters pp) {
        // Rows start at the top of the annotation region, and each row advances y by the track
        // height plus spacing. The order is every list's leading tracks, then the overflow types,
        // then every list's trailing tracks.
        int y = (int) viewer.graphics.getCanvasPoint(0, SequenceViewerLocations.CanvasPosition.ANNOTATION, null).getY();
        int height = getTrackHeight();
        for(AnnotationTrackList list : viewer.annotations.getTrackLists()) {
            for(SequenceViewerAnnotationTrack track : list.getLeadingTracks()) {
                y = paintTrack(pp, y, height, track);
            }
        }
        for(String type : getOverflowTrackNames()) {
            paintDensityRow(pp, y, height, type, viewer.annotations.getIndex(-2, type));
            y += getSpacing() + getTrackHeight();
        }
        for(AnnotationTrackList list : viewer.annotations.getTrackLists()) {
            for(SequenceViewerAnnotationTrack track : list.getTrailingTracks()) {
                y = paintTrack(pp, y, height, track);
            }
        }

    }

    private int paintTrack(SequenceViewerPainter.PaintParameters pp, int y, int height, SequenceViewerAnnotationTrack track) {
        // A hidden track adds no rows and leaves y unchanged.
        if(!track.isVisible()) return y;
        AnnotationTypeIndex typeIndex = track.getTypeIndex();
        List<String> types = getVisibleTrackNames();
        for(String type : track.getTypes()) {
            // A type must be visible in this track and also be in the visible-types list, the same
            // two tests countRows applies.
            if(!track.isTypeVisible(type) || !types.contains(type)) {
                continue;
            }
            paintDensityRow(pp, y, height, type, typeIndex.getIndexForType(type));
            y += getSpacing() + getTrackHeight();
        }
        return y;
    }

    private void paintDensityRow(SequenceViewerPainter.PaintParameters pp, int y, int h, String type, AnnotationIndex index) {
        // Nothing is drawn without an index, or when several sequences are shown outside an
        // alignment, the case isAnnotationsHidden also treats as hidden.
        if(index == null || (viewer.getSequenceCount() != 1 && !viewer.isAlignment())) {
            return;
        }
        AnnotationType annotationType = viewer.annotations.getAnnotationType(type);
        // One lane per pixel across the canvas width minus 4.
        int width = canvasPanel.getWidth() - 4;
        if(width <= 0) return;
        int lastEnd = -1;
        int residues = Math.max(1, viewer.graphics.getVisibleResidues());
        // The darkening amount is the largest of ColorBlender.getRed and the green and blue
        // channels, each divided by 20. From that, dark is the shaded colour, border is darker
        // still, and light blends dark with transparentWhite at 160.
        int gap = Math.max(0, ColorBlender.getRed(annotationType.color) / 20);
        gap = Math.max(gap, annotationType.color.getGreen() / 20);
        gap = Math.max(gap, annotationType.color.getBlue() / 20);
        Color dark = ColorBlender.shade(annotationType.color, -gap);
        Color border = dark.darker();
        Color light = ColorBlender.blend(dark, SequenceColors.transparentWhite, 160);
        int start = -1;
        double max = 0;
        double[] laneValues = new double[width];
        double[] gapValues = new double[width];
        for(int lane = 0 ; lane < width ; lane++) {
            // Each lane covers residues lastEnd+1 through end, where end = residues*(lane+1)/width
            // rounded down. With 1000 residues over 400 lanes, lane 0 covers 0..2 and lane 1
            // covers 3..5. With fewer residues than lanes, the start is clamped to end, so several
            // lanes reuse one residue.
            int end = (int)( residues * (double)(lane + 1) / width );
            int positionStart = lastEnd + 1;
            if(positionStart > end) positionStart = end;
            lastEnd = end;

            laneValues[lane] = index.getIntervals().densityBetween(positionStart, end);

            // Gap densities feed only the mid-row dots, which are drawn only when rows are at
            // least 3 pixels tall.
            if(h >= 3) {
                gapValues[lane] = index.getGaps().densityBetween(positionStart, end);
            }
        }
        for(int lane = 0 ; lane < width ; lane++) {
            double density = laneValues[lane];
            if(density > 0) {
                if(start < 0) start = lane;
                max = Math.max(max, laneValues[lane]);
                // The shade moves from light toward the strong colour in proportion to
                // density*256; rows under 3 pixels blend toward the border colour instead of dark.
                pp.graphics.setColor(ColorBlender.blend(light, h < 3 ? border : dark, (int)(density * 256)));
                pp.graphics.fillRect(lane + MARGIN - 1, y, 1, h);
            } else if(h >= 3 && gapValues[lane] > 0) {
                pp.graphics.setColor(light);
                pp.graphics.fillRect(lane + MARGIN - 1, y + h / 2, 1, 1);
            }

            // A run of annotated lanes closes at its first empty lane or at the last lane, and
            // boxes are drawn only for rows at least 3 pixels tall.
            if(start >= 0 && (density == 0 || lane == width - 1) && h >= 3) {
                // Draw a box around the lane unless more annotated lanes follow within 3 pixels
                boolean pastEnd = false;
                for(int n = 1; n < 4; n++) {
                    // The bound check keeps lane + n inside laneValues. Example: a run starting at
                    // lane 10 whose lane 14 is empty while lane 16 is annotated stays open, so
                    // short gaps merge into one box.
                    if(lane < width - n && laneValues[lane + n] > 0) {
                        pastEnd = true;
                        break;
                    }
                }
                if(!pastEnd) {
                    pp.graphics.setColor(border);
                    // The box spans from the run's first lane to the current lane, so it ends on
                    // the empty lane that closed it, or on the last lane.
                    pp.graphics.drawRect(start + MARGIN - 1, y, lane - start, h);
                    start = -1;
                    max = 0;
                }
            }

        }

    }

    private void paintSelection(SequenceViewerPainter.PaintParameters pp) {
        // Nothing shows until the canvas is pressed.
        if(pressPoint == null) return;
        if(!dragged) {
            // A press without a drag shows a 2-pixel grey line at the press x. A drag shows a
            // translucent green band between the press and current x, with a darker outline, over
            // the full fitted height.
            pp.graphics.setColor(new Color(0x80888888));
            pp.graphics.fillRect(pressPoint.x - 1, 0, 2, viewer.graphics.getFittedHeight());
        } else {
            pp.graphics.setColor(new Color(0x8088FF88, true));
            int min = Math.min(pressPoint.x, dragPoint.x);
            int max = Math.max(pressPoint.x, dragPoint.x);
            pp.graphics.fillRect(min, 0, max - min + 1, viewer.graphics.getFittedHeight());
            pp.graphics.setColor(new Color(0x88FF88).darker());
            pp.graphics.drawRect(min, 0, max - min + 1, viewer.graphics.getFittedHeight());
        }
    }

    private int residueAt(Point2D point) {
        return viewer.graphics.pixelToResidue((int)point.getX());
    }

    private void paintSelectedRegions(SequenceViewerPainter.PaintParameters pp) {
        if(!viewer.selectionManager.hasSelection()) return;
        List<SelectedRegion> ranges = viewer.selectionManager.getSelectedRegions();
        List<Interval> intervals = new ArrayList<Interval>();
        // From 1000 regions up, the whole selected region replaces the list, so one span is drawn
        // instead of one per region.
        if(ranges.size() < 1000) {
            for(SelectedRegion range : ranges) {
                intervals.add(range.getResidues());
            }
        } else {
            intervals.add(viewer.selectionManager.getWholeRegion());
        }

        int sequenceLength = viewer.getMaxSequenceLength();
        List<Interval> split = new ArrayList<Interval>();
        for(Interval interval : intervals) {
            // In single-sequence view, an interval running past the sequence end wraps. With
            // length 100 and an interval from 90 with max inclusive 109, it becomes Interval(0,
            // 109 % 100 = 9) and Interval(90, 100).
            if(viewer.isSingleSequenceView() && sequenceLength > 0 && interval.getMaxExclusive() > sequenceLength) {
                Interval left = new Interval(0, interval.getMaxInclusive() % sequenceLength);
                Interval right = new Interval(interval.getMin(), sequenceLength);
                split.add(left);
                split.add(right);
            } else {
                split.add(interval);
            }
        }

        // Pieces are merged and then sorted by start, so the washes between consecutive ranges go
        // left to right.
        List<Interval> ordered = new ArrayList<Interval>(Interval.merge(split));
        Collections.sort(ordered, new Comparator<Interval>() {
            @Override
            public int compare(Interval o1, Interval o2) {
                return o1.getMin() - o2.getMin();
            }
        });
        int prevRight = -1;
        for(Interval range : ordered) {
            // The pixel span reaches half a residue beyond the positions of the first and last
            // residues.
            Point2D left = viewer.locations.getPosition(0, range.getMin());
            Point2D right = viewer.locations.getPosition(0, range.getMaxInclusive());
            double dx = residueHalfWidth();
            int x1 = (int) Math.round(left.getX() - dx);
            int x2 = (int) Math.round(right.getX() + dx);
            // An empty range becomes a 2-pixel marker from x1-1 to x1+1, and any other span is
            // widened to at least 2 pixels. Both ends are then kept at least 2 pixels from the
            // canvas edges.
            if(range.getLength() == 0) {
                x2 = x1;
            }
            if(x1 == x2) {
                x1--;
                x2 = x1 + 2;
            }
            else x2 = Math.max(x1 + 2, x2);
            int margin = 2;
            int rightLimit = canvasPanel.getWidth() - margin;
            if(x1 <= margin) x1 = margin;
            if(x2 >= canvasPanel.getWidth() - margin) x2 = rightLimit;

            int highlightX = x1;
            int highlightWidth = x2 - highlightX;
            int y = (int) viewer.graphics.getCanvasPoint(0, SequenceViewerLocations.CanvasPosition.RESIDUES, null).getY();
            Graphics2D g2 = pp.graphics;
            // This frames the residue row: an outer rectangle in the default colour, one pixel
            // taller above and below, is filled inside with the background colour, leaving a
            // 1-pixel border.
            if(highlightWidth > 1) {
                g2.setColor(viewer.painterState.colors.getDefaultColor(pp));
                g2.fillRect(highlightX + 1, y - 1, highlightWidth - 1, getRowHeight() + 2);

                g2.setColor(SequenceColors.getBackgroundColor(viewer, pp, false, false));
                g2.fillRect(highlightX + 1, y, highlightWidth - 1, getRowHeight());
            }

            // A non-empty range washes the uncovered strip since the previous range's right edge
            // with translucent white over the full height, fading the unselected parts.
            if(range.getLength() > 0) {
                g2.setColor(SequenceColors.transparentWhite);
                if(x1 > prevRight + 1) {
                    g2.fillRect(prevRight + 1, 0, x1 - (prevRight + 1), viewer.graphics.getFittedHeight());
                }
            }

            // This is updated for empty ranges too, so the next wash starts after their marker.
            prevRight = x2;
        }

        // The area right of the last range is washed only when that range is non-empty.
        Interval lastSelection = ordered.get(ordered.size() - 1);
        if(lastSelection.getLength() > 0) {
            Graphics2D g2 = pp.graphics;
            g2.setColor(SequenceColors.transparentWhite);
            if(prevRight + 1 < canvasPanel.getWidth()) {
                g2.fillRect(prevRight + 1, 0, canvasPanel.getWidth() - prevRight, viewer.graphics.getFittedHeight());
            }
        }
    }

    private void paintViewRanges(SequenceViewerPainter.PaintParameters pp) {
        List<SequenceViewerCanvasPainter.VisibleRange> ranges = viewer.painterState.getVisibleRanges(false);
        // A null list means no view frames are drawn.
        if(ranges == null) return;

        for(SequenceViewerCanvasPainter.VisibleRange range : ranges) {
            paintViewRange(pp, range);
        }
    }

    private void paintViewRange(SequenceViewerPainter.PaintParameters pp, SequenceViewerCanvasPainter.VisibleRange range) {
        Graphics2D g2 = pp.graphics;
        Point2D left = viewer.locations.getPosition(0, range.start);
        Point2D right = viewer.locations.getPosition(0, range.end);
        double dx = residueHalfWidth();
        int x1 = (int) Math.round(left.getX() - dx);
        int x2 = (int) Math.round(right.getX() + dx);

        int strokeWidth = 2;
        // When fully zoomed out, no frame is drawn.
        if(viewer.zoom.isFullyZoomedOut()) return;

        // Ends within a few pixels of either edge snap to that edge, and a frame that then spans
        // the whole canvas is skipped.
        if(x1 <= 3) x1 = 0;
        if(x2 >= canvasPanel.getWidth() - 2 - 1) x2 = canvasPanel.getWidth() - 1;
        if(x1 == 0 && x2 == canvasPanel.getWidth() - 1) return;
        // The frame is grey while a drag selection is in progress and dark green otherwise, drawn
        // with a 2-pixel stroke.
        g2.setColor(pressPoint == null || !dragged ? Color.GREEN.darker() : Color.GRAY.brighter());
        g2.setStroke(new BasicStroke(strokeWidth));
        g2.drawRect(x1, 0, x2 - x1, viewer.graphics.getFittedHeight() - 1);
    }

    private double residueHalfWidth() {
        return viewer.graphics.getResidueWidth() / 2;
    }

    private void paintResidueBackground(SequenceViewerPainter.PaintParameters pp) {
        int y = (int) viewer.graphics.getCanvasPoint(0, SequenceViewerLocations.CanvasPosition.RESIDUES, null).getY();
        Graphics2D g2 = pp.graphics;
        g2.setColor(Color.BLACK);
        // A black bar under the residue row, starting at x = 2 and spanning the width minus 4, the
        // same span as the density lanes.
        g2.fillRect(MARGIN - 1, y, canvasPanel.getWidth() - 4, getRowHeight());
    }

    public void paint2(SequenceViewerPainter.PaintParameters pp) {
        // Simple mode stays on only while painting; finally restores it even if painting throws.
        try {
            viewer.locations.setSimpleMode(true);
            paintSequence(pp);
        } finally {
            viewer.locations.setSimpleMode(false);
        }
    }

    public void paintOverlays(SequenceViewerPainter.PaintParameters pp) {
        try {
            viewer.locations.setSimpleMode(true);
            // Order matters: view frames first, then selected ranges and washes, then the mouse
            // selection on top.
            paintViewRanges(pp);
            paintSelectedRegions(pp);
            paintSelection(pp);
        } finally {
            viewer.locations.setSimpleMode(false);
        }
    }

    public MiniMap(SequenceViewerManager viewer) {
        this.viewer = viewer;
        rootPanel = new JPanel(new BorderLayout());
        JPanel inner = new JPanel(new BorderLayout());
        inner.setBorder(new LineBorder(Color.GRAY));
        // The canvas builds MINI_MAP paint parameters and hands the whole paint to painterState.
        canvasPanel = new JPanel() {
            private boolean hasPaintedBefore = false;

            @Override
            public void paint(Graphics graphics) {
                SequenceViewerPainter.PaintParameters paintParams = new SequenceViewerPainter.PaintParameters((Graphics2D)graphics, false, -1, -1, true, true, getVisibleRect(), null, false, false, false, false, false, true, false, SequenceViewerPainter.PaintParameters.Region.MINI_MAP, null);
                viewer.painterState.paint(paintParams);
                // The first paint triggers one updateLayout(true), sizing the canvas from the
                // fitted height; later paints don't.
                if(!hasPaintedBefore) {
                    hasPaintedBefore = true;
                    updateLayout(true);
                }
            }
        };
        canvasPanel.setBackground(Color.WHITE);
        // The initial 44-pixel height is replaced by updateLayout.
        canvasPanel.setPreferredSize(new Dimension(100, 44));
        inner.add(canvasPanel, BorderLayout.CENTER);

        rootPanel.add(inner, BorderLayout.CENTER);
        // A 4-pixel strip below the canvas serves as the resize handle.
        JPanel dragPanel = new JPanel();
        dragPanel.setPreferredSize(new Dimension(100, 4));
        dragPanel.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        MiniMapDragListener dragListener = new MiniMapDragListener();
        dragPanel.addMouseListener(dragListener);
        dragPanel.addMouseMotionListener(dragListener);
        rootPanel.add(dragPanel, BorderLayout.SOUTH);

        // clickListener and motionListener are field initializers, which Java runs before this
        // constructor body, so they are non-null here.
        canvasPanel.addMouseListener(clickListener);
        canvasPanel.addMouseMotionListener(motionListener);
    }

    /**
     * Resizes the map when its bottom strip is dragged, using pointer positions from
     * SequenceCanvasMouseController rather than the event's own coordinates.
     */
    private class MiniMapDragListener extends MouseAdapter implements MouseMotionListener {

        private java.awt.Point startPoint;
        private int startTrackHeight;

        @Override
        public void mousePressed(MouseEvent e) {
            // The starting track height is kept so that every drag step is measured from the same
            // baseline.
            startTrackHeight = getTrackHeight();
            startPoint = SequenceCanvasMouseController.getPointerLocation();
        }

        public void mouseDragged(MouseEvent e) {
            if(startPoint == null) return;
            java.awt.Point here = SequenceCanvasMouseController.getPointerLocation();
            int dy = here.y - startPoint.y;
            // Moving more than 100 pixels sideways resizes as if the pointer had not moved
            // vertically.
            if(Math.abs(here.x - startPoint.x) > 100) {
                resizeTracks(0);
            } else {
                resizeTracks(dy);
            }
        }

        public void mouseMoved(MouseEvent e) {}

        @Override
        public void mouseReleased(MouseEvent e) {
            // Dropping the override lets updateLayout and decreaseTrackHeight go back to the
            // fitted height.
            startPoint = null;
            overrideHeight = -1;
            updateLayout(true);
        }

        private void resizeTracks(int dy) {
            // Each candidate height is tried by setting trackHeight and reading getFittedHeight;
            // the one closest to the starting height plus dy wins, the earliest on ties. For
            // example, a starting height of 40 with dy 12 aims at 52.
            trackHeight = startTrackHeight;
            int wantedSize = viewer.graphics.getFittedHeight();
            int bestHeight = -1;
            int bestDistance = Integer.MAX_VALUE;
            for(int height : TRACK_HEIGHTS) {
                trackHeight = height;
                int distance = Math.abs(viewer.graphics.getFittedHeight() - wantedSize - dy);
                if(distance < bestDistance) {
                    bestDistance = distance;
                    bestHeight = height;
                }
            }
            trackHeight = bestHeight;
            // The canvas follows the pointer exactly even when no track height gives that height.
            overrideHeight = wantedSize + dy;
            updateLayout(true);
        }
    }

    /**
     * Allowed track heights in ascending order; trackHeight starts at 3 and is set from these
     * values.
     */
    private static final int[] TRACK_HEIGHTS = new int[] { 1, 2, 3, 5, 7, 9, 11 };

    public boolean decreaseTrackHeight() {
        // Refuses while a handle drag fixes the height, at the smallest entry, or when trackHeight
        // is not in the table. Otherwise it steps to the next smaller entry, e.g. from 5 to 3.
        if(overrideHeight >= 0) return false;
        for(int i = 0; i < TRACK_HEIGHTS.length; i++) {
            if(TRACK_HEIGHTS[i] == trackHeight) {
                if(i <= 0) return false;
                trackHeight = TRACK_HEIGHTS[i - 1];
                return true;
            }
        }
        return false;
    }

    public JPanel getCanvasPanel() {
        return canvasPanel;
    }

    public JPanel getRootPanel() {
        // Refreshes viewer.layout before handing out the panel.
        viewer.layout.refresh(true);
        return rootPanel;
    }

    private SequenceViewerManager viewer;
    private JPanel rootPanel;
    private JPanel canvasPanel;
    private int trackHeight = 3;
    /**
     * Press location on the canvas; null when no press is active.
     */
    private Point pressPoint;
    private Point dragPoint;

    public int getRowHeight() {
        // The residue row height follows the track height but is capped at 4 pixels.
        return Math.min(getTrackHeight(), 4);
    }

    public int getTrackSpacing() {
        return getSpacing();
    }

    private int getTrackHeight() { return trackHeight; }
    private int getSpacing() {
        // Spacing is 0 for 1-pixel tracks, 1 for 2-pixel tracks and 2 otherwise.
        return trackHeight == 1 ? 0 : trackHeight == 2 ? 1 : 2;
    }

    public int getTotalHeight() {
        int rows = countRows();
        if(rows == 0) return 0;
        // Leading spacing plus the rows and the gaps between them: 4 rows of height 3 give 2 + 12
        // + 6 = 20.
        return getTrackSpacing() + rows * getTrackHeight() + (rows - 1) * getSpacing();
    }

    private int countRows() {
        // Counts the overflow types plus each type of each visible track that passes both
        // visibility tests.
        if(isAnnotationsHidden()) return 0;
        int count = 0;
        count += getOverflowTrackNames().size();
        List<String> visible = getVisibleTrackNames();
        for(AnnotationTrackList list : viewer.annotations.getTrackLists()) {
            for(SequenceViewerAnnotationTrack track : list.getTracks()) {
                if(track.isVisible()) {
                    for(String type : track.getTypes()) {
                        if(visible.contains(type) && track.isTypeVisible(type)) count++;
                    }
                }
            }
        }
        return count;
    }

    private boolean isAnnotationsHidden() {
        // Annotations count as hidden when the preference is off, or when several sequences are
        // shown outside an alignment.
        if(!(Boolean)viewer.controls.annotationsToggle.preference.getValue()) return true;
        return !viewer.isAlignment() && viewer.getSequenceCount() > 1;
    }

    private List<String> getOverflowTrackNames() {
        List<String> hideEm = new ArrayList<String>();
        if(isAnnotationsHidden()) return Collections.emptyList();
        for(AnnotationType type : viewer.annotations.getAnnotationTypes()) {
            if(!type.visible || type.count <= 0) continue;
            // Shown types whose count exceeds positionSum get a separate overflow row.
            if(type.count > type.positionSum) {
                hideEm.add(type.name);
            }
        }
        return hideEm;
    }

    private List<String> getVisibleTrackNames() {
        List<String> visible = new ArrayList<String>();
        // Collections.emptyList is immutable; callers only read the result.
        if(isAnnotationsHidden()) return Collections.emptyList();
        for(AnnotationType type : viewer.annotations.getAnnotationTypes()) {
            if(!type.visible || type.count <= 0) continue;
            visible.add(type.name);
        }
        return visible;
    }

    public void updateLayout(boolean includingParent) {
        // An active handle drag overrides the fitted height, and reading getFittedHeight may
        // shrink the track height as a side effect.
        int desiredHeight = overrideHeight < 0 ? viewer.graphics.getFittedHeight() : overrideHeight;
        int fittedHeight = canvasPanel.getPreferredSize().height;
        boolean shouldBeVisible = (Boolean)viewer.controls.trackPanelToggle.visibilityToggle.getValue() && !viewer.hasParentManager();
        boolean isVisible = rootPanel.isVisible();
        boolean changed = false;
        if(desiredHeight != fittedHeight) {
            canvasPanel.setPreferredSize(new Dimension(100, desiredHeight));
            // The current size changes by the same difference as the preferred height.
            canvasPanel.setSize(new Dimension(canvasPanel.getSize().width, canvasPanel.getSize().height + (desiredHeight - fittedHeight)));
            changed = true;
        }
        if(shouldBeVisible != isVisible) {
            rootPanel.setVisible(shouldBeVisible);
            changed = true;
        }
        // Validation runs only when the size or visibility changed and a panel exists.
        if(changed && viewer.panel != null) {
            viewer.panel.validateNow(includingParent);
        }
    }

    private void zoomAt(int x, double factor) {
        int position = viewer.graphics.pixelToResidue(x);
        int sequence = 0;
        double zoom = viewer.zoom.zoomFactor * factor;
        // The zoom factor is capped at 1, and the residue under x becomes the zoom target in
        // sequence 0.
        if(zoom > 1) zoom = 1;
        viewer.zoom.zoomTo(zoom, new SequenceViewerLocations.Location(sequence, position));
    }

    /**
     * True once the pointer has moved more than 2 pixels from the press; reset on the next press.
     */
    private boolean dragged = false;

    private void updateDrag(MouseEvent e) {
        if(pressPoint == null) return;
        Point here = e.getPoint();
        // Repeated events at the same point are ignored.
        if(here.equals(dragPoint)) return;
        dragPoint = here;
        int dragTolerance = 2;
        // Moving more than 2 pixels in x or y marks a drag, and it stays set until the next press.
        if(Math.abs(dragPoint.getX() - pressPoint.getX()) > dragTolerance || Math.abs(pressPoint.getY() - dragPoint.getY()) > dragTolerance) {
            dragged = true;
        }
        canvasPanel.repaint();
    }

    private MouseListener clickListener = new MouseListener() {
        public void mouseClicked(MouseEvent e) { }

        public void mousePressed(MouseEvent e) {
            // Start of a possible drag; dragPoint starts equal to the press, so paintSelection has
            // both points.
            pressPoint = e.getPoint();
            dragged = false;
            dragPoint = pressPoint;
            canvasPanel.repaint();
        }

        public void mouseReleased(MouseEvent e) {
            if(pressPoint == null) return;
            updateDrag(e);
            // After a drag, the view zooms to fit the residues between press and release, centred
            // on their midpoint. A press at residue 120 and a release at 80 ask for 41 residues
            // around 100.
            if(dragged) {
                int sequence = 0;
                int startPos = residueAt(pressPoint);
                int endPos = residueAt(dragPoint);
                double zoom = viewer.zoom.zoomFor(Math.max(startPos, endPos) - Math.min(startPos, endPos) + 1);
                if(zoom > 1) zoom = 1;
                viewer.zoom.zoomTo(zoom, new SequenceViewerLocations.Location(sequence, (startPos + endPos) / 2));
            } else {
                double factor = 1;
                // decrement is true when any extended modifier is held.
                boolean decrement = e.getModifiersEx() * 2 != 0;
                // While zoomed in, a plain click zooms in 2x. Otherwise a double click zooms in
                // 2x, or out with a modifier, and any other click calls zoomAt with an unchanged
                // factor.
                if(viewer.zoom.isZoomedIn() && !decrement) {
                    factor = 2;
                } else if(e.getClickCount() > 1) {
                    factor = 2;
                    if(decrement) factor = 0.5;
                }
                // zoom in or out
                zoomAt((int)e.getPoint().getX(), factor);
            }
            // Clearing the press ends the overlay, and the repaint removes it.
            pressPoint = null;
            canvasPanel.repaint();
        }

        public void mouseEntered(MouseEvent e) { }

        public void mouseExited(MouseEvent e) { }
    };

    private MouseMotionListener motionListener = new MouseMotionListener() {
        public void mouseDragged(MouseEvent e) {
            // Both drags and moves update the drag, but only while a press is active.
            if(pressPoint != null) updateDrag(e);
        }

        public void mouseMoved(MouseEvent e) {
            if(pressPoint != null) updateDrag(e);
        }
    };

    private boolean repaintRequested = false;
    public void refresh(boolean repaint) {
        // A true argument clears the painter cache first; the repaint call is guarded by
        // repaintRequested.
        if(repaint) viewer.painterState.resetCache();
        if(!repaintRequested) {
            repaintRequested = true;
            getCanvasPanel().repaint();
        }
    }
}
