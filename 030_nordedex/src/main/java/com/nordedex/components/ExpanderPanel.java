/*
 * A thin vertical strip that draws an arrow image in its vertical middle and flips an expanded
 * flag when the mouse is released over that area, then fires its expansion listeners. Mouse
 * movement keeps track of whether the pointer is inside the button band. It switches the root pane
 * cursor between hand and default, and repaints only when that hover state changes. Painting shows
 * the right arrow while expanded and the left arrow while collapsed, using the rollover image
 * while hovered. setExpanded changes the flag and repaints without firing the listeners.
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

/**
 * Panel which separates a SplitPane and allows collapsing of components.
 * 
 */
public class ExpanderPanel extends JPanel {

    /**
     * These images are static, so they are loaded once and shared by every instance.
     */
    private static Image rightArrow = IconUtils.getImage(ExpanderPanel.class,
            "images/splitArrowRight.png");
    private static Image leftArrow = IconUtils.getImage(ExpanderPanel.class,
            "images/splitArrowLeft.png");
    private static Image leftArrowRollover = IconUtils.getImage(ExpanderPanel.class,
            "images/splitArrowLeft_Roll.png");
    private static Image rightArrowRollover = IconUtils.getImage(ExpanderPanel.class,
            "images/splitArrowRight_Roll.png");
    private boolean expanded;
    private boolean paintRollover = false;

    public ExpanderPanel(boolean expanded) {
        this.expanded = expanded;

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                // Only the Y coordinate is tested, so a release anywhere across the strip's width
                // counts as a click.
                if (isMouseOverButton(evt)) {
                    ExpanderPanel.this.expanded = !ExpanderPanel.this.expanded;
                    // Listeners are fired after the flag has flipped.
                    listeners.fire();
                }
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                // The cursor is reset only if hover was on, so leaving the strip elsewhere does
                // not touch the root pane cursor.
                if (paintRollover) {
                    paintRollover = false;
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                    repaint();
                }
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt) {
                boolean oldRollover = paintRollover;
                paintRollover = isMouseOverButton(evt);
                if (paintRollover) {
                    getRootPane().setCursor(
                            Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                }
                // The cursor is set on every move, but a repaint happens only on a change of hover
                // state.
                if (oldRollover != paintRollover) {
                    repaint();
                }
            }
        });
    }

    /**
     * This is half the height of the clickable band and also the offset from the middle at which
     * the arrow's top edge is drawn.
     */
    private final static int HALF_BUTTON_HEIGHT = 24;
    private boolean isMouseOverButton(MouseEvent evt) {
        // The bounds are inclusive and use integer division, so a height of 101 gives a middle of
        // 50 and a band from 26 to 74.
        return (evt.getY() >= (getHeight() / 2 - HALF_BUTTON_HEIGHT)
                && evt.getY() <= (getHeight() / 2 + HALF_BUTTON_HEIGHT));
    }

    SimpleListenerManager listeners = new SimpleListenerManager();

    public void addExpansionListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public void removeExpansionListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (expanded) {
            g.drawImage(paintRollover ? rightArrowRollover : rightArrow, 0,
                    getHeight() / 2 - HALF_BUTTON_HEIGHT, this);
        } else {
            g.drawImage(paintRollover ? leftArrowRollover : leftArrow, 0,
                    getHeight() / 2 - HALF_BUTTON_HEIGHT, this);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // The width is fixed at 7 pixels, whatever the arrow image's size.
        return new Dimension(7, 100);
    }

    /**
     * Programmatic changes are not reported to the expansion listeners.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        repaint();
    }
}
