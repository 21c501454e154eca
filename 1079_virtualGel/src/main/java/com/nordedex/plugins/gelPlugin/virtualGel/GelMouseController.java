/*
 * Routes the gel panel's mouse input to five cooperating handlers, each registering itself as a
 * listener on the panel when the controller is built. The handlers share state through the
 * enclosing controller: the hover handler's current lane view is read by the tooltip and cursor
 * handlers; the drag handler's flags decide the cursor and pause hover tracking; the ladder
 * handler's resize state blocks lane drags. The panel calls paint for the drop indicator and
 * paintOverlays for the band tooltip, and reset clears every handler at once. Handlers are kept in
 * a HashSet, so the order they are installed in, and so receive a shared event, is not the order
 * they are added.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.gelPlugin.virtualGel.colors.ColorScheme;
import com.nordedex.utilities.CustomCursor;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Manages all the mouse listening behaviours for the GelPanel and implements the behaviours that respond to mouse
 * events such as resizing the header (resize the Gel bands area), dragging lanes (to reorder) and displaying tooltips
 * for bands.
 *
 */
final class GelMouseController {

    static final int GUTTER = 12;

    /**
     * Sentinel for "no lane being dragged"; the ladder handler also stores it in dragY to mean no
     * header resize is in progress.
     */
    private static final int NO_LANE = -1;

    private final GelPanel panel;

    private final LaneManager laneManager;
    /**
     * Holds every handler so that construction and reset can loop over them; a HashSet gives no
     * fixed iteration order.
     */
    private final Set<GelInputHandler> handlers = new HashSet<>();

    private final LadderHandler ladderHandler;
    private final HoverHandler hoverHandler;
    private final TooltipHandler tooltipHandler;
    private final LaneDragHandler dragHandler;

    /**
     * The lane manager is read once here, so hover and drag hit tests use the manager the panel
     * had when this controller was created.
     */
    protected GelMouseController(GelPanel panel) {
        this.panel = Objects.requireNonNull(panel);
        laneManager = panel.getLaneManager();

        // Each assignment inside add both registers the handler and keeps a typed field so other
        // handlers can reach its state directly.
        handlers.add(hoverHandler = new HoverHandler());
        handlers.add(ladderHandler = new LadderHandler());
        handlers.add(dragHandler = new LaneDragHandler());
        handlers.add(tooltipHandler = new TooltipHandler());
        handlers.add(new CursorHandler());

        // Now install all the handlers
        for (GelInputHandler handler : handlers) {
            // Installing adds the handler as a mouse and/or motion listener on the panel; without
            // this no handler receives events.
            handler.install(panel);
        }
    }

    /**
     * Paints any non-text overlay elements (such as drop indicators during a drag operation).
     *
     * @param g The graphics to paint with.
     * @param colorScheme The theme for the current scheme.
     */
    public void paint(Graphics2D g, ColorScheme colorScheme) {
        dragHandler.paintDropIndicator(g, colorScheme);
    }

    /**
     * Paints any overlay elements with text (such as tooltips).
     *
     * @param g The graphics to paint with.
     */
    public void paintOverlays(Graphics2D g) {
        tooltipHandler.paint(g);
    }

    /**
     * Read by the drag handler on press, drag and release and by the cursor handler; when false a
     * release still clears any drag but moves no lane.
     */
    public void setDragEnabled(boolean enabled) {
        dragHandler.enabled = enabled;
    }

    /**
     * Sets ref only when the lane view already has a computed layout and its lane bounds contain
     * the point; ref is never cleared here, so callers check it after each lane and stop at the
     * first hit.
     */
    private void hitTestLane(LaneView lane, int x, int y, AtomicReference<LaneView> ref) {
        lane.getBounds2().ifPresent((GelLaneLayout bounds) -> {
            if(bounds.getLaneBounds().contains(x, y)) {
                ref.set(lane);
            }
        });
    }

    /**
     * Returns every handler to its idle state: no hover, no tooltip, no resize or lane drag, and
     * the default cursor.
     */
    public void reset() {
        for (GelInputHandler handler : handlers) {
            handler.reset();
        }
    }

    /**
     * Common contract of the handlers: install registers listeners on the panel, reset drops any
     * in-progress interaction.
     */
    private interface GelInputHandler {
        void install(GelPanel panel);

        void reset();
    }

    /**
     * Chooses the panel cursor on every press, release, enter, exit, move and drag from the shared
     * state of the other handlers.
     */
    private final class CursorHandler implements GelInputHandler, MouseListener, MouseMotionListener {

        /**
         * The draggable cursor marks a lane that can be picked up, the dragging cursor is shown
         * while a lane moves, and the north-resize cursor marks the ladder row.
         */
        private final CustomCursor ladderCursor = CustomCursor.DRAGGABLE;
        private final CustomCursor bandCursor = CustomCursor.DRAGGING;
        private final Cursor resizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);


        @Override
        public void install(GelPanel panel) {
            panel.addMouseListener(this);
            panel.addMouseMotionListener(this);
        }


        /**
         * Sets the cursor back to the default system cursor.
         */
        @Override
        public void reset() {
            showCursor(Cursor.getDefaultCursor());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            updateCursor(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            updateCursor(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            updateCursor(e);
        }

        /**
         * In addition to updating the mouse cursor at the exit of the panel, also ensure that tooltip gets hidden
         * if it was visible.
         *
         * @param e The mouse event to handle.
         */
        @Override
        public void mouseExited(MouseEvent e) {
            tooltipHandler.reset();
            updateCursor(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            updateCursor(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            updateCursor(e);
        }

        /**
         * Determines which cursor to show based on the state of the UI
         *
         * @param e The mouse event to handle.
         */
        private void updateCursor(MouseEvent e) {
            // The dragHandler takes precedence....
            if (dragHandler.dragging) {
                applyCursorFor(bandCursor);
                return;
            }

            // Only y is tested because isOverLadder probes a point just inside the footer's left
            // edge, so the whole footer row counts; the resize cursor also stays while a resize
            // drag is active even if the pointer leaves that row.
            if(ladderHandler.isOverLadder(e.getY()) || ladderHandler.isDragging()) {
                showCursor(resizeCursor);
                return;
            }

            // The draggable cursor appears only when drags are enabled and the hover handler
            // currently has a lane under the pointer; otherwise the default cursor is restored.
            if(dragHandler.enabled && hoverHandler.hoveredLaneView != null) {
                applyCursorFor(ladderCursor);
            }
            else {
                showCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Builds the custom cursor from the panel's current graphics each time it is applied.
         */
        private void applyCursorFor(CustomCursor cursor) {
            showCursor(cursor.getCursor(panel.getGraphics()));
        }

        private void showCursor(Cursor cursor) {
            panel.setCursor(cursor);
        }
    }

    /**
     * Builds a band tooltip for the hovered lane on each mouse move and paints it later as an
     * overlay; it is shown only while both tooltip and anchor are set.
     */
    private final class TooltipHandler implements GelInputHandler, MouseListener, MouseMotionListener {

        private BandTooltip tooltip = null;
        private Point anchor;

        @Override
        public void install(GelPanel panel) {
            // Only motion events are registered, so the tooltip is hidden on leaving the panel
            // through the cursor handler's mouseExited calling reset.
            panel.addMouseMotionListener(this);
        }

        @Override
        public void reset() {
            tooltip = null;
            anchor = null;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            reset();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Uses the lane found by the hover handler; repainting makes the overlay follow the
            // pointer, and with no hovered lane the tooltip is dropped.
            LaneView hoveredLane = hoverHandler.hoveredLaneView;
            if (hoveredLane != null) {
                showBandTooltip(e.getX(), e.getY(), hoveredLane);
                panel.repaint();
            }
            else {
               this.reset();
            }
        }

        /**
         * Each band near y adds one line: approximate bands show only their label, exact ones
         * append the size, so a band labelled "A" of size 500 gives "A, 500bp"; HTML tags are
         * stripped. With no bands the anchor is null, so any existing tooltip is kept but not
         * painted; with bands a fresh tooltip replaces the old one.
         */
        private void showBandTooltip(int x, int y, LaneView lane) {
            List<Band> nearbyBands = findBandsAt(y, lane);
            boolean isApproximate = false;
            List<String> lines = new ArrayList<>();

            for (Band band : nearbyBands) {
                isApproximate |= band.isApproximate();
                String sizeSuffix = band.isApproximate() ? "" : ", " + band.getSize()  + "bp";
                lines.add(StringUtilities.stripHtmlTags(band.getLabel() + sizeSuffix, false));
            }

            // If found, update
            anchor = nearbyBands.isEmpty() ? null : new Point(x, y);
            // If we're not currently showing a tooltip, we make a new one and set it up...
            if (this.tooltip == null || anchor != null) {
                this.tooltip = new BandTooltip();
                this.tooltip.setContent(lines, isApproximate);
            }
        }

        /**
         * Look through a lane and return all bands near the given y coordinate.
         *
         * @param y The y position of the cursor
         * @return A list of bands that are near the given mouse position. If no bands are found, an empty list is returned
         */
        private List<Band> findBandsAt(int y, LaneView laneView) {
            Objects.requireNonNull(laneView);

            Ladder ladder = panel.getOptions().getLadder();
            List<Band> nearbyBands = new ArrayList<>();
            // A band at bandYpos matches when y lies strictly between bandYpos - 10 and bandYpos +
            // 8, so for bandYpos 100 the rows 91 to 107 hit.
            final int halfBandHeight = 4;

            laneView.getBounds2().ifPresent(bounds -> {
                Rectangle lanesBounds = bounds.getLanesBounds();
                Lane lane = laneView.getLane();

                if (lane != null) {
                    for (Band b : lane.getBands()) {
                        int topY = lanesBounds.y;
                        int bottomY = lanesBounds.y + lanesBounds.height;
                        // Band positions are measured from five pixels below the top bar, matching
                        // the top reference used when painting bands.
                        double paintingTop = bounds.getTopBarBounds().y + 5.f;

                        // The ladder maps the band size to a vertical position between the lanes
                        // area's top and bottom; the fraction is truncated to a whole pixel.
                        int bandYpos = (int) ladder.getBandPosition(b.getSize(), false, topY, bottomY, paintingTop);

                        if (y < bandYpos + 2 * halfBandHeight && y > bandYpos - (halfBandHeight * 2 + 2)) {
                            nearbyBands.add(b);
                        }
                    }
                }
            });

            return nearbyBands;
        }

        /**
         * The clip defaults to the panel's own bounds and is narrowed to the visible viewport when
         * the panel sits in one, so the tooltip can be placed within the visible area.
         */
        public void paint(Graphics2D g) {
            if (tooltip != null && anchor != null) {
                AtomicReference<Rectangle> clip = new AtomicReference<>(panel.getBounds());

                viewportBounds(panel).ifPresent(clip::set);

                this.tooltip.paint(g, panel.getOptions(), clip.get(), anchor, tooltipOffset());
            }
        }

        /**
         * Returns the enclosing viewport's bounds with x replaced by the horizontal scroll value,
         * so the x range is in panel coordinates: scrolled 300 with an 800-wide viewport gives x
         * 300 to 1100. Without a viewport parent the result is empty.
         */
        private Optional<Rectangle> viewportBounds(GelPanel panel) {
            // Try to find the visible portion of the parent viewport to display the tooltip window
            Container p = panel;
            if (p.getParent() != null) {
                p = p.getParent();

                if (p instanceof JViewport) {
                    final Rectangle rect = p.getBounds();

                    p = p.getParent();
                    if (p instanceof JScrollPane) {
                        // Adjust the x position to the horizontal scroll position
                        int scroll = ((JScrollPane) p).getHorizontalScrollBar().getValue();
                        rect.x = scroll;
                    }

                    return Optional.of(rect);
                }
            }

            return Optional.empty();
        }

        /*
         * Offset applied to the tooltip position; only used while names are shown.
         */
        private int tooltipOffset() {
            return panel.getOptions().isNamesVisible() ? panel.getOptions().getHeaderHeight() : 0;
        }
    }

    /**
     * Handles two ladder interactions: dragging the ladder footer row resizes the header, and
     * resting over the name area reveals the ladder after a delay.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final class LadderHandler implements GelInputHandler, MouseListener, MouseMotionListener {

        /**
         * dragY is the y reached by the previous resize step, or NO_LANE when no resize is active;
         * lastY is the latest pointer y, read by the delayed reveal.
         */
        private int dragY = NO_LANE;
        private int lastY = 0;

        @Override
        public void install(GelPanel panel) {
            panel.addMouseListener(this);
            panel.addMouseMotionListener(this);
        }

        @Override
        public void reset() {
            dragY = NO_LANE;
        }

        @Override
        public void mousePressed(MouseEvent e1) {
            lastY = e1.getY();
            if(isOverLadder(e1.getY())) {
                dragY = e1.getY();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e1) {
            // Ends any resize; lastY is also set to the sentinel so a pending reveal tests a
            // position outside the name area.
            dragY = NO_LANE;
            lastY = NO_LANE;
        }

        @Override
        public void mouseExited(MouseEvent e1) {
            // Leaving the panel drops a pending reveal and hides the ladder immediately.
            cancelReveal();
            lastY = e1.getY();
            panel.getOptions().setLadderRevealed(false);
        }

        @Override
        public void mouseDragged(MouseEvent e1) {
            // The header grows by the distance moved since the last step and is clamped to between
            // 50 and five sevenths of the panel height: header 120, dragY 200 and pointer 230 give
            // 150. maxY divides before multiplying, so a 700-pixel panel allows 500, and a
            // 63-pixel panel gives 45, which wins over the minimum of 50. dragY itself is clamped
            // to the same range.
            if(dragY != NO_LANE) {
                // Try to hide the tooltip window
                tooltipHandler.reset();

                // Keep the maximum Ladder window to five sevenths of the panel height
                int maxY = panel.getHeight() / 7 * 5;
                int newHeight = Math.min(
                        Math.max(panel.getOptions().getHeaderHeight() + (e1.getY() - dragY), 50),
                        maxY
                );
                dragY = Math.min(maxY, Math.max(50, e1.getY()));
                panel.getOptions().setHeaderHeight(newHeight);
                panel.repaint();
            }
            lastY = e1.getY();
        }

        /**
         * False whenever names are hidden or the ladder lane view has no layout; otherwise true
         * when y falls within the ladder view's footer row, probed two pixels inside its left edge
         * so x does not matter.
         */
        public boolean isOverLadder(int y) {
            if(!panel.getOptions().isNamesVisible()) {
                return false;    // If name visibility is turned off completely, then we won't allow the ladder to be revealed.
            }

            // Match the last lane's footer y position with the ladder
            AtomicReference<Rectangle> ladderBounds = new AtomicReference<>();
            getLaneViewBounds().flatMap(GelLaneLayout::getFooterBounds).ifPresent(ladderBounds::set);

            if (ladderBounds.get() != null) {
                final int x = ladderBounds.get().x+2;
                return ladderBounds.get() != null && ladderBounds.get().contains(x, y);
            } else {
                return false;
            }
        }

        /**
         * Same approach as isOverLadder, but against the ladder view's header bounds.
         */
        public boolean isOverNameArea(int y) {
            if(!panel.getOptions().isNamesVisible()) {
                return false;    // If name visibility is turned off completely, then we won't allow the ladder to be revealed.
            }

            AtomicBoolean inside = new AtomicBoolean(false);
            getLaneViewBounds().flatMap(GelLaneLayout::getHeaderBounds).ifPresent(bounds -> {
                int xpos = bounds.x + 2;
                inside.set(bounds.contains(xpos, y));
            });

            return inside.get();
        }

        /**
         * The panel is expected to always supply a ladder lane view; its layout is empty until
         * bounds are computed, which makes both row tests false.
         */
        public Optional<GelLaneLayout> getLaneViewBounds() {
            LaneView laneView = panel.getLaneViewForLadder();
            assert laneView != null;
            return laneView.getBounds2();
        }

        /**
         * Hovering the name area but not the ladder row schedules a reveal; anywhere else hides a
         * revealed ladder and cancels a pending reveal. lastY is recorded last so the delayed
         * reveal tests the newest position.
         */
        @Override
        public void mouseMoved(MouseEvent e1) {
            final int y = e1.getY();
            final GelPanelOptions options = panel.getOptions();

            if(isOverNameArea(y) && !isOverLadder(y)) {
                scheduleReveal(options);
            }
            else if(options.isLadderRevealed()){
                options.setLadderRevealed(false);
                cancelReveal();
            }
            lastY = e1.getY();
        }

        /**
         * At most one reveal is pending: repeated moves inside the name area do not restart the
         * delay. The task clears revealTask when it runs so a later hover can schedule again.
         */
        private void scheduleReveal(final GelPanelOptions options) {
            if(revealTask == null) {
                revealTask = () -> {
                    reveal(options);
                    revealTask = null;
                };
                CallSoon.add(revealTask, 500, false);
            }
        }

        /**
         * Cancels the queued task and forgets it, so the next hover schedules a new delay from
         * scratch.
         */
        private void cancelReveal() {
            if(revealTask != null) {
                CallSoon.cancel(revealTask);
                revealTask = null;
            }
        }

        /**
         * Non-null exactly while a reveal is queued and has not yet run or been cancelled.
         */
        private Runnable revealTask = null;

        /**
         * Checks lastY, not the position at scheduling time, so the ladder is revealed only if the
         * pointer is still over the name area when the delay ends.
         */
        private void reveal(GelPanelOptions options) {
            if(isOverNameArea(lastY)) {
                options.setLadderRevealed(true);
                revealTask = null;
            }
        }

        @Override
        public void mouseEntered(MouseEvent e1) {
            lastY = e1.getY();
        }

        @Override
        public void mouseClicked(MouseEvent e1) {
            lastY = e1.getY();
        }

        /**
         * True from a press on the ladder row until release or reset; the cursor handler uses it
         * to keep the resize cursor and the lane drag handler to ignore drags.
         */
        public boolean isDragging() {
            return dragY != NO_LANE;
        }
    }

    /**
     * Tracks which lane view is under the pointer and keeps its highlight flag in step; its result
     * drives the tooltip and the draggable cursor.
     */
    private class HoverHandler implements GelInputHandler, MouseListener, MouseMotionListener {

        /**
         * Read directly by the tooltip and cursor handlers; null when the pointer is over no lane.
         */
        private LaneView hoveredLaneView = null;

        @Override
        public void install(GelPanel panel) {
            panel.addMouseMotionListener(this);
            panel.addMouseListener(this);
        }

        @Override
        public void reset() {
            hoveredLaneView = null;
        }

        @Override
        public void mouseClicked(MouseEvent e) { }

        @Override
        public void mousePressed(MouseEvent e) { }

        @Override
        public void mouseReleased(MouseEvent e) { }

        @Override
        public void mouseEntered(MouseEvent e) { }

        @Override
        public void mouseExited(MouseEvent e) {
            clearHover();
            panel.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) { }

        /**
         * Un-highlights the previous lane before forgetting it, so no lane stays drawn as hovered
         * after the pointer leaves.
         */
        private void clearHover() {
            if (hoveredLaneView != null) {
                hoveredLaneView.setHighlighted(false);
            }
            hoveredLaneView = null;
        }

        @Override
        public void mouseMoved(MouseEvent e) { // updates lane highlight when hovering
            // Hover tracking is paused while a lane is being dragged, keeping the hovered lane
            // unchanged for the drag's duration.
            if(!dragHandler.dragging) {
                int xpos = e.getX();
                int ypos = e.getY();
                AtomicReference<LaneView> hoveredLaneView = new AtomicReference<>(null);
                // Lanes are tested in lane manager order and the first whose bounds contain the
                // pointer wins.
                for (Lane lane : laneManager.getLanes()) {
                    panel.getLaneView(lane).ifPresent(l -> hitTestLane(l, xpos, ypos, hoveredLaneView));
                    if (hoveredLaneView.get() != null) {
                        break;
                    }
                }

                // If we've changed the hovered component then update the highlight
                LaneView hovered = hoveredLaneView.get();
                // Highlights are swapped and the panel repainted only when the hovered lane
                // changes, so plain motion within one lane does not repaint.
                if (!Objects.equals(hovered, this.hoveredLaneView)) {
                    if (this.hoveredLaneView != null) {
                        this.hoveredLaneView.setHighlighted(false);
                    }
                    if (hovered != null) {
                        hovered.setHighlighted(true);
                    }
                    panel.repaint();
                }

                this.hoveredLaneView = hovered;
            }

        }
    }

    /**
     * Reorders lanes by dragging: a press on a lane records it, dragging shifts its painted
     * offsets and tracks the insertion slot, and release moves the lane to that slot.
     */
    private class LaneDragHandler implements GelInputHandler, MouseListener, MouseMotionListener {

        /** Whether the GelPanel will allow or initiate drag sessions. */
        private boolean enabled = true;

        /** Whether a composite is currently moving with the mouse. */
        private boolean dragging = false;

        /** The composite view of the lane being dragged. */
        private LaneView draggedLaneView = null;

        /** The index of the lane within the GelPanel that the mouse is dragging. */
        private int dragLaneIndex = NO_LANE;

        /** The x coordinate of the mouse where we first initiated a drag (mouse down). */
        private int dragStartX = -1;

        /** The y coordinate of the mouse where we first initiated a drag (mouse down). */
        private int dragStartY = -1;

        /** The location of the "cursor" inside the gel panel, based on the mouse position. */
        private int dropIndex = -1;

        @Override
        public void install(GelPanel panel) {
            panel.addMouseMotionListener(this);
            panel.addMouseListener(this);
        }

        @Override
        public void reset() {
            dragging = false;
            draggedLaneView = null;
            dragLaneIndex = -1;
            dragStartX = -1;
            dragStartY = -1;
            dropIndex = -1;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Presses on the ladder row belong to header resizing, so no lane drag starts there.
            if (!enabled || ladderHandler.isOverLadder(e.getY())) {
                return;
            }

            if(!dragging) {
                int xpos = e.getX();
                int ypos = e.getY();
                AtomicReference<LaneView> foundLaneView = new AtomicReference<>(null);
                List<Lane> lanes = laneManager.getLanes();
                for (Lane lane : lanes) {
                    panel.getLaneView(lane).ifPresent(l -> hitTestLane(l, xpos, ypos, foundLaneView));
                    // TODO:  Lane views should have listed indices
                    if (foundLaneView.get() != null) {
                        draggedLaneView = foundLaneView.get();
                        // The lane's position in the manager's list is its source index for the
                        // later move.
                        dragLaneIndex = lanes.indexOf(lane);
                        if(dragLaneIndex == -1) {
                            throw new IllegalStateException("If dragging, the lane index must be set");
                        }
                        break;
                    }
                }

                // Start the process...
                if (draggedLaneView != null) {
                    // Dragging is set on the press itself, and the drop slot is computed at once
                    // so a release without movement already has a slot.
                    dragging = true;
                    dragStartX = xpos;
                    dragStartY = ypos;
                    draggedLaneView.setOffsetX(0);
                    draggedLaneView.setOffsetY(0);

                    updateDropIndex(xpos, ypos);
                }
            }
        }

        /**
         * Turns the pointer position into an insertion slot between 0 and the lane count: the left
         * half of lane i gives slot i, the right half gives i + 1, so with four lanes the right
         * half of lane 2 gives 3. Outside every lane the previous slot is kept.
         */
        private void updateDropIndex(int xpos, int ypos) {
            final List<Lane> lanes = laneManager.getLanes();
            for (Lane lane : lanes) {
                final int index = lanes.indexOf(lane);     // TODO:  Get from LaneView

                panel.getLaneView(lane).flatMap(LaneView::getBounds2).ifPresent(bounds -> {
                    Rectangle laneBounds = bounds.getLaneBounds();
                    if (laneBounds.contains(xpos, ypos)) {
                        if(xpos < laneBounds.x + laneBounds.width/2) {
                            dropIndex = index;
                        }
                        else {
                            dropIndex = index + 1;
                        }
                    }
                });
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (enabled && dragging && dragLaneIndex != NO_LANE) {
                final LaneManager laneManager = panel.getLaneManager();
                final int idx = 0;
                final int size = laneManager.getLaneCount();
                // A slot past the end is limited to the lane count, meaning after the last lane.
                if (dropIndex > size) {
                    dropIndex = size;
                }
                if (this.dragLaneIndex != this.dropIndex) {
                    // Slots after the dragged lane shift down by one because removing the lane
                    // closes its gap: dragging lane 1 to slot 3 calls moveLane(1, 2), which places
                    // it after the former lane 2.
                    if (dropIndex > dragLaneIndex) {
                        dropIndex--;
                    }

                    if (dropIndex < 0) {
                        dropIndex = 0;
                    }

                    laneManager.moveLane(dragLaneIndex, dropIndex);
                }
            }
            // Drag state is cleared on every release, even when no move happened or drags are
            // disabled, and the repaint draws the lanes in their final places.
            this.clearDrag();

            panel.repaint();
        }

        /**
         * Restores the dragged view's painting offsets before forgetting it, so the lane is drawn
         * back at its laid-out position.
         */
        private void clearDrag() {
            dragStartX = dragStartY = -1;
            dropIndex = dragLaneIndex = -1;
            if (draggedLaneView != null) {
                draggedLaneView.resetOffsets();
            }
            this.dragging = false;
            draggedLaneView = null;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the panel abandons the drag without moving any lane.
            this.clearDrag();
        }

        @Override
        public void mouseDragged(MouseEvent e1) {
            // Ignored while the ladder handler is resizing the header, so one gesture cannot both
            // resize and move a lane.
            if (!enabled || ladderHandler.isDragging()) {
                return;
            }

            if(dragLaneIndex != NO_LANE) {
                int xpos = e1.getX();
                int ypos = e1.getY();

                dragging = true;

                if (draggedLaneView != null) {
                    // The offset is the pointer movement since the press: start (100, 50) and
                    // pointer (130, 45) give offsets (30, -5).
                    draggedLaneView.setOffsetX(-(dragStartX - xpos));
                    draggedLaneView.setOffsetY(-(dragStartY - ypos));
                }

                updateDropIndex(xpos, ypos);

                // Update the whole panel for now...
                panel.repaint();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e1) {
        }

        /**
         * Paints the drop indicator line
         *
         * @param g The UI graphics context
         * @param scheme The current color scheme of the panel. Used for selecting the correct color for the indicator
         */
        public void paintDropIndicator(Graphics g, ColorScheme scheme) {
            // Draws a two-pixel bar centred on the left edge of the lane at the drop slot, so a
            // lane at x 200 gets a bar from 199 to 200. A slot equal to the lane count uses a
            // rectangle placed just right of the last lane, so the bar sits at that lane's right
            // edge. Nothing is drawn when the lane has no layout yet.
            if (dragging) {
                if (dropIndex != -1) {
                    final int w = 2;
                    AtomicReference<Rectangle> wholeLaneWidth = new AtomicReference<>(null);
                    List<Lane> lanes = laneManager.getLanes();
                    if (dropIndex >= lanes.size()) {
                        // Draw a line at the right side
                        Lane lane = lanes.get(lanes.size() - 1);
                        panel.getLaneView(lane).flatMap(LaneView::getBounds2).ifPresent(b -> {
                            final Rectangle laneBounds = b.getLaneBounds();
                            wholeLaneWidth.set(new Rectangle(
                                    laneBounds.x + laneBounds.width,
                                    laneBounds.y,
                                    laneBounds.width,
                                    laneBounds.height
                            ));
                        });
                    } else {
                        final Lane lane = lanes.get(dropIndex);
                        panel.getLaneView(lane).flatMap(LaneView::getBounds2).ifPresent(lb ->  wholeLaneWidth.set(lb.getLaneBounds()));
                    }

                    Rectangle dragBounds = wholeLaneWidth.get();
                    if (dragBounds != null) {
                        // Draw a simple indicator line over the lanes
                        g.setColor(scheme.getDropIndicatorColor());
                        g.fillRect(dragBounds.x - 1, dragBounds.y, w, dragBounds.height);
                    }
                }
            }
        }
    }

}
