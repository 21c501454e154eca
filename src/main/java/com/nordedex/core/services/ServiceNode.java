package com.nordedex.core.services;

import java.util.List;

/**
 * A node of the service tree: a wrapped service with child nodes. Its change notifications go
 * through {@link #changeNotifier}, the same notifier as {@link ServiceHandle#notifications}.
 */
public interface ServiceNode extends GeneiousServiceWrapper {

    ServiceHandle.Notifications changeNotifier = ServiceHandle.notifications;

    /**
     * Initializes the wrapped service.
     */
    void initialize();

    List<? extends ServiceNode> getChildren();

    /**
     * @return the wrapped service's unique id
     */
    default String getUniqueID() {
        return getService().getUniqueID();
    }

    /**
     * @return true if this node's panel has already been created
     */
    boolean hasServicePanel();

    /**
     * @return this node's panel, creating it if needed
     */
    ServicePanel getServicePanel(ActionContext actionContext, MainFrameHelper frameHelper);

    /**
     * Shuts the wrapped service down so it can no longer be used.
     */
    void disable();
}
