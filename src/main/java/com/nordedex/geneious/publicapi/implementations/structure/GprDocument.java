package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A 3D structure imported from a .gpr file.
 */
public class GprDocument extends DefaultMolecularStructureDocument {

    public GprDocument() {
    }
}
