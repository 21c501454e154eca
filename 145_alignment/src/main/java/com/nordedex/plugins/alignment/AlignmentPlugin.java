/*
 * Registers the sequence alignment features with the host application. Each getter builds fresh
 * arrays of operations, alignment algorithms, annotation generators and viewer factories, and some
 * entries depend on state read at call time: a stored preference, product and runtime checks, and
 * a feature flag. The repeat finder's feature flag ties two methods together.
 * getSequenceAnnotationGenerators checks it, and initialize subscribes to it so that a flag change
 * notifies this plugin's change listeners. initialize may also start a background check of the
 * vector database.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.GeneiousBlastOperation;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.FeatureFlags;
import com.nordedex.geneious.common.privateapi.AdvancedMode;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentViewerFactory;
import com.nordedex.plugins.alignment.binning.SetBinningParametersOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;
import com.nordedex.plugins.alignment.vectorscreening.UnivecVectorDatabase;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

public class AlignmentPlugin extends NordedexGeneiousPlugin {
    /**
     * Feature flag key used in two places: the check in getSequenceAnnotationGenerators and the
     * listener registration in initialize. Both must use the same string for flag changes to reach
     * the generator list.
     */
    private static final String repeatFinderName = "Repeat Finder";

    public String getName() {
        return "Sequence Alignment";
    }

    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Alignment icon set, loaded on the first getDocumentOperations call and reused after that.
     */
    private Icons icons = null;

    public DocumentOperation[] getDocumentOperations() {
        if (icons == null) {
            icons = StandardIcons.alignment.getIcons();
        }

        // A new list is built on every call. The three assembly operations always come first, in
        // this order, and the optional operations follow.
        List<DocumentOperation> toRet = new ArrayList<DocumentOperation>();
        toRet.add(new AssemblyOperation(AssemblyOperation.AssemblyType.OLD));
        toRet.add(new AssemblyOperation(AssemblyOperation.AssemblyType.REFERENCE));
        toRet.add(new AssemblyOperation(AssemblyOperation.AssemblyType.DENOVO));
        final Preferences preferences = Preferences.userNodeForPackage(Geneious.class);
        // The stored user preference wins. When no preference is stored, the current advanced-mode
        // state is the default. The binning parameters operation appears only when this resolves
        // to true.
        boolean advancedBinning = preferences.getBoolean("advancedBinning", AdvancedMode.isEnabled());
        if (advancedBinning) {
            toRet.add(new SetBinningParametersOperation());
        }
        toRet.add(new SetReadDirectionOperation());
        // Any one of three conditions adds the BLAST operation: running a test, BLAST enabled for
        // the product, or a headless run.
        if (TestGeneious.isRunningTest() || ProductInfo.isBlastEnabled() || Geneious.isHeadless()) {
            toRet.add(new GeneiousBlastOperation());
        }
        return toRet.toArray(new DocumentOperation[toRet.size()]);
    }

    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[] {new GeneiousAlignmentOperation()};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new TrimAnnotationGenerator(true));
        // The flag is read on each call, so the returned array can differ between calls.
        if(FeatureFlags.isEnabled(repeatFinderName)) {
            generators.add(new RepeatFindingAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        List<DocumentViewerFactory> viewerFactories = new ArrayList<DocumentViewerFactory>();
        viewerFactories.add(new AssemblyReportDocumentViewerFactory());
        return viewerFactories.toArray(new DocumentViewerFactory[viewerFactories.size()]);
    }

    /**
     * Forwards repeat finder flag changes to this plugin's own change listeners.
     */
    private SimpleListener pluginChangeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            firePluginChangedListeners();
        }
    };

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The check starts only when running from a servlet. It runs on a separate named thread,
        // so initialize returns without waiting. The offline test happens inside that thread, not
        // before it starts.
        if(PrivateApiUtilities.isRunningFromServlet()) {
            Thread thread = new Thread("UnivecDBInitialization") {
                public void run() {
                    if (!Utils.isOffline()) {
                        UnivecVectorDatabase.ensureIfSetupExistsItIsCurrent();
                    }
                }
            };
            thread.start();
        }

        // Registered on each initialize call. It pairs with the flag check in
        // getSequenceAnnotationGenerators.
        FeatureFlags.addListener(repeatFinderName, pluginChangeListener);
    }

}
