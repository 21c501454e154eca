/*
 * Registers a codon-optimization plug-in with the host by supplying annotation generators along
 * with its name, description, help text and API version bounds. The generator method builds one
 * generator per alphabet, nucleotide and protein, and the other methods return fixed values.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    /**
     * This plug-in defines {@link CodonOptimizationSequenceAnnotationGenerator}
     * for computing annotations on {@link SequenceDocument}s
     *
     * @return Two generators, one for {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet#NUCLEOTIDE} documents
     * and one for {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet#PROTEIN} documents
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array and new generator objects are created on every call, so no generator
        // instance is shared between calls.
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
        // Help simply returns the description, so editing the description changes the help text
        // too.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is returned as a plain int, unlike the string lower bound above.
        return 4;
    }
}
