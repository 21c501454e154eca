/*
 * Registers a codon-optimization plugin that supplies two annotation generators, one for
 * nucleotide and one for protein sequences, plus its name, description, version and supported API
 * range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Both entries are the same generator class, built with different alphabets, so each
        // sequence type gets its own generator.
        return new SequenceAnnotationGenerator[]{new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE), new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN)};
    }

    @Override
    public String getName() {
        return "CodonOptimize";
    }

    @Override
    public String getDescription() {
        return "Tools to support codon optimization";
    }

    @Override
    public String getHelp() {
        // Help reuses the description, so editing the description changes the help text too.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        // The minimum API is a full version string, but the maximum is only a major version
        // number.
        return 4;
    }


}
