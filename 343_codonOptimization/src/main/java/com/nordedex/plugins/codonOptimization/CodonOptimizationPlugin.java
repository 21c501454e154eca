/*
 * Registers a codon optimization plugin with the host, offering one annotation generator for
 * nucleotide sequences and one for protein sequences, along with its name, description and API
 * compatibility range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Both entries are the same generator class, differing only in the alphabet passed to the
        // constructor.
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

    /**
     * Returns the description, so help and description text always match.
     */
    @Override
    public String getHelp() {
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The maximum is a bare major number, while the minimum is a full version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
