/*
 * Registers one service, UsageTrackingUploadService, with the application's plugin system, and
 * reports the plugin's name, description and supported API range; a new service instance is
 * created on each getServices call.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UsageTrackingUploadPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Usage Tracking Upload Plugin";
    }

    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }


    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new UsageTrackingUploadService()};
    }
}
