/*
 * A narrow strip draws a left or right arrow image, centred vertically, and acts as an
 * expand/collapse toggle. Only the vertical position is hit-tested: a release inside the 48-pixel
 * band around the middle first fires the registered listeners and then flips the expanded flag.
 * Moving the mouse shows the rollover image and a hand cursor while it is in the band, and leaving
 * the panel turns both off. The mouse handlers reach the shared state through the class's static
 * accessors.
 */
package com.nordedex.components;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

import org.virion.jam.util.IconUtils;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ExpanderPanel extends JPanel {
    /**
     * The images are loaded once per class and shared by every instance.
     */
    private static Image arrowRightImage = IconUtils.getImage(ExpanderPanel.class, "images/splitArrowRight.png");
    private static Image arrowLeftImage  = IconUtils.getImage(ExpanderPanel.class, "images/splitArrowLeft.png");
    private static Image arrowLeftRollImage  = IconUtils.getImage(ExpanderPanel.class, "images/splitArrowLeft_Roll.png");
    private static Image arrowRightRollImage  = IconUtils.getImage(ExpanderPanel.class, "images/splitArrowRight_Roll.png");
    /**
     * Chooses the arrow: true draws the right-pointing pair, false the left-pointing pair.
     */
    private boolean expanded;
    private boolean paintRollover = false;
    public SimpleListenerManager listeners = new SimpleListenerManager();

    public ExpanderPanel(boolean expanded) {
        this.expanded = expanded;
        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if(isOverArrow(ExpanderPanel.this, e)) {
                    // Listeners run before the flag flips, so a listener that calls isExpanded
                    // still sees the old state.
                    listeners.fire();
                    ExpanderPanel.setExpanded(ExpanderPanel.this, !isExpanded(ExpanderPanel.this));
                }
            }
            public void mouseExited(MouseEvent e) {
                // The cursor is reset only if rollover was on, so leaving the panel away from the
                // arrow leaves the root pane's cursor alone.
                if(isPaintRollover(ExpanderPanel.this)) {
                    ExpanderPanel.setPaintRollover(ExpanderPanel.this, false);
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                    repaint();
                }
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                // The previous value is kept so that a repaint happens only when rollover actually
                // changes, not on every mouse move.
                boolean oldValue = isPaintRollover(ExpanderPanel.this);
                ExpanderPanel.setPaintRollover(ExpanderPanel.this, isOverArrow(ExpanderPanel.this, e));
                if(isPaintRollover(ExpanderPanel.this)) {
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                else {
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                }
                if (oldValue != isPaintRollover(ExpanderPanel.this)) {
                    repaint();
                }
            }
        });
    }
    /**
     * Only y is tested, so any x counts. For a height of 100, the band is y from 26 to 74
     * inclusive.
     */
    private boolean hitTestArrow(MouseEvent e) {
        return e.getY() >= getHeight()/2 - 24 && e.getY() <= getHeight()/2 + 24;
    }

    public void addExpansionListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (expanded) {
            // The image top uses the same height/2 - 24 offset as the hit test, so the drawing and
            // the clickable band start at the same row.
            g.drawImage(paintRollover ? arrowRightRollImage : arrowRightImage, 0, getHeight() / 2 - 24, this);
        } else {
            g.drawImage(paintRollover ? arrowLeftRollImage : arrowLeftImage, 0, getHeight() / 2 - 24, this);
        }
    }

    public Dimension getPreferredSize() {
        return new Dimension(7, 100);
    }

    public static boolean isOverArrow(ExpanderPanel expanderPanel, MouseEvent e) {
        return expanderPanel.hitTestArrow(e);
    }

    /**
     * The static setters store the value and return it unchanged, without repainting.
     */
    public static boolean setExpanded(ExpanderPanel expanderPanel, boolean expanded) {
        expanderPanel.expanded = expanded;
        return expanded;
    }

    public static boolean isExpanded(ExpanderPanel expanderPanel) {
        return expanderPanel.expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public static boolean isPaintRollover(ExpanderPanel expanderPanel) {
        return expanderPanel.paintRollover;
    }

    public static boolean setPaintRollover(ExpanderPanel expanderPanel, boolean paintRollover) {
        expanderPanel.paintRollover = paintRollover;
        return paintRollover;
    }
}
