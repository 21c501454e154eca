/*
 * Runnable that enables the save action held in the shared reference, running that step on the
 * Swing event thread through invokeNowOrLater. createViewer passes it to RootPanel as the command
 * callback.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.actions.SaveAction;

import java.util.concurrent.atomic.AtomicReference;

class JmolViewerFactory$1 implements Runnable {
    final AtomicReference<SaveAction> reference;
    final JmolViewerFactory factory;

    JmolViewerFactory$1(final JmolViewerFactory jmolViewerFactory, final AtomicReference<SaveAction> saveActionAtomicReference)
    {
        factory = jmolViewerFactory;
        reference = saveActionAtomicReference;
    }

    public void run() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // createViewer fills the reference only after building the toolbar, so this
                // depends on the callback firing after that set call.
                reference.get().setEnabled(true);
            }
        });
    }
}
