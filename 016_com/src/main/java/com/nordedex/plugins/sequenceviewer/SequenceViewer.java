/*
 * Adapts the sequence viewer to the DocumentViewer plugin interface. It builds a
 * SequenceViewerPanel for the given documents and type, returns it as the component, and forwards
 * the find, extended-print, action, message, editing and layout hooks to objects held by the
 * panel's manager.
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
    
    private boolean inSplitLayout = false;

    public SequenceViewer(AnnotatedPluginDocument[] docs, SequenceViewerType type) {
        panel = new SequenceViewerPanel(docs, type, this);
    }

    public JComponent getComponent() {
         return panel;
    }

    public Printable getPrintable() {
        // Plain printing is not offered; printing goes through getExtendedPrintable instead.
        return null;
    }

    public Findable getFindable() {
        return panel.getManager().editor.getFindable();
    }

    public ExtendedPrintable getExtendedPrintable() {
        return panel.getManager().renderHelper.getExtendedPrintable();
    }

    public ActionProvider getActionProvider() {
        return panel.getManager().updater.getActionProvider();
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return panel.noLongerViewedListener;
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        // Incoming messages are handled by the handler exposed by the manager's mouseHandler.
        return panel.getManager().mouseHandler.getMessageHandler();
    }
    
    @Override
    public void setEditingEnabled(boolean enabled, String reason) {
        panel.getManager().editingModel.setEnabled(enabled, reason);
    }

    @Override
    public void setInSplitLayout(DocumentViewer.ViewerLocation location) {
        // The controls save their preferences before the preference prefix is switched to the new
        // location's identifier. Collapsing depends on whether the viewer sits beside another
        // viewer.
        this.inSplitLayout = location.isBesideAnotherViewer();
        panel.getManager().controls.savePreferences2();
        panel.getManager().controls.setCollapsed(location.isBesideAnotherViewer());
        panel.getManager().controls.setPreferencePrefix(location.getIdentifier());
    }

    public boolean isInSplitLayout() {
        return inSplitLayout;
    }
}
