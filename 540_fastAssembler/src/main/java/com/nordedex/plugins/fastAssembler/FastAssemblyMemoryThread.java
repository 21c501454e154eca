/*
 * Runs in the background: it waits half a second, forces a garbage collection and logs its
 * duration. It then passes control to the Swing event thread, which clears the options'
 * collectingGarbage flag and recomputes the memory estimate.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.profiling.Profiler;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.SwingUtilities;

class FastAssemblyMemoryThread extends Thread {
    final FastAssemblyOptions options;

    FastAssemblyMemoryThread(FastAssemblyOptions options, String milliseconds) {
        // The milliseconds string goes to Thread(String), so it becomes the thread's name and does
        // not set a delay.
        super(milliseconds);
        this.options = options;

    }

    @Override
    public void run() {
        ThreadUtilities.sleep(500);
        long start = Profiler.start();
        System.gc();
        Profiler.logElapsed(start, 0, "Doing a gc to calculate free memory for assembly");

        // The flag and the estimate are updated on the event thread, not on this worker thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                options.collectingGarbage = false;
                options.updateMemoryEstimate();

            }
        });
    }
}
