/*
 * Registers the cloning plugin's contributions with the host application: one document type, three
 * sequence annotation generators, four viewer factories, fifteen document operations and one file
 * importer. Each getter builds new instances on every call, except the static digest operation,
 * which is the same object every time. initialize and shutdown coordinate through two atomic
 * flags. A shutdown that is in progress makes initialization wait until it ends and then return
 * early, and a shutdown waits until the initialization thread has cleared its flag.
 */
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
import com.nordedex.plugins.cloning.enzymeset.NewEnzymeSetDocumentOperation;
import com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.bplr.OneStepGatewayOperation;
import com.nordedex.plugins.cloning.gateway.bplr.bp.BpReactionOperation;
import com.nordedex.plugins.cloning.gateway.bplr.lr.LrReactionOperation;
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
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;
import com.nordedex.plugins.cloning.silentmutationanalysis.SilentMutationGenerator;
import com.nordedex.plugins.cloning.topo.TopoCloningOperation;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloningPlugin extends NordedexGeneiousPlugin {
    public static final String HIDDEN_FOLDER_NAME = ".hidden_geneious";
    /**
     * Set at the start of initialize and cleared by the initialization thread, or straight away if
     * a shutdown is running; shutdown polls it.
     */
    AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * True only while shutdown runs; initialize polls it so the two never overlap.
     */
    AtomicBoolean shuttingDown = new AtomicBoolean(false);

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Raised before shuttingDown is checked, so a shutdown that starts after this point waits
        // for the flag to clear.
        initializing.set(true);
        if (shuttingDown.get()) {
            // The flag is cleared before waiting, otherwise this loop and the one in shutdown
            // would wait on each other for ever.
            initializing.set(false);
            while (shuttingDown.get()) {
                ThreadUtilities.sleep(50);
            }
            return;
        }

        // Clearing the flag on a separate thread means shutdown blocks until this thread has run.
        new Thread("CloningPluginInitialization") {
            @Override
            public void run() {
                // lets shutdown() know that initialization has finished
                initializing.set(false);
            }
        }.start();
    }


    public void shutdown() {
        com.nordedex.geneious.common.b.b.b("cloning.shutdown");
        shuttingDown.set(true);
        // Polls every 50 ms until initialization clears its flag; returns at once if no
        // initialization is pending.
        while (initializing.get()) {
            ThreadUtilities.sleep(50);
        }

        // Cleared last, so an initialize call that is waiting resumes only after the shutdown has
        // finished.
        shuttingDown.set(false);
        com.nordedex.geneious.common.b.b.b("cloning.shutdown finished");
    }

    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    public String getName() {
        return "Cloning";
    }

    public String getVersion() {
        return "11.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * Loaded once when the class is initialised and shared by every user of the constant.
     */
    public static final Icons ENZYME_SET_ICON = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{EnzymeSetDocument.a};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new RestrictionSiteAnnotationGenerator(), new AttAnnotationGenerator(), new SilentMutationGenerator()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory(),
                new GibsonReportDocumentViewerFactory()
        };
    }

    /**
     * A single shared instance, so code holding this constant and the host see the same operation
     * object.
     */
    public static final DigestOperation DIGEST_OPERATION = new DigestOperation();

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Held in locals before the array is built, and listed in this order within it.
        BpReactionOperation bpReactionOperation = new BpReactionOperation();
        LrReactionOperation lrReactionOperation = new LrReactionOperation();
        return new DocumentOperation[]{
                DIGEST_OPERATION,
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

                new NewEnzymeSetDocumentOperation(true),
                new NewEnzymeSetDocumentOperation(false)};
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new RebaseImporter(),
        };
    }
}
