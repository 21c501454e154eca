/*
 * Registers a set of tools with the host plugin framework: one assembler always and a second one
 * on a condition, four document operations and one sketch viewer factory. initialize attaches one
 * shared listener under both dependency names. Each change that listener receives is passed on to
 * this plugin's own change listeners.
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
    private static final String BBMAP_PLUGIN_NAME = "BBMap";
    private static final String BBDUK_PLUGIN_NAME = "BBDuk Trimmer";

    /**
     * Forwards each notification to this plugin's listeners; the same instance is registered for
     * both dependency names in initialize.
     */
    private SimpleListener changeListener = new SimpleListener(){
        @Override
        public void objectChanged() {
            firePluginChangedListeners();
        }
    };

    @Override
    public String getName() {
        return "BBTools";
    }

    @Override
    public String getDescription() {
        // Description and help always return the same text.
        return getHelp();
    }

    @Override
    public String getHelp() {
        return "Provides a number of programs provided by the BBTools suite by Brian Bushnell";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public Assembler[] getAssemblers() {
        // A fresh list is built on every call, so whether BBMap appears follows the check's result
        // at call time, not at load time.
        List<Assembler> plugins = new ArrayList<Assembler>();
        plugins.add(new BBTadpole());
        // BBMap is offered only when this call, given the BBMap name, returns true; BBTadpole is
        // added unconditionally.
        if(n.a(BBMAP_PLUGIN_NAME)) {
            plugins.add(new BBMap());
        }
        return plugins.toArray(new Assembler[plugins.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new BBMerge());
        operations.add(new BBNorm());
        operations.add(new BBDedupe());
        operations.add(new BBDuk());

        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    @Override
    public List<String> getDependencies() {
        // These are the same two names passed with the listener in initialize.
        return Arrays.asList(BBDUK_PLUGIN_NAME, BBMAP_PLUGIN_NAME);
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        n.a(BBMAP_PLUGIN_NAME, changeListener);
        n.a(BBDUK_PLUGIN_NAME, changeListener);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new BBSketchViewerFactory()
        };
    }
}
