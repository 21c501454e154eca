/*
 * Scans a PDB document for MODEL and ATOM lines and hands the records of one model to a
 * StructureTreeBuilder under the given parent node. MODEL lines for other models are passed over.
 * Files with no MODEL line go straight to the first ATOM line.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.controlpanel.DocumentScanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import unnamed.ModelSerialParser;

class PdbTreeLoader extends DocumentScanner {

    private final StructureTreeNode parentNode;
    private final int modelIndex;

    PdbTreeLoader(MolecularStructureDocument doc, StructureTreeNode parentNode, int modelIndex) {
        super(doc);
        this.parentNode = parentNode;
        this.modelIndex = modelIndex;
    }

    protected List<String> getKeywords() {
        return Arrays.asList("MODEL", "ATOM");
    }

    /**
     * Returns true on a MODEL line of another model; once it has handed records to the builder it
     * returns false.
     */
    protected boolean processLine(String line, BufferedReader reader) throws IOException {
        if (line.startsWith("MODEL")) {
            if (ModelSerialParser.parse(line) == modelIndex) {
                // For the matching model the MODEL line itself is skipped, so the builder starts
                // at the record after it.
                line = reader.readLine();
            } else {
                return true;
            }
        }
        // Reached with an ATOM line when there is no MODEL record, or with the line after a
        // matching MODEL line.
        StructureTreeBuilder builder = new StructureTreeBuilder(parentNode);
        builder.parseRecords(line, reader);
        return false;
    }
}
