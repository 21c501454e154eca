/*
 * Turns mouse input on the viewer into selection and hover updates. A press with the selection
 * button starts a selection at that point and dragging extends it, passing both pixel points to
 * the viewer; any other press opens the popup menu, and plain movement reports the hover point.
 * The constructor registers this handler with the viewer.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class SequenceMouseHandler extends MouseAdapter implements MouseMotionListener {

    final DomainSequenceViewer viewer;

    /**
     * Pixel points of the current drag; a press sets both, and a drag that arrives with no start
     * uses its own point as the start.
     */
    private Point dragStart;
    private Point dragEnd;

    SequenceMouseHandler(DomainSequenceViewer viewer) {
        viewer.addMouseMotionListener(this);
        viewer.addMouseListener(this);
        this.viewer = viewer;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragStart == null) {
            dragStart = e.getPoint();
        }
        dragEnd = e.getPoint();
        viewer.setSelectedResidues(dragStart, dragEnd);
    }

    /**
     * Only button 1 counts, and on a Mac only when Control is not held.
     */
    private boolean isSelectionButton(MouseEvent e) {
        // on a Mac, control-click acts as a right click
        int mod = InputEvent.CTRL_DOWN_MASK;

        if (e.getButton() != MouseEvent.BUTTON1) {
            return false;
        }
        if (!SystemUtilities.isMac()) {
            return true;
        }
        return (e.getModifiersEx() & mod) != mod;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        viewer.setMouseoveredDomain(e.getPoint());
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Popup triggers and every other button open the menu instead of starting a selection.
        if (!e.isPopupTrigger() && isSelectionButton(e)) {
            dragStart = e.getPoint();
            dragEnd = e.getPoint();
            viewer.setSelectedResidues(dragStart, dragEnd);
        }
        else {
            viewer.showPopupMenu(e.getPoint());
        }
    }
}
