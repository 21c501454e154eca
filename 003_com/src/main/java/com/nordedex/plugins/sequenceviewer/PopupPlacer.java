/*
 * Builds and places the sequence viewer's tooltip popup when run as a scheduled task. It reads the
 * text, preferred location and owner from the shared TooltipController, wraps the text in a
 * scrollable panel, and picks a screen rectangle for it. It then writes the new panel and popup
 * back onto the controller so that the controller's hide logic and global mouse listener can act
 * on them. With a preferred location, it chooses between a spot above and one below the mouse.
 * Without one, it tries the four sides of the viewer's scroll pane and sorts those candidates by
 * overlap and distance.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.PopupFactory;
import javax.swing.border.EmptyBorder;

class PopupPlacer implements Runnable {

    /**
     * Shared with the controller: each run reads its tooltipText and preferredLocation and
     * replaces its popupPanel and popup.
     */
    final TooltipController controller;

    PopupPlacer(TooltipController controller) {
        this.controller = controller;
    }

    public void  run() {
            JScrollPane scroll = controller.owner.sequencePanel.getScroll();

            // The fallback placement calls getLocationOnScreen on this pane, which Swing rejects
            // for a component that is not showing, so the run stops here instead.
            if (!scroll.isShowing()) {
                return;
            }

            // Captured once in screen coordinates and reused for every candidate and for the
            // distance tie-break in the sort.
            Point p = MouseUtilities.getMouseScreenLocation();

            // Checked when the task runs rather than when it is scheduled, so a tooltip queued
            // before the option was switched off is not shown.
            if (!controller.owner.displayOptions.showTooltips()) {
                return;
            }
            PopupFactory factory = PopupFactory.getSharedInstance();

            JComponent tooltip = new GLabel(controller.tooltipText);

            controller.popupPanel = new GPanel(new BorderLayout());
            controller.popupPanel.setBackground(TooltipController.backgroundColor);
            controller.popupPanel.setOpaque(true);
            tooltip.setBorder(new EmptyBorder(2, 2, 2, 2));
            tooltip.addMouseListener(new ClickListener(this));
            JScrollPane tooltipPane = new JScrollPane(tooltip);
            tooltipPane.getViewport().setBackground(TooltipController.backgroundColor);
            controller.popupPanel.add(tooltipPane, BorderLayout.CENTER);
            Dimension size = controller.popupPanel.getPreferredSize();

            List<Rectangle> candiateRectangles;
        Rectangle bestRectangle;
        if (controller.preferredLocation != null) {
                    // The popup is offset 50 pixels right and 50 pixels above or below the mouse.
                    // For example, with the mouse at (400,300) and a 200x80 panel, above is
                    // (450,170,200,80) and below is (450,350,200,80) before being kept on screen.
                    Rectangle aboveMousePosition = TooltipController.keepOnScreen(new Rectangle(p.x+50, p.y - 50 - size.height, size.width, size.height));
                    Rectangle belowMousePosition = TooltipController.keepOnScreen(new Rectangle(p.x+50, p.y + 50, size.width, size.height));

                    if (controller.preferredLocation == TooltipController.PreferredLocation.AboveMouse) {
                        candiateRectangles = Arrays.asList(aboveMousePosition, belowMousePosition);
                    } else {
                        candiateRectangles = Arrays.asList(belowMousePosition, aboveMousePosition);
                    }
                    // The fallback is used only when keeping the preferred spot on screen pushed
                    // it over the mouse while the other spot stays clear; if both or neither cover
                    // the mouse, the preferred spot wins.
                    if (candiateRectangles.get(0).contains(p) && !candiateRectangles.get(1).contains(p)) {
                        bestRectangle = candiateRectangles.get(1);
                    } else {
                        bestRectangle = candiateRectangles.get(0);
                    }
                } else {
                    List<Rectangle> rects = new ArrayList<Rectangle>();
                    List<Point> points = new ArrayList<Point>();

                    // The four candidates are laid out against this rectangle, shifted by the
                    // pane's on-screen location; each one sits just outside one side, at the
                    // mouse's row or column plus 10.
                    Rectangle bounds = scroll.getBounds();
                    Point loc = scroll.getLocationOnScreen();
                    bounds.translate(loc.x, loc.y);
                    //right of
                    points.add(new Point(bounds.x+bounds.width, p.y+10));
                    rects.add(new Rectangle(bounds.x+bounds.width, p.y+10, size.width, size.height));
                    //left of
                    points.add(new Point(bounds.x, p.y+10));
                    rects.add(new Rectangle(bounds.x-size.width, p.y+10, size.width, size.height));
                    //above
                    points.add(new Point(p.x+10, bounds.y));
                    rects.add(new Rectangle(p.x+10, bounds.y-size.height, size.width, size.height));
                    //below
                    points.add(new Point(p.x+10, bounds.y+bounds.height));
                    rects.add(new Rectangle(p.x+10, bounds.y+bounds.height, size.width, size.height));
                    List<Rectangle> candidates = new ArrayList<Rectangle>();
                    for (int i = 0; i < 4; i++) {
                        // Each candidate is clamped to the monitor holding a 5x5 box at its anchor
                        // point on the pane's edge, not at the candidate itself, so a candidate
                        // hanging off the screen is pulled back onto the viewer's monitor.
                        Rectangle monitorBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(points.get(i), new Dimension(5,5)));
                        candidates.add(GuiUtilities.ensureRectangleIsWithinBounds(rects.get(i), monitorBounds));
                    }
                    // prefer the candidate overlapping the scroll pane least, then the one closest to the mouse
                    Collections.sort(candidates, new Comparator<Rectangle>() {

                        final Rectangle scrollBounds;
                        final Point mousePoint;

                        {
                            scrollBounds = bounds;
                            mousePoint = p;
                        }

                        public int compare(Rectangle o1, Rectangle o2) {
                            // The overlap area with the pane is the primary key. A 200x80
                            // candidate lying fully inside the pane scores 16000 and sorts after
                            // one overlapping only a 50x80 strip (4000).
                            int scrollArea1 = o1.intersection(scrollBounds).width * o1.intersection(scrollBounds).height;
                            int scrollArea2 = o2.intersection(scrollBounds).width * o2.intersection(scrollBounds).height;
                        int scrollAreaDiff = scrollArea1 - scrollArea2;
                        if (scrollAreaDiff != 0) {
                                return scrollAreaDiff;
                            }
                            // When overlap ties, the candidate with the smaller squared distance
                            // to the mouse sorts first.
                            int distantFromMouse1 = TooltipController.squaredDistanceFromRect(o1, mousePoint);
                            int distanceFromMouse2 = TooltipController.squaredDistanceFromRect(o2, mousePoint);
                            return distantFromMouse1 - distanceFromMouse2;
                        }
                    });

                    bestRectangle = candidates.get(0);
                }
            // The chosen rectangle's size becomes the panel's preferred size so the popup matches
            // the clamped area rather than the natural size.
            controller.popupPanel.setPreferredSize(bestRectangle.getSize());
            // The popup is stored on the controller, which hides it and sets it to null the next
            // time the text changes.
            controller.popup = factory.getPopup(controller.owner.component, controller.popupPanel, bestRectangle.x, bestRectangle.y);
            controller.popup.show();
        }
}
