/*
 * Registers the cloning and restriction-analysis features with the host application: one document
 * type, sequence annotation generators, viewer factories, document operations and a file importer.
 * Startup runs the restriction-analysis setup either on the calling thread or on a background
 * thread. Two atomic flags keep startup and shutdown from overlapping. initialize raises its flag
 * before checking for a running shutdown, and shutdown waits until that flag clears. A startup
 * that finds a shutdown already in progress skips the setup and only waits for the shutdown to
 * end.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.DevelopmentFlags;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionAnalysisInitializer;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.enzymeset.NewEnzymeSetDocumentOperation;
import com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.bplr.OneStepGatewayOperation;
import com.nordedex.plugins.cloning.gateway.bplr.bp.BpReactionOperation;
import com.nordedex.plugins.cloning.gateway.bplr.lr.LrReactionOperation;
import com.nordedex.plugins.cloning.gibson.GibsonAssemblyOperation;
import com.nordedex.plugins.cloning.gibson.GibsonReportDocumentViewerFactory;
import com.nordedex.plugins.cloning.goldengate.GoldenGateOperation;
import com.nordedex.plugins.cloning.goldengate.GoldenGateReportDocumentViewerFactory;
import com.nordedex.plugins.cloning.infusion.InFusionOperation;
import com.nordedex.plugins.cloning.insertoperation.InsertOperation;
import com.nordedex.plugins.cloning.newgibson.GibsonOperation;
import com.nordedex.plugins.cloning.parts.PartsOperation;
import com.nordedex.plugins.cloning.parts.PartsReportDocumentViewerFactory;
import com.nordedex.plugins.cloning.restrictionCloning.RestrictionCloningOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.GetEnzymesNotCuttingOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseImporter;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;
import com.nordedex.plugins.cloning.silentmutationanalysis.SilentMutationGenerator;
import com.nordedex.plugins.cloning.topo.TopoCloningOperation;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloningPlugin extends NordedexGeneiousPlugin {

    public static final String hiddenFolderName = ".hidden_geneious";

    /**
     * True from the start of initialize until the restriction-analysis setup has returned;
     * shutdown polls it.
     */
    AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * True while shutdown is waiting for a pending initialization; initialize polls it.
     */
    AtomicBoolean shuttingDown = new AtomicBoolean(false);

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Raised before checking shuttingDown, so a shutdown that starts after this point waits
        // for the setup to finish instead of running alongside it.
        initializing.set(true);
        // A shutdown is already running. The flag is cleared first so shutdown's wait loop can
        // end. Without that, each side would wait on the other. Initialize then blocks until
        // shutdown is done and returns without running the setup.
        if (shuttingDown.get()) {
            initializing.set(false);
            while (shuttingDown.get()) {
                ThreadUtilities.sleep(50);
            }
            return;
        }
        // On the synchronous path the flag clears only after the setup returns, so initialize does
        // not return until the setup is complete.
        if(Utils.shouldRunSynchronously()) {
            RestrictionAnalysisInitializer.initialize();
            initializing.set(false);
        } else {
            // On the asynchronous path initialize returns at once. The flag stays raised until the
            // worker thread finishes the setup, which is how shutdown knows to keep waiting.
            new Thread("CloningPluginInitialization") {
                @Override
                public void run() {
                    RestrictionAnalysisInitializer.initialize();
                    initializing.set(false);
                }
            }.start();
        }
    }

    /**
     * Polls every 50 ms until any initialization in progress has finished. It then lowers its own
     * flag so that an initialize call waiting on it can return.
     */
    public void shutdown() {
        Logs.fine("cloning.shutdown");
        shuttingDown.set(true);
        while(initializing.get()) {
            ThreadUtilities.sleep(50);
        }
        shuttingDown.set(false);
        Logs.fine("cloning.shutdown finished");
    }

    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    @Override
    public String getName() {
        return "Cloning";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {EnzymeSetDocument.DOCUMENT_TYPE};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds new generator instances.
        return new SequenceAnnotationGenerator[] {new RestrictionSiteAnnotationGenerator(), new AttAnnotationGenerator(), new SilentMutationGenerator()};

    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory(),
                new GibsonReportDocumentViewerFactory(),
                new PartsReportDocumentViewerFactory(),
                new GoldenGateReportDocumentViewerFactory()
        };
    }

    /**
     * A single static instance shared by every array that getDocumentOperations returns; every
     * other operation is created fresh on each call.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    @Override
    public DocumentOperation[] getDocumentOperations() {
        BpReactionOperation bpReactionOperation = new BpReactionOperation();
        LrReactionOperation lrReactionOperation = new LrReactionOperation();
        // Copied into an ArrayList because List.of returns an unmodifiable list and a
        // development-only operation may be appended below.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(List.of(
                digestOperation,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                bpReactionOperation,
                lrReactionOperation,
                new OneStepGatewayOperation(),
                new TopoCloningOperation(),
                new GibsonOperation(),
                new GoldenGateOperation(),
                new RestrictionCloningOperation(),
                new GibsonAssemblyOperation(),
                new InFusionOperation(),
                new NewEnzymeSetDocumentOperation(true),
                new NewEnzymeSetDocumentOperation(false),
                new PartsOperation()));

        // Development builds get one extra operation, appended after all the standard ones.
        if(DevelopmentFlags.isDevelopmentBuild()) {
            operations.add(new ExtractFragmentsDevOnlyOperation());
        }

        // Converting with a zero-length array lets toArray allocate an array of exactly the list's
        // size.
        return operations.toArray(new DocumentOperation[0]);
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new RebaseImporter()};
    }

    @Override
    public List<String> getDependencies()
    {
        // Declares a dependency on exactly one other plugin, identified by its name string.
        return Collections.singletonList("Local Documents");
    }
}
