/*
 * On its own thread, passes the current user id and the given progress frame to the document
 * updater's updateProgress. It reaches both through the connection pool of the owner's
 * folderMonitor.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.ProgressFrame;

class ProgressUpdateThread extends Thread {
    final ProgressFrame progressFrame;
    final ServerDatabaseService$4 owner;

    ProgressUpdateThread(ServerDatabaseService$4 owner, String name, ProgressFrame progressFrame) {
        super(name);
        this.owner = owner;
        this.progressFrame = progressFrame;
    }

    @Override
    public void run() {
        owner.folderMonitor.connectionPool.getDocumentUpdater().updateProgress(owner.folderMonitor.connectionPool.getCurrentUserId(), progressFrame);
    }
}
