/*
 * Jmol selection listener that records whether the latest reported selection is empty; it reports
 * no selection until Jmol first reports a change.
 */
package com.nordedex.plugins.jmol.actions;

import java.util.BitSet;

import org.jmol.api.JmolSelectionListener;

public class SelectionTracker implements JmolSelectionListener {
    private boolean noSelection = true;

    public void selectionChanged(BitSet set) {
        noSelection = set.isEmpty();
    }

    boolean isNoSelection() {
        return noSelection;
    }
}
