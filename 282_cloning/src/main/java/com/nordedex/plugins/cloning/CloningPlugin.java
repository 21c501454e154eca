/*
 * Registers the plugin's contributions with the host: one restriction enzyme collection document
 * type, two sequence annotation generators, three viewer factories, eight document operations and
 * one file importer. initialize first runs the superclass setup, then initializes the enzyme set
 * registry, then records the plugin folder in a static field. The static constants
 * (digestOperation, both icon sets and cloningActionOptions) are built once when the class loads
 * and are shared. cloningActionOptions is the parent menu entry that operations such as
 * OneStepGatewayOperation attach to as a submenu.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetRegistry;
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
import com.nordedex.plugins.cloning.gateway.bplr.OneStepGatewayOperation;
import com.nordedex.plugins.cloning.gateway.bplr.bp.BpReactionOperation;
import com.nordedex.plugins.cloning.gateway.bplr.lr.LrReactionOperation;
import com.nordedex.plugins.cloning.insertoperation.InsertOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.GetEnzymesNotCuttingOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseImporter;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;

import java.io.File;

public class CloningPlugin extends NordedexGeneiousPlugin {

    // Plugin folder passed to initialize, kept statically for the rest of the plugin
    static File pluginFolder;

    @Override
    public void initialize(File pluginPath, File pluginFolder) {
        // The order here is superclass setup, then registry, then folder; pluginFolder stays null
        // until this method has run, so static readers must come after initialize.
        super.initialize(pluginPath, pluginFolder);
        EnzymeSetRegistry.initialize();
        // The static field is overwritten on each call, so the last initialize wins.
        CloningPlugin.pluginFolder = pluginFolder;
    }

    @Override
    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    public String getName() {
        return "Cloning";
    }

    public String getVersion() {
        // The supported API range is given two ways: an integer maximum of 4 and a string minimum
        // of "4.54".
        return "5.5.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    public String getMinimumApiVersion() {
        return "4.54";
    }

    /**
     * Loaded once at class load and reused by the document type below on every call.
     */
    public static final Icons enzymeSetIcons = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");
    public DocumentType[] getDocumentTypes() {
        // Exactly one document type, which binds the EnzymeSetDocument class to a display name and
        // the enzyme set icons.
        return new DocumentType[] {new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, enzymeSetIcons)};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new generator instance is built on each call.
        return new SequenceAnnotationGenerator[] {new RestrictionSiteAnnotationGenerator(), new AttAnnotationGenerator()};
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new AnnotatedCutSitesViewerFactory(), new EnzymeSetViewerFactory(), new SenseFragmentsViewerFactory()};
    }


    /**
     * A single static instance, so every call to getDocumentOperations returns this same
     * DigestOperation, while the other operations are created anew on each call.
     */
    public static final DigestOperation digestOperation = new DigestOperation();
    public DocumentOperation[] getDocumentOperations() {
        
        // Kept as locals because the one-step operation is built from their reactions: the BP
        // reaction is fetched with false and the LR reaction with true.
        BpReactionOperation bpReactionOperation = new BpReactionOperation();
        LrReactionOperation lrReactionOperation = new LrReactionOperation();

        // The array holds eight operations, and the host receives them in this order.
        return new DocumentOperation[] {
                digestOperation,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                bpReactionOperation,
                lrReactionOperation,
                new OneStepGatewayOperation(bpReactionOperation.getReaction(false), lrReactionOperation.getReaction(true))
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new RebaseImporter() };
    }

    public static final Icons cloningIcons = IconUtilities.getIcons("cloning16.png", "cloning24.png");
    /**
     * Built once as a static chain of setters: pro-only, shown in the popup menu, the main toolbar
     * and the Tools main menu, with a submenu divider at 0.63.
     */
    public static final GeneiousActionOptions cloningActionOptions = new GeneiousActionOptions("Cloning", "Analyze restriction sites and perform virtual cloning", cloningIcons)
            .setInPopupMenu(true, 0.26)
            .setInMainToolbar(true, 0.26)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16)
            .setProOnly(true)
            .setToolbarName("Cloning")
            .addSubmenuDivider(0.63);
}
