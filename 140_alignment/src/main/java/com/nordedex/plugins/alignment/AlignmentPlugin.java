/*
 * Registers the sequence alignment plugin's contributions with the host: document operations, one
 * alignment operation, annotation generators, a viewer factory and an HTML exporter. Most of these
 * arrays are built fresh on each call. Some entries depend on runtime state: a stored user
 * preference, product, test and headless flags, and whether the repeat finder plugin is available.
 * initialize subscribes to availability changes of that plugin so the host is prompted to
 * re-query. In servlet deployments, initialize also starts a background thread that brings the
 * vector database up to date.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.GeneiousBlastOperation;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.PluginAvailability;
import com.nordedex.geneious.common.privateapi.PrivatePreferences;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentHtmlExporter;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentViewerFactory;
import com.nordedex.plugins.alignment.binning.SetBinningParametersOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;
import com.nordedex.plugins.alignment.vectorscreening.UnivecVectorDatabase;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

public class AlignmentPlugin extends NordedexGeneiousPlugin {
    /**
     * One key serves to query availability, to subscribe for changes and to declare the
     * dependency, so all three uses must stay identical.
     */
    private static final String repeatFinderName = "Repeat Finder";

    /**
     * Forwards availability changes of the repeat finder plugin to this plugin's own change
     * listeners, so the host re-reads the generator list that depends on it.
     */
    private SimpleListener changeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            firePluginChangedListeners();
        }
    };

    private Icons icons = null;

    @Override
    public String getName() {
        return "Sequence Alignment";
    }

    @Override
    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion()
    {
        return 4;
    }

    @Override
    public String getMinimumApiVersion()
    {
        return "4.202701";
    }


    @Override
    public DocumentOperation[] getDocumentOperations()
    {
        if(icons == null) {
            icons = StandardIcons.alignment.getIcons();
        }
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
        // Three assembly variants are offered, one per assembly type, always first and in this
        // order.
        ops.add(new AssemblyOperation(AssemblyOperation.AssemblyType.OLD));
        ops.add(new AssemblyOperation(AssemblyOperation.AssemblyType.REFERENCE));
        ops.add(new AssemblyOperation(AssemblyOperation.AssemblyType.DENOVO));
        // The preference is read on every call, so toggling advancedBinning takes effect the next
        // time the host requests operations; when the key is unset, the default comes from
        // PrivatePreferences.
        boolean advancedBinning = Preferences.userNodeForPackage(Geneious.class).getBoolean("advancedBinning", PrivatePreferences.isAdvancedBinningEnabledByDefault());
        if(advancedBinning) {
            ops.add(new SetBinningParametersOperation());
        }
        ops.add(new SetReadDirectionOperation());
        // BLAST is offered if any one of the three conditions holds: a test run, a product with
        // BLAST enabled, or a headless session.
        if (TestGeneious.isRunningTest() || ProductInfo.isBlastEnabled() || Geneious.isHeadless()) {
            ops.add(new GeneiousBlastOperation());
        }
        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[]{new GeneiousAlignmentOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new TrimAnnotationGenerator(true));
        // Repeat finding is offered only while the named plugin is available; the listener
        // registered in initialize prompts a refresh when that changes.
        if(PluginAvailability.isAvailable(repeatFinderName)) {
            generators.add(new RepeatFindingAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories()
    {
        List<DocumentViewerFactory> factories = new ArrayList<DocumentViewerFactory>();
        factories.add(new AssemblyReportDocumentViewerFactory());

        return factories.toArray(new DocumentViewerFactory[factories.size()]);
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory)
    {
        // The if has no braces, so it governs only the thread start; the update runs on its own
        // thread so initialize returns without waiting for it.
        if (PrivateApiUtilities.isRunningFromServlet())
            new Thread("UnivecDBInitialization"){
                public void run(){
                    // The skip check runs inside the thread, so it is evaluated when the thread
                    // runs rather than when it is started.
                    if (!Utils.shouldSkipUnivecUpdate()) {
                        UnivecVectorDatabase.ensureIfSetupExistsItIsCurrent(); //make sure the db is initialized and ready
                    }
                }
            }.start();

        // The subscription happens in every deployment, not only servlet ones.
        PluginAvailability.addListener(repeatFinderName, changeListener);
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList(repeatFinderName);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new AssemblyReportDocumentHtmlExporter()};
    }
}
