/*
 * Declares the plugin's name, description and version bounds, and exposes its four document
 * operations and its annotation generator only under certain runtime conditions. The operations
 * appear during tests, when running headless, or when F.b() returns true. The generator needs
 * headless or F.b(), and is withheld during tests even then.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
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
        // Help repeats the description text.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> documentOperations = new ArrayList<>();
        // If none of the three conditions holds, the plugin exposes no operations.
        if(TestGeneious.isRunningTest() || F.b() || Geneious.isHeadless()) {
            documentOperations.add(new NextgenBiologicsAnnotator());
            documentOperations.add(new NextgenBiologicsDatabaseCreator());
            documentOperations.add(new NextgenBiologicsDatabaseCreator2());
            documentOperations.add(new NextgenBiologicsComparison());
        }

        // Returns an empty array, never null, when no operation was added.
        return documentOperations.toArray(new DocumentOperation[documentOperations.size()]);
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<>();
        // Unlike the operations, the generator is left out whenever a test is running.
        if(!TestGeneious.isRunningTest() && (F.b() || Geneious.isHeadless())) {
            generators.add(new MixcrAnnotator());
        }

        return generators.toArray(new SequenceAnnotationGenerator [generators.size()]);
    }
}
