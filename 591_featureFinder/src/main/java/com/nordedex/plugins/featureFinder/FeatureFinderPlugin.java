/*
 * Describes a plugin to its host application, supplying its display name, description, version and
 * supported API range, and hands over two sequence annotation generators built by factory methods
 * on FeatureFinder.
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
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * The maximum is given as a bare int, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The array holds exactly two generators, with the primary one first and the secondary one
        // second.
        return new SequenceAnnotationGenerator[]{FeatureFinder.createPrimaryGenerator(), FeatureFinder.createSecondaryGenerator()};
    }
}
