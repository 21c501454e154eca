/*
 * Registers the cloning features with the host application: one document type for enzyme
 * collections, a restriction-site annotation generator, three viewer factories, seven document
 * operations and one file importer, each supplied through its own getter. The static
 * cloningActionOptions is the shared parent menu entry that operations in this package pass when
 * they build their submenu items. The static dataFolder is filled in by initialize, so other
 * classes in the package can read it only after that call.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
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
     * Icon pair used by the Cloning parent action below for its menu entry and toolbar button.
     */
    public static final Icons cloningIcons = IconUtilities.getIcons("cloning16.png", "cloning24.png");

    /**
     * Parent action that groups the cloning operations; submenu entries such as LigateOperation
     * and GetEnzymeSetOperation pass it to createSubmenuActionOptions. It is pro-only and appears
     * in the popup menu, the main toolbar and the Tools menu.
     */
    public static final GeneiousActionOptions cloningActionOptions = new GeneiousActionOptions(
            "Cloning",
            "Analyze restriction sites and perform virtual cloning", cloningIcons)
            .setInPopupMenu(true, 0.26)
            .setInMainToolbar(true, 0.26)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16)
            .setProOnly(true)
            .setToolbarName("Cloning")
            .addSubmenuDivider(0.63);

    /**
     * Package-visible and static, so it stays null until initialize has run and then holds the
     * data folder the host passed in.
     */
    static File dataFolder;

    @Override
    public void initialize(File pluginPath, File dataFolder) {
        // The superclass is initialized first, before any enzyme data is requested.
        super.initialize(pluginPath, dataFolder);
        // Asks for the commercially available enzyme set during startup; the returned document is
        // not kept here.
        CommerciallyAvailableEnzymes.getEnzymeSetDocument();
        CloningPlugin.dataFolder = dataFolder;
    }

    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    public String getName() {
        return "Cloning";
    }

    public String getVersion() {
        return "5.1.7";
    }

    public int getMaximumApiVersion() {
          return 4;
      }
  
      public String getMinimumApiVersion() {
          return "4.0";
      }
  
    /**
     * Icons for the Restriction Enzyme Collection document type registered in getDocumentTypes.
     */
    public static final Icons enzymeSetIcons = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, enzymeSetIcons)};

    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new RestrictionSiteAnnotationGenerator()};
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new AnnotatedCutSitesViewerFactory(), new EnzymeSetViewerFactory(), new SenseFragmentsViewerFactory()};

    }

    /**
     * A single shared instance that every call to getDocumentOperations returns, whereas the other
     * operations there are created anew on each call.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{digestOperation, new GetEnzymesNotCuttingOperation(), new InsertOperation(),
                new LigateOperation(), new AttBPcrOperation(), new BpReactionOperation(), new LrReactionOperation()};
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new RebaseImporter()};
    }
}
