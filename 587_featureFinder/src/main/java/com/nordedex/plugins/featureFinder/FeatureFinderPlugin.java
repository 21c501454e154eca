/*
 * Registers the feature finder with the host plugin framework by reporting its name, description,
 * version and supported API range, and by supplying its two sequence annotation generators.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * This class implements the FeatureFinder Plugin.
 */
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
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        // The minimum API version is given as a dotted string, while the maximum below is a single
        // whole number.
        return "4.202101";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Generate the list of SequenceAnnotationGenerators
     * @return the list of SequenceAnnotationGenerators for this plugin
     */
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array is built on each call, with the primary generator first and the secondary
        // generator second.
        return new SequenceAnnotationGenerator[] {
                FeatureFinder.getPrimaryGenerator(), FeatureFinder.getSecondaryGenerator()
        };
    }

}
