// Stand-in for org.virion.jam.util.PrintUtilities (JAM Swing toolkit; not served by any registry).
package org.virion.jam.util;

import java.awt.Component;

import javax.swing.RepaintManager;

/**
 * Switches Swing's double buffering off while a component is painted onto a printer's graphics,
 * and back on afterwards.
 */
public class PrintUtilities {
    private PrintUtilities() {
    }

    public static void disableDoubleBuffering(Component component) {
        RepaintManager.currentManager(component).setDoubleBufferingEnabled(false);
    }

    public static void enableDoubleBuffering(Component component) {
        RepaintManager.currentManager(component).setDoubleBufferingEnabled(true);
    }
}
