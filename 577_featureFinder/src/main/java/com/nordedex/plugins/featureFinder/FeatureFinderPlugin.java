/*
 * Registers the feature finder with the host, giving its name, description and supported API
 * range, and supplies a nucleotide and a protein annotation generator.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class FeatureFinderPlugin  extends NordedexGeneiousPlugin {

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
        // No help text is supplied.
        return null;
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }



    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    @SuppressWarnings("deprecation")
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call creates new finders.
        return new SequenceAnnotationGenerator[]{
                FeatureFinder.createNucleotideFinder(),
                FeatureFinder.createProteinFinder()};
    }


}
