/*
 * Identifies a plugin to the host application by name, description, version and supported API
 * range, and offers one document operation that aligns alignments using profiles.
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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum uses the dotted string form.
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance carrying the standard alignment icons.
        return new DocumentOperation[] {
                new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())
        };
    }
}
