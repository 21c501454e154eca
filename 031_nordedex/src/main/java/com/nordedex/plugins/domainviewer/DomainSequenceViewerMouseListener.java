package com.nordedex.plugins.domainviewer;

import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Utils.Platform;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class DomainSequenceViewerMouseListener extends MouseAdapter
                                            implements MouseMotionListener {
    public final DomainSequenceViewer viewer;

    private Point pressPoint;
    private Point dragPoint;
    
    public DomainSequenceViewerMouseListener(DomainSequenceViewer viewer) {
        viewer.addMouseMotionListener(this);
        viewer.addMouseListener(this);
        this.viewer = viewer;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A drag without a recorded press, such as one that began with a non-selection button,
        // starts its selection at the first drag point.
        if(pressPoint == null) {
            pressPoint = e.getPoint();
        }
        dragPoint = e.getPoint();
        viewer.selectRange(pressPoint, dragPoint);
    }

    /**
     * Returns true if the event represents a gesture that should select some
     * text in the viewer.
     * 
     * @param e the event to test
     *
     * @return true if the viewer should handle the gesture by selecting
     * text or false if not.
     */
    private boolean isSelectionGesture(MouseEvent e) {
        int controlKeyDownEx = MouseEvent.CTRL_DOWN_MASK;
        
        if(e.getButton() != MouseEvent.BUTTON1) {
            return false;
        } else {         
            // On the platform Platform.a, a control-click is left to the popup menu instead of
            // starting a selection.
            if(Utils.getPlatform() != Platform.a) {
                return true;
            } else {
                // Not a selection if the control key is down.
                return (e.getModifiersEx() & controlKeyDownEx) != controlKeyDownEx;
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        viewer.updateMouseover(e.getPoint());
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Every press that is not a selection gesture opens the popup menu, including presses with
        // the middle button.
        if (!e.isPopupTrigger() && isSelectionGesture(e)) {
            pressPoint = e.getPoint();
            dragPoint = e.getPoint();
            viewer.selectRange(pressPoint, dragPoint);
        } else {
            viewer.showPopupMenu(e.getPoint());
        }
    }
}
