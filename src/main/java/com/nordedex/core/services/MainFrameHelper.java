package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.util.Collections;
import java.util.List;

/**
 * Lets services and panels talk to the main window: the selected service and panel, the help panel
 * and the viewers. Every method throws until a subclass implements it, except the conveniences
 * built on the others.
 */
public abstract class MainFrameHelper extends k {

    public ServicePanel getSelectedServicePanel() {
        throw new UnsupportedOperationException("not implemented");
    }

    public ServiceHandle getSelectedService() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * @param excludeFoldersThatAreChildFoldersOfOthers true to leave out folders inside other
     *                                                  selected folders
     */
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Selects the services.
     *
     * @param runAfterServiceSelected            run once done, or null
     * @param runRunnableIfCouldntSelectService whether to run it even if a service couldn't be
     *                                           selected
     */
    public void setSelectedServices(List<ServiceHandle> services, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Makes the service the only selected one. Does nothing if it is null.
     */
    public void setSelectedService(ServiceHandle service, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        if (service != null) {
            setSelectedServices(Collections.singletonList(service), runAfterServiceSelected, runRunnableIfCouldntSelectService);
        }
    }

    /** Same as {@link #setSelectedService(ServiceHandle, Runnable, boolean)} with nothing to run. */
    public void setRootService(ServiceHandle service) {
        setSelectedService(service, null, false);
    }

    /** Same as {@link #getSelectedService()}. */
    public ServiceHandle getRootService() {
        return getSelectedService();
    }

    public void documentTableSelectionChanged() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Spelled as callers and overriders spell it.
     */
    public void documentTabelModelChanged() {
        throw new UnsupportedOperationException("not implemented");
    }

    public boolean isTutorialShowing() {
        throw new UnsupportedOperationException("not implemented");
    }

    public void setTutorialVisible(boolean visible) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Moves the focus to the document filter, typing the character into it.
     */
    public void focusDocumentFilter(char keyChar) {
        throw new UnsupportedOperationException("not implemented");
    }
}
