/*
 * Registers this plugin's EMBOSS-backed features with the host. It offers three document
 * operations, five sequence annotation generators, two sequence graph factories and whatever
 * viewer factories DotplotViewerFactory supplies, and builds the operation, generator and graph
 * arrays anew on every call. initialize points the shared static tempDirectory at a "Temp" folder
 * under the host's temporary directory and creates it if absent, so any code reading tempDirectory
 * depends on initialize having run first.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.plugins.emboss.antigenicsigcleave.AntigenicAnnotationGenerator;
import com.nordedex.plugins.emboss.antigenicsigcleave.SigcleaveAnnotationGenerator;
import com.nordedex.plugins.emboss.chargesequencegraph.ChargeSequenceGraphFactory;
import com.nordedex.plugins.emboss.dotplot.DotplotViewerFactory;
import com.nordedex.plugins.emboss.fuzz.FuzzAnnotationGenerator;
import com.nordedex.plugins.emboss.garnier.GarnierAnnotationGenerator;
import com.nordedex.plugins.emboss.msbar.MsbarDocumentOperation;
import com.nordedex.plugins.emboss.tcode.TCodeSequenceGraphFactory;
import com.nordedex.plugins.emboss.tfscan.TfscanAnnotationGenerator;

import java.io.File;

public class EmbossToolsPlugin extends GeneiousPlugin {

    /**
     * Static and public, so one value is shared by every instance and stays null until initialize
     * assigns it.
     */
    public static File tempDirectory;

    public String getName() {
        return "EMBOSS Tools";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        DocumentOperation[] plugins = new DocumentOperation[] {
                new BackTranAmbigOperation(),
                new ShuffleSequenceOperation(),
                new MsbarDocumentOperation()
        };
        return plugins;
    }

    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    @Override
    public void initialize(File temporaryDirectory, File applicationDirectory) {
        // mkdirs also creates any missing parent directories on the way.
        EmbossToolsPlugin.tempDirectory = new File(temporaryDirectory, "Temp");
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    public String getHelp() {
        // Help reuses the description string, so changing getDescription changes both texts.
        return getDescription();
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new GarnierAnnotationGenerator(),
                new AntigenicAnnotationGenerator(),
                new SigcleaveAnnotationGenerator(),
                new TfscanAnnotationGenerator(),
                new FuzzAnnotationGenerator()
        };
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new ChargeSequenceGraphFactory(),
                new TCodeSequenceGraphFactory()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The set of viewers is decided entirely by DotplotViewerFactory, not here.
        return DotplotViewerFactory.getViewerFactories();
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
