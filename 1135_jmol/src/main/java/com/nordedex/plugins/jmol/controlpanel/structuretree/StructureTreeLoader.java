/*
 * Builds the structure tree for a document as a DocumentScanner that takes lines starting with
 * MODEL or with one of the builder's record types. With ALL_MODELS, each MODEL block becomes a
 * model node under the root. With a narrower filter, the selected model's records are built
 * directly under the root. Records with no MODEL line before them are also built under the root.
 * scanLine's boolean result goes back to the scanner.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.controlpanel.DocumentScanner;
import com.nordedex.plugins.jmol.controlpanel.pdblineparser.ModelSerialParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the contents of a molecular structure document into a structure tree.
 */
class StructureTreeLoader extends DocumentScanner {
    private final StructureTreeNode root = StructureTreeNode.forRoot();
    private final ModelFilter selection;

    StructureTreeLoader(MolecularStructureDocument document, ModelFilter selection) {
        super(document);
        // The root label is "All" or "Model " plus the filter's string form. The root's getModel
        // later parses the number after the last space in this text.
        root.text = selection == ModelFilter.ALL_MODELS ? "All" : "Model " + selection;
        this.selection = selection;
    }

    @Override
    protected List<String> getRecordPrefixes() {
        List<String> prefixes = new ArrayList<String>();
        prefixes.add("MODEL");
        prefixes.addAll(Arrays.asList(StructureTreeBuilder.RECORD_TYPES));
        return prefixes;
    }

    @Override
    protected boolean scanLine(String firstLine, BufferedReader reader) throws IOException {
        if(firstLine.startsWith("MODEL")) {
            // The line should be of the form "MODEL     1"
            int modelNumber = ModelSerialParser.parseModelSerial(firstLine);
            // The line after MODEL is read here and passed to the builder as its first line.
            String secondLine = reader.readLine();
            if(selection == ModelFilter.ALL_MODELS) {
                StructureTreeNode modelNode = StructureTreeNode.forModel(modelNumber);
                new StructureTreeBuilder(modelNode).parseLines(secondLine, reader);
                root.add(modelNode);
                return true;
            }
            else if(selection.includesModel(modelNumber)) {
                // The selected model's chains hang directly off the root, so this tree has no
                // model level.
                new StructureTreeBuilder(root).parseLines(secondLine, reader);
                return false;
            }
            else {
                // An unselected model is read into a node that is never attached to the tree
                StructureTreeNode deadBranch = StructureTreeNode.forModel(modelNumber);
                // Reads the unselected model's records up to ENDMDL from the reader and discards
                // the nodes built from them.
                new StructureTreeBuilder(deadBranch).parseLines(secondLine, reader);
                return true;
            }
        }
        else {
            // Records that appear without a preceding MODEL line are treated as a single model
            // built under the root.
            new StructureTreeBuilder(root).parseLines(firstLine, reader);
            return false;
        }
    }

    StructureTreeNode getRoot() {
        return root;
    }
}
