package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.p2p.global.ServicePath;

/**
 * Listens for changes to a {@link WritableDatabaseService}.
 * <p />
 * An instance of this class should only ever be used to listen to a single service. If this is not done the changes
 * to the same service may be reported multiple times.
 *
 */
class ServiceTreeListener implements GeneiousServiceListener {
    /**
     * Captured once at construction, so later renames of the service are not reflected in it.
     */
    ServicePath path;
    final WritableDatabaseService service;
    final SharedFolderManager2 sharedFolders;
    final SharedFolderManager manager;

    ServiceTreeListener(SharedFolderManager manager, WritableDatabaseService service, SharedFolderManager2 sharedFolders) {
        this.manager = manager;
        this.service = service;
        this.sharedFolders = sharedFolders;
        path = new ServicePath(service);
    }

    public void statusChanged(GeneiousService.ServiceStatus status) {
    }

    public void nameChanged() {
    }

    public void serviceTreeLabelChanged() {
    }

    public void iconsChanged() {
    }

    /**
     * Child handling runs on its own thread, so the listener callback returns at once.
     */
    public void childServiceAdded(GeneiousService child) {
        new ChildAddedThread(this, "Add collaboration capabilities to new service and tell peers it exists if appropriate", child).start();
    }

    public void setMessage(String message) {
    }

    /**
     * The removed child has already gone from the tree, so its path is built from the parent path
     * plus its label, not from the service.
     */
    public void childServiceRemoved(GeneiousService childService) {
        new ChildRemovedNotifier(this, "Inform peers that shared folder is no more", childService).start();
    }
}
