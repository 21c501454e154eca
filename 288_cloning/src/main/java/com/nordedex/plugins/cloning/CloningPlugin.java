/*
 * Registers the cloning and restriction-analysis features with the host application and loads
 * restriction enzymes in the background at startup. initialize starts a named thread that calls
 * RestrictionEnzymeLoader.load and, outside tests and headless runs, RebaseUpdater.updateEnzymes.
 * The initializing flag stays true until that thread ends. shutdown raises shutdownRequested and
 * polls until initializing clears, so it waits for loading to finish. If initialize runs while a
 * shutdown is still waiting, it waits for that shutdown to end and skips loading. The getters
 * return new arrays of document types, annotation generators, viewers, operations and importers on
 * each call.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzymeLoader;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.enzymeset.NewEnzymeSetDocumentOperation;
import com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.clonase.OneStepGatewayOperation;
import com.nordedex.plugins.cloning.gateway.bplr.bpreaction.BpReactionOperation;
import com.nordedex.plugins.cloning.gateway.bplr.lrreaction.LrReactionOperation;
import com.nordedex.plugins.cloning.gibson.GibsonAssemblyOperation;
import com.nordedex.plugins.cloning.gibson.GibsonReportDocumentViewerFactory;
import com.nordedex.plugins.cloning.goldengate.GoldenGateOperation;
import com.nordedex.plugins.cloning.insertoperation.InsertOperation;
import com.nordedex.plugins.cloning.newgibson.GibsonOperation;
import com.nordedex.plugins.cloning.restrictionCloning.RestrictionCloningOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.GetEnzymesNotCuttingOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseImporter;
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseUpdater;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;
import com.nordedex.plugins.cloning.silentmutationanalysis.SilentMutationGenerator;
import com.nordedex.plugins.cloning.topo.TopoCloningOperation;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main class for the Cloning plugin.
 */
public class CloningPlugin extends NordedexGeneiousPlugin {
    /** Name of the hidden folder; it starts with '.' so it is hidden. */
    public static final String HIDDEN_DIRECTORY_NAME = ".hidden_geneious";

    /**
     * True from the start of initialize until the background load ends, or until initialize backs
     * off for a shutdown; shutdown polls it so it never returns while loading still runs.
     */
    AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * True only while shutdown is waiting; initialize reads it after setting initializing and, if
     * it is set, waits instead of loading.
     */
    AtomicBoolean shutdownRequested = new AtomicBoolean(false);

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Set before shutdownRequested is read, so a shutdown that starts after this point is sure
        // to see the flag and wait for the load.
        initializing.set(true);
        if (shutdownRequested.get()) {
            // A shutdown is in progress: wait for it to finish instead of initializing.
            initializing.set(false);
            while (shutdownRequested.get()) {
                ThreadUtilities.sleep(50);
            }
            return;
        }

        // Loading runs on this thread so initialize returns at once; a shutdown that comes in
        // meanwhile waits for the thread to finish.
        final Thread initializationThread = new Thread("CloningPluginInitialization") {
            @Override
            public void run() {
                try {
                    RestrictionEnzymeLoader.load();
                    // Under tests or in headless mode only the load above runs and the update step
                    // is skipped.
                    if (!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                        // The listener is built on this thread object.
                        RebaseUpdater.updateEnzymes(new CancelProgressListener(this));
                    }
                } finally {
                    // Cleared in finally so that a throw from loading or updating still releases a
                    // waiting shutdown.
                    initializing.set(false);
                }
            }
        };
        initializationThread.start();
    }

    @Override
    public void shutdown() {
        Logger2.log("cloning.shutdown");
        shutdownRequested.set(true);
        // Polls every 50 ms and returns only once the background thread has cleared the flag.
        while (initializing.get()) {
            ThreadUtilities.sleep(50);
        }
        // Cleared so that a later initialize loads again instead of waiting.
        shutdownRequested.set(false);
        Logger2.log("cloning.shutdown finished");
    }

    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    public String getName() {
        return "Cloning";
    }

    public String getVersion() {
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                EnzymeSetDocument.DOCUMENT_TYPE
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new RestrictionSiteAnnotationGenerator(),
                new AttAnnotationGenerator(),
                new SilentMutationGenerator()
        };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory(),
                new GibsonReportDocumentViewerFactory()
        };
    }

    /**
     * A single shared instance, returned by every call to getDocumentOperations, whereas the other
     * operations are created anew on each call; it is public and static, so other code can reach
     * the same object.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    public DocumentOperation[] getDocumentOperations() {
        BpReactionOperation bpOperation = new BpReactionOperation();
        LrReactionOperation lrOperation = new LrReactionOperation();
        return new DocumentOperation[]{
                digestOperation,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                bpOperation,
                lrOperation,
                new OneStepGatewayOperation(),
                new TopoCloningOperation(),
                new GibsonOperation(),
                new GoldenGateOperation(),
                new RestrictionCloningOperation(),
                new GibsonAssemblyOperation(),
                new NewEnzymeSetDocumentOperation(true),
                new NewEnzymeSetDocumentOperation(false)
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new RebaseImporter()
        };
    }

    @Override
    public List<String> getDependencies() {
        // Names the "Local Documents" plugin as the only dependency.
        return Collections.singletonList("Local Documents");
    }
}
