package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.privateapi.n;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.binning.SetBinningParametersOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

public class AlignmentPlugin extends NordedexGeneiousPlugin{

    /**
     * Name shared by getDependencies, the listener registration in initialize and the check that
     * gates RepeatFindingAnnotationGenerator, so all three always refer to the same plugin.
     */
    private static final String REPEAT_FINDER_NAME = "Repeat Finder";
    /**
     * Held in a field so the same listener instance is registered in initialize; a change in the
     * dependency makes the host re-query this plugin's operations and generators.
     */
    private SimpleListener changeListener = new SimpleListener(){
        @Override
        public void objectChanged() {
            // this is called when the "Repeat Finder" dependency plugin changes
            firePluginChangedListeners();
        }
    };

    /**
     * @return The name of the plugin.
     */
    @Override
    public String getName() {
        return "Sequence Alignment";
    }

    /**
     * @return A short description of the plugin.
     */
    @Override
    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    /**
     * @return The version number of this plugin, in a major.minor.patch format
     */
    @Override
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

    private Icons icons = null;

    /**
     * The operations should appear in the order that they are returned in this array.
     *
     * @return An array of {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation}'s.  May be empty, but must not be
     *         <code>null</code>.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Icons are loaded lazily on the first call and reused on later calls.
        if(icons == null) {
            icons = StandardIcons.alignment.getIcons();
        }
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        // Left out of this build: the three assembly operations (assembly subsystem), Set Read
        // Direction (no copy of the class) and the BLAST operation (BLAST subsystem).

        // Binning parameters are offered only when the "advancedBinning" user preference is on;
        // when unset, the default comes from p.o().
        if (Preferences.userNodeForPackage(Geneious.class).getBoolean("advancedBinning", p.o())) {
            operations.add(new SetBinningParametersOperation());
        }

        DocumentOperation[] operationsArray = operations.toArray(new DocumentOperation[operations.size()]);
        return operationsArray;
    }

    /**
     * @return All the alignment operations that this plugin provides.
     */
    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[]{new GeneiousAlignmentOperation()};
    }

    /**
     * @return An array of annotation generators.  This may be empty, but must not be <code>null</code>.
     */
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new TrimAnnotationGenerator(true));
        // The repeat finding generator is added only when n.a reports the "Repeat Finder" plugin,
        // so the returned array may hold just the trim generator.
        if(n.a(REPEAT_FINDER_NAME)) {
            generators.add(new RepeatFindingAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    /**
     * @return Document viewer factories provided by this plugin.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        List<DocumentViewerFactory> viewerFactories = new ArrayList<DocumentViewerFactory>();
        // Left out of this build: the assembly report viewer (assembly subsystem).
        return viewerFactories.toArray(new DocumentViewerFactory[viewerFactories.size()]);
    }

    /**
     * Called after the plugin is loaded, and before it is used.
     * Can be used to set up any internal data structures.
     * @param pluginUserDirectory This can be used to store information on behalf of the plugin.
     * @param pluginDirectory the directory of the plugin.
     */
    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Left out of this build: the servlet-only UniVec vector database setup (local BLAST).
        // Registered on every initialize regardless of the servlet branch, so dependency changes
        // always reach firePluginChangedListeners.
        n.a(REPEAT_FINDER_NAME, changeListener);
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList(REPEAT_FINDER_NAME);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[0];
    }
}
