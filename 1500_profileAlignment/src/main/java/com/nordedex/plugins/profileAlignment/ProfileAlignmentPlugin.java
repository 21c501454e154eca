/*
 * Describes the plugin to its host through fixed strings for its name, description, help and
 * version limits, and exposes one document operation, ProfileAlignmentOperation, as its only entry
 * point.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class ProfileAlignmentPlugin extends NordedexGeneiousPlugin {



    @Override
    public String getName() {
        return "Profile Alignment";
    }

    @Override
    public String getDescription() {
        return "Align alignments to each other using profiles";
    }

    @Override
    public String getHelp() {
        // Help is an empty string rather than null.
        return "";
    }

    @Override
    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array with a new operation carrying the standard
        // alignment icons.
        return new DocumentOperation[] {
                new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())
        };
    }
}
