/*
 * Runs the owner's initialize on its own thread and then, on the event dispatch thread, either
 * swaps the placeholder for the component from createComponent or marks the owner canceled.
 * Setting finishedInitializing first stops the delayed placeholder insertion and cancel() from
 * acting afterwards.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class InitializingThread extends Thread {

    final InitializeOnFirstPaintComponent owner;

    InitializingThread(InitializeOnFirstPaintComponent owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        final boolean succeeded = owner.initialize(owner.progressListener);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                owner.finishedInitializing = true;
                // createComponent is called only when initialize returned true.
                JComponent returnedComponent = succeeded ? owner.createComponent() : null;
                if (returnedComponent != null && !owner.cancelled.get()) {
                    owner.remove(owner.initializingComponent);
                    owner.add(returnedComponent, BorderLayout.CENTER);
                    owner.invalidate();
                    owner.revalidate();
                    owner.doLayout();
                } else {
                    // A failed initialize, a null component or an earlier cancel all end here;
                    // doCancel returns at once if the owner is already canceled.
                    owner.doCancel();
                }
            }
        });
    }
}
