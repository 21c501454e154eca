/*
 * Imports Newick tree files as tree documents. The host either calls getOptions, which pre-parses
 * the chosen files to see whether any has internal node labels and builds the options panel from
 * that, or calls the options-free importDocuments, which runs the same check on one file. Both
 * paths end in readDocuments with the chosen settings. readDocuments parses every tree in the
 * file, tags each one and optionally unroots it, then wraps a single tree as one tree document or
 * several trees as one same-taxa document. Each file is therefore parsed twice: once to inspect
 * its labels and once to import it.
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
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

public class NewickDocumentImporter extends DocumentFileImporter {

    /**
     * Builds exactly one document per call. Parse errors and IllegalArgumentException from the
     * tree code are rethrown as DocumentImportException, and the finally block closes the reader.
     */
    private static PluginDocument[] readDocuments(File f, boolean asUnrooted, String internalNodeLabel, boolean branchSupport)
            throws IOException, DocumentImportException {
        FileReader reader = new FileReader(f);

        NewickImporter importer = new NewickImporter(reader, true);
        // The parser uses this string to name internal node values, and the same string is reused
        // below as the branch attribute name.
        importer.setInternalNodeLabel(internalNodeLabel);
        try {
            List<Tree> trees;
            try {
                List<Tree> importedTrees = importer.importTrees();
                trees = new ArrayList<Tree>();
                for (Tree importedTree : importedTrees) {
                    // Records which attributes belong to branches: with branch support chosen, the
                    // node value name is listed, e.g. {"Value"} for the default name; otherwise an
                    // empty array marks no attribute as a branch value.
                    importedTree.setAttribute("branchAttributeNames", branchSupport ? new String[]{internalNodeLabel} : new String[0]);
                    if(asUnrooted) {
                        // The unrooted form of the tree replaces the parsed tree in the output
                        // list.
                        importedTree = Utils.getConceptuallyUnrootedTree(importedTree);
                    }
                    trees.add(importedTree);
                }
            } catch (ImportException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }

            // A file that parses without error but yields no trees is reported with a preview of
            // its text. A 250-character file shows its first 100 characters followed by " [...]",
            // while a file of 100 characters or fewer is shown whole.
            if (trees.isEmpty()) {
                String text = FileUtilities.getTextFromFile(f);
                if (text.length() > 100) text = text.substring(0, 100) + " [...]";
                throw new DocumentImportException("Newick file contains no trees; file starts with: " + text);
            }

            // One tree becomes a plain tree document, and two or more share one same-taxa
            // document. Both kinds are named after the file and dated by its last-modified time.
            if (trees.size() == 1) {
                return new PluginDocument[] {
                        new DefaultTreeDocument(trees.get(0), f.getName(), null, new Date(f.lastModified()))
                };
            } else {
                PluginDocument document = new DefaultSameTaxaTreesDocument(trees, f.getName(), new Date(f.lastModified()));
                return new PluginDocument[]{document};
            }
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage());
        } finally {
            reader.close();
        }
    }

    public final String getFileTypeDescription() {
        return "Newick tree";
    }

    public String getUniqueId() {
        return "newick";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".nwk", ".newick", ".tree", ".dnd"};
    }

    @Override
    public final AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Leading whitespace is ignored, so "  ((A,B),C);" is accepted, and content that does not
        // then start with an opening parenthesis is rejected.
        if(fileContentsStart.trim().startsWith("(")) {
            return AutoDetectStatus.ACCEPT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback callback,
                                ProgressListener monitor) throws IOException, DocumentImportException {
        // Used when no options dialog is shown: the file is parsed here only to choose the option
        // defaults, then parsed again for the real import.
        importDocuments(new NewickImporterOptions(hasInternalNodeLabels(file)), file, callback, monitor);
    }

    public final void importDocuments(Options options, File file, ImportCallback callback,
                                ProgressListener monitor) throws IOException, DocumentImportException {
        // The options must be the panel this importer builds, because any other Options type fails
        // this cast.
        NewickImporterOptions newickOptions = (NewickImporterOptions)options;
         for (PluginDocument doc : readDocuments(file, newickOptions.isUnrooted(), newickOptions.getInternalNodeLabel(), newickOptions.isBranchSupport()))
         {
             callback.addDocument(doc);
         }
    }

    @Override
    public Options getOptions(List<File> fileToImport, ProgressListener progressListener) throws DocumentImportException {
        // Stays false unless some file has internal node labels, and the first such file ends the
        // scan.
        boolean hasInternalNodeLabels = false;
        for(File file : fileToImport) {
            try {
                if(hasInternalNodeLabels(file)) {
                    hasInternalNodeLabels = true;
                    break;
                }
            } catch (IOException e) {
                // Just use defaults if we are not able to open the file
                break;
            }
        }
        return new NewickImporterOptions(hasInternalNodeLabels);
    }

    /**
     * Parses the whole file and then asks the parser whether it saw internal node labels; the
     * parsed trees are discarded.
     */
    private boolean hasInternalNodeLabels(File file) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        NewickImporter importer = new NewickImporter(reader, true);
        try {
            importer.importTrees();
        } catch (ImportException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            reader.close();
        }
        return importer.hasInternalNodeLabels();
    }

    /**
     * Import options panel: a rooted/unrooted checkbox, then a choice of how internal node values
     * are read, their name and a note about rerooting; the last three are shown only when labels
     * were detected.
     */
    private static class NewickImporterOptions extends Options {
        private static final String BRANCH_SUPPORT_KEY = "branchSupport";

        private final BooleanOption unrootedOption;

        private final RadioOption<OptionValue> nodeValuesOption;

        private final StringOption internalNodeLabelOption;

        private NewickImporterOptions(boolean hasInternalNodeLabels) {
            beginAlignHorizontally(null, false);
            unrootedOption = addBooleanOption(
                    "importAsUnrooted",
                    "Import as unrooted rather than rooted tree",
                    false);

            endAlignHorizontally();
            // Blank spacer line below the unrooted option
            addLabel(" ");

            OptionValue[] nodeValueOptions = new OptionValue[]{
                    new OptionValue(BRANCH_SUPPORT_KEY, "Branch Support", "e.g. bootstrap or posterior probability"),
                    new OptionValue("nodeLabels", "Node Labels", "e.g. ancestral metadata")
            };
            nodeValuesOption = addRadioOption("importNodeValuesAs", "Import internal node values as:",
                    nodeValueOptions, nodeValueOptions[0], Alignment.HORIZONTAL_ALIGN);
            // When no labels were found these controls are hidden but still created, so the
            // getters below always have an option to read.
            nodeValuesOption.setVisible(hasInternalNodeLabels);
            internalNodeLabelOption = addStringOption("internalNodeLabel", "Name for internal node values:", "Value");
            internalNodeLabelOption.setDescription("A name that describes what the node values are");
            internalNodeLabelOption.setVisible(hasInternalNodeLabels);
            addLabel(" ").setVisible(hasInternalNodeLabels);
            LabelOption nodeValueWarning = addLabel("<html><center>" +
                    "<font color='gray'>Values associated with branches and nodes behave " +
                    "differently<br>when a tree is rerooted.</font>" +
                    "</center></html>", true, true);
            nodeValueWarning.setVisible(hasInternalNodeLabels);
        }

        public boolean isUnrooted() {
            return unrootedOption.getValue();
        }

        public String getInternalNodeLabel() {
            return internalNodeLabelOption.getValue();
        }

        public boolean isBranchSupport() {
            // True only when the selected radio value equals the branch support key; the default
            // selection is that first option.
            return BRANCH_SUPPORT_KEY.equals(nodeValuesOption.getValueAsString());
        }
    }
}
