/*
 * Registers the profile alignment plugin with the host by supplying its display details, its
 * supported API version range, and one document operation that uses the standard alignment icons.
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
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given only as a major number, while the minimum above is a full version
        // string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new array and operation are built on every call.
        return new DocumentOperation[]{new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())};
    }
}
