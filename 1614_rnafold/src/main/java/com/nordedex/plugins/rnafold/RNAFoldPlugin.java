/*
 * Supplies the host plugin framework with this plugin's name, help, description, author and
 * version strings, and declares the API range it accepts. Its only functional contribution is a
 * pair of RNAFoldViewerFactory instances.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

public class RNAFoldPlugin extends GeneiousPlugin {

    @Override
    public String getName() {
        return "RNAFoldPlugin";
    }

    @Override
    public String getHelp() {
        return "Calculates and displays Secondary Structure for RNA and DNA sequences or primers using the <b>Vienna</b> tools";
    }

    @Override
    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or primers";
    }

    @Override
    public void initialize(final File pluginUserDirectory, final File pluginDirectory) {
        // Only delegates to the superclass, so no extra state is set up here.
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    @Override
    public String getAuthors() {
        return "Example Plugin Developers";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }
    
	/**
	 * The maximum is given as a major version number, while the minimum is a string.
	 */
	@Override
	public int getMaximumApiVersion() {
		return 4;
	}

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Builds two new factories on each call, one constructed with true and one with false.
        return new DocumentViewerFactory[] {
                new RNAFoldViewerFactory(true),
                new RNAFoldViewerFactory(false)
        };
    }
}
