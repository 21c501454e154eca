/*
 * Turns mouse, motion and wheel events from the viewer's canvas components into selection changes,
 * zooming, panning, gap drags, row moves, name-column resizing, track and graph interactions, and
 * edits from hovered tools. The click, press, release, drag and move handlers each set the static
 * overrideLocation to the event's screen point for the length of the call. Pointer and
 * canvas-point lookups therefore see the event's own position rather than a live pointer query. A
 * press records which mode is starting (pan, selection drag, gap drag, row or column header, tool,
 * plain selection), handleDrag advances that mode and auto-scrolls, and the release commits it and
 * clears the flags. While no button is held, updateMouseState keeps the hover state current for
 * painting and cursors.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerLayoutOptions;
import com.nordedex.plugins.sequenceviewer.editing.EditOperation;
import com.nordedex.plugins.sequenceviewer.editing.MoveResiduesEdit;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEdit;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.ToolTipManager;

import jebl.math.MachineAccuracy;

/**
 * UI event handler for use by the SequenceViewer.
 */
public final class SequenceViewerMouseHandler {
    /**
     * Owning viewer; every layout, selection, editing, zoom and repaint call goes through it, and
     * canvas is read from it once at construction.
     */
    private SequenceViewerManager viewer;
    private SequenceCanvas canvas;

    // drag state
    private int dragAnchorColumn;
    /**
     * Lower and upper bounds for the column offset of a gap drag, fixed at press time from the
     * selected residue interval and used to clamp gapDragDelta.
     */
    private int dragMinDelta;
    private int dragMaxDelta;
    /**
     * Sentinel for "no row or column". It sits below -1 because the press, drag and release code
     * tests indexes with ">= -1", so a locator result of -1 still counts as a hit while NO_INDEX
     * does not.
     */
    public static final int NO_INDEX = -2;
    /**
     * Residue index under the pointer at the last press; stays -1 until the first press.
     */
    private int pressedColumn = -1;
    /**
     * Row header index hit by the current press, or NO_INDEX. While it is at least -1, drags
     * preview row moves and releases commit them.
     */
    private int rowIndex = NO_INDEX;
    /**
     * Column header index hit by the current press, or NO_INDEX. While it is at least -1, drags
     * only track the pending column and the release may add a referenced document.
     */
    private int columnIndex = NO_INDEX;
    /**
     * Set by updatePressedRow when a press lands on an already selected row with no modifiers. If
     * the release then moves no rows, the selection collapses to that one row.
     */
    private boolean overGap = false;

    private JComponent leftComponent, topComponent, topLeftComponent;
    /**
     * Screen position of the last press. It is the base for the resize width delta, the 5 px
     * tooltip check on release, the up or down direction used by auto-scroll, and the
     * click-versus-drag test in getDragRange.
     */
    private Point pressPoint;
    /**
     * Name-column width when a resize press began; updateResize adds the pointer's horizontal
     * travel to it.
     */
    private int resizeStartWidth;
    private boolean overSequence;
    private JComponent pressedComponent;
    /**
     * Non-null only during a pan drag started with the menu-shortcut-Alt press. It holds a screen
     * point in linear layouts and a transformed canvas point in circular ones.
     */
    private Point dragOrigin;
    /**
     * Visible canvas rectangle that the pan drag moves; it is updated after each scroll so offsets
     * accumulate from it.
     */
    private Rectangle dragVisibleRect;
    /**
     * Reused as a pixel margin at the right edge in shouldAutoScroll, as the click-versus-drag
     * pixel distance in getDragRange, and as residue padding around visible ranges there.
     */
    private static final int EDGE_MARGIN = 10;
    /**
     * Net count of mouseEntered minus mouseExited over all canvas components; isDragging reports
     * true while it is positive.
     */
    private int enteredCount = 0;
    private List<CanvasMouseListener> mouseListeners;
    private static final int ONE = 1;
    /**
     * Tool found under the pointer at a single primary press, such as an annotation end. While
     * set, drags call its update and the release applies its edit.
     */
    private HoverTarget activeEditTool;
    /**
     * Tool found at press time when no edit tool was found. Drags update it, and a release with no
     * movement turns it into a one-residue selection.
     */
    private ActiveTool activeTool;
    /**
     * Annotation remembered from an unmoved edit-tool release. A following release with click
     * count 2 opens it for editing.
     */
    private SequenceAnnotationWrapper hoverAnnotation;
    /**
     * Wrapped press that landed on a graph layer. Later drags and the release are forwarded to
     * that graph's own mouse handler until it is cleared.
     */
    private CanvasMouseEvent pendingPressEvent;
    /**
     * Location of a press on a track in the left panel. While set, drags and the release go to the
     * track handler only.
     */
    private SequenceViewerLocations.Location dragLocation;
    private SequenceViewerLocations.Location pressLocation;
    /**
     * Untransformed canvas point where a selection drag began; the drag offset is the current
     * point minus this.
     */
    private Point dragStartPoint;
    private boolean tooltipShowing = false;
    /**
     * Tool found under the pointer on the last move. It drives repaints when it changes and stands
     * in for activeTool in isActiveTool.
     */
    private ActiveTool previousTool = null;
    /**
     * When false, wheel events without Shift are passed to the panes instead of scrolling the
     * canvas.
     */
    private boolean wheelScrollEnabled = true;
    /**
     * Gates click and wheel zooming; other mouse handling still runs when it is false.
     */
    private boolean enabled = true;

    /**
     * Attaches one CanvasMouseListener to each canvas component as mouse, motion and wheel
     * listener. The left, top and top-left components are captured here, so later coordinate
     * mapping uses these instances.
     */
    public SequenceViewerMouseHandler(SequenceViewerManager viewer) {
        mouseListeners = new ArrayList<>();
        this.viewer = viewer;
        canvas = viewer.canvas;
        leftComponent = viewer.panes.getLeftComponent();
        topComponent = viewer.panes.getTopComponent();
        topLeftComponent = viewer.panes.getTopLeftComponent();
        for(JComponent component : viewer.panes.getCanvasComponents()) {
            CanvasMouseListener listener = new CanvasMouseListener(component);
            component.addMouseListener(listener);
            component.addMouseMotionListener(listener);
            component.addMouseWheelListener(listener);
            mouseListeners.add(listener);
        }
    }

    /**
     * Cursor requested by the hovered graph layer's handler, or null when no graph is hovered.
     */
    public Cursor getCursor2() {
        if(hoveredGraph != null) {
            return hoveredGraph.getMouseHandler().getCursor();
        }
        return null;
    }

    /**
     * Description from the hovered graph layer's handler, or null when no graph is hovered.
     */
    public String getDescription2() {
        if(hoveredGraph != null) {
                return hoveredGraph.getMouseHandler().getDescription();
        }
        return null;
    }


    public GraphLayer getHoveredItem() {
        return hoveredGraph;
    }

    /**
     * Stores the flag read by applyWheel, then strips every wheel listener from the scroll pane
     * and installs one that forwards the event to the panes and consumes it.
     */
    public void setWheelScrollEnabled(boolean scrollEnabled) {
        wheelScrollEnabled = scrollEnabled;
        for(MouseWheelListener listener : viewer.canvas.scroll.getMouseWheelListeners()) {
            viewer.canvas.scroll.removeMouseWheelListener(listener);
        }
        viewer.canvas.scroll.addMouseWheelListener(e -> {
            viewer.panes.dispatchEvent(e);
            e.consume();
        });
    }

    /**
     * Per-component listener. It remembers its component so a press can record which pane was
     * pressed and handlers can skip work while that pane is not showing.
     */
    private class CanvasMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {

        private JComponent component;

        public CanvasMouseListener(JComponent component) {
            this.component = component;
        }

        /**
         * Ignores the event's own coordinates and asks for the transformed canvas point of the
         * pointer. Inside a handler this resolves to overrideLocation, which is the event's screen
         * point.
         */
        private Point canvasPoint(MouseEvent event) {
            return getCanvasPoint(true);
        }

        /**
         * Sets the override for the duration of the click so location lookups use this event's
         * position, and clears it in finally even if the click handling throws.
         */
        public void mouseClicked(MouseEvent event) {
            overrideLocation = screenPointOf(event);
            try {
                clickImplementation(event);
            }
            finally {
                overrideLocation = null;
            }
        }

        public void clickImplementation(MouseEvent event) {
            if(TestGeneious.isRunningTest())
                GeneralUtilities.println("mouseClickedImplementation: " + event + " overrideMouseLocation=" + overrideLocation);

            // A click that ends a track drag is ignored here; the release has already handled it.
            if(dragLocation != null)
                return;

            viewer.refreshAndClear();
            viewer.focusCanvas();
            CanvasMouseEvent pressEvent = pressEventFor(event);
            viewer.graphsView.mouseClicked(pressEvent);
            // A primary click while the selection can be dragged ends that drag state: it is
            // marked handled and the press flag and drag start are cleared.
            if(isPrimaryButton(event) && viewer.selectionManager.canDragSelection()) {
                viewer.selectionManager.markHandled(true);
                dragStartPoint = null;
                resetPressed();
                return;
            }
        }

        /**
         * Runs the move handler first so hover state such as tool, resize flag and pending row or
         * column matches the press point. That call's release fallback also settles any earlier
         * press still waiting for a release.
         */
        public void mousePressed(MouseEvent event) {
            mouseMoved(event);
            // Records the press so mouseReleased can pair with it and releaseFallback can
            // synthesise a release if none arrives.
            lastMouseEvent = event;
            overrideLocation = screenPointOf(event);
            try {
                pressImplementation(event);
            }
            finally {
                overrideLocation = null;
            }
        }

        public void pressImplementation(MouseEvent event) {
            if(TestGeneious.isRunningTest())
                GeneralUtilities.println("mousePressedImplementation: " + event + " overrideMouseLocation=" + overrideLocation);

            // Press handling proceeds in priority order, and each mode that claims the press
            // returns early: consumed graph press, selection drag, pan, zoom range, primer
            // binding, popup, tool, resize, track, header row or column, tree, gap drag, and
            // finally a plain selection start.
            viewer.toolTips.dismiss();
            if(viewer.progressRunner.isBusy("mousePressed")) {
                return;
            }

            // Hovered annotation captured before refreshAndClear, kept only for the diagnostic
            // message if selectionChanged fails.
            SequenceAnnotationWrapper wrapper = viewer.selectionManager.getMouseOverAnnotation();
            boolean wasPressed = pressed;
            viewer.refreshAndClear();

            // Clears any pan origin from an earlier press so a release cannot mistake this press
            // for a pan.
            dragOrigin = null;
            viewer.undoHelper.finish();

            final CanvasMouseEvent pressEvent = pressEventFor(event);
            viewer.graphsView.mousePressed(pressEvent);
            // Only presses on a graph (graphIndex >= 0) are kept for forwarding to that graph's
            // handler during drag and release.
            if(pressEvent.location.graphIndex >= 0) {
                pendingPressEvent = pressEvent;
            }
                
            // When the selection manager takes a primary press, the event is consumed and only a
            // repaint follows.
            if(isPrimaryButton(event) && viewer.selectionManager.consumesPress()) {
                viewer.selectionManager.markHandled(true);
                event.consume();
            }

            if(event.isConsumed()) {
                viewer.repaintAll();
                return;
            }

            // Captured after the consumed check so only presses that go on to drive a mode update
            // the press point.
            pressPoint = getCurrentMouseLocation();
            pressedComponent = component;
            viewer.selectionState.reset();
            viewer.focusCanvas();

            // The residue index of this location becomes pressedColumn, and handleDrag compares
            // this location with the drag end for overSequence.
            pressLocation = viewer.locations.locateWithFlags(canvasPoint(event), false, true);
            pressedColumn = pressLocation.residueIndex;
            
            annotationDragStart = null;
            annotationDragging = false;
            
            // trying to drag the selection, so handle this then stop
            if(isPrimaryButton(event) && viewer.selectionManager.canDragSelection()) {
                // Selection drag start: the point is untransformed, and while the press is on the
                // top pane or the canvas it is measured from those panes, so it stays in step with
                // the points used later in the drag.
                pressed = true;
                dragStartPoint = computeCanvasPoint(false, isCanvasOrPanel());
                return;
            }

            if(isPrimaryButton(event) && ModifierKeys.isAltMenuShortcut(event)) {
                // start drag-based panning
                pressed = true;
                // Pan start: circular layouts keep a transformed canvas point so handleDrag can
                // wrap around the ring; linear layouts use the screen point.
                dragOrigin = viewer.graphicsTransformer.isCircular() ? getCanvasPoint(true) : getCurrentMouseLocation();
                dragVisibleRect = viewer.canvas.getVisibleRect();
                return;
            }

            // Alt or Alt+Shift primary press starts a zoom gesture. pressed is not set, and on
            // release getDragRange turns the start location into either a click zoom or a range
            // zoom.
            if(isPrimaryButton(event) && (isAltOnly(event) || isAltShiftDown(event))) {
                // start an alt-drag zoom range
                annotationDragging = true;
                annotationDragStart = viewer.locations.locateWithFlags(canvasPoint(event), false, true);
                return;
            }

            // With primer binding active, a primary press only starts the tracker action.
            if(viewer.selectionManager.isPrimerBindingActive() && isPrimaryButton(event)) {
                viewer.selectionTracker.startAction("primer_bind");
                return;
            }

            // Any tool held from a previous press is cancelled before new tools are looked up.
            clearEditTool();
            clearActiveTool();

            // Tools are looked up only on a single primary press without the menu key; an edit
            // tool under the pointer wins over an active tool.
            if(event.getClickCount() == ONE &&
               isPrimaryButton(event) &&
               !isMenuDown(event)) {
                 activeEditTool = HoverTarget.find(viewer);
                if(activeEditTool == null)
                    activeTool = ActiveTool.find(viewer);
            }

            // Shift extends the selection only when the menu key is not also held.
            boolean extendSelection = isShiftDown(event) && !isMenuDown(event);
            SequenceViewerSelectionState selectionState = viewer.selectionManager.getSelectionState();
            // A plain press outside any tool resets click state. A menu-key press over an
            // annotation opens it for editing and ends the press.
            if(!extendSelection && activeEditTool == null && activeTool == null) {
                viewer.selectionManager.resetForClick(isMenuDown(event) || isPrimaryButton(event), isMenuDown(event));

                if(viewer.selectionManager.getMouseOverAnnotation() != null && isMenuDown(event)) {
                    viewer.editing.editHoveredAnnotation();
                    viewer.repaintAll();
                    return;
                }
            }

            // Popup or secondary presses select the row under the pointer first, unless it is
            // already selected, so the menu acts on that row.
            if(event.isPopupTrigger() || !isPrimaryButton(event)) {
                int rowIdx = viewer.painterController.indexLocator.rowAt(canvasPoint(event), false);
                if(rowIdx >= 0 && !viewer.selectionManager.isRowSelected(rowIdx) && viewer.selectionManager.selectRow(rowIdx)) {
                    viewer.repaintAll();
                }
            }

            // The popup menu receives the pointer position relative to the canvas and the row
            // index from rowAt. The pending graph press is dropped so the release is not forwarded
            // to a graph.
            if(event.isPopupTrigger()) {
                pendingPressEvent = null;
                int popupColumn = rowAt(canvasPoint(event));
                viewer.actionsManager.showPopupMenu(pointerRelativeTo(canvas), popupColumn);
                return;
            }

            if(!isPrimaryButton(event)) {
                return;
            }

            // From here on the press is a primary button press that the later drag and release
            // logic follows. Tool presses stop here because handleDrag and releaseImplementation
            // drive them.
            pressed = true;
            if((activeEditTool != null) || (activeTool != null)) {
                return;
            }

            // resizing was set by updateResizeState while hovering the handle, so the press only
            // records the starting width.
            if(resizing) {
                resizeStartWidth = viewer.sequenceNames.getWidth();
                return;
            }
            // Undoes any gap-drag preview left from an earlier press before a new mode starts.
            if(gapDragging) {
                gapDragging = false;
                endGapPreview();
            }

            // A press over a track in the left panel is handed to the track handler and becomes
            // the dragLocation for later drags.
            if(inLeftPanel(canvasPoint(event)) && pressLocation.track >= 0) {
                dragLocation = pressLocation;
                viewer.painterController.trackHandler.mousePressed(pressEvent.getMouseEvent(), pressLocation);
                viewer.repaintAll();
                return;
            }

            // Selection anchors are kept in pairs: transformed for layout hit tests and raw for
            // selectionChanged. selectSecond stays null until handleDrag sees more than 5 px of
            // movement.
            selectStart = getCanvasPoint(true);
            selectStartRaw = getCanvasPoint(false);
            selectSecond = null;
            selectSecondRaw = null;
            selectEnd = getCanvasPoint(true);
            selectEndRaw = getCanvasPoint(false);

            // Header hits update columnIndex, rowIndex and the pending indexes; updatePressedRow
            // may also change the row selection.
            if(updatePressedColumn(selectStart)) {
                viewer.repaintAll();
            }

            if(updatePressedRow(selectStart, extendSelection, isMenuDown(event), event.getClickCount() > 1)) {
                viewer.repaintAll();
            }
            // A press consumed by the tree ends here.
            if(viewer.sequenceTree.mousePressed(selectStart)) {
                viewer.repaintAll();
                return;
            }

            // A header row or column was hit, so no gap drag or residue selection starts.
            if(rowIndex >= -1 || columnIndex >= -1) {
                return;
            }

            // Gap drag bounds, for example selected columns 10..14 (min 10, maxInclusive 14,
            // length 5) with maxSequenceLength 100: max 100-10 = 90 and min -1-14 = -15. For a
            // reverse selection the length shifts both bounds inward, giving -10 and 85.
            if(canStartGapDrag()) {
                SequenceViewerLocations.Location gapLocation = getDragLocation();
                gapDragging = true;
                // MIN_VALUE differs from any clamped delta, so the first drag event always builds
                // a preview.
                lastGapDrag = Integer.MIN_VALUE;
                gapDragMoved = false;
                dragAnchorColumn = gapLocation.residueIndex;
                Interval interval = viewer.selectionManager.getSelectedResidueInterval();
                dragMaxDelta = viewer.maxSequenceLength - interval.getMin();
                dragMinDelta = -(1) - interval.getMaxInclusive();
                if(viewer.selectionManager.isReverseSelection()) {
                    dragMinDelta += interval.getLength();
                    dragMaxDelta -= interval.getLength();
                }
                return;
            }

            // The menu key adds to the selection. The state is captured so a failing
            // selectionChanged can be rethrown with full context.
            boolean addToSelection = isMenuDown(event);
            SequenceViewerSelectionState selectionStateBefore = viewer.selectionManager.getSelectionState();
            try {
                viewer.selectionManager.selectionChanged(selectStartRaw, selectSecondRaw, selectEndRaw, false, extendSelection, false, true, addToSelection);
            }
            catch (IllegalStateException e) {
                // Rethrows with the layout flag, all three anchor points, modifier state, both
                // hover snapshots and both selection states, keeping the original as the cause.
                throw new IllegalStateException(
                        "selectionChanged failed with isVerticallyCompresingContig=" + viewer.viewportLayout.isVerticallyCompressingContig() +
                        " and selectStartInScreenCoordinates=" + selectStartRaw +
                        " selectionSecondPointInScreenCoordinates=" + selectSecondRaw +
                        " selectEndInScreenCoordinates=" + selectEndRaw +
                        "shiftPressed=" + extendSelection +
                        " originallyDragging=" + wasPressed +
                        " mouseOverAnnotation1=" + (wrapper != null ? wrapper.getKey() : "null") +
                        " mouseOverAnnotation2=" + ((viewer.selectionManager.getMouseOverAnnotation() != null) ? viewer.selectionManager.getMouseOverAnnotation().getKey() : "null") +
                        " addToSelectionPressed=" + addToSelection +
                        " oldState1=" + selectionState + " oldState2=" + selectionStateBefore +
                        " oldMessage=" + e.getMessage() +
                        viewer.getDetailedDescription(), e);
            }
        }

        /**
         * Index for the popup menu. In the left panel it is the row header, falling back to the
         * column header when no row is hit; elsewhere it is the sequence under the point.
         */
        private int rowAt(Point point) {
            if(inLeftPanel(point)) {
                int rowIdx = viewer.painterController.indexLocator.rowAt(point, false);
                if(rowIdx == NO_INDEX) {
                    rowIdx = viewer.painterController.indexLocator.columnAt(point);
                }
                return rowIdx;
            }
            return viewer.locations.locateWithFlags(point, false, false).sequenceIndex;
        }

        /**
         * The left panel is every x less than the left width in combined pane coordinates.
         */
        private boolean inLeftPanel(Point point) {
            return point.getX() < viewer.viewportLayout.getLeftWidth();
        }

        /**
         * Wraps the event with the transformed canvas point and this listener's component for
         * graph handlers.
         */
        public CanvasMouseEvent pressEventFor(MouseEvent event) {
            return new CanvasMouseEvent(event, viewer, canvasPoint(event), component);
        }

        /**
         * With no stored press the release is dropped; this happens when releaseFallback already
         * synthesised one. pressLocation is cleared only after a normal return, while the override
         * is cleared in every case.
         */
        public void mouseReleased(MouseEvent e) {
            if(lastMouseEvent == null) {
                Logs.info("Got a mouseReleased event without a mouseDown event. This could be because we generated a fake mouse release event already and the real release event came in out of order. This real release event is going to be ignored");
                return;
            }
            lastMouseEvent = null;
            overrideLocation = screenPointOf(e);
            try {
                releaseImplementation(e);
                pressLocation = null;
            }
            finally {
                overrideLocation = null;
            }
        }

        /**
         * When a press is still outstanding at a move or at clearDragState, replays it as a
         * release and then a click with popupTrigger false. mouseReleased clears lastMouseEvent,
         * so one press yields at most one synthetic pair. The event argument is only logged and
         * may be null.
         */
        public void releaseFallback(MouseEvent event) {
            if(lastMouseEvent != null) {
                Logs.info("Java bug didn't generate mouse release and click events. Generating fake mouse release and click events for " + event + " / " + lastMouseEvent);
                final MouseEvent event1 = lastMouseEvent;
                MouseEvent event2 = new MouseEvent((Component)event1.getSource(), event1.getID(), event1.getWhen(), event1.getModifiers(), event1.getX(), event1.getY(), event1.getClickCount(), false, event1.getButton());
                mouseReleased(event2);
                mouseClicked(event2);
            }
        }

        /**
         * Release handling mirrors the press priorities: track drag, selection drag, graph
         * forwarding, annotation double-click, tools, pan, popup, column header, then zoom, row
         * header, gap drag and residue selection.
         */
        public void releaseImplementation(MouseEvent e) {
            if(viewer.progressRunner.isBusy("mouseReleased")) {
                return;
            }
            viewer.refreshAndClear();

            if(dragLocation != null) {
                resetPressed();
                viewer.painterController.trackHandler.mouseReleased(dragLocation, e);
                dragLocation = null;
                viewer.repaintAll();
                return;
            }

            // A selection drag commits only while isDragging reports the pointer inside the
            // components. Otherwise the offset is set to null, leaving the selection where it was.
            if(dragStartPoint != null) {
                if(isDragging()) {
                    Point point = computeCanvasPoint(false, isCanvasOrPanel());
                    viewer.selectionManager.setDragOffset(new Point2D.Double(point.getX() - dragStartPoint.getX(), point.getY() - dragStartPoint.getY()));
                    viewer.selectionManager.commitDrag();
                } else {
                    viewer.selectionManager.setDragOffset((Point2D)null);
                }
                dragStartPoint = null;
                resetPressed();
                viewer.repaintFast();
                return;
            }

            // The graph that received the press gets a matching release at the current transformed
            // point and is then forgotten.
            if(pendingPressEvent != null) {
                MouseEvent event = pendingPressEvent.createEvent(getCanvasPoint(true));
                pendingPressEvent.getGraph().getMouseHandler().mouseReleased(event);
                pendingPressEvent = null;
            }

            viewer.graphsView.mouseReleased(pressEventFor(e));
            viewer.refreshAndClear();

            // Second click after an unmoved edit-tool release opens that annotation's editor
            // instead of changing the selection.
            if(e.getClickCount() == 2 && hoverAnnotation != null) {
                viewer.selectionTracker.editAnnotation(hoverAnnotation);
                pressed = false;
                hoverAnnotation = null;
                return;
            }

            hoverAnnotation = null;

            // An unmoved active tool becomes a click: a region covering one sequence row (index to
            // index+1) and the single residue at the release point. A moved tool gets a final
            // update.
            if(activeTool != null) {
                if(!activeTool.hasMoved()) {
                    SequenceViewerLocations.Location location = viewer.locations.locateWithFlags(canvasPoint(e), true, true);
                    SequenceViewerSelectionState state = new SequenceViewerSelectionState(new SelectedRegion(location.sequenceIndex, location.sequenceIndex+ONE, location.residueIndex, location.residueIndex));
                    viewer.selectionManager.setSelectionState(state);
                } else {
                    activeTool.update();
                }
                activeTool = null;
                pressed = false;
                viewer.repaintAll();
                return;
            }

            // An unmoved edit tool selects its annotation and, if annotations are editable,
            // remembers it for a double click. The tool's edit is applied only when its target can
            // be edited.
            if(activeEditTool != null) {
                if(!activeEditTool.hasMoved()) {
                    SequenceViewerSelectionState state = viewer.selectionManager.selectionStateFor(activeEditTool.getAnnotation());
                    viewer.selectionManager.setSelectionState(state);
                    if(viewer.selectionTracker.canEditAnnotations()) {
                        hoverAnnotation = activeEditTool.getAnnotation();
                    }
                }
                SequenceEdit edit = activeEditTool.getEdit();
                clearEditTool();

                pressed = false;
                if(edit == null) {
                    return;
                }
                if(viewer.editing.canApply(edit.getTarget())) {
                    viewer.editing.apply(edit);
                    viewer.selectionManager.editApplied();
                }
                return;
            }

            // End of a pan drag; scrolling already happened during the drag.
            if(dragOrigin != null) {
                pressed = false;
                return;
            }

            if(e.isPopupTrigger()) {
                viewer.actionsManager.showPopupMenu(pointerRelativeTo(canvas), rowAt(canvasPoint(e)));
                return;
            }

            // A column header release only acts if the pointer is still on the pressed column.
            // updatePendingColumn resets pendingColumn to NO_INDEX when the drag leaves it, so
            // dragging off cancels.
            if(columnIndex >= -1) {
                if(pendingColumn == columnIndex) {
                    if(viewer.addReferencedDocument(columnIndex, isMenuDown(e))) {
                        viewer.repaintAll();
                    }
                }
                columnIndex = NO_INDEX;
                pressed = false;
                return;
            }

            if(!isPrimaryButton(e)) {
                pressed = false;
                return;
            }

            // getDragRange is non-null only after an Alt or Alt+Shift press. A click form zooms by
            // a factor of 2 at the location (Alt doubles, Alt+Shift halves) except in sub-viewers.
            // A range form zooms to it with one residue of padding, for example 10..20 becomes
            // 9..21.
            if(enabled) {
                // zoom to the alt-dragged range, or by a factor of 2 when it was a click
                DragRange range = getDragRange(isAltShiftDown(e));
                if(range != null) {
                    if(range.location != null) {
                        if(!viewer.isSubViewer()) {
                            double zoomStep = viewer.zoom.scale*2;
                            if(isAltShiftDown(e)) {
                                zoomStep = viewer.zoom.scale/2;
                            }
                            viewer.zoom.zoomTo(zoomStep, range.location);
                        }
                    } else {
                        viewer.zoom.zoomToRange(range.getSequenceIndex(), range.getStart()-1, range.getEnd()+1);
                    }
                }
            }
            // Cleared here so the next release cannot reuse this zoom start.
            annotationDragStart = null;
            if(!pressed) {
                return;
            }

            if(annotationDragging) {
                return;
            }

            if(resizing) {
                pressed = false;
                return;
            }

            viewer.selectionState.reset();

            selectEnd = computeCanvasPoint(true, isCanvasOrPanel());
            selectEndRaw = computeCanvasPoint(false, isCanvasOrPanel());

            // Delta is taken at the release point. The preview is undone first, and the real move
            // is made only if some non-zero delta was seen during the drag or now.
            int gapDelta = gapDragDelta(selectEnd);
            if(gapDelta != 0) {
                gapDragMoved = true;
            }
            boolean wasGapDrag = gapDragging && gapDragMoved;

            if(gapDragging) {
                gapDragging = false;
                endGapPreview();
            }

            if(wasGapDrag) {
                if(gapDelta != 0) {
                    viewer.editing.moveSelection(gapDelta, true);
                    viewer.refreshLayout();
                }
            } else {
                // Row header release: updateRowShift commits the move. If nothing moved and the
                // press was on an already selected row, the selection collapses to that row
                // (residues 0..0) unless a neighbouring row is selected, in which case selectRow
                // is used.
                if(rowIndex >= -1) {
                    updateRowShift(selectEnd, true);
                    int rowIdx = viewer.painterController.indexLocator.rowAt(selectEnd, false);
                    if(rowIdx >= -1 && rowShift == 0 && overGap) {
                        if(!viewer.selectionManager.isRowSelected(rowIdx - ONE) && !viewer.selectionManager.isRowSelected(rowIdx+ONE)) {
                            viewer.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(rowIdx, rowIdx+ONE, 0, 0)});
                            viewer.repaintAll();
                        } else {
                            if(viewer.selectionManager.selectRow(rowIdx)) {
                                viewer.repaintAll();
                            }
                        }
                    }
                } else{
                    // Located with annotations included so a double click on an annotation opens
                    // its editor.
                    SequenceViewerLocations.Location location = viewer.locations.locateWithFlags6(selectEndRaw, false, false, false, true, true);
                    boolean hasAnnotation = location.annotationId != null;
                    // Double click or more on an annotation edits it when allowed. Elsewhere
                    // selectAt gets clickCount-2 as a level, so a double click passes 0 and a
                    // triple click passes 1.
                    if(hasAnnotation && e.getClickCount() >= 2) {
                        if(viewer.selectionTracker.canEditAnnotations()) {
                            viewer.selectionTracker.editAnnotation(viewer.annotationsManager.getAnnotation(location.annotationId));
                        }
                    } else if(!hasAnnotation && e.getClickCount() >= 2) {
                        SequenceViewerLocations.Location location1 = viewer.locations.locateWithFlags(canvasPoint(e), false, true);
                        viewer.selectionManager.selectAt(location1.sequenceIndex, location1.residueIndex, e.getClickCount()-2, location1);
                    } else {
                        // A fixed selection snaps the end back to the start and extends from the
                        // press, so the click does not stretch it.
                        boolean extendFromPress = false;
                        if(viewer.selectionManager.isSelectionFixed()) {
                            selectEnd = selectStart;
                            selectEndRaw = selectStartRaw;
                            extendFromPress = true;
                        }
                        viewer.selectionManager.selectionChanged(selectStartRaw, selectSecondRaw, selectEndRaw, true, isShiftDown(e), extendFromPress, false, false);
                        if(e.getClickCount() > 1) {
                            viewer.selectionManager.resetForClick(false, false);
                        }
                    }
                }
            }
            pressed = false;

            // The move handler refreshes tooltip and hover state. If the pointer travelled under 5
            // screen pixels from the press and something is selected, the selection summary
            // tooltip is shown.
            mouseMoved(e);  // ensure tooltip is up to date
            if(getCurrentMouseLocation().distance(pressPoint) < 5 && !viewer.selectionManager.isSelectionEmpty()) {
                viewer.annotationsManager.annotationToolTips.show(viewer.selectionManager.getSelectionSummary(), viewer.selectionManager.getSelectionTarget());
            }
            
        }

        /**
         * Raises the shared tooltip dismiss delay to Integer.MAX_VALUE while inside and remembers
         * the old value. mouseExited restores it only if the saved value is positive.
         */
        public void mouseEntered(MouseEvent e) {
            viewer.refreshAndClear();
            savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            updateHighlight(canvasPoint(e));
            enteredCount++;
            viewer.repaintFast();
            viewer.selectionManager.pointerStateChanged();
        }

        public void mouseExited(MouseEvent e) {
            viewer.refreshAndClear();
            if(savedDismissDelay > 0) {
                ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
            }
            updateHighlight((Point)null);
            enteredCount--;
            viewer.repaintFast();
            viewer.selectionManager.pointerStateChanged();
        }

        /**
         * Same override pattern as the other handlers, so handleDrag and its point lookups use
         * this event's screen position.
         */
        public void mouseDragged(MouseEvent e) {
            overrideLocation = screenPointOf(e);
            try {
                dragImplementation(e);
            }
            finally {
                overrideLocation = null;
            }
        }

        /**
         * The Shift state becomes handleDrag's forward flag, which extends selections, speeds
         * panning by 5 and picks the auto-scroll runnable.
         */
        public void dragImplementation(MouseEvent e) {
            viewer.refreshAndClear();

        
            if(!component.isShowing()) {
                return;
            }

            handleDrag(isShiftDown(e));
        }

        /**
         * Any press whose release never arrived is settled before the move is processed.
         */
        public void mouseMoved(MouseEvent e) {
            releaseFallback(e);

            overrideLocation = screenPointOf(e);
            try {
                moveImplementation(e);
            }
            finally {
                overrideLocation = null;
            }
        }

        /**
         * Skipped while the viewer is busy. After hover-colour, hover-state and text updates it
         * locates the pointer for overSequence and track hover. It then repaints when
         * detailed-tooltip visibility or the tool under the pointer changes.
         */
        public void moveImplementation(MouseEvent e) {
            if(viewer.progressRunner.isBusy("mouseMoved")) {
                return;
            }
            viewer.refreshAndClear();

            // Custom colour hover uses the raw, untransformed point.
            if(!viewer.getCustomColors().isEmpty()) {
                Point point = getCanvasPoint(false);
                viewer.rendererSettings.updateHover(point.x, point.y, false, viewer.getCustomColors());
            }

            if(!component.isShowing()) {
                return;
            }

            updateMouseState();
            if(viewer.graphicsTransformer.needsRepaintOnMove()) {
                viewer.repaintFast();
            }

            updateInfoText(e);
            updateAnnotationText(e);

            SequenceViewerLocations.Location location = viewer.locations.locateWithFlags(canvasPoint(e), false, true);
            overSequence = viewer.selectionManager.isOnSequence(location);

            viewer.selectionManager.setHoverStatus((String)null);
            if(inLeftPanel(canvasPoint(e)) && location.track >= 0) {
                MouseEvent event = new CanvasMouseEvent(e, viewer, getCanvasPoint(false), viewer.canvas).getMouseEvent();
                viewer.painterController.trackHandler.mouseMoved(event, location);
                if(event.isConsumed()) {
                    viewer.repaintAll();
                }
            }

            // Repaints only when detailed-tooltip visibility flips, not on every move.
            boolean tooltipNow = viewer.annotationsManager.annotationToolTips.isDetailedShowing();
            if(tooltipShowing != tooltipNow) {
                tooltipShowing = tooltipNow;
                viewer.repaintAll();
            }

            // repaint the canvas when the tool under the pointer changes
            ActiveTool newTool = ActiveTool.find(viewer);
            if(!Objects.equals(previousTool, newTool)) {
                viewer.repaintCanvasOnly();
            }
            previousTool = newTool;
        }

        /**
         * Builds text for residues hidden immediately left of the pointer column. It walks back
         * from column-1 while sites are hidden, keeps non-gap residues, reverses and uppercases
         * them. Example: hidden columns 5..7 holding 'a','-','c' with the pointer at 8 give "AC".
         */
        private void updateInfoText(MouseEvent e) {
            infoText = "";

            if(!viewer.toolTipsHelper.isActive() || !viewer.viewportLayout.isSequenceVisible())
                return;

            SequenceViewerLocations.Location location = viewer.locations.locateWithFlags(canvasPoint(e), true, true);
            if(location.annotationId != null) {
                return;
            }
            int column = location.residueIndex;
            // column > 0 leaves at least one column to the left to inspect.
            if(location.sequenceIndex >= 0 && column > 0) {
                StringBuilder builder = new StringBuilder();
                column -= 1;
                boolean masked = false;
                // The masked note is chosen when any walked column is masked and the
                // hide-masked-sites option is on; otherwise the insertion note names the current
                // gap-hiding setting.
                while(column >= 0 && viewer.toolTipsHelper.isHiddenSite(column)) {
                    if(viewer.extensionsHelper.isMasked(column)) {
                        if(viewer.controls.layoutOptions.isHideMaskedSites()) {
                            masked = true;
                        }
                    }
                    char residue = viewer.residues.getResidue(location.sequenceIndex, column);
                    if(residue != '-') {
                        builder.append(residue);
                    }
                    column -= 1;
                }
                if(builder.length() > 0) {
                    infoText = builder.reverse().toString().toUpperCase();
                    // Runs over 10 letters are cut to the first 10 plus the full count, for
                    // example 25 letters become "ABCDEFGHIJ ... (25 <units>)".
                    if(infoText.length() > 10) {
                        infoText = infoText.substring(0, 10) + " ... (" +  StringUtilities.commaFormat(infoText.length()) + " " + viewer.getUnitsPlural() + ")";
                    }
                    if(masked) {
                        infoText = infoText + " (masked region, see 'Hide masked sites' setting in cog section)";
                    } else {
                        infoText = infoText + " (insertion, see 'Hide sites over " + ((SequenceViewerLayoutOptions.HideGapsOptionValue) viewer.controls.layoutOptions.hideGapsOption.getValue()).getLabel() + " gaps' setting in cog section)";
                    }
                }
            }
        }

        /**
         * Finds text for the first editing-type annotation under the pointer, using only its first
         * interval. It runs when the show-annotation-info option is on and an annotation exists at
         * the column.
         */
        private void updateAnnotationText(MouseEvent e) {
            annotationText = "";

            if(!viewer.viewportLayout.isSequenceVisible())
                return;

            SequenceViewerLocations.Location location = viewer.locations.locateWithFlags(canvasPoint(e), false, true);
            SequenceViewerLocations.Location location1 = viewer.locations.locateWithFlags(canvasPoint(e), true, true);
            int column = location.residueIndex;
            int sequenceIdx = location.sequenceIndex;
            if((Boolean)viewer.controls.annotationOptions.showAnnotationInfo.getValue() && sequenceIdx >= 0 && column >= 0 && viewer.annotationsManager.hasAnnotationAt(sequenceIdx, column, true)) {
                for(SequenceAnnotationWrapper wrapper : viewer.annotationsManager.getAnnotations(sequenceIdx, false, false)) {
                    if(wrapper.isEditingType()) {
                        if(wrapper.getNumberOfIntervals() != 0) {
                            // Interval indexes are shifted down by one before comparing with
                            // residue columns, so an interval 5..8 matches columns 4..7.
                            SequenceAnnotationInterval interval = wrapper.getInterval(0);
                            int minIdx = interval.getMinimumIndex()-ONE;
                            int maxIdx = interval.getMaximumIndex()-ONE;
                            boolean hit;
                            // A between-bases interval has no width, so it is hit when the second
                            // lookup (flag true) lands on its minimum index.
                            if(interval.isBetweenBases()) {
                                hit = location1.residueIndex == minIdx;
                            } else {
                                hit = minIdx <= column && maxIdx >= column;
                            }
                            if (hit) {
                                annotationText = AnnotationTooltips.getText(viewer, wrapper, true);
                                return;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Copies of wheel events waiting for the next flush on the event thread.
         */
        private List<MouseWheelEvent> wheelEvents = new ArrayList<>();

        /**
         * Handles a burst of wheel events as one batch and then reports a single scroll-position
         * change.
         */
        private Runnable wheelFlush = new Runnable() {
            public void run() {
                // process the queued wheel events in one batch
                List<MouseWheelEvent> list = new ArrayList<>(wheelEvents);
                // The queue is copied and cleared before processing, so events queued during the
                // batch wait for the next flush. dispatchDepth lets isDispatching report an active
                // batch.
                wheelEvents.clear();
                dispatchDepth++;
                for(MouseWheelEvent event : list) {
                    applyWheel(event);
                }
                dispatchDepth--;
                if(!list.isEmpty())
                    viewer.panes.scrollPositionChanged();
            }
        };

        /**
         * Consumes the original and queues a copy with the same source, modifiers, scroll type,
         * amount and rotation, then schedules a flush.
         */
        public void mouseWheelMoved(MouseWheelEvent e) {
            MouseWheelEvent event = new MouseWheelEvent((Component)e.getSource(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getScrollType(), e.getScrollAmount(), e.getWheelRotation());
            wheelEvents.add(event);
            e.consume();
            viewer.edtRunner.invokeLater(wheelFlush);
        }

        /**
         * Alt, Alt+Shift or Ctrl with non-zero rotation zooms outside sub-viewers. Without those
         * keys, the event is forwarded to the panes when wheel scrolling is off and Shift is up,
         * and otherwise scrolls the canvas.
         */
        public void applyWheel(MouseWheelEvent e) {
            viewer.refreshAndClear();
            // When zooming is disabled the zoom wheel event is still consumed, so it neither zooms
            // nor scrolls.
            if (!viewer.isSubViewer() && (isAltOnly(e) || isAltShiftDown(e) || isCtrlDown(e)) && e.getWheelRotation() != 0) {
                if(enabled) {
                    viewer.selectionState.reset();
                    zoomOut.set(e.getWheelRotation() > 0);
                    // Positive rotation zooms out. The direction is stored in zoomOut and the
                    // runnable reads it when it runs, so only the last direction set before then
                    // takes effect.
                    CallSoon.add(zoomRunnable, 0, true);
                }

                e.consume();
            }
            
            else if(!wheelScrollEnabled && !e.isShiftDown()) {
                viewer.panes.dispatchEvent(e);
            } else {
                // Shift (bit 6 of the extended modifiers, SHIFT_DOWN_MASK) or no vertical
                // scrollbar turns the wheel into horizontal scrolling.
                if(viewer.canvas.hasVerticalScrollbars() && ((e.getModifiersEx() & (1 << 6)) <= 0)) {
                    // vertical scroll
                    canvas.scroll.dispatchEvent(e);
                } else {
                    // horizontal scroll
                    Rectangle rectangle = new Rectangle(viewer.canvas.getVisibleRect());

                    // Horizontal step is units times the horizontal unit increment, for example 3
                    // units with increment 16 gives 48 px, wrapped for circular views.
                    int scrollAmount = e.getUnitsToScroll()*viewer.canvas.scroll.getHorizontalScrollBar().getUnitIncrement();
                    rectangle.setLocation(wrapHorizontal(rectangle.x + scrollAmount), rectangle.y);
                    viewer.canvas.scrollRectToVisible(rectangle);

                    e.consume();
                }
                if(!wheelScrollEnabled) {
                    viewer.applyPendingBindings();
                }
            }
        }

        /**
         * Latest wheel zoom direction, read by zoomRunnable.
         */
        private AtomicBoolean zoomOut = new AtomicBoolean(false);

        /**
         * Skips zooming if the viewer was disposed between scheduling and running.
         */
        private Runnable zoomRunnable = new Runnable() {
            public void run() {
                if(viewer.isDisposed())
                    return;

                if(zoomOut.get()) {
                    viewer.zoom.zoomOut(false);
                } else {
                    viewer.zoom.zoomIn(false);
                }
            }
        };
    }

    /**
     * Wraps x into [0, canvas width minus visible width) for circular layouts. Example: width 1000
     * and visible 400 give a limit of 600, so -50 becomes 550 and 650 becomes 50; a limit of 0 or
     * less yields 0. Linear layouts return x unchanged.
     */
    private int wrapHorizontal(int x) {
        if(viewer.graphicsTransformer.isCircular()) {
            int largest = viewer.canvas.getCanvasWidth() - viewer.canvas.getVisibleRect().width;
            if(largest <= 0) {
                x = 0;
            }  else {
                while(x < 0) {
                    x += largest;
                }
                while(x >= largest) {
                    x -= largest;
                }
            }
        }
        return x;
    }

    /**
     * Cancels both tools, undoes any gap preview and synthesises a release for any press each
     * listener still holds.
     */
    public void clearDragState() {
        clearEditTool();
        clearActiveTool();
        endGapPreview();

        for(Object mouseListener : mouseListeners) {
            ((CanvasMouseListener)mouseListener).releaseFallback(null);
        }
    }

    /**
     * The tool is cancelled before the reference is dropped so any preview it set up is withdrawn.
     */
    private void clearEditTool() {
        if(activeEditTool != null) {
            activeEditTool.cancel();
            activeEditTool = null;
        }
    }

    private void clearActiveTool() {
        if(activeTool != null) {
            activeTool.cancel();
            activeTool = null;
        }
    }

    /**
     * Reruns updateMouseState later when the viewer still had pending changes.
     */
    private final Runnable mouseStateUpdater = new Runnable() {
        public void run() {
            updateMouseState();
        }
    };

    /**
     * Deferred while the viewer has pending changes and ignored before the first paint. Hover
     * updates run only while no button is pressed, but the gap under the pointer and the cursor
     * are updated on every call. Any hover change triggers one repaint.
     */
    public void updateMouseState() {
        if(viewer.hasPendingChanges()) {
            viewer.edtRunner.invokeLater(mouseStateUpdater);
            return;
        }
        if(!viewer.firstPaintDone)  {
            Logs.warning("shouldn't receive a mouse move before first paintOrInvalidate");
            return;
        }
        boolean changed = false;
        Point point = getCanvasPoint(true);
        if(!pressed) {
            if(updatePendingRow(point)) {
                changed = true;
            }
        }
        if(!pressed) {
            if(updateHoveredItem(point)) {
                changed = true;
            }
        }
        if(!pressed) {
            if(updatePendingColumn(point)) {
                changed = true;
            }
        }
        updateGapUnderPointer(point);
        if(!pressed) {
            if(viewer.sequenceTree.mouseMoved(point)) {
                changed = true;
            }
        }
        if(!pressed) {
            if(updateResizeState()) {
                changed = true;
            }
        }
        if(!pressed) {
            updateHighlight(point);
        }
        if(!pressed) {
            Point point1 = getCanvasPoint(false);
            viewer.selectionManager.mouseMovedTo(point1);
        }

        if(changed) {
            viewer.repaintAll();
        }

        viewer.cursor.update();
    }

    /**
     * A graph layer counts as hovered only while isDragging is true and the pointer is on a graph.
     * The old graph gets an exit, the new one an enter, and an unchanged graph a move. A consumed
     * event triggers a repaint, and returns report whether the item changed.
     */
    private boolean updateHoveredItem(Point point) {
        SequenceViewerLocations.Location location = viewer.locations.locateWithFlags(point, false, true);
        GraphLayer newItem = null;
        if(isDragging() && location.graphIndex >= 0) {
            newItem = viewer.graphsView.getGraph(location.graphSequence, location.graphIndex);
        }
        boolean changedItem = newItem != hoveredGraph;
        boolean consumed = false;
        if(changedItem) {
            if(hoveredGraph != null) {
                // The exit event carries zero coordinates and modifiers; only its consumed flag is
                // read afterwards.
                MouseEvent exitEvent = new MouseEvent(viewer.canvas, 0, System.currentTimeMillis(), 0, 0, 0, 0, false);
                hoveredGraph.getMouseHandler().mouseExited(exitEvent);
                consumed = exitEvent.isConsumed();
            }
            if(newItem != null) {
                MouseEvent enterEvent = CanvasMouseEvent.create(viewer, point, location);
                newItem.getMouseHandler().mouseEntered(enterEvent);
                consumed |= enterEvent.isConsumed();
            }
        } else if(newItem != null) {
            MouseEvent moveEvent = CanvasMouseEvent.create(viewer, point, location);
            newItem.getMouseHandler().mouseMoved(moveEvent);
            consumed |= moveEvent.isConsumed();
        }
        boolean notifySelectionManager = hoveredGraph != newItem;
        hoveredGraph = newItem;
        if(consumed) {
            viewer.repaintAll();
        }
        if(notifySelectionManager) {
            viewer.selectionManager.pointerStateChanged();
        }
        return changedItem;
    }

    /**
     * Adds the event offset to its component's on-screen origin. If the component is not on screen
     * it logs and falls back to the event's own screen location.
     */
    private static Point screenPointOf(MouseEvent e) {
        Point screenPoint;
        try {
            screenPoint = new Point(e.getComponent().getLocationOnScreen());
        }
        catch (IllegalComponentStateException e1) {
            Logs.info("Failed to get component state: " + e1.getMessage());
            return e.getLocationOnScreen();
        }
        screenPoint.translate(e.getX(), e.getY());
        return screenPoint;
    }

    /**
     * Graph layer currently hovered, updated by updateHoveredItem and read by the cursor and
     * description getters.
     */
    private GraphLayer hoveredGraph = null;

    /**
     * Selection anchors in transformed and raw pairs: start at press, second once a drag passes 5
     * px, end at the latest drag or release.
     */
    private Point selectStart;
    private Point selectStartRaw;
    private Point selectSecond = null;
    private Point selectSecondRaw = null;
    /**
     * Hidden-residue text and annotation text rebuilt on each move; both are empty when nothing
     * applies.
     */
    private String infoText = "";
    private String annotationText = "";
    private Point selectEnd;
    private Point selectEndRaw;


    public String getInfoText() {
        return infoText;
    }

    public String getAnnotationText() {
        return annotationText;
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isToolActive() {
        return (activeTool != null) || (activeEditTool != null);
    }

    /**
     * True only during a selection drag, which is the only mode that sets dragStartPoint.
     */
    public boolean isDraggingSelection() {
        return isPressed() && (dragStartPoint != null);
    }

    /**
     * Set by primary presses that drive a drag mode and cleared by the release paths and
     * resetPressed. updateMouseState skips hover updates while it is true.
     */
    private boolean pressed = false;

    /**
     * Also counts tools merely under the pointer, not just tools held by a press.
     */
    public boolean hasActiveTool() {
        return (activeEditTool != null) ||
                (HoverTarget.find(viewer) != null) ||
                (activeTool != null) ||
                (ActiveTool.find(viewer) != null);
    }

    /**
     * Falls back to the tool last seen under the pointer, so the tool end under the pointer
     * reports active even before a press.
     */
    public boolean isActiveTool(int index, boolean start) {
        ActiveTool tool = activeTool;
        if(tool == null) {
            tool = previousTool;
        }
        if(tool != null && tool.getIndex() == index && tool.isStart() == start) {
            return true;
        }
        return false;
    }

    public HoverTarget getActiveEditTool() {
        return activeEditTool;
    }

    public SequenceAnnotationWrapper getEditedAnnotation() {
        return activeEditTool != null ? activeEditTool.getAnnotation() : null;
    }

    /**
     * Null until the edit tool has moved, so callers show no position for a bare press.
     */
    public Integer getEditPosition() {
        if(activeEditTool != null && activeEditTool.hasMoved()) {
            return activeEditTool.getPosition();
        }
        return null;
    }

    /**
     * Button 1 only. On macOS a button-1 press with Ctrl held (mask 128, CTRL_DOWN_MASK) is not
     * primary, so it takes the secondary and popup paths.
     */
    private boolean isPrimaryButton(MouseEvent event) {
        int ctrlMask = 128;

        if(event.getButton() != MouseEvent.BUTTON1) {
            return false;
        }
        if(!SystemUtilities.isMac()) {
            return true;
        }
        return (event.getModifiersEx() & ctrlMask) != ctrlMask;
    }

    /**
     * Bit 6 of the extended modifiers is SHIFT_DOWN_MASK; the menu check uses the platform
     * shortcut mask.
     */
    private boolean isShiftDown(MouseEvent e) { return (e.getModifiersEx() & (1 << 6)) != 0; }
    private boolean isMenuDown(MouseEvent e) { return (e.getModifiersEx() & ModifierKeys.MENU_SHORTCUT_MASK) != 0; }


    /**
     * gapDragging marks an active gap drag; gapDragMoved records that a non-zero delta was seen,
     * which the release needs before it commits.
     */
    private boolean gapDragging = false;
    private boolean gapDragMoved = false;

    /**
     * Location of an Alt or Alt+Shift press, consumed by getDragRange on release.
     */
    private SequenceViewerLocations.Location annotationDragStart = null;
    private boolean annotationDragging = false;

    /**
     * Bit 9 is ALT_DOWN_MASK; isAltOnly needs Shift up and isAltShiftDown needs it down, so the
     * two never both hold.
     */
    private boolean isAltOnly(MouseEvent event) {
        return (event.getModifiersEx() & (1 << 9)) != 0 &&
                (event.getModifiersEx() & (1 << 6)) == 0;
    }

    private boolean isAltShiftDown(MouseEvent event) {
        return (event.getModifiersEx() & (1 << 9)) != 0 &&
                (event.getModifiersEx() & (1 << 6)) != 0;
    }

    /**
     * Bit 7 is CTRL_DOWN_MASK.
     */
    private boolean isCtrlDown(MouseEvent e) { return (e.getModifiersEx() & (1 << 7)) != 0; }
    public void resetPressed() { pressed = false; }

    /**
     * Tooltip dismiss delay saved on entry; 0 until the first entry, so an exit before any entry
     * leaves the delay untouched.
     */
    private int savedDismissDelay = 0;

    public int getPendingRow() {
        return pendingRow;
    }

    public int getPendingColumn() {
        return pendingColumn;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Header row and column shown as pending for painting; both start as NO_INDEX and
     * isPendingIndex matches either.
     */
    private int pendingRow = NO_INDEX;
    private int pendingColumn = NO_INDEX;
    public boolean isPendingIndex(int i) { return i == pendingRow || i == pendingColumn; }

    /**
     * While a column press is active (columnIndex at least -1), any other column under the pointer
     * is recorded as NO_INDEX, so the pending column stays set only over the pressed one. Returns
     * whether it changed.
     */
    private boolean updatePendingColumn(Point point) {
        int column = viewer.painterController.indexLocator.columnAt(point);

        if(columnIndex >= -1 && column >= -1) {
            if(column != columnIndex) {
                column = NO_INDEX;
            }
        }
        if(pendingColumn != column) {
            pendingColumn = column;
            return true;
        }
        return false;
    }


    /**
     * Gap position under the pointer, refreshed on every mouse state update.
     */
    private int gapRow = NO_INDEX;
    private int gapIndex = NO_INDEX;


    public int getPressedColumn() {
        return pressedColumn;
    }

    
    /**
     * Records the pressed header row and clears any earlier row shift; a header hit also drops the
     * pending graph press. NO_INDEX stops early. Double clicks may add a referenced document. A
     * plain press on a selected row leaves the selection so a drag can move all selected rows;
     * otherwise the menu key toggles, Shift extends, or the row is selected alone.
     */
    private boolean updatePressedRow(Point point, boolean shiftPressed, boolean addToSelectionPressed, boolean doubleClicked) {
        int row = viewer.painterController.indexLocator.rowAt(point, false);
        if(row != NO_INDEX) {
            pendingPressEvent = null;
        }
        rowIndex = row;
        rowShift = 0;
        boolean changed = false;
        if(row != pendingRow) {
            pendingRow = row;
            changed = true;
        }
        if(row < -1) {
            return changed;
        }

        overGap = false;

        if(doubleClicked) {
            if(viewer.addReferencedDocument(row, addToSelectionPressed)) {
                return true;
            }
        }

        if(!shiftPressed && !addToSelectionPressed && viewer.selectionManager.isRowSelected(row)) {
            overGap = true;
            return changed;
        }

        if (addToSelectionPressed) {
            if (viewer.selectionManager.toggleRow(row)) {
                changed = true;
            }
        }
        else if (shiftPressed) {
            if (viewer.selectionManager.extendSelectionToRow(row)) {
                changed = true;
            }
        }
        else if (viewer.selectionManager.selectRow(row)) {
                changed = true;
        }
        return changed;
    }

    /**
     * Hover-only row tracking; returns true when the row under the pointer differs from the stored
     * one.
     */
    private boolean updatePendingRow(Point point) {
        int row = viewer.painterController.indexLocator.rowAt(point, false);
        if(pendingRow != row) {
            pendingRow = row;
            return true;
        }
        return false;
    }

    /**
     * Sets both the pressed and pending column from the point; returns true if either changed.
     */
    private boolean updatePressedColumn(Point point) {
        boolean changed = false;
        int column = viewer.painterController.indexLocator.columnAt(point);
        if(columnIndex != column) {
            columnIndex = column;
            changed = true;
        }
        if(column != pendingColumn) {
            pendingColumn = column;
            changed = true;
        }
        return changed;
    }

    private void updateGapUnderPointer(Point point) {
        gapRow = viewer.painterController.indexLocator.gapRowAt(point);
        gapIndex = viewer.painterController.indexLocator.gapIndexAt(point);
    }


    public boolean hasPendingGap() {
        return gapRow != NO_INDEX;
    }

    public int getGapIndex() {
        return gapIndex;
    }    

    /**
     * Decides whether the name-column highlight is drawn. It requires a point, visible names, no
     * press and no resize, and x at or past the tree width but short of the content's right edge
     * minus EDGE_MARGIN. It also requires y of 0 or more.
     */
    private boolean shouldAutoScroll(Point cursorPos) {
        if(cursorPos == null) {
            return false;
        }
        if(!viewer.sequenceNames.isVisible()) {
            return false;
        }
        if(pressed) {
            return false;
        }
        if(resizing) {
            return false;
        }


        if(cursorPos.getX() >= viewer.canvas.getVisibleRect().getX()+viewer.sequenceTree.getWidth()+viewer.viewportLayout.gutterWidth+viewer.viewportLayout.getContentWidth()-EDGE_MARGIN) {
            return false;
        }
        if(cursorPos.getX() < viewer.sequenceTree.getWidth()) {
            return false;
        }
        if(cursorPos.getY() < 0) {
            return false;
        }
        return true;
    }
    private boolean highlighted = false;

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Repaints only on an actual change.
     */
    private void setHighlighted(boolean v) {
        if(highlighted == v) {
            return;
        }
        highlighted = v;
        viewer.repaintAll();
    }

    Runnable highlightOn = new Runnable() {
        public void run() {
            setHighlighted(true);
        }
    };

    Runnable highlightOff = new Runnable() {
        public void run() {
            setHighlighted(false);
        }
    };


    /**
     * Turning on waits 500 ms while turning off is scheduled at once. Each branch cancels the
     * opposite runnable, so leaving before the delay ends cancels the pending highlight.
     */
    private void updateHighlight(Point point) {
        boolean shouldDraw = shouldAutoScroll(point);
        if(shouldDraw) {
            viewer.edtRunner.cancel(highlightOff);
            if(shouldDraw != highlighted) {
                viewer.edtRunner.schedule(highlightOn, 500, true);
            }
        } else {
            viewer.edtRunner.cancel(highlightOn);
            if(shouldDraw != highlighted) {
                viewer.edtRunner.schedule(highlightOff, 0, true);
            }
        }
    }

    /**
     * New width is the start width plus horizontal pointer travel, clamped to 10..500. For example
     * 150 moved -200 gives 10. It returns true whenever resizing, even without movement, so
     * handleDrag stops there.
     */
    private boolean updateResize() {
        if(resizing) {
            int dx = getCurrentMouseLocation().x - pressPoint.x;
            if(dx != 0) {
                int newWidth = this.resizeStartWidth + dx;
                if(newWidth < 10) {
                    newWidth = 10;
                }
                if(newWidth > 500) {
                    newWidth = 500;
                }

                viewer.layoutState.namesWidth = newWidth;
                viewer.layoutState.apply();
                viewer.refreshLayout();
            }
            return true;
        }
        return false;
    }

    private boolean resizing = false;

    /**
     * Returns whether the hover-derived resize flag flipped, so the caller repaints.
     */
    private boolean updateResizeState() {
        boolean newState = isOverResizeHandle();
        boolean changed = (resizing != newState);
        resizing = newState;
        return changed;
    }

    /**
     * Needs a resizable name column and the pointer over the left or top-left pane. x must be
     * within 13 px left of the handle or beyond it, and at least half the handle's x; for a handle
     * at 200 that means x >= 187.
     */
    private boolean isOverResizeHandle() {
        if(viewer.viewportLayout.isNamesResizable() && (isPointerOver(leftComponent) || isPointerOver(topLeftComponent))) {
            Point point = getCanvasPoint(true);
            Point2D edgePoint = viewer.locations.getPositionAt(0, 0, SequenceViewerLocations.CanvasPosition.HORIZONTAL_RESIZE, null);
            return (point.x >= edgePoint.getX() - 13 && point.x >= (edgePoint.getX() / 2));
        } else {
            return false;
        }
    }

    public boolean isResizing() {
        return resizing;
    }

    /**
     * Static, so it is shared by every handler instance; it holds the screen point of the event
     * being dispatched and is null otherwise.
     */
    private static Point overrideLocation = null;



    /**
     * Must run on the event thread. It returns a copy of the override so callers may translate it.
     * Otherwise it asks MouseInfo and returns (-1,-1) when pointer info is null or the query
     * throws.
     */
    public static Point getCurrentMouseLocation() {
        Utils.assertEventThread();
        if(overrideLocation != null) {
            return new Point(overrideLocation);
        }

        try {
            final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            if(pointerInfo ==  null) {
                return new Point(-1,-1);
            }
            return pointerInfo.getLocation();
        }
        catch (Exception e1) {
            return new Point(-1,-1);
        }
    }

    /**
     * Converts the pointer's screen position to the component's coordinates. If the component is
     * not showing it returns the untranslated screen point and reports the stack trace, unless the
     * application is shutting down. Tests hit an assertion and other runs show a dialog.
     */
    public static Point pointerRelativeTo(Component component) {
        Point pointerPos = getCurrentMouseLocation();

        if(component.isShowing()) {
            pointerPos.translate(-(int)component.getLocationOnScreen().getX(), -(int) component.getLocationOnScreen().getY());
        } else if(!ISeekMain.isShuttingDown()) {
            new RuntimeException().printStackTrace();
            if(TestGeneious.isRunningTest()) {
                assert false;
            } else {
                Dialogs.showMessageDialog("Component isn't showing. This could happen in extremely rare cases. If you see this more than once, tell Sam and include the stack trace.");
            }
        }
        return pointerPos;
    }

    /**
     * False for hidden components, otherwise the component's own hit test on the translated
     * pointer.
     */
    public static boolean isPointerOver(Component component) {
        if(!component.isShowing()) {
            return false;
        }
        Point point = pointerRelativeTo(component);
        return component.contains(point);
    }

    /**
     * Maps each pane's local point into one coordinate space whose origin is the top-left of the
     * whole view. Left pane points move down by the top height, top pane points move right by the
     * left width, and canvas points move by both.
     */
    private Point leftComponentPoint() {
        Point point = pointerRelativeTo(leftComponent);
        point.translate(0, viewer.viewportLayout.getTopHeight());
        return point;
    }

    private Point topComponentPoint() {
        Point point = pointerRelativeTo(topComponent);
        point.translate(viewer.viewportLayout.getLeftWidth(), 0);
        return point;
    }

    private Point canvasComponentPoint() {
        Point point = pointerRelativeTo(canvas);
        point.translate(viewer.viewportLayout.getLeftWidth(), viewer.viewportLayout.getTopHeight());
        return point;
    }

    public Point getCanvasPoint(boolean transformed) {
        return computeCanvasPoint(transformed, false);
    }

    /**
     * Returns (-1,-1) when disposed or hidden. Panes are tried in order top-left, left, top, then
     * canvas. With preferTop2 a point over top-left is measured in the top pane and one over left
     * in the canvas, keeping drags that began there in one space. transformed applies the view
     * transform.
     */
    public Point computeCanvasPoint(boolean transformed, boolean preferTop2) {
        if(viewer.isDisposed() || !viewer.canvas.isShowing()) {
            return new Point(-1, -1);
        } else {
            Point pointerPos;
            if(isPointerOver(topLeftComponent)) {
                pointerPos = preferTop2 ? pointerRelativeTo(topComponent) : pointerRelativeTo(topLeftComponent);
            } else if(isPointerOver(leftComponent)) {
                pointerPos = preferTop2 ? canvasComponentPoint() : leftComponentPoint();
            } else if(isPointerOver(topComponent)) {
                pointerPos = topComponentPoint();
            } else {
                pointerPos = canvasComponentPoint();
            }

            if(transformed) {
                pointerPos = viewer.graphicsTransformer.transform(pointerPos);
            }
            return pointerPos;
        }
    }
    /**
     * rowLockPoint skips repeat previews at the same point; rowShift is the row move currently
     * applied as a preview.
     */
    private Point rowLockPoint = null;
    private int rowShift = 0;

    /**
     * Undoes the previous preview by shifting -rowShift, then measures the drag from the pressed
     * row to the row under the point. With exactly one selected region, countOverlap turns that
     * into a shift that is applied as a preview during drags or committed on release. During drags
     * the pending row is cleared unless the target row is selected.
     */
    private void updateRowShift(Point canvasPoint, boolean commitPoint) {
        if(!commitPoint && rowLockPoint != null && rowLockPoint.equals(canvasPoint)) {
            return;
        }
        if(commitPoint) {
            rowLockPoint = null;
        } else {
            rowLockPoint = canvasPoint;
        }
        if(rowShift != 0) {
            viewer.editing.shiftRows(-rowShift, false);
            viewer.repaintAll();
        }

        int rowIdx = viewer.painterController.indexLocator.rowAt(canvasPoint, true);

        rowShift = 0;
        if(rowIndex > -1 && rowIdx > -1) {
            int rowDelta = rowIdx - rowIndex;
            List<SelectedRegion> selectedRegions = viewer.selectionManager.getSelectedRegions();
            if(selectedRegions.size() == 1) {
                SelectedRegion firstRegion = selectedRegions.get(0);
                Interval interval = firstRegion.getSequenceInterval();
                rowShift = viewer.countOverlap(interval.getMin(), interval.getMaxInclusive(), rowDelta);
            }
        }

        if((rowShift != 0)) {
            if(commitPoint) {
                viewer.editing.shiftRows(rowShift, true);
            } else {
                viewer.editing.shiftRows(rowShift, false);
            }
            viewer.repaintAll();
        }

        int newPendingRow = rowIdx;
        if(!commitPoint && !viewer.selectionManager.isRowSelected(newPendingRow)) {
            newPendingRow = NO_INDEX;
        }
        if(pendingRow != newPendingRow) {
            pendingRow = newPendingRow;
            viewer.repaintAll();
        }
    }

    /**
     * True when the press began in the top pane or the canvas; it selects preferTop2 for drag
     * points.
     */
    private boolean isCanvasOrPanel() {
        return (pressedComponent == topComponent || pressedComponent == canvas);
    }

    
    
    /**
     * Runs for each drag event and from the auto-scroll timer. The track, selection-drag and
     * graph-forwarding modes run without the press flag; the pan, resize, tool, gap, row, column
     * and selection modes need it. Auto-scroll then runs when the pointer leaves the inset visible
     * area.
     */
    private void handleDrag(boolean forward) {
        if(viewer.progressRunner.isBusy("mouseDragging")) {
            return;
        }
        viewer.refreshAndClear();

        Utils.assertEventThread();
        if(annotationDragStart != null) {
            viewer.repaintFast();
        }

        if(!canvas.isShowing()) {
            return;
        }

        if(pressLocation == null) {
            return;
        }
        // This local selectEnd shadows the field; only the residue-selection branch copies it into
        // the field.
        Point selectEnd = computeCanvasPoint(true, isCanvasOrPanel());
        Point selectEndInScreenCoordinates1 = computeCanvasPoint(false, isCanvasOrPanel());

        // True only when both the press location and the current location are on a sequence.
        overSequence = viewer.selectionManager.isOnSequence(viewer.locations.locateWithFlags(selectEnd, false, true))
                && viewer.selectionManager.isOnSequence(pressLocation);

        if(dragLocation != null) {
            viewer.painterController.trackHandler.mouseDragged(dragLocation, selectEndInScreenCoordinates1, getCurrentMouseLocation());
            viewer.repaintAll();
            return;
        }

        if(dragStartPoint != null) {
            viewer.selectionManager.setDragOffset(new Point2D.Double(selectEndInScreenCoordinates1.getX() - dragStartPoint.getX(), selectEndInScreenCoordinates1.getY() - dragStartPoint.getY()));
            viewer.repaintFast();
            return;
        }

        if(pendingPressEvent != null) {
            GraphLayer item = pendingPressEvent.getGraph();
            if(item != null) {
                MouseEvent event = pendingPressEvent.createEvent(selectEnd);
                item.getMouseHandler().mouseDragged(event);
                if(event.isConsumed()) {
                    viewer.repaintAll();
                }
            }
        }
        if(!pressed) {
            return;
        }

        // Linear pans reset the origin to the current screen point after each step, so each step
        // moves the rectangle by the last increment only. Circular pans keep a canvas origin. With
        // Shift the step is multiplied by 5, so 6 px of travel scrolls 30 px.
        if(dragOrigin != null) {
            // drag pan
            boolean scrollWholeRow = viewer.graphicsTransformer.isCircular();
            Point selectEndInScreenCoordinates = scrollWholeRow ? getCanvasPoint(true) : getCurrentMouseLocation();
            int dx = (int)(selectEndInScreenCoordinates.getX()-dragOrigin.getX());
            int dy = (int)(selectEndInScreenCoordinates.getY()-dragOrigin.getY());
            if(forward) {
                if(scrollWholeRow) {
                    // In circular layouts with Shift, the origin itself moves by four times the
                    // travel, with y clamped to 0..canvas height and x wrapped.
                    int newY = dragOrigin.y - 4*dy;
                    int maxY = viewer.canvas.getCanvasHeight();
                    if(newY < 0) {
                        newY = 0;
                    }
                    if(newY > maxY) {
                        newY = maxY;
                    }
                    dragOrigin.setLocation(wrapHorizontal(dragOrigin.x-4*dx), newY);
                }
                dx *= 5;
                dy *= 5;
            }
            Rectangle rectangle = new Rectangle(dragVisibleRect);
            rectangle.setLocation(wrapHorizontal(rectangle.x-dx), rectangle.y-dy);
            viewer.canvas.scrollRectToVisible(rectangle);
            dragVisibleRect = rectangle;
            if(!scrollWholeRow) {
                dragOrigin = selectEndInScreenCoordinates;
            }
            return;
        }
        if(updateResize()) {
            return;
        }
        else {
            // Runs on each drag step that is not a resize, before the tool, gap, row and selection
            // branches.
            viewer.selectionManager.applyEditingState(viewer.editingMode.getState(false));
        }

        if(activeTool != null) {
            activeTool.update();
        } else if(activeEditTool != null) {
            activeEditTool.update();
        } else if(gapDragging) {
            int delta = gapDragDelta(selectEnd);
            if(lastGapDrag != delta) {
                lastGapDrag = delta;
                endGapPreview();
                if(delta != 0) {
                    gapDragMoved = true;
                }
                updateGapDragStatus(delta);
            }
        } else if(rowIndex >= -1) {
            updateRowShift(selectEnd, false);
        } else if(columnIndex >= -1) {
            if(updatePendingColumn(selectEnd)) {
                viewer.repaintAll();
            }
        } else {

            this.selectEnd = selectEnd;
            this.selectEndRaw = selectEndInScreenCoordinates1;

            // The second anchor is taken once the drag passes 5 raw pixels on either axis; past 10
            // pixels the selection manager is told a real drag happened.
            if(selectSecond == null && (Math.abs(selectEndRaw.getX() - selectStartRaw.getX()) > 5 || Math.abs(selectEndRaw.getY() - selectStartRaw.getY()) > 5)) {
                selectSecond = this.selectEnd;
                selectSecondRaw = selectEndRaw;
            }

            if(Math.abs(selectEndRaw.getX() - selectStartRaw.getX()) > 10 || Math.abs(selectEndRaw.getY() - selectStartRaw.getY()) > 10) {
                viewer.selectionManager.markDragged();
            }

            if(!viewer.selectionManager.isSelectionFixed()) {
                viewer.selectionManager.selectionChanged(selectStartRaw, selectSecondRaw, selectEndRaw, false, forward, false, false, false);
            }
        }

        // The canvas is the scroll target when the press was outside the top panes, when the
        // pointer is below the canvas parent's top, or when the drag moves downward. Otherwise the
        // top pane is used.
        Point pointInWindowCoordinates3 = getCurrentMouseLocation();
        boolean willCompress3 = (pressedComponent != topComponent && pressedComponent != topLeftComponent) || (pointInWindowCoordinates3.getY() >= canvas.getParent().getLocationOnScreen().getY());

        // scroll the canvas rather than the top component when dragging below the press point
        boolean movingDown = false;
        // Sign of the vertical travel since the press; autoScroll uses it to block scrolling
        // against the drag direction.
        double startY = pressPoint.getY();
        double currentY = pointInWindowCoordinates3.getY();
        double movement = currentY - startY;
        if(movement > 0) {
            movingDown = true;
        }

        Point pointInWindowCoordinates;
        Rectangle visibleRectInWindowCoordinates;

        if(willCompress3 || movingDown) {
            pointInWindowCoordinates = canvasComponentPoint();
            visibleRectInWindowCoordinates = canvas.getVisibleRect();
            visibleRectInWindowCoordinates.translate(viewer.viewportLayout.getLeftWidth(), viewer.viewportLayout.getTopHeight());
        } else {
            pointInWindowCoordinates = topComponentPoint();
            visibleRectInWindowCoordinates = topComponent.getVisibleRect();
            visibleRectInWindowCoordinates.translate(viewer.viewportLayout.getLeftWidth(), 0);
        }

        double mouseX = pointInWindowCoordinates.getX();
        double mouseY = pointInWindowCoordinates.getY();

        int marginX = 20;
        int marginY = 20;
        // Insets the visible rectangle by 20 px on every side, never below zero size, so
        // auto-scroll starts just before the real edge.
        visibleRectInWindowCoordinates.setBounds((int)visibleRectInWindowCoordinates.getX()+marginX, (int)visibleRectInWindowCoordinates.getY()+marginY, Math.max(0, (int)visibleRectInWindowCoordinates.getWidth()-marginX*2), Math.max(0, (int)visibleRectInWindowCoordinates.getHeight()-marginY*2));

        if(!visibleRectInWindowCoordinates.contains(pointInWindowCoordinates)) {
            autoScroll(forward, movement, visibleRectInWindowCoordinates, (int)mouseX, (int)mouseY);
        }
    }

    /**
     * Skipped in sub-viewers and in locked-zoom circular views. Distance past the inset edge is
     * divided by 10, and steps above 5 grow as s*(|s|-4). Example: 80 px beyond gives 8 and then
     * 8*4 = 32 px, while 30 px gives 3. The drag step is then rescheduled after 100 ms, so
     * scrolling continues while the pointer is held still.
     */
    private void autoScroll(boolean forward, double movement, Rectangle visibleRectInWindowCoordinates, int mouseX, int mouseY) {
        if(viewer.isSubViewer()) {
            return;
        }
        if(viewer.graphicsTransformer.isCircular() && viewer.zoom.isLocked()) {
            return;
        }

        // Drag outside canvas so we are selecting and scrolling
        int centreFactorInverted = 10;
        // Multiplier of one, leaving the computed steps unchanged.
        int speedMultiplier = ONE;

        int diffX = 0;   // -ve is out to the left, +ve goes to the right
        int diffY = 0;
        
        if (mouseX > visibleRectInWindowCoordinates.getX() + visibleRectInWindowCoordinates.getWidth()) {
            diffX = mouseX - ((int)(visibleRectInWindowCoordinates.getX() + (int)visibleRectInWindowCoordinates.getWidth()));
        } else if(mouseX < visibleRectInWindowCoordinates.getX()) {
            diffX = mouseX - (int)visibleRectInWindowCoordinates.getX();
        }
        if(mouseY > visibleRectInWindowCoordinates.getY() + visibleRectInWindowCoordinates.getHeight()) {
            diffY = mouseY - (int)(visibleRectInWindowCoordinates.getY() + (int)visibleRectInWindowCoordinates.getHeight());
        } else if(mouseY < visibleRectInWindowCoordinates.getY()) {
            diffY = mouseY - (int)visibleRectInWindowCoordinates.getY();
        }

        int scrollX = diffX/centreFactorInverted;
        int scrollY = diffY/centreFactorInverted;

        if(Math.abs(scrollX) > 5) {
            scrollX = scrollX*(Math.abs(scrollX)-4);
        }   // speedup

        if(Math.abs(scrollY) > 5) {
            scrollY = scrollY*(Math.abs(scrollY)-4);
        }  // speedup

        // Any header row press disables horizontal auto-scroll.
        if(rowIndex != NO_INDEX) {
            // no horizontal scroll while a row is pressed
            scrollX = 0;
        }
        // Vertical scrolling against the drag direction is suppressed.
        if(movement < 0 && scrollY > 0) {
            // don't scroll down when dragging up
            scrollY = 0;
        }
        if(movement > 0 && scrollY < 0) {
            // don't scroll up when dragging down
            scrollY = 0;
        }

        // Scrollbars move only when no header column is pressed, but the drag step is rescheduled
        // either way.
        if(columnIndex == NO_INDEX) {
            // only scroll when no column is pressed

            JScrollBar scrollH = canvas.scroll.getHorizontalScrollBar();
            JScrollBar scrollV = canvas.scroll.getVerticalScrollBar();

            int newScrollValueH = scrollH.getValue()+scrollX*speedMultiplier;
            scrollH.setValue(newScrollValueH);

            int newScrollValueV = scrollV.getValue()+scrollY*speedMultiplier;
            scrollV.setValue(newScrollValueV);
        }
        Runnable runnable = forward ? autoScrollForward : autoScrollBackward;

        viewer.edtRunner.schedule(runnable, 100, true);
    }

    private Runnable autoScrollForward = new Runnable() {
        public void run() {
            handleDrag(true);
        }
    };

    private Runnable autoScrollBackward = new Runnable() {
        public void run() {
            handleDrag(false);
        }
    };

    /**
     * Delta of the current gap preview; a new preview is built only when the delta changes.
     */
    private int lastGapDrag;

    /**
     * Column under the point minus the anchor, clamped to the press-time bounds. Example with
     * bounds -15..90 and anchor 12: column 3 gives -9 and column 200 gives 90. It returns 0 when
     * the pointer leaves the vertical band of the pressed pane.
     */
    private int gapDragDelta(Point canvasPoint) {
        int column = viewer.locations.locateWithFlags(canvasPoint, false, true, true).residueIndex;
        int delta = 0;
        double y = canvasPoint.getY();

        Rectangle visibleRect = canvas.getVisibleRect();
        // For top-pane presses y must lie within the top height. Otherwise y, less the top height,
        // must lie within the visible canvas rectangle's vertical span.
        if(pressedComponent == topComponent) {
            if(y < 0 || y > viewer.viewportLayout.getTopHeight()) {
                return 0;
            }
        } else {
            y -= viewer.viewportLayout.getTopHeight();
            if(y < visibleRect.getY() || y > visibleRect.getY()+visibleRect.getHeight()) {
                return 0;
            }
        }

        delta = column - dragAnchorColumn;
        if(delta < dragMinDelta) {
            delta = dragMinDelta;
        }
        if(delta > dragMaxDelta) {
            delta = dragMaxDelta;
        }
        return delta;
    }


    /**
     * Preview edit applied by the current gap drag, kept so endGapPreview can undo it.
     */
    private EditOperation pendingEdit = null;

    /**
     * Applies a non-committed move as a preview and reports how it was done. Example: delta -5
     * with 2 gaps moved gives "dragged left 5 by moving 2 gaps then pushing everything along by
     * 3". A delta of 0 leaves the status unchanged.
     */
    private void updateGapDragStatus(int delta) {
        if(delta == 0) {
            return;
        }

        assert (pendingEdit == null);

        pendingEdit = viewer.editing.moveSelection(delta, false);
        String statusMessage = (delta > 0) ? ("dragged right " + delta) : ("dragged left " + -delta);

        if(pendingEdit instanceof MoveResiduesEdit) {
            MoveResiduesEdit edit = (MoveResiduesEdit)pendingEdit;
            int move = edit.getGapsMoved();
            if(delta < 0) {
                delta = -delta;
            }
            if(move > 0 && move != delta) {
                statusMessage += " by moving " + move + " gap" + (move==1 ? "" : "s") + " then pushing everything along by " + (delta-move);
            } else if(move == 0) {
                statusMessage += " by pushing everything along";
            } else{
                if(move == 1) {
                    statusMessage += " by moving a gap";
                } else {
                    statusMessage += " by moving gaps";
                }
            }
        }

        viewer.selectionManager.setStatusMessage(statusMessage);
    }

    /**
     * Undoes the preview edit if any and clears the status message.
     */
    private void endGapPreview() {
        if(pendingEdit != null) {
            viewer.editing.undo(pendingEdit, false, false, false);
            pendingEdit = null;
        }
        viewer.selectionManager.setStatusMessage((String)null);
    }

    /**
     * Derived only from the enter and exit count, so it reflects whether the pointer is inside a
     * canvas component, not whether a button is held.
     */
    public boolean isDragging() {
        return enteredCount > 0;
    }

    private SequenceViewerLocations.Location getDragLocation() {
        return viewer.locations.locateWithFlags(getCanvasPoint(true), false, true, true);
    }

    /**
     * A gap drag needs the pointer on a selected residue, an editable document that allows moving
     * residues, and no selection for sequence index -1. Every selected region must also share the
     * same residue interval.
     */
    public boolean canStartGapDrag() {
        SequenceViewerLocations.Location location = getDragLocation();

        if(location.sequenceIndex < 0) {
            return false;
        }

        if(!viewer.selectionManager.isSelected(location.sequenceIndex, location.residueIndex)) {
            return false;
        }
        if(!viewer.editing.canEdit()) {
            return false;
        }
        if(viewer.selectionManager.isSequenceSelected(-1)) {
            return false;
        }
        if(!viewer.editing.canMoveResidues(true)) {
            return false;
        }

        // must have a single column selected
        Interval interval = viewer.selectionManager.getSelectedResidueInterval();
        for(SelectedRegion region : viewer.selectionManager.getSelectedRegions()) {
            if(!region.getResidueInterval().equals(interval)) {
                return false;
            }
        }
        return true;
    }

    public void clearAnnotation() {
        hoverAnnotation = null;
    }

    public boolean wasOverSequence() {
        return overSequence;
    }

    public ActiveTool getActiveTool() {
        return previousTool;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Holds either a residue range on one sequence or a single location for click zooms. The range
     * getters assert the range form.
     */
    public static class DragRange {
        private int sequenceIndex;
        private int start;
        private int end;
        private boolean selectionRange;
        private SequenceViewerLocations.Location location = null;

        public DragRange(int sequenceIndex, int start, int end, boolean selectionRange) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.end = end;
            this.selectionRange = selectionRange;
        }

        public DragRange(SequenceViewerLocations.Location location) {
            this.location = location;
            assert location != null;
        }

        public boolean isSelectionRange() {
            return selectionRange;
        }

        public int getSequenceIndex() {
            assert(location == null);
            return sequenceIndex;
        }

        public int getStart() {
            assert(location == null);
            return start;
        }

        public int getEnd() {
            assert(location == null);
            return end;
        }
    }

    /**
     * Tried first when the press was on an annotation. The annotation is fitted with padding,
     * length max-min+3. Alt+Shift (annotationFirst) takes it when that scale is no larger than the
     * current zoom, and Alt when it is no smaller. Otherwise a move under 10 px or on the same
     * residue gives the click form.
     */
    public DragRange getDragRange(boolean annotationFirst) {
        if (annotationDragStart == null) {
            return null;
        }

        if (annotationDragStart.annotationId != null) {
            SequenceAnnotationWrapper wrapper = viewer.annotationsManager.getAnnotation(annotationDragStart.annotationId);
            int minIndex = wrapper.getMinimumIndex2();
            int maxIndex = wrapper.getMaximumIndex();
            double annotationScale = viewer.zoom.scaleForLength(maxIndex+1+1 - (minIndex-1));
            boolean scaledDifferent = !MachineAccuracy.same(annotationScale, viewer.getZoomScale());
            boolean zoomToAnnotation;
            if(annotationFirst) {
                zoomToAnnotation = scaledDifferent && annotationScale <= viewer.getZoomScale();
            } else {
                zoomToAnnotation = scaledDifferent && annotationScale >= viewer.getZoomScale();
            }

            if (zoomToAnnotation) {
                return new DragRange(annotationDragStart.sequenceIndex, minIndex, maxIndex, false);
            }
        }

        SequenceViewerLocations.Location dragStartLocation = annotationDragStart;
        SequenceViewerLocations.Location endLocation = viewer.locations.locateWithFlags(getCanvasPoint(true), false, true);

        // Click zoom when the pointer stayed within EDGE_MARGIN screen pixels of the press or
        // ended on the same residue.
        boolean dragRangeMode = getCurrentMouseLocation().distance(pressPoint) < EDGE_MARGIN || endLocation.residueIndex == dragStartLocation.residueIndex;

        if(!dragRangeMode) {
                int location;
                int start;
                int end;

                if (annotationDragStart.residueIndex < endLocation.residueIndex) {
                    start = annotationDragStart.residueIndex;
                    end = endLocation.residueIndex;
                } else {
                    start = endLocation.residueIndex;
                    end = annotationDragStart.residueIndex;
                }

                // In circular layouts a span longer than half the sequence is taken the other way
                // round. With length 100, a range 5..90 becomes 90..105.
                if(viewer.graphicsTransformer.isCircular()) {
                    int totalWidth = viewer.residues.getLength(endLocation.sequenceIndex);
                    if (end - start > totalWidth / 2) {
                        location = end;
                        end = start + totalWidth;
                        start = location;
                    }
                }

                // With a left pane, the range is clamped to the visible ranges widened by
                // EDGE_MARGIN residues each side.
                if(viewer.viewportLayout.getLeftWidth() > 0) {
                    int minimumIndex = Integer.MAX_VALUE;
                    int maximumIndex = Integer.MIN_VALUE;
                    for (SequenceViewerCanvasPainter.SequenceRange sequenceRange : viewer.painterController.getVisibleRanges()) {
                        minimumIndex =  Math.min(minimumIndex, sequenceRange.startIndex - EDGE_MARGIN);
                        maximumIndex =  Math.max(maximumIndex, sequenceRange.endIndex + EDGE_MARGIN);
                    }
                    start = Math.max(minimumIndex, start);
                    end = Math.min(end, maximumIndex);
                }

                return new DragRange(annotationDragStart.sequenceIndex, start, end, true);

        } else {
            return new DragRange(annotationDragStart);
        }
    }

    /**
     * The last mouse press that has not yet been matched by a release.
     */
    private MouseEvent lastMouseEvent = null;

    /**
     * Nesting depth of queued wheel event processing.
     */
    private int dispatchDepth = 0;
    /**
     * True while a wheel batch is being processed.
     */
    public boolean isDispatching() {
        return dispatchDepth > 0;
    }
}
