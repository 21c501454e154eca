/*
 * A named background thread that waits half a second, forces a garbage collection and logs how
 * long it took. It then posts GarbageCollectionCompletion to the Swing event thread so the options
 * are updated there.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.SwingUtilities;

class GarbageCollectionThread extends Thread {
    final FastAssemblyOptions options;

    GarbageCollectionThread(FastAssemblyOptions options, String s) {
        super(s);
        this.options = options;
    }

    @Override
    public void run() {
        ThreadUtilities.sleep(500L);

        long start = Logs.start();
        System.gc();
        Logs.duration(start, 0L, "Doing a gc to calculate free memory for assembly");

        SwingUtilities.invokeLater(new GarbageCollectionCompletion(this));
    }
}
