/*
 * Registers the cloning features with the host plugin framework: a document type for restriction
 * enzyme collections, two sequence annotation generators, three viewer factories, eight document
 * operations and one file importer, with shared icons and action options for a Cloning menu and
 * toolbar entry. The host calls initialize first, which stores the data directory in a
 * package-visible static field. Each getter builds a fresh array on every call, though the digest
 * operation inside it is one shared static instance.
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

    public static final Icons cloningIcons = IconUtilities.getIcons("cloning16.png", "cloning24.png");
    /**
     * The action appears in the popup menu, the main toolbar and the Tools menu, and is restricted
     * to pro users; the decimal arguments are placement weights within each location.
     */
    public static final GeneiousActionOptions cloningActionOptions = new GeneiousActionOptions("Cloning", "Analyze restriction sites and perform virtual cloning", cloningIcons).
            setInPopupMenu(true, 0.26).
            setInMainToolbar(true, 0.26).
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16).
            setProOnly(true).
            setToolbarName("Cloning").
            addSubmenuDivider(0.63);

    /**
     * Null until initialize has run, since it is only assigned there; other classes in this
     * package read it directly.
     */
    static File dataDirectory;

    @Override
    public void initialize(File pluginPath, File dataDirectory) {
        // The superclass setup runs first, then g.a(), and only after both is the static data
        // directory published.
        super.initialize(pluginPath, dataDirectory);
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
        return "5.5.7";
    }

    /**
     * The maximum is an integer major version and the minimum a string; together they bound the
     * host API versions this plugin declares itself compatible with.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.57";
    }


    public static final Icons enzymeSetIcons = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    public DocumentType[] getDocumentTypes() {
        // Ties EnzymeSetDocument to the display name and the enzyme set icons declared just above.
        return new DocumentType[] { new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, enzymeSetIcons) };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new RestrictionSiteAnnotationGenerator(),
                new AttAnnotationGenerator(),
        };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory(),
        };
    }

    /**
     * Held statically, so every array from getDocumentOperations contains this same object, while
     * the other operations are created anew on each call.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    public DocumentOperation[] getDocumentOperations() {
        // Kept in locals so the one-step operation can be built from their option sets: BP options
        // are created with false and LR options with true.
        BpReactionOperation bpReactionOperation = new BpReactionOperation();
        LrReactionOperation lrReactionOperation = new LrReactionOperation();
        return new DocumentOperation[]{
                digestOperation,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                bpReactionOperation,
                lrReactionOperation,
                new OneStepGatewayOperation(bpReactionOperation.createOptions(false), lrReactionOperation.createOptions(true))
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new RebaseImporter()
        };
    }

}
