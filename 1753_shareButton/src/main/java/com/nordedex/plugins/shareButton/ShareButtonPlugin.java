/*
 * Supplies the fixed metadata the plugin host reads for this sharing plugin: name, description,
 * empty help text, plugin version and accepted API range.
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
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * The maximum is a bare major number, unlike the dotted minimum string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
