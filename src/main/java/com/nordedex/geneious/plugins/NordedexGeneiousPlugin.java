package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Base plugin that supplies a fixed author string and no help text.
 */
public abstract class NordedexGeneiousPlugin extends GeneiousPlugin {
    public String getAuthors() {
        return "Sample Vendor";
    }

    public String getHelp() {
        return null;
    }
}
