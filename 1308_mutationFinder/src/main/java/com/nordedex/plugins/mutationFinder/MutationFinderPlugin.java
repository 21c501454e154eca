package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Metadata only; the work is done by the annotation generator.
 */
public class MutationFinderPlugin extends NordedexGeneiousPlugin {

    /** The name of the plugin
     */
    public String getName() {
        return "Mutation/SNP Finder";
    }

    /** The description of this plugin
     */
    public String getDescription() {
        return "Finds mutations such as SNPS in a contig";
    }

    /** The help text of this plugin
     */
    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
    }

    /** returns the current version of this plugin
     */
    public String getVersion() {
        return "5.4.4";
    }

    /**
     * @return The minimum API version that this plugin requires.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    /**
     * @return The maximum API version that this plugin supports.
     */
    @Override
    public int getMaximumApiVersion() {
        // Minimum is a dotted string while the maximum is a bare major number, so any 4.x API at
        // or above 4.44 is accepted.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new generator instance is built on each call; this is the only way the plugin
        // contributes annotations.
        return new SequenceAnnotationGenerator[] {new MutationFinderAnnotationGenerator()};
    }
}
