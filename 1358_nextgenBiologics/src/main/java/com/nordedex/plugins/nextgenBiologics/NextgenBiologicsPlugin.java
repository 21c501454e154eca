/*
 * Describes a Geneious plugin to its host: a fixed name, description, version and supported API
 * range, plus the document operations and sequence annotation generators it contributes. Each
 * contribution method collects instances into a list only under runtime conditions and returns
 * them as an array, which is empty when those conditions fail.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.ArrayList;
import java.util.List;

public class NextgenBiologicsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "NextgenBiologics";
    }

    public String getDescription() {
        return "Experimental operations for biologics on nextgen sequencing data";
    }

    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2020.0.5";
    }

    /**
     * The minimum is given as a version string while the maximum below is a bare major number;
     * together they bound the host API versions the plugin declares support for.
     */
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> documentOperations = new ArrayList<DocumentOperation>();

        // Operations are offered when a test is running, when G.l() returns true, or in a headless
        // run; if none holds, no operations are registered.
        if(TestGeneious.isRunningTest() || G.l() || Geneious.isHeadless()) {
            documentOperations.add(new NextgenBiologicsAnnotator());
            documentOperations.add(new NextgenBiologicsFrequencyComparison());
            documentOperations.add(new NextgenBiologicsInexactClusteringOperation());
            documentOperations.add(new NextgenBiologicsRemoveDuplicateUmis());
            documentOperations.add(new NextgenBiologicsDatabaseCreatorStep1());
            documentOperations.add(new NextgenBiologicsDatabaseCreatorStep2());
            documentOperations.add(new NextgenBiologicsDatabaseCreatorStep2b());
            documentOperations.add(new NextgenBiologicsDatabaseCreatorStep3());
            documentOperations.add(new NextgenBiologicsDatabaseCreatorStep4());
            documentOperations.add(new NextgenBiologicsDatabaseCreatorStep5());
            documentOperations.add(new NextgenBiologicsDatabaseCreatorFromOtherSpecies());
            documentOperations.add(new NextgenBiologicsAlgorithmComparison());
            documentOperations.add(new BiologicsDatabaseAdjuster());
            documentOperations.add(new NextgenBiologicsSingleCell());
        }

        // Passing a presized array lets toArray fill it directly; with nothing added the result is
        // a zero-length array, never null.
        return documentOperations.toArray(new DocumentOperation[documentOperations.size()]);
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();

        // Unlike the operations above, generators are never registered while a test runs, even if
        // G.l() or headless mode would otherwise allow them.
        if(!TestGeneious.isRunningTest() && (G.l() || Geneious.isHeadless())) {
            generators.add(new MixcrAnnotator());
            generators.add(new AnarciAnnotator());
        }

        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }
}
