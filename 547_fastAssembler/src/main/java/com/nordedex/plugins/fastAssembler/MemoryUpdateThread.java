/*
 * Background thread started by FastAssemblyOptions.scheduleMemoryUpdate that waits briefly, forces
 * a garbage collection so free memory figures are current, then refreshes the memory label on the
 * Swing event thread.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.SwingUtilities;

import unnamed.Timing;

class MemoryUpdateThread extends Thread
{
    final FastAssemblyOptions option;


    MemoryUpdateThread(FastAssemblyOptions option, String name) {
        super(name);
        this.option = option;
    }

    @Override
    public void run() {
        ThreadUtilities.sleep(500);
        final long gcMemTimer = Timing.now();
        System.gc();//update the free memory figure
        Timing.report(gcMemTimer, 0, "Doing a gc to calculate free memory for assembly");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Cleared before relabelling so the next scheduleMemoryUpdate may start another
                // thread.
                option.memoryUpdateScheduled = false;
                option.updateMemoryLabel();
            }
        });
    }


}
