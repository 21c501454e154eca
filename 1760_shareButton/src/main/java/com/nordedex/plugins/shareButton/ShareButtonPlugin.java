/*
 * Supplies constant metadata for a share-button plugin through the inherited plugin base class:
 * its name, description, empty help text, version and API compatibility bounds.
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The maximum is a bare integer, while the minimum above is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
