/*
 * Host callback fired when the structure viewer stops being shown. It passes the temporary flag to
 * the action provider's setHighlighted, and on a permanent close it also interrupts Jmol hover
 * threads.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.plugins.jmol.actions.JmolActionProvider;

class JmolViewerFactory$2$2 extends NoLongerViewedListener {
	final JmolViewerFactory$2 outer;

	JmolViewerFactory$2$2(JmolViewerFactory$2 outer) {
		this.outer = outer;
		super();
	}

	public void noLongerViewed(boolean isTemporary) {
		if(!isTemporary) {
			JmolViewerFactory.interruptHoverWatcherThreads();
		}
		((JmolActionProvider) outer.getActionProvider()).setHighlighted(isTemporary);
	}
}
