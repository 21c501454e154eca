/*
 * Describes the Feature Finder plugin to its host through getters for its name, description,
 * version and API range, and supplies its annotation work as two generators built by
 * FeatureFinder's factory methods.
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
        // No help text is supplied.
        return null;
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }
    
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array and calls both factories again, with the primary generator
        // first and the secondary second.
        return new SequenceAnnotationGenerator[] { FeatureFinder.createPrimaryGenerator(), FeatureFinder.createSecondaryGenerator() };
    }

}
