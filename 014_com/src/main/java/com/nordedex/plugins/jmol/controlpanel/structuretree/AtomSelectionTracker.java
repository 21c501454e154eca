/*
 * Keeps a copy of the viewer's latest atom selection and answers, per model, whether an atom is
 * selected. selectionChanged stores the bit set and notifies the listener only when it differs
 * from the stored one. updateModelOffsets must run after models load, so that isAtomSelected can
 * map a model-relative atom number to a bit index.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.BitSet;
import java.util.LinkedList;

import org.jmol.api.JmolSelectionListener;
import org.jmol.api.JmolViewer;
import org.virion.jam.util.SimpleListener;

public class AtomSelectionTracker implements JmolSelectionListener {

    private BitSet selection;
    /**
     * Cumulative offsets: entry 0 is 0 and entry i is the sum of getAtomCountInModel(1..i). A
     * 1-based model index m reads entry m-1.
     */
    private final LinkedList<Integer> modelOffsets;
    private SimpleListener listener = null;
    /**
     * When false, changes are still stored but the listener is not called.
     */
    private boolean notifying = true;

    public void setNotifying(boolean notifying) {
        this.notifying = notifying;
    }

    public AtomSelectionTracker(){
        modelOffsets = new LinkedList<Integer>();
        modelOffsets.add(0);
    }

    public void setListener(SimpleListener listener) {
        this.listener = listener;
        // Fires once at once so the new listener sees the current state, which means listener must
        // not be null.
        listener.objectChanged();
    }

    public void updateModelOffsets(JmolViewer viewer) {
        modelOffsets.clear();
        modelOffsets.add(0);
        for(int i=1; i < getModelCount(viewer); i++) {
            modelOffsets.add(modelOffsets.getLast()+viewer.getAtomCountInModel(i));
        }
    }

    private int getModelCount(JmolViewer viewer) {
        // Retries up to five times, 100 ms apart, while getModelCount throws NullPointerException.
        // After that, a distribution run assumes one model; other runs call once more and let any
        // exception propagate.
        for(int j = 0; j < 5; j++) {
            try {
                return viewer.getModelCount();
            }
            catch(NullPointerException e) {
                ThreadUtilities.sleep(100);
            }
        }
        if(Program.isRunningFromADistribution()) {
            return 1;
        }
        return viewer.getModelCount();
    }

    public void selectionChanged(BitSet set) {
        // The stored selection starts null and never equals set, so the first call always stores
        // and notifies.
        if(!set.equals(selection)) {
            selection = (BitSet)set.clone();
            if(listener != null && notifying) {
                listener.objectChanged();
            }
        }
    }

    boolean isAtomSelected(int atomIndex, int modelIndex) {
        // atomIndex is 1-based. Example: modelIndex 2, atomIndex 3 and entry 1 = 50 read bit 52.
        return selection != null && selection.get(atomIndex+modelOffsets.get(modelIndex-1)-1);
    }
}
