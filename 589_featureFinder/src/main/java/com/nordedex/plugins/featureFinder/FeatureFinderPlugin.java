/*
 * Describes a plugin to its host: its name, description, version and supported API range, plus two
 * sequence annotation generators taken from FeatureFinder.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class FeatureFinderPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Feature Finder";
    }

    public String getDescription() {
        return "Annotate sequence with specified annotation sequences based on similarity";
    }

    @Override
    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array is built on each call, with the primary generator listed before the
        // secondary one.
        return new SequenceAnnotationGenerator[] {FeatureFinder.getPrimaryGenerator(), FeatureFinder.getSecondaryGenerator()};
    }
}
