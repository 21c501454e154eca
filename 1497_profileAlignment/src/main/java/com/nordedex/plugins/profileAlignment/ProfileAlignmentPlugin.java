/*
 * Describes this plugin to the host framework: a name, a description, empty help text, its own
 * version and the API range it accepts, plus one ProfileAlignmentOperation as its only document
 * operation.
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
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full version string, while the maximum is only the major number 4.
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation is built on each call, using the standard alignment icon set.
        return new DocumentOperation[] {
                new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())
        };
    }
}
