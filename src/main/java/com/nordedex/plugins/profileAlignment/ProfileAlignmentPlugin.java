/*
 * Registers the profile-alignment plug-in with the host. It reports its name, description, help
 * text, version and supported API range, and offers one document operation built with the standard
 * alignment icons.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.List;

/**
 * Plug-in to align alignments using profiles
 */
@SuppressWarnings("unused")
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
        String helpUrl = "";
        return helpUrl;
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a plain integer major version, while the lower bound is a
        // finer-grained string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        operations.add(new ProfileAlignmentOperation(StandardIcons.alignment.getIcons()));
        // Passing a zero-length array lets toArray allocate one that matches the list's size.
        return operations.toArray(new DocumentOperation[0]);
    }
}
