/*
 * Registers one Newick importer and one Newick exporter with the host. The exporter accepts
 * exactly one document that is a rooted tree, a set of same-taxa trees, or a phylogeny. It first
 * asks the document to write Newick itself. If that is not possible or fails, it writes the trees
 * itself as jebl Newick strings, one per line.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Newick importer/exporter";
    }

    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }


    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on each call, whereas the exporter array below is
        // built once per plugin instance.
        return new DocumentFileImporter[] {
            new NewickDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
        new DocumentFileExporter() {
            static final int minDocuments = 1;
            static final int maxDocuments = 1;
            // Every signature allows exactly one document, so the host offers this exporter only
            // for a single selected document of one of these three types.
            DocumentSelectionSignature[] selectionSignatures =
                    new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(
                                    RootedTreeDocument.class, minDocuments, maxDocuments
                            ),
                            new DocumentSelectionSignature(
                                    SameTaxaTreesDocument.class, minDocuments, maxDocuments
                            ),
                            new DocumentSelectionSignature(
                                    PhylogenyDocument.class, minDocuments, maxDocuments
                            )
                    };

            public String getFileTypeDescription() {
                return "Newick";
            }

            public String getDefaultExtension() {
                return ".newick";
            }

            public String getUniqueId() {
                return "newick";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            public void export(
                    File file,
                    PluginDocument[] pluginDocuments,
                    ProgressListener progressListener,
                    Options options) throws IOException {
                // Only the first document is used, since the signatures admit no more than one.
                PluginDocument pluginDocument = pluginDocuments[0];
                boolean success = false;
                // The fallback below covers documents that are not exportable, or that decline the
                // Newick format.
                if(pluginDocument instanceof ExportableDocument && ((ExportableDocument)pluginDocument).canExport(ExportableDocument.Format.NEWICK)) {
                    OutputStream out = new FileOutputStream(file);
                    success = ((ExportableDocument)pluginDocument).export(ExportableDocument.Format.NEWICK, out);
                    if(success) {
                        out.close();
                    }
                }


                // The document could not write itself, so write the trees directly
                if(!success)  {
                    // Opening a FileWriter truncates the file, which discards anything a failed
                    // self-export wrote before the trees are written.
                    FileWriter writer = new FileWriter(file);
                    if (pluginDocument instanceof SameTaxaTreesDocument) {
                        // The double cast through a raw List lets a list of a tree subtype be
                        // treated as List<Tree>; the compiler does not check it.
                        List<Tree> trees = (List<Tree>) (List) ((SameTaxaTreesDocument)pluginDocument).getTrees();
                        for(Tree t : trees){
                            // writeTree takes only a RootedTree, so each tree is passed through
                            // Utils.rootTheTree first.
                            writeTree(writer, Utils.rootTheTree(t));
                        }
                    } else {
                        RootedTree tree = null;
                        if (pluginDocument instanceof RootedTreeDocument) {
                            tree = ((RootedTreeDocument)pluginDocument).getTree();
                        } else {
                            // Given the three selection signatures, a document that is neither
                            // same-taxa nor rooted must be a phylogeny.
                            assert (Object) pluginDocument instanceof PhylogenyDocument;
                            List<Tree> trees = (List<Tree>) (List) ((PhylogenyDocument) (Object) pluginDocument).getTrees();
                            // From a phylogeny, only the first tree is exported.
                            tree = Utils.rootTheTree(trees.get(0));
                        }
                        writeTree(writer, tree);
                    }
                    writer.close();
                }
            }

            private void writeTree(FileWriter writer, RootedTree jeblTreeDocument) throws IOException {
                // The newline puts each tree on its own line, so a same-taxa document with three
                // trees gives a three-line file.
                writer.write(Utils.toNewick(jeblTreeDocument) + "\n");
            }

        }
    };

}
