/*
 * Registers the profile alignment feature with the host plugin framework, giving its display text,
 * supported API range and its one document operation.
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given only as a major number, unlike the dotted minimum above.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new operation carrying the standard alignment icons on each call; it is the
        // only operation offered.
        return new DocumentOperation[] {new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())};
    }
}
