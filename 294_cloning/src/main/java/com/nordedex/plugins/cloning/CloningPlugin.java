/*
 * Plugs cloning and restriction-analysis features into the host application by returning fresh
 * arrays of document types, annotation generators, viewer factories, document operations and one
 * importer whenever the host asks for them. Startup and shutdown are coordinated through two
 * atomic flags shared between initialize, shutdown and a background thread, with each waiting side
 * polling every 50 ms. If shutdown is already in progress when initialize runs, initialize clears
 * its own flag, waits for shutdown to end and then does nothing more.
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloningPlugin extends NordedexGeneiousPlugin {
    public static final String HIDDEN_DIRECTORY_NAME = ".hidden_geneious";

    /**
     * True from the moment initialize sets it until either the background thread runs or
     * initialize finds a shutdown in progress; shutdown spins while it stays true.
     */
    AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * True only while shutdown is waiting for initialization to clear; initialize treats it as a
     * signal to skip starting any work.
     */
    AtomicBoolean shuttingDown = new AtomicBoolean(false);

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);

        // Set after the superclass call, so a shutdown that starts from this point on will wait
        // for the background thread before it finishes.
        initializing.set(true);

        // The flag must be cleared before this loop, because shutdown is itself looping until
        // initializing is false; waiting first would leave both methods spinning on each other
        // forever.
        if(shuttingDown.get()) {
            initializing.set(false);
            while(shuttingDown.get()) {
                ThreadUtilities.sleep(50);
            }
            return; // Do not initialize anything.  The application is closing.
        }

        // Do some background initialization work
        new Thread("CloningPluginInitialization") {
            // Clearing the flag is the only thing this thread does, so it runs once and then ends.
            @Override
            public void run() {
                // Lets a waiting shutdown continue
                initializing.set(false);
            }
        }.start();
    }



    @Override
    public void shutdown() {
        com.nordedex.geneious.common.b.b.b("cloning.shutdown");
        // Raised before the wait so that an initialize call arriving now sees it, clears its flag
        // and returns instead of starting the thread.
        shuttingDown.set(true);
        while(initializing.get()) {
            ThreadUtilities.sleep(50);
        }
        // Lowering it releases any initialize call that is blocked waiting for shutdown to end.
        shuttingDown.set(false);
        com.nordedex.geneious.common.b.b.b("cloning.shutdown finished");
    }

    @Override
    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    @Override
    public String getName() {
        return "Cloning";
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // Together with the minimum below, this gives the range of host API versions the plugin
        // declares it accepts.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }


    /**
     * Four sizes of the same enzyme-set image, from 16 to 64 pixels, are loaded once when the
     * class is initialized.
     */
    public static final Icons ENZYME_SET_ICONS = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png", "enzymeSet48.png", "enzymeSet64.png");

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                EnzymeSetDocument.b
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new RestrictionSiteAnnotationGenerator(),
                new AttAnnotationGenerator(),
                new SilentMutationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new AnnotatedCutSitesViewerFactory(), new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory(), new GibsonReportDocumentViewerFactory()};
    }

    /**
     * Held in a static field, so every call to getDocumentOperations returns this same instance,
     * while the other operations are created anew on each call.
     */
    public static final DigestOperation DIGEST_OPERATION = new DigestOperation();

    @Override
    public DocumentOperation[] getDocumentOperations() {
        BpReactionOperation bpReactionOperation = new BpReactionOperation();
        LrReactionOperation lrReactionOperation = new LrReactionOperation();

        // Two enzyme-set operations are registered, differing only in the boolean passed to their
        // constructor.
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
                new NewEnzymeSetDocumentOperation(false),};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new RebaseImporter(),
        };
    }

    /**
     * Declares a single dependency by name; the list returned cannot be modified.
     */
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }
}
