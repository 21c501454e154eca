/*
 * Registers the Support plugin, which offers one document operation for contacting support. The
 * host calls initialize to pass in the data directory, which is stored here. getDocumentOperations
 * then hands that directory to a new SendFeedbackOperation, so initialize must run first or the
 * operation receives null.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class SendFeedbackPlugin extends NordedexGeneiousPlugin {

    private File dataDirectory;

    @Override
    public String getName() {
        return "Support";
    }

    @Override
    public String getDescription() {
        return "Allows the user to contact support directly";
    }

    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "5.6.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    } 

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on each call.
        return new DocumentOperation[] {new SendFeedbackOperation(dataDirectory)};
    }

    @Override
    public void initialize(File dataDirectory, File pluginDirectory) {
        this.dataDirectory = dataDirectory;
    }
}
