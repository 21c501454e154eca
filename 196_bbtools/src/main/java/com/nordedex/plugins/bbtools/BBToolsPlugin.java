/*
 * Registers BBTools programs with the host: two assemblers, four document operations and one
 * document viewer factory. The BBMap assembler is included only when n.a returns true for its
 * name. BBMap and BBDuk Trimmer are reported as dependencies, and initialize passes one shared
 * listener to n.a under each of those names. When that listener is notified, the plugin fires its
 * own change listeners.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.common.privateapi.n;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class BBToolsPlugin extends NordedexGeneiousPlugin {

    /**
     * These names are shared by the BBMap check, the dependency list and the initialize calls, so
     * each use must match exactly.
     */
    private static final String BBMAP_NAME = "BBMap";
    private static final String BBDUK_TRIMMER_NAME = "BBDuk Trimmer";

    /**
     * One instance is reused for both names in initialize; each objectChanged is forwarded as this
     * plugin's change event.
     */
    private SimpleListener pluginChangedListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            firePluginChangedListeners();
        }
    };

    public String getName() {
        return "BBTools";
    }

    public String getDescription() {
        return getHelp();
    }

    public String getHelp() {
        return "Provides a number of programs provided by the BBTools suite by Jordan Sample";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public Assembler[] getAssemblers() {
        // BBTadpole is always present, so the result holds one or two assemblers depending on the
        // check below.
        List<Assembler> assemblers = new ArrayList<>();
        assemblers.add(new BBTadpole());
        // The check runs again on every call instead of being cached at initialization.
        if (n.a(BBMAP_NAME)) {
            assemblers.add(new BBMap());
        }
        return assemblers.toArray(new Assembler[assemblers.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> ops = new ArrayList<>();
        ops.add(new BBMerge());
        ops.add(new BBNorm());
        ops.add(new BBDedupe());
        ops.add(new BBDuk());

        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    @Override
    public List<String> getDependencies() {
        return Arrays.asList(BBDUK_TRIMMER_NAME, BBMAP_NAME);
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The same listener instance is passed for both dependency names.
        n.a(BBMAP_NAME, pluginChangedListener);
        n.a(BBDUK_TRIMMER_NAME, pluginChangedListener);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is created on each call.
        return new DocumentViewerFactory[] {new BBSketchViewerFactory()};
    }
}
