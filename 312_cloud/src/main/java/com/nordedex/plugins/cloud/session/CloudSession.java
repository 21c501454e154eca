package com.nordedex.plugins.cloud.session;

import com.nordedex.plugins.cloud.CloudPreferences;

/**
 * Local data kept for a single session with the cloud server.
 */
public final class CloudSession {
    /**
     * Preferences for this session.
     */
    public final PreferenceStore store;

    public CloudSession() {
        this.store = new PreferenceStore();
        // Developer mode is read once at construction; a later change to the devForce property
        // does not affect an existing session.
        this.store.setDeveloperMode(CloudPreferences.isDeveloperMode());
    }
}
