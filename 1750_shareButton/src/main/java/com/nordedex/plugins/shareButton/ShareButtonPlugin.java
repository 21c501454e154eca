/*
 * Supplies constant metadata for the share-button plugin: its name, description, help text,
 * version and API bounds, each returned by an override of NordedexGeneiousPlugin.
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
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The upper bound is the bare integer 4, while the lower bound above is returned as the string
     * 4.202521.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
