package com.nordedex.utilities;

import javax.swing.RepaintManager;

/**
 * Switches Swing double buffering off while components are painted for printing (printing through the
 * buffer gives coarse output) and back on afterwards. Calls may nest.
 */
public class PrintingState {

    private static int depth = 0;

    private PrintingState() {
    }

    public static synchronized void begin() {
        if (depth++ == 0) {
            RepaintManager.currentManager(null).setDoubleBufferingEnabled(false);
        }
    }

    public static synchronized void end() {
        if (depth > 0 && --depth == 0) {
            RepaintManager.currentManager(null).setDoubleBufferingEnabled(true);
        }
    }
}
