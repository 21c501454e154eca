/*
 * Registers the plugin's name, description and the host API version range it accepts, and supplies
 * its annotation generators. getHelp returns null. Each call to getSequenceAnnotationGenerators
 * builds two new generators, nucleotide first, then protein.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Plugin that does a BLAST-like search of an input sequence for annotations from an annotated sequence library.
 *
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
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // Lowest host API version accepted, given as a string, while the upper bound below is a
        // plain integer.
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Fresh instances are created on every call rather than cached.
        return new SequenceAnnotationGenerator[] {FeatureFinder.createNucleotideFinder(), FeatureFinder.createProteinFinder()};
    }
}
