/*
 * Registers the plugin with the host, giving its name, description, version and supported API
 * range, and supplies two sequence annotation generators built by FeatureFinder.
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
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major API number, while the minimum is a full version string.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The primary generator is listed before the secondary one.
        return new SequenceAnnotationGenerator[]{
                FeatureFinder.createPrimaryGenerator(),
                FeatureFinder.createSecondaryGenerator()
        };
    }
}
