/*
 * Turns mouse input on a DomainSequenceViewer into residue selection, hover highlighting and popup
 * menus. A selection press fixes an anchor point, and each later drag hands the viewer the anchor
 * and current point. Popup-trigger or non-selection presses show the popup instead. The
 * constructor registers the handler on the viewer.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class DomainSequenceMouseHandler extends MouseAdapter implements MouseMotionListener {
    final DomainSequenceViewer viewer;
    /**
     * Selection anchor, set by a selection press or, while still null, by the first drag event.
     */
    private Point dragStart;
    private Point dragEnd;

    DomainSequenceMouseHandler(DomainSequenceViewer viewer) {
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

    /*
     * Decides whether a mouse press is a selection gesture
     */
    private boolean isSelectionGesture(MouseEvent e) {
        // On Mac OS X control-click triggers a popup menu rather than
        // modifying the selection.
        if (e.getButton() != MouseEvent.BUTTON1) return false;
        else if (!SystemUtilities.isMac()) return true;
        else return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != InputEvent.CTRL_DOWN_MASK;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        viewer.setMouseoveredDomain(e.getPoint());
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The popup branch leaves the anchor untouched, so a popup press never moves the
        // selection.
        if (e.isPopupTrigger() || !isSelectionGesture(e)) {
            viewer.showPopupMenu(e.getPoint());
        } else {
            dragStart = e.getPoint();
            // End equals start, so a plain click selects from a single point.
            dragEnd = e.getPoint();
            viewer.setSelectedResidues(dragStart, dragEnd);
        }
    }
}
