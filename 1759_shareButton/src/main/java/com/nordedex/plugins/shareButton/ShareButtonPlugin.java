/*
 * Supplies fixed plugin metadata to the host through overridden getters: name, description, empty
 * help text, version and supported API range.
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Unlike the string minimum above, the maximum API version is returned as a bare int major
     * number.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
