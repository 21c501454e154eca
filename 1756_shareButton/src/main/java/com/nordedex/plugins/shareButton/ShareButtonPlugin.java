/*
 * Supplies fixed name, description, version and API-compatibility values by overriding the base
 * plugin class, holding no state and needing no call order.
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
        return "2019.2.1";
    }

    /**
     * The lower API bound is returned as a string, while the upper bound below is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
