/*
 * Turns mouse button, drag and wheel input on the sequence canvas into popup menus, zooming, row
 * and residue selection, sequence reordering, residue-drag editing and auto-scrolling. The work
 * itself is done through the manager's selection, editor, view and locator objects. mousePressed
 * sorts each press into one gesture and records it in shared flags: handledPress for zoom clicks,
 * mouseDown, editingDrag, and hoverIndex for presses on the name or ruler area. mouseDragged and
 * mouseReleased then follow that gesture. An editing drag shows each new offset as a preview move
 * that is undone before the next one, and the release applies the last offset. Drags near the
 * visible edge scroll the canvas and schedule themselves again.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Utils$Platform;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.ToolTipManager;

public final class SequenceViewerMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {
    private SequenceViewerManager manager;
    private SequenceCanvas canvas;

    /**
     * The manager's canvas must already exist, because it is stored here and this object registers
     * itself on it for button, motion and wheel events.
     */
    public SequenceViewerMouseListener(SequenceViewerManager manager) {
        this.manager = manager;
        canvas = manager.canvas;
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);

        canvas.addMouseWheelListener(this);
    }

    /**
     * Set only by a primary press that is not a zoom click. It is cleared by a primary release or
     * by clearMouseDown. While it is false, handleDrag and mouseReleased do nothing, and
     * mouseMoved updates hover and auto-scroll state.
     */
    private boolean mouseDown = false;

    /**
     * @return true if the main mouse button is down.
     */
    public boolean isMouseDown() {
        return mouseDown;
    }

    /**
     * @param e the MouseEvent to check
     * @return true if this is a button/modifier combination that the viewer handles as a primary click.
     */
    private boolean isPrimaryClick(MouseEvent e) {
        int ctrlMask = InputEvent.CTRL_DOWN_MASK;
        if (e.getButton() != MouseEvent.BUTTON1) return false;
        // On macOS, Control with button 1 counts as non-primary, so mousePressed selects the row
        // under the pointer as it does for other secondary clicks.
        if (Utils.getPlatform() == Utils$Platform.MAC && (e.getModifiersEx() & ctrlMask) == ctrlMask) return false;
        return true;
    }
    /**
     * @param e the MouseEvent to check
     * @return true if the middle button was pressed.
     */
    private boolean isMiddleButton(MouseEvent e) {
        return e.getButton() == MouseEvent.BUTTON2;
    }

    /**
     * True from a press inside a selected residue block of an editable alignment until the
     * release. While it is set, drags preview residue moves instead of changing the selection.
     */
    private boolean editingDrag = false;
    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
        // A click only takes focus here; selection, zoom and editing all happen in mousePressed
        // and mouseReleased.
        canvas.requestFocusInWindow();

        if (isPrimaryClick(mouseEvent)) {
            return;
        }
        if(handledPress) {
            return;
        }
        if (isMiddleButton(mouseEvent)) {
        }
    }

    private boolean isShiftDown(MouseEvent event) {
        return (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    /**
     * Canvas-coordinate pointer position of the current gesture, updated on press, on release and
     * on non-editing drags.
     */
    private Point currentPoint;

    /**
     * A point with scaled x and y coordinates
     * @param mouse A MouseEvent
     * @return The point in the canvas under the mouse (considering scrolling offsets)
     */
    private Point toCanvasPoint(MouseEvent mouse) {
        // Every row and location lookup in this class works in these mapped canvas coordinates,
        // not in component coordinates.
        return manager.coordinateMapper.toCanvasCoordinates(mouse.getPoint());
    }

    /**
     * Null until a selection drag has moved more than 5 pixels on either axis from pressPoint. It
     * is reset on each primary press.
     */
    private Point dragPoint = null;
    private Point pressPoint;
    /**
     * True when the last press was a zoom click, so the matching release is ignored.
     */
    private boolean handledPress = false;
    @Override
    public void mousePressed(MouseEvent e) {

        manager.interactionListener.userInteracted();

        canvas.requestFocusInWindow();
        manager.selection.setDragSelecting(true);

        // A popup or secondary press first selects the row under the pointer, unless that row is
        // already selected. This keeps a multi-row selection that contains the row.
        if(e.isPopupTrigger() || !isPrimaryClick(e)) {
            int offset = manager.rowLocator.rowAt(toCanvasPoint(e), false);
            if(offset >= 0) {
                if(!manager.selection.isSequenceSelected(offset)) {
                    if(manager.selection.selectSequence(offset)) {
                        manager.refresh();
                    }
                }
            }
        }
        // The popup trigger is checked on press here and again in mouseReleased, because platforms
        // differ on which event reports it.
        if(e.isPopupTrigger()) {
            manager.popupMenu.show(getPointerPosition(false), manager.locationFinder.locationAt(toCanvasPoint(e), false, true).annotationIndex >= 0);
            return;
        }
        // A zoom-in click on an annotation zooms to its span starting one column before its
        // minimum index: minIndex 10 and maxIndex 20 give zoomToRange(row, 9, 20). Anywhere else,
        // the zoom level is doubled and the clicked location is passed along.
        if(isPrimaryClick(e) && isZoomIn(e)) {
            SequenceViewerLocation l = manager.locationFinder.locationAt(toCanvasPoint(e), false, true);
            if(l.annotationIndex >= 0) {
                SequenceAnnotationWrapper wrapper = manager.annotations.getAnnotation(l.row, l.annotationIndex);
                int minIdx = wrapper.getMinIndex();
                int maxIdx = wrapper.getMaxIndex();
                manager.view.zoomToRange(l.row, minIdx-1, maxIdx);
            }
            else {
                manager.view.setZoom(manager.view.zoomLevel * 2, l);
            }
            handledPress = true;
            return;
        }
        // A zoom-out click halves the zoom level and passes no location.
        if(isPrimaryClick(e) && isZoomOut(e)) {
            manager.view.setZoom(manager.view.zoomLevel / 2, null);
            handledPress = true;
            return;
        }
        handledPress = false;
        // Non-primary presses stop here, after the row selection above.
        if (!isPrimaryClick(e)) return;
        mouseDown = true;
        // An editing drag still active from an earlier press is ended first, which undoes its
        // preview move.
        if(editingDrag) {
            editingDrag = false;
            endDragEdit();
        }

        SequenceViewerLocation l = manager.locationFinder.locationAt(toCanvasPoint(e), false, true, true);

        pressPoint = toCanvasPoint(e);
        dragPoint = null;

        currentPoint = toCanvasPoint(e);

        // Sets hoverIndex, which decides the branch below. More than one click counts as a
        // multi-click.
        boolean selectionChanged = updateHoverState(pressPoint, isShiftDown(e), e.getClickCount() > 1);
        if(selectionChanged) {
            manager.refresh();
        }

        // A row result of -1 or more marks a press on the name or ruler display. handleDrag and
        // mouseReleased use the same test to reorder sequences.
        if(hoverIndex >= -1){
            // on the name or ruler display
        }
        else if (manager.selection.isResidueSelected(l.row, l.column) && manager.editor.canEdit() && manager.selection.getLastSelectedSequence() >= 0) {
            editingDrag = true;
            dragLastDelta = Integer.MIN_VALUE; // makes the first drag always register as a change
            movedDuringDrag = false;
            dragStartColumn = l.column;
            dragMaxOffset = manager.alignmentLength - manager.selection.getFirstSelectedColumn() ;
            dragMinOffset = -1 - manager.selection.getLastSelectedColumn();
            // If every selected row is all gaps in the selected columns, the range shrinks by the
            // block width on both sides. In the example above, width 5 turns -15..90 into -10..85.
            boolean allBlank = true;
            for (int i = manager.selection.getFirstSelectedSequence(); i <= manager.selection.getLastSelectedSequence(); i++) {
                if(i >= 0 && !manager.sequenceData.isAllGaps(i, manager.selection.getFirstSelectedColumn(), manager.selection.getLastSelectedColumn()))
                    allBlank = false;
            }
            if(allBlank) {
                int gapLength = (manager.selection.getLastSelectedColumn() - manager.selection.getFirstSelectedColumn()) + 1;
                dragMinOffset += gapLength;
                dragMaxOffset -= gapLength;
            }
        } else {
            // A plain residue press starts a new selection at pressPoint with no drag point yet.
            manager.selection.updateSelection(pressPoint, dragPoint, currentPoint, false, isShiftDown(e), false);
        }
    }

    /**
     * Inset in pixels from each side of the visible rect. A drag pointer outside the inset area
     * scrolls the canvas in handleDrag.
     */
    private int edgeMargin = 20;

    /**
     * The zoom modifier is Option on macOS and Control elsewhere. Without Shift it means zoom in,
     * with Shift zoom out, so at most one of the two tests below is true for any event.
     */
    private static final int modifierMask = Utils.getPlatform() == Utils$Platform.MAC ? InputEvent.ALT_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;


    private boolean isZoomIn(MouseEvent e) {
        return
            (e.getModifiersEx() & modifierMask) != 0 &&
            (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0;

    }

    private boolean isZoomOut(MouseEvent e) {
        return
            (e.getModifiersEx() & modifierMask) != 0 &&
            (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;

    }

    @Override
    public void mouseReleased(MouseEvent e) {
        
        if(e.isPopupTrigger()) {
            manager.popupMenu.show(getPointerPosition(false), manager.locationFinder.locationAt(toCanvasPoint(e), false, true).annotationIndex >= 0);
            return;
        }
        // A release only counts if it is primary and a primary, non-zoom press set mouseDown.
        if (!isPrimaryClick(e)) return;
        if (!mouseDown) return;

        if(handledPress) {  // zooming has its own press/release business
            return;
        }


        manager.interactionListener.userInteracted();

        currentPoint = toCanvasPoint(e);

        // The delta is computed from the release point. A non-zero value marks the editing drag as
        // having moved.
        int dragDelta = computeDragOffset(currentPoint);

        boolean recentlyMoved = dragDelta != 0;
        if(recentlyMoved) {
            movedDuringDrag = true;
        }

        // moving is read before editingDrag is cleared. endDragEdit then undoes the preview, and
        // the move is applied again with true as its second argument, unlike the preview calls,
        // which pass false. If the drag moved earlier but is released at offset 0, nothing is
        // applied.
        boolean moving = editingDrag && movedDuringDrag;
        if (editingDrag) {
            editingDrag = false;
            endDragEdit();
        }
        if (moving) {
            if(dragDelta != 0) {
                manager.editor.moveSelectedResidues(dragDelta, true);
                manager.sequencesEdited();
            }
        }
        else if(hoverIndex >= -1) {
            // on the name or ruler display, drag to move sequences
            updateDragSelection(currentPoint, true);
            int offset = manager.rowLocator.rowAt(currentPoint, false);
            if(offset >= -1) {
                // A press on an already selected row with no rows moved makes only that row the
                // selection through setSelection(offset, offset, 0, 0) when neither adjacent row
                // is selected. Otherwise the row is passed to selectSequence.
                if(residueOffset == 0 && selectionPending) {
                    boolean isPartOfSelection =  manager.selection.isSequenceSelected(offset-1) || manager.selection.isSequenceSelected(offset+1);
                     if(!isPartOfSelection) {
                         manager.selection.setSelection(offset, offset, 0, 0);
                         manager.refresh();
                     } else if(manager.selection.selectSequence(offset)) {
                         manager.refresh();
                     }
                }
            }
        }
        else {
            SequenceViewerLocation location = manager.locationFinder.locationAt(currentPoint, true, false);
            boolean wasOnAnnotation = location.annotationIndex >= 0;
            // A double-click on an annotation opens the annotation editor if it is enabled.
            // Elsewhere, clicks beyond the first go to selectByClicks as 0 for a double-click and
            // 1 for a triple-click.
            if(wasOnAnnotation && e.getClickCount() >= 2) {
                if(manager.annotationEditor.isEnabled()) {
                    manager.annotationEditor.edit(manager.annotations.getAnnotation(location.row, location.annotationIndex));
                }
            } else if(!wasOnAnnotation && e.getClickCount() >= 2) {
                SequenceViewerLocation l = manager.locationFinder.locationAt(toCanvasPoint(e), false, true);
                manager.selection.selectByClicks(l.row, l.column, e.getClickCount() - 2);
            } else {  // was a non-editing drag
                    // A single click or drag release finishes the residue selection, with
                    // updateSelection's final flags set.
                    boolean selected = manager.selection.updateSelection(pressPoint, dragPoint, currentPoint, true, isShiftDown(e), true);
                    if(e.getClickCount() > 1)
                        manager.selection.setDragSelecting(false);
                    manager.view.selectionUpdated(selected && e.getClickCount() == 2, selected);
            }
        }
        mouseDown = false;
    }

    /**
     * Ends the gesture without a release event. After this, mouseReleased and handleDrag ignore
     * input until the next primary press.
     */
    public void clearMouseDown() {
        mouseDown = false;
    }

    /**
     * ToolTipManager is shared by the whole application, so the delay raised to Integer.MAX_VALUE
     * on entry is restored on exit. A saved value of 0 means nothing is restored.
     */
    private int savedDismissDelay = 0;

    @Override
    public void mouseEntered(MouseEvent e) {
        savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        updateAutoScroll(toCanvasPoint(e));
    }


    @Override
    public void mouseExited(MouseEvent mouseEvent) {
        if(savedDismissDelay > 0) {
            ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
        }
        // Passing null cancels any pending auto-scroll start and schedules a stop.
        updateAutoScroll(null);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // handleDrag reads the pointer through MouseInfo rather than the event, so the scheduled
        // auto-scroll runnable can call it again without an event.
        handleDrag(isShiftDown(e));
    }


    private int hoverIndex = -2;  // row under the mouse when it was pressed
    private int hoveredIndex = -2;  // row currently shown as hovered
    /**
     * True when an unshifted press lands on an already selected row. The change of selection is
     * left to the release, which only narrows it if no rows were moved.
     */
    private boolean selectionPending = false;

    public boolean isHovering(int seq) {
        return hoveredIndex == seq;
    }

    /**
     * Updates the hovered row and the sequence selection for a press at the given point.
     * @param p the point the mouse is over
     * @param shiftDown true if shift is currently down
     * @param firstClickWasDC true if this press is part of a multi-click
     * @return true if a refresh is needed
     */
    private boolean updateHoverState(Point p, boolean shiftDown, boolean firstClickWasDC) {
        // Any change of the hovered row needs a refresh. Results below -1 return before the
        // selection is touched. A multi-click is offered to manager.handleMultiClick first.
        // Otherwise, Shift extends the sequence selection and a plain press selects the row.
        int i = manager.rowLocator.rowAt(p, false);
        hoverIndex = i;
        residueOffset = 0;
        boolean resultOfChange = false;

        if(i != hoveredIndex) {
            hoveredIndex = i;
            resultOfChange = true;
        }
        if(i < -1)return resultOfChange;

        selectionPending = false;

        if(firstClickWasDC && manager.handleMultiClick(i)) {
            return true;
        }
        else if(!shiftDown && manager.selection.isSequenceSelected(i)) {
            selectionPending = true;
            return resultOfChange;
        }

        if(shiftDown){
            if(manager.selection.extendSequenceSelection(i)) resultOfChange = true;
        } else {
            if(manager.selection.selectSequence(i))resultOfChange = true;
        }
        return resultOfChange;
    }
    /**
     * Set when an editing drag starts. dragMinOffset and dragMaxOffset are inclusive bounds on the
     * column delta from dragStartColumn.
     */
    private int dragStartColumn;
    private int dragMinOffset;
    private int dragMaxOffset;

    /**
     * Only updates the hovered indicator, not the selection
     * @param p mouse position
     * @return true if a repaint is needed
     */
    private boolean updateHoverIndex(Point p) {
        int i = manager.rowLocator.rowAt(p, false);
        if(hoveredIndex != i) {
            hoveredIndex = i;
            return true;
        }
        return false;
    }


    private boolean isInScrollableArea(Point p_) {
        if(p_ == null) return false;
        if (!manager.viewOptions.isAutoScrollAvailable()) return false;
        if(p_.getX() >= manager.canvas.getVisibleRect().getX() +  manager.namePanel.x + manager.namePanel.getWidth() - 10) return false;
        return true;
    }


    public boolean autoScrolling = false;

    /**
     * @return true while auto-scrolling is active
     */
    public boolean isAutoScrolling() {
        return autoScrolling;
    }

    /**
     * Refreshes only when the flag actually changes.
     */
    private void setAutoScrolling(boolean b) {
        if(autoScrolling == b) return;
        autoScrolling = b;
        manager.refresh();
    }

    /**
     * These runnables are kept as fields so that CallSoon.cancel receives the same instance that
     * was scheduled.
     */
    public Runnable startAutoScroll = new Runnable(){
        public void run() {
            setAutoScrolling(true);
        }
    };
    public Runnable stopAutoScroll = new Runnable(){
        public void run() {
            setAutoScrolling(false);
        }
    };


    /**
     * Entering the area cancels a pending stop and, if not already scrolling, schedules a start
     * with delay 300. Leaving the area cancels a pending start and schedules a stop with delay 0.
     */
    private void updateAutoScroll(Point p_) {
        boolean isModePossible = isInScrollableArea(p_);
        if(isModePossible) {
            CallSoon.cancel(stopAutoScroll);
            if(isModePossible != autoScrolling) CallSoon.schedule(startAutoScroll, 300, false);
        } else {
            CallSoon.cancel(startAutoScroll);
            if(isModePossible != autoScrolling) CallSoon.schedule(stopAutoScroll, 0, true);
        }
    }

    @Override
    public void mouseMoved(MouseEvent mouseEvent) {
        
        if(!manager.invalidated){
            Logs.debug("shouldn't receive a mouse move before first invalidate");
            return;
        }
        
        boolean needRepaint = false;
        // Hover, auto-scroll and selection hover only follow the pointer while no primary button
        // is down. All changes are collected into one refresh.
        if(!mouseDown && updateHoverIndex(getPointerPosition(true))) needRepaint = true;
        
        if(!mouseDown) updateAutoScroll(getPointerPosition(true));


        if(!mouseDown && manager.selection.updateHover(getPointerPosition(true))) needRepaint = true;
        if(needRepaint) manager.refresh();
    }

    private int residueOffset = 0;

    /**
     * Takes the global pointer location and subtracts the canvas's screen origin.
     * getLocationOnScreen throws when the canvas is not showing, and that case, like any other
     * failure, returns (-1, -1).
     */
    public Point getPointerPosition(boolean forCanvas) {
        try {
            Point p = MouseInfo.getPointerInfo().getLocation();
            p.translate(-1*((int)canvas.getLocationOnScreen().getX()), -1*((int)canvas.getLocationOnScreen().getY()));
            if(forCanvas) p = manager.coordinateMapper.toCanvasCoordinates(p);
            return p;
        }catch (Exception e){
            // the pointer position may be unavailable
            return new Point(-1, -1);
        }
    }

    /**
     * Reorders the selected sequences while the drag is live. The previous provisional move is
     * reversed by -residueOffset, then the row under the pointer minus the press row is clamped by
     * clampSequenceMove and applied. For example, a press on row 3 dragged to row 6 moves by 3;
     * dragging back to row 5 undoes the 3 and moves by 2. Only the mouse-up call passes true.
     */
    private void updateDragSelection(Point p, boolean isMouseUp) {

        if(residueOffset != 0) {
            manager.editor.moveSequences(manager.selection.getFirstSelectedSequence(), manager.selection.getLastSelectedSequence(), -residueOffset, false);
            manager.refresh();
        }

        int i = manager.rowLocator.rowAt(p, true);

        residueOffset = 0;
        if(hoverIndex > -1 && i >-1) {
            residueOffset = i - hoverIndex;
            residueOffset = manager.clampSequenceMove(manager.selection.getFirstSelectedSequence(), manager.selection.getLastSelectedSequence(), residueOffset);
        }
        if(residueOffset != 0) {
            if(isMouseUp) {
                manager.editor.moveSequences(manager.selection.getFirstSelectedSequence(), manager.selection.getLastSelectedSequence(), residueOffset, true);
            }
            else {
                manager.editor.moveSequences(manager.selection.getFirstSelectedSequence(), manager.selection.getLastSelectedSequence(), residueOffset, false);

            }
            manager.refresh();

        }

        // change the interface to match the selection result until mouse up;
        i = isMouseUp || manager.selection.isSequenceSelected(i) ? i : -2;
        if(hoveredIndex != i) {
            hoveredIndex = i;
            manager.refresh();
        }
    }

    private int dragLastDelta;
    private void handleDrag(boolean shiftDown) {
        Utils.assertIsDispatchThread();

        if(!mouseDown) return;

        Point p = getPointerPosition(true);
        

        // While the offset is unchanged, nothing happens. A new offset undoes the old preview and
        // shows the new one.
        if (editingDrag) {
            int dragDelta = computeDragOffset(p);
            if (dragLastDelta != dragDelta) {
                dragLastDelta = dragDelta;
                endDragEdit();
                if(dragDelta != 0)
                    movedDuringDrag = true;
                showDragFeedback(dragDelta);
            }
        }
        else if(hoverIndex >= -1) {
           updateDragSelection(p, false);
        }
        else {
            currentPoint = p;
            // dragPoint is fixed once, at the first position more than 5 pixels from the press.
            // markDragged is called once the pointer is more than 15 pixels away horizontally or
            // more than 10 vertically.
            if (dragPoint == null && (Math.abs(currentPoint.getX() - pressPoint.getX()) > 5 || Math.abs(currentPoint.getY() - pressPoint.getY()) > 5)) {
                dragPoint = currentPoint;
            }

            manager.selection.updateSelection(pressPoint, dragPoint, currentPoint, false, shiftDown, false);
            if (Math.abs(currentPoint.getX() - pressPoint.getX()) > 15 || (Math.abs(currentPoint.getY() - pressPoint.getY()) > 10)) {
                manager.selection.markDragged();
            }
        }

        // Auto-scroll uses component coordinates. The distance beyond the inset rect is divided by
        // 10, and magnitudes above 5 are multiplied by (magnitude - 4). For example, 80 pixels
        // past the edge gives 8, then 8 * 4 = 32, while 30 pixels gives 3. Distances under 10
        // round to 0 but still reschedule.
        Point pOuter = getPointerPosition(false);
        int x = (int)pOuter.getX();
        int y = (int)pOuter.getY();
        Rectangle r = canvas.getVisibleRect();
        r.setBounds(
            (int)r.getX() + edgeMargin, (int)r.getY() + edgeMargin,
            (int)r.getWidth() - 2*edgeMargin, (int)r.getHeight() - 2*edgeMargin
        );
        if(!r.contains(pOuter)) {
            int offX = 0;
            int offY = 0;
            if(x > r.getX() + r.getWidth()) {
                offX = x - ((int)r.getX() + (int)r.getWidth());
            } else if (x < r.getX()) {
                offX = x - (int)r.getX();
            }
            if(y > r.getY() + r.getHeight()) {
                offY = y - ((int)r.getY() + (int)r.getHeight());
            } else if (y < r.getY()) {
                offY = y - (int)r.getY();
            }

            offX /= scrollStepDivisor;
            offY /= scrollStepDivisor;
            if(Math.abs(offX) > 5) {
                offX *= Math.abs(offX) - 4;
            }
            if(Math.abs(offY) > 5) {
                offY *= Math.abs(offY) - 4;
            }

            JScrollBar h = canvas.scroll.getHorizontalScrollBar();
            JScrollBar v = canvas.scroll.getVerticalScrollBar();
            h.setValue(h.getValue() + offX * scrollMultiplier);
            v.setValue(v.getValue() + offY * scrollMultiplier);

            // Runs again after a delay of 100 with the same Shift state, so scrolling continues
            // while the pointer stays outside. It stops once mouseDown is cleared or the pointer
            // is back inside.
            final boolean extendingSelection = shiftDown;
            CallSoon.schedule(new Runnable(){
                public void run() {
                    handleDrag(extendingSelection);
                }
            }, 100, true);
        }        
    }

    private int scrollStepDivisor = 10;
    private int scrollMultiplier = 1;
    /**
     * Records whether the editing drag ever reached a non-zero offset. The release commits only if
     * it did.
     */
    private boolean movedDuringDrag = false;


    /**
     * The preview move currently applied. There is at most one at a time, and endDragEdit undoes
     * it.
     */
    private EditingAction moveAction = null;

    /**
     * Returns the column under the pointer minus dragStartColumn, clamped to the drag bounds. For
     * example, start column 12 and pointer column 30 with a max of 85 give 18. It returns 0 when
     * the pointer is vertically outside the visible rect or on a row outside the selected rows.
     */
    private int computeDragOffset(Point p) {
        SequenceViewerLocation l = manager.locationFinder.locationAt(p, false, true, true);

        int selRow = l.row;
        int coord = l.column;
        double y = p.getY();
        Rectangle r = canvas.getVisibleRect();
        if(y < r.getY() || y > r.getY() + r.getHeight()) return 0;

        if (selRow < manager.selection.getFirstSelectedSequence() || selRow > manager.selection.getLastSelectedSequence()) return 0;
        int delta = coord - dragStartColumn;
        if (delta < dragMinOffset) delta = dragMinOffset;
        if (delta > dragMaxOffset) delta = dragMaxOffset;
        return delta;
    }

    /**
     * An offset of 0 applies nothing, because endDragEdit has already cleared the previous
     * preview.
     */
    private void showDragFeedback(int dragDelta) {
        if (dragDelta == 0) {
            return;
        }

        assert moveAction == null;
        moveAction = manager.editor.moveSelectedResidues(dragDelta, false);
        String message = (dragDelta > 0 ? "dragged right " + dragDelta : "dragged left " + -dragDelta);
        if (moveAction instanceof EditingAction$MoveResidues) {
            int gapCount = ((EditingAction$MoveResidues)moveAction).getGapCount();
            if (dragDelta < 0) dragDelta = -dragDelta;
            // The gap count is compared to the drag's magnitude. For example, dragging right 3
            // with 1 gap gives "dragged right 3 by moving 1 gap then pushing everything along by
            // 2".
            if (gapCount > 0 && gapCount != dragDelta)
                message += " by moving " + gapCount + " gap" + (gapCount == 1 ? "" : "s") + " then pushing everything along by " + (dragDelta - gapCount);
            else if (gapCount == 0)
                message += " by pushing everything along";
            else if (gapCount == 1)
                message += " by moving a gap";
            else
                message += " by moving gaps";
        }

        manager.selection.setStatusMessage(message);
    }
    /**
     * Also clears the status message when no preview is held.
     */
    private void endDragEdit() {
        if (moveAction != null) {
            manager.editor.undo(moveAction, false, false);
            moveAction = null;
        }
        manager.selection.setStatusMessage((String)null); // clear any status message
    }

    /**
     * With the zoom modifier, positive rotation divides the zoom by 1.2 (1.0 becomes about 0.833)
     * and otherwise multiplies it by 1.2, and the event is consumed. Without the modifier, the
     * event goes to the scroll pane for normal scrolling.
     */
    public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        if(isZoomIn(mouseWheelEvent) || isZoomOut(mouseWheelEvent)) {
            manager.interactionListener.userInteracted();
            if(mouseWheelEvent.getWheelRotation() > 0) {
                manager.view.setZoom(manager.view.zoomLevel / 1.2f, null);
            } else {
                manager.view.setZoom(manager.view.zoomLevel * 1.2f, null);
            }
            mouseWheelEvent.consume();
        } else {
            canvas.scroll.dispatchEvent(mouseWheelEvent);
        }
    }

}
