/*
 * Listener pair that, on each removal notice, first runs the inherited handling and then asks the
 * shared folder manager to remove it as a roster listener. This order means the notice is handled
 * before deregistration.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.rosterEntry.ListenerPair;

import java.util.List;

class SharedFolderRosterEntry extends ListenerPair {
    public SharedFolderRosterEntry(JabberAccount account, String jid, ListenerPair.ListChangeListener addedListener, ListenerPair.ListChangeListener removedListener) {
        super(account, jid, addedListener, removedListener);
    }

    @Override
    public void notifyRemoved(List<String> t) {
        super.notifyRemoved(t);
        SharedFolderManager.getInstance().removeRosterListener(this);
    }
}
