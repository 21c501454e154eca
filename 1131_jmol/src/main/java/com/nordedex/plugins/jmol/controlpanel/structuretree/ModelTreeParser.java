/*
 * Builds the display tree for the selected model, serving as StructureValidator's record callback
 * for MODEL and atom record lines. With ALL, each MODEL block becomes its own model node under the
 * root. With one model, the matching block's atoms go directly under the root and parsing stops.
 * Non-matching blocks are built into a node that is thrown away, which only moves the reader past
 * them. A file whose first token line is not MODEL is treated as a single model built straight
 * into the root. parseRecord returns true to keep reading more records and false to stop.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.controlpanel.StructureValidator;
import com.nordedex.plugins.jmol.controlpanel.pdb.ModelSerialParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a structure and deals with it by delegating to AtomTreeBuilder
 */
class ModelTreeParser extends StructureValidator {

    private final StructureTreeNode rootNode = StructureTreeNode.forRoot();
    private final ModelSelector selectedModel;

    ModelTreeParser(MolecularStructureDocument doc, ModelSelector selectedModel) {
        super(doc);
        // For a single model the text becomes e.g. "Model 3", and the root's getModel parses this
        // back to 3.
        rootNode.text = selectedModel == ModelSelector.ALL ? "All" : "Model "+selectedModel;
        this.selectedModel = selectedModel;
    }

    @Override
    protected List<String> startTokens() {
        List<String> tokens = new ArrayList<String>();
        tokens.add("MODEL");
        tokens.addAll(Arrays.asList(AtomTreeBuilder.recordTypes));
        return tokens;
    }

    @Override
    protected boolean parseRecord(String line, BufferedReader br) throws IOException {
        if(line.startsWith("MODEL")) {
            int serial = ModelSerialParser.parse(line);
            // Building starts at the line after MODEL, because the MODEL line itself is not an
            // atom record.
            String firstLine = br.readLine();
            if(selectedModel == ModelSelector.ALL) {
                StructureTreeNode model = StructureTreeNode.forModel(serial);
                new AtomTreeBuilder(model).build(firstLine, br);
                rootNode.add(model);
                return true; // Go around again, there may be many models
            } else if(selectedModel.matches(serial)) {
                new AtomTreeBuilder(rootNode).build(firstLine, br);
                return false;
            } else {
                // This node is never added to the tree. Building into it consumes the block's
                // lines up to ENDMDL.
                StructureTreeNode node = StructureTreeNode.forModel(serial);
                new AtomTreeBuilder(node).build(firstLine, br);
                return true;
            }
        } else {
            // There is no MODEL record, so the starting line is itself an atom record and the
            // whole structure goes under the root.
            new AtomTreeBuilder(rootNode).build(line, br);
            return false;
        }
    }

    StructureTreeNode getRoot() {
        return rootNode;
    }

}
