/*
 * Registers the feedback plugin with the host: it describes the plugin, declares its API version
 * bounds and supplies one SendFeedbackOperation. initialize stores the descriptor XML file, and
 * getDocumentOperations passes it to the operation as the fallback save location. pluginFile stays
 * null until initialize runs, so an operation created before that receives null.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class SendFeedbackPlugin extends NordedexGeneiousPlugin {

    private File pluginFile;

    @Override
    public String getName() {
        return "Submit feedback/Report a bug";
    }

    @Override
    public String getDescription() {
        return "Allows the user to submit feedback or report a bug to the Geneious developers";
    }

    @Override
    public String getHelp() {
        return null;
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
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new SendFeedbackOperation(pluginFile)};
    }

    @Override
    public void initialize(File pluginDescriptorXmlFile, File cacheDirectory) {
        this.pluginFile = pluginDescriptorXmlFile;
    }
}
