/*
 * Registers a plugin named Feature Finder with the host, giving its descriptive text, its
 * supported API version range and two sequence annotation generators taken from FeatureFinder.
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
        return null;
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only a major number is given here, matching the leading 4 of the minimum version string.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array, with b()'s generator listed before a()'s.
        return new SequenceAnnotationGenerator[]{FeatureFinder.b(), FeatureFinder.a()};
    }
}
