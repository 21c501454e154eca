package com.nordedex.utilities;

import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A Swing timer with a name, shown when debugging and logging.
 */
public class NamedTimer extends Timer {

    private final String name;

    public NamedTimer(String name, int delayMillis, ActionListener listener) {
        super(delayMillis, listener);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "NamedTimer(" + name + ")";
    }
}
