/*
 * Supplies the host with this plugin's fixed identity: its name, a one-line description, empty
 * help text, its own version string, and the range of host API versions it accepts.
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
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * The upper API bound is an int rather than a string, and it holds 4, the same leading number
     * as the minimum string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
