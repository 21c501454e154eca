/*
 * Registered by DocumentTablePanel.setDocumentList. On each change to the viewed documents it
 * queues documentCountChanged for the event thread and repaints the checkbox selector, but only
 * once that selector exists.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class DocumentTablePanel$2 implements SimpleListener {
    final DocumentTablePanel panel;

    DocumentTablePanel$2(final DocumentTablePanel panel) {
        this.panel = panel;
    }

    public void objectChanged() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                panel.documentCountChanged();
            }
        });
        if (this.panel.fastTableSelector != null) {
            this.panel.fastTableSelector.repaint();
        }
    }
}
