/*
 * Turns mouse input on a DomainSequenceViewer into residue selection, hover updates and popup-menu
 * requests. The constructor registers it with the viewer. A selecting press records the anchor
 * point that later drags extend.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class DomainMouseListener extends MouseAdapter implements MouseMotionListener {
    final DomainSequenceViewer viewer;

    private Point dragStart;
    private Point dragEnd;

    DomainMouseListener(DomainSequenceViewer sequenceViewer) {
        sequenceViewer.addMouseMotionListener(this);
        sequenceViewer.addMouseListener(this);
        viewer = sequenceViewer;
    }

    /**
     * dragStart is null only before the first selecting press. After that, every drag extends from
     * the anchor of the most recent selecting press.
     */
    public void mouseDragged(MouseEvent e) {
        if (dragStart == null) {
            dragStart = e.getPoint();
        }
        dragEnd = e.getPoint();
        viewer.setSelectedResidues(dragStart, dragEnd);
    }

    /**
     * Button 1 selects. On a Mac, a button-1 press with Ctrl held counts as a context click
     * instead.
     */
    private boolean isSelectionGesture(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1) {
            return false;
        }
        if (!SystemUtilities.isMac()) {
            return true;
        }

        return ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != InputEvent.CTRL_DOWN_MASK);
    }

    public void mouseMoved(MouseEvent e) {
        viewer.setMouseoveredDomain(e.getPoint());
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger() || !isSelectionGesture(e)) {
            viewer.showPopupMenu(e.getPoint());
        } else {
            dragStart = e.getPoint();
            dragEnd = e.getPoint();
            viewer.setSelectedResidues(dragStart, dragEnd);
        }
    }
}
