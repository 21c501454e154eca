/*
 * Registers the cloning and restriction-analysis features with the host application: one document
 * type, sequence annotation generators, viewers, operations and a REBASE importer. Startup loads
 * the Type II enzyme database, either on the calling thread or on a background thread. Shutdown
 * waits for any startup load to finish. The two atomic flags coordinate initialize and shutdown so
 * neither leaves the other blocked: shutdown polls until initializing clears, and an initialize
 * that arrives during shutdown clears its own flag, waits out the shutdown and skips loading.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.DevelopmentMode;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeDatabase;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.enzymeset.NewEnzymeSetDocumentOperation;
import com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.ligation.OneStepGatewayOperation;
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
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseStartupCheck;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;
import com.nordedex.plugins.cloning.silentmutationanalysis.SilentMutationGenerator;
import com.nordedex.plugins.cloning.topo.TopoCloningOperation;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloningPlugin extends NordedexGeneiousPlugin {

    public static final String HIDDEN_GENEIOUS = ".hidden_geneious";

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Set before the shutdown check so that a concurrent shutdown waits for this call to
        // finish, however it ends.
        initializing.set(true);
        if(shuttingDown.get()) {
            // Cleared before waiting, because shutdown itself waits for this flag to clear and
            // would otherwise never finish, leaving both threads polling each other.
            initializing.set(false);
            while(shuttingDown.get()) {
                ThreadUtilities.sleep(50);
            }
            // Returning here skips the enzyme database load entirely for an initialize that
            // overlaps a shutdown.
            return;
        }
        // When synchronous initialization is requested, the database is loaded on the caller's
        // thread and the flag is cleared before returning, so a later shutdown does not wait.
        if(Utils.shouldInitializeSynchronously()) {
            EnzymeDatabase.getGeneiousRebaseTypeIIEnzymes();
            initializing.set(false);
            return ;
        }

        // Load the enzyme database in a background thread so initialization doesn't block.
        final Thread initializationThread = new Thread("CloningPluginInitialization") {
            @Override
            public void run() {
                try {
                    EnzymeDatabase.getGeneiousRebaseTypeIIEnzymes();
                    if(!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                        // Only in an interactive session, not in tests or headless runs, the
                        // startup check is started with a callback that reloads the enzyme
                        // database.
                        RebaseStartupCheck.start(new Runnable() {
                            public void run() {
                                EnzymeDatabase.getGeneiousRebaseTypeIIEnzymes();
                            }
                        });
                    }
                } finally {
                    // In a finally block so the flag clears even if the database load throws;
                    // otherwise shutdown would poll forever.
                    initializing.set(false);
                }
            }
        };
        initializationThread.start();
    }

    /**
     * True from the start of initialize until the enzyme database load finishes or initialize
     * gives way to a shutdown; shutdown polls this every 50 ms.
     */
    AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * True only while shutdown is waiting for initialization to finish; initialize polls this and
     * gives up loading while it is set.
     */
    AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Blocks the calling thread until no initialization is in progress, then clears its own flag
     * so a later initialize can proceed normally.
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

    public String getName() {
        return "Cloning";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{EnzymeSetDocument.DOCUMENT_TYPE};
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
                new GibsonReportDocumentViewerFactory(),
                new PartsReportDocumentViewerFactory(),
                new GoldenGateReportDocumentViewerFactory()
        };
    }

    /**
     * A single static instance shared by every call of getDocumentOperations, while the other
     * operations are created fresh on each call.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    public DocumentOperation[] getDocumentOperations() {
        BpReactionOperation bpReaction = new BpReactionOperation();
        LrReactionOperation lrReaction = new LrReactionOperation();

        // Copied into an ArrayList because the fixed-size list from Arrays.asList cannot take the
        // development-only operation appended below.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(
            digestOperation,
            new GetEnzymesNotCuttingOperation(),
            new InsertOperation(),
            new LigateOperation(),
            new AttBPcrOperation(),
            bpReaction,
            lrReaction,
            new OneStepGatewayOperation(),
            new TopoCloningOperation(),
            new GibsonOperation(),
            new GoldenGateOperation(),
            new RestrictionCloningOperation(),
            new GibsonAssemblyOperation(),
            new InFusionOperation(),
            new NewEnzymeSetDocumentOperation(true),
            new NewEnzymeSetDocumentOperation(false),
            new PartsOperation()
        ));
        if(DevelopmentMode.isEnabled()) { //Development only
            operations.add(new ExtractFragmentsDevOnlyOperation());
        }
        return operations.toArray(new DocumentOperation[operations.size()]);

    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new RebaseImporter()};
    }

    /**
     * Declares that this plugin needs the plugin named "Local Documents" to be available.
     */
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }
}
