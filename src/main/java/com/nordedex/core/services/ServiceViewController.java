/*
 * Base controller for the service view, covering service and panel selection, help text, tutorial
 * and viewer state. Every method here throws UnsupportedOperationException, so a subclass must
 * override each call it expects to receive. The default instance in ServiceManager overrides none
 * of them, so all its calls fail until setServiceView installs a subclass.
 */
package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Exposes methods to interact with the service view.
 */
public abstract class ServiceViewController {

    public ServicePanel getSelectedServicePanel() {
        throw new UnsupportedOperationException("not implemented");
    }

    public Service getSelectedService() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * runnable is passed along with the selection request; this base throws before using it.
     */
    public void setSelectedService(Service service, Runnable runnable) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void helpPanelViewerSelected(String title, Icon icon, JComponent component, AnnotatedDocument[] documents,
            DocumentViewer viewer) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void documentTableSelectionChanged() {
        throw new UnsupportedOperationException("not implemented");
    }

    public void documentTabelModelChanged() {
        throw new UnsupportedOperationException("not implemented");
    }

    public boolean isTutorialShowing() {
        throw new UnsupportedOperationException("not implmented");
    }

    public void setViewerExpanded(boolean expanded) {
        throw new UnsupportedOperationException("not implmented");
    }

    public void showHelp() {
        throw new UnsupportedOperationException("not implmented");
    }

    public void setHelpText(String title, String text) {
        throw new UnsupportedOperationException("not implmented");
    }

    public void resetHelpTextToDefault() {
        throw new UnsupportedOperationException("not implmented");
    }
}
