/*
 * Document viewer that wraps a root panel and its action provider. Printing is delegated to the
 * panel, and each request for the message handler or the no-longer-viewed listener builds a new
 * object bound to this viewer.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.plugins.jmol.actions.JmolActionProvider;

import javax.swing.JComponent;

class JmolViewerFactory$2 extends DocumentViewer {
	final RootPanel rootPanel;
	final JmolActionProvider actionProvider;

	JmolViewerFactory$2(JmolViewerFactory factory, RootPanel panel, JmolActionProvider provider) {
		rootPanel = panel;
		actionProvider = provider;
		super();
	}

	public JComponent getComponent() {
		return rootPanel;
	}

	public ExtendedPrintable getExtendedPrintable() {
		return rootPanel.getExtendedPrintable();
	}

	/**
	 * A new handler object is created on every call, so callers should not depend on getting the
	 * same instance back.
	 */
	public DocumentViewerMessageHandler getIncomingMessageHandler() {
		return new JmolViewerFactory$2$1(this);
	}

	public NoLongerViewedListener getNoLongerViewedListener() {
		return new JmolViewerFactory$2$2(this);
	}

	public ActionProvider getActionProvider() {
		return actionProvider;
	}
}
