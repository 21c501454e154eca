package com.nordedex.plugins.shareButton;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

/**
 * Plugin that adds a button to viewers for sharing via Twitter and some email clients.
 */
public class ShareButtonPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Share Button";
    }

    @Override
    public String getDescription() {
        return "Adds a button to viewers that allows sharing via Twitter and some email clients";
    }

    /**
     * An empty string means no help text is supplied.
     */
    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * The maximum is only a major API number, unlike the dotted minimum string, so any later 4.x
     * API is accepted while 5 and above are not.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
