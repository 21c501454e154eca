/*
 * Describes a MUSCLE alignment plugin to the host through fixed name, description, version and
 * API-range strings, and offers one alignment operation. During initialize it stores the plugin
 * directory in a static field shared by every instance.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class MusclePlugin extends NordedexGeneiousPlugin {

    /**
     * Package-visible and null until initialize runs, so reads before that call see null.
     */
    static File pluginDirectory;

    @Override
    public String getName() {
        return "Muscle alignment";
    }

    @Override
    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    @Override
    public String getVersion() {
        return "4.6.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File applicationDirectory, File pluginDirectory) {
        super.initialize(applicationDirectory, pluginDirectory);
        MusclePlugin.pluginDirectory = pluginDirectory;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{new MuscleOperation()};
    }
}
