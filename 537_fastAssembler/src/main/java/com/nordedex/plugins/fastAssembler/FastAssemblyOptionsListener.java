/*
 * Reacts to changes in FastAssemblyOptions. Unless change events are suppressed, it marks the
 * options changed. When deferred refresh is enabled and no test is running, it also queues a
 * FastAssemblyOptionsRefresh on the Swing event thread.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class FastAssemblyOptionsListener implements SimpleListener {
    final FastAssemblyOptions options;

    FastAssemblyOptionsListener(FastAssemblyOptions options) {
        this.options = options;
    }



    @Override
    public void objectChanged() {
        if (this.options.suppressChangeEvents) {
            return;
        }
        this.options.optionsChanged(true);

        if (this.options.deferredRefreshEnabled && !TestGeneious.isRunningTest()) {
            SwingUtilities.invokeLater(new FastAssemblyOptionsRefresh(this));
        }
    }
}
