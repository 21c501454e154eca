package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A 3D structure imported from a .mol file.
 */
public class MolDocument extends DefaultMolecularStructureDocument {

    public MolDocument() {
    }
}
