/*
 * Runs work on its own thread: run passes a new o built from this thread to the provider's b and,
 * once b returns, hands the owner's objectChanged to ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class DistanceCalculationThread extends Thread {
    final DistancesProvider provider;
    final DistanceMatrixViewerOptions$5 owner;

    DistanceCalculationThread(final DistanceMatrixViewerOptions$5 owner, String name, DistancesProvider p) {
        super(name);
        this.owner = owner;
        this.provider = p;
    }

    @Override
    public void run() {
        provider.b(new o(this));

        // notify the owner once the calculation has finished
        ThreadUtilities.invokeNowOrLater(new Runnable() { public void run() {owner.objectChanged();}});
    }
}
