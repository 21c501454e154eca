/*
 * Registers the NextgenBiologics document operations and sequence annotation generators.
 * getDocumentOperations returns its full list only in tests, in headless runs or when G.l() is
 * true, and returns an empty array otherwise. The MixcrAnnotator and AnarciAnnotator generators
 * are offered when G.l() is true or in headless runs, but never during tests.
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

    @Override
    public String getHelp() {
        // Help text reuses the description string.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        // Together with getMaximumApiVersion, this bounds the supported API from 4.202004 up to
        // major version 4.
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        // All operations share one gate; when it fails, the returned array is empty rather than
        // null.
        if (TestGeneious.isRunningTest() || G.l() || Geneious.isHeadless()) {
            operations.add(new NextgenBiologicsAnnotator());
            operations.add(new NextgenBiologicsFrequencyComparison());
            operations.add(new NextgenBiologicsInexactClusteringOperation());
            operations.add(new NextgenBiologicsRemoveDuplicateUmis());

            operations.add(new NextgenBiologicsDatabaseCreatorStep1());
            operations.add(new NextgenBiologicsDatabaseCreatorStep2());
            operations.add(new NextgenBiologicsDatabaseCreatorStep2b());
            operations.add(new NextgenBiologicsDatabaseCreatorStep3());
            operations.add(new NextgenBiologicsDatabaseCreatorStep4());
            operations.add(new NextgenBiologicsDatabaseCreatorStep5());
            operations.add(new NextgenBiologicsDatabaseCreatorFromOtherSpecies());

            operations.add(new NextgenBiologicsAlgorithmComparison());

            operations.add(new BiologicsDatabaseAdjuster());

            operations.add(new NextgenBiologicsSingleCell());

        }

        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<>();
        // The test check is negated here, so generators are withheld in tests even though
        // operations are offered there.
        if(!TestGeneious.isRunningTest() && (G.l() || Geneious.isHeadless())) {
            generators.add(new MixcrAnnotator());
            generators.add(new AnarciAnnotator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }
}
