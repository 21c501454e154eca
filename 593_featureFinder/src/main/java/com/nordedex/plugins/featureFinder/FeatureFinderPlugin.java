/*
 * Registers a Geneious plugin that reports its name, description and supported API range and
 * supplies two sequence annotation generators, both taken from FeatureFinder.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class FeatureFinderPlugin extends NordedexGeneiousPlugin {
	public String getName() {
		return "Feature Finder";
	}

	public String getDescription() {
		return "Annotate sequence with specified annotation sequences based on similarity";
	}

	public String getHelp() {
		// Returning null means the plugin gives no help text.
		return null;
	}

	public String getVersion() {
		return "2027.0.1";
	}

	@Override
	public String getMinimumApiVersion() {
		return "4.202701";
	}

	@Override
	public int getMaximumApiVersion() {
		return 4;
	}

	@Override
	public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
		// A new array is built on each call, with the primary generator placed ahead of the
		// secondary one.
		return new SequenceAnnotationGenerator[]{FeatureFinder.getPrimaryGenerator(), FeatureFinder.getSecondaryGenerator()}; 
	}
}
