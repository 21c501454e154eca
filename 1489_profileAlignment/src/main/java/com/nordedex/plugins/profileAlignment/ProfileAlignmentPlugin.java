/*
 * Registers a plugin with the host application: it reports a display name, description, empty help
 * text, its own version and API bounds, and offers a single document operation that aligns
 * alignments to each other by profile.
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
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array holding a new operation that uses the standard
        // alignment icons.
        return new DocumentOperation[] {
                new ProfileAlignmentOperation(
                        StandardIcons.alignment.getIcons())
        };

    }
}
