/*
 * Turns AWT mouse, motion and wheel events on the viewer's canvas components into selection
 * changes, zooming, drag-scrolling, column resizing, gap drags and annotation drags. The
 * constructor attaches one CanvasMouseListener to each canvas component. Each listener callback
 * stores the event's screen point in the static currentMouseLocation, delegates to a handleX
 * method, and clears the point afterwards, so getMouseLocation and getPoint report the event
 * position during a callback and the live pointer at other times. A press sets fields that choose
 * the gesture mode: scroll, zoom, annotation drag, column resize, label press, header column,
 * annotation row, gap drag or plain selection. updateDrag and handleRelease branch on those same
 * fields, so they depend on the press having run first. Mouse moves refresh the hover state
 * (annotation row, header column, graph holder, resize cursor), which painting code reads through
 * the getters.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ApplicationStatus;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.EditingHistoryFormatter;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerLayoutOptions;
import com.nordedex.plugins.sequenceviewer.editing.GapMoveEdit;
import com.nordedex.plugins.sequenceviewer.editing.PairedAnnotationEdit;
import com.nordedex.plugins.sequenceviewer.editing.EditOperation;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.EventThreadCheck;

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

import unnamed.AppLogger;

/** Handles the mouse events of the sequence viewer's canvas components. */
public final class SequenceViewerMouseHandler {
    /**
     * Shared viewer state; every collaborator (layout, selection, editor, zoom, scheduler) is
     * reached through this object rather than held directly.
     */
    private SequenceViewerContext context;

    /**
     * Its visible rectangle, scroll pane and screen position drive drag-scrolling, auto-scrolling
     * and the canvas-relative points built in getPoint.
     */
    private SequenceCanvas sequenceCanvas;

    /**
     * Column under the pointer when a gap drag starts; getGapDragOffset measures the drag as the
     * current column minus this one.
     */
    private int dragStartColumn;
    /**
     * Clamp bounds for the gap-drag offset. Example with 100 columns and a selected interval of
     * 20..29: maxDragColumn = 100 - 20 = 80 and minDragColumn = -1 - 29 = -30. With overlapping
     * intervals of length 10 they narrow to 70 and -20.
     */
    private int minDragColumn;
    private int maxDragColumn;
    /**
     * The "nothing here" sentinel for rows and columns. Checks written as ">= -1" accept -1 as a
     * real hit and reject this value, and "< -1" detects it.
     */
    public static final int NO_ANNOTATION_UNDER_CURSOR = -2;       // != -1, but is < -1
    /**
     * Column from the layout at the last press; it stays -1 until the first press.
     */
    private int pressedColumn = -1;
    /**
     * The index of the annotation row under the mouse when it was pressed.
     */
    private int pressedAnnotation = NO_ANNOTATION_UNDER_CURSOR;
    /**
     * The column pressed in the top area.
     * NO_ANNOTATION_UNDER_CURSOR if none.
     */
    private int pressedTopColumn = NO_ANNOTATION_UNDER_CURSOR;
    /**
     * <code>true</code> if the mouse was pressed on an annotation that was already selected, otherwise <code>false</code>.
     */
    private boolean pressedSelectedAnnotation = false;
    /**
     * The left, top and top-left panels beside the canvas. getPoint uses them to pick which
     * coordinate translation to apply, and the column-resize test checks them.
     */
    private JComponent leftComponent;
    private JComponent topComponent;
    private JComponent topLeftComponent;
    /**
     * The position where the mouse button was pressed.
     */
    private Point pressPoint;
    /** The column width, in pixels, when the drag started. */
    private int initialColumnWidth;
    /** True if the location under the mouse is selected. */
    private boolean overSelection;

    /** The component where the mouse was pressed. */
    private JComponent pressedComponent;

    /** Not null while the view is being drag-scrolled. */
    private Point scrollStartPoint;

    /** Not null while the view is being drag-scrolled. */
    private Rectangle scrollStartRect;

    private static final int EDGE_MARGIN = 10;

    /**
     * Incremented on mouseEntered and decremented on mouseExited of any canvas component, so a
     * value above zero means the pointer is over at least one of them.
     */
    private int mouseInsideCount = 0;  // how many canvas components are under the mouse cursor
    /**
     * Unit step used for the enter/exit counter, for neighbour-row checks, and to pad zoom ranges
     * by one column on each side.
     */
    private static final int STEP = 1;

    /** Non-null if an annotation bar is being dragged. */
    private AnnotationDrag annotationDrag;

    /**
     * Set on the release of an annotation drag that never moved, and only when the popup editor is
     * available; a following release with click count 2 opens the popup for it.
     */
    private EditableAnnotation lastClickedAnnotation;

    /** Event that was pressed on a graph or feature track, or null. */
    private CanvasMouseEvent hoverAnnotationEvent;

    /** Set while a press in the left area is being handled. */
    private SequenceLayout.Location leftPanelPressLocation;
    /**
     * Cleared after a release that completes normally; updateDrag does nothing while it is null,
     * so drags without a recorded press are ignored.
     */
    private SequenceLayout.Location pressLocation; // last mouse pressed result

    /**
     * Kept so that reset can replay a lost release on every listener.
     */
    private List<CanvasMouseListener> canvasListeners = new ArrayList<CanvasMouseListener>();

    /**
     * Cached left-panel highlight state, so a move repaints only when the highlight flips.
     */
    private boolean headerHighlighted = false;

    /**
     * Resolves the side components once from the canvas panel and registers one listener per
     * canvas component for clicks, motion and wheel events.
     */
    public SequenceViewerMouseHandler(final SequenceViewerContext context) {
        this.context = context;
        sequenceCanvas = context.canvas;

        leftComponent = context.canvasPanel.getLeftComponent();
        topComponent = context.canvasPanel.getTopComponent();
        topLeftComponent = context.canvasPanel.getTopLeftComponent();

        for(JComponent component : context.canvasPanel.getCanvasComponents()) {
            CanvasMouseListener listener = new CanvasMouseListener(component);
            component.addMouseListener(listener);
            component.addMouseMotionListener(listener);
            component.addMouseWheelListener(listener);
            canvasListeners.add(listener);
        }
    }

    /**
     * Cursor supplied by the graph or feature-track holder under the pointer; returning null tells
     * the caller to keep its default cursor.
     */
    public Cursor getCursor2() {
        if(mouseOverAnnotationHolder != null)
            return mouseOverAnnotationHolder.getInteraction().getCursor();
        return null;    // return null to use default
    }

    /**
     * Description text from the hovered holder's interaction, or null when no holder is under the
     * pointer.
     */
    public String getDescription2() {
        if(mouseOverAnnotationHolder != null) {
            return mouseOverAnnotationHolder.getInteraction().getDescription();
        }
        return null;
    }

    public GraphType getHoveredHolder() {
        return mouseOverAnnotationHolder;
    }

    /**
     * Hit test result at the mouse press point: either a location, or an index with a start and end index.
     */
    public static class HitResult {
        // Valid if location == null
        private int index;
        /**
         * Column or residue bounds of the hit. The release handler widens them by STEP on each
         * side before zooming.
         */
        private int startIndex;
        private int endIndex;
        /**
         * True for a range dragged across columns, false for a range taken from a pressed
         * annotation.
         */
        private boolean canvasEvent;
        // Valid if location != null
        private SequenceLayout.Location location = null;

        /**
         * Index-based result; location stays null, which is what the index getters assert.
         */
        public HitResult(int index, int startIndex, int endIndex, boolean canvasEvent) {
            this.index = index;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.canvasEvent = canvasEvent;
        }

        /**
         * Location-based result, used for a plain click that zooms by a fixed factor around this
         * location.
         */
        public HitResult(SequenceLayout.Location location) {
            this.location = location;
            assert location != null;
        }

        public boolean isCanvasEvent() {
            return canvasEvent;
        }

        public int getIndex() {
            // The index getters are meaningful only for index-based results, hence the assertions.
            assert location == null;
            return index;
        }

        public int getStartIndex() {
            assert location == null;
            return startIndex;
        }

        public int getEndIndex() {
            assert location == null;
            return endIndex;
        }
    }

    /** Conducts a hit test at the current mouse pressed point and returns null if nothing was pressed.
     * @see #selectionStartPoint(boolean) */
    public HitResult hitTest(boolean altDownResultOnly) {
        // zoomStartLocation is set only by an alt or alt-shift press, so without one there is
        // nothing to zoom to.
        if(zoomStartLocation == null)
            return null;

        // try vertical selection hit test
        if(zoomStartLocation.annotationReference != null) {
            // A press on an annotation tries to zoom so its span plus padding fills the view. The
            // column count is maxIndex - minIndex + 3; for example, min 10 and max 19 gives 19 + 2
            // - 9 = 12 columns.
            EditableAnnotation annotation = context.annotationModel.getAnnotation(zoomStartLocation.annotationReference);
            int minIndex = annotation.getMinIndex();
            int maxIndex = annotation.getMaxIndex();
            double zoomLevel = context.zoom.getZoomForColumns(maxIndex + (STEP+1) - (minIndex - (STEP)));
            // This counts as a hit only if the zoom actually changes and moves the right way:
            // alt-shift (zoom out) needs a target at or below the current level, and plain alt
            // needs one at or above it.
            boolean zoomChanges = !MachineAccuracy.same(zoomLevel, context.getZoomLevel());
            if(altDownResultOnly)
                zoomChanges &= zoomLevel <= context.getZoomLevel();
            else
                zoomChanges &= zoomLevel >= context.getZoomLevel();
            if(zoomChanges) {
                return new HitResult(zoomStartLocation.sequenceIndex, minIndex, maxIndex, false);
            }
        }

        // try horizontal selection hit test
        SequenceLayout.Location location = context.layout.locate(selectionStartPoint(true), false, true);
        // A pointer that moved less than 10 screen pixels from the press, or stayed in the pressed
        // column, counts as a click, so the location result leads to a factor-two zoom at release.
        if(getMouseLocation().distance(pressPoint) < 10 || location.column == zoomStartLocation.column)
            return new HitResult(zoomStartLocation);

        // Otherwise the range is ordered whichever way the drag went; for example, pressing at
        // column 40 and releasing at 25 gives 25..40.
        int min = Math.min(zoomStartLocation.column, location.column);
        int max = Math.max(zoomStartLocation.column, location.column);
        return new HitResult(zoomStartLocation.sequenceIndex, min, max, true);
    }

    /**
     * The press not yet matched by a release. mousePressed sets it and mouseReleased clears it; a
     * non-null value seen on a later move means the release was lost, and replayPendingRelease
     * synthesizes one.
     */
    private MouseEvent pendingPressEvent = null;
    /**
     * Greater than zero only while wheelEventReplayer is re-dispatching queued wheel events, which
     * isProcessingWheelEvents reports.
     */
    private int nestedWheelDepth = 0;
    public boolean isProcessingWheelEvents() {
        return nestedWheelDepth > 0;
    }

    /**
     * One listener per canvas component; its component field records which component received the
     * press, which isPressedInTopOrCanvas later reads through pressedComponent.
     */
    private class CanvasMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {
        private JComponent component;

        public CanvasMouseListener(final JComponent component) {
            this.component = component;
        }

        /**
         * Ignores the event's own coordinates and returns the magnet-adjusted pointer in layout
         * coordinates. During a callback that is the event's point, through currentMouseLocation.
         */
        private Point getPointFromEvent(MouseEvent event) {
            return selectionStartPoint(true);
        }

        public void mouseClicked(MouseEvent event) {
            // The event's screen point is published for the duration of the click so every point
            // lookup inside handleClick agrees with this event.
            currentMouseLocation = toScreenPoint(event);
            try {
                handleClick(event);
            } finally {
                currentMouseLocation = null;
            }
        }

        public void handleClick(MouseEvent event) {
            // Clicks are skipped while a press on a row label is still being handled by the label
            // handler.
            if(leftPanelPressLocation != null)
                return;

            context.interruptPendingWork();
            context.updateCursor();
            CanvasMouseEvent canvasEvent = createCanvasEvent(event);
            context.graphInteractions.mouseClicked(canvasEvent);
        }

        public void mousePressed(MouseEvent event) {
            // mouseMoved runs first to replay any release lost from an earlier press and to
            // refresh hover state for handlePress. It must precede setting pendingPressEvent, or
            // it would replay this press as a release.
            mouseMoved(event);  // update mouse down at selection point, annotations, mouse over annotation, etc
            pendingPressEvent = event;

            currentMouseLocation = toScreenPoint(event);
            try {
                handlePress(event);
            } finally {
                currentMouseLocation = null;
            }
        }

        public void handlePress(MouseEvent event) {
            // The interaction monitor is told before the guard check, so blocked presses are still
            // recorded.
            context.interactionMonitor.mousePressed();
            if(context.eventGuard.isBlocked("mousePressed"))
                return;

            // These are captured only to enrich the exception message if selectionChanged fails
            // further down.
            EditableAnnotation previousMouseOverAnnotation = context.selection.getMouseOverAnnotation();
            boolean wasMouseDown = mouseDownInCanvas;

            context.interruptPendingWork();
            // Clears drag-scroll state left from the previous gesture so updateDrag does not
            // scroll from a stale start point.
            scrollStartPoint = null;

            context.focusHandler.requestFocus();

            CanvasMouseEvent canvasEvent = createCanvasEvent(event);
            // Graph interactions get the press first. A press on a track is remembered so later
            // drags and the release can be forwarded to the same holder. A consumed press ends
            // handling after a repaint.
            context.graphInteractions.mousePressed(canvasEvent);
            if(canvasEvent.location.trackIndex >= 0) {
                hoverAnnotationEvent = canvasEvent;
            }
            if(event.isConsumed()) {
                context.repaintCanvas();
                return;
            }

            // Stored in screen coordinates. It is the reference for the column-resize delta, the
            // short-click distance, the drag direction used for auto-scroll, and the zoom-click
            // distance.
            pressPoint = getMouseLocation();
            pressedComponent = component;
            context.tooltip.hide();

            // Ensure cursor location is current
            context.updateCursor();

            pressLocation = context.layout.locate(getPointFromEvent(event), false, true);
            pressedColumn = pressLocation.column;

            // Zoom state is reset on every press; only the alt branches below set it again.
            zoomStartLocation = null;
            zoomPressed = false;

            // drag-scroll
            if(isSelectButton(event) && InputModifiers.isScrollDrag(event)) {
                mouseDownInCanvas = true;
                scrollStartPoint = getMouseLocation();
                scrollStartRect = context.canvas.getVisibleRect();
                return;
            }

            // An alt or alt-shift press only records where zooming started. mouseDownInCanvas is
            // not set, and hitTest decides the zoom at release.
            if(isSelectButton(event) && (isAltDown(event) || isAltShiftDown(event))) {
                zoomPressed = true;
                zoomStartLocation = context.layout.locate(getPointFromEvent(event), false, true);
                return;
            }

            // Any drag left from an earlier gesture is cancelled before a new one may be created.
            clearAnnotationDrag();

            // Only a single click with the select button and without the add-to-selection modifier
            // can start an annotation drag, and AnnotationDrag.create may still return null.
            annotationDrag = event.getClickCount() == 1 && isSelectButton(event) && !isControlDown(event) ?
                    AnnotationDrag.create(context) : null;


            // Indicates whether the shift key is down without the add-to-selection key:
            boolean shiftPressed = isShiftDown(event) && !isControlDown(event);

            SequenceViewerSelectionState state = context.selection.getState();
            // The hovered annotation is refreshed only for plain presses that start no drag. If
            // the add-to-selection modifier is held over an annotation, the editor opens and
            // handling ends.
            if(!shiftPressed && annotationDrag == null) {
                context.selection.updateMouseOverAnnotation(isControlDown(event) || isSelectButton(event), isControlDown(event));
                if(context.selection.getMouseOverAnnotation() != null && isControlDown(event)) {
                    context.editor.editMouseOverAnnotation();
                    context.repaintCanvas();
                    return;
                }
            }

            // For a popup trigger or a non-select button, the annotation row under the pointer is
            // selected first if it is not already, so the popup acts on that row.
            if(event.isPopupTrigger() || !isSelectButton(event)) {
                int annotation = context.annotationTrack.hitTester.annotationRowAt(getPointFromEvent(event), false);
                if(annotation >= 0 && !context.selection.isAnnotationSelected(annotation)) {
                    if(context.selection.selectAnnotation(annotation))
                        context.repaintCanvas();
                }
            }

            // The popup index comes from indexAt and the position is the pointer relative to the
            // canvas. Other non-select buttons stop here.
            if(event.isPopupTrigger()) {
                hoverAnnotationEvent = null;
                int index = indexAt(getPointFromEvent(event));
                context.popupMenu.show(SequenceViewerMouseHandler.getMouseLocationIn(sequenceCanvas), index);
                return;
            } else if(!isSelectButton(event)) {
                return;
            }

            // Only select-button presses reach here and mark the mouse as down in the canvas.
            mouseDownInCanvas = true;
            // columnResizing is set by hovering over the resize area (updateColumnResizing), so a
            // press there starts a resize. The current width becomes the base for the drag delta,
            // and any annotation drag is dropped.
            if(columnResizing) {
                initialColumnWidth = context.columnLayout.getColumnWidth();
                annotationDrag = null;
                return;
            } else if(annotationDrag != null) {
                return;
            }
            // Reverts any gap-drag preview still applied from an interrupted earlier drag.
            if(gapDragging) {
                gapDragging = false;    // just in case
                clearGapDragEdit();
            }
            // Presses on a row label are handed to the label handler. Keeping
            // leftPanelPressLocation routes the following drag and release there as well.
            if(isInLeftArea(getPointFromEvent(event)) && pressLocation.labelIndex >= 0) {
                leftPanelPressLocation = pressLocation;
                context.annotationTrack.labelHandler.mousePressed(canvasEvent.getMouseEvent(), pressLocation);
                context.repaintCanvas();
                return;
            }
            // Selection anchors are kept both magnet-adjusted and raw. Start and end begin equal;
            // the second point stays null until the drag passes 5 pixels.
            selectStart = selectionStartPoint(true);
            selectStartInScreenCoordinates = selectionStartPoint(false);
            selectionSecondPoint = null;
            selectionSecondPointInScreenCoordinates = null;
            selectEnd = selectionStartPoint(true);
            selectEndInScreenCoordinates = selectionStartPoint(false);

            // Records the header column under the press; if none, pressedTopColumn becomes the -2
            // sentinel.
            if(updatePressedColumn(selectStart))
                context.repaintCanvas();

            // A click count above one lets pressAnnotation treat the press as a multi-click on the
            // header.
            if(pressAnnotation(selectStart, shiftPressed, isControlDown(event), event.getClickCount() > 1))
                context.repaintCanvas();

            // The row header gets the press next; if it reports handling it, nothing else happens.
            if(context.rowHeader.mousePressed(selectStart)) {
                context.repaintCanvas();
                return;
            } else if(pressedAnnotation < -1 && pressedTopColumn < -1) {
                if(canDragSelection()) {
                    SequenceLayout.Location location = getDragStartLocation();
                    gapDragging = true;
                    // Integer.MIN_VALUE guarantees that the first drag step sees a changed offset
                    // and builds a preview edit.
                    lastGapDragOffset = Integer.MIN_VALUE;
                    gapEditOccurred = false;
                    dragStartColumn = location.column;
                    Interval interval = context.selection.getSelectedInterval();
                    maxDragColumn = context.columnCount - interval.getMin(); // The amount the selection can be dragged right
                    minDragColumn = -1-interval.getMaxInclusive();// The amount the selection can be dragged left
                    // With overlapping intervals the selection's length is taken off both bounds,
                    // so the drag range shrinks on each side.
                    if(context.selection.hasOverlappingIntervals()) {
                        minDragColumn += interval.getLength();
                        maxDragColumn -= interval.getLength();
                    }
                } else {
                    boolean addToSelectionPressed = isControlDown(event);
                    SequenceViewerSelectionState state1 = context.selection.getState();

                    // The first selectionChanged call starts a selection, so "completing drag" is
                    // false. It passes no second point yet.
                    try {
                        context.selection.selectionChanged(selectStartInScreenCoordinates,
                                selectionSecondPointInScreenCoordinates,
                                selectEndInScreenCoordinates,
                                false,
                                shiftPressed,
                                false,
                                true,
                                addToSelectionPressed);
                    } catch(IllegalStateException e) {
                        // Re-thrown with the modifier and selection state captured before and
                        // after the mouse-over update, keeping the original as cause.
                        throw new IllegalStateException("selectionChanged failed with isVerticallyCompresingContig=" + context.metrics.isVerticallyCompressingContig() + " and selectStartInScreenCoordinates=" + selectStartInScreenCoordinates + " selectionSecondPointInScreenCoordinates=" + selectionSecondPointInScreenCoordinates + " selectEndInScreenCoordinates=" + selectEndInScreenCoordinates + "shiftPressed=" + shiftPressed + " originallyDragging=" + wasMouseDown + " mouseOverAnnotation1=" + (previousMouseOverAnnotation != null ? previousMouseOverAnnotation.getDebugName() : "null") + " mouseOverAnnotation2=" + (context.selection.getMouseOverAnnotation() != null ? context.selection.getMouseOverAnnotation().getDebugName() : "null") + " addToSelectionPressed=" + addToSelectionPressed + " oldState1=" + state + " oldState2=" + state1 + " oldMessage=" + e.getMessage() + context.getDebugInfo(), e);
                    }
                }
                return;
            }
        }

        /**
         * In the left area this returns the annotation row, or, when no row is there, the header
         * column; elsewhere it returns the sequence index from the layout.
         */
        private int indexAt(Point point) {
            if(isInLeftArea(point)) {
                int index = context.annotationTrack.hitTester.annotationRowAt(point, false);
                if(index == NO_ANNOTATION_UNDER_CURSOR)
                    index = context.annotationTrack.hitTester.columnAt(point);
                return index;
            }
            return context.layout.locate(point, false, false).sequenceIndex;
        }

        private boolean isInLeftArea(Point point) {
            // Points are in layout coordinates that include the left offset, so anything left of
            // it lies in the label area.
            return point.getX() < context.metrics.getLeftOffset();
        }

        public CanvasMouseEvent createCanvasEvent(MouseEvent event) {
            return new CanvasMouseEvent(event, context, getPointFromEvent(event), component);
        }

        public void mouseReleased(MouseEvent event) {
            // A release with no pending press is dropped. This is expected after
            // replayPendingRelease has already synthesized the release.
            if(pendingPressEvent == null) {
                AppLogger.warning("Got a mouseReleased event without a mouseDown event. This could be because we generated a fake mouse release event already and the real release event came in out of order. This real release event is going to be ignored");
                return; // Ignore duplicate
            }
            // Cleared before handling so a move triggered inside handling does not replay this
            // press again.
            pendingPressEvent = null; // Clear the mouse press

            currentMouseLocation = toScreenPoint(event);
            try {
                handleRelease(event);
                // Inside try rather than finally, so pressLocation survives only if handleRelease
                // throws.
                pressLocation = null;
            } finally {
                currentMouseLocation = null;
            }
        }

        /**
         * Synthesizes a release and a click from the stored press's source, id, time, modifiers,
         * position, click count and button. The passed event only appears in the log message, and
         * reset passes null.
         */
        public void replayPendingRelease(final MouseEvent event) {
            if(pendingPressEvent != null) {
                AppLogger.warning("Java bug didn't generate mouse release and click events. Generating fake mouse release and click events for " + event + " / " + pendingPressEvent);
                MouseEvent pressEvent = pendingPressEvent;

                final MouseEvent newEvent = new MouseEvent((Component)pressEvent.getSource(), pressEvent.getID(), pressEvent.getWhen(), pressEvent.getModifiers(), pressEvent.getX(), pressEvent.getY(), pressEvent.getClickCount(), false, pressEvent.getButton());

                // Release goes before click, matching AWT's order. mouseReleased clears
                // pendingPressEvent, so the replay happens at most once per press.
                mouseReleased(newEvent);
                mouseClicked(newEvent);
            }
        }

        public void handleRelease(MouseEvent event) {
            if(context.eventGuard.isBlocked("mouseReleased"))
                return;

            context.interruptPendingWork();

            // A press on a row label finishes in the label handler; the canvas mouse-down state is
            // cleared and no other release logic runs.
            if(leftPanelPressLocation != null) {
                clearMouseDown();
                context.annotationTrack.labelHandler.mouseReleased(leftPanelPressLocation, event);
                leftPanelPressLocation = null;
                context.repaintCanvas();
                return;
            }

            // The graph holder pressed earlier receives a release at the current point even if the
            // pointer has moved off its track.
            if(hoverAnnotationEvent != null) {
                MouseEvent releaseEvent = hoverAnnotationEvent.createEventAt(selectionStartPoint(true));
                hoverAnnotationEvent.getHolder().getInteraction().mouseReleased(releaseEvent);
                hoverAnnotationEvent = null;
            }

            context.graphInteractions.mouseReleased(createCanvasEvent(event));
            context.interruptPendingWork();

            // The second release of a double click on an annotation that was clicked without
            // moving opens its popup editor; any other release forgets the last clicked
            // annotation.
            if(event.getClickCount() == 2 && lastClickedAnnotation != null) {
                context.annotationPopup.show(lastClickedAnnotation);
                lastClickedAnnotation = null;
                return;
            } else
                lastClickedAnnotation = null;

           // Do annotation drag edit
            if(annotationDrag != null) {
                // An annotation drag that never moved is a click and selects that annotation.
                if(!annotationDrag.hasMoved()) { // it wasn't a drag
                    SequenceViewerSelectionState state = context.selection.selectingAnnotation(annotationDrag.getAnnotation());
                    context.selection.setState(state);
                    if(context.annotationPopup.isAvailable())
                        lastClickedAnnotation = annotationDrag.getAnnotation();   // Only persist for popup editor
                }
                // The edit is taken before clearAnnotationDrag cancels the drag, and it is applied
                // only if the editor can apply edits to its target.
                PairedAnnotationEdit edit = annotationDrag.getEdit();
                clearAnnotationDrag();
                mouseDownInCanvas = false;

                if(edit != null) {
                    if(!context.editor.canApply(edit.getTarget()))
                        return;
                    context.editor.apply(edit);
                }
                return;
            }

            // Stop scrolling
            if(scrollStartPoint != null) {
                mouseDownInCanvas = false;
                return;
            }

            // Shows the popup on release as well, for platforms where the release rather than the
            // press is the popup trigger.
            if(event.isPopupTrigger()) {
                context.popupMenu.show(SequenceViewerMouseHandler.getMouseLocationIn(sequenceCanvas),
                        indexAt(getPointFromEvent(event)));
                return;
            }

            // A header column press fires only if the release is over the same column;
            // updateHoverColumn sets hoverColumn to -2 whenever the pointer leaves the pressed
            // column.
            if(pressedTopColumn >= -1) {
                if(hoverColumn == pressedTopColumn) {
                    if(context.handleHeaderClick(pressedTopColumn, isControlDown(event)))
                        context.repaintCanvas();
                }
                pressedTopColumn = NO_ANNOTATION_UNDER_CURSOR;
                mouseDownInCanvas = false;
                return;
            }

            if(!isSelectButton(event))
                return;

            // hitTest is non-null only after an alt press; alt-shift asks for a zoom-out hit.
            HitResult hit = hitTest(isAltShiftDown(event));
            if(hit != null) {
                if(hit.location != null) {
                    // vertical selection
                    double zoomLevel = context.zoom.level*2;                   // default: zoom in
                    if(isAltShiftDown(event))
                        zoomLevel = context.zoom.level/2;                                 // alt-shift-click: zoom out
                    context.zoom.zoomTo(zoomLevel, hit.location);
                } else {
                    // horizontal selection
                    context.zoom.zoomToRange(hit.getIndex(), hit.getStartIndex()-STEP, hit.getEndIndex()+STEP);
                }
            }

            // Cleared so the zoom overlay stops painting.
            zoomStartLocation = null;

            // mouseDownInCanvas stays false for presses that returned before setting it, such as
            // zoom presses, popup triggers and label presses.
            if(!mouseDownInCanvas)
                return;

            if(zoomPressed)
                return;

            if(columnResizing) {
                mouseDownInCanvas = false;
                return;
            }

            context.tooltip.hide();

            // Update the selection points
            selectEnd = getPoint(true, isPressedInTopOrCanvas());
            selectEndInScreenCoordinates = getPoint(false, isPressedInTopOrCanvas());

            // The final offset is recomputed from the release point; any nonzero offset marks the
            // gap drag as having edited.
            int offset = getGapDragOffset(selectEnd);
            if(offset != 0)
                gapEditOccurred = true;

            // The preview edit is reverted first and the whole offset is then applied once as a
            // permanent move, so the result is undoable as a single step.
            int gapEdit = gapDragging && gapEditOccurred ? 1 : 0;
            if(gapDragging) {
                gapDragging = false;    // just in case
                clearGapDragEdit();
            }
            if(gapEdit != 0) {
                if(offset != 0) {
                    context.editor.moveSelectedColumns(offset, true);
                    context.revalidateLayout();
                }
            } else if(pressedAnnotation >= -1) {
                dragAnnotation(selectEnd, true);

                int annotation = context.annotationTrack.hitTester.annotationRowAt(selectEnd, false);
                // A release on a row (-1 included) with no net shift, after pressing an
                // already-selected row: if a neighbouring row is selected, selectAnnotation is
                // called on this row; otherwise the selection becomes this single row, spanning
                // rows annotation to annotation+1.
                if(annotation >= -1 && annotationDragShift == 0 && pressedSelectedAnnotation) {
                    boolean neighbourSelected = context.selection.isAnnotationSelected(annotation - STEP) ||
                            context.selection.isAnnotationSelected(annotation + STEP);

                    if(neighbourSelected) {
                        if(context.selection.selectAnnotation(annotation))
                            context.repaintCanvas();
                    } else {
                        context.selection.setSelectedRegions(new SelectedRegion[] {
                                new SelectedRegion(annotation, annotation+1, 0, 0)});
                        context.repaintCanvas();
                    }
                }
            } else {
                // Located with layout flags different from those used at press, so the annotation
                // under the release point can be detected.
                SequenceLayout.Location releaseLocation = context.layout.locate(selectEndInScreenCoordinates, true, false, false, true);

                boolean overAnnotation = releaseLocation.annotationReference != null;
                // A double click on an annotation opens its popup. A double or triple click
                // elsewhere selects by click count, passing 0 for a double and 1 for a triple
                // click.
                if(overAnnotation && event.getClickCount() >= 2) {
                    // show the popup
                    if(context.annotationPopup.isAvailable())
                        context.annotationPopup.show(context.annotationModel.getAnnotation(releaseLocation.annotationReference));
                } else if(!overAnnotation && event.getClickCount() >= 2) {
                    // select according to the number of clicks
                    SequenceLayout.Location location = context.layout.locate(getPointFromEvent(event), false, true);
                    context.selection.selectByClickCount(location.sequenceIndex, location.column, event.getClickCount() - 2, location);
                } else {
                    boolean multiSelection = false;
                    // With a multi-selection the end point is reset to the start, so completing
                    // the drag rebuilds the selection from the existing regions instead of a
                    // dragged rectangle.
                    if(context.selection.hasMultiSelection()) {
                        // Generate a new selection that includes the multi selections
                        selectEnd = selectStart;
                        selectEndInScreenCoordinates = selectStartInScreenCoordinates;

                        multiSelection = true;
                    }

                    // This call has completing set to true, which finishes the drag selection
                    // begun at press.
                    context.selection.selectionChanged(selectStartInScreenCoordinates,
                            selectionSecondPointInScreenCoordinates,
                            selectEndInScreenCoordinates,
                            true, // This indicates that we are completing a drag
                            isShiftDown(event),

                            multiSelection, false, false
                    );

                    if(event.getClickCount() > 1)
                        context.selection.updateMouseOverAnnotation(false, false);
                }
            }

            mouseDownInCanvas = false;

            // With the button now up, the move logic refreshes hover state and the cursor. The
            // pending press was already cleared, so no replay happens.
            mouseMoved(event);  // update the cursor

            // short click close to where the mouse was pressed
            if(getMouseLocation().distance(pressPoint) < 5 &&
                    !context.selection.isLocked())
                context.annotationModel.leftPanel.toggleAnnotationsAt(
                                            context.selection.getFirstSelectedIndex(),
                                            context.selection.getLastSelectedIndex());
        }

        /**
         * Sent when the mouse pointer has entered the component.
         *
         * @param event the event to be processed
         */
        public void mouseEntered(MouseEvent event) {
            // The shared tooltip dismiss delay is saved and made effectively infinite while the
            // pointer is over the viewer; mouseExited restores it if a positive value was saved.
            context.interruptPendingWork();
            savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            updateHoverAt(getPointFromEvent(event));
            // Enter and exit adjust the same counter, so moving between two canvas components
            // keeps it positive.
            mouseInsideCount += STEP;
            context.repaintOverlays();
            context.selection.updateSelectionMenus();
        }

        /**
         * Sent when the mouse pointer has exited the component.
         *
         * @param event the event to be processed
         */
        public void mouseExited(MouseEvent event) {
            context.interruptPendingWork();
            if(savedDismissDelay > 0)
                ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
            // Passing null hides the resize cursor and cancels a pending show.
            updateHoverAt(null);
            mouseInsideCount -= STEP;
            context.repaintOverlays();
            context.selection.updateSelectionMenus();
        }

        public void mouseDragged(MouseEvent event) {
            // The event's point is published so the drag code reads this event's position rather
            // than the live pointer.
            currentMouseLocation = toScreenPoint(event);
            try {
                handleDrag(event);
            } finally {
                currentMouseLocation = null;
            }
        }

        public void handleDrag(MouseEvent event) {
            context.interruptPendingWork();

            // Drags on a component that is no longer on screen are ignored, since screen-position
            // lookups need it showing.
            if(!component.isShowing())
                return;

            updateDrag(isShiftDown(event));
        }

        public void mouseMoved(MouseEvent event) {
            // Plain moves are delivered only with no button down, so a press still pending here
            // lost its release, which is replayed first.
            replayPendingRelease(event);
            currentMouseLocation = toScreenPoint(event);
            try {
                handleMove(event);
            } finally {
                currentMouseLocation = null;
            }
        }

        public void handleMove(MouseEvent event) {
            if(context.eventGuard.isBlocked("mouseMoved"))
                return;
            context.interruptPendingWork();

            // update the graph cursor
            if(!context.getGraphs().isEmpty()) {
                Point point = selectionStartPoint(false);
                context.graphCursor.update(point.x, point.y, false, context.getGraphs());
            }

            if(!component.isShowing())
                return;

            updateMouseOver();

            // While the magnet is active its snapped position changes with the pointer, so
            // overlays are repainted.
            if(context.magnet.isActive())
                context.repaintOverlays();

            updateInsertionText(event);
            updateAnnotationTooltip(event);

            SequenceLayout.Location location =
                    context.layout.locate(getPointFromEvent(event), false, true);
            // Records whether the cell under the pointer is selected, for isOverSelection.
            overSelection = context.selection.isSelected(location);

            // The cursor hint is cleared on every move; other code may set it again.
            context.selection.setCursorHint(null);

            // Over a row label, the event is rebuilt relative to the canvas at the raw pointer
            // before the label handler sees it; a consumed event needs a repaint.
            if(isInLeftArea(getPointFromEvent(event)) && location.labelIndex >= 0) {
                event =
                        new CanvasMouseEvent(event, context, selectionStartPoint(false),
                                context.canvas).getMouseEvent();
                context.annotationTrack.labelHandler.mouseMoved(event, location);
                if(event.isConsumed())
                    context.repaintCanvas();
            }

            // Repaints only when the left panel's highlight state changes.
            boolean highlighted = context.annotationModel.leftPanel.isHighlighted();
            if(headerHighlighted != highlighted) {
                headerHighlighted = highlighted;
                context.repaintCanvas();
            }
        }

        private void updateInsertionText(MouseEvent event) {
            // Cleared on every move, so the text shows only while the pointer sits just right of
            // hidden columns.
            insertionText = "";
            if(!context.hiddenColumns.isEnabled() || !context.metrics.hasSequences())
                return;

            SequenceLayout.Location location = context.layout.locate(getPointFromEvent(event), true, true);
            if(location.annotationReference != null) {
                return;
            }

            // Walks left from the column before the pointer while columns are hidden, collecting
            // non-gap residues. Example: pointer at column 10, hidden columns 7..9 holding 'a',
            // '-', 'c' gives "ca", reversed and uppercased to "AC".
            int column = location.column;
            if(location.sequenceIndex >= 0 && column > 0) {
                StringBuilder builder = new StringBuilder();
                column--;
                while(column >= 0 && context.hiddenColumns.isHidden(column)) {
                    char residue = context.alignment.charAt(location.sequenceIndex, column);
                    if(residue != '-')
                        builder.append(residue);
                    column--;
                }
                if(builder.length() > 0) {
                    insertionText = builder.reverse().toString().toUpperCase();
                    // Limit length
                    if(insertionText.length() > 10)
                        insertionText = insertionText.substring(0, 10) + " ... (" + StringUtilities.commaFormat(insertionText.length()) + " " + context.getResidueUnitName()+")";
                    // The hint names the current hide-gaps option label so the user can find the
                    // setting that hid these columns.
                    insertionText += " (insertion, see 'Hide columns over "+ ((SequenceViewerLayoutOptions.HideGapsOptionValue)context.options.layoutOptions.hideGapsOption.getValue()).getLabel()+" gaps' setting in cog section)";
                }

            }
        }

        private void updateAnnotationTooltip(MouseEvent event) {
            // Cleared on every move; it is filled only when the editing-history option is on and
            // an annotation lies under the pointer.
            annotationTooltipText = "";
            if(!context.metrics.hasSequences())
                return;

            // Two lookups: the plain location gives the residue column, and the cursor-mode
            // location gives the between-residue position used for insertion-style intervals.
            SequenceLayout.Location location = context.layout.locate(getPointFromEvent(event), false, true);
            SequenceLayout.Location cursorLocation = context.layout.locate(getPointFromEvent(event), true, true);
            int column = location.column;
            int sequenceIndex = location.sequenceIndex;

            boolean showTooltip = (Boolean)context.options.annotationOptions.showEditingHistory.getValue() && sequenceIndex >= 0 && column >= 0 &&
                    context.annotationModel.hasAnnotationAt(sequenceIndex, column, true);

            if(showTooltip) {
                // Only editing-type annotations with at least one interval are considered, and
                // only their first interval. The first one under the pointer supplies the tooltip.
                for(EditableAnnotation annotation : context.annotationModel.getAnnotations(sequenceIndex, false, false)) {
                    if(!annotation.isEditingType()) {
                        continue;
                    }
                    if (annotation.getNumberOfIntervals() == 0) {
                        continue;
                    }

                    SequenceAnnotationInterval interval = annotation.getInterval(0);
                    // Interval bounds are shifted down by one to compare them with layout columns.
                    int minIndex = interval.getMinimumIndex()-1;
                    int maxIndex = interval.getMaximumIndex()-1;
                    boolean hovering = false;
                    // A between-bases interval matches when the cursor position equals its start;
                    // any other interval matches when the column lies within its inclusive range.
                    if(interval.isBetweenBases())
                        hovering = cursorLocation.column == minIndex;
                    else
                        hovering = minIndex <= column && maxIndex >= column;

                    if(hovering) {
                        annotationTooltipText = EditingHistoryFormatter.format(context, annotation, true);
                        break;
                    }
                }
            }
        }

        /**
         * Copies of wheel events waiting to be replayed later through the scheduler.
         */
        private List<MouseWheelEvent> pendingWheelEvents = new ArrayList<MouseWheelEvent>();
        private Runnable wheelEventReplayer = new Runnable() {
            @Override
            public void run() {
                // Snapshots and clears the queue before handling, so events queued during handling
                // wait for the next run. The scroll position is reported once per non-empty batch;
                // later runs that find the queue empty do nothing.
                List<MouseWheelEvent> list = new ArrayList<MouseWheelEvent>(pendingWheelEvents);
                pendingWheelEvents.clear();
                nestedWheelDepth++;
                for(MouseWheelEvent event : list) {
                    handleWheel(event);
                }
                nestedWheelDepth--;
                if(!list.isEmpty()) {
                    context.canvasPanel.scrollPositionChanged();
                }
            }
        };
        /**
         * The original event is consumed so the scroll pane does not also act on it; the copy is
         * handled later with the same fields.
         */
        public void mouseWheelMoved(MouseWheelEvent event) {
            // Copy the event and handle it later
            MouseWheelEvent copy = new MouseWheelEvent((Component)event.getSource(), event.getID(), event.getWhen(), event.getModifiers(), event.getX(), event.getY(), event.getClickCount(), event.isPopupTrigger(), event.getScrollType(), event.getScrollAmount(), event.getWheelRotation());
            pendingWheelEvents.add(copy);
            event.consume();
            context.scheduler.invokeLater(wheelEventReplayer);
        }

        public void handleWheel(MouseWheelEvent event) {
            context.interruptPendingWork();
            // Off the Mac, shift with the wheel scrolls horizontally by scroll amount times the
            // unit increment. Example: amount 3 and increment 16 move 48 pixels, leftward when
            // rotation is negative.
            if(!SystemUtilities.isMac() && (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0) {
                Rectangle rectangle = new Rectangle(context.canvas.getVisibleRect());
                int amount = event.getScrollAmount() * context.canvas.scroll.getHorizontalScrollBar().getUnitIncrement();
                if(event.getWheelRotation() < 0)
                    amount = -amount;

                rectangle.setLocation(rectangle.x + amount, rectangle.y);

                context.canvas.scrollRectToVisible(rectangle);
                event.consume();
            } else if(isAltDown(event) || isAltShiftDown(event) || isCtrlMaskDown(event)) {
                context.tooltip.hide();
                wheelScrollDirection.set(event.getWheelRotation() > 0);
                CallSoon.add(zoomStepTask, 0, true);
                event.consume();
            } else {
                // A plain wheel is passed to the scroll pane for normal scrolling.
                sequenceCanvas.scroll.dispatchEvent(event);
            }
        }

        private AtomicBoolean wheelScrollDirection = new AtomicBoolean(false);
        private Runnable zoomStepTask = new Runnable() {
            public void run() {
            // Skipped while the viewer is updating, so no zoom step stacks onto an update in
            // progress.
            if(context.isUpdating())
                return;
            if(wheelScrollDirection.get())
                context.zoom.zoomOut(false);
            else
                context.zoom.zoomIn(false);
            }
        };
    }

    /**
     * Cancels any annotation drag, reverts a gap-drag preview, and synthesizes the release and
     * click for any press still pending on each listener.
     */
    public void reset() {
        clearAnnotationDrag();
        clearGapDragEdit();
        for (CanvasMouseListener listener : canvasListeners) {
            listener.replayPendingRelease(null);
        }
    }

    /**
     * Cancels the drag before dropping the reference.
     */
    private void clearAnnotationDrag() {
        if(annotationDrag != null) {
            annotationDrag.cancel();
            annotationDrag = null;
        }
    }

    /** Updates the hover state from the current mouse position. */
    public void updateMouseOver() {
        // Hover state depends on the layout from the first paint, so moves before it are ignored.
        if(!context.painted) {
            AppLogger.debug("shouldn't receive a mouse move before first paintOrInvalidate");
            return;
        }
        boolean changed = false;
        // Hover annotation, holder, column, row header, resize state and the selection mouse point
        // change only while no button is down, so a drag is not disturbed. The mouse-over start
        // and end columns are updated either way.
        if(!mouseDownInCanvas) {
            if(updateHoverAnnotation(selectionStartPoint(true))) changed = true;
        }
        if(!mouseDownInCanvas)
            if(updateHoverHolder(selectionStartPoint(true)))
                changed = true;
        if(!mouseDownInCanvas)
            if(updateHoverColumn(selectionStartPoint(true)))
                changed = true;
        updateMouseOverColumns(selectionStartPoint(true));
        if(!mouseDownInCanvas)
            if(context.rowHeader.mouseMoved(selectionStartPoint(true)))
                changed = true;
        if(!mouseDownInCanvas)
            if(updateColumnResizing())
                changed = true;
        if(!mouseDownInCanvas)
            updateHoverAt(selectionStartPoint(true));
        if(!mouseDownInCanvas)
            context.selection.setMousePoint(selectionStartPoint(false));

        // All hover changes are collected into a single repaint.
        if(changed)
            context.repaintCanvas();

        context.consensus.update();
    }

    /**
     * Tests mouse location for mouse-over annotations inside graph/feature tracks.
     */
    private boolean updateHoverHolder(Point point) {
        // A holder is looked up only while the pointer is inside a canvas component and over a
        // graph or feature track.
        SequenceLayout.Location location =
                context.layout.locate(point, false, true);
        GraphType holder = null;
        if(isMouseInCanvas() && location.trackIndex >= 0)
            holder = context.graphInteractions.getHolder(location.trackGroup, location.trackIndex);

        // On a holder change the old holder gets a synthetic exit at 0,0 and the new one an enter
        // at the pointer. The same holder gets a move. A consumed event from any of these causes a
        // repaint.
        boolean holderChanged = holder != mouseOverAnnotationHolder;
        boolean consumed = false;
        if(holderChanged) {
            if(mouseOverAnnotationHolder != null) {
                MouseEvent event =
                        new MouseEvent(context.canvas, 0,
                                System.currentTimeMillis(), 0, 0, 0, 0, false);
                mouseOverAnnotationHolder.getInteraction().mouseExited(event);
                consumed = event.isConsumed();
            }
            if(holder != null) {
                MouseEvent event = CanvasMouseEvent.createEvent(context, point, location);
                holder.getInteraction().mouseEntered(event);
                consumed |= event.isConsumed();
            }

        } else if(holder != null) {
            MouseEvent event = CanvasMouseEvent.createEvent(context, point, location);
            holder.getInteraction().mouseMoved(event);
            consumed = event.isConsumed();
        }

        // Computed before assignment; true exactly when the holder changed, which is when the
        // selection menus need updating.
        boolean updateSelectionMenus = mouseOverAnnotationHolder != holder;
        mouseOverAnnotationHolder = holder;

        if(consumed)
            context.repaintCanvas();

        if(updateSelectionMenus)
            context.selection.updateSelectionMenus();
        return holderChanged;
    }

    /**
     * Adds the event's component-relative point to the component's screen origin. If the
     * component's screen position is unavailable, the event's own screen location is used.
     */
    private static Point toScreenPoint(MouseEvent event) {
        Point point;
        try {
            point = new Point(event.getComponent().getLocationOnScreen());
        } catch (IllegalComponentStateException e) {
            AppLogger.warning("Failed to get component state: " + e.getMessage());
            return event.getLocationOnScreen();
        }
        point.translate(event.getX(), event.getY());
        return point;
    }

    /**
     * Graph or feature-track holder under the pointer, or null; updateHoverHolder maintains it.
     */
    private GraphType mouseOverAnnotationHolder = null;

    /**
     * The selection anchors below come in pairs: magnet-adjusted layout points for the drag logic
     * and raw points for selectionChanged.
     */
    private Point selectStart;
    private Point selectStartInScreenCoordinates;
    private Point selectionSecondPoint = null;
    private Point selectionSecondPointInScreenCoordinates = null;
    /**
     * Text for the insertion tooltip, rebuilt on every move; empty means nothing to show.
     */
    private String insertionText = "";
    private String annotationTooltipText = "";

    private Point selectEnd;
    private Point selectEndInScreenCoordinates;
    public String getInsertionText() {
        return insertionText;
    }

    public String getAnnotationTooltipText() {
        return annotationTooltipText;
    }

    public boolean isMouseDownInCanvas() {
        return mouseDownInCanvas;
    }

    /** True if the mouse button has been pressed in the canvas. */
    private boolean mouseDownInCanvas = false;


    /** Returns true if the user is dragging an annotation. */
    public boolean hasAnnotationDrag() {
        // Also true when no drag is running but the current state would allow one to be created.
        return annotationDrag != null || AnnotationDrag.create(context) != null;
    }

    /** Returns the annotation drag if one is in progress. */
    public AnnotationDrag getAnnotationDrag() {
        return annotationDrag;
    }

    /** Returns the annotation that is being dragged if one is in progress, otherwise null. */
    public EditableAnnotation getAnnotationDragAnnotation() {
        return annotationDrag != null ? annotationDrag.getAnnotation() : null;
    }

    /** Returns the annotation index that is being dragged if the drag has moved, otherwise null. */
    public Integer getAnnotationDragIndex() {
        // Null until the drag has actually moved, so a simple click on an annotation reports no
        // drag index.
        if(annotationDrag == null || !annotationDrag.hasMoved())
            return null;
        return annotationDrag.getIndex();
    }

    /**
     * Only button 1 selects. On the Mac, button 1 with Ctrl held does not select; elsewhere button
     * 1 always selects.
     */
    private boolean isSelectButton(MouseEvent event) {
        int mask;
        mask = InputEvent.CTRL_DOWN_MASK;

        if(event.getButton() != MouseEvent.BUTTON1)
            return false;
        if(!SystemUtilities.isMac())
            return true;

        return (event.getModifiersEx() & mask) != mask;
    }

    private boolean isShiftDown(MouseEvent event) {
        return (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    private boolean isControlDown(MouseEvent event) {
        // Tests the add-to-selection mask from InputModifiers, which need not be the Ctrl key.
        return (event.getModifiersEx() & (InputModifiers.ADD_TO_SELECTION_MASK)) != 0;
    }

    /**
     * While true, a preview edit may be applied and must be reverted before the final move or
     * before a new press.
     */
    private boolean gapDragging = false; //false if this is a selection drag
    private boolean gapEditOccurred = false; //true if a gap edit action occurred during the gap drag
    private SequenceLayout.Location zoomStartLocation = null;   // where an alt-press for zooming started
    private boolean zoomPressed = false;   // the press was for zooming, so the release does not change the selection

    private boolean isAltDown(MouseEvent event) {
        // Alt without shift. With isAltShiftDown the two never both hold for one event.
        return (event.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 && (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0;
    }

    private boolean isAltShiftDown(MouseEvent event) {
        return (event.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 && (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    private boolean isCtrlMaskDown(MouseEvent event) {
        return (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
    }

    public void clearMouseDown() {
        mouseDownInCanvas = false;
    }

    /**
     * Zero until the first mouseEntered, which keeps mouseExited from restoring an unset delay.
     */
    private int savedDismissDelay = 0;

    /**
     * Hovered annotation row and header column, both -2 when none; painting reads them through the
     * getters below.
     */
    private int hoverAnnotation = NO_ANNOTATION_UNDER_CURSOR;
    private int hoverColumn = NO_ANNOTATION_UNDER_CURSOR;

    /**
     * Start and end columns under the pointer from the hit tester, refreshed on every mouse-over
     * update.
     */
    private int mouseOverStartColumn = NO_ANNOTATION_UNDER_CURSOR;
    private int mouseOverEndColumn = NO_ANNOTATION_UNDER_CURSOR;

    /**
     * -2 if not over an annotation.
     */
    public int getHoverAnnotationIndex() {
        return hoverAnnotation;
    }

    /**
     * -2 if not over a column.
     */
    public int getHoverColumn() {
        return hoverColumn;
    }

    /**
     * Reports the pressed header column, not the hovered one.
     */
    public int getTopHoverIndex() {
        return pressedTopColumn;
    }

    /**
     * A single index is compared against both the hovered row and the hovered header column.
     */
    public boolean isHovered(int index) {
        return hoverAnnotation == index || hoverColumn == index;
    }

    /**
     * Updates the pressed and hovered column for the given point.
     */
    private boolean updatePressedColumn(Point point) {
        // A press sets both the pressed and hovered header column to the column under the point,
        // or -2 when none.
        boolean changed = false;
        int column = context.annotationTrack.hitTester.columnAt(point);
        if(pressedTopColumn != column) {
            pressedTopColumn = column;
            changed = true;
        }

        if(column != hoverColumn) {
            hoverColumn = column;
            changed = true;
        }

        return changed;
    }

    /**
     * The column where the mouse was last pressed.
     */
    public int getPressedColumn() {
        return pressedColumn;
    }

    /**
     * Updates the pressed annotation with the annotation that is at the
     * given position and returns true if a repaint is needed.
     */
    private boolean pressAnnotation(Point point, boolean shiftPressed, boolean addToSelection, boolean multiClick) {
        // Records the annotation row under the press (or the sentinel), resets any drag shift, and
        // returns whether the hover row changed or the selection changed.
        int annotation = context.annotationTrack.hitTester.annotationRowAt(point, false);
        int hovered = annotation;

        // A press on an annotation row drops any graph event recorded earlier, so the release is
        // not also sent to a graph holder.
        if(annotation != NO_ANNOTATION_UNDER_CURSOR)
            hoverAnnotationEvent = null;
        pressedAnnotation = annotation;
        annotationDragShift = 0;

        boolean changed = false;

        if(hovered != hoverAnnotation) {
            hoverAnnotation = hovered;
            changed = true;
        }

        // Below -1 means no row was pressed, so the selection is left alone.
        if(annotation < -1)
            return changed;

        pressedSelectedAnnotation = false;

        // A multi-click is offered to the header click handler first; if it handles it, that ends
        // the press.
        if(multiClick && context.handleHeaderClick(annotation, addToSelection)) {
            return true;
        }

        // Pressing an already-selected row without modifiers keeps the selection, so several
        // selected rows can be dragged together; the release then decides whether to narrow it.
        if(!shiftPressed && !addToSelection && context.selection.isAnnotationSelected(annotation)) {
            pressedSelectedAnnotation = true;
            return changed;
        }

        // The add-to-selection modifier toggles the row, shift extends the selection to it, and a
        // plain press selects only that row.
        if(addToSelection) {
            if(context.selection.toggleAnnotationSelection(annotation))
                changed = true;
        } else if(shiftPressed) {
            if(context.selection.extendAnnotationSelection(annotation))
                changed = true;
        } else {
            if(context.selection.selectAnnotation(annotation))
                changed = true;
        }

        return changed;
    }


    /**
     * Updates the value of the annotation under the cursor
     * and returns true if the annotation changed.
     */
    private boolean updateHoverAnnotation(Point point) {
        // Returns true only when the hovered row changed, so callers repaint only on change.
        int annotation = context.annotationTrack.hitTester.annotationRowAt(point, false);
        if (hoverAnnotation !=  annotation) {
            hoverAnnotation = annotation;
            return true;
        }
        return false;
    }

    /**
     * Updates the value of the column under the cursor
     * and returns true if the column changed.
     */
    private boolean updateHoverColumn(Point point) {
        // While a header column is pressed, any other column, -1 included, is reported as -2, so
        // the release fires only if it returns to the pressed column.
        int column = context.annotationTrack.hitTester.columnAt(point);
        if(pressedTopColumn >= -1 && column >= -1 && column != pressedTopColumn) {
            column = -2;
        }

        if(hoverColumn != column) {
            hoverColumn = column;
            return true;
        }

        return false;
    }

    private void updateMouseOverColumns(Point point) {
        mouseOverStartColumn = context.annotationTrack.hitTester.startColumnAt(point);
        mouseOverEndColumn = context.annotationTrack.hitTester.endColumnAt(point);
    }

    public boolean hasMouseOverStartColumn() {
        return mouseOverStartColumn != NO_ANNOTATION_UNDER_CURSOR;
    }

    public int getMouseOverEndColumn() {
        return mouseOverEndColumn;
    }

    /**
     * Tests whether the column resize should be shown based on where the given
     * point is.
     * @return true if the mouse is at the point to show the column resize.
     */
    private boolean shouldShowResizeCursor(Point point) {
        // The resize cursor requires a resizable column layout, no button down, no resize in
        // progress, and a point between the row header's right edge and just short of the label
        // area's right edge, at non-negative y.
        if(point == null) return false;
        if(!context.columnLayout.isResizable()) return false;
        if(mouseDownInCanvas) return false; // the user has started to do something
        if(columnResizing) return false; // they are already resizing
        // The right limit is the visible left edge plus row header, name and extra widths, minus
        // 10 pixels, so the cursor does not show at that edge.
        if(point.getX() >= context.canvas.getVisibleRect().getX() + context.rowHeader.getWidth() + context.metrics.nameWidth + context.metrics.getExtraWidth() - 10) return false;   // not showing it at the edge
        if(point.getX() < context.rowHeader.getWidth()) return false;
        if(point.getY() < 0.00)
            return false;

        return true;
    }

    private boolean showResizeCursor = false;
    public boolean isShowResizeCursor() {
        return showResizeCursor;
    }

    private void setShowResizeCursor(boolean showResizeCursor) {
        // Repaints only on an actual change.
        if(this.showResizeCursor == showResizeCursor)
            return;

        this.showResizeCursor = showResizeCursor;

        context.repaintCanvas();
    }

    /**
     * Held in fields so that scheduler.cancel can match the same instances that were scheduled.
     */
    Runnable showResizeCursorTask = new Runnable() {
        public void run() {
            setShowResizeCursor(true);
        }
    };
    Runnable hideResizeCursorTask = new Runnable() {
        public void run() {
            setShowResizeCursor(false);
        }
    };

    /**
     * The column resize area is only shown after the cursor has stayed over it for a while.
     */
    private void updateHoverAt(Point point) {
        // A debounce: showing waits 500 ms of hovering, while hiding is scheduled with no delay;
        // each branch first cancels the opposite task so the two cannot race.
        boolean show = shouldShowResizeCursor(point);
        if(show) {
            // show it in 500 ms time
            context.scheduler.cancel(hideResizeCursorTask);
            if(show != showResizeCursor)
                context.scheduler.schedule(showResizeCursorTask, 500, true);
        } else {
            // hide it immediately and cancel any pending request to show it
            context.scheduler.cancel(showResizeCursorTask);
            if(show != showResizeCursor)
                context.scheduler.schedule(hideResizeCursorTask, 0, true);
        }
    }

    /** Returns true while a column is being resized. */
    private boolean updateColumnResize() {

        // Width is the width at press plus the screen-x delta from the press, clamped to 10..500.
        // Example: 80 with a drag of -100 gives -20, clamped to 10. It returns true whenever
        // resizing, even with no delta, so updateDrag stops there.
        if(columnResizing) {
            // user is resizing columns
            int delta = getMouseLocation().x - pressPoint.x;
            if(delta != 0) {
                int width = initialColumnWidth + delta;
                int minWidth = 10;
                if(width < minWidth)
                    width = minWidth;
                if(width > 500)
                    width = 500;
                context.columnWidthSettings.width = width;
                context.columnWidthSettings.apply();
                context.revalidateLayout();
            }

            return true;
        }

        return false;
    }

    private boolean columnResizing = false;
    /**
     * Tests whether mouse is hovering column resize area and returns true if the state of resizing column
     * changed.
     */
    private boolean updateColumnResizing() {
        // Sets the resizing mode from whether the pointer is over the resize area and reports
        // whether that mode flipped.
        boolean overResizeArea = isOverColumnResizeArea();
        boolean changed = columnResizing != overResizeArea;
        columnResizing = overResizeArea;
        return changed;
    }

    /**
     * Only a pointer over the left or top-left panel can be on the resize handle.
     */
    private boolean isOverColumnResizeArea() {
        if(!isPointInside(leftComponent) && !isPointInside(topLeftComponent))
            return false;

        Point point = selectionStartPoint(true);
        Point2D resizePoint = context.layout.pointAt(0, 0, SequenceLayout.CanvasPosition.HORIZONTAL_RESIZE, null);
        // Both tests are lower bounds on x. With a resize position at 200 the test passes from x
        // 187 upward; the containing panels bound it on the right.
        return point.x >= resizePoint.getX() - 13 && point.x >= resizePoint.getX()/2;
    }

    /**
     * @return True if resizing a column.
     */
    public boolean isColumnResizing() {
        return columnResizing;
    }

    /** Set from inbound mouse events and only used during those callbacks. */
    private static Point currentMouseLocation = null;
    /**
     * Last offset that built a preview; a change rebuilds the preview edit.
     */
    private int lastGapDragOffset;

    /**
     * Inside a callback a copy is returned, so callers may translate it freely. Otherwise the live
     * pointer is used, with -1,-1 when pointer information is unavailable or the lookup throws, as
     * in a headless environment.
     */
    public static Point getMouseLocation() {
        if(currentMouseLocation != null)
            return new Point(currentMouseLocation);   // protect against modifications
        try {
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            if(pointerInfo == null) {
                return new Point(-1, -1);
            }
            return pointerInfo.getLocation();
        } catch (Exception e) {
            return new Point(-1, -1);
        }
    }

    /**
     * Converts the screen point into the component's coordinates. For a component not on screen
     * the point is returned unconverted after reporting, unless the application is shutting down:
     * an assertion under tests, a dialog otherwise.
     */
    public static Point getMouseLocationIn(Component component) {
        Point point = getMouseLocation();
        if(component.isShowing()) {
            point.translate(-(int) component.getLocationOnScreen().getX(), -(int) component.getLocationOnScreen().getY());
        } else if(!ApplicationStatus.isShuttingDown()) {
            new RuntimeException().printStackTrace();
            if (TestGeneious.isRunningTest()) {
                assert(false);
            } else {
                Dialogs.showMessageDialog("Component isn't showing. This could happen in extremely rare cases. If you see this more than once, tell Jordan and include the stack trace.");
            }
        }
        return point;
    }

    /**
     * Tests whether the mouse pointer is inside the given Component.  Returns false if the Component is not showing.
     * @param component The Component to inspect.
     * @return True if the mouse pointer is within the given Component.
     */
    public static boolean isPointInside(Component component) {
        // A hidden component never contains the pointer, and this check avoids asking it for its
        // screen position.
        if(!component.isShowing())
            return false;
        else
            return component.contains(SequenceViewerMouseHandler.getMouseLocationIn(component));
    }

    /**
     * Returns the current position of the mouse relative to the left component, shifted into canvas coordinates.
     * @see #getPoint(boolean, boolean)
     */
    private Point getPointFromLeftComponent() {
        // Only the y is shifted, by the top offset, so the left panel's point lines up with layout
        // rows, which include the top area.
        Point point = getMouseLocationIn(leftComponent);
        point.translate(0, context.metrics.getTopOffset());
        return point;
    }

    /**
     * Returns the current position of the mouse relative to the top component, shifted into canvas coordinates.
     */
    private Point getPointFromTopComponent() {
        // Only the x is shifted, by the left offset, so header columns line up with layout
        // columns.
        Point point = SequenceViewerMouseHandler.getMouseLocationIn(this.topComponent);
        point.translate(context.metrics.getLeftOffset(), 0);
        return point;
    }

    /**
     * Returns the current position of the mouse relative to the canvas, shifted by the left and top offsets.
     */
    private Point getPointFromCanvas() {
        // Both offsets are added because layout coordinates include the left and top areas.
        Point point = SequenceViewerMouseHandler.getMouseLocationIn(this.sequenceCanvas);
        point.translate(context.metrics.getLeftOffset(), context.metrics.getTopOffset());
        return point;
    }

    public Point selectionStartPoint(boolean applyMagnet) {
        // The point as seen without a press-based redirect, used for hover and press-time lookups.
        return getPoint(applyMagnet, false);
    }

    /**
     * Returns -1,-1 while the viewer updates or the canvas is hidden. Otherwise it picks the panel
     * under the pointer in the order top-left, left, top, canvas. A press in the top or canvas
     * redirects pointers over the left panels to top or canvas coordinates.
     */
    public Point getPoint(boolean applyMagnet, boolean pressedInTopOrCanvas) {
        if(context.isUpdating() || !context.canvas.isShowing())
            return new Point(-1, -1);
        Point point;
        if(isPointInside(topLeftComponent)) {
            if(pressedInTopOrCanvas) {
                point = getMouseLocationIn(topComponent);
            } else {
                point = getMouseLocationIn(topLeftComponent);
            }
        } else if(isPointInside(leftComponent)) {
            point = pressedInTopOrCanvas ? getPointFromCanvas() : getPointFromLeftComponent();
        } else if(isPointInside(topComponent)) {
            point = getPointFromTopComponent();
        } else {
            point = getPointFromCanvas();
        }
        // The magnet may snap the point, so callers pass false when they need the raw position.
        if(applyMagnet)
            point = context.magnet.apply(point);
        return point;
    }

    /**
     * Amount the pressed annotations have been shifted by the current drag.
     */
    private int annotationDragShift = 0;

    /**
     * Last point used while dragging annotations.
     */
    private Point lastDragPoint = null;

   /**
    * Shifts the pressed annotations to follow the drag.
    *
    * @param dragCompleted passed in true once mouse is released.
    */
    private void dragAnnotation(Point dragPoint, boolean dragCompleted) {
        // A completed drag always recomputes, even at an unchanged point, because it must apply
        // the permanent shift.
        if(!dragCompleted) {
            // ignore duplicate points while dragging
            if(this.lastDragPoint != null && this.lastDragPoint.equals(dragPoint))
                return;
        }
        if(dragCompleted) {
            this.lastDragPoint = null;
        } else {
            this.lastDragPoint = dragPoint;
        }

        // The previous non-permanent shift is reversed first, so each step applies the total
        // offset from the original rows.
        if(annotationDragShift != 0) {
            context.editor.shiftAnnotations(-annotationDragShift, false);
            context.repaintCanvas();
        }

        // work out Y location using the magnet
        int annotation = context.annotationTrack.hitTester.annotationRowAt(dragPoint, true);

        annotationDragShift = 0;

        // The shift comes from the row under the magnet-adjusted point minus the pressed row
        // (pressed row 3, pointer at row 5 gives 2). It applies only with exactly one selected
        // region, limited by what getAnnotationShift allows for that region's rows.
        if(pressedAnnotation > -1 && annotation > -1) {
            int rowShift = annotation - pressedAnnotation;
            List<SelectedRegion> list = context.selection.getSelectedRegions();
            if (list.size() == 1) {
                Interval interval = list.get(0).getRowInterval();
                annotationDragShift = context.getAnnotationShift(interval.getMin(), interval.getMaxInclusive(), rowShift);
            }
        }

        // While dragging the shift is a preview; on completion it is applied as a permanent edit.
        if (annotationDragShift != 0) {
            if (dragCompleted)
                context.editor.shiftAnnotations(annotationDragShift, true);
            else
                context.editor.shiftAnnotations(annotationDragShift, false);
            context.repaintCanvas();
        }

        // no rollover while dragging over an unselected annotation
        int hovered = annotation;
        // During a drag, hovering over an unselected row shows no rollover.
        if (!dragCompleted && !context.selection.isAnnotationSelected(hovered))
            hovered = NO_ANNOTATION_UNDER_CURSOR;

        if(hoverAnnotation != hovered) {
            hoverAnnotation = hovered;
            context.repaintCanvas();
        }
    }

    private boolean isPressedInTopOrCanvas() {
        // True when the press landed on the top header or the main canvas, which makes getPoint
        // redirect pointers over the left panels.
        return pressedComponent == topComponent || pressedComponent == sequenceCanvas;
    }

    /**
     * Using the current mouse position, updates the selection and states of the canvas.
     */
    private void updateDrag(boolean shiftDown) {
        if(context.eventGuard.isBlocked("mouseDragging"))
            return;

        context.interruptPendingWork();

        // Asserts that drag handling runs on the event thread, since it is also re-entered from
        // scheduled auto-scroll tasks.
        EventThreadCheck.check();

        // Repaints overlays while an alt-drag zoom range is in progress, even if nothing else
        // runs.
        if(zoomStartLocation != null) {
            context.repaintOverlays();
        }

        if(!sequenceCanvas.isShowing())
            return;

        if(pressLocation == null)
            return;


        Point point = getPoint(true, isPressedInTopOrCanvas());
        Point screenPoint = getPoint(false, isPressedInTopOrCanvas());

        // Over-selection during a drag needs both the current cell and the pressed cell to be
        // selected.
        this.overSelection = context.selection.isSelected(context.layout.locate(point, false, true)) &&
                    context.selection.isSelected(pressLocation);

        // A label press sends every drag to the label handler and skips all other modes.
        if(leftPanelPressLocation != null) {
            context.annotationTrack.labelHandler.mouseDragged(leftPanelPressLocation, screenPoint, getMouseLocation());
            context.repaintCanvas();
            return;
        }

        // A press on a graph track forwards the drag to that holder; the modes below still run.
        if(hoverAnnotationEvent != null) {
            GraphType holder = hoverAnnotationEvent.getHolder();
            if(holder != null) {
                MouseEvent event = hoverAnnotationEvent.createEventAt(point);
                holder.getInteraction().mouseDragged(event);
                if(event.isConsumed())
                    context.repaintCanvas();
            }
        }

        if(!mouseDownInCanvas)
            return;

        // Drag-scroll is incremental: the view moves opposite to the pointer by the distance since
        // the last step, five times that with shift, and the start point and rectangle are then
        // advanced. Example: 30 pixels right moves the view 30 pixels left.
        if(scrollStartPoint != null) {
            //Do the scroll
            Point mousePoint = getMouseLocation();
            int dx = (int) (mousePoint.getX() - scrollStartPoint.getX());
            int dy = (int) (mousePoint.getY() - scrollStartPoint.getY());

            if(shiftDown) {
                dx *= 5;
                dy *= 5;
            }

            Rectangle rectangle = new Rectangle(scrollStartRect);
            rectangle.setLocation(rectangle.x - dx, rectangle.y - dy);
            context.canvas.scrollRectToVisible(rectangle);

            scrollStartRect = rectangle;
            scrollStartPoint = mousePoint;

            return;
        } else if(updateColumnResize())
            return;

        // The selection's mouse point always gets the raw pointer, through the context's handler.
        context.selection.setMousePoint(context.mouseHandler.selectionStartPoint(false));

        // The mode follows the press: annotation drag, then gap drag, then annotation row, then
        // header column, and otherwise a selection drag.
        if(annotationDrag != null)
            annotationDrag.update();
        else if(gapDragging) {
            // keep track of the overall distance dragged to work out how much the selection can be dragged
            int offset = getGapDragOffset(point);
            // The preview is rebuilt only when the clamped offset changes: the old edit is
            // reverted and a new one applied.
            if(lastGapDragOffset != offset) {
                lastGapDragOffset = offset;
                clearGapDragEdit();
                if(offset != 0)
                    gapEditOccurred = true;
                startGapDragEdit(offset);
            }
        } else if(pressedAnnotation >= -1)
            dragAnnotation(point, false);
        else if(pressedTopColumn >= -1) {
            if(updateHoverColumn(point))
                context.repaintCanvas();
        } else {
            // Selection drag
            selectEnd = point;
            selectEndInScreenCoordinates = screenPoint;

            if(selectionSecondPoint == null &&
                (Math.abs(selectEndInScreenCoordinates.getX() - selectStartInScreenCoordinates.getX()) > 5 ||
                    Math.abs(selectEndInScreenCoordinates.getY() - selectStartInScreenCoordinates.getY()) > 5)) {
                // This is the first point
                selectionSecondPoint = selectEnd;
                selectionSecondPointInScreenCoordinates = selectEndInScreenCoordinates;
            }

            if((Math.abs(selectEndInScreenCoordinates.getX() - selectStartInScreenCoordinates.getX()) > 10 ||
                    Math.abs(selectEndInScreenCoordinates.getY() - selectStartInScreenCoordinates.getY()) > 10)) {
                context.selection.cancelPendingSelection();
            }

            if(!context.selection.hasMultiSelection())
                context.selection.selectionChanged(selectStartInScreenCoordinates,
                    selectionSecondPointInScreenCoordinates,
                    selectEndInScreenCoordinates,
                    false, // This indicates that we are indeed doing a drag
                    shiftDown,
                    false,
                    false, false
                );
        }

        Point mousePoint = getMouseLocation();

        // Auto-scroll runs against the canvas unless the press was in the top panels and the
        // pointer stays above the canvas. A downward drag always uses the canvas.
        boolean scrollVertically = pressedComponent != topComponent && pressedComponent != topLeftComponent || mousePoint.getY() >= sequenceCanvas.getParent().getLocationOnScreen().getY();

        double verticalDrag = mousePoint.getY() - pressPoint.getY();
        if(verticalDrag > 0)
            scrollVertically = true;

        Point mouseLocation;
        Rectangle visibleRect;
        if(!scrollVertically) {
            mouseLocation = getPointFromTopComponent();
            visibleRect = topComponent.getVisibleRect();
            visibleRect.translate(context.metrics.getLeftOffset(), 0);
        } else {
            mouseLocation = getPointFromCanvas();
            visibleRect = sequenceCanvas.getVisibleRect();
            visibleRect.translate(context.metrics.getLeftOffset(), context.metrics.getTopOffset());
        }
        // The visible rectangle is shrunk by a 20-pixel margin on each side, so auto-scroll starts
        // when the pointer nears an edge, not only once it leaves the view.
        int x = (int) mouseLocation.getX();
        int y = (int) mouseLocation.getY();
        int margin = 20;

        visibleRect.setBounds((int) visibleRect.getX() + margin, (int)visibleRect.getY() + margin,
                                Math.max(0, (int) visibleRect.getWidth() - 2 * margin), Math.max(0, (int) visibleRect.getHeight() - 2 * margin));
        if (!visibleRect.contains(mouseLocation))
            autoScroll(shiftDown, verticalDrag, visibleRect, x, y);
    }

    /**
     * Called from updateDrag while the pointer is outside the inner rectangle; it then reschedules
     * updateDrag, so scrolling continues while the pointer is held still near an edge.
     */
    private void autoScroll(boolean shiftDown, double verticalDrag, Rectangle rectangle, int x, int y) {
        // handle scrolling
        int divisor = 10;
        int multiplier = STEP;

        int dx = 0;
        int dy = 0;

        // work out direction and speed
        if(x > rectangle.getX()+rectangle.getWidth()) {
            dx = x - ((int) rectangle.getX() + (int) rectangle.getWidth());
        } else if(x < rectangle.getX()) {
            dx = x - (int) rectangle.getX();
        }

        if(y > rectangle.getY()+rectangle.getHeight()) {
            dy = y - ((int) rectangle.getY() + (int) rectangle.getHeight());
        } else if(y < rectangle.getY()) {
            dy = y - (int) rectangle.getY();
        }

        // Scroll faster the further the mouse is outside
        dx = dx / divisor;
        dy = dy / divisor;
        if(Math.abs(dx) > 5)
            dx = dx * (Math.abs(dx)-4);
        if(Math.abs(dy) > 5)
            dy = dy * (Math.abs(dy)-4);

        // Can't scroll horizontally when dragging an annotation
        if(pressedAnnotation != NO_ANNOTATION_UNDER_CURSOR)
            dx = 0;

        // Only scroll vertically in the direction of the drag
        if(verticalDrag < 0  && dy > 0)
            dy = 0;

        if(verticalDrag > 0 && dy < 0)
            dy = 0;

        // no scrolling while a top column is pressed
        if(pressedTopColumn == NO_ANNOTATION_UNDER_CURSOR) {
            JScrollBar horizontalScrollBar = sequenceCanvas.scroll.getHorizontalScrollBar();
            JScrollBar verticalScrollBar = sequenceCanvas.scroll.getVerticalScrollBar();
            horizontalScrollBar.setValue(horizontalScrollBar.getValue() + dx * multiplier);
            verticalScrollBar.setValue(verticalScrollBar.getValue() + dy * multiplier);
        }
        // The task is chosen by the shift flag so the repeated updateDrag keeps the same fivefold
        // drag-scroll setting; it reruns after 100 ms.
        Runnable runnable = shiftDown ? dragScrollForwardTask : dragScrollBackTask;

        context.scheduler.schedule(runnable, 100, true);
    }

    private Runnable dragScrollForwardTask = new Runnable(){
        public void run() {
            updateDrag(true);
        }
    };
    private Runnable dragScrollBackTask = new Runnable(){
        public void run() {
            updateDrag(false);
        }
    };

    /**
     * Uses the same layout lookup as getDragStartLocation, so both columns are comparable.
     */
    private int getGapDragOffset(Point point) {
        int column = context.layout.locate(point, false, true, true).column;
        double canvasY = point.getY() - context.metrics.getTopOffset();
        Rectangle visibleRect = sequenceCanvas.getVisibleRect();
        // A pointer above or below the visible canvas gives offset 0, which cancels the preview.
        if (canvasY < visibleRect.getY() || canvasY > visibleRect.getY() + visibleRect.getHeight())
            return 0; // outside the visible area
        int offset = column - dragStartColumn;

        // Drag limited by current selection
        if(offset < minDragColumn) offset = minDragColumn;
        if(offset > maxDragColumn) offset = maxDragColumn;
        return offset;
    }

    private EditOperation dragGapEdit = null;
    /**
     * Creates the edit objects to move the selected area
     */
    private void startGapDragEdit(int offset) {
        // Nothing is applied for a zero offset, so dragGapEdit stays null and clearGapDragEdit has
        // nothing to revert.
        if(offset == 0) return;

        assert dragGapEdit == null;

        // A non-permanent move kept so clearGapDragEdit can revert it.
        dragGapEdit = context.editor.moveSelectedColumns(offset, false);

        String title;
        if(offset > 0)
            title = "dragged right " + offset;
        else
            title = "dragged left " + -offset;

        // The title says how the move was done. Example: offset -5 with 2 gaps moved reads
        // "dragged left 5 by moving 2 gaps then pushing everything along by 3".
        if(dragGapEdit instanceof GapMoveEdit) {
            int gapsMoved = ((GapMoveEdit)dragGapEdit).getGapsMoved();
            if(offset < 0) offset = -offset;
            if(gapsMoved > 0 && gapsMoved != offset) {
                title += " by moving " + gapsMoved + " gap" + (gapsMoved == 1?"":"s") + " then pushing everything along by " + (offset - gapsMoved);
            } else if(gapsMoved == 0) {
                title += " by pushing everything along";
            } else if(gapsMoved == 1) {
                title += " by moving a gap";
            } else {
                title += " by moving gaps";
            }
        }

        context.selection.setEditTitle(title);
    }

    private void clearGapDragEdit() {
        if(dragGapEdit != null) {
            // Reverts the preview and forgets it. The edit title is cleared even when there was no
            // preview.
            context.editor.revert(dragGapEdit, false, false, false);
            dragGapEdit = null;
        }

        context.selection.setEditTitle((String)null);   // clear the edit title set at the start of the drag
    }

    public boolean isMouseInCanvas() {
        // True while the enter/exit counter shows the pointer over at least one canvas component.
        return mouseInsideCount>0;
    }

    private SequenceLayout.Location getDragStartLocation() {
        // Magnet-adjusted location at the pointer, using the same layout lookup as
        // getGapDragOffset.
        return context.layout.locate(selectionStartPoint(true), false, true, true);
    }

    /** Returns true if the selection under the mouse can be dragged. */
    public boolean canDragSelection() {
        // Dragging needs a press on a sequence cell inside the selection, an editable document,
        // and no locked sequences.
        final SequenceLayout.Location location = getDragStartLocation();
        if(
                location.sequenceIndex < 0 ||
                !context.selection.isInSelection(location.sequenceIndex, location.column) ||
                !context.editor.isEditable() ||
                context.selection.isSequenceLocked(-1))
            return false;

        // Every selected region must share the same column interval, so the move shifts one block
        // of columns.
        Interval interval = context.selection.getSelectedInterval();
        for(SelectedRegion region : context.selection.getSelectedRegions()) {
            if(!region.getColumnInterval().equals(interval))
                return false;
        }
        return true;
    }

    public void clearLastClickedAnnotation() {
        // Forgets the annotation whose double-click would open the popup editor.
        lastClickedAnnotation = null;
    }

    public boolean isOverSelection() {
        // Set by moves and drags: whether the pointer, and during a drag also the press point,
        // lies on selected cells.
        return overSelection;
    }
}
