package com.nordedex.plugins.jmol.jmolfilterdialog;

import org.jmol.api.JmolViewer;

/**
 * A simple filter for atom numbers.
 */
public class AtomNumberPanel extends RangePanel {
	public AtomNumberPanel(JmolViewer viewer) {
		// Range limit is the viewer's atom count, filtered on Jmol's atomno.
		super("Atom", viewer.getAtomCount(), "atomno");
	}
}
