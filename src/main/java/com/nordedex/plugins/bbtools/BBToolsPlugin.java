/*
 * Registers the BBTools components with the host: assemblers, document operations and a viewer
 * factory for sketch results. BBTadpole, BBMerge, BBNorm and BBDedupe are always offered, while
 * BBMap, BBDuk and BBSketch depend on runtime checks. initialize hooks a listener onto two named
 * checks so that changes to them notify plugin-changed listeners.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.common.privateapi.n;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class BBToolsPlugin extends NordedexGeneiousPlugin {

    /**
     * Each name is used both for the availability check and for the listener registration, so the
     * two must stay identical.
     */
    private static final String BBMAP_NAME = "BBMap";
    private static final String BBDUK_NAME = "BBDuk Trimmer";

    @Override
    public String getName() {
        return "BBTools";
    }

    @Override
    public String getDescription() {
        return getHelp();
    }

    @Override
    public String getHelp() {
        return "Provides a number of programs provided by the BBTools suite by Jordan Ellis";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public Assembler[] getAssemblers() {
        List<Assembler> assemblers = new ArrayList<>();
        assemblers.add(new BBTadpole());
        // The list is rebuilt on every call, so BBMap's presence follows the check's current
        // answer.
        if(n.a(BBMAP_NAME)) {
            assemblers.add(new BBMap());
        }

        return assemblers.toArray(new Assembler[assemblers.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        operations.add(new BBMerge());
        operations.add(new BBNorm());
        operations.add(new BBDedupe());

        // BBSketch is offered only when F.b() returns true.
        if (F.b()) {
            operations.add(new BBSketch());
        }

        if(n.a(BBDUK_NAME)) {
            operations.add(new BBDuk());
        }
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    @Override
    public void initialize(File completeLibraryDirectory, File partialLibraryDirectory) {
        // Both names share one listener. When either one changes, the host is told the plugin
        // changed, and the component lists above may then differ.
        n.a(BBMAP_NAME, changeListener);
        n.a(BBDUK_NAME, changeListener);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new BBSketchViewerFactory()};
    }

    /**
     * Instance field initializers run at construction, so this listener is already set when
     * initialize uses it.
     */
    private SimpleListener changeListener = new SimpleListener() {
        public void objectChanged() {
            firePluginChangedListeners();
        }
    };
}
