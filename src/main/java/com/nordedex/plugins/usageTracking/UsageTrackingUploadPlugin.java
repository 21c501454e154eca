/*
 * Plugin entry point for usage-log uploading. getServices returns a new UsageTrackingUploadService
 * on each call, and the version methods declare the supported host API range, from the minimum
 * version string up to major API version 4.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UsageTrackingUploadPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Usage Tracking Upload Plugin";
    }

    @Override
    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new UsageTrackingUploadService()};
    }
}
