/*
 * Records from Jmol selection callbacks whether the current selection is empty; it reports empty
 * until the first callback arrives.
 */
package com.nordedex.plugins.jmol.actions;

import java.util.BitSet;

import org.jmol.api.JmolSelectionListener;

public class SelectionTracker implements JmolSelectionListener {

    private boolean noSelection = true;

    public void selectionChanged(BitSet bitSet) {
        noSelection = bitSet.isEmpty();
    }

    boolean getNoSelection() {
        return noSelection;
    }
}
