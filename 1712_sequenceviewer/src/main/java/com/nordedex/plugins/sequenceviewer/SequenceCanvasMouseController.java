/*
 * Turns AWT mouse, motion and wheel events from the viewer's canvas components into selection,
 * hover highlighting, click zooming, panning, wheel scrolling and zooming, annotation and row
 * drags, gap drags of the selection, and resizing of the name column. The constructor attaches one
 * inner CanvasMouseHandler to each canvas component, and each handler wraps its work in a
 * try/finally that sets the static overridePointer to the event's screen point, so
 * getPointerLocation and the canvas-point helpers read the event position instead of the live
 * pointer. Fields written by handlePress decide which branch handleDrag and handleRelease take:
 * pressPoint, pressLocation, pendingClick, pendingEdit, gapDragPending, dragAnchor, hoveredRow and
 * lastRow. Hover state is recomputed by updateHover on every move while no drag is active. Wheel
 * events are queued and handled in batches scheduled on presenter.backgroundRunner.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.TestUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.Location;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerLayoutOptions;
import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.editing.MoveResidues;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceAnnotationOperation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.IllegalComponentStateException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.ToolTipManager;

import jebl.math.MachineAccuracy;

/**
 * Handles mouse and drag events on the sequence canvas.
 */
public final class SequenceCanvasMouseController {

    /**
     * Owner of the canvas, layout, selection manager, editing, zoom and scheduling objects that
     * every handler here calls into.
     */
    private SequenceViewerManager presenter;
    private SequenceCanvas canvas;

    /**
     * Set together in handlePress when a gap drag of the selection begins; columnOffset subtracts
     * dragStartColumn from the pointer's residue and clamps the result into the range
     * [dragMinOffset, dragMaxOffset].
     */
    private int dragStartColumn;     // Initial column for the start of an horizontal drag.
    private int dragMinOffset;       // The minimum relative drag offset.
    private int dragMaxOffset;       // The maximum relative drag offset.

    /** Marks that there is no row. */
    public static final int NONE = -2;

    /** The residue column at the last press. */
    private int clickedColumn = -1;

    /** The row under the last press, or NONE. */
    private int hoveredRow = NONE;

    /** The row index under the last press, or NONE. */
    private int lastRow = NONE;

    /** True if the press landed on an already selected row. */
    private boolean overSelectedRegion = false;

    /**
     * Captured once in the constructor; getCanvasPoint tests which of these the pointer is over to
     * choose the origin that maps a pointer position into canvas coordinates.
     */
    private JComponent leftComponent;
    private JComponent topComponent;
    private JComponent topLeftComponent;

    private Point pressPoint;        // The screen location of the press event.
    /**
     * Name column width when a press began on the resize handle; handleResize adds the pointer's
     * horizontal screen movement since pressPoint to it.
     */
    private int resizeStartWidth;

    /** True if the mouse is over a selectable location. */
    private boolean overSelectableItem;
    /**
     * Component that received the last press; isPressOnTopOrCanvas, columnOffset and the
     * auto-scroll direction test in handleDrag compare against it.
     */
    private JComponent pressedComponent;
    /**
     * Non-null only during a zoom-modifier pan drag. It holds the screen point of the last pan
     * step, so every drag scrolls by the movement since that step, and handleRelease uses it to
     * detect that the press was a pan.
     */
    private Point dragAnchor;
    /**
     * Visible rectangle that the pan drag started from; it is replaced after each scroll step so
     * the next step builds on the new position.
     */
    private Rectangle dragVisibleRect;
    /**
     * Screen-pixel radius within which a release still counts as a click on the pressed residue in
     * getClickTarget rather than a drag over a range.
     */
    private static final int CLICK_TOLERANCE = 10;

    /**
     * Incremented on each mouseEntered and decremented on each mouseExited across all handlers;
     * isMouseInside treats any positive count as inside, and updateHoverTarget looks up graphs
     * only then.
     */
    private int mouseInsideCount = 0;
    private static final int UNIT_STEP = 1;

    /** The annotation drag started by the current press. */
    private AnnotationDrag pendingEdit;

    /** The annotation selected by the last single click; it is opened on a following double click. */
    private SequenceAnnotationWrapper pendingAnnotation;

    /**
     * Translator for a press that landed on a graph (graphNumber >= 0). Later drags and the
     * release are forwarded to that graph's handler; it is cleared on release, on a popup, or by
     * pressRow when the press hits a row.
     */
    private MouseEventTranslator activeEventTarget;
    /**
     * Set when a press in the name column lands on a track. While set, drags continue the
     * annotationInteraction edit, the release ends it, and handleClick ignores clicks.
     */
    private Location draggedLocation;
    /**
     * Location of the current press. It is cleared after a normal release, and handleDrag does
     * nothing while it is null, which also stops auto-scroll rescheduling once the button is up.
     */
    private Location pressLocation;
    /**
     * Kept so clearDragFeedbackAndState can ask every handler to emit the release for any press it
     * still has pending.
     */
    private List<CanvasMouseHandler> canvasListeners = new ArrayList<CanvasMouseHandler>();
    /**
     * Tooltip visibility seen on the previous move; a repaint is requested only when it differs
     * from the current visibility.
     */
    private boolean wasShowingHint = false;

    /**
     * Registers listeners so we can receive mouse messages from the canvas.
     *
     * @param presenter the presenter
     */
    public SequenceCanvasMouseController(final SequenceViewerManager presenter) {
        this.presenter = presenter;
        this.canvas = presenter.canvas;
        leftComponent = presenter.panel.getLeftComponent();
        topComponent = presenter.panel.getTopComponent();
        topLeftComponent = presenter.panel.getTopLeftComponent();

        // Each component gets its own handler bound to that component, because the handler uses it
        // for isShowing checks and as the target of translated events.
        for(JComponent component : presenter.panel.getCanvasComponents()) {
            CanvasMouseHandler canvasListener = new CanvasMouseHandler(component);
            component.addMouseListener(canvasListener);
            component.addMouseMotionListener(canvasListener);
            component.addMouseWheelListener(canvasListener);

            canvasListeners.add(canvasListener);
        }
    }

    /**
     * Returns the cursor of the current hover target.
     *
     * @return the cursor for the current hover target
     */
    public Cursor getCursor2() {
        // Returns null when no graph is under the pointer; otherwise the hovered graph's handler
        // supplies the cursor.
        return hoverRegionHandler != null ? hoverRegionHandler.getHandler().getCursor() : null;
    }

    /**
     * Like getCursor2, returns null when no graph is hovered, else the description from that
     * graph's handler.
     */
    public String getDescription2() {
        return hoverRegionHandler != null ? hoverRegionHandler.getHandler().getDescription() : null;
    }

    /**
     * The graph whose handler last received entered or moved events from updateHoverTarget, or
     * null.
     */
    public AnnotationGraph getHoverTarget() {
        return hoverRegionHandler;
    }

    /**
     * Result of getClickTarget in one of two forms: a row with a start and end residue range, or a
     * single Location. The row, start and end accessors assert that location is null, so only call
     * them on the range form; handleRelease reads location directly to tell the forms apart.
     */
    public static class ClickTarget  {

        private int row;
        private int start;
        private int end;
        private boolean range;
        private Location location = null;

        /**
         * Range form; the range flag is true for a dragged range and false for a zoom to an
         * annotation's span.
         */
        public ClickTarget(int row, int start, int end, boolean range) {
            this.row = row;
            this.start = start;
            this.end = end;
            this.range = range;
        }

        /**
         * Single-location form, used when the press and release fall on the same residue or lie
         * within CLICK_TOLERANCE of each other.
         */
        public ClickTarget(Location location) {
            this.location = location;
            assert location != null;
        }

        /**
         * True only for ranges built from a press and a drag, and false for annotation targets and
         * for the location form.
         */
        public boolean isRange() {
            return range;
        }

        public int getRow() {
            assert location == null;
            return row;
        }

        public int getStart() {
            assert location == null;
            return start;
        }

        public int getEnd() {
            assert location == null;
            return end;
        }
    }

    /**
     *
     * @return The target of a click select event.
     */
    public ClickTarget getClickTarget(boolean forward) {
        // pendingClick is set only by an alt or alt-shift press, so without one there is nothing
        // to zoom to. When the press hit an annotation, that annotation's span wins if zooming to
        // it moves the zoom in the requested direction; otherwise the press and the current
        // pointer decide between a range and a single location.
        if (pendingClick == null) {
            return null;
        } else if(pendingClick.annotation != null) {
            SequenceAnnotationWrapper annotation = presenter.annotations.getAnnotationAt(pendingClick.annotation);

            final int annotationStart = annotation.getMinIndex();
            final int annotationEnd = annotation.getMaxIndex();
            // Span passed to zoomFactor is the annotation length plus one residue on each side:
            // for start 10 and end 19 it is 19 + 2 - 9 = 12, which matches zoomToRange(start - 1,
            // end + 1) in handleRelease.
            final double zoomFactor = presenter.zoom.zoomFactor(annotationEnd + 1 + 1 - (annotationStart - 1));

            // zoom to the annotation if that changes the zoom in the requested direction
            final boolean newZoom = (!MachineAccuracy.same(zoomFactor, presenter.getZoomValue())
                    && ((forward && zoomFactor <= presenter.getZoomValue())
                    || (!forward && zoomFactor >= presenter.getZoomValue())));

            // handleRelease passes isAltShiftDown as forward, so alt-shift accepts a factor at or
            // below the current zoom value, plain alt one at or above it, and equal values never
            // qualify.
            if(newZoom) {
                return new ClickTarget(pendingClick.sequenceNumber, annotationStart, annotationEnd, false);
            }
        }

        // During a release overridePointer holds the release point, so this is the residue under
        // the release.
        Location location = presenter.locations.getLocation(getMouseCanvasPoint(true), false, true);

        // Dragged to another residue, so zoom to the range between the press and the pointer
        if(!(getPointerLocation().distance(pressPoint) < CLICK_TOLERANCE) && location.residueNumber != pendingClick.residueNumber) {
            int start = Math.min(pendingClick.residueNumber, location.residueNumber);
            int end = Math.max(pendingClick.residueNumber, location.residueNumber);

            // On a wrapped layout a span longer than half the sequence is read as the short way
            // round. For length 100, start 5 and end 90, the difference 85 exceeds 50, so the
            // range becomes 90 to 105, a span of 15 residues across the wrap point.
            if(presenter.graphicsTransformer.isWrapping()) {
                int sequenceLength = presenter.residues.getSequenceLength(location.sequenceNumber);
                if(end - start > sequenceLength / 2) {
                    // swap start and end around if we're wrapping and it would make sense to do so
                    int temp = start;
                    start = end;
                    end = temp + sequenceLength;
                }
            }

            // Clamp to the visible ranges while the name column is showing
            if(presenter.layout.getNameColumnWidth() > 0) {
                int firstSequenceXStart = Integer.MAX_VALUE;
                int lastSequenceXEnd = Integer.MIN_VALUE;
                for(SequenceViewerCanvasPainter.VisibleRange visibleRange : presenter.painterState.getVisibleRanges()) {
                    firstSequenceXStart = Math.min(firstSequenceXStart, visibleRange.start - 10);
                    lastSequenceXEnd = Math.max(lastSequenceXEnd, visibleRange.end + 10);
                }
                start = Math.max(firstSequenceXStart, start);
                end = Math.min(end, lastSequenceXEnd);
            }

            return new ClickTarget(pendingClick.sequenceNumber, start, end, true);
        } else {
            // Just move to this character
            return new ClickTarget(pendingClick);
        }
    }

    // The last press, used to generate missing release events.
    private MouseEvent lastPressEvent = null;
    /**
     * Raised by wheelDispatcher while a batch of wheel events is being handled, so
     * isWheelScrolling is true only inside that batch.
     */
    private int wheelDepth = 0;

    /**
     * @return Whether there are currently mouse scroll wheel events being handled.  Will be true during wheel scrolling
     *         but false before and after
     */
    public boolean isWheelScrolling() {
        return wheelDepth > 0;
    }

    /**
     * Receives all mouse event's that come in for the canvas.
     */
    private class CanvasMouseHandler implements MouseListener, MouseMotionListener, MouseWheelListener {

        /**
         * The canvas component this handler listens to; its isShowing state gates moves and drags.
         */
        private JComponent component;

        public CanvasMouseHandler(JComponent component) {
            this.component = component;
        }

        /**
         * The event argument is not read. The result comes from getMouseCanvasPoint, which
         * reflects the event position because every handler entry point sets overridePointer
         * first.
         */
        private Point getCanvasPointer(MouseEvent e) {
            return getMouseCanvasPoint(true);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // The override must be reset in finally because it is static; a leaked value would
            // freeze getPointerLocation for every later caller.
            overridePointer = screenPointOf(e);
            try {
                handleClick(e);
            } finally {
                overridePointer = null;
            }
        }

        /**
         * Clicks that end a name-column annotation edit are ignored; otherwise the click goes to
         * the graphs as a translated event.
         */
        public void handleClick(MouseEvent e) {
            if (draggedLocation != null) {
                return;
            }
            presenter.repaintAll();
            presenter.requestFocus();
            MouseEventTranslator mouseEventTranslator = getMouseEventTranslator(e);
            presenter.graphs.graphClicked(mouseEventTranslator);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // mouseMoved runs first so hover, resize and row state match the press position; it
            // also emits a release for any earlier press whose release never arrived, before
            // lastPressEvent is overwritten.
            mouseMoved(e);
            lastPressEvent = e;

            overridePointer = screenPointOf(e);
            try {
                handlePress(e);
            } finally {
                overridePointer = null;
            }
        }

        /**
         * Decides what a press starts, in order: a graph that consumes the press, a zoom-modifier
         * pan, an alt click-zoom, row selection and popups, a resize, an annotation drag, a
         * name-column annotation edit, tree presses, and finally a gap drag or a residue selection
         * in the sequence area. Each branch returns early, leaving the fields that handleDrag and
         * handleRelease use later.
         */
        public void handlePress(MouseEvent e) {
            presenter.clickTracker.record();

            if (presenter.sequenceLoader.isBlocked("mousePressed")) {
                return;
            }
            // kept for the exception message below
            SequenceAnnotationWrapper mouseOverAnnotation1 = presenter.selectionManager.getHoveredAnnotation();
            // Only read by the exception message below, together with mouseOverAnnotation1, to
            // report the state from before this press.
            boolean originallyDragging = dragging;

            presenter.repaintAll();

            // Pan state and pending state are reset before graphs see the press, so a consumed
            // press cannot leave a stale pan anchor behind.
            dragAnchor = null;
            presenter.pendingState.clear();
            MouseEventTranslator eventTranslater = getMouseEventTranslator(e);
            presenter.graphs.graphPressed(eventTranslater);
            if (eventTranslater.location.graphNumber >= 0) {
                // save this event target for future use if it ends up being a click etc
                activeEventTarget = eventTranslater;
            }
            // A graph that consumed the press owns it; none of the selection or drag setup below
            // runs.
            if (e.isConsumed()) {
                presenter.repaintCanvas();
                return;
            }

            // Screen position of the press, taken from overridePointer; click tolerance, resize
            // offsets and auto-scroll direction are all measured from it.
            pressPoint = getPointerLocation();
            pressedComponent = component;
            presenter.interactionTracker.markInteraction();
            presenter.requestFocus();

            pressLocation = presenter.locations.getLocation(getCanvasPointer(e), false, true);
            clickedColumn = pressLocation.residueNumber;
            // pendingClick stays null except in the alt branch just below, so getClickTarget
            // returns null for ordinary presses.
            pendingClick = null;
            draggingAnnotationSelection = false;

            // A primary press with the zoom modifier starts panning: handleDrag scrolls by pointer
            // movement from dragAnchor, and the release only clears dragging.
            if (isPrimaryButton(e) && MouseGestures.isZoomModifier(e)) {
                dragging = true;
                dragAnchor = getPointerLocation();
                dragVisibleRect = presenter.canvas.getVisibleRect();
                return;
            }
            // Alt or alt-shift primary presses only record the residue; the release turns it into
            // a zoom via getClickTarget, and handleRelease returns after the zoom because
            // draggingAnnotationSelection is set.
            if (isPrimaryButton(e) && (isAltDown(e) || isAltShiftDown(e))) {
                draggingAnnotationSelection = true;
                pendingClick = presenter.locations.getLocation(getCanvasPointer(e), false, true);
                return;
            }

            cancelPendingEdit();
            // An annotation drag is attempted only for a single primary click without the
            // add-to-selection modifier. AnnotationDrag.create can yield null, in which case
            // normal selection proceeds.
            pendingEdit = (e.getClickCount() == 1 && isPrimaryButton(e) && !isAddToSelectionDown(e)) ? AnnotationDrag.create(presenter) : null;
            // Shift without ctrl/cmd extends a range; ctrl/cmd with shift counts as
            // add-to-selection instead.
            boolean rangeSelect = isShiftDown(e) && !isAddToSelectionDown(e);

            SequenceViewerSelectionState selectionState = presenter.selectionManager.getSelectionState();

            // The selection is updated under the pointer unless a shift range is being made or an
            // annotation drag is pending. A ctrl/cmd press over a hovered annotation stops here
            // after cancelling any pending editing edit.
            if (!rangeSelect && pendingEdit == null) { // Selecting ranges using shift mask cancels selection
                presenter.selectionManager.updateSelection(isAddToSelectionDown(e) || isPrimaryButton(e),
                        isAddToSelectionDown(e));
                if(presenter.selectionManager.getHoveredAnnotation() != null && isAddToSelectionDown(e)) {
                    presenter.editing.cancelPendingEdit();
                    presenter.repaintCanvas();

                    return;
                }
            }

            // Secondary presses and popup triggers first select the row under the pointer, if it
            // is not already selected, so the popup acts on that row.
            if (e.isPopupTrigger() || !isPrimaryButton(e)) { // The right mouse button selects under the cursor
                int row = presenter.painterState.rowLocator.rowAt(getCanvasPointer(e), false);
                if (row >= 0 && !presenter.selectionManager.isSelectedAt(row)) {
                    if (presenter.selectionManager.selectAt(row)) {
                        presenter.repaintCanvas();
                    }
                }
            }
            // getColumnAt yields a row index in the name column and a sequence number elsewhere;
            // that value goes to showPopup together with the canvas-relative pointer.
            if (e.isPopupTrigger()) {
                activeEventTarget = null;
                int row = getColumnAt(getCanvasPointer(e));
                presenter.actions.showPopup(getMousePointIn(canvas), row);
                return;
            }
            if (!isPrimaryButton(e)) {
                return; // Only the left mouse button can drag stuff.
            }

            // From here every remaining branch is a primary-button drag; handleRelease and
            // handleDrag rely on this flag.
            dragging = true;

            // resizing reflects whether hover last found the pointer on the resize handle, so a
            // press there becomes a resize and drops any pending annotation drag.
            if (resizing) {
                resizeStartWidth = presenter.names.getWidth();
                pendingEdit = null;
                return;
            }
            // A pending annotation drag takes the press; handleDrag calls its update and
            // handleRelease turns it into an edit or a selection.
            if (pendingEdit != null) {
                return;
            }
            // A gap drag preview left over from an earlier press is cleared before a new drag
            // starts.
            if (gapDragPending) {
                gapDragPending = false;
                clearDragFeedback();
            }

            // dragging in left panel - start dragging annotation
            if(isInLeftPanel(getCanvasPointer(e)) && pressLocation.track >= 0) {
                draggedLocation = pressLocation;
                presenter.painterState.annotationInteraction.beginEdit(eventTranslater.getEventAtOrigin(), pressLocation);
                presenter.repaintCanvas();

                return;
            }

            // Press and drag points are stored in two forms: transformed by graphicsTransformer
            // (true) and raw (false). Selection uses the raw ones, while row and location lookups
            // use the transformed ones.
            pressScreenPoint = getMouseCanvasPoint(true);
            pressPointUnscaled = getMouseCanvasPoint(false);
            dragStartPoint = null;
            dragSecondPoint = null;
            dragPoint = getMouseCanvasPoint(true);
            dragPointUnscaled = getMouseCanvasPoint(false);

            // Records the row index under the press in both lastRow and dragRow; handleRelease
            // later compares them to confirm the release stayed on that row.
            if (updateRowIndices(pressScreenPoint)) {
                presenter.repaintCanvas();
            }
            if (pressRow(pressScreenPoint, rangeSelect, isAddToSelectionDown(e), e.getClickCount() > 1)) {
                presenter.repaintCanvas();
            }
            if (presenter.sequenceTree.handlePress(pressScreenPoint)) {
                presenter.repaintCanvas();
                return;
            }
            // Both values below -1 mean the press hit no row, so it is in the sequence area:
            // either a gap drag of the current selection or the start of a residue selection.
            if (hoveredRow < -1 && lastRow < -1) {
                // Dragging in the contig pane
                if (canDragSelection()) {
                    Location location = getLocationAtPointer(); // could have moved since pressLocation
                    gapDragPending = true;
                    lastDragOffset = Integer.MIN_VALUE;
                    gapMoved = false;
                    dragStartColumn = location.residueNumber;
                    Interval interval = presenter.selectionManager.getSelectionInterval();
                    // Offset bounds keep at least one column to the left of the selection and the
                    // selection inside the longest sequence. With maxSequenceLength 100 and a
                    // selection from 20 to 29, the max is 80 and the min is -30; when reversed,
                    // the length of 10 shifts them to 70 and -20.
                    dragMaxOffset = presenter.maxSequenceLength - interval.getMin(); // dragMaxOffset is now relative to the start.
                    dragMinOffset = -1 - interval.getMaxInclusive(); // Should still have one base to the left.
                    if (presenter.selectionManager.isReversed()) {
                        dragMinOffset += interval.getLength();
                        dragMaxOffset -= interval.getLength();
                    }
                } else {
                    boolean addToSelectionPressed = isAddToSelectionDown(e);

                    SequenceViewerSelectionState oldState1 = presenter.selectionManager.getSelectionState();

                    // Starts a selection at the press point. A failure is rethrown with the
                    // modifier, hover and selection state from before and after the press, for
                    // diagnosis.
                    try {
                        presenter.selectionManager.select(pressPointUnscaled, dragSecondPoint, dragPointUnscaled, false, rangeSelect,
                                false, true, addToSelectionPressed);
                    } catch (IllegalStateException error) {
                        throw new IllegalStateException("selectionChanged failed with " +
                                "isVerticallyCompresingContig=" + presenter.layout.isVerticallyCompressed() +
                                " and selectStartInScreenCoordinates=" +
                                pressPointUnscaled +
                                " selectionSecondPointInScreenCoordinates=" +
                                dragSecondPoint +
                                " selectEndInScreenCoordinates=" +
                                dragPointUnscaled +
                                "shiftPressed=" + rangeSelect +
                                " originallyDragging=" + originallyDragging +
                                " mouseOverAnnotation1=" + (mouseOverAnnotation1 != null ? mouseOverAnnotation1.getKey() : "null") +
                                " mouseOverAnnotation2=" + (presenter.selectionManager.getHoveredAnnotation() != null ? presenter.selectionManager.getHoveredAnnotation().getKey() : "null") +
                                " addToSelectionPressed=" + addToSelectionPressed + " oldState1=" + selectionState + " oldState2=" + oldState1 + " oldMessage=" + error.getMessage() +
                                presenter.toDetailedDebugString(), error);
                    }
                }
                return;
            }
        }

        /**
         * Despite its name, returns the row under the point in the name column, falling back to
         * rowIndexAt when rowAt finds none, and the sequence number of the location elsewhere.
         */
        private int getColumnAt(Point where) {
            if(isInLeftPanel(where)) {
                int rowIndex = presenter.painterState.rowLocator.rowAt(where, false);
                if(rowIndex == NONE) {
                    rowIndex = presenter.painterState.rowLocator.rowIndexAt(where);
                }

                return rowIndex;
            } else {
                return presenter.locations.getLocation(where, false, false).sequenceNumber;
            }
        }

        /**
         * Canvas x coordinates include the name column, so any x below its width lies in the left
         * panel.
         */
        private boolean isInLeftPanel(Point point) {
            return point.getX() < presenter.layout.getNameColumnWidth();
        }

        /**
         * Generates a mouse event translator for the given mouse event.
         */
        public MouseEventTranslator getMouseEventTranslator(MouseEvent e) {
            return new MouseEventTranslator(e, presenter, getCanvasPointer(e), component);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // lastPressEvent is cleared by every processed release, real or generated, so a second
            // release for the same press is dropped here.
            if (lastPressEvent == null) {
                // A fake release may already have been generated for this press (see handleFakeRelease),
                // so this real release is ignored.
                DebugLog.warning("Got a mouseReleased event without a mouseDown event. This could be because we " +
                        "generated a fake mouse release event already and the real release event came in out of order. " +
                        "This real release event is going to be ignored");
                return;
            }
            // Cleared before handling so nothing called from handleRelease can emit another
            // release for the same press.
            lastPressEvent = null;
            overridePointer = screenPointOf(e);
            try {
                handleRelease(e);
                // Cleared only when handleRelease returns normally; later drags then stop at the
                // pressLocation check in handleDrag.
                pressLocation = null;
            } finally {
                overridePointer = null;
            }
        }

        /**
         * Works around a Java bug where releasing the mouse doesn't generate release and click events: if a press is
         * still pending, fake release and click events are generated from it.
         * @param e The event that noticed the missing release, may be null
         */
        public void handleFakeRelease(MouseEvent e) {
            // The generated event copies the stored press's source, id, time, modifiers, position,
            // click count and button, with popupTrigger forced false; mouseReleased clears
            // lastPressEvent, so this emits at most one release and one click per press.
            if (lastPressEvent != null) {
                DebugLog.warning("Java bug didn't generate mouse release and click events. Generating fake mouse release and click events for " +
                        e + " / " + lastPressEvent);
                MouseEvent lastPressEvent1 = lastPressEvent;
                MouseEvent mouseEvent = new MouseEvent(
                        (Component)lastPressEvent1.getSource(),
                        lastPressEvent1.getID(),
                        lastPressEvent1.getWhen(),
                        lastPressEvent1.getModifiers(),
                        lastPressEvent1.getX(),
                        lastPressEvent1.getY(),
                        lastPressEvent1.getClickCount(),
                        false,
                        lastPressEvent1.getButton());
                mouseReleased(mouseEvent);
                mouseClicked(mouseEvent);
            }
        }

        /**
         * Resolves the press in the same priority order as handlePress: name-column edit, graph
         * forwarding, annotation double click, pending annotation drag, pan, popup, row press,
         * click zoom, and then the drag outcome in the sequence area.
         */
        public void handleRelease(MouseEvent e) {
            if (presenter.sequenceLoader.isBlocked("mouseReleased")) {
                return;
            }

            presenter.repaintAll();

            // Ends the name-column annotation edit started on press; dragging is cleared before
            // endEdit runs.
            if(draggedLocation != null) {
                clearDragging();
                presenter.painterState.annotationInteraction.endEdit(draggedLocation, e);
                draggedLocation = null;
                presenter.repaintCanvas();

                return;
            }

            // pass stuff along to the event window
            if (activeEventTarget != null) {
                // The release is translated to the current pointer and sent to the graph that
                // received the press, then forgotten.
                MouseEvent eventAtOrigin = activeEventTarget.translateTo(getMouseCanvasPoint(true));
                activeEventTarget.getRow().getHandler().mouseReleased(eventAtOrigin);
                activeEventTarget = null;
            }

            presenter.graphs.graphReleased(getMouseEventTranslator(e));
            presenter.repaintAll();

            // A double click opens the annotation remembered by the previous single click; that
            // annotation is set below only when editing is allowed.
            if (e.getClickCount() == 2 && pendingAnnotation != null) {
                presenter.annotationActions.editAnnotation(pendingAnnotation);
                dragging = false;
                pendingAnnotation = null;
                return;
            }
            pendingAnnotation = null;

            // Without movement the click selects the annotation and remembers it for a following
            // double click. Whether it moved or not, createEdit may produce an edit that is
            // applied only when editing allows changes at its index.
            if (pendingEdit != null) { // Single click on an annotation
                if(!pendingEdit.isMoved()) {
                    SequenceViewerSelectionState pendingState = presenter.selectionManager.stateFor(pendingEdit.getAnnotation());

                    presenter.selectionManager.restoreState(pendingState);

                    if(presenter.annotationActions.canEditAnnotation()) {
                        pendingAnnotation = pendingEdit.getAnnotation();
                    }
                }

                ReplaceAnnotationOperation edit = pendingEdit.createEdit();
                cancelPendingEdit();
                dragging = false;

                if(edit != null) {
                    // This early return leaves the pending selection as it is.
                    if(!presenter.editing.canApply(edit.getIndex())) {
                        return;
                    }
                    presenter.editing.apply(edit);
                    presenter.selectionManager.clearPendingSelection();
                }

                return;
            }
            // End of a pan drag; the scrolling already happened in handleDrag.
            if (dragAnchor != null) {
                dragging = false;
                return;
            }
            if (e.isPopupTrigger()) {
                presenter.actions.showPopup(getMousePointIn(canvas), getColumnAt(getCanvasPointer(e)));
                return;
            }
            // A press on a row opens its referenced document only if dragRow still equals lastRow;
            // updateDragRow sets dragRow to NONE when the pointer moves onto another row.
            if (lastRow >= -1) {
                // Only if still on the same row
                if (dragRow == lastRow && presenter.addReferencedDocument(lastRow, isAddToSelectionDown(e))) {
                    presenter.repaintCanvas();
                }
                lastRow = NONE;
                dragging = false;
                return;
            }
            if (!isPrimaryButton(e)) {
                dragging = false;
                return;
            }

            // Handle click events - the left mouse button
            ClickTarget t = getClickTarget(isAltShiftDown(e));

            // A location target zooms to double or, with alt-shift, half the current zoom level,
            // and is skipped when the viewer has a parent manager. A range target zooms to the
            // range with one extra residue on each side.
            if(t != null) {
                if (t.location != null) {
                    if(!presenter.hasParentManager()) {
                        double zoomFactor = presenter.zoom.zoomLevel * 2.0;
                        if (isAltShiftDown(e)) {
                            zoomFactor = presenter.zoom.zoomLevel / 2.0;
                        }

                        presenter.zoom.zoomAt(zoomFactor, t.location);
                    }
                } else {
                    presenter.zoom.zoomToRange(t.getRow(), t.getStart() - 1, t.getEnd() + 1);
                }
            }

            // The click target is consumed; the next press has to set pendingClick again.
            pendingClick = null;

            // Alt click-zooms and resizes end here, since their work is already done.
            if (!dragging) {
                return;
            }
            if(draggingAnnotationSelection) {
                return;
            }
            if (resizing) {
                dragging = false;
                return;
            }
            presenter.interactionTracker.markInteraction();
            // Release points use the top component's coordinates when the press was on the top
            // component or the canvas, matching how handleDrag computed its drag points.
            dragPoint = getCanvasPoint(true, isPressOnTopOrCanvas());
            dragPointUnscaled = getCanvasPoint(false, isPressOnTopOrCanvas());

            final int offset = columnOffset(dragPoint);
            if (offset != 0) {
                gapMoved = true;
            }

            // A gap edit is committed only if the drag reached a nonzero offset at some point. The
            // preview from clearDragFeedback is cleared before the committed createGapEdit(offset,
            // true) and the relayout.
            final boolean isMovingGaps = gapDragPending && gapMoved;
            if (gapDragPending) {
                gapDragPending = false;
                clearDragFeedback();
            }
            if (isMovingGaps) {
                if (offset != 0) {
                    presenter.editing.createGapEdit(offset, true);
                    presenter.relayout();
                }
            } else if (hoveredRow >= -1) {
                // dragging an annotation
                updateDragTarget(dragPoint, true);
                // Finishing the row drag commits the shift. When nothing shifted and the press was
                // on an already selected row, a release next to another selected row adds this row
                // to the selection, and otherwise the selection becomes this single row.
                int rowIndex = presenter.painterState.rowLocator.rowAt(dragPoint, false);
                if (rowIndex >= -1 && scrollAmount == 0 && overSelectedRegion) {
                    boolean regionSelected = presenter.selectionManager.isSelectedAt(rowIndex - 1) || presenter.selectionManager.isSelectedAt(rowIndex + 1);

                    if (regionSelected) {
                        if (presenter.selectionManager.selectAt(rowIndex)) {
                            presenter.repaintCanvas();
                        }

                    } else { // Change selection to the row released on
                        presenter.selectionManager.setRegions(new SelectedRegion[]{new SelectedRegion(rowIndex, rowIndex + 1, 0, 0)});
                        presenter.repaintCanvas();
                    }
                }
            } else {
                // Strict lookup, so an annotation counts only when the pointer is exactly on it.
                Location locationStrict = presenter.locations.getLocationStrict(dragPointUnscaled, false, false, false, true);

                boolean hasAnnotation = locationStrict.annotation != null;
                // A double click on an annotation opens it for editing; a double or higher click
                // elsewhere selects by residue, with getClickCount() - 2 passed so a double click
                // gives 0 and a triple click 1.
                if (hasAnnotation && e.getClickCount() >= 2) { // Double click opens annotation - no change to selection
                    if(presenter.annotationActions.canEditAnnotation()) {
                        presenter.annotationActions.editAnnotation(presenter.annotations.getAnnotationAt(locationStrict.annotation));
                    }
                } else if (!hasAnnotation && e.getClickCount() >= 2) {
                    Location location = presenter.locations.getLocation(getCanvasPointer(e), false, true);
                    presenter.selectionManager.selectResidue(location.sequenceNumber, location.residueNumber, e.getClickCount() - 2, location);
                } else {
                    boolean matched = false;

                    // When the selection manager holds a pending drag, the selection is finished
                    // at the press point instead of the release point.
                    if (presenter.selectionManager.hasPendingDrag()) {
                        dragPoint = pressScreenPoint;
                        dragPointUnscaled = pressPointUnscaled;
                        matched = true;
                    }
                    presenter.selectionManager.select(pressPointUnscaled, dragSecondPoint, dragPointUnscaled,
                            true, isShiftDown(e), matched, false, false);

                    if (e.getClickCount() > 1) {
                        presenter.selectionManager.updateSelection(false, false);
                    }
                }
            }
            // mouseMoved refreshes hover and hint text now that dragging is off, because hover
            // updates are skipped during a drag.
            dragging = false;

            // Force hint text refresh
            mouseMoved(e);
            // A near-stationary click (under 5 screen pixels) that leaves nothing selected shows
            // the annotation tooltip at the hover position.
            if (getPointerLocation().distance(pressPoint) < 5 && !presenter.selectionManager.hasSelection()) {
                presenter.annotations.tooltip.showTooltipAt(presenter.selectionManager.getHoverX(), presenter.selectionManager.getHoverY());
            }
        }

        /**
         * The tooltip dismiss delay is saved and raised to its maximum while the pointer is
         * inside, and mouseExited restores it when the saved value is positive.
         */
        @Override
        public void mouseEntered(MouseEvent e) {
            presenter.repaintAll();

            savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            updateTooltip(getCanvasPointer(e));
            mouseInsideCount++;
            presenter.repaintCanvasNoBuffer();
            presenter.selectionManager.refreshHighlight();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            presenter.repaintAll();

            if (savedDismissDelay > 0) {
                ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
            }
            // A null cursor makes canShowTooltip false, so leaving the component schedules the
            // tooltip to hide.
            updateTooltip(null);
            // Matches the increment in mouseEntered, so isMouseInside reflects whether any canvas
            // component currently holds the pointer.
            mouseInsideCount--;
            presenter.repaintCanvasNoBuffer();
            presenter.selectionManager.refreshHighlight();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            overridePointer = screenPointOf(e);
            try {
                handleDragEvent(e);
            } finally {
                overridePointer = null;
            }
        }

        /**
         * Drag handling is skipped while this component is off screen, because
         * pointer-to-component conversions need its screen location.
         */
        public void handleDragEvent(MouseEvent e) {
            presenter.repaintAll();

            if (!component.isShowing()) {
                return;
            }
            handleDrag(isShiftDown(e));
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // A move with a press still recorded means its release never arrived, so a release and
            // click are emitted for that press before handling the move.
            handleFakeRelease(e);

            overridePointer = screenPointOf(e);
            try {
                handleMove(e);
            } finally {
                overridePointer = null;
            }
        }

        /**
         * Refreshes everything tied to the pointer position: custom colour highlights, hover
         * state, masked-site and annotation hint texts, the selectable flag, and hover
         * interactions in the name column. It repaints when the tooltip's visibility changes.
         */
        public void handleMove(MouseEvent e) {
            if (presenter.sequenceLoader.isBlocked("mouseMoved")) {
                return;
            }

            presenter.repaintAll();

            // Custom colour highlighting uses the raw point, not the point mapped by
            // graphicsTransformer.
            if(!presenter.getCustomColors().isEmpty()) {
                Point point = getMouseCanvasPoint(false);
                presenter.renderer.highlightColorAt(point.x, point.y, false, presenter.getCustomColors());
            }

            if (!component.isShowing()) {
                return;
            }

            updateHover();

            if(presenter.graphicsTransformer.needsRepaint()) {
                presenter.repaintCanvasNoBuffer();
            }

            updateMaskedSiteText(e);

            updateAnnotationHover(e);

            Location location = presenter.locations.getLocation(getCanvasPointer(e), false, true);

            // Read through isHoveringSelectable; handleDrag later overwrites it with a value that
            // requires both the press and the pointer to be selectable.
            overSelectableItem = presenter.selectionManager.isOverSelectable(location);

            // Cleared on every move so hover text from an earlier position does not linger.
            presenter.selectionManager.setHoverText((String) null);

            // hovering in left panel
            if(isInLeftPanel(getCanvasPointer(e)) && location.track >= 0) {
                // trigger annotation interactions:
                MouseEvent upMouseEvent = new MouseEventTranslator(
                        e,
                        presenter,
                        getMouseCanvasPoint(false),
                        presenter.canvas).getEventAtOrigin();

                // The interaction receives the event translated to the canvas origin; if it
                // consumes the event, the canvas repaints to show the hover change.
                presenter.painterState.annotationInteraction.hoverAt(upMouseEvent, location);

                if(upMouseEvent.isConsumed()) {
                    presenter.repaintCanvas();
                }
            }

            // need to repaint if the hint showing status has changed
            boolean showingHint = presenter.annotations.tooltip.isShowing();
            if(wasShowingHint != showingHint) {
                wasShowingHint = showingHint;
                presenter.repaintCanvas();
            }
        }

        private void updateMaskedSiteText(MouseEvent e) {
            // Empty unless the residue filter is on and residues are shown. The text lists the
            // residues hidden by the filter just left of the pointer: it walks left from the
            // previous column while the filter reports contiguous columns, skips '-' gaps, and
            // reverses the result so it reads left to right.
            hoveredSequenceText = "";
            if(presenter.residueFilter.isEnabled() && presenter.layout.isShowingResidues()) {
                Location locationStrict = presenter.locations.getLocation(getCanvasPointer(e), true, true);

                if(locationStrict.annotation != null) {
                    return;
                }

                int residueIndex = locationStrict.residueNumber;

                // A residue index of 0 has no column to its left, so no text is produced.
                if(locationStrict.sequenceNumber < 0 || residueIndex <= 0) {
                    return;
                }

                StringBuilder fragmentStringBuilder = new StringBuilder();

                residueIndex--;

                boolean masked = false;
                while (residueIndex >= 0 && presenter.residueFilter.isContiguousAt(residueIndex)) {
                    // The run is labelled masked if any of its columns is masked while masked
                    // sites are hidden; otherwise it is labelled as an insertion hidden by the gap
                    // threshold option.
                    if(presenter.annotationTimer.isMaskedAt(residueIndex) && presenter.controls.layoutOptions.isHidingMaskedSites()) {
                        masked = true;
                    }

                    final char residueAt = presenter.residues.getResidueAt(locationStrict.sequenceNumber, residueIndex);
                    if(residueAt != '-') {
                        fragmentStringBuilder.append(residueAt);
                    }
                    residueIndex--;
                }

                if(fragmentStringBuilder.length() <= 0) {
                    return;
                }

                hoveredSequenceText = fragmentStringBuilder.reverse().toString().toUpperCase();

                // Long runs are shortened to their first 10 residues, followed by " ..." and the
                // full length with comma grouping; a 1234-residue run shows its first ten
                // characters and then " ... (1,234 " plus the plural unit name and ")".
                if(hoveredSequenceText.length() > 10) {
                    hoveredSequenceText = hoveredSequenceText.substring(0, 10) + " ..." +
                            " (" + StringUtilities.commaFormat(hoveredSequenceText.length()) + " "
                            + presenter.getUnitsPlural() + ")";
                }

                if(masked) {
                    hoveredSequenceText += " (masked region, see 'Hide masked sites' setting in cog section)";
                } else {
                    hoveredSequenceText += " (insertion, see 'Hide sites over " +
                            ((SequenceViewerLayoutOptions.HideGapsOptionValue) presenter.controls.layoutOptions.hideGapsThresholdOption.getValue()).getLabel() +
                            " gaps' setting in cog section)";
                }
            }
        }

        /**
         * Finds the first editing-type annotation on the hovered sequence whose first interval
         * covers the pointer and stores its edit description. Interval indices are lowered by one
         * to compare with residue numbers, and between-base intervals match only when the strict
         * location's residue equals their minimum.
         */
        private void updateAnnotationHover(MouseEvent e) {
            hoveredAnnotationText = "";
            if(!presenter.layout.isShowingResidues()) {
                return;
            }

            Location location = presenter.locations.getLocation(getCanvasPointer(e), false, true);
            Location locationStrict = presenter.locations.getLocation(getCanvasPointer(e), true, true);

            int residueIndex = location.residueNumber;
            int sequenceIndex = location.sequenceNumber;

            // Requires the tooltip option, a valid sequence and residue, and an annotation
            // reported at that residue before scanning the sequence's annotations.
            if((Boolean)presenter.controls.annotationOptions.showTooltips.getValue() && sequenceIndex >= 0 && residueIndex >= 0 &&
                    presenter.annotations.hasAnnotationAt(sequenceIndex, residueIndex, true)) {
                for(SequenceAnnotationWrapper annotationWrapper : presenter.annotations.getAnnotationsAt(sequenceIndex, false, false)) {
                    if(!annotationWrapper.isEditingType() || annotationWrapper.getNumberOfIntervals() == 0) {
                        continue;
                    }

                    SequenceAnnotationInterval interval = annotationWrapper.getInterval(0);

                    int min = interval.getMinimumIndex() - 1;
                    int max = interval.getMaximumIndex() - 1;

                    boolean applies;
                    if(interval.isBetweenBases()) {
                        applies = locationStrict.residueNumber == min;
                    } else {
                        applies = min <= residueIndex && max >= residueIndex;
                    }

                    if(applies) {
                        hoveredAnnotationText = AnnotationTooltips.describeEdit(presenter, annotationWrapper, true);
                        break;
                    }
                }
            }
        }

        /**
         * Wheel events waiting for the next wheelDispatcher run; this list belongs to one handler.
         */
        private List<MouseWheelEvent> pendingWheelEvents = new ArrayList<MouseWheelEvent>();

        /**
         * Snapshots and clears the queue, so events arriving while the batch runs wait for the
         * next run. It raises wheelDepth around the batch and reports one scroll-position change
         * per non-empty batch.
         */
        private Runnable wheelDispatcher = new Runnable() {
            @Override
            public void run() {
                List<MouseWheelEvent> current = new ArrayList<MouseWheelEvent>(pendingWheelEvents);
                pendingWheelEvents.clear();
                wheelDepth++;
                for (MouseWheelEvent e : current) {
                    handleWheel(e);
                }
                wheelDepth--;
                if (!current.isEmpty()) {
                    presenter.panel.scrollPositionChanged();
                }
            }
        };

        /**
         * The event is copied and the original consumed right away, so handling happens later in a
         * batch that the background runner schedules.
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Batch up all pending events before we do work so they can be coalesced.
            MouseWheelEvent copy = new MouseWheelEvent(
                    (Component)e.getSource(), e.getID(), e.getWhen(),
                    e.getModifiers(), e.getX(), e.getY(), e.getClickCount(),
                    e.isPopupTrigger(), e.getScrollType(), e.getScrollAmount(), e.getWheelRotation());
            pendingWheelEvents.add(copy);
            e.consume();
            presenter.backgroundRunner.schedule(wheelDispatcher);
        }

        /**
         * Scrolls unless the viewer is top level, a zoom modifier (alt, alt-shift or ctrl) is held
         * and the rotation is nonzero, in which case it zooms. Vertical scrolling goes to the
         * scroll pane when it has vertical scroll bars and shift is up; otherwise the view moves
         * sideways by scroll units times the horizontal unit increment, so 3 units at an increment
         * of 16 move it 48 pixels.
         */
        public void handleWheel(MouseWheelEvent e) {

            presenter.repaintAll();
            if (presenter.hasParentManager() ||
                    (!isAltDown(e) && !isAltShiftDown(e) && !isControlDown(e)) || (e.getWheelRotation() == 0)) {
                if (presenter.canvas.hasVerticalScrollbars() && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) <= 0) {
                    canvas.scroll.dispatchEvent(e);
                } else {
                    // Horizontal scrollbars don't handle scroll wheel events so we have to.
                    Rectangle scrollPos = new Rectangle(presenter.canvas.getVisibleRect());
                    int amount = e.getUnitsToScroll()
                            * presenter.canvas.scroll.getHorizontalScrollBar().getUnitIncrement();
                    // Horizontal moves pass through wrapScrollX, so a wrapped layout scrolls past
                    // either end onto the other side.
                    scrollPos.setLocation(wrapScrollX(scrollPos.x + amount), scrollPos.y);
                    presenter.canvas.scrollRectToVisible(scrollPos);
                    e.consume();
                }
            } else {
                presenter.interactionTracker.markInteraction();
                // A positive rotation zooms in; the direction is stored and the zoom step runs
                // later through CallSoon.
                wheelUp.set(e.getWheelRotation() > 0);
                CallSoon.add(scrollStep, 0L, true);
                e.consume();
            }
        }

        private AtomicBoolean wheelUp = new AtomicBoolean(false);

        private Runnable scrollStep = new Runnable() {
            @Override
            public void run() {
                // The step runs after the event, so the viewer may have been disposed by then.
                if (presenter.isDisposed()) {
                    return;
                }
                if (wheelUp.get()) {
                    presenter.zoom.zoomIn(false);
                } else {
                    presenter.zoom.zoomOut(false);
                }
            }
        };
    }

    /**
     * On a wrapped layout an out-of-range scroll x wraps once by the maximum scroll: with
     * maxScroll 1000, -30 becomes 970 and 1010 becomes 10. Without wrapping x is returned
     * unchanged.
     */
    private int wrapScrollX(int x) {
        if (presenter.graphicsTransformer.isWrapping()) {
            int maxScroll = presenter.canvas.getCanvasWidth()
                    - presenter.canvas.getVisibleRect().width;
            if (x < 0) {
                x += maxScroll;
            }
            if (x >= maxScroll) {
                x -= maxScroll;
            }
        }
        return x;
    }

    /**
     * Cancels any annotation drag and gap preview, then has every handler emit the release for a
     * press it still has pending.
     */
    public void clearDragFeedbackAndState() {
        cancelPendingEdit();
        clearDragFeedback();
        for(CanvasMouseHandler listener : canvasListeners) {
            listener.handleFakeRelease(null);
        }
    }

    private void cancelPendingEdit() {
        if(pendingEdit != null) {
            pendingEdit.cancel();
            pendingEdit = null;
        }
    }

    /**
     * Recomputes hover state in a fixed order: hover row, hovered graph, drag row, hover indices,
     * tree hover, resize handle, tooltip and selection hover. While dragging only the hover
     * indices and the cursor are refreshed, so the hover state from the press survives the drag.
     * It logs an error and stops if the viewer has not scrolled yet.
     */
    public void updateHover() {
        if (!presenter.scrolled) {
            DebugLog.error("shouldn't receive a mouse move before first paintOrInvalidate");
            return;
        }
        boolean needsRepaint = false;

        if (!dragging) {
            if (updateHoverRow(getMouseCanvasPoint(true))) {
                needsRepaint = true;
            }
        }
        if (!dragging) {
            if (updateHoverTarget(getMouseCanvasPoint(true))) {
                needsRepaint = true;
            }
        }

        if (!dragging) {
            if (updateDragRow(getMouseCanvasPoint(true))) {
                needsRepaint = true;
            }
        }

        updateHoverIndices(getMouseCanvasPoint(true));

        if(!dragging) {
            if(presenter.sequenceTree.updateHover(getMouseCanvasPoint(true))) {
                needsRepaint = true;
            }
        }

        if (!dragging) {
            if(updateResizeState()) {
                needsRepaint = true;
            }
        }

        if (!dragging) {
            updateTooltip(getMouseCanvasPoint(true));
        }

        if (!dragging) {
            presenter.selectionManager.updateHover(getMouseCanvasPoint(false));
        }

        if (needsRepaint) {
            presenter.repaintCanvas();
        }

        presenter.cursor.refresh();
    }

    /**
     * When the graph under the pointer changes, the old graph's handler receives a synthetic exit
     * and the new one an entered event; an unchanged graph receives moved instead. The canvas
     * repaints if any of these events was consumed, and the return value reports whether the
     * target changed.
     */
    private boolean updateHoverTarget(Point mouseCanvasPoint) {

        Location location = presenter.locations.getLocation(mouseCanvasPoint, false, true);
        AnnotationGraph graph = null;
        if (isMouseInside() && location.graphNumber >= 0) {
            graph = presenter.graphs.graphAt(location.graphSequenceNumber, location.graphNumber);
        }
        boolean targetChanged = graph != hoverRegionHandler;
        boolean repaint = false;
        if (targetChanged) {
            if (hoverRegionHandler != null) {
                // The synthetic exit has id 0 and position 0,0; only its consumed flag is read
                // afterwards.
                MouseEvent syntheticExit = new MouseEvent(presenter.canvas, 0, System.currentTimeMillis(), 0, 0, 0, 0, false);
                hoverRegionHandler.getHandler().mouseExited(syntheticExit);
                repaint = syntheticExit.isConsumed();
            }
            if (graph != null) {
                MouseEvent realEvent = MouseEventTranslator.createEvent(presenter, mouseCanvasPoint, location);
                graph.getHandler().mouseEntered(realEvent);
                repaint |= realEvent.isConsumed();
            }
        } else {
            if (graph != null) {
                MouseEvent realEvent = MouseEventTranslator.createEvent(presenter, mouseCanvasPoint, location);
                graph.getHandler().mouseMoved(realEvent);
                repaint = realEvent.isConsumed();
            }
        }
        // Computed before the assignment below, so it always equals targetChanged.
        boolean needToResetSelection = hoverRegionHandler != graph;
        hoverRegionHandler = graph;
        if (repaint) {
            presenter.repaintCanvas();
        }
        if (needToResetSelection) {
            presenter.selectionManager.refreshHighlight();
        }
        return targetChanged;
    }

    /**
     * Component screen location plus the event offset. A component that is not on screen throws
     * IllegalComponentStateException, and then the event's own screen location is used.
     */
    private static Point screenPointOf(MouseEvent e) {
        Point p;
        try {
            p = new Point(e.getComponent().getLocationOnScreen());
        } catch (IllegalComponentStateException illegalComponentStateException) {
            DebugLog.warning("Failed to get component state: " + illegalComponentStateException.getMessage());
            return e.getLocationOnScreen();

        }
        p.translate(e.getX(), e.getY());
        return p;
    }

    private AnnotationGraph hoverRegionHandler = null;
    /**
     * Press point mapped by graphicsTransformer; row lookups, tree presses and the row-selection
     * fallback on release use it.
     */
    private Point pressScreenPoint;
    /**
     * Raw press point; the selection manager takes it as the start of every residue selection.
     */
    private Point pressPointUnscaled;
    private Point dragStartPoint = null;
    /**
     * Raw point where the drag first moved more than 5 pixels from the press; it becomes the
     * second selection point passed to select.
     */
    private Point dragSecondPoint = null;
    /**
     * Hint texts written by updateMaskedSiteText and updateAnnotationHover on each move; empty
     * strings mean no hint.
     */
    private String hoveredSequenceText = "";
    private String hoveredAnnotationText = "";
    private Point dragPoint;
    private Point dragPointUnscaled;

    public String getHoverText() {
        return hoveredSequenceText;
    }

    public String getHoverAnnotationText() {
        return hoveredAnnotationText;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * True from a primary press until its release resolves. While it is set, hover updates pause
     * and tooltips stay hidden.
     */
    private boolean dragging = false;

    /**
     * Also true whenever AnnotationDrag.create would produce a drag right now, even though nothing
     * was stored.
     */
    public boolean hasEditInProgress() {
        return pendingEdit != null || AnnotationDrag.create(presenter) != null;
    }

    public AnnotationDrag getPendingEdit() {
        return pendingEdit;
    }

    public SequenceAnnotationWrapper getPendingAnnotation() {
        return pendingEdit != null ? pendingEdit.getAnnotation() : null;
    }

    /**
     * Null unless the pending annotation drag has actually moved, in which case it gives that
     * drag's target index.
     */
    public Integer getPendingGapIndex() {
        return pendingEdit != null && pendingEdit.isMoved() ? pendingEdit.getTargetIndex() : null;
    }

    /**
     * Only button 1 counts, and on Mac button 1 with ctrl held does not, so that press takes the
     * secondary path that selects the row and may show a popup.
     */
    private boolean isPrimaryButton(MouseEvent e) {
        int controlMask = InputEvent.CTRL_DOWN_MASK;
        if (e.getButton() != MouseEvent.BUTTON1) {
            return false;
        }
        if (!SystemUtilities.isMac()) {
            return true;
        }
        return (e.getModifiersEx() & controlMask) != controlMask;
    }

    private boolean isShiftDown(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    /**
     * Uses the platform ctrl-or-cmd mask from MouseGestures.
     */
    private boolean isAddToSelectionDown(MouseEvent e) {
        return (e.getModifiersEx() & MouseGestures.CTRL_OR_CMD_MASK) != 0;
    }

    /**
     * gapDragPending: a gap drag of the selection has started and a preview may be showing.
     * gapMoved: that drag reached a nonzero offset at least once, which a release needs before it
     * commits.
     */
    private boolean gapDragPending = false;
    private boolean gapMoved = false;

    /**
     * Residue of an alt or alt-shift press, consumed by getClickTarget on release.
     * draggingAnnotationSelection marks the same kind of press so the release stops after zooming.
     */
    private Location pendingClick = null;
    private boolean draggingAnnotationSelection = false;

    /**
     * Excludes shift, so isAltDown and isAltShiftDown never both hold.
     */
    private boolean isAltDown(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0;
    }

    private boolean isAltShiftDown(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    private boolean isControlDown(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
    }

    public void clearDragging() {
        dragging = false;
    }

    /**
     * Tooltip dismiss delay saved on enter; 0 until the first mouseEntered.
     */
    private int savedDismissDelay = 0;
    /**
     * lastHoverRow: row under the pointer from rowAt. dragRow: row index from rowIndexAt, reset to
     * NONE when a row press drifts to another row. hoverStartIndex and hoverEndIndex: span
     * reported by the row locator for the pointer.
     */
    private int lastHoverRow = NONE;
    private int dragRow = NONE;
    private int hoverStartIndex = NONE;
    private int hoverEndIndex = NONE;

    public int getLastHoverRow() {
        return lastHoverRow;
    }

    public int getDragRow() {
        return dragRow;
    }

    public int getLastRowIndex() {
        return lastRow;
    }

    /**
     * A row counts as hovered when it is either the hover row or the current drag row.
     */
    public boolean isHoveringRow(int rowIndex) {
        return lastHoverRow == rowIndex || dragRow == rowIndex;
    }

    /**
     * @param point A cursor point.
     * @return True if the last/dragged row index has changed.
     */
    private boolean updateRowIndices(Point point) {
        // Sets both lastRow and dragRow to the row index under the press, returning true if either
        // changed.
        boolean repaint = false;
        int rowIndex = presenter.painterState.rowLocator.rowIndexAt(point);
        if (lastRow != rowIndex) {
            lastRow = rowIndex;
            repaint = true;
        }
        if (rowIndex != dragRow) {
            dragRow = rowIndex;
            repaint = true;
        }
        return repaint;
    }

    public int getClickedColumn() {
        return clickedColumn;
    }

    /**
     * Records the row under a press and updates the row selection for it.
     *
     * @param point A cursor point.
     * @return true if a repaint is needed.
     */
    private boolean pressRow(Point point, boolean rangeSelect, boolean addToSelection, boolean multiClick) {
        // Any row hit, including -1, clears a graph target from the same press. Values below -1
        // only update hover. Otherwise a multi-click opens the referenced document, a plain press
        // on a selected row only marks overSelectedRegion for the release, and ctrl/cmd toggles,
        // shift extends, and a plain press selects.
        int row = presenter.painterState.rowLocator.rowAt(point, false);
        if (row != NONE) {
            activeEventTarget = null;
        }
        hoveredRow = row;
        scrollAmount = 0;
        boolean repaint = false;
        if (row != lastHoverRow) {
            lastHoverRow = row;
            repaint = true;
        }
        if (row < -1) {
            return repaint;
        }
        overSelectedRegion = false;
        if (multiClick && presenter.addReferencedDocument(row, addToSelection)) {
            return true;
        }
        if (!rangeSelect && !addToSelection && presenter.selectionManager.isSelectedAt(row)) {
            overSelectedRegion = true;
            return repaint;
        }
        if (addToSelection) {
            if (presenter.selectionManager.toggleSelectedAt(row)) {
                repaint = true;
            }
        } else if (rangeSelect) {
            if (presenter.selectionManager.extendSelectionTo(row)) {
                repaint = true;
            }
        } else if (presenter.selectionManager.selectAt(row)) {
            repaint = true;
        }
        return repaint;
    }

    /**
     * @param point A cursor point.
     * @return true if the last row hovered over has changed.
     */
    private boolean updateHoverRow(Point point) {
        // The local variable shadows the field; the field takes the new rowAt value, and the
        // method returns true only when it differs.
        int lastHoverRow = presenter.painterState.rowLocator.rowAt(point, false);
        if (this.lastHoverRow != lastHoverRow) {
            this.lastHoverRow = lastHoverRow;
            return true;
        }
        return false;
    }

    /**
     * @param point A cursor point.
     * @return Return true if the drag row was reset.
     */
    private boolean updateDragRow(Point point) {
        // While a row press is active (lastRow >= -1), a pointer over another row sets dragRow to
        // NONE, so the release check against lastRow fails and no document opens.
        int dragRow = presenter.painterState.rowLocator.rowIndexAt(point);
        if (lastRow >= -1 && dragRow >= -1 && dragRow != lastRow) { // Don't allow dragging between rows.
            dragRow = NONE;
        }
        if (this.dragRow != dragRow) {
            this.dragRow = dragRow;
            return true;
        }
        return false;
    }

    private void updateHoverIndices(Point point) {
        hoverStartIndex = presenter.painterState.rowLocator.startIndexAt(point);
        hoverEndIndex = presenter.painterState.rowLocator.endIndexAt(point);
    }

    /**
     * False when the row locator reported NONE for the start index.
     */
    public boolean hasHoverIndex() {
        return hoverStartIndex != NONE;
    }

    public int getHoverEndIndex() {
        return hoverEndIndex;
    }

    /**
     * @param cursor A position to test
     * @return true if the tooltip should be showing
     */
    private boolean canShowTooltip(Point cursor) {
        // Tooltips appear only over the name labels: from the tree's width up to 10 pixels before
        // the end of the visible x plus the tree width, side margin and label width, with a
        // non-negative y. They stay hidden when tooltips are disabled, a drag is active or a
        // resize handle is hovered.
        if (cursor == null) {
            return false;
        }
        if (!presenter.names.isTooltipEnabled()) {
            return false;
        }
        if (dragging) {
            return false;
        }
        if(resizing) {
            return false;
        }
        if (cursor.getX() >= presenter.canvas.getVisibleRect().getX() + presenter.sequenceTree.getWidth() +
                presenter.layout.sideMargin + presenter.layout.getLabelWidth() - 10) {
            return false; // Don't allow tooltips over the border.
        }
        if (cursor.getX() < presenter.sequenceTree.getWidth()) {
            return false;
        }
        if (cursor.getY() < 0) {
            return false;
        }
        return true;
    }

    private boolean tooltipShowing = false;

    public boolean isTooltipShowing() {
        return tooltipShowing;
    }

    /**
     * Repaints only on an actual change, since the canvas draws the tooltip state.
     */
    private void setTooltipShowing(boolean enable) {
        if (tooltipShowing == enable) {
            return;
        }
        tooltipShowing = enable;
        presenter.repaintCanvas();
    }

    Runnable showTooltipTask = new Runnable() {
        @Override
        public void run() {
            setTooltipShowing(true);
        }
    };

    Runnable hideTooltipTask = new Runnable() {
        @Override
        public void run() {
            setTooltipShowing(false);
        }
    };

    /**
     * Showing waits 500 ms and hiding happens at once; each branch cancels the opposite task so a
     * quick exit cannot let a pending show run afterwards.
     */
    private void updateTooltip(Point cursor) {
        boolean tooltipEnabled = canShowTooltip(cursor);

        if (tooltipEnabled) {
            // Cancel the hide timer but not the show timer
            presenter.backgroundRunner.cancel(hideTooltipTask);
            if (tooltipEnabled != tooltipShowing) {
                presenter.backgroundRunner.schedule(showTooltipTask, 500L, true);
            }
        } else {
            presenter.backgroundRunner.cancel(showTooltipTask);
            if (tooltipEnabled != tooltipShowing) {
                presenter.backgroundRunner.schedule(hideTooltipTask, 0L, true);
            }
        }
    }

    /**
     * Sets the value from the width at press plus the horizontal pointer movement, clamped to
     * 10–500. Starting at 120 and moving 150 left gives -30, clamped to 10. The result is stored
     * in viewerStatistics.delay, followed by a restart and relayout. Returns true whenever
     * resizing, so handleDrag stops even when the offset is 0.
     */
    private boolean handleResize() {
        if(resizing) {
            int offset = getPointerLocation().x - pressPoint.x;

            if(offset != 0) {
                int width = resizeStartWidth + offset;

                if(width < 10) {
                    width = 10;
                }
                if(width > 500) {
                    width = 500;
                }

                presenter.viewerStatistics.delay = width;

                presenter.viewerStatistics.restart();

                presenter.relayout();
            }
            return true;
        }
        return false;
    }

    private boolean resizing = false;

    /**
     * Called from updateHover only when no drag is active, so resizing stays fixed for the whole
     * drag that began on the handle.
     */
    private boolean updateResizeState() {
        boolean isOver = isOverResizeHandle();

        boolean changed = resizing != isOver;

        resizing = isOver;

        return changed;
    }

    /**
     * The pointer must be over the left or top-left component and at least 13 pixels left of the
     * horizontal resize position, and also past half of that position. With the handle at x 200,
     * any x from 187 up counts; there is no upper limit.
     */
    private boolean isOverResizeHandle() {
        if(!isPointerOver(leftComponent) && !isPointerOver(topLeftComponent)) {
            return false;
        }

        Point point = getMouseCanvasPoint(true);

        Point2D gap = presenter.locations.getPositionAt(0, 0, SequenceViewerLocations.CanvasPosition.HORIZONTAL_RESIZE, null);

        return point.x >= gap.getX() - 13.0 && point.x >= gap.getX() / 2.0;
    }

    public boolean isResizing() {
        return resizing;
    }

    /**
     * Static, so every handler and instance shares it. Handlers set it for the length of one event
     * and reset it in finally.
     */
    private static Point overridePointer = null;
    /**
     * Set to Integer.MIN_VALUE when a gap drag starts, so the first computed offset always differs
     * and shows feedback.
     */
    private int lastDragOffset;

    /**
     * Must run on the AWT thread. It returns a copy of the override point while an event is being
     * handled, else the live pointer, and (-1, -1) when pointer information is null or cannot be
     * read.
     */
    public static Point getPointerLocation() {
        Utils.assertAWTThread();
        if (overridePointer != null) {
            return new Point(overridePointer);
        }
        try {
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            if (pointerInfo == null) {
                return new Point(-1, -1);
            }
            return pointerInfo.getLocation();
        } catch (Exception e) {
            return new Point(-1, -1);
        }
    }

    /**
     * Converts the pointer to the component's own coordinates. If the component is not showing,
     * the screen point is returned unchanged and, unless in quiet mode, a stack trace is printed
     * and either a test assertion fails or a message dialog appears.
     */
    public static Point getMousePointIn(Component c) {
        Point pointerLocation = getPointerLocation();
        if (c.isShowing()) {
            pointerLocation.translate(-(int)c.getLocationOnScreen().getX(), -(int)c.getLocationOnScreen().getY());
        } else {
            if (!TestUtilities.isQuietMode()) {
                new RuntimeException().printStackTrace();
                if (TestGeneious.isRunningTest()){
                    assert false;
                } else {
                    Dialogs.showMessageDialog("Component isn't showing. This could happen in extremely rare cases. If you see this more than once, tell Sam and include the stack trace.");
                }
            }
        }
        return pointerLocation;
    }

    /**
     * Returns true iff the mouse is over the component.
     */
    public static boolean isPointerOver(Component c) {
        // Checks isShowing first, so getMousePointIn's not-showing report is never triggered from
        // here.
        if (!c.isShowing()) {
            return false;
        }
        final Point location = getMousePointIn(c);
        return c.contains(location);
    }

    /**
     * Maps a left-panel point into canvas coordinates, where the ruler occupies y from 0 up to the
     * ruler height; the top and canvas origins below add the name column width in the same way.
     */
    private Point leftComponentOrigin() {
        Point pointerLocation = getMousePointIn(leftComponent);
        pointerLocation.translate(0, presenter.layout.getRulerHeight());
        return pointerLocation;
    }

    private Point topComponentOrigin() {
        Point pointerLocation = getMousePointIn(topComponent);
        pointerLocation.translate(presenter.layout.getNameColumnWidth(), 0);
        return pointerLocation;
    }

    private Point canvasOrigin() {
        Point pointerLocation = getMousePointIn(canvas);
        pointerLocation.translate(presenter.layout.getNameColumnWidth(), presenter.layout.getRulerHeight());
        return pointerLocation;
    }

    /**
     * Returns the canvas's current mouse location.
     */
    public Point getMouseCanvasPoint(boolean horizontalOnly) {
        return getCanvasPoint(horizontalOnly, false);
    }

    /**
     * Returns the canvas's current mouse location.
     */
    public Point getCanvasPoint(boolean horizontalOnly, boolean top) {
        if (presenter.isDisposed() || !presenter.canvas.isShowing()) {
            return new Point(-1, -1);
        }

        Point point;
        if(isPointerOver(topLeftComponent)) {
            point = top ? getMousePointIn(topComponent) : getMousePointIn(topLeftComponent);
        } else if(isPointerOver(leftComponent)) {
            point = top ? canvasOrigin() : leftComponentOrigin();
        } else if(isPointerOver(topComponent)) {
            point = topComponentOrigin();
        } else {
            point = canvasOrigin();
        }

        if (horizontalOnly) {
            point = presenter.graphicsTransformer.toCanvasPoint(point);
        }

        return point;
    }

    /**
     * Row shift currently previewed by updateDragTarget; it is reversed before each new
     * computation and reset by pressRow.
     */
    private int scrollAmount = 0;
    /**
     * Last point handled during a row drag, so repeated drag events at the same point skip
     * recomputation.
     */
    private Point lastDragTargetPoint = null;

    /**
     * Moves the selected rows along with an annotation row drag.
     *
     * @param point The drag location
     * @param finish true when the drag is released
     */
    private void updateDragTarget(Point point, boolean finish) {
        // Each call first reverses the previous preview shift, then shifts a single selected
        // region by the rows between the press row and the pointer row, limited by constrainShift.
        // Press row 3 and pointer row 5 request +2. The shift is a preview while dragging and
        // committed when finish is true. Multi-region selections never shift.
        if (!finish && lastDragTargetPoint != null && lastDragTargetPoint.equals(point)) {
            return;
        }
        if (finish) {
            lastDragTargetPoint = null;
        } else {
            lastDragTargetPoint = point;
        }
        if (scrollAmount != 0) {
            // undo the previous preview shift
            presenter.editing.shiftSelection(-scrollAmount, false);
            presenter.repaintCanvas();
        }
        int row = presenter.painterState.rowLocator.rowAt(point, true);
        scrollAmount = 0;
        if (hoveredRow > -1 && row > -1) {
            int offset = row - hoveredRow;
            List regions = presenter.selectionManager.getRegions();
            if (regions.size() == 1) {
                Interval interval = ((SelectedRegion) regions.get(0)).getInterval();
                scrollAmount = presenter.constrainShift(interval.getMin(), interval.getMaxInclusive(), offset);
            }
        }
        if (scrollAmount != 0) {
            if (finish) {
                presenter.editing.shiftSelection(scrollAmount, true);
            } else {
                presenter.editing.shiftSelection(scrollAmount, false);
            }
            presenter.repaintCanvas();
        }
        int hoverRow = row;
        // While dragging, the hover highlight stays only on rows that are selected; on finish the
        // pointer row is used as is.
        if (!finish && !presenter.selectionManager.isSelectedAt(hoverRow)) {
            hoverRow = NONE;
        }
        if (lastHoverRow != hoverRow) {
            lastHoverRow = hoverRow;
            presenter.repaintCanvas();
        }
    }

    /**
     * Top-component and canvas presses use top-mode coordinates in getCanvasPoint.
     */
    private boolean isPressOnTopOrCanvas() {
        return pressedComponent == topComponent || pressedComponent == canvas;
    }

    /**
     * Called whenever the user drags the mouse on the canvas.
     */
    private void handleDrag(boolean shiftPressed) {
        // Runs for real drags and again for auto-scroll repeats. After the early exits, a
        // name-column edit, a pan, a resize, an annotation drag, a gap drag, a row drag and a
        // residue selection are tried in that order. Only the last four reach the auto-scroll
        // check at the end.
        if (presenter.sequenceLoader.isBlocked("mouseDragging")) {
            return;
        }
        presenter.repaintAll();

        Utils.assertAWTThread();
        if(pendingClick != null) {
            presenter.repaintCanvasNoBuffer();
        }
        if (!canvas.isShowing()) {
            return;
        }
        if(pressLocation == null) {
        	return;
        }
        Point point = getCanvasPoint(true, isPressOnTopOrCanvas());
        Point pointUnscaled = getCanvasPoint(false, isPressOnTopOrCanvas());

        // Selectable only when both the press location and the current location are selectable.
        overSelectableItem = presenter.selectionManager.isOverSelectable(presenter.locations.getLocation(point, false, true)) &&
        		presenter.selectionManager.isOverSelectable(pressLocation);

        if(draggedLocation != null) {
            presenter.painterState.annotationInteraction.continueEdit(draggedLocation, pointUnscaled, getPointerLocation());
            presenter.repaintCanvas();

            return;
        }

        // pass stuff along to the event window, still dragging, mouse down event
        if (activeEventTarget != null) {
            final AnnotationGraph annotRow = activeEventTarget.getRow();
            if (annotRow != null) {
                MouseEvent eventAtOrigin = activeEventTarget.translateTo(point);
                annotRow.getHandler().mouseDragged(eventAtOrigin);
                if (eventAtOrigin.isConsumed()) {
                    presenter.repaintCanvas();
                }
            }
        }

        if (!dragging) {
            return;
        }

        // Scrolls opposite to pointer movement since the last step; moving 30 pixels right scrolls
        // x by -30, or by -150 with shift held. The anchor and rectangle advance each step, so
        // movement is counted incrementally.
        if (dragAnchor != null) { // Scroll instead of selecting
            Point pointerLocation = getPointerLocation();
            int offsetX = (int)(pointerLocation.getX() - dragAnchor.getX());
            int offsetY = (int)(pointerLocation.getY() - dragAnchor.getY());

            if (shiftPressed) {
                offsetX *= 5;
                offsetY *= 5;
            }
            Rectangle scrollPos = new Rectangle(dragVisibleRect);

            scrollPos.setLocation(wrapScrollX(scrollPos.x - offsetX), scrollPos.y - offsetY);
            presenter.canvas.scrollRectToVisible(scrollPos);
            dragVisibleRect = scrollPos;
            dragAnchor = pointerLocation;
            return;
        }

        if(handleResize()) {
            return;
        }

        presenter.selectionManager.updateHover(presenter.mouseController.getMouseCanvasPoint(false));

        if(pendingEdit != null) {
            pendingEdit.update();
        } else if (gapDragPending) {
            // The preview is rebuilt only when the clamped offset changes: the old preview is
            // cleared and the new offset shown.
            int offset = columnOffset(point);
            if (lastDragOffset != offset) {
                lastDragOffset = offset;
                clearDragFeedback();
                if(offset != 0) {
                    gapMoved = true;
                }
                showDragFeedback(offset);
            }
        } else if (hoveredRow >= -1) {
            // dragging an annotation
            updateDragTarget(point, false);
        } else if (lastRow >= -1) {
            if (updateDragRow(point)) {
                presenter.repaintCanvas();
            }
        } else {
            // Drag points become the second selection point once the pointer is more than 5 raw
            // pixels from the press. Beyond 10 pixels the selection manager starts its own drag,
            // after which select is no longer called from here.
            dragPoint = point;
            dragPointUnscaled = pointUnscaled;
            // set the drag point
            if (dragStartPoint == null && (Math.abs(dragPointUnscaled.getX() - pressPointUnscaled.getX()) > 5 ||
                    Math.abs(dragPointUnscaled.getY() - pressPointUnscaled.getY()) > 5)) {
                dragStartPoint = dragPoint;
                dragSecondPoint = dragPointUnscaled;

            }

            if (Math.abs(dragPointUnscaled.getX() - pressPointUnscaled.getX()) > 10
                    || Math.abs(dragPointUnscaled.getY() - pressPointUnscaled.getY()) > 10) {
                presenter.selectionManager.startDrag();
            }

            if (!presenter.selectionManager.hasPendingDrag()) {
                presenter.selectionManager.select(pressPointUnscaled, dragSecondPoint, dragPointUnscaled,
                        false, shiftPressed, false, false, false);
            }
        }

        // Auto-scroll uses the canvas viewport unless the press was on the top or top-left
        // component with the pointer above the canvas's parent, and any downward movement since
        // the press also selects the canvas.
        Point pointer = getPointerLocation();
        boolean isDraggingDown = (pressedComponent != topComponent && pressedComponent != topLeftComponent)
                || pointer.getY() >= canvas.getParent().getLocationOnScreen().getY();
        double yDiff = pointer.getY() - pressPoint.getY();
        if (yDiff > 0) {
            isDraggingDown = true;
        }
        Point origin;
        Rectangle viewPort;
        if (isDraggingDown) {
            origin = canvasOrigin();
            viewPort = canvas.getVisibleRect();
            viewPort.translate(presenter.layout.getNameColumnWidth(), presenter.layout.getRulerHeight());
        } else {
            origin = topComponentOrigin();
            viewPort = topComponent.getVisibleRect();
            viewPort.translate(presenter.layout.getNameColumnWidth(), 0);
        }
        int pos1x = (int)origin.getX();
        int pos1y = (int)origin.getY();
        // Shrink the viewport to create margins for the auto scrolling
        final int autoScrollBoundary = 20;
        // The viewport shrinks by 20 pixels on each side, so an 800×600 view leaves a 760×560
        // inner area; a pointer outside it triggers auto-scroll.
        viewPort.setBounds((int)viewPort.getX()  + autoScrollBoundary,
                (int)viewPort.getY() + autoScrollBoundary,
                Math.max(0, (int)viewPort.getWidth() - autoScrollBoundary * 2),
                Math.max(0, (int)viewPort.getHeight() - autoScrollBoundary * 2));
        if (!viewPort.contains(origin)) {
            autoScrollToward(shiftPressed, yDiff, viewPort, pos1x, pos1y);
        }
    }

    /**
     * @param viewPort Slightly smaller container
     * @param pos1x The current location on the canvas.
     * @param pos1y The current location on the canvas.
     */
    private void autoScrollToward(boolean fastScroll, double yDiff, Rectangle viewPort, int pos1x, int pos1y) {
        // Speed grows with the distance beyond the inner viewport: the distance is divided by 10
        // and, above 5, multiplied by itself minus 4. A 40-pixel overshoot scrolls 4 pixels; a
        // 250-pixel overshoot gives 25 × 21 = 525. Row drags get no horizontal scroll, and
        // vertical scrolling against the drag's direction is dropped.
        if (presenter.hasParentManager()) {
            return;
        }
        int relSpeed = 10;
        int speedMultiplier = 1;
        int xDiff = 0;
        int yDiff1 = 0;
        if (pos1x > viewPort.getX() + viewPort.getWidth()) {
            xDiff = pos1x - ((int)viewPort.getX() + (int)viewPort.getWidth());
        } else if (pos1x < viewPort.getX()) {
            xDiff = pos1x - (int) viewPort.getX();
        }
        if (pos1y > viewPort.getY() + viewPort.getHeight()) {
            yDiff1 = pos1y - ((int)viewPort.getY() + (int)viewPort.getHeight());
        } else if (pos1y < viewPort.getY()) {
            yDiff1 = pos1y - (int)viewPort.getY();
        }
        xDiff /= relSpeed;
        yDiff1 /= relSpeed;
        if (Math.abs(xDiff) > 5) {
            xDiff = xDiff * (Math.abs(xDiff) - 4);
        }
        if (Math.abs(yDiff1) > 5) {
            yDiff1 = yDiff1 * (Math.abs(yDiff1) - 4);
        }
        if (hoveredRow != NONE) {
            xDiff = 0; // Don't move horizontally for annotation drags
        }
        if (yDiff < 0 && yDiff1 > 0) {
            yDiff1 = 0;
        }
        if (yDiff > 0 && yDiff1 < 0) {
            yDiff1 = 0;
        }

        // Scroll bars move only when no row press is active, but the repeat below is scheduled
        // either way.
        if (lastRow == NONE) {
            JScrollBar hBar = canvas.scroll.getHorizontalScrollBar();
            JScrollBar vBar = canvas.scroll.getVerticalScrollBar();
            hBar.setValue(hBar.getValue() + xDiff * speedMultiplier);
            vBar.setValue(vBar.getValue() + yDiff1 * speedMultiplier);
        }

        // Repeats handleDrag after 100 ms so scrolling continues while the pointer rests outside;
        // the task carries the shift state as its fast flag.
        Runnable task = fastScroll ? autoScrollForward : autoScrollBackward;
        presenter.backgroundRunner.schedule(task, 100L, true);
    }

    private Runnable autoScrollForward = new Runnable() {
        @Override
        public void run() {
            handleDrag(true);
        }
    };
    private Runnable autoScrollBackward = new Runnable() {
        @Override
        public void run() {
            handleDrag(false);
        }
    };

    /**
     * This is the drag code for gaps.
     *
     * @param point The location
     * @return the current drag offset whose sign represents the drag direction
     */
    private int columnOffset(Point point) {
        // Returns 0 when the pointer leaves the visible canvas band vertically, or leaves the
        // ruler band when the press was on the top component. Otherwise it is the clamped column
        // difference from the drag start: start 40 and pointer 55 give 15, or 10 if dragMaxOffset
        // is 10.
        int from = presenter.locations.getLocationAt(point, false, true, true).residueNumber;
        double y = point.getY();
        Rectangle visibleRect = canvas.getVisibleRect();

        if(pressedComponent != topComponent) {
            double newY = y - presenter.layout.getRulerHeight();
            if(newY < visibleRect.getY() || newY > visibleRect.getY() + visibleRect.getHeight()) {
                return 0;
            }
        } else if(y < 0 || y > presenter.layout.getRulerHeight()) {
            return 0;
        }

        int offset = from - dragStartColumn;

        if (offset < dragMinOffset) {
            offset = dragMinOffset;
        }
        if (offset > dragMaxOffset) {
            offset = dragMaxOffset;
        }

        return offset;
    }

    /** The gap edit previewed while dragging. */
    private EditingAction activeGapEdit = null;

    /**
     * Creates a preview gap edit for a nonzero offset and describes it in the status bar. For an
     * offset of -5 with a limit of 3 the message is "dragged left 5 by moving 3 gaps then pushing
     * everything along by 2". A limit equal to the offset gives only "by moving gaps" or "by
     * moving a gap".
     */
    private void showDragFeedback(int offset) {
        if (offset == 0) {
            return;
        }
        // At most one preview may exist; callers run clearDragFeedback before each new preview.
        assert activeGapEdit == null;
        activeGapEdit = presenter.editing.createGapEdit(offset, false);
        String msg = offset > 0 ? "dragged right " + offset : "dragged left " + -offset;
        if (activeGapEdit instanceof MoveResidues) {
            int limit = ((MoveResidues)activeGapEdit).getLimit();
            if (offset < 0) {
                offset = -offset;
            }
            if (limit > 0 && limit != offset) {
                msg += " by moving " + limit + " gap" + (limit == 1 ? "" : "s") +
                        " then pushing everything along by " + (offset - limit);
            } else if (limit == 0) {
                msg += " by pushing everything along";
            } else if (limit == 1) {
                msg += " by moving a gap";
            } else {
                msg += " by moving gaps";
            }
        }
        presenter.selectionManager.setStatusMessage(msg);
    }

    private void clearDragFeedback() {
        // Passes the preview edit back to editing.apply with all three flags false, drops it, and
        // clears the status message.
        if (activeGapEdit != null) {
            presenter.editing.apply(activeGapEdit, false, false, false);
            activeGapEdit = null;
        }
        presenter.selectionManager.setStatusMessage((String) null);
    }

    public boolean isMouseInside() {
        return mouseInsideCount > 0;
    }

    private Location getLocationAtPointer() {
        return presenter.locations.getLocationAt(getMouseCanvasPoint(true), false, true, true);
    }

    /**
     * A gap drag needs the pointer on a selected residue of a real sequence, an editable document
     * and no region on row -1. Every selected region must also share the overall selection
     * interval, so all rows move together.
     */
    public boolean canDragSelection() {
        Location location = getLocationAtPointer();
        if (location.sequenceNumber < 0 ||
                !presenter.selectionManager.containsResidue(location.sequenceNumber, location.residueNumber) ||
                !presenter.editing.canEdit() ||
                presenter.selectionManager.hasRegionAtRow(-1)) {
            return false;
        }
        Interval interval = presenter.selectionManager.getSelectionInterval();
        for (SelectedRegion r : presenter.selectionManager.getRegions()) {
            if (!r.getResidues().equals(interval)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Forgets the annotation remembered for double-click editing.
     */
    public void clearPendingAnnotation() {
        pendingAnnotation = null;
    }

    /**
     * Value computed by the last move or drag; see overSelectableItem.
     */
    public boolean isHoveringSelectable() {
        return overSelectableItem;
    }
}
