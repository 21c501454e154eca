/*
 * Builds a session state and initializes it with the default plugin instance on construction.
 */
package com.nordedex.plugins.cloud.session;

import com.nordedex.plugins.cloud.CloudPlugin;

public final class CloudSetup {
    public final SessionState state;

    public CloudSetup() {
        state = new SessionState();
        state.initialize(CloudPlugin.getDefault());
    }
}
