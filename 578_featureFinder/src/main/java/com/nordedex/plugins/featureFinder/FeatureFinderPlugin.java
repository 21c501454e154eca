/*
 * Registers the feature finder with the host, reporting its name, description, version and
 * supported API range. Each call to getSequenceAnnotationGenerators builds two new generators from
 * FeatureFinder's factories, nucleotide first and then protein.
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
        // No plugin-level help is given; each generator supplies its own through getHelp.
        return null;
    }

    @Override
    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {FeatureFinder.nucleotideFinder(), FeatureFinder.proteinFinder()};
    }


}
