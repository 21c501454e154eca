/*
 * Registers a plugin that gives its name, description and accepted API version range, and supplies
 * two sequence annotation generators obtained from FeatureFinder.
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
        return "2025.2.2";
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new array on each call, with the annotation generator first and the similarity
        // generator second, both from static FeatureFinder methods.
        return new SequenceAnnotationGenerator[] {FeatureFinder.getAnnotationGenerator(), FeatureFinder.getSimilarityGenerator()};
    }
}
