/*
 * Turns mouse input on the sequence viewer's canvas components into selection changes, zooming,
 * panning, residue-move drags, annotation drags, name-column resizing, hover tracking and
 * tooltips. The constructor attaches a CanvasMouseListener to each canvas component, and all
 * listeners share this controller's fields (pressed, dragging, activeDrag, dragOrigin,
 * clickLocation, the hover indices). A press, the drags after it and the final release therefore
 * act as one gesture: mousePressed picks the mode, autoScroll carries it forward on each drag, and
 * mouseReleased commits or cancels it. Positions mostly come from the global pointer location,
 * mapped by getCurrentPoint, rather than from the event. Near a viewport edge, autoScroll
 * schedules itself again every 100 ms through CallSoon.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.editing.MoveResidues;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.awt.Component;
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
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.ToolTipManager;

import jebl.math.MachineAccuracy;

/**
 * Handles mouse input on the sequence viewer's canvas components.
 */
public final class SequenceCanvasMouseController {

    /**
     * Zoom target in one of two forms: a residue range on one sequence, or a single layout
     * location. The range getters assert that no location is set. mouseReleased uses zoomAround
     * when location is non-null and zoomToRange otherwise; wrapped is true for a dragged range and
     * false for an annotation.
     */
    public static class ClickTarget {
        private int sequenceNumber;
        private int start;
        private int end;
        private boolean wrapped;
        /**
         * Non-null only in the single-location form; null marks a range target.
         */
        private CanvasLayout.Location location = null;

        public ClickTarget(int sequenceNumber, int start, int end, boolean wrapped) {
            this.sequenceNumber = sequenceNumber;
            this.start = start;
            this.end = end;
            this.wrapped = wrapped;
        }

        public ClickTarget(CanvasLayout.Location location) {
            this.location = location;
            // The check runs after the assignment. With assertions disabled, a null location
            // yields what looks like a range target with all-zero fields.
            assert location != null;
        }

        public boolean isWrapped() {
            return wrapped;
        }

        public int getSequenceNumber() {
            // Range getters are only meaningful for the range form; in the location form the int
            // fields stay at zero.
            assert location == null;
            return sequenceNumber;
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

    private SequenceViewerController owner;
    private SequenceCanvas canvas;
    /**
     * Caches the left, top and top-left panel components, which getCurrentPoint and the resize and
     * scroll logic hit-test against. One listener is created per canvas component so it can
     * remember its component for pressedComponent and isShowing checks, but every listener reads
     * and writes the same controller state.
     */
    public SequenceCanvasMouseController(SequenceViewerController owner) {
        this.owner = owner;
        this.canvas = owner.canvas;
        leftComponent = owner.panel.getLeftComponent();
        topComponent = owner.panel.getTopComponent();
        topLeftComponent = owner.panel.getTopLeftComponent();

        for (JComponent component : owner.panel.getCanvasComponents()) {
            CanvasMouseListener listener = new CanvasMouseListener(component);
            component.addMouseListener(listener);
            component.addMouseMotionListener(listener);
            component.addMouseWheelListener(listener);
        }
    }

    /**
     * Works out what a click should zoom to: the clicked annotation, the residue range dragged over,
     * or the clicked location itself.
     */
    public ClickTarget findClickTarget(boolean zoomOut) {
        // clickLocation is set only by a primary-modifier press (with or without shift) in
        // mousePressed, so every other gesture gets null and no zoom.
        if (clickLocation == null) {
            return null;
        }
        if (clickLocation.annotationNumber >= 0) {
            // The padding is one residue on each side, to match zoomToRange(start - 1, end + 1) in
            // mouseReleased: the span is end - start + 3, so an annotation over 10..20 is fitted
            // as 13 residues.
            AnnotationRecord2 annotation = owner.annotationManager.getAnnotation(clickLocation.sequenceNumber,
                    clickLocation.annotationNumber);
            int start = annotation.getStart();
            int end = annotation.getEnd();
            double fitZoom = owner.scrollController.getZoomToFit(end + 1 + 1 - (start - 1));
            // Zooms to the annotation only if its fit zoom differs from the current zoom and lies
            // in the requested direction: at or below the current zoom for a zoom-out click, at or
            // above it otherwise. Failing that, it falls through to the range and location cases.
            boolean differs = !MachineAccuracy.same(fitZoom, owner.getCurrentZoom());
            boolean zoomToAnnotation;
            if (zoomOut) {
                zoomToAnnotation = differs && fitZoom <= owner.getCurrentZoom();
            } else {
                zoomToAnnotation = differs && fitZoom >= owner.getCurrentZoom();
            }
            if (zoomToAnnotation) {
                return new ClickTarget(clickLocation.sequenceNumber, start, end, false);
            }
        }
        CanvasLayout.Location location = owner.coordinateMapper.getLocation(getCurrentPoint(true), false, true);
        // A range needs the pointer at least 10 screen pixels from the press point and on a
        // different residue. min and max make the direction irrelevant: pressing on residue 50 and
        // releasing on 30 gives 30..50.
        if (currentMouseLocation().distance(pressScreenPoint) >= 10.0 && location.residueNumber != clickLocation.residueNumber) {
            int min = Math.min(clickLocation.residueNumber, location.residueNumber);
            int max = Math.max(clickLocation.residueNumber, location.residueNumber);
            return new ClickTarget(clickLocation.sequenceNumber, min, max, true);
        }
        // A plain click gives a location target; mouseReleased doubles or halves the zoom around
        // it.
        return new ClickTarget(clickLocation);
    }

    public static Point currentMouseLocation() {
        // Returns screen coordinates, or (-1, -1) when no pointer information is available or the
        // lookup throws, as MouseInfo does in a headless environment.
        try {
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            if(pointerInfo == null) {
                return new Point(-1, -1);
            }
            return pointerInfo.getLocation();
        } catch (Exception ignore) {
            return new Point(-1, -1);
        }
    }

    /**
     * @param component a component
     * @return the location of the pointer relative to the given component
     */
    public static Point pointRelativeTo(Component component) {
        Point point = currentMouseLocation();
        // Subtracts the component's screen origin. getLocationOnScreen throws when the component
        // is not showing, which is why isPointerOver checks isShowing first and getCurrentPoint
        // catches exceptions.
        point.translate(-(int)component.getLocationOnScreen().getX(), -(int)component.getLocationOnScreen().getY());
        return point;
    }

    /**
     * Per-component receiver of click, motion and wheel events. Almost all of its state lives in
     * the enclosing controller.
     */
    private class CanvasMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {
        private JComponent component;

        public CanvasMouseListener(JComponent component) {
            this.component = component;
        }

        private Point currentPointFor(MouseEvent e) {
            // Ignores the event's own coordinates and uses the global pointer in scaled layout
            // coordinates, so every canvas component maps positions the same way.
            return getCurrentPoint(true);
        }

        public void mouseClicked(MouseEvent e) {
            // Only prepares a repaint and takes focus; selection work happens in mousePressed and
            // mouseReleased.
            owner.prepareRepaint();
            owner.focusCanvas();
        }


        /**
         * Sets up a new gesture. It resets the pan origin, records the press screen point and
         * component, and clears clickLocation; then the modifiers decide the mode. The order below
         * matters: pan and zoom clicks return before any selection change, popup and non-left
         * presses return before pressed is set, and resize or annotation drags return before the
         * move-drag and selection setup.
         */
        public void mousePressed(MouseEvent e) {
            owner.prepareRepaint();
            dragOrigin = null;
            owner.editHandler.beginEdit();
            pressScreenPoint = currentMouseLocation();
            pressedComponent = component;
            owner.repaintScheduler.scheduleRepaint();
            owner.focusCanvas();

            pressResidue = owner.coordinateMapper.getLocation(currentPointFor(e),false,true).residueNumber;
            clickLocation = null;
            clickedOnSelection = false;

            // Pan click: autoScroll then moves the view by the pointer's movement until release.
            // Returning here leaves the selection untouched.
            if (isLeftButton(e) && SequenceAnnotation2.isPanClick(e)) {
                pressed = true;
                dragOrigin = currentMouseLocation();
                dragVisibleRect = owner.canvas.getVisibleRect();
                return;
            } else if (isLeftButton(e) && (isModifierClick(e) || isModifierShiftClick(e))) {
                clickedOnSelection = true;
                clickLocation = owner.coordinateMapper.getLocation(currentPointFor(e),false, true);
                return;
            }
            // A drag left from an earlier gesture is cancelled before a new one may be created.
            if (activeDrag != null) {
                activeDrag.cancel();
                activeDrag = null;
            }

            // Annotation dragging is tried only for a single left click without the extra
            // modifier. create can return null when there is nothing to drag, and the code below
            // treats null as "no annotation drag".
            activeDrag = (e.getClickCount() == 1 && isLeftButton(e) && !hasExtraModifier(e))
                         ? DragSelection.create(owner) : null;

            // A shift press keeps the current selection so it can be extended. An annotation drag
            // leaves the selection alone.
            if (!isShiftDown(e) && activeDrag == null) {
                owner.selectionModel.startSelection(true,hasExtraModifier(e));
            }

            if (e.isPopupTrigger() || !isLeftButton(e)) {
                int sequenceNumber = owner.sequencePainter.hitTester.findRow(currentPointFor(e), false);

                // a right click on an unselected row selects it
                if (sequenceNumber >= 0 && !owner.selectionModel.isSelected(sequenceNumber)) {
                    if (owner.selectionModel.toggleResidue(sequenceNumber)) {
                        owner.repaintAll();
                    }
                }
            }

            // The popup is checked here and again on release, because platforms differ on which of
            // the two events reports isPopupTrigger.
            if (e.isPopupTrigger()) {
                int sequenceIndex = sequenceAt(currentPointFor(e));
                owner.updater.showPopupMenu(pointRelativeTo(canvas), sequenceIndex);
                return;

            } else if (!isLeftButton(e)) {
                return;
            }

            // From here on only left-button presses remain; pressed is what makes autoScroll and
            // mouseReleased act on the gesture.
            pressed = true;

            if (resizing) {
                // Stores the name column's width as the base that resizeColumn adds the horizontal
                // pointer movement to.
                resizeStartWidth = owner.sequenceNames.getMaxWidth();
                activeDrag = null;
                return;
            } else if (activeDrag != null) {
                return;
            }

            if (dragging) {
                // Clears any preview left from a previous move drag before starting over.
                dragging = false;
                clearDragFeedback();
            }

            // Keeps both layout (scaled) and canvas (unscaled) versions of the press point. The
            // drag anchors stay null until autoScroll sees the pointer move more than 5 pixels.
            pressPoint = getCurrentPoint(true);
            pressCanvasPoint = getCurrentPoint(false);
            dragAnchor = null;
            dragAnchorAlt = null;

            currentPoint = getCurrentPoint(true);
            currentCanvasPoint = getCurrentPoint(false);

            // Sets hoverRow and hoverAnnotation from the row under the pointer; a value of -1 or
            // more later marks a press on a header row.
            if (updateHoverIndex(pressPoint)) {
                owner.repaintAll();
            }

            // Sets dragStartIndex to the row under the press and may change the row selection,
            // depending on shift, the extra modifier and double-click.
            if (updateHoverState(pressPoint, isShiftDown(e), hasExtraModifier(e), e.getClickCount() > 1)) {
       			owner.repaintAll();
            }

			if (owner.sequenceMapper.isOverSequence(pressPoint)) {
				owner.repaintAll();
				return;
			}

			// -2 means "none" for both fields. Any other value means the press landed on a row
			// handled by the row-drag or header-row paths in autoScroll and mouseReleased, so no
			// residue selection starts.
			if (dragStartIndex >= -1 || hoverRow >= -1) {
				return;
			}

		    // Starts a residue move drag. lastDragOffset begins at Integer.MIN_VALUE so the first
		    // autoScroll always shows feedback. The offset bounds come from the selection bounds:
		    // with min 10, maxInclusive 19 and gapOffset 100, dragMinOffset is -20 and
		    // dragMaxOffset is 90. A reversed selection narrows both bounds by its length.
		    if (isSelectionDragTarget()) {
	            CanvasLayout.Location location = locationAtPointer();
	            dragging = true;
	            lastDragOffset = Integer.MIN_VALUE;
	            dragMoved = false;
				dragAnchorResidue = location.residueNumber;
		        Interval interval = owner.selectionModel.getSelectionBounds();

		        dragMaxOffset = owner.gapOffset - interval.getMin();
		        dragMinOffset = -1 - interval.getMaxInclusive();

		        if (owner.selectionModel.isReversedSelection()) {
		            dragMinOffset += interval.getLength();
		            dragMaxOffset -= interval.getLength();
		        }
	        } else {
			
				// for extending the selection
				owner.selectionModel.extendSelection(pressCanvasPoint, dragAnchorAlt, currentCanvasPoint, false, isShiftDown(e), false, true, hasExtraModifier(e));
		    }
        }

        private int sequenceAt(Point currentPoint) {
            // In the left gutter the row is found by the row hit tester, which falls back to
            // findRowAt when findRow reports -2. Over the residues the layout location's sequence
            // number is used instead.
            if (currentPoint.getX() < owner.viewportModel.getLeftGutterWidth()) {
                int sequenceIndex = owner.sequencePainter.hitTester.findRow(currentPoint, false);
                if (sequenceIndex == -2) {
                    sequenceIndex = owner.sequencePainter.hitTester.findRowAt(currentPoint);
                }
                return sequenceIndex;
            } else {
                CanvasLayout.Location location = owner.coordinateMapper.getLocation(currentPoint, false, false);
                return location.sequenceNumber;
            }
        }

        /**
         * Finishes the gesture picked at press time. Annotation drags, pans, popups and header-row
         * presses each return early; zoom clicks, move drags and plain selection clicks go through
         * the code that follows. pressed is cleared before mouseMoved runs at the end, so the
         * hover state is rebuilt.
         */
        public void mouseReleased(MouseEvent e) {
            owner.prepareRepaint();
            // pendingAnnotation is kept from the previous release of a non-moving annotation drag,
            // so the second release of a double-click opens its editor. It is cleared right after.
            if (e.getClickCount() == 2 && pendingAnnotation != null) {
                owner.annotationEditor.openEditor(pendingAnnotation);
            }

            pendingAnnotation = null;
            if (activeDrag != null) {
                // A drag that never moved counts as a click on the annotation: the annotation is
                // selected by restoring a selection snapshot built for it, and remembered for a
                // possible double-click.
                if (!activeDrag.isMoving()) {
                    // drag-selecting an annotation
                    SequenceViewerSelectionState state = owner.selectionModel.snapshotState(activeDrag.getAnnotation());
                    owner.selectionModel.restoreState(state);
                    if (owner.annotationEditor.isEditable()) {
                        pendingAnnotation = activeDrag.getAnnotation();
                    }
                }

                // The action is read before the drag is cancelled and applied only after
                // activeDrag is cleared. A null action means nothing needs applying.
                EditingAction action = activeDrag.getAction();
                activeDrag.cancel();
                activeDrag = null;
                pressed = false;

                if (action != null) {
                    owner.editingModel.applyAction(action);
                }
                return;

            } else if (dragOrigin != null) {
                // End of a pan; the view has already been scrolled by autoScroll.
                pressed = false;
                return;

            } else if (e.isPopupTrigger()) {
                owner.updater.showPopupMenu(pointRelativeTo(canvas), sequenceAt(currentPointFor(e)));
                return;

            } else if (hoverRow >= -1) {
                // A header-row press is acted on only if the pointer is still over the same row.
                // updateHoverAnnotation sets hoverAnnotation to -2 once the pointer leaves it.
                if (hoverAnnotation == hoverRow) {
                    if (owner.addReferencedDocument(hoverRow, hasExtraModifier(e))) {
                        owner.repaintAll();
                    }
                }

                hoverRow = -2;
                pressed = false;

                return;

            } else if (!isLeftButton(e)) {
                return;
            }

            // Shift with the primary modifier means zoom out. A location target doubles or halves
            // the zoom around the click; a range target is zoomed to with one residue of padding
            // on each side.
            ClickTarget target = findClickTarget(isModifierShiftClick(e));
            if (target != null) {
                if (target.location != null) {
                    double newZoom = owner.scrollController.zoomLevel * 2;
                    if (isModifierShiftClick(e)) {
                        newZoom = owner.scrollController.zoomLevel / 2;
                    }
                    owner.scrollController.zoomAround(newZoom, target.location);
                } else {
                    owner.scrollController.zoomToRange(target.getSequenceNumber(), target.getStart() - 1, target.getEnd() + 1);
                }
            }
            // Cleared so autoScroll stops repainting on behalf of this click.
            clickLocation = null;

            // Zoom clicks return here because their press returned before setting pressed.
            if (!pressed) {
                return;
            }

            if (clickedOnSelection) {
                return;
            }

            // A column resize has already been applied live by resizeColumn during the drags.
            if (resizing) {
                // nothing to do
                pressed = false;
                return;
            }
            owner.repaintScheduler.scheduleRepaint();

            currentPoint = getCurrentPoint(true);
            currentCanvasPoint = getCurrentPoint(false);

            // The offset is measured again at release so a last move that no drag event reported
            // is still applied. It is 0 when the pointer is vertically outside the visible area.
            int dragOffset = dragOffsetAt(currentPoint);
            if (dragOffset != 0) {
                dragMoved = true;
            }

            // A move is committed only if a move drag began and the offset was non-zero at some
            // point. clearDragFeedback must first cancel the preview action before the real move
            // is created with the second argument true.
            boolean forReal = dragging && dragMoved;
            if (dragging) {
                dragging = false;
                clearDragFeedback();
            }

            if (forReal) {
                // We were dragging.
                if (dragOffset != 0) {
                    owner.editingModel.createMoveAction(dragOffset, true);
                    owner.refreshView();
                }
                
            } else {
                // We weren't dragging.
                if (dragStartIndex >= -1) {
                    // finished = true undoes any previewed frame shift, applies the final one and
                    // forgets the last drag point.
                    updateDragPoint(currentPoint, true);

                    int sequenceNumber = owner.sequencePainter.hitTester.findRow(currentPoint, false);
                    // Applies only when no frame shift was made and the pressed row was already
                    // selected, so that updateHoverState left the selection unchanged for the
                    // release to decide.
                    if (sequenceNumber >= -1 && pendingShift == 0 && selectionActive) {
                        // a neighbouring row is selected: toggle this row, otherwise select only this row
                        boolean isAdditive = owner.selectionModel.isSelected(sequenceNumber - 1) || owner.selectionModel.isSelected(sequenceNumber + 1);
                        if (isAdditive) {
                            if (owner.selectionModel.toggleResidue(sequenceNumber)) {
                                owner.repaintAll();
                            }
                        } else {
                            // Replaces all selected regions with a single region built for this
                            // row.
                            owner.selectionModel.setSelectedRegions(new SelectedRegion[] {new SelectedRegion(sequenceNumber, sequenceNumber + 1, 0, 0)});
                            owner.repaintAll();
                        }
                    }

                } else {
                    // The location is taken from the unscaled canvas point, so annotations can be
                    // hit-tested at the release position.
                    CanvasLayout.Location location = owner.coordinateMapper.getLocation(currentCanvasPoint, true,false,false,true);
                    boolean onAnnotation = location.annotationNumber >= 0;

                    if (onAnnotation && e.getClickCount() >= 2) {
                        if (owner.annotationEditor.isEditable()) {
                            owner.annotationEditor.openEditor(owner.annotationManager.getAnnotation(location.sequenceNumber, location.annotationNumber));
                        }

                    } else if (!onAnnotation && e.getClickCount() >= 2) {
                        CanvasLayout.Location tempLocationPoint = owner.coordinateMapper.getLocation(currentPointFor(e), false, true);
                        owner.selectionModel.selectWord(tempLocationPoint.sequenceNumber, tempLocationPoint.residueNumber, e.getClickCount() - 2);
                        
                    } else {
                        boolean autoExtending = false; 
                        // While a selection is pending, the selection is extended from the press
                        // point instead of the release point, and autoExtending tells
                        // extendSelection so.
                        if (owner.selectionModel.hasPendingSelection()) {
                            currentPoint = pressPoint;
                            currentCanvasPoint = pressCanvasPoint;
                            autoExtending = true;
                        }

                        owner.selectionModel.extendSelection(pressCanvasPoint, dragAnchorAlt, currentCanvasPoint, true, isShiftDown(e), autoExtending, false, false);

                        if (e.getClickCount() > 1) {
                            // A multi-click restarts the selection after extending it.
                            owner.selectionModel.startSelection(false, false);
                        }
                    }
                }
            }


            // Must come before mouseMoved, because updateHover skips most hover updates while
            // pressed is true.
            pressed = false;

            // re-evaluate hover
            mouseMoved(e);
        }




        public void mouseEntered(MouseEvent e) {
            owner.prepareRepaint();
            // make sure there is no timeout if we're hovering over something in particular.
            savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

            updateTooltip(currentPointFor(e));
            // Counts enters minus exits across every canvas component; isMouseInside is true while
            // the count is above zero.
            enterCount++;
            owner.repaintCanvas();
            owner.selectionModel.refreshHover();
        }

        public void mouseExited(MouseEvent e) {
            owner.prepareRepaint();
            // restore default dismissal delay
            if (savedDismissDelay > 0) {
                ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
            }
            // A null point makes isTooltipArea false, so the tooltip is hidden.
            updateTooltip(null);
            enterCount--;
            owner.repaintCanvas();
            owner.selectionModel.refreshHover();
        }

        public void mouseDragged(MouseEvent e) {
            owner.prepareRepaint();

            // All drag work happens in autoScroll, which also reschedules itself while the pointer
            // is near an edge. Shift enables faster panning and scrolling.
            if (!component.isShowing()) {
                return;
            }

            autoScroll(isShiftDown(e));
        }

        public void mouseMoved(MouseEvent e) {
            owner.prepareRepaint();

            // The colour tooltip is shown even before the isShowing check below.
            if (!owner.getColors().isEmpty()) {
                Point currentPoint = getCurrentPoint(false);
                owner.rendererHelper.showTooltipAt(currentPoint.x, currentPoint.y, false, owner.getColors());
            }

            if (!component.isShowing()) {
                return;
            }

            updateHover();
            if (owner.layoutRenderer.isPending()) {
                owner.repaintCanvas();
            }
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            owner.prepareRepaint();
            // On platforms other than Mac, shift plus the wheel scrolls sideways by the scroll
            // amount times the horizontal unit increment. For example, 3 times 16 gives 48 pixels,
            // to the left for negative rotation. On Mac this case is not handled here and the
            // event falls through to the other branches.
            if (!SystemUtilities.isMac() && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0) {
                Rectangle newRect = new Rectangle(owner.canvas.getVisibleRect());

                int increment = e.getScrollAmount() * owner.canvas.scroll.getHorizontalScrollBar().getUnitIncrement();
                if (e.getWheelRotation() < 0) {
                    increment = -increment;
                }
                newRect.setLocation(newRect.x + increment, newRect.y);

                owner.canvas.scrollRectToVisible(newRect);
                e.consume();

            } else if (isModifierClick(e) || isModifierShiftClick(e) || isCtrlDown(e)) {
                owner.repaintScheduler.scheduleRepaint();
                // With the zoom modifiers or Ctrl, positive rotation (toward the user) zooms out
                // and negative rotation zooms in.
                if (e.getWheelRotation() > 0) {
                    owner.scrollController.zoomOut(false);
                } else {
                    owner.scrollController.zoomIn(false);
                }
                e.consume();
            } else {
                // Pass it on.
                canvas.scroll.dispatchEvent(e);
            }
        }
    }

    // Hover

    public void updateHover() {
        // Hit testing depends on a layout made by the first paint, so events before initialization
        // are logged and dropped.
        if (!owner.initialized) {
            Logs.warning("shouldn't receive a mouse move before first paintOrInvalidate");
            return;
        }
        
        boolean changed = false;
        // Sequence and annotation hover freeze during a press, so the row pressed on keeps its
        // highlight. Gap hover keeps updating.
        if (!pressed) {
            if (updateHoverSequence(getCurrentPoint(true))) {
                changed = true;
            }

            if (updateHoverAnnotation(getCurrentPoint(true))) {
                changed = true;
            }
        }

        updateHoverGap(getCurrentPoint(true));

        // Being over a handle only forces a repaint; no state is stored for it here.
        if (!pressed && owner.sequenceMapper.isOverHandle(getCurrentPoint(true))) {
            changed = true;
        }

        if (!pressed && updateResizing()) {
            changed = true;
        }

        if (!pressed) {
            updateTooltip(getCurrentPoint(true));
        }

        if (!pressed) {
            owner.selectionModel.updateHover(getCurrentPoint(false));
        }

        if (changed) {
            owner.repaintAll();
        }

        // The hover display is refreshed on every call, whether or not anything changed.
        owner.hoverDisplay.refresh();
    }

    /**
     * Set once in autoScroll, the first time the pointer moves more than 5 pixels from the press.
     * dragAnchorAlt is the canvas-space copy that is passed to extendSelection.
     */
    private Point dragAnchor = null;
    private Point dragAnchorAlt = null;
    private Point currentPoint;
    private Point currentCanvasPoint;
    public boolean isPressed() {
        return pressed;
    }
    private boolean pressed = false;

    public boolean isDragSelecting() {
        // Also true when no drag is active but create returns a non-null drag for the current
        // pointer; that drag is discarded.
        return activeDrag != null || DragSelection.create(owner) != null;
    }

    public DragSelection getActiveDrag() {
        return activeDrag;
    }

    public Integer getDragValue() {
        // Null unless an annotation drag is actually moving.
        if (activeDrag != null && activeDrag.isMoving()) {
            return activeDrag.getMoveAmount();
        }
        return null;
    }

    private JComponent leftComponent, topComponent, topLeftComponent;
    private int savedDismissDelay = 0;
    /**
     * Row under the last left press, or -2 when the press was not on a row.
     */
    private int dragStartIndex = -2;


    private int hoverSequence = -2;

    private int hoverAnnotation = -2;
	private int hoverLeft = -2, hoverRight = -2;
	
    public int getHoverSequence() {
        return hoverSequence;
    }

    public int getHoverAnnotation() {
        return hoverAnnotation;
    }

    public int getHoverRow() {
        return hoverRow;
    }

    public boolean isHoveredAt(int row) {
        return hoverSequence == row || hoverAnnotation == row;
    }

    /**
     * Row found by findRowAt at press time; -2 means no header-row press is active.
     */
    private int hoverRow = -2;

    private boolean updateHoverIndex(Point currentPoint) {
        // Sets both hoverRow and hoverAnnotation to the same row; a later updateHoverAnnotation
        // compares against hoverRow to see whether the pointer left it.
        boolean changed = false;
        int rowInt = owner.sequencePainter.hitTester.findRowAt(currentPoint);

        if (hoverRow != rowInt) {
            hoverRow = rowInt;
            changed = true;
        }

        if (rowInt != hoverAnnotation) {
            hoverAnnotation = rowInt;
            changed = true;
        }

        return changed;
    }

    public int getPressResidue() {
        return pressResidue;
    }

    private int pressResidue = -1;

    /**
     * Frame shift currently previewed by updateDragPoint. It must be undone before a new one is
     * previewed, and a non-zero value stops the row-toggle logic in mouseReleased.
     */
    private int pendingShift = 0;

    /**
     * Records the pressed row as dragStartIndex and clears any pending shift. Then, by case: a
     * double-click on a row tries addReferencedDocument; a plain press on a selected row only sets
     * selectionActive; the alternate mode checks canDragFrom, shift checks canSelectRange, and
     * otherwise the row is toggled. The result says whether a repaint is needed.
     */
    private boolean updateHoverState(Point currentPoint, boolean toggleSelection, boolean useAlternateSelectionMode, boolean doubleClick) {
        int sequenceNumber = owner.sequencePainter.hitTester.findRow(currentPoint, false);
        this.dragStartIndex = sequenceNumber;
        pendingShift = 0;

        boolean changed = false;

        if (sequenceNumber != hoverSequence) {
            hoverSequence = sequenceNumber;
            changed = true;
        }
        // Values below -1 mean no row was hit, so the selection is not touched.
        if (sequenceNumber < -1) {
            return changed;
        }

        selectionActive = false;

        if (doubleClick && owner.addReferencedDocument(sequenceNumber, useAlternateSelectionMode))  {
            return true;
        }
        
        if (!toggleSelection && !useAlternateSelectionMode && owner.selectionModel.isSelected(sequenceNumber)) {
            selectionActive = true;
            return changed;
        }

        if (useAlternateSelectionMode) {
            if (owner.selectionModel.canDragFrom(sequenceNumber)) {
                changed = true;
            }
        } else if (toggleSelection) {
            if (owner.selectionModel.canSelectRange(sequenceNumber)) {
                changed = true;
            }
        } else {
            if (owner.selectionModel.toggleResidue(sequenceNumber)) {
                changed = true;
            }
        }

        return changed;
    }

    private boolean updateHoverSequence(Point currentPoint) {
        int sequenceNumber = owner.sequencePainter.hitTester.findRow(currentPoint, false);
        if (hoverSequence != sequenceNumber) {
            hoverSequence = sequenceNumber;
            return true;
        }
        return false;
    }


    private boolean updateHoverAnnotation(Point currentPoint) {
        // While a header-row press is active, moving onto any other row drops the hover to -2,
        // which cancels the action in mouseReleased.
        int annotNumber = owner.sequencePainter.hitTester.findRowAt(currentPoint);
        if (hoverRow >= -1 && annotNumber >= -1 && annotNumber != hoverRow) {
            annotNumber = -2;
        }
        if (hoverAnnotation != annotNumber) {
            hoverAnnotation = annotNumber;
            return true;
        }
        return false;
    }

	private void updateHoverGap(Point currentPoint) {
		// Both edges are recomputed on every hover; hasHoverGap treats -2 on the left edge as "no
		// gap".
		hoverLeft = owner.sequencePainter.hitTester.findHoverLeft(currentPoint);
		hoverRight = owner.sequencePainter.hitTester.findHoverRight(currentPoint);
	}

	public boolean hasHoverGap() {
		return hoverLeft != -2;
	}

	public int getHoverRight() {
		return hoverRight;
	}
	
	// Scrolling

    private int gapSearchMargin = 20;
    /**
     * Divides the pointer's overshoot past the inset rectangle into a scroll amount.
     */
    private int scrollDivisor = 10;
    private int scrollStep = 1;

    private int lastDragOffset;
    private Point lastDragPoint = null;
    
    /**
     * Handles row-header drags. Each step undoes the previous frame-shift preview, computes a new
     * shift from the row distance with getTranslationFrameScore, and previews it. Only a single
     * selected region takes part, and only when both the start row and the current row are valid.
     * Repeated unfinished calls for the same point return at once.
     */
    private void updateDragPoint(Point p, boolean finished) {
        if (!finished) {
            if (lastDragPoint != null && lastDragPoint.equals(p)) {
                return;
            }
        }

        if (finished) {
            lastDragPoint = null;
        } else {
            lastDragPoint = p;
        }

        if (pendingShift != 0) {
            // undo the previous shift
            owner.editingModel.previewMove(-pendingShift,false);
            owner.repaintAll();
        }

        int sequenceNumber = owner.sequencePainter.hitTester.findRow(p, true);
        pendingShift = 0;
        if (dragStartIndex > -1 && sequenceNumber > -1) {
            int difference = sequenceNumber - dragStartIndex;
            List<SelectedRegion> selectedRegions = owner.selectionModel.getSelectedRegions();
            if (selectedRegions.size() == 1) {
                Interval selectedSequences = selectedRegions.get(0).getSelectedSequences();
                pendingShift = owner.getTranslationFrameScore(selectedSequences.getMin(), selectedSequences.getMaxInclusive(), difference);
            }
        }

        if (pendingShift != 0) {
            if (finished) {
                owner.editingModel.previewMove(pendingShift, true);
            } else {
                owner.editingModel.previewMove(pendingShift, false);
            }
            owner.repaintAll();
        }

        int index = sequenceNumber;
        // During the drag, hover is shown only over selected rows; on finish it goes to the row
        // under the pointer.
        if (!finished && !owner.selectionModel.isSelected(index)) {
            index = -2;
        }

        if (hoverSequence != index) {
            hoverSequence = index;
            owner.repaintAll();
        }
    }
    

    /**
     * Called on every drag event and by the scheduled runnables; it must run on the event dispatch
     * thread. It moves the active gesture forward, trying pan, resize, annotation drag, move drag,
     * row drag, header-row hover and selection extension in that order. It then scrolls the view
     * when the pointer is near or beyond a viewport edge.
     */
    private void autoScroll(boolean allowfast) {
        owner.prepareRepaint();

        Utils.assertIsDispatchThread();

        // A pending zoom click needs repaints while the pointer moves.
        if (clickLocation != null) {
            owner.repaintCanvas();
        }

        if (!pressed) {
            return;
        }

        if (!canvas.isShowing()) {
            return;
        }

        if (dragOrigin != null) {
            // Pans by the pointer's movement since the last call; shift makes it five times
            // faster. The view moves the opposite way: a 4-pixel move to the right shifts the
            // visible rectangle 4 pixels left, or 20 with shift. The origin and rectangle are then
            // updated so the next call uses only new movement.
            Point delta = currentMouseLocation();
            int dx = (int) (delta.getX() - dragOrigin.getX());
            int dy = (int) (delta.getY() - dragOrigin.getY());

            if (allowfast) {
                dx *= 5;
                dy *= 5;
            }
            Rectangle newRect = new Rectangle(dragVisibleRect);
            newRect.setLocation(newRect.x - dx, newRect.y - dy);
            owner.canvas.scrollRectToVisible(newRect);
            dragVisibleRect = newRect;
            dragOrigin = delta;
            return;
        }

        Point scaledPoint = getCurrentPoint(true);
        Point canvasPoint = getCurrentPoint(false);

        // While resizing the name column, no other drag handling or edge scrolling takes place.
        if (resizeColumn()) {
            return;
        }
        if (activeDrag != null) {
            activeDrag.update();
        } else if (dragging) {
            // Feedback is rebuilt only when the clamped offset changes; the old preview action is
            // cancelled before a new one is created.
            int value = dragOffsetAt(scaledPoint);
            if (lastDragOffset != value) {
                lastDragOffset = value;
                clearDragFeedback();
                if (value != 0) {
                    dragMoved = true;
                }
                showDragFeedback(value);
            }
        } else if (dragStartIndex >= -1) {
            updateDragPoint(scaledPoint,false);
        } else if (hoverRow >= -1) {
            if (updateHoverAnnotation(scaledPoint)) {
                owner.repaintAll();
            }
        } else {
            currentPoint = scaledPoint;
            currentCanvasPoint = canvasPoint;
            // The anchor is set once, when the pointer first moves more than 5 pixels on either
            // axis; past 10 pixels the hover state is cleared.
            if (dragAnchor == null && (Math.abs(currentCanvasPoint.getX() - pressCanvasPoint.getX()) > 5 ||
                               Math.abs(currentCanvasPoint.getY() - pressCanvasPoint.getY()) > 5)) {
                dragAnchor = currentPoint;
                dragAnchorAlt = currentCanvasPoint;
            }
            if (Math.abs(currentCanvasPoint.getX() - pressCanvasPoint.getX()) > 10 || Math.abs(currentCanvasPoint.getY() - pressCanvasPoint.getY()) > 10) {
                owner.selectionModel.clearHoverState();
            }

            if (!owner.selectionModel.hasPendingSelection()) {
                 owner.selectionModel.extendSelection(pressCanvasPoint, dragAnchorAlt, canvasPoint, false, allowfast, false, false, false);
            }
        }

        // auto scrolling to the edge

        final Point mouse = currentMouseLocation();
        // Edge scrolling follows the header only when the press began in the top or top-left
        // component and the pointer is above the canvas area.
        boolean scrollHeader = (pressedComponent == topComponent || pressedComponent == topLeftComponent)
                && mouse.getY() < canvas.getParent().getLocationOnScreen().getY();

        Point currentPoint;
        Rectangle scrollRect;
        
        if (scrollHeader) {
            currentPoint = pointInTopComponent();
            scrollRect = topComponent.getVisibleRect();
            // The rectangle is shifted by the same gutter and header offsets that
            // pointInTopComponent and pointInCanvas add, so pointer and rectangle share one
            // coordinate space.
            scrollRect.translate(owner.viewportModel.getLeftGutterWidth(), 0);
        } else {
            currentPoint = pointInCanvas();
            scrollRect = canvas.getVisibleRect();
            scrollRect.translate(owner.viewportModel.getLeftGutterWidth(), owner.viewportModel.getHeaderHeight());
        }

        int mx = (int) currentPoint.getX();
        int my = (int) currentPoint.getY();

        // Shrinks the rectangle by the margin on every side. With an x range of 0..800 and a
        // margin of 20, the inner range is 20..780. A pointer at x 830 overshoots by 50, so dx is
        // 5 after dividing by 10; at x 900 it overshoots by 120, so dx is 12, which grows to 12 *
        // 8 = 96.
        scrollRect.setBounds((int) scrollRect.getX() + gapSearchMargin, (int) scrollRect.getY() + gapSearchMargin, (int) scrollRect.getWidth() - (2 * gapSearchMargin),
                (int) scrollRect.getHeight() - (2 * gapSearchMargin));
        if (!scrollRect.contains(currentPoint)) {
            int dx = 0;
            int dy = 0;
            if (mx > scrollRect.getX() + scrollRect.getWidth()) {
                dx = mx - ((int) scrollRect.getX() + (int) scrollRect.getWidth());
            } else if (mx < scrollRect.getX()) {
                dx = mx - (int) scrollRect.getX();
            }
            if (my > scrollRect.getY() + scrollRect.getHeight()) {
                dy = my - ((int) scrollRect.getY() + (int) scrollRect.getHeight());
            } else if (my < scrollRect.getY()) {
                dy = my - (int) scrollRect.getY();
            }
            dx /= scrollDivisor;
            dy /= scrollDivisor;

            // the further outside, the faster it scrolls
            if (Math.abs(dx) > 5) {
                dx *= (Math.abs(dx) - 4);
            }
            if (Math.abs(dy) > 5) {
                dy *= (Math.abs(dy) - 4);
            }
            // Row-header drags scroll only vertically.
            if (dragStartIndex != -2) {
                dx = 0;
            }

            // No scrolling while a header-row press is active.
            if (hoverRow == -2) {
	            JScrollBar horizontal = canvas.scroll.getHorizontalScrollBar();
		        JScrollBar vertical = canvas.scroll.getVerticalScrollBar();
	
	            horizontal.setValue(horizontal.getValue() + (scrollStep * dx));
	            vertical.setValue(vertical.getValue() + (scrollStep * dy));
            }

            // Schedules the next step after 100 ms and keeps the same speed mode. The loop stops
            // once the pointer is back inside the rectangle or pressed is false.
            CallSoon.add(allowfast? autoScrollForward: autoScrollBackward, 100, true);
        }
    }

    /**
     * Fixed instances are handed to CallSoon, so each reschedule passes the same runnable object.
     */
    private Runnable autoScrollForward = new Runnable() {
        public void run() {
            autoScroll(true);
        }
    };
    private Runnable autoScrollBackward = new Runnable() {
        public void run() {
            autoScroll(false);
        }
    };

    private int dragAnchorResidue;

    /**
     * The drag offset is the residue under the pointer minus dragAnchorResidue, clamped to
     * [dragMinOffset, dragMaxOffset]. It is 0 when the pointer is vertically outside the visible
     * rectangle. For example, an anchor of 40 and a pointer on residue 55 give 15, reduced to
     * dragMaxOffset if that is smaller.
     */
    private int dragOffsetAt(Point scaledPoint) {
        int residue = owner.coordinateMapper.getLocation(scaledPoint, false, true, true).residueNumber;
        double y = scaledPoint.getY() - owner.viewportModel.getHeaderHeight();
        Rectangle visibleRect = canvas.getVisibleRect();
        if (y < visibleRect.getY() || y > visibleRect.getY() + visibleRect.getHeight()) {
            return 0;
        }
        int value = residue - dragAnchorResidue;
        if(value < dragMinOffset) {
            value = dragMinOffset;
        }
        if (value > dragMaxOffset) {
            value = dragMaxOffset;
        }
        return value;
    }

    // lower bound of the drag offset
    private int dragMinOffset;

    // upper bound of the drag offset
    private int dragMaxOffset;

    private EditingAction pendingEdit = null;

    /**
     * Creates a preview move action and writes a status line. The assertion needs
     * clearDragFeedback to have run first. For example, a value of -7 with a MoveResidues limit of
     * 3 reads "dragged left 7 by moving 3 gaps then pushing everything along by 4".
     */
    private void showDragFeedback(int value) {
        String status;
        if (value == 0) {
            return;
        }
        assert pendingEdit == null;
        pendingEdit = owner.editingModel.createMoveAction(value, false);

        String direction;
        if (value > 0) {
            direction = "dragged right ";
            status = direction + value;
        } else {
            direction = "dragged left ";
            value = -value;
            status = direction + value;
        }
        if (pendingEdit instanceof MoveResidues) {
            int gaps = ((MoveResidues) pendingEdit).getLimit();
            int difference = value < 0 ? -value : value;
            if (gaps > 0 && gaps != difference) {
                status += " by moving " + gaps + " gap" + (gaps == 1 ? "" : "s") + " then pushing everything along by " + (difference - gaps);
            } else if (gaps == 0) {
                status += " by pushing everything along";
            } else if (gaps == 1) {
                status += " by moving a gap";
            } else {
                status += " by moving gaps";
            }
        }
        owner.selectionModel.setStatusText(status);
    }

    private void clearDragFeedback() {
        // Cancels the preview action, if any, and clears the status text. It must come before a
        // new preview or the final move.
        if (pendingEdit != null) {
            owner.editingModel.cancelAction(pendingEdit, false, false, false);
            pendingEdit = null;
        }
        owner.selectionModel.setStatusText((String)null);
    }


    private boolean dragging = false;
    private boolean dragMoved = false;
    private DragSelection activeDrag;
    private AnnotationRecord2 pendingAnnotation;
    private CanvasLayout.Location clickLocation = null;

    private boolean clickedOnSelection = false;

    private boolean isModifierClick(MouseEvent e) {
        // Primary modifier without shift means zoom in; primary modifier with shift (below) means
        // zoom out.
        return ((e.getModifiersEx() & SequenceAnnotation2.primaryModifierMask) != 0)
                && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0;
    }

    private boolean isModifierShiftClick(MouseEvent e) {
        return ((e.getModifiersEx() & SequenceAnnotation2.primaryModifierMask) != 0)
                && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    private boolean isShiftDown(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }
    
    private boolean hasExtraModifier(MouseEvent e) {
        return (e.getModifiersEx() & SequenceAnnotation2.extraModifierMask) != 0;
    }

    private boolean isCtrlDown(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
    }

    private boolean isLeftButton(MouseEvent e) {
        int mask = InputEvent.CTRL_DOWN_MASK;
        // Only button 1 counts, and on Mac a Ctrl-click is treated as a right click.
        if (e.getButton() != MouseEvent.BUTTON1) {
            return false;
        }
        if (!SystemUtilities.isMac()) {
            return true;
        }
        return (e.getModifiersEx() & mask) != mask; // on Mac, control-click acts as a right click
    }

    public void endPress() {
        // Lets the owner end a gesture from outside; only the pressed flag is cleared.
        pressed = false;
    }

    private Point pressPoint;
    private Point pressCanvasPoint;
    private Point pressScreenPoint;
    /**
     * Set by updateHoverState when a plain press lands on an already selected row.
     */
    private boolean selectionActive = false;
    
    // resizing of the text column
    private int resizeStartWidth;
    private boolean resizing = false;

    private boolean updateResizing() {
        // Returns whether the flag changed, so updateHover knows to repaint.
        boolean newResizing = isOverResizeHandle();
        boolean changed = resizing != newResizing;
        resizing = newResizing;
        return changed;
    }

    private boolean isOverResizeHandle() {
        // The handle counts only over the left or top-left component. The pointer's x must be
        // within 13 pixels to the left of the handle position or past it, and at least half of it.
        // For a handle at 120 that means x of 107 or more.
        if (!isPointerOver(leftComponent) && !isPointerOver(topLeftComponent)) {
            return false;
        }
        Point currentPoint = getCurrentPoint(true);
        Point2D position = owner.coordinateMapper.getPosition(0, 0, CanvasLayout.CanvasPosition.HORIZONTAL_RESIZE, null);
        return (currentPoint.x >= position.getX() - 13 && currentPoint.x >= position.getX() / 2.0);
    }

    public boolean isResizing() {
        return resizing;
    }

    private boolean resizeColumn() {
        // The new value is the width from press time plus the horizontal screen movement, clamped
        // to 10..500. A start of 150 and a 200-pixel move left gives 10. It returns true while
        // resizing, which tells autoScroll to stop there.
        if (resizing) {
            int diff = currentMouseLocation().x - pressScreenPoint.x;
            if (diff != 0) {
                int newWidth = resizeStartWidth + diff;
                if (newWidth < 10) {
                    newWidth = 10;
                }
                if (newWidth > 500) {
                    newWidth = 500;
                }
                owner.stats.residueFont = newWidth;
                owner.stats.updateLayout();
                owner.refreshView();
            }
            return true;
        }
        return false;
    }

    private Point dragOrigin;
    private Rectangle dragVisibleRect;
    private Point pointInLeftComponent() {
        Point p = pointRelativeTo(leftComponent);
        // Points over the left and top components are shifted by the header height or gutter width
        // so they match canvas coordinates.
        p.translate(0, owner.viewportModel.getHeaderHeight());
        return p;
    }
    private Point pointInTopComponent() {
        Point p = pointRelativeTo(topComponent);
        p.translate(owner.viewportModel.getLeftGutterWidth(), 0);
        return p;
    }

    private Point pointInCanvas() {
        Point p = pointRelativeTo(canvas);
        p.translate(owner.viewportModel.getLeftGutterWidth(),owner.viewportModel.getHeaderHeight());
        return p;
    }

    private static boolean isPointerOver(Component component) {
        // isShowing is checked first so that pointRelativeTo can read the screen location.
        if (!component.isShowing()) {
            return false;
        }
        return component.contains(pointRelativeTo(component));
    }

    public Point getCurrentPoint(boolean scaled) {
        try {
            Point point;
            // Components are tried in a fixed order: top-left, left, top, then the canvas. The
            // top-left point is not shifted. Scaled points go through toLayoutPoint; any exception
            // gives (-1, -1).
            if (isPointerOver(topLeftComponent)) {
                point = pointRelativeTo(topLeftComponent);
            } else if (isPointerOver(leftComponent)) {
                point = pointInLeftComponent();
            } else if (isPointerOver(topComponent)) {
                point = pointInTopComponent();
            } else {
                point = pointInCanvas();
            }
            if (scaled) {
                point = owner.layoutRenderer.toLayoutPoint(point);
            }
            return point;
        } catch (Exception e) {
            return new Point(-1,-1);
        }
    }


    public boolean isMouseInside() {
        return enterCount > 0;
    }

    private int enterCount = 0;


    private CanvasLayout.Location locationAtPointer() {
        return owner.coordinateMapper.getLocation(getCurrentPoint(true), false, true, true);
    }


    // Tooltips

    private boolean isTooltipArea(Point currentPoint) {
        // No tooltip without labels, during a press or resize, or left of the margin, above y = 0,
        // or past the computed right limit.
        if (currentPoint == null) {
            return false;
        }

        if (!owner.sequenceNames.isLabelsEnabled()) {
            return false;
        }

        if (pressed) {
            return false;
        }

        if (resizing) {
            return false;
        }

        // no tooltip near the right edge
        if (currentPoint.getX() >= owner.canvas.getVisibleRect().getX() +
                owner.sequenceMapper.getLeftMargin() + owner.viewportModel.rightPadding +
                owner.viewportModel.getRightInset() - 10) {
            return false;
        }

        if (currentPoint.getX() < owner.sequenceMapper.getLeftMargin()) {
            return false;
        }

        if (currentPoint.getY() < 0) {
            return false;
        }

        return true;
    }

    private boolean tooltipShowing = false;

    public boolean isTooltipShowing() {
        return tooltipShowing;
    }

    private void setTooltipShowing(boolean value) {
        // Repaints only when the state actually changes.
        if (tooltipShowing == value) {
            return;
        }
        tooltipShowing = value;
        owner.repaintAll();
    }

    /**
     * The same show and hide instances are passed to both CallSoon.add and CallSoon.cancel.
     */
    Runnable showTooltipTask = new Runnable() {
        public void run() {
            setTooltipShowing(true);
        }
    };
    Runnable hideTooltipTask = new Runnable() {
        public void run() {
            setTooltipShowing(false);
        }
    };

    private void updateTooltip(Point currentPoint) {
        // Showing waits 300 ms, hiding is scheduled with no delay. The opposite task is cancelled
        // first so a late task cannot undo the newer state, and nothing is scheduled when the
        // state already matches.
        boolean showing = isTooltipArea(currentPoint);

        if (showing) {
            CallSoon.cancel(hideTooltipTask);
            if (showing != tooltipShowing) {
                CallSoon.add(showTooltipTask, 300, false);
            }
        } else {
            CallSoon.cancel(showTooltipTask);
            if (showing != tooltipShowing) {
                CallSoon.add(hideTooltipTask, 0, true);
            }
        }
    }

    /**
     * Component that got the last press; autoScroll uses it to decide whether the header scrolls.
     */
    private JComponent pressedComponent; 

    /**
     * Returns true if the mouse is over the selected area and the editable
     * map is active, so we can start creating a move.
     *
     * All selected regions must cover the same residues.
     *
     * @return true if we're over the selected area.
     */
    public boolean isSelectionDragTarget() {
        // Requires the pointer on a selected residue of a real sequence, a pending edit, and
        // sequence -1 not to be selected. Each selected region must also cover exactly the
        // selection's overall residue bounds, so they all move by the same offset.
        CanvasLayout.Location tempResidueLocation = locationAtPointer();
        if (tempResidueLocation.sequenceNumber < 0 ||
                !owner.selectionModel.isSelectedResidue(tempResidueLocation.sequenceNumber, tempResidueLocation.residueNumber) ||
                !owner.editingModel.hasPendingEdit() ||
                owner.selectionModel.isSelectedSequence(-1)) {
            return false;
        }
        Interval selectionInterval = owner.selectionModel.getSelectionBounds();
        for (SelectedRegion r : owner.selectionModel.getSelectedRegions()) {
            if (!r.getSelectedResidues().equals(selectionInterval)) {
                return false;
            }
        }
        return true;
    }

}
