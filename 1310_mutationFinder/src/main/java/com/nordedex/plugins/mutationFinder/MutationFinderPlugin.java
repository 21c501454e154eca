/*
 * Registers a sequence-analysis plugin with the host: it returns fixed name, help and version
 * metadata, and supplies the annotation generators and document operations the host offers. The
 * generator set depends on a runtime check, while the operation set is fixed.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class MutationFinderPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Mutation/SNP Finder";
    }

    @Override
    public String getDescription() {
        return "Finds mutations such as SNPS in a contig";
    }

    @Override
    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The maximum is given as a bare major number, while the minimum above is a dotted version
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A list is used so the second generator can be left out; the returned array therefore holds
     * one or two generators.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generatorList = new ArrayList<SequenceAnnotationGenerator>();
        generatorList.add(new MutationFinderAnnotationGenerator());

        // The random generator is only offered when this library check passes
        if (F.l()) {
            generatorList.add(new RandomAnnotationGenerator());
        }

        return generatorList.toArray(new SequenceAnnotationGenerator[generatorList.size()]);
    }

    /**
     * Each call creates new operation instances.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
            new ApplyVariantsOperation(),
            new EvaluateCrisprResults()
        };
    }
    
}
