/*
 * Builds and shows the tooltip popup once the delay scheduled by showTooltip has passed, working
 * directly on the fields of the shared SequenceViewerToolTips. A run keeps the current tooltip if
 * the mouse is inside it. Otherwise it hides the old tooltip, builds an HTML text pane with link
 * handlers and styling, and measures it off screen. It then picks an on-screen rectangle near the
 * mouse or beside the scroll pane and shows the pane through a PopupFactory. For a heavyweight
 * popup it also finds the popup's window so that focus inside the tooltip can be tracked.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.PrefixHyperlinkListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.border.EmptyBorder;

class TooltipShowTask implements Runnable {

    final SequenceViewerToolTips tooltips;
    TooltipShowTask(SequenceViewerToolTips tooltips) {
        this.tooltips = tooltips;
    }

    public void run() {
        // The mouse is still over the current tooltip, so keep it
        if (tooltips.popup != null && tooltips.tooltipPanel.contains(ComponentLocations.getMouseLocationIn(tooltips.tooltipPanel))) {
            // Resetting the requested text to the shown text drops the newer hover text, and a
            // later request for the shown text then returns early in showTooltip.
            tooltips.tooltipText = tooltips.shownTooltipText;
            return;
        }

        // Any older popup is removed before a new one is built, and hideTooltip records the hide
        // time.
        tooltips.hideTooltip();

        JScrollPane scrollPane = tooltips.controller.sequencePanel.getScroll();
        if (!scrollPane.isShowing())
            return;
        Point mouse = ComponentLocations.getMouseLocationOnScreen();
        // Nothing is shown if hovering stopped during the delay.
        if(!tooltips.controller.hoverState.isHovering()) {
            return;
        }
        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        // This inner-class instance is tied to this tooltips object, so its cross and clicks clear
        // this tooltip.
        GTextPane textPane = tooltips.new GTextPaneWithCloseButton();

        PrefixHyperlinkListener handler = new PrefixHyperlinkListener("SequenceViewerToolTips");
        handler.addHandler(SequenceViewerToolTips.LOCATION_LINK_ACTION, tooltips.createLocationListener());
        // The literal matches the private ALIGNMENT_LINK_ACTION that buildAlignmentLink writes
        // into links.
        handler.addHandler("viewAlignmentFromAnnotation", tooltips.createAlignmentListener());
        textPane.addHyperlinkListener(handler);
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        if (SequenceViewerToolTips.defaultFont == null) {
            SequenceViewerToolTips.defaultFont = new JLabel().getFont();
        }

        DebugLog.debug("Setting tooltip of length " + tooltips.tooltipText.length() + " text=" + tooltips.tooltipText);
        // For long text, about 200 characters around the middle are also logged; above 10000
        // characters the start index is at least 4900, so the substring stays in range.
        if (tooltips.tooltipText.length() > 10000) {
            DebugLog.debug("middle of tooltip: ..." + tooltips.tooltipText.substring(tooltips.tooltipText.length() / 2 - 100, tooltips.tooltipText.length() / 2 + 100) + "...");
        }

        // CSS that gives the body the default label font family, its size and black text. It is
        // inserted after the first <html> tag, so text without that tag gets no styling.
        String styleBit = "<head><style type=\"text/css\">body{font-family: " + SequenceViewerToolTips.defaultFont.getFamily() + "; color:#000000; font-size: " + SequenceViewerToolTips.defaultFont.getSize() + "pt; }</style></head>";

        String newText = tooltips.tooltipText.replaceFirst("<html>", "<html>" + styleBit);
        // In HTML text, each <br> is followed by a newline character reference.
        if (newText.startsWith("<html>")) {
            newText = newText.replace("<br>", "<br>&#10;");
        }

        // The extra space before the first line break is only used while measuring the tooltip
        String measuringText = newText;
        // Two non-breaking spaces go just before the first line break, which is found
        // case-insensitively; text without <html> or without a break is measured unchanged.
        if (newText.startsWith("<html>")) {
            int firstBr = newText.toLowerCase().indexOf("<br>");
            if (firstBr >= 0) {
                measuringText = newText.substring(0, firstBr) + "&nbsp;&nbsp;" + newText.substring(firstBr);
            }
        }

        textPane.setText(measuringText);

        tooltips.tooltipPanel = new GPanel(new BorderLayout());
        tooltips.tooltipPanel.setBackground(SequenceViewerToolTips.tooltipBackground);
        textPane.setBackground(SequenceViewerToolTips.tooltipBackground);
        // A selection colour equal to the background would make selected text invisible, so a
        // darker shade is used instead.
        if(SequenceViewerToolTips.tooltipBackground.equals(textPane.getSelectionColor())) {
            textPane.setSelectionColor(SequenceViewerToolTips.tooltipBackground.darker());
        }

        tooltips.tooltipPanel.setOpaque(true);

        textPane.setBorder(new EmptyBorder(2, 2, 2, 2));

        // Escape clears the tooltip while focus is anywhere inside the panel.
        tooltips.tooltipPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");
        tooltips.tooltipPanel.getActionMap().put("escapeToClose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tooltips.clearTooltip();
            }
        });


        JScrollPane scrollPaneForText = new JScrollPane(textPane);
        scrollPaneForText.getViewport().setBackground(SequenceViewerToolTips.tooltipBackground);

        if (SystemUtilities.isMac()) {
            scrollPaneForText.setBorder(null);
        }

        tooltips.tooltipPanel.add(scrollPaneForText, BorderLayout.CENTER);
        // The preferred size is taken while the panel sits in the off-screen measuring container,
        // and the panel is then removed so the popup can hold it.
        SequenceViewerToolTips.measuringContainer.add(tooltips.tooltipPanel);
        Dimension preferredSize = tooltips.tooltipPanel.getPreferredSize();
        SequenceViewerToolTips.measuringContainer.remove(tooltips.tooltipPanel);
        Rectangle rectangle;
        // Placement near the mouse puts the tooltip 50 px right and 50 px above or below, or at
        // the mouse x and 25 px away for NearMouse. Each candidate is clamped to the monitor under
        // the mouse.
        if (tooltips.preferredLocation != null) {
            int xOffset = 50;
            int yOffset = 50;
            if (tooltips.preferredLocation == SequenceViewerToolTips.PreferredLocation.NearMouse) {
                xOffset = 0;
                yOffset = 25;
            }
            Rectangle aboveRectangle = SequenceViewerToolTips.keepOnScreen(new Rectangle(mouse.x + xOffset, mouse.y - yOffset - preferredSize.height, preferredSize.width, preferredSize.height));
            Rectangle belowRectangle = SequenceViewerToolTips.keepOnScreen(new Rectangle(mouse.x + xOffset, mouse.y + yOffset, preferredSize.width, preferredSize.height));
            List<Rectangle> choices;
            if (tooltips.preferredLocation == SequenceViewerToolTips.PreferredLocation.AboveMouse)
                choices = Arrays.asList(aboveRectangle, belowRectangle);
            else
                choices = Arrays.asList(belowRectangle, aboveRectangle);
            // If clamping pushed the preferred candidate over the mouse while the other candidate
            // stays clear, the other one is used. For example, with BelowMouse near the bottom of
            // the screen, the lower box is shifted up over the pointer and the upper box wins.
            if (choices.get(0).contains(mouse) && !choices.get(1).contains(mouse))
                rectangle = choices.get(1);
            else
                rectangle = choices.get(0);
        } else {
            // Candidates: right of the scrollpanel, under the mouse;
            // left of the scrollpanel, under the mouse;
            // above the scrollpanel, at the same x value as the mouse;
            // below the scrollpanel, at the same x value as the mouse


            List<Rectangle> possibilities = new ArrayList<Rectangle>();
            List<Point> possibleOriginPoints = new ArrayList<Point>();
            Rectangle scrollPaneBounds = scrollPane.getBounds();
            Point scrollPaneLocationOnScreen = scrollPane.getLocationOnScreen();
            // The bounds are translated by the pane's screen location before the candidates are
            // built from them.
            scrollPaneBounds.translate(scrollPaneLocationOnScreen.x, scrollPaneLocationOnScreen.y);
            // Each origin point is the candidate's anchor on the pane edge; for the left and top
            // candidates it differs from the rectangle's corner, which lies outside the pane.
            possibleOriginPoints.add(new Point(scrollPaneBounds.x + scrollPaneBounds.width, mouse.y + 10));
            possibilities.add(new Rectangle(scrollPaneBounds.x + scrollPaneBounds.width, mouse.y + 10, preferredSize.width, preferredSize.height));
            possibleOriginPoints.add(new Point(scrollPaneBounds.x, mouse.y + 10));
            possibilities.add(new Rectangle(scrollPaneBounds.x - preferredSize.width, mouse.y + 10, preferredSize.width, preferredSize.height));
            possibleOriginPoints.add(new Point(mouse.x + 10, scrollPaneBounds.y));
            possibilities.add(new Rectangle(mouse.x + 10, scrollPaneBounds.y - preferredSize.height, preferredSize.width, preferredSize.height));
            possibleOriginPoints.add(new Point(mouse.x + 10, scrollPaneBounds.y + scrollPaneBounds.height));
            possibilities.add(new Rectangle(mouse.x + 10, scrollPaneBounds.y + scrollPaneBounds.height, preferredSize.width, preferredSize.height));

            List<Rectangle> onScreen = new ArrayList<Rectangle>();
            // Each candidate is clamped into the monitor that holds its anchor point, not the
            // monitor under the mouse.
            for (int i = 0; i < 4; i++) {
                Dimension originPointDimension = new Dimension(5, 5); // Just to work out which screen the possible tooltip's origin is on
                Point originPoint = possibleOriginPoints.get(i);
                Rectangle bounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(originPoint, originPointDimension));
                onScreen.add(GuiUtilities.ensureRectangleIsWithinBounds(possibilities.get(i), bounds));
            }
            // The first candidate after sorting with RectangleDistanceComparator, given the pane
            // bounds and the mouse, is used.
            GeneralUtilities.sort(onScreen, new RectangleDistanceComparator(this, scrollPaneBounds, mouse));
            rectangle = onScreen.get(0);
        }

        Dimension preferred = tooltips.tooltipPanel.getPreferredSize();
        Dimension given = rectangle.getSize();
        // Clamping may have made the rectangle smaller than the measured size; both scroll bars
        // are switched off only when it did not.
        if (given.width < preferred.width || given.height < preferred.height) {
           // The tooltip had to be shrunk, so the scroll bars stay available
        } else {
            scrollPaneForText.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPaneForText.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        }
        // The panel is sized to the chosen rectangle, which may be smaller than the measured size.
        tooltips.tooltipPanel.setPreferredSize(rectangle.getSize());

        tooltips.tooltipPanel.setFocusable(true);
        // The real text replaces the measuring text only after sizing, so the popup keeps the size
        // measured with the extra spaces.
        textPane.setText(newText);


        // The popup is stored before it is shown, so the mouse watcher and hideTooltip can reach
        // it.
        tooltips.popup = popupFactory.getPopup(tooltips.controller.getPopupOwner(), tooltips.tooltipPanel, rectangle.x, rectangle.y);
        // A heavyweight popup has its own window; make it focusable and watch its focus
        if(tooltips.popup.getClass().getName().contains("HeavyWeight")) {
            try {
                // The popup's window is obtained by calling Popup's declared getComponent method
                // through reflection after making it accessible; any failure is rethrown as an
                // unchecked exception.
                Method getComponent = Popup.class.getDeclaredMethod("getComponent");
                getComponent.setAccessible(true);
                final Window popupWindow = (Window)getComponent.invoke(tooltips.popup);
                tooltips.tooltipWindow = popupWindow;
                // Making the window focusable and adding the focus watcher happen later through
                // the task scheduler; hideTooltip removes that watcher again.
                tooltips.controller.taskScheduler.runLater(new Runnable() {
                    public void run() {
                        popupWindow.setFocusableWindowState(true);
                        popupWindow.addWindowFocusListener(tooltips.windowFocusWatcher);
                    }
                });
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        // Recorded before showing, so getTooltipText and the keep-tooltip check at the top of run
        // see the text now on screen.
        tooltips.shownTooltipText = tooltips.tooltipText;

        tooltips.popup.show();
    }
}
