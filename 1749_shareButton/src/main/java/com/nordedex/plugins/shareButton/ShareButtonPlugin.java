/*
 * Supplies fixed descriptive metadata for a plugin built on the inherited plugin base class: its
 * display name, description, empty help text, version string and the range of host API versions it
 * accepts.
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
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * The upper bound is only the major API number, 4, while the lower bound above is a full
     * dotted version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
