/*
 * Reads a Newick text file and turns its trees into host documents. The host can check the first
 * line with tentativeAutoDetect, fetch options with getOptions, and then call importDocuments,
 * which passes the option values to parseTrees. parseTrees parses every tree with jebl. It moves
 * internal-node labels to the key the user chose and can rebuild the trees as unrooted. It then
 * wraps the result in exactly one document or throws DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.SimpleTree;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

public class NewickDocumentImporter extends DocumentFileImporter {


    public final String getFileTypeDescription() {
        return "Newick";
    }

    public String getUniqueId() {
        return "newick";
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".newick", ".tree", ".dnd"};
    }

    @Override
    public final AutoDetectStatus tentativeAutoDetect(File file, String firstLine) {
        // Leading whitespace is ignored, so "  ((A,B),C);" is accepted, while "#NEXUS" or a blank
        // line is rejected.
        if(firstLine.trim().startsWith("(")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback addDocumentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Called without options, the importer uses the defaults: rooted trees, with internal-node
        // values stored under "Value".
        importDocuments(new NewickImporterOptions(), file, addDocumentCallback, progressListener);
    }

    @Override
    public final void importDocuments(Options options, File file, ImportCallback addDocumentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The cast needs options built by this importer's own NewickImporterOptions, which is what
        // getOptions and the overload above supply.
        NewickImporterOptions importerOptions = (NewickImporterOptions) options;
        PluginDocument[] documents = parseTrees(file, importerOptions.importAsUnrootedOption.getValue(), importerOptions.internalNodeLabelOption.getValue());
        for (PluginDocument document : documents) {
            addDocumentCallback.addDocument(document);
        }
    }


    @Override
    public com.nordedex.geneious.publicapi.plugin.Options getOptions(List<File> importFiles, ProgressListener progressListener) throws DocumentImportException {
        return new NewickImporterOptions();
    }

    private static PluginDocument[] parseTrees(File file, boolean importAsUnrooted, String internalNodeKey) throws IOException, DocumentImportException {
        FileReader fileReader = new FileReader(file);
        NewickImporter newickImporter = new NewickImporter(fileReader, true);
        try {
            List<Tree> trees;
            try {
                trees = newickImporter.importTrees();
                // the importer stores internal node labels under "label": move them to the chosen key
                for (Tree tree : trees) {
                    for (jebl.evolution.graphs.Node node : tree.getInternalNodes()) {
                        Object label = node.getAttribute("label");
                        // With the default key "Value", a node carrying label "95" ends up with
                        // Value=95 and no "label" attribute. A null key or the key "label" leaves
                        // the attribute where it is.
                        if (label != null && internalNodeKey != null && !"label".equals(internalNodeKey)) {
                            node.removeAttribute("label");
                            node.setAttribute(internalNodeKey, label);
                        }
                    }
                }
                if (importAsUnrooted) {
                    List<Tree> unrootedTrees = new ArrayList<Tree>();
                    for (Tree tree : trees) {
                        // Each parsed tree is rebuilt as a new SimpleTree, and this list replaces
                        // the original list of trees.
                        unrootedTrees.add(new SimpleTree(tree));
                    }
                    trees = unrootedTrees;
                }
            } catch (ImportException e) {
                // Parse errors from jebl become DocumentImportException, keeping both the message
                // and the cause.
                throw new DocumentImportException(e.getMessage(), e);
            }
            if (trees.isEmpty()) {
                String content = FileUtilities.getTextFromFile(file);
                // For a 250-character file, the message shows the first 100 characters followed by
                // " [...]". Shorter files appear in full.
                if (content.length() > 100) {
                    content = content.substring(0, 100) + " [...]";
                }
                throw new DocumentImportException("Newick file contains no trees; file starts with: " + content);
            } else if (trees.size() == 1) {
                // A single tree becomes one tree document named after the file and dated with the
                // file's last-modified time.
                return new PluginDocument[] { new DefaultTreeDocument(trees.get(0), file.getName(), null, new Date(file.lastModified())) };
            }

            // Two or more trees go into one same-taxa document, so an import always yields exactly
            // one document.
            return new PluginDocument[] { new DefaultSameTaxaTreesDocument(trees, file.getName(), new Date(file.lastModified())) };
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while parsing or building documents is reported
            // as an import failure, carrying only its message.
            throw new DocumentImportException(e.getMessage());
        } finally {
            // Runs on every path once the try block is entered, including the no-trees error.
            fileReader.close();
        }
    }

    /**
     * Defines two settings, each laid out in its own horizontal row: an unrooted flag that
     * defaults to false, and the internal-node key, which defaults to "Value". importDocuments
     * reads both fields directly.
     */
    private static class NewickImporterOptions extends com.nordedex.geneious.publicapi.plugin.Options {

        private final BooleanOption importAsUnrootedOption;
        private final StringOption internalNodeLabelOption;

        private NewickImporterOptions() {
            beginAlignHorizontally(null, false);
            importAsUnrootedOption = addBooleanOption("importAsUnrooted", "Import as unrooted rather than rooted tree", false);
            endAlignHorizontally();
            beginAlignHorizontally(null, false);
            internalNodeLabelOption = addStringOption("internalNodeLabel", "Label for internal node values:", "Value");
            internalNodeLabelOption.setDescription("The label to assign to values attached to internal nodes.");
            endAlignHorizontally();
        }
    }
}
