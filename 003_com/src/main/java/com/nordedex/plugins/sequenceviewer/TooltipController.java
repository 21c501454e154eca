/*
 * Manages one custom tooltip popup for a SequenceViewer2. show records the text and location,
 * closes any current popup, and schedules a PopupPlacer through CallSoon to build and place the
 * new one after a delay. A toolkit-wide mouse listener hides the tooltip when the mouse leaves
 * both the sequence panel and the popup, or when showing is no longer allowed. A focus listener on
 * the viewer's top-level window hides it when that window loses focus. hide is show with empty
 * text, suppress blocks showing until a set time, and dispose removes the global listener added in
 * the constructor.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.CallSoon;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A custom tooltip for the sequence viewer, shown in its own popup rather than through Swing's tooltip support.
 *
 * @see #show(String, PreferredLocation)
 * @see #hide()
 * @see #suppress(int)
 * @see #dispose()
 * @see #getTooltipText()
 */
public class TooltipController {


    // set a global event listener to hide the tooltip when the mouse moves away from the client components
    SequenceViewer2 owner;
    /**
     * An empty string means no tooltip; PopupPlacer reads this as the label text, and it is
     * compared on each show to skip repeats.
     */
    String tooltipText = "";
    Popup popup;
    /**
     * Looked up once from the look and feel when the class loads and shared by every popup.
     */
    static final Color backgroundColor = (Color) UIManager.get("ToolTip.background");
    private static final Color borderColor = new Color(0x554938);
    GPanel popupPanel;

    /**
     * Records when a popup was last closed and decides whether the next one appears after the
     * short or the long delay.
     */
    private long lastHideTime = 0;
    /**
     * If the tooltip should be suppressed until a certain time this value is greater than 0. See {@link #suppress(int)}
     */
    private long suppressUntil = 0;

    public TooltipController(SequenceViewer2 sv2) {
        this.owner = sv2;

        // Registered for every mouse and mouse-motion event in the application; it stays until
        // dispose removes it.
        Toolkit.getDefaultToolkit().addAWTEventListener(globalEventListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // Moves the focus listener to whichever top-level window now holds the viewer, removing it
        // from the previous one so it is never registered twice.
        sv2.component.addAncestorListener(new AncestorListener() {

            private Window attachedWindow;

            public void ancestorAdded(AncestorEvent event) {
                Window ancestor = (Window) owner.component.getTopLevelAncestor();
                if(ancestor != null) {
                    if(attachedWindow != null) {
                        attachedWindow.removeWindowFocusListener(windowFocusListener);
                    }
                    attachedWindow = ancestor;
                    attachedWindow.addWindowFocusListener(windowFocusListener);
                }
            }

            public void ancestorRemoved(AncestorEvent event) {
                if(attachedWindow != null) {
                    attachedWindow.removeWindowFocusListener(windowFocusListener);
                }
                attachedWindow = null;
            }

            public void ancestorMoved(AncestorEvent event) {}
        });
    }

    public void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(globalEventListener);
    }

    static Rectangle keepOnScreen(Rectangle r) {
        // Clamps to the monitor holding a 5x5 box at the current mouse position, not the monitor
        // the rectangle lies in.
        return GuiUtilities.ensureRectangleIsWithinBounds(r, GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(MouseUtilities.getMouseScreenLocation(), new Dimension(5,5))));
    }

    private AWTEventListener globalEventListener = new AWTEventListener() {
        public void eventDispatched(AWTEvent event) {
            // Returns early unless a popup exists and both the sequence panel and the popup panel
            // are on screen.
            if (popup == null) {
                return;
            }
            if (owner.sequencePanel == null ) {
                return;
            }
            if (!owner.sequencePanel.isShowing()) {
                return;
            }
            if (!popupPanel.isShowing()) {
                return;
            }
            Point p = MouseUtilities.getMouseLocationIn(owner.sequencePanel);
            Point pp = MouseUtilities.getMouseLocationIn(popupPanel);
            // The tooltip stays open while the mouse is over either the sequence panel or the
            // popup itself, so the mouse can move into the popup.
            if (!owner.sequencePanel.contains(p) && !popupPanel.contains(pp)) {
                hide();
            } else if(!canShowTooltip()) {
                hide();
            }

        }
    };

    /**
     * One placer instance is reused, so CallSoon.cancel in show can find the same task that was
     * added.
     */
    private Runnable showPopupTask = new PopupPlacer(this);

    /**
     * Clamps the point into the rectangle and returns the squared distance to that nearest point;
     * it is 0 inside. For r = (0,0,10,10) and p = (13,14), the nearest point is (10,10) and the
     * result is 9 + 16 = 25.
     */
    static int squaredDistanceFromRect(Rectangle r, Point p) {
        int closestX = p.x;
        if (closestX > r.getMaxX()) closestX = (int)r.getMaxX();
        if (closestX < r.x) closestX = r.x;
        int closestY = p.y;
        if (closestY > r.getMaxY()) closestY = (int)r.getMaxY();
        if (closestY < r.y) closestY = r.y;
        return (p.x - closestX) * (p.x - closestX) + (p.y - closestY) * (p.y - closestY);
    }

    public enum PreferredLocation {
        AboveMouse,
        BelowMouse
    }

    PreferredLocation preferredLocation;

    public void show(String text, PreferredLocation location) {

        //if the top component is not the parent of the root pane then hide
        if(!canShowTooltip()) {
            // Each guard below turns the request into a hide by blanking the text: showing not
            // allowed, panel not on screen, null text, or still inside a suppression period.
            text = "";
        }

        if (owner.sequencePanel != null && !owner.sequencePanel.isShowing()) {
            text = "";
        }

        if(text == null) {
            text = "";
        }

        if (System.currentTimeMillis() < suppressUntil) {
            text = "";
        }

        // Repeating the current text, or hiding when nothing is shown, returns here without
        // touching the popup or the schedule.
        if (tooltipText.equals(text)) {
            return;
        }

        tooltipText = text;
        preferredLocation = location;
        // Any open popup is closed before a new one is scheduled, and the close time drives the
        // delay below.
        if (popup != null) {
            popup.hide();
            popup = null;
            lastHideTime = System.currentTimeMillis();
        }

        if (tooltipText.equals("")) {
            // An empty text also cancels a placement that is queued but has not yet run.
            CallSoon.cancel(showPopupTask);
            return;
        }
        int callSoonDelay = 500;
        // Uses 500 ms if a popup was closed within the last 500 ms, otherwise 1000 ms; moving
        // quickly from one tooltip to the next therefore shows the new one sooner.
        if (System.currentTimeMillis() - lastHideTime > 500) callSoonDelay = 1000;
        CallSoon.add(showPopupTask, callSoonDelay, true);
    }

    private WindowFocusListener windowFocusListener = new WindowFocusListener() {
        public void windowGainedFocus(WindowEvent e) {
            
        }

        public void windowLostFocus(WindowEvent e) {
            hide();
        }
    };
    
    /**
     * Allows a tooltip only when the focus owner is not a root pane, the viewer's panel and root
     * pane exist, the root pane belongs to the focused window, and the mouse handler is not busy.
     */
    private boolean canShowTooltip() {
        Window topComponent = (Window) (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow());
                                       
        if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JRootPane) {
            return false;
        }
        if(owner == null) {
            return false;
        }
        if (owner.sequencePanel == null) {
            return false;
        }
        JRootPane rootPane = owner.sequencePanel.getRootPane();
        if (rootPane == null) {
            return false;
        }

        boolean sequenceViewerIsChildOfTopComponent = rootPane.getParent() == topComponent;

        if(!sequenceViewerIsChildOfTopComponent) {
            return false;            
        }
        
        if(owner.mouseHandler.isBusy()) {
            return false;
        }
        
        return true;
    }

    public void hide() {
        // Routed through show so hiding shares its cancellation of pending placements and its
        // hide-time bookkeeping.
        show("", PreferredLocation.BelowMouse);
    }

    /**
     * Set the tooltip as suppressed until x milliseconds from now.
     *
     * @param milliseconds - the number of milliseconds from now to suppress the tooltip for
     */
    public void suppress(int milliseconds) {
        // The deadline is set before hiding, so show's suppression check already applies to any
        // request that follows.
        suppressUntil = System.currentTimeMillis() + milliseconds;
        hide();
    }

    public String getTooltipText() {
        // Reports no tooltip as null rather than as the empty string used internally.
        return tooltipText.length() > 0 ? tooltipText : null;
    }

}
