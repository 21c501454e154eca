package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * A {@link TreeListener} registered on service handles, with an {@link Adapter} that ignores every
 * event so subclasses override only what they need.
 */
public interface ServiceTreeListener extends TreeListener {

    class Adapter implements ServiceTreeListener {
        public void nameChanged(ServiceHandle parent, ServiceHandle node) {
        }

        public void childAdded(ServiceHandle parent, ServiceHandle child) {
        }

        public void childRemoved(ServiceHandle parent, ServiceHandle child) {
        }

        public void statusChanged(ServiceHandle node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        }

        public void nodeChanged(ServiceHandle node) {
        }
    }
}
