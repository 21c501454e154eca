/*
 * Registers a plugin with the host application, giving its name, help text and supported API
 * versions. It also supplies a mutation-finding annotation generator, plus a random one when a
 * flag is set, and two document operations.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class MutationFinderPlugin extends NordedexGeneiousPlugin  {

    public String getName() {
        return "Mutation/SNP Finder";
    }

    public String getDescription() {
        return "Finds mutations such as SNPS in a contig";
    }

    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Returns a whole major number, unlike the minimum, which is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the number of generators varies; the mutation finder always comes
        // first.
        List<SequenceAnnotationGenerator> plugins = new ArrayList<SequenceAnnotationGenerator>();
        plugins.add(new MutationFinderAnnotationGenerator());

        // The random generator is added only when F.l() returns true, so the array has one or two
        // entries.
        if(F.l()) {
            plugins.add(new RandomAnnotationGenerator());
        }
        return plugins.toArray(new SequenceAnnotationGenerator[plugins.size()]);
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call creates new operation instances.
        return new DocumentOperation[] {new ApplyVariantsOperation(), new EvaluateCrisprResults()};
    }

}
