/*
 * Hands each newly added writable database service to a named background thread, which registers
 * its share actions and announces its existing shares through the manager. Removals are ignored.
 */
package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

/**
 * Listens for {@link WritableDatabaseService}s being added
 *
 */
class ServicesListener extends PluginUtilities.WritableDatabaseServicesListener {
    final SharedFolderManager manager;

    ServicesListener(SharedFolderManager manager) {
        this.manager = manager;
    }

    public void serviceAdded(final WritableDatabaseService service) {
        // The work runs outside the listener callback, since addExistingShares is synchronized on
        // the manager.
        new AddShareActionThread(this, "add share action to new local database system", service).start();
    }

    public void serviceRemoved(WritableDatabaseService service) {
    }
}
