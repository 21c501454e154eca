/*
 * Runnable that enables the save action, reading it from the reference the factory set once the
 * panel was built.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.plugins.jmol.actions.SaveAction;

class JmolViewerFactory$3 implements Runnable {
	final JmolViewerFactory$1 parent;

	JmolViewerFactory$3(JmolViewerFactory$1 parent) {
		this.parent = parent;
	}

	public void run() {
		((SaveAction) parent.reference.get()).setEnabled(true);
	}
}
