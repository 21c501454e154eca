/*
 * Reads a structure document into a StructureTreeNode tree whose root is labelled "All" or with
 * the chosen model. getKeywords names MODEL plus the atom record types, and handleLine starts a
 * StructureTreeBuilder at each such line. With ModelNode.ALL, every MODEL block gets its own child
 * node under root; otherwise the records of included models go straight under root. getRootNode
 * returns the tree once reading is done.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.controlpanel.PdbRecordReader;
import com.nordedex.plugins.jmol.controlpanel.pdb.ModelSerialUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ModelTreeLoader extends PdbRecordReader {
    private final StructureTreeNode root = StructureTreeNode.forRoot();
    /**
     * The model choice; an identity comparison with ModelNode.ALL selects the one-node-per-model
     * layout.
     */
    private final ModelNode mode;
    ModelTreeLoader(MolecularStructureDocument fileDocument, ModelNode model) {
        super(fileDocument);
        root.text = model == ModelNode.ALL ? "All" : "Model " + model;
        this.mode = model;
    }

    @Override
    protected List<String> getKeywords() {
        List<String> kwds = new ArrayList<String>();
        kwds.add("MODEL");
        kwds.addAll(Arrays.asList(StructureTreeBuilder.RECORD_TYPES));
        return kwds;
    }

    @Override
    protected boolean handleLine(String currentLine, BufferedReader reader) throws IOException {
        if(currentLine.startsWith("MODEL")) {
            int model = ModelSerialUtils.parseSerial(currentLine);
            // The line after MODEL is read here so the builder starts on the model's first record;
            // the builder then reads on until a line that is not an atom record.
            String initialLine = reader.readLine();
            if(mode == ModelNode.ALL) {
                StructureTreeNode modelNode = StructureTreeNode.forModel(model);
                StructureTreeBuilder builder = new StructureTreeBuilder(modelNode);
                builder.parseRecords(initialLine, reader);
                root.add(modelNode);
                return true;
            } else {
                if(mode.includes(model)) {
                    StructureTreeBuilder builder = new StructureTreeBuilder(root);
                    builder.parseRecords(initialLine, reader);
                    return false;
                } else {
                    // Records of a model that mode does not include are read into a node that is
                    // never added to root, so the reader moves past them without their appearing
                    // in the tree.
                    StructureTreeNode modelNode = StructureTreeNode.forModel(model);
                    StructureTreeBuilder builder = new StructureTreeBuilder(modelNode);
                    builder.parseRecords(initialLine, reader);
                    return true;
                }
            }
        } else {
            // Records outside any MODEL block go straight under root.
            StructureTreeBuilder builder = new StructureTreeBuilder(root);
            builder.parseRecords(currentLine, reader);
            return false;
        }
    }

    StructureTreeNode getRootNode() {
        return root;
    }
}
