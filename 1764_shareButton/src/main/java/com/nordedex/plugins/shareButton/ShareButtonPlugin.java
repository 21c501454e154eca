/*
 * Supplies fixed metadata for a Geneious plugin via getters overridden from
 * NordedexGeneiousPlugin; nothing holds state.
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
        // Returns an empty string, not null, as the help text.
        return "";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Unlike the minimum, which is a string, the maximum API version is an int, as the base class
     * declares.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

}
