/*
 * Registers a plugin with the host, giving fixed name, description, version and API-range values,
 * and supplies two sequence annotation generators obtained from FeatureFinder.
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new two-element array is built on each call, with the similarity generator first and
        // the alternate generator second.
        return new SequenceAnnotationGenerator[] {FeatureFinder.getSimilarityGenerator(), FeatureFinder.getAlternateGenerator()};
    }

}
