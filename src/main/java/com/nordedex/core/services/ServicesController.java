package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Controller used to allow a communicating between services and the invoking software.
 */
public abstract class ServicesController {

    /**
     * Every method here throws until a subclass overrides it, so callers must use a subclass that
     * implements what they call.
     */
    public ServicePanel getSelectedServicePanel() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Returns the currently selected {@link Service}.
     *
     * @return selected service
     */
    public Service getSelectedService() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Sets a service as being the only selected service. See {@link #setSelectedServices} for details.
     * Does nothing if the service is null.
     *
     * @param service The service to select.
     */
    public void setSelectedService(Service service, Runnable callback, boolean autoClose) {
        // A null service is ignored, so the callback is never run in that case.
        if (service != null) {
            // The call passes through to setSelectedServices, so an unimplemented override throws
            // here too.
            setSelectedServices(Collections.singletonList(service), callback, autoClose);
        }
    }

    /**
     * Sets the services that should be selected.
     * <p/>
     *
     * @param services      The services to select.
     * @param callback      A method to be called once finished
     * @param servicePanelShouldCloseIfPossible whether the service panel should close if possible
     *
     * @throws UnsupportedOperationException if not implemented by a subclass.
     */
    public void setSelectedServices(List<Service> services, Runnable callback, boolean servicePanelShouldCloseIfPossible) {
        // The base version never runs the callback; an override is expected to call it once
        // selection is done.
        throw new UnsupportedOperationException("not implemented");
    }

    public void helpPanelViewerSelected(String helpTitle, Icon helpIcon, JComponent viewer, AnnotatedDocument[] documents, DocumentViewer dynamicViewer) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void documentTableSelectionChanged() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * This name is spelled as it stands, and overrides must match it exactly to replace this
     * method.
     */
    public void documentTabelModelChanged() {
        throw new UnsupportedOperationException("not implemented");
    }

    public boolean isTutorialShowing() {
        throw new UnsupportedOperationException("not implmented");
    }

    public void setViewerExpanded(boolean expand) {
        throw new UnsupportedOperationException("not implmented");

    }

    public void showHelp() {
        throw new UnsupportedOperationException("not implmented");
    }

    public void setHelpText(String helpTitle, String helpText) {
        throw new UnsupportedOperationException("not implmented");
    }

    public void resetHelpTextToDefault() {
    	throw new UnsupportedOperationException("not implmented");
    }
}
