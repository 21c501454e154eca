package com.nordedex.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Small helpers for drawing the user's attention to components.
 */
public class ComponentUtils {

    private static final Color FLASH_COLOR = new Color(255, 235, 120);
    private static final int FLASH_COUNT = 6;
    private static final int FLASH_INTERVAL_MILLIS = 150;

    private ComponentUtils() {
    }

    /**
     * Scrolls the enclosing scroll panes so that the whole component is visible (done later, once pending layout has run).
     */
    public static void scrollIntoView(final JComponent component) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                component.scrollRectToVisible(new Rectangle(0, 0, component.getWidth(), component.getHeight()));
            }
        });
    }

    /**
     * Selects all text of the first text component found in the given component (the component itself or a descendant).
     */
    public static void selectAllText(JComponent component) {
        JTextComponent text = findTextComponent(component);
        if (text != null) {
            text.selectAll();
        }
    }

    private static JTextComponent findTextComponent(Component component) {
        if (component instanceof JTextComponent) {
            return (JTextComponent) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JTextComponent found = findTextComponent(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Makes the component blink a few times by alternating its background, then restores its original state.
     */
    public static void flash(final JComponent component) {
        final Color originalBackground = component.getBackground();
        final boolean originalOpaque = component.isOpaque();
        final int[] ticks = {0};
        final Timer timer = new Timer(FLASH_INTERVAL_MILLIS, null);
        timer.addActionListener(e -> {
            ticks[0]++;
            boolean highlighted = ticks[0] % 2 == 1 && ticks[0] < FLASH_COUNT;
            component.setOpaque(highlighted || originalOpaque);
            component.setBackground(highlighted ? FLASH_COLOR : originalBackground);
            component.repaint();
            if (ticks[0] >= FLASH_COUNT) {
                timer.stop();
            }
        });
        timer.start();
    }
}
