/*
 * Supplies the plugin's metadata, its document operations and its sequence annotation generators,
 * building each array from a list. Both getters gate their contents on
 * TestGeneious.isRunningTest(), H.l() and Geneious.isHeadless(), but combine these checks
 * differently. When their condition fails, they return an empty array rather than null.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.H;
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
        // Help text reuses the description string unchanged.
        return getDescription();
    }

    public String getVersion() {
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Unlike the minimum, which is a string with a suffix after the major number, the maximum is
     * given only as the integer major version.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
    
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        // All fourteen operations are added together or none at all; the returned array keeps this
        // insertion order, so Step1 through Step5 come out in sequence, with Step2b between Step2
        // and Step3.
        if (TestGeneious.isRunningTest() || H.l() || Geneious.isHeadless()) {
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
        List<SequenceAnnotationGenerator> sequenceAnnotationGenerators = new ArrayList<SequenceAnnotationGenerator>();
        // A running test excludes both generators even when H.l() or headless is true, whereas a
        // test alone is enough to enable the operations above.
        if (!TestGeneious.isRunningTest() && (H.l() || Geneious.isHeadless())) {
            sequenceAnnotationGenerators.add(new MixcrAnnotator());
            sequenceAnnotationGenerators.add(new AnarciAnnotator());
        }
        return sequenceAnnotationGenerators.toArray(new SequenceAnnotationGenerator[sequenceAnnotationGenerators.size()]);
    }
}
