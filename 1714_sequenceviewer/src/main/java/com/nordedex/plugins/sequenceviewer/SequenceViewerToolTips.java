/*
 * Shows, keeps and dismisses the HTML tooltip popup of the sequence viewer, and handles the
 * hyperlinks inside it. Callers pass text to showTooltip, which records it as the requested text
 * and schedules the shared TooltipShowTask after a delay. That task builds the popup and sets
 * popup, tooltipPanel, tooltipWindow and shownTooltipText on this object. An application-wide
 * mouse listener, focus listeners on the viewer's window and the popup window, the close cross and
 * the Escape key all lead to clearTooltip, which cancels any pending show and hides the popup.
 * Link actions in the tooltip either select a region of a sequence or open an alignment in a new
 * window.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationKey;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.LinkActionDispatcher;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class SequenceViewerToolTips {

    SequenceViewer controller;
    /**
     * Text most recently requested through showTooltip; an empty string means no tooltip is
     * wanted, and TooltipShowTask reads it when it builds the popup.
     */
    String tooltipText = "";
    /**
     * Text of the popup now on screen, set by TooltipShowTask just before showing and reset to
     * empty by hideTooltip.
     */
    String shownTooltipText = "";
    /**
     * Window behind a heavyweight popup, found by TooltipShowTask; for other popups it stays null
     * and isFocusWithinTooltip then only checks the viewer's window.
     */
    Window tooltipWindow;
    /**
     * Set when a tooltip is shown and set back to null by hideTooltip; while it is null the mouse
     * watcher does nothing.
     */
    Popup popup;
    final static Color tooltipBackground = (Color) UIManager.get("ToolTip.background");
    GPanel tooltipPanel;
    /**
     * Time of the last hide, or of a visible tooltip being replaced; showTooltip uses it to choose
     * between the initial delay and the shorter follow-up delay.
     */
    private long lastHideTime = 0;
    /**
     * Set when an empty request arrives, perhaps while the popup is still visible, so the mouse
     * watcher can close the popup once the mouse heads away from it.
     */
    boolean tooltipCleared = false;
    /**
     * Until this time in milliseconds, showTooltip treats every request as empty.
     */
    private long suppressUntil = 0;
    /**
     * Previous mouse position in tooltip panel coordinates, used to tell whether the mouse is
     * moving away from the tooltip.
     */
    Point lastMousePoint;

    /**
     * How far p lies outside the tooltip panel on the worse axis, or 0 when it is inside; p is in
     * panel coordinates. For a 100x50 panel, (120, 10) gives max(20, -10) = 20, and (-5, 60) gives
     * max(5, 10) = 10.
     */
    private int distanceOutsidePanel(Point p) {
        return Math.max(Math.max(Math.max(-p.x, p.x - tooltipPanel.getWidth()), Math.max(-p.y, p.y - tooltipPanel.getHeight())), 0);
    }

    /**
     * Registers the mouse watcher with the default Toolkit, so it sees mouse and motion events for
     * the whole application until removeMouseWatcher is called. The field initializers for
     * mouseWatcher and windowFocusWatcher have already run at this point, even though they appear
     * later in the class.
     */
    public SequenceViewerToolTips(SequenceViewer manager) {
        this.controller = manager;

        Toolkit.getDefaultToolkit().addAWTEventListener(mouseWatcher, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // Keeps the focus watcher on whichever top-level window currently holds the viewer, and
        // detaches it from the previous window so it is not registered twice.
        manager.viewerComponent.addAncestorListener(new AncestorListener() {
            private Window ancestorWindow;

            @Override
            public void ancestorAdded(AncestorEvent event) {
                Window window = ((Window) controller.viewerComponent.getTopLevelAncestor());
                if (window != null) {
                    if (ancestorWindow != null) {
                        ancestorWindow.removeWindowFocusListener(windowFocusWatcher);
                    }

                    ancestorWindow = window;
                    ancestorWindow.addWindowFocusListener(windowFocusWatcher);
                }
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                if (ancestorWindow != null) {
                    ancestorWindow.removeWindowFocusListener(windowFocusWatcher);
                }
                ancestorWindow = null;
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    private AWTEventListener mouseWatcher = new AWTEventListener() {
        // Runs on every mouse event in the application, and acts only while a tooltip is shown and
        // both the sequence panel and the tooltip panel are on screen.
        public void eventDispatched(AWTEvent e) {
            if(popup == null || controller.sequencePanel == null) {
                return;
            }
            if(!controller.sequencePanel.isShowing() || !tooltipPanel.isShowing()) {
                return;
            }
            Point thisMousePoint = ComponentLocations.getMouseLocationIn(controller.sequencePanel);
            Point tooltipMousePoint = ComponentLocations.getMouseLocationIn(tooltipPanel);
            int distance = distanceOutsidePanel(tooltipMousePoint);
            // After an empty request, the tooltip closes once the mouse is more than 20 pixels
            // outside it and farther out than at the last event, so a mouse moving toward the
            // tooltip can still reach it.
            if(tooltipCleared && lastMousePoint != null && distance > distanceOutsidePanel(lastMousePoint) && distance > 20) {
                clearTooltip();
                return;
            }
            lastMousePoint = tooltipMousePoint;
            // Otherwise the tooltip closes when the mouse has left the sequence panel and is more
            // than 20 pixels from the tooltip, or when keyboard focus is in neither the tooltip
            // nor the viewer's window.
            if((!controller.sequencePanel.contains(thisMousePoint) && distance > 20) || !isFocusWithinTooltip()) {
                clearTooltip();
            }
        }
    };

    /**
     * The Toolkit holds the listener, and through it this object, until this is called.
     */
    public void removeMouseWatcher() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseWatcher);
    }

    public enum PreferredLocation {
        AboveMouse, BelowMouse, NearMouse
    }

    /**
     * Set by each showTooltip call; a null value makes TooltipShowTask place the tooltip beside
     * the scroll pane instead of near the mouse.
     */
    PreferredLocation preferredLocation;

    /**
     * Clamps the rectangle into the bounds of the monitor under the mouse, found from a 5x5
     * rectangle at the mouse position, so the result lies on that monitor whichever monitor the
     * rectangle started on.
     */
    static Rectangle keepOnScreen(Rectangle rectangle) {
        Point mousePoint = ComponentLocations.getMouseLocationOnScreen();
        Rectangle bounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(mousePoint, new Dimension(5, 5)));
        return GuiUtilities.ensureRectangleIsWithinBounds(rectangle, bounds);
    }

    WindowFocusListener windowFocusWatcher = new WindowFocusListener() {
        public void windowGainedFocus(WindowEvent e) {
        }

        // The check runs later through the task scheduler rather than during this event, and it
        // keeps the tooltip if focus is then in the tooltip window or in the viewer's window while
        // the viewer is not busy.
        public void windowLostFocus(WindowEvent e) {
            controller.taskScheduler.runLater(new Runnable() {
                public void run() {
                    if (!isFocusWithinTooltip()) {
                        clearTooltip();
                    }
                }
            });
        }
    };

    private final static String ALIGNMENT_LINK_ACTION = "viewAlignmentFromAnnotation";

    /**
     * Action name under which TooltipShowTask registers createLocationListener.
     */
    public final static String LOCATION_LINK_ACTION = "locationInCurrentDocument";

    /**
     * Prefix on the sequence name in a location link; it marks the interval as ungapped
     * coordinates, which are converted to gapped ones for an alignment.
     */
    public final static String UNGAPPED_PREFIX = "ungapped_";

    /**
     * Handles location links of the form name:interval, where the name may carry UNGAPPED_PREFIX.
     * The sequence is looked up by name and the interval is parsed, then converted from ungapped
     * to gapped coordinates for an alignment. The region is then selected, zoomed to and scrolled
     * into view through ThreadUtilities.invokeLater. Text without a colon does nothing, an unknown
     * name shows a message, and an interval the Interval constructor rejects is ignored.
     */
    final LinkActionDispatcher.LinkAction createLocationListener() {
        return new LinkActionDispatcher.LinkAction() {
            @Override
            public void performAction(String urlAfterHashChar) {

                int colonPosition = urlAfterHashChar.indexOf(":");
                if (colonPosition < 0)
                    return;
                String sequenceName = urlAfterHashChar.substring(0, colonPosition);

                boolean ungapped = false;
               if (sequenceName.startsWith(UNGAPPED_PREFIX)) {
                   ungapped = true;
                   sequenceName = sequenceName.substring(UNGAPPED_PREFIX.length());
               }
                String intervalString = urlAfterHashChar.substring(colonPosition + 1);

                final int sequenceIndex = controller.sequenceList.indexOfSequence(sequenceName, true);

                if (sequenceIndex < 0) {
                    String errorMessage = "Can't find sequence '" + sequenceName + "'";
                    if (controller.isViewingMultipleContigs()) {
                        errorMessage += ". You need to manually select the contig that contains that reference sequence and then navigate to correct location.";
                    }
                    Dialogs.showMessageDialog(errorMessage);
                    return;
                }
                try {
                    Interval interval = new Interval(intervalString);
                    if(ungapped && controller.isAlignment()) {
                        // Both ends are mapped separately; the inclusive ungapped end maps to an
                        // inclusive gapped column, so one is added to form the end of the new
                        // interval.
                        int offset = controller.gapMapper.ungappedToGapped(sequenceIndex, interval.getMin(), true, null);
                        int maxOffset = controller.gapMapper.ungappedToGapped(sequenceIndex, interval.getMaxInclusive(), true, null);

                        Interval converted = new Interval(offset, maxOffset+1);
                        // A leftward interval is reversed after conversion so that the selection
                        // keeps its direction.
                        if(interval.isDirectedLeft()) {
                            converted = converted.reverse();
                        }
                        interval = converted;
                    }
                    final Interval finalInterval = interval;
                    ThreadUtilities.invokeLater(
                            new Runnable() {
                                final int index = sequenceIndex;
                                final Interval regionInterval = finalInterval;
                                @Override
                                public void run() {
                                    SelectedRegion region = new SelectedRegion(new Interval(index), regionInterval);
                                    // A region the selection model refuses is dropped without a
                                    // message.
                                    if (!controller.selectionModel.canSelect(region)) {
                                        return;
                                    }
                                    controller.selectionModel.setSelection(new SequenceViewerSelectionState(region), true, true);
                                    controller.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
                                    controller.scrollToSelection();
                                }
                            }
                    );
                } catch (NumberFormatException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        };
    }


    /**
     * Writes the link text that createAlignmentListener parses: the action name, a colon, the
     * annotation key, a plus sign, and the index into the annotation's alignments.
     */
    public static String buildAlignmentLink(AnnotationKey key, int alignmentIndex) {
        return ALIGNMENT_LINK_ACTION + ":" + key.toString() + "+" + alignmentIndex;
    }

    /**
     * Splits the link text at its first plus sign into an annotation key and an alignment index,
     * finds the annotation, and opens the indexed alignment from its hidden qualifiers in a new
     * document window. A missing plus sign, an unknown key or an index outside the alignment list
     * does nothing.
     */
    final LinkActionDispatcher.LinkAction createAlignmentListener() {
        return new LinkActionDispatcher.LinkAction() {
            @Override
            public void performAction(String url) {
                int plusPos = url.indexOf("+");
                if (plusPos < 0)
                    return;
                AnnotationKey key = AnnotationKey.fromString(url.substring(0, plusPos));
                int alignmentIndex = Integer.parseInt(url.substring(plusPos + 1));

                SequenceAnnotationWrapper annotationWrapper = controller.annotationWrappers.find(key);
                if (annotationWrapper == null)
                    return;
                List<?> alignments = annotationWrapper.getSequenceAnnotation().getAlignmentsFromHiddenQualifiers();
                if (alignmentIndex < 0 || alignmentIndex >= alignments.size())
                    return;
                // The element is cast to PluginDocument, so the hidden-qualifier list must hold
                // plugin documents.
                final AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument((PluginDocument) alignments.get(alignmentIndex));
                ThreadUtilities.invokeLater(() -> DocumentUtilities.openDocumentsInNewWindow(Collections.singletonList(pluginDocument)));
            }
        };
    }

    /**
     * Squared distance from p to the nearest point of r, found by clamping p into r on each axis;
     * a point inside gives 0. For r at (0,0) sized 100x50 and p at (110, 60), the clamp gives
     * (100, 50) and the result is 10*10 + 10*10 = 200.
     */
    static int distanceSquaredOutside(Rectangle r, Point p) {
        int x = p.x;
        if (x > r.getMaxX())
            x = (int) r.getMaxX();
        if (x < r.x)
            x = r.x;
        int y = p.y;
        if (y > r.getMaxY())
            y = (int) r.getMaxY();
        if (y < r.y)
            y = r.y;

        int xDist = p.x - x;
        int yDist = p.y - y;
        return xDist * xDist + yDist * yDist;
    }

    /**
     * Only records the request. The popup itself is built by showTooltipTask after a delay, and an
     * empty request cancels a pending show without hiding a tooltip that is already visible.
     */
    public void showTooltip(String text, PreferredLocation preferredLocation) {
        // Text is blanked while focus is outside the viewer and the tooltip, while the panel is
        // hidden, and during suppression.
        if (!isFocusWithinTooltip() || !controller.sequencePanel.isShowing())
            text = "";
        if (text == null)
            text = "";

        if ((System.currentTimeMillis() < suppressUntil)) {
            text = "";
        }

        // A repeated request returns here, so continued hovering over the same item does not
        // restart the delay.
        if (tooltipText.equals(text))
            return;

        tooltipText = text;

        this.preferredLocation = preferredLocation;

        // Replacing a visible tooltip counts as a hide, so the next tooltip uses the shorter
        // delay.
        if (popup != null)
            lastHideTime = System.currentTimeMillis();
        if (tooltipText.equals("")) {
            tooltipCleared = true;
            controller.taskScheduler.cancel(showTooltipTask);
        } else {
            tooltipCleared = false;
            int mainDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.initialTooltipDelay", 1000);
            int subsequentDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.subsequentTooltipDelay", 500);

            // The full delay applies when more than 500 ms have passed since the last hide,
            // otherwise the shorter one. With the values 1000 and 500 passed as defaults, a hide
            // 200 ms ago gives 500 ms and a hide 2 s ago gives 1000 ms.
            int delay = System.currentTimeMillis() - lastHideTime > 500 ? mainDelay : subsequentDelay;
            controller.taskScheduler.schedule(showTooltipTask, delay, true);
        }
    }

    private Runnable showTooltipTask = new TooltipShowTask(this);

    /**
     * Read-only text pane that draws a small cross in its top right corner and clears the tooltip
     * when clicked.
     */
    class GTextPaneWithCloseButton extends GTextPane {
        private boolean isMouseOverCloseButton = false;
        private int closeButtonSize = 4;
        GTextPaneWithCloseButton() {
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Any left click clears the tooltip; a click with another button clears it
                    // only over the cross.
                    if (isOverCloseButton(e) || e.getButton() == MouseEvent.BUTTON1) {
                        clearTooltip();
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

            this.addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    checkMouseOverCloseButton(null);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    checkMouseOverCloseButton(e);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Each arm of the cross is drawn twice, one pixel apart, so it is two pixels wide; it
            // turns black while hovered.
            g.setColor(isMouseOverCloseButton ? Color.BLACK : Color.GRAY);
            g.drawLine(getWidth() - 3 -closeButtonSize, 1, getWidth() - 3, 1 + closeButtonSize);
            g.drawLine(getWidth() - 2 -closeButtonSize, 1, getWidth() - 2, 1 + closeButtonSize);
            g.drawLine(getWidth() - 3 -closeButtonSize, 1 + closeButtonSize, getWidth() - 3, 1);
            g.drawLine(getWidth() - 2 -closeButtonSize, 1 + closeButtonSize, getWidth() - 2, 1);
        }

        private boolean isOverCloseButton(MouseEvent e) {
            // The hit area is the top right corner within closeButtonSize + 2 pixels, 6 with the
            // default size. A null event counts as outside, which mouseExited and mouseDragged use
            // to clear the hover state.
            return e != null && e.getX() >= getWidth() - closeButtonSize - 2 && e.getY() <= closeButtonSize + 2;
        }

        private void checkMouseOverCloseButton(MouseEvent e) {
            boolean wasOver = isMouseOverCloseButton;
            isMouseOverCloseButton = isOverCloseButton(e);
            // Repaints only when the hover state flips, not on every move.
            if(wasOver != isMouseOverCloseButton) {
                repaint();
            }
        }
    }

    /**
     * Does nothing when there is no popup. Otherwise it also detaches the focus watcher added to a
     * heavyweight popup's window and records the hide time; tooltipText is left unchanged.
     */
    final void hideTooltip() {
        if (popup != null) {
            popup.hide();
            popup = null;
            if (tooltipWindow != null) {
                tooltipWindow.removeWindowFocusListener(windowFocusWatcher);
            }
            tooltipWindow = null;
            lastHideTime = System.currentTimeMillis();
            shownTooltipText = "";
        }
    }

    /**
     * True when the tooltip's own window has focus, or when the window holding the sequence
     * panel's root pane has focus and the viewer is not busy. It returns false when the
     * controller, the panel or the root pane is missing.
     */
    final boolean isFocusWithinTooltip() {
        Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (tooltipWindow != null && focusedWindow == tooltipWindow) {
            return true;
        }
        if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JRootPane) {
        }
        if (controller == null)
            return false;
        if (controller.sequencePanel == null)
            return false;
        JRootPane rootPane = controller.sequencePanel.getRootPane();
        if (rootPane == null)
            return false;
        return rootPane.getParent() == focusedWindow && !controller.interactionState.isBusy();
    }

    public void clearTooltip() {
        // The empty request cancels a pending show and sets tooltipCleared, then any visible popup
        // is hidden; the hide runs even when the text was already empty.
        showTooltip("", PreferredLocation.BelowMouse);

        hideTooltip();
    }

    /**
     * Blocks new tooltips for the given number of milliseconds, because showTooltip blanks every
     * request until then, and closes the current tooltip.
     */
    public void suppressTooltips(int milliSeconds) {
        suppressUntil = System.currentTimeMillis() + milliSeconds;

        clearTooltip();
    }

    /**
     * Prefers the requested text, then the text on screen, and returns null rather than an empty
     * string when there is neither.
     */
    public String getTooltipText() {
        if (tooltipText.length() > 0)
            return tooltipText;

        if (shownTooltipText.length() > 0)
            return shownTooltipText;
        return null;
    }

    /**
     * Content pane of a frame that is never shown; TooltipShowTask uses it to measure a tooltip
     * panel's preferred size before the panel has a popup.
     */
    final static Container measuringContainer = new JFrame().getContentPane();

    /**
     * Filled lazily by TooltipShowTask with a JLabel's font, whose family and size go into the
     * tooltip's CSS.
     */
    static Font defaultFont;
}
