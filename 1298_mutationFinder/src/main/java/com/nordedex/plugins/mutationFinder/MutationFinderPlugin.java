/*
 * Describes the mutation-finding plugin to the host framework: its name, help text, version,
 * supported API range, and the annotation generators and document operations it contributes. Each
 * call to the two provider methods builds new generator or operation instances rather than reusing
 * earlier ones.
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
        return "2025.1.3";
     }

     @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

     @Override
    public int getMaximumApiVersion() { return 4; }

     @Override
     public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
         List<SequenceAnnotationGenerator> annotationGenerators = new ArrayList<SequenceAnnotationGenerator>();
         annotationGenerators.add(new MutationFinderAnnotationGenerator());
         // The random generator is added only when F.l() returns true; otherwise the array holds
         // just the mutation finder generator.
         if(F.l()) {
             annotationGenerators.add(new RandomAnnotationGenerator());
         }
         // The list becomes the array type the overridden method must return, keeping insertion
         // order, so the mutation finder generator always comes first.
         return annotationGenerators.toArray(new SequenceAnnotationGenerator[annotationGenerators.size()]);
     }

     @Override
     public DocumentOperation[] getDocumentOperations() {
         return new DocumentOperation[] {
                new ApplyVariantsOperation(),
                new EvaluateCrisprResults()
        };
     }
}
