/*
 * Builds one cloud session controller per bootstrap and copies the saved developer-mode preference
 * into it on construction.
 */
package com.nordedex.plugins.cloud.bootstrap;

import com.nordedex.plugins.cloud.CloudPreferences;

public final class CloudBootstrap {

    public final CloudSessionController cloudService = new CloudSessionController();

    public CloudBootstrap() {
        cloudService.setDeveloperMode(CloudPreferences.isDeveloperMode());
    }
}
