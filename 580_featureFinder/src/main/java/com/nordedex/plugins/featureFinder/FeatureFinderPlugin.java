/*
 * Describes a plugin to its host by a fixed name, description and API range, and hands the host
 * two sequence annotation generators built by FeatureFinder.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class FeatureFinderPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Feature Finder";
    }

    @Override
    public String getDescription() {
        return "Annotate sequence with specified annotation sequences based on similarity";
    }

    @Override
    public String getHelp() {
        // Returns null, so the plugin supplies no help text.
        return null;
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new array on every call, with the main generator first and the alternative
        // generator second.
        return new SequenceAnnotationGenerator[]{
                FeatureFinder.createGenerator(),
                FeatureFinder.createAlternativeGenerator(),
        };
    }
}
