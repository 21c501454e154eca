/*
 * Registers the codon-optimization annotation generator with the host plugin framework, and
 * supplies the plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The same generator class is built twice, once for nucleotide input and once for protein
        // input, so both kinds of sequence document get the tool.
        return new SequenceAnnotationGenerator[] {
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE),
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN)
        };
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
        // The help text reuses the description.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * The upper bound is the major API number only, while the lower bound also carries a minor
     * part.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
