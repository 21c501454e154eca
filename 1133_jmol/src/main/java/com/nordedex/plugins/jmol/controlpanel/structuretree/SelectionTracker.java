/*
 * Keeps a copy of the atom selection Jmol reports as a BitSet and tells one SimpleListener when it
 * changes. isAtomSelected answers per-atom queries from the structure tree, using per-model bit
 * offsets.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jmol.api.JmolSelectionListener;
import org.virion.jam.util.SimpleListener;

public class SelectionTracker implements JmolSelectionListener {
    private BitSet selection;
    private Map<Integer, Integer> offsets;
    private SimpleListener listener = null;
    private boolean notifying = true;

    /**
     * Re-enabling replays the stored selection. Clearing it first makes selectionChanged treat the
     * same bits as new, so the listener fires once with the current state.
     */
    public void setNotifying(boolean notifying) {
        this.notifying = notifying;
        //notify listeners
        if(this.notifying) {
            BitSet old = selection;
            this.selection = null;
            if(old != null) {
                selectionChanged(old);
            }
        }
    }

    public SelectionTracker() {
        offsets = new LinkedHashMap<Integer, Integer>();
        offsets.put(1, 0);
    }

    public void setListener(SimpleListener selectTabHighlighter) {
        if(this.listener != null) {
            selection = null;
        }
        this.listener = selectTabHighlighter;
    }

    public void setOffsets(Map<Integer, Integer> offsets) {
        this.offsets = offsets;
    }

    /**
     * A copy is kept so later changes to Jmol's BitSet are not mistaken for the stored state.
     * While selection is null, such as on the first call, any BitSet counts as new.
     */
    public void selectionChanged(BitSet bitSet) {
        boolean newSelection = !bitSet.equals(selection);
        if(newSelection) {
            selection = (BitSet) bitSet.clone();

            if(listener != null && notifying) {
                listener.objectChanged();
            }
        }

    }

    /**
     * Atom indices start at 1 and bits at 0, shifted by the model's offset: atom 3 of a model with
     * offset 100 reads bit 102. With the default map, model 1 has offset 0.
     */
    boolean isAtomSelected(int atomIndex, int model) {
        Integer offset = offsets.get(model);
        return selection != null && (selection.get(atomIndex - 1 + offset));
    }
}
