package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Keeps the options display in step with option changes.
 */
class FastAssemblyOptionsChangeListener implements SimpleListener {
    final FastAssemblyOptions options;

    FastAssemblyOptionsChangeListener(FastAssemblyOptions options) {
        this.options = options;
    }

    /**
     * Marks the options dirty and, outside of tests, schedules a display update,
     * unless updates are currently suppressed.
     */
    public void objectChanged() {
        // While updates are suppressed, changes neither mark the options dirty nor refresh the
        // display.
        if(options.suppressUpdates) {
            return;
        }
        options.setDirty(true);
        if(!TestGeneious.isRunningTest()) {
            // The display refresh is put on the Swing event thread, since this listener may run on
            // any thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    options.updateDisplay();
                }
            });
        }
    }
}
