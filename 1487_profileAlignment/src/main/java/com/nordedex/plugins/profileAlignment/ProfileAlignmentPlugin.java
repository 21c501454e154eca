/*
 * Registers a plugin offering a single profile-based operation that aligns alignments to each
 * other, with its name, description, empty help text and supported API version range.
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
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * The maximum is a bare major number, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation, passing it the standard alignment icons.
        return new DocumentOperation[]{ new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())  };
    }
}
