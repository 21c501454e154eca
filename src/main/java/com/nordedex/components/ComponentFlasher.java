/*
 * Briefly highlights a component and then fades it back to its own look, scrolling it into view
 * first. A synchronized static set stops a second flash of a component that is already flashing.
 * When the fade ends, the timer's listener removes the component from the set and restores its
 * opacity and background.
 */
package com.nordedex.components;

import com.nordedex.utilities.NamedTimer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class ComponentFlasher {
    private ComponentFlasher() {
    }

    /**
     * Accessed under its own lock, both in flash and in the timer listener.
     */
    private static final Set<JComponent> flashingComponents = new HashSet<JComponent>();

    public static void flash(final JComponent component) {
        synchronized (flashingComponents) {
            if (flashingComponents.contains(component)) {
                return;
            }
            flashingComponents.add(component);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                component.scrollRectToVisible(component.getBounds());
            }
        });
        // Holds the timer so that its own listener can stop it.
        final AtomicReference<Timer> ref = new AtomicReference<Timer>();
        final Color originalBackground = component.getBackground();
        final boolean wasOpaque = component.isOpaque();
        // Forced opaque so the background colour shows; the old opacity is restored at the end.
        component.setOpaque(true);
        final JComponent comp = component;
        Timer t = new NamedTimer("ComponentFlasherTimer", 50, new ActionListener() {
            // The fade starts 150 ms after the timer is created and lasts 1000 ms; earlier ticks
            // change nothing.
            long startTime = System.currentTimeMillis() + 150L;


            public void actionPerformed(ActionEvent e) {
                long now = System.currentTimeMillis();
                if (now >= startTime + 1000.0) {
                    ref.get().stop();
                    ref.set(null);
                    synchronized (flashingComponents) {
                        flashingComponents.remove(comp);
                    }
                    comp.setOpaque(wasOpaque);
                    comp.setBackground(originalBackground);
                } else if (now > startTime) {
                    // A linear fade from (180, 180, 240) to the look-and-feel "control" colour. At
                    // 500 ms in, with a control red of 238, red is 180 + 0.5 × 58 = 209.
                    double fraction = ((double)(now - startTime)) / 1000.0;
                    Color hightlightColour = UIManager.getColor("control");
                    int r = 180;
                    int g = 180;
                    int b = 240;
                    comp.setBackground(new Color((int)(r + fraction * (hightlightColour.getRed() - r)), (int)(g + fraction * (hightlightColour.getGreen() - g)), (int)(b + fraction * (hightlightColour.getBlue() - b))));
                }
            }
        });
        t.start();
        ref.set(t);
    }

}
