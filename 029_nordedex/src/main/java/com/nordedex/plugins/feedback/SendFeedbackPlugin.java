/*
 * Registers the support plugin. initialize stores the application data directory, and
 * getDocumentOperations passes it to a new SendFeedbackOperation, which uses it as the fallback
 * folder for saved feedback archives.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class SendFeedbackPlugin extends NordedexGeneiousPlugin {
    /**
     * Stays null until initialize runs, so an operation created before that gets a null fallback
     * directory.
     */
    private File pluginDataDirectory;

    public String getName() {
        return "Support";
    }

    public String getDescription() {
        return "Allows the user to contact support directly";
    }

    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        DocumentOperation sendFeedbackOperation = new SendFeedbackOperation(pluginDataDirectory);
        return new DocumentOperation[]{sendFeedbackOperation};
    }

    @Override
    public void initialize(File applicationDataDirectory, File settingsFile) {
        this.pluginDataDirectory = applicationDataDirectory;
    }
}
