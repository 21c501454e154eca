/*
 * Registers a profile-alignment operation with the host plugin framework, supplying its name,
 * description, empty help text, version and the range of API versions it accepts.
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
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call returns a new array holding one operation, built with the standard alignment
        // icons.
        return new DocumentOperation[] {
                new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())
        };
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a single integer, unlike the dotted minimum string.
        return 4;
    }
}
