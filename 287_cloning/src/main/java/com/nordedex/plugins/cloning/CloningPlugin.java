/*
 * Registers the cloning and restriction analysis features with the Geneious platform and
 * coordinates startup with shutdown. initialize calls the superclass and then runs t.e(), either
 * on the calling thread or on a separate thread depending on Utils.b(). The two AtomicBoolean
 * flags are shared between the platform thread and that background thread. shutdown waits until no
 * initialization is running, and an initialize that arrives during shutdown waits until shutdown
 * ends. The getters return the document types, annotation generators, viewers, operations and
 * importers that the platform should expose.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.t;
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

/**
 * Plugin entry point for all cloning / restriction enzyme functions in the Cloning Module.
 */
public class CloningPlugin extends NordedexGeneiousPlugin {
    public static final String hiddenDirectoryName = ".hidden_geneious";
    /**
     * True from the start of initialize until its work is done or abandoned. shutdown polls it, so
     * every path out of initialize must clear it; when t.e() runs on the background thread, the
     * finally block clears it even if t.e() fails.
     */
    AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * True only while shutdown is waiting, so that initialize can hold back from starting work
     * during a shutdown.
     */
    AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Called by the Geneious platform when it has started up and is ready to register the
     * plugin.  This method should prepare the plugin data for use.
     */
    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The superclass is initialized before either flag changes, so its setup is not covered by
        // the shutdown wait.
        super.initialize(pluginUserDirectory, pluginDirectory);
        initializing.set(true);
        // During a shutdown the initializing flag is cleared first so that the wait in shutdown
        // can end. This call then polls every 50 ms until shutdown clears its flag, and returns
        // without running t.e(). If the flag were cleared only after this wait, each loop would
        // wait on the other forever.
        if (shuttingDown.get()) {
            initializing.set(false);
            while (shuttingDown.get()) {
                ThreadUtilities.sleep(50L);

            }
            return;
        }
        // When Utils.b() is true, t.e() runs synchronously and the flag is cleared afterwards.
        // Otherwise the work moves to a named background thread and initialize returns at once.
        if (Utils.b()) {
            t.e();
            initializing.set(false);
            return;
        }
        new Thread("CloningPluginInitialization") {
            @Override
            public void run() {
                try {
                    t.e();
                } finally {
                    initializing.set(false);
                }
            }
        }.start();

    }

    /**
     * Marks the shutdown, then polls every 50 ms until any background initialization has finished,
     * so the plugin is not shut down while that thread is still working. The flag is cleared at
     * the end so that a later initialize goes ahead normally.
     */
    public void shutdown() {
        Logs.fine("cloning.shutdown");
        shuttingDown.set(true);
        // wait for a running initialization to finish
        while (initializing.get()) {
            ThreadUtilities.sleep(50L);
        }
        shuttingDown.set(false);
        Logs.fine("cloning.shutdown finished");
    }



    /**
     * @return A short description for this plugin
     */
    @Override
    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    /**
     * Each plugin must have a name.  This should be similar to the name of the class.
     *
     * @return A short, 1-2 word name for this plugin.
     */
    @Override
    public String getName() {
        return "Cloning";
    }

    /**
     * Each plugin must have a version string.
     *
     * @return A small string describing the version of this plugin.
     */
    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    /**
     * @return The highest version of the plugin API that the plugin was built with.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * @return All the document types that this plugin interacts with.
     */
    @Override
    public DocumentType[] getDocumentTypes() {
        // Declares exactly one document type, the value EnzymeSetDocument.b.
        return new DocumentType[]{EnzymeSetDocument.b};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new instance of each of the three generators is created on every call.
        return new SequenceAnnotationGenerator[]{new RestrictionSiteAnnotationGenerator(),new AttAnnotationGenerator(),new SilentMutationGenerator()};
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
     * One static DigestOperation is shared by every call to getDocumentOperations and by any code
     * that reads this field. All other operations are created fresh on each call.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    /**
     * @return All the DocumentOperations that can be made accessible to users.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        BpReactionOperation bpOperation = new BpReactionOperation();
        LrReactionOperation lrOperation = new LrReactionOperation();

        // List.of returns an immutable list, so it is copied into an ArrayList to allow the
        // conditional add below. The platform receives the operations in this order.
        // NewEnzymeSetDocumentOperation appears twice, once built with true and once with false.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(List.of(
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
            new InFusionOperation(),
            new NewEnzymeSetDocumentOperation(true),
            new NewEnzymeSetDocumentOperation(false),
            new PartsOperation()
        ));

        // The extra operation is appended last, and only when F.l() returns true.
        if (F.l()) {
            operations.add(new ExtractFragmentsDevOnlyOperation());
        }
        return operations.toArray(new DocumentOperation[0]);
    }

    /**
     * @return All the DocumentFileImporters that this plugin provides.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
            new RebaseImporter()
        };
    }

    @Override
    public List<String> getDependencies() {
        // The plugin declares a single dependency, on the plugin named Local Documents.
        return Collections.singletonList("Local Documents");
    }
}
