/*
 * Turns mouse input on the sequence viewer's canvas panes into selection, hover, zoom, column
 * resize, drag editing and edge autoscroll, all acting on a shared SequenceViewer2 context. The
 * constructor attaches one inner listener to each canvas pane. Press, drag and release handlers
 * share the outer handler's fields (press points, pressedRow, hoverRow, pressedSelection,
 * dragEditing, resizing), so what a press records decides what the following drag and release do.
 * Positions come from the live pointer through MouseInfo, not from event coordinates. They are
 * mapped into the pane under the pointer and, when asked, through the point mapper into canvas
 * space. Hover activation and repeated edge autoscroll are queued through CallSoon.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.editing.MoveResiduesAction;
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

import unnamed.SequenceRegion;

/**
 * Holds the mouse state for one viewer; the inner listeners reach these fields through the
 * enclosing instance, so a drag begun on one pane continues with the same state on another.
 */
public final class SequenceMouseHandler {

    // zoom step applied per mouse wheel notch
    private static final float zoomFactor = (float) Math.sqrt(Math.sqrt(2.0));

    /**
     * Caches the split layout's panes so getMousePoint and the resize-handle test can tell which
     * pane holds the pointer.
     */
    public SequenceMouseHandler(SequenceViewer2 context) {
        this.context = context;
        this.canvas = context.canvas;
        this.leftComponent = context.splitLayout.getLeftComponent();
        this.topComponent = context.splitLayout.getTopComponent();
        this.topLeftComponent = context.splitLayout.getTopLeftComponent();

        List<JComponent> canvasComponents = context.splitLayout.getCanvasComponents();
        // The loop variable shadows the canvas field: each listener keeps its own pane for
        // isShowing checks and pressedComponent, while the field stays the context's
        // SequenceCanvas used for scrolling.
        for (JComponent canvas : canvasComponents) {
            CanvasMouseListener listener = new CanvasMouseListener(canvas);
            canvas.addMouseListener(listener);
            canvas.addMouseMotionListener(listener);
            canvas.addMouseWheelListener(listener);
        }
    }

    /**
     * getBounds is in the parent's coordinate space, hence the shift by the parent's screen
     * origin; an unreadable pointer arrives as (-1,-1) and is shifted like any other point.
     */
    public static boolean isOverComponent(JComponent component) {
        Point p = getMouseScreenLocation();
        p.translate(-(int)component.getParent().getLocationOnScreen().getX(), -(int)component.getParent().getLocationOnScreen().getY());   // message coordinates are relative to component parent
        return component.getBounds().contains(p);
    }

    /**
     * Holds either a row range (row, start, end) or a single residue location; the location
     * constructor leaves the range fields at zero and the range getters assert no location is set,
     * so callers test position first, as mouseReleased does.
     */
    public static class SequenceSelection2 {
        private int sequence;
        private int start;
        private int end;
        private boolean inverted;
        private CanvasLayout.ResidueLocation position = null;

        public SequenceSelection2(int sequence, int start, int end, boolean inverted) {
            this.sequence = sequence;
            this.start = start;
            this.end = end;
            this.inverted = inverted;
        }

        public SequenceSelection2(CanvasLayout.ResidueLocation location) {
            this.position = location;
            assert location != null;
        }

        public boolean isInverted() {
            return inverted;
        }

        public int getRow() {
            assert position == null;
            return sequence;
        }

        public int getStart() {
            assert position == null;
            return start;
        }

        public int getEnd() {
            assert position == null;
            return end;
        }
    }

    /**
     * Builds the zoom target for a zoom-box press recorded in mousePressed: an annotation under
     * the press gives the annotation's whole span, a press with little movement gives the pressed
     * residue, and otherwise it gives the span between the pressed and current residues.
     */
    public SequenceSelection2 getSelection() {
        if (pressedSelection == null) {
            return null;
        }
        if (pressedSelection.annotationIndex >= 0) {
            // The span runs from the annotation's lowest start to its highest end, so an
            // annotation in several pieces zooms to cover all of them.
            EditableAnnotation annotation = context.annotationStore.getAnnotation(pressedSelection.sequence, pressedSelection.annotationIndex);
            int start = annotation.getMinStart();
            int end = annotation.getMaxEnd();
            return new SequenceSelection2(pressedSelection.sequence, start, end, false);
        }
        CanvasLayout.ResidueLocation scrollPos = context.layout.hitTest(getMousePoint(true), false, true);
        // Less than 10 screen pixels from the press point, or still on the pressed residue, counts
        // as a click; otherwise pressing on residue 40 and releasing over residue 25 gives start
        // 25 and end 40.
        if (getMouseScreenLocation().distance(mouseDownPoint) < 10 || scrollPos.residue == pressedSelection.residue) {
            return new SequenceSelection2(pressedSelection);
        }
        int start = Math.min(pressedSelection.residue, scrollPos.residue);
        int end = Math.max(pressedSelection.residue, scrollPos.residue);
        return new SequenceSelection2(pressedSelection.sequence, start, end, true);
    }

    /**
     * One listener exists per canvas pane; it keeps no drag state of its own, so all panes drive
     * the same handler fields.
     */
    private class CanvasMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {
        private JComponent canvas;

        public CanvasMouseListener(JComponent _canvas) {
            this.canvas = _canvas;
        }

        /**
         * Ignores the event's coordinates and reads the live pointer in canvas space, so a point
         * is mapped the same way whichever pane sent the event.
         */
        private Point getEventPoint(MouseEvent ev) {
            return getMousePoint(true);
        }

        public void mouseClicked(MouseEvent e) {
            context.refreshView();
        }

        /**
         * The press point and pressed pane are stored first because getSelection and autoscroll
         * read them. Popup and non-primary presses are then handled, then zoom-box presses,
         * resize, and finally the branches that decide what a later drag does.
         */
        public void mousePressed(MouseEvent e) {
            mouseDownPoint = SequenceMouseHandler.getMouseScreenLocation();
            pressedComponent = canvas;
            context.clickState.reset();
            context.refreshView();

            if (!isShiftDown(e)) {
                context.selection.setRangeSelecting(true);
            }

            // A popup or non-primary press on an unselected column selects that column before any
            // menu is shown.
            if (e.isPopupTrigger() || !isPrimaryButton(e)) {
                int index = context.grid.locator.columnAt(getEventPoint(e), false);
                if (index >= 0) {
                    if (!context.selection.isSelected(index)) {
                        if (context.selection.selectColumn(index))
                            context.requestRepaint();
                    }
                }
            }

            if (e.isPopupTrigger()) {
                int seq = getIndexAt(getEventPoint(e));
                context.contextMenu.show(getMouseLocationIn(SequenceMouseHandler.this.canvas), seq);
            } else {
                pressedSelection = null;
                // The ctrlDownMask drag without Shift starts a zoom box: the hit residue goes into
                // pressedSelection for mouseReleased to zoom to, and the early return skips every
                // drag setup, so dragging is not set by this press.
                if (isPrimaryButton(e) && isAltDrag(e)) {
                    rangeSelecting = true;
                    pressedSelection = context.layout.hitTest(getEventPoint(e), false, true);
                    return;
                } else if (isPrimaryButton(e) && isAltShiftDrag(e)) {
                    context.zoomer.zoomTo(context.zoomer.zoomValue / 2.0, null);
                    rangeSelecting = true;
                    return;    
                } else {
                    rangeSelecting = false;
                }
                if (!isPrimaryButton(e))
                    return;

                dragging = true;

                // While the pointer is over the resize handle (set by updateResizeState on move),
                // a press only records the current width; handleResize adds the horizontal
                // movement to it during the drag.
                if (resizing) {
                    resizeStartWidth = context.resizer.getWidth();
                    return;
                }

                // Closes any preview edit still open from an earlier drag before new drag state is
                // set up.
                if (dragEditing) {
                    dragEditing = false;
                    endDragEdit();
                }
                // Mapped and unmapped copies are both kept: hit tests and offsets use the
                // canvas-space points, while extendSelection is given the unmapped ones.
                dragStartMouse = getMousePoint(true);
                dragStartScreen = getMousePoint(false);
                dragAnchor = null;
                dragAnchorScreen = null;
                currentMouse = getMousePoint(true);
                currentScreenMouse = getMousePoint(false);
                if (updateHoverRow(dragStartMouse))
                    context.requestRepaint();

                if (updateSelectionAt(dragStartMouse, isShiftDown(e), isZoomOutModifier(e), e.getClickCount() > 1))
                    context.requestRepaint();

                // Decides the drag mode. A gutter press only repaints. A press on a column or row
                // (index -1 or above) is handled during the drag by setHoverPoint or
                // updateHoverTarget. A press inside a single-interval selection with editing
                // active starts drag editing. Any other press starts or extends a range selection.
                if (context.gutter.isOverGutter(dragStartMouse)) {
                    context.requestRepaint();
                } else if (pressedRow >= -1 ||
                        hoverRow >= -1) {
                    /* done */
                } else if (isOnSingleInterval()) {
                    CanvasLayout.ResidueLocation pos = getPositionUnderMouse();

                    dragEditing = true;
                    // Integer.MIN_VALUE makes the first offset seen in updateDrag, even 0, count
                    // as a change.
                    lastDragDelta = Integer.MIN_VALUE;
                    gapsEdited = false;
                    dragOrigin = pos.residue;

                    Interval range = context.selection.getSelectionInterval();
                    // Limits keep the moved block inside the sequence: a selection 100..109 in a
                    // 500-residue sequence gives a maximum of 500-100=400 and a minimum of
                    // -1-109=-110.
                    maxDragOffset = context.sequenceLength - range.getMin();
                    minDragOffset = -1 - range.getMaxInclusive();

                    // For a reversed selection both limits move inward by its length; a length of
                    // 10 turns -110 and 400 into -100 and 390.
                    if (context.selection.isReversed()) {
                        minDragOffset += range.getLength();
                        maxDragOffset -= range.getLength();
                    }
                } else {
                    context.selection.extendSelection(
                            dragStartScreen, dragAnchorScreen, currentScreenMouse,
                            false, isShiftDown(e), false, true, isZoomOutModifier(e));
                }
            }
        }


        /**
         * Left of the gutter edge it returns the column under the point, or the row when columnAt
         * reports -2 for nothing; elsewhere it returns the sequence hit in the layout. The result
         * is the index handed to the context menu.
         */
        private int getIndexAt(Point pt) {
            if (pt.getX() < context.viewLayout.getLeftGutter()) {
                int index = context.grid.locator.columnAt(pt, false);
                if (index == -2) {

                    // if the mouse isn't over anything, try the header
                    int row = context.grid.locator.rowAt(pt);

                    index = row;
                }
                return index;
            }

            return context.layout.hitTest(pt, false, false).sequence;
        }

        /**
         * Mirrors mousePressed: popup first, then the end of a row drag, then for the primary
         * button the zoom box, followed by the end of a drag edit, a column click, or a selection
         * click.
         */
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int seq = getIndexAt(getEventPoint(e));
                context.contextMenu.show(getMouseLocationIn(SequenceMouseHandler.this.canvas), seq);
            } else if (hoverRow >= -1) {
                if (hoverTargetIndex == hoverRow && context.isEditingColumn(hoverRow))
                    context.requestRepaint();
                hoverRow = -2;
                dragging = false;
            } else if (isPrimaryButton(e)) {
                // Applies a zoom-box press: a single residue doubles the zoom around that
                // location, and a range zooms to its row with one residue of margin on each side,
                // so residues 25..40 become 24..41.
                SequenceSelection2 sel = getSelection();
                if (sel != null) {

                    if (sel.position != null) {
                        context.zoomer.zoomTo(context.zoomer.zoomValue * 2.0, sel.position);
                    } else {
                        context.zoomer.zoomTo(sel.getRow(), sel.getStart()-1, sel.getEnd()+1);
                    }
                }
                pressedSelection = null;

                // These early returns keep zoom-box and resize releases from also editing or
                // selecting.
                if (!dragging)
                    return;
                if (rangeSelecting)
                    return;
                if (resizing) {
                    dragging = false;
                    return;
                }

                context.clickState.reset();

                currentMouse = getMousePoint(true);
                currentScreenMouse = getMousePoint(false);

                // The offset is measured again at release, so a final move that produced no drag
                // event is still counted.
                int gapOffset = getDragOffset(currentMouse);
                if (gapOffset != 0)
                    gapsEdited = true;

                // Read before dragEditing is cleared; an edit is committed only if an offset other
                // than zero was seen during the drag or at release.
                boolean edit = dragEditing && gapsEdited;

                if (dragEditing) {
                    dragEditing = false;
                    endDragEdit();
                }

                // endDragEdit closed the preview edit, so the final offset is started again with
                // the flag true and the layout is refreshed.
                if (edit) {
                    if (gapOffset != 0) {
                        context.editing.startEdit(gapOffset, true);
                        context.refreshLayout();
                    }
                } else if (pressedRow >= -1) {
                    // Clearing the hover point recomputes gapShift and, if it is not zero, sets
                    // the preview with the final flag true.
                    setHoverPoint(currentMouse, true);
                    int grabIndex = context.grid.locator.columnAt(currentMouse, false);
                    if (grabIndex >= -1 && gapShift == 0 && clickedOnSelection) {
                        boolean gapped = context.selection.isSelected(grabIndex - 1) || context.selection.isSelected(grabIndex + 1);
                        if (gapped) {
                            if (context.selection.selectColumn(grabIndex))
                                context.requestRepaint();
                        } else {
                            context.selection.setSelection(new unnamed.SequenceRegion[] { new unnamed.SequenceRegion(grabIndex, grabIndex + 1, 0, 0) });
                            context.requestRepaint();
                        }
                    }
                } else {
                    /* selection */

                    CanvasLayout.ResidueLocation pos = context.layout.hitTest(currentScreenMouse, true, false, false, true);
                    boolean isAnnotation = pos.annotationIndex >= 0;

                    // A double-click on an annotation opens the editor when it is enabled; on
                    // residues it expands the selection, with the level rising by one per extra
                    // click (a double-click gives level 0).
                    if (isAnnotation && e.getClickCount() >= 2) {
                        if (context.annotationEditor.isEnabled())
                            context.annotationEditor.editAnnotation(context.annotationStore.getAnnotation(pos.sequence, pos.annotationIndex));
                    } else if (!isAnnotation && e.getClickCount() >= 2) {
                        pos = context.layout.hitTest(getEventPoint(e), false, true);
                        context.selection.expandSelection(pos.sequence, pos.residue, e.getClickCount() - 2);
                    } else {
                        // Single click: with a range active the end point falls back to the press
                        // point, and the selection is extended to it rather than replaced.
                        boolean extend = false;
                        if (context.selection.isRangeActive()) {
                            currentMouse = dragStartMouse;
                            currentScreenMouse = dragStartScreen;
                            extend = true;
                        }
                        context.selection.extendSelection(
                                dragStartScreen, dragAnchorScreen, currentScreenMouse,
                                true, isShiftDown(e), extend, false, false);
                        if (e.getClickCount() > 1)
                            context.selection.setRangeSelecting(false);
                    }
                }

                dragging = false;
                // Runs the move handler so hover, cursor and resize state are brought up to date
                // now that dragging is false.
                mouseMoved(e);
            }
        }

        public void mouseEntered(MouseEvent e) {
            // Keeps tooltips up while inside by setting the maximum dismiss delay; mouseExited
            // restores the stored value only when it is positive.
            tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            updateHoverState(getEventPoint(e));
            // Entries minus exits over all panes; isHovering stays true while the count is above
            // zero, even if the pointer passes between panes.
            hoverCount++;
            context.updateHoverCursor();
            context.selection.refreshHover();
        }

        public void mouseExited(MouseEvent e) {
            if (tooltipDelay > 0)
                ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);

            updateHoverState(null);
            hoverCount--;
            context.updateHoverCursor();
            context.selection.refreshHover();
        }

        public void mouseDragged(MouseEvent e) {
            if (!canvas.isShowing())
                return;

            updateDrag(isShiftDown(e));
        }

        public void mouseMoved(MouseEvent e) {
            // Hints are shown before the isShowing check, so they update even when the canvas is
            // hidden.
            if(!context.getHoverHints().isEmpty()) {
                Point pt = getMousePoint(false);
                context.hintPanel.showHint(pt.x, pt.y, false, context.getHoverHints());
            }
            if (!canvas.isShowing())
                return;
            checkCursorState();
            if (context.pointMapper.isActive())
                context.updateHoverCursor();
        }

        /**
         * With the ctrlDownMask modifier (with or without Shift) or Ctrl the wheel zooms: a
         * positive rotation divides zoomValue by zoomFactor, any other multiplies it, and the
         * event is consumed. Otherwise the event goes to the canvas's scroll pane.
         */
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (isAltDrag(e) ||
                    isAltShiftDrag(e) ||
                        isCtrlDown(e)) {
                context.clickState.reset();

                if (e.getWheelRotation() > 0) {
                    context.zoomer.zoomTo(context.zoomer.zoomValue / zoomFactor, null);
                } else {
                    context.zoomer.zoomTo(context.zoomer.zoomValue * zoomFactor, null);
                }
                e.consume();
            } else {
                SequenceMouseHandler.this.canvas.scroll.dispatchEvent(e);
            }
        }
    }

    /**
     * Recomputes the hover column, hover target, label, resize and hover-zone state from the live
     * pointer. Each of these is skipped while dragging so the press state survives. It repaints
     * once if any changed, and refreshes the overlay whenever it gets past the paint check.
     */
    public void checkCursorState() {
        /* the view layout must have been painted before hover state can be computed */
        if (!context.painted) {
            Logs.warning("shouldn't receive a mouse move before first paintOrInvalidate");
            return;
        }

        boolean repaint = false;

        if (!dragging && updateHoveredIndex(getMousePoint(true)))
            repaint = true;

        if (!dragging && updateHoverTarget(getMousePoint(true)))
            repaint = true;

        if (!dragging && context.gutter.isOverLabel(this.getMousePoint(true)))
            repaint = true;

        if (!dragging && updateResizeState())
            repaint = true;

        if (!dragging)
            updateHoverState(getMousePoint(true));

        if (!dragging)
            context.selection.highlightAt(getMousePoint(false));

        if (repaint)
            context.requestRepaint();

        context.overlay.refresh();
    }

    /**
     * Set once the pointer has moved more than 5 pixels from the press; null means the drag has
     * not yet left the press point.
     */
    private Point dragAnchor = null;
    private Point dragAnchorScreen = null;

    private Point dragStartMouse;
    private Point dragStartScreen;

    private Point currentMouse;
    private Point currentScreenMouse;


    public boolean isDragging() {
        return dragging;
    }

    /**
     * Set by a primary press that is not a zoom-box press; cleared on release, by a row-drag
     * release, or by stopDragging.
     */
    private boolean dragging = false;

    /**
     * On macOS a button-1 press with Ctrl held is not primary, so it goes down the popup and
     * secondary path.
     */
    private boolean isPrimaryButton(MouseEvent e) {
        final int CTRL_DOWN = InputEvent.CTRL_DOWN_MASK;

        if (e.getButton() != MouseEvent.BUTTON1)
            return false;

        if (!SystemUtilities.isMac())
            return true;
        else
            return (e.getModifiersEx() & CTRL_DOWN) != CTRL_DOWN;
    }

    private boolean isShiftDown(MouseEvent e) {
        return (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
    }

    private boolean isZoomOutModifier(MouseEvent e) {
        return (e.getModifiersEx() & SequenceKeyListener.zoomOutModifier) != 0;
    }

    private boolean dragEditing = false;
    private boolean gapsEdited = false;
    private CanvasLayout.ResidueLocation pressedSelection = null;
    private boolean rangeSelecting = false;

    /**
     * Tests the SequenceKeyListener.ctrlDownMask bit with Shift up; isAltShiftDrag tests the same
     * bit with Shift down, so the two never match the same event.
     */
    private boolean isAltDrag(MouseEvent e) {
        return (e.getModifiersEx() & SequenceKeyListener.ctrlDownMask) != 0 && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0;
    }

    private boolean isAltShiftDrag(MouseEvent e) {
        return (e.getModifiersEx() & SequenceKeyListener.ctrlDownMask) != 0 && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    private boolean isCtrlDown(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
    }

    /**
     * Column from the last primary press; -2 means none, while -1 and above mark a column press
     * whose drag setHoverPoint handles. hoverRow holds the pressed row and is reset to -2 after a
     * row drag.
     */
    private int pressedRow = -2;
    private int hoverRow = -2;
    private boolean clickedOnSelection = false;

    public void stopDragging() {
        this.dragging = false;
    }

    private int tooltipDelay = 0;

    private SequenceViewer2 context;
    private SequenceCanvas canvas;

    /**
     * Residue under the press and the clamp range for getDragOffset, all set when drag editing
     * starts.
     */
    private int dragOrigin;
    private int minDragOffset;
    private int maxDragOffset;

    /**
     * -2 means nothing is hovered; isHoveredIndex matches either field.
     */
    private int hoveredIndex = -2;
    private int hoverTargetIndex = -2;

    public int getHoveredIndex() {
        return hoveredIndex;
    }

    public int getHoverTargetIndex() {
        return hoverTargetIndex;
    }

    public int getHoverRow() {
        return hoverRow;
    }

    public boolean isHoveredIndex(int index) {
        return hoveredIndex == index || hoverTargetIndex == index;
    }


    /**
     * Sets both hoverRow and hoverTargetIndex to the row at the press and returns true if either
     * changed, so the caller knows to repaint.
     */
    private boolean updateHoverRow(Point p) {
        boolean changed = false;
        int x = context.grid.locator.rowAt(p);
        if (hoverRow != x) {
            hoverRow = x;
            changed = true;
        }
        if (x != hoverTargetIndex) {
            hoverTargetIndex = x;
            changed = true;
        }

        return changed;
    }

    /**
     * Records the pressed column and picks the press effect in this order: a double-click on a
     * column being edited; a plain press on a selected column (marked, with the choice left to
     * release); with the zoom-out modifier a toggleable check; with Shift an extendable check;
     * otherwise the column is selected. Returns whether to repaint.
     */
    private boolean updateSelectionAt(Point p, boolean startSelection, boolean showLabel, boolean doubleClick) {
        int x = context.grid.locator.columnAt(p, false);
        pressedRow = x;

        gapShift = 0;
        boolean changed = false;
        if (x != hoveredIndex) {
            hoveredIndex = x;
            changed = true;
        }
        // -2 (no column) returns after updating hoveredIndex, before any selection check.
        if (x < -1)
            return changed;
        clickedOnSelection = false;
        if (doubleClick && context.isEditingColumn(x)) {
            changed = true;
        } else if (!startSelection && !showLabel && context.selection.isSelected(x)) {
            clickedOnSelection = true;
        } else if (showLabel) {
            if (context.selection.isToggleable(x)) {
                changed = true;
            }
        } else if (startSelection) {
            if (context.selection.isExtendable(x)) {
                changed = true;
            }
        } else {
            if (context.selection.selectColumn(x)) {
                changed = true;
            }
        }

        return changed;
    }

    private boolean updateHoveredIndex(Point p) {
        int x = this.context.grid.locator.columnAt(p, false);
        if (hoveredIndex != x) {
            hoveredIndex = x;
            return true;
        }
        return false;
    }

    /**
     * During a row drag (hoverRow -1 or above), any other row under the pointer becomes -2, so
     * only the dragged row can be the target; otherwise the row under the pointer is used.
     */
    private boolean updateHoverTarget(Point p) {
        int x = this.context.grid.locator.rowAt(p);
        if (hoverRow >= -1 && x >= -1 && x != hoverRow)
            x = -2; /* not editing/translating */
        if (hoverTargetIndex != x) {
            hoverTargetIndex = x;
            return true;
        }
        return false;
    }

    /**
     * True for a point at y 0 or below it on screen, from the gutter's right edge to 10 pixels
     * before the end of the text column, when resizing is allowed and no drag or resize is in
     * progress; null, passed by mouseExited, is outside.
     */
    private boolean isOverHoverZone(Point point) {
        if (point == null)
            return false;

        if (!context.resizer.isResizable())
            return false;

        if (dragging)
            return false;

        if (resizing)
            return false;

        if (point.getX() >= context.canvas.getVisibleRect().getX() +
                context.gutter.getGutterWidth() + context.viewLayout.textWidth + context.viewLayout.getTextLeft() -
                10)
            return false;

        if (point.getX() < context.gutter.getGutterWidth())
            return false;

        if (point.getY() < 0)
            return false;

        return true;
    }

    private boolean hoverActive = false;

    public boolean isHoverActive() {
        return hoverActive;
    }

    /**
     * Repaints only when the value actually changes.
     */
    private void setHoverActive(boolean _hover) {
        if (hoverActive == _hover)
            return;
        this.hoverActive = _hover;
        context.requestRepaint();
    }

    Runnable hoverOnTask = new Runnable() {
        public void run() {
            setHoverActive(true);
        }
    };

    Runnable hoverOffTask = new Runnable() {
        public void run() {
            setHoverActive(false);
        }
    };

    /**
     * Turning on waits 300 ms and turning off is queued with no delay, and each cancels the
     * other's pending task, so leaving within 300 ms cancels a pending turn-on.
     */
    private void updateHoverState(Point p) {
        boolean hover = isOverHoverZone(p);

        if (hover) {
            CallSoon.cancel(hoverOffTask);
            if (hover != hoverActive)
                CallSoon.add(hoverOnTask, 300, false);
        } else {
            CallSoon.cancel(hoverOnTask);
            if (hover != hoverActive)
                CallSoon.add(hoverOffTask, 0, true);
        }
    }

    /**
     * Width is the width at the press plus the horizontal screen movement, clamped to 10..500, so
     * 120 plus 400 pixels to the right gives 500. It returns true whenever resizing, even with no
     * movement, so updateDrag skips all other drag handling.
     */
    private boolean handleResize() {
        if (resizing) {
            int delta = getMouseScreenLocation().x - mouseDownPoint.x;
            if (delta != 0) {
                int width = resizeStartWidth + delta;
                if (width < 10)
                    width = 10;
                if (width > 500)
                    width = 500;

                context.settings.width = width;
                context.settings.apply();
                context.refreshLayout();
            }
            return true;
        }
        return false;
    }

    private int resizeStartWidth;

    private JComponent leftComponent;
    private JComponent topComponent;
    private JComponent topLeftComponent;

    private Point mouseDownPoint;
    private boolean resizing = false;
    private JComponent pressedComponent;
    private int hoverCount = 0;

    /**
     * Returns whether the flag changed, so checkCursorState can repaint the handle.
     */
    private boolean updateResizeState() {
        boolean _resizing = isOverResizeHandle();
        boolean changed = resizing != _resizing;
        resizing = _resizing;
        return changed;
    }

    /**
     * Only over the left or top-left pane. x must be at most 20 pixels left of the located resize
     * position and also no less than half of it: a position of 200 needs x of 180 or more, and a
     * position of 30 needs x of 15 or more.
     */
    private boolean isOverResizeHandle() {
        if ((!isMouseOver(leftComponent) && !isMouseOver(topLeftComponent)))
            return false;
        Point p = getMousePoint(true);
        Point2D top = context.layout.locate(0, 0, CanvasLayout.CanvasPosition.HORIZONTAL_RESIZE, null);

        return p.x >= (top.getX() - 20) && p.x >= (top.getX() / 2);
    }

    public boolean isResizing() {
        return resizing;
    }

    /**
     * Gives (-1,-1) when the pointer info is null or reading it throws, as MouseInfo does with
     * HeadlessException in headless mode.
     */
    public static Point getMouseScreenLocation() {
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
     * getLocationOnScreen throws when the component is not showing; isMouseOver checks isShowing
     * first, and getMousePoint catches anything thrown.
     */
    public static Point getMouseLocationIn(Component component) {
        Point point = getMouseScreenLocation();
        point.translate(-(int)component.getLocationOnScreen().getX(), -(int)component.getLocationOnScreen().getY());
        return point;
    }

    private static boolean isMouseOver(Component c) {
        if (!c.isShowing())
            return false;
        Point screenLocation = getMouseLocationIn(c);
        return c.contains(screenLocation);
    }

    /**
     * Shifting down by the top offset puts left-pane points in the same frame as canvas points;
     * getTopPoint shifts right by the left gutter, and getCanvasPoint shifts by both.
     */
    private Point getLeftPoint() {
        Point p = SequenceMouseHandler.getMouseLocationIn(leftComponent);
        p.translate(0, context.viewLayout.getTopOffset());
        return p;
    }

    private Point getTopPoint() {
        Point p = SequenceMouseHandler.getMouseLocationIn(topComponent);
        p.translate(context.viewLayout.getLeftGutter(), 0);
        return p;
    }

    private Point getCanvasPoint() {
        Point p = SequenceMouseHandler.getMouseLocationIn(canvas);
        p.translate(context.viewLayout.getLeftGutter(),
                context.viewLayout.getTopOffset());
        return p;
    }

    /**
     * Tries the panes in the order top-left, left, top, then the canvas as fallback, so the corner
     * pane wins where panes meet; canvasTransform then maps the point through the point mapper.
     */
    public Point getMousePoint(boolean canvasTransform) {
        try {
            Point p;

            if (isMouseOver(topLeftComponent))
                p = SequenceMouseHandler.getMouseLocationIn(topLeftComponent);
            else if (isMouseOver(leftComponent))
                p = getLeftPoint();
            else if (isMouseOver(topComponent))
                p = getTopPoint();
            else
                p = getCanvasPoint();

            if (canvasTransform)
                p = context.pointMapper.toCanvasPoint(p);

            return p;
        } catch (Exception e) {
            // returns -1,-1 instead of throwing if the pointer location can't be determined
            return new Point(-1,-1);
        }
    }

    /**
     * Autoscroll tuning: the inner band width in pixels that starts scrolling, the divisor applied
     * to the overshoot, and a factor on the final scrollbar change.
     */
    private int edgeMargin = 20;
    private int scrollSpeedDivisor = 10;
    private int scrollMultiplier = 1;
    private int lastDragDelta;
    /**
     * The preview shift now shown for a column drag; setHoverPoint first applies its negative to
     * undo it before computing the next one.
     */
    private int gapShift = 0;
    private Point hoverPoint = null;

    /**
     * Undoes the last preview, then turns the column distance from the press into a gap shift when
     * the selection has exactly one range, and shows that shift as a preview, marked final when
     * clearing. Last, hoveredIndex becomes the column under the point if it is selected, or any
     * column when clearing, and otherwise -2.
     */
    private void setHoverPoint(Point p, boolean clear) {

        // Repeated events at the same point do nothing unless clearing.
        if (!clear && hoverPoint != null && hoverPoint.equals(p))
            return;

        if (clear)
            hoverPoint = null;
        else
            hoverPoint = p;

        if (gapShift != 0) {
            context.editing.setPreview(-gapShift, false);
            context.requestRepaint();
        }

        int x = context.grid.locator.columnAt(p, true);
        gapShift = 0;
        // A press on column 5 with the pointer now on column 8 gives a delta of 3 for
        // computeGapShift over the selected range.
        if (pressedRow > -1 && x > -1) {
            int delta = x - pressedRow;
            List<SequenceRegion> ranges = context.selection.getSelectionRanges();
            if (ranges.size() == 1) {
                Interval range = ranges.get(0).getInterval();
                gapShift = context.computeGapShift(range.getMin(), range.getMaxInclusive(), delta);
            }
        }

        if (gapShift != 0) {
            if (clear)
                context.editing.setPreview(gapShift, true);
            else
                context.editing.setPreview(gapShift, false);
            context.requestRepaint();
        }

        int t = x;
        if (!clear && !context.selection.isSelected(t))
            t = -2;
        if (hoveredIndex != t) {
            hoveredIndex = t;
            context.requestRepaint();
        }
    }

    /**
     * Runs on the event thread for each drag event and again from the edge-scroll tasks every 100
     * ms while the pointer stays outside the inner band, so holding still near an edge keeps
     * scrolling. isForward is the Shift state, and the requeued task reuses it.
     */
    private void updateDrag(boolean isForward) {
        Utils.assertIsDispatchThread();

        if (pressedSelection != null)
            context.updateHoverCursor();

        if (!dragging)
            return;

        if (!canvas.isShowing())
            return;

        Point point = getMousePoint(true);
        Point screenPoint = getMousePoint(false);

        // While resizing, the drag only changes the width; no selection, editing or autoscroll
        // happens.
        if (handleResize())
            return;

        // A new preview edit is opened only when the clamped offset changes, and only after the
        // previous one is ended, so at most one preview edit is open at a time.
        if (dragEditing) {
            int gapOffset = getDragOffset(point);
            if (lastDragDelta != gapOffset) {
                lastDragDelta = gapOffset;
                endDragEdit();

                if (gapOffset != 0)
                    gapsEdited = true;

                announceDrag(gapOffset);
            }
        } else if (pressedRow >= -1) {
            setHoverPoint(point, false);
        } else if (hoverRow >= -1) {
            if (updateHoverTarget(point))
                context.requestRepaint();
        } else {
            currentMouse = point;
            currentScreenMouse = screenPoint;

            // The anchor is recorded once, past 5 pixels on either axis; past 10 pixels the
            // selection's own anchor is cleared.
            if (dragAnchor == null &&
                    (Math.abs(this.currentScreenMouse.getX() - this.dragStartScreen.getX()) > 5 ||
                            Math.abs(this.currentScreenMouse.getY() - this.dragStartScreen.getY()) > 5)) {
                dragAnchor = this.currentMouse;
                dragAnchorScreen = this.currentScreenMouse;
            }
            if (Math.abs(this.currentScreenMouse.getX() - this.dragStartScreen.getX()) > 10 ||
                        Math.abs(this.currentScreenMouse.getY() - this.dragStartScreen.getY()) > 10) {
                context.selection.clearSelectionAnchor();
            }

            if (!context.selection.isRangeActive())
                context.selection.extendSelection(this.dragStartScreen,
                    dragAnchorScreen, currentScreenMouse, false, isForward, false, false, false);
        }

        /* begin autoscroll */

        Point screenPos = getMouseScreenLocation();

        // Scrolls against the top pane only when the press was in the top or top-left pane and the
        // pointer is now above the canvas's parent; otherwise it uses the canvas's visible rect.
        // Both rects are shifted into layout coordinates.
        boolean topScroll = pressedComponent == topComponent || pressedComponent ==  topLeftComponent;
        topScroll &= screenPos.getY() < canvas.getParent().getLocationOnScreen().getY();

        Rectangle r;
        if (!topScroll) {
            point = getCanvasPoint();

            r = canvas.getVisibleRect();
            r.translate(context.viewLayout.getLeftGutter(), context.viewLayout.getTopOffset());
        } else {
            point = getTopPoint();

            r = topComponent.getVisibleRect();
            r.translate(context.viewLayout.getLeftGutter(), 0);
        }
        int x = (int)point.getX();
        int y = (int)point.getY();

        r.setBounds((int)r.getX() + edgeMargin, (int)r.getY() + edgeMargin,
                    (int)r.getWidth() - 2 * edgeMargin, (int)r.getHeight() - 2 * edgeMargin);
        if (!r.contains(point)) {
            int changeX = 0;
            int changeY = 0;

            if (x > r.getX() + r.getWidth())
                changeX = x - ((int)r.getX() + (int)r.getWidth());
            else if (x < r.getX())
                changeX = x - (int)r.getX();

            if (y > r.getY() + r.getHeight())
                changeY = y - ((int)r.getY() + (int)r.getHeight());
            else if (y < r.getY())
                changeY = y - (int)r.getY();

            // Overshoot is divided by 10 and grows faster beyond 5: 80 pixels out gives 8, then
            // 8*(8-4)=32, while 30 pixels gives 3 unchanged.
            changeX /= scrollSpeedDivisor;
            changeY /= scrollSpeedDivisor;

            if (Math.abs(changeX) > 5)
                changeX *= Math.abs(changeX) - 4;
            if (Math.abs(changeY) > 5)
                changeY *= Math.abs(changeY) - 4;


            // A column drag scrolls vertically only; a row drag (hoverRow not -2) does not scroll,
            // though the task is still requeued.
            if (pressedRow != -2)
                changeX = 0;

            if (hoverRow == -2) {
                JScrollBar h = canvas.scroll.getHorizontalScrollBar();
                JScrollBar v = canvas.scroll.getVerticalScrollBar();
                h.setValue(h.getValue() + changeX * scrollMultiplier);
                v.setValue(v.getValue() + changeY * scrollMultiplier);
            }

            // Requeued only while the pointer is outside the band; the drag ends once a release
            // clears dragging.
            CallSoon.add(isForward ? edgeScrollForward : edgeScrollBackward, 100, true);
        }
    }

    private Runnable edgeScrollForward = new Runnable() {
        public void run() {
            updateDrag(true);
        }
    };

    private Runnable edgeScrollBackward = new Runnable() {
        public void run() {
            updateDrag(false);
        }
    };

    /**
     * Residue under the point minus dragOrigin, clamped to the drag limits: an origin of 50,
     * pointer at 58 and maximum 400 give 8. It returns 0 when the point, less the top offset, lies
     * above or below the visible rect.
     */
    private int getDragOffset(Point point) {
        int x = context.layout.hitTest(point, false, true, true).residue;
        
        double y = point.getY() - context.viewLayout.getTopOffset();
        Rectangle r = canvas.getVisibleRect(); // canvas relative, not screen
        if (y < r.getY() || y > r.getY() + r.getHeight())
            return 0;

        int gapOffset = x - dragOrigin;
        if (gapOffset < minDragOffset)
            gapOffset = minDragOffset;
        if (gapOffset > maxDragOffset)
            gapOffset = maxDragOffset;
        return gapOffset;
    }

    private EditingAction dragEdit = null;

    /**
     * Opens the preview edit and sets a status line. For a MoveResiduesAction the limit is
     * reported as gaps moved: an offset of -7 with a limit of 3 reads as dragged left 7 by moving
     * 3 gaps then pushing everything along by 4.
     */
    private void announceDrag(int gapOffset) {
        if (gapOffset == 0)
            return;

        assert dragEdit == null;

        dragEdit = context.editing.startEdit(gapOffset, false);
        String message = gapOffset > 0 ? "dragged right " + gapOffset : "dragged left " + -gapOffset;
        if (dragEdit instanceof MoveResiduesAction) {
            int inGaps = ((MoveResiduesAction) dragEdit).getLimit();
            if (gapOffset < 0)
                gapOffset = -gapOffset;
            if (inGaps > 0 && inGaps != gapOffset)
                message += " by moving " + inGaps + " gap" + (inGaps == 1 ? "" : "s") + " then pushing everything along by " + (gapOffset - inGaps);
            else if (inGaps == 0)
                message += " by pushing everything along";
            else if (inGaps == 1)
                message += " by moving a gap";
            else
                message += " by moving gaps";
        }
        context.selection.setStatusText(message);
    }

    /**
     * Closes the open preview edit, if any, and clears the status text every time, including when
     * no edit is open.
     */
    private void endDragEdit() {
        if (dragEdit != null) {
            context.editing.endEdit(dragEdit, false, false);
            dragEdit = null;
        }
        context.selection.setStatusText((String)null);
    }

    public boolean isHovering() {
        return this.hoverCount > 0;
    }

    private CanvasLayout.ResidueLocation getPositionUnderMouse() {
        return context.layout.hitTest(this.getMousePoint(true),
                                    false, true, true);
    }

    /**
     * True only when the pointer is on a selected residue of a real sequence, editing is active,
     * row -1 is not selected, and every selection range's bounds equal the overall selection
     * interval.
     */
    public boolean isOnSingleInterval() {
        CanvasLayout.ResidueLocation pos = getPositionUnderMouse();
        if (pos.sequence < 0 ||
            !context.selection.isInSelection(pos.sequence, pos.residue))
            return false;

        if (!context.editing.isEditingActive())
            return false;

        if (context.selection.isRowSelected(-1))
            return false;

        Interval range = context.selection.getSelectionInterval();
        for (SequenceRegion r : context.selection.getSelectionRanges()) {
            if (!r.getBounds().equals(range))
                return false;
        }
        return true;
    }
}
