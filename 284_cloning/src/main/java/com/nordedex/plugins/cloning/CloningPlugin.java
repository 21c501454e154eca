package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionAnalysisSetup;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.bplr.BpReactionOperation;
import com.nordedex.plugins.cloning.gateway.bplr.LrReactionOperation;
import com.nordedex.plugins.cloning.insertoperation.InsertOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.GetEnzymesNotCuttingOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseImporter;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;

import java.io.File;

/**
 * Registers the cloning document types, annotation generators, viewers, operations and importer
 * with Geneious. The host calls the getters below to collect them.
 */
public class CloningPlugin extends NordedexGeneiousPlugin {
    /**
     * Set once in initialize and shared by the whole class. It stays null until the host has
     * called initialize.
     */
    static File pluginDirectory;
    
    @Override
    public void initialize(File myFile, File pluginDirectory) {
        // The superclass runs first so its own setup is done before restriction analysis is
        // initialised and the directory is stored.
        super.initialize(myFile, pluginDirectory);
        RestrictionAnalysisSetup.initialize();
        CloningPlugin.pluginDirectory = pluginDirectory;
    }
    
    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    public String getName() {
        return "Cloning";
    }    

    public String getVersion() {
        return "5.4.2";
    }

    /**
     * Together with getMinimumApiVersion this states the range of Geneious API versions the plugin
     * accepts: at least 4.42 and within major version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.42";
    }

    /**
     * Built once when the class loads. The action options and the document type below both reuse
     * these static icon sets.
     */
    public static final Icons cloningIcons = IconUtilities.getIcons("cloning16.png", "cloning24.png");

    /**
     * The decimals are ordering weights that place this entry among other actions in the popup
     * menu, main toolbar and Tools menu.
     */
    public static final GeneiousActionOptions cloningActionOptions =
            new GeneiousActionOptions("Cloning", "Analyze restriction sites and perform virtual cloning", cloningIcons)
                    .setInPopupMenu(true, 0.26)
                    .setInMainToolbar(true, 0.26)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16)
                    .setProOnly(true)
                    .setToolbarName("Cloning")
                    .addSubmenuDivider(0.63);

    public static final Icons enzymeSetIcons = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    /**
     * Returns one document type, so that EnzymeSetDocument instances are shown under the given
     * name with the enzyme set icons.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, enzymeSetIcons)
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new RestrictionSiteAnnotationGenerator(),
                new AttAnnotationGenerator()
        };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory()
        };
    }    

    /**
     * Kept in a public static field so other code can reach this instance. getDocumentOperations
     * returns this same object rather than a new one.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    /**
     * Each call builds new instances of every operation except digestOperation.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                digestOperation,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                new BpReactionOperation(),
                new LrReactionOperation()
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new RebaseImporter()};
    }
}
