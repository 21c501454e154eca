/*
 * Registers a single document operation, a ProfileAlignmentOperation given the standard alignment
 * icons, and supplies the fixed name, description, empty help, version and API range the host
 * reads.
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
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call creates a new operation instance; the operation itself holds only the icons.
        return new DocumentOperation[] { new ProfileAlignmentOperation(StandardIcons.alignment.getIcons()) };
    }

}
