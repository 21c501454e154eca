/*
 * Shows HTML tooltips for the sequence viewer in a Swing popup after a delay, and closes them when
 * the pointer moves away, focus leaves, Escape is pressed or the pane is clicked. Callers pass
 * text to setTooltip, which records it in text and schedules showTask on the manager's background
 * runner; showTask builds a text pane, measures it, picks screen bounds and opens the popup,
 * recording what it shows in displayedText. A global AWT mouse listener and a window focus
 * listener call hide, which clears text and closes the popup. Location links in the tooltip select
 * a region in the viewer.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.LinkManager;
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
import java.awt.event.ActionEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class SequenceViewerToolTips {

    SequenceViewerManager manager;

    /**
     * text is the most recently requested tooltip, empty when none is wanted; displayedText is
     * what the open popup shows and is reset to empty by closePopup.
     */
    String text = "";
    String displayedText = "";

    /**
     * Set only for heavyweight popups; isWindowFocused treats focus in this window as focus in the
     * viewer, so clicking into the tooltip does not close it.
     */
    Window tooltipWindow;

    Popup popup;

    static final Color tooltipBackground = (Color)UIManager.get("ToolTip.background");

    /**
     * Rebuilt on every show; the mouse listener measures pointer distance against it.
     */
    GPanel panel;
    private long lastHideTime = 0L;    //the last time the popup was hidden
    /**
     * Set when an empty tip is requested: the popup is not closed at once, but the mouse listener
     * closes it once the pointer moves away from it.
     */
    boolean hideRequested = false;

    /**
     * Until this time in milliseconds setTooltip turns every request into an empty one.
     */
    private long suppressUntil = 0L;

    /**
     * This is used to check if the mouse has moved far enough from the window to trigger a hide of the tooltip.
     */
    Point lastMousePoint;

    /**
     * Taken lazily from a JLabel and written into the tooltip's CSS so the HTML matches the
     * standard label font.
     */
    static Font defaultFont;

    /**
     * Registered with the Toolkit for every mouse and motion event in the application, not only
     * those on the viewer.
     */
    private AWTEventListener eventListener = new AWTEventListener() {
        public void eventDispatched(AWTEvent awtEvent) {
            if(popup == null || manager.panel == null) return;
            if(!manager.panel.isShowing()) return;
            if(!panel.isShowing()) return;
            Point mousePoint = MouseUtilities.getMousePointIn(manager.panel);
            Point tooltipMousePoint = MouseUtilities.getMousePointIn(panel);
            int distance = distanceOutsidePanel(tooltipMousePoint);
            // With a hide pending, the popup closes once the pointer is over 20 pixels outside it
            // and farther out than at the previous event; for example 25 then 30 closes it, while
            // 30 then 25 leaves it open.
            if (hideRequested && lastMousePoint != null && distance > distanceOutsidePanel(lastMousePoint) && distance > 20) {
                hide();
                return;
            }
            lastMousePoint = tooltipMousePoint;

            // Otherwise the popup closes when the pointer is outside the viewer panel and over 20
            // pixels from the tooltip, or when neither window has focus.
            if(!manager.panel.contains(mousePoint) && distance > 20 || !isWindowFocused()) {
                hide();
            }
        }
    };


    /**
     * @param point the point to test
     * @return the distance the point lies outside of this panel, or 0 if it lies inside it
     */
    private int distanceOutsidePanel(Point point) {
        // Takes the largest overshoot past any single edge, not a diagonal distance; for a panel
        // 200 wide and 100 high, the point (230, 120) gives max(30, 20) = 30.
        return Math.max(Math.max(Math.max(-point.x, point.x-panel.getWidth()), Math.max(-point.y, point.y-panel.getHeight())), 0);

    }

    PreferredLocation preferredLocation;

    /**
     * The check is deferred through the background runner so it runs after the focus change,
     * letting focus move into the tooltip's own window without closing it.
     */
    WindowFocusListener focusListener = new WindowFocusListener() {
        public void windowGainedFocus(WindowEvent windowEvent) {}

        public void windowLostFocus(WindowEvent windowEvent) {
            manager.backgroundRunner.invokeLater(new Runnable() {
                public void run() {
                    if(!isWindowFocused()) hide();
                }
            });
        }
    };

    /**
     * The AWT listener stays registered with the Toolkit until dispose is called.
     */
    public SequenceViewerToolTips(SequenceViewerManager manager) {
        this.manager = manager;
        Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // Keeps focusListener attached to whichever top-level window currently holds the canvas,
        // detaching it from the previous one when the canvas moves or is removed.
        manager.canvas.addAncestorListener(new AncestorListener() {
            private Window ancestorWindow;

            public void ancestorAdded(AncestorEvent ancestorEvent) {
                Window window = (Window)SequenceViewerToolTips.this.manager.canvas.getTopLevelAncestor();
                if(window != null) {
                    if(ancestorWindow != null) ancestorWindow.removeWindowFocusListener(focusListener);
                    ancestorWindow = window;
                    ancestorWindow.addWindowFocusListener(focusListener);
                }
            }

            public void ancestorRemoved(AncestorEvent ancestorEvent) {
                if(ancestorWindow != null) ancestorWindow.removeWindowFocusListener(focusListener);
                ancestorWindow = null;
            }

            public void ancestorMoved(AncestorEvent ancestorEvent) {}
        });
    }

    public void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
    }

    /**
     * Picks the monitor from a 5x5 box at the pointer rather than from r, so the rectangle is kept
     * on the screen where the mouse is.
     */
    static Rectangle clampToScreen(Rectangle r) {
        Point p = MouseUtilities.getPointerLocation();

        Rectangle monitorBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(p, new Dimension(5, 5)));

        r = GuiUtilities.ensureRectangleIsWithinBounds(r, monitorBounds);

        return r;
    }


    /**
     * Off-screen content pane used only to measure a panel's preferred size; showTask adds the
     * panel, reads the size and removes it again.
     */
    static final Container sizingContainer = new JFrame().getContentPane();

    /**
     * AboveMouse and BelowMouse place the tip 50 pixels right of and 50 pixels above or below the
     * pointer; NearMouse uses no horizontal offset and 25 pixels vertically.
     */
    public enum PreferredLocation {
        AboveMouse,
        BelowMouse,
        NearMouse;
    }


    /**
     * Handles links of the form name:interval, split at the first colon; a name starting with
     * UNGAPPED_PREFIX means the interval is in ungapped residue positions.
     */
    final LinkManager.LinkListener createLinkListener() {
        return new LinkManager.LinkListener() {
            public void linkClicked(String link) {
                int i = link.indexOf(":");

                if(i < 0) return;

                String sequenceName = link.substring(0, i);
                boolean ungappedChosen = false;

                if(sequenceName.startsWith(SequenceViewerToolTips.UNGAPPED_PREFIX)){
                    ungappedChosen = true;
                    sequenceName = sequenceName.substring(UNGAPPED_PREFIX.length());
                }

                String locationString = link.substring(i+1);


                // An unknown name shows a message instead of changing the selection; contigs get
                // an extra hint about selecting the containing contig by hand.
                final int sequenceIndex = manager.names.indexOfSequence(sequenceName, true);
                if(sequenceIndex < 0) {
                    String message = "Can't find sequence '"+sequenceName+"'";
                
                    if(manager.isContig()) {
                        message += ". You need to manually select the contig that contains that reference sequence and then navigate to correct location.";
                    }

                    Dialogs.showMessageDialog(message);
                    return;
                }

                try {
                    Interval i1 = new Interval(locationString);
                    // Ungapped positions are mapped to alignment columns: the inclusive end is
                    // converted and then incremented to give an exclusive end, and a leftward
                    // interval is reversed again afterwards.
                    if(ungappedChosen && manager.isAlignment()){
                        int min = manager.residues.toAlignmentIndex(sequenceIndex, i1.getMin(), true, null);
                        int max = manager.residues.toAlignmentIndex(sequenceIndex, i1.getMaxInclusive(), true, null);
                        Interval toReturn =  new Interval(min, max+1);
                        if(i1.isDirectedLeft()){
                            toReturn = toReturn.reverse();
                        }
                        i1 = toReturn;
                    }
                    final Interval intervalFinal = i1;
                    // The selection change, zoom and focus request are deferred through
                    // ThreadUtilities.invokeLater; a region the selection manager refuses is
                    // ignored.
                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SelectedRegion sel = new SelectedRegion(new Interval(sequenceIndex), intervalFinal);
                            if(!manager.selectionManager.canSelect(sel)) return;
                            manager.selectionManager.setSelection(new SequenceViewerSelectionState(sel), true, true);
                            manager.zoom.setAllowedZoom(SequenceViewerZoom.AllowedZoom.ANY);
                            manager.requestFocus();
                        }
                    });
                } catch (NumberFormatException e) {
                    return;
                } catch (IllegalArgumentException nfe) {
                    return;
                }
            }
        };
    }

    /**
     * Does nothing when no popup is open; otherwise records lastHideTime, which setTooltip uses to
     * choose the shorter delay for the next tip.
     */
    final void closePopup() {
        if(popup != null) {
            popup.hide();
            popup = null;
            if(tooltipWindow != null) tooltipWindow.removeWindowFocusListener(focusListener);
            tooltipWindow = null;
            lastHideTime = System.currentTimeMillis();
            displayedText = "";
        }
    }

    /**
     * True when the tooltip's own window is focused, or when the viewer's root pane sits directly
     * in the focused window and the manager's actions are not suppressed.
     */
    final boolean isWindowFocused() {
        Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

        if(tooltipWindow != null && focusedWindow == tooltipWindow) {
            return true;
        }
        if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JRootPane) {

        }

        if(manager == null) return false;
        if(manager.panel == null) return false;
        JRootPane rootPane = manager.panel.getRootPane();

        if(rootPane == null) return false;

        return rootPane.getParent() == focusedWindow && !manager.actions.isSuppressed();
    }

    /**
     * Clearing text first cancels any pending show, so a scheduled showTask cannot reopen the tip
     * after it closes.
     */
    public void hide() {
        setTooltip("", PreferredLocation.BelowMouse);
        closePopup();
    }

    public void suppressFor(int millis) {
        suppressUntil = System.currentTimeMillis()+millis;
        hide();
    }

    /**
     * Prefers the requested text, falls back to what is on screen, and returns null when both are
     * empty.
     */
    public String getTooltipText() {
        if(text.length() > 0) return text;
        if(displayedText.length() > 0) return displayedText;
        return null;
    }

    /**
     * The request becomes empty when the viewer is unfocused or not showing, when it is null, or
     * while suppressed.
     */
    public void setTooltip(String newTipText, PreferredLocation preferredLocation) {
        if (!isWindowFocused() || !manager.panel.isShowing()) {
            newTipText = "";
        }
        if (newTipText == null) {
            newTipText = "";
        }
        if (System.currentTimeMillis() < suppressUntil) newTipText = "";

        // Repeating the current text returns here, so repeated calls during mouse movement do not
        // reschedule the show.
        if (this.text.equals(newTipText)) {
            return;
        }

        this.text = newTipText;
        this.preferredLocation = preferredLocation;

        // Switching to a new tip while one is open counts as a recent hide, so the next popup uses
        // the shorter delay.
        if (popup != null) {
            lastHideTime = System.currentTimeMillis();
        }

        // An empty tip only marks a hide as pending and cancels any scheduled show; the open popup
        // is left to the mouse listener.
        if (this.text.equals("")) {
            hideRequested = true;
            manager.backgroundRunner.cancel(showTask);
            return;
        }

        hideRequested = false;

        int initialTime = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.initialTooltipDelay", 1000);
        int nextTime = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.subsequentTooltipDelay", 500);

        // If the last hide was 300 ms ago the subsequent delay applies (fallback 500 ms); after
        // more than 500 ms the initial delay applies (fallback 1000 ms).
        int delay = System.currentTimeMillis()-lastHideTime > 500L ? initialTime : nextTime;

        manager.backgroundRunner.scheduleAfter(showTask, delay, true);
    }

    /**
     * Clamps p into r to find the nearest point and returns the squared distance to it; for r at
     * (0,0) sized 10x10 and p at (13,14) the nearest point is (10,10), giving 9+16 = 25, and any
     * point inside gives 0.
     */
    static int squaredDistanceTo(Rectangle r, Point p) {
        int x = p.x;

        if(x > r.getMaxX()) x = (int)r.getMaxX();
        if(x < r.x) x = r.x;

        int y = p.y;

        if(y > r.getMaxY()) y = (int)r.getMaxY();
        if(y < r.y) y = r.y;

        int diffX = p.x-x;
        int diffY = p.y-y;

        return (diffX*diffX) + (diffY*diffY);
    }

    /**
     * Text pane that paints a small cross in its top-right corner, drawn black while the pointer
     * is over it and grey otherwise.
     */
    class GTextPaneWithCloseButton extends GTextPane {
        private boolean isMouseOverCloseButton = false;
        private int closeButtonSize = 4;

        GTextPaneWithCloseButton() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicking on the cross, or any primary-button click in the pane, hides the
                    // tooltip.
                    if (isOverCloseButton(e) || e.getButton() == MouseEvent.BUTTON1
                    )
                        SequenceViewerToolTips.this.hide();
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
            // Two diagonals, each two pixels wide, span a closeButtonSize square starting one
            // pixel below the top and two or three pixels in from the right edge.
            g.drawLine(getWidth() - 3 - closeButtonSize, 1, getWidth() - 3, 1 + closeButtonSize);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1, getWidth() - 2, 1 + closeButtonSize);
            g.drawLine(getWidth() - 3 - closeButtonSize, 1 + closeButtonSize, getWidth() - 3, 1);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1 + closeButtonSize, getWidth() - 2, 1);
        }

        private boolean isOverCloseButton(MouseEvent e) {
            // The hit area is a little larger than the drawn cross: the rightmost
            // closeButtonSize+2 pixels of the top closeButtonSize+2 rows.
            return e != null && e.getX() >= getWidth() - closeButtonSize - 2 && e.getY() <= closeButtonSize + 2;
        }

        private void checkMouseOverCloseButton(MouseEvent e) {
            boolean current = isOverCloseButton(e);
            // Repaints only when the hover state changes, not on every mouse move.
            if (current != isMouseOverCloseButton) {
                isMouseOverCloseButton = current;
                repaint();
            }
        }
    }

    /**
     * Runs on the manager's background runner after the delay chosen in setTooltip.
     */
    private Runnable showTask = new Runnable() {
        public void run() {
            // If the pointer is inside the open popup, that popup is kept and text is set back to
            // what it shows, so the next setTooltip compares against the visible tip.
            if(popup != null) {
                if(panel.contains(MouseUtilities.getMousePointIn(panel))) {
                    text = displayedText;
                    return;
                }
            }
            
            closePopup();

            JScrollPane scroller = manager.panel.getScroll();
            if(!scroller.isShowing()) return;

            Point p = MouseUtilities.getPointerLocation();

            // No popup is built while the scroll handler reports it is not ready.
            if(!manager.scrollHandler.isReady()) return;


            PopupFactory factory = PopupFactory.getSharedInstance();

            GTextPane textPane = new GTextPaneWithCloseButton() {
                @Override
                public void copy() {
                    String selected = getSelectedText();
                    if(selected != null) {
                        if(selected.startsWith("\n")) {
                            selected = selected.substring(1);
                        }
                        selected = selected.replace(" \n", "\n");
                        if(selected.endsWith(" ")) {
                            selected = selected.substring(0, selected.length()-1);
                        }
                        Utils.copyToClipboard(selected);
                    }
                }
            };
            LinkManager lm = new LinkManager("SequenceViewerToolTips");
            // Links under LOCATION_LINK_KEY are routed to the location listener that selects
            // regions.
            lm.addLinkListener(LOCATION_LINK_KEY, createLinkListener());
            textPane.addHyperlinkListener(lm);

            textPane.setContentType("text/html");

            textPane.setEditable(false);

            if(defaultFont == null) {
                defaultFont = new JLabel().getFont();
            }

            DebugLog.debug("Setting tooltip of length "+text.length()+" text="+text);

            // Only text over 10000 characters reaches this, so the 200-character window around the
            // middle stays within bounds.
            if(text.length() > 10000) {
                DebugLog.debug("middle of tooltip: ..."+text.substring(text.length() / 2 - 100, text.length()/2+100)+"...");
            }

            // The CSS is inserted right after the first <html> tag, so text without that tag gets
            // no styling.
            String style = "<head><style type=\"text/css\">body{font-family: "+defaultFont.getFamily()+"; color:#000000; font-size: "+defaultFont.getSize()+"pt; }</style></head>";
            
            String textWithLinebreaks = text.replaceFirst("<html>", "<html>"+style);

            if(textWithLinebreaks.startsWith("<html>")) {
                // For HTML text each <br> is followed by a newline character entity.
                textWithLinebreaks = textWithLinebreaks.replace("<br>", "<br>&#10;");
            }

            String textRightPadded = textWithLinebreaks;
            //pad the end of the first line with two spaces
            if(textWithLinebreaks.startsWith("<html>")) {
                // Two non-breaking spaces go before the first <br>; this padded text is used only
                // to measure the preferred size, and the unpadded text is set back once the size
                // is fixed.
                int pos = textWithLinebreaks.toLowerCase().indexOf("<br>");
                if(pos >= 0) {
                    textRightPadded = textWithLinebreaks.substring(0, pos)+"&nbsp;&nbsp;"+textWithLinebreaks.substring(pos);
                }
            }

            textPane.setText(textRightPadded);

            panel = new GPanel(new BorderLayout());

            panel.setBackground(tooltipBackground);
            textPane.setBackground(tooltipBackground);
            // If the look and feel's selection colour equals the tooltip background, a darker
            // shade is used so selected text stays visible.
            if (tooltipBackground.equals(textPane.getSelectionColor())) {
                textPane.setSelectionColor(tooltipBackground.darker());
            }
            panel.setOpaque(true);

            textPane.setBorder(new EmptyBorder(2, 2, 2, 2));

            // Escape pressed while focus is anywhere inside the panel hides the tooltip.
            panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");

            panel.getActionMap().put("escapeToClose", new AbstractAction() {
                public void actionPerformed(ActionEvent actionEvent) {
                    hide();
                }
            });

            JScrollPane sp = new JScrollPane(textPane);
            sp.getViewport().setBackground(tooltipBackground);

            if (SystemUtilities.isMac()) {
                sp.setBorder(null);
            }

            panel.add(sp, BorderLayout.CENTER);

            sizingContainer.add(panel);

            Dimension dim = panel.getPreferredSize();

            sizingContainer.remove(panel);
            Rectangle bounds;

            // With a preferred location, the above and below boxes are each clamped to the
            // pointer's monitor; the preferred one is used unless clamping moved it over the
            // pointer while the other box does not cover it, as when a below box near the bottom
            // of the screen is pushed up onto the mouse.
            if(preferredLocation != null) {
                int xOffset = 50;
                int yOffset = 50;

                if(preferredLocation == PreferredLocation.NearMouse) {
                    xOffset = 0;
                    yOffset = 25;
                }

                Rectangle aboveBounds = new Rectangle(p.x+xOffset, p.y-yOffset-dim.height, dim.width, dim.height);
                Rectangle belowBounds = new Rectangle(p.x+xOffset, p.y+yOffset, dim.width, dim.height);

                aboveBounds = clampToScreen(aboveBounds);
                belowBounds = clampToScreen(belowBounds);

                List<Rectangle> options = new ArrayList<Rectangle>();

                if(preferredLocation == PreferredLocation.AboveMouse) {
                    options.add(aboveBounds);
                    options.add(belowBounds);
                } else {
                    options.add(belowBounds);
                    options.add(aboveBounds);
                }
                if(options.get(0).contains(p) && !options.get(1).contains(p)) {
                    bounds = options.get(1);
                } else {
                    bounds = options.get(0);
                }
            } else {
                //candidate positions on each side of the scroll pane
                List<Rectangle> boxes = new ArrayList<Rectangle>();

                List<Point> from = new ArrayList<Point>();

                Rectangle scrollRect = scroller.getBounds();
                Point loc = scroller.getLocationOnScreen();

                scrollRect.translate(loc.x, loc.y);

                from.add(new Point(scrollRect.x+scrollRect.width, p.y+10));
                boxes.add(new Rectangle(scrollRect.x + scrollRect.width, p.y + 10, dim.width, dim.height));
                from.add(new Point(scrollRect.x, p.y+10));
                boxes.add(new Rectangle(scrollRect.x-dim.width, p.y + 10, dim.width, dim.height));
                from.add(new Point(p.x+10, scrollRect.y));
                boxes.add(new Rectangle(p.x + 10, scrollRect.y - dim.height, dim.width, dim.height));
                from.add(new Point(p.x+10, scrollRect.y + scrollRect.height));
                boxes.add(new Rectangle(p.x + 10, scrollRect.y + scrollRect.height, dim.width, dim.height));

                List<Rectangle> monitor_options = new ArrayList<Rectangle>();

                for(int i=0; i<4; i++) {
                    Point p2 = from.get(i);
                    Rectangle monitor = new Rectangle(p2, new Dimension(5,5));
                    monitor = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(monitor);
                    Rectangle box = boxes.get(i);
                    box = GuiUtilities.ensureRectangleIsWithinBounds(box, monitor);
                    monitor_options.add(box);
                }

                GeneralUtilities.sort(monitor_options, new RectangleAreaComparator(scrollRect, p));

                bounds = monitor_options.get(0);
            }

            Dimension pref = panel.getPreferredSize();
            Dimension real = bounds.getSize();

            // When the chosen bounds hold the whole preferred size both scroll bars are turned
            // off; otherwise the scroll pane keeps its default policies and scrolls within the
            // smaller bounds.
            if (real.width >= pref.width && real.height >= pref.height) {
                //everything fits, so no scroll bars are needed
                sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            }

            // Fixes the panel to the chosen bounds so the popup opens at exactly that size.
            panel.setPreferredSize(real);
            panel.setFocusable(true);

            //set the text again, without the padding, now that the size is fixed
            textPane.setText(textWithLinebreaks);

            popup = factory.getPopup(manager.getViewComponent(), panel, bounds.x, bounds.y);

            // For a heavyweight popup, Popup's private getComponent is read by reflection to reach
            // its window, which is made focusable and given focusListener on the background
            // runner; any reflection failure is rethrown as a RuntimeException.
            if(popup.getClass().getName().contains("HeavyWeight")) {
                try {
                    Method getComponent = Popup.class.getDeclaredMethod("getComponent");
                    getComponent.setAccessible(true);

                    final Window window = (Window) getComponent.invoke(popup);

                    tooltipWindow = window;

                    manager.backgroundRunner.invokeLater(new Runnable() {
                        public void run() {
                            window.setFocusableWindowState(true);
                            window.addWindowFocusListener(focusListener);
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Recorded before show so the mouse-inside check and getTooltipText see the popup's
            // text.
            displayedText = text;

            popup.show();
        }
    };

    public static final String LOCATION_LINK_KEY = "locationInCurrentDocument";
    /**
     * Prefix on a link's sequence name marking its interval as ungapped positions, which the link
     * listener converts to alignment columns.
     */
    public static final String UNGAPPED_PREFIX = "ungapped_";
}
