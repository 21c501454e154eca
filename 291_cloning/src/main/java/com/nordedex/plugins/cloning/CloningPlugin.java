package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.bplr.OneStepGatewayOperation;
import com.nordedex.plugins.cloning.gateway.bplr.bp.BpReactionOperation;
import com.nordedex.plugins.cloning.gateway.bplr.lr.LrReactionOperation;
import com.nordedex.plugins.cloning.gibson.GibsonAssemblyOperation;
import com.nordedex.plugins.cloning.gibson.GibsonReportDocumentViewerFactory;
import com.nordedex.plugins.cloning.goldengate.GoldenGateOperation;
import com.nordedex.plugins.cloning.insertoperation.InsertOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.GetEnzymesNotCuttingOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseImporter;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;
import com.nordedex.plugins.cloning.topo.TopoCloningOperation;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.bO;

public class CloningPlugin extends NordedexGeneiousPlugin {

    public static final String HIDDEN_FOLDER_NAME = ".hidden_geneious";

    // flags coordinating background initialization with shutdown
    AtomicBoolean initializing = new AtomicBoolean(false);
    AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /* Called when the plugin is initialized at startup. Put any one-off initialization here.
    *
    **/
    @Override
    public void initialize(File pluginDirectory, File pluginDataDirectory) {
        super.initialize(pluginDirectory, pluginDataDirectory);
        initializing.set(true);
        // If shutdown has already begun, initialization is abandoned. The initializing flag is
        // cleared first so that the waiting shutdown loop can finish.
        if(shuttingDown.get()) {
            initializing.set(false);
            // Block until shutdown resets its flag, so initialize never returns while shutdown is
            // still in progress.
            while(shuttingDown.get()){
                ThreadUtilities.sleep(50);//wait for shutdown to finish
            }
            return;//initialization tasks shouldn't run if shutdown has been called first.
        }
        // Initialization runs on a separate thread so startup is not blocked; that thread is
        // expected to clear the initializing flag when it finishes, otherwise shutdown waits
        // forever.
        new CloningPlugin$1(this, "CloningPluginInitialization").start();
    }

    public void shutdown() {
        bO.b("cloning.shutdown");
        // Setting this flag before polling means an initialize call arriving now sees it and backs
        // out instead of starting the background thread.
        shuttingDown.set(true);
        // Poll every 50 ms until any running initialization clears its flag; only then is it safe
        // to let shutdown complete.
        while(initializing.get()){
            ThreadUtilities.sleep(50);//waiting for initialize to finish
        }
        // Resetting the flag releases an initialize call that is waiting in its own loop.
        shuttingDown.set(false);
        bO.b("cloning.shutdown finished");
    }

    /**
     * @return A short description of the plugin.
     */
    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    /**
     * @return The name of the plugin.
     */
    public String getName() {
        return "Cloning";
    }

    /**
     * @return The current version of the plugin
     */
    public String getVersion() {
        return "9.1.8";
    }

    /**
     * @return The maximum version of the Geneious API that this plugin is compatible with.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return The minimum version of the Geneious API that this plugin is compatible with.
     */
    public String getMinimumApiVersion() {
        return "4.918";
    }

    public static final Icons enzymeSetIcons = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    /**
     * @return The document types that this plugin defines.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {EnzymeSetDocument.a};
    }

    /**
     * @return The Annotation Generators that this plugin defines.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new RestrictionSiteAnnotationGenerator(), new AttAnnotationGenerator()};
    }

    /**
     * @return A list of all document viewer factories this plugin defines.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory(),
                new GibsonReportDocumentViewerFactory()
        };
    }

    /**
     * A single shared instance, returned by every getDocumentOperations call, so other code can
     * refer to it through this static field.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    /**
     * @return The Document Operations defined by this plugin.
     */
    public DocumentOperation[] getDocumentOperations() {
        // A fresh reaction operation instance is created on every call, unlike the shared digest
        // operation.
        BpReactionOperation bpReaction = new BpReactionOperation();
        LrReactionOperation lrReaction = new LrReactionOperation();

        return new DocumentOperation[]{
                digestOperation,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                bpReaction,
                lrReaction,
                new OneStepGatewayOperation(),
                new TopoCloningOperation(),
                new GibsonAssemblyOperation(),
                new GoldenGateOperation()
        };
    }

    /**
     * @return The importers that this plugin defines.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        //add rebase importer
        return new DocumentFileImporter[] {new RebaseImporter()};
    }
}
