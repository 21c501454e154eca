/*
 * Keeps the add action's enabled state in step with the viewer's table: every table model change
 * schedules a call of setEnabled(List) with viewer.b(), deferred through CallSoon rather than run
 * inside the table event.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.publicapi.utilities.CallSoon;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class AddEnzymesEnabler implements TableModelListener {

    final EnzymeTableViewer viewer;
    private Runnable refreshRunnable;

    AddEnzymesEnabler(EnzymeTableViewer viewer) {
        this.viewer = viewer;
        refreshRunnable = new Runnable() {
            public void run() {
                viewer.addEnzymesAction.setEnabled(viewer.b());
            }
        };
    }

    public void tableChanged(TableModelEvent e) {
        // The event is never read, which is why the viewer can call this with null.
        CallSoon.add(refreshRunnable);
    }
}
