/*
 * Writes one tree document, or every tree of one same-taxa document, to a Newick file with one
 * tree per line. Each instance is fixed at construction to write either plain Newick or Newick
 * with metacomments for a set list of display keys, and that flag also selects its description and
 * unique id.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.gui.trees.treeviewer.TreeViewerUtilities;
import jebl.util.ProgressListener;

class NewickExporter extends DocumentFileExporter {


    private final boolean withMetacomments;

    /**
     * Keys passed to the Newick writer when metacomments are on: two display keys from the tree
     * viewer plus three literal keys that begin with an ampersand.
     */
    private final List<String> metacommentKeys;

    public NewickExporter(boolean exportWithMetacomments) {
        this.withMetacomments = exportWithMetacomments;
        metacommentKeys = new ArrayList<String>(Arrays.asList(
                TreeViewerUtilities.KEY_NODE_COLOR,
                TreeViewerUtilities.KEY_LABEL_FONT,
                "&visibleInAutocollapse",
                "&visible",
                "&KEY_MAX_DISTANCE_TO_DESCENDANT") );
    }

    /**
     * Accepts a selection of exactly one document of either type, which is why export reads only
     * the first element.
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1),
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
    };

    public String getFileTypeDescription() {
        return withMetacomments ? "Newick tree with support values" : "Newick tree";
    }

    public String getDefaultExtension() {
        return ".newick";
    }

    public String getUniqueId() {
        return withMetacomments ? "newickWithMeta" : "newick";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        PluginDocument document = documents[0];

        FileWriter writer = new FileWriter(file);
        try {
            if (document instanceof SameTaxaTreesDocument) {
                // Trees from a same-taxa document are rooted before writing because the writer
                // takes a RootedTree; the double cast only changes the element type the compiler
                // sees.
                List<Tree> trees = (List<Tree>) (List) ((SameTaxaTreesDocument)document).getTrees();
                for (Tree tree : trees) {
                    writeTree(writer, Utils.rootTheTree(tree));
                }
            } else {
                // Any other document is treated as a rooted tree document, since the selection
                // signatures admit only these two types.
                RootedTree tree = ((RootedTreeDocument)document).getTree();
                writeTree(writer, tree);
            }
        } finally {
            writer.close();
        }
    }

    private void writeTree(FileWriter writer, RootedTree tree) throws IOException {
        // Each call gets a fresh copy of the key list, so the stored list is never handed out;
        // plain Newick passes null instead of a list.
        writer.write(Utils.toNewick(tree, withMetacomments ? new ArrayList<String>(metacommentKeys) : null) + "\n");
    }
}
