package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicReference;

//enables the save action after a successful command; the action is only created after the root panel,
//so it is looked up through the reference when this runs
class JmolViewerFactory$1 implements Runnable {
	/**
	 * Holds the save action once it is created; it is read only when run executes.
	 */
	final AtomicReference reference;

	JmolViewerFactory$1(JmolViewerFactory factory, AtomicReference reference) {
		this.reference = reference;
	}

	public void run() {
		// Enabling the action touches Swing, so it is done on the event thread.
		ThreadUtilities.invokeNowOrLater(new JmolViewerFactory$3(this));
	}
}
