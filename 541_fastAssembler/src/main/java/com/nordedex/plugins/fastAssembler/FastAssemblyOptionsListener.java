/*
 * Forwards change notices from a watched value to its FastAssemblyOptions: unless notifications
 * are suppressed, it fires the options-changed event at once and, outside test runs, queues a
 * display refresh on the Swing event thread.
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

        public void objectChanged() {
            if (!options.notificationsSuppressed) {
                options.fireOptionsChanged(true);
                if (!TestGeneious.isRunningTest()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            options.refreshDisplay();
                        }
                    });
                }
            }
        }
    }
