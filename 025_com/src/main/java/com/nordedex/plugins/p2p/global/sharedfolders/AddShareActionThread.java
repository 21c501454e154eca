package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * A thread that will add any relevant {@link SharedFolderManager.ShareFolderAction}s and announce the existing shared
 * folders for that service
 *
 */
class AddShareActionThread extends Thread {
    final WritableDatabaseService service;
    final ServicesListener listener;

    AddShareActionThread(ServicesListener listener, String name, WritableDatabaseService service) {
        super(name);
        this.listener = listener;
        this.service = service;
    }

    @Override
    public void run() {
        // Adds the actions, then announces the shares that already exist for this root.
        listener.manager.addExistingShares(service);
    }
}
