/*
 * Registers the Local Documents plugin. It takes its version from Program and accepts API versions
 * from Geneious.getApiVersion up to the current major version. Each getServices call supplies one
 * newly built LocalDatabaseService.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class LocalDatabasePlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Local Documents";
    }

    @Override
    public String getDescription() {
        return "Provides the Local Documents";
    }

    @Override
    public String getVersion() {
        return Program.getVersion();
    }

    @Override
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new LocalDatabaseService()};
    }


}
