/*
 * Registers the plugin's document operations, sequence annotation generators and file importer
 * with the host platform, along with its name, description and API version range. Each
 * registration method builds fresh instances on every call and returns an empty array when
 * isPluginEnabled is false. Annotation generators are additionally withheld while tests run, so
 * tests see the operations and importer but no generators.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.ArrayList;
import java.util.List;

public class NextgenBiologicsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "NextgenBiologics";
    }

    @Override
    public String getDescription() {
        return "Experimental operations for biologics on nextgen sequencing data";
    }

    @Override
    public String getHelp() {
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
        // All operations are added in one fixed order, which becomes the order of the returned
        // array. When the check fails the array is empty rather than null.
        if(isPluginEnabled()) {
            ops.add(new NextgenBiologicsAnnotator());
            ops.add(new NextgenBiologicsFrequencyComparison());
            ops.add(new NextgenBiologicsInexactClusteringOperation());
            ops.add(new NextgenBiologicsRemoveDuplicateUmis());
            ops.add(new NextgenBiologicsDatabaseCreatorStep1());        // 1
            ops.add(new NextgenBiologicsDatabaseCreatorStep2());        // 2
            ops.add(new NextgenBiologicsDatabaseCreatorStep2b());       // 2b
            ops.add(new NextgenBiologicsDatabaseCreatorStep3());        // 3
            ops.add(new NextgenBiologicsDatabaseCreatorStep4());        // 4
            ops.add(new NextgenBiologicsDatabaseCreatorStep5());        // 5
            ops.add(new NextgenBiologicsDatabaseCreatorFromOtherSpecies());
            ops.add(new NextgenBiologicsAlgorithmComparison());
            ops.add(new BiologicsDatabaseAdjuster());
            ops.add(new NextgenBiologicsSingleCell());

        }
        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    /**
     * True if any of three checks passes: a test run, F.l(), or a headless session that is not a
     * command-line session.
     */
    private boolean isPluginEnabled() {
        return TestGeneious.isRunningTest() || F.l() || (Geneious.isHeadless() && !Geneious.isCommandLine());
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> gens = new ArrayList<SequenceAnnotationGenerator>();
        // Unlike the operations and importer, generators are skipped during test runs even though
        // isPluginEnabled itself returns true there.
        if(!TestGeneious.isRunningTest() && isPluginEnabled()) {
            gens.add(new MixcrAnnotator());
            gens.add(new IgBlastAnnotator());
            gens.add(new AnarciAnnotator());
            gens.add(new AbnumAnnotator());
            gens.add(new ImgtVQuestAnnotator());
            gens.add(new NextgenBiologicsGeneiousAnnotator());
            gens.add(new BiologicsMultiAlgorithmAnnotator());
            gens.add(new BiologicsCompareNumberingAnnotator());
        }
        return gens.toArray(new SequenceAnnotationGenerator[gens.size()]);
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Returns a one-element array when enabled and an empty array otherwise, never null.
        if(isPluginEnabled()) {
            return new DocumentFileImporter[]{
                new ImgtFastaImporter()
            };
        }
        else {
            return new DocumentFileImporter[0];
        }
    }
}
