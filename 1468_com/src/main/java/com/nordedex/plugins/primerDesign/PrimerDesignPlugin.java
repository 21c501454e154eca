/*
 * Registers the primer and probe design features with the host application: the annotation
 * generators and document operations, the API version range and a dependency on the local
 * documents plugin. initialize prepares restriction analysis either on the calling thread or on a
 * background thread. The background path also warms the oligo document cache.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionAnalysisInitializer;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.primerDesign.extension.AddExtensionGenerator;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;
import com.nordedex.plugins.primerDesign.testing.AddPrimersAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testing.SearchPrimersAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testing.TestPrimersAnnotationGenerator;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class PrimerDesignPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Primer and Probe Design";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to design and test primers and DNA probes";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public void initialize(File cacheManagerPluginDirectory, File pluginDirectory) {
        // The base class is initialised first, before any restriction data is loaded.
        super.initialize(cacheManagerPluginDirectory, pluginDirectory);
        // In synchronous startup, restriction analysis is ready before initialize returns.
        // Otherwise initialize returns at once and the thread loads the data later, so other code
        // cannot assume it is already there.
        if(Utils.isInitializingSynchronously()) {
            RestrictionAnalysisInitializer.initialize();
        } else {
            new Thread("PrimerDesignInitialization") {
                @Override
                public void run() {
                    RestrictionAnalysisInitializer.initialize();
                    //Initialize the cache in the background
                    OligoDocumentCache.getCache();
                }
            }.start();
        }
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is given as a string, while the maximum is the major number 4.
        return "4.202614";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The characteristics generator appears twice, once with the primers menu options and once
        // with its no-argument constructor; the map generator also uses its no-argument
        // constructor.
        return new SequenceAnnotationGenerator[]{
                new DesignAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new CharacteristicsAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new CharacteristicsAnnotationGenerator(),
                new AddExtensionGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new MapPrimersAnnotationGenerator(),
                new TestPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new SearchPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new AddPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS)
        };
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // NewOligoOperation is the only operation here created without the primers menu options;
        // it supplies its own action options.
        return new DocumentOperation[]{
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation()
        };
    }

    /**
     * Returns a centred HTML credits pane with a 5-pixel empty border below it.
     */
    public static JComponent createCreditsComponent() {
        JTextPane primer3Credits = GTextPane.createHtmlPane(
                "<center><i>" +
                        "<span style=\"font-size:90%;\">" +
                        "Primer design uses a modified version of " +
                        "<a href=\"https://sourceforge.net/projects/primer3/files/primer3/\">" +
                        "Primer3 2.3.7</a>" +
                         "</span></i>" +
                "</center>"
        );
        primer3Credits.setBorder(new EmptyBorder(0, 0, 5, 0));
        return primer3Credits;
    }

    @Override
    public List<String> getDependencies() {
        // Declares the one plugin this plugin depends on.
        return Collections.singletonList("Local Documents");
    }
}
