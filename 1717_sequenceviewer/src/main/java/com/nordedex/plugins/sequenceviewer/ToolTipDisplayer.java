/*
 * Builds and shows the HTML tooltip popup for the sequence viewer, reading and writing state held
 * on the shared SequenceViewerToolTips object: text, lastText, panel, popup, window and
 * defaultFont. run keeps an open popup while the mouse is over it. Otherwise it hides the old
 * popup, builds a styled text pane inside a scrollable panel and picks screen bounds. With a
 * preferred location it chooses above or below the pointer; without one it ranks four spots
 * outside the viewport edges. It then shows the popup from the shared PopupFactory. For
 * heavyweight popups it reaches the popup window by reflection, so the window can take focus and
 * report focus changes.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.border.EmptyBorder;

class ToolTipDisplayer implements Runnable {
    final SequenceViewerToolTips tooltips;

    ToolTipDisplayer(SequenceViewerToolTips tooltips) {
        this.tooltips = tooltips;
    }

    public void run() {
        if (tooltips.popup != null && tooltips.panel.contains(MouseUtilities.locationOf(tooltips.panel))) {
            //the mouse is over the open tooltip, so keep it and restore its text
            tooltips.text = tooltips.lastText;
            return;
        }
        // Any previous popup is closed before a new one is built. Nothing is shown while the
        // scroll pane is off screen, because its screen location is needed below.
        tooltips.hideCurrent();
        JScrollPane scroll = tooltips.viewer.scrollHolder.getScroll();
        if (!scroll.isShowing()) return;
        final Point point = MouseUtilities.mouseLocation();
        if (!tooltips.viewer.state.canShowToolTips()) return;
        PopupFactory factory = PopupFactory.getSharedInstance();
        GTextPane pane = new GTextPane() {
            // Fills the whole pane with the tooltip background before the normal text painting.
            protected void paintComponent(Graphics graphics) {
                graphics.setColor(tooltips.background);
                Graphics2D g = (Graphics2D)graphics;
                g.fill(new Rectangle(0, 0, getWidth(), getHeight()));
                super.paintComponent(graphics);
            }
        };
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        pane.setContentType("text/html");
        pane.setEditable(false);

        // The default font is taken once from a fresh JLabel and cached on the shared tooltips
        // object.
        if (tooltips.defaultFont == null) {
            JLabel label = new JLabel();
            tooltips.defaultFont = label.getFont();
        }

        // This CSS head is inserted after the first <html> tag, so the body uses the label font
        // family and size in black text.
        String style =
                "<head><style type=\"text/css\">body{font-family: " + tooltips.defaultFont.getFamily() + "; "
                + "color:#000000; "
                + "font-size: " + tooltips.defaultFont.getSize() + "pt; "
                + "}</style></head>";

        String text = tooltips.text;
        text = text.replaceFirst("<html>", "<html>" + style);
        if (text.startsWith("<html>")) {
            // Only lowercase <br> tags get the newline character reference added.
            text = text.replace("<br>", "<br>&#10;");
        }

        // The padded copy is used only to measure the preferred size. The first <br>, found
        // case-insensitively, gets two non-breaking spaces before it to widen that line. For
        // example "<html>Name<br>x" is measured as "<html>Name&nbsp;&nbsp;<br>x".
        String withSpace = text;
        if (text.startsWith("<html>")) {
            //pad the first line before its line break
            int pos = text.toLowerCase().indexOf("<br>");
            if (pos >= 0) {
                withSpace = text.substring(0, pos) + "&nbsp;&nbsp;" + text.substring(pos);
            }
        }
        pane.setText(withSpace);
        tooltips.panel = new GPanel(new BorderLayout());
        tooltips.panel.setBackground(tooltips.background);
        pane.setBackground(tooltips.background);
        tooltips.panel.setOpaque(true);
        pane.setBorder(new EmptyBorder(2, 2, 2, 2));
        // Escape closes the tooltip while focus is anywhere inside the panel.
        tooltips.panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");
        tooltips.panel.getActionMap().put("escapeToClose", new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                tooltips.hideCurrent();
            }
        });
        JScrollPane pane1 = new JScrollPane(pane);
        pane1.getViewport().setBackground(tooltips.background);
        tooltips.panel.add(pane1, BorderLayout.CENTER);
        Dimension size = tooltips.panel.getPreferredSize();

        Rectangle bounds;

        if (tooltips.preferredLocation != null) {
            // Both candidates sit 50 px right of the pointer and 50 px above or below it, then
            // onScreen adjusts them. The first choice is used unless it covers the pointer and the
            // second does not.
            Rectangle aboveBounds = new Rectangle(point.x + 50, point.y - 50 - size.height, size.width, size.height);
            Rectangle belowBounds = new Rectangle(point.x + 50, point.y + 50, size.width, size.height);
            aboveBounds = SequenceViewerToolTips.onScreen(aboveBounds);
            belowBounds = SequenceViewerToolTips.onScreen(belowBounds);
            List<Rectangle> orderedChoices = tooltips.preferredLocation == SequenceViewerToolTips.PreferredLocation.AboveMouse ?
                    Arrays.asList(aboveBounds, belowBounds) : Arrays.asList(belowBounds, aboveBounds);
            if (orderedChoices.get(0).contains(point) && !orderedChoices.get(1).contains(point)) {
                bounds = orderedChoices.get(1);
            } else {
                bounds = orderedChoices.get(0);
            }
        } else {
            // The four candidates lie just outside the viewport's right, left, top and bottom
            // edges, offset 10 px from the pointer along the other axis. Each target is the edge
            // point used to pick a monitor.
            List<Rectangle> locations = new ArrayList<Rectangle>();
            List<Point> targets = new ArrayList<Point>();
            final Rectangle viewportBounds = scroll.getBounds();
            Point viewportLocation = scroll.getLocationOnScreen();
            // Moves the scroll pane bounds into screen coordinates so they can be compared with
            // the pointer and the monitor bounds.
            viewportBounds.translate(viewportLocation.x, viewportLocation.y);
            targets.add(new Point(viewportBounds.x + viewportBounds.width, point.y + 10));
            locations.add(new Rectangle(viewportBounds.x + viewportBounds.width, point.y + 10, size.width, size.height));

            targets.add(new Point(viewportBounds.x, point.y + 10));
            locations.add(new Rectangle(viewportBounds.x - size.width, point.y + 10, size.width, size.height));

            targets.add(new Point(point.x + 10, viewportBounds.y));
            locations.add(new Rectangle(point.x + 10, viewportBounds.y - size.height, size.width, size.height));

            targets.add(new Point(point.x + 10, viewportBounds.y + viewportBounds.height));
            locations.add(new Rectangle(point.x + 10, viewportBounds.y + viewportBounds.height, size.width, size.height));

            List<Rectangle> forcedLocations = new ArrayList<Rectangle>();
            for (int i = 0; i < 4; i++) {
                // A 5x5 rectangle at the target chooses the monitor, and the candidate is pushed
                // inside that monitor's bounds.
                Rectangle b = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(targets.get(i), new Dimension(5, 5)));
                forcedLocations.add(GuiUtilities.ensureRectangleIsWithinBounds(locations.get(i), b));
            }
            // Sorts ascending by the area that covers the viewport, then by distance from the
            // pointer. A candidate covering 0 px therefore beats one covering 20x80 = 1600 px, and
            // among equals the nearest wins.
            GeneralUtilities.sort(forcedLocations, new Comparator<Rectangle>() {
                final Rectangle bounds = viewportBounds;

                public int compare(Rectangle o1, Rectangle o2) {
                    int overlap = (o1.intersection(bounds).width * o1.intersection(bounds).height) - (o2.intersection(bounds).width * o2.intersection(bounds).height);
                    if (overlap != 0) {
                        return overlap;
                    }
                    return SequenceViewerToolTips.distanceFromPoint(o1, point) - SequenceViewerToolTips.distanceFromPoint(o2, point);
                }

            });

            bounds = forcedLocations.get(0);
        }
        // Fixes the panel at the chosen size so that switching to the unpadded text does not
        // shrink it.
        tooltips.panel.setPreferredSize(bounds.getSize());
        tooltips.panel.setFocusable(true);
        pane.setText(text);
        tooltips.popup = factory.getPopup(tooltips.viewer.frame, tooltips.panel, bounds.x, bounds.y);
        // Heavyweight popups live in their own window. Popup.getComponent is not public, so it is
        // reached by reflection, and any reflection failure is rethrown unchecked.
        if (tooltips.popup.getClass().getName().contains("HeavyWeight")) {
            try {
                Method method = Popup.class.getDeclaredMethod("getComponent");
                method.setAccessible(true);
                final Window window = (Window)method.invoke(tooltips.popup);
                tooltips.window = window;
                // Making the window focusable and adding the focus listener is deferred through
                // the viewer's invoker.
                tooltips.viewer.invoker.invokeLater(new Runnable() {
                    final Window w = window;

                    public void run() {
                        w.setFocusableWindowState(true);
                        w.addWindowFocusListener(tooltips.windowFocusListener);
                    }
                });
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Records the shown text so that a later run which keeps this popup can restore it.
        tooltips.lastText = tooltips.text;
        tooltips.popup.show();
    }
}
