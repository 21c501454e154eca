/*
 * Registers a Geneious plugin that names and describes itself, states the API range it supports,
 * and offers two sequence annotation generators obtained from FeatureFinder.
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
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The upper bound is a plain integer major number, unlike the dotted minimum string returned
     * above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A fresh array is built on each call, listing the primary generator before the secondary
        // one.
        return new SequenceAnnotationGenerator[] {
            FeatureFinder.getPrimaryGenerator(),
            FeatureFinder.getSecondaryGenerator()
        };
    }
}
