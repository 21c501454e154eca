/*
 * Registers a plugin with the host application by supplying its name, description, version and API
 * bounds, plus one document operation that carries out the profile alignment.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class ProfileAlignmentPlugin extends NordedexGeneiousPlugin{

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
        return "";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full API version string, while the maximum below gives only the major
        // number 4.
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance with the standard alignment icons.
        return new DocumentOperation[] {
            new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())
        };
    }
}
