/*
 * Plugin entry point that supplies a fixed name and description, declares API version bounds, and
 * offers two sequence annotation generators taken from static calls on FeatureFinder.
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
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }
    
    public int getMaximumApiVersion() {
        return 4;
    }
    
    /**
     * Each call builds a new two-element array, with the main generator first and the alternate
     * one second.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { FeatureFinder.getAnnotationGenerator(), FeatureFinder.getAlternateAnnotationGenerator() };
    }
    
}
