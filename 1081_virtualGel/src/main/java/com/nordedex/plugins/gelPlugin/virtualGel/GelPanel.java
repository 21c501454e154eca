/*
 * Draws a virtual gel: a row of lane names, a ladder column of size labels, and one column of
 * blurred band shapes per lane, with a rounded tooltip over bands near the mouse. Mouse listeners
 * handle three things: dragging the names/gel boundary, highlighting a column, and dragging a lane
 * to a new position, which they pass to lanes.a(from, to). paintComponent reads the shared drag
 * fields on each repaint, so listeners only update state and call repaint. The print path reuses
 * paintNames and paintGel with a window of lanes per page. Layout values and colours come from
 * gelPanelOptions, so getOptions must run before painting or mouse events.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.aW;
import com.nordedex.utilities.bC;
import com.nordedex.utilities.p;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A panel for displaying a gel image.
 *
 */
class GelPanel extends JPanel {
    /**
     * Tooltip fill used instead of the normal blue when any hovered band reports e(), and band
     * colour for such bands.
     */
    private static final Color ERROR_COLOR = new Color(170, 0, 0, 164);
    /**
     * Each column is LANE_WIDTH wide followed by LANE_SPACING, so column k starts at k * 60 +
     * labelOffset; column 0 holds the ladder labels and lane i is drawn in column i + 1.
     */
    private static final int LANE_WIDTH = 40;
    private static final int LANE_SPACING = 20;
    private static final aW CURSOR_DRAG_HINT = aW.a;
    private static final aW CURSOR_DRAGGING = aW.b;
    private static final Cursor CURSOR_NAME_RESIZE = new Cursor(Cursor.N_RESIZE_CURSOR);

    private final u lanes;
    /**
     * Distance from the names boundary to the point where a resize drag started, so the boundary
     * keeps the grab point; null when no resize is in progress.
     */
    private Integer namesLocationDelta;
    private boolean tooltipIsError = false;
    private Point tooltipLocation = null;
    private List<String> tooltipTexts = Collections.emptyList();
    private JScrollPane scroller;
    int labelOffset = -1; // Initialise to a negative number so we can see if it's got a value yet
    private boolean dragEnabled;
    private boolean dragged = false;
    /**
     * Press position of a lane drag; dragXOffset and dragYOffset hold press minus current position
     * and stay 0 outside a drag.
     */
    private int dragX = -1;
    private int dragY = -1;
    private int dragXOffset = 0;
    private int dragYOffset = 0;
    private int mouseX = -1;
    private int mouseY = -1;
    /**
     * Column under the mouse, -1 for none; 0 is the ladder column, which highlights but cannot be
     * dragged.
     */
    private int highlightedColumnIndex = -1;
    /**
     * Insertion gap for a dragged lane: value k means the gap just left of column k.
     */
    private int dragDestinationColumnIndex = -1;
    /**
     * Lane count seen at the last paint, compared in updateDragState to cancel drags when lanes
     * change.
     */
    private int lastKnownLaneCount = 1;

    GelPanel(final u lanes) {
        this.lanes = lanes;
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press within 7 pixels (exclusive) of the names/gel boundary starts a resize;
                // otherwise it may start a lane drag on the highlighted column.
                int namesPanelHeight = gelPanelOptions.f();
                if(gelPanelOptions.c() &&
                        e.getY() > (namesPanelHeight - 7) && e.getY() < (namesPanelHeight + 7)) {
                    namesLocationDelta = e.getY() - namesPanelHeight;
                } else if(isLaneDraggable(highlightedColumnIndex)) {
                    dragged = true;
                    dragX = e.getX();
                    dragY = e.getY();
                    mouseX = e.getX();
                    mouseY = e.getY();
                    // Adding half a column before dividing rounds to the nearest gap: with
                    // labelOffset 30 and mouseX 130, (100 + 30) / 60 = 2, the gap before column 2.
                    dragDestinationColumnIndex = ((mouseX - labelOffset) + (LANE_WIDTH + LANE_SPACING) / 2) / (LANE_WIDTH + LANE_SPACING);
                    setCursor(CURSOR_DRAGGING.a(getGraphics()));
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                namesLocationDelta = null;
                if(isLaneDraggable(highlightedColumnIndex)) {
                    // Clamp to gaps 1..d+1 so a lane can only land among lane columns, never left
                    // of the ladder.
                    if(dragDestinationColumnIndex < 1) {
                        dragDestinationColumnIndex = 1;
                    }
                    if(dragDestinationColumnIndex > lanes.d() + 1) {
                        dragDestinationColumnIndex = lanes.d() + 1;
                    }
                    if(highlightedColumnIndex != dragDestinationColumnIndex) {
                        // Removing the source first shifts later columns left by one: with 3
                        // lanes, moving column 1 to gap 3 becomes target 2, so lanes.a(0, 1) runs
                        // with zero-based indices.
                        if(dragDestinationColumnIndex > highlightedColumnIndex) {
                            dragDestinationColumnIndex--;
                        }
                        lanes.a(highlightedColumnIndex - 1, dragDestinationColumnIndex - 1);
                    }
                    highlightedColumnIndex = dragDestinationColumnIndex;
                    releaseDrag();
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // During a drag the highlight is kept so the dragged column still renders under
                // the mouse while outside the panel.
                if(!dragged) {
                    highlightedColumnIndex = -1;
                    repaint();
                }
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if(namesLocationDelta != null) {
                    // The new names height keeps the original grab offset and is clamped to
                    // 0..getHeight().
                    gelPanelOptions.a(Math.min(Math.max(e.getY() + namesLocationDelta, 0), getHeight()));
                    repaint();
                } else if(isLaneDraggable(highlightedColumnIndex)) {
                    setCursor(CURSOR_DRAGGING.a(getGraphics()));
                    mouseX = e.getX();
                    mouseY = e.getY();
                    // Offsets are press minus current position; drawBand and paintNames subtract
                    // them so the dragged column follows the mouse.
                    dragXOffset = dragX - mouseX;
                    dragYOffset = dragY - mouseY;
                    dragDestinationColumnIndex = ((mouseX - labelOffset) + (LANE_WIDTH + LANE_SPACING) / 2) / (LANE_WIDTH + LANE_SPACING);
                    dragged = true;
                    repaint();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // The cursor uses the column found by the previous move event, because
                // highlightedColumnIndex is recomputed further down.
                if(isOnNamesResizeEdge(e)) {
                    setCursor(CURSOR_NAME_RESIZE);
                } else if(isLaneDraggable(highlightedColumnIndex)) {
                    setCursor(CURSOR_DRAG_HINT.a(getGraphics()));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }

                List<a> bands = getBands(e.getX(), e.getY(), getBounds().getSize());
                boolean isError = false;
                List<String> tts = new ArrayList<String>();
                for(a b : bands) {
                    isError |= b.e();
                    // Each line is the band's c() text, plus ", <a()>bp" unless the band reports
                    // e(); for a value of 500 the suffix reads ", 500bp".
                    tts.add(b.c() + (b.e() ? "" : (", " + b.a() + "bp")));
                }
                tooltipIsError = isError;
                tooltipTexts = tts;
                // A null location hides the tooltip when no band is within reach.
                tooltipLocation = bands.isEmpty() ? null : e.getPoint();

                mouseX = e.getX();
                mouseY = e.getY();
                if(dragEnabled && !dragged) {
                    // Plain division here, unlike the drop gap, picks the column under the
                    // pointer: offset 100 with labelOffset 0 gives column 1.
                    highlightedColumnIndex = (mouseX - labelOffset) / (LANE_WIDTH + LANE_SPACING);
                    if(highlightedColumnIndex < 0 || highlightedColumnIndex > lanes.d()) {
                        highlightedColumnIndex = -1;
                    }
                }
                repaint();
            }

            private boolean isOnNamesResizeEdge(MouseEvent e) {
                int namesPanelHeight = gelPanelOptions.f();
                return gelPanelOptions.c() && e.getY() > (namesPanelHeight - 7) && e.getY() < (namesPanelHeight + 7);
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Shrinking the panel pulls the names boundary up so it never lies below the
                // bottom edge.
                gelPanelOptions.a(Math.min(gelPanelOptions.f(), getHeight()));
            }
        });
    }

    /**
     * Resets every drag field to its idle value; offsets must return to 0 because drawing
     * subtracts them unconditionally for the highlighted column.
     */
    private void releaseDrag() {
        dragX = -1;
        dragY = -1;
        dragXOffset = 0;
        dragYOffset = 0;
        dragged = false;
        dragDestinationColumnIndex = -1;
        highlightedColumnIndex = -1;
        setCursor(CURSOR_DRAG_HINT.a(getGraphics()));
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Run before drawing so a lane count change cancels a drag whose column indices no longer
        // match.
        updateDragState();

        int offset = 0;
        int namesPanelHeight = getNamesPanelHeight();

        g.setColor(gelPanelOptions.b().b());
        g.fillRect(0, 0, getWidth(), getHeight());

        paintHighlights(g);

        if(dragEnabled && dragged) {
            paintDragResultHint(g);
        }

        if(gelPanelOptions.c()) {
            // labelOffset needs font metrics, so it is computed on the first paint that has a
            // Graphics.
            if(labelOffset<0) calculateLabelOffset((Graphics2D)g);
            paintNames(g, offset, 0, getWidth(), gelPanelOptions.f(), 0, lanes.d());
        }

        paintGel(
                g,
                offset,
                namesPanelHeight,
                getWidth() - offset,
                getHeight() - namesPanelHeight,
                0,
                lanes.d() - 1,
                getBounds().getSize()
        );
    }

    private void updateDragState() {
        // Reordering needs at least two lanes.
        dragEnabled = lanes.d() > 1;
        boolean gelChanged = lanes.d() != lastKnownLaneCount;
        if(gelChanged) {
            releaseDrag();
        }
        lastKnownLaneCount = lanes.d();
    }

    private void paintDragResultHint(Graphics g) {
        if (dragDestinationColumnIndex < 1) dragDestinationColumnIndex = 1;
        if (dragDestinationColumnIndex > lanes.d() + 1) dragDestinationColumnIndex = lanes.d() + 1;
        // The gap before column k spans k*60+labelOffset-20 to k*60+labelOffset, so subtracting
        // LANE_SPACING / 2 centres the 2-pixel marker in it.
        int x = dragDestinationColumnIndex * (LANE_WIDTH + LANE_SPACING) + (labelOffset) - LANE_SPACING / 2;
        int y = 0;
        int w = 2;
        int h = getHeight();
        g.setColor(gelPanelOptions.b().c().darker());
        g.fillRect(x, y, w, h);
    }

    private void paintHighlights(Graphics g) {
        if (highlightedColumnIndex == -1) return;
        int x = (highlightedColumnIndex) * (LANE_WIDTH + LANE_SPACING) + (labelOffset);
        int y = 0;
        g.setColor(gelPanelOptions.b().c());
        g.fillRect(x, y, LANE_WIDTH, getHeight());
    }

    private int getNamesPanelHeight() {
        return gelPanelOptions.c() ? gelPanelOptions.f() : 0;
    }

    private void paintTopAndBottomLines(Graphics g, Dimension gelComponentSize) {
        Rectangle gelRect = getGelBounds(gelComponentSize);
        g.setColor(Color.lightGray);
        // Subtracts the names height because paintGel has already translated the context down by
        // it.
        int y = gelRect.y - getNamesPanelHeight();
        int offset = 4;
        g.drawLine(gelRect.x + labelOffset + offset, y,
                gelRect.x + gelRect.width - offset, y);
        g.drawLine(gelRect.x + labelOffset + offset, y + gelRect.height,
                gelRect.x + gelRect.width - offset, y + gelRect.height);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width fits one ladder column plus lanes.a() + lanes.c() columns of 60 pixels, one
        // trailing spacing and 40 extra pixels; height is a fixed 100.
        return new Dimension(
                (1 + lanes.a()+lanes.c())*(LANE_WIDTH+LANE_SPACING)+LANE_SPACING + 40, 100);
    }

    private List<a> getBands(int x, int y, Dimension gelComponentSize) {
        Rectangle gelRect = getGelBounds(gelComponentSize);
        // Lane lookup uses a fixed 40-pixel left margin rather than labelOffset, then subtracts 1
        // to skip the ladder column.
        int laneIndex = (x - 40) / (LANE_WIDTH + LANE_SPACING) - 1;
        if(laneIndex < 0 || laneIndex > lanes.d()-1) {
            return Collections.emptyList();
        }
        t lane = lanes.a(laneIndex);
        List<a> bands = new ArrayList<a>();
        for(a b : lane.b()) {
            // Maps the band's a() value to a y position within the gel rectangle; the band counts
            // as hit when the pointer is strictly within 5 pixels of it.
            int result = (int) gelPanelOptions.a().a(b.a(), gelRect.y, gelRect.y+gelRect.height);
            if(y < (result+5) && y > (result-5)) {
                bands.add(b);
            }
        }
        return bands;
    }

    private Rectangle getGelBounds(Dimension gelComponentSize) {
        int namesPanelHeight = getNamesPanelHeight();
        // The gel starts 20 pixels below the names row and leaves 60 pixels less than the
        // remaining height.
        return new Rectangle(0, namesPanelHeight+20, gelComponentSize.width,
                gelComponentSize.height - namesPanelHeight - 60);
    }

    private void paintNames(Graphics g, int offset, int y, int width, int height, int firstVisibleLane, int lastVisibleLane) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(gelPanelOptions.b().a());
        // The upper bound is capped at the last lane so a page window past the end draws nothing
        // extra.
        for (int i = firstVisibleLane; i <= Math.min(lastVisibleLane, lanes.d()-1); i++) {
            Rectangle bounds = new Rectangle(
                    offset+(i+1 - firstVisibleLane)*(LANE_WIDTH+LANE_SPACING)+(labelOffset),
                    y,
                    LANE_WIDTH,
                    height - 10);
            // highlightedColumnIndex counts columns from 1 for lanes, so lane i matches column i +
            // 1.
            if(dragged && i == highlightedColumnIndex - 1) {
                bounds.x -= dragXOffset;
                bounds.y -= dragYOffset;
            }
            paintVerticalString((Graphics2D)g, lanes.a(i).c(), bounds);
        }
    }

    private void paintGel(Graphics g, int offset, int y, int width, int height, int firstVisibleLane, int lastVisibleLane, Dimension gelComponentSize) {
        final Graphics2D g2 = (Graphics2D) g;
        // Translates so the gel draws below the names row; the matching translate at the end
        // restores the context for later painting.
        g2.translate(offset, y);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        paintTopAndBottomLines(g, gelComponentSize);
        for(double pos : gelPanelOptions.a().a()) {
            // Ladder positions are drawn in column 0 as labelled bands with magnitude at least 1.
            drawBand((Graphics2D)g, 0, pos, Math.max(lanes.e(),1), new Dimension(width, height), true, false);
        }
        for(int i = firstVisibleLane; i <= Math.min(lastVisibleLane, lanes.d()-1); i++) {
            for (a band : lanes.a(i).b()) {
                // Subtracting firstVisibleLane makes each printed page start its lanes at column
                // 1.
                drawBand((Graphics2D)g, i+1-firstVisibleLane, band.a(), band.b(), new Dimension(width, height), false, band.e());
            }
        }


        if(!tooltipTexts.isEmpty() && tooltipLocation != null) {
            final double padding = 10;

            double height2 = 0;
            double width2 = 0;
            List<Double> heights = new ArrayList<Double>();
            for (int i = 0; i < tooltipTexts.size(); i++) {
                final String ttText = tooltipTexts.get(i);
                final Rectangle2D bounds = new TextLayout(ttText, g.getFont(), g2.getFontRenderContext()).getBounds();
                // heights holds the cumulative top of each line, so line i is drawn heights.get(i)
                // below the first.
                heights.add(height2);
                height2 += bounds.getHeight();
                width2 = Math.max(width2, bounds.getWidth());
            }

            Rectangle r = scroller.getViewport().getViewRect();
            // The usable view excludes the names row height.
            r.setSize(r.width, r.height - gelPanelOptions.f());

            // So we know where the top left corner of the tooltip is when we draw it
            Rectangle2D ttRect = new Rectangle2D.Double(-padding/2, -padding/2, width2+padding, height2+padding);

            int offsetX = 25;
            int offsetY = 15;

            int rightBound = (int)(ttRect.getX() + ttRect.getWidth());
            int viewRightBound = r.x + r.width;
            // If the tooltip would cross the right edge, it is moved left so its right edge meets
            // the view edge and dropped 15 more pixels to clear the pointer.
            if((offsetX + tooltipLocation.x) + rightBound > viewRightBound) {
                offsetX = viewRightBound - (tooltipLocation.x) - rightBound;
                offsetY += 15;
            }

            double bottomBound = (ttRect.getY() + ttRect.getHeight());
            int viewBottomBound = r.y + r.height;
            if((offsetY - getNamesPanelHeight() + tooltipLocation.y) + (int)bottomBound > viewBottomBound - padding) {
                // If it would cross the bottom, the vertical offset is negated to show it above
                // the pointer.
                offsetY = -offsetY;
            }

            offsetY -= getNamesPanelHeight(); // need to compensate for the fact that our graphics context starts at the top of the gel

            g.setColor(tooltipIsError ? ERROR_COLOR : new Color(0, 128, 255, 164));
            g.fillRoundRect(
                    offsetX + (int) ttRect.getX() + tooltipLocation.x,
                    offsetY + (int) ttRect.getY() + tooltipLocation.y,
                    (int) ttRect.getWidth(),
                    (int) ttRect.getHeight(),
                    (int) ttRect.getHeight() / 2,
                    (int) ttRect.getHeight() / 2
            );

            int centringFudge = -2;
            int firstTextHeight = (int)(offsetY + ((heights.size() == 1 ? height2 : heights.get(1)) + centringFudge));

            for (int i = 0; i < tooltipTexts.size(); i++) {
                String ttText = tooltipTexts.get(i);

                g.setColor(p.a(gelPanelOptions.b().a()));
                g.drawString(ttText, offsetX + tooltipLocation.x, firstTextHeight + heights.get(i).intValue() + tooltipLocation.y);
            }
        }
        g.translate(-offset, -y);
    }

    private void drawBand(Graphics2D g, int lanePosition, double y, int magnitude, Dimension gelComponentSize, boolean isLabel, boolean isError) {
        // Needed here too because printing reaches drawBand without going through paintComponent.
        if(labelOffset<0) calculateLabelOffset(g);
        double yCoord = gelPanelOptions.a().a(y, LANE_SPACING, gelComponentSize.height - LANE_SPACING * 2);
        int xCoord = lanePosition * (LANE_WIDTH + LANE_SPACING) + labelOffset;
        int width = LANE_WIDTH;

        // Ladder labels use lanePosition 0, which never matches a draggable column, so only lane
        // bands move with the drag offsets.
        boolean isBeingDragged = lanePosition == highlightedColumnIndex;
        if(isBeingDragged) {
            yCoord -= dragYOffset;
            xCoord -= dragXOffset;
        }

        Color foreground = gelPanelOptions.b().a();
        if(isError) {
            foreground = ERROR_COLOR;
        }
        Color transparentForeground = new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 0);
        if(isLabel) {
            g.setColor(foreground);
            String label = gelPanelOptions.a().a(y);
            Rectangle2D rect = new TextLayout(label, g.getFont(), g.getFontRenderContext()).getBounds();
            // Right-aligns the label 5 pixels left of the column and centres it vertically on the
            // band.
            g.drawString(label, (float) xCoord - (float) rect.getWidth() - (float) rect.getX() - 5, (float) (yCoord  + rect.getHeight()/2));
        }
        // A six-point outline with short wings at both ends bending upward, 40 pixels wide, around
        // yCoord.
        final Polygon p = new Polygon(new int[] {xCoord + 5,xCoord,xCoord+5,xCoord+width-5,xCoord+width,xCoord + width - 5},
                new int[] {(int) yCoord + 1,(int) yCoord-6, (int) yCoord-1, (int) yCoord-1, (int) yCoord-6, (int) yCoord+1}, 6);

        int topExtreme = 4;
        if(isLabel) {
            topExtreme = 3;
        }
        // Stacks copies from -topExtreme to +topExtreme; alpha falls linearly with distance: with
        // topExtreme 4 and a full-strength band, offsets 0, ±2 and ±4 give 255, 127 and 0.
        for(int offset = -topExtreme; offset < topExtreme+1; offset++) {
            final Polygon newPoly = new Polygon(p.xpoints, p.ypoints, p.npoints);
            newPoly.translate(0, offset);
            // Band strength is magnitude times e(), capped at 1, so weaker bands fade
            // proportionally.
            Color c = new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), (int)(((topExtreme - Math.abs(offset)) * (255.0/topExtreme)) * Math.min(((float)magnitude * (float)gelPanelOptions.e()), 1)));
            g.setColor(c);
            // clipRect intersects the current clip, so the saved clip is restored after each half
            // to stop clips from accumulating across iterations.
            Shape clip = g.getClip();
            // Upper half fades from transparent at yCoord-4 to full colour at yCoord; the lower
            // half mirrors it down to yCoord+4.
            g.setPaint(new GradientPaint(xCoord, (int)(yCoord-4) + offset, transparentForeground, xCoord, (int)(yCoord) + offset, c));
            g.clipRect(xCoord-5, (int)(yCoord-7) + offset, (width + 10), 7);
            g.fillPolygon(newPoly);
            g.setClip(clip);
            g.setPaint(new GradientPaint(xCoord, (int)(yCoord) + offset, c, xCoord, (int)(yCoord+4) + offset, transparentForeground));
            g.clipRect(xCoord-5, (int)(yCoord) + offset, (width+10), 7);
            g.fillPolygon(newPoly);
            g.setClip(clip);
        }
    }

    /**
     * Sets labelOffset from the label of the last ladder position: the sum of the two returned
     * bound fields plus a 5-pixel gap.
     */
    public void calculateLabelOffset(Graphics2D g) {
        Ladder ladder = gelPanelOptions.a();
        bC.b bounds = bC.d(ladder.a(ladder.a()[ladder.a().length-1]), g.getFont(), g);
        labelOffset = (int)(bounds.a + bounds.b) + 5;
    }

    private void paintVerticalString(Graphics2D g, String label, Rectangle bounds) {
        String actualString = bC.a(label, g.getFont(), bounds.height, 0, g);
        int stringWidth = bC.a(actualString, g.getFont(), g);
        int stringHeight = bC.a(actualString, g.getFont());

        double theta;
        int originX;
        int originY;

        // When d() is true, text rotates -90 degrees from the bottom of the bounds; otherwise it
        // rotates 90 degrees so its end lands at the names height f().
        if(gelPanelOptions.d()) {
            theta = -Math.PI/2;
            originX = bounds.x+bounds.width/2 + stringHeight/2;
            originY = bounds.y+bounds.height;
        } else {
            theta = Math.PI/2;
            originX = bounds.x+bounds.width/2;
            originY = bounds.y+gelPanelOptions.f()-stringWidth;
        }
        g.rotate(theta, originX, originY);
        g.drawString(actualString, originX, originY);
        // Undoes the rotation so later painting uses the unrotated context.
        g.rotate(-theta, originX, originY);
    }

    private boolean isLaneDraggable(int column) {
        // Column 0 is the ladder and columns above d() have no lane.
        return dragEnabled && column > 0 && column <= lanes.d();
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            public int print(Graphics2D g, Dimension pageSize, int firstSequence, Options options) throws PrinterException {
                // Tooltips are cleared for printing and restored afterwards so the hover state is
                // not printed.
                List<String> temp = tooltipTexts;
                tooltipTexts = Collections.emptyList();
                int namesPanelHeight = gelPanelOptions.c() ? Math.min(gelPanelOptions.f(), pageSize.height) : 0;
                int visibleLanes = lanesPerPage(pageSize);
                // Pages take consecutive lane windows: with 8 lanes per page, page 1 prints lanes
                // 8 to 15.
                int firstVisible = firstSequence * visibleLanes;
                int lastVisible = firstSequence * visibleLanes + (visibleLanes - 1);
                if(gelPanelOptions.c()) {
                    paintNames(g, 0, 0, pageSize.width, namesPanelHeight, firstVisible, lastVisible);
                }
                // The gel is drawn only if the names row leaves some page height.
                if(namesPanelHeight < pageSize.height) {
                    paintGel(g, 0, namesPanelHeight, pageSize.width, pageSize.height - namesPanelHeight, firstVisible, lastVisible, pageSize);
                }
                tooltipTexts = temp;

                if(firstSequence < getPagesRequired(pageSize, options)) {
                    return PAGE_EXISTS;
                } else {
                    return NO_SUCH_PAGE;
                }
            }

            public int getPagesRequired(Dimension pageSize, Options options) {
                int lanesPerPage = lanesPerPage(pageSize);
                // With 20 lanes and 8 per page this gives ceil(2.5) = 3 pages.
                return (int)Math.ceil((double)lanes.d() / (double)lanesPerPage);
            }

            private int lanesPerPage(Dimension pageSize) {
                // With a 600-pixel page and labelOffset 30, (600 - 30 - 40) / 60 = 8 lanes fit.
                return (pageSize.width - labelOffset - 40) / (LANE_WIDTH + LANE_SPACING);
            }
        };
    }

    void setScroller(final JScrollPane scroller) {
        // Tooltip placement reads this scroller's viewport, so it must be set before a tooltip is
        // painted.
        this.scroller = scroller;
    }

    private GelPanelOptions gelPanelOptions = null;

    public GelPanelOptions getOptions() {
        // Each call creates fresh options bound to this panel and replaces the ones the listeners
        // and painting read.
        gelPanelOptions = new GelPanelOptions(this);
        return gelPanelOptions;
    }

    public u getLanes() {
        return lanes;
    }
}
