/*
 * Builds and shows the tooltip popup when the show task scheduled by TooltipOptions fires. It
 * turns the wanted text into styled HTML and sizes a panel around it. It then picks a screen
 * rectangle, either above or below the mouse or beside the viewer's scroll pane, and opens a popup
 * there. For heavyweight popups it also records the popup's window, so focus in the tooltip counts
 * as focus in the viewer.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

class TooltipShowTask implements Runnable {
    final TooltipOptions owner;

    TooltipShowTask(TooltipOptions owner) {
        this.owner = owner;
    }

    public void run() {
        // With a popup up and the mouse over it, the popup is kept and the wanted text is reset to
        // what is displayed, so the next showText compares against the visible text.
        if (owner.popup != null && owner.panel.contains(SequenceCanvasMouseController.pointRelativeTo(owner.panel))) {
            owner.text = owner.lastShownText;
            return;
        }
        owner.hidePopup();
        JScrollPane scroll = owner.viewer.panel.getScroll();
        if (!scroll.isShowing()) {
            return;
        }
        Point mousePoint = SequenceCanvasMouseController.currentMouseLocation();
        // Nothing is shown when the scroll pane is off screen or the view refresher disallows
        // tooltips; the previous popup has already been hidden by then.
        if (!owner.viewer.viewRefresher.canShowTooltips()) {
            return;
        }
        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        GTextPane textPane = new SequenceViewerToolTips$4$1(this);

        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        if (TooltipOptions.font == null) {
            TooltipOptions.font = (new JLabel()).getFont();
        }
        // CSS inserted after the opening html tag sets the body to the default label font's family
        // and size, in black; text without that tag gets no style.
        String bodyTag = "<head><style type=\"text/css\">" + "body{font-family: " + TooltipOptions.font.getFamily() + "; " + "color:" + "#000000" + "; " + "font-size: " + TooltipOptions.font.getSize() + "pt; " + "}" + "</style></head>";
        String htmlWithoutLineBreak = owner.text.replaceFirst("<html>", "<html>" + bodyTag);
        // For HTML text, every <br> is followed by a newline character reference.
        if (htmlWithoutLineBreak.startsWith("<html>")) {
            htmlWithoutLineBreak = htmlWithoutLineBreak.replace("<br>", "<br>&#10;");
        }
        String html = htmlWithoutLineBreak;
        // This copy puts two non-breaking spaces before the first <br>, found case-insensitively.
        // It is used only to measure the preferred size; the unpadded text is set back before the
        // popup opens, so the extra width remains as margin.
        if (htmlWithoutLineBreak.startsWith("<html>")) {
            int index = htmlWithoutLineBreak.toLowerCase().indexOf("<br>");
                if (index >= 0) {
                    html = htmlWithoutLineBreak.substring(0, index) + "&nbsp;&nbsp;" + htmlWithoutLineBreak.substring(index);
                }
        }

        textPane.setText(html);
        owner.panel = new GPanel(new BorderLayout());
        owner.panel.setBackground(TooltipOptions.tooltipBackground);
        textPane.setBackground(TooltipOptions.tooltipBackground);
        owner.panel.setOpaque(true);

        textPane.setBorder(new EmptyBorder(2, 2, 2, 2));

        //hide on escape
        owner.panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");
        owner.panel.getActionMap().put("escapeToClose", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                owner.hide();
            }
        });

        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.getViewport().setBackground(TooltipOptions.tooltipBackground);
        owner.panel.add(scrollPane, BorderLayout.CENTER);
        Dimension size = owner.panel.getPreferredSize();
        final Rectangle tipRect;
        if (owner.preferredLocation != null) {
            // Both candidates sit 50 pixels right of the mouse: one ends 50 pixels above it and
            // one starts 50 pixels below it, and each is shifted onto the pointer's monitor. With
            // the mouse at (400,300) and a 200x80 tip, above is (450,170) and below is (450,350)
            // before shifting.
            Rectangle highPreference = TooltipOptions.keepOnScreen(new Rectangle(mousePoint.x + 50, mousePoint.y - 50 - size.height, size.width, size.height));
            Rectangle lowPreference = TooltipOptions.keepOnScreen(new Rectangle(mousePoint.x + 50, mousePoint.y + 50, size.width, size.height));
            List<Rectangle> options;
            if (owner.preferredLocation == TooltipOptions.PreferredLocation.AboveMouse) {
                options = java.util.Arrays.asList(highPreference, lowPreference);
            } else {
                options = java.util.Arrays.asList(lowPreference, highPreference);
            }
            // The preferred rectangle is used unless shifting it onto the screen moved it over the
            // mouse while the other one stays clear of the mouse.
            if (options.get(0).contains(mousePoint) && !options.get(1).contains(mousePoint)) {
                tipRect = options.get(1);
            } else {
                tipRect = options.get(0);
            }
        } else {
            // With no preference, four candidates touch the right, left, top and bottom edges of
            // the scroll pane in screen coordinates. Each is offset 10 pixels from the mouse along
            // its edge and clamped to the monitor under its edge point.
            List<Point> pointsToTest = new ArrayList<Point>();
            List<Rectangle> tipRectsToTest = new ArrayList<Rectangle>();
            Rectangle bounds = scroll.getBounds();
            Point locationOnScreen = scroll.getLocationOnScreen();
            bounds.translate(locationOnScreen.x, locationOnScreen.y);
            pointsToTest.add(new Point(bounds.x + bounds.width, mousePoint.y + 10));
            tipRectsToTest.add(new Rectangle(bounds.x + bounds.width, mousePoint.y + 10, size.width, size.height));
            pointsToTest.add(new Point(bounds.x, mousePoint.y + 10));
            tipRectsToTest.add(new Rectangle(bounds.x - size.width, mousePoint.y + 10, size.width, size.height));
            pointsToTest.add(new Point(mousePoint.x + 10, bounds.y));
            tipRectsToTest.add(new Rectangle(mousePoint.x + 10, bounds.y - size.height, size.width, size.height));
            pointsToTest.add(new Point(mousePoint.x + 10, bounds.y + bounds.height));
            tipRectsToTest.add(new Rectangle(mousePoint.x + 10, bounds.y + bounds.height, size.width, size.height));
            List<Rectangle> sortedTipRects = new ArrayList<Rectangle>();
            for (int i = 0; i < 4; i++) {
                Rectangle screenBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(pointsToTest.get(i), new Dimension(5, 5)));
                sortedTipRects.add(GuiUtilities.ensureRectangleIsWithinBounds(tipRectsToTest.get(i), screenBounds));
            }
            // Prefer the least overlap with the scroll pane, then the closest to the mouse
            GeneralUtilities.sort(sortedTipRects, new Comparator<Rectangle>() {
                final Rectangle scrollBounds = bounds;
                final Point pointer = mousePoint;

                public int compare(Rectangle r1, Rectangle r2) {
                    // Compares the areas of each candidate's intersection with the scroll pane,
                    // then the squared distance to the mouse; the first entry after sorting is
                    // chosen.
                    int result = r1.intersection(scrollBounds).width * r1.intersection(scrollBounds).height
                            - r2.intersection(scrollBounds).width * r2.intersection(scrollBounds).height;
                    if (result != 0) {
                        return result;
                    }
                    return TooltipOptions.squaredDistance(r1, pointer) - TooltipOptions.squaredDistance(r2, pointer);
                }
            });
            tipRect = sortedTipRects.get(0);
        }
        // The panel is sized to the chosen rectangle, whose size came from the padded text.
        owner.panel.setPreferredSize(tipRect.getSize());
        owner.panel.setFocusable(true);
        textPane.setText(htmlWithoutLineBreak);

        owner.popup = popupFactory.getPopup(owner.viewer.canvas, owner.panel, tipRect.x, tipRect.y);
        // A heavyweight popup is shown in its own window. Popup's private getComponent is called
        // reflectively to reach that window, and any failure is rethrown unchecked.
        if (owner.popup.getClass().getName().contains("HeavyWeight")) {
            try {
                Method getComponentMethod = Popup.class.getDeclaredMethod("getComponent");
                getComponentMethod.setAccessible(true);
                final java.awt.Window window = (java.awt.Window) getComponentMethod.invoke(owner.popup);
                // Recorded now so isFocusWithin accepts the popup window; making the window
                // focusable and adding the focus listener are queued on the event thread.
                owner.focusedPopupWindow = window;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        window.setFocusableWindowState(true);
                        window.addWindowFocusListener(owner.focusListener);
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
        // Recorded before show, so getCurrentText and the early return at the top of run see the
        // displayed text.
        owner.lastShownText = owner.text;
        owner.popup.show();
    }
}
