/*
 * Registers a plugin named Profile Alignment with the host by reporting its name, description,
 * help text, version and API version bounds, and by supplying a single document operation that
 * carries out the alignment work.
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
        return "";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, passing it the standard alignment icon set.
        return new DocumentOperation[]{new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())};
    }
}
