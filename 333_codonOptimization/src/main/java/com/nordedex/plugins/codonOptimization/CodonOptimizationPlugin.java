/*
 * Registers two codon-optimization annotation generators, one for nucleotide and one for protein
 * sequences, and gives the host the plugin's name, description, help and supported API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds new generator instances, which differ only in the alphabet passed in.
        return new SequenceAnnotationGenerator[] {
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE),
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN),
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
        // Help reuses the description, so editing getDescription changes both.
        return getDescription();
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
        // The maximum is a bare major version, unlike the more detailed minimum string.
        return 4;
    }

}
