/*
 * Holds one cloud services client, configured at construction from the plugin settings singleton.
 */
package com.nordedex.plugins.cloud.services;

import com.nordedex.plugins.cloud.CloudPluginSettings;

public final class CloudServices {

    public final CloudServicesClient cloudClient;

    public CloudServices() {
        cloudClient = new CloudServicesClient();
        cloudClient.configure(CloudPluginSettings.getInstance());
    }
}
