/*
 * Reconnects one database id on its own thread while a progress frame shows indeterminate
 * progress, then marks that frame complete.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.ProgressFrame;

class ConnectThread extends Thread {
    final com.nordedex.utilities.aQ<String> filter;
    final String databaseId;
    final ProgressFrame progressFrame;

    ConnectThread(ServerDatabaseConnectionService$3 owner, String name, String databaseId, ProgressFrame progressFrame) {
        super(name);
        // The filter holds a reference back to this thread, so it accepts this thread's database
        // id as well as any id the service's identifierFilter accepts.
        filter = new DatabaseIdFilter(this);
        parent = owner;
        this.databaseId = databaseId;
        this.progressFrame = progressFrame;
    }

    @Override
    public void run() {
        progressFrame.setIndeterminateProgress();
        // A null result skips building options and connecting; only the progress frame is
        // completed.
        String savedDatabaseId = parent.this$0.reconnect(databaseId);
        if (savedDatabaseId != null) {
            ConnectionOptions options = ServerDatabaseConnectionService.access$1000(parent.this$0, databaseId, filter);
            ServerDatabaseConnectionService.access$1100(parent.this$0, savedDatabaseId, options);
        }
        progressFrame.setComplete();
    }

    final ServerDatabaseConnectionService$3 parent;

}
