/*
 * Plugin that registers one Newick importer and one Newick exporter with the host application. The
 * exporter accepts exactly one rooted-tree or phylogeny document. It first lets the document write
 * itself as Newick. If that is not possible, or reports failure, it writes the tree text itself
 * using the jebl tree utilities.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.importers.NewickDocumentImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Newick importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    @Override
    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A fresh importer instance is built on every call, unlike the exporters, which are
        // shared.
        return new DocumentFileImporter[]{
                new NewickDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Returns the same array each time; it is built once per plugin instance when the field
        // initializer runs.
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{
        new DocumentFileExporter() {
            // Minimum and maximum of one mean a selection must hold exactly one document, so
            // export only reads documents[0].
            public final int minSelection = 1;
            public final int maxSelection = 1;

            @Override
            public String getFileTypeDescription() {
                return "Newick";
            }

            @Override
            public String getDefaultExtension() {
                return ".newick";
            }

            // Either signature may match: one rooted-tree document or one phylogeny document.
            private DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(RootedTreeDocument.class, minSelection, maxSelection),
                new DocumentSelectionSignature(PhylogenyDocument.class, minSelection, maxSelection)
            };

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            @Override
            public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                PluginDocument pluginDocument = documents[0];

                boolean exported = false;
                // Self-export is tried only for documents that are ExportableDocument and report
                // NEWICK support; otherwise exported stays false.
                if(pluginDocument instanceof ExportableDocument && ((ExportableDocument)pluginDocument).canExport(ExportableDocument.Format.NEWICK)) {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        exported = ((ExportableDocument)pluginDocument).export(ExportableDocument.Format.NEWICK, out);
                    } finally {
                        // The stream is closed even if export throws, and that exception then
                        // leaves the method without the fallback running.
                        out.close();
                    }
                }

                // The document could not export itself, so write the tree out directly
                if(!exported) {
                    // Opening a FileWriter truncates the file, replacing anything a failed
                    // self-export already wrote.
                    FileWriter writer = new FileWriter(file);
                    RootedTree rootedTree = null;
                    if(pluginDocument instanceof RootedTreeDocument) {
                        rootedTree = ((RootedTreeDocument)pluginDocument).getTree();
                    }
                    else {
                        // The selection signatures leave PhylogenyDocument as the only other case;
                        // the assert is checked only when assertions are enabled.
                        assert pluginDocument instanceof PhylogenyDocument;
                        // Only the first tree of the phylogeny is written, and it is rooted before
                        // being converted.
                        rootedTree = Utils.rootTheTree((Tree)((PhylogenyDocument)pluginDocument).getTrees().get(0));
                    }
                    // Appends the Newick terminator ';' and a newline after the tree string.
                    writer.write(Utils.toNewick(rootedTree) + ";" + '\n');
                    writer.close();
                }

            }
        }
    };
}
