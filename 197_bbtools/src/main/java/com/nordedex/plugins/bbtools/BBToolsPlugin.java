/*
 * Supplies a host with BBTools programs: assemblers, document operations and a sketch viewer
 * factory. Each getter builds new instances per call. Initialization passes one shared listener to
 * n.a for both dependency names, and that listener re-fires this plugin's own change listeners.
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
     * These names feed both the n.a calls and getDependencies, so the two sets stay in step.
     */
    private static final String BBMAP_NAME = "BBMap";
    private static final String BBDUK_NAME = "BBDuk Trimmer";

    /**
     * A single instance serves both registrations in initialize.
     */
    private SimpleListener pluginChangeListener = new SimpleListener() {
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
        // The description and the help text are the same string.
        return getHelp();
    }

    @Override
    public String getHelp() {
        return "Provides a number of programs provided by the BBTools suite by Alex Morgan";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public Assembler[] getAssemblers() {
        // BBTadpole is always present, and BBMap only when n.a(BBMAP_NAME) is true, so the result
        // holds one or two assemblers.
        List<Assembler> assemblers = new ArrayList<Assembler>();
        assemblers.add(new BBTadpole());
        if(n.a(BBMAP_NAME)) {
            assemblers.add(new BBMap());
        }
        return assemblers.toArray(new Assembler[assemblers.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Four operations are returned in this fixed order, each newly built.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new BBMerge());
        operations.add(new BBNorm());
        operations.add(new BBDedupe());
        operations.add(new BBDuk());
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    @Override
    public List<String> getDependencies() {
        // The list order is BBDuk first, then BBMap.
        return Arrays.asList(BBDUK_NAME, BBMAP_NAME);
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Both calls register the same listener, so a change under either name reaches
        // firePluginChangedListeners.
        n.a(BBMAP_NAME, pluginChangeListener);
        n.a(BBDUK_NAME, pluginChangeListener);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
            new BBSketchViewerFactory(),
        };
    }

}
