/*
 * Registers the RNA folding module with Geneious. Most methods return fixed metadata strings, and
 * the only working hook supplies two viewer factories that handle the folding and display.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

/**
 * RNAFoldPlugin is the main entrypoint for the RNAFold module in Geneious
 */
public class RNAFoldPlugin extends GeneiousPlugin {

	public RNAFoldPlugin() {
		super();
	}

	@Override
	public String getName() {
		return "RNAFoldPlugin";
	}

	@Override
	public String getHelp() {
		// The help text carries inline HTML bold tags.
		return "Calculates and displays Secondary Structure for RNA and DNA sequences or primers using the <b>Vienna</b> tools";
	}

	@Override
	public String getDescription() {
		return "Calculates secondary structure for RNA and DNA sequences or primers";
	}

	@Override
	public void initialize(File pluginUserDirectory, File pluginDirectory) {
		// Delegating to the superclass keeps the base plugin setup that a bare override would
		// skip.
		super.initialize(pluginUserDirectory, pluginDirectory);	
    }

    @Override
	public String getAuthors() {
        return "Foldwell Labs";
	}

	@Override
	public String getVersion() {
        return "11.0.5";
	}

	@Override
	public String getMinimumApiVersion() {
        return "4.1105";
	}

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a whole major version, while the minimum is a finer-grained
        // string, so the supported range is 4.1105 up through major version 4.
        return 4;
    }

    @Override
	public DocumentViewerFactory[] getDocumentViewerFactories() {
		// Two factory instances differing only in the boolean flag; fresh instances are built on
		// each call.
		return new DocumentViewerFactory[]{new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};
	}
}
