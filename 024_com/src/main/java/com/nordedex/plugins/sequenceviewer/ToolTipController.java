/*
 * Shows HTML tooltips for the sequence viewer in a Swing Popup after a delay, and removes them
 * when the pointer moves away, focus leaves or the text is cleared. setTooltip records the
 * requested text and schedules showRunnable on the viewer's scheduler; showRunnable builds a
 * styled text pane, picks screen bounds and creates the popup. A global AWT mouse listener and
 * window focus listeners call dismiss or hideTooltip to take it down again. currentText holds the
 * requested text and lastText the text actually on screen. The constructor registers the global
 * mouse listener, which only uninstall removes.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.HyperlinkHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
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
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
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

import unnamed.DebugLog;

public class ToolTipController
{
    SequenceViewer sequenceViewer;
    /**
     * Text most recently requested through setTooltip; empty means no tooltip is wanted, and a
     * request equal to it is ignored.
     */
    String currentText = "";
    /**
     * Text of the popup currently on screen, set just before show and reset to empty by
     * hideTooltip; showRunnable copies it back into currentText when the mouse stays over the
     * tooltip.
     */
    String lastText = "";

    /**
     * Heavyweight window hosting the popup, found by reflection in showRunnable; focus in it
     * counts as focus in the owner, and losing focus from it hides the tooltip.
     */
    Window tooltipWindow;


    /**
     * Non-null exactly while a tooltip is up; the global mouse listener does nothing while it is
     * null.
     */
    Popup popup;
    static final Color tooltipBackground = (Color) UIManager.get("ToolTip.background");
    /**
     * Rebuilt on every show; the mouse listener measures the pointer against its bounds.
     */
    GPanel tooltipPanel;

    //used to shorten the tooltip delay when a tooltip was hidden within the last 500ms
    private long lastHideTime = 0;
    /**
     * Set when an empty text was requested; lets the mouse listener dismiss early once the pointer
     * moves away from a tooltip still on screen.
     */
    boolean isClearing = false;

    /**
     * Epoch milliseconds before which setTooltip turns any text into empty; set by suppressFor.
     */
    private long suppressUntil = 0;

    /**
     * Registers the global mouse listener at once and, through an ancestor listener, keeps the
     * focus listener attached to whichever top-level window currently holds the viewer component,
     * detaching it from the previous window first.
     */
    public ToolTipController(SequenceViewer sequenceViewer)
    {
        this.sequenceViewer = sequenceViewer;
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        this.sequenceViewer.viewerComponent.addAncestorListener(new AncestorListener()
        {
            private Window window;

            @Override
            public void ancestorAdded(AncestorEvent event)
            {

                Window window = (Window) ToolTipController.this.sequenceViewer.viewerComponent.getTopLevelAncestor();
                if(window != null)
                {
                    if(this.window != null)
                    {
                        this.window.removeWindowFocusListener(focusListener);
                    }
                    this.window = window;
                    this.window.addWindowFocusListener(focusListener);
                }

            }

            @Override
            public void ancestorRemoved(AncestorEvent event)
            {
                if(window != null)
                {
                    window.removeWindowFocusListener(focusListener);
                }
                window = null;
            }

            @Override
            public void ancestorMoved(AncestorEvent event)
            {
            }
        });
    }

    /**
     * Removes only the global AWT mouse listener; focus listeners already attached to windows stay
     * attached.
     */
    public void uninstall()
    {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
    }

    /**
     * Returns how far, in pixels, a point in tooltip coordinates lies beyond the panel's edges
     * along the worse axis, or 0 inside. For a 100x40 panel, point (130, 10) gives max(-130, 30,
     * -10, -30, 0) = 30.
     */
    private int distanceOutside(Point p)
    {
        return Math.max(Math.max(Math.max(-p.x, p.x - tooltipPanel.getWidth()), Math.max(-p.y, p.y-tooltipPanel.getHeight())), 0);
    }

    /**
     * Sees every mouse and mouse-motion event in the application, so it returns at once unless a
     * tooltip is up and both the sequence panel and the tooltip panel are showing.
     */
    private AWTEventListener mouseListener = new AWTEventListener()
    {
        @Override
        public void eventDispatched(AWTEvent event)
        {
            if(popup == null)
            {
                return;
            }
            if(sequenceViewer.sequencePanel == null)
            {
                return;
            }
            if(!sequenceViewer.sequencePanel.isShowing())
            {
                return;
            }
            if(!tooltipPanel.isShowing())
            {
                return;
            }
            Point p = PointerUtilities.mousePositionIn(sequenceViewer.sequencePanel);
            Point tp = PointerUtilities.mousePositionIn(tooltipPanel);


            // While clearing, the popup goes once the pointer is more than 20 px outside it and
            // moving further away; a pointer moving toward the tooltip keeps it up.
            int distOutside = distanceOutside(tp);
            if(isClearing && lastPoint != null && distOutside > distanceOutside(lastPoint) && distOutside > 20)
            {
                //the tooltip is being cleared and the mouse is moving further away from it
                dismiss();
                return;
            }
            // Stored only after the clearing check, so the next event compares against this
            // position.
            lastPoint = tp;
            // Otherwise dismisses when the pointer is outside the sequence panel and more than 20
            // px from the tooltip, or when focus is in neither the viewer's window nor the tooltip
            // window.
            if((!sequenceViewer.sequencePanel.contains(p) && distOutside > 20) || !isFocusInOwner())
            {
                dismiss();
            }


        }
    };

    /**
     * Moves a rectangle onto the monitor under the mouse pointer, choosing that monitor by a 5x5
     * box at the pointer.
     */
    static Rectangle clampToScreen(Rectangle rect)
    {
        Point mousePoint = PointerUtilities.mouseLocationOnScreen();
        return GuiUtilities.ensureRectangleIsWithinBounds(rect ,
                GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(mousePoint, new Dimension(5, 5))));
    }

    /**
     * Clamps the point into the rectangle and returns the squared distance from the point to that
     * nearest point, 0 when inside. For r = (0,0,10,10) and p = (13,14): nearest (10,10), dx = 3,
     * dy = 4, result 25.
     */
    static int squaredDistance(Rectangle r, Point p)
    {
        int x = p.x;
        if(x > r.getMaxX())
        {
            x = (int) r.getMaxX();
        }
        if(x < r.x)
        {
            x = r.x;
        }
        int y = p.y;
        if(y > r.getMaxY())
        {
            y = (int) r.getMaxY();
        }
        if(y < r.y)
        {
            y = r.y;
        }
        int dx = p.x - x;
        int dy = p.y - y;
        return dx*dx + dy*dy;
    }
    /**
     * Placement hint for setTooltip; any non-null value places the tooltip relative to the mouse,
     * while null places it beside the scroll pane.
     */
    public enum PreferredLocation
    {
        AboveMouse,
        BelowMouse,
        NearMouse;
    }

    PreferredLocation preferredLocation;

    /**
     * Turns the request into empty when focus is elsewhere, the panel is hidden, text is null or
     * suppression is active. Empty text cancels the pending show; other text schedules
     * showRunnable after the initial delay, or after the subsequent delay when a tooltip was
     * hidden within the last 500 ms. With defaults, a hide 300 ms ago gives 500 ms and one 900 ms
     * ago gives 1000 ms.
     */
    public void setTooltip(String text, PreferredLocation loc)
    {
        if(!isFocusInOwner() || !sequenceViewer.sequencePanel.isShowing())
        {
            text = "";
        }
        if(text == null)
        {
            text = "";
        }

        if(System.currentTimeMillis() < suppressUntil)
        {
            text = "";
        }

        if(currentText.equals(text))
        {
            return;
        }

        currentText = text;
        preferredLocation = loc;


        // A popup still on screen counts as just hidden, so the next show uses the shorter delay.
        if(popup != null)
        {
            lastHideTime = System.currentTimeMillis();
        }

        if(currentText.equals(""))
        {
            isClearing = true;
            sequenceViewer.scheduler.cancel(showRunnable);
        }
        else
        {
            isClearing = false;
            int initialTooltipDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.initialTooltipDelay", 1000);
            int subsequentTooltipDelay = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.subsequentTooltipDelay", 500);
            int delay;
            if(System.currentTimeMillis() - lastHideTime > 500)
            {
                delay = initialTooltipDelay;
            }
            else
            {
                delay = subsequentTooltipDelay;
            }
            sequenceViewer.scheduler.schedule(showRunnable, delay, true);
        }
    }

    /**
     * Hides and forgets the popup and its window and detaches the focus listener; does nothing
     * when no popup is up. currentText and any scheduled show are left as they are; dismiss clears
     * those too.
     */
    final void hideTooltip()
    {
        if(popup != null)
        {
            popup.hide();
            popup = null;

            if(tooltipWindow != null)
            {
                tooltipWindow.removeWindowFocusListener(focusListener);
            }

            tooltipWindow = null;

            lastHideTime = System.currentTimeMillis();
            lastText = "";
        }
    }

    /**
     * Shared by the viewer's top-level window and the tooltip's heavyweight window; losing focus
     * from either hides the tooltip.
     */
    WindowFocusListener focusListener = new WindowFocusListener()
    {
        @Override
        public void windowGainedFocus(WindowEvent e)
        {
        }

        @Override
        public void windowLostFocus(WindowEvent e)
        {
            hideTooltip();
        }
    };

    /**
     * True when the focused window is the tooltip window, or is the parent of the sequence panel's
     * root pane while the viewer's modal state is inactive; false when the viewer, panel or root
     * pane is null.
     */
    final boolean isFocusInOwner()
    {
        Window f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

        if(tooltipWindow != null && f == tooltipWindow)
        {
            return true;
        }

        if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JRootPane)
        {
        }


        if(sequenceViewer == null)
        {
            return false;
        }
        if(sequenceViewer.sequencePanel == null)
        {
            return false;
        }
        JRootPane rootPane = sequenceViewer.sequencePanel.getRootPane();
        if(rootPane == null)
        {
            return false;
        }
        return rootPane.getParent() == f && !sequenceViewer.modalState.isActive();
    }

    /**
     * Tooltip-relative pointer position from the previous mouse event, used to tell whether the
     * pointer is moving away.
     */
    Point lastPoint;

    /**
     * Runs on the scheduler after the delay chosen in setTooltip and builds a fresh popup for
     * currentText.
     */
    private Runnable showRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            if(popup != null && tooltipPanel.contains(PointerUtilities.mousePositionIn(tooltipPanel)))
            {
                //mouse is still over the current tooltip, so keep showing it
                currentText = lastText;
                return;
            }
            // The old popup is removed before the early returns below, so a hidden scroll pane or
            // disabled tooltips end with no tooltip.
            hideTooltip();

            final JScrollPane scroll = sequenceViewer.sequencePanel.getScroll();
            if(!scroll.isShowing())
            {
                return;
            }

            final Point mousePoint = PointerUtilities.mouseLocationOnScreen();



            if(!sequenceViewer.tooltipOptions.isEnabled())
            {
                return;
            }
            final PopupFactory popupFactory = PopupFactory.getSharedInstance();
            final GTextPane textPane = new GTextPaneWithCloseButton();
            textPane.addHyperlinkListener(new HyperlinkHandler("SequenceViewerToolTips"));
            textPane.setContentType("text/html");
            textPane.setEditable(false);
            // Font is taken from a fresh JLabel once and cached in the static field for all
            // controllers.
            if(defaultFont == null)
            {
                defaultFont = new JLabel().getFont();
            }
            // CSS put into the HTML head so the text pane uses the label font family and size with
            // black text.
            final String grayStyle = "<head><style type=\"text/css\">body{font-family: " + defaultFont.getFamily() + "; " +
                    "color:#000000; "+
                    "font-size: " + defaultFont.getSize() + "pt; " +
                    "}</style></head>";

            // Only the first <html> tag gets the style; text without it is left unstyled.
            String replaced = currentText.replaceFirst("<html>", "<html>" + grayStyle);
            if(replaced.startsWith("<html>"))
            {
                // For HTML text, each <br> gets a newline character entity after it.
                replaced = replaced.replace("<br>", "<br>&#10;");
            }

            // Widened copy used only to measure preferred size: two non-breaking spaces before the
            // first <br> add width to the first line; the pane is set back to replaced before the
            // popup is made.
            String oneLine = replaced;

            if(oneLine.startsWith("<html>"))
            {
                int index = oneLine.toLowerCase().indexOf("<br>");
                if(index >= 0)
                {
                    oneLine = replaced.substring(0, index) + "&nbsp;&nbsp;" + replaced.substring(index);
                }
            }

            DebugLog.log("Setting tooltip of length " + oneLine.length() + " text=" + oneLine);
            textPane.setText(oneLine);
            tooltipPanel = new GPanel(new BorderLayout());
            tooltipPanel.setBackground(tooltipBackground);
            textPane.setBackground(tooltipBackground);

            // Keeps a text selection visible when the selection colour equals the background.
            if(tooltipBackground.equals(textPane.getSelectionColor()))
            {
                textPane.setSelectionColor(tooltipBackground.darker());
            }

            tooltipPanel.setOpaque(true);
            textPane.setBorder(new EmptyBorder(2,2,2,2));

            // Escape dismisses the tooltip while focus is inside the panel.
            tooltipPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeToClose");
            tooltipPanel.getActionMap().put("escapeToClose", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    dismiss();
                }
            });

            JScrollPane textScrollPane = new JScrollPane(textPane);
            textScrollPane.getViewport().setBackground(tooltipBackground);
            if(SystemUtilities.isMac())
            {
                textScrollPane.setBorder(null);
            }

            tooltipPanel.add(textScrollPane, BorderLayout.CENTER);

            Rectangle clipBounds;


            // Preferred size is read while the pane holds the widened text.
            Dimension size = tooltipPanel.getPreferredSize();

            // Mouse-relative placement: one candidate above and one below the pointer, offset 50
            // px right and 50 px vertically, or 0 and 25 px for NearMouse, both clamped to the
            // pointer's monitor. The preferred one wins unless clamping left it covering the
            // pointer while the other does not.
            if(preferredLocation != null)
            {
                int xOffset;
                int yOffset;

                xOffset = 50;
                yOffset = 50;

                if(preferredLocation == PreferredLocation.NearMouse)
                {
                    xOffset = 0;
                    yOffset = 25;
                }
                Rectangle aboveMouse = new Rectangle(mousePoint.x + xOffset, mousePoint.y - yOffset - size.height, size.width, size.height);
                aboveMouse = clampToScreen(aboveMouse);
                Rectangle belowMouse = new Rectangle(mousePoint.x + xOffset, mousePoint.y + yOffset, size.width, size.height);
                belowMouse = clampToScreen(belowMouse);

                List<Rectangle> possibilities ;
                if(preferredLocation == PreferredLocation.AboveMouse)
                {
                    possibilities = Arrays.asList(aboveMouse, belowMouse);
                }
                else
                {
                    possibilities = Arrays.asList(belowMouse, aboveMouse);
                }
                if(possibilities.get(0).contains(mousePoint) && !possibilities.get(1).contains(mousePoint))
                {
                    clipBounds = possibilities.get(1);
                }
                else
                {
                    clipBounds = possibilities.get(0);
                }
            }
            else
            {
                // Without a hint, four candidates sit just outside the scroll pane's right, left,
                // top and bottom edges, 10 px down or right of the pointer; each is clamped to the
                // monitor of its own anchor point on that edge.
                final List<Rectangle> possibilities = new ArrayList<Rectangle>();
                final List<Point> pointPossibilities = new ArrayList<Point>();

                final Rectangle scrollBounds = scroll.getBounds();
                Point p = scroll.getLocationOnScreen();
                scrollBounds.translate(p.x, p.y);

                //right
                pointPossibilities.add(new Point(scrollBounds.x + scrollBounds.width, mousePoint.y + 10));
                possibilities.add(new Rectangle(scrollBounds.x + scrollBounds.width, mousePoint.y + 10, size.width, size.height));

                //left
                pointPossibilities.add(new Point(scrollBounds.x, mousePoint.y + 10));
                possibilities.add(new Rectangle(scrollBounds.x - size.width, mousePoint.y + 10, size.width, size.height));

                //above
                pointPossibilities.add(new Point(mousePoint.x + 10, scrollBounds.y));
                possibilities.add(new Rectangle(mousePoint.x + 10, scrollBounds.y - size.height, size.width, size.height));

                //below
                pointPossibilities.add(new Point(mousePoint.x + 10, scrollBounds.y + scrollBounds.height));
                possibilities.add(new Rectangle(mousePoint.x + 10, scrollBounds.y + scrollBounds.height, size.width, size.height));


                List<Rectangle> orientedPossibilities = new ArrayList<Rectangle>();

                for(int i = 0; i < 4; i++)
                {
                    Rectangle monitorRect = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(pointPossibilities.get(i), new Dimension(5,5)));
                    orientedPossibilities.add(GuiUtilities.ensureRectangleIsWithinBounds(possibilities.get(i), monitorRect));
                }

                // Sorts ascending by width times height of each candidate's intersection with the
                // scroll pane, breaking ties by squared distance to the pointer; the first entry
                // is used.
                GeneralUtilities.sort(orientedPossibilities, new Comparator()
                {
                    public int compareRects(Rectangle r1, Rectangle r2)
                    {
                        int result = r1.intersection(scrollBounds).width * r1.intersection(scrollBounds).height - r2.intersection(scrollBounds).width * r2.intersection(scrollBounds).height;

                        if(result != 0)
                        {
                            return result;
                        }

                        return squaredDistance(r1, mousePoint) - squaredDistance(r2, mousePoint);
                    }

                    @Override
                    public int compare(Object a, Object b)
                    {
                        return compareRects((Rectangle) a, (Rectangle) b);
                    }
                });

                clipBounds = orientedPossibilities.get(0);

            }


            // The panel is set to the chosen bounds' size, which clamping may have made smaller
            // than preferred; the inner scroll pane then scrolls the text.
            tooltipPanel.setPreferredSize(clipBounds.getSize());
            tooltipPanel.setFocusable(true);

            textPane.setText(replaced);
            // Anchored to the viewer's popup owner at the chosen screen position.
            popup = popupFactory.getPopup(sequenceViewer.getPopupOwner() , tooltipPanel, clipBounds.x, clipBounds.y);

            // For a heavyweight popup, the hosting window is read through Popup's declared
            // getComponent method by reflection; any failure is rethrown unchecked.
            final String className = popup.getClass().getName();
            if(className.contains("HeavyWeight"))
            {

                try
                {
                    final Method m = Popup.class.getDeclaredMethod("getComponent");
                    m.setAccessible(true);
                    final Window window = (Window)m.invoke(popup);
                    tooltipWindow = window;

                    // Focusability and the focus listener are set later through the scheduler, so
                    // losing focus from the tooltip window then hides it.
                    sequenceViewer.scheduler.invokeLater(new Runnable(){

                        @Override
                        public void run()
                        {
                            window.setFocusableWindowState(true);
                            window.addWindowFocusListener(focusListener);
                        }
                    });

                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }

            }

            // Recorded before show, so getTooltipText and the keep-open check in this runnable see
            // the displayed text.
            lastText = currentText;
            popup.show();
        }
    };

    /**
     * Shared across instances; null until the first show fills it.
     */
    static Font defaultFont;
    /**
     * Clearing the request cancels a pending show and sets isClearing; hideTooltip then removes
     * any visible popup.
     */
    public void dismiss()
    {
        setTooltip("", PreferredLocation.BelowMouse);
        hideTooltip();
    }

    /**
     * Any request made before the period ends becomes empty; afterwards the normal delays apply.
     */
    public void suppressFor(int milliseconds)
    {
        suppressUntil = System.currentTimeMillis() + milliseconds;
        dismiss();
    }

    /**
     * Prefers the requested text, falls back to the text last shown, and returns null rather than
     * an empty string when both are empty.
     */
    public String getTooltipText()
    {
        if(currentText.length() > 0)
        {
            return currentText;
        }
        if(lastText.length() > 0)
        {
            return lastText;
        }
        return null;
    }


    /**
     * Text pane that paints a small X in its top-right corner, black while hovered and gray
     * otherwise.
     */
    class GTextPaneWithCloseButton extends GTextPane{
        private boolean isMouseOverCloseButton = false;
        /**
         * Side length in pixels of the X; the hit test adds a 2 px margin.
         */
        private int closeButtonSize = 4;

        GTextPaneWithCloseButton() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    // Any primary-button click dismisses the tooltip, as does a click of any
                    // button on the X.
                    if(isOverCloseButton(event) || event.getButton() == MouseEvent.BUTTON1) {
                        dismiss();
                    }
                }
                @Override
                public void mouseEntered(MouseEvent event) {
                    checkMouseOverCloseButton(event);
                }
                @Override
                public void mouseExited(MouseEvent event) {
                    checkMouseOverCloseButton(null);
                }
            });
            addMouseMotionListener(new MouseMotionListener() {
                public void mouseDragged(MouseEvent event) {
                    checkMouseOverCloseButton(null);
                }
                public void mouseMoved(MouseEvent event) {
                    checkMouseOverCloseButton(event);
                }
            });
        }

        /**
         * With size 4, draws two 2 px wide diagonals spanning x from width-7 to width-2 and y from
         * 1 to 5, after normal painting.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(isMouseOverCloseButton ? Color.BLACK : Color.GRAY);
            g.drawLine(getWidth() - 3 - closeButtonSize, 1, getWidth() - 3, 1 + closeButtonSize);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1, getWidth() - 2, 1 + closeButtonSize);
            g.drawLine(getWidth() - 3 - closeButtonSize, 1 + closeButtonSize, getWidth() - 3, 1);
            g.drawLine(getWidth() - 2 - closeButtonSize, 1 + closeButtonSize, getWidth() - 2, 1);
        }

        /**
         * Hit area is x at least width-6 and y at most 6 with size 4; a null event counts as
         * outside.
         */
        private boolean isOverCloseButton(MouseEvent event) {
            return  event != null && event.getX() >= getWidth() - closeButtonSize - 2 && event.getY() <= closeButtonSize + 2;
        }

        /**
         * Repaints only when the hover state changes; passing null clears it.
         */
        private void checkMouseOverCloseButton(MouseEvent event) {
            boolean isOverCloseButton = isOverCloseButton(event);
            if(isOverCloseButton != isMouseOverCloseButton) {
                isMouseOverCloseButton = isOverCloseButton;
                repaint();
            }
        }
    }
}
