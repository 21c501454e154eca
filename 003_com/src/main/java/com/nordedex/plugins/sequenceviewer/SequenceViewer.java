/*
 * Adapts a SequenceViewerPanel to the DocumentViewer API. The constructor builds the panel, and
 * each getter then hands back either the panel itself or a provider reached through the panel's
 * manager. Find, extended printing, actions and messaging are therefore delegated rather than
 * implemented here.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;

import java.awt.print.Printable;

import javax.swing.JComponent;

public class SequenceViewer extends DocumentViewer {
    private SequenceViewerPanel panel;

    public SequenceViewer(AnnotatedPluginDocument[] sequence, SequenceViewerType type) {
        panel = new SequenceViewerPanel(sequence, type, this);
    }

    public JComponent getComponent() {
        return panel;
    }

    public Printable getPrintable() {
        // Plain printing returns null, so printing is available only through getExtendedPrintable.
        return null;
    }

    public Findable getFindable() {
        return panel.getManager().findableProvider.getFindable();
    }

    public ExtendedPrintable getExtendedPrintable() {
        return panel.getManager().extendedPrintableProvider.getExtendedPrintable();
    }

    public ActionProvider getActionProvider() {
        return panel.getManager().actionProviderHolder.getActionProvider();
    }

    public NoLongerViewedListener getNoLongerViewedListener(){
        // Stops the panel's timers. When the viewer is hidden without closing, it also releases
        // the manager's resources and unregisters global listeners.
        return panel.noLongerViewedListener;
    }    

    /**
     * @return A message handler for sending and receiving messages to and from this document viewer.
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return panel.getManager().messageHandlerProvider.getMessageHandler();
    }
}
