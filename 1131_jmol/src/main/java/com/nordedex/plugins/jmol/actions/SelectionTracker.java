/*
 * Records whether Jmol's selection is empty, starting as empty until the first selectionChanged
 * callback arrives.
 */
package com.nordedex.plugins.jmol.actions;

import javajs.util.BS;

import org.jmol.api.JmolSelectionListener;

public class SelectionTracker implements JmolSelectionListener {
    private boolean selectionEmpty = true;

    public void selectionChanged(BS bitSet) {
        selectionEmpty = bitSet.isEmpty();
    }

    boolean isSelectionEmpty() {
        return this.selectionEmpty;
    }

}
