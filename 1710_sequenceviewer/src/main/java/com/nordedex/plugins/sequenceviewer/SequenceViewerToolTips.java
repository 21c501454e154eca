/*
 * Shows HTML tooltips for the sequence viewer in a Swing popup after a delay. It hides them when
 * the mouse leaves, focus moves away, Escape is pressed or the tooltip is clicked. Callers pass
 * text to show(), which only records it and schedules showTooltipTask on the viewer's scheduler;
 * the task builds a text pane, measures it, picks a screen position and opens the popup.
 * tooltipText holds the requested text and shownText the open popup's text, and a global AWT mouse
 * listener and window focus listeners act on that shared state through hide(). Links in the
 * tooltip are routed by key to handlers that select a location, edit a track or open an alignment.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.HyperlinkDispatcher;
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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class SequenceViewerToolTips {

    /**
     * Tells showTooltipTask where to place the popup relative to the mouse; a null location places
     * it beside the viewer instead.
     */
    public enum PreferredLocation {
        AboveMouse, BelowMouse, NearMouse
    }
    SequenceViewerContext viewer;
    /**
     * Text most recently requested through show(); empty means no tooltip is wanted. It is
     * compared with equals, so it must not be null.
     */
    String tooltipText = "";
    /**
     * Text of the popup currently open, or empty once hideTooltip() has closed it.
     */
    String shownText = "";
    /**
     * Window backing a heavyweight popup, found by reflection in showTooltipTask; null for other
     * popups or when nothing is shown.
     */
    Window tooltipWindow;
    /**
     * Non-null only while a tooltip is open; the listeners return early when it is null.
     */
    Popup popup;
    final static Color tooltipBackground = (Color)UIManager.get("ToolTip.background");
    /**
     * Replaced each time a tooltip is built and assigned before popup, so code that checks popup
     * first can use it.
     */
    GPanel tooltipPanel;
    /**
     * Time the last popup was closed or replaced; show() uses it to pick the shorter delay when
     * tooltips follow each other closely.
     */
    private long lastHideTime = 0;
    /**
     * Set when empty text is requested while a popup may still be open; the mouse listener then
     * closes it once the mouse moves away from it.
     */
    boolean hideScheduled = false;
    /**
     * System time in milliseconds before which show() treats every request as empty text.
     */
    private long suppressUntil = 0;
    /**
     * Previous mouse position in tooltipPanel coordinates, compared with the current one to tell
     * whether the mouse is moving away from the tooltip.
     */
    Point lastMousePoint;

    /**
     * Font of a plain JLabel, looked up once and shared by all instances to style the HTML.
     */
    static Font defaultFont;

    /**
     * Receives every mouse and mouse-motion event in the application once the constructor
     * registers it, and decides whether an open tooltip should close.
     */
    private AWTEventListener mouseListener = new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent event) {              
            // Nothing to do unless a tooltip is open and both the viewer panel and the tooltip are
            // on screen.
            if(popup == null) {
                return;
            }
            if(viewer.sequencePanel == null) {
                return;
            }
            if(!viewer.sequencePanel.isShowing()) {
                return;
            }
            if(!tooltipPanel.isShowing()) {
                return;
            }
            Point mouseLoc = PointerUtils.getMouseLocation(viewer.sequencePanel);
            Point mouseLocInTooltip = PointerUtils.getMouseLocation(tooltipPanel);
            int distanceFromTooltip = distanceOutsidePanel(mouseLocInTooltip);
            // Once a hide is pending, the tooltip closes as soon as the mouse gets farther from it
            // and is more than 20 pixels outside; moving toward it keeps it open so its links can
            // be reached.
            if(hideScheduled && lastMousePoint != null) {
                int moveAwayFromTooltip = distanceFromTooltip-distanceOutsidePanel(lastMousePoint);
                if(moveAwayFromTooltip > 0 && distanceFromTooltip > 20) {
                    hide();
                    return;
                }
            }
            lastMousePoint = mouseLocInTooltip;
            // give some leeway before we close the tooltip when moving towards it.
            if((!viewer.sequencePanel.contains(mouseLoc) && distanceFromTooltip > 20) || !isFocusInViewer()) {
                hide();
            }
            
        }
    };

    /**
     * Returns how many pixels a point in tooltipPanel coordinates lies outside the panel on its
     * worst axis, or 0 inside. For a 100x50 panel, (120, 10) gives max(-120, 20, -10, -40, 0) =
     * 20, and (30, 20) gives 0.
     */
    private int distanceOutsidePanel(Point point) {
        return Math.max(Math.max(Math.max(-point.x, point.x-tooltipPanel.getWidth()), Math.max(-point.y, point.y-tooltipPanel.getHeight())), 0);
    }

    /**
     * Registers the global mouse listener, which stays registered until uninstall(). It also keeps
     * windowFocusListener attached to whichever window currently holds the viewer component.
     */
    public SequenceViewerToolTips(SequenceViewerContext viewer) {
       this.viewer = viewer;
       Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

       viewer.viewerComponent.addAncestorListener(new AncestorListener() {
           
           // The window windowFocusListener is attached to, kept so the listener can be detached
           // when the component is removed or moves to another window.
           private Window ancestorWindow;
           @Override
           public void ancestorRemoved(AncestorEvent event) {
               if(ancestorWindow != null) {
                   ancestorWindow.removeWindowFocusListener(windowFocusListener);
               }
               ancestorWindow = null;
           }

           @Override
           public void ancestorMoved(AncestorEvent event) {
           }

           @Override
           public void ancestorAdded(AncestorEvent event) {
               // getTopLevelAncestor is null while the component is not in a window; the previous
               // registration is then left in place.
               Window newAncestorWindow = (Window)SequenceViewerToolTips.this.viewer.viewerComponent.getTopLevelAncestor();
               if(newAncestorWindow != null) {
                   if(ancestorWindow != null) {
                       ancestorWindow.removeWindowFocusListener(windowFocusListener);
                   }
                   ancestorWindow = newAncestorWindow;
                   ancestorWindow.addWindowFocusListener(windowFocusListener);
               }
           }
       });
    }
    /**
     * Must be called when the viewer is disposed; until then the toolkit keeps calling
     * mouseListener, which refers to this object and to the viewer.
     */
    public void uninstall() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
    }

    /**
     * Ensure that the given screen rectangle is completely contained in a screen (move it left or upwards if appropriate).
     */
    static Rectangle ensureOnScreen(Rectangle rect) {
        // The monitor is picked from a small box at the mouse position, not from the rectangle, so
        // the tooltip stays on the monitor the user is pointing at.
        Point p = PointerUtils.getMouseLocationOnScreen();
        return GuiUtilities.ensureRectangleIsWithinBounds(rect, GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(p, new Dimension(5,5))));
    }

    /**
     * Handles links of the form name:location. The text after the last colon is parsed as an
     * Interval, and everything before it is the sequence name, so names may contain colons. A name
     * that starts with ungappedPrefix holds ungapped positions, which are converted to gapped
     * columns in alignment view.
     */
    final HyperlinkDispatcher.Handler createLocationHandler() {
        return new HyperlinkDispatcher.Handler() {
            public void hyperlinkClicked(String url) {
                int lastIndexOfColon = url.lastIndexOf(":");
                if(lastIndexOfColon < 0) {
                    return;
                }
                String annotationName = url.substring(0, lastIndexOfColon);
                boolean ungapped = false;
                if(annotationName.startsWith(ungappedPrefix)) {
                    ungapped = true;
                    annotationName = annotationName.substring(ungappedPrefix.length());
                }
                String locationString = url.substring(lastIndexOfColon+1);
                // A negative index means no sequence with that name is present, which is reported
                // to the user and stops the handler.
                final int annotationIndex = viewer.sequences.findSequenceIndex(annotationName, true);
                if(annotationIndex < 0) {
                    String message = "Can't find sequence '" + annotationName + "'";
                    if(viewer.isContigView()) {
                        message += ". You need to manually select the contig that contains that reference sequence and then navigate to correct location.";
                    }
                    Dialogs.showMessageDialog(message);
                    return;
                }
                try {
                    Interval interval = new Interval(locationString);
                    if(ungapped && viewer.isAlignmentView()) {
                        // Each end is mapped on its own, and the end is made exclusive again with
                        // max+1. The result is reversed when the original interval ran leftward,
                        // so it keeps its direction.
                        int min = viewer.gapMapper.toGappedPosition(annotationIndex, interval.getMin(), true, null);
                        int max = viewer.gapMapper.toGappedPosition(annotationIndex, interval.getMaxInclusive(), true, null);
                        Interval newInterval = new Interval(min, max+1);
                        if(interval.isDirectedLeft()) {
                            newInterval = newInterval.reverse();
                        }
                        interval = newInterval;
                    }
                    final Interval finalInterval = interval;
                    // Selecting, zooming and scrolling are deferred and done in that order, so the
                    // zoom and the scroll both act on the new selection.
                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SelectedRegion newSelection = new SelectedRegion(new Interval(annotationIndex), finalInterval);
                            if(!viewer.selectionModel.isSelectable(newSelection)) {
                                return;
                            }
                            viewer.selectionModel.setSelectionState(new SequenceViewerSelectionState(newSelection), true, true);
                            viewer.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
                            viewer.scrollToSelection();
                        }
                    });
                } catch (NumberFormatException e) {
                    // do nothing
                    } catch (IllegalArgumentException e) {
                        // do nothing
                    }
            }
        };
    }
    /**
     * Handles links whose text is an AnnotationLocation string and opens the field editor for that
     * track; a link to a track that cannot be found does nothing.
     */
    final HyperlinkDispatcher.Handler createEditTrackHandler() {
        return new HyperlinkDispatcher.Handler() {
            public void hyperlinkClicked(String url) {
                GeneralUtilities.println("link="+url);
                final AnnotationLocation location = AnnotationLocation.fromString(url);
                final SequenceViewerAnnotationTrack track = viewer.annotationTracks.getTrack(location);
                if(track == null) {
                    return;
                }
                ThreadUtilities.invokeNowOrLater(
                        new Runnable() { public void run() {
                            SequenceViewerAnnotationTrackActions.editTrackFields(track.getAnnotationTrack(), viewer);
                        }});
            }
        };
    }

    /**
     * Builds the link that createAlignmentHandler handles: the key, a colon, the location, a plus
     * sign, then the index of the alignment among the annotation's hidden-qualifier alignments.
     */
    public static String createViewAlignmentLink(AnnotationLocation location, int alignmentIndex) {
        return viewAlignmentKey+":"+location.toString()+"+"+alignmentIndex;
    }
    
    /**
     * Expects location+index and splits at the first plus sign, so the location text must not
     * contain one. A missing annotation or an index outside its alignment list does nothing.
     */
    final HyperlinkDispatcher.Handler createAlignmentHandler() {
        return new HyperlinkDispatcher.Handler() {
            public void hyperlinkClicked(String url) {
                int plusSignIndex = url.indexOf("+");
                if(plusSignIndex < 0) {
                    return;
                }
                final AnnotationLocation location = AnnotationLocation.fromString(url.substring(0, plusSignIndex));
                int alignmentIndex = Integer.parseInt(url.substring(plusSignIndex+1));
                SequenceAnnotationWrapper wrapper = viewer.annotationTracks.getAnnotation(location);
                if(wrapper == null) {
                    return;
                }
                List<? extends PluginDocument> alignments = wrapper.getSequenceAnnotation().getAlignmentsFromHiddenQualifiers();
                if(alignmentIndex < 0 || alignmentIndex >= alignments.size()) {
                    return;
                }
                PluginDocument alignment = alignments.get(alignmentIndex);
                // The document is wrapped here, and only opening it in a new window is deferred.
                final AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(alignment);
                ThreadUtilities.invokeLater(new Runnable(){
                    public void run() {
                        DocumentUtilities.openDocumentsInNewWindow(Collections.singletonList(annotatedDocument));
                    }
                });
            }
        };
    }

    /**
     * Return the square of the distance from a point to a rectangle. Returns 0 if the point is within the rectangle.
     */
    static int squaredDistanceToRectangle(Rectangle rect, Point point) {
        // Clamps the point into the rectangle on each axis to get the nearest point, then squares
        // the offset. For rect (0,0,10,10) and point (13,14), the nearest point is (10,10), so the
        // result is 9+16 = 25.
        int closestX = point.x;
        if(closestX > rect.getMaxX()) {
            closestX = (int)rect.getMaxX();
        }
        if(closestX < rect.x) {
            closestX = rect.x;
        }
        int closestY = point.y;
        if(closestY > rect.getMaxY()) {
            closestY = (int)rect.getMaxY();
        }
        if(closestY < rect.y) {
            closestY = rect.y;
        }
        int dx = point.x-closestX;
        int dy = point.y-closestY;
        return dx*dx+dy*dy;
    }

    /**
     * Location passed with the last text that show() accepted; showTooltipTask reads it when it
     * runs.
     */
    PreferredLocation preferredLocation;

    /**
     * Records the text and schedules the popup rather than showing it. The text becomes empty when
     * focus is outside the viewer, the panel is hidden, the text is null or suppressFor is active.
     * Repeating the current text returns at once, so a pending timer is not restarted by every
     * mouse move.
     */
    public void show(String text, PreferredLocation location) {
        if(!isFocusInViewer() || !viewer.sequencePanel.isShowing()) {
            text = "";
        }
        if(text == null) {
            text = "";
        }
        if(System.currentTimeMillis() < suppressUntil) {
            text = "";
        }

        if(tooltipText.equals(text)) {
            return;
        }
        tooltipText = text;
        preferredLocation = location;
        
        // Replacing an open popup counts as a hide, so the next tooltip uses the shorter delay.
        if(popup != null) {
            lastHideTime = System.currentTimeMillis();
        }
        
        // Empty text only cancels a pending show; an open popup stays until the mouse listener
        // sees the mouse leave, or until hide() is called.
        if(tooltipText.equals("")) {
            hideScheduled = true;
            viewer.scheduler.cancel(showTooltipTask);
            return;
        } 
        hideScheduled = false;
        int initialDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.initialTooltipDelay", 1000);
        int subsequentDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.subsequentTooltipDelay", 500);
        // Within 500 ms of the last hide, the subsequent delay applies. With the defaults, a
        // tooltip requested 300 ms after another closed appears after 500 ms; otherwise it appears
        // after 1000 ms.
        int delay = (System.currentTimeMillis()-lastHideTime > 500) ? initialDelay : subsequentDelay;
        viewer.scheduler.schedule(showTooltipTask, delay, true);
    }
    /**
     * Closes the popup and clears the state tied to it, but leaves tooltipText alone; hide()
     * clears that as well.
     */
    final void hideTooltip() {
        if(popup != null) {
            popup.hide();
            popup = null;
            if(tooltipWindow != null) {
                tooltipWindow.removeWindowFocusListener(windowFocusListener);
            }
            tooltipWindow = null;
            lastHideTime = System.currentTimeMillis();
            shownText = "";
        }        
    }

    /**
     * True when the tooltip's own window has focus, or when the window holding the viewer's root
     * pane has focus and the mouse handler is not dragging.
     */
    final boolean isFocusInViewer() {
        Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if(tooltipWindow != null && focused == tooltipWindow) {
            return true;
        }
        if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof javax.swing.JRootPane) {
        }
        if(viewer == null) {
            return false;
        }
        if(viewer.sequencePanel == null) {
            return false;
        }
        JRootPane rootPane = viewer.sequencePanel.getRootPane();
        if(rootPane == null) {
            return false;
        }
        return rootPane.getParent() == focused && !viewer.mouseHandler.isDragging();
    }
    /**
     * Attached to the viewer's window and to any heavyweight tooltip window. The focus check runs
     * later on the scheduler, so focus passing from the viewer into the tooltip window leaves the
     * tooltip open.
     */
    WindowFocusListener windowFocusListener = new WindowFocusListener() {
        public void windowGainedFocus(WindowEvent e) {
        }
        public void windowLostFocus(WindowEvent e) {
            viewer.scheduler.runLater(new Runnable() {
                public void run() {
                    if(!isFocusInViewer()) {
                        hide();
                    }
                }
            });
        }
    };

    /**
     * Clearing tooltipText first cancels any pending show, so a later request with the same text
     * is scheduled again.
     */
    public void hide() {
        show("", PreferredLocation.BelowMouse);
        hideTooltip();
    }

    /**
     * Closes the tooltip and makes show() ignore requests for the given number of milliseconds;
     * zero or less just hides.
     */
    public void suppressFor(int milliseconds) {
        suppressUntil = System.currentTimeMillis()+milliseconds;
        hide();
    }

    /**
     * @return null if the tooltip is not being shown
     */
    public String getTooltipText() {
        // Pending text takes precedence over the text of the popup that is open.
        if(tooltipText.length() > 0) {
            return tooltipText;
        }
        if(shownText.length() > 0) {
            return shownText;
        }
        return null;
    }

    /**
     * Text pane that draws a small X in its top-right corner and closes the tooltip when clicked.
     */
    class GTextPaneWithCloseButton extends GTextPane {
        private boolean isMouseOverCloseButton = false;
        private int closeButtonSize = 4;

        GTextPaneWithCloseButton() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left click anywhere in the pane closes the tooltip, and so does a click
                    // with any button on the X.
                    if(isOverCloseButton(e) || e.getButton() == MouseEvent.BUTTON1) {
                        SequenceViewerToolTips.this.hide();
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    checkMouseOverCloseButton(e);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Passing null clears the hover state, since isOverCloseButton treats null as
                    // outside.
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
            // Two pairs of diagonal lines one pixel apart draw an X two pixels thick and
            // closeButtonSize wide, black while hovered and gray otherwise.
            g.setColor(isMouseOverCloseButton ? Color.BLACK : Color.GRAY);
            g.drawLine(getWidth()-3-closeButtonSize, 1, getWidth()-3, 1+closeButtonSize);
            g.drawLine(getWidth()-2-closeButtonSize, 1, getWidth()-2, 1+closeButtonSize);
            g.drawLine(getWidth()-3-closeButtonSize, 1+closeButtonSize, getWidth()-3, 1);
            g.drawLine(getWidth()-2-closeButtonSize, 1+closeButtonSize, getWidth()-2, 1);
        }

        private boolean isOverCloseButton(MouseEvent e) {
            // The hit area is a little larger than the drawn X; with closeButtonSize 4 it is x >=
            // width-6 and y <= 6.
            return e != null && e.getX() >= getWidth()-closeButtonSize-2 && e.getY() <= closeButtonSize+2;
        }

        private void checkMouseOverCloseButton(MouseEvent e) {
            boolean isOverCloseButton = isOverCloseButton(e);
            // Repaints only when the hover state changes, so moves within the same area cost
            // nothing.
            if(isOverCloseButton != isMouseOverCloseButton) {
                isMouseOverCloseButton = isOverCloseButton;
                repaint();
            }
        }
    }

    /**
     * Runs on the viewer's scheduler after the delay set in show(). It builds a fresh pane and
     * panel for tooltipText, measures them, chooses a screen area and opens the popup, recording
     * shownText.
     */
    private Runnable showTooltipTask = new Runnable() {
        public void run() {
            if(popup != null && tooltipPanel.contains(PointerUtils.getMouseLocation(tooltipPanel))) {
                // The tooltip is currently, shown and the mouse is still over it.  don't change it.
                tooltipText = shownText;
                return;
            }

            // Any earlier popup is closed first; the task then stops without showing anything if
            // the viewer is hidden or tooltips are switched off.
            hideTooltip();

            JScrollPane scroll = viewer.sequencePanel.getScroll();

            if(!scroll.isShowing()) {
                return;
            }

            Point mouseLoc = PointerUtils.getMouseLocationOnScreen();

            if(!viewer.tooltipOptions.isShowingTooltips()) {
                return;
            }

            PopupFactory factory = PopupFactory.getSharedInstance();

            // Copy strips a leading newline, a space before each newline and one trailing space
            // from the selection before putting it on the clipboard.
            GTextPane label = new GTextPaneWithCloseButton() {
                public void copy() {
                    String selection = getSelectedText();
                    if(selection != null) {
                        // remove the leading newline
                        if(selection.startsWith("\n")) {
                            selection = selection.substring(1);
                        }
                        // fix line endings
                        selection = selection.replace(" \n", "\n");
                        if(selection.endsWith(" ")) {
                            selection = selection.substring(0, selection.length()-1);
                        }
                        Utils.copyToClipboard(selection);
                    }
                }
            };
            // handle hyperlinks
            HyperlinkDispatcher handler = new HyperlinkDispatcher("SequenceViewerToolTips");
            // Each link is dispatched by the key in front of it to one of the three handlers.
            handler.addHandler(locationInDocumentKey, createLocationHandler());
            handler.addHandler(editTrackPropertiesKey, createEditTrackHandler());
            handler.addHandler(viewAlignmentKey, createAlignmentHandler());
            label.addHyperlinkListener(handler);
            label.setContentType("text/html");
            label.setEditable(false);

                    // Use the default font to display the tooltip in.
            if(defaultFont == null) {
                defaultFont = (new JLabel()).getFont();
            }

            DebugLog.log("Setting tooltip of length "+tooltipText.length()+" text="+tooltipText);
            // For very long text, 200 characters around the middle are logged as well.
            if(tooltipText.length() > 10000) {
                DebugLog.log("middle of tooltip: ..."+tooltipText.substring(tooltipText.length()/2-100, tooltipText.length()/2+100)+"...");
            }

            // CSS that makes the body use the default label font family and point size, in black;
            // it is inserted only when the text contains an <html> tag.
            String style = "<head><style type=\"text/css\">" +
                    "body{font-family: "+ defaultFont.getFamily() +
                    "; color:#000000;" +
                    " font-size: " + defaultFont.getSize()+"pt; " +
                    "}</style></head>";
                    // add style to the tool tip.
            String madeUpTooltip = tooltipText.replaceFirst("<html>", "<html>"+style);

            // Each <br> in HTML text gets a newline character reference after it; copy() later
            // removes a newline at the start of a selection.
            if(madeUpTooltip.startsWith("<html>")) {
                madeUpTooltip = madeUpTooltip.replace("<br>", "<br>&#10;");
            }
            // realTooltip adds two non-breaking spaces before the first break, widening the first
            // line. It is used only for measuring; madeUpTooltip is set again before showing, so
            // the popup keeps that extra width at the top right, where the X is drawn.
            String realTooltip = madeUpTooltip;
            if(realTooltip.startsWith("<html>")) {
                int indexAfterFirstBR = realTooltip.toLowerCase().indexOf("<br>");
                if(indexAfterFirstBR >= 0) {
                    realTooltip = realTooltip.substring(0, indexAfterFirstBR)+"&nbsp;&nbsp;"+realTooltip.substring(indexAfterFirstBR);
                }
            }
            label.setText(realTooltip);
            tooltipPanel = new GPanel(new BorderLayout());
            tooltipPanel.setBackground(tooltipBackground);
            label.setBackground(tooltipBackground);
            // Keeps the selection visible when the selection color equals the tooltip background.
            if(tooltipBackground.equals(label.getSelectionColor())) {
                label.setSelectionColor(tooltipBackground.darker());
            }
            tooltipPanel.setOpaque(true);
            label.setBorder(new EmptyBorder(2, 2, 2, 2));
            Action escapeAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    hide();
                }
            };
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work while the text pane inside the
            // panel has focus.
            tooltipPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");
            tooltipPanel.getActionMap().put("escapeToClose", escapeAction);

            JScrollPane labelScroller = new JScrollPane(label);
            labelScroller.getViewport().setBackground(tooltipBackground);
            tooltipPanel.add(labelScroller, BorderLayout.CENTER);

            // The panel is added to the shared container only long enough to read its preferred
            // size.
            measuringContainer.add(tooltipPanel);
            Dimension desiredSize = tooltipPanel.getPreferredSize();
            measuringContainer.remove(tooltipPanel);

            Rectangle bestPopupArea;

            // With a preferred location, the popup sits at a fixed offset from the mouse;
            // otherwise it is placed against one of the viewer's edges.
            if(preferredLocation != null) {
                int horizontalOffset = 50;
                int verticalOffset = 50;
                // NearMouse uses no horizontal offset and 25 pixels vertically; the other
                // locations use 50 and 50.
                if(preferredLocation == PreferredLocation.NearMouse) {
                    horizontalOffset = 0;
                    verticalOffset = 25;
                }
                // For mouse (400, 300), a 200x100 panel and BelowMouse, the candidates start at
                // (450, 350) below and (450, 150) above, before each is moved onto the screen.
                Rectangle aboveMouse = ensureOnScreen(new Rectangle(mouseLoc.x+horizontalOffset, mouseLoc.y-verticalOffset-desiredSize.height, desiredSize.width, desiredSize.height));
                Rectangle belowMouse = ensureOnScreen(new Rectangle(mouseLoc.x+horizontalOffset, mouseLoc.y+verticalOffset, desiredSize.width, desiredSize.height));
                List<Rectangle> areas;
                if(preferredLocation == PreferredLocation.AboveMouse) {
                    areas = Arrays.asList(aboveMouse, belowMouse);
                }
                else { // BelowMouse or NearMouse
                    areas = Arrays.asList(belowMouse, aboveMouse);
                }
                // If moving the preferred rectangle onto the screen made it cover the mouse while
                // the other one does not, the other one is used.
                if(areas.get(0).contains(mouseLoc) && !areas.get(1).contains(mouseLoc)) {
                    bestPopupArea = areas.get(1);
                }
                else {
                    bestPopupArea = areas.get(0);
                }
            }
            else {
                // 1) Default to right of viewer
                List<Rectangle> preferredAreas = new ArrayList<Rectangle>();
                // For each candidate, areaPoints holds the point on the viewer's edge used to pick
                // that candidate's monitor.
                List<Point> areaPoints = new ArrayList<Point>();
                Rectangle viewerArea = scroll.getBounds();
                Point locationOnScreen = scroll.getLocationOnScreen();
                viewerArea.translate(locationOnScreen.x, locationOnScreen.y);
                areaPoints.add(new Point(viewerArea.x + viewerArea.width, mouseLoc.y + 10));
                preferredAreas.add(new Rectangle(viewerArea.x + viewerArea.width, mouseLoc.y+10, desiredSize.width, desiredSize.height));
                // 2) Otherwise, to left of viewer
                areaPoints.add(new Point(viewerArea.x, mouseLoc.y + 10));
                preferredAreas.add(new Rectangle(viewerArea.x - desiredSize.width, mouseLoc.y + 10, desiredSize.width, desiredSize.height));
                // 3) Otherwise, above viewer
                areaPoints.add(new Point(mouseLoc.x + 10, viewerArea.y));
                preferredAreas.add(new Rectangle(mouseLoc.x+10, viewerArea.y-desiredSize.height, desiredSize.width, desiredSize.height));
                // 4) Otherwise, below viewer
                areaPoints.add(new Point(mouseLoc.x + 10, viewerArea.y + viewerArea.height));
                preferredAreas.add(new Rectangle(mouseLoc.x+10, viewerArea.y + viewerArea.height, desiredSize.width, desiredSize.height));

                List<Rectangle> possiblePopupAreas = new ArrayList<Rectangle>();
                // Keep each candidate area within the monitor it is mostly on.
                for(int i = 0; i < 4; i++) {
                    Rectangle r = preferredAreas.get(i);
                    Rectangle monitorBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(areaPoints.get(i), new Dimension(5, 5)));
                    Rectangle withinBounds = GuiUtilities.ensureRectangleIsWithinBounds(r, monitorBounds);
                    possiblePopupAreas.add(withinBounds);
                }
                // Sorts the candidates by how much they overlap the viewer, then by squared
                // distance to the mouse; the first one is used.
                GeneralUtilities.sort(possiblePopupAreas, new Comparator<Rectangle>() {
                    public int compare(Rectangle r1, Rectangle r2) {
                        int overlap1 = overlapArea(viewerArea, r1);
                        int overlap2 = overlapArea(viewerArea, r2);
                        if(overlap1 != overlap2) {
                            return overlap1 - overlap2;
                        }
                        // overlaps are equal, so pick the one that is closest
                        return squaredDistanceToRectangle(r1, mouseLoc)-squaredDistanceToRectangle(r2, mouseLoc);
                    }

                    // Scores overlap as a product of two factors. The vertical factor is the
                    // candidate's width when its top edge lies within the viewer's height, 1 when
                    // it straddles the viewer's top edge, and otherwise 0; the horizontal factor
                    // works the same way with the height and the left edge. For an 800x600 viewer
                    // at the origin, a 200x100 candidate at (700, 310) scores 200*100 = 20000, and
                    // the same candidate at (800, 310) scores 0.
                    private int overlapArea(Rectangle viewerArea, Rectangle r2) {
                        int sharedX = 0;
                        if(viewerArea.y <= r2.y && viewerArea.getMaxY() > r2.y) {
                            sharedX = r2.width;
                        }
                        else if(r2.y < viewerArea.y && r2.getMaxY() > viewerArea.y) {
                            sharedX = 1;
                        }
                        int sharedY = 0;
                        if(viewerArea.x <= r2.x && viewerArea.getMaxX() > r2.x) {
                            sharedY = r2.height;
                        }
                        else if(r2.x < viewerArea.x && r2.getMaxX() > viewerArea.x) {
                            sharedY = 1;
                        }
                        return sharedX*sharedY;
                    }
                });

                bestPopupArea = possiblePopupAreas.get(0);
            }

            // The box that we actually want
            Dimension preferredSize = tooltipPanel.getPreferredSize();

            // The box that we get
            Dimension actualSize = bestPopupArea.getSize();

            // Allow scrolling if the minimum automatic size is bigger than the actual size
            if(actualSize.width < preferredSize.width || actualSize.height < preferredSize.height) {
                // scrolling needed, keep the default scroll bar policies
            }
            else {
                // The chosen area is at least the preferred size, so scroll bars are turned off;
                // when it is smaller, the scroll pane's default policies stay.
                labelScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                labelScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            }

            // The panel takes the size of the chosen area, so the scroll pane handles any text
            // that does not fit.
            tooltipPanel.setPreferredSize(actualSize);
            tooltipPanel.setFocusable(true);
            label.setText(madeUpTooltip);
            // The popup is created at the chosen screen position, owned by the viewer's popup
            // owner.
            popup = factory.getPopup(viewer.getPopupOwner(), tooltipPanel, bestPopupArea.x, bestPopupArea.y);
            if(popup.getClass().getName().contains("HeavyWeight")) {
                // if this is a heavy weight popup, we can close it by un-focusing the main window.
                try {
                    // Popup's getComponent is not public, so it is reached by reflection.
                    // Focusability and the focus listener are set later on the scheduler, and any
                    // reflection failure is rethrown unchecked.
                    Method getComponentMethod = Popup.class.getDeclaredMethod("getComponent");
                    getComponentMethod.setAccessible(true);
                    final Window w = (Window)getComponentMethod.invoke(popup);
                    tooltipWindow = w;
                    viewer.scheduler.runLater(new Runnable() {
                        public void run() {
                            w.setFocusableWindowState(true);
                            w.addWindowFocusListener(windowFocusListener);
                        }
                    });
                }
                catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            // Set before the popup is shown, so getTooltipText and the mouse-over check see the
            // new text.
            shownText = tooltipText;
            popup.show();
        }
    };

    /**
     * Link keys registered with the hyperlink dispatcher for every tooltip; the alignment key is
     * private, and its links are built by createViewAlignmentLink.
     */
    public static final String editTrackPropertiesKey = "editTrackProperties";
    public static final String locationInDocumentKey = "locationInCurrentDocument";
    private static final String viewAlignmentKey = "viewAlignmentFromAnnotation";
    /**
     * Prefix on a sequence name in a location link, marking the location as ungapped.
     */
    public static final String ungappedPrefix = "ungapped_";

    /**
     * Content pane of a frame created here only for measuring tooltip panels.
     */
    static final Container measuringContainer = (new JFrame()).getContentPane();    
}
