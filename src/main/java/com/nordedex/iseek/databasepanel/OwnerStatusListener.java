package com.nordedex.iseek.databasepanel;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;

/**
 * Removes the owner's override provider once the provider leaves status code 1.
 */
class OwnerStatusListener implements StatusListener {
    final DatabaseServicePanel owner;
    final StatusProvider statusProvider;

    OwnerStatusListener(DatabaseServicePanel owner, StatusProvider statusProvider) {
        this.owner = owner;
        this.statusProvider = statusProvider;
    }

    @Override
    public void statusChanged(int statusCode, String text) {
        // After removing the override, the owner's current status is fired again with this
        // provider's last text, so listeners of the owner are not left showing a stale override
        // message.
        if(statusCode != 1) {
            // status has left state 1, remove override
            owner.getStatusProvider().removeOverrideProvider(statusProvider);
            // force last statusChanged() call to be sent to listeners of the owner's provider
            owner.getStatusProvider().fireStatusChanged(owner.getStatusProvider().getStatus(), statusProvider.getStatusText());
        }
    }
}
