/*
 * Shows the sequence viewer's HTML tooltips in a Swing popup, starts them after a delay, places
 * them near the mouse or outside the scroll area, and closes them when the mouse or keyboard focus
 * moves away. showTooltip records the requested text and schedules showTooltipTask on the viewer's
 * task scheduler. The task measures the HTML in an off-screen container, chooses screen bounds and
 * opens a Popup. A toolkit-wide mouse listener and focus listeners on the viewer's window and the
 * popup window call hide, which clears the text through showTooltip and then closes the popup in
 * hidePopup. Links clicked inside the tooltip are routed by prefix to handlers that select a
 * location, broadcast an XML message, edit a track's properties or open an alignment; uninstall
 * must be called to drop the toolkit-wide listener that the constructor adds.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.PrefixHyperlinkListener;
import com.nordedex.utilities.Utils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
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
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jdom.Element;

public class SequenceViewerToolTips {

    /**
     * Owning viewer; supplies the panels, task scheduler, options, selection and annotation tracks
     * used throughout.
     */
    SequenceViewerManager viewer;

    /**
     * tooltipText is the text last requested through showTooltip, and shownText is the text of the
     * popup now on screen; "" means none, and hidePopup resets shownText to "".
     */
    private String tooltipText = "";
    private String shownText = "";
    /**
     * Window that contains tooltipPanel, looked up after the popup is created and cleared by
     * hidePopup; isFocusInTooltip compares the focused window against it.
     */
    private Window tooltipWindow;
    private Popup popup;
    private static final Color TOOLTIP_BACKGROUND = (Color) UIManager.get("ToolTip.background");
    private GPanel tooltipPanel;
    /**
     * Time of the last popup close, or of a text change while a popup was up; showTooltip uses the
     * shorter delay when this is under 500 ms ago.
     */
    private long lastChangeTime = 0;
    /**
     * Set when empty text is requested, so the mouse listener closes the popup as soon as the
     * mouse moves further away from it.
     */
    private boolean closeOnMouseMove = false;
    /**
     * System time in ms before which showTooltip turns every request into empty text.
     */
    private long suppressUntil = 0;
    /**
     * Mouse position in tooltip coordinates at the previous event, compared with the current one
     * to tell whether the mouse is moving away.
     */
    private Point lastMousePoint;

    /**
     * Largest overshoot past any edge of the tooltip panel, or 0 inside it; for a 200x100 panel,
     * point (230,50) gives max(-230,30,-50,-50)=30.
     */
    private int distanceOutside(Point p) {
        return Math.max(Math.max(Math.max(-p.x, p.x-tooltipPanel.getWidth()), Math.max(-p.y, p.y-tooltipPanel.getHeight())), 0);
    }

    /**
     * Receives every mouse and mouse-motion event in the application, but acts only while a popup
     * exists and both the panel and the tooltip are showing.
     */
    private AWTEventListener awtEventListener = new AWTEventListener() {
        public void eventDispatched(AWTEvent event) {

            if (popup == null || viewer.sequencePanel == null) {
                return;
            }
            if (!viewer.sequencePanel.isShowing()) {
                return;
            }
            if (!tooltipPanel.isShowing()) {
                return;
            }

            Point locationInViewer = SelectionAnnotationState.getMousePositionIn(viewer.sequencePanel);
            Point locationInTooltip = SelectionAnnotationState.getMousePositionIn(tooltipPanel);
            final int distanceOutside = distanceOutside(locationInTooltip);
            // Closes only when the distance is growing and already over 20 px, so moving toward or
            // across the tooltip keeps it open.
            if (closeOnMouseMove && lastMousePoint != null && distanceOutside > distanceOutside(lastMousePoint) && distanceOutside > 20 /* a little bit of leeway*/ ) {
                hide();
                return;
            }
            else {
                lastMousePoint = locationInTooltip;
            }

            // Also closes once the mouse has left the sequence panel and is over 20 px from the
            // tooltip, or once isFocusInTooltip no longer accepts the focused window.
            if ((!viewer.sequencePanel.contains(locationInViewer) && distanceOutside > 20) || !isFocusInTooltip()) {
                hide();
            }
        }
    };

    private WindowFocusListener windowFocusListener = new WindowFocusListener() {
        public void windowGainedFocus(WindowEvent e) {
        }

        // The check is queued twice on the scheduler so that it runs after the focus change that
        // fired this event has been processed, not while it is still underway.
        public void windowLostFocus(WindowEvent e) {
            viewer.taskScheduler.invokeLater(() -> viewer.taskScheduler.invokeLater(() -> {
                if (!isFocusInTooltip()) {
                    hide();
                }
            }));
        }
    };

    /**
     * Registers the toolkit-wide listener and keeps windowFocusListener attached to whichever
     * top-level window currently holds mainPanel.
     */
    public SequenceViewerToolTips(SequenceViewerManager manager) {

        viewer = manager;
        Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, MouseEvent.MOUSE_MOTION_EVENT_MASK | MouseEvent.MOUSE_EVENT_MASK);
        manager.mainPanel.addAncestorListener(new AncestorListener() {
            private Window ancestorWindow;
            public void ancestorAdded(AncestorEvent event) {
                Window window = (Window) viewer.mainPanel.getTopLevelAncestor();
                if (window != null) {
                    // Detaches the listener from the previous window before attaching it to the
                    // new one, so only one viewer window holds it.
                    if (ancestorWindow != null) {
                        ancestorWindow.removeWindowFocusListener(windowFocusListener);
                    }
                    ancestorWindow = window;
                    ancestorWindow.addWindowFocusListener(windowFocusListener);
                }
            }

            public void ancestorRemoved(AncestorEvent event) {
                if (ancestorWindow != null) {
                    ancestorWindow.removeWindowFocusListener(windowFocusListener);
                }
                ancestorWindow = null;
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    /**
     * Removes only the toolkit-wide listener added in the constructor.
     */
    public void uninstall() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
    }

    /**
     * A rectangle lying wholly beyond an edge of the visible scroll area is slid back until it
     * just touches that edge; e.g. with the scroll area at y 100..500, a rect at y=20 with height
     * 50 moves to y=50. The result is then clamped to a monitor.
     */
    private Rectangle keepOnScreen(Rectangle rect) {
        JComponent scroll = viewer.mainPanel.scroll;
        if (scroll.isShowing()) {
            Point topLeft = scroll.getLocationOnScreen();
            Point bottomRight = new Point(topLeft.x + scroll.getWidth(), topLeft.y + scroll.getHeight());

            if (rect.y+rect.height < topLeft.y)
                rect.y = topLeft.y - rect.height;
            if (rect.y > bottomRight.y)
                rect.y = bottomRight.y;
            if (rect.x+rect.width < topLeft.x)
                rect.x = topLeft.x - rect.width;
            if (rect.x > bottomRight.x)
                rect.x = bottomRight.x;
        }
        return clampToMonitor(rect);
    }

    /**
     * Clamps to the monitor under the mouse, found from a 5x5 box at the pointer, not to the
     * monitor the rectangle is in.
     */
    private static Rectangle clampToMonitor(Rectangle rect) {
        final Point mousePoint = SelectionAnnotationState.getMouseLocationOnScreen();
        Rectangle monitor = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(mousePoint, new Dimension(5, 5)));
        return GuiUtilities.ensureRectangleIsWithinBounds(rect, monitor);
    }

    private Runnable showTooltipTask = new Runnable() {
        public void run() {

            // While the mouse is over the current popup it stays up and its text is taken as the
            // current request, so moving over it to read or select does not replace it.
            if (popup != null && tooltipPanel.contains(SelectionAnnotationState.getMousePositionIn(tooltipPanel))) {
                tooltipText = shownText;
                return;
            }

            // The old popup is closed first, so a disabled option or a hidden scroll pane below
            // still removes it.
            hidePopup();
            JScrollPane scroll = viewer.sequencePanel.getScroll();
            if (!scroll.isShowing()) {
                return;
            }
            final Point mousePoint = SelectionAnnotationState.getMouseLocationOnScreen();

            if (!viewer.options.areTooltipsEnabled()) {
                return;
            }

            PopupFactory factory = PopupFactory.getSharedInstance();

            final GTextPane tooltip = new GTextPaneWithCloseButton() {
                @Override
                public void copy() {
                    String selectedText = getSelectedText();
                    if (selectedText != null) {
                        // The HTML copy carries the leading newline and the " \n" line endings
                        // produced by the inserted <br>&#10;. They are stripped here so the
                        // clipboard gets plain lines.
                        if (selectedText.startsWith("\n")) {
                            selectedText = selectedText.substring(1);
                        }
                        String result = selectedText.replace(" \n", "\n");
                        // Drops a trailing space left when the selection ends just after a break.
                        if (result.endsWith(" ")) {
                            result = result.substring(0, result.length() - 1);
                        }
                        Utils.copyToClipboard(result);
                    }
                }
            };

            // Routes clicked links to one of the four handlers below according to their prefix
            // constants.
            PrefixHyperlinkListener linkListener = new PrefixHyperlinkListener("SequenceViewerToolTips");
            linkListener.addHandler(LOCATION_LINK_PREFIX, createLocationLinkListener());
            linkListener.addHandler(BROADCAST_LINK_PREFIX, createBroadcastLinkListener());
            linkListener.addHandler(EDIT_TRACK_LINK_PREFIX, createEditTrackLinkListener());
            linkListener.addHandler(VIEW_ALIGNMENT_LINK_PREFIX, createViewAlignmentLinkListener());

            tooltip.addHyperlinkListener(linkListener);
            tooltip.setContentType("text/html");

            tooltip.setEditable(false);


            // Cached once in the static field and used for every later tooltip.
            if (defaultFont == null) {
                defaultFont = new JLabel().getFont();
            }
            Logs.fine("Setting tooltip of length " + tooltipText.length() + " text=" + tooltipText);
            // For long texts only the 200 characters around the middle are logged, e.g. chars
            // 5900..6100 of a 12000-char text.
            if (tooltipText.length() > 10000) {
                int from = tooltipText.length()/2-100;
                int to = tooltipText.length()/2+100;
                Logs.fine("middle of tooltip: ..." + tooltipText.substring(from, to)+ "...");
            }

            String color = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
            String styleSheet = "<head><style type=\"text/css\">body{font-family: "+defaultFont.getFamily()+"; color:" + color + "; font-size: "+defaultFont.getSize()+"pt; }</style></head>";
            // Inserts the stylesheet after the first <html> so the text uses the label font and
            // the theme's text colour; text without <html> is left unchanged.
            String scaledTooltip = tooltipText.replaceFirst("<html>", "<html>" + styleSheet);

            if (scaledTooltip.startsWith("<html>")) {
                // &#10; puts a real newline after each break, so selected and copied text keeps
                // its line structure.
                scaledTooltip = scaledTooltip.replace("<br>", "<br>&#10;");
            }

            // htmlText is only used for measuring: the text is set again to scaledTooltip before
            // showing, so the two non-breaking spaces only widen the first line in the computed
            // size.
            final String htmlText;
            String s = scaledTooltip;
            if (scaledTooltip.startsWith("<html>")) {
                int endFirstLine = s.toLowerCase().indexOf("<br>");
                if (endFirstLine >= 0) {
                    // Add a gap between the first field and second field.
                    htmlText = s.substring(0, endFirstLine) + "&nbsp;&nbsp;" + s.substring(endFirstLine);
                }
                else {
                    htmlText = s;
                }
            }
            else {
                htmlText = s;
            }

            tooltip.setText(htmlText);

            tooltipPanel = new GPanel(new BorderLayout());

            tooltipPanel.setBackground(TOOLTIP_BACKGROUND);
            tooltip.setBackground(TOOLTIP_BACKGROUND);
            // Darkens the selection colour when it equals the background, keeping selected text
            // visible.
            if (TOOLTIP_BACKGROUND.equals(tooltip.getSelectionColor())) {
                tooltip.setSelectionColor(TOOLTIP_BACKGROUND.darker());
            }
            tooltipPanel.setOpaque(true);
            tooltip.setBorder(new EmptyBorder(2, 2, 2, 2));

            // Escape closes the tooltip while focus is inside the panel.
            tooltipPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");
            tooltipPanel.getActionMap().put("escapeToClose", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    hide();
                }
            });

            final JScrollPane pane = new JScrollPane(tooltip);
            pane.getViewport().setBackground(TOOLTIP_BACKGROUND);
            tooltipPanel.add(pane, BorderLayout.CENTER);

            // The panel is briefly placed in a container so that its preferred size can be
            // computed, then removed before it goes into the popup.
            measuringContainer.add(tooltipPanel);
            final Dimension size = computeTooltipSize(tooltipPanel, tooltip, pane);
            measuringContainer.remove(tooltipPanel);

            final Rectangle bounds;
            // A preferred location places the popup above or below the mouse; without one, the
            // popup goes outside one side of the scroll area.
            if (preferredLocation != null) {
                // AboveMouse and BelowMouse offset 50 px right and 50 px vertically, NearMouse 0
                // px right and 25 px; with the mouse at (400,300) and a 200x100 tooltip,
                // BelowMouse gives (450,350) and AboveMouse (450,150).
                int xGap = 50;
                int yGap = 50;
                if (preferredLocation == PreferredLocation.NearMouse) {
                    xGap = 0;
                    yGap = 25;
                }
                Rectangle aboveRectangle = keepOnScreen(new Rectangle(mousePoint.x+xGap, mousePoint.y - yGap - size.height, size.width, size.height));
                Rectangle belowRectangle = keepOnScreen(new Rectangle(mousePoint.x+xGap, mousePoint.y + yGap, size.width, size.height));

                List<Rectangle> rectanglesInOrderOfPreference;

                // NearMouse, like BelowMouse, prefers the rectangle below.
                if (preferredLocation == PreferredLocation.AboveMouse) {
                    rectanglesInOrderOfPreference = Arrays.asList(aboveRectangle, belowRectangle);
                }
                else {
                    rectanglesInOrderOfPreference = Arrays.asList(belowRectangle, aboveRectangle);
                }

                // The preferred rectangle is kept unless clamping moved it over the mouse while
                // the other one stays clear of it.
                if (!rectanglesInOrderOfPreference.get(0).contains(mousePoint) || rectanglesInOrderOfPreference.get(1).contains(mousePoint)) {
                    bounds = rectanglesInOrderOfPreference.get(0);
                }
                else {
                    bounds = rectanglesInOrderOfPreference.get(1);
                }
            } else {
                // Four candidates are built, one touching each side of the scroll area, each
                // clamped to the monitor that holds its anchor point on that side.
                List<Rectangle> rectangles = new ArrayList<Rectangle>();
                List<Point> boundsPoints = new ArrayList<Point>();

                final Rectangle scrollBounds = scroll.getBounds();
                Point screenLocation = scroll.getLocationOnScreen();
                scrollBounds.translate(screenLocation.x, screenLocation.y);
                boundsPoints.add(new Point((int) scrollBounds.getX() + (int) scrollBounds.getWidth(), mousePoint.y + 10));
                rectangles.add(new Rectangle((int) scrollBounds.getX() + (int) scrollBounds.getWidth(), mousePoint.y + 10, size.width, size.height));
                boundsPoints.add(new Point((int) scrollBounds.getX(), mousePoint.y + 10));
                rectangles.add(new Rectangle((int) scrollBounds.getX() - (int) size.getWidth(), mousePoint.y + 10, size.width, size.height));
                boundsPoints.add(new Point(mousePoint.x + 10, (int) scrollBounds.getY()));
                rectangles.add(new Rectangle(mousePoint.x + 10, (int) scrollBounds.getY() - (int) size.getHeight(), size.width, size.height));
                boundsPoints.add(new Point(mousePoint.x + 10, (int) scrollBounds.getY() + (int) scrollBounds.getHeight()));
                rectangles.add(new Rectangle(mousePoint.x + 10, (int) scrollBounds.getY() + (int) scrollBounds.getHeight(), size.width, size.height));

                List<Rectangle> monitorCorrectedRectangles = new ArrayList<Rectangle>();
                for (int i = 0; i < 4; i++) {
                    Rectangle monitorBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(boundsPoints.get(i), new Dimension(5, 5)));
                    Rectangle myRectangle = rectangles.get(i);
                    monitorCorrectedRectangles.add(GuiUtilities.ensureRectangleIsWithinBounds(myRectangle, monitorBounds));
                }

                // Ascending order puts the candidate covering the least of the scroll area first;
                // ties go to the one closest to the mouse.
                GeneralUtilities.sort(monitorCorrectedRectangles, new Comparator() {
                    public int compareRectangles(Rectangle o1, Rectangle o2) {

                        // want to maximize visibility while minimizing distance to the point
                        int cmp = o1.intersection(scrollBounds).width * o1.intersection(scrollBounds).height - o2.intersection(scrollBounds).width * o2.intersection(scrollBounds).height;
                        if (cmp != 0) {
                            return cmp;
                        }
                        //noinspection SubtractionInCompareTo
                        return squaredDistanceToRect(o1, mousePoint) - squaredDistanceToRect(o2, mousePoint);
                    }

                    public int compare(Object o1, Object o2) {
                        return compareRectangles((Rectangle) o1, (Rectangle) o2);
                    }
                });
                bounds = monitorCorrectedRectangles.get(0);
            }

            Dimension preferredSize = tooltipPanel.getPreferredSize();
            Dimension boundsSize = bounds.getSize();
            // Scroll bars are turned off only when the chosen bounds hold the whole panel; if
            // clamping left them smaller, the default policy lets the content scroll.
            if (boundsSize.width >= preferredSize.width && boundsSize.height >= preferredSize.height) {
                pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            }

            // Fixes the panel to the chosen bounds so the popup takes exactly that size.
            tooltipPanel.setPreferredSize(boundsSize);
            tooltipPanel.setFocusable(true);

            // Puts back the text without the measuring padding.
            tooltip.setText(scaledTooltip);

            popup = factory.getPopup(viewer.getPopupOwner(), tooltipPanel, bounds.x, bounds.y);
            tooltipWindow = SwingUtilities.windowForComponent(tooltipPanel);

            if (tooltipWindow != null) {
                // Deferred so the popup's window can take keyboard focus, which the Escape binding
                // and isFocusInTooltip need, and so losing that focus closes the tooltip.
                viewer.taskScheduler.invokeLater(() -> {
                    // tooltipWindow may have been cleared in the meantime
                    if(tooltipWindow != null) {
                        tooltipWindow.setFocusableWindowState(true);
                        tooltipWindow.addWindowFocusListener(windowFocusListener);
                    }
                });
            }

            // Recorded before show so showTooltipTask and getTooltipText see the text on screen.
            shownText = tooltipText;
            popup.show();
        }
    };

    /**
     * Takes the panel's extra size over the text pane, sizes the pane very large so its preferred
     * size is that of the unwrapped lines, fixes that as its preferred size, and adds the vertical
     * scroll bar's width. For unwrapped text 300x80, a panel 4 px larger each way and a 15 px bar,
     * the result is 319x84.
     */
    private static  Dimension computeTooltipSize(GPanel tooltipPanel, GTextPane tooltip, JScrollPane pane) {
        Dimension panelCurrentSize = tooltipPanel.getPreferredSize();
        Dimension textCurrentSize = tooltip.getPreferredSize();

        final int panelVerticalInset = panelCurrentSize.width - textCurrentSize.width;
        final int panelHorizontalInset = panelCurrentSize.height - textCurrentSize.height;
        tooltip.setSize(Short.MAX_VALUE, Short.MAX_VALUE); // Set the size to extremely large so that the text pane's preferred size will be that for the full extent of the text (lines not wrapped).

        Dimension panelSize = tooltip.getPreferredSize();
        tooltip.setPreferredSize(panelSize);
        final int scrollbarWidth = pane.getVerticalScrollBar().getPreferredSize().width;
        return new Dimension(panelSize.width + panelVerticalInset + scrollbarWidth, panelSize.height + panelHorizontalInset);
    }

    /**
     * Content pane of a JFrame that is never shown, shared by all instances only for measuring.
     */
    private static final Container measuringContainer = new JFrame().getContentPane();

    /**
     * Text pane of the pop-up tooltip that draws a small "close" button in its top right corner
     */
    private class GTextPaneWithCloseButton extends GTextPane {

        /**
         * Whether the mouse is in the close area; drives the colour of the cross.
         */
        private boolean isMouseOverCloseButton = false;
        /**
         * Side of the drawn cross in pixels.
         */
        private int closeButtonSize = 4;

        private GTextPaneWithCloseButton() {
            addMouseListener(new MouseAdapter() {
                // Closes on a click in the close area and also on any left-button click.
                public void mouseClicked(MouseEvent e) {
                    if(isOverCloseButton(e) || e.getButton() == MouseEvent.BUTTON1) {
                       SequenceViewerToolTips.this.hide();
                    }
                }

                public void mouseEntered(MouseEvent e) {
                    checkMouseOverCloseButton(e);
                }

                public void mouseExited(MouseEvent e) {
                    checkMouseOverCloseButton(null);
                }
            });

            addMouseMotionListener(new MouseMotionListener() {
                // A drag clears the hover highlight, since a null event never counts as over the
                // button.
                public void mouseDragged(MouseEvent e) {
                    checkMouseOverCloseButton(null);
                }

                public void mouseMoved(MouseEvent e) {
                    checkMouseOverCloseButton(e);
                }
            });
        }

        /**
         * Two pairs of diagonals one pixel apart draw a two-pixel-thick X in a 4x4 box, 1 px from
         * the top and 2 to 3 px from the right edge.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(isMouseOverCloseButton ? UI.ThemeInvertedColor.THEMED_BLACK : UI.ThemeInvertedColor.THEMED_GRAY);
            g.drawLine(getWidth() - 3 - closeButtonSize, 1, getWidth() - 3, 1 + closeButtonSize);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1, getWidth() - 2, 1 + closeButtonSize);
            g.drawLine(getWidth() - 3 - closeButtonSize, 1 + closeButtonSize, getWidth() - 3, 1);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1 + closeButtonSize, getWidth() - 2, 1);
        }

        private boolean isOverCloseButton(MouseEvent e) {
            // Hit area is a little larger than the cross: for width 300 and size 4, x >= 294 and y
            // <= 6.
            return e != null && (e.getX() >= getWidth() - closeButtonSize - 2 && e.getY() <= closeButtonSize + 2);
        }

        /**
         * Repaints only when the hover state actually changes.
         */
        private void checkMouseOverCloseButton(MouseEvent event) {
            boolean mouseOverCloseButton = isOverCloseButton(event);
            if (mouseOverCloseButton != isMouseOverCloseButton) {
                isMouseOverCloseButton = mouseOverCloseButton;
                repaint();
            }
        }
    }

    public static enum PreferredLocation {AboveMouse, BelowMouse, NearMouse}

    /**
     * Placement for the next popup, set by showTooltip; null selects placement outside the scroll
     * area.
     */
    private PreferredLocation preferredLocation;

    /**
     * Text is forced to "" when isFocusInTooltip rejects the focused window, the panel is hidden,
     * the text is null, or suppression is active. A request equal to the current one returns at
     * once, so repeated calls while the mouse moves do not reschedule. Empty text cancels the
     * pending task and leaves closing to the mouse listener or hide; other text schedules the task
     * after the initial delay (default 1000 ms), or after the shorter delay (default 500 ms) if
     * the last change was under 500 ms ago.
     */
    public void showTooltip(String tooltipText, PreferredLocation inPreferredLocation) {
        if (!isFocusInTooltip() || !viewer.sequencePanel.isShowing()) {
            tooltipText = "";
        }
        if (tooltipText == null) {
            tooltipText = "";
        }
        if (System.currentTimeMillis() < suppressUntil) {
            tooltipText = "";
        }
        if(this.tooltipText.equals(tooltipText)) {
            return;
        }

        this.tooltipText = tooltipText;
        this.preferredLocation = inPreferredLocation;
        if (popup != null) {
            // A change only counts for the shorter delay while a popup is on screen.
            lastChangeTime = System.currentTimeMillis();
        }

        if (this.tooltipText.equals("")) {
            closeOnMouseMove = true;
            viewer.taskScheduler.cancel(showTooltipTask);
        }
        else {
            closeOnMouseMove = false;
            int initialDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.initialTooltipDelay", 1000);
            int subsequentDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.subsequentTooltipDelay", 500);

            int delay = (System.currentTimeMillis() - lastChangeTime > 500) ? initialDelay : subsequentDelay;
            viewer.taskScheduler.schedule(showTooltipTask, delay, true);
        }
    }

    /**
     * Does nothing when no popup is open; otherwise it detaches the focus listener, clears the
     * window and shown text, and stamps lastChangeTime so a following tooltip uses the shorter
     * delay.
     */
    private void hidePopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
            if (tooltipWindow != null) {
                tooltipWindow.removeWindowFocusListener(windowFocusListener);
            }
            tooltipWindow = null;
            lastChangeTime = System.currentTimeMillis();
            shownText = "";
        }
    }

    /**
     * Accepts the popup's own window, or the window holding the viewer's root pane unless
     * viewer.interaction is active; anything else, including a missing viewer, panel or root pane,
     * gives false.
     */
    private boolean isFocusInTooltip() {
        Window windowWithFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

        if (tooltipWindow != null && windowWithFocus == tooltipWindow) {
            return true;
        }

        if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JRootPane) {
        }

        if(viewer == null) {
            return false;
        }
        if (viewer.sequencePanel == null) {
            return false;
        }
        final JRootPane rootPane = viewer.sequencePanel.getRootPane();
        if (rootPane == null) {
            return false;
        }


        // Compares the root pane's parent with the focused window to detect the viewer's own
        // window.
        boolean inTooltipWindow = rootPane.getParent() == windowWithFocus;
        if (inTooltipWindow) {
            if (viewer.interaction.isActive()) {
               return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Clearing the text first cancels any scheduled show, then the open popup is closed; since the
     * text is then "", the showTooltip call returns early when nothing was requested.
     */
    public void hide() {
        showTooltip("", PreferredLocation.BelowMouse);
        hidePopup();
    }

    /**
     * For the next ms milliseconds every showTooltip request is treated as empty; e.g. 2000 blocks
     * tooltips for two seconds.
     */
    public void suppressTooltips(int ms) {
        suppressUntil = System.currentTimeMillis()+ms;
        hide();
    }

    /**
     * Returns the requested text, else the text on screen, else null.
     */
    public String getTooltipText() {
        return tooltipText.length() > 0 ? tooltipText : (shownText.length() > 0 ? shownText : null);
    }

    /**
     * Link prefixes handled in showTooltipTask; view-alignment links are built only through
     * createViewAlignmentLink.
     */
    public static final String EDIT_TRACK_LINK_PREFIX = "editTrackProperties";
    public static final String LOCATION_LINK_PREFIX = "locationInCurrentDocument";
    public static final String BROADCAST_LINK_PREFIX = "broadcastMessage";
    private static final String VIEW_ALIGNMENT_LINK_PREFIX = "viewAlignmentFromAnnotation";

    /**
     * A sequence name in a location link that starts with this marks the interval as ungapped
     * coordinates.
     */
    public static final String UNGAPPED_PREFIX = "ungapped_";

    /**
     * Link text is "name:interval", split at the last colon so names containing colons still work;
     * an unknown name shows a message instead of selecting.
     */
    private PrefixHyperlinkListener.LinkHandler createLocationLinkListener() {
        return new PrefixHyperlinkListener.LinkHandler() {
            public void hyperlinkClicked(String description) {
                int colonIndex = description.lastIndexOf(":");
                if (colonIndex < 0) {
                    return;
                }

                String name = description.substring(0, colonIndex);
                boolean resolveUngapped = false;
                if (name.startsWith(UNGAPPED_PREFIX)) {
                    name = name.substring(UNGAPPED_PREFIX.length());
                    resolveUngapped = true;
                }
                String intervalText = description.substring(colonIndex + 1);

                final int sequence = viewer.sequences.findSequenceIndex(name, true);
                if (sequence < 0) {
                    String message = "Can't find sequence '" + name + "'";
                    if (viewer.hasMultipleContigs()) {
                        message += ". You need to manually select the contig that contains that reference sequence and then navigate to correct location.";
                    }
                    Dialogs.showMessageDialog(message);
                    return;
                }

                try {
                    final Interval intervalTemp = new Interval(intervalText);
                    Interval intervalTemp1;
                    // Both ends are mapped from ungapped to gapped positions, the inclusive
                    // maximum gets +1 to become the exclusive end, and a leftward interval is
                    // reversed back; ungapped ends mapping to 7 and 12 give Interval(7,13).
                    if(resolveUngapped && viewer.isAlignment()) {
                        int min = viewer.gapMapping.ungappedToGapped(sequence, intervalTemp.getMin(), true, null);
                        int maxInclusive = viewer.gapMapping.ungappedToGapped(sequence, intervalTemp.getMaxInclusive(), true, null);
                        intervalTemp1 = new Interval(min, maxInclusive + 1);
                        if(intervalTemp.isDirectedLeft()) {
                            intervalTemp1 = intervalTemp1.reverse();
                        }
                    } else {
                        intervalTemp1 = intervalTemp;
                    }
                    final Interval interval = intervalTemp1;
                    // The selection, zoom and scroll are applied on a later event turn, and only
                    // if the selection accepts the region.
                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            final SelectedRegion region = new SelectedRegion(new Interval(sequence), interval);
                            if (!viewer.selection.canSelect(region)) {
                                return;
                            }
                            viewer.selection.setSelectionState(new SequenceViewerSelectionState(region), true, true);
                            viewer.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
                            viewer.scrollToSelection();
                        }
                    });
                } catch (NumberFormatException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        };
    }

    /**
     * Builds an element named by the prefix with one child per "&"-separated part; "a=1&b" gives
     * children a with content 1 and b with empty content. Keys become element names, so JDOM
     * rejects keys that are not legal XML names. Blank text sends the bare element.
     */
    private PrefixHyperlinkListener.LinkHandler createBroadcastLinkListener() {
        return new PrefixHyperlinkListener.LinkHandler() {
            public void hyperlinkClicked(String description) {
                Element broadcastElement = new Element(BROADCAST_LINK_PREFIX);
                if (description != null && !description.isBlank()) {
                    for (String part : description.split("&")) {
                        final int indexOfEquals = part.indexOf('=');
                        final String key;
                        final String value;
                        if (indexOfEquals < 0) {
                            key = part.trim();
                            value = "";
                        } else {
                            key = part.substring(0, indexOfEquals).trim();
                            value = part.substring(indexOfEquals + 1).trim();
                        }
                        final Element el = new Element(key);
                        el.addContent(value);
                        broadcastElement.addContent(el);
                    }
                }
                viewer.messageContext.getOutgoingMessageHandler().handleMessage(broadcastElement, "SequenceViewerToolTips", true);
            }
        };
    }

    /**
     * The link text is parsed as an AnnotationPosition; if no track matches, nothing happens.
     */
    private PrefixHyperlinkListener.LinkHandler createEditTrackLinkListener() {
        return new PrefixHyperlinkListener.LinkHandler(){
            public void hyperlinkClicked(String value) {
                GeneralUtilities.println("link=" + value);
                AnnotationPosition k = AnnotationPosition.fromString(value);
                final SequenceViewerAnnotationTrack track = viewer.annotationTracks.findTrack(k);
                if (track != null) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            SequenceViewerAnnotationTrackActions.editTrackProperties(track.getTrackInfo(), viewer);
                        };
                    });
                }
            }
        };
    }

    /**
     * Builds "prefix:handle+i"; the handler splits at the first '+', so this only round-trips when
     * the handle's text contains none.
     */
    public static String createViewAlignmentLink(AnnotationPosition annotationHandle, int i) {
        return VIEW_ALIGNMENT_LINK_PREFIX + ":" + annotationHandle.toString() + "+" + i;
    }

    private PrefixHyperlinkListener.LinkHandler createViewAlignmentLinkListener() {
        return new PrefixHyperlinkListener.LinkHandler() {
            public void hyperlinkClicked(String link) {
                int plusIndex = link.indexOf("+");
                if (plusIndex < 0) {
                    return;
                }
                AnnotationPosition k = AnnotationPosition.fromString(link.substring(0, plusIndex));
                int index = Integer.parseInt(link.substring(plusIndex+1));

                final SequenceAnnotationWrapper wrapper = viewer.annotationTracks.findAnnotation(k);
                if (wrapper != null) {
                    final List<? extends PluginDocument> alignments = wrapper.getSequenceAnnotation().getAlignmentsFromHiddenQualifiers();
                    // An out-of-range index is ignored; otherwise the alignment is wrapped as a
                    // document and opened in a new window on a later event turn.
                    if (index >= 0 && index < alignments.size()) {
                        final AnnotatedPluginDocument alignmentDocument = DocumentUtilities.createAnnotatedPluginDocument(alignments.get(index));
                        ThreadUtilities.invokeLater(new Runnable() {
                            public void run() {
                                DocumentUtilities.openDocumentsInNewWindow(Collections.singletonList(alignmentDocument));
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Clamps the point into the rectangle, edges included, and returns the squared distance to
     * that nearest point, 0 inside; for rect 0..100 by 0..50 and point (130,90) the nearest point
     * is (100,50), giving 900+1600=2500.
     */
    private static int squaredDistanceToRect(Rectangle rect, Point point) {
        int x = point.x;
        if (x > rect.getMaxX()) {
            x = (int) rect.getMaxX();
        }
        if (x < rect.x) {
            x = rect.x;
        }
        int y = point.y;
        if (y > rect.getMaxY()) {
            y = (int) rect.getMaxY();
        }
        if (y < rect.y) {
            y = rect.y;
        }
        int dx = point.x - x;
        int dy = point.y - y;
        return dx * dx + dy * dy;
    }

    /**
     * Static font shared by all instances, filled in the first time a tooltip is built.
     */
    private static Font defaultFont;
}
