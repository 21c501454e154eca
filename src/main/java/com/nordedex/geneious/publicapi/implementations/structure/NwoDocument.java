package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A 3D structure imported from a .nwo file.
 */
public class NwoDocument extends DefaultMolecularStructureDocument {

    public NwoDocument() {
    }
}
