package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses unused warnings, since the host calls these methods rather than code in this file.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class MutationFinderPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Mutation/SNP Finder";
    }

    public String getDescription() {
        return "Finds mutations such as SNPS in a contig";
    }

    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
    }

    /**
     * @return The Version of this build, to display to users, e.g. "1.2.3-beta3.201206251400"
     */
    public String getVersion() {
        return "2026.1.4";
    }

    /**
     * @return The minimum version of the Geneious Public API required by this plugin. Note that this refers to the
     *         version of the API, which does not always change with each release of Geneious itself.
     *         E.g. if this is "4.1", this plugin cannot run on Geneious versions with API versions "4" - "4.0.9".
     */
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * @return The maximum version of the Geneious Public API required by this plugin. Note that this refers to the
     *         version of the API, which does not always change with each release of Geneious itself.
     *         E.g. if this is "5", this plugin will not be loaded on Geneious versions with API versions >"5"
     */
    public int getMaximumApiVersion() {
        // An int, so only a major API version can be capped; a "4.1"-style value cannot be
        // expressed here.
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> list = new ArrayList<SequenceAnnotationGenerator>();
        list.add(new MutationFinderAnnotationGenerator());
        // Adds a second generator only when F.l() is true, so the returned array holds one or two
        // entries.
        if(F.l()) {
           list.add(new RandomAnnotationGenerator());
        }
        // Sizing the target array to the list makes toArray fill and return it directly instead of
        // allocating another.
        return list.toArray(new SequenceAnnotationGenerator[list.size()]);
    }

    // A fresh array with new operation instances is built on every call.
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new ApplyVariantsOperation(),
                new EvaluateCrisprResults()
        };
    }
}
