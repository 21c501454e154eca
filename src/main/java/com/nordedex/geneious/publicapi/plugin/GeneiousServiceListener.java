package com.nordedex.geneious.publicapi.plugin;

/**
 * Receives the change events of a {@link GeneiousService}: status, name, labels, icons, messages and child services.
 */
public interface GeneiousServiceListener {

    /**
     * @param newStatus the status the service has changed to
     */
    void statusChanged(GeneiousService.ServiceStatus newStatus);

    /**
     * The service's name has changed.
     */
    void nameChanged();

    /**
     * The label the service shows in the service tree has changed.
     */
    void serviceTreeLabelChanged();

    /**
     * The service's icons have changed.
     */
    void iconsChanged();

    /**
     * @param service a child service that was added
     */
    void childServiceAdded(GeneiousService service);

    /**
     * @param message a status message for the service to show
     */
    void setMessage(String message);

    /**
     * @param service a child service that was removed
     */
    void childServiceRemoved(GeneiousService service);
}
