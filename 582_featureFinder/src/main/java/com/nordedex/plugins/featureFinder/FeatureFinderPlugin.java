/*
 * Declares a Geneious plugin that reports its name, description, version and supported API range,
 * and contributes two sequence annotation generators built by static methods of FeatureFinder.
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
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is only the major number 4, while the minimum is a dotted string with a
        // minor part.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new two-element array on each call, with b() first and a() second.
        return new SequenceAnnotationGenerator[] { FeatureFinder.b(), FeatureFinder.a() };
    }
}
