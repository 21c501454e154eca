/*
 * Describes the plugin to its host: fixed strings give its name, description, help, version and
 * supported API range. The two factory methods build fresh generator and operation objects on
 * every call. The mutation finder generator is always offered, and a second generator is added
 * only when F.l() returns true.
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
         return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The maximum is a bare major number, unlike the dotted string minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the result holds one or two generators, depending on the F.l()
        // check.
        List<SequenceAnnotationGenerator> list = new ArrayList<SequenceAnnotationGenerator>();
        list.add(new MutationFinderAnnotationGenerator());
        if(F.l()) {
            list.add(new RandomAnnotationGenerator());
        }
        return list.toArray(new SequenceAnnotationGenerator[list.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Both operations are always offered, with no condition.
        return new DocumentOperation[]{new ApplyVariantsOperation(), new EvaluateCrisprResults()};
    }
}
