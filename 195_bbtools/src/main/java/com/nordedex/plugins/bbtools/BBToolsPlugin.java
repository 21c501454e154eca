/*
 * Exposes BBTools programs to the host application as assemblers, document operations and a
 * document viewer factory. initialize hands one shared listener to n.a for each of the two
 * dependency names. When that listener fires, it re-fires this plugin's own changed-listeners.
 * getAssemblers checks n.a on the BBMap name each time it is called, so its result can differ
 * between calls.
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
    private static final String BBMAP_NAME = "BBMap";
    private static final String BBDUK_TRIMMER_NAME = "BBDuk Trimmer";
    /**
     * Forwards every objectChanged call to this plugin's changed-listeners; the same instance
     * serves both dependency names.
     */
    private SimpleListener changeListener = new SimpleListener() {
        public void objectChanged() {
            firePluginChangedListeners();
        }
    };

    public String getName() {
        return "BBTools";
    }

    @Override
    public String getDescription() {
        // Reuses the help text, so editing getHelp changes the description too.
        return getHelp();
    }

    @Override
    public String getHelp() {
        return "Provides a number of programs provided by the BBTools suite by Brian Bushnell";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public Assembler[] getAssemblers() {
        // Tadpole is always listed, and BBMap only when n.a returns true for its name, so the
        // array holds one or two assemblers.
        List<Assembler> list = new ArrayList<Assembler>();
        list.add(new BBTadpole());
        boolean isReference = n.a(BBMAP_NAME);
        if (isReference) {
            list.add(new BBMap());
        }
        return list.toArray(new Assembler[list.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Fresh instances are built on every call, in this fixed order.
        List<DocumentOperation> list = new ArrayList<DocumentOperation>();
        list.add(new BBMerge());
        list.add(new BBNorm());
        list.add(new BBDedupe());
        list.add(new BBDuk());
        return list.toArray(new DocumentOperation[list.size()]);
    }

    @Override
    public List<String> getDependencies() {
        // These are the same two names that initialize registers the listener under.
        return Arrays.asList(BBDUK_TRIMMER_NAME, BBMAP_NAME);
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        n.a(BBMAP_NAME, changeListener);
        n.a(BBDUK_TRIMMER_NAME, changeListener);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new BBSketchViewerFactory()};
    }
}
