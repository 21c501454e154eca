/*
 * Shows the viewer's current tooltip text as an HTML popup holding a scrollable, focusable,
 * link-aware text pane. Each run leaves an existing popup alone while the mouse is over it.
 * Otherwise it hides the old popup and, if the view is showing and tooltips are enabled, builds a
 * new panel. The popup goes above or below the mouse when a preferred location is set; otherwise
 * it goes beside one edge of the scroll view, at the spot that covers least of the view. The
 * popup, panel and displayed text live in the owning SequenceViewerToolTips, so hideToolTip can
 * close the popup.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.HyperlinkDispatcher;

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
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

class ToolTipPopupTask implements Runnable {
    final SequenceViewerToolTips outer;
    ToolTipPopupTask(SequenceViewerToolTips outer) {
        this.outer = outer;
    }

    public void run() {
        if(outer.popup != null) {
            if(outer.toolTipPanel.contains(MouseLocations.getPosition(outer.toolTipPanel))) {
                //tooltip is showing and mouse is over it.
                outer.toolTipText = outer.displayedText;  
                return;
            }
        }
        outer.hideToolTip();
        JScrollPane scrollPane = outer.viewer.sequencePanel.getScroll();
        if(!scrollPane.isShowing()) {
            return; //we are not visible so should not show a tooltip
        }
        Point mouse = MouseLocations.getLocationOnScreen();

        if (outer.viewer.toolTipSettings.isToolTipEnabled()) {

            PopupFactory factory = PopupFactory.getSharedInstance();

            final GTextPane textPane = new GTextPane();

            HyperlinkDispatcher hyperlinkListener = new HyperlinkDispatcher("SequenceViewerToolTips");
            // Links with the locationInCurrentDocument scheme are routed to the owner's location
            // link handler.
            hyperlinkListener.addHandler("locationInCurrentDocument", outer.getLocationLinkHandler());
            textPane.addHyperlinkListener(hyperlinkListener);

            textPane.setContentType("text/html");
            textPane.setEditable(false);

            // The font is taken once from a plain JLabel so the tooltip matches the default label
            // font.
            if(outer.toolTipFont == null) {
                outer.toolTipFont = new JLabel().getFont();
            }
            unnamed.Logging.info("Setting tooltip of length "+ outer.toolTipText.length()+" text="+ outer.toolTipText);
            // Very long texts also log 200 characters from their middle; the length check keeps
            // that substring in range.
            if(outer.toolTipText.length() > 10000) {
                unnamed.Logging.info("middle of tooltip: ..." + outer.toolTipText.substring(outer.toolTipText.length()/2-100, outer.toolTipText.length()/2+100)+"...");
            }

            String fontSpecifier = "<head><style type=\"text/css\">body{font-family: "+ outer.toolTipFont.getFamily()+"; "+
                    "color:#000000; "+
                    "font-size: "+ outer.toolTipFont.getSize()+"pt; "+
                    "}</style></head>";
            // A style head is inserted right after the first <html> so the body uses the cached
            // font in black.
            String tooltipText = outer.toolTipText.replaceFirst("<html>", "<html>"+fontSpecifier);

            if(tooltipText.startsWith("<html>")) {
                tooltipText = tooltipText.replace("<br>", "<br>&#10;");  //&#10; means line feed.
            }

            // The panel's preferred size is measured with this text, which pads the first line
            // with two non-breaking spaces. The real text replaces it once the size is fixed,
            // leaving a little extra width on the first line.
            String initialText = tooltipText;
            if(tooltipText.startsWith("<html>")) {
                // The search runs on a lower-cased copy so that an upper-case <BR> is found too;
                // both copies have the same length, so the index is valid for both.
                int breakIndex = tooltipText.toLowerCase().indexOf("<br>");
                if(breakIndex >= 0) {
                    initialText = tooltipText.substring(0, breakIndex)+"&nbsp;&nbsp;"+tooltipText.substring(breakIndex);
                }
            }

            textPane.setText(initialText);
            outer.toolTipPanel = new GPanel(new BorderLayout());
            outer.toolTipPanel.setBackground(SequenceViewerToolTips.toolTipBackground);
            textPane.setBackground(SequenceViewerToolTips.toolTipBackground);

            if(SequenceViewerToolTips.toolTipBackground.equals(textPane.getSelectionColor())) {
                textPane.setSelectionColor(SequenceViewerToolTips.toolTipBackground.darker()); //keep the selection visible against the background
            }

            outer.toolTipPanel.setOpaque(true);

            textPane.setBorder(new EmptyBorder(2,2,2,2));

            // Escape closes the popup while focus is inside it.
            outer.toolTipPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");
            outer.toolTipPanel.getActionMap().put("escapeToClose", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    outer.hideToolTip();
                }
            });

            JScrollPane scroll = new JScrollPane(textPane);

            scroll.getViewport().setBackground(SequenceViewerToolTips.toolTipBackground);

            if(SystemUtilities.isMac()) {
                scroll.setBorder(null);
            }
            outer.toolTipPanel.add(scroll, BorderLayout.CENTER);

            Dimension size = outer.toolTipPanel.getPreferredSize();

            Rectangle r = null;

            // The offsets are 50 by 50, or 0 by 25 for NearMouse. The preferred rectangle is used
            // unless it covers the mouse and the other one does not. For example, with the mouse
            // at (500,300), a 200x100 panel and NearMouse, the above rectangle starts at (500,175)
            // and the below one at (500,325) before being fitted to the screen.
            if(outer.preferredLocation != null) {
                int xOffset = 50;
                int yOffset = 50;
                if(outer.preferredLocation == SequenceViewerToolTips.PreferredLocation.NearMouse) {
                    xOffset = 0;
                    yOffset = 25;
                }

                Rectangle aboveMouse = SequenceViewerToolTips.fitToScreen(new Rectangle(mouse.x + xOffset, mouse.y - yOffset - size.height, size.width, size.height));

                Rectangle belowMouse = SequenceViewerToolTips.fitToScreen(new Rectangle(mouse.x + xOffset, mouse.y + yOffset, size.width, size.height));

                List<Rectangle> preferredLocations;
                if(outer.preferredLocation == SequenceViewerToolTips.PreferredLocation.AboveMouse) {
                    preferredLocations = Arrays.asList(aboveMouse, belowMouse);
                }
                else {
                    preferredLocations = Arrays.asList(belowMouse, aboveMouse);
                }
                if (preferredLocations.get(0).contains(mouse) && !preferredLocations.get(1).contains(mouse)) {
                    r = preferredLocations.get(1);
                } else {
                    r = preferredLocations.get(0);
                }
            }
            else {
                //candidate positions: right of, left of, above and below the view

                List<Rectangle> ts = new ArrayList<Rectangle>();

                // There are four candidates: right of the view, left of it, above it and below it,
                // each offset 10 pixels from the mouse along the other axis. Each point is the
                // candidate's anchor on a view edge and decides which monitor the candidate is
                // clamped to.
                List<Point> points = new ArrayList<Point>();

                Rectangle surroundingRect = scrollPane.getBounds();
                Point locationOnScreen = scrollPane.getLocationOnScreen();
                surroundingRect.translate(locationOnScreen.x, locationOnScreen.y);

                points.add(new Point(surroundingRect.x + surroundingRect.width, mouse.y + 10));
                ts.add(new Rectangle(surroundingRect.x + surroundingRect.width, mouse.y + 10, size.width, size.height));

                points.add(new Point(surroundingRect.x, mouse.y + 10));
                ts.add(new Rectangle(surroundingRect.x - size.width, mouse.y + 10, size.width, size.height));

                points.add(new Point(mouse.x + 10, surroundingRect.y));
                ts.add(new Rectangle(mouse.x + 10, surroundingRect.y - size.height, size.width, size.height));

                points.add(new Point(mouse.x + 10, surroundingRect.y + surroundingRect.height));
                ts.add(new Rectangle(mouse.x + 10, surroundingRect.y + surroundingRect.height, size.width, size.height));

                List<Rectangle> elongated = new ArrayList<Rectangle>();
                // Each candidate is clamped into the monitor that mostly holds a 5x5 square at its
                // anchor, so it may shrink.
                for(int i = 0; i < 4; i++) {
                    Rectangle monitorWithPoint = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(points.get(i), new Dimension(5,5)));
                    elongated.add(GuiUtilities.ensureRectangleIsWithinBounds(ts.get(i), monitorWithPoint));
                }

                final Rectangle viewBounds = surroundingRect;
                final Point mousePoint = mouse;

                //order tooltips: least overlap with the view first, then nearest to the mouse
                GeneralUtilities.sort(elongated, new Comparator<Rectangle>() {
                    public int compareRectangles(Rectangle r1, Rectangle r2) {
                        int compare = r1.intersection(viewBounds).width * r1.intersection(viewBounds).height - r2.intersection(viewBounds).width * r2.intersection(viewBounds).height;
                        if(compare != 0) {
                            return compare;
                        }
                        return SequenceViewerToolTips.distanceFrom(r1, mousePoint) - SequenceViewerToolTips.distanceFrom(r2, mousePoint);
                    }

                    public int compare(Rectangle o1, Rectangle o2) {
                        return compareRectangles(o1, o2);
                    }
                });

                r = elongated.get(0);
            }

            // On Mac, an unclamped popup shows its whole content, so both scroll bars are switched
            // off.
            if(SystemUtilities.isMac() && r.getSize().equals(outer.toolTipPanel.getPreferredSize())) {
                //the content fits, so no scroll bars are shown
                scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            }
            // The panel is forced to the chosen rectangle's size so that a clamped popup scrolls
            // instead of spilling off screen.
            outer.toolTipPanel.setPreferredSize(r.getSize());
            outer.toolTipPanel.setFocusable(true);
            textPane.setText(tooltipText);
            outer.popup = factory.getPopup(outer.viewer.getViewerComponent(), outer.toolTipPanel, r.x, r.y);

            // A heavyweight popup lives in its own window. Reflection reads Popup's private
            // getComponent to reach that window, which is made focusable and given the focus
            // listener once the task runner is ready. Any reflection failure is rethrown
            // unchecked.
            if(outer.popup.getClass().getName().contains("HeavyWeight")) { //this allows the whole window to receive focus
                try {
                    Method getComponent = Popup.class.getDeclaredMethod("getComponent");
                    getComponent.setAccessible(true);
                    final Window popupWindow = (Window) getComponent.invoke(outer.popup);
                    outer.popupWindow = popupWindow;

                    outer.viewer.taskRunner.runWhenReady(new Runnable() {
                        public void run() {
                            popupWindow.setFocusableWindowState(true);
                            popupWindow.addWindowFocusListener(outer.windowFocusListener);

                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // This records what the popup shows, which the mouse-over check at the top compares
            // against.
            outer.displayedText = outer.toolTipText;

            outer.popup.show();
        }
    }
}
