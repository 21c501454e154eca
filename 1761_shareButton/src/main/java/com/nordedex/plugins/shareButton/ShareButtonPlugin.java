/*
 * Describes a plugin to its host framework by returning fixed metadata: a name, a description of a
 * sharing button for viewers, empty help text, a version and the supported API range.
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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The maximum is returned as a bare major number, unlike the dotted string used for the
     * minimum above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
