/*
 * Gives the host fixed values to describe the plugin: its name, description, help text, version
 * and supported API range, leaving everything else to the parent class.
 */
package com.nordedex.plugins.shareButton;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class ShareButtonPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Share Button";
    }

    @Override
    public String getDescription() {
        return "Adds a button to viewers that allows sharing via Twitter and some email clients";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Unlike the string minimum, this upper bound of the API range is returned as an int.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
