package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Refreshes the enabled state of the menu actions whenever the watched object reports a change.
 */
class ClipboardChangeListener implements SimpleListener {
        final DocumentTable table;

        ClipboardChangeListener(DocumentTable documenttable) {
            table = documenttable;
        }

        public void objectChanged() {
            // The change may be reported on any thread, but menu actions must be updated on the
            // event thread.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                final ClipboardChangeListener outer;

                public void run() {
                    outer.table.checkMenuActions();
                }

                {
                    outer = ClipboardChangeListener.this;
                }
            });
        }
    }
