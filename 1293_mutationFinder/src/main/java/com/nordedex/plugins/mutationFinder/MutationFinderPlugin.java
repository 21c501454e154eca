/*
 * Describes a plugin to the host application: its name, description, help text, version and
 * supported API range, plus the annotation generators and document operations it adds.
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
        return "2026.1.1";
    }

    /**
     * Together with getMaximumApiVersion this bounds the host API versions the plugin accepts; the
     * minimum is a full version string, the maximum only a major number.
     */
    @Override
	public String getMinimumApiVersion() {
		return "4.202611";
	}

    /**
	 * @return the most recent major version that this plugin is compatible with.
	 */
	@Override
	public int getMaximumApiVersion() {
		return 4;
	}

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The mutation finder generator always comes first; the random generator is appended only
        // when F.l() returns true, so the array holds one or two entries.
        List<SequenceAnnotationGenerator> list = new ArrayList<SequenceAnnotationGenerator>();
        list.add(new MutationFinderAnnotationGenerator());
        if(F.l()) {
            list.add(new RandomAnnotationGenerator());
        }
        return list.toArray(new SequenceAnnotationGenerator[list.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new instance of each operation is created on every call.
        return new DocumentOperation[] {new ApplyVariantsOperation(), new EvaluateCrisprResults()};
    }
}
