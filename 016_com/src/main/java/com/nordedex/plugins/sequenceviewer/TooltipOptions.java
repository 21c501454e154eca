/*
 * Controls a viewer's HTML tooltip popup. showText records the wanted text and schedules
 * TooltipShowTask after a delay, while empty text cancels the pending show and marks a hide as
 * pending. TooltipEventListener watches all mouse events in the application, and
 * TooltipFocusListener is attached to the viewer's window and to the popup's window; both call
 * hide when the pointer moves away or focus leaves. The popup, its panel, its window and the text
 * fields are package state that these classes read and write.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.CallSoon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowFocusListener;

import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class TooltipOptions {

    SequenceViewerController viewer;
    /**
     * Text currently wanted, empty when none; new text is compared against it, so repeated calls
     * with the same text change nothing.
     */
    String text = "";
    /**
     * Text of the popup now on screen; hidePopup clears it.
     */
    String lastShownText = "";
    /**
     * Window of a heavyweight popup, which isFocusWithin counts as in focus.
     */
    java.awt.Window focusedPopupWindow;
    Popup popup;

    final static Color tooltipBackground = (Color) UIManager.get("ToolTip.background");
    GPanel panel;
    private long lastHideTime = 0;

    // How far the point lies outside the tooltip panel, 0 when inside
    int distanceOutsidePanel(Point p) {
        // For a 100x50 panel, (120, 10) gives 20 and (-5, 60) gives max(5, 10) = 10. A point
        // inside gives 0 because every term is then zero or negative.
        return Math.max(Math.max(Math.max(-p.x, p.x - panel.getWidth()), Math.max(-p.y, p.y - panel.getHeight())), 0);
    }

    public TooltipOptions(SequenceViewerController viewer) {
        this.viewer = viewer;
        // Field initializers run before this body, so eventListener and focusListener already
        // exist here. The toolkit-wide listener stays registered until dispose is called.
        Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK);
        viewer.canvas.addAncestorListener(new AncestorListener() {
            private Window ancestorWindow;

            // Moves the focus listener to the canvas's current top-level window and removes it
            // from the previous one, so only one window carries it at a time.
            public void ancestorAdded(AncestorEvent event) {
                Window w = (Window) viewer.canvas.getTopLevelAncestor();
                if (w != null) {
                    if (ancestorWindow != null) {
                        ancestorWindow.removeWindowFocusListener(focusListener);
                    }
                    ancestorWindow = w;
                    ancestorWindow.addWindowFocusListener(focusListener);
                }
            }

            public void ancestorRemoved(AncestorEvent event) {
                if (ancestorWindow != null) {
                    ancestorWindow.removeWindowFocusListener(focusListener);
                }
                ancestorWindow = null;
            }

            public void ancestorMoved(AncestorEvent event) {
            }

        });
    }

    public void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
    }

    /**
     * Shifts r into the monitor under a 5x5 square at the current mouse location, so the pointer,
     * not r, chooses the monitor.
     */
    static Rectangle keepOnScreen(Rectangle r) {
        Point mouse = SequenceCanvasMouseController.currentMouseLocation();
        return GuiUtilities.ensureRectangleIsWithinBounds(r, GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(mouse, new Dimension(5, 5))));
    }

    /**
     * Squared distance from p to the nearest point of r, found by clamping p into r; the far edges
     * are x+width and y+height. For r = (0,0,10,10) and p = (13,14), p clamps to (10,10), giving 9
     * + 16 = 25; a point inside gives 0.
     */
    static int squaredDistance(Rectangle r, Point p) {
        int x = p.x;
        if (x > r.getMaxX()) {
            x = (int) r.getMaxX();
        }
        if (x < r.x) {
            x = r.x;
        }
        int y = p.y;
        if (y > r.getMaxY()) {
            y = (int) r.getMaxY();
        }
        if (y < r.y) {
            y = r.y;
        }
        int xDist = p.x - x;
        int yDist = p.y - y;
        return xDist * xDist + yDist * yDist;
    }

    public enum PreferredLocation {
        AboveMouse, BelowMouse
    }

    private AWTEventListener eventListener = new TooltipEventListener(this);

    PreferredLocation preferredLocation;

    public void showText(String text, PreferredLocation location) {
        // Text is forced empty when focus is outside the viewer and the popup, when the viewer
        // panel is hidden, when the text is null, or while hideFor's window has not elapsed.
        if (!isFocusWithin() || !viewer.panel.isShowing()) {
            text = "";
        }
        if (text == null) {
            text = "";
        }
        if (System.currentTimeMillis() < suppressUntil) {
            text = "";
        }
        // Unchanged text returns before the show task is scheduled again.
        if (this.text.equals(text)) {
            return;
        }
        this.text = text;
        this.preferredLocation = location;
        // Changing the text while a popup is up counts as a hide for the delay chosen below.
        if (popup != null) {
            lastHideTime = System.currentTimeMillis();
        }
        if (this.text.equals("")) {
            // Empty text only cancels a scheduled show and flags the hide; the popup stays up
            // until hide is called or TooltipEventListener removes it.
            hidePending = true;
            CallSoon.cancel(showTask);
        } else {
            hidePending = false;
            // A show within 500 ms of the last hide waits 500 ms, otherwise 1000 ms. Hiding at t=0
            // and asking at t=300 gives 500; asking at t=800 gives 1000.
            int delay = 500;
            long now = System.currentTimeMillis();
            if (now - lastHideTime > 500) {
                delay = 1000;
            }
            CallSoon.add(showTask, delay, true);
        }
    }

    /**
     * Does nothing without a popup. Otherwise it detaches the focus listener from the popup's
     * window and stamps the hide time that showText uses to pick its delay.
     */
    final void hidePopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
            if (focusedPopupWindow != null) {
                focusedPopupWindow.removeWindowFocusListener(focusListener);
            }
            focusedPopupWindow = null;
            lastHideTime = System.currentTimeMillis();
            lastShownText = "";
        }
    }

    /**
     * True when the popup's own window is focused, or when the window holding the viewer panel's
     * root pane is focused and the viewer is not updating. False if the viewer, its panel or its
     * root pane is missing.
     */
    final boolean isFocusWithin() {
        java.awt.Window nowFocusedWindow = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (focusedPopupWindow != null && nowFocusedWindow == focusedPopupWindow) {
            return true;
        }
        if (java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof javax.swing.JRootPane) {
        }
        if (viewer == null) {
            return false;
        }
        if (viewer.panel == null) {
            return false;
        }
        JRootPane panelRoot = viewer.panel.getRootPane();
        if (panelRoot == null) {
            return false;
        }
        boolean nowFocused = panelRoot.getParent() == nowFocusedWindow;
        return nowFocused && !viewer.updater.isUpdating();
    }

    boolean hidePending = false;

    /**
     * Clears the wanted text first, which cancels any scheduled show, then removes the popup that
     * is on screen.
     */
    public void hide() {
        showText("", TooltipOptions.PreferredLocation.BelowMouse);
        hidePopup();
    }

    private long suppressUntil = 0;

    /**
     * Any showText during the next milliseconds is treated as empty; for example, hideFor(2000)
     * blocks tooltips for two seconds.
     */
    public void hideFor(int milliseconds) {
        suppressUntil = System.currentTimeMillis() + milliseconds;
        hide();
    }

    Point lastPanelPoint;

    WindowFocusListener focusListener = new TooltipFocusListener(this);

    private Runnable showTask = new TooltipShowTask(this);

    /**
     * Set lazily by TooltipShowTask to a default label font and shared by all instances.
     */
    static Font font;

    /**
     * Returns the wanted text, else the text still on screen, else null.
     */
    public String getCurrentText() {
        if (text.length() > 0) {
            return text;
        }
        if (lastShownText.length() > 0) {
            return lastShownText;
        }
        return null;
    }

    /**
     * Text pane that paints a small cross in its top-right corner and hides the tooltip when
     * clicked.
     */
    class GTextPaneWithCloseButton extends GTextPane {
        private boolean isMouseOverCloseButton = false;
        private int closeButtonSize = 4;

        GTextPaneWithCloseButton() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click on the cross, or any primary-button click anywhere in the pane,
                    // hides the tooltip.
                    if (isOverCloseButton(e) || e.getButton() == MouseEvent.BUTTON1) {
                        hide();
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    checkMouseOverCloseButton(e);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    checkMouseOverCloseButton(null);
                }
            });
            addMouseMotionListener(new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                    checkMouseOverCloseButton(null);
                }

                public void mouseMoved(MouseEvent e) {
                    checkMouseOverCloseButton(e);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(isMouseOverCloseButton ? Color.BLACK : Color.GRAY);
            // Each diagonal is drawn twice, one pixel apart, giving a 2-pixel-wide cross that
            // spans x from width-7 to width-2 and y from 1 to 5.
            g.drawLine(getWidth() - 3 - closeButtonSize, 1, getWidth() - 3, 1 + closeButtonSize);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1, getWidth() - 2, 1 + closeButtonSize);
            g.drawLine(getWidth() - 3 - closeButtonSize, 1 + closeButtonSize, getWidth() - 3, 1);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1 + closeButtonSize, getWidth() - 2, 1);
        }

        private boolean isOverCloseButton(MouseEvent e) {
            // The hit area is the corner where x is at least width-6 and y is at most 6, slightly
            // larger than the drawn cross.
            return e != null && e.getX() >= getWidth() - closeButtonSize - 2 && e.getY() <= closeButtonSize + 2;
        }

        private void checkMouseOverCloseButton(MouseEvent e) {
            boolean mouseOver = isOverCloseButton(e);
            // Repaints only when the hover state flips, switching the cross between gray and
            // black.
            if (mouseOver != isMouseOverCloseButton) {
                isMouseOverCloseButton = mouseOver;
                repaint();
            }
        }
    }


}
