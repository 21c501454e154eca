/*
 * Registers the cloning features with the host application: one enzyme collection document type,
 * two sequence annotation generators, three viewer factories, seven document operations and one
 * file importer. Each getter builds a new array on every call, and all entries are new objects
 * except the shared static digestOperation. initialize calls the superclass first and then stores
 * the data directory in a static field, so that field stays null until the host has called
 * initialize.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.g;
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

public class CloningPlugin extends NordedexGeneiousPlugin {
    /**
     * Package-visible and static, so every instance shares the value from the most recent
     * initialize call; it is null before that call.
     */
    static File dataDirectory;

    public static final Icons icons = IconUtilities.getIcons("cloning16.png", "cloning24.png");

    /**
     * Shared action options: the Cloning entries appear in the popup menu, the main toolbar and
     * the Tools main menu, only for pro users, under a toolbar named "Cloning".
     */
    public static final GeneiousActionOptions cloningActionOptions = new GeneiousActionOptions("Cloning", "Analyze restriction sites and perform virtual cloning", icons
            ).setInPopupMenu(true, 0.26
            ).setInMainToolbar(true, 0.26
            ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16
            ).setProOnly(true).setToolbarName("Cloning").addSubmenuDivider(0.63);

    /**
     * Initializes the plugin and remembers its data directory.
     *
     * @param pluginDirectory The directory that Geneious placed the plugin in.
     * @param dataDirectory The directory in which the plugin stores its data.
     */
    @Override
    public void initialize(File pluginDirectory, File dataDirectory) {
        // The superclass must be set up before this plugin's own state is recorded.
        super.initialize(pluginDirectory, dataDirectory);
        g.a();
        CloningPlugin.dataDirectory = dataDirectory;
    }

    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    public String getName() {
        return "Cloning";
    }

    public String getVersion() {
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        // Together with getMinimumApiVersion this declares the range of host API versions the
        // plugin accepts.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    public static final Icons enzymeSetIcons = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    @Override
    public DocumentType[] getDocumentTypes() {
        // Links EnzymeSetDocument to the collection name and the enzymeSetIcons declared above.
        return new DocumentType[] {
            new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, enzymeSetIcons)
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Restriction sites and att sites are annotated by separate generators.
        return new SequenceAnnotationGenerator[] {new RestrictionSiteAnnotationGenerator(), new AttAnnotationGenerator()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory()
        };
    }

    /**
     * Held as one static instance, so each array from getDocumentOperations contains this same
     * object and code elsewhere can reach it directly.
     */
    public static final DigestOperation digestOperation = new DigestOperation();
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The seven operations are listed in this order: digest, enzymes not cutting, insert,
        // ligate, attB PCR, BP reaction and LR reaction.
        return new DocumentOperation[] {
                digestOperation,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                new BpReactionOperation(),
                new LrReactionOperation()
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new RebaseImporter()
        };
    }
}
