/*
 * Reports the plugin's name, description, empty help text, version and supported API range to the
 * host, and offers one ProfileAlignmentOperation as its only document operation.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class ProfileAlignmentPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Profile Alignment";
    }

    public String getDescription() {
        return "Align alignments to each other using profiles";
    }

    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array, giving the operation the standard alignment
        // icons.
        return new DocumentOperation[] { new ProfileAlignmentOperation(StandardIcons.alignment.getIcons()) };
    }

}
