/*
 * Registers a plugin with a display name, description, version bounds and two sequence annotation
 * generators obtained from FeatureFinder factory methods.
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
        return null;
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The upper API bound is returned as an int, unlike the string lower bound above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array, holding the feature-search generator first and the
        // similarity generator second.
        return new SequenceAnnotationGenerator[]{FeatureFinder.createFeatureSearchGenerator(), FeatureFinder.createSimilarityGenerator()};
    }
}
