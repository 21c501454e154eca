package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {
    
    /**
     * @return the name of the plugin
     */
    public String getName() {
        // The name shown in the plugin list.
        return "Strip Alignment columns";
    }

    /**
     * @return a description of what the plugin does
     */
    public String getDescription() {
        return "strips columns from an alignment";
    }

    /**
     * @return the version number of the plugin
     */
    public String getVersion() {
        // The plugin's own version, separate from the API versions below.
        return "9.1.2";
    }


    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new StripAlignmentColumnsOperation()
        };
    }


    /**
     * @return the earliest Geneious API version this plugin is compatible with
     */
    public String getMinimumApiVersion() {
        // The oldest API version that will load this plugin.
        return "4.912";
    }

    /**
     * @return the maximum version of the Geneious API this plugin is compatible with.
     */
    public int getMaximumApiVersion() {
        // This is a major API version number, unlike the dotted minimum above.
        return 4;
    }
}
